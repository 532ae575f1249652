package beldetia.jchem.cartridge.install;

import beldetia.jchem.VersionInfo;
import beldetia.jchem.cartridge.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.rmi.client.RmiServerDesc;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility for preparing sql scripts which can be executed by sql*plus 
 *
 */
public class ChUrl {
	
	static Logger logger = Logger.getLogger(ChUrl.class.getName());
	
	public static final String INSTALL_SCHEMA_PLACE_HOLDER = "&1";
	public static final String JCHEM_VERSION_PLACE_HOLDER = "&2";
	public static final String TABLE_VERSION_PLACE_HOLDER = "&3";

		
	/**
	 * Prepares sql script which can be executed by sql*plus to install jchem cartridge.
	 * 
	 * @param schemaName Name of database schema to which the cartridge will be installed.
	 * @param inputFile <code>File</code> that cointains sql scripts with special placeholders.
	 * @param outputFile <code>File</code> that is ready to execute by sql*plus.
	 * @throws Exception
	 */
	public static void prepareSqlScript(String schemaName, File inputFile, File outputFile) throws Exception {

		// Line terminator follows the host platform: a backslash separator is taken to mean
		// Windows, so the output gets CRLF endings there and LF elsewhere.
		String eol = "\n";
		if (File.separatorChar == '\\') {
			eol = "\r\n";
		}
		BufferedReader in = new BufferedReader(new FileReader(inputFile));
		BufferedWriter out = new BufferedWriter(new FileWriter(outputFile));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			// Order matters: once a line is replaced, later calls test the replacement text. The
			// schema name is quoted as a SQL string literal, while the table version is emitted
			// unquoted.
			line = convertPlaceHolder(line, INSTALL_SCHEMA_PLACE_HOLDER, "return '" + schemaName + "';");
			line = convertPlaceHolder(line, JCHEM_VERSION_PLACE_HOLDER, "return '" + VersionInfo.JCHEM_VERSION + "';");
			line = convertPlaceHolder(line, TABLE_VERSION_PLACE_HOLDER, "return " + VersionInfo.JCHEM_TABLE_VERSION + ";");
			out.write(line);
			out.write(eol);
		}
		in.close();
		out.close();
	}
	
	/**
	 * Replaces the whole line, not just the placeholder, when the placeholder appears anywhere in
	 * it; so a template line holding "&1" becomes exactly "return '<schema>';". Only one
	 * placeholder per line can take effect.
	 */
	private static String convertPlaceHolder(String lineIn, String placeHolder, String lineOut) {
		int idx = lineIn.indexOf(placeHolder);
		if (idx != -1) {
			return lineOut;
		} else {
			return lineIn;
		}
	}
	
	
	public static class BadServiceVersion extends Exception {
		public BadServiceVersion(String msg) {
			super(msg);
		}
	}
	
	
	/**
	 * Returns remote service connection strings which will be called during indexing or searching.
	 * 
	 * @param cmdUrl <code>String</code> that can contains connection string from command line arguments.
	 * @return <code>java.util.List</code> that contains connection <code>String</code>s.
	 * @throws Exception
	 */
	public static ArrayList getServiceEndPoints(String cmdUrl) throws Exception {
		// Stays null when no URL is given and service-urls.txt is absent from the working
		// directory; callers receive null, not an empty list.
		ArrayList endPointList = null;

		if (cmdUrl != null) {
			// An unreachable command-line endpoint makes the whole call fail, unlike file entries,
			// which are skipped one by one.
			checkEndPoint(cmdUrl);
			endPointList = new ArrayList();
			endPointList.add(cmdUrl);
		} else {
			File infile = new File("service-urls.txt");
			if (infile.exists()) {
				// serviceEndPoint from file
				endPointList = getServiceEndPointsFromFile(infile);
			}
		}
		return endPointList;
	}


	/**
	 * Reads service endpoints from a file, one per line; unreachable ones are skipped.
	 * 
	 * @return List of the reachable endpoints.
	 * @throws Exception 
	 */
	public static ArrayList getServiceEndPointsFromFile(File infile) throws Exception {
		ArrayList endPointList = new ArrayList();
		BufferedReader br = new BufferedReader(new FileReader(infile));
		try {
			for (String connectString = br.readLine(); connectString != null; connectString = br.readLine()) {
				try {
					// Each line, including blank ones, is checked by an RMI lookup; any failure
					// only drops that line and the rest are still read.
					checkEndPoint(connectString);
					endPointList.add(connectString);
				} catch (Exception e) {
					System.err.println(e.getMessage());
					System.err.println(">>>>> Service endpoint '" + connectString + "' not registered.");
				}
			}			
		} finally {
			br.close();
		}
		return endPointList;
	}
		

	/**
	 * Reads one service endpoint from standard input.
	 * 
	 * @return List containing the entered endpoint.
	 * @throws Exception 
	 */
	public static ArrayList getServiceEndPointsInteract() throws Exception {
		ArrayList endPointList = new ArrayList();
		String connectString = null;

		System.out.println("Please, enter a JChem Service endpoint");
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		try {
			connectString = br.readLine();
		} finally {
			br.close();		
		}
		// A null from readLine (end of input) is passed on unchecked to checkEndPoint.
		checkEndPoint(connectString);
		endPointList.add(connectString);
		return endPointList;
	}
	

	/**
	 * @param connectString
	 * @throws Exception 
	 */
	public static void checkEndPoint(String connectString) throws Exception {
		// Throws if the RMI directory cannot be located at the described host and port; the
		// exception is logged and rethrown unchanged.
		if ( logger.isLoggable(Level.FINE) ) logger.fine("connectString=" + connectString);
        RmiServerDesc rmiServerDesc = new RmiServerDesc(connectString);
        try {
        	RmiDirectory.locate(rmiServerDesc);
        } catch (Exception e) {
            if ( logger.isLoggable(Level.SEVERE) ) logger.log(Level.SEVERE, "Could not connect to JChemServer at host " 
            		+ rmiServerDesc.host + " and port " + rmiServerDesc.port, e);
            throw e;
        }
	}
	
		
	/**
	 * Creates sql script that will be executed during installation 
	 * to register remote services in the database.
	 * 
	 * @param endPointList <code>List</code> that contains connection urls.
	 * @param outputFile File that contains the script.
	 * @throws Exception
	 */
	private static void createEndPointInstallScript(ArrayList endPointList, File outputFile) throws Exception {
		FileWriter out = new FileWriter(outputFile);
		try {
			StringBuffer sqlBuffer = new StringBuffer();
			sqlBuffer.append("declare\n");
			sqlBuffer.append("i number;\n");
			sqlBuffer.append("begin\n");
			sqlBuffer.append("select count(*) into i from user_tables where table_name = '");
			sqlBuffer.append("JC_IDX_PROPERTY");
			sqlBuffer.append("';\n");
			sqlBuffer.append("if (i > 0) then\n");
			// Clears all previously registered rmi.server.* properties, but only when
			// JC_IDX_PROPERTY exists, so the script also runs on a schema without that table.
			sqlBuffer.append("execute immediate 'delete from jc_idx_property where prop_name like ''");
			sqlBuffer.append("rmi.server");
			sqlBuffer.append(".%''';\n");
			sqlBuffer.append("end if;\n");
			sqlBuffer.append("end;\n");
			sqlBuffer.append("\n");
			sqlBuffer.append("/");
			sqlBuffer.append("\n");
			
			for (int ix = 0; ix < endPointList.size(); ix++) {
				final String endPoint = (String)endPointList.get(ix);
				sqlBuffer.append("call jchem_core_pkg.set_master_property(null, '");
				sqlBuffer.append("rmi.server");
				// Properties are numbered from 1 in list order: a list of two endpoints yields
				// rmi.server.1 and rmi.server.2.
				sqlBuffer.append(".").append(ix + 1).append("', '").append(endPoint).append("')");
				sqlBuffer.append("\n");
				sqlBuffer.append("/");
				sqlBuffer.append("\n");
			}
			sqlBuffer.append("quit");
			out.write(sqlBuffer.toString());
		} finally {
			out.close();
		}
	}

	/**
	 * Main method.
	 * @param args
	 */
	public static void main(String[] args) {
	    try {
	    	final String action = args[0];
	    	// The second argument must contain a "/" (a login of the form user/password); without
	    	// one, substring throws and main exits with status 1. Only the upper-cased part before
	    	// the slash is used.
	    	final String schema = args[1].substring(0, args[1].indexOf("/")).toUpperCase();
	    	if (action.equals("prepare-sqlscript")) {
		    	final File inputFile = new File(args[2]);
		    	// The prepared script is written beside the input, with "_" appended to its name.
		    	final File outputFile = new File(args[2] + "_");
		    	prepareSqlScript(schema, inputFile, outputFile);
	    	} else if (action.equals("register-urls")) {
	    		String cmdUrl = null;
	    		// A blank or missing third argument means no command-line endpoint, so the list
	    		// comes from service-urls.txt instead.
	    		if (args.length > 2 && args[2].trim().length() > 0) {
	    			cmdUrl = args[2].trim();
	    		}
	    		ArrayList endPointList = getServiceEndPoints(cmdUrl);
	    		if (endPointList == null) {
	    			endPointList = getServiceEndPointsInteract();
	    		}
		    	final File outputFile = new File("register-urls.sql");
		    	createEndPointInstallScript(endPointList, outputFile);
	    	} else {
	    		throw new IllegalArgumentException("Bad argument: " + action);
	    	}
	    } catch (Throwable tbl) {
	    	tbl.printStackTrace();
	    	System.exit(1);
	    }
	} // end of main()
}

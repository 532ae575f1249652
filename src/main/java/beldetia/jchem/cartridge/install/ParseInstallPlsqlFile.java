/*
 * Reads a PL/SQL script line by line and collects each statement that starts at a line beginning
 * with "create" and ends at a line beginning with "/". Each statement is executed over the JDBC
 * connection. After each one, user_errors is queried for the created object and any error row
 * raises an exception, so the script stops at the first object that fails to compile. The
 * connection must be set with setConnection before parseAndInstall runs; main sets it only when
 * --url is given.
 */
package beldetia.jchem.cartridge.install;

import java.io.BufferedReader;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.StringTokenizer;

/**
 * Parses a PL/SQL install script and executes the contained
 * CREATE statements.
 */
public class ParseInstallPlsqlFile {

	private String path;
	private Connection connection;

	public ParseInstallPlsqlFile(String path) {
		this.path = path;
	}
	
	public void parseAndInstall() throws Exception {
		FileReader freader = new FileReader(path);
		
		try {
			BufferedReader breader = new BufferedReader(freader);
			
			String line = breader.readLine();
			
			// Type and name of the object being collected, taken from its create line.
			DbObject dbObject = null;

			// Null between statements, so lines outside a create...'/' block are ignored.
			StringBuffer installTextBuffer = null;
			
			while (line != null) {
				// Lines are matched in lowercase, but executed with their original case.
				line       = line.trim();
				String lowerLine = line.toLowerCase();
				
				// A create line inside an unfinished block discards the text collected so far and
				// starts again.
				if (lowerLine.startsWith("create")) {
					// new oracle object
					installTextBuffer = new StringBuffer();
					installTextBuffer.append("\n").append(line);
					
					// The lowercased line is passed, so type and name are lowercase, which matches
					// the lower(...) comparisons in getErrors.
					dbObject   = extractObject(lowerLine);
				} else {
					if (line.startsWith("/") && !line.startsWith("/*") && installTextBuffer != null) {
						// finished definition
						installPlsql(dbObject, installTextBuffer.toString());
						
						installTextBuffer = null;
					} else {
						if (installTextBuffer != null) {
							// still reading a creation sql statement
							installTextBuffer.append("\n").append(line);
						}
					}
				}
				
				line = breader.readLine();
			}
		} finally {
			freader.close();
		}
	}
	
	/**
	 * E.g. "create or replace package body pkg as" gives type "package body" and name "pkg".
	 * "create function f(x number)" gives "function" and "f", because '(' is a delimiter. A create
	 * line with too few words throws NoSuchElementException.
	 */
	private DbObject extractObject(String line) {
		String typeName = null;
		String objectName = null; 
		
		line = line.trim();
		StringTokenizer tokenizer = new StringTokenizer(line, " \t\n\r\f(");
		String token = tokenizer.nextToken(); // create
		token = tokenizer.nextToken(); // or or type name

		if (token.equals("or")) {
			token = tokenizer.nextToken(); // replace
			typeName = tokenizer.nextToken(); // type name
		} else {
			typeName = token;
		}
		
		// check for "body"
		token = tokenizer.nextToken();
		if (token.equals("body")) {
			typeName += " body";
			token = tokenizer.nextToken(); // object name
		}
		
		objectName = token;
		
		return new DbObject(typeName, objectName);		
	}

	private void installPlsql(DbObject dbObject, String installText) 
		throws Exception
	{
		Statement stmt = getConnection().createStatement();
		try {
			stmt.execute(installText + "\n");
		} finally {
			stmt.close();
		}
		
		String errors = getErrors(dbObject);
		if (errors != null) {
			throw new Exception("Could not create object: " + dbObject + ":\n"
					+ errors);
		}
		
		String progress = dbObject + " created ";
	}
	
	/**
	 * Reports only the first error row, as its text followed by "line:position", e.g. "...\n12:5";
	 * null means no errors.
	 */
	private String getErrors(DbObject dbObject)	throws Exception {
		String errors = null;
		String sql = "select text, line, position from user_errors"
			+ " where lower(name) = ? and lower(type) = ?";
		PreparedStatement ps = getConnection().prepareStatement(sql);
		try {
			ps.setString(1, dbObject.getName());
			ps.setString(2, dbObject.getType());
			
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				errors = rs.getString(1);
				errors += "\n" + rs.getInt(2) + ":" + rs.getInt(3);
			}

			return errors;
		} finally {
			ps.close();
		}
	}
	
	private static class DbObject {
		private String type;
		private String name;
		
		public DbObject(String type, String name) {
			this.type = type;
			this.name = name;
		}
		
		public String getName() {
			return name;
		}
		
		public String getType() {
			return type;
		}

		public String toString() {
			return type + " '" + name + "'";
		}
	}

	public Connection getConnection() {
		return connection;
	}

	public void setConnection(Connection conn) {
		this.connection = conn;
	}
	
	public static void main(String[] args) throws Exception {
		String sqlScriptPath = null;
		String url = null;
		String user = null;
		String password = null;
		
		// Each option consumes the argument after it; an option given last with no value throws
		// ArrayIndexOutOfBoundsException.
		for (int ix = 0; ix < args.length; ix++) {
			if (args[ix].equals("--sqlscript")) {
				ix += 1;
				sqlScriptPath = args[ix];
			} else if (args[ix].equals("--url")) {
				url = args[++ix];
			} else if (args[ix].equals("--user")) {
				user = args[++ix];
			} else if (args[ix].equals("--password")) {
				password = args[++ix];
			}
		}
		if (sqlScriptPath == null) {
			System.err.println("The parameter '--sqlscript' must be specified");
			System.exit(1);
		}
		
		ParseInstallPlsqlFile plsqlInstaller = new ParseInstallPlsqlFile(sqlScriptPath);
		// The JDBC URL of the target schema, e.g. jdbc:oracle:thin:@localhost:1521:orcl.
		if (url != null) {
			plsqlInstaller.setConnection(java.sql.DriverManager.getConnection(url, user, password));
		}
		plsqlInstaller.parseAndInstall();
	}
}

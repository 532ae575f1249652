/*
 * Static entry points that the database-side chemical cartridge calls to run searches and
 * chemical-terms evaluation, reactions, structure conversion, property lookups and profiling. Most
 * methods first decide where the structures live: either the indexed table itself (a JChem table)
 * or a separate index table named by a master property. They then read settings such as the
 * standardizer configuration and the absolute-stereo flag from the property table, and hand the
 * chemistry to remote servers looked up by name through RmiDirectory. Index scans are started by
 * indexScan, which stores a result set under a caller-chosen scan number in a shared map.
 * getRowids and nrRemainingRowids read from that entry, and closeScanResultSet removes and cleans
 * it up. Profiling state is also static: startProfiling sets profileId, the profile-point methods
 * fill profileList, and stopProfiling ships and clears it.
 */
package beldetia.jchem.cartridge;

import beldetia.jchem.cartridge.batch.BatchInfo;
import beldetia.jchem.cartridge.ctcol.ChemTermColSupport;
import beldetia.jchem.cartridge.dbsession.ClientSideSession;
import beldetia.jchem.cartridge.dbsession.DBSession;
import beldetia.jchem.cartridge.dbsession.DbContext;
import beldetia.jchem.cartridge.jcservcli.BlockingClient;
import beldetia.jchem.cartridge.jcservcli.JChemServerClient;
import beldetia.jchem.cartridge.jcservcli.JcsClientImplRepos;
import beldetia.jchem.cartridge.resultset.CdIdResultSet;
import beldetia.jchem.cartridge.resultset.EarlyCdIdResultSet;
import beldetia.jchem.cartridge.resultset.JCCartResultSet;
import beldetia.jchem.cartridge.resultset.NullResultSet;
import beldetia.jchem.cartridge.rmi.EvalTableScanner;
import beldetia.jchem.cartridge.rmi.Evaluator;
import beldetia.jchem.cartridge.rmi.JCartProfiler;
import beldetia.jchem.cartridge.rmi.JcReact;
import beldetia.jchem.cartridge.rmi.JchemSearch;
import beldetia.jchem.cartridge.rmi.Miscellanious;
import beldetia.jchem.cartridge.rmi.MolSearch;
import beldetia.jchem.cartridge.rmi.ReactProducts;
import beldetia.jchem.cartridge.rmi.RmiTunnel;
import beldetia.jchem.cartridge.rmi.TableScanResult;
import beldetia.jchem.cartridge.rmi.UserDefFunc;
import beldetia.jchem.cartridge.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.tunnel.EvalChemTermInfo;
import beldetia.jchem.cartridge.tunnel.ExUserInfo;
import beldetia.jchem.cartridge.tunnel.SearchInfo;
import beldetia.jchem.cartridge.tunnel.UserDefFuncInfo;
import beldetia.jchem.cartridge.tunnel.UserInfo;
import beldetia.jchem.cartridge.util.JCartLogger;
import beldetia.jchem.cartridge.util.OptUtil;
import beldetia.util.CxOptions;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

import oracle.jdbc.OracleTypes;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

/**
 * Every field and method here is static, so the scan map, the profiling state, the cached version
 * values and the cached struct descriptors are shared by all callers in the JVM.
 */
public class JFunctions {
    private static JCartLogger logger = JCartLogger.getLogger(JFunctions.class);
    
    /**
     * If not null, profiling is on the server.
     */
    public static Long profileId = null;
    
    /**
     * A fixed structure text labelled as empty; the byte form below is taken with the platform
     * default charset by getBytes().
     */
    public static final String EMPTY_STRUCTURE_AS_STRING =
        "\n  Empty structure\n\n  0  0  0  0  0  0            999 V2000\nM  END";
    public static final byte[] EMPTY_STRUCTURE_AS_BYTES =
        EMPTY_STRUCTURE_AS_STRING.getBytes();
    public static final int VARCHAR_PROPNAME_LENGTH = 4000;

    public static final int VARCHAR_PROPVAL_LENGTH = 50;


    //List contains StringBuffers, each holding ';'-separated profiling
    //chunks. You can add new information to the last one by the
    //addProfileChunk(String) call.
    public static List profileList = new ArrayList(4000);

    /**
     * sendAndRec turns a server reply equal to this marker into null, which lets a byte-only reply
     * carry an SQL null.
     */
    public static final String NULL_VALUE = "{JCHEMCARTRIDGE_NULL}";

    public static final String EMPTY_STRING = "";
    
    /**
     * Each control marker is paired with a length computed once from its own text, so the length
     * stays correct if the marker text is edited.
     */
    public static final String CTRL_STRUCTURE_END = "{STRUCTURE_END}";
    public static final int CTRL_STRUCTURE_END_LENGTH = CTRL_STRUCTURE_END.length();
    public static final String CTRL_FORMULA_END = "{FORMULA_END}";
    public static final int CTRL_FORMULA_END_LENGTH = CTRL_FORMULA_END.length();
    public static final String CTRL_MOLWEIGHT_END = "{MOLWEIGHT_END}";
    public static final int CTRL_MOLWEIGHT_END_LENGTH = CTRL_MOLWEIGHT_END.length(); 
    public static final String UPDATETXT_MULTI_INSERT = "Inserts";
    public static final String UPDATETXT_SINGLE_INSERT = "Insert:";
    public static final String UPDATETXT_SINGLE_UPDATE = "Update:";
    public static final String HALT_ON_BADFORM_KEY = "haltOnBadFormat";
    public static final String HALT_ON_ERROR_KEY = "haltOnError";
    public static final String CUSTOM_OUTMOL_SEP = "{OUTMOL_STOP}";
    public static final String MISC_RECORD_STOP = "{JCARTMIS~CRECORD_STOP}__";
    
    public static final int OUTBUFFSIZE_INDEX_JC = 100000;
    public static final int INBUFFSIZE_INDEX_JC = 100000;
    public static final int OUTBUFFSIZE_INDEX_NONJC = 100000;
    public static final int INBUFFSIZE_INDEX_NONJC = 5000000;
    public static final int OUTBUFFSIZE_DEFAULT = 10000000;
    public static final int INBUFFSIZE_DEFAULT = 10000000;
    
    public static final int DEFAULT_SMILES_COL_LENGTH = 1000;

    /**
     * SimpleDateFormat keeps mutable parse state and is not thread-safe, which is why trace
     * formats inside a block synchronized on this instance.
     */
    public static final SimpleDateFormat sdf =
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    
	public static final int NON_FP_MOLPROPS = 6;
   
    /**
     * indexScan reads this key as an integer with default 100, where 0 turns early results off.
     * getHitCount instead looks for the literal text "earlyResults:0" in the options, ignoring
     * case.
     */
    public static final String EARLY_RESULTS_OPTION_KEY = "earlyResults";
    static String registrationCode = "0";
    
    //Key is the scan number, value is a JCCartResultSet
    private static Hashtable scanResultMap = new Hashtable();
    
    public static String BASEKEY_ABSOLUTE_STEREO = "absoluteStereo";
    /**
     * Both descriptors are created on first use from the cartridge owner's schema and the
     * connection of the session at that moment, then reused for the life of the class.
     */
    private static StructDescriptor charProductRecordDescriptor;
    private static StructDescriptor blobProductRecordDescriptor;
    
    /**
     * Cached on first successful lookup by getJChemVersion and getTableVersion; null means not yet
     * looked up.
     */
    private static String JCHEM_VERSION;
	private static Integer JCHEM_TABLE_VERSION;
    
    ////////////////////////////////////////////////////////////////////        
        
    public static void memstat(String dir, String fileWithTemplate)
    throws Exception {
    }
    
	/**
	 * On the first call, asks the database package when a SQLJ default connection exists (see
	 * inJsp), and otherwise reads the public static field reflectively; later calls return the
	 * cached string.
	 */
	public static final String getJChemVersion() throws Exception {
		if (JCHEM_VERSION == null) {
			if (inJsp()){
				String sql = "select jchem_core_pkg.getJChemVersion() from dual";
        		PreparedStatement ps = DbContext.prepareStatement(sql);
		        try {
		        	ResultSet rs = ps.executeQuery();
		        	rs.next();
		        	JCHEM_VERSION = rs.getString(1);
		        } finally {
		        	ps.close();
		        }
			} else {
				// The class is looked up by name at run time, so its absence shows up here as
				// ClassNotFoundException rather than at load time of this class.
				Class clazz = Class.forName("beldetia.jchem.VersionInfo");
				JCHEM_VERSION = (String) clazz.getField("JCHEM_VERSION").get(null);
			}
		}
		return JCHEM_VERSION;
	}
	
	/**
	 * Same lazy lookup as getJChemVersion, but for the table version; the cached Integer is
	 * auto-unboxed on return.
	 */
	public static final int getTableVersion() throws Exception {
        if (JCHEM_TABLE_VERSION == null) {
            if (inJsp()){
                String sql = "select jchem_core_pkg.getTableVersion() from dual";
                PreparedStatement ps = DbContext.prepareStatement(sql);
                try {
                    ResultSet rs = ps.executeQuery();
                    rs.next();
                    JCHEM_TABLE_VERSION = new Integer(rs.getInt(1));
                } finally {
                    ps.close();
                }
            } else {
                Class clazz = Class.forName("beldetia.jchem.VersionInfo");
                JCHEM_TABLE_VERSION = (Integer) clazz.getField("JCHEM_TABLE_VERSION").get(null);
            }
        }
        return JCHEM_TABLE_VERSION;
    }
    
    /**
     * Calls sqlj.runtime.RuntimeContext.getRuntime().getDefaultConnection() by reflection. Any
     * exception, including a missing SQLJ runtime class, yields false, and true comes back only
     * when a non-null default connection object exists.
     */
    public static boolean inJsp(){
    	//Tries to find if there is a default connection
    	//if we are in a jsp.
        try{
    	    Class clazz = Class.forName("sqlj.runtime.RuntimeContext");
    	    Object sqljRuntimeInstance = clazz.getMethod("getRuntime", (Class[])null).invoke(null, (Object [])null);
    	    Object o = clazz.getMethod("getDefaultConnection", (Class[]) null).
    	        invoke(sqljRuntimeInstance, (Object [])null);
    	    if (o != null) return true;
    	    else return false;
    	}catch (Exception cnfe){}
    	return false;      	
	}
    
	/**
	 * The directory server resolves the environment description for the session's real user, not
	 * for an impersonated one.
	 */
	public static String getEnvironment() throws Exception {
		String userName = DbContext.getSession().getRealUser();
		return RmiDirectory.locate().getEnvironment(userName);
	}
    
    
    /**
     * Resolves the index descriptor from the property-table name and the qualified index-table
     * name, then applies the shared compatibility check.
     */
    static void checkTableVersion(String jpName, String idxTblQName) throws Exception {                
        JCartIndexDescriptor idxDesc = JCartIndexDescriptor.get(idxTblQName, jpName);      
        checkTableVersion(idxDesc);
	}
    
    
    /**
     * Compatibility code 1 means the index holds obsolete data and 2 means data newer than this
     * code handles; any other value passes without error. For a JChem table the obsolete-data
     * message adds upgrade instructions.
     */
    private static void checkTableVersion(JCartIndexDescriptor idxDesc) throws Exception {                
        if (idxDesc.getIdxCompatibility() == 1) {
            
            String msg = "Index '" + idxDesc.indexSchemaName + 
                        "." + idxDesc.indexName + "' contains " +
                        "obsolete data.";            
            
            if (idxDesc.isJChemTable) {
                msg += "Please, drop the index and use " + 
                            "JChemManager to upgrade the table " +
                            "(http://vendor.example/jchem/doc/admin/#regener) " + 
                            "before recreating the jc_idxtype type.";
            }            
            
            throw new RuntimeException(msg);
        } else if (idxDesc.getIdxCompatibility() == 2) {
            throw new RuntimeException("Index '" + idxDesc.indexSchemaName + 
                "." + idxDesc.indexName + "'" +
                "contains newer data version that this program version " + 
                "can handle. Please use a later version of JChem.");            
        }
    }
    

    /**
     * A null index name means no domain index exists, so the error asks for one before any
     * descriptor lookup is tried.
     */
    public static void checkTableVersion(String idxSchema, String idxName, 
            String idxPartition, String tblSchema, String tblName) throws Exception {
        
        if (idxName == null) {
            throw new RuntimeException(
                "Please, create domain index on table '" + 
                tblSchema + "." + tblName + "'");
        }
        
        JCartIndexDescriptor idxDesc = JCartIndexDescriptor.get(idxSchema, 
            idxName, idxPartition, tblSchema, tblName, null);        
        checkTableVersion(idxDesc);
    }    
    
    /**
     * Routes to setCheckPassword with throwExcIfInvalid set to true and discards the returned
     * code.
     */
    public static void setPassword(String password)
    throws Exception {
        setCheckPassword(password, true);
    }
    
    /**
     * Same path as setPassword, but with throwExcIfInvalid set to false and the server's integer
     * reply returned to the caller.
     */
    public static int setPasswordCheck(String password) throws Exception {
        return setCheckPassword(password,
            false);
    }
    
    private static int setCheckPassword(String password, boolean throwExcIfInvalid)  
    throws Exception {
        // The ExUserInfo carries the real user, the password, the throw flag and the host and
        // instance names. The names stay null when getHostAndInstanceName could not read them; the
        // tunnel's reply is cast to Integer.
        String userName = DbContext.getSession().getRealUser();
        String dbHostName = null;
        String dbIstanceName = null;
        String[] names = getHostAndInstanceName();
        if (names != null) {
            dbHostName = names[0];
            dbIstanceName = names[1];
        }

        ExUserInfo userInfo = new ExUserInfo(userName, password,
            throwExcIfInvalid, dbHostName, dbIstanceName);
        return ((Integer)getRmiTunnel().process(userInfo)).intValue();
    }
    
    /**
     * @return String[] with dbHostName in [0] and dbInstanceName in [1];
     * <code>null<code> if no information was found
     */
    public static String[] getHostAndInstanceName() throws Exception {
        // Reads the single row of v$instance. On an SQLException the method returns null; it logs
        // a warning only for Oracle error 942, and the finally block still closes the statement.
        String[] names = new String[2];
        
        String sql = "SELECT host_name, instance_name FROM v$instance";
        ResultSet rs = null;
        PreparedStatement pstmt = DbContext.prepareStatement(sql);
        try {
            rs = pstmt.executeQuery();
            
            //
            // there should be only one row in the result
            // 
            if (!rs.next()) {
                if (logger.isWarningEnabled()) {
                    logger.warning("\"" + sql + "\" returned no rows.");
                }
            }
            
            names[0] = rs.getString("host_name");
            names[1] = rs.getString("instance_name");
            
            // More than one row only produces a warning; the names from the first row are still
            // returned.
            if (rs.next()) {
                if (logger.isWarningEnabled()) {
                    logger.warning( "Too many Oracle instances");
                }
            }
        } catch (SQLException sqlException) {
            if (sqlException.getErrorCode() == 942) { // Table or view does not exists.
                if (logger.isWarningEnabled()) {
                    logger.warning(
                            "Name of the connected Oracle instance could not be obtained.");
                }
            }
            return null;
        } finally {        
            // Runs on every exit, including the early return of null from the catch block.
            DbContext.close(rs, pstmt);
        }
        return names;
    }
    
    /**
     * For a client-side session, the tunnel implementation is instantiated in this JVM by
     * reflection; otherwise the remote server registered as "Tunnel" is used.
     */
    public static RmiTunnel getRmiTunnel() throws Exception {
        
        if (DbContext.getSession() instanceof ClientSideSession) {
            Class clazz = Class.forName("beldetia.jchem.cartridge.rmi.impl.RmiTunnelImpl");
            return (RmiTunnel) clazz.newInstance();
        } else {
            return (RmiTunnel) RmiDirectory.getServer("Tunnel");
        }
    }
    
    /**
     * A null index-table name means no index, so the master defaults apply; otherwise the values
     * come from the property table for that index.
     */
    public static int[] getFpProps(String jcpName, String idxTblQName, 
            boolean isJChemTable) throws Exception {
        
        if (idxTblQName == null) {
            return getDefaultFpProps();                
        } else {
            return getFpPropsFromJP(jcpName, idxTblQName, isJChemTable);
        }                        
    }
        
    /**
     * Values are ordered as number of bits, number of ones, number of edges, matching the order
     * filled in by getDefaultFpProps and getFpPropsFromJP.
     */
    public static int[] getSystemDefaultFpProps() {
        return new int[] {512, 2, 6};
    }
    
    public static int[] getDefaultFpProps() throws Exception {
        String tmpStr = null;                    
        int[] r = new int[3];
        
        // Only a missing numberOfBits triggers the system defaults. If bits is present but either
        // of the other two is missing, Integer.parseInt(null) throws NumberFormatException.
        tmpStr = JcMetaDataFunctions.getMasterProperty(null, "fingerprint.numberOfBits");
        
        if (tmpStr == null) {
            return getSystemDefaultFpProps();
        } else {              
            r[0] = Integer.parseInt(tmpStr);
            
            tmpStr = JcMetaDataFunctions.getMasterProperty(null, "fingerprint.numberOfOnes");
            
            r[1] = Integer.parseInt(tmpStr);                
            
            tmpStr = JcMetaDataFunctions.getMasterProperty(null, "fingerprint.numberOfEdges");
            
            r[2] = Integer.parseInt(tmpStr);
        }         
        return r;
    }

    public static int[] getFpPropsFromJP(String jpName, String idxTblQName, 
            boolean isJChemTable) throws Exception {
        
        String tmpStr = null;                    
        int[] r = new int[3];
        
        // A missing numberOfBits is reported on stderr, and then parseInt on null throws
        // NumberFormatException; the other two properties behave the same way without the message.
        tmpStr = JcMetaDataFunctions.getJChemPropertyForIndex(jpName, idxTblQName,
            isJChemTable, "fingerprint.numberOfBits");
        
        if (tmpStr == null) {
            System.err.println("No property 'fingerprint.numberOfBits' in table " + 
                jpName + " for index table " + idxTblQName);
        }
        
        r[0] = Integer.parseInt(tmpStr);
        
        tmpStr = JcMetaDataFunctions.getJChemPropertyForIndex(jpName, idxTblQName,
            isJChemTable, "fingerprint.numberOfOnes");
        
        r[1] = Integer.parseInt(tmpStr);                
        
        tmpStr = JcMetaDataFunctions.getJChemPropertyForIndex(jpName, idxTblQName,
            isJChemTable, "fingerprint.numberOfEdges");
        
        r[2] = Integer.parseInt(tmpStr);
        
        return r;
    }

    /**
     * Matches the query against the target, or evaluates the target if
     * the method is 'eval'.
     * 
     * @param query
     * @param target
     * @param options
     * @param filter
     * @param rid rowid in defined table
     * @param method the search method, or 'eval'
     * @param idxSchema Schema of the index
     * @param idxName Name of the index
     * @param idxPartition Partition of the index (can be null)
     * @param tblSchema Schema of the indexed table
     * @param tblName Name of the indexed table
     */
    public static String doSearch(String query, String target, 
            String options, String filter, String rid,
            String method, String idxSchema, String idxName, 
            String idxPartition, String tblSchema, String tblName) 
    throws Exception {
        // Delegates with blob set to false, which makes a JChem-table target of a single space
        // return null instead of being looked up by rowid.
        return doSearch(query, target, options, filter, 
            rid, method, idxSchema, idxName, idxPartition, tblSchema, tblName, false);
    }

    public static String doSearch(String query, String target, 
        String optionsString, String filter, String rid, 
        String method, String idxSchema, String idxName, 
        String idxPartition, String tblSchema, String tblName,        
        boolean blob) throws Exception {
               
        CxOptions jcOptions = null;
        // The method name "eval" switches to chemical-terms evaluation. Option parsing, and with
        // it the CTFILTER and QUERYFILTER checks and the similarity dispatch, only happens for
        // searches.
        boolean eval = method.equals("eval");        
        
        if (!eval) {
            jcOptions = getParseDoSearchOptions(optionsString);
        }
        
        //Check if it is a similarity search call.
        if (jcOptions != null) {
            String searchTypeValue = jcOptions.getStringValue("t");
            if (searchTypeValue != null) {
                searchTypeValue = searchTypeValue.toUpperCase();
                // Search types are compared after upper-casing, so "t:rs" and "t:RS" both go to
                // similarity scoring. "R" (superstructure) is rejected only when there is no
                // indexed table.
                if (searchTypeValue.equals("T")
                    || searchTypeValue.equals("RS") 
                    || searchTypeValue.equals("MD")) {
                    return JcSimilarity.getSimilarityValue(query, target, rid, 
                        idxSchema, idxName, idxPartition, tblSchema, tblName, jcOptions);
                } else if (searchTypeValue.equals("R") 
                    && tblName == null) {
                    throw new Exception("The 't:r' option for superstructure search"
                        + " can be used only for search in indexed tables."
                        + " Use substructure search with inverted query and"
                        + " target arguments instead.");
                }
            }
        }       
        
        boolean isJChemTable = false;
        String jcptName = null;
        String idxTblQName = null;
        String strdConfig;
        
        boolean targetStdrNeeded = false;
        
        // Without a table the target is the structure passed in, so it must be standardized before
        // matching.
        if (tblName == null) {
            // query is used to match target; there is no index
            targetStdrNeeded = true;
        } else {            
            // When a separate index table is registered the base table is not a JChem table. A
            // null name means the structures live in the base table itself, which then doubles as
            // the index table.
            idxTblQName = getIdxTableQName(idxSchema, idxName, idxPartition);

            if (idxTblQName == null) {
                isJChemTable = true;
                idxTblQName = tblSchema + "." + tblName;                        
            }

            // A single space stored as the target of a JChem table is treated as "no structure",
            // so the row matches nothing and null is returned.
            if (isJChemTable && !blob && target.equals(" ")) {
                return null;
            }
            
            jcptName = JcMetaDataFunctions.getPropertyTableName(idxSchema, idxName, idxPartition);

            // The target is re-read as cd_smiles from the index table, keyed by its rid column.
            // For JChem tables this only happens in blob mode, where the base table is keyed by
            // rowid.
            if (rid != null && (!isJChemTable || blob)) {
                String rowidColName = "rid";

                if (isJChemTable) {
                    rowidColName = "rowid";
                }

                String stmt = "SELECT cd_smiles " +
                        "FROM " + idxTblQName + " WHERE " + rowidColName + " = ?";

                String struc = null;         
                PreparedStatement ps = null;
                ResultSet rset = null;

                ps = DbContext.getSession().prepareStatement(stmt);

                try {
                    ps.setString(1, rid);
                    rset = ps.executeQuery();
                    rset.next();
                    struc = rset.getString(1);

                    // A null smiles keeps the passed target and marks it for standardization; a
                    // non-null smiles replaces the target and leaves targetStdrNeeded false, so it
                    // is sent without standardization.
                    if (struc == null) {
                        targetStdrNeeded = true;
                    } else {
                        target = struc; 

                        if (target.equals(" ")) {
                            return null;
                        }

                    }

                } finally {                    
                    DbContext.close(rset, ps);                    
                    ps = null;
                }   
            }
        }
        
        // Both settings are read on every path. With no table they come from master properties,
        // because getStandardizerConfig and getAbsStereoFlag fall back when idxTblQName is null.
        strdConfig = getStandardizerConfig(jcptName, idxTblQName,
            isJChemTable);        
        String absoluteStereoStr = getAbsStereoFlag(jcptName, idxTblQName, isJChemTable, jcOptions);
        boolean absoluteStereo = absoluteStereoStr.equalsIgnoreCase("true");
        
        // The query is always standardized, whatever path the target took.
        boolean queryStdrNeeded = true;
                
        //This is EVALUATION        
        if (eval) {                                    
            String ctColName = null;
            
            if (idxTblQName != null) {
                ctColName = ChemTermColSupport.getChemTermColumn(jcptName, idxTblQName,
                    isJChemTable, optionsString);
            }

            if (logger.isDebugEnabled()) {
                logger.debug("evaluate: ctColName=" + ctColName);
            }
            
            // Without a precomputed chemical-terms column the evaluator server computes the value
            // from the target. Otherwise the stored column value for the rowid is returned without
            // evaluating.
            if (ctColName == null) {
                Evaluator evaluator = (Evaluator) RmiDirectory.getServer("EvaluatorServer");      
                return evaluator.evaluateToNumeric(target, strdConfig, optionsString);
            } else {
                return ChemTermColSupport.getChemTermValue(idxTblQName, jcptName, isJChemTable,
                    ctColName, rid);
            }
        } else { // Search            
            MolSearch molSearch = (MolSearch) RmiDirectory.getServer("MolSearchServer");      
            // The server returns a match count, which is turned into its decimal string for the
            // SQL caller.
            return String.valueOf(molSearch.matchCount(method, query, strdConfig,
                queryStdrNeeded, optionsString, absoluteStereo, target, targetStdrNeeded, false));
        }
    }
            
    static CxOptions getParseDoSearchOptions(String options) {
        CxOptions jcOptions;
        
        // A null options string returns null. Filters that only work in index scans are rejected
        // here, and the query filter key is checked with its trailing colon as written.
        if (options != null) {
            jcOptions = new CxOptions(options);
            if (jcOptions.getStringValue("CTFILTER") != null) {
                throw new IllegalArgumentException("To use chemical terms filter " + 
                "in non-scan access mode, use jc_evaluate");   
            } else if (jcOptions.getStringValue("QUERYFILTER:") != null) {
                throw new IllegalArgumentException("query filter cannot be used " + 
                "in non-scan access mode");
            }                  
        } else {
            return null;
        }
        
        return jcOptions;
    }
    
    /**
     * @param options contaning absolutestereo value
     */
    public static String getAbsStereoFlag(String jcpName, String idxTblQName, 
            boolean isJChemTable, CxOptions options) throws Exception {
        
        // Only the first character of the option value counts. T reads the index property and
        // needs an index, C means false, A means true, and any other character throws. Example:
        // "absolutestereo:c" gives "false" even when the index property is true.
        String ABSSTEREO_OPTION = "absolutestereo"; 
        String absStereo = "false";
        
        if (options != null && options.getStringValue(ABSSTEREO_OPTION) != null) {
            char opt = options.getValue(ABSSTEREO_OPTION)[0];
            
            switch (opt) {
                case 'T':
                case 't':
                    
                    if (idxTblQName == null) {
                        throw new IllegalArgumentException("No index is available");
                    }
                    
                    boolean b = JcMetaDataFunctions.getJChemPropertyAsBoolean(jcpName, idxTblQName,
                        isJChemTable, BASEKEY_ABSOLUTE_STEREO, false);                                        
                    
                    if (b) {
                        absStereo = "true";
                    }
                    
                    break;
                case 'C':
                case 'c':
                    break;
                case 'A':
                case 'a':
                    absStereo = "true";
                    break;
                default:
                    char[] carr = new char[1];
                    carr[0] = opt;
                    throw new IllegalArgumentException("Invalid option value for " + 
                            ABSSTEREO_OPTION + ": " + new String(carr));
                }
                
                return absStereo;
            } else {
                // Without the option and without an index, the master property string is returned
                // as stored. Callers compare it with equalsIgnoreCase("true"), so any other text
                // means false.
                if (idxTblQName == null) {
                    String v = JcMetaDataFunctions
                            .getMasterProperty(null, BASEKEY_ABSOLUTE_STEREO);
                    
                    if (v != null) {
                        absStereo = v;
                    }
                    
                    return absStereo;
                } else {
                    // With an index, the boolean index property decides, defaulting to false when
                    // it is absent.
                    boolean b = JcMetaDataFunctions.getJChemPropertyAsBoolean(jcpName, idxTblQName,
                            isJChemTable, BASEKEY_ABSOLUTE_STEREO, false);                       
                    
                    if (b) {
                        absStereo = "true";
                    }
                                        
                    return absStereo;
                }                
            }
    }
 
    
    /**
     * Search (target is given by rid)
     * 
     * @param query
     * @param options
     * @param filter
     * @param rid rowid in defined table
     * @param method the search method
     * @param idxSchema Schema of the index
     * @param idxName Name of the index
     * @param idxPartition Partition of the index (can be null)
     * @param tblSchema Schema of the indexed table
     * @param tblName Name of the indexed table
     * @return
     * @throws Exception
     */
    public static String doSearchFromRowid(String query, String options, 
            String filter, String rid, String method, 
            String idxSchema, String idxName, String idxPartition, 
            String tblSchema, String tblName) throws Exception {
        //Is it a similarity search call?
        CxOptions jcOptions = getParseDoSearchOptions(options);
        
        // Similarity options are handled as in doSearch, except that no target is passed, so the
        // similarity code works from the rowid alone.
        if (jcOptions != null) {
            String searchTypeValue = jcOptions.getStringValue("t");
            
            if (searchTypeValue != null) {
                searchTypeValue = searchTypeValue.toUpperCase();                
                //Yes, it is.
                if (searchTypeValue.equals("T") 
                        || searchTypeValue.equals("RS") 
                        || searchTypeValue.equals("MD")) {
                    return JcSimilarity.getSimilarityValue(query, null, rid, idxSchema,
                        idxName, idxPartition, tblSchema, tblName, jcOptions);
                } else if (searchTypeValue.equals("R") 
                        && tblName == null) {
                    throw new Exception("The 't:r' option for superstructure search" + 
                        " can be used only for search in indexed tables." + 
                            " Use substructure search with inverted query and" + 
                            " target arguments instead.");
                }
            }
        }        
        
        // Rowid-based matching is served only for JChem tables. For other tables null is returned
        // and the caller is expected to take the other search path.
        boolean isJChemTable = isJChemTable(idxSchema, idxName, idxPartition, tblSchema,
            tblName, false);
        boolean absStereo = true; 
        String stdrConfig = null;
        
        if (!isJChemTable) {
            // Only JChem tables are handled here
            return null;
        }

        String idxTblQName = tblSchema + "." + tblName;
        String jcptName = JcMetaDataFunctions.getPropertyTableName(idxSchema, idxName, idxPartition);
        absStereo = getAbsStereoFlag(jcptName, idxTblQName, isJChemTable, 
                jcOptions).equalsIgnoreCase("true"); 
        // A chiral flag in the row's cd_flags forces absolute stereo on, overriding an option
        // value of C.
        String flags = getFlags(tblSchema, tblName, rid, isJChemTable);
        
        if (OptUtil.isChiralFlagSet(flags)) {
            absStereo = true;
        }
 
        stdrConfig = getStandardizerConfig(jcptName, idxTblQName, true);
        boolean targetStdrNeeded = true;
        // The target is read from cd_structure of the base table by ROWID and is always
        // standardized together with the query.
        String target = getStructure(tblSchema, tblName, rid, isJChemTable);
        boolean queryStdrNeeded = true;        
        MolSearch m = (MolSearch)RmiDirectory.getServer("MolSearchServer");
        return String.valueOf(m.matchCount(method, query, stdrConfig,
            queryStdrNeeded, options, absStereo, target, targetStdrNeeded, false));
    }
        
    
    ///////////// Evaluate ///////////////
    /**
     * Evaluates the chemical terms given in the options.
     *
     * @param target target molecule
     * @param options the options of the evaluate call
     * @param rid The ROWID of the record the evaluate returns the value for
     * @param idxSchema the name of the schema of the chemical domain index
     * @param idxName the name of the chemical domain index
     * @param idxPartition the partition of the chemical domain index
     *                     (<code>null</code> if index is not partitioned)
     * @param tblSchema the name of the schema of the indexed table
     * @param tblName the name of the indexed table
     *
     * @return the result of the evaluation
     */
    public static String evaluate(String target, String options,
            String rid, String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName) throws Exception {
        // Returns a single VARCHAR result: separate output molecules are not requested, so the
        // result array holds exactly one element.
        return evaluate(target, options, rid, idxSchema, idxName, idxPartition, 
        	tblSchema, tblName, OracleTypes.VARCHAR, false)[0];
    }    
    
    /**
     * Evaluates for each output molecule and converts the results to the
     * given column type.
     * 
     * @param target target molecule
     * @param options the options of the evaluate call
     * @param rid The ROWID of the record the evaluate returns the value for
     * @param idxSchema the name of the schema of the chemical domain index
     * @param idxName the name of the chemical domain index
     * @param idxPartition the partition of the chemical domain index
     *                     (<code>null</code> if index is not partitioned)
     * @param tblSchema the name of the schema of the indexed table
     * @param tblName the name of the indexed table
     * @param colType the jdbc type of the results: VARCHAR, BLOB or CLOB
     */
    public static Object[] evaluateObjArr(String target, String options,  
            String rid, String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName, int colType) throws Exception {
    	
    	// Requests one result per output molecule, then converts each string to the requested
    	// column type.
    	String[] result = evaluate(target, options, rid, idxSchema, idxName, 
    		idxPartition, tblSchema, tblName, colType, true);
    	
    	return stringArrToTmpLobArr(result, colType);
	}

	/**
	 * Converts each string in order. An unknown column type throws at the first element; an empty
	 * input skips the loop and reaches the second switch, which still throws for an unknown type
	 * and otherwise returns an empty array of the matching element type.
	 */
	public static Object[] stringArrToTmpLobArr(String[] stringArr, int colType)
	throws Exception {
	    
        ArrayList list = new ArrayList();
        Object elem = null;
        
        for (int i=0; i<stringArr.length; i++) {
        	String r = stringArr[i];
        	
        	switch (colType) {
        	case OracleTypes.VARCHAR:
        		elem = r;
        		break;
        	case OracleTypes.BLOB:
        		// Each BLOB or CLOB element is a new temporary LOB built from the string.
        		elem = JCFunctionsBlob.stringToTmpBlob(r, null);
        		break;
        	case OracleTypes.CLOB:
        		elem = JCFunctionsClob.stringToTmpClob(r, null);
        		break;
        	default:
        		throw new IllegalArgumentException("Uknown structColType: " + colType);
        	}
        	
        	list.add(elem);
        }
        
        switch (colType) {
    	case OracleTypes.VARCHAR:
    		return (String[]) list.toArray(new String[list.size()]);
    	case OracleTypes.BLOB:
    		return list.toArray(new BLOB[list.size()]);
    	case OracleTypes.CLOB:
    		return list.toArray(new CLOB[list.size()]);
    	default:
    		throw new IllegalArgumentException("Uknown structColType: " + colType);
    	}
	}	
    
    /**
     * Evaluates for each output molecule and returns the results
     * as a CHAR_ARRAY.
     * 
     * @param target target molecule
     * @param options the options of the evaluate call
     * @param rid The ROWID of the record the evaluate returns the value for
     * @param idxSchema the name of the schema of the chemical domain index
     * @param idxName the name of the chemical domain index
     * @param idxPartition the partition of the chemical domain index
     *                     (<code>null</code> if index is not partitioned)
     * @param tblSchema the name of the schema of the indexed table
     * @param tblName the name of the indexed table
     */
    public static ARRAY evaluateArr(String target, String options,
            String rid, String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName) throws Exception {
    	
    	// The results are wrapped into the CHAR_ARRAY collection type of the schema that owns the
    	// cartridge.
    	Object[] objArray = evaluateObjArr(target, options, rid, idxSchema, idxName, 
    			idxPartition, tblSchema, tblName, OracleTypes.VARCHAR);
    	
    	String installSchema = DbContext.getCartOwnerSchema();
    	
    	return convertToARRAY(objArray, installSchema + ".CHAR_ARRAY");
	}   
    
    /**
     * Evaluates the chemical terms given in the options.
     *
     * @param target target molecule
     * @param optionsString the options of the evaluate call
     * @param rid The ROWID of the record the evaluate returns the value for
     * @param idxSchema the name of the schema of the chemical domain index
     * @param idxName the name of the chemical domain index
     * @param idxPartition the partition of the chemical domain index
     *                     (<code>null</code> if index is not partitioned)
     * @param tblSchema the name of the schema of the indexed table
     * @param tblName the name of the indexed table
     * @param structColType the jdbc type of the struc column:
     *    VARCHAR, BLOB or CLOB
     * @param separateOutMols if <code>true</code> the chem terms evaluated for each output
     *      molecule and separate results are returned in the results array. If 
     *  	<code>false</code>, then a single result is returned.
     *
     * @return the results of the evaluation
     */    
    public static String[] evaluate(String target, String optionsString,
    			String rid, String idxSchema, String idxName, String idxPartition,
                String tblSchema, String tblName, int structColType, boolean separateOutMols) throws Exception {

        // Standardizer settings are fetched only when a structure will be evaluated that has not
        // been read from the smiles column: an inline target with no table, or a structure read
        // from cd_structure.
        boolean needStdrConfig = false;
        String idxTblQName = null;
        boolean isJChemTable = false;
        String jcptName = null;

        if (tblName == null) {
            needStdrConfig = true;
        } else {
            idxTblQName = getIdxTableQName(idxSchema, idxName, idxPartition);

            if (idxTblQName == null) {
                isJChemTable = true;
                idxTblQName = tblSchema + "." + tblName;
            }

            jcptName = JcMetaDataFunctions.getPropertyTableName(idxSchema, idxName, idxPartition);
                        
            if (target == null) {
            	
            	// With no target, only a JChem table with a rowid and a non-LOB structure column
            	// can supply one; every other combination returns null.
            	if (rid == null || !isJChemTable || isLobCol(structColType)) {
                    return null;
                }
                	
                //Evaluate the molecule from a table                  
                String stmt = "SELECT cd_structure " +
                                "FROM " + idxTblQName + 
                                " WHERE rowid = ?";
                String struc = null;
                PreparedStatement ps = null;
                ResultSet rset = null;
                ps = DbContext.getSession().prepareStatement(stmt);
                
                try {
                    ps.setString(1, rid);
                    rset = ps.executeQuery();
                    rset.next();
                    struc = rset.getString(1);
                    
                    // A null cd_structure value returns null, and a found structure becomes the
                    // target, which then needs the standardizer configuration.
                    if (struc == null) {
                        return null;
                    } else {
                        needStdrConfig = true;
                        target = struc;
                    }
                } finally {
                    DbContext.close(rset, ps);                   
                    ps = null;
                }
            } else if (rid != null && (!isJChemTable || isLobCol(structColType))) {                                                                                                       
                //Evaluate the molecule stored in the smiles column
                String rowidColName = "rid";
                
                if (isJChemTable) {
                    rowidColName = "rowid";
                }
                
                String stmt = "SELECT cd_smiles " +
                                "FROM " + idxTblQName + " " +
                                "WHERE " + rowidColName + " = ?";
                String struc = null;
                PreparedStatement ps = null;
                ResultSet rset = null;
                ps = DbContext.getSession().prepareStatement(stmt);
                try {
                    ps.setString(1, rid);
                    rset = ps.executeQuery();
                    rset.next();
                    struc = rset.getString(1);
                    
                    if (struc != null) {
                        target = struc;
                    } else {
                        needStdrConfig = true;
                    }
                } catch (SQLException e) {
                    trace("Failing statement: " + stmt);
                    throw e;
                } finally {                   
                    DbContext.close(rset, ps);                    
                    ps = null;
                }
            }
        }

        String strdConfig = null;

        if (needStdrConfig) {
            strdConfig = getStandardizerConfig(jcptName, idxTblQName, isJChemTable);
        }
        
        // The chemTerms expression selects any precomputed column; outFormat only affects the
        // precomputed-value path below.
        CxOptions jcOptions = new CxOptions(optionsString);
        String expression = jcOptions.getStringValue("chemTerms");        
        String outFormat = jcOptions.getStringValue("outFormat");
        
        String ctColName = null;
        
        // A precomputed chemical-terms column can exist only for an indexed table, so a call
        // without a table always goes to the evaluator server.
        if (idxTblQName != null) {
            ctColName = ChemTermColSupport.getChemTermColumn(jcptName, idxTblQName,
                isJChemTable, expression);
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug("evaluate: ctColName=" + ctColName);
        }
        
        if (ctColName == null) {
            Evaluator eval = (Evaluator) RmiDirectory.getServer("EvaluatorServer");
            
            // The evaluator either splits results per output molecule or returns one combined
            // string wrapped in a one-element array.
            if (separateOutMols) {
            	return eval.evaluateToArray(target, strdConfig, optionsString);
            } else {
            	return new String[] { eval.evaluate(target, strdConfig, optionsString) };
            }
        } else { 
        	// Precomputed column values are single values, so they cannot serve per-molecule
        	// results.
        	if (separateOutMols) {
   		        throw new IllegalArgumentException("Auto calculated fields cannot" + 
	        	    " currently be used with table functions");
                }
            
            //Value given from table
            String value = ChemTermColSupport.getChemTermValue(idxTblQName, jcptName,
                isJChemTable, ctColName, rid);
            
            if (logger.isDebugEnabled()) {
                logger.debug("evaluate: precalculated value used");
            }
            
            // With an output format, the stored value is passed through molconvert, using US-ASCII
            // for both encoding and decoding.
            if (outFormat == null) {
                return new String[] {value};
            } else {
                String convValue = new String(molconvertToBytes(
                    value.getBytes("US-ASCII"), null, outFormat), "US-ASCII");
                return new String[] {convValue};
            }
        }
    }

	/**
	 * True only for CLOB and BLOB column types; VARCHAR and any other type count as non-LOB.
	 */
	public static boolean isLobCol(int structColType) {
		return (structColType == OracleTypes.CLOB || structColType == OracleTypes.BLOB);
	}
    
    public static String calcValue(String query, String rid, String params, 
            String method, String idxSchema, String idxName, 
            String idxPartition, String tblSchema, String tblName) throws Exception {
        throw new UnsupportedOperationException();
    }
    
    public static String react(String reaction, String reactant1, 
            String reactant2, String reactant3, String reactant4, 
            String options, String oldJcReactStr) throws Exception {
        // A null options string becomes empty before being sent, and the four reactant slots are
        // passed as given, nulls included.
        if (options == null) {
            options = "";
        }
        
        String[] reactantArray = new String[] {
            reactant1, reactant2, reactant3, reactant4};
        // Any value starting with "t" in any case turns the older reaction mode on; "T", "true"
        // and "tRUE" all do, while null does not.
        boolean oldJcReact = oldJcReactStr != null && oldJcReactStr.toLowerCase().startsWith("t");
        final String userId = DbContext.getSession().getRealUser();        
        
        JcReact jcReact = (JcReact) RmiDirectory.getServer("Reactor");
        return jcReact.reactSimple(reaction, reactantArray, options,
                oldJcReact, userId);
    }
    
    public static String[] react(String reaction, String reactant1,
            String reactant2, String reactant3, String reactant4,
            String options, String oldJcReactStr, boolean separateOutMols) throws Exception {
        if (options == null) {
            options = "";
        }
        
        String[] reactantArray = new String[] {
                reactant1, reactant2, reactant3, reactant4};
        final String userId = DbContext.getSession().getRealUser();
        boolean oldJcReact = oldJcReactStr != null && oldJcReactStr.toLowerCase().startsWith("t");        
        JcReact jcReact = (JcReact) RmiDirectory.getServer("Reactor");        
        ReactProducts reactProducts = null;
		
        try {
			// The product limit is Integer.MAX_VALUE, but only the first batch from
			// getNextProducts is returned. A null batch becomes an empty array.
			reactProducts = jcReact.react(reaction,
                    reactantArray, options, oldJcReact, separateOutMols, userId,
                    Integer.MAX_VALUE);
			String[] p = reactProducts.getNextProducts();
			
			if (p == null) {
				//No products
				return new String[0];
			}
			
			return p;			
		} finally {
			// The products handle is disposed in every case, including when react or
			// getNextProducts throws, as long as it was created.
			if (reactProducts != null) {
				reactProducts.dispose();
			}
		}
    }

        /**
     * Each element of the result is a {@link STRUCT}. When blob is true
     * the molecule of the record is stored in a BLOB object.
     * @param reaction
     * @param reactant1
     * @param reactant2
     * @param reactant3
     * @param reactant4
     * @param options
     * @param oldJcReact
     * @param blob
     * @return
     * @throws Exception
     */
    public static Object[] reactObjArr(String reaction, String reactant1,
            String reactant2, String reactant3, String reactant4,
            String options, String oldJcReact, boolean blob) throws Exception{
    	
        // Products are always requested per output molecule and then mapped one to one into
        // product records.
        String[] products = react(reaction, reactant1, reactant2, reactant3, 
            reactant4, options, oldJcReact, true);

        ArrayList list = new ArrayList();
        String p;        
        STRUCT record = null; 
        int synthCodeStart;
        String synthCode;
        String molString;
        int molStringStop;
        
        for (int i=0; i<products.length; i++) {
            p = products[i];
            // Each product string is split at "{molprop}": the text before it is the molecule and
            // the text after it is the synthesis code. Example: "CCO{molprop}X1" gives molecule
            // "CCO" and code "X1"; without the marker the whole string is the molecule and the
            // code is null.
            molStringStop = p.indexOf("{molprop}");
            molString = null;
            synthCode = null;
            
            if (molStringStop != -1) {
                molString = p.substring(0, molStringStop);
                synthCodeStart = molStringStop + 
                                "{molprop}".length();
                synthCode = p.substring(synthCodeStart);
            } else {
                molString = p;
            }

            // In blob mode the molecule becomes a temporary BLOB in a BLOB_PRODUCT_RECORD;
            // otherwise the string goes into a CHAR_PRODUCT_RECORD.
            if (blob) {
                BLOB molStringObj = JCFunctionsBlob.stringToTmpBlob(molString, null);
                record = createBlobProductRecord(molStringObj, synthCode);
            } else {
                String molStringObj = molString;
                record = createCharProductRecord(molStringObj, synthCode);
            }
            
            list.add(record);
        }
        
        // The result is typed STRUCT[] so that convertToARRAY receives the records themselves.
        return list.toArray(new STRUCT[list.size()]);
    }
    
    public static StructDescriptor getCharProductRecordDescriptor()
    throws Exception {
        // Created once per class from the owner schema's CHAR_PRODUCT_RECORD type and then reused.
        if (charProductRecordDescriptor == null) {
	        String installSchema = DbContext.getCartOwnerSchema();
	        
	        charProductRecordDescriptor = StructDescriptor.createDescriptor(
	        	installSchema + ".CHAR_PRODUCT_RECORD", 
	        	DbContext.getSession().getConnection());
        }
        
    	return charProductRecordDescriptor;
    }
    
    public static STRUCT createCharProductRecord(String molStringObj,
    		String synthCode) throws Exception {
    	
    	// Attribute order is molecule first, then synthesis code, matching the record type's
    	// attribute order.
    	return new STRUCT(getCharProductRecordDescriptor(),
                DbContext.getSession().getConnection(),
                new Object[] {molStringObj, synthCode});
	}
    
    public static StructDescriptor getBlobProductRecordDescriptor()
	    throws Exception {
    	
    	// Created once per class from the owner schema's BLOB_PRODUCT_RECORD type and then reused.
    	if (blobProductRecordDescriptor == null) {
	    	String installSchema = DbContext.getCartOwnerSchema();
	        
	    	blobProductRecordDescriptor = StructDescriptor.createDescriptor(
	    		installSchema + ".BLOB_PRODUCT_RECORD", 
	    		DbContext.getSession().getConnection());
    	}
	    
		return blobProductRecordDescriptor;
	}
    
    public static STRUCT createBlobProductRecord(BLOB molStringObj,
    		String synthCode) throws Exception {
    	
    	return new STRUCT(getBlobProductRecordDescriptor(),
                DbContext.getSession().getConnection(),
                new Object[] {molStringObj, synthCode});
	}
    
    
    public static ARRAY reactArr(String reaction, String reactant1,
            String reactant2, String reactant3, String reactant4,
            String options, String oldJcReact) throws Exception {
        
        // Character records are used, and the result is wrapped into the owner schema's
        // CHAR_PRODUCT_ARRAY collection; the trace calls write progress lines to stderr.
        Object[] objArray = reactObjArr(reaction, reactant1, reactant2, reactant3,
        		reactant4, options, oldJcReact, false);
        
        trace("JFunctions.reactArr: objArray is here");
        
        String installSchema = DbContext.getCartOwnerSchema();
        ARRAY arr = convertToARRAY(objArray, installSchema + ".CHAR_PRODUCT_ARRAY");
        trace("JFunctions.reactArr: objArray is converted to ARRAY");
        return arr;
    }

    /**
     * Converts a java objects to ARRAY.
     * @param objArray array of elements to be converted
     * @param type tha database type of the ARRAY to be returned
     * @return the objarray converted to ARRAY
     */
	public static ARRAY convertToARRAY(Object[] objArray, String type)
		throws Exception {
		
		// The descriptor is looked up on every call, not cached, and the array is bound to the
		// current session's connection.
		Connection conn = DbContext.getSession().getConnection();
		ArrayDescriptor arraydesc = ArrayDescriptor.createDescriptor(type, conn);
		return new ARRAY(arraydesc, conn, objArray);
	}

    public static String calcValueFromRowid(String rid, String params,
            String method, String idxSchema, String idxName, 
            String idxPartition, String tblSchema, String tblName) throws Exception {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Starts an index scan for a search, an evaluation or a user defined
     * operator.
     */
    private static JCCartResultSet indexScan(String idxSchema, String idxName, 
            String idxPartition, String tblSchema, String tblName, 
            String colName, String optype, String optypeFlavor, 
            String predInfo, String query, String options) throws Exception {
        
        if (logger.isDebugEnabled()) {
            logger.debug("JFunctions.sendBatch BEGIN");
        }
                
        // A null query yields an empty result set, so the scan returns no rows without contacting
        // any server.
        if (query == null) { 
            return new NullResultSet();
        } 
                
        // For JChem tables the base table doubles as the index table; otherwise the registered
        // index table is scanned.
        boolean isJChemTable =
                isJChemTable(idxSchema, idxName, idxPartition, tblSchema, tblName, false);
        long termTime = getTermTime(options);
        String baseTable = tblSchema + "." + tblName;
        String idxTblQName = baseTable;
        
        if (!isJChemTable) {
            idxTblQName = getIdxTableQName(idxSchema, idxName, 
                    idxPartition);
        }
                         
        PreparedStatement ps = null;
        // "JChemProperties" is the property table used when no index name is given.
        String jpName = "JChemProperties";
        
        if (idxName != null) {
            jpName = JcMetaDataFunctions.getPropertyTableName(idxSchema, idxName, idxPartition);
        }
        
        UserInfo userInfo = createUserInfo();
        
        if (optype.equals("search")) {                        
            CxOptions jcOpt = new CxOptions(options);
            boolean earlyResults = true;
            // An earlyResults option value of 0 switches to a full search collected at once; any
            // other value, including the default of 100, keeps early results on.
            int earlyResultsInc = jcOpt.getIntValue(EARLY_RESULTS_OPTION_KEY, 100);
            earlyResults = (earlyResultsInc != 0);
            SearchInfo searchInfo = new SearchInfo( 
                tblSchema, tblName, idxSchema, idxName, idxPartition, idxTblQName, 
                jpName, userInfo, colName, query, optypeFlavor, options, predInfo, 
                earlyResults, profileId, getOldVsn(idxSchema, idxName, idxPartition));
            
            boolean inTxPerfectSearch = false;            
            String searchType = jcOpt.getStringValue("t");
            
            // A perfect search (t:p) with requireCommit set to false runs inside the current
            // transaction. Every other search goes to sendSearchInfo with the time limit from the
            // options.
            if (searchType != null 
                    && searchType.equalsIgnoreCase("p")) {
                
                inTxPerfectSearch = !jcOpt.getBoolValue("requireCommit", true);                
            }
            
            if (inTxPerfectSearch) {
                return JCartSearch.perfectSearchInTx(searchInfo);
            } else {
                return sendSearchInfo(searchInfo, termTime);
            }
        } else if (optype.equals("eval")) {                                    
            // For evaluation the query argument carries the evaluation options, and the result set
            // is fed lazily by the evaluation server.
            EvalChemTermInfo info = new EvalChemTermInfo( 
                    tblSchema, tblName, idxSchema, idxName, idxPartition, idxTblQName, 
                    jpName, userInfo, query /* options for eval. */, predInfo, 
                    isJChemTable, colName);
            return sendEvalInfo(info);
        } else { 
            //Search in a table with defined additional operators.
            //Get the operator class and delimiters.
            String stmt = "SELECT * " + 
                        "FROM " + idxSchema + ".jc_idx_udop " +
                        "WHERE op_name = ?";
            String className = null;
            String delim = null;
            String plist = null;
            ResultSet rset = null;
            ps = DbContext.getSession().prepareStatement(stmt);          
            try {
                // In the user-defined-operator branch the options argument holds the operator name
                // looked up in jc_idx_udop. Columns 2 and 3 give the implementing class and the
                // delimiter.
                ps.setString(1, options);                                
                rset = ps.executeQuery();            
                if (rset.next()) {
                    className = rset.getString(2);
                    delim = rset.getString(3);
                    plist = rset.getString(4);
                } else {
                    // An operator name with no registry row stops the scan here, before any search
                    // starts.
                    throw new Exception("Operator not registered: " + options);
                }
            } finally {                                
                DbContext.close(rset, ps);                
            }
            
            UserDefFuncInfo info = new UserDefFuncInfo(tblSchema, tblName, 
                idxSchema, idxName, idxPartition, idxTblQName, jpName, isJChemTable, 
                colName, userInfo, className, query, delim, predInfo);
            
            // User-defined operator scans get no time limit.
            return new EarlyCdIdResultSet(info, Long.MAX_VALUE);
        }
    }

    private static UserInfo createUserInfo()
    throws SQLException {
        // Searches run as the session's real user; the second UserInfo field is passed as null.
        return new UserInfo(DbContext.getSession().getRealUser(), null);
    }
    
   /**
    * Runs an index scan and stores its result under the given scan number.
    */    
    public static void indexScan(
            String idxSchema, String idxName, String idxPartition, 
            String tblSchema, String tblName, String colName, 
            String optype, String optypeFlavor, String predInfo, 
            String query, String options, long scannum) throws Exception {
        
        // If the private indexScan throws, nothing is stored under the scan number. A scan number
        // already in the map is replaced without calling cleanup on the earlier result set.
        if (logger.isDebugEnabled()) {
            logger.debug("JFunctions.sendBatch outer BEGIN");
        }
        
        JCCartResultSet jcCartResultSet = indexScan(idxSchema, idxName, 
                idxPartition, tblSchema, tblName,                 
                colName, optype, optypeFlavor, predInfo, query, options);                
        addScanResult(scannum, jcCartResultSet);
        
        if (logger.isDebugEnabled()) {
            logger.debug("JFunctions.sendBatch outer END");
        }        
    }
    
    public static String[] hitColorAlign(String tblSchema, String tblName, 
            String colName, String query, String rowids, String options,
            String hitColorAlignOptions) throws Exception {
        
        String idxSchema = null;
        String idxName = null;
        String idxPartition = null;
        String idxTblQName = null;
        String jpName = null;
        
        // A null schema defaults to the session's real user.
        if (tblSchema == null) {
            tblSchema = DbContext.getSession().getRealUser();
        }
        
        // Finds the JC_IDXTYPE domain index on the column, with the index type owned by the
        // cartridge owner schema. All bind values are upper-cased, and zero matches or more than
        // one match both throw.
        String sql = 
        	"select ic.index_owner, ic.index_name " +
        	"from all_ind_columns ic, all_indexes i " +
        	"where " +
        	"ic.table_owner = ? " +
        	"and ic.table_name = ? " +
        	"and ic.column_name = ? " +
        	"and i.owner = ic.index_owner " +
        	"and i.index_name = ic.index_name " +
        	"and i.ityp_owner = ? " +
        	"and i.ityp_name = ?";
        ResultSet rs = null;
        PreparedStatement pstmt = DbContext.prepareStatement(sql);
        
        try  {
            int paramIdx = 1;
            pstmt.setString(paramIdx++, tblSchema.toUpperCase());
            pstmt.setString(paramIdx++, tblName.toUpperCase());
            pstmt.setString(paramIdx++, colName.toUpperCase());
            pstmt.setString(paramIdx++, DbContext.getCartOwnerSchema().toUpperCase());
            pstmt.setString(paramIdx++, "JC_IDXTYPE");    
            rs = pstmt.executeQuery();       
            
            if (!rs.next()) {
                throw new Exception(DbContext.getCartOwnerSchema() + ".JC_IDXTYPE index not found for "
                    + tblSchema + "." + tblName + "." + colName);
            }
            
            idxSchema = rs.getString(1);
            idxName = rs.getString(2);        
            
            if (rs.next()) {
                throw new Exception("Too many " + 
                    DbContext.getCartOwnerSchema() + ".JC_IDXTYPE indexes found for " + 
                    tblSchema + "." + tblName + "." + colName);
            }
            
        } finally {
            DbContext.close(rs, pstmt);
        }
        
        // The partition stays null here, so an unpartitioned index is assumed when resolving the
        // index table and property table.
        boolean isJChemTable = isJChemTable(idxSchema, idxName, idxPartition,
            tblSchema, tblName, false);
        
        idxTblQName = tblSchema + "." + tblName;
        
        if (!isJChemTable) {
            idxTblQName = getIdxTableQName(idxSchema, idxName, 
                    idxPartition);
        }
        
        jpName = JcMetaDataFunctions.getPropertyTableName(idxSchema, idxName, 
                idxPartition);
        UserInfo userInfo = createUserInfo();
        // The search info has no flavor, no predicate info and early results off. The server
        // returns one string per rowid, hit-coloured and aligned according to
        // hitColorAlignOptions.
        SearchInfo searchInfo = new SearchInfo( 
            tblSchema, tblName, idxSchema, idxName, idxPartition, idxTblQName, 
            jpName, userInfo, colName, query, null, options, null, false, profileId, 
            getOldVsn(idxSchema, idxName, idxPartition));
        
        JchemSearch js = (JchemSearch) RmiDirectory.getServer("JchemSearchServer");
        return js.hitColorAndAlign(searchInfo, rowids, hitColorAlignOptions);
    }
    
    public static Object[] hitColorAlignObjecArr(String tblSchema, String tblName,
            String colName, String query, String rowids, String options,
            String hitColorAlignOptions, int colType) throws Exception {
    	
    	// Same result as hitColorAlign, converted to the requested VARCHAR, BLOB or CLOB element
    	// type.
    	String[] stringArr = hitColorAlign(tblSchema, tblName, colName, query,
                rowids, options, hitColorAlignOptions);
    	
    	return stringArrToTmpLobArr(stringArr, colType);
	}
    
   /**
    * Given a table/column-pair and a query, finds out the number hits.
    * 
    * This method is needed because most of the information needed for a search
    * can be obtained internally from all_indexes / table names,
    * but some search params are not -> unnecessary work if you have to retrieve them by hand.
    */
    public static int getHitCount(String tblSchema, String tblName, String colName, 
            String query, String options) throws Exception {
        
        // Fills in fixed search parameters (a generic search flavor and a fixed predicate string)
        // and finds the index through the cartridge owner's index type, assuming no partition.
        String idxPartition = null;                  
        String optype = "search";
        String optypeFlavor = "generic";
        String predInfo = "1/1/13";
        
        String[] idxSchemaAndName = JcMetaDataFunctions.getIdxSchemaAndName(tblSchema, tblName, 
                colName, DbContext.getCartOwnerSchema());
        
        String idxSchema = idxSchemaAndName[0];
        String idxName = idxSchemaAndName[1];
                
        String jpName = JcMetaDataFunctions.getPropertyTableName(idxSchema, idxName, idxPartition);
        
        return getHitCount(idxSchema, idxName, idxPartition, tblSchema, tblName, 
            colName, jpName, optype, optypeFlavor, predInfo, query, options);
    }    

   /**
    * Given a table/column-pair and a query, finds out the number hits.
    * 
    * This method is needed because most of the information needed for a search
    * can be obtained internally from all_indexes / table names,
    * but some search params are not -> unnecessary work if you have to retrieve them by hand.
    */
    public static int getHitCount(String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName, String colName, String jpName, 
            String optype, String optypeFlavor, String predInfo, String query,
            String options) throws Exception {
        
        // The jpName argument is overwritten whenever idxName is non-null, so it only matters when
        // no index name is given.
        boolean isJChemTable = isJChemTable(idxSchema, idxName, idxPartition, tblSchema,
            tblName, false);
        String baseTable = tblSchema + "." + tblName;
        String idxTblQName = baseTable;
        
        if (!isJChemTable) {
            idxTblQName = getIdxTableQName(idxSchema, idxName, 
                    idxPartition);
        }
        
        if (idxName != null) {
            jpName = JcMetaDataFunctions.getPropertyTableName(idxSchema, idxName, idxPartition);
        }
        
        UserInfo userInfo = createUserInfo();
        
        if (optype.equals("search")) {                        
            boolean earlyResults = true;            
            
            // This is a plain substring test on lower-cased text. Example: "t:s earlyResults:0"
            // turns early results off, and so does "earlyResults:05", since it also contains
            // "earlyresults:0".
            if (options != null && options.toLowerCase().indexOf(
                    (EARLY_RESULTS_OPTION_KEY + ":0").toLowerCase()) != -1) {
                earlyResults = false;
            }
            
            SearchInfo searchInfo = new SearchInfo( 
                tblSchema, tblName, idxSchema, idxName, idxPartition, idxTblQName, 
                jpName, userInfo, colName, query, optypeFlavor, options, predInfo, 
                earlyResults, profileId, getOldVsn(idxSchema, idxName, idxPartition));
            
            JchemSearch jcsearch = (JchemSearch)RmiDirectory.getServer("JchemSearchServer");
            
            // The hit count is computed by the search server from the same SearchInfo that a scan
            // would use.
            return jcsearch.getHitCount(searchInfo);            
        } else if (optype.equals("eval")) {                                    
            EvalChemTermInfo info = new EvalChemTermInfo( 
                tblSchema, tblName, idxSchema, idxName, idxPartition, idxTblQName, 
                jpName, userInfo, query /* options for eval. */, predInfo, 
                isJChemTable, colName);            
            
            // Evaluation hit counts come from the evaluation table scanner server; any optype
            // other than "search" or "eval" throws with the optype as message.
            EvalTableScanner evalScanner = (EvalTableScanner)
                    RmiDirectory.getServer("EvalTableScanner");
            
            return evalScanner.getHitCount(info);
        } else {
            throw new IllegalArgumentException(optype);
        }        
    }
    
    public static ARRAY prepareCdIdArray(Connection conn, int[] data, 
            String idxTblQName, boolean isJChemTable) throws Exception {
        throw new UnsupportedOperationException();
    }
    
    public static boolean isNullString(byte[] data) throws Exception {        
        // True only for a four-byte array that decodes to "null" in US-ASCII; a null array throws
        // NullPointerException when its length is read.
        if (data.length == 4) {
            String s = new String(data, "US-ASCII");
            
            if (s.equals("null")) {
                return true;
            }
        }
        
        return false;
    }
        
    static String sendAndRec(String operatorClass, String srvInputData, BatchInfo batchInfo) throws Exception {        
        // A blocking client is taken from the client repository. The request is encoded as
        // US-ASCII, so characters outside ASCII are replaced by '?' on the way out.
        JChemServerClient client = JcsClientImplRepos.getClient(BlockingClient.class);        
        byte[] result = client.call(operatorClass, 
                srvInputData.getBytes("US-ASCII"), batchInfo);
        String stringResult = new String(result, "US-ASCII");
        
        if (stringResult.equals(NULL_VALUE)) {
            return null;
        }
        
        return stringResult;
    }
    
    static byte[] sendAndRecBytes(String operatorClass, byte[] srvInputData, BatchInfo batchInfo) throws Exception {
        // Sends and returns raw bytes, with no NULL_VALUE translation, unlike sendAndRec.
        JChemServerClient client = JcsClientImplRepos.getClient(BlockingClient.class);
        return client.call(operatorClass, srvInputData, batchInfo);
    }
    
    /**
     * Creates the result set of a search: an early result set, or one
     * filled with all hits fetched from the search server.
     *
     * @param searchInfo the search parameters
     * @param termTime the end time of the search
     */
     static JCCartResultSet sendSearchInfo(
             SearchInfo searchInfo, long termTime) throws Exception {
        
        // While profiling is on, a new profile set is opened with a timestamp before the search,
        // and a second timestamp is added after it.
        if (logger.isDebugEnabled()) {
            logger.debug("JFunctions.sendQueryForCached BEGIN");
        }
         
        JCCartResultSet r = null;
        
        if (isProfiling()) {
            StringBuffer sb = new StringBuffer();
            profileList.add(sb);
            newProfilePoint();
        }
        
        // Early results create a result set that fetches hits as rows are requested. Otherwise the
        // first hit batch from the search server is taken, a null batch becomes empty, and the
        // scan handle is disposed even when building the set fails.
        if (searchInfo.isEarlyResults()) {
            r = new EarlyCdIdResultSet(searchInfo, termTime);
        } else {
            int[] hits = null;
            JchemSearch jchemSearch = (JchemSearch) RmiDirectory.getServer("JchemSearchServer");
            TableScanResult scanResult = jchemSearch.search(searchInfo);
            try {
                hits = scanResult.getNextHits();
                if (hits == null) {
                    hits = new int[0];
                }
                r = CdIdResultSet.createCdIdResultSet(searchInfo, hits, termTime);
            }
            finally {
                scanResult.dispose();
            }
        }
        
        if (isProfiling()) {
            newProfilePoint();
        }        
        
        if (logger.isDebugEnabled()) {
            logger.debug("JFunctions.sendQueryForCached END");
        }
        
        return r;
    }    
    
    private static JCCartResultSet sendEvalInfo(EvalChemTermInfo evalInfo) throws Exception {
        
        if (logger.isDebugEnabled()) {
            logger.debug("JFunctions.sendEvalInfo BEGIN");
        }                
        
        // Evaluation result sets get no time limit (Long.MAX_VALUE).
        JCCartResultSet jcrs = new EarlyCdIdResultSet(evalInfo, Long.MAX_VALUE);
       
        if (logger.isDebugEnabled()) {
            logger.debug("JFunctions.sendEvalInfo END");
        }         
       
        return jcrs;
    }
    /**
     * Counts the end time of the search operator (current time in millisec + 
     * value of option timelimit)
     */
    static long getTermTime(String op_str) {
        // A time limit of 0 means no limit, encoded as Long.MAX_VALUE. Otherwise the limit is
        // added to the current time; for example, a limit of 5000 read at time T gives T + 5000.
        long startTime = System.currentTimeMillis();
        long timeLimit = OptUtil.extractMaxTime(op_str);
        
        if (timeLimit == 0L) {
            return Long.MAX_VALUE;
        } else {
            return startTime + timeLimit;
        }
    }

    public static String standardize(String structure, String param) throws Exception {           
        String stdrConfig = null;
        String cleaningTemplate = null;
        String outFormat = null;
        String[] allowedOptions = new String[] {
            "config", "sql", 
            "cleaningTemplate", "outFormat"
        };

        // Only the four listed option keys are allowed. config gives the standardizer
        // configuration directly, while sql, cleaningTemplate each name an SQL query whose first
        // column of the first row supplies the value.
        CxOptions jcOptions = new CxOptions(allowedOptions, param);

        stdrConfig = jcOptions.getStringValue("config");

        if (stdrConfig == null) {
            String sql = jcOptions.getStringValue("sql");

            // Without config and without sql there is no configuration source, so the call fails.
            if (sql == null) {
                throw new IllegalArgumentException(
                "Either the 'config' or the 'sql' option must be specified");
            }

            stdrConfig = getFirstStringResult(sql);
        }

        String sql = jcOptions.getStringValue("cleaningTemplate");

        if (sql != null) {
            cleaningTemplate = getFirstStringResult(sql);
        }

        outFormat = jcOptions.getStringValue("outFormat");

        // The structure is standardized by the remote server with the configuration and the
        // optional cleaning template, then written in outFormat when one is given.
        Miscellanious m = (Miscellanious) RmiDirectory.getServer("MiscellaniousServer");          
        return m.standardize(structure, stdrConfig, false, cleaningTemplate, outFormat);
    }
    
    public static String getFirstStringResult(String sql) throws Exception {
        PreparedStatement ps = DbContext.getSession().prepareStatement(sql);
        ResultSet rs = null;
        
        try {
            // Only the first row is read; an empty result throws. The column may be a LOB or a
            // plain string because readBytes handles both, and the bytes are decoded with the
            // platform default charset.
            rs = ps.executeQuery();

            if (!rs.next()) {
                throw new IllegalArgumentException(
                        "Nothing was returned from '" + sql + "'");                    
            }

            return new String(readBytes(rs, 1));
        } finally {
            DbContext.close(rs, ps);
        }
    }
        
    public static boolean isJChemTable(String jcptName, String qualifTblName)
    throws SQLException {
        
        PreparedStatement ps = null;
        ResultSet rset = null;
        
        try {        
            ps = DbContext.getSession().prepareStatement(
            		"SELECT prop_value FROM " + jcptName + " " +
                    "WHERE prop_name = ? ");
            // A table counts as a JChem table when the property table holds a "table.<QUALIFIED
            // NAME>.fingerprint.numberOfBits" entry, with the name upper-cased. Example:
            // "scott.mols" is looked up as "table.SCOTT.MOLS.fingerprint.numberOfBits".
            ps.setString(1,  "table." + 
            		qualifTblName.toUpperCase() + ".fingerprint.numberOfBits");

            rset = ps.executeQuery();
            
            if (rset.next()) {
                return true;
            } else {
                //Check if in fact the table does not exist.
                DbContext.getSession().releaseStatement(ps);
                
                // When no property row exists, the table's existence is checked so that a
                // misspelled name fails instead of quietly counting as a non-JChem table.
                if (!tableExists(qualifTblName.toUpperCase())) {
                    throw new SQLException("Table or view '" + qualifTblName + "' does not exists.");
                }
                
                return false;
            }
        } catch (SQLException sqlException) {
            // Error 942 means the property table itself cannot be queried, which is reported as
            // "not a JChem table"; any other SQL error propagates, including the one thrown just
            // above for a missing table.
            if (sqlException.getErrorCode() == 942) {
                return false;
            } else {   
                throw sqlException;
            }
        } finally {            
            DbContext.close(rset, ps);
            ps = null;                
        }
    }
    
    public static String isJChemTable(String idxSchema, String idxName, String idxPartition,            
            String tblSchema, String tblName) throws Exception {
        // String form for SQL callers, with no double check of the index registration.
        return isJChemTable(idxSchema, idxName, idxPartition, tblSchema, tblName, false)? "true" : "false";
    }
    
    static boolean isJChemTable(String idxSchema, String idxName, String idxPartition,            
            String tblSchema, String tblName, boolean doubleCheck) throws Exception {
        
        // A registered index table means a separate index, so the base table is not a JChem table.
        String idxTableQName = getIdxTableQName(idxSchema, idxName, idxPartition);
        
        if (idxTableQName != null) {
            //idxTable exists: the table is not a JChem table            
            return false;
        }
        
        // With doubleCheck, the master table of the index schema must hold "<INDEX
        // QNAME>.JChemProperties", or the method throws. Without it, any index lacking an
        // index-table entry counts as a JChem table.
        if (doubleCheck) {            
            PreparedStatement ps = null;
            ResultSet rset = null;
            String stmt = "SELECT prop_value FROM " +
                    JcMetaDataFunctions.getMasterIdxTableName(idxSchema) 
                    + " WHERE prop_name = ?";                                    

            try {
                String idxQName = getIdxQName(idxSchema, idxName, idxPartition);      
                ps = DbContext.getSession().prepareStatement(stmt);
                ps.setString(1, idxQName.toUpperCase() + ".JChemProperties");

                rset = ps.executeQuery();

                if (rset.next()) {
                    return true;
                }
                
                throw new Exception("There is no index defined on " + 
                	tblSchema + "." + tblName);
            } finally {            
                DbContext.close(rset, ps);                                
            }
        }
        
        return true;        
    }
           
    /**
     * Gets the structure from the indexed table.
     */        
    private static String getStructure(String schema, String tbl, 
    		String rid, boolean isJChemTable) throws Exception {
    	
        // Reads cd_structure of the row by ROWID. readBytes accepts LOB or string columns, and the
        // bytes are decoded as ASCII.
        String stmt = null;         
        PreparedStatement ps = null;
        ResultSet rset = null;
        stmt = "SELECT cd_structure " +
                    "FROM " + schema + "." + tbl + " " +
                    "WHERE ROWID = ?";
        ps = DbContext.getSession().prepareStatement(stmt);
        
        try {
            ps.setString(1, rid);
            rset = ps.executeQuery();
            rset.next();
            return new String(readBytes(rset, 1), "ASCII");                        
        } finally {
            DbContext.close(rset, ps);
            ps = null;                
        }
    }
    
    private static String getFlags(String schema, String tbl, String rid, 
    		boolean isJChemTable) throws Exception {
        
        String stmt = null;         
        PreparedStatement ps = null;
        ResultSet rset = null;
        
        // The flags column is read by ROWID; an SQL null returns null, which the caller passes to
        // OptUtil.isChiralFlagSet.
        stmt = "SELECT cd_flags " +
                    "FROM " + schema + "." + tbl + " " +
                    "WHERE ROWID = ?";
        
        ps = DbContext.getSession().prepareStatement(stmt);

        try {
            ps.setString(1, rid);        
            rset = ps.executeQuery();
            rset.next();
            byte[] f = readBytes(rset, 1);
            
            if (f == null) {
                return null;
            } 
            
            return new String(f, "ASCII");
        } finally {
            DbContext.close(rset, ps);
            ps = null;                
        }
    }

    /**
     * Tramsforms getMolByFormula and getMolByMolweight parameters into an sql
     * string
     */
    public static String getMolsByField(String type, 
            String idxSchema, String idxName, String idxPartition, 
            String tblSchema, String tblName, String param, int matchType) throws Exception {
        
        // Builds a SELECT of rowids as a string instead of running it. type "formula" filters
        // cd_formula, and any other type filters cd_molweight.
        boolean isJChemTable = isJChemTable(idxSchema, idxName, idxPartition,
            tblSchema, tblName, false);
        String field = !type.equals("formula") ? "cd_molweight" : "cd_formula";
        String tmp;

        if (field.equals("cd_molweight")) {
            // The molweight parameter is "start/stop/op", with "null" for an open bound. Example:
            // "null/300/8" gives " <= 300.0", "100/null/4" gives " >= 100.0", and "100/300/12"
            // gives " <= 300.0 AND cd_molweight >= 100.0".
            StringTokenizer st_p = new StringTokenizer(param, "/");
            tmp = st_p.nextToken();
            double strt = tmp.equals("null") ? Double.NaN : new Double(tmp).doubleValue();
            tmp = st_p.nextToken();
            double stop = tmp.equals("null") ? Double.NaN : new Double(tmp).doubleValue();
            tmp = st_p.nextToken();
            int op = Integer.parseInt(tmp);
            
            if (new Double(strt).isNaN()) {
                tmp = op == 8 ? " <= " + stop : " < " + stop;
            } else if (new Double(stop).isNaN()) {
                tmp = op == 4 ? " >= " + strt : " > " + strt;
            } else {
                // With both bounds set, op 13 compares for equality with the start value only.
                // Values other than 13, 12, 8 and 4 make both bounds exclusive.
                tmp = op == 13 ? " = " + strt : 
                        op == 12 ? " <= " + stop + " AND " + field + " >= " + strt : 
                            op == 8 ? " <= " + stop + " AND " + field + " > " + strt : 
                                op == 4 ? " < " + stop + " AND " + field + " >= " + strt : 
                                    " < " + stop + " AND " + field + " > " + strt;
            }
        } else {
            // quotes in the formula are doubled for the SQL literal
            String quotedParam = param == null ? null : param.replace("'", "''");
            // Single quotes in the formula are doubled so it fits the SQL literal. A matchType of
            // 0 selects rows whose formula differs; any other value selects equal formulas.
            if (matchType == 0) { // formula negative query
                tmp = " != '" + quotedParam + "'";
            } else {
                tmp = " = '" + quotedParam + "'";
            }
        }
        
        // JChem tables are queried by ROWID on the base table; otherwise the registered index
        // table is queried through its rid column.
        if (isJChemTable) {
            return "Select ROWID from " + tblSchema + "." + tblName + " where " + field +
                    tmp;
        } else {
            return "Select rid from " + 
                getIdxTableQName(idxSchema, idxName, idxPartition) + " where " +
                    field + tmp;
        }
    }
    
    /**
     * Calculates molformula or molweight from an mol.
     *
     */
    public static String calcMolProp(String query, String type, String rid,
            String idxSchema, String idxName, String idxPartition, 
            String tblSchema, String tblName) throws Exception {
        
        // With a rowid, the precomputed cd_formula (for "molformula") or cd_molweight (for any
        // other type) is read from the base table or the index table. Without one, the server
        // computes the property from the query using the master standardizer configuration.
        if (rid != null) {
            boolean isJChemTable = isJChemTable(idxSchema, idxName, 
                    idxPartition, tblSchema, tblName, false);
            String molProp = "cd_molweight";
            String fromTable = tblSchema + "." + tblName;
            String keyName = "ROWID";
            
            if (type.equals("molformula")) {
                molProp = "cd_formula";
            }
            
            if (!isJChemTable) {
                fromTable = getIdxTableQName(idxSchema, idxName, 
                        idxPartition);
                keyName = "rid";
            }
            
            StringBuffer stmt = new StringBuffer("SELECT ");
            stmt.append(molProp).append(" FROM ").append(fromTable);
            stmt.append(" WHERE ").append(keyName).append(" = ?");                    
            PreparedStatement ps = null;
            ResultSet rset = null;
            ps = DbContext.getSession().prepareStatement(stmt.toString());            
            
            try {
                ps.setString(1, rid);        
                rset = ps.executeQuery();
                rset.next();
                return rset.getString(1);
            } finally {
                DbContext.close(rset, ps);
                ps = null;                
            }
        } else {
            String stdrConfig = getStandardizerConfig(null, null,
                false);

            Miscellanious m = (Miscellanious) RmiDirectory.getServer("MiscellaniousServer");
            return m.getMolProperty(query, stdrConfig, type);
        }
    }
                
    public static String calcMolPropFromRowid(String rid, String type,
            String idxSchema, String idxName, String idxPartition, 
            String tblSchema, String tblName) throws Exception {
        
        // Only JChem tables are served here; the column choice follows the same "molformula" rule
        // as calcMolProp.
        boolean isJChemTable = isJChemTable(idxSchema, idxName, idxPartition,
            tblSchema, tblName, false);
        
        if (!isJChemTable) {
            // Only JChem tables are handled here
            return null;
        }
        
        String stmt = "SELECT " + 
                    (type.equals("molformula") ? "cd_formula" : "cd_molweight") + " " +
                "FROM " + tblSchema + "." + tblName + " WHERE ROWID = ?";
        PreparedStatement ps = null;
        ResultSet rset = null;
        ps = DbContext.getSession().prepareStatement(stmt);

        try {
            ps.setString(1, rid);        
            rset = ps.executeQuery();
            rset.next();            
            return rset.getString(1);
        } finally {
            DbContext.close(rset, ps);
        }        
    }
    
    /**
     * Converts the structure stored in the given row of a JChem table to
     * the format described in <CODE>format</CODE>.
     * 
     * @param rid the ROWID of the record
     * @param format the format to which the mol is converted
     * @param idxSchema the name of the schema of the chemical domain index
     * @param idxName the name of the chemical domain index
     * @param idxPartition the partition of the chemical domain index
     *                     (<code>null</code> if index is not partitioned)
     * @param tblSchema the name of the schema of the indexed table
     * @param tblName the name of the indexed table
     */
    public static String molconvertFromRowid(String rid, String format, 
            String idxSchema, String idxName, String idxPartition, 
            String tblSchema, String tblName) 
    throws Exception {
        
        // Reads cd_structure by column name, converts it on the server and decodes the result with
        // the platform default charset; non-JChem tables return null.
        boolean isJChemTable = isJChemTable(idxSchema, idxName, idxPartition,
            tblSchema, tblName, false);

        if (!isJChemTable) {
            // Only JChem tables are handled here
            return null;
        }                
        
        String stmt = "SELECT cd_structure FROM " + 
                    tblSchema + "." + tblName + " WHERE ROWID = ?";
        PreparedStatement ps = null;
        ResultSet rset = null;
        ps = DbContext.getSession().prepareStatement(stmt);
        
        try {
            ps.setString(1, rid);        
            rset = ps.executeQuery();
            rset.next();            
            
            byte[] ba = readBytes(rset, "cd_structure");
            return new String(molconvertToBytes(ba, null, format));
        } finally {
            DbContext.close(rset, ps);
        }        
    }
    
    /**
     * Transforms an 'mrv' or 'mol' molecule to another format. The new format is
     * described in <CODE>format</CODE>.
     * 
     * @param format the format to which the mol is converted
     * @param idxSchema the name of the schema of the chemical domain index
     * @param idxName the name of the chemical domain index
     * @param idxPartition the partition of the chemical domain index
     *                     (<code>null</code> if index is not partitioned)
     * @param tblSchema the name of the schema of the indexed table
     * @param tblName the name of the indexed table
     */
    public static String molconvert(String query, String inputFormat, 
            String format, String rid, 
            String idxSchema, String idxName, String idxPartition, 
            String tblSchema, String tblName) 
    throws Exception {
        
        // Only the query, input format and output format are used; the row and index parameters
        // are ignored. Both encoding and decoding use the platform default charset.
        return new String(molconvertToBytes(query.getBytes(), 
            inputFormat, format));
    }    
    
    /**
     * Transforms an 'mrv' or 'mol' file mol molecule to another format. The new format is
     * described in <CODE>format</CODE>.
     * 
     * @param format the format to which the mol is converted
     * @param idxSchema the name of the schema of the chemical domain index
     * @param idxName the name of the chemical domain index
     * @param idxPartition the partition of the chemical domain index
     *                     (<code>null</code> if index is not partitioned)
     * @param tblSchema the name of the schema of the indexed table
     * @param tblName the name of the indexed table
     */
    public static BLOB molconvertBFromRowid(String rid, String format, 
            String idxSchema, String idxName, String idxPartition, 
            String tblSchema, String tblName, BLOB tmp) 
    throws Exception {
        
        // The converted structure is written into tmp, or into a new temporary BLOB when tmp is
        // null; non-JChem tables return null.
        boolean isJChemTable = isJChemTable(idxSchema, idxName, idxPartition,
            tblSchema, tblName, false);

        if (!isJChemTable) {
            // Only JChem tables are handled here
            return null;
        }                
        
        String stmt = "SELECT cd_structure FROM " + 
                    tblSchema + "." + tblName + " WHERE ROWID = ?";
        PreparedStatement ps = null;
        ResultSet rset = null;
        ps = DbContext.prepareStatement(stmt);
        
        try {
            ps.setString(1, rid);        
            rset = ps.executeQuery();
            rset.next();            
            
            byte[] ba = readBytes(rset, "cd_structure");
            return molconvertb(new String(ba), null, format, null, 
                null, null, null, null, null, tmp);
        } finally {
            DbContext.close(rset, ps);
        }        
    }
    
    /**
     * Transforms an 'mrv' or 'mol' molecule to another format. The new format is
     * described in <CODE>options</CODE>.
     * Any temporary LOB object created here has to be closed in the method that
     * calls this method.
     * 
     * @param options the format to which the mol is converted
     * @param idxSchema the name of the schema of the chemical domain index
     * @param idxName the name of the chemical domain index
     * @param idxPartition the partition of the chemical domain index
     *                     (<code>null</code> if index is not partitioned)
     * @param tblSchema the name of the schema of the indexed table
     * @param tblName the name of the indexed table
     * @param blob the BLOB to write into; a temporary one is created if
     *                     <code>null</code>
     */
    public static BLOB molconvertb(String query, String inputFormat, String options,
            String rid, String idxSchema, String idxName, 
            String idxPartition, String tblSchema, String tblName, 
            BLOB blob) 
    throws Exception {
        
        // A null target BLOB is replaced by a new temporary one. The converted bytes are written
        // through its binary output stream, which is closed even when the write fails.
        if (blob == null) {
            blob = createTemporaryBlob();                     
        }
       
        OutputStream os = blob.getBinaryOutputStream();
        
        try {
            os.write(molconvertToBytes(query.getBytes(), inputFormat, options));
        } finally {
            os.close();
        }

        return blob;
    }
    
	public static BLOB createTemporaryBlob() throws Exception {
		// Creates a temporary BLOB that is not cached, on the current session's connection, with
		// the duration code passed as given.
		return BLOB.createTemporary(DbContext.getSession().getConnection(), false, 
			1);
	}
    
    /**
     * Calls the server side molconvert method.
     */
    static byte[] molconvertToBytes(byte[] query, String inputFormat, String options)
    throws Exception {
        // The remote server performs the conversion; a null inputFormat is forwarded unchanged.
        Miscellanious m = (Miscellanious) RmiDirectory.getServer("MiscellaniousServer");
        return m.molconvertb(query, inputFormat, options);
    }
    
    /**
     * Calls a user defined function.
     */
    public static String sendUserFunc(String name, String delim, String params) throws Exception {        
        // Runs the named user-defined function once on the server with the given delimiter and
        // parameter string.
        UserDefFunc u = (UserDefFunc) RmiDirectory.getServer("UserDefFuncServer");
        return u.single(name, delim, params);
    }
    
    /**
     * Gets nrows rowids from the resultset object identified by scannum.
     * The scan result is closed if an error occurs.
     */
    public static ResultSet getRowids(long scannum, int nrows) throws Exception {
        // An unknown scan number gives a null result set, and the NullPointerException lands in
        // the catch block. Any failure closes and removes the scan entry; a non-Exception
        // Throwable is rethrown as an Exception carrying only its message.
        if (logger.isDebugEnabled()) {
            logger.debug("getRowids: scannum=" + scannum);
        }
        boolean hasError = false;
        try {
            return getScanResult(scannum).getRowids(nrows);
        } catch (Exception e) {
            hasError = true;
            throw e;
        } catch (Throwable throwable) {
            hasError = true;
            throw new Exception(throwable.getMessage());
        } finally {
            if (hasError) {
                closeScanResultSet(scannum);
            }
        }
    }
    
    /**
     * Returns how many rowids remained to be returned. An early result set
     * is cleaned up when none remained. The scan result is closed if an
     * error occurs.
     */
    public static int nrRemainingRowids(long scannum) throws Exception {
        // A missing scan entry reports 0 remaining. When an early result set has none left, its
        // resources are cleaned up at once, but the map entry stays until closeScanResultSet.
        boolean hasError = false;
        JCCartResultSet jcrs = getScanResult(scannum);
        try {
            if (jcrs == null) {
                return 0;
            }
            int nr = jcrs.getNrRemainingRowids();
            if (nr == 0 && jcrs instanceof EarlyCdIdResultSet) {
                //close scan early
                EarlyCdIdResultSet ers = (EarlyCdIdResultSet)jcrs;
                ers.cleanup();
            }
            return nr;
        } catch (Exception e) {
            hasError = true;
            throw e;
        } catch (Throwable throwable) {
            hasError = true;
            throw new Exception(throwable.getMessage());
        } finally {
            if (hasError) {
                closeScanResultSet(scannum);
            }
        }
    }

    
    /**
     * A later put with the same scan number replaces the earlier result set without cleaning it
     * up.
     */
    public static void addScanResult(long scannum, JCCartResultSet resultSet) {
        if (logger.isDebugEnabled()) {
            logger.debug("JFunctions.addScanResult: scannum=" + scannum);
        }
        scanResultMap.put(new Long(scannum), resultSet);
    }
    
    public static JCCartResultSet getScanResult(long scannum) {
        if (logger.isDebugEnabled()) {
            logger.debug("JFunctions.getScanResult: scannum=" + scannum);
        }
        return (JCCartResultSet)scanResultMap.get(new Long(scannum));
    }

    public static void closeScanResultSet(long scannum) throws Exception {
        // Removing before cleanup means a second close of the same scan number finds nothing and
        // does nothing.
        JCCartResultSet jcResultSet = (JCCartResultSet)scanResultMap.remove(
                new Long(scannum));
        
        if (logger.isDebugEnabled()) {
            String s = null;
            if (jcResultSet != null) {
                s = "[" + jcResultSet.getClass().getName() + "]" + 
                    jcResultSet;
            }
            logger.debug("JFunctions.closeScanResult: scannum=" + scannum + 
                    ", jcResultSet=" + s);
        }
        
        if (jcResultSet != null) {
            jcResultSet.cleanup();
        }
    }

    /**
     * Gets the registration code stored in the property table of the index,
     * or null if it cannot be read.
     */
    static String getOldVsn(String idxSchema, String idxName, 
            String idxPartition) throws Exception {
        
        // Reads the "registration.code.cartridge" property of the index. Any failure, including a
        // missing row, gives null instead of an exception.
        PreparedStatement ps = null;
        ResultSet rset = null;
        String regCode = null;
        String jcPropTableName =
                JcMetaDataFunctions.getPropertyTableName(idxSchema, idxName, idxPartition);
        String stmt = "SELECT prop_value " +
                "FROM " + jcPropTableName + " " +
                "WHERE prop_name = ?";        
        ps = DbContext.prepareStatement(stmt);
        
        try {
            ps.setString(1, "registration.code.cartridge");        
            rset = ps.executeQuery();
            rset.next();            
            regCode = rset.getString(1);
        } catch (Exception ex) {
            return null;
        } finally {
            DbContext.close(rset, ps);
            ps = null;                
        }
       
        return regCode;
    }

    /**
     * Prints the 12-hour clock hour, minute, second and millisecond without zero padding; for
     * example 3:05:07.009 prints "3.5.7:9".
     */
    public static void putTime() {                 
        Calendar cal = Calendar.getInstance();
        System.err.println(cal.get(Calendar.HOUR) + "." + cal.get(Calendar.MINUTE) + "." + cal.get(Calendar.SECOND) + ":" + cal.get(Calendar.MILLISECOND));
    }
    
    public static String getTime() {                 
        Calendar cal = Calendar.getInstance();
        // Uses the same unpadded "h.m.s:ms" text format as putTime, which getTimeDiff parses back.
        return new String(cal.get(Calendar.HOUR) + "." + cal.get(Calendar.MINUTE) + "." + cal.get(Calendar.SECOND) + ":" + cal.get(Calendar.MILLISECOND));
    }
    
    public static long getTimeDiff(String time_b) {                 
        Calendar cal = Calendar.getInstance();
                
        // Parses "h.m.s:ms", converts both times to milliseconds since the start of the 12-hour
        // period and subtracts. Example: before "3.5.7:9" and now 3:05:08.010 gives 1001.
        StringTokenizer st = new StringTokenizer(time_b, ".");
        int hour_b = new Integer(st.nextToken()).intValue();
        int min_b = new Integer(st.nextToken()).intValue();
        StringTokenizer st_ = new StringTokenizer(st.nextToken(), ":");
        int sec_b = new Integer(st_.nextToken()).intValue();
        int millsec_b = new Integer(st_.nextToken()).intValue();
        int hour = cal.get(Calendar.HOUR);
        int min = cal.get(Calendar.MINUTE);
        int sec = cal.get(Calendar.SECOND);
        int millsec= cal.get(Calendar.MILLISECOND);
        
        
        return hour * 60*60*1000 + min * 60*1000 + sec*1000 + millsec - 
               (hour_b * 60*60*1000 + min_b * 60*1000 + sec_b*1000 + millsec_b);                      					
    }
    
	public static String getStandardizerConfig(String jcpName,
	        String idxTblQName, boolean isJChemTable) throws Exception {
	    
		String propertyName = "standardizerConfig";
		String sconf = null;
		
		// Without an index, the caller's master property is tried first and then the cartridge
		// owner's; with an index, the property table of that index decides.
		if (idxTblQName == null) {
			sconf = JcMetaDataFunctions.getMasterProperty(null, propertyName);
			
			if (sconf == null) {	
				sconf = JcMetaDataFunctions.getMasterProperty(DbContext.getCartOwnerSchema(), 
					propertyName);
			}
		} else {
			sconf = JcMetaDataFunctions.getJChemPropertyForIndex(jcpName, idxTblQName,
				isJChemTable, propertyName);			
		}
		
		// A missing value or the text "null" in any case means no standardizer configuration.
		if (sconf == null || sconf.equalsIgnoreCase("null")) {
			return null;
		} 
		
		return sconf;
    }
	
	
	public static int getNumStructFpCols(String jcpName, String idxTblQName,
	        boolean isJChemTable) throws Exception {
	    
        String numColStr = null;
        
        if (idxTblQName == null) {
        	numColStr = JcMetaDataFunctions.getMasterProperty(null, 
        		"fingerprint.numberOfStrucFPCols");
        } else {	    
            numColStr = JcMetaDataFunctions.getJChemPropertyForIndex(jcpName, idxTblQName,
                isJChemTable, "fingerprint.numberOfStrucFPCols");
        }
		
		// A missing value or the text "null" means no structural fingerprint columns (0); other
		// text must parse as an integer.
		if (numColStr == null || numColStr.equalsIgnoreCase("null")) {
			return 0;
		} 
				
		return Integer.parseInt(numColStr);
    }
	
    public static String getStructFpConfig(String jcpName, String idxTblQName,
            boolean isJChemTable) throws Exception {
        
        String structFpConfig = null;
        
        if (idxTblQName == null) {
            structFpConfig = JcMetaDataFunctions.getMasterProperty(null, 
                "fingerprint.structuralKeys");
        } else {
            structFpConfig = JcMetaDataFunctions.getJChemPropertyForIndex(jcpName, idxTblQName,
                    isJChemTable, "fingerprint.structuralKeys");
        }
        
        // A missing value or the text "null" means no structural-key configuration.
        if (structFpConfig == null || structFpConfig.equalsIgnoreCase("null")) {
            return null;
        } 
        
        return structFpConfig;
    }

    public static void incrementUpdateCounter(String qualifTblName, 
            String jcptName, boolean isJChemTable) throws SQLException {
        
        String incUpdateSequence = qualifTblName + "_USQ.nextval";
        // Sets the counter property to the next value of the sequence "<table>_USQ". Example:
        // JChem table "SCOTT.MOLS" updates "table.SCOTT.MOLS.updateCounter"; a separate index
        // table uses the "idxtable." prefix instead.
        String stmt = "UPDATE " + jcptName + " SET prop_value = " +
        	incUpdateSequence + " " +
        	"WHERE prop_name = ?";
        String prefix = "idxtable.";
        
        if (isJChemTable) {
            prefix = "table.";
        }
        
        PreparedStatement ps = DbContext.getSession().prepareStatement(stmt);
        
        try {
            ps.setString(1, prefix + 
            		qualifTblName.toUpperCase() + ".updateCounter");  
            ps.execute();
        } finally {
            DbContext.getSession().releaseStatement(ps);
        }
    }
    
    public static String getIdxTableQName(String idxSchema, String idxName, 
    		String idxPartition) throws Exception { 
    	// JChem tables give null here because no base-table fallback is requested.
    	return getIdxTableQName(idxSchema, idxName, idxPartition, false);    	
    }
   
    public static String getIdxTableQName(String idxSchema, String idxName, String idxPartition,
        int evenIfJChemTable) throws Exception {        
        
        // Integer form for SQL callers: any non-zero value requests the base-table fallback for
        // JChem tables.
        return getIdxTableQName(idxSchema, idxName, idxPartition, evenIfJChemTable != 0);
    }
    
	/**
	 * Gets the qualified name (<code>schema.table</code>) of the index table of
	 * the domain index identified by the input parameters. The method retrieves
	 * the needed information from the master table.
	 *
	 * @param idxSchema the name of the schema of the chemical domain index
	 * @param idxName   the name of the chemical domain index
	 * @param idxPartition   the name of the partition
	 * @param evenIfJChemTable set to true if the index table is wanted in case
	 * 		a JChem table is given in the parameter list
	 * @return the qualified name of the index table
	 */
    public static String getIdxTableQName(String idxSchema, String idxName, String idxPartition,            	
    		boolean evenIfJChemTable) throws Exception {
	        
		// Looks up the master property "<INDEX QNAME>.idxTable" in the index schema. Example:
		// schema "scott", index "mol_idx", partition "p1" gives "SCOTT.MOL_IDX_P1.idxTable".
		if (logger.isDebugEnabled()) {
			logger.debug("idxSchema=" + idxSchema + ", idxName=" + idxName + 
				", idxPartition=" + idxPartition + ", evenIfJChemTable=" + evenIfJChemTable);
		}
	        
		String masterPropName =	getIdxQName(idxSchema, idxName, idxPartition) + ".idxTable";
	        
	    if (logger.isDebugEnabled()) {
	    	logger.debug("masterPropName=" + masterPropName);
	    }
	        
	    String idxTblQName = JcMetaDataFunctions.getMasterProperty(idxSchema, masterPropName);
	                
	    if (logger.isDebugEnabled()) {
	    	logger.debug("idxTblQName=" + idxTblQName);
	    }
	        
	    // A missing entry means a JChem table. With the flag set, the indexed base table is
	    // returned instead of null.
	    if (idxTblQName == null && evenIfJChemTable) {
	    	idxTblQName = getIdxTableQNameForJcTable(idxSchema, idxName, idxPartition);                
	    }
	        
		return idxTblQName;
	}
	        
    public static String getIdxTableQNameForJcTable(String idxSchema, String idxName, 
        String idxPartition) throws Exception {
        
        // Looks up the indexed table by index owner and index name only, so the partition argument
        // plays no part; null is returned when no such index is visible.
        String sql = 
        	"select table_owner, table_name " +
        	"from all_indexes " +
        	"where owner = ? and index_name = ?";
        ResultSet rs = null;
        PreparedStatement pstmt = DbContext.prepareStatement(sql);
        
        try  {
            pstmt.setString(1, idxSchema.toUpperCase());
            pstmt.setString(2, idxName.toUpperCase());    
            rs = pstmt.executeQuery();       

            if (!rs.next()) {
                return null;
            }

            String tableOwner = rs.getString(1);
            String tableName = rs.getString(2);
            return tableOwner + "." + tableName;
        } finally {
            DbContext.close(rs, pstmt);
        }
    }
    
    /**
     * Gets the name of the Cortex index that is identified by the
     * <code>idxSchema</code>, <code>idxName</code> and <code>idxPartition</code>
     * input parameters.
     *
     * @param idxSchema the schema of the Oracle domain index
     * @param idxName the name of the Oracle domain index
     * @param idxPartition the name of the Oracle partition
     *
     * @return the name of the Cortex index
     */
	public static String getIdxQName(String idxSchema, String idxName,
	        String idxPartition) throws Exception {
	    
        // Builds "SCHEMA.INDEX", adding "_PARTITION" when a partition is given, and upper-cases
        // the whole name; for example "scott", "mol_idx", null gives "SCOTT.MOL_IDX".
        StringBuffer buffer = new StringBuffer(
        		idxSchema);
        buffer.append(".").append(idxName);
        
        if (idxPartition != null) {
            buffer.append("_").append(idxPartition);
        }
        
        return buffer.toString().toUpperCase(); // upper case for indexes
    }
    
	/**
	 * Gets the qualified table name stored in the master property
	 * <code>propertyName</code>, or null if that table does not exist.
	 *
	 * @param idxSchema the name of the schema of the chemical domain index
	 * @param propertyName   the name of the property
	 * @return the qualified table name
	 */
    public static String getIdxTblQName(String idxSchema,
            String propertyName) throws Exception {

        // The table name stored in the master property is returned only if that table exists in
        // all_tables; otherwise null.
        String qualifTblName = JcMetaDataFunctions.getMasterProperty(
                idxSchema, propertyName);

        if (!tableExists(qualifTblName)) {
            return null;
        }

        return qualifTblName;
    }

    public static void execDDLStatement(String stmt) throws Exception {
                
        PreparedStatement ps = null;

        try {
            // The statement is prepared without the session cache and executed once. A one-second
            // pause follows each successful statement, and a failure is traced with the SQL text
            // before being rethrown.
            ps = DbContext.getSession().prepareStatementNoCache(stmt);
            ps.execute();
            Thread.sleep(1000);
        } catch (Exception e) {
            trace("Failing statement: " + stmt);
            throw e;
        } finally {
        	DbContext.closeStatement(ps);        	
        	ps = null;
        }
    }
    
    public static boolean tableExists(String qualifTblName) throws SQLException {
        
        String owner = null;
        String tableName = null;
        
        // An unqualified name is taken to belong to the session's real user. Example: "scott.mols"
        // checks owner SCOTT and table MOLS, and only all_tables is consulted, so views are not
        // counted.
        int dotPos = qualifTblName.indexOf('.');
        if (dotPos == -1) {
            owner = DbContext.getSession().getRealUser().toUpperCase();
            tableName = qualifTblName.toUpperCase();
        } else {
            owner = qualifTblName.substring(0, dotPos).toUpperCase();
            tableName = qualifTblName.substring(dotPos + 1).toUpperCase();
        }
        
        PreparedStatement ps = null;
        ResultSet rset = null;
        String stmt = "SELECT count(*) FROM all_tables " +
                    "WHERE owner=? AND table_name = ?";                

        try {
            ps = DbContext.getSession().prepareStatementNoCache(stmt);
            ps.setString(1, owner);
            ps.setString(2, tableName);
            rset = ps.executeQuery();            
            
            // A count query always yields one row, so existence is decided by the count being
            // positive.
            if (!rset.next()) {
                return false;
            }
            
            int c = rset.getInt(1);
            
            if (c <= 0) {
                return false;
            } else {
                return true;
            }            
        } catch (SQLException sqlE) {
            trace("Failed statement: " + stmt);
            throw sqlE;
        } finally {
        	DbContext.close(rset, ps);        	
        }
    }
    
    static boolean sequenceExists(String seqOwner, String seqName) throws SQLException {
        
        PreparedStatement ps = null;
        ResultSet rset = null;
        String stmt = 
        	"SELECT last_number FROM all_sequences  WHERE sequence_owner = ? AND sequence_name = ?";

        ps = DbContext.getSession().prepareStatementNoCache(stmt);
        try {        
            // Names are upper-cased before matching. Any visible row in all_sequences means the
            // sequence exists; the last_number value itself is not used.
            ps.setString(1, seqOwner.toUpperCase());
            ps.setString(2, seqName.toUpperCase());
            rset = ps.executeQuery();

            if (!rset.next()) {
                return false;
            }

            return true;
        } finally {
        	DbContext.close(rset, ps);        	
        }
    }
    
    public static void flusRemoteDbConnectionCache() throws Exception {
        // This always uses the remote "Tunnel" server, unlike getRmiTunnel, which creates an
        // in-process tunnel for client-side sessions.
        RmiTunnel t = (RmiTunnel) RmiDirectory.getServer("Tunnel");
        t.flushConnectionCache(createUserInfo());
    }
    
    public static void checkMemory(String checkPoint) {
        // A garbage collection is requested first so that the printed free memory is closer to
        // what is actually live.
        Runtime.getRuntime().gc();
        long totalMemory = Runtime.getRuntime().totalMemory();
        long freeMemory = Runtime.getRuntime().freeMemory();
        System.err.println("At '" + checkPoint + "': totalMemory=" + totalMemory + 
                ", freeMemory=" + freeMemory);
    }    
        
    public static void trace(String msg) throws SQLException {
        DBSession session = DbContext.getSession();
        StringBuffer  sb = new StringBuffer("");
        // Only the formatting touches the shared SimpleDateFormat, so only that step is
        // synchronized.
        synchronized (sdf) {
            sb.append(sdf.format(new Date())).append(" [");
        }
        // Line format is "timestamp [session id, real user, impersonated user]: message", written
        // to stderr and flushed at once.
        sb.append(session.getId()).append(", ");
        sb.append(session.getRealUser()).append(", ");
        sb.append(session.getImpersonatedUser()).append("]: ").append(msg);
        System.err.println(sb.toString());
        System.err.flush();
    }    

    public static boolean isProfiling() {
        return profileId != null;
    }
    
    /**
     * Opens a new profile set and stamps its first time point; it does nothing unless profiling
     * was started.
     */
    public static void newProfilePointSet() {
        if (profileId == null) {
            return;
        }
        
        StringBuffer b = new StringBuffer();
        profileList.add(b);
        newProfilePoint();
     }
    
    public static void newProfilePoint() {
        if (profileId == null) {
            return;
        }
                
        // A profile point is the current time in milliseconds added as a chunk to the newest
        // profile set.
        addProfileChunk(String.valueOf(System.currentTimeMillis()));
     }
    
    public static void addProfileChunk(String chunk) {
        if (profileId == null) {
            return;
        }
                        
        // Chunks in the last set are joined with ';'. Example: adding "100" then "250" to an empty
        // set gives "100;250".
        int lastIdx = profileList.size() - 1;
        StringBuffer b = (StringBuffer)profileList.get(lastIdx);
        
        if (b.length() > 0) {
            b.append(";");
        }
        
        b.append(chunk);
     }
    
	public static void startProfiling() throws Exception {        
		String servletName = "profiler";
		
		// Only one profiling session at a time: a second start without a stop fails.
		if (profileId != null) {
			throw new IllegalStateException("Profiling has already been started");
		}
		
		JCartProfiler pref = (JCartProfiler) RmiDirectory.getServer("Profiler");
		// The server hands out the profile id, which turns recording on across all profiling
		// methods.
		long pid = pref.startProfiling(DbContext.getSession().getRealUser());
		profileId = new Long(pid);
	}
    
    public static BLOB stopProfiling(String options) throws Exception {
        if (profileId == null) {
            return null;
        }
        
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        // The payload is the options text, a "{STOPPROFILE_OPTIONS_END}" marker, then each profile
        // set followed by "{END_PROFILE_SET}", all ASCII-encoded.
        String head = options + "{STOPPROFILE_OPTIONS_END}";
        bout.write(head.getBytes("ASCII"));
        
        for (int ix=0; ix<profileList.size(); ix++) {
            StringBuffer profileSet = (StringBuffer)profileList.get(ix);
            bout.write(profileSet.toString().getBytes("ASCII"));
            bout.write("{END_PROFILE_SET}".getBytes("ASCII"));
        }
        
        // The local sets are cleared before the server call. profileId is reset only after the
        // call returns, so a failing call leaves profiling marked as on with an empty list.
        profileList.clear();
        		
        JCartProfiler pref = (JCartProfiler) RmiDirectory.getServer("Profiler");
        byte[] ba = pref.stopProfiling(profileId, bout.toByteArray());
        
        profileId = null;
        
        // A null server reply gives null; otherwise the reply bytes are copied into a new
        // temporary BLOB.
        if (ba == null) {
            return null;
        }
        
        BLOB blob = BLOB.createTemporary(DbContext.getSession().getConnection(), false,
            1);                     
        OutputStream os = blob.getBinaryOutputStream();
        
        try {
            os.write(ba);
        } finally {
            os.close();
        }
                                  
        return blob;
    }

    public static String oracleObjectBaseName(String objName) {
        // Returns the text after the last dot, for example "SCOTT.MOLS" gives "MOLS"; a name
        // without a dot comes back unchanged.
        int idx = objName.lastIndexOf('.');
        
        if (idx != -1) {
            return objName.substring(idx + 1);
        }
        
        return objName;
    }
    
    public static byte[] readBytes(ResultSet rs, int idx)
    throws SQLException {
        return readBytes(rs, idx, null);
    }
    
    public static byte[] readBytes(ResultSet rs, String columnName)
    throws SQLException {
        return readBytes(rs, 0, columnName);
    }
    
    private static byte[] readBytes(ResultSet rs, int idx, String columnName)
    throws SQLException {
        
        byte[] bytes = null;
        Object o = null;
        
        // A positive index reads by column position; otherwise the column name is used, which is
        // how the two public overloads choose.
        if (idx > 0) {
            o = rs.getObject(idx);
        } else {
            o = rs.getObject(columnName);
        }
        
        if (o == null) {
            return null;
        }
        
        // BLOB contents are read whole (the length is cast to int), and CLOB and String values are
        // encoded as ASCII. An SQL null gives null, and any other Java type throws an SQLException
        // naming its class.
        if (o instanceof Blob) {
            Blob blob = (Blob)o;
            bytes = blob.getBytes(1, (int)blob.length());
        } else if (o instanceof Clob) {
            Clob clob = (Clob)o;
            String s = clob.getSubString(1, (int)clob.length());
            
            try {
                bytes = s.getBytes("ASCII");
            } catch (UnsupportedEncodingException uee) {}
        } else if (o instanceof byte[]) {
            bytes = (byte[])o;
        } else if (o instanceof String) {
            try {
                bytes = ((String)o).getBytes("ASCII");
            } catch (UnsupportedEncodingException uee) {}
        } else {       
            throw new SQLException("Cannot handle type in cd_structure field: " +
                o.getClass().getName());
        }
        
        return bytes;
    }

    public static int translateBitCountToIntCount(int bitCount) {
        // Number of 32-bit ints needed to hold the bits, rounded up; for example 512 gives 16 and
        // 33 gives 2.
        return (bitCount % 32 == 0) ? bitCount / 32 : bitCount / 32 + 1;
    }
            
    public static int getFingerprintInInt(byte[] fingerprint, int position) {
        int part = 0;
        int m = 1;        
        
        // Reads four bytes at index 4*position as a big-endian int. The lower three bytes are
        // taken as unsigned, while the top byte keeps its sign. Example: bytes 00 00 01 FF give
        // 511.
        for (int j=3; j>=0; j--) {                        
            byte b = fingerprint[4 * position + j];
            int i = (b < 0 && j > 0) ? b + 256 : (int) b;
            part += i * m;
            m *= 256;        
        }
        
        return part;
    }
    
    public static void main(String[] args) throws Exception {        
    }
    
    
    /**
     * Tests if the molecule string probably does not contain a molecule.
     */
    public static boolean isEmptyMol(String str) {
        // Null, the empty string and the literal text "null" count as no molecule; whitespace-only
        // text does not.
        return str == null || str.length() == 0 || str.equals("null");
    }
    
    public static boolean isEmptyMol(byte[] str) throws Exception {
        // Unlike the String version, the byte version does not treat the text "null" as empty.
        return str == null || str.length == 0;
    }
}

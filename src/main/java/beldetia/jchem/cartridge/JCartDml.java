package beldetia.jchem.cartridge;

import beldetia.jchem.cartridge.dbsession.DbContext;
import beldetia.jchem.cartridge.jcservcli.LocalPerfectSearchResult;
import beldetia.jchem.cartridge.jctable.ColumnTypeHandler;
import beldetia.jchem.cartridge.rmi.Dml;
import beldetia.jchem.cartridge.rmi.TableScanResult;
import beldetia.jchem.cartridge.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.tunnel.InsertReqData;
import beldetia.jchem.cartridge.tunnel.InsertRespData;
import beldetia.jchem.cartridge.util.JCartLogger;
import beldetia.util.CxOptions;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

/**
 * Compound collection maintenance of JCartridge.
 */
public class JCartDml implements Debug {
    
    
    /*
     * ----------------------------------
     * ---------- Constants -------------
     * ----------------------------------
     */
    
    
    private static JCartLogger logger = JCartLogger.getLogger(JCartDml.class);
    /**
     * The constant used to indicate molecule insert operations.
     */
    public static final int DML_TYPE_INSERT = 0;
    
    /**
     * The constant used to indicate molecule update operations.
     */
    public static final int DML_TYPE_UPDATE = 1;
    
    /**
     * The constant used to indicate molecule delete operations.
     */
    public static final int DML_TYPE_DELETE = 2;
    
    
    
    /*
     * ----------------------------------------------
     * ----------- Private static fields ------------
     * ----------------------------------------------
     */
    
    /**
     * The cache of data types of column cd_structure of the various
     * compound collections.
     * Maps from compound collection name to
     * the corresponding data types of column cd_structure. 
     */
    private static Hashtable cdStructColTypeCache = new Hashtable();

    
     /**
     * Used for storing the MDs. Maps the names of the molecular descriptors
     * to the corresponding data (of the current compound).
     */
    private static Hashtable mdFpTable = new Hashtable();
    
    /**
     * Request data shared across a single insertion.
     */
    private static InsertReqData requestData = new InsertReqData();
    
    
    /**
     * Methods here pass data through the static requestData and responseData rather than through
     * arguments. Callers reset and fill requestData, then getMolProps or setFpsEmpty fill
     * responseData, and insertSingleMol and insertMolIntoJCTable read the static responseData.
     * Reordering these steps, or interleaving two operations, mixes the data of different
     * structures.
     */
    static InsertRespData responseData = new InsertRespData();

    private static Dml dmlServer;
    
    private JCartDml() {
        // Deny creation of class instance.
    }
    
    
    /*
     * --------------------------------------------
     * -------------- Static methods --------------
     * --------------------------------------------
     */
    
    
    /**
     * Return the JDBC data type of the cd_structure column in the given
     * compound collection.
     *
     * @return the JDBC data type of the cd_structure column in the given
     * compound collection
     */
    private static int getCdStructColType(JCartIndexDescriptor idxDescriptor)
            throws Exception {
        String idxTableQName = idxDescriptor.idxTableQName;
        // The cache is keyed by the qualified index table name. If the cd_structure type of a
        // table changes, clearCdStructColTypeCache or delCdStructColTypeCacheEntry must be called,
        // or the cached type stays in use.
        Integer t = (Integer)cdStructColTypeCache.get(idxTableQName);
        if (t == null) {
            ResultSet rset = null;
            // Although the query has no WHERE clause, only its metadata is read, and the type of
            // its single column is cached.
            PreparedStatement pstmt = DbContext.prepareStatement(
                    "select cd_structure from " + idxTableQName);
            try {
                rset = pstmt.executeQuery();
                t = new Integer(rset.getMetaData().getColumnType(1));
                cdStructColTypeCache.put(idxTableQName, t);
            } finally {
                DbContext.close(rset, pstmt);
            }
        }
        return t.intValue();
    }
    
    
    /**
     * Clear the data type cache of cd_structure column of compound
     * collections (i.e. index tables).
     */
    public static void clearCdStructColTypeCache() {
        cdStructColTypeCache.clear();
    }
    
    
    /**
     * Delete cache entry of the table from the cd_structure column type cache.
     *
     * @param tableName the name of the table to delete
     */
    public static void delCdStructColTypeCacheEntry(String tableName) {
        cdStructColTypeCache.remove(tableName);
    }
    
    
    /**
     * Perfect search for a single input structure given in
     * responseData.structure in the given compound collection.
     *
     * @param idxDescriptor description of the compound collection to search in
     * @param sqlTargetByCdId the statement selecting a target by cd_id
     * (only logged)
     * @return cd_id of the duplicate compound within the compound collection
     * or -1 if there is no duplicate compound (also -1 is returned if the
     * input structure is missing)
     */
    private static int perfectSearchForDuplicates(
            JCartIndexDescriptor idxDescriptor,
            String sqlTargetByCdId) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug(
                    "perfectSearchForDuplicates(..., sqlTargetByCdId="
                    + sqlTargetByCdId + ")");
            logger.debug("requestData.structure=" + requestData.structure);
            logger.debug("responseData.structure="
                    + responseData.structure);
            logger.debug("responseData.smilesOrSmarts="
                    + responseData.smilesOrSmarts);
        }
        // Without a structure from the server there is nothing to compare, so -1 ("no duplicate")
        // is returned without searching.
        if (responseData.structure == null) {
            return -1;
        }
        
        int[] res = null;
        TableScanResult perfectScanResult = new LocalPerfectSearchResult(
                idxDescriptor, responseData.structure,
                responseData.smilesOrSmarts, 1, responseData.genericTautomer,
                null, responseData.hashCode);
        
        try {
            res = perfectScanResult.getNextHits();
        } finally {
            // The scan is disposed in finally, so its resources are released even if getNextHits
            // throws.
            perfectScanResult.dispose();
        }
        
        // Only the first hit is used; null or empty hits mean no duplicate.
        if ((res != null) && (res.length != 0)) {
            return res[0];
        }
        return -1;
    }
    
    
    /**
     * Returns a '?', or 'empty_blob()' string according to how the insert
     * statement should place the canonical SMILES (or canonical SMARTS in the
     * case of query indices) into the cd_smiles (or cd_smarts in the
     * corresponding compound collection or query index).
     * It is empty_blob() only for query indices when the canonical SMARTS
     * is longer than 4000 chars.
     * <p>
     * The value of responseData.smilesOrSmarts may
     * change. This happens when
     * it is longer than the size of the cd_smiles column in the given
     * compound collection.
     *
     * @param idxDescriptor the qualified name of the compound collection or
     * query index to use
     * @param responseData the data returned from the Dml server
     * @return '?', or 'empty_blob()'
     */
    private static String getCdSmilesOrCdSmartsPlaceHolder(
            JCartIndexDescriptor idxDescriptor, InsertRespData
            responseData) throws Exception {
        // The placeholder decides whether the SMILES or SMARTS is bound in the statement or
        // written afterwards as a BLOB. Every caller tests it both when binding and after
        // executing.
        String smilesOrSmartsPlaceHolder = "?";
        
        // For a compound collection the SMILES is never moved to a LOB. checkSmiles replaces one
        // longer than cd_smiles with null, so the column gets NULL. This changes the passed
        // responseData, and the placeholder stays "?".
        if (isQueryIndex(idxDescriptor)) {
            // A SMARTS of 4001 or more characters gets empty_blob() and is written afterwards by
            // JCFunctionsBlob.insert. Shorter SMARTS are bound as bytes.
            if (responseData != null &&
                    responseData.smilesOrSmarts != null &&
                    responseData.smilesOrSmarts.length() >
                    4000) {
                smilesOrSmartsPlaceHolder = "empty_blob()";
            }
        } else {
            // It is cd_smiles.
            responseData.smilesOrSmarts = checkSmiles(
                    responseData.smilesOrSmarts, idxDescriptor.idxTableQName);
        }
        
        return smilesOrSmartsPlaceHolder;
    }
    
    
    private static byte[] getBytes(String str)
            throws UnsupportedEncodingException {
        // A null string stays null, so setBytes stores SQL NULL.
        if (str == null) {
            return null;
        }
        
        // Encoding as US-ASCII turns every non-ASCII character into a '?' byte.
        return str.getBytes("US-ASCII");
    }
    
    
    /**
     * Inserts the concatenation of the ctPropStrValues and the given molecule
     * into the given compound collection and ensures that the duplicate
     * filtering
     * constraint is respected. Note that only updates the index tables, the
     * main table has to be updated by the user.
     *
     * @param str the molecule
     * @param idxSchema the schema where the compound collection's index is
     * @param idxName the name of the compound collection's index
     * @param idxPartition the name of the partition of the index
     * @param tblSchema the schema where the compound collection is
     * @param tblName the name of the compound collection to insert into
     * @param rid the rowid of the inserted molecule in the main compound
     * collection table
     * @throws Exception when something goes wrong
     */
    public static void insertMolIntoIndexTable(String str, String idxSchema,
            String idxName, String idxPartition, String tblSchema, String tblName,
            String colName, String rid) throws Exception {
        JCartIndexDescriptor idesc = JCartIndexDescriptor.get(idxSchema, idxName,
                idxPartition, tblSchema, tblName, colName);
        
        // JChem tables are skipped without an error and without indexing.
        if (idesc.isJChemTable) {
            // Do not allow inserting new structures in JChem tables.
            return;
        }
        insertMolIntoIndexTable(str, idesc, rid);
    }
    
    
    /**
     * Inserts the concatenation of the ctPropStrValues and the given molecule
     * into the given compound collection and ensures that the duplicate
     * filtering
     * constraint is respected. Note that only updates the index tables, the
     * main table has to be updated by the user.
     *
     * @param str the molecule
     * @param idxDescriptor description of the compound collection and its
     * index to use
     * @param rid the rowid of the inserted molecule in the main compound
     * collection table
     * @throws Exception when something goes wrong
     */
    static void insertMolIntoIndexTable(String str,
            JCartIndexDescriptor idxDescriptor, String rid) throws Exception {
        
        if (JFunctions.isProfiling()) JFunctions.newProfilePoint();
        
        if (idxDescriptor.isJChemTable) {
            // It is a JChem compound collection.
            // In this case there is no insertion is allowed.
            return;
        }
        
        // requestData is shared, so it is reset first. haltOnBadFormat is forced to true, so a bad
        // structure always raises an exception on this path.
        requestData.reset();
        requestData.structure = str;
        requestData.haltOnBadFormat = true;
        fillInCommonRequestData(idxDescriptor, requestData);
        
        // While index updates are suspended, only the rid and DML_TYPE_INSERT are logged; nothing
        // is computed or inserted.
        if (Indexing.isIdxUpdateSuspended(idxDescriptor.indexSchemaName,
                idxDescriptor.indexName, idxDescriptor.indexPartitionName)) {
            Indexing.logSuspendedIdxUpdate(idxDescriptor.indexSchemaName,
                    idxDescriptor.indexName, idxDescriptor.indexPartitionName,
                    rid, DML_TYPE_INSERT);
            return;
        }
        
        if (JFunctions.isProfiling()) JFunctions.newProfilePoint();

        responseData.reset();
        
        // Check if structure is empty.
        if (JFunctions.isEmptyMol(str)) {
            // Empty structures skip the server call; setFpsEmpty fills the fields from
            // requestData.
            responseData.setFpsEmpty(requestData);
        } else {
            // The molecular descriptor names are stored on the descriptor before getMolProps reads
            // it.
            idxDescriptor.mdNames =
                    JcMetaDataFunctions.getMolDescNames(
                    idxDescriptor.idxTableQName, false, idxDescriptor.jcptName);
            
            // The molecular properties are returned in 
            // responseData.
            responseData = getMolProps(idxDescriptor, requestData);
        }
        
        if (JFunctions.isProfiling()) JFunctions.newProfilePoint();
        
        // Duplicate filtering runs before a cd_id is drawn, so a rejected duplicate throws without
        // consuming a sequence value.
        duplicateFilteringMaybe(idxDescriptor);

        /* Determine cd_id from SEQ. */
        int cdId = -1;
        
        StringBuffer buffer = new StringBuffer("SELECT ");
        // The sequence is named after the index table with the suffix _SQ.
        buffer.append(idxDescriptor.idxTableQName).append("_SQ.nextval FROM dual");
        String sql = buffer.toString();
        PreparedStatement ps = DbContext.getSession().prepareStatement(sql);
        ResultSet rset = null;
        try {
            rset = ps.executeQuery();
            rset.next();
            cdId = rset.getInt(1);
        } finally {
            DbContext.close(rset, ps);
        }
               
        // This may set a too-long SMILES to null, so it runs before the value is bound.
        String smilesOrSmartsPlaceHolder = getCdSmilesOrCdSmartsPlaceHolder(
                idxDescriptor, responseData);
        
        String smilesOrSmartsColName = (isQueryIndex(idxDescriptor) ?
            "cd_smarts" : "cd_smiles");
        
        // ------------------------
        // ---- Construct INSERT
        // ------------------------
        // Arrange the fps into column cd_fp1, cd_fp2, ...
        StringBuffer colList = new StringBuffer();
        
        // Column order fixes the binding order below: cd_id, rid, SMILES or SMARTS, formula,
        // sortable formula, molweight, hash, flags, the fingerprints, then the cd_compat columns.
        colList.append("cd_id, rid, ")
        .append(smilesOrSmartsColName)
        .append(", cd_formula, cd_sortable_formula, cd_molweight, ")
        .append("cd_hash, cd_flags");
        for (int i = 0; i < responseData.fps.length; i++) {
            colList.append(", cd_fp" + (i + 1));
        }
        addColumnsToColumnList(responseData.ctColNamesAndValues, colList);
        
        // ------------------------------------------
        // ---- Construct value list of the INSERT
        // ------------------------------------------
        StringBuffer stmt_buf = new StringBuffer();
        stmt_buf.append("INSERT INTO ").append(idxDescriptor.idxTableQName)
        .append(" (").append(colList.toString())
        .append(") VALUES(?,");
        
        // Seven placeholders follow the leading cd_id one: rid, the SMILES or SMARTS slot,
        // cd_formula, cd_sortable_formula, cd_molweight, cd_hash and cd_flags, then one per
        // fingerprint. With three fingerprints the loop writes ten placeholders, so there are
        // eleven values before the cd_compat ones. This count must stay in step with the column
        // list built above.
        int molPropCount = 7 + responseData.fps.length;
        for (int i = 0; i < molPropCount; i++) {
            if (i > 0) stmt_buf.append(",");
            // Index 0 is rid, so index 1 is the SMILES or SMARTS slot. It may hold the literal
            // empty_blob() instead of a bind marker.
            if (i == 1) {
                // This is the cd_smiles column.
                stmt_buf.append(smilesOrSmartsPlaceHolder);
            } else {
                stmt_buf.append(" ?");
            }
        }
        
        // ---- Add cd_compat values.
        addPlaceHoldersToValueList(responseData.ctColNamesAndValues, stmt_buf);
        
        stmt_buf.append(")");
        
        // Construct and execute PreparedStatement.
        ps = DbContext.getSession().prepareStatement(stmt_buf.toString());
        
        try {
            int paramIdx = 1;
            ps.setInt(paramIdx, cdId);
            ++paramIdx;
            ps.setString(paramIdx, rid);
            ++paramIdx;
            
            // -------------------------------
            // Add SMILES
            // -------------------------------
            if (smilesOrSmartsPlaceHolder.equals("?")) {
                // When the slot holds empty_blob() there is no bind marker for it, so paramIdx is
                // not advanced and the formula takes this index instead.
                if (isQueryIndex(idxDescriptor)) {
                    ps.setBytes(paramIdx, getBytes(responseData.smilesOrSmarts));
                } else {
                    ps.setString(paramIdx, responseData.smilesOrSmarts);
                }
                ++paramIdx;
            }
            
            // -------------------------------
            // Add formula
            // -------------------------------
            ps.setString(paramIdx, responseData.formula);
            // The slot after the formula is cd_sortable_formula, which this path always binds as
            // NULL.
            ++paramIdx;
            // Add sortable formula.
            ps.setString(paramIdx, null);
            ++paramIdx;
            
            // -------------------------------
            // Add mass
            // -------------------------------
            if (responseData.mass == null) {
                // A missing mass is stored as SQL NULL, not as 0.
                ps.setNull(paramIdx, java.sql.Types.FLOAT);
            } else {
                ps.setFloat(paramIdx, responseData.mass.floatValue());
            }
            ++paramIdx;
            
            // --------------------------------
            // Add hash
            // --------------------------------
            ps.setInt(paramIdx, responseData.hashCode);
            ++paramIdx;
            
            // --------------------------------
            // Add flags
            // --------------------------------
            String flags = responseData.flags;
            ps.setString(paramIdx, flags);
            ++paramIdx;
            
            // --------------------------------
            // Add FPs
            // --------------------------------
            for (int ix = 0; ix < responseData.fps.length; ix++) {
                ps.setInt(paramIdx, responseData.fps[ix]);
                ++paramIdx;
            }
            
            if (JFunctions.isProfiling()) JFunctions.newProfilePoint();
            
            // --------------------------------
            // Add compatible columns
            // --------------------------------
            paramIdx = setValuesOnPstmt(idxDescriptor,
                    responseData.ctColNamesAndValues, ps, paramIdx);
            
            // -------------------------------------
            // ---- Execute the statement
            // -------------------------------------
            ps.executeUpdate();
            
            // --------------------------------------
            // ---- Insert into BLOB column if needed
            // --------------------------------------
            if (!smilesOrSmartsPlaceHolder.equals("?")) {
                // The SMARTS goes into the empty BLOB only after executeUpdate, because the row
                // addressed by cdId must already exist.
                JCFunctionsBlob.insert(idxDescriptor.idxTableQName, "cd_smarts",
                        responseData.smilesOrSmarts.getBytes("US-ASCII"), cdId);
            }
        } finally {
            DbContext.closeStatement(ps);
            ps = null;
        }
        
        insertMds(idxDescriptor.idxTableQName, cdId);
        if (JFunctions.isProfiling()) JFunctions.newProfilePoint();
        
        // Mode 2 writes "Insert:<cdId>" to the update log, e.g. "Insert:17".
        storeUpdate(idxDescriptor, 2, cdId);
        if (JFunctions.isProfiling()) JFunctions.newProfilePoint();
    }
    
    
    /**
     * Perfect search for duplicate structures for the
     * structure stored in
     * responseData.structure. Throws an exception if a duplicate is found.
     *
     */
    private static void perfectSearchForIdxTable(
            JCartIndexDescriptor idxDescriptor) throws Exception {
        
        if (logger.isDebugEnabled()) {
            logger.debug("perfectSearchForIdxTable(...): BEGIN");
        }
        
        // ---------------------------
        // ---- duplicates filtering
        // ---- try to find duplicates
        // ---------------------------
        StringBuffer stmt = new StringBuffer("");
        // The statement is built from colName before the overwrite below. It is only passed on for
        // logging.
        stmt.append("select " + idxDescriptor.colName +
                " from ");
        stmt.append(idxDescriptor.idxTableQName);
        stmt.append(
                " where cd_id = ?");
        
        // This changes the shared descriptor, so later users of it also see cd_structure.
        idxDescriptor.colName = "cd_structure";
        int dupId = perfectSearchForDuplicates(
                idxDescriptor, stmt.toString());
        // Any cd_id of 0 or above counts as a duplicate. The rid of that row goes into the
        // message.
        if (dupId > -1) {
            /*
             * There is a perfect duplicate
             */
            String firstRowid = getRowidForCdId(idxDescriptor, dupId);
            
            throw new Exception(
                    "Structure is a duplicate of structure with ROWID "
                    + firstRowid);
        }
    }
    
    
    /**
     * Return the 'rid' column value of the row which is indexed by the given
     * 'cd_id'.
     *
     * @param idxDescriptor description of the compound collection
     * @param cdId the value to determine the row of
     */
    private static String getRowidForCdId(JCartIndexDescriptor idxDescriptor,
            int cdId) throws Exception {
        
        String sql = "select rid from "
                + idxDescriptor.idxTableQName
                + " where cd_id = ?";
        ResultSet rs = null;
        PreparedStatement pstmt = DbContext.prepareStatement(sql);
        try {
            pstmt.setInt(1, cdId);
            rs = pstmt.executeQuery();
            rs.next();
            
            return rs.getString(1);
        } finally {
            DbContext.close(rs, pstmt);
        }
    }
    
    
    private static boolean isQueryIndex(JCartIndexDescriptor idxDescriptor)
    throws Exception {
        return idxDescriptor.getTableType() == JcMetaDataFunctions.TABLE_TYPE_QUERY_STRUCTURES;
    }
    
    
    /**
     * Inserts molecule(s) into the given
     * compound collection
     * using the property table setting given in jcptName
     * @param str if it is a Select statement then each structure in the
     * select result is inserted and the return value
     * is an array of the cd_ids of the inserted molecules. If it is not
     * a select statement then insertMolMulti is called for this structure
     * and the return value is an array of the cd_ids of the inserted molecules.
     * @param tableName the qualified table name of the compound collection
     *
     * @param options=flags, haltOnBadFormat, userDefColMap.
     * @return PKEY_ARRAY
     */
    public static ARRAY insertMol(String str, String tableName, String jcptName,
            String dupChk, String hod, String options) throws Exception {
        
        if (logger.isDebugEnabled()) {
            logger.debug(
                    "insertMol: str=" + str
                    + ", tableName=" + tableName
                    + ", jcptName=" + jcptName
                    + ", dupChk=" + dupChk
                    + ", hod=" + hod
                    + ", options=" + options
                    );
        }
        
        
        JCartIndexDescriptor idxDescriptor =
                JCartIndexDescriptor.get(tableName, jcptName);
        
        requestData.reset();
        requestData.structure = str;
        responseData.reset();
        
        // Check version of the table and throw exception if the user is not
        // authorised to update the index.
        JFunctions.checkTableVersion(idxDescriptor.jcptName,
                idxDescriptor.idxTableQName.toUpperCase());
        
        // A missing table raises IllegalArgumentException before anything is computed.
        if (!JFunctions.tableExists(idxDescriptor.idxTableQName)) {
            throw new IllegalArgumentException("Table '"
                    + idxDescriptor.idxTableQName
                    + "' does not exists");
        }
        
        // The version is checked again using the name in its original case; the earlier check used
        // the upper-cased name.
        JFunctions.checkTableVersion(idxDescriptor.jcptName,
                idxDescriptor.idxTableQName);
        
        // Get the array type <owner>.CD_ID_ARRAY.
        String installSchema = DbContext.getCartOwnerSchema();
        Connection conn = DbContext.getSession().getConnection();
        // The returned ARRAY uses the CD_ID_ARRAY type from the cartridge owner schema and this
        // session's connection, so that type must exist there.
        ArrayDescriptor arraydesc =
                ArrayDescriptor.createDescriptor(installSchema + ".CD_ID_ARRAY", conn);
        
        int[] cdIdArray = null;
        
        String[] allowedOptions = {"flags", "haltOnBadFormat", "userDefColMap"};
        
        CxOptions jcOptions = new CxOptions(allowedOptions, options);
        
        String flags = jcOptions.getStringValue("flags");
        // haltOnBadFormat defaults to true when the option is absent.
        boolean haltOnBadFormat = jcOptions.getBoolValue(
                "haltOnBadFormat", true);
        String userDefColMapString = jcOptions.getStringValue("userDefColMap");
        
        fillInCommonRequestData(idxDescriptor, requestData);
        requestData.structure = str;
        requestData.haltOnBadFormat = haltOnBadFormat;
        requestData.userDefinedColMap = userDefColMapString;
        requestData.flags = flags;
        
        // Only text starting with SELECT, in any case, is run as a query. Leading spaces or any
        // other start make the text a structure.
        if ((str != null) && str.toUpperCase().startsWith("SELECT")) {
            final int ARRAY_SIZE = 4096;
            ArrayList arrayList = null;
            int[] intArray = null;
            int arrayIx = 0;
            
            PreparedStatement ps = null;
            ResultSet rset = null;
            
            try {
                ps = DbContext.getSession().prepareStatement(str);
                
                // Only "TRUE", in any case, enables duplicate checking. Any other value, null
                // included, takes the batch path with no check.
                if ((dupChk != null) && dupChk.equalsIgnoreCase("TRUE")) {
                    /* insertMolPropsInBatch skips duplicate checking, so
                     * the structures are inserted one by one here.
                     */
                    
                    rset = ps.executeQuery();
                    try {
                        ResultSetMetaData rsmd = rset.getMetaData();
                        
                        // The query must return exactly the structure column; extra columns are
                        // rejected before any row is inserted.
                        if (rsmd.getColumnCount() > 1) {
                            throw new RuntimeException(
                                    "The select statement defined at the first parameter "
                                    + "of the insert_mol procedure should contain only "
                                    + "the structure column.");
                        }
                        
                        arrayList = new ArrayList();
                        intArray = new int[ARRAY_SIZE];
                        arrayIx = 0;
                        
                        while (rset.next()) {
                            /*
                             * Get the structure as a byte array.
                             */
                            byte[] bytes = JFunctions.readBytes(rset, 1);
                            String structure = null;
                            // A NULL structure column gives a null string, which isEmptyMol then
                            // judges.
                            if (bytes != null) {
                                structure = new String(bytes, "ASCII");
                            }
                            
                            boolean isEmptyMol = JFunctions.isEmptyMol(structure);
                            // The check flag is copied per row, so an empty structure turns the
                            // check off for that row only.
                            String rowDupChk = dupChk;
                                                        
                            try {
                                responseData.reset();
                                if (isEmptyMol) {
                                    // We cannot perfect check
                                    // with an empty structure.
                                    rowDupChk = "false";
                                    responseData.setFpsEmpty(requestData);
                                } else {
                                    requestData.structure = structure;
                                    
                                    // This will fill in responseData.
                                    responseData =
                                            getMolProps(idxDescriptor, requestData);
                                }
                                
                            } catch (Exception e) {
                                // Only "Bad structure:" failures may be skipped, and only when
                                // haltOnBadFormat is false. A skipped row gets no entry in the
                                // returned array.
                                if (e.getMessage().indexOf("Bad structure:") > -1) {
                                    if (haltOnBadFormat) {
                                        throw e;
                                    } else {
                                        // Omit the record from insertion if it is a
                                        // molformat problem and the
                                        // haltOnBadFormat
                                        // is false.
                                        continue;
                                    }
                                } else {
                                    // It is not a molformat problem.
                                    throw e;
                                }
                            }
                            
                            // When hod is not TRUE, a duplicate is not inserted, and the negated
                            // cd_id of the existing row goes into the result.
                            int cdId = insertSingleMol(idxDescriptor, rowDupChk,
                                    hod);
                            
                            // Full chunks of 4096 move into the list. For 5000 rows, one full
                            // chunk is in the list and 904 values remain in intArray.
                            if (arrayIx == ARRAY_SIZE) {
                                arrayList.add(intArray);
                                intArray = new int[ARRAY_SIZE];
                                arrayIx = 0;
                            }
                            intArray[arrayIx++] = cdId;
                        }
                    } finally {
                        // The cursor and statement are closed here and set to null, so the outer
                        // finally receives nulls.
                        DbContext.close(rset, ps);
                        rset = null;
                        ps = null;
                    }
                    
                    // Copy the int[] values from the list into the
                    // cdIdArray.
                    int fullArrayCount = arrayList.size();
                    // For 5000 rows this is 1 * 4096 + 904 = 5000 entries, kept in row order.
                    cdIdArray = new int[fullArrayCount * ARRAY_SIZE + arrayIx];
                    
                    for (int ix = 0; ix < fullArrayCount; ix++) {
                        int[] source = (int[])arrayList.get(ix);
                        System.arraycopy(source, 0, cdIdArray, ix * ARRAY_SIZE,
                                ARRAY_SIZE);
                    }
                    System.arraycopy(intArray, 0, cdIdArray,
                            fullArrayCount * ARRAY_SIZE, arrayIx);
                } else {
                    // No duplicate filtering.
                    
                    cdIdArray = insertMolPropsInBatch(idxDescriptor, ps, flags);
                }
            } finally {
                DbContext.close(rset, ps);
            }
        } else {
            // The structure argument is not a SELECT statement itself.
            
            if (!haltOnBadFormat) {
                // One-by-one inserts need haltOnBadFormat to be true; false is rejected before
                // anything is inserted.
                throw new IllegalArgumentException(
                        "Will always abort on badly formatted structures when "
                        + "inserted one-by-one.");
            }
            
            cdIdArray = insertMolMulti(idxDescriptor, str, idxDescriptor.jcptName, dupChk, hod);
        }
        // Exactly one cd_id is logged as "Insert:<id>"; any other count, zero included, is logged
        // as "Inserts".
        if (cdIdArray.length == 1)
            storeUpdate(idxDescriptor, 2, cdIdArray[0]);
        else
            storeUpdate(idxDescriptor, 1, 0);
        
        return new ARRAY(arraydesc, conn, cdIdArray);
    }
    
    
    /**
     * Inserts all molecules described by the current request data into the
     * given compound collection. The return value is
     * an array of the cd_ids of the inserted molecules.
     *
     * @param structure the structure to insert
     * @param jcptName the name of the property table
     * @param dupChk indicates whether duplicate filtering shall be done
     * @param hod indicates whether an exception is thrown when a duplicate
     * (i.e. a perfect match) has been found
     * @return an array of the cd_ids of the inserted molecule(s)
     */
    public static int[] insertMolMulti(
            JCartIndexDescriptor idxDescriptor,
            String structure, String jcptName, String dupChk, String hod)
        throws Exception{
        int[] t = null;

        responseData.reset();
        
        boolean isEmptyMol = JFunctions.isEmptyMol(structure);
        
        // Only the emptiness check uses the structure argument. The non-empty path computes
        // properties from the static requestData, so the caller must already have put the same
        // structure there.
        if (isEmptyMol) {
            // Set dupChk = "false" because perfect duplicate check cannot be
            // done with empty structure.
            dupChk = "false";
            
            responseData.setFpsEmpty(requestData);
            
            // We need an array even if there is only one item.
            return new int[]{insertSingleMol(idxDescriptor, dupChk, hod)};
        }
        // The one-element holder is an out-parameter: getMolProps stores the array of per-molecule
        // responses in its first slot.
        InsertRespData[][] holder = new InsertRespData[1][];
        getMolProps(idxDescriptor, requestData, holder);
        InsertRespData[] resp = holder[0];
        t = new int[resp.length];

        for (int i = 0; i < resp.length; i++) {
            // insertSingleMol reads the static field, so each response is installed there before
            // its insert. After the loop the field holds the last response.
            JCartDml.responseData = resp[i];
            t[i] = insertSingleMol(idxDescriptor, dupChk, hod);
        }

        return t;
    }
    
    
    /**
     * This method is called by insertMol, and in turn by other compound
     * insertion,
     * operations to insert a single structure.
     * The return value is the cd_id if nothing goes wrong,
     * otherwise it is -1 * (cd_id value of perfect duplicate).
     *
     * @param dupChk indicates whether duplicate filtering shall be done
     * @param hod indicates whether an exception is thrown when a
     *            duplicate (i.e. a perfect match) has been
     *            found
     * @return the cd_id of the inserted molecule if nothing goes wrong,
     * otherwise
     * it is -1 * (cd_id value of perfect duplicate).
     */
    public static int insertSingleMol(JCartIndexDescriptor idxDescriptor,
            String dupChk, String hod) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug(
                    "insertSingleMol: smiles="
                    + responseData.smilesOrSmarts
                    + ", dupChk=" + dupChk
                    + ", hod=" + hod
                    );
        }
        
        // Only "TRUE", in any case, turns on the perfect-match search.
        if ((dupChk != null) && dupChk.equalsIgnoreCase("TRUE")) {
            // The perfectSearchForDuplicates compares the new structure with
            // the existing structures
            // in the compound collection. If it finds a duplicate, then
            // it returns the value of the cd_id whose structure is
            // a duplicate of the new structure to insert.
            StringBuffer stmt = new StringBuffer("");
            stmt.append(
                    "select cd_structure from ");
            stmt.append(
                    idxDescriptor.idxTableQName);
            stmt.append(" where cd_id = ?");
            idxDescriptor.colName = "cd_structure";
            int dupId = perfectSearchForDuplicates(idxDescriptor, stmt.toString());
            
            if (dupId > -1) {
                // There is a duplicate.
                String message = " structure exists! cd_id(s): "
                    + dupId
                    + ", structure: " + responseData.structure;
                // With hod TRUE a duplicate aborts the call. Otherwise it is traced, and for an
                // existing cd_id 42 the result is -42.
                if ((hod != null) && (hod.compareToIgnoreCase("TRUE") == 0)) {
                    throw new Exception(message);
                } else {
                    JFunctions.trace(message);
                    return -1 * dupId;
                }
            }
        }
        
        // This inserts whatever the static responseData holds at this point.
        return insertMolIntoJCTable(idxDescriptor);
    }
    
    
    
    public static int insertMolIntoJCTable(JCartIndexDescriptor idxDescriptor)
            throws Exception {
        
        PreparedStatement ps = null;
        ResultSet rs = null;
        
        // The column type decides both the VALUES literal and how cd_structure is bound, so it is
        // read before the statement is built. It comes from the per-table cache.
        int cdStructColType = getCdStructColType(idxDescriptor);
        
        if (logger.isDebugEnabled()) {
            StringBuffer logBuffer = new StringBuffer("insertMolIntoJCTable(...): ");
            logBuffer.append("qualifTblName=");
            logBuffer.append(idxDescriptor.idxTableQName);
            logBuffer.append(", flags=").append(responseData.flags);
            logger.debug(logBuffer.toString());
        }
        
        // **********************************************
        // Determine cd_id from sequence.
        // **********************************************
        int cdId = -1;
        byte[] cdStructureBytes = null;
        // Converting with the ASCII charset turns any non-ASCII character into a '?' byte. A null
        // structure stays null here.
        if (responseData.structure != null) {
            cdStructureBytes = responseData.structure.getBytes("ASCII");
        }
        String stmt = "SELECT " + idxDescriptor.idxTableQName + "_SQ.nextval FROM dual";
        ps = DbContext.getSession().prepareStatement(stmt);
        try {
            rs = ps.executeQuery();
            rs.next();
            cdId = rs.getInt(1);
        } finally {
            DbContext.close(rs, ps);
        }
        
        // **********************************************
        // Get cd_smiles or cd_smarts placeholder.
        // **********************************************
        String smilesOrSmartsPlaceHolder = getCdSmilesOrCdSmartsPlaceHolder(
                idxDescriptor, responseData);
        
        String smilesOrSmartsColName = (isQueryIndex(idxDescriptor) ?
            "cd_smarts" : "cd_smiles");
        
        // ------------------------
        // Construct INSERT
        // ------------------------
        // Arrange the fps into column cd_fp1, cd_fp2, ...
        StringBuffer colList = new StringBuffer();
        
        // Column order fixes the binding order below: cd_id, cd_structure, SMILES or SMARTS,
        // formula, molweight, hash, flags, cd_timestamp, the fingerprints, the cd_xcompat columns,
        // then the cd_compat columns.
        colList.append(
                "cd_id, cd_structure, " + smilesOrSmartsColName + ", ")
        .append("cd_formula, cd_molweight, cd_hash, ")
        .append("cd_flags, cd_timestamp");
        for (int i = 0; i < responseData.fps.length; i++) {
            colList.append(", cd_fp" + (i + 1));
        }
        
        // ----------------------------------------
        // ---- Add cd_xcompat columns
        // ----------------------------------------
        addColumnsToColumnList(responseData.xColNamesAndValues,
                colList);
        
        // ----------------------------------------
        // ---- Add cd_compat columns
        // ----------------------------------------
        addColumnsToColumnList(responseData.ctColNamesAndValues,
                colList);
        
        String qTableName = idxDescriptor.idxTableQName;
        
        // ---------------------------------------------
        // ---- Construct value list of the INSERT
        // ---------------------------------------------
        StringBuffer sbuf = new StringBuffer("INSERT INTO ");
        sbuf.append(qTableName)
            .append(" (")
            .append(colList.toString())
            .append(") ");
        
        // Check if the table's cd_structure column's type is CLOB or BLOB.
        // If it is CLOB then insert empty CLOB into the cd_structure field.
        // If it is BLOB, then insert empty BLOB into cd_structure.
        if ((cdStructColType == Types.CLOB) && (cdStructureBytes != null)) {
            // Only a non-null structure gets the empty LOB literal. A null structure keeps a "?"
            // and is bound below as EMPTY_STRUCTURE_AS_BYTES, whatever the column type.
            sbuf.append(" VALUES(?, empty_clob(), ");
        } else if ((cdStructColType == Types.BLOB) && (cdStructureBytes != null)) {
            sbuf.append(" VALUES(?, empty_blob(), ");
        } else {
            sbuf.append(" VALUES(?, ?, ");
        }
        
        // cd_timestamp takes SYSDATE directly, so only four parameters follow the SMILES slot
        // before the fingerprints.
        sbuf.append(smilesOrSmartsPlaceHolder);
        
        // Add placeholder for cd_formula, cd_molweight, cd_hash, cd_flags,
        // and cd_timestamp,
        sbuf.append(", ?, ?, ?, ?, SYSDATE");
        
        // Add placeholder for fps,
        for (int i = 0; i < responseData.fps.length; i++) {
            sbuf.append(", ?");
        }
        
        // ----------------------------------------
        // ---- Add cd_xcompat columns
        // ----------------------------------------
        addPlaceHoldersToValueList(responseData.xColNamesAndValues,
                sbuf);
        
        // ----------------------------------------
        // ---- Add cd_compat columns
        // ----------------------------------------
        addPlaceHoldersToValueList(responseData.ctColNamesAndValues,
                sbuf);
        
        sbuf.append(")");
        
        ps = DbContext.getSession().prepareStatement(sbuf.toString());
        
        try {
            int paramIdx = 1;
            ps.setInt(paramIdx, cdId);
            ++paramIdx;
            
            // A null structure is stored as the empty-structure bytes, not as SQL NULL.
            if (cdStructureBytes == null) {
                ps.setBytes(paramIdx++, JFunctions.EMPTY_STRUCTURE_AS_BYTES);
            } else {
                // The binding must match the VALUES literal chosen above. CHAR and VARCHAR consume
                // one parameter. CLOB and BLOB consume none, because empty_clob() or empty_blob()
                // stands in their place. Any other type consumes one as bytes.
                switch (cdStructColType) {
                    case Types.CHAR:
                    case Types.VARCHAR:
                        ps.setString(paramIdx++, responseData.structure);
                        break;
                    case Types.CLOB:
                        // The structure is not bound here because it is
                        // stored as a LOB onto the cd_structure
                        // column after the INSERT.
                        break;
                    case Types.BLOB:
                        // The structure is not bound here because it is
                        // stored as a LOB onto the cd_structure
                        // column after the INSERT.
                        break;
                    // Other types are bound as raw bytes. Above 2000 bytes a stream is used, so a
                    // 2500-byte structure goes through setBinaryStream with length 2500.
                    default:
                        // Structures longer than 2000 bytes are bound
                        // as a stream.
                        if (cdStructureBytes.length > 2000) {
                            ByteArrayInputStream bais = new ByteArrayInputStream(
                                    cdStructureBytes);
                            ps.setBinaryStream(paramIdx++, bais,
                                    cdStructureBytes.length);
                        } else {
                            ps.setBytes(paramIdx++, cdStructureBytes);
                        }
                }
            }
                // Continue filling out the INSERT...
                // Add SMILES.
                if (smilesOrSmartsPlaceHolder.equals("?")) {
                    if (isQueryIndex(idxDescriptor)) {
                        ps.setBytes(paramIdx,
                                getBytes(responseData.smilesOrSmarts));
                    } else {
                        ps.setString(paramIdx, responseData.smilesOrSmarts);
                    }
                    ++paramIdx;
                }
                
                // Add formula.
                String cdFormula = responseData.formula;
                ps.setString(paramIdx, cdFormula);
                ++paramIdx;
                
                // Add mass.
                if (responseData.mass  == null) {
                    ps.setNull(paramIdx, Types.FLOAT);
                } else {
                    ps.setFloat(paramIdx, responseData.mass.floatValue());
                }
                ++paramIdx;
                
                // Add hash.
                ps.setInt(paramIdx, responseData.hashCode);
                ++paramIdx;
                
                // Add flags.
                ps.setString(paramIdx, responseData.flags);
                ++paramIdx;
                
                // Add FPs.
                for (int ix = 0; ix < responseData.fps.length; ix++) {
                    ps.setInt(paramIdx++, responseData.fps[ix]);
                }
                
                // Add cd_xcompat values.
                paramIdx = setValuesOnPstmt(idxDescriptor,
                        responseData.xColNamesAndValues, ps, paramIdx);
                
                // Add cd_compat values.
                paramIdx = setValuesOnPstmt(idxDescriptor,
                        responseData.ctColNamesAndValues, ps, paramIdx);
                
                // Execute the statement
                ps.executeUpdate();
                // LOB contents are written once the row exists: BLOB gets the ASCII bytes, CLOB
                // the string. Other column types were already bound in the INSERT.
                if (cdStructureBytes != null) {
                    switch (cdStructColType) {
                        case Types.BLOB:
                            // The structure is stored in a LOB onto the
                            // cd_structure column.
                            JCFunctionsBlob.insert(qTableName, "cd_structure",
                                    cdStructureBytes, cdId);
                            break;
                        case Types.CLOB:
                            // The structure is stored in a LOB onto the
                            // cd_structure column.
                            JCFunctionsClob.insert(qTableName, "cd_structure",
                                    responseData.structure, cdId);
                            break;
                        default:
                            // Do nothing.
                    }
                }
                
                // Insert into BLOB column if needed.
                if (!smilesOrSmartsPlaceHolder.equals("?")) {
                    JCFunctionsBlob.insert(qTableName, "cd_smarts",
                            responseData.smilesOrSmarts.getBytes("US-ASCII"), cdId);
                }
                
                insertMds(qTableName, cdId);
        } catch (java.lang.Throwable tbl) {
            tbl.printStackTrace();
            
            // Only SQL failures drop the cached statement, so that the next call prepares it
            // afresh.
            if (tbl instanceof SQLException){
                // Invalidate the cached statement so that it is prepared
                // again next time.
                DbContext.getSession().invalidate(sbuf.toString());
            }
            
            SQLException e = new SQLException("Statement '"
                    + sbuf.toString()
                    + "' failed for structure '"
                    + responseData.structure
                    + "': " + tbl);
            
            throw e;
        } finally {
            
            // Release statement if allocated.
            try {
                // A failure while releasing is printed and swallowed, so it does not replace an
                // exception already in flight.
                DbContext.getSession().releaseStatement(ps);
            } catch (java.lang.Throwable tbl) {
                tbl.printStackTrace();
            }
        }
        
        // No update-log entry is written here; insertMol records the inserts once all rows are
        // done.
        return cdId;
    }
    
    
    private static int setValuesOnPstmt(JCartIndexDescriptor idxDescriptor,
            String[][] colNamesAndValues, PreparedStatement ps, int paramIdx)
            throws Exception {
        // Set column values for columns cd_xcompat and cd_compat.
        if (colNamesAndValues != null) {
            // Each entry is a {column name, value} pair. The values are bound in the same order in
            // which addColumnsToColumnList and the placeholder helpers emitted the names.
            for (int ix = 0; ix < colNamesAndValues.length; ix++) {
                String colName = colNamesAndValues[ix][0];
                String stringValue = colNamesAndValues[ix][1];

                ColumnTypeHandler.setValue(
                        idxDescriptor.idxTableQName,
                        idxDescriptor.jcptName,
                        idxDescriptor.isJChemTable,
                        colName, stringValue, ps, paramIdx++);
            }
        }
        
        // The next free index is returned. From index 12 with two columns the result is 14; a null
        // array leaves it unchanged.
        return paramIdx;
    }
    
    
    private static void addPlaceHoldersToValueList(String[][]
            colNamesAndValues, StringBuffer sbuf) {
        if (colNamesAndValues != null) {
            // One ", ?" per column, matching the names added by addColumnsToColumnList.
            for (int i = 0; i < colNamesAndValues.length; i++) {
                sbuf.append(", ?");
            }
        }
    }
    
    private static void addColumnsToColumnList(String[][]
    colNamesAndValues, StringBuffer colList) {
        if (colNamesAndValues != null) {
            // Each name is prefixed with ", ", so the list being extended must already be
            // non-empty.
            for (int ix = 0; ix < colNamesAndValues.length; ix++) {
                colList.append(", " +
                        colNamesAndValues[ix][0]);
            }
        }
    }
    
    private static void insertMds(String qualifTblName, int cdId) throws Exception {
        PreparedStatement ps1;
        // One INSERT per descriptor name held in mdFpTable is prepared, against the table that
        // getMDTableName returns for that name. An empty map prepares nothing.
        Iterator iterator = mdFpTable.keySet().iterator();
        while (iterator.hasNext()) {
            
            String mdName = (String)iterator.next();
            byte[] mdData = (byte[])mdFpTable.get(mdName);
            
            String mdTable = JcMetaDataFunctions.getMDTableName(qualifTblName, mdName);
            String sql = new StringBuilder().append("INSERT INTO ").append(mdTable).
                    append(" ( CD_ID, MD_DATA ) VALUES").
                    append(" ( ?, ? )").toString();            
            
            ps1 = DbContext.prepareStatement(sql);
            try {
                ps1.setInt(1, cdId);
                ps1.setObject(2, mdData);
            } finally {
                DbContext.closeStatement(ps1);
            }
        }
    }
    
    
    /**
     * Method fills in the necessary information for generating molecule
     * properties and structural keys: the fingerprint properties and the
     * number of structural fingerprint columns.
     *
     *
     */
    public static void fillInCommonRequestData(
            JCartIndexDescriptor idxDescriptor,
            InsertReqData requestData) throws Exception {
        // The descriptor's extra data is initialised before the fingerprint settings are read from
        // it.
        idxDescriptor.initExtraData();
        
        requestData.fingerPrintProps = JFunctions.getFpPropsFromJP(
                idxDescriptor.jcptName, idxDescriptor.idxTableQName,
                idxDescriptor.isJChemTable);
        
        requestData.structuralFpColCount =
                JFunctions.getNumStructFpCols(idxDescriptor.jcptName,
                idxDescriptor.idxTableQName, idxDescriptor.isJChemTable);
    }
    
    
    /**
     * Returns InsertRespData with the required molecule
     * properties for the given target.
     *
     */
    static InsertRespData getMolProps(
            JCartIndexDescriptor idxDescriptor,
            InsertReqData reqData) throws Exception {
        return getMolProps(idxDescriptor, reqData, (InsertRespData[][])null);
    }
    
    
    /**
     * Returns InsertRespData with the required molecule properties for
     * the given target.
     * If multiMolHolder is given, the responses for all molecules of the
     * request are stored in its first element and null is returned.
     *
     */
    public static InsertRespData getMolProps(
            JCartIndexDescriptor idxDescriptor,
            InsertReqData reqData,
            InsertRespData[][] multiMolHolder) throws Exception {
        // The session user and the descriptor's table, property table and validity timestamp
        // travel with every request to the Dml server.
        reqData.userName = DbContext.getSession().getRealUser();
        reqData.tableName = idxDescriptor.idxTableQName;
        reqData.isJChemTable = idxDescriptor.isJChemTable;
        reqData.propTableName = idxDescriptor.jcptName;
        reqData.tableTimeStamp = idxDescriptor.validityTimestamp;
        // Without a holder a single response is returned. With one, all responses go into
        // holder[0] and null is returned.
        if (multiMolHolder == null) {
            InsertRespData respData = getDml().createInsertData(reqData);
            
            if (logger.isDebugEnabled()) {
                logger.debug("reqData.structure="
                        + reqData.structure);
                logger.debug("respData.structure="
                        + respData.structure);
                logger.debug("respData.smilesOrSmarts="
                        + respData.smilesOrSmarts);
            }
            
            return respData;
        } else {
            InsertRespData[] r = getDml().createMultiInsertData(reqData);
            if (logger.isDebugEnabled()) {
                StringBuffer b = new StringBuffer();
                for (int i=0; i<r.length; i++) {
                    InsertRespData data = r[i];
                    b.append("smiles[").append(i).append("]=")
                            .append(data.smilesOrSmarts).append(";");
                    logger.debug(b.toString());
                }
            }
            multiMolHolder[0] = r;
            return null;
        }
    }
    
    
    private static int[] insertMolPropsInBatch(JCartIndexDescriptor idxDescriptor,
            PreparedStatement pstmt, String flags)
            throws Exception {
        
        int count = 0;
        // The array starts with room for two cd_ids; add grows it by 4096 whenever it is full.
        int[] ia = new int[2];
        
        ResultSet rs = pstmt.executeQuery();
        
        while (rs.next()) {
            responseData.reset();
            byte[] struct = JFunctions.readBytes(rs, 1);
            
            if (JFunctions.isEmptyMol(struct)) {
                // Do not calculate fingerprints and everything for
                // empty structures.
                responseData.setFpsEmpty(requestData);
            } else {
                try {
                    requestData.structure = new String(struct, "US-ASCII");
                    responseData = getMolProps(
                            idxDescriptor, requestData);
                } catch (Exception e) {
                    // Only a RemoteException whose detail message contains "Bad structure:" may be
                    // skipped, and only when requestData.haltOnBadFormat is false. Every other
                    // exception stops the batch.
                    if (e instanceof RemoteException) {
                        RemoteException re = (RemoteException)e;
                        if (re.detail.getMessage().indexOf("Bad structure:") > -1) {
                            if (requestData.haltOnBadFormat) {
                                throw e;
                            } else {
                                // Omit the record from insertion if it is a
                                // molformat problem and the
                                // haltOnBadFormat
                                // is false.
                                continue;
                            }
                        } else {
                            // It is not a molformat problem.
                            throw e;
                        }
                    } else {
                        throw e;
                    }
                }
            }
            
            // HOD is false and duplicate filtering is false.
            int i = insertSingleMol(idxDescriptor, "false", "false");
            // count++ passes the old count, so each cd_id lands at the next free index.
            ia = add(ia, count++, i);
        }
        
        // The array is trimmed to the number of inserted rows. Three rows give a length-3 array,
        // and no rows give an empty one.
        if (ia.length != count) {
            int[] nia = new int[count];
            System.arraycopy(ia, 0, nia, 0, count);
            ia = nia;
        }
        
        return ia;
    }
    
    
    private static int[] add(int[] ia, int count, int i) {
        // This provides extension of the int array if needed.
        final int ARRAY_SIZE = 4096;
        // When the array is full it grows by 4096, e.g. from length 2 to 4098, keeping the first
        // count entries.
        if (ia.length == count) {
            int[] nia = new int[ia.length + ARRAY_SIZE];
            System.arraycopy(ia, 0, nia, 0, count);
            ia = nia;
        }
        ia[count] = i;
        
        return ia;
    }
    
    
    private static int getSmilesColLength(String qualifTblName)
            throws SQLException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        // Query the length of the compound collection's cd_smiles column.
        // (it can throw SQLException if the table is dropped)
        StringBuffer buffer = new StringBuffer("SELECT cd_smiles FROM ");
        // The condition 1 = 2 matches no row, so only the column metadata is fetched.
        buffer.append(qualifTblName).append(" WHERE 1 = 2");
        String sql = buffer.toString();
        pstmt = DbContext.getSession().prepareStatement(sql);
        try {
            rs = pstmt.executeQuery();
            ResultSetMetaData rsmd = rs.getMetaData();
            
            return rsmd.getColumnDisplaySize(1);
        } catch (SQLException sqlE) {
            // Every SQLException, error code 904 or any other, results in an assumed length of
            // 1000.
            if (sqlE.getErrorCode() == 904) {
                // 904 means that
                // the cd_smiles column does not exist;
                // a length of 1000 is assumed.
                return 1000;
            } else {
                return 1000;
            }
        } finally {
            DbContext.close(rs, pstmt);
        }
    }
    
    
    
    
    
    /**
     * @param str the molecule
     */
    
    public static void updateMolIndexTable(String str, String idxSchema,
            String idxName, String idxPartition, String tblSchema, String tblName,
            String colName, String rid) throws Exception {
        
        JCartIndexDescriptor idesc = JCartIndexDescriptor.get(idxSchema, idxName,
                idxPartition, tblSchema, tblName, colName);
        
        updateMolIndexTable(str, idesc, rid);
    }
    
    
    /**
     * @param str the molecule
     */
    public static void updateMolIndexTable(String str,
            JCartIndexDescriptor idxDescriptor, String rid) throws Exception {
        // JChem tables are skipped without an error and without updating.
        if (idxDescriptor.isJChemTable) {
            // Do not allow updating JChem tables.
            return ;
        }
        
        // While index updates are suspended, only the rid and DML_TYPE_UPDATE are logged; nothing
        // is recomputed.
        if (Indexing.isIdxUpdateSuspended(idxDescriptor.indexSchemaName,
                idxDescriptor.indexName, idxDescriptor.indexPartitionName)) {
            Indexing.logSuspendedIdxUpdate(idxDescriptor.indexSchemaName,
                    idxDescriptor.indexName, idxDescriptor.indexPartitionName,
                    rid, DML_TYPE_UPDATE);
            return;
        }
        requestData.reset();
        requestData.structure = str;
        fillInCommonRequestData(idxDescriptor, requestData);
        
        responseData.reset();
        // Check if structure is empty.
        if (JFunctions.isEmptyMol(str)) {
            responseData.setFpsEmpty(requestData);
        } else {
            // This will fill in responseData.
            responseData = getMolProps(idxDescriptor, requestData);
        }
        
        // Duplicate filtering applies to updates as well and throws before the row is touched.
        duplicateFilteringMaybe(idxDescriptor);
        
        String smilesOrSmartsPlaceHolder = getCdSmilesOrCdSmartsPlaceHolder(
                idxDescriptor, responseData);
        
        String smilesOrSmartsColName = (isQueryIndex(idxDescriptor) ?
            "cd_smarts" : "cd_smiles");
        
        // ------------------------------
        // ---- Build the UPDATE statement
        // ------------------------------
        StringBuffer stmt_buf = new StringBuffer();
        // The SET list order fixes the binding order: SMILES or SMARTS, formula, molweight, hash,
        // flags, the fingerprints, then the cd_compat columns. cd_structure and cd_timestamp are
        // not set here.
        stmt_buf.append("UPDATE " + idxDescriptor.idxTableQName + " SET "
                + smilesOrSmartsColName + " = " + smilesOrSmartsPlaceHolder
                + ", cd_formula = ?, cd_molweight = ?, ");
        stmt_buf.append("cd_hash = ?, cd_flags = ?");
        
        for (int i = 0; i < responseData.fps.length; i++) {
            stmt_buf.append(", cd_fp" + (i + 1) + " = ?");
        }
        addPlaceHoldersToSetList(responseData.ctColNamesAndValues, stmt_buf);
        
        
        // The rid is bound last, after all SET values.
        stmt_buf.append(" WHERE rid = ?");
        
        PreparedStatement ps = null;
        ps = DbContext.getSession().prepareStatement(stmt_buf.toString());
        
        try {
            int paramIdx = 1;
            
            // -------------------------------
            // Add SMILES
            // -------------------------------
            if (smilesOrSmartsPlaceHolder.equals("?")) {
                if (isQueryIndex(idxDescriptor)) {
                    ps.setBytes(paramIdx, getBytes(responseData.smilesOrSmarts));
                } else {
                    ps.setString(paramIdx, responseData.smilesOrSmarts);
                }
                ++paramIdx;
            }
            
            // -------------------------------
            // Add formula
            // -------------------------------
            ps.setString(paramIdx, responseData.formula);
            ++paramIdx;
            
            // -------------------------------
            // Add mass
            // -------------------------------
            if (responseData.mass  == null) {
                ps.setNull(paramIdx, Types.FLOAT);
            } else {
                ps.setFloat(paramIdx, responseData.mass.floatValue());
            }
            ++paramIdx;
            
            // --------------------------------
            // Add hash
            // --------------------------------
            ps.setInt(paramIdx, responseData.hashCode);
            ++paramIdx;
            
            // --------------------------------
            // Add flags
            // --------------------------------
            String flags = responseData.flags;
            ps.setString(paramIdx, flags);
            ++paramIdx;
            
            // --------------------------------
            // Add FPs
            // --------------------------------
            for (int ix = 0; ix < responseData.fps.length; ix++) {
                ps.setInt(paramIdx++, responseData.fps[ix]);
            }
            
            // --------------------------------
            // Add compatible columns
            // --------------------------------
            paramIdx = setValuesOnPstmt(idxDescriptor,
                    responseData.ctColNamesAndValues, ps, paramIdx);
            
            // --------------------------------
            // WHERE rid = ?
            // --------------------------------
            ps.setString(paramIdx++, rid);
            
            // ---------------------------------
            // Execute the UPDATE
            // ---------------------------------
            ps.execute();
            
            // Insert into BLOB column if needed.
            if (!smilesOrSmartsPlaceHolder.equals("?")) {
                // On this path the SMARTS BLOB row is addressed by rid, not by cd_id.
                JCFunctionsBlob.insert(idxDescriptor.idxTableQName, "cd_smarts",
                        responseData.smilesOrSmarts.getBytes("US-ASCII"), rid);
            }
        } catch (Exception exc) {
            // The statement text is traced and the original exception is rethrown unchanged.
            JFunctions.trace("Statement " + stmt_buf + " failed.");
            
            throw exc;
        } finally {
            try {
                DbContext.getSession().releaseStatement(ps);
            } catch (Exception exc) {
                // Nothing to do here.
            }
        }
        
        // Select the cd_id for the corresponding rid.
        int cdId = -1;
        ResultSet rset = null;
        // The cd_id is looked up only so that the update log names the row.
        ps = DbContext.getSession().prepareStatementNoCache("SELECT cd_id FROM "
                + idxDescriptor.idxTableQName + " WHERE rid = ?");
        try {
            ps.setString(1, rid);
            rset = ps.executeQuery();
            rset.next();
            cdId = rset.getInt(1);
        } finally {
            DbContext.close(rset, ps);
        }
        // Mode 0 writes "Update:<cdId>" to the update log.
        storeUpdate(idxDescriptor, 0, cdId);
    }

    private static void duplicateFilteringMaybe(JCartIndexDescriptor idxDescriptor) throws Exception {
        // ------------------------
        // Duplicate filtering
        // ------------------------
        // Check if duplicate filtering has to be done.
        boolean dupFilt = JcMetaDataFunctions.getJChemPropertyForIndex(
                idxDescriptor.jcptName, idxDescriptor.idxTableQName,
                false, "duplicateFiltering").equalsIgnoreCase("true");
        
        if (dupFilt) {
            boolean exclusiveDupFilter = JcMetaDataFunctions.getJChemPropertyForIndex(
                    idxDescriptor.jcptName, idxDescriptor.idxTableQName,
                    false, "exclusiveDuplicateFiltering").equalsIgnoreCase("true");
            
            // The lock is taken before the search, so concurrent filtered inserts into the same
            // index wait for each other. A SELECT ... FOR UPDATE lock lasts until the transaction
            // ends, not until the cursor is closed.
            if (exclusiveDupFilter) {
                dupFilterLock(idxDescriptor);
            }
            
            perfectSearchForIdxTable(idxDescriptor);
        }
    }

    private static void dupFilterLock(JCartIndexDescriptor idxDescriptor) throws Exception {
        // The master index table of the index schema holds the property row used as the lock.
        String sql = "select prop_value from "
                + JcMetaDataFunctions.getMasterIdxTableName(idxDescriptor.indexSchemaName)
                + " where prop_name = ? for update";
        String param = null;
        ResultSet rset = null;
        PreparedStatement pstmt = DbContext.prepareStatement(sql);
        try {
            // The parameter consists of the index schema and the name of
            // the index.
            param = idxDescriptor.indexSchemaName
                    + "."
                    + idxDescriptor.indexName
                    + ".idxTable";
            // For index schema S and index IX the property name looked up is "S.IX.idxTable".
            pstmt.setString(1, param);
            // Executing the query is what takes the row lock; its rows are never read.
            rset = pstmt.executeQuery();
        } catch (SQLException sqlException) {
            JFunctions.trace("Failing statement: \"" 
                    + sql + "\" with param=" + param);
            throw sqlException;
        } finally {
            DbContext.close(rset, pstmt);
        }

    }
    
    
    private static void addPlaceHoldersToSetList(
            String[][] ctColNamesAndValues,
            StringBuffer stmt_buf) {
        if (ctColNamesAndValues != null) {
            for (int i = 0; i < ctColNamesAndValues.length; i++) {
                String[] nv = ctColNamesAndValues[i];
                // Each column becomes ", name = ?", appended after the existing SET items.
                stmt_buf.append(", ").append(nv[0]).append(" = ?");
            }
        }
    }
    
    
    
    /**
     * Updates the given record in the compound collection.
     * Note: You have to have table's TableEditor role for updating records in
     * the compound collection or query index.
     */
    public static int updateMol(String newStr, String tblName, int id,
            String JCPName, String options) throws Exception {
        // Delegates with blob set to false.
        return updateMol(newStr, tblName, id, JCPName, options, false);
    }
    
    /**
     * Updates the given record in the compound collection.
     * Note: You have to have table's TableEditor role for updating records in
     * the compound collection or query index.
     */
    public static int updateMol(String newStr, String tableName, int id,
            String jcpName, String options, boolean blob) throws Exception {
        
        JCartIndexDescriptor idxDescriptor =
                JCartIndexDescriptor.get(tableName, jcpName);
        
        // A table version mismatch throws before any data is read.
        JFunctions.checkTableVersion(idxDescriptor.jcptName,
                idxDescriptor.idxTableQName.toUpperCase());
        
        requestData.reset();
        requestData.structure = newStr;
        
        fillInCommonRequestData(idxDescriptor, requestData);
        
        String[] allowedOptions = { "flags" };
        
        CxOptions jcOptions = new CxOptions(allowedOptions, options);
        
        String flags = jcOptions.getStringValue("flags");
        
        jcOptions.getStringValue("userDefColMap");
        
        
        responseData.reset();
        
        // Check if structure is empty.
        if (JFunctions.isEmptyMol(newStr)) {
            responseData.setFpsEmpty(requestData);
        } else {
            // This will fill in responseData.
            responseData = getMolProps(idxDescriptor, requestData);
        }
        
        String smilesOrSmartsPlaceHolder = getCdSmilesOrCdSmartsPlaceHolder(
                idxDescriptor, responseData);
        
        String smilesOrSmartsColName = (isQueryIndex(idxDescriptor) ?
            "cd_smarts" : "cd_smiles");
        
        
        // Build the UPDATE statement
        // to set new value on all columns.
        StringBuffer sbuf = new StringBuffer("UPDATE ");
        // cd_timestamp is refreshed with SYSDATE on every update through this method.
        sbuf.append(idxDescriptor.idxTableQName)
        .append(" SET cd_timestamp = SYSDATE, "
                + smilesOrSmartsColName
                + " = " + smilesOrSmartsPlaceHolder
                + ", ");
        
        int cdStructColType = getCdStructColType(idxDescriptor);
        // Check if the table's cd_structure column's type is CLOB or BLOB.
        // If it is CLOB then insert empty CLOB into the cd_structure field.
        // If it is BLOB, then insert empty BLOB into cd_structure.
        if (cdStructColType == Types.CLOB) {
            // CLOB and BLOB columns are emptied here and refilled after the UPDATE, so they
            // consume no parameter.
            sbuf.append(" cd_structure = empty_clob(), ");
        } else if (cdStructColType == Types.BLOB) {
            sbuf.append(" cd_structure = empty_blob(), ");
        } else {
            sbuf.append(" cd_structure = ?, ");
        }
        
        sbuf.append("cd_formula = ?, cd_molweight = ?, ");
        sbuf.append("cd_hash = ?, ");
        sbuf.append("cd_flags = ?");
        
        // Add placeholders for fps.
        int fpCount = responseData.fps.length;
        
        for (int i = 0; i < fpCount; i++) {
            sbuf.append(", cd_fp" + (i + 1) + " = ?");
        }
        
        // Add placeholders for compatible columns.
        addPlaceHoldersToSetList(responseData.ctColNamesAndValues, sbuf);
        
        // WHERE clause.
        sbuf.append(" WHERE cd_id = ?");
        
        PreparedStatement ps = null;
        
        ps = DbContext.getSession().prepareStatement(sbuf.toString());
        
        try {
            int paramIdx = 1;
            
            // -------------------------------
            // Add SMILES
            // -------------------------------
            if (smilesOrSmartsPlaceHolder.equals("?")) {
                if (isQueryIndex(idxDescriptor)) {
                    ps.setBytes(paramIdx, getBytes(responseData.smilesOrSmarts));
                } else {
                    ps.setString(paramIdx, responseData.smilesOrSmarts);
                }
                ++paramIdx;
            }
            
            // --------------------------------
            // Add cd_structure
            // --------------------------------
            String comprStructure = responseData.structure;
            // A structure returned by the server replaces the input, and an absent one falls back
            // to the empty-structure constant. So cd_structure never receives null from this
            // method.
            if (comprStructure != null) {
                newStr = comprStructure;
            }
            if (newStr == null) {
                newStr = new String(JFunctions.EMPTY_STRUCTURE_AS_BYTES, "ASCII");
            }
            
            byte[] newStructBytes = newStr.getBytes("ASCII");
            // The binding must match the SET literal chosen above. Only CHAR, VARCHAR and the
            // default case consume a parameter; the default case streams anything above 2000
            // bytes.
            switch (cdStructColType) {
                case Types.CHAR:
                case Types.VARCHAR:
                    ps.setString(paramIdx++, newStr);
                    break;
                case Types.CLOB:
                    // 'newStr' is not bound here because it is stored as a
                    // LOB onto the cd_structure column after the UPDATE.
                    break;
                case Types.BLOB:
                    // 'newStr' is not bound here because it is stored as a
                    // LOB onto the cd_structure column after the UPDATE.
                    break;
                default:
                    // Structures longer than 2000 bytes are bound
                    // as a stream.
                    if (newStructBytes.length > 2000) {
                        ByteArrayInputStream bais = new ByteArrayInputStream(
                                newStructBytes);
                        ps.setBinaryStream(paramIdx++, bais, newStructBytes.length);
                    } else {
                        ps.setBytes(paramIdx++, newStructBytes);
                    }
            }
            
            // --------------------------------
            // Add formula
            // --------------------------------
            ps.setString(paramIdx, responseData.formula);
            ++paramIdx;
            
            // --------------------------------
            // Add mass
            // --------------------------------
            if (responseData.mass  == null) {
                ps.setNull(paramIdx, Types.FLOAT);
            } else {
                ps.setFloat(paramIdx, responseData.mass.floatValue());
            }
            ++paramIdx;
            
            // --------------------------------
            // Add hash
            // --------------------------------
            ps.setInt(paramIdx, responseData.hashCode);
            ++paramIdx;
            
            // --------------------------------
            // Add flags
            // --------------------------------
            flags = responseData.flags;
            ps.setString(paramIdx, flags);
            ++paramIdx;
            
            // --------------------------------
            // Add FPs
            // --------------------------------
            for (int ix = 0; ix < responseData.fps.length; ix++) {
                ps.setInt(paramIdx++, responseData.fps[ix]);
            }
            
            // --------------------------------
            // Add compatible columns
            // --------------------------------
            paramIdx = setValuesOnPstmt(idxDescriptor,
                    responseData.ctColNamesAndValues, ps, paramIdx);
            
            
            // Set value on WHERE cd_id = ?
            ps.setInt(paramIdx++, id);
            
            ps.executeUpdate();
            
            // If writing the LOB fails, 1 is returned after the row UPDATE has already run, and no
            // update-log entry is written.
            switch (cdStructColType) {
                case Types.BLOB:
                    // The structure is stored in a LOB onto the
                    // cd_structure column.
                    if (!JCFunctionsBlob.update(idxDescriptor.idxTableQName,
                            "cd_structure", newStructBytes, id)) {
                        // Return 1 if update of cd_structure column failed.
                        return 1;
                    }
                    break;
                case Types.CLOB:
                    // The structure is stored in a LOB onto the
                    // cd_structure column.
                    if (!JCFunctionsClob.update(idxDescriptor.idxTableQName,
                            "cd_structure", newStr, id)) {
                        // Return 1 if update of cd_structure column failed.
                        return 1;
                    }
                    break;
                default:
                    // Do nothing.
            }
            
            // Insert into BLOB column if needed.
            if (!smilesOrSmartsPlaceHolder.equals("?")) {
                JCFunctionsBlob.insert(idxDescriptor.idxTableQName, "cd_smarts",
                        responseData.smilesOrSmarts.getBytes("US-ASCII"), id);
            }
        } catch (Exception e) {
            JFunctions.trace("Statement " + sbuf + " failed: newStr=" + newStr
                    + ", tblName=" + idxDescriptor.idxTableQName + ", id="
                    + id + ", JCPName=" + idxDescriptor.jcptName);
            
            if (e instanceof SQLException) {
                // Invalidate the cached statement so that it is prepared
                // again next time.
                DbContext.getSession().invalidate(sbuf.toString());
            }
            
            throw e;
        } finally {
            DbContext.getSession().releaseStatement(ps);
        }
        
        // Reached only when everything succeeded; 0 is then returned.
        storeUpdate(idxDescriptor, 0, id);
        
        return 0;
    }
    
    
    
    /**
     * Delete the record referenced by the RID from the internal index table
     * of the given compound collection.
     *
     * @param idxSchema the schema where the index is
     * @param idxName the name of the index
     * @param idxPartition the name of the partition of the index
     * @param tblSchema the schema where the compound collection is
     * @param tblName the name of the compound collection
     * @param rid the rowid of the record
     */
    public static void deleteMolFromIndexTable(String idxSchema, String idxName,
            String idxPartition, String tblSchema, String tblName, String rid)
            throws Exception {
        
        // The descriptor is looked up from the index alone; the table arguments are not used for
        // it.
        JCartIndexDescriptor idxDescriptor =
                JCartIndexDescriptor.get(idxSchema, idxName, idxPartition);
        
        if (idxDescriptor.isJChemTable) {
            // Do not allow deleting records from JChem tables.
            return;
        }
        
        // Get the cd_id for tracking.
        int cdId = -1;
        PreparedStatement ps = null;
        
        ResultSet rset = null;
        ps = DbContext.getSession().prepareStatementNoCache("SELECT cd_id FROM "
                + idxDescriptor.idxTableQName + " WHERE rid = ?");
        try {
            ps.setString(1, rid);
            rset = ps.executeQuery();
            // Without an index row for this rid, nothing is deleted and nothing is logged.
            if (rset.next()) {
                cdId = rset.getInt(1);
            } else {
                return;
            }
        } finally {
            DbContext.close(rset, ps);
        }
        
        // Compose and execute the DELETE statement.
        ps = DbContext.getSession().prepareStatementNoCache("DELETE FROM "
                + idxDescriptor.idxTableQName + " WHERE rid = ?");
        try {
            ps.setString(1, rid);
            ps.execute();
        } finally {
            try {
                DbContext.getSession().releaseStatement(ps);
            } catch (Exception e) {
                // Nothing to do here.
            }
        }
        
        // Store the cd_id of the deleted record in the update log table.
        trackUpdate(idxDescriptor, "Delete:" + cdId);
    }
    
    /**
     * Deletes records from the compound collection given by
     * <code>tblName</code> using a WHERE condition indicated
     * in the <code>condition</code> parameter.
     * @return 0 in all cases. Note: You have to have table's TableEditor
     *         role for deleting records from the compound collection or query
     *         index.
     */
    
    public static int deleteMol(String tblName, String condition,
            String jcptName) throws Exception{
        
        JCartIndexDescriptor idxDescriptor =
                JCartIndexDescriptor.get(tblName, jcptName);
        
        // Check if table version is OK. An exception is thrown if the
        // version is different.
        JFunctions.checkTableVersion(idxDescriptor.jcptName,
                idxDescriptor.idxTableQName.toUpperCase());
        
        // The condition is appended as is, so it must carry its own WHERE. An empty condition
        // deletes every row of the index table.
        StringBuffer sbuf = new StringBuffer(
                "DELETE " + idxDescriptor.idxTableQName +
                " " + condition);
        
        PreparedStatement ps = null;
        ps = DbContext.getSession().prepareStatement(sbuf.toString());
        
        try {
            ps.execute();
        } catch(SQLException sqlE) {
            DbContext.getSession().invalidate(sbuf.toString());
            throw sqlE;
        } finally {
            DbContext.getSession().releaseStatement(ps);
        }
        
        // Store update in the update log table.
        trackUpdate(idxDescriptor, "Deletes");
        
        // Failures surface as exceptions, so the result is always 0.
        return 0;
    }
    
    
    
    /*----------------------------------------
     *  U$ - table related functions
     *----------------------------------------
     */
    static void storeUpdate(JCartIndexDescriptor idxDescriptor, int mode,
            int cdId) throws Exception {
        
        // mode 1: multiple inserts, mode 2: single insert, mode 0: update.
        StringBuffer updateText = new StringBuffer();
        
        // Modes: 1 gives "Inserts", 2 gives "Insert:<cdId>", 0 gives "Update:<cdId>". Any other
        // mode logs an empty text.
        if (mode == 1)
            updateText.append("Inserts");
        else
        if (mode == 2)
            updateText.append("Insert:").append(cdId);
        else if (mode == 0)
            updateText.append("Update:").append(cdId);
        
        trackUpdate(idxDescriptor, updateText.toString());

    }
    
    
    private static void trackUpdate(JCartIndexDescriptor idxDescriptor,
            String updateText) throws Exception {
        
        long updateID = -1;
        String idxTableQName = idxDescriptor.idxTableQName;
        // Determine update ID from sequence.
        StringBuffer buffer = new StringBuffer("SELECT ");
        // Each log entry takes its ID from the update log sequence belonging to this index table.
        buffer.append(Indexing.getUpdateLogSeqName(idxTableQName))
        .append(".NEXTVAL FROM DUAL");

        String sql = buffer.toString();
        ResultSet rs = null;
        
        PreparedStatement ps = DbContext.getSession().prepareStatement(sql);
        try {
            rs = ps.executeQuery();
            rs.next();
            updateID = rs.getLong(1);
        } catch (SQLException sqlE) {
            JFunctions.trace("Failed SQL: " + sql);
            
            // A failing statement is dropped from the cache so that the next call prepares it
            // again.
            DbContext.getSession().invalidate(sql);
            throw sqlE;
        } finally {
            DbContext.close(rs, ps);
        }
        
        ps = null;
        // The VALUES list is positional, so the log table's columns must be the ID followed by the
        // text.
        sql = "INSERT INTO "
            + Indexing.getUpdateLogTableName(idxTableQName)
            + " VALUES(?, ?)";

        ps = DbContext.getSession().prepareStatement(sql);
        try {
            ps.setLong(1, updateID);
            ps.setString(2, updateText);
            ps.execute();
        } catch (SQLException sqlE) {
            DbContext.getSession().invalidate(sql);
            throw sqlE;
        } finally {
            DbContext.closeStatement(ps);
        }
    }
    
    
    /**
     * Check if smiles fits in cd_smiles column. If not return null, if yes
     * return it untouched.
     */
    private static String checkSmiles(String smiles, String qTableName)
    throws Exception {
        // Against a 1000-character cd_smiles column, a 1200-character SMILES becomes null and a
        // 900-character one is returned unchanged. The column length is queried on every call.
        if (smiles != null &&
                (smiles.length() > getSmilesColLength(qTableName))) {
            return null;
        } else {
            return smiles;
        }
    }
    
    
    
    private static Dml getDml() throws Exception
    {
        // The server is looked up under "DmlServer" only while the field is null, and reused
        // afterwards.
        if (dmlServer == null)
        {
            dmlServer = (Dml)RmiDirectory.getServer("DmlServer");
        }
        
        return dmlServer;
    }
}

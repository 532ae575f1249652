/*
 * Reads and writes key/value metadata rows in Oracle property tables, and looks up index facts in
 * the data dictionary views all_indexes and all_ind_columns. Per-index properties live in a
 * property table whose name is registered in the per-schema master table JC_IDX_PROPERTY. Their
 * keys are built as an optional "idx" plus "table." plus the upper-cased index or table name, a
 * dot and the property name. A value is stored either in prop_value when short, or as ASCII bytes
 * in prop_value_ext; every reader tries prop_value first and falls back to the byte column.
 * Writers check for an existing row and then update or insert, and the master-table path creates
 * that table on demand and widens its name column once per process through a static flag.
 */
package beldetia.jchem.cartridge;

import beldetia.jchem.cartridge.dbsession.DbContext;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.tunnel.IndexingInfo;
import beldetia.jchem.cartridge.util.JCartLogger;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * This class deals with accessing different types of metadata. e.g. user set
 * jchem properties, index information ect.
 * 
 */
public class JcMetaDataFunctions {

    private static final JCartLogger logger = JCartLogger.getLogger(JcMetaDataFunctions.class);
	/**
	 * Column names shared by every property table this class reads or writes: the key, the short
	 * text value and the byte-valued overflow for long values. The insert methods use positional
	 * VALUES(?, ?, ?), so they depend on the columns being in exactly this order.
	 */
	public static final String NAME_COLUMN = "prop_name";
    public static final String VALUE_COLUMN = "prop_value";
    public static final String VALUE_COLUMN_EXT = "prop_value_ext";

    /**
     * Values stored under the tableType property; getTableType returns TABLE_TYPE_ANY_STRUCTURE
     * (2) when that property is absent.
     */
    public static final int TABLE_TYPE_ANY_STRUCTURE = 2;
    public static final int TABLE_TYPE_REACTIONS = 1;
    public static final int TABLE_TYPE_QUERY_STRUCTURES = 4;

    /**
     * Builds a bit set from three boolean index properties, each read with isJChemTable false, so
     * the keys carry the "idx" prefix. A property counts as set only when its stored text equals
     * "true" ignoring case.
     */
    public static int getDuplicateFiltering(JCartIndexDescriptor idxDescriptor) throws Exception {
        int duplicateFilteringFlags = IndexingInfo.DUPLICATE_FILTERING_NONE;
        boolean duplicateFiltering = getJChemPropertyForIndex(idxDescriptor.jcptName, idxDescriptor.idxTableQName, false,
                                                                         "duplicateFiltering").equalsIgnoreCase("true");
        if (duplicateFiltering) {
            duplicateFilteringFlags |= IndexingInfo.DUPLICATE_FILTERING_ON;
        }
        boolean tautomerDuplicateFiltering = getJChemPropertyForIndex(idxDescriptor.jcptName, idxDescriptor.idxTableQName, false,
                                                                                 "tautomerDuplicateFiltering").
                                             equalsIgnoreCase("true");
        // The tautomer and exclusive bits are only added on top of plain duplicate filtering. For
        // example, duplicateFiltering=true, tautomerDuplicateFiltering=true and
        // exclusiveDuplicateFiltering=false give NONE | ON | TAUTOMER. With
        // duplicateFiltering=false the result stays DUPLICATE_FILTERING_NONE whatever the other
        // two say.
        if (duplicateFiltering && tautomerDuplicateFiltering) {
            duplicateFilteringFlags |= IndexingInfo.DUPLICATE_FILTERING_TAUTOMER;
        }
        boolean exclusiveDuplicateFiltering = getJChemPropertyForIndex(idxDescriptor.jcptName, idxDescriptor.idxTableQName, false,
                                                                                  "exclusiveDuplicateFiltering").
                                              equalsIgnoreCase("true");
        if (duplicateFiltering && exclusiveDuplicateFiltering) {
            duplicateFilteringFlags |= IndexingInfo.DUPLICATE_FILTERING_EXCLUSIVE;
        }
        return duplicateFilteringFlags;
    }
    /**
     * Plain concatenation, for example "MOLS" and "logp" give "MOLS_MD_logp"; no quoting or case
     * change is applied.
     */
    public static String getMDTableName(String strucTableName, String descriptorName) {
        return strucTableName + "_MD_" + descriptorName;
    }

    /**
     * Lists the descriptor names registered for an index by matching keys of the form
     * <prefix>table.<name>.MD.<descriptor>.Type. It returns the <descriptor> part of each match,
     * in whatever order the database returns the rows.
     */
    public static ArrayList getMolDescNames(String idxTableQName,
                                            boolean isJChemTable, String jcptName) throws Exception {
        String idxPrefix = "idx";
        if (isJChemTable) {
            idxPrefix = "";
        }
        // The prefix is "idxtable." for jc_idxtype tables and "table." for JChem tables. Unlike
        // getJChemPropertyForIndex, idxTableQName is used here as given and is not upper-cased.
        String propsPrefix = idxPrefix + "table." + idxTableQName + ".MD.";
        String postFix = ".Type";
        String sql = "SELECT " + NAME_COLUMN + " FROM " +
                     jcptName + " WHERE " + NAME_COLUMN + " LIKE ?";

        ArrayList mdNames = new ArrayList();
        ResultSet rs = null;
        PreparedStatement pstmt = DbContext.prepareStatement(sql);
        try {
            // The % wildcard sits between the prefix and ".Type", so any descriptor name matches.
            // With prefix "idxtable.S.T.MD.", a row "idxtable.S.T.MD.logp.Type" yields "logp".
            pstmt.setString(1, propsPrefix + "%" + postFix);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                String nameColumn = rs.getString(1);
                // Strips the known prefix and suffix by length, which works because the LIKE
                // pattern guarantees every returned key starts with propsPrefix and ends with
                // ".Type".
                String name = nameColumn.substring(propsPrefix.length(),
                        nameColumn.length() - postFix.length());
                mdNames.add(name);
            }
        }finally {
            DbContext.close(rs, pstmt);
        }
        return mdNames;
    }

    /**
     * Returns the descriptor's "Settings" property, or null when no such row exists.
     */
    public static String getMolDescsConf(String idxTableQName,
                                         boolean isJChemTable, String jcptName, String molDescName) throws
            Exception {
        return getMolDescProp(idxTableQName,isJChemTable,jcptName,molDescName,"Settings");
    }

    /**
     * Reads the property CONF.<molDescScreenConfName> under the descriptor, for example
     * CONF.default for a screening configuration named "default".
     */
    public static String getMolDescScreenConf(String idxTableQName,
                                         boolean isJChemTable, String jcptName, String molDescName,
                                         String molDescScreenConfName) throws Exception {
        return getMolDescProp(idxTableQName,isJChemTable,jcptName,molDescName,"CONF."+molDescScreenConfName);
    }


    private static String getMolDescProp(String idxTblQName, boolean isJChemTable, String jcptName, String 
            molDescName, String prop) throws Exception {
        // The key here lacks the "idx" and table prefix; getJChemPropertyForIndex adds them itself
        // (the "idx" part only when isJChemTable is false), so they must not be added twice.
        String propsPrefix = "MD.";
        // For molDescName "logp" and prop "Settings" the key is "MD.logp.Settings". For a
        // jc_idxtype table S.T it is finally looked up as "idxtable.S.T.MD.logp.Settings".
        String key = propsPrefix + molDescName + "." + prop;
        return getJChemPropertyForIndex(jcptName, idxTblQName, isJChemTable, key);
    }

    /**
     * Joins the owner and table name from getBaseTableSchemaAndName with a dot; that call's errors
     * propagate unchanged.
     */
    public static String getBaseTableQName(String idxSchema, String idxName) throws Exception{
        String[] bt = getBaseTableSchemaAndName(idxSchema, idxName);
        return bt[0]+"."+bt[1];
    }

    /**
     * Resolves the table an index is built on from all_indexes. Exactly one row is required: no
     * row throws "Index not found", and a second row throws "Found too many index".
     */
    public static String[] getBaseTableSchemaAndName(String idxSchema,
            String idxName) throws Exception{
        String tblSchema = null;
        String tblName = null;
        // Owner and name are bound as given; the data dictionary stores unquoted names in upper
        // case, so callers must pass matching case.
        PreparedStatement pstmt = DbContext.prepareStatement("SELECT table_owner, table_name FROM all_indexes WHERE owner = ? and index_name = ?");
        try{
            pstmt.setString(1,idxSchema);
            pstmt.setString(2,idxName);
            ResultSet rs = pstmt.executeQuery();

            if (!rs.next()) {
                throw new Exception("Index not found: " + idxSchema + "." + idxName);
            }
            tblSchema = rs.getString("table_owner");
            tblName = rs.getString("table_name");
            // The second next() call is there only to detect a duplicate row; the values read
            // before it are returned when no further row exists.
            if (rs.next()) {
                throw new Exception("Found too many index: " + idxSchema + "." + idxName);
            }
        }finally{
            DbContext.closeStatement(pstmt);
        }
        return new String[]{tblSchema,tblName};
    }

    /**
     * Returns the single column of the index from all_ind_columns. An index over several columns
     * produces more than one row and therefore throws, just like a missing index.
     */
    public static String getIndexedColName(String idxSchema, String idxName) throws Exception{
        PreparedStatement pstmt = DbContext.prepareStatement("SELECT column_name FROM all_ind_columns WHERE index_owner = ? and index_name = ?");
        try{
            pstmt.setString(1,idxSchema);
            pstmt.setString(2,idxName);
            ResultSet rs = pstmt.executeQuery();

            if (!rs.next()) {
                throw new Exception("Index not found: " + idxSchema + "." + idxName);
            }
            String colName = rs.getString("column_name");
            if (rs.next()) {
                throw new Exception("Found too many index: " + idxSchema + "." + idxName);
            }
            return colName;
        }finally{
            DbContext.closeStatement(pstmt);
        }
    }

    /**
     * Looks up a property by its exact key, without any "idx" or "table." prefix. It returns only
     * prop_value, so values kept in prop_value_ext come back as null. Any exception, including a
     * missing table, is swallowed and also yields null.
     */
    static String getGlobalJchemProperty(String jc_name, String propName) throws Exception{

        PreparedStatement ps = null;
        ResultSet rset = null;
        String stmt = "SELECT " + VALUE_COLUMN + " FROM " + jc_name +
                      " WHERE " + NAME_COLUMN + " = " + "?";
        ps = DbContext.prepareStatement(stmt);
        try{
            ps.setString(1, propName);
            rset = ps.executeQuery();
            if (rset.next()) {
                String propValue = rset.getString(1);
                return propValue;
            }
            else {
                return null;
            }
        }catch(Exception ex){
            return null;
        }finally {
            DbContext.close(rset, ps);
        }
    }
    /**
     * Set once checkMasterTableStructure has run successfully. It is static and not tied to a
     * schema, so after the first check the structure of other schemas' master tables is not
     * checked again in this process.
     */
    private static boolean masterTableStructureChecked = false;

    /*
     * Checks that the master metadata table (jc_idx_property), if it exists,
     * has the column count expected by this version.
     */
    public static void checkMasterTable() throws Exception {
        PreparedStatement ps;
        String stmt = "SELECT count(*) FROM user_tab_columns WHERE table_name = ?";
        ResultSet rset = null;

        ps = DbContext.getSession().prepareStatement(stmt);
        int count = -1;
        try{
            ps.setString(1, MASTER_METADATATABLE);
            rset = ps.executeQuery();
            // count(*) always returns exactly one row, so the result of next() needs no check.
            rset.next();
            count = rset.getInt(1);
        }finally {
            DbContext.close(rset, ps);
        }
        if (count != 3
                && count != 0) {
			String errMsg = "The structure of the master metadata table 'JC_IDX_PROPERTY' is incompatible with this version of JChem Cartridge. Please, drop all your jc_idxtype indexes (if you have not done so yet) and drop the table 'JC_IDX_PROPERTY'";
			throw new Exception(errMsg);
        }
    }
    public static final String JCPROPTABLE_PREFIX_IDX = "idx";
    public static final String MASTER_METADATATABLE = "JC_IDX_PROPERTY";
    /**
     * Finds the name of an index's property table by reading the key "<IDXQNAME>.JChemProperties"
     * from the master table of idxSchema. Returns null when no such row exists.
     */
    public static String getPropertyTableName(String idxSchema, String idxName,
                                              String idxPartition) throws Exception {
        String idxQName = JFunctions.getIdxQName(idxSchema, idxName, idxPartition);
        PreparedStatement ps = null;
        ResultSet rset = null;
        StringBuffer buffer = new StringBuffer("SELECT ");
        buffer.append(JcMetaDataFunctions.VALUE_COLUMN).append(" FROM ");
        buffer.append(getMasterIdxTableName(idxSchema)).append(" WHERE ").append(JcMetaDataFunctions.NAME_COLUMN).append("= ?");
        String sql = buffer.toString();
        String bind1 = null;
        ps = DbContext.getSession().prepareStatement(sql);
        try{
        // The qualified index name is upper-cased before the suffix is appended; the
        // ".JChemProperties" suffix itself keeps its mixed case.
        buffer=  new StringBuffer(idxQName.toUpperCase());
        buffer.append(".JChemProperties");
        bind1 = buffer.toString();
        ps.setString(1, bind1);
        rset = ps.executeQuery();
        String propTableName = null;
        // If several rows matched, the value of the last row read is kept.
        while (rset.next()) {
            propTableName = rset.getString(1);
        }
        
        // An unqualified name that cannot be found as given is resolved by trying the index schema
        // first and then the base table's schema. If neither exists, an error is logged and the
        // bare name is still returned. Names that already contain a dot, or a null idxSchema, skip
        // this resolution.
        if(propTableName != null && propTableName.indexOf('.')==-1 && !JFunctions.tableExists(propTableName) &&
		idxSchema != null)
		{
			String ptName1 = idxSchema +"." + propTableName;
			if(JFunctions.tableExists(ptName1))
			{
				propTableName = ptName1;
			}else
			{
				// Only reached when the index-schema candidate does not exist, so the extra
				// dictionary lookup in getBaseTableSchemaAndName is avoided in the common case.
				String ptName2 = getBaseTableSchemaAndName(idxSchema, idxName)[0]+"." + propTableName;
				if(JFunctions.tableExists(ptName2))
				{
					propTableName = ptName2;
				}else
				{
					logger.error(  
					"Potential internal error: " +
					propTableName + " is registered as JChemProperties table for " +
					idxSchema + "."+idxName+"." + idxPartition + ", " + 
					"but neither it nor "+ ptName1 + " nor " + ptName2 + " exists");
				}
			}
		}
		if(logger.isDebugEnabled())
		{
			logger.debug("Returning " + propTableName + " for " + 
					idxSchema + "."+idxName);
		}
        return propTableName;
        }catch(SQLException sqlE){
            JFunctions.trace("Statement '" + sql +
                             "' with bind1=" + bind1);
            throw sqlE;
        }finally {
            DbContext.close(rset, ps);
            ps = null;
        }
    }
    /**
     * A stored value that is not an integer makes Integer.parseInt throw NumberFormatException,
     * which propagates to the caller.
     */
    public static int getTableType(String jcptName, String idxTblQName, boolean isJChemTable) throws Exception {
        int dfltTableType = JcMetaDataFunctions.TABLE_TYPE_ANY_STRUCTURE;
        
        String value = getJChemPropertyForIndex(jcptName,idxTblQName,isJChemTable,"tableType");
        if (value == null){
            return dfltTableType;
        }
        return Integer.parseInt(value);
    }
    /**
     * Shorthand for the five-argument form with forUpdate false, so no row lock is taken.
     */
    public static String getJChemPropertyForIndex(String jcptName, String idxTblQName,
            boolean isJChemTable, String propertyName) throws Exception {
        return getJChemPropertyForIndex(jcptName, idxTblQName, isJChemTable, propertyName,false);
    }
    /**
     * Reads one index property in up to two queries. The first query returns prop_value trimmed
     * when it is non-null. Otherwise a second query fetches prop_value_ext and decodes it as
     * ASCII. Returns null when the key has no row or when both columns are null.
     */
    public static String getJChemPropertyForIndex(String jcptName, String idxTblQName,
                                                  boolean isJChemTable, String
                                                  propertyName,boolean forUpdate) throws Exception {
        ResultSet rset = null;
        // Upper-casing here means callers may pass the name in any case; keys are always written
        // with the name upper-cased.
        idxTblQName = idxTblQName.toUpperCase();
        String jcidxPrefix = "";
        if (!isJChemTable) { //Role: it is a jc_idxtype table
            jcidxPrefix = JCPROPTABLE_PREFIX_IDX;
        }
        StringBuffer buffer = new StringBuffer("SELECT ");
        buffer.append(JcMetaDataFunctions.VALUE_COLUMN).append(" FROM ");
        buffer.append(jcptName).append(" WHERE ").append(JcMetaDataFunctions.NAME_COLUMN).append(" = ?");
        // FOR UPDATE locks the matched row until the transaction ends. It is applied only to this
        // first query, not to the prop_value_ext lookup.
        if(forUpdate){
            buffer.append(" FOR UPDATE");
        }
        String sql = buffer.toString();
        PreparedStatement ps = DbContext.getSession().prepareStatement(sql);
        buffer = new StringBuffer(jcidxPrefix);
        // For isJChemTable false, "scott.mytab" and "tableType" the bound key is
        // "idxtable.SCOTT.MYTAB.tableType"; for a JChem table it is "table.SCOTT.MYTAB.tableType".
        buffer.append("table.").append(idxTblQName).append(".").append(propertyName);
        if(logger.isDebugEnabled()) {
            logger.debug("Executing: \"" + sql + "\" with ?1=" + buffer.toString());
        }
        ps.setString(1, buffer.toString());
        try {
            rset = ps.executeQuery(); 
            if (!rset.next()) {
                return null;
            }
            String propValue = rset.getString(VALUE_COLUMN);
    
            //propValue is null if value is stored in prop_value_ext
            if (propValue != null) {
                return propValue.trim();
            }
            buffer = new StringBuffer ("SELECT ");
            buffer.append(JcMetaDataFunctions.VALUE_COLUMN_EXT).append(" FROM ");
            buffer.append(jcptName).append(" WHERE ").append(JcMetaDataFunctions.NAME_COLUMN).append(" = ?").append(" ");
        
            sql = buffer.toString();
        
            // The first statement is handed back to the session before a new one is prepared,
            // because the ps variable is reused and only the last statement is closed in finally.
            DbContext.getSession().releaseStatement(ps);
            ps = DbContext.getSession().prepareStatement(sql);
          
            buffer = new StringBuffer(jcidxPrefix);
            buffer.append("table.").append(idxTblQName).append(".").append(propertyName);
            ps.setString(1, buffer.toString());
            // The first result set is closed explicitly here for the same reason: finally only
            // closes the second one.
            rset.close();
            rset = null;
            rset = ps.executeQuery(); 
            // The row was already found by the first query, so the result of next() is not
            // checked.
            rset.next();
            byte[] data = (byte[])rset.getObject(VALUE_COLUMN_EXT);
            if (data == null) {
                return null;
            } else {
               
                // Long values are decoded as ASCII and returned untrimmed, unlike short values
                // from prop_value.
                return new String(data, "ASCII");
            }
        }catch(SQLException sqlE){
            // Passes the failing SQL text to the session's invalidate before logging and
            // rethrowing.
            DbContext.getSession().invalidate(sql);
            if(logger.isErrorEnabled()) {
                logger.error("JFunctions.getJChemPropertyForIndex: failing statment: " + sql +
				  " bind#1: '" +buffer.toString());
            }
            throw sqlE;
        }finally {
            DbContext.close(rset, ps);
        }
    }

    /**
     * Uses the same key scheme as getJChemPropertyForIndex. It returns true for any existing row,
     * even one whose value columns are both null.
     */
    public static boolean jChemPropertyForIndexExists(String jcptName, String idxTblQName,
                                                     boolean isJChemTable, String
                                                     propertyName) throws Exception {
        ResultSet rset = null;
        idxTblQName = idxTblQName.toUpperCase();
        String jcidxPrefix = "";
        if (!isJChemTable) {
            jcidxPrefix = JCPROPTABLE_PREFIX_IDX;
        }
        StringBuffer buffer = new StringBuffer("SELECT ");
        buffer.append(JcMetaDataFunctions.VALUE_COLUMN).append(" FROM ");
        buffer.append(jcptName).append(" WHERE ").append(JcMetaDataFunctions.NAME_COLUMN).append(" = ?");
        String sql = buffer.toString();
        PreparedStatement ps = DbContext.getSession().prepareStatement(sql);
        buffer = new StringBuffer(jcidxPrefix);
        buffer.append("table.").append(idxTblQName).append(".").append(propertyName);
        ps.setString(1, buffer.toString());
        try{
            rset = ps.executeQuery();
            if (!rset.next()) {
                    return false;
            }
            return true;
        }catch(SQLException sqlE){
            JFunctions.trace("JFunctions.getJChemPropertyForIndex: failing statment: " + sql);
            throw sqlE;
        }finally{
            DbContext.close(rset, ps);
        }
    }

    /**
     * Chooses between update and insert by first checking whether the key exists. There is no
     * fallback when an insert hits an existing key, unlike setProperty.
     */
    public static void setJChemPropertyForIndex(String jcptName, String idxTblQName,
                                                boolean isJChemTable, String propertyName,
                                                String propertyValue) throws Exception {
        idxTblQName = idxTblQName.toUpperCase();
        // Same prefix rule as getJChemPropertyForIndex: "idx" for jc_idxtype tables and empty for
        // JChem tables. The prefix is passed on so both write paths build identical keys.
        String jcidxPrefix = "idx";
        if (isJChemTable) {
            jcidxPrefix = "";
        }

        boolean propertyExists = jChemPropertyForIndexExists(jcptName,idxTblQName,isJChemTable,propertyName);

        if (!propertyExists) {
            insertJChemProperty(jcptName,idxTblQName,propertyName,propertyValue,jcidxPrefix);
        } else {
            updateJChemProperty(jcptName,idxTblQName,propertyName,propertyValue,jcidxPrefix);
        }
    }

    /**
     * Values longer than 200 characters go to prop_value_ext as ASCII bytes and leave prop_value
     * null. Both columns are always written, so a value that changes size class clears the column
     * it no longer uses.
     */
    private static void updateJChemProperty(String jcptName, String idxTblQName,
                                            String propertyName, String propertyValue,
                                            String jcidxPrefix) throws Exception {
        boolean extended = false;
        if (propertyValue.length() > 200) {
            extended = true;
        }
        StringBuffer buffer = new StringBuffer("UPDATE ");
        buffer.append(jcptName).append(" SET ").append(VALUE_COLUMN).append(" = ?, ");
        buffer.append(VALUE_COLUMN_EXT).append(" = ? WHERE ").append(NAME_COLUMN).append(" = ? ");
        String sql = buffer.toString();
        PreparedStatement ps = null;
        ps = DbContext.getSession().prepareStatement(sql);
        buffer = new StringBuffer(jcidxPrefix).append("table.").append(idxTblQName.toUpperCase()).append(".").append(
                propertyName);
        String pName = buffer.toString();

        try{
            if (!extended) {
                ps.setString(1, propertyValue);
                ps.setBytes(2, null);
            } else {
                ps.setString(1, null);
                byte[] bytes = propertyValue.getBytes("ASCII");
            	// Byte arrays over 2000 bytes are bound as a stream and smaller ones directly. For
            	// example, a 150-character value stays in prop_value, a 500-character value is
            	// bound with setBytes, and a 3000-character value is streamed.
            	if(bytes.length > 2000)
            	{
            		ByteArrayInputStream bais = new ByteArrayInputStream(bytes );
            		ps.setBinaryStream(2,bais, bytes.length );
            	}
            	else
            	{
            		ps. setBytes(2, bytes); 
            	}
            }
            // The key is built with the same prefix, "table." and upper-cased name layout that the
            // readers use.
            ps.setString(3, pName);
            ps.execute();
        }finally{
            DbContext.closeStatement(ps);
        }
    }

    /**
     * Inserts a new key row. A null jcidxPrefix drops the whole "table.<NAME>." part, so the
     * property name is stored verbatim. Long values are always bound as a stream, whatever their
     * size.
     */
    private static void insertJChemProperty(String jcptName, String qualifTblName,
                                            String propertyName, String propertyValue,
                                            String jcidxPrefix) throws Exception {
        boolean extended = false;
        if (propertyValue.length() > 200) {
            extended = true;
        }
        PreparedStatement ps = null;
        ps = DbContext.getSession().prepareStatement("INSERT INTO " + jcptName + " VALUES(?, ?, ?)");
        String fullPrefix = "";
        if (jcidxPrefix != null) {
            fullPrefix = jcidxPrefix + "table." + qualifTblName.toUpperCase() + ".";
        }
        try{
        ps.setString(1, fullPrefix + propertyName);
        
        if (!extended) {
            ps.setString(2, propertyValue);
            ps.setBytes(3, null);
        } else {
            ps.setString(2, null);
            byte[] bytes = propertyValue.getBytes("ASCII");
    		ByteArrayInputStream bais = new ByteArrayInputStream(bytes );
    		ps.setBinaryStream(3,bais, bytes.length );
        }
        ps.execute();
        }finally{
            DbContext.closeStatement(ps);
        }
    }

    /**
     * Only the text "TRUE" in any case gives true; any other stored text gives false. A missing
     * key, or a row whose value columns are both null, gives defaultValue.
     */
    public static boolean getJChemPropertyAsBoolean(String jcpName, String idxTblQName,
                                                    boolean isJChemTable, String propertyName,
                                                    boolean defaultValue) throws Exception {
        String strValue = getJChemPropertyForIndex(jcpName,idxTblQName,isJChemTable,propertyName);
        if (strValue == null) {
            return defaultValue;
        } else {
            return strValue.equalsIgnoreCase("TRUE");
        }
    }

    /**
     * Generic form of getJChemPropertyForIndex for a key matched verbatim. It uses the same
     * two-step read: prop_value trimmed if present, otherwise prop_value_ext decoded as ASCII.
     * Returns null when the key has no row.
     */
    public static String getProperty(String tblName, String propertyName) throws Exception{
        ResultSet rset = null;
        StringBuffer buffer = new StringBuffer("SELECT ");
        buffer.append(VALUE_COLUMN).append(" FROM ").append(tblName);
        buffer.append(" WHERE ").append(NAME_COLUMN).append(" = ?");
        
        String sql = buffer.toString();
        PreparedStatement ps = DbContext.getSession().prepareStatement(sql);
        ps.setString(1, propertyName);
        try{
            if (logger.isDebugEnabled()) {
                logger.debug("Executing: " + sql);
            }
            rset = ps.executeQuery(); 
            if (!rset.next()) {
                return null;
            }
            String propValue = rset.getString(VALUE_COLUMN);

            //propValue is null if value is stored in prop_value_ext
            if (propValue != null) {
                return propValue.trim();
            }
            // The first statement is released before ps is reassigned, because finally closes only
            // the statement held at that point.
            DbContext.getSession().releaseStatement(ps);
            buffer = new StringBuffer("SELECT ");
            buffer.append(JcMetaDataFunctions.VALUE_COLUMN_EXT).append(" FROM ");
            buffer.append(tblName).append(" WHERE ").append(JcMetaDataFunctions.NAME_COLUMN).append(" = ?").append(" ");
            sql = buffer.toString();
            ps = DbContext.getSession().prepareStatement(sql);
            ps.setString(1, propertyName);
            rset.close();
            rset = null;
            rset = ps.executeQuery(); 
            rset.next();
            byte[] data = (byte[])rset.getObject(VALUE_COLUMN_EXT);
            if (data == null) {
                return null;
            } else {
                try {
                    // An unsupported ASCII charset gives null rather than an exception.
                    return new String(data, "ASCII");
                } catch (UnsupportedEncodingException e) {
                    return null;
                }
            }
        }catch(SQLException sqlE){
            // Oracle error 942 is "table or view does not exist". Only that error invalidates the
            // statement, and the exception is rethrown in every case so callers such as
            // getMasterProperty can react to the code.
            if(sqlE.getErrorCode() == 942){
                DbContext.getSession().invalidate(sql);
            }
            throw sqlE;
        }finally{
            DbContext.close(rset, ps);
        }
    }

    /**
     * A null result from getProperty also occurs when a row exists but both value columns are
     * null. The insert then meets the existing key, and if that key is unique the database reports
     * error 1 and the code falls back to an update.
     */
    public static void setProperty(String tblName, String propertyName, String propertyValue) throws Exception {
        String old = getProperty(tblName,propertyName);
        if (old != null) {
            updateProperty(tblName,propertyName,propertyValue);
        } else {
            try{
                insertProperty(tblName, propertyName, propertyValue);
                }
            catch(SQLException sqlE){
                // Error code 1 is Oracle's unique-constraint violation. Any other insert failure
                // is rethrown unchanged.
                if(sqlE.getErrorCode() != 1){ //value exists in database
                    throw sqlE;
                }
                updateProperty(tblName, propertyName, propertyValue);
            }
            
        }
    }

    /**
     * The size split uses JFunctions.VARCHAR_PROPVAL_LENGTH instead of a fixed 200. A null
     * propertyValue is accepted and stored as null in both value columns.
     */
    private static void updateProperty(String tblName, String propertyName,
        String propertyValue) throws Exception {
        boolean extended = false;
        if (propertyValue != null && propertyValue.length() > JFunctions.VARCHAR_PROPVAL_LENGTH) {
            extended = true;
        }
        PreparedStatement ps = null;
        String sql =
            "UPDATE " + tblName + " SET " + VALUE_COLUMN +
            " = ?, " + VALUE_COLUMN_EXT + " = ? " +
            "WHERE " + NAME_COLUMN +
            " = ? ";
        ps = DbContext.getSession().prepareStatement(sql);
        try{
            if (!extended) {
                ps.setString(1, propertyValue);
                ps.setBytes(2, null);
            } else {
                ps.setString(1, null);
                byte[] bytes = propertyValue.getBytes("ASCII");
            	// Same 2000-byte cutoff between stream and direct binding as updateJChemProperty.
            	if(bytes != null && bytes.length > 2000)
            	{
            		ByteArrayInputStream bais = new ByteArrayInputStream(bytes );
            		ps.setBinaryStream(2,bais, bytes.length );
            	}
            	else
            	{
            		ps. setBytes(2, bytes); 
            	}
            }
            ps.setString(3, propertyName);
            ps.execute();
        }catch(SQLException sqlE){
            JFunctions.trace("Failing statement: " + sql);
            // After tracing, the failing SQL text is passed to the session's invalidate before
            // rethrowing.
            DbContext.getSession().invalidate(sql);
            throw sqlE;
        }finally{
            DbContext.closeStatement(ps);
        }
    }

    /**
     * The key is stored exactly as given. A null value is inserted as null in both value columns.
     */
    private static void insertProperty(String tblName, String propertyName,
        String propertyValue) throws Exception {
        boolean extended = false;
        if (propertyValue != null && propertyValue.length() > JFunctions.VARCHAR_PROPVAL_LENGTH) {
            extended = true; 
        }
        PreparedStatement ps = null;
        ps = DbContext.getSession().prepareStatement("INSERT INTO " + tblName + " VALUES(?, ?, ?)");
        try{
            ps.setString(1, propertyName);
        
            if (!extended) {
                ps.setString(2, propertyValue);
                ps.setBytes(3, null);
            } else {
                ps.setString(2, null);
    			byte[] bytes = propertyValue.getBytes("ASCII");
    			// The stream threshold here is 50 bytes, unlike 2000 in the update paths; every
    			// extended value exceeds 50 characters, so in practice the stream branch is
    			// always taken.
    			if(bytes != null && bytes.length > 50)
    	    	{
    	    		ByteArrayInputStream bais = new ByteArrayInputStream(bytes );
    	    		ps.setBinaryStream(3,bais, bytes.length );
    	    	}
    			else
    			{
    				ps.setBytes(3, bytes);
    			}
            }
            ps.execute();
        }catch(SQLException e){
            JFunctions.trace("Problem with inserting: name=" + propertyName + ", value=" +
                             propertyValue);
            throw e;
        }finally{
            DbContext.closeStatement(ps);
        }
    }

    /**
     * Writes a property of the master table of idxSchema. When the table is missing (error 942),
     * it is created and the read is retried. The existing value is compared first, so writing an
     * equal value issues no statement at all.
     */
    public static void setMasterProperty(String idxSchema, String propertyName, String propertyValue) throws Exception{
        String pv = null;

        try{
            pv = getProperty(getMasterIdxTableName(idxSchema),propertyName);
        }catch(SQLException e){
            // If the table turns out to exist after all, createMasterTableMaybe returns false and
            // pv stays null, which leads to an insert attempt.
            if(createMasterTableMaybe(idxSchema, e)){
                pv = getProperty(getMasterIdxTableName(idxSchema),propertyName);
            }
        }
        if(pv == null) {
            try{
                insertMasterProperty(idxSchema,propertyName,propertyValue);
            }catch(SQLException sqlE){
                // As in setProperty, a unique-key violation turns the insert into an update.
                if(sqlE.getErrorCode() != 1){ //value exists in database
                    throw sqlE;
                }
                updateMasterProperty(idxSchema, propertyName, propertyValue);
            }
        }else if(!pv.equals(propertyValue)) {
            updateMasterProperty(idxSchema, propertyName, propertyValue);
        }
    }

    /**
     * Any error other than 942 is rethrown. A null exception is allowed and simply means the table
     * should be created if it is missing. Returns true only when this call created the table.
     */
    private static boolean createMasterTableMaybe(String idxSchema, SQLException e) throws Exception{
        if(e != null && e.getErrorCode() != 942)
        //error code for table or view does not exist
        {
            throw e; 
        }
        String masterTable = getMasterIdxTableName(idxSchema);
        if (!JFunctions.tableExists(masterTable)) {
            JFunctions.execDDLStatement(createMasterTableSql(masterTable));
            JFunctions.trace(masterTable + " has been created.");
            return true;
        }
        return false;
    }
	
    private static String createMasterTableSql(String masterTable)
	{
		// The name column is widened to 4000 and marked unique; that uniqueness is what makes the
		// error-1 fallbacks work. Short values of up to 50 characters are stored in the value
		// column; longer ones go to the extended column.
		return "CREATE TABLE " + masterTable + "(" + JcMetaDataFunctions.NAME_COLUMN +
               " VARCHAR2(" + 4000 + ") unique, " + JcMetaDataFunctions.VALUE_COLUMN +" VARCHAR2(" +
               50 + "), " +
			   JcMetaDataFunctions.VALUE_COLUMN_EXT+" LONG RAW)";
	}
        
    /**
     * The structure check runs only until the static flag is set. After that, inserts go straight
     * to insertProperty.
     */
    private static void insertMasterProperty(String idxSchema, String propertyName, String propertyValue) throws Exception {
        if(!masterTableStructureChecked) {
            checkMasterTableStructure(idxSchema);
        }

        insertProperty(getMasterIdxTableName(idxSchema), propertyName, propertyValue);
    }

    /**
     * Reads the declared length of PROP_NAME in the owner's JC_IDX_PROPERTY and widens it to 4000
     * when it is shorter. If no row is found, the table is created instead.
     */
    static void checkMasterTableStructure(String idxSchema) throws Exception {
        String sql = "SELECT data_length FROM all_tab_cols WHERE owner = ? AND table_name = ? " +
                "AND column_name = 'PROP_NAME'";
        PreparedStatement ps = DbContext.getSession().prepareStatement(sql);
        ResultSet rs = null;
        try {            
            // The owner is bound as given, while all_tab_cols holds unquoted owners in upper case,
            // so a lower-case schema finds no row and leads to the create branch.
            ps.setString(1, idxSchema);
            ps.setString(2, MASTER_METADATATABLE);
            rs = ps.executeQuery();
            if(rs.next()){
                String mtName = idxSchema + "." + MASTER_METADATATABLE;
                int dataLength = rs.getInt(1);
                if (dataLength < 4000) {
                    String sqlAlter = "ALTER TABLE " + mtName + " MODIFY(" + 
                        JcMetaDataFunctions.NAME_COLUMN + " VARCHAR2(" + 4000 + "))";
					JFunctions.execDDLStatement(sqlAlter);
                    JFunctions.trace(JcMetaDataFunctions.NAME_COLUMN + " column in " + mtName + " has been increased.");
                }               
            } else {
                //table does not exist yet
                createMasterTableMaybe(idxSchema,null);
            }
        } finally {
            DbContext.close(rs, ps);
        }
        // The flag is set only when no exception was thrown, so a failed check is retried on the
        // next insert.
        masterTableStructureChecked = true;
    }    
    /**
     * Uses the generic updater, so master values follow the JFunctions.VARCHAR_PROPVAL_LENGTH size
     * split.
     */
    private static void updateMasterProperty(String idxSchema, String propertyName, String propertyValue) throws Exception {
        updateProperty(getMasterIdxTableName(idxSchema), propertyName, propertyValue);
    }

    /**
     * Returns null when the master table does not exist. The exception is when idxSchema is the
     * cartridge owner's schema and differs from the real user; that case throws, since the table
     * exists there but cannot be seen.
     */
    public static String getMasterProperty(String idxSchema, String propertyName) throws Exception{
        String masterIdxTblName = null;
        try{
            masterIdxTblName = getMasterIdxTableName(idxSchema);
            return getProperty(masterIdxTblName, propertyName);
        }catch(SQLException sqlE){
            if(sqlE.getErrorCode() == 942){ // table or view does not exist
                if (idxSchema != null) {
                    idxSchema = idxSchema.toUpperCase();
                    String currUserSchema = DbContext.getSession().getRealUser().toUpperCase();
                    String cartOwnerSchema = DbContext.getCartOwnerSchema();
                    if(idxSchema.equals(cartOwnerSchema) &&
                       !idxSchema.equals(DbContext.getSession().
                                          getRealUser())) {
                        throw new Exception(masterIdxTblName + " is not visible in schema " + currUserSchema);
                    }
                }
                return null;
            }
            throw sqlE;
        }
    }

    /**
     * A null schema means the session's real user. The result is lower-cased, for example "SCOTT"
     * gives "scott.jc_idx_property", which Oracle treats the same as the upper-case name because
     * it is unquoted.
     */
    public static String getMasterIdxTableName(String idxSchema) throws SQLException{
        String schema = idxSchema;
        if (idxSchema == null) {
            schema = DbContext.getSession().getRealUser();
        }
        StringBuffer buffer = new StringBuffer(schema);
        buffer.append(".").append(MASTER_METADATATABLE);
        return buffer.toString().toLowerCase();
    }
    /**
     * Looks up the owner and name of the jc_idxtype index on the given column.
     */
    public static String[] getIdxSchemaAndName(String tableSchema, String tableName,
    		String tableCol, String opSchema) throws Exception {
    	
        // All inputs are upper-cased to match unquoted dictionary names; a null argument throws
        // NullPointerException here.
        tableSchema = tableSchema.toUpperCase();
        tableName = tableName.toUpperCase();
        tableCol = tableCol.toUpperCase();
        opSchema = opSchema.toUpperCase();
        String[] idxSchemaAndName = new String[2];
        // Double quotes become spaces and then only the ends are trimmed, so "\"MOL\"" becomes
        // "MOL", while a quote inside the name would leave a space.
        tableCol = tableCol.replace('"', ' ');
        tableCol = tableCol.trim();
        ResultSet rset = null;
        String sql = 
            "select all_ind_columns.index_owner, all_ind_columns.index_name" +
            " from all_ind_columns, all_indexes" +
            " where all_ind_columns.table_owner = ? and all_ind_columns.table_name = ?" +
            " and all_ind_columns.column_name = ?" +
            " and all_indexes.owner = all_ind_columns.index_owner" +
            " and all_indexes.index_name = all_ind_columns.index_name" +
            " and all_indexes.ityp_owner = ? and all_indexes.ityp_name = 'JC_IDXTYPE'";
        PreparedStatement pstmt = DbContext.prepareStatement(sql);
        try{
            pstmt.setString(1, tableSchema);
            pstmt.setString(2, tableName);
            pstmt.setString(3, tableCol);
            pstmt.setString(4, opSchema);
            rset = pstmt.executeQuery();
            if (!rset.next()) {
                throw new Exception("No index found for " + tableSchema + "." +
                                    tableName + "." + tableCol + " for indextype owner=" +
                                    opSchema);
            }
            // If several matching indexes exist, only the first row returned is used.
            idxSchemaAndName[0] = rset.getString(1);
            idxSchemaAndName[1] = rset.getString(2);
            return idxSchemaAndName;
        }finally{
            DbContext.close(rset, pstmt);
        }
    }

     /**
      * Returns -1 when no version property exists. A non-numeric value makes Integer.parseInt
      * throw NumberFormatException.
      */
     public static int getTableVersion(String jpName, String tableName,
                                       boolean isJChemTable)throws Exception {
          String versionString = null;
          tableName = tableName.toUpperCase();
          versionString = getJChemPropertyForIndex(jpName,
              tableName, isJChemTable, "version");
          int version = 0;
          if (versionString == null) {
              version = -1;
          }
          else {
              version = Integer.parseInt(versionString);
          }
          return version;
      }

}

package beldetia.jchem.cartridge.costestim;

import beldetia.jchem.cartridge.JCFunctionsBlob;
import beldetia.jchem.cartridge.JCartDml;
import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.JcMetaDataFunctions;
import beldetia.jchem.cartridge.dbsession.DbContext;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.tunnel.InsertReqData;
import beldetia.jchem.cartridge.tunnel.InsertRespData;
import beldetia.jchem.cartridge.util.JCartLogger;
import beldetia.util.CxOptions;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import oracle.sql.BLOB;

/**
 * Class for estimating selectivity of the operators supported by JChem for Oracle.
 */
public class JcOptSelectivity {

    private static final JCartLogger logger = JCartLogger.getLogger(JcOptSelectivity.class);

    private JcOptSelectivity() {
    }

    /**
     * Returns the [owner, name] of the table of the specified Oracle index. 
     */    
    private static String[] getIdxTableOwnerAndName(String idxSchema, String idxName, String idxPartition) throws Exception {
        String owner = null;
        String tableName = null;
        // The final argument is passed as true; its meaning is defined by
        // JFunctions.getIdxTableQName.
        String idxTableQName = JFunctions.getIdxTableQName(idxSchema, idxName, idxPartition, true);
        int dotPos = idxTableQName.indexOf('.');
        // An unqualified name is taken to live in the current session user's schema. Both parts
        // are upper-cased so they match the data dictionary, which stores unquoted names in upper
        // case.
        if (dotPos == -1) {
            owner = DbContext.getSession().getRealUser();
            tableName = idxTableQName.toUpperCase();
        } else {
            owner = idxTableQName.substring(0, dotPos).toUpperCase();
            tableName = idxTableQName.substring(dotPos + 1).toUpperCase();
        }
        return new String[]{owner, tableName};
    }

    /**
     * Returns the number of rows of the index table.
     * @throws Exception if no index table. 
     */
    public static int getNumRows(String idxSchema, String idxName, String idxPartition) throws Exception {
        String[] ownerAndName = getIdxTableOwnerAndName(idxSchema, idxName, idxPartition);
        String owner = ownerAndName[0];
        String tableName = ownerAndName[1];
        ResultSet rset = null;
        // num_rows comes from gathered statistics, so it reflects the last statistics run, not a
        // live count.
        String sql = "select num_rows from all_tables where owner = ? and table_name = ?";
        PreparedStatement pstmt = DbContext.prepareStatement(sql);
        try {
            pstmt.setString(1, owner);
            pstmt.setString(2, tableName);
            rset = pstmt.executeQuery();
            if (rset.next()) {
                // num_rows is a NUMBER; values above Integer.MAX_VALUE wrap when narrowed by
                // intValue(). If statistics were never gathered the column is null and the
                // count is taken as 0.
                java.math.BigDecimal numRowsValue = rset.getBigDecimal(1);
                int numRows = numRowsValue == null ? 0 : numRowsValue.toBigInteger().intValue();
                if (logger.isDebugEnabled()) {
                    logger.debug("getNumRows: numRows=" + numRows);
                }
                return numRows;
            } else {
                // Having no row in all_tables means the index table is missing or not visible to
                // this user, which is treated as an error rather than a zero count.
                throw new Exception("No index table: " + owner + "." + tableName);
            }
        } finally {
            DbContext.close(rset, pstmt);
        }
    }

    /**
     * Returns the selectivity of one of the operators supported by JChem Cartridge.
     *
     * @param opSchema name of the schema that holds the user-defined operator, e.g. SYS
     * @param opName name of the user-defined operator, e.g. JCMOLSEARCH
     * @param tableSchema name of the schema of the queried table
     * @param tableName name of the queried table
     * @param tableCol name of the indexed column
     * @param tablePartLower not used
     * @param tablePartUpper not used
     * @param predInfo predicate info passed on to the hit count estimation
     * @param query the query structure blob
     * @param options the search options string
     * @return the estimated ratio (0-100) of the queried rows that satisfy the search constraints
     * @throws Exception wrapping any uncaught RuntimeException or Error
     */
    public static int getSelectivity(
            String opSchema,
            String opName,
            String tableSchema,
            String tableName,
            String tableCol,
            String tablePartLower,
            String tablePartUpper,
            String predInfo,
            BLOB query,
            String options) throws Exception {
                // The BLOB is converted to a string and the call goes to the String overload, so
                // both entry points share the same error wrapping.
                return getSelectivity(opSchema, opName, tableSchema, tableName, tableCol, tablePartLower, tablePartUpper,
						predInfo, JCFunctionsBlob.blobToString(query),	        // query 
            		    options);
    }
    
    /** 
     * Returns an estimated percent value in the [0, 100] interval signaling the estimated ratio
     * of rows that satisfy the search constraints to all rows of the queried table,
     * or -1 if the operator is not supported for estimation.
     * 
     * @param opSchema name of the schema that holds the user-defined operator, e.g. SYS
     * @param opName name of the user-defined operator, e.g. JCMOLSEARCH
     * @param tableName name of the queried table
     * @param tableCol name of the indexed column
     * @param query the query structure
     * @param options the search options string
     * @return the estimated ratio (0-100) of the queried rows that satisfy the search constraints
     * @throws Exception wrapping any uncaught Throwable, e.g. Oracle Out of Memory
     */
    public static int getSelectivity(
            String opSchema,
            String opName,
            String tableSchema,
            String tableName,
            String tableCol,
            String tablePartLower,
            String tablePartUpper,
            String predInfo,
            String query,
            String options) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("getSelectivity called: " + opSchema + ", " + opName + ", " + tableSchema + ", " + tableName + ", " + tableCol + ", " + tablePartLower + ", " + tablePartUpper + ", " + predInfo + ", " + query + ", " + options);
        }
        try {
            // Any Throwable, including Errors, is rethrown as a checked Exception carrying only
            // the message. The stack trace survives only through printStackTrace.
            return getSelectivity0(opSchema, opName, tableSchema, tableName, tableCol, tablePartLower, tablePartUpper,
                    predInfo, query, options);
        } catch (Throwable x) {
            x.printStackTrace();
			throw new Exception(x.getMessage());
        }
    }

    /**
     * Returns the selectivity of one of the operators supported by JChem Cartridge.
     *
     * @param opSchema name of the schema that holds the user-defined operator, e.g. SYS
     * @param opName name of the user-defined operator, e.g. JCMOLSEARCH
     * @param tableSchema name of the schema of the queried table
     * @param tableName name of the queried table
     * @param tableCol name of the indexed column
     * @param tablePartLower not used
     * @param tablePartUpper not used
     * @param predInfo predicate info passed on to the hit count estimation
     * @param query the query structure
     * @param options the search options string
     * @return the estimated ratio (0-100) of the queried rows that satisfy the search constraints,
     *         or -1 if the operator is not supported
     * @throws Exception
     */
    public static int getSelectivity0(
            String opSchema,
            String opName,
            String tableSchema,
            String tableName,
            String tableCol,
            String tablePartLower,
            String tablePartUpper,
            String predInfo,
            String query,
            String options) throws Exception {
        String[] idxSchemaAndName = JcMetaDataFunctions.getIdxSchemaAndName(tableSchema, tableName, tableCol, opSchema);
        String idxSchema = idxSchemaAndName[0];
        String idxName = idxSchemaAndName[1];
        // 50 is the starting value; every branch below overwrites it.
        int sel = 50;
        // Operators are matched by substring, so wrapper names such as CUSTOMER_CONTAINS are
        // handled. The order matters only if one name contains two of these keywords, in which
        // case the first test wins.
        if (opName.indexOf("CONTAINS") != -1) {
            sel = getSubstrSearchSelectivity(idxSchema, idxName, tableSchema, tableName, tableCol, predInfo, query, options);
        } else if (opName.indexOf("COMPARE") != -1) {
            // Without an options string, COMPARE is estimated as a substructure search.
            if (options == null) {
                sel = getSubstrSearchSelectivity(idxSchema, idxName, tableSchema, tableName, tableCol, predInfo, query, options);
            } else {
                sel = getGenericSearchSelectivity(idxSchema, idxName, tableSchema, tableName, tableCol, predInfo, query, options);
            }
        } else if (opName.indexOf("EQUALS") != -1) {
            sel = getPerfectSearchSelectivity(idxSchema, idxName, query);
        } else if (opName.indexOf("MATCHCOUNT") != -1) {
            sel = getMatchCountSelectivity(idxSchema, idxName, tableSchema, tableName, tableCol, query, options);
        } else if (opName.indexOf("EVALUATE") != -1) {
            sel = getEvaluateSelectivity(idxSchema, idxName, tableSchema, tableName, tableCol, query, options);
        } else {
            if (logger.isInfoEnabled()) {
                logger.info("Operator " + opName + " not supported for cost extimations");
            }
            sel = -1;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Returning: " + sel);
        }
        return sel;
    }

    /**
     * Returns the selectivity of a generic search with search params string specified.
     */
    private static int getGenericSearchSelectivity(
            String idxSchema,
            String idxName,
            String tableSchema,
            String tableName,
            String tableCol,
            String predInfo,
            String query,
            String options) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("getGenericSearchSelectivity called");
        }
        CxOptions jcOptions = new CxOptions(options);
        // "t" holds the search type. When it is absent, a substructure search is assumed.
        String searchType = jcOptions.getStringValue("t");
        if (searchType != null) {
            // Both "s" and "f" go to the substructure estimate, which forces the type to "f" in
            // getHitCount.
            if (searchType.equalsIgnoreCase("s")) {
                return getSubstrSearchSelectivity(idxSchema, idxName, tableSchema, tableName, tableCol, predInfo, query, jcOptions);
            } else if (searchType.equalsIgnoreCase("f")) {
                return getSubstrSearchSelectivity(idxSchema, idxName, tableSchema, tableName, tableCol, predInfo, query, jcOptions);
            } else if (searchType.equalsIgnoreCase("t")) {
                return getSimilaritySearchSelectivity(idxSchema, idxName, tableSchema, tableName, tableCol, predInfo, query, jcOptions);
            } else if (searchType.equalsIgnoreCase("p")) {
					return getPerfectSearchSelectivity(idxSchema, idxName, query);
            } else if (searchType.equalsIgnoreCase("e")) {
                // Types "e", "ef" and "r" are not estimated. -1 marks them as unsupported, in the
                // same way as an unknown operator.
                return -1;
            } else if (searchType.equalsIgnoreCase("ef")) {
                return -1;
            } else if (searchType.equalsIgnoreCase("r")) {
                return -1;
            } else {
                // Any other type value is an error rather than -1.
                throw new UnsupportedOperationException();
            }
        } else {
            return getSubstrSearchSelectivity(idxSchema, idxName, tableSchema, tableName, tableCol, predInfo, query, jcOptions);
        }
    }

    /**
     *  Returns the selectivity of a substructure search.
     */
    private static int getSubstrSearchSelectivity(
            String idxSchema,
            String idxName,
            String tableSchema,
            String tableName,
            String tableCol,
            String predInfo,
            String query,
            String options) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("getSubstrSearchSelectivity called");
        }
        CxOptions jcOptions = new CxOptions(options);
        return getSubstrSearchSelectivity(idxSchema, idxName, tableSchema, tableName, tableCol, predInfo, query, jcOptions);
    }

    /**
     *  Returns the selectivity of a substructure search.
     */
    private static int getSubstrSearchSelectivity(
            String idxSchema,
            String idxName,
            String tableSchema,
            String tableName,
            String tableCol,
            String predInfo,
            String query,
            CxOptions jcOptions) throws Exception {
        // ctFilter is removed from the options before hit counting. Note that this changes the
        // caller's CxOptions object.
        jcOptions.removeOption("ctFilter");
        return getHitCount(
                idxSchema,
                idxName,
                tableSchema,
                tableName,
                tableCol,
                predInfo,
                query,
                jcOptions,
                "f");
    }

    /**
     * Returns the selectivity of a perfect search.
     */
    private static int getPerfectSearchSelectivity(String idxSchema, String idxName, String query) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("getPerfectSearchSelectivity called");
        }
        StringBuffer sqlBuffer = new StringBuffer();
        sqlBuffer.append("SELECT num_distinct ");
        sqlBuffer.append("FROM ALL_TAB_COL_STATISTICS ");
        sqlBuffer.append("WHERE ");
        sqlBuffer.append("owner = ? ");
        sqlBuffer.append("AND table_name = ? ");
        // The number of distinct hash values in the index table drives the first, statistics-only
        // estimate.
        sqlBuffer.append("AND column_name = 'CD_HASH'");
        String[] ownerAndName = getIdxTableOwnerAndName(idxSchema, idxName, null);
        String owner = ownerAndName[0];
        String tableName = ownerAndName[1];
        int numDistinct = 0;
        ResultSet rs = null;
        PreparedStatement pstmt = DbContext.prepareStatement(sqlBuffer.toString());
        try {
            pstmt.setString(1, owner);
            pstmt.setString(2, tableName);
            rs = pstmt.executeQuery();
            if (rs.next()) {
                // A null num_distinct (no statistics) reads as 0 through getInt, and that leads to
                // a selectivity of 0 below.
                numDistinct = rs.getInt(1);
                if (logger.isDebugEnabled()) {
                    logger.debug("getPerfectSearchSelectivity: numDistinct=" + numDistinct);
                }
            } else {
                throw new Exception("No index table: " + owner + "." + tableName);
            }
        } finally {
            DbContext.close(rs, pstmt);
        }
        int numRows = getNumRows(idxSchema, idxName, null);
        if (numRows == 0 || numDistinct == 0) {
            return 0;
        }
        // The estimate is half the average number of rows per hash value, taken as a percentage
        // and floored at 1. Example: 1000 rows with 10 distinct hashes gives 1000/10/2 = 50 hits,
        // and 50*100/1000 = 5%.
        int estimHitCount = numRows / numDistinct / 2;
        int estimSel = Math.max(1, estimHitCount * 100 / numRows);
        // Above 2% the statistics are considered too coarse, so the hash code of the query is
        // computed on the DML server and its actual rows are counted.
        if (estimSel > 2) {
            // Estimate is too coarse: count the rows with the query's actual hash code
            JCartIndexDescriptor idxDescriptor = JCartIndexDescriptor.get(idxSchema, idxName);
            InsertReqData requestData = new InsertReqData();
            JCartDml.fillInCommonRequestData(idxDescriptor, requestData);
            requestData.structure = query;
            InsertRespData respData = JCartDml.getMolProps(idxDescriptor, requestData, null);
            int hashCode = respData.hashCode;
            // owner and tableName are concatenated into the SQL because identifiers cannot be bind
            // variables.
            String sql = "select count(*) from " + owner + "." + tableName + " where cd_hash = ?";
            rs = null;
            pstmt = DbContext.prepareStatement(sql);
            try {
                pstmt.setInt(1, hashCode);
                rs = pstmt.executeQuery();
                rs.next();
                // This halves the row count, takes it as a percentage of numRows, and floors the
                // result at 1.
                estimSel = Math.max(1, (int) ((long) rs.getInt(1) * 50 / numRows));
            } finally {
                DbContext.close(rs, pstmt);
            }
        }
        return estimSel;
    }

    /**
     * Returns the selectivity of a similarity search.
     */
    private static int getSimilaritySearchSelectivity(
            String idxSchema,
            String idxName,
            String tableSchema,
            String tableName,
            String tableCol,
            String predInfo,
            String query,
            CxOptions jcOptions) throws Exception {
        return getHitCount(
                idxSchema,
                idxName,
                tableSchema,
                tableName,
                tableCol,
                predInfo,
                query,
                jcOptions,
                "t");
    }

    /**
     * Returns the percentage of rows of the queried table that would be returned by a given
     * search.
     */
    private static int getHitCount(
            String idxSchema,
            String idxName,
            String tableSchema,
            String tableName,
            String tableCol,
            String predInfo,
            String query,
            CxOptions jcOptions,
            String searchType) throws Exception {
        String idxPartition = null;
        String jpName = JcMetaDataFunctions.getPropertyTableName(idxSchema, idxName, idxPartition);
        // If jcOptions is null, only the search type is passed. Otherwise the type option is
        // overwritten inside the caller's object.
        String options = "t:" + searchType;
        if (jcOptions != null) {
            jcOptions.setOptionValue("t", searchType);
            options = jcOptions.toString();
        }
        int hitCount = JFunctions.getHitCount(
                idxSchema,
                idxName,
                idxPartition,
                tableSchema,
                tableName,
                tableCol,
                jpName,
                "search",
                "generic",
                predInfo,
                query,
                options);
        int numRows = getNumRows(idxSchema, idxName, idxPartition);
        // The multiplication happens before the division so that integer division does not
        // truncate to 0. When numRows is 0, 0 is returned, and results exceed 100
        // if the hit count is larger than stale statistics.
        if (numRows == 0) {
            return 0;
        }
        return 100 * hitCount / numRows;
    }

    /**
     * Returns the selectivity of a matchcount operator.
     */
    private static int getMatchCountSelectivity(
            String idxSchema,
            String idxName,
            String tableSchema,
            String tableName,
            String tableCol,
            String query,
            String options) throws Exception {
        return getPredictedSelectivityValue(idxSchema, idxName, "matchcount", 50);
    }

    /**
     * Returns the selectivity of an evaluate operator.
     */
    private static int getEvaluateSelectivity(
            String idxSchema,
            String idxName,
            String tableSchema,
            String tableName,
            String tableCol,
            String query,
            String options) throws Exception {
        return getPredictedSelectivityValue(idxSchema, idxName, "evaluate", 50);
    }

    /**
     * Returns a predicted selectivity value; currently always the given default.
     */
    private static int getPredictedSelectivityValue(String idxSchema, String idxName, String optype, int dfltValue) {
        // The index, operator type and default are accepted but not used yet.
        return dfltValue;
    }

}

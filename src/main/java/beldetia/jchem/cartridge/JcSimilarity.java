package beldetia.jchem.cartridge;

import beldetia.jchem.cartridge.dbsession.DbContext;
import beldetia.jchem.cartridge.resultset.JCCartResultSet;
import beldetia.jchem.cartridge.rmi.Miscellanious;
import beldetia.jchem.cartridge.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.tunnel.SearchInfo;
import beldetia.jchem.cartridge.tunnel.UserInfo;
import beldetia.jchem.cartridge.util.JCartLogger;
import beldetia.util.CxOptions;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import oracle.jdbc.OracleResultSet;

/** <p>Static functions for similarity value calculations and similarity searches.</p>
 *
 * {@linkplain JcSimilarity} Entry points: <ul>
 * <li> public {@link #getSimilarityValue(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)}
 * for similarity values
 * <li> public {@link #getSimilarity(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, long)}
 * for similarity searches
 * </ul>
 */
public class JcSimilarity {
    private static JCartLogger logger = JCartLogger.getLogger(JcSimilarity.class);

    public static final int SIM_TYPE_TANI_SIM = 0;
    public static final int SIM_TYPE_TANI_DISSIM = 1;
    public static final int SIM_TYPE_REACT_SIM = 2;
    public static final int SIM_TYPE_MD_SIM = 3;
    /**
     * Shared by every call in the session. The second getSimilarityValue overload sets it from the
     * options when they are given, and otherwise uses whatever an earlier call left here.
     */
    private static int similarityType;
    private static Miscellanious misc;

    /**
     * Calculates the Tanimoto similarity or dissimilarity value.
     *
     * @param type         Similarity type: "tanimoto" or "dissim".
     * @param query        The query molecule.
     * @param target       The target molecule.
     * @param rid          The row id of the target.
     * @param idxSchema    The index schema.
     * @param idxName      The index name.
     * @param idxPartition The index partition name.
     * @param tblSchema    The table schema.
     * @param tblName      The table name.
     * @param options      The search options (unused).
     * @return the string representation of the double value
     */
    public static String getSimilarityValue(String type, String query, String target, String rid,
                                            String idxSchema, String idxName, String idxPartition,
                                            String tblSchema, String tblName, String options) throws Exception {
        if (type.equals("dissim")) {
            similarityType = SIM_TYPE_TANI_DISSIM;
        } else if (type.equals("tanimoto")) {
            similarityType = SIM_TYPE_TANI_SIM;
        } else {
            throw new IllegalArgumentException("Bad type: " + type);
        }
        // Options are passed as null, so the "md"/"rs" override is skipped and the Tanimoto or
        // dissimilarity type chosen above stays in force.
        return getSimilarityValue(query, target, rid, idxSchema, idxName, idxPartition, tblSchema, tblName, null);
    }

    /**
     * Calculates the similarity value of the query and the target.
     *
     * @param query        The query molecule.
     * @param target       The target molecule.
     * @param rid          The row id of the target.
     * @param idxSchema    The index schema.
     * @param idxName      The index name.
     * @param idxPartition The index partition name.
     * @param tblSchema    The table schema.
     * @param tblName      The table name.
     * @param jcOptions    Options of the similarity search
     * @return the string representation of the double value
     */
    public static String getSimilarityValue(String query, String target, String rid,
                                            String idxSchema, String idxName, String idxPartition,
                                            String tblSchema, String tblName, CxOptions jcOptions) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("getSimilarityValue: query=" + query + ", target=" + target
                    + ", rid=" + rid
                    + ", idxSchema=" + idxSchema
                    + ", idxName=" + idxName
                    + ", idxPartition=" + idxPartition
                    + ", tblSchema=" + tblSchema
                    + ", tblName=" + tblName);
        }
        // With neither a stored row nor a target structure there is nothing to compare, so the
        // result is SQL null.
        if (rid == null && target == null) {
            return null;
        }
        String searchTypeValue = null;
        if (jcOptions != null) {
            // When options are given, the "t" key must be present. "md" and "rs" select their own
            // similarity type; other values select Tanimoto similarity.
            searchTypeValue = jcOptions.getStringValue("t");
            if (searchTypeValue == null) {
                throw new Exception("Ooops! No search type specified in options string");
            }
            searchTypeValue = searchTypeValue.toLowerCase();
            if (searchTypeValue.equals("md")) {
                similarityType = SIM_TYPE_MD_SIM;
            }
            else if (searchTypeValue.equals("rs")) {
                similarityType = SIM_TYPE_REACT_SIM;
            } else {
                similarityType = SIM_TYPE_TANI_SIM;
            }
        }
        int tableType = Integer.MAX_VALUE;
        String stdrConfig = null;
        boolean targetStdrNeeded = false;
        int[] fp_props = null;
        int[] fp_t = null;

        String mdSettings = null;
        String mdScreenConfig = null;
        byte[] targetMdData = null;

        if (idxName != null) {
            String idxTblQName;
            boolean isJChemTable = false;
            String jcProperties = JcMetaDataFunctions.getPropertyTableName(idxSchema, idxName, idxPartition);
            idxTblQName = JFunctions.getIdxTableQName(idxSchema, idxName, idxPartition);
            // No separate index table means the index sits on a JChem table. Its fingerprints are
            // then read from the base table by Oracle rowid, not by the "rid" column.
            if (idxTblQName == null) {
                isJChemTable = true;
                idxTblQName = tblSchema + "." + tblName;
            } else if (target == null) {
                // A separate index table with no target value yields null, even when a row id is
                // given.
                return null;
            }
            tableType = JcMetaDataFunctions.getTableType(jcProperties, idxTblQName, isJChemTable);
            stdrConfig = JFunctions.getStandardizerConfig(jcProperties, idxTblQName, isJChemTable);
            String rowidColName = "rid";
            if (isJChemTable) {
                rowidColName = "rowid";
            }
            // Molecular descriptor similarity reads jcOptions for "mdname" and "mdscreencfg", so
            // it relies on options being non-null here.
            if (similarityType == SIM_TYPE_MD_SIM) {
                String molDescName = jcOptions.getStringValue("mdname");
                String screenConfigName = jcOptions.getStringValue("mdscreencfg");

                mdSettings = JcMetaDataFunctions.getMolDescsConf(idxTblQName, isJChemTable, jcProperties, molDescName);
                mdScreenConfig = JcMetaDataFunctions.getMolDescScreenConf(idxTblQName, isJChemTable, jcProperties,
                        molDescName, screenConfigName);
                String mdTableName = JcMetaDataFunctions.getMDTableName(idxTblQName, molDescName);
                targetMdData = getMdFingerprintsFromTable(idxTblQName, mdTableName, rowidColName, rid);
            } else {
                fp_props = JFunctions.getFpProps(jcProperties, idxTblQName, isJChemTable);
                fp_t = getFingerprintsFromTable(idxTblQName, rowidColName, rid, fp_props);
                if (fp_t == null) {
                    if (target == null) {
                        return null;
                    }
                    targetStdrNeeded = true;
                }
            }
        } else {
            // 1: reaction table, 2: molecule table
            if (similarityType == SIM_TYPE_REACT_SIM) {
                tableType = JcMetaDataFunctions.TABLE_TYPE_REACTIONS;
            } else {
                tableType = JcMetaDataFunctions.TABLE_TYPE_ANY_STRUCTURE;
            }
            if (similarityType == SIM_TYPE_MD_SIM) {
                throw new IllegalArgumentException("No index is defined");
            }
            // No stored fingerprint exists here, so fp_t stays null and the target is standardized
            // and fingerprinted from its structure.
            targetStdrNeeded = true;
            stdrConfig = JFunctions.getStandardizerConfig(null, null, false);
            fp_props = new int[]{ -1, -1, -1 }; // placeholder fingerprint properties
        }

        double sim = -1.0;
        if (similarityType == SIM_TYPE_MD_SIM) {
            sim = getMiscellanious().getMdSimilarity(query, stdrConfig, targetMdData, mdSettings, mdScreenConfig);
        } else {
            String metric = null;
            if (jcOptions != null) {
                // The metric option applies to both similarity and dissimilarity.
                metric = jcOptions.getStringValue("dissimilarityMetric"); //not only for similarity but for
            }               //for dissimilarity too!
            sim = getMiscellanious().getChemFpSimilarity(tableType, fp_t, target, targetStdrNeeded, query, fp_props, stdrConfig, metric);
        }
        // Dissimilarity is the complement of the similarity. For example, a similarity of 0.75 is
        // returned as "0.25".
        String simString = String.valueOf(
                similarityType == SIM_TYPE_TANI_DISSIM ? 1 - sim : sim);
        if (logger.isDebugEnabled()) {
            logger.debug("getSimilarityValue returning " + simString);
        }
        return simString;
    }

    /**
     * Gets the fingerprint values for the target molecule from the given table.
     */
    private static int[] getFingerprintsFromTable(String idxTblQName, String rowidColName, String rid,
                                                  int[] fp_props) throws Exception {
        PreparedStatement ps = null;
        ResultSet rset = null;
        // fp_props[0] is the fingerprint length in bits, stored as 32-bit ints in columns
        // cd_fp1..cd_fpN. For example, 512 bits gives 16 columns, cd_fp1 to cd_fp16.
        int[] fp_t = new int[fp_props[0] / 32];
        // get the fingerprints from the table
        StringBuffer sbuf = new StringBuffer();
        sbuf.append("SELECT ");
        for (int i = 0; i < fp_t.length; i++) {
            if (i > 0) {
                sbuf.append(",");
            }
            sbuf.append("cd_fp" + (i + 1));
        }
        sbuf.append(" FROM ");
        sbuf.append(idxTblQName);
        // Only the row id is bound as a parameter. The table and column names are concatenated
        // into the SQL.
        sbuf.append(" WHERE " + rowidColName + " = ?");
        ps = DbContext.prepareStatement(sbuf.toString());
        try {
            ps.setString(1, rid);
            rset = (OracleResultSet) ps.executeQuery();
            if (!rset.next()) {
                return null;
            }
            for (int i = 0; i < fp_t.length; i++) {
                // Column i+1 of the select list is cd_fp(i+1), so the array keeps the stored int
                // order.
                fp_t[i] = rset.getInt(i + 1);
            }
        }
        finally {
            DbContext.close(rset, ps);
            rset = null;
            ps = null;
        }
        return fp_t;
    }

    private static byte[] getMdFingerprintsFromTable(String idxTblQName, String mdTableName, String rowidColName, String rid) throws Exception {
        // build sql statement:
        StringBuffer sqlBuffer = new StringBuffer("");
        // Joins the descriptor table to the index table on CD_ID. The row is selected by the given
        // row id column of the index table.
        sqlBuffer.append("SELECT ").append(mdTableName)
                .append(".MD_DATA FROM ");
        sqlBuffer.append(idxTblQName).append(", ")
                .append(mdTableName);
        sqlBuffer.append(" WHERE ").append(idxTblQName).append(".").append(rowidColName).append("=")
                .append("?");
        sqlBuffer.append(" AND ").append(idxTblQName).append(".CD_ID=");
        sqlBuffer.append(mdTableName).append(".CD_ID");

        ResultSet rs = null;
        PreparedStatement ps = DbContext.prepareStatement(sqlBuffer
                .toString());
        try {
            ps.setString(1, rid);
            rs = ps.executeQuery();
            // Reads the MD_DATA bytes from the first column.
            return JFunctions.readBytes(rs, 1);
        }
        finally {
            DbContext.close(rs, ps);
        }
    }


    /**
     * Runs a Tanimoto similarity search and adds its result to the scan.
     *
     * @param type         Similarity type.
     * @param query        The query molecule.
     * @param op_str       The operator string.
     * @param idxSchema    The index schema.
     * @param idxName      The index name.
     * @param idxPartition The index partition name.
     * @param tblSchema    The table schema.
     * @param tblName      The table name.
     * @param colName      The column name.
     * @param scannum      The scan number.
     * @throws Exception
     */
    public static void getSimilarity(String type, String query, String op_str,
                                     String idxSchema, String idxName,
                                     String idxPartition, String tblSchema, String tblName,
                                     String colName, long scannum)
            throws Exception {
        // The termination time is taken from the operator string and bounds the search.
        long termTime = JFunctions.getTermTime(op_str);
        boolean isJChemTable =
                JFunctions.isJChemTable(idxSchema, idxName, idxPartition, tblSchema, tblName, false);
        String jpName = JcMetaDataFunctions.getPropertyTableName(idxSchema, idxName, idxPartition);
        String baseTable = tblSchema + "." + tblName;
        String idxTblQName = baseTable;
        // A JChem table is searched directly. Otherwise the search runs on the index table.
        if (!isJChemTable) {
            idxTblQName = JFunctions.getIdxTableQName(idxSchema, idxName, idxPartition);
        }
        // The search type sent to the server is always "tanimoto".
        String searchType = "tanimoto";
        UserInfo userInfo = new UserInfo(DbContext.getSession().getRealUser(), null);
        SearchInfo searchInfo = new SearchInfo(
                tblSchema, tblName, idxSchema, idxName, idxPartition, idxTblQName, jpName,
                userInfo, colName, query, searchType, null, op_str, true,
                JFunctions.profileId,
                JFunctions.getOldVsn(idxSchema, idxName, idxPartition));
        JCCartResultSet rset = JFunctions.sendSearchInfo(searchInfo, termTime);
        // Results are stored under scannum so the index scan can fetch them later.
        JFunctions.addScanResult(scannum, rset);
    }


    private static Miscellanious getMiscellanious() throws Exception {
        if (misc == null) {
            // Looked up on first use and cached in a static field. Later calls reuse the same
            // server reference.
            misc = ((Miscellanious) RmiDirectory.getServer("MiscellaniousServer"));
        }
        return misc;
    }
}

/*
 * Reads the chemical-term definitions of an index from its column property table and resolves them
 * against the index table. getAutoCalcCts selects every property whose name starts with a prefix
 * built by CTColumnPropUtil and returns the values. The ARR variants wrap that result as an Oracle
 * array of the CHAR_ARRAY type in the cartridge owner schema. getChemTermColumn maps an expression
 * back to its column name, and getChemTermValue reads such a column for a single row. Statements
 * come from DbContext's current session and are released through it in finally blocks.
 */
package beldetia.jchem.cartridge.ctcol;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.JcMetaDataFunctions;
import beldetia.jchem.cartridge.dbsession.DbContext;
import beldetia.jchem.cartridge.jctable.ColumnTypeHandler;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.tunnel.EvalChemTermInfo;
import beldetia.jchem.cartridge.util.JCartLogger;
import beldetia.jchem.db.CTColumnPropUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import oracle.sql.ARRAY;

/**
 * A helper class for managing the ChemTerms implementation using column property tables.
 */
public class ChemTermColSupport {

    private final static JCartLogger logger = JCartLogger.getLogger(ChemTermColSupport.class);

    /**
     * Index-based entry point. The cartridge owner schema qualifies the collection type name, so
     * with owner X the array is built as X.CHAR_ARRAY.
     */
    public static ARRAY getAutoCalcCtsARR(String idxSchema, String idxName, String idxPartition) throws Exception {
        String installSchema = DbContext.getCartOwnerSchema();
        return JFunctions.convertToARRAY(getAutoCalcCts(idxSchema, idxName, idxPartition), 
                                         installSchema + ".CHAR_ARRAY");
    }

    /**
     * Resolves the index on the given table column as a two-element schema and name array, then
     * reads its terms with no partition.
     */
    public static ARRAY getAutoCalcCtsByColARR(String tableSchema, String tableName, String colName) throws Exception {
        String installSchema = DbContext.getCartOwnerSchema();
        String[] idxSchemaAndName = JcMetaDataFunctions.getIdxSchemaAndName(tableSchema, tableName, colName, installSchema);
        return JFunctions.convertToARRAY(getAutoCalcCts(idxSchemaAndName[0], idxSchemaAndName[1], null), 
                                         installSchema + ".CHAR_ARRAY");
    }
    
    public static String[] getAutoCalcCts(String idxSchema, String idxName, String idxPartition) throws Exception {
        // Loads the index descriptor and forwards its property table and qualified index table
        // name. The flag passed on is the negation of the descriptor's isJChemTable, which is the
        // same flag getChemTermColumn derives by negating its own argument.
        JCartIndexDescriptor idesc = JCartIndexDescriptor.get(idxSchema, idxName, idxPartition);
        return getAutoCalcCts(idesc.jcptName, idesc.idxTableQName, !idesc.isJChemTable);
    } 
    
    /**
     * Returns the property values in result-set order, one per matching row, and an empty array
     * when no row matches. prop_name is selected but not read here.
     */
    public static String[] getAutoCalcCts(String jcptName, String idxTableQName, boolean isJChemTable) throws Exception {
        String ctcolpfx = CTColumnPropUtil.getChemTermColumnPropNamePfx(idxTableQName, isJChemTable);
        String sql = "SELECT prop_name, prop_value, prop_value_ext FROM " + jcptName 
                     + " WHERE prop_name LIKE ?";

        ArrayList alist = new ArrayList();
        ResultSet rs = null;
        PreparedStatement pstmt = DbContext.prepareStatement(sql);
        
        try {
            // The trailing % turns the LIKE into a starts-with match on the prefix.
            pstmt.setString(1, ctcolpfx + "%");
            rs = pstmt.executeQuery();
            
            while (rs.next()) {
                String e = rs.getString(2);
                // A null prop_value means the value is read from column 3 through
                // JFunctions.readBytes and decoded as US-ASCII.
                if (e == null) {
                    byte[] barray = JFunctions.readBytes(rs, 3);
                    if (barray == null && logger.isWarningEnabled()) {
                        logger.warning("Both prop_value and prop_value_ext are null");
                    }
                    e = new String(barray, "US-ASCII");
                }
                alist.add(e);
            }
            
        } finally {
            // Releases the statement through the session instead of closing it directly, because a
            // caching session keeps its statements open for reuse.
            DbContext.close(rs, pstmt);
        }
           
        // Copies the untyped list into a String array of the same size.
        String autoCalcCts[] = new String[alist.size()];
        alist.toArray(autoCalcCts);

        return autoCalcCts;
    }
    
    public static String getChemTermColumn(EvalChemTermInfo evalInfo) throws Exception {
        return getChemTermColumn(evalInfo.getJcpropTableName(), evalInfo.getIndexTableQName(),
                                 evalInfo.isJchemTable(), evalInfo.getEvalOptions());
    }

    /**
     * Scans the same property rows as getAutoCalcCts and returns the part of the first matching
     * prop_name after its last dot, or null once the rows run out. For example, if the value of
     * prop_name a.b.c equals the expression, the result is c. A name without a dot is returned
     * whole, because lastIndexOf gives -1.
     */
    public static String getChemTermColumn(String jcptName, String tableName, boolean jchemTable,
                                           String expression) throws Exception {
        // Unlike getAutoCalcCts, which passes its table name unchanged, this builds the prefix
        // from the upper-cased name.
        tableName = tableName.toUpperCase();
        String ctcolpfx = CTColumnPropUtil.getChemTermColumnPropNamePfx(tableName, !jchemTable);
        String sql = "SELECT prop_name, prop_value, prop_value_ext FROM " + jcptName
                     + " WHERE prop_name LIKE ?";
        ResultSet rs = null;
        PreparedStatement pstmt = DbContext.prepareStatement(sql);
        try {
            pstmt.setString(1, ctcolpfx + "%");
            rs = pstmt.executeQuery();
            while (true) {
                if (!rs.next()) { return null; }
                String ctColPropName = rs.getString(1);
                String e = rs.getString(2);
                if (e == null) {
                    byte[] barray = JFunctions.readBytes(rs, 3);
                    if (barray == null && logger.isWarningEnabled()) {
                        logger.warning("Both prop_value and prop_value_ext are null");
                    }
                    e = new String(barray, "US-ASCII");
                }
                // An exact, case-sensitive comparison against the decoded value; the first equal
                // row ends the scan.
                if (e.equals(expression)) {
                    int lastDotPos = ctColPropName.lastIndexOf('.');
                    return ctColPropName.substring(lastDotPos + 1);
                }
            }
        } finally {
            DbContext.close(rs, pstmt);
        }
    }

    /**
     * Reads one chemical-term column for the row identified by rid. The key column is Oracle's
     * rowid pseudocolumn for a JChem table and a rid column otherwise. Exactly one row must match,
     * and ColumnTypeHandler converts column 1 of that row into the returned string.
     */
    public static String getChemTermValue(String idxTableQName, String jcptName, boolean jchemTable,
                                          String chemTermColumnName, String rid) throws Exception {
        String ctValue = null;
        String rowidCol = jchemTable ? "rowid" : "rid";
        String sql = "SELECT " + chemTermColumnName + " FROM " + idxTableQName + " WHERE "
                     + rowidCol + " = ?";
        ResultSet rs = null;
        PreparedStatement pstmt = DbContext.prepareStatement(sql);
        try {
            pstmt.setString(1, rid);
            rs = pstmt.executeQuery();
            // No matching row raises IllegalArgumentException naming the table, key column and
            // rid.
            if (!rs.next()) { throw new IllegalArgumentException("No ROWID in "
                                                                 + idxTableQName + "." + rowidCol
                                                                 + ": " + rid); }
            ctValue = ColumnTypeHandler
                                       .getValue(idxTableQName, jcptName, jchemTable,
                                                 chemTermColumnName, rs, 1);
            // Advancing a second time checks uniqueness: a further row raises
            // IllegalArgumentException instead of silently returning the first value.
            if (rs.next()) { throw new IllegalArgumentException("Too many ROWIDs in "
                                                                + idxTableQName + "." + rowidCol
                                                                + ": " + rid); }
        } finally {
            DbContext.close(rs, pstmt);
        }
        return ctValue;
    }

}

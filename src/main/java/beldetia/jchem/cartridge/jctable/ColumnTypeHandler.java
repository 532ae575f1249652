/*
 * Converts string values to and from the JDBC type of a table column, binding them to
 * PreparedStatement parameters or reading them from a ResultSet. Column types come from the
 * metadata of a query that returns no rows and are cached in colTypes. The cache is cleared
 * whenever the "validityTimestamp" property that JcMetaDataFunctions reports for the table
 * changes. The static setValue and getValue look up, or create, one handler per qualified table
 * name in a shared map and delegate to it. Binary, LOB and date types are recognised but always
 * end in an exception.
 */
package beldetia.jchem.cartridge.jctable;

import beldetia.jchem.cartridge.JcMetaDataFunctions;
import beldetia.jchem.cartridge.dbsession.DbContext;
import beldetia.jchem.cartridge.util.JCartLogger;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Not thread-safe.
 */
public class ColumnTypeHandler {

    private static JCartLogger logger = JCartLogger.getLogger(ColumnTypeHandler.class);
    /**
     * Qualified table name whose columns are described; it is also the key of this handler in
     * colTypeCache.
     */
    private String tableName = null;
    private String jchemPropTableName;
    private boolean jchemTable;
    /**
     * Last validityTimestamp seen; null until the first check, so the first lookup always clears
     * and loads colTypes.
     */
    private String tableValidity;
    //key: column name, String
    //value: Column JDBC type, Integer
    private Map colTypes = new HashMap();
    /* Maps a table name to the table's ColumnTypeHandler. */
    private static Hashtable colTypeCache = new Hashtable();

    /**
     * Starts with an empty colTypes and a null tableValidity, so column types are only read on the
     * first getColumnType call.
     */
    private ColumnTypeHandler(String tableName, 
                                    String jchemPropTableName, 
                                    boolean jchemTable) {
        this.tableName = tableName;
        this.jchemPropTableName = jchemPropTableName;
        this.jchemTable = jchemTable;
    }

    /**
     * Clears colTypes when the stored timestamp differs from the current one, e.g. stored "A" and
     * current "B" clears the map and stores "B". If the property is null, the stored value stays
     * null, so every call clears the map and the types are read again.
     */
    private void checkCacheValidity() throws Exception {
        String currTableValidity =
            JcMetaDataFunctions.getJChemPropertyForIndex(this.jchemPropTableName, this.tableName, this.jchemTable, "validityTimestamp");
        if (logger.isDebugEnabled()) {
            logger.debug("checkCacheValidity: tableValidity="+this.tableValidity+
                                                ", currTableValidity="+currTableValidity);
        }
        if (this.tableValidity == null ||
            !this.tableValidity.equals(currTableValidity)) {
            colTypes.clear();
            if (logger.isDebugEnabled()) {
                logger.debug("colTypes cleared");
            }
            this.tableValidity = currTableValidity;
        }
    }
    
    private int getColumnType(String colName) throws Exception {
        // Must run before the size test so that a cleared map triggers a reload on this same call.
        checkCacheValidity();
        // An empty map means either the first call or a cleared cache.
        if (colTypes.size() == 0) {
            ResultSet rs = null;
            // The always-false condition returns no rows, so only the column metadata is fetched.
            String sql = "SELECT * FROM "+tableName+" WHERE 1 = 2";
            if (logger.isDebugEnabled()) {
                logger.debug("getColumnType: Executing \""+sql+"\"...");
            }
            // The statement uses the session connection and is closed in the finally block, which
            // also closes its result set.
            Statement stmt = DbContext.getSession().getConnection().createStatement();
            try {
                rs = stmt.executeQuery(sql);
                ResultSetMetaData rsMetaData = rs.getMetaData();
                int colCount = rsMetaData.getColumnCount();
                // ResultSetMetaData columns are numbered from 1, hence ix+1.
                for (int ix=0;ix<colCount;ix++) {
                    String name = rsMetaData.getColumnName(ix+1);
                    Integer type = new Integer(rsMetaData.getColumnType(ix+1));
                    colTypes.put(name, type);
                    if (logger.isDebugEnabled()) {
                        logger.debug("column '"+name+"' of type "+type);
                    }
                }
            }
            finally {
                stmt.close();
            }
            
        }
        // The requested name is upper-cased before lookup, so "mw" finds the entry only if the
        // metadata reported the name as "MW".
        Integer colType = (Integer)colTypes.get(colName.toUpperCase());
        // An unknown column yields an IllegalArgumentException rather than a default type.
        if (colType == null)
            throw new IllegalArgumentException("Column " + colName + " has no " + 
                                                    "type info.");
            
        return colType.intValue();
    }
    
    synchronized public String getJchemPropTableName() {
        return jchemPropTableName;
    }

    /* Binds stringValue to the statement using the JDBC type of the column.
     */
    public void setValue(String colName, 
                               String stringValue,
                               PreparedStatement ps,
                               int paramIdx) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("setValue: colName="+colName+", stringValue="+stringValue);
        }
        // The type lookup comes first, even for null values, because setNull needs the column's
        // SQL type.
        int targetType = this.getColumnType(colName);
        if (stringValue == null) {
            ps.setNull(paramIdx, targetType);
            return;    
        }
        // Set only for the types that have no conversion; after the switch breaks, this name goes
        // into the exception at the end.
        String oraDataType = null;
        switch (targetType) {
        case Types.BLOB :
            oraDataType="BLOB";
            break;
        case Types.LONGVARBINARY :
            oraDataType="LONGRAW";
            break;    
        case Types.BINARY :
        case Types.VARBINARY :
            oraDataType="RAW";
            break;
        case Types.VARCHAR :
        case Types.CHAR :
        case Types.LONGVARCHAR :
            // Character types receive the value unchanged.
            ps.setString(paramIdx, stringValue);
            return;
        case Types.CLOB :
            oraDataType="CLOB";
            break;
        case Types.DECIMAL :
        case Types.NUMERIC :
            // Malformed text such as "1,5" throws NumberFormatException from the BigDecimal
            // constructor.
            ps.setBigDecimal(paramIdx, new BigDecimal(stringValue));
            return;
        case Types.REAL :
            ps.setFloat(paramIdx, Float.parseFloat(stringValue));
            return;
        case Types.FLOAT :
        case Types.DOUBLE :
            ps.setDouble(paramIdx, Double.parseDouble(stringValue));
            return;    
        case Types.TINYINT :
            // Values outside -128..127, e.g. "200", throw NumberFormatException; the same range
            // rule applies to the short, int and long cases.
            ps.setByte(paramIdx, Byte.parseByte(stringValue));
            return;
        case Types.SMALLINT :
            ps.setShort(paramIdx, Short.parseShort(stringValue));
            return;
        case Types.INTEGER :
            ps.setInt(paramIdx, Integer.parseInt(stringValue));
            return;
        case Types.BIGINT :
            ps.setLong(paramIdx, Long.parseLong(stringValue));
            return;
        case Types.DATE :
        case Types.TIME :
        case Types.TIMESTAMP :
            oraDataType="DATE";
            break;
        case Types.BIT :
            // Only "true" in any letter case binds true; "1" or "yes" bind false.
            ps.setBoolean(paramIdx, (stringValue != null && stringValue.equalsIgnoreCase("true")));
            return;
        // JDBC types not listed above fail with IllegalArgumentException before any binding.
        default:
            throw new IllegalArgumentException("Obscure, unsupported JDBC type for user defined column (" + colName + 
                                                    "): "+targetType);
        }
        // Reached only through a break, that is for BLOB, LONG RAW, RAW, CLOB and date/time
        // columns.
        throw new Exception("Unsupported type for user defined column (" + colName + "): "+oraDataType);
    }

    /* Reads the value at paramIdx as a string, using the JDBC type of the column.
     */
    private String getValue(String colName, 
                               ResultSet rs,
                               int paramIdx) throws Exception {
        // Chooses the getter the same way setValue chooses the setter, so a value written by
        // setValue reads back in the same string form.
        int targetType = this.getColumnType(colName);
        String oraDataType = null;
        switch (targetType) {
        case Types.BLOB :
            oraDataType="BLOB";
            break;
        case Types.LONGVARBINARY :
            oraDataType="LONGRAW";
            break;    
        case Types.BINARY :
        case Types.VARBINARY :
            oraDataType="RAW";
            break;
        case Types.VARCHAR :
        case Types.CHAR :
        case Types.LONGVARCHAR :
            // getString already returns null for SQL NULL, so no wasNull check is needed.
            return rs.getString(paramIdx);
        case Types.CLOB :
            oraDataType="CLOB";
            break;
        case Types.DECIMAL :
        case Types.NUMERIC :
            // getBigDecimal returns null for SQL NULL, so the null test replaces a wasNull check.
            BigDecimal v = rs.getBigDecimal(paramIdx);
            if (v == null)
                return null;
                
            return String.valueOf(v);
        case Types.REAL :
            // Primitive getters return 0 or false for SQL NULL; e.g. a NULL REAL gives "0.0",
            // which nullIfWasNull then turns into null.
            return nullIfWasNull(rs, String.valueOf(rs.getFloat(paramIdx)));
        case Types.FLOAT :
        case Types.DOUBLE :
            return nullIfWasNull(rs, String.valueOf(rs.getDouble(paramIdx)));
        case Types.TINYINT :
            return nullIfWasNull(rs, String.valueOf(rs.getByte(paramIdx)));
        case Types.SMALLINT :
            return nullIfWasNull(rs, String.valueOf(rs.getShort(paramIdx)));
        case Types.INTEGER :
            return nullIfWasNull(rs, String.valueOf(rs.getInt(paramIdx)));
        case Types.BIGINT :
            return nullIfWasNull(rs, String.valueOf(rs.getLong(paramIdx)));
        case Types.DATE :
        case Types.TIME :
        case Types.TIMESTAMP :
            oraDataType="DATE";
            break;
        case Types.BIT :
            return nullIfWasNull(rs, String.valueOf(rs.getBoolean(paramIdx)));
        default:
            throw new IllegalArgumentException("Obscure, unsupported JDBC type for user defined column (" + colName + 
                                                    "): "+targetType);
        }
        throw new Exception("Unsupported type for user defined column (" + colName + "): "+oraDataType);
    }

    /* Returns null when the last column read was SQL NULL, otherwise value.
     */
    private static String nullIfWasNull(ResultSet rs, String value) throws Exception {
        // wasNull refers to the most recent getter call, so this must run right after that getter
        // and before any other read from rs.
        return rs.wasNull() ? null : value;
    }

    /**
     * Returns the cached handler for the table unless its property table name differs from
     * jcptName, in which case a new handler replaces it and the cached column types are dropped.
     * The jchemTable flag is not compared, so a different flag alone keeps the old handler.
     */
    private static ColumnTypeHandler getColumnTypeHandler(String idxTableQName,
                                              String jcptName,
                                              boolean jchemTable) {
        ColumnTypeHandler userDefColCache = (ColumnTypeHandler)colTypeCache.get(idxTableQName);
        if (userDefColCache == null) {
            userDefColCache =
                new ColumnTypeHandler(idxTableQName, jcptName, jchemTable);
            colTypeCache.put(idxTableQName, userDefColCache);
        }
        else {
            String cachedJcpTabName = userDefColCache.getJchemPropTableName();
            if (!cachedJcpTabName.equals(jcptName)) {
                userDefColCache =
                    new ColumnTypeHandler(idxTableQName, jcptName, jchemTable);
                colTypeCache.put(idxTableQName, userDefColCache);
            }
        }
        return userDefColCache;
    }

    
    /**
     * Entry point for binding: resolves the handler for the table, then binds through its column
     * type.
     */
    public static void setValue(String idxTableQName,
                               String jcptName,
                               boolean jchemTable,
                               String colName, 
                               String stringValue,
                               PreparedStatement ps,
                               int paramIdx) throws Exception {

        ColumnTypeHandler userDefColCache = getColumnTypeHandler(idxTableQName, jcptName, jchemTable);
        userDefColCache.setValue(colName, stringValue, ps, paramIdx);
    }
    
    /**
     * Entry point for reading: resolves the handler for the table, then returns the column value
     * as a string or null.
     */
    public static String getValue(String idxTableQName,
                               String jcptName,
                               boolean jchemTable,
                               String colName, 
                               ResultSet rs,
                               int paramIdx) throws Exception {

        ColumnTypeHandler userDefColCache = getColumnTypeHandler(idxTableQName, jcptName, jchemTable);
        return userDefColCache.getValue(colName, rs, paramIdx);
    }
}

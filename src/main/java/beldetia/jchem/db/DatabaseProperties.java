/*
 * Stores and reads string properties as name/value rows in one database table, with values over
 * 200 characters kept in a separate binary column. Names are matched case-insensitively by
 * wrapping both sides in UPPER when the driver lists that function. Reads run either a fresh
 * statement per call or one cached prepared statement, chosen by setUsePreparedStatement; close()
 * releases the cached one. setProperty checks whether a row exists, then routes to addProperty or
 * updateProperty, and a null value routes to deleteProperty. Several methods list groups of
 * properties by running a LIKE query on a dotted name prefix and cutting the fixed prefix and
 * suffix from each returned name.
 */
package beldetia.jchem.db;

import beldetia.jchem.db.sql.TypeConverter;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Vector;

public class DatabaseProperties implements TableTypeConstants {
    /**
     * Default table name used by the Connection constructor; it is public, static and not final,
     * so reassigning it affects instances created afterwards.
     */
    public static String DEFAULT_PROPERTY_TABLE = "JChemProperties";

    public static final String NAME_COLUMN = "prop_name";
    public static final String VALUE_COLUMN = "prop_value";
    public static final String VALUE_COLUMN_EXT = "prop_value_ext";

    Connection con;
    /**
     * Set in the constructors from the driver's string function list; addUpper reads it to decide
     * whether name comparisons are case-insensitive.
     */
    boolean upperExists = false;
    private String propertyTableName = null;
    /**
     * DBMS code from DatabaseOptions; addProperty uses it to choose how binary values are bound.
     */
    int dbmsType;
    /**
     * Created lazily by getReaderPreparedStatement on the first prepared read, reused for every
     * later prepared read, and closed only by close().
     */
    private PreparedStatement readerPreparedStatement;
    private boolean usePreparedStatement;
	/**
	 * When true, table property names get the "idx" prefix and the descriptor and synthesis
	 * lookups refuse to run.
	 */
	boolean indexTable;

    /**
     * Uses the default table name and leaves indexTable false.
     */
    public DatabaseProperties(Connection con) throws SQLException {
        propertyTableName = DatabaseProperties.DEFAULT_PROPERTY_TABLE;
        this.con = con;
        DatabaseMetaData dbmd;
        String functions;
        dbmd = con.getMetaData();
        functions = dbmd.getStringFunctions();
        dbmsType = DatabaseOptions.getDBMSType(con);
        if (functions != null) {
            // Searches the comma-separated function list for the name in either letter case.
            upperExists = functions.indexOf("UPPER") > 0 || functions.indexOf("upper") > 0;
        }
    }

    public DatabaseProperties(ConnectionHandler conh) throws SQLException {
    	this(conh,false);
    }
    
    /**
     * Takes the table name from the handler rather than the static default.
     */
    public DatabaseProperties(ConnectionHandler conh,boolean indexTable) throws SQLException {
        this.con = conh.getConnection();
        propertyTableName = conh.getPropertyTable();
        DatabaseMetaData dbmd;
        String functions;
        dbmd = con.getMetaData();
        functions = dbmd.getStringFunctions();
        dbmsType = DatabaseOptions.getDBMSType(con);
        if (functions != null) {
            upperExists = functions.indexOf("UPPER") > 0 || functions.indexOf("upper") > 0;
        }
        this.indexTable = indexTable;
    }
    
    /**
     * Only the connection and table name are replaced; a reader prepared statement that has
     * already been created is kept as it is.
     */
    void setConnectionHandler(ConnectionHandler ch) {
    	con = ch.getConnection();
    	propertyTableName = ch.getPropertyTable();
    }
    
    /**
     * Example: with upperExists true, "prop_name" becomes "UPPER(prop_name)"; with it false the
     * text is returned unchanged, so matching then follows the database's own case rules.
     */
    String addUpper(String s) {
        return (upperExists ? "UPPER(" : "") + s + (upperExists ? ")" : "");
    }

    // Doubles single quotes so the value can be embedded in an SQL string literal.
    private static String escapeQuotes(String s) {
        return s == null ? null : s.replace("'", "''");
    }

    /**
     * The placeholder is wrapped in UPPER as well, so the bound name is folded the same way as the
     * stored column.
     */
    private PreparedStatement getReaderPreparedStatement() throws SQLException {
        if (readerPreparedStatement == null){
            String sql = 
                    "SELECT " + VALUE_COLUMN + " , " + VALUE_COLUMN_EXT +
                                    " FROM " +propertyTableName + " WHERE " +
                                    addUpper(NAME_COLUMN) + " = " + 
                                    addUpper("?");
            readerPreparedStatement = con.prepareStatement(sql); 
        }
        return readerPreparedStatement;
    }

    /**
     * Inlines the name as a literal; for example a name o'x becomes 'o''x' through escapeQuotes.
     */
    private String getReaderSQL(String name) {
        String sql = 
                      "SELECT " + VALUE_COLUMN + " , " + VALUE_COLUMN_EXT +
                                " FROM " +propertyTableName + " WHERE " +
                                addUpper(NAME_COLUMN) + " = " + 
                                addUpper("'" + escapeQuotes(name) + "'");
        return sql;
    }
    

    /**
     * The one-element array absorbs the existence flag, so a missing row and a row whose values
     * are null both return null.
     */
    public String getProperty(String name) throws SQLException {
        return getProperty(name, new boolean[1]);
    }

    /**
     * Tells an existing row apart from a missing one even when the stored value is null;
     * setProperty relies on this to choose between insert and update.
     */
    private boolean propertyExists(String name) throws SQLException {
        boolean[] exists = new boolean[1];
        getProperty(name,exists);
        return exists[0];
    }

	/**
	 * exists[0] is the out-parameter for row presence. The value comes from the short column, and
	 * only when that is null does a second query read the binary column.
	 */
	private String getProperty(String name,boolean exists[]) throws SQLException {
        String value = null;
        ResultSet rs = null;
        Statement stmt = null;
		if (usePreparedStatement) {
		    PreparedStatement pstmt = getReaderPreparedStatement();
            stmt = pstmt;
		    pstmt.setString(1, name);
		    rs = pstmt.executeQuery();
		} else {
		    stmt = con.createStatement();
		    rs = stmt.executeQuery(getReaderSQL(name));
		}
		try {
            // Cleared before the row is checked, so a reused array never reports a stale true.
            exists[0] = false;
            if (rs.next()){
                exists[0] = true;
                value = rs.getString(1);
                if (value == null) {
                    // addProperty and updateProperty write a null short value whenever they store
                    // an extended value, so null in column 1 signals that the text is in the
                    // binary column.
                    value = getExtendedProperty(name);
                }
            }
        } finally {
		    rs.close();
            // The cached prepared statement must stay open for later reads, so only the per-call
            // statement is closed.
            if (!usePreparedStatement) {
                stmt.close();
            }
        }
        return value;
	}

    /**
     * Issues its own query for the binary column and decodes the bytes as ASCII; it returns null
     * when there is no row or the column is null.
     */
    private String getExtendedProperty(String name) throws SQLException { 
        String value = null;
        String sql = 
            "SELECT " + VALUE_COLUMN_EXT + 
                " FROM " + propertyTableName + " WHERE " + 
                addUpper(NAME_COLUMN) + " = " + 
                addUpper("'" + escapeQuotes(name) + "'");
        Statement stmt = con.createStatement();
        ResultSet rs = stmt.executeQuery(sql);
        try {
            if (rs.next()) {
                byte[] data = DatabaseTools.readBytes(rs, 1);
                if (data != null) {
                    try {
                        // ASCII matches the encoding the PostgreSQL branch and updateProperty use
                        // when writing.
                        value = new String(data, "ASCII");
                    } catch (java.io.UnsupportedEncodingException usee) { }
                }
            }
        } finally {
            rs.close();
            stmt.close();
        }
        return value;
    }

    /**
     * Returns Integer.MIN_VALUE as the "absent" marker; getTableType tests for exactly this value.
     * A value that will not parse is rethrown with the property name in the message.
     */
    public int getIntProperty(String name) throws SQLException {
        String s = getProperty(name);
        if (s != null) {
            try {
                return Integer.parseInt(s);
            } catch(NumberFormatException nfe) {
                throw new NumberFormatException("ERROR: "+
                                                "Cannot parse integer property \""+name+
                                                "\" in property table "
                                                );
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Inserts without checking for an existing row. The 200-character split matches the
     * VARCHAR(200) value column in createCreateStatement: a 200-character value goes to the short
     * column, a 201-character one to the binary column.
     */
    public void addProperty(String name, String value) throws SQLException {
        if (value == null) {
            deleteProperty(name);
            return;
        }
        boolean extended = false;
        if (value.length() > 200) {
            extended = true;
        }
        String sql = "INSERT INTO " + propertyTableName + " (" + NAME_COLUMN + ", " + VALUE_COLUMN; 
        if (extended) {
            sql += ", prop_value_ext) VALUES (?,?,?)";
        } else {
             sql += " ) VALUES (?,?)";
        }
        PreparedStatement pstmt = con.prepareStatement(sql);
        pstmt.setString(1, name);
        if (extended) {
            // The null short value is what getProperty later uses to find the extended value.
            pstmt.setNull(2, Types.VARCHAR);
            try {
                // PostgreSQL gets the bytes bound directly; every other DBMS gets a stream over
                // the value's bytes.
                if (dbmsType == DatabaseOptions.POSTGRESQL) {
                    pstmt.setBytes(3, value.getBytes("ASCII")); 
                }
                 else { // All other DBMSs
                     pstmt.setBinaryStream(3,new ByteArrayInputStream(value.getBytes()),value.length());
                }
            } catch (java.io.UnsupportedEncodingException usee) { }
        } else {
             pstmt.setString(2, value);
        }
        try {
            pstmt.execute();
        } finally {
            pstmt.close();
        }
    }

    /**
     * Updates by case-insensitive name. A short value sets only the short column and leaves the
     * binary column as it was, which does not matter because getProperty reads the binary column
     * only when the short one is null.
     */
    public void updateProperty(String name, String value) throws SQLException {
        if (value == null) {
            deleteProperty(name);
            return;
        }
        boolean extended = false;
        if (value.length() > 200) {
            extended = true;
        }
        String sql = "UPDATE " + propertyTableName + " SET " + VALUE_COLUMN + "=? ";
        if (extended) {
            sql += ", prop_value_ext=?";
        }
        sql += " WHERE " + addUpper(NAME_COLUMN) + "=" + addUpper("'" + escapeQuotes(name) + "'");
        PreparedStatement pstmt = con.prepareStatement(sql);
        if (extended) {
            // Nulling the short column marks the row as extended for readers.
            pstmt.setString(1,null);
            try {
                pstmt.setBytes(2, value.getBytes("ASCII"));
            } catch (java.io.UnsupportedEncodingException usee) { }
        } else {
            pstmt.setString(1, value);
        }
        try {
            pstmt.executeUpdate();
        } finally {
            pstmt.close();
        }
    }
    
    /**
     * A null value deletes the row; otherwise one read decides whether to insert or update.
     */
    public void setProperty(String name, String value) throws SQLException {
        if (value == null) {
            deleteProperty(name);
        } else {
            if (!propertyExists(name)) {
                addProperty(name,value);
            } else {
                updateProperty(name,value);
            }
        }
    }

    /**
     *  Increments the param long property value with 1.
     *  If the property doesn't exist in the dictionary,
     *  the value will be set to "1".
     *  It can be used as a counter for the programmer.
     *  @return The new property value
     */
    public long incrementProperty(String name) throws SQLException {
        // A stored value that is not a number makes Long.parseLong throw NumberFormatException.
        // Example: a stored "41" returns 42 and "42" is written back.
        long value = 0;
        String s = getProperty(name);
        if (s == null) {
            addProperty(name, "1");  
            value = 1;
        } else {
            value = Long.parseLong(s) + 1;
            updateProperty(name, "" + value);
        }
        return value;
    }
	
    /**
     * Matches the name case-insensitively and does nothing if no row matches.
     */
    public void deleteProperty(String name) throws SQLException {
        String sql = "DELETE FROM " + propertyTableName + " WHERE " + 
                     addUpper(NAME_COLUMN) + " = " + addUpper("'" + escapeQuotes(name) + "'");
        Statement stmt = con.createStatement();
        try {
          stmt.executeUpdate(sql);
        } finally {
          stmt.close();
        }
    }

    /**
     * Builds the DDL: a VARCHAR(200) primary-key name column, a VARCHAR(200) value column and a
     * binary column whose local type name comes from TypeConverter. On DB2 the binary type gets a
     * (1M) size, and on MySQL a storage engine clause is added when the table type is not the
     * default.
     */
    static String createCreateStatement(ConnectionHandler conh, 
                                        boolean constraintNeeded,
                                        int mySqlTableType) 
                                                throws SQLException { 
        TypeConverter tc = new TypeConverter(conh.getConnection());
        String propertyTableName = conh.getPropertyTable();
        constraintNeeded = false;
        int dbmsType = DatabaseOptions.getDBMSType(conh.getConnection());
        String typeName = tc.getLocalTypeByCode(Types.LONGVARBINARY);
        if (dbmsType == DatabaseOptions.DB2) {
            typeName += "(1M)";
        }
        String sql = "CREATE TABLE " + propertyTableName + "(\n" +
            "\t" + NAME_COLUMN + " " + tc.getLocalTypeByCode(Types.VARCHAR) + "(200) NOT NULL " +
                       (constraintNeeded ? "CONSTRAINT Constraint_"+propertyTableName+"_PK " : "")+
                       "PRIMARY KEY,\n" +
            "\t" + VALUE_COLUMN + " " + tc.getLocalTypeByCode(Types.VARCHAR) + "(200), " +
            VALUE_COLUMN_EXT + " " + typeName;
        sql += ")";
        // The engine clause is added only for MySQL and only when a non-default table type is
        // requested.
        if ((dbmsType == DatabaseOptions.MYSQL) && 
            (mySqlTableType != MYSQL_DEFAULT_TABLE_TYPE)) {
            sql += " TYPE=";
            switch (mySqlTableType) {
                case MYSQL_FORCE_INNO_DB:
                    sql += "INNODB;";
                    break;
                case MYSQL_FORCE_MYISAM:
                    sql += "MyISAM;";
                    break;
            }
        }
        return sql;
    }

    /**
     * Checks for the table by running a SELECT on it. Any SQLException yields false, including one
     * caused by the connection rather than by a missing table.
     */
    public static boolean propertyTableExists(ConnectionHandler conh) {
        try {
            Connection con = conh.getConnection();
            String proptable = conh.getPropertyTable();
            String sql = "SELECT PROP_VALUE FROM " + proptable + " WHERE PROP_NAME='test'";
            Statement stmt = con.createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            rs.next();
            rs.close();
            stmt.close();
        } catch (SQLException e) {
            return false;
        }
        return true;
    }

    public static void createPropertyTable(ConnectionHandler conh) throws SQLException {
        // Passes 0 as the MySQL table type.
        createPropertyTable(conh, 0);
    }

    /**
     * Creates the table, then saves the DatabaseOptions built from the handler.
     */
    public static void createPropertyTable(ConnectionHandler conh,
                                           int mySqlTableType) throws SQLException {        
        Connection con = conh.getConnection();
        Statement stmt = con.createStatement();
        DatabaseOptions dbOptions = new DatabaseOptions(conh);
        boolean constraintNeeded = dbOptions.constraintNeededForPrimaryKey;
        String sql = createCreateStatement(conh,constraintNeeded,mySqlTableType);
        try {
            stmt.executeUpdate(sql);
        } catch (SQLException e1) {
            System.err.println("Error executing statement:\n" + sql);
            e1.fillInStackTrace();
            throw e1;
        } finally {
            stmt.close();
        }
        // Reached only if the CREATE succeeded, because the catch block rethrows.
        dbOptions.save(conh);
    }

    public Vector getStructureTableNames() throws SQLException {
		return getStructureTableNames(false);
	}

    /**
     * Matches names such as "table.foo.fingerprint.numberOfBits"; with indexTables true the prefix
     * is "idxtable." instead. Each name is trimmed and then cut to its middle part, so
     * "idxtable.foo.fingerprint.numberOfBits" gives "foo".
     */
    public Vector getStructureTableNames(boolean indexTables) throws SQLException {
        Vector names = new Vector();
        String start = indexTables?"idxtable.":"table.";
        String end = ".fingerprint.numberOfBits";
        
        String sql = "SELECT "+NAME_COLUMN+" FROM " + propertyTableName + " WHERE " + addUpper(NAME_COLUMN) + " LIKE " + addUpper("'"+start+"%"+end+"'");
        Statement stmt = con.createStatement();
        ResultSet rs = stmt.executeQuery(sql);
        try {
            while (rs.next()) {
                String nameColumn = rs.getString(1);
                // we need to cut out the first part 'table.' and the last part '.fingerprint.numberOfBits'
                nameColumn = nameColumn.trim();
                String name = nameColumn.substring(start.length(),nameColumn.length()-end.length());
                names.addElement(name);
            }
        } finally {
            rs.close();
            stmt.close();
        }
        return names;
    }
 
 
    /**
     * Lists descriptor names stored as "table.<table>.MD.<name>.Type"; for example
     * "table.T.MD.logp.Type" gives "logp".
     */
    String[] getMolecularDescriptors(String tableName) throws SQLException {
		jchemTablesOnly();
        String propsPrefix = "table." + tableName+".MD.";
        String postFix = ".Type";
        String sql = "SELECT " + NAME_COLUMN + " FROM " + propertyTableName + " WHERE " + addUpper(NAME_COLUMN) + " LIKE " + addUpper("'" + escapeQuotes(propsPrefix) + "%" + postFix + "'");

        Statement stmt = con.createStatement();
        Vector mdNames = new Vector();
        ResultSet rs = stmt.executeQuery(sql);
        try {
            while (rs.next()) {
                String nameColumn = rs.getString(1);
                String name = nameColumn.substring(propsPrefix.length(), nameColumn.length() - postFix.length());
                mdNames.add(name);
            }
        } finally {
            rs.close();
            stmt.close();
        }
        
        String[] names = new String[mdNames.size()];
        for (int i = 0; i < names.length; i++){
            names[i] = (String)mdNames.get(i);
        }
        return names;
    }
    
    /**
     * Called first by the descriptor and synthesis-name methods, so instances made for index
     * tables throw before any SQL runs.
     */
    private void jchemTablesOnly() {
        if (indexTable) {
            throw new UnsupportedOperationException("This operation doesn't support JChem Cartridge index tables.");
        }
    }

    /**
     * Returns the text after "table.<table>.MD.<descriptor>.CONF.", sorted by full property name;
     * for example "table.T.MD.d.CONF.c1" gives "c1".
     */
    String[] getMDConfigs(String tableName, String descriptorName)  
        throws SQLException {
		jchemTablesOnly();
        String propsPrefix = "table." + tableName + ".MD." + descriptorName + ".CONF.";

        String sql = "SELECT " + NAME_COLUMN + " FROM " + propertyTableName + 
              " WHERE " + addUpper(NAME_COLUMN) + " LIKE " + addUpper("'"+escapeQuotes(propsPrefix)+"%'") +
              " ORDER BY " + NAME_COLUMN;
        Statement stmt = con.createStatement();
        Vector mdConfigs = new Vector();
        ResultSet rs = stmt.executeQuery(sql);
        try {
            while (rs.next()) {
            	String nameColumn = rs.getString(1);
                String name = nameColumn.substring(propsPrefix.length());
                mdConfigs.add(name);
            }
        } finally {
            rs.close();
            stmt.close();
        }
        
        String[] configs = new String[mdConfigs.size()];
        for (int i = 0; i < configs.length; i++){
            configs[i] = (String)mdConfigs.get(i);
        }
        return configs;
    }
    
    /**
     * Removes every property whose name starts with "table.<table>.MD.<descriptor>.", which covers
     * the type entry and all configurations.
     */
    void deleteMDProperties(String tableName,String descriptorID)
        throws SQLException{
		jchemTablesOnly();
        String prefix = "table." + tableName + ".MD." + descriptorID + ".";
        
        String sql = "DELETE  FROM " + propertyTableName + 
                    " WHERE " + addUpper(NAME_COLUMN) + " LIKE " + addUpper("'" +escapeQuotes(prefix)+"%'");
        
        Statement stmt = con.createStatement();
        stmt.execute(sql);
    }
    
    /**
     * Lists synthesis names stored as "synthesis.<name>.Settings"; for example
     * "synthesis.S.Settings" gives "S".
     */
    String[] getSynthesisNames() throws SQLException {
		jchemTablesOnly();
        String propsPrefix = "synthesis.";
        String postFix = ".Settings";
        String sql = "SELECT " + NAME_COLUMN + " FROM " + propertyTableName + 
                     " WHERE " + addUpper(NAME_COLUMN) + " LIKE " + 
                     addUpper("'" + propsPrefix + "%" + postFix + "'");

        Statement stmt = con.createStatement();
        ArrayList sNames = new ArrayList();
        ResultSet rs = stmt.executeQuery(sql);
        try {
	        while (rs.next()) {
	            String nameColumn = rs.getString(1);
	            String name = nameColumn.substring(propsPrefix.length(),
	                            nameColumn.length() - postFix.length());
	            sNames.add(name);
	        }
	    } finally {
		    rs.close();
		    stmt.close();
        }
        
        String[] names = new String[sNames.size()];
        for (int i = 0; i < names.length; i++){
            names[i] = (String)sNames.get(i);
        }
        return names;
    }
    
    /**
     * Replaces each synthesis name in the array with the structure table name from
     * SynthesisHandler.
     */
    public String[] getSynthesisStructureTableNames() throws SQLException{
        String[] names = getSynthesisNames();
        for (int x = 0; x < names.length; x++){
            names[x] = SynthesisHandler.getStructureTableName(names[x]);
        }
        return names;
    }

    /**
     * Deletes every property whose name starts with "synthesis.<name>.".
     */
    void deleteSynthesisProperties(String synthesisName)
        throws SQLException{
        String prefix = "synthesis." + synthesisName + ".";
        String sql = "DELETE  FROM " + propertyTableName + 
                     " WHERE " + addUpper(NAME_COLUMN) + " LIKE " + addUpper("'" +escapeQuotes(prefix)+"%'");
        
        Statement stmt = con.createStatement();
        stmt.execute(sql);
    }

    /**
     * Whether to use prepared statement in the read operations.
     */
    public boolean isUsePreparedStatement() {
        return usePreparedStatement;
    }

    /**
     * Sets whether to use prepared statement in the read operations.
     */
    public void setUsePreparedStatement(boolean usePreparedStatement) {
        this.usePreparedStatement = usePreparedStatement;
    }
    
    /** 
     * Returns the column names taken from the chem term column property
     * records of the given table / index table; the names are
     * in UPPER CASE.
     */
    public String[] getChemTermColumns(String tableName) throws SQLException {
        // The prefix depends on indexTable. The column name is taken as the text after the last
        // dot of each matching name, then upper-cased.
        String propsPrefix = CTColumnPropUtil.
                getChemTermColumnPropNamePfx(tableName, indexTable);
        
        String sql = "SELECT " + NAME_COLUMN + " FROM " + propertyTableName + 
                     " WHERE " + addUpper(NAME_COLUMN) + " LIKE " + 
                     addUpper("'" + escapeQuotes(propsPrefix) + "%'");

        Statement stmt = con.createStatement();
        Vector ctColNames = new Vector();
        ResultSet rs = stmt.executeQuery(sql);
        try {
            while (rs.next()) {
                String propName = rs.getString(1);
                int lastDotPos = propName.lastIndexOf('.');
                String colName = propName.substring(lastDotPos + 1);
                ctColNames.add(colName.toUpperCase());
            }
        } finally {
            rs.close();
            stmt.close();
        }
        return (String[])ctColNames.
            toArray(new String[ctColNames.size()]);
    }

    /**
     * Sets the JChem Expression to be used with the given table/column
     * in insert operations.
     */
    public void setChemTermForColumn(String tableName, String columnName, 
            String expression) throws SQLException {
        // Goes through setProperty, so a null expression removes the entry.
        String name = CTColumnPropUtil.getChemTermColumnPropName(
                tableName, indexTable, columnName);
        String value = expression; 
        setProperty(name, value);
    }

    /**
     * Returns the JChem Expression to be used with the given table/column
     * in insert operations.
     */
    public String getChemTermForColumn(String tableName, String columnName) 
    		throws SQLException {
        return getProperty(CTColumnPropUtil.getChemTermColumnPropName(
                tableName, indexTable, columnName));
    }

    /**
     * Deletes the JChem Expression to be used with the given table/column
     * in insert operations.
     */
    public void deleteChemTermForColumn(String tableName, String columnName) 
        	throws SQLException {
        deleteProperty(CTColumnPropUtil.getChemTermColumnPropName(
                tableName, indexTable, columnName));
    }

    /**
     * Returns the tableType value of the given table. In case of no 
     * table type value defined for the given table, the method returns
     * <code>2</code>.
     * @param tableName The name of the stucture table.
     * @throws SQLException If there is a database access problem.
     */
    public int getTableType(String tableName) throws SQLException {
        // A missing property gives the Integer.MIN_VALUE marker from getIntProperty, which is
        // mapped to 2.
        String prefix = indexTable ? "idx" : "";
        int mode = getIntProperty(prefix + "table." + tableName + ".tableType");
        if (mode == Integer.MIN_VALUE) {
            mode = 2;
        }
        return mode;
    }

    /**
     * Returns <code>true</code> if the tautomer duplicate filtering mode is
     * enabled for the given table; <code>false</code> otherwise.
     * <p>
     * <code>tautomerDuplicateFiltering</code> is a table property the naming 
     * scheme of which is <code>&lt;idx>table.&lt;table name>.tautomerDuplicateFiltering</code>.
     * Its value is enabled if it is the string "true", ignoring case and
     * surrounding whitespace.</p>
     * <p>
     * In case of table types <code>3</code> and <code>4</code> the
     * tautomer duplicate removal mode is not supported, so the method
     * always returns <code>false</code>.
     * <p>
     * @param tableName the name of the structure table to check
     */
    public boolean isTautomerDuplicateFilteringEnabled(String tableName) throws SQLException {
        String prefix = indexTable ? "idx" : "";
        String prop = getProperty(prefix + "table." + tableName + ".tautomerDuplicateFiltering");
        boolean result = false;
        if (prop != null && prop.trim().equalsIgnoreCase("true")) {
            result = true;
        }
        // The table type is looked up even when the flag is off; query and Markush library types
        // force false whatever the stored flag says.
        int tableType = getTableType(tableName);
        if (tableType == TABLE_TYPE_QUERY_STRUCTURES || tableType == TABLE_TYPE_MARKUSH_LIBRARIES) {
            result = false;
        }
        return result;
    }

    /**
     * Only the cached reader statement is closed; the connection is left open.
     */
    public void close() throws SQLException{
        if (readerPreparedStatement != null){
            readerPreparedStatement.close();
        }
    }
}

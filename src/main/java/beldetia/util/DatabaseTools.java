package beldetia.util;

import beldetia.jchem.db.FieldInfo;
import beldetia.jchem.db.TableInfo;

import java.io.UnsupportedEncodingException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * Collection of tiny static extensions to database connectivity
 *
 * @see beldetia.jchem.db
 */

public class DatabaseTools {

    /**
     * Returns true if a simple query can be executed on the connection.
     */
    public static boolean isConnectionAlive(Connection con) {    
        // Some databases reject SELECT without FROM, and every failure of any kind is reported as
        // a dead connection.
        try {
            String s = "SELECT 1";
            Statement stmt = con.createStatement();
            try {
                stmt.executeQuery(s);
            } finally {
                stmt.close();
            }
            return true;
        } catch(Exception e) {
            System.err.println("Connection is dead.");
            return false;
        }
    }   
    
    /**
     * Provides a list with all of the field names of the input tableName.
     * Each field type name is appended to the <code>types</code> list
     * (a new list is used if it is null).
     * Uses TableInfo to obtain the field information.
     */
    public static ArrayList getFieldNames(ConnectionHandler ch, String tableName, ArrayList types) throws SQLException {
        if (types == null) {
            types = new ArrayList();
        }
        // The types list receives one entry per field, in the same order as the returned name
        // list, so the two lists line up by index.
        TableInfo tableFields = TableInfo.getTableInfo(ch, null, tableName);
        Enumeration fields = tableFields.elements();
        ArrayList tableFieldList = new ArrayList();
    
        //while there are still more fields, add the field names and field types
        //to their respective ArrayLists
        while (fields.hasMoreElements()) {
            FieldInfo fi = (FieldInfo)fields.nextElement();
            tableFieldList.add(fi.getName());
            types.add(fi.getTypeName());
        }//end while
        
        return tableFieldList;
    }//end getFieldNames
    
    
    /**
     * Returns the JDBC types of all fields of the input tableName.
     * Uses standard JDBC SQL SELECT command and MetaData for details.
     */
    public static int[] getFieldTypes(ConnectionHandler ch, String tableName) throws SQLException {
        // Obtain a database connection
        Connection con = ch.getConnection();
        StringBuffer sql = new StringBuffer("SELECT ");
    
        ArrayList fieldList = DatabaseTools.getFieldNames(ch, tableName, new ArrayList());
    
        //add each field to the SELECT query
        for (int x = 0; x < fieldList.size(); x++) {
            if (x != 0) {
                sql.append(",");
            }
            sql.append(fieldList.get(x));
        }
    
        // The condition WHERE 1=2 returns no rows, so only the metadata is fetched. The table and
        // field names are placed into the SQL unquoted.
        sql.append(" FROM " + tableName + " WHERE 1=2");
    
        // Closing the statement closes its result set as well.
        Statement stmt = con.createStatement();
        try {
            ResultSet rs = stmt.executeQuery(sql.toString());
            ResultSetMetaData md = rs.getMetaData();
            final int colnum = md.getColumnCount();
            int[] types = new int[colnum];
        
            for (int x = 0; x < colnum; x++) {
                // JDBC column numbers start at 1, so the array index x corresponds to column x + 1.
                types[x] = md.getColumnType(x + 1);
            }
            return types;
        } finally {
            stmt.close();
        }
    }//end getFieldTypes
    
    
    public static boolean isTextType(int type) {
        return (type == java.sql.Types.CHAR) || (type == java.sql.Types.VARCHAR) || (type == java.sql.Types.LONGVARCHAR);
    }//end isTextType
    
    
    public static boolean isIntType(int type) {
        return (type == java.sql.Types.TINYINT) || (type == java.sql.Types.INTEGER) || (type == java.sql.Types.SMALLINT) || (type == java.sql.Types.BIGINT);
    }//end isIntType
    
    
    public static boolean isRealType(int type) {
        return (type == java.sql.Types.DOUBLE) || (type == java.sql.Types.FLOAT) || (type == java.sql.Types.DECIMAL) || (type == java.sql.Types.NUMERIC);
    }//end isRealType

    
    public static byte[] readBytes(ResultSet rs, int idx) throws SQLException {
        return readBytes(rs, idx, null);
    }
    
    
    public static byte[] readBytes(ResultSet rs, String columnName) throws SQLException {
        // An index of 0 tells readBytesOrString to look the column up by name.
        return readBytes(rs, 0, columnName);
    }
    
    
    /*
     * handles String and byte[] as well
     */
    private static byte[] readBytes(ResultSet rs, int idx, String columnName) throws SQLException {
        byte[] bytes = null;
        
        Object result = readBytesOrString(rs, idx, columnName);
        if (result == null) {
            return null;            
        } else if (result instanceof String) {
            try {
                // Text is converted with the ASCII charset, so characters outside ASCII are
                // replaced. If the encoding is unsupported, the method returns null.
                bytes = ((String)result).getBytes("ASCII");
            } catch (UnsupportedEncodingException ex) {
                // ignore
            }
        } else {
            bytes = (byte[])result;
        }
        return bytes;
    }

    
    /*
     * handles byte[] as well
     */
    public static String readString(ResultSet rs, int idx) throws SQLException {
        // Column lookup by name is not available here; an index below 1 is rejected before the
        // database is queried.
        if (idx < 1) {
            throw new IllegalArgumentException("Column index must be 1 or higher (\"" + idx + "\")");
        }
        Object result = readBytesOrString(rs, idx, null);
        if (result == null) {
            return null;            
        } else if (result instanceof String) {
            return (String)result;
        } else {
            try {
                return new String((byte[])result, "ASCII");
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
                return null;
            }
        }
    }
    
    
    private static Object readBytesOrString(ResultSet rs, int idx, String columnName) throws SQLException {
        // reads the raw column object and converts Blob and Clob values
        Object o = null;
        if (idx > 0) {
            o = rs.getObject(idx);
        } else {
            o = rs.getObject(columnName);
        }
        
        if (o == null) {
            return null;
        
        } else if (o instanceof Blob) {
            Blob blob = (Blob)o;
            // Lengths are cast to int, so a LOB longer than Integer.MAX_VALUE is not read
            // correctly. LOB positions start at 1.
            return blob.getBytes(1, (int)blob.length());
        
        } else if (o instanceof Clob) {
            Clob clob = (Clob)o;
            return clob.getSubString(1, (int)clob.length());
        
        } else if (o instanceof byte[]) {
            return o;
        
        } else if (o instanceof String) {
            return o;
        
        } else {
            // Any other column type is an error. The column name shown in the message is resolved
            // from metadata when the column was addressed by index.
            String fName = null;
            if (idx > 0) {
                fName = rs.getMetaData().getColumnName(idx);
            } else {
                fName = columnName;
            }
            throw new SQLException("Cannot handle type in field \"" + fName + "\": " + o.getClass().getName());  
        }
    }
    
}

package beldetia.jchem.db.sql;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts between the java.sql.Types codes and the type names of the connected database, and
 * converts string values into the Java objects of a SQL type.
 */
public class TypeConverter {

    /** The names preferred for a type code when the database lists several names for it. */
    private static final Map<Integer, String[]> PREFERRED = new HashMap<Integer, String[]>();

    /** Type codes tried in order when the database lists no name for a type code. */
    private static final Map<Integer, int[]> SUBSTITUTES = new HashMap<Integer, int[]>();

    static {
        PREFERRED.put(Types.INTEGER, new String[] {"integer", "int", "int4"});
        PREFERRED.put(Types.VARCHAR, new String[] {"varchar", "varchar2"});
        PREFERRED.put(Types.CHAR, new String[] {"char", "character"});
        PREFERRED.put(Types.DOUBLE, new String[] {"double precision", "double", "float8"});
        PREFERRED.put(Types.FLOAT, new String[] {"float"});
        PREFERRED.put(Types.TIMESTAMP, new String[] {"timestamp"});
        PREFERRED.put(Types.BLOB, new String[] {"blob", "longblob"});
        PREFERRED.put(Types.CLOB, new String[] {"clob", "longtext", "text"});
        PREFERRED.put(Types.LONGVARBINARY, new String[] {"longblob", "long varbinary", "image"});

        SUBSTITUTES.put(Types.LONGVARBINARY, new int[] {Types.BLOB, Types.VARBINARY, Types.BINARY});
        SUBSTITUTES.put(Types.BLOB, new int[] {Types.LONGVARBINARY, Types.VARBINARY, Types.BINARY});
        SUBSTITUTES.put(Types.CLOB, new int[] {Types.LONGVARCHAR, Types.VARCHAR});
        SUBSTITUTES.put(Types.FLOAT, new int[] {Types.DOUBLE, Types.REAL});
        SUBSTITUTES.put(Types.DOUBLE, new int[] {Types.FLOAT, Types.REAL});
    }

    /** Type names of the database by type code, in the order the driver lists them. */
    private final Map<Integer, List<String>> names = new HashMap<Integer, List<String>>();

    public TypeConverter(Connection con) throws SQLException {
        DatabaseMetaData md = con.getMetaData();
        ResultSet rs = md.getTypeInfo();
        try {
            while (rs.next()) {
                Integer code = Integer.valueOf(rs.getInt("DATA_TYPE"));
                List<String> list = names.get(code);
                if (list == null) {
                    list = new ArrayList<String>();
                    names.put(code, list);
                }
                list.add(rs.getString("TYPE_NAME"));
            }
        } finally {
            rs.close();
        }
    }

    /**
     * Returns the name of the database's type for a java.sql.Types code.
     * @param sqlType one of the java.sql.Types constants
     * @return the local type name, or null if the database has no type for it
     */
    public String getLocalTypeByCode(int sqlType) {
        String name = lookup(sqlType);
        int[] subst = SUBSTITUTES.get(Integer.valueOf(sqlType));
        for (int i = 0; name == null && subst != null && i < subst.length; i++) {
            name = lookup(subst[i]);
        }
        return name;
    }

    private String lookup(int sqlType) {
        List<String> list = names.get(Integer.valueOf(sqlType));
        if (list == null || list.isEmpty()) {
            return null;
        }
        String[] pref = PREFERRED.get(Integer.valueOf(sqlType));
        if (pref != null) {
            for (int i = 0; i < pref.length; i++) {
                for (String n : list) {
                    if (n.equalsIgnoreCase(pref[i])) {
                        return n;
                    }
                }
            }
        }
        return list.get(0);
    }

    /**
     * Converts a string into the Java object of a SQL type.
     * @param value the value, null stays null
     * @param sqlType one of the java.sql.Types constants
     * @return the converted value
     * @throws SQLException if the string is not a value of the type
     */
    public static Object convert(String value, int sqlType) throws SQLException {
        if (value == null) {
            return null;
        }
        try {
            switch (sqlType) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                return Integer.valueOf(value.trim());
            case Types.BIGINT:
                return Long.valueOf(value.trim());
            case Types.REAL:
                return Float.valueOf(value.trim());
            case Types.FLOAT:
            case Types.DOUBLE:
                return Double.valueOf(value.trim());
            case Types.NUMERIC:
            case Types.DECIMAL:
                return new BigDecimal(value.trim());
            case Types.BIT:
            case Types.BOOLEAN:
                return Boolean.valueOf(value.trim());
            case Types.DATE:
                return java.sql.Date.valueOf(value.trim());
            case Types.TIME:
                return java.sql.Time.valueOf(value.trim());
            case Types.TIMESTAMP:
                return java.sql.Timestamp.valueOf(value.trim());
            default:
                return value;
            }
        } catch (IllegalArgumentException e) {
            throw new SQLException("Cannot convert \"" + value + "\" to SQL type " + sqlType, e);
        }
    }
}

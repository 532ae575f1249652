/*
 * Static JDBC helpers that count a table's rows and drop a table; the table name is appended to
 * the SQL as given, and each statement is closed in a finally block.
 */
package beldetia.jchem.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DBUtil {

    public static int getRowCount(Connection con, String tableName) throws SQLException {
        Statement stmt = con.createStatement();
        String s = "SELECT COUNT(*) FROM " + tableName;
        ResultSet rs = stmt.executeQuery(s);
        int count;
        try {
            // COUNT(*) always returns one row, so an empty table gives 0.
            rs.next();
            count = rs.getInt(1);
        } finally {
            rs.close();
            stmt.close();
        }
        return count;
    }


    public static void dropTable(Connection con, String tableName) throws SQLException {
        String sql = "DROP TABLE " + tableName;

        int dbms = DatabaseOptions.getDBMSType(con);
        // On Oracle, CASCADE CONSTRAINTS is appended so that constraints referencing the table are
        // dropped with it.
        if (dbms == DatabaseOptions.ORACLE) {
            sql += " CASCADE CONSTRAINTS";
        }

        Statement stmt = con.createStatement();
        try {
            stmt.executeUpdate(sql);
        } finally {
            stmt.close();
        }
    }
}

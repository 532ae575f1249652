package beldetia.jchem.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This class provides functionality concerning the table names in a database
 */
public class TableNames {

    /**
     * Checks if a name of a table or a view is valid
     */
    public static boolean isTable(Connection con, String table) throws SQLException {
        boolean success = true;
        Statement stmt = con.createStatement();

        try {
            // The condition 1=2 matches no rows, so the query only tests that the name resolves.
            // Any exception, not just an SQLException, gives false.
            ResultSet rs = stmt.executeQuery("SELECT * FROM " + table + " WHERE 1=2");
            rs.close();
        }
        catch (Exception e) {
            success = false;
        }
        finally {
            stmt.close();
        }
        return success;
    }

}

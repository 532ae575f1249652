package beldetia.jchem.db;

import beldetia.jchem.VersionInfo;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;
import java.util.Vector;

/**
 * Tells whether a structure table was made by another version of the table layout and has to be
 * regenerated.
 */
public class RegenerationChecker {

    private RegenerationChecker() {
    }

    /**
     * Compares the table version stored for the table with the version of this program.
     * @param tableName the structure table
     * @param dbProp the properties of the database (index table properties if made so)
     * @return 0 if the table is current, 1 if it holds obsolete data,
     *         2 if it holds data of a newer version
     * @throws SQLException if the properties cannot be read
     */
    public static int isRegenerationNeeded(String tableName, DatabaseProperties dbProp)
            throws SQLException {
        String prefix = dbProp.indexTable ? "idxtable." : "table.";
        String versionString = dbProp.getProperty(prefix + tableName + ".version");
        int version = (versionString == null) ? -1 : Integer.parseInt(versionString.trim());
        if (version < VersionInfo.JCHEM_TABLE_VERSION) {
            return 1;
        }
        if (version > VersionInfo.JCHEM_TABLE_VERSION) {
            return 2;
        }
        return 0;
    }

    /**
     * Lists the structure tables that need regeneration.
     * @param conh the connection
     * @param kind 0: tables with obsolete structure data; 1: tables with Chemical Terms columns
     *        computed by another program version
     * @return the table names
     * @throws SQLException if the properties cannot be read
     */
    public static Vector getTablesToRegenerate(ConnectionHandler conh, int kind)
            throws SQLException {
        DatabaseProperties dbProp = new DatabaseProperties(conh);
        Vector tables = dbProp.getStructureTableNames();
        Vector result = new Vector();
        for (int i = 0; i < tables.size(); i++) {
            String tableName = (String) tables.get(i);
            if (kind == 0) {
                if (isRegenerationNeeded(tableName, dbProp) == 1) {
                    result.add(tableName);
                }
            } else {
                String[] ctCols = dbProp.getChemTermColumns(tableName);
                String jcVersion = dbProp.getProperty("table." + tableName + ".JChemVersion");
                if (ctCols != null && ctCols.length > 0
                        && !VersionInfo.JCHEM_VERSION.equals(jcVersion)) {
                    result.add(tableName);
                }
            }
        }
        return result;
    }
}

package beldetia.jchem.db;

import beldetia.formats.MdlCompressor;
import beldetia.formats.MolInputStream;
import beldetia.util.DatabaseTools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Utility class for reading a structure source from a row
 * specified by a CD_ID.
 */
public class TableReader
{
    /**
     * Returns the structure source of a row specified
     * by the CD_ID from the given table.
     * @param con table's connection
     * @param tableName full table name for databases supporting schemas
     * @param cd_id CD_ID of a row
     */
    public static String getStructureSource(Connection con, String tableName, int cd_id) throws SQLException {
        String source = null;
        // source stays null when no row has this cd_id.
        String sql = "SELECT cd_structure FROM " + tableName + " WHERE cd_id = " + cd_id;
        Statement stmt = con.createStatement();
        ResultSet rs = stmt.executeQuery(sql);

        if (rs.next()) {
            byte[] bytes = DatabaseTools.readBytes(rs, 1);

            try {
                //decompress compressed structures, eg. csmol, csrdf, cssdf formats
                bytes = decompressIfNeeded(bytes);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            if (bytes != null) {
                // The bytes are decoded with the platform default charset.
                source = new String(bytes);
            }
        }

        rs.close();
        stmt.close();
        return source;
    }

    /**
     * Checks if the bytes of a record needs to be decompressed or
     * not and decompress it if needed.
     */
    private static byte[] decompressIfNeeded(byte[] bytes) throws IOException {
        String formatString = new MolInputStream(new ByteArrayInputStream(bytes)).getFormat();

        // Only formats whose names start with csmol, cssdf, csrdf or csrxn are decompressed; all
        // others are returned unchanged.
        if (formatString.startsWith("csmol") ||
            formatString.startsWith("cssdf") ||
            formatString.startsWith("csrdf") ||
            formatString.startsWith("csrxn")) {
            bytes = MdlCompressor.convert(bytes, MdlCompressor.DECOMPRESS);
        }

        return bytes;
    }
}

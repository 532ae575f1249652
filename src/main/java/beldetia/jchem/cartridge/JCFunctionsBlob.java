package beldetia.jchem.cartridge;

import beldetia.jchem.cartridge.dbsession.DbContext;

import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.BLOB;

/**
 * Writes and reads the BLOB columns of the index tables: the row is inserted or updated with
 * empty_blob() first, then its LOB is filled here.
 */
public class JCFunctionsBlob {

    public static void insert(String tableName, String colName, byte[] data, int cdId)
            throws Exception {
        if (!write(tableName, colName, "cd_id", new Integer(cdId), data)) {
            throw new SQLException("No row with cd_id " + cdId + " in " + tableName);
        }
    }

    public static void insert(String tableName, String colName, byte[] data, String rid)
            throws Exception {
        if (!write(tableName, colName, "rid", rid, data)) {
            throw new SQLException("No row with rid " + rid + " in " + tableName);
        }
    }

    /**
     * @return false if there is no row with the given cd_id
     */
    public static boolean update(String tableName, String colName, byte[] data, int cdId)
            throws Exception {
        return write(tableName, colName, "cd_id", new Integer(cdId), data);
    }

    private static boolean write(String tableName, String colName, String keyCol, Object key,
            byte[] data) throws Exception {
        PreparedStatement ps = DbContext.prepareStatement("SELECT " + colName + " FROM "
                + tableName + " WHERE " + keyCol + " = ? FOR UPDATE");
        try {
            ps.setObject(1, key);
            ResultSet rs = ps.executeQuery();
            try {
                if (!rs.next()) {
                    return false;
                }
                Blob blob = rs.getBlob(1);
                blob.truncate(0);
                blob.setBytes(1, data);
                return true;
            } finally {
                rs.close();
            }
        } finally {
            DbContext.closeStatement(ps);
        }
    }

    /**
     * Writes the string into the given BLOB, or into a new temporary one if it is null.
     */
    public static BLOB stringToTmpBlob(String s, BLOB blob) throws Exception {
        if (s == null) {
            return null;
        }
        if (blob == null) {
            blob = JFunctions.createTemporaryBlob();
        }
        blob.truncate(0);
        blob.setBytes(1, s.getBytes());
        return blob;
    }

    public static String blobToString(BLOB blob) throws Exception {
        if (blob == null) {
            return null;
        }
        return new String(blob.getBytes(1, (int) blob.length()));
    }
}

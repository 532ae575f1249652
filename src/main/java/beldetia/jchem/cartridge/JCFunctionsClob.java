package beldetia.jchem.cartridge;

import beldetia.jchem.cartridge.dbsession.DbContext;

import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.CLOB;

/**
 * Writes the CLOB columns of the index tables: the row is inserted or updated with empty_clob()
 * first, then its LOB is filled here.
 */
public class JCFunctionsClob {

    public static void insert(String tableName, String colName, String data, int cdId)
            throws Exception {
        if (!update(tableName, colName, data, cdId)) {
            throw new SQLException("No row with cd_id " + cdId + " in " + tableName);
        }
    }

    /**
     * @return false if there is no row with the given cd_id
     */
    public static boolean update(String tableName, String colName, String data, int cdId)
            throws Exception {
        PreparedStatement ps = DbContext.prepareStatement("SELECT " + colName + " FROM "
                + tableName + " WHERE cd_id = ? FOR UPDATE");
        try {
            ps.setInt(1, cdId);
            ResultSet rs = ps.executeQuery();
            try {
                if (!rs.next()) {
                    return false;
                }
                Clob clob = rs.getClob(1);
                clob.truncate(0);
                clob.setString(1, data);
                return true;
            } finally {
                rs.close();
            }
        } finally {
            DbContext.closeStatement(ps);
        }
    }

    /**
     * Writes the string into the given CLOB, or into a new temporary one if it is null.
     */
    public static CLOB stringToTmpClob(String s, CLOB clob) throws Exception {
        if (s == null) {
            return null;
        }
        if (clob == null) {
            clob = CLOB.createTemporary(DbContext.getSession().getConnection(), false,
                    CLOB.DURATION_SESSION);
        }
        clob.truncate(0);
        clob.setString(1, s);
        return clob;
    }
}

package beldetia.jchem.cartridge.dbsession;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Static holder of the current DBSession. All static helpers go through it and throw
 * NullPointerException when no session is set.
 */
public class DbContext {

    private static DBSession session;

    static {
        try {
            // Forces JCSession class initialization, which opens the default server connection.
            session = JCSession.instance;
        } catch (ExceptionInInitializerError iiie) {
            Throwable tbl = iiie.getException();
            if (tbl instanceof IllegalArgumentException) {
                IllegalArgumentException iae = (IllegalArgumentException) tbl;
                String emsg = "Oracle runtime returned null";
                int idx = iae.getMessage().indexOf(emsg);
                // The JCSession constructor fails this way when there is no default connection,
                // such as outside the database; the session stays null until setSession is called.
                if (idx != -1) {
                    // no default connection: leave the session unset
                } else {
                    throw iae;
                }
            } else {
                throw iiie;
            }
        } catch (NoClassDefFoundError ncdfe) {
            // Oracle runtime classes are not available: leave the session unset
        }
    }

    public static DBSession getSession() {
        return session;
    }

    public static void setSession(DBSession sess) {
        session = sess;
    }

    /**
     * The field is cleared before closing, so the session is unset even if close throws.
     */
    public static void closeCurrentSession() throws SQLException {
        DBSession s = session;
        session = null;
        s.close();
    }

    public static String getCartOwnerSchema() throws Exception {
        return getSession().getCartOwnerSchema();
    }

    public static PreparedStatement prepareStatement(String sql) throws Exception {
        return getSession().prepareStatement(sql);
    }

    public static PreparedStatement prepareStatementNoCache(String stmt)
            throws Exception {
        return getSession().prepareStatementNoCache(stmt);
    }

    /**
     * Releases JDBC PreparedStatement through the current session if it's not null.
     * @param pstmt
     *            JDBC PreparedStatement to release
     * @throws SQLException
     */
    public static void closeStatement(PreparedStatement pstmt)
            throws SQLException {
        if (pstmt != null) {
            getSession().releaseStatement(pstmt);
        }
    }

    /**
     * Releases JDBC PreparedStatement through the current session if it's not null.
     * The ResultSet is not closed.
     * @param rset
     *            JDBC ResultSet
     * @param pstmt
     *            JDBC PreparedStatement to release
     * @throws SQLException
     */
    public static void close(ResultSet rset, PreparedStatement pstmt)
            throws SQLException {
        // Only the statement is released; result sets are closed by the statement itself when the
        // statement is really closed.
        if (pstmt != null) {
            getSession().releaseStatement(pstmt);
        }
    }

}

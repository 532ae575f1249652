package beldetia.jchem.cartridge.dbsession;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Session over a caller-supplied JDBC connection, kept per session, with no statement caching.
 */
public class ClientSideSession extends DbSessionBase {

    private ThreadLocal connHolder;

    public ClientSideSession(final Connection conn) {
        super();
        // The connection belongs to this session and is returned to every thread that uses it.
        connHolder = new ThreadLocal() {
            protected Object initialValue() {
                return conn;
            }
        };
    }

    /* (non-Javadoc)
     * @see beldetia.jchem.cartridge.dbsession.DBSession#cacheStatement(java.lang.String)
     */
    public PreparedStatement cacheStatement(String stmt) throws SQLException {
        Connection conn = (Connection) connHolder.get();
        // Every prepare creates a new statement, so cacheStatement, prepareStatement and
        // prepareStatementNoCache behave the same.
        return conn.prepareStatement(stmt);
    }

    /* (non-Javadoc)
     * @see beldetia.jchem.cartridge.dbsession.DBSession#close()
     */
    public void close() throws SQLException {
        Connection conn = (Connection) connHolder.get();
        // Closes the shared connection itself, not only this session's statements.
        conn.close();
    }

    /* (non-Javadoc)
     * @see beldetia.jchem.cartridge.dbsession.DBSession#getConnection()
     */
    public Connection getConnection() {
        Connection conn = (Connection) connHolder.get();
        return conn;
    }

    /* (non-Javadoc)
     * @see beldetia.jchem.cartridge.dbsession.DBSession#prepareStatement(java.lang.String)
     */
    public PreparedStatement prepareStatement(String stmt) throws SQLException {
        Connection conn = (Connection) connHolder.get();
        return conn.prepareStatement(stmt);
    }

    /* (non-Javadoc)
     * @see beldetia.jchem.cartridge.dbsession.DBSession#prepareStatementNoCache(java.lang.String)
     */
    public PreparedStatement prepareStatementNoCache(String stmt)
            throws SQLException {
        Connection conn = (Connection) connHolder.get();
        return conn.prepareStatement(stmt);
    }

    /* (non-Javadoc)
     * @see beldetia.jchem.cartridge.dbsession.DBSession#releaseStatement(java.sql.PreparedStatement)
     */
    public void releaseStatement(PreparedStatement ps) throws SQLException {
        // Statements are never cached here, so releasing always closes them.
        ps.close();
    }

    /* (non-Javadoc)
     * @see beldetia.jchem.cartridge.dbsession.DBSession#invalidate(java.lang.String)
     */
    public void invalidate(String stmt) {
    }

    /* (non-Javadoc)
     * @see beldetia.jchem.cartridge.dbsession.DBSession#getId()
     */
    public String getId() {
        // This session has no Oracle session id, so it reports a fixed placeholder.
        return "UNKNOWN";
    }

    /* (non-Javadoc)
     * @see beldetia.jchem.cartridge.dbsession.DBSession#getJcId()
     */
    public String getJcId() {
        return null;
    }

}

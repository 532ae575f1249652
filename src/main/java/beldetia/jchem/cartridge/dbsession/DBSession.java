package beldetia.jchem.cartridge.dbsession;

import beldetia.jchem.cartridge.Debug;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Database session abstraction: connection access, statement preparation and caching, and session
 * identity.
 */
public interface DBSession extends Debug {

    /**
     * Returns the Oracle user's name (the username after connecting).
     * @return Oracle user's name
     * @throws SQLException
     */
    public String getRealUser() throws SQLException;
    
    /**
     * Returns the user name with which the connection was created.
     * 
     * @throws SQLException
     */
	public String getImpersonatedUser() throws SQLException;

    public Connection getConnection();

    public String getCartOwnerSchema() throws SQLException;

    public PreparedStatement prepareStatement(String stmt) throws SQLException;

    /**
     * Caching is implementation-defined; some sessions return a shared statement that the caller
     * must not close directly.
     */
    public PreparedStatement cacheStatement(String stmt) throws SQLException;

    public PreparedStatement prepareStatementNoCache(String stmt) throws SQLException;

    /**
     * Callers release statements here instead of closing them, because a cached statement must
     * stay open.
     */
    public void releaseStatement(PreparedStatement ps) throws SQLException;

    public void invalidate(String stmt);

    public void close() throws SQLException;

    /**
     * Returns Oracle session id.
     * @throws SQLException
     */
    public String getId() throws SQLException;

    /**
     * Returns JChem id, which is (jchem) unique in one session.
     * @throws SQLException
     */
    public String getJcId() throws SQLException;

}

/*
 * A session over the server-side default connection that relies on the Oracle driver's implicit
 * statement cache instead of its own. The constructor turns implicit caching on and reads the
 * database session id. prepareStatement and cacheStatement both prepare directly on the
 * connection, and releaseStatement closes the statement, which under implicit caching hands it
 * back to the driver's cache. The user and owner-schema lookups throw
 * UnsupportedOperationException.
 */
package beldetia.jchem.cartridge.dbsession;

import beldetia.jchem.cartridge.JFunctions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;

import sqlj.runtime.RuntimeContext;

public class ServerSideSession implements DBSession {

    public static final boolean debug = false;

    private String id;

    public static final int debugLevel = 1;

    public static final int CACHE_NOTHING = 0;

    public static final int CACHE_ORACLE_DML = 1;

    public static final int CACHE_REQUESTED_LOCAL = 2;

    public static final int CACHE_FULL_LOCAL = 3;

    /**
     * Fixed to CACHE_ORACLE_DML, which matches the constructor's switch to driver-side implicit
     * caching.
     */
    public static final int cacheLevel = CACHE_ORACLE_DML;

    /**
     * stmtMap and timeStampMap are keyed by SQL text and filled together by newPreparedStatement.
     */
    private Map stmtMap;

    private Map timeStampMap;

    private Map transientMap;

    private Connection conn;

    public ServerSideSession(int cacheSize) {
        stmtMap = new HashMap(cacheSize);
        stmtMap.values().toArray();
        timeStampMap = new HashMap(cacheSize);
        try {
            conn = RuntimeContext.getRuntime().getDefaultConnection();
        } catch (NoClassDefFoundError ncdfError) {
            // When the SQLJ runtime classes are missing, the constructor returns early and leaves
            // conn and id null.
            return;
        }
        OracleConnection oconn = (OracleConnection) conn;
        try {
            // Implicit caching on and explicit caching off: closed statements return to the
            // driver's cache and are matched again by SQL text.
            oconn.setImplicitCachingEnabled(true);
            oconn.setExplicitCachingEnabled(false);
            PreparedStatement ps = prepareStatement("SELECT userenv('SESSIONID') FROM dual");
            ResultSet rs = ps.executeQuery();
            rs.next();
            id = rs.getString(1);
        } catch (SQLException e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
    }

    @Override
    public Connection getConnection() {
        return conn;
    }

    @Override
    public PreparedStatement prepareStatement(String stmt) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(stmt);
        return ps;
    }

    @Override
    public PreparedStatement cacheStatement(String stmt) throws SQLException {
        return prepareStatement(stmt);
    }

    /**
     * Prepares on the runtime's default connection, fetched again instead of taken from the conn
     * field. It records the statement and the current time in both maps.
     */
    private PreparedStatement newPreparedStatement(String stmt)
            throws SQLException {
        Connection conn = RuntimeContext.getRuntime()
                .getDefaultConnection();
        PreparedStatement ps = conn.prepareStatement(stmt);
        stmtMap.put(stmt, ps);
        timeStampMap.put(stmt, new Long(System.currentTimeMillis()));
        return ps;
    }

    /**
     * The same LRU scan as in JCSession: the smallest timestamp wins, ties go to the first key
     * iterated, and the evicted statement is closed.
     */
    private void removeLRU() throws SQLException {
        String lruStmt = "";
        long lruStmtTime = Long.MAX_VALUE;
        StringBuffer stringBuffer = null;
        Iterator iterator = timeStampMap.keySet().iterator();
        while (iterator.hasNext()) {
            String stmt = (String) iterator.next();
            long time = ((Long) timeStampMap.get(stmt)).longValue();
            if (time < lruStmtTime) {
                lruStmtTime = time;
                lruStmt = stmt;
            }
        }
        timeStampMap.remove(lruStmt);
        PreparedStatement ps = (PreparedStatement) stmtMap
                .remove(lruStmt);
        ps.close();
    }

    @Override
    public PreparedStatement prepareStatementNoCache(String stmt)
            throws SQLException {
        OraclePreparedStatement ps = (OraclePreparedStatement) conn
                .prepareStatement(stmt);
        // Disabling caching on this statement makes close release it instead of returning it to
        // the implicit cache.
        ps.setDisableStmtCaching(true);
        return ps;
    }

    @Override
    public void releaseStatement(PreparedStatement ps)
            throws SQLException {
        // Under implicit caching, close returns a cacheable statement to the driver's cache for
        // later reuse.
        ps.close();
    }

    /**
     * Prefixes each message with "JCSession: " before passing it to JFunctions.trace.
     */
    private static void trace(String msg) throws SQLException {
        JFunctions.trace("JCSession: " + msg);
    }

    @Override
    public void close() throws SQLException {
        conn.close();
    }

    @Override
    public void invalidate(String stmt) {
        // Removes only the local map entries and does not close the statement.
        timeStampMap.remove(stmt);
        stmtMap.remove(stmt);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getJcId() {
        return null;
    }

    @Override
    public String getRealUser() throws SQLException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getCartOwnerSchema() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getImpersonatedUser() throws SQLException {
        throw new UnsupportedOperationException();
    }

}

/*
 * Holds the session's default server-side Oracle connection and an LRU cache of prepared
 * statements keyed by SQL text. One instance, with cache size 200, is created when the class
 * loads, and DbContext picks it up. prepareStatement returns the cached statement when the same
 * SQL was prepared before and refreshes its timestamp. releaseStatement closes only statements
 * from prepareStatementNoCache, so cached statements stay open until they are evicted or
 * invalidated. stmtMap and timeStampMap always hold the same keys.
 */
package beldetia.jchem.cartridge.dbsession;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import oracle.jdbc.OracleConnection;

import sqlj.runtime.RuntimeContext;

/**
 * An instance of JCSession object represents a connection with Oracle. The JCSession implements a JDBC statement
 * cache (LRU cache) to avoid reparsing prepared statements.
 */
public class JCSession extends DbSessionBase {

	public static final boolean debug = false;

	public static final boolean debugRoles = false;

	public static final int debugLevel = 1;

	/**
	 * If no default connection exists, this initializer fails with the null-connection message
	 * that DbContext checks for.
	 */
	static JCSession instance = new JCSession(200);

	private String jcId;

	/**
	 * map of <sqlstmt,pstmt> pairs of JDBC PreparedStatements
	 */
	private Map stmtMap;

	/**
	 * map of <sqlstmt,timestamp> pairs for LRU logic
	 */
	private Map timeStampMap;

	/**
	 * set of JDBC PreparedStatement objects which should not be cached
	 */
	private Set notCached;

	/**
	 * JDBC connection
	 */
	private Connection conn;

	/**
	 * cacheSize only sizes the maps; the eviction limit in cacheStatement is fixed at 200.
	 */
	public JCSession(int cacheSize) {
		stmtMap = new HashMap(cacheSize);
		stmtMap.values().toArray();
		timeStampMap = new HashMap(cacheSize);
		notCached = new HashSet();
		conn = RuntimeContext.getRuntime().getDefaultConnection();
		if (conn == null) {
			// The message contains the text "Oracle runtime returned null", which DbContext
			// matches so that it can leave the session unset.
			throw new IllegalArgumentException("Oracle runtime returned null for default connection!!!!!!!!!!!!");
		}
		OracleConnection oconn = (OracleConnection) conn;
		String sql = null;
		PreparedStatement ps = null;
		try {
			// Order matters here: the user and owner schema are looked up before the sequence
			// query, because that query needs the schema name.
			getRealUser();
			// With Oracle's own statement caches switched off, statement reuse comes only from
			// stmtMap.
			oconn.setImplicitCachingEnabled(false);
			oconn.setExplicitCachingEnabled(false);
			sql = "SELECT " + getCartOwnerSchema() + ".jchem_sessionid_sq.nextval FROM dual";
			ps = prepareStatement(sql);
			ResultSet rs = ps.executeQuery();
			rs.next();
			// For session id 12 and sequence value 3, jcId becomes 12_3.
			jcId = getId() + "_" + String.valueOf(rs.getInt(1));
		} catch (SQLException e) {
			e.printStackTrace();
			// Any SQLException is rethrown unchecked, together with the SQL text that failed.
			throw new RuntimeException("SQL failed `" + sql + "`: " + e.getMessage());
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
					e.printStackTrace();
					throw new RuntimeException(e.getMessage());
				}
			}
		}
	}

	/**
	 * Diagnostic output to standard error: the current user, the first role privilege row on
	 * JCHEM_CORE_PKG and the first synonym row for it. Each statement is closed in its own finally
	 * block.
	 */
	private void printRoleAttributes(Connection conn) throws SQLException {
		String sql = "select user from dual";
		Statement stmt = conn.createStatement();

		try {
			ResultSet rs = stmt.executeQuery(sql);
			rs.next();
			System.err.println("user=" + rs.getString(1));
		} finally {
			stmt.close();
		}
		sql = "select role, owner, table_name, privilege from role_tab_privs where table_name = 'JCHEM_CORE_PKG'";
		stmt = conn.createStatement();
		try {
			ResultSet rs = stmt.executeQuery(sql);
			if (!rs.next()) {
				System.err.println("No privilege on any JCHEM_CORE_PKG");
			} else {
				String role = rs.getString("role");
				String owner = rs.getString("owner");
				String tableName = rs.getString("table_name");
				String privilege = rs.getString("privilege");
				System.err.println("role=" + role + ", owner=" + owner + ", table_name=" + tableName + ", privilege="
						+ privilege);
			}
		} finally {
			stmt.close();
		}

		sql = "select owner, synonym_name, table_owner, table_name from all_synonyms"
				+ " where upper(synonym_name) = 'JCHEM_CORE_PKG'";
		stmt = conn.createStatement();
		try {
			ResultSet rs = stmt.executeQuery(sql);
			if (!rs.next()) {
				System.err.println("No synonym for any JCHEM_CORE_PKG");
			} else {
				String owner = rs.getString("owner");
				String synName = rs.getString("synonym_name");
				String tableOwner = rs.getString("table_owner");
				String tableName = rs.getString("table_name");
				System.err.println("owner=" + owner + ", synonym_name=" + synName + ", table_owner=" + tableOwner
						+ ", table_name=" + tableName);
			}
		} finally {
			stmt.close();
		}
	}

	public Connection getConnection() {
		return conn;
	}

	public PreparedStatement prepareStatement(String stmt) throws SQLException {
		return cacheStatement(stmt);
	}

	public PreparedStatement cacheStatement(String stmt) throws SQLException {
		// A hit refreshes the timestamp, so frequently used SQL survives eviction.
		PreparedStatement ps = (PreparedStatement) stmtMap.get(stmt);
		if (ps != null) {
			timeStampMap.put(stmt, new Long(System.currentTimeMillis()));
			return ps;
		}
		// Evicting before preparing keeps the cache at no more than 200 entries.
		if (stmtMap.size() >= 200) {
			removeLRU();
		}
		try {
			return newPreparedStatement(stmt);
		} catch (SQLException sqlE) {
			int errCode = sqlE.getErrorCode();
			// Error code 1000 is turned into a message asking to raise open_cursors. Every other
			// SQLException is rethrown unchanged.
			if (errCode == 1000) {
				throw new RuntimeException(
						"Please, set the values of the initialization parameter 'open_cursors' to at least 250.");
			} else {
				throw sqlE;
			}
		}
	}

	private PreparedStatement newPreparedStatement(String stmt) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(stmt);
		stmtMap.put(stmt, ps);
		timeStampMap.put(stmt, new Long(System.currentTimeMillis()));
		return ps;
	}

	/**
	 * Scans linearly for the smallest timestamp; on equal times, the first key in the map's
	 * iteration order wins. The method is called only when the cache is full. The evicted
	 * statement is closed after it is removed from both maps.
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
		PreparedStatement ps = (PreparedStatement) stmtMap.remove(lruStmt);
		ps.close();
	}

	public PreparedStatement prepareStatementNoCache(String stmt) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(stmt);
		// Recorded so that releaseStatement can tell these statements apart from cached ones.
		notCached.add(ps);
		return ps;
	}

	public void releaseStatement(PreparedStatement ps) throws SQLException {
		// Cached statements are left open for reuse. A statement in notCached is closed and
		// removed, so releasing it a second time does nothing.
		if (notCached.remove(ps)) {
			ps.close();
		}
	}

	/**
	 * Drops the statement from both maps and closes it. Any failure while closing is printed and
	 * not rethrown.
	 */
	public void invalidate(String stmt) {
		// Both stmtMap and the timestamp entry are updated.
		timeStampMap.remove(stmt);
		PreparedStatement ps = (PreparedStatement) stmtMap.remove(stmt);
		try {
			ps.close();
		} catch (Throwable tbl) {
			tbl.printStackTrace();
		}
	}

	public void close() throws SQLException {
		// Closes the underlying connection without clearing the statement maps.
		conn.close();
	}

	/**
	 * Returns JChem id, which is (jchem) unique in one session.
	 */
	public String getJcId() {
		return jcId;
	}

}

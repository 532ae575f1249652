/*
 * Shared base for database sessions. It lazily looks up and caches the database user, the session
 * id and the cartridge owner schema, each by a single query against dual on its first call.
 * Statements are prepared through getConnection, which throws UnsupportedOperationException here.
 * A subclass must therefore supply the connection before any lookup works. The remaining statement
 * and lifecycle operations also throw until they are overridden.
 */
package beldetia.jchem.cartridge.dbsession;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DbSessionBase implements DBSession {

	private String id;

	private String realUser;

	private String cartOwnerSchema;

	/*
	 * (non-Javadoc)
	 * 
	 * @see beldetia.jchem.cartridge.dbsession.DBSession#getRealUser()
	 */
	public String getRealUser() throws SQLException {
		// Queried only while the cached value is null. A null result from the query therefore
		// repeats the lookup on the next call.
		if (realUser == null) {
			String sql = "select user from dual";
			ResultSet rs = null;
			PreparedStatement ps = prepareStatement(sql);
			try {
				rs = ps.executeQuery();
				rs.next();
				realUser = rs.getString(1);
			} finally {
				close(rs, ps);
			}
		}
		return realUser;
	}

	/**
	 * Closes only the statement; under JDBC that also closes its open result set.
	 */
	protected void close(ResultSet rs, PreparedStatement ps) throws SQLException {
		ps.close();
	}

	public String getId() throws SQLException {
		// Same lazy pattern: the session id is read once and then served from the field.
		if (id == null) {
			String sql = "SELECT userenv('SESSIONID') FROM dual";
			PreparedStatement ps = prepareStatement(sql);
			ResultSet rs = ps.executeQuery();
			rs.next();
			id = rs.getString(1);
			ps.close();
			ps = null;
		}
		return id;
	}

	public String getCartOwnerSchema() throws SQLException {
		// Asks the jchem_core_pkg package for the owner schema and keeps it. JCSession uses this
		// value to qualify its sequence name.
		if (cartOwnerSchema == null) {
			String sql = "select jchem_core_pkg.get_cartowner_schema() from dual";
			PreparedStatement ps = prepareStatement(sql);
			// Uses the no-argument executeQuery(), as JDBC drivers reject Statement.executeQuery(String)
			// on a PreparedStatement.
			ResultSet rs = ps.executeQuery();
			rs.next();
			cartOwnerSchema = rs.getString(1);
			ps.close();
			ps = null;
		}
		return cartOwnerSchema;
	}

	public void releaseStatement(PreparedStatement ps) throws SQLException {
		ps.close();
	}

	public Connection getConnection() {
		throw new UnsupportedOperationException();
	}

	public PreparedStatement prepareStatement(String stmt) throws SQLException {
		return getConnection().prepareStatement(stmt);
	}

	public PreparedStatement cacheStatement(String stmt) throws SQLException {
		throw new UnsupportedOperationException();
	}

	public PreparedStatement prepareStatementNoCache(String stmt) throws SQLException {
		throw new UnsupportedOperationException();
	}

	public void invalidate(String stmt) {
		throw new UnsupportedOperationException();
	}

	public void close() throws SQLException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns JChem id, which is (jchem) unique in one session.
	 * 
	 * @throws SQLException
	 */
	public String getJcId() throws SQLException {
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getImpersonatedUser() throws SQLException {
		// Taken from the connection metadata instead of a query, so it reports the name the
		// connection was opened with.
		return getConnection().getMetaData().getUserName();
	}
}

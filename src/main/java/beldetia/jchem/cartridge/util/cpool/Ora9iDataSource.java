/*
 * Adapts a pooled JDBC data source to JCartDataSource. The constructor sets up a thin-driver pool
 * source with the URL and credentials and wraps it in a connection cache. Both interface methods
 * delegate to that cache.
 */
package beldetia.jchem.cartridge.util.cpool;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.pool.OracleConnectionCacheImpl;
import oracle.jdbc.pool.OracleConnectionPoolDataSource;

public class Ora9iDataSource implements JCartDataSource {
	
	/**
	 * Built once in the constructor; every connection handed out, and the final close, go through
	 * it.
	 */
	private OracleConnectionCacheImpl cache;

    public Ora9iDataSource(String url, String login, String password) throws SQLException {

    	OracleConnectionPoolDataSource ocpds = new OracleConnectionPoolDataSource();

    	ocpds.setDriverType("thin");
    	ocpds.setURL(url);
    	ocpds.setUser(login);
    	ocpds.setPassword(password);

		this.cache = new OracleConnectionCacheImpl(ocpds);
    }

    /* (non-Javadoc)
     * @see beldetia.jchem.cartridge.util.cpool.JCartDataSource#close()
     */
    public void close() throws SQLException {
		cache.close();
	}

    /* (non-Javadoc)
     * @see beldetia.jchem.cartridge.util.cpool.JCartDataSource#getConnection()
     */
    public Connection getConnection() throws SQLException {
		return cache.getConnection();
	}
}

package beldetia.jchem.cartridge.util.cpool;

import java.sql.Connection;
import java.sql.SQLException;

// In order to make the thing somewhat independent from
// the JDBC 9i/10g APIs, introduce an interface
// to access the data source and the connection pool
public interface JCartDataSource {

	/**
	 * Each call may return a connection from the implementation's own pool or cache.
	 */
	public Connection getConnection() throws SQLException;
	public void close() throws Exception;
}

package beldetia.jchem.cartridge.util.cpool;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.pool.OracleDataSource;

/**
 * OracleDataSource with connection caching switched on through reflection, so this compiles
 * against drivers lacking that method.
 */
public class Oracle10gDataSource implements JCartDataSource {

	private OracleDataSource ods;
	
	public Oracle10gDataSource(String url, String login, String password) 
		throws SQLException, NoSuchMethodException 
	{
		this.ods = new OracleDataSource();

		ods.setDriverType("thin");
    	ods.setURL(url);
    	ods.setUser(login);
    	ods.setPassword(password);
		
		// Construction fails with NoSuchMethodException when the driver has no caching switch.
		enableConnectionCaching();
	}
	
	/**
	 * If the current version of the Oracle JDBC allows connection caching,
	 * then enable it.
	 * It is done in a reflection manner in order to maintain
	 * compatibility with previous Oracle versions.
	 * <br>The exact Oracle method which is called is ods.setConnectionCachingEnabled(true)
	 * @throws NoSuchMethodException if the current JDBC does not support the method
	 */
	private void enableConnectionCaching() throws NoSuchMethodException {
		try {
			Method cachingMethod = OracleDataSource.class.getMethod(
					"setConnectionCachingEnabled", 
					new Class [] {boolean.class}
			);

			// set true
			cachingMethod.invoke(ods, new Object [] {new Boolean(true)});
		}
		// rethrow NoSuchMethodException
		catch (NoSuchMethodException noSuchMethodException) {
			throw noSuchMethodException;
		}
		// InvocationTargetException, IllegalAccessException
		catch (Exception e) {
			// Invocation and access failures become unchecked. Only the missing-method case stays
			// a checked exception.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Implements the close method, which does not exist in every
	 * Oracle JDBC implementation. Therefore it is done in reflection manner.
	 */
	public void close() throws Exception {
		// Looked up at call time, so a driver without close() fails here with
		// NoSuchMethodException.
		Method closeMethod = OracleDataSource.class.getMethod("close", (Class []) null);

		// close the connection pool
		closeMethod.invoke(ods, (Object []) null);
	}

	public Connection getConnection() throws SQLException {
		return ods.getConnection();
	}
}

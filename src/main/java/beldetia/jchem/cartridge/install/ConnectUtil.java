/*
 * Opens JDBC connections to an Oracle database through the thin driver. getConnection loads the
 * driver class by name so that it registers with DriverManager, then builds a host:port:instance
 * URL and passes it to DriverManager along with the credentials. DriverShim wraps another Driver
 * and forwards every call to it, printing the results of acceptsURL and jdbcCompliant to standard
 * error. main calls initInstance and then getConnection once, as a connection check.
 */
package beldetia.jchem.cartridge.install;

import java.net.MalformedURLException;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates <code>java.sql.Connection</code> to Oracle
 * 
 */
public class ConnectUtil {
	
	private static Logger logger = Logger.getLogger(ConnectUtil.class.getName());

	private static ConnectUtil instance;
	static URLClassLoader loader;
	
	/**
	 * Every method delegates to the wrapped driver, so it behaves exactly like that driver apart
	 * from the two standard-error traces.
	 */
	public final static class DriverShim implements Driver {
		
	    private Driver driver;

	    DriverShim(Driver d) {
	        this.driver = d;
	    }
	    
	    public boolean acceptsURL(String u) throws SQLException {
	    	boolean res = this.driver.acceptsURL(u);
	    	System.err.println("acceptsURL=" + res);
	        return res;
	    }
	    
	    public int getMajorVersion() {
	        return this.driver.getMajorVersion();
	    }
	    
	    public int getMinorVersion() {
	        return this.driver.getMinorVersion();
	    }
	    
	    public boolean jdbcCompliant() {
	    	boolean res = this.driver.jdbcCompliant();
	    	System.err.println("jdbcCompliant=" + res);
	        return res;
	    }
	    
	    public Connection connect(String url, Properties info) throws SQLException {
	        return this.driver.connect(url, info);
	    }
	    
		public DriverPropertyInfo[] getPropertyInfo(String url,
				Properties info)
				throws SQLException {
			return driver.getPropertyInfo(url, info);
		}

		public Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
			return driver.getParentLogger();
		}
	    
	} // end of DriverShim
	

	/**
	 * Creates a new connection to the Oracle database.
	 * 
	 * @return a new connection to the Oracle database
	 * @throws SQLException
	 */
	public static Connection getConnection(String host, int port, String instance, String login, String password) throws SQLException {
		try {			
			String classname = "oracle.jdbc.OracleDriver";
			if (logger.isLoggable(Level.FINER)) logger.finer("Loading driver class " + classname);
			// Loading the class runs its static initializer, and a JDBC driver registers itself
			// with DriverManager there; without this step the getConnection call below can fail
			// with no suitable driver.
			Class.forName(classname);
			// For example, host "localhost", port 1521 and instance "mydb" give
			// jdbc:oracle:thin:@localhost:1521:mydb, the SID form of the thin URL.
			final String url = "jdbc:oracle:thin:@" + host + ":" + port + ":" + instance;
			if (logger.isLoggable(Level.FINER)) logger.finer("Connecting with url: " + url + " as " + login);
			Connection conn = DriverManager.getConnection(url, login, password);
	        return conn;
		} catch (SQLException sqleException) {
			throw sqleException;
		} catch (Throwable throwable) {
			throw new RuntimeException(throwable);
		}
    } // end of getConnection()
    

	public static void initInstance(String oracleHome) throws MalformedURLException, InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException {
		if (instance != null) {
			throw new IllegalStateException("Instance already initialized");
		}
	}
	
	
	public static void main(String[] args) {
		// Any failure is printed rather than rethrown, so main returns normally either way; "got
		// connection" appears only when getConnection returns.
		try {
			initInstance("/opt/oracle/product/10.2.0/db_1");
			getConnection("localhost", 1521, "mydb", "demo_user", "<password>");
			System.err.println("got connection");
		} catch (Throwable tbl) {
			tbl.printStackTrace();
		}
	}

}

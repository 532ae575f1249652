package beldetia.jchem.db;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.Properties;

/**
 * Class for storing database connection data. Provides connection to a database.
 */
public class ConnectionData {

    public String driver;
    public String url;
    public String login;
    public String password;
    public boolean rememberPassword;


    /**
     * Tries to create a connection to a database.
     *
     * @return Connection to the database or a SQL exception.
     * @throws Exception if anything goes wrong.
     */
    public Connection connect() throws Exception {
        // The driver class is loaded by name, so a missing driver jar surfaces here as
        // ClassNotFoundException, not as a SQL error.
        Class driverClass = Class.forName(driver);
        Driver drv = (Driver)driverClass.newInstance();
        DriverManager.registerDriver(drv);
        Properties prop = System.getProperties();
        // Also records the driver in the JVM-wide system properties; this changes global state for
        // every later DriverManager user.
        prop.put("jdbc.drivers", driver);
        System.setProperties(prop);

        // Login and password may be null when settings lacked them; the driver decides how that is
        // handled.
        Connection con = DriverManager.getConnection(url, login, password);
        return con;
    }


    public static ConnectionData getFromSettings(Properties settings) {
        ConnectionData conData = new ConnectionData();
        conData.driver = settings.getProperty("connection.jdbcDriver");
        conData.url = settings.getProperty("connection.jdbcUrl");
        conData.login = settings.getProperty("connection.login");
        conData.password = settings.getProperty("connection.password");
        // A password present in the settings means it was saved earlier, so it should be saved
        // again.
        conData.rememberPassword = conData.password != null;

        // Driver and URL are required; without either the settings hold no usable connection and
        // the caller gets null.
        if (conData.driver == null || conData.url == null) {
            return null;
        }
        return conData;
    }


    public void save(Properties settings) {
        // Properties.put rejects null values, so driver and URL must be set before saving.
        settings.put("connection.jdbcDriver", driver);
        settings.put("connection.jdbcUrl", url);
        if (login != null) {
            settings.put("connection.login", login);
        } else {
            settings.remove("connection.login");
        }

        // Without rememberPassword any stored password is removed so a stale one is not kept.
        if (rememberPassword) {
            settings.put("connection.password", password);
        } else {
            settings.remove("connection.password");
        }
    }
}

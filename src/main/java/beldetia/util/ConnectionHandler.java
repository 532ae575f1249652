package beldetia.util;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Holds a JDBC connection with the data needed to open it: the driver class
 * name, the database URL, the login name, the password and the name of the
 * property table which describes the structure tables of the database.
 */
public class ConnectionHandler {

    /**
     * The property table used when the settings name none.
     */
    private static final String DEFAULT_PROPERTY_TABLE = "JChemProperties";

    private String driver;
    private String url;
    private String loginName;
    private String password;
    private String propertyTable = DEFAULT_PROPERTY_TABLE;
    private Connection connection;

    public ConnectionHandler() {
    }

    /**
     * Creates a handler with the connection data of another one; the
     * connection itself is not shared, call connect() to open one.
     */
    public ConnectionHandler(ConnectionHandler other) {
        this.driver = other.driver;
        this.url = other.url;
        this.loginName = other.loginName;
        this.password = other.password;
        this.propertyTable = other.propertyTable;
    }

    /**
     * Takes the connection data from settings: connection.jdbcDriver,
     * connection.jdbcUrl, connection.login, connection.password and
     * connection.propertyTable.
     * @return true if the driver and the URL are given, so that connect()
     * can be called
     */
    public boolean loadValuesFromProperties(Properties props) {
        driver = props.getProperty("connection.jdbcDriver");
        url = props.getProperty("connection.jdbcUrl");
        loginName = props.getProperty("connection.login");
        password = props.getProperty("connection.password");
        String table = props.getProperty("connection.propertyTable");
        propertyTable = (table == null || table.length() == 0) ? DEFAULT_PROPERTY_TABLE : table;
        return driver != null && url != null;
    }

    /**
     * Loads the driver and opens the connection; an open connection is
     * closed first.
     */
    public void connect() throws ClassNotFoundException, InstantiationException,
                                 IllegalAccessException, SQLException {
        close();
        Driver drv;
        try {
            drv = (Driver) Class.forName(driver).getDeclaredConstructor().newInstance();
        } catch (NoSuchMethodException e) {
            throw new InstantiationException(e.toString());
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new InstantiationException(String.valueOf(e.getCause()));
        }
        DriverManager.registerDriver(drv);
        connection = DriverManager.getConnection(url, loginName, password);
    }

    /**
     * Closes the connection if it is open.
     */
    public void close() throws SQLException {
        if (connection != null) {
            Connection c = connection;
            connection = null;
            c.close();
        }
    }

    public Connection getConnection() {
        return connection;
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    public String getDriver() {
        return driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPropertyTable() {
        return propertyTable;
    }

    public void setPropertyTable(String propertyTable) {
        this.propertyTable = propertyTable;
    }
}

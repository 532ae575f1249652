package beldetia.jchem.cartridge.servlets;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.dbsession.ClientSideSession;
import beldetia.jchem.cartridge.dbsession.DbContext;
import beldetia.jchem.cartridge.tunnel.ExUserInfo;
import beldetia.jchem.cartridge.tunnel.UserInfo;
import beldetia.jchem.cartridge.util.JChemCartProperties;
import beldetia.jchem.cartridge.util.cpool.JCartDataSource;
import beldetia.jchem.cartridge.util.cpool.Ora9iDataSource;
import beldetia.jchem.cartridge.util.cpool.Oracle10gDataSource;
import beldetia.jchem.interop.core.InteropConnectionManager;
import beldetia.jchem.interop.core.JChemServerProperties;
import beldetia.util.ConnectionHandler;
import beldetia.util.StringConverter;
import beldetia.util.concurrent.util.LogUtil;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class manages connections logically associated with
 * JChem Application Server users. The two basic parameters
 * for connections are the user name and the password which identify
 * the user for the connection.<br>
 *
 * A cached connection pool is assigned to each user, identified by
 * url, username and password. This connection pool manages
 * connections of the user assigned to it.<br>
 *
 * The pools are created and destroyed automatically by this class.<br>
 *
 */
public class JCartConnectionManager implements InteropConnectionManager
{
	/** Logger for this class. */
    private static Logger logger = Logger.getLogger(JCartConnectionManager.class.getName());
    
    /** Password cache. */
    private Hashtable userPasswords = new Hashtable();
    
    /** Connection pool cache. */
    private Hashtable userConnPoolMap = new Hashtable();
    
    /** List that contains object of pools. */
    private static List staleOracacheList = new ArrayList();

    /** Singleton instance. */
    private static JCartConnectionManager instance = new JCartConnectionManager();
    
    /** Private constructor. */
    private JCartConnectionManager() {
    }
    
    /** Singleton instance getter. */
    public static JCartConnectionManager getInstance() {
        return instance;
    }

    /**
     * Sets connection to the provided connection handler.
     * The connection is taken from the cached connection pool
     * assigned to the user.
     *
     * @param connectionHandler contains data for getting a database
     *                          connection
     *
     * @throws SQLException     indicates an error on setting the connection
     */
    public void setConnection(ConnectionHandler connectionHandler) throws SQLException {
        // The connection always comes from the user's cached pool. If no pool has been created for
        // the login yet, the call fails with a RuntimeException.
        Connection conn = getConnection(connectionHandler, true);
        connectionHandler.setConnection(conn);
    }
    
    /**
     * Closes and removes all cached connection pools.
     */
    public synchronized void reset() {
        if (logger.isLoggable(Level.INFO)) {
            logger.info("Resetting Oracle cached connection pools...");
        }
        
        // Each pool is closed and removed even if close throws, so a single failing pool does not
        // leave the others in the map.
        Iterator iterator = userConnPoolMap.values().iterator();
        while (iterator.hasNext()) {
            JCartDataSource oraPool = (JCartDataSource) iterator.next();
            try {
                oraPool.close();
            } catch (Exception exc) {
                exc.printStackTrace();
            }
            iterator.remove();
        }
        if (logger.isLoggable(Level.INFO)) {
            logger.info("Singleton of " + getClass().getName() 
                + " has been reset");
        }
    }
    
    /** 
     * Creates connection handler for the provided user.
     * 
     * @param userInfo username and password
     * 
     * @return connection handler for the given user. 
     */
    private ConnectionHandler createConnectionHandler(UserInfo userInfo) 
    throws Exception {
        
        String url = JChemCartProperties.getInstance().getUrl();
        ConnectionHandler ch = new ConnectionHandler();
            
        ch.setUrl(url);
        ch.setLoginName(userInfo.getUserName());
        ch.setPassword(userInfo.getPassword());
        return ch;
        
    }
    
    /**
     * Checks the given user.
     * 
     * @param userInfo username and password
     *
     * @throws Exception if the user is not valid
     */
    private void checkConnection(UserInfo userInfo) throws Exception {       
        // check the localhost/client_host situation 
        
        hostPreCheck();
               
        ConnectionHandler ch = createConnectionHandler(userInfo);
        // The credentials are checked with a fresh DriverManager connection rather than the cached
        // pool, because the pool may still hold the old password.
        Connection c = getConnection(ch, false);
        try {
            Statement stmt = c.createStatement();
            stmt.executeQuery("select sysdate from dual");
            checkHostAndInstance(c,userInfo);
        } finally {
            c.close();
        }
    }

    /**
     * Checks the configuration of connected user.
     *
     * @throws RuntimeException if 'oracle.server.host' is not consistent
     * @throws ServerNotActiveException 
     */
    private void hostPreCheck() throws IOException, ServerNotActiveException {
        // shortcut: if we use full URL, we do not want to check anything.
        if (JChemCartProperties.getInstance().getProperty("url")
                == null) {
            
            Properties serverProps = JChemCartProperties.getInstance();
            String propHost = serverProps.getProperty("oracle.server.host");
            
            // getClientHost works only inside an RMI call. Outside one it throws
            // ServerNotActiveException.
            String clientHost = UnicastRemoteObject.getClientHost();
            
            InetAddress propHostAddr = InetAddress.getByName(propHost);
            InetAddress clientHostAddr = InetAddress.getByName(clientHost);
            
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("propHostAddr=" + propHostAddr 
                + ", clientHostAddr=" + clientHostAddr);
            }
            // The configured host passes if it resolves to the caller's address, or if one side is
            // loopback and the other is site-local. That covers localhost on one side and a
            // private machine address on the other.
            if (
                // comparing host addresses works fine for naming cases
                // - domain vs. qualified vs. local name
                !propHostAddr.equals(clientHostAddr)
                // but not for localhost vs. machine name
                && !(propHostAddr.isLoopbackAddress() && clientHostAddr.isSiteLocalAddress())
                && !(clientHostAddr.isLoopbackAddress() && propHostAddr.isSiteLocalAddress())
                ) {
                throw new RuntimeException("Inconsistent " 
                + "oracle.server.host setting for JChemServer: " 
                + propHost + " resolves to " + propHostAddr 
                + ", but client oracle server is hosted on " + clientHost 
                + " (which resolves to " + clientHostAddr +")");
            }
        }
    }
    
    /**
     * Checks inconsistencies between host and instance name given by
     * the JC-DB tunnel and the configuration of JC-AS.
     * 
     * @param c JDBC connection to the Oracle server.
     * @param userInfo username and password information
     * 
     * @throws Exception if the host name or the instance name is different.
     */
    private void checkHostAndInstance (Connection c, UserInfo userInfo)
    throws Exception{
        
        if (userInfo instanceof ExUserInfo) {
            ExUserInfo exUserInfo = (ExUserInfo)userInfo;
            
            // incoming data
            String incomingHost = exUserInfo.getHostName();
            if (incomingHost != null) {
                // outgoing[0] is the host name and outgoing[1] is the instance name. The check is
                // skipped when either the incoming host or this pair is null.
                String [] outgoing = JFunctions.getHostAndInstanceName();
                if (outgoing != null) {
                    // incoming data
                    String incomingInstance = exUserInfo.getInstanceName();
                    // outgoing data
                    String outgoingHost = outgoing[0];
                    String outgoingInstance = outgoing[1];
                    
                    if (logger.isLoggable(Level.FINER)) {
                        logger.finer("Incoming connection from [host="
                        + incomingHost + ", instance=" + incomingInstance
                        + "] / outgoing connection to [host=" + outgoingHost
                        + ", instance=" + outgoingInstance + "]");
                    }
                    
                    // A null incoming instance name, when the host is given, throws
                    // NullPointerException here.
                    if (!incomingHost.equals(outgoingHost)
                    || !incomingInstance.equals(outgoingInstance)) {
                        throw new RuntimeException("Please, check the "
                        + "oracle.server.host"
                        + " and " + "oracle.server.instance"
                        + " setting for JChemServer." 
                        + " (Incoming connection from [host="
                        + incomingHost + ", instance=" + incomingInstance
                        + "] / outgoing connection to [host=" + outgoingHost
                        + ", instance=" + outgoingInstance + "]");
                    }
                }
            }
        }
    }
    
    /**
     * Changes user information.
     * 
     * @param userInfo username and password
     * 
     * @return <ul>
     *            <li>0 if the user is valid</li>
     *            <li>-1 if the connection check failed and no exception
     *            was requested</li>
     *         </ul>
     * @throws Exception 
     */
    public synchronized int changeUserInfo(UserInfo userInfo) throws Exception {
        String userName = userInfo.getUserName();
        String newPassword = userInfo.getPassword();
        String oldPassword = (String)userPasswords.get(userName);
        
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("userName='" + userName + "'");
        }
        try {
            checkConnection(userInfo);
        } catch (SQLException sqlException) {
            if (userInfo.isExcIfInvalid()) {
                // there was some error and user wishes to know about
                if (sqlException.getErrorCode() == 1017) {
                    // there was an invalid user-password combination...
                    throw new IllegalArgumentException("Invalid password");
                } else {
                    throw sqlException;
                }
            } else {
                return -1;
            }
        }
        
        // check for the change
        
        if (newPassword.equals(oldPassword)) {
            // no change, no need to do anything
            return 0;
        }
        
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Setting password for '" + userName + "'");
        }
        // A password change retires the user's pool and builds a new one with the new password.
        // Repeating the same password changes nothing.
        userPasswords.put(userName, newPassword);
        // we should get rid of the old pool, and recreate it.
        flushCache(userInfo);
        return 0;
    }
    
    /**
     * Handles changes in the security environment by "scrapping" the oracache.
     * That is, remove it from the user-connection hashtable and create a
     * new one (in makeSureOraCacheExists).
     * 
     * @param userInfo The user whose cache is flushed.
     */
    public void flushCache(UserInfo userInfo) throws Exception {
        String userName = userInfo.getUserName();
        // The old pool is kept in the stale list and is not closed here, so connections already
        // taken from it remain usable.
        moveOracacheToStaleList(userName.equalsIgnoreCase("sys") ? "sys as sysdba" : userName);
        String password = userInfo.getPassword();
        // A null password in userInfo means the stored password is reused. If none is stored
        // either, the handler gets a null password.
        if (password == null) {
            password = (String)userPasswords.get(userName);
            userInfo
                = new UserInfo(userName, password, 
                    userInfo.isExcIfInvalid());
        }
        makeSureOraCacheExists(createConnectionHandler(userInfo));
        
        
    }
    
    /** Moves out the cached connection pool from the hashtable
     * to temporary list.
     * 
     * @param userName name of the user 
     */
    private void moveOracacheToStaleList(String userName) {
        Object pool = userConnPoolMap.remove(userName);
        if (pool != null) {
            staleOracacheList.add(pool);
        }
    }

    /**
     * Gets a specified cached connection pool.
     * @param login  User name.
     * @return       Cached connection pool.
     */
    private JCartDataSource getOraCache(String login) {
        return (JCartDataSource)userConnPoolMap.get(login);
    }
    
    /** Is there a cached connection pool assigned to the current
     * user? If there is no connection pool, create a new one.
     * 
     * @param ch     Contains user name and password.
     * 
     * @throws Exception if the data source could not be created.
     */
    private void makeSureOraCacheExists(ConnectionHandler ch) 
    throws Exception {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Begin");
        }

        String login = ch.getLoginName();
        // The key sys becomes sys as sysdba, so this map key always matches the one getConnection
        // looks up.
        if (login.equalsIgnoreCase("sys")) {
            login = "sys as sysdba";
        }

        // Is there a cached connection pool already?
        JCartDataSource oraCache 
            = getOraCache(login);
            
        if (oraCache != null) {
            // Yes, OK, we are done
            return;
        }
        userConnPoolMap.put(login, createJCartDataSource(ch.getUrl(), 
            login, ch.getPassword()));
    }
        
    
    /**
     * Creates data source according to JChem server's properties.
     * 
     * @param url      database URL.
     * @param login    user name.
     * @param password user password.
     * 
     * @return Data source.
     */
    private JCartDataSource createJCartDataSource(String url, String login,
        String password) throws Exception {
        
        JCartDataSource jccDataSource = null;
        String dataSourceImpl = JChemCartProperties.getInstance().getProperty(
            "connection.cached.pool.impl");
        // With no implementation configured, Oracle10gDataSource is tried first. Its
        // NoSuchMethodException, presumably an older driver, switches to Ora9iDataSource.
        if (dataSourceImpl == null) {
            try {
                jccDataSource = new Oracle10gDataSource(url, 
                                                        login, 
                                                        password);
            } catch (NoSuchMethodException noSuchMethodException){
                jccDataSource = new Ora9iDataSource(url, 
                                                    login, 
                                                    password);
            }
        } else {
            // A configured implementation must be public and have a public constructor that takes
            // url, login and password as strings.
            Class clazz = Class.forName(dataSourceImpl);
            Constructor cons = 
                clazz.getConstructor(new Class[] {String.class, 
                                                  String.class,
                                                  String.class});
            jccDataSource = (JCartDataSource)cons.newInstance(new Object[] {
                                                                      url, 
                                                                      login, 
                                                                      password});
        }
        if (logger.isLoggable(Level.INFO)) {
            logger.info("Using " + jccDataSource.getClass().getName());
        }
        
        return jccDataSource;
    }
    
    /**
     * Creates a DB connection handler. The password is taken from
     * the list of stored passwords.
     * If no password found, it is picked from the settings.
     * If such a setting doesn't exist, an exception is thrown.
     * We also need there a database username.
     * If neither can be found, an exception is thrown.
     * 
     * @param userName user name.
     * @param propTableName name of the property table
     *
     * @return database connection handler
     *
     * @throws Exception        indicates an error on creating the
     *                          connection or accessing the properties
     */
    private synchronized ConnectionHandler createConnectionHandler(
            String userName, String propTableName)
            throws Exception {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("createConnectionHandler BEGIN");
        }
        JChemServerProperties props = JChemCartProperties.getInstance();
        // The properties are reloaded on every call, so configuration changes are picked up
        // without a restart.
        props.load();
        String login = null;
        String password = null;
        String url = props.getUrl();
        if (url == null) {
            throw new Exception("Please, check the \"oracle.server.xxx\" settings for JChemServer.");
        }
        
        if (userName != null) {// Not opening session for registering user
            if (userName.equalsIgnoreCase("sys")) {
                login = "sys as sysdba";
            } else {
                login = userName;
            }
            password = (String) userPasswords.get(userName);
        }
        
        boolean suForbidden = false;
        // Without a stored password, the configured super-user login and password are used. A
        // fallback value of exactly false forbids this and fails instead.
        if (password == null) {
            String suForbiddenStr 
                = props.getFallbackOnSuperUser();
            suForbidden = (suForbiddenStr != null) 
                && suForbiddenStr.equals("false");
            if (suForbidden) {
                throw new Exception("User must use jchem_core_pkg.use_password");
            }
            login = props.getProperty("oracle.server.login");
            if (login == null) {
                throw new IllegalArgumentException("No password found for user '" 
                        + userName +"'. Please, set password by calling "
                        + "jchem_core_pkg.use_password or jchem_core_pkg.set_password.");
            }
            String pass = props.getProperty("oracle.server.password");
            if (pass == null) {
                throw new IllegalArgumentException("No password found. Please, "
                        + "set password by calling jchem_core_pkg.use_password "
                        + "or jchem_core_pkg.set_password.");
            } else {
                password = StringConverter.megfejt(pass);
            }
        }            
        ConnectionHandler ch = new ConnectionHandler();
        ch.setDriver("oracle.jdbc.OracleDriver");
        ch.setUrl(url);
        ch.setLoginName(login);
        ch.setPassword(password);
        ch.setPropertyTable(propTableName);
        // The pool is keyed by login, so a later getConnection with useCachedPool finds it. An
        // existing pool is kept even if this password differs from the one it was built with.
        makeSureOraCacheExists(ch);
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("createConnectionHandler END");
        }
        return ch;
    }

    /**
     * Creates a database connection and gets connection using
     * the given connection handler. User session is also created.
     *
     * @param ch contains data for the connection
     * @param useCachedPool whether the cached connection pool of the user
     *                      should be used
     *
     * @return database connection
     * 
     * @throws SQLException 
     */
    private synchronized Connection getConnection(ConnectionHandler ch, 
        boolean useCachedPool) throws SQLException {
        Connection conn = null;
        String url = ch.getUrl();
        String login = ch.getLoginName();
        String password = ch.getPassword();

        if (login == null) {
            throw new IllegalArgumentException("Login name should not be null");
        }
        // The key sys becomes sys as sysdba, so the lookup matches the key that
        // makeSureOraCacheExists stored.
        if (login.equalsIgnoreCase("sys")) {
            login = "sys as sysdba";
        }
        
        if (password == null) {
            throw new IllegalArgumentException("No password found. Please, set password by calling jchem_core_pkg.use_password or jchem_core_pkg.set_password.");
        }

        // Getting oracache
        JCartDataSource oracache = null;
        if (useCachedPool) {
            oracache = getOraCache(login);
            if (oracache == null) {
                throw new RuntimeException("No Oracle cached connection pool for " 
                + login + ". Please, use jchem_core_pkg.set_password");
            }
        }
       
        // Get connection from cache or from the driver manager.
        
        try {
            if (oracache == null) {
                conn = createConnectionByDriverManager(url, login, password);
            } else {
                conn = oracache.getConnection();
            }
            
        } catch (SQLException sqlE) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.severe("error while creating connection: "
                    + sqlE.getMessage() + "\n" 
                    + LogUtil.stackTrace(sqlE));
            }
            // Only 1017 is passed through unchanged, so callers can tell an invalid password apart
            // from other connection failures.
            if (sqlE.getErrorCode() == 1017) {
                // invalid password-username combination
                throw sqlE;
            } else {
                throw new SQLException("Problem connecting to the following"
                    + "JDBC URL: " + url + ": " + sqlE.getMessage() 
                    + ". Please, check the JDBC connection"
                    + " properties of the JChem Server.");
            }
        }

        // Every connection is set to manual commit, and a client-side session is bound in
        // DbContext as a side effect, even when this is only a credential check.
        conn.setAutoCommit(false);
        DbContext.setSession(new ClientSideSession(conn));

        return conn;
    }
    
    /** Creates a new connection using <tt>DriverManager.getConnection<tt>.
     * 
     * @param url JDBC url.
     * @param login user name.
     * @param password user password.
     * 
     * @return the new connection.
     */
    private static Connection createConnectionByDriverManager(String url, 
        String login, String password) throws SQLException {

        try {
            Class.forName("oracle.jdbc.OracleDriver");
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException("Could not load JDBC driver class: "
                    + "oracle.jdbc.OracleDriver");
        }
        return DriverManager.getConnection(url,
                                           login, 
                                           password);
    }

    /** Creates the connection handler by <tt>createConnectionHandler</tt>
     * method and then opens the connection and initializes the session.
     * 
     * @param userName Database user name.
     * @param propTableName Property table name.
     * @param open <code> true</code> if the connection should be opened.
     * 
     * @return The new connection handler.
     */
    public ConnectionHandler createConnectionHandler(String userName, String propTableName, boolean open)
            throws Exception {
            
        ConnectionHandler ch = createConnectionHandler(userName, propTableName);
        if(open) {
            setConnection(ch);
        }
        return ch;
    }
    
    public Connection getConnection(String userName) throws Exception {
        // The connection is opened from the cached pool, so the user needs a stored password or an
        // allowed super-user fallback.
        ConnectionHandler ch = createConnectionHandler(userName, null, true);
        return ch.getConnection();
    }
    
    /**
     * Tests whether the connection is still alive.
     */
    public static void testConnection(Connection conn) throws SQLException {

        if (logger.isLoggable(Level.INFO)) {
            logger.info("Testing connection=" + conn);
        }

        Statement stmt = conn.createStatement();
        try {
            String sql = "select 1 from dual";
            stmt.executeQuery(sql);
        } finally {
            stmt.close();
        }
    }
}

/*
 * Static helpers that the installer calls to prepare an Oracle database for the cartridge. They
 * run the sqlplus and loadjava command-line tools from the Oracle home, and they send
 * user-creation, grant and Java-permission statements through a connected DBA Schema's executeSql.
 * They also probe the JChem RMI server and test whether an address reaches this host. userExists
 * is the one helper that opens and closes its own DBA connection; the others expect a Schema that
 * is already connected. checkJChemServer reports its outcome through the RUNNING_JCSRV_* constants
 * or a version-mismatch message rather than by throwing, and the methods share no mutable state
 * besides the logger.
 */
package beldetia.jchem.cartridge.install;

import beldetia.jchem.cartridge.rmi.Directory;
import beldetia.jchem.cartridge.rmi.VersionMismatchException;
import beldetia.jchem.cartridge.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.rmi.client.RmiServerDesc;
import beldetia.util.RuntimeUtils;
import beldetia.util.concurrent.util.LogUtil;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InstallUtil {
  private static final Logger logger =
  Logger.getLogger(InstallUtil.class.getName());

  public static void loadPlSql(String oracleHome, String tnsName,
  String username, String password, String file) throws IOException, InterruptedException {
      if (logger.isLoggable(Level.INFO)) logger.info("Loading PL/SQL script " +
      file + " into " + username + "'s schema...");
      String[] arguments = {
          oracleHome+File.separator+
              "bin"+File.separator+"sqlplus",
          "-L",
          username+"/"+password+"@"+tnsName,
          "@"+file,
      };
      // The password is handed to RuntimeUtils.exec as a second argument besides appearing in the
      // command line itself.
      RuntimeUtils.exec(arguments, password);
  }

  /** Creates user (given by targetSchema) in Oracle using dbaSchema's connection. */
  public static void createUser(Schema dbaSchema, Schema targetSchema) throws SQLException {
    // The password is wrapped in double quotes so Oracle takes it as a quoted identifier, keeping
    // its case and any special characters.
    String sql = "create user " + targetSchema.getUsername() + " identified by \"" + targetSchema.getPassword() + "\"";
    try {
      dbaSchema.executeSql(sql);
    } catch (SQLException e) {
      // Error code 1920 is treated as the user already existing: it is only logged and the grants
      // below still run, so calling this twice for the same user succeeds. Any other SQL error
      // propagates before any grant is issued.
      if (e.getErrorCode() != 1920) {
        throw e;
      } else {
        if (logger.isLoggable(Level.INFO)) logger.info("Schema " + targetSchema.getUsername() + " already exists?");
      }
    }
    // Each grant runs as a separate statement in this order; a failure stops the remaining grants
    // and leaves the earlier ones in place.
    sql = "grant connect to " + targetSchema.getUsername();
    dbaSchema.executeSql(sql);
    sql = "grant resource to " + targetSchema.getUsername();
    dbaSchema.executeSql(sql);
    sql = "grant create type to " + targetSchema.getUsername();
    dbaSchema.executeSql(sql);
    sql = "grant create operator to " + targetSchema.getUsername();
    dbaSchema.executeSql(sql);
    sql = "grant create indextype to " + targetSchema.getUsername();
    dbaSchema.executeSql(sql);
  }

  public static void dropUser(Schema dbaSchema, Schema targetSchema) throws SQLException {
      // The target's own connection is closed first because Oracle refuses to drop a user that is
      // currently connected; cascade also drops every object the user owns.
      targetSchema.disconnect();
      String sql = "drop user " + targetSchema.getUsername() + " cascade";
      dbaSchema.executeSql(sql);
  }

  /** Return value of checkJChemServer() when no JChem server is running. */
  public static final String RUNNING_JCSRV_NONE = null;
  /** Return value of checkJChemServer() when the JChem server is running. */
  public static final String RUNNING_JCSRV_CURRENT = "";
  /** Return value of checkJChemServer() when an unknown service is running
   * on the server. */
  public static final String RUNNING_JCSRV_UNKNOWN_SERVICE = new String("Unknown service");

  static final String JCART_SQL_FILE_NAME = "jchem_cart.sql";

  /**
   * Returns null when the connection is refused, "" when the directory is located,
   * RUNNING_JCSRV_UNKNOWN_SERVICE on a socket timeout or EOF, and the adjusted exception message
   * on a version mismatch. Any other exception whose message lacks "JChem version mismatch" is
   * rethrown.
   */
  public static String checkJChemServer(String rmiSrvUrl) throws Exception {
    String retVal = RUNNING_JCSRV_NONE;
    // Cached remote references are cleared so the lookup below contacts the server afresh rather
    // than reusing an earlier result.
    RmiDirectory.clearRemoteRefCache();
    Directory rmiDir = null;
    try {
        if (logger.isLoggable(Level.INFO)) logger.info("Checking JChem Server at " + rmiSrvUrl + "...");
      // The locate call is given a timeout of 10000; a server that accepts the socket but never
      // answers the RMI protocol surfaces as the SocketTimeoutException handled below.
      rmiDir = RmiDirectory.locate(new RmiServerDesc(rmiSrvUrl), 10000);
      retVal = RUNNING_JCSRV_CURRENT;
    } catch (VersionMismatchException vme) {
      // The mismatch message itself becomes the return value, so callers can tell it apart from
      // the three fixed constants.
      retVal = vme.getMessage();
    } catch (ConnectException ce) {
      retVal = RUNNING_JCSRV_NONE;
    } catch (SocketTimeoutException ste) {
      // something answers on the port, but not as a JChem RMI server
      retVal = RUNNING_JCSRV_UNKNOWN_SERVICE;
    } catch (EOFException eofe) {
      retVal = RUNNING_JCSRV_UNKNOWN_SERVICE;
    } catch (Exception e) {
      // Version mismatches can also arrive wrapped in other exception types, so the message is
      // first reworded and then searched for the mismatch marker.
      String emsg = e.getMessage();
      emsg = hackVersionMismatchMessage(emsg);
      if (emsg.indexOf("JChem version mismatch") != -1) {
        retVal = emsg;
      } else
        throw e;
    }
    if (logger.isLoggable(Level.FINER)) logger.finer("returning: " + retVal);
    return retVal;
  }

  /**
   * Rewrites the first "in Oracle" to "required" and every "RMI" to "JChem"; for example "RMI
   * version differs from the one in Oracle" becomes "JChem version differs from the one required".
   */
  private static String hackVersionMismatchMessage(String emsg) {
    return emsg.replaceFirst("in Oracle", "required").replace("RMI","JChem");
  }

  static void loadJCartIntoOracle(String oracleHome,
          Schema schema) throws IOException, InterruptedException {

      String jarfile = "jcart.jar";
      if (logger.isLoggable(Level.INFO)) logger.info("Loading PL/SQL script " + jarfile + " into " + schema.getUsername() + "'s schema...");
      // loadjava is run from oracleHome/bin over the thin driver, with the login written as
      // user/password@host:port:instance; jcart.jar is a relative path, resolved against the
      // process working directory.
      String[] arguments = {
          oracleHome+File.separator+
              "bin"+File.separator+"loadjava",
          "-thin",
          "-user",
          schema.getUsername() + "/" + schema.getPassword() + "@" + schema.getHostname()
              + ":" + schema.getPort() + ":" + schema.getDbinstance(),
          jarfile,
      };
      RuntimeUtils.exec(arguments);
  }


    /** Sets necessary privileges for the JChem Cartridge owner. */
    public static void grantJCartOwnerPrivileges(Schema dbaSchema, Schema targetUser) throws SQLException {
        // Each entry of InstallParameters.JCHEM_OWNER_PRIVILEGES becomes one "grant <priv> to
        // <user>" statement, run in array order.
        String[] privs = InstallParameters.JCHEM_OWNER_PRIVILEGES;
        for (int ix = 0; ix < privs.length; ++ix) {
            String priv = privs[ix];
            // A "SYS AS SYSDBA" login is reduced to SYS, because the grantee must be a plain user
            // name.
            dbaSchema.executeSql("grant " + priv + " to " + trimSYSLogin(targetUser.getUsername()));
        }
    }

    /**
     * Builds dbms_java.grant_permission calls rather than running them, so the same text can be
     * executed or shown to the user. The socket connect and resolve permission for jchemServerHost
     * is always element 0. Only when databaseVersion starts with {10, 1} are two more grants
     * added, for shutdown hooks and logging control; for {10, 2}, {11, 1} or null the array holds
     * just one statement.
     */
    public static String[] getJavaPermGrantStmts(String targetUser, String jchemServerHost, int[] databaseVersion) {
    	boolean oraver_10gR1 = false;
    	if (databaseVersion != null)
    		oraver_10gR1 = databaseVersion[0] == 10 && databaseVersion[1] == 1;
    	String[] stmts = null;
    	if (oraver_10gR1)
    		stmts = new String[3];
    	else
    		stmts = new String[1];
        // targetUser goes into the SQL exactly as given, apart from the SYSDBA reduction, so its
        // case must already match the stored user name; grantJavaPermissions uppercases it before
        // calling this method.
        targetUser = trimSYSLogin(targetUser);
        String socketPerm = "call dbms_java.grant_permission('" + targetUser + "', " +
        "'SYS:java.net.SocketPermission', '"+
        jchemServerHost+"', 'connect,resolve')";
        stmts[0] = socketPerm;
    	if (oraver_10gR1) {
            String p1 = "call dbms_java.grant_permission('"+targetUser+"', " +
            "'SYS:java.lang.RuntimePermission', " +
            "'shutdownHooks', '')";
            String p2 = "call dbms_java.grant_permission('"+targetUser+"', " +
            "'SYS:java.util.logging.LoggingPermission', " +
            "'control', '')";
            stmts[1] = p1;
            stmts[2] = p2;
    	}
        return stmts;
    }


    /** Grants Java permissions to the given user. */
    public static void grantJavaPermissions(Schema dbaSchema, String targetUser, String jchemServerHost, int[] databaseVersion) throws SQLException {
        // The user name is uppercased here because dbms_java matches the grantee against the
        // stored, uppercase user name.
        String[] stmts = getJavaPermGrantStmts(targetUser.toUpperCase(), jchemServerHost, databaseVersion);
        for (int i = 0; i < stmts.length; ++i) {
            String javaPerm = stmts[i];
            dbaSchema.executeSql(javaPerm);
        }
    }

    /**
     * Determines if the address is local by opening a server socket on this
     * host and trying to connect to it through the given address. Waits at
     * most 5 seconds for the connection.
     * @param address the host name or address to check
     * @return true if the connection through the address reached the local server socket
     * @throws IOException in case of unknown IO error
     */
    public static boolean isLocalAddress(String address) throws IOException {
        Random r = new Random(System.currentTimeMillis());
        Long l = r.nextLong();
        String.valueOf(l);

        // A one-element array lets the accept thread report success, since the anonymous class can
        // only capture final locals.
        final boolean[] barr = new boolean[1];
        barr[0] = false;

        // Port 0 makes the system pick a free ephemeral port; the socket is bound and listening
        // from this point, before either thread starts.
        final ServerSocket ss = new ServerSocket(0);

        // closes the server socket after the timeout so that accept() returns
        Thread timer = new Thread() {
            // Ends the wait in one of two ways: after 5 seconds, or sooner when interrupted once
            // the connect attempt has finished. In both cases the finally block closes the server
            // socket, which makes a still-blocked accept() throw so the accept thread can end.
            public void run() {
                try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
                    if (logger.isLoggable(Level.FINE))
                        logger.fine(e.getMessage() + "\n" + LogUtil.stackTrace(e));
				} finally {
                    try { ss.close(); } catch (IOException e) {
                        if (logger.isLoggable(Level.FINE))
                            logger.fine(e.getMessage() + "\n" + LogUtil.stackTrace(e));
                    }
				}
            }
        };


        int port = ss.getLocalPort();

        Thread t = new Thread() {
            public void run() {
                try {
                    // Returns only if the connection made through the given address reached this
                    // socket; if the socket is closed first, an IOException is logged and the flag
                    // stays false.
                    ss.accept();
                    barr[0] = true;
                } catch (UnknownHostException e) {
                    if (logger.isLoggable(Level.FINE))
                        logger.fine(e.getMessage() + "\n" + LogUtil.stackTrace(e));
                } catch (IOException e) {
                    if (logger.isLoggable(Level.FINE))
                        logger.fine(e.getMessage() + "\n" + LogUtil.stackTrace(e));
                } catch (Throwable throwable) {
                    if (logger.isLoggable(Level.SEVERE))
                        logger.severe(throwable.getMessage() + "\n" + LogUtil.stackTrace(throwable));
                }
            }
        };

        t.start();
        // The timer starts only after the accept thread, so the 5-second window covers the whole
        // connect attempt below.
        timer.start();

        try {
            // A refused connection is logged at FINE and treated as "not local"; any other
            // failure, such as an unknown host, is logged at SEVERE and also leaves the flag
            // false.
            Socket s = new Socket(address, port);
            s.close();
        } catch (ConnectException ce) {
            if (logger.isLoggable(Level.FINE))
                logger.fine(ce.getMessage() + "\n" + LogUtil.stackTrace(ce));
        } catch (Throwable throwable) {
            if (logger.isLoggable(Level.SEVERE))
                logger.severe(throwable.getMessage() + "\n" + LogUtil.stackTrace(throwable));
        }
        // Interrupting the timer makes it close the server socket at once instead of sleeping out
        // the full 5 seconds.
        timer.interrupt();

        try {
            // Both threads are joined before the flag is read, which also guarantees that the
            // accept thread's write to barr[0] is visible here.
            t.join();
        } catch (InterruptedException e) {
            if (logger.isLoggable(Level.FINE))
                logger.fine(e.getMessage() + "\n" + LogUtil.stackTrace(e));
        }

        try {
            timer.join();
        } catch (InterruptedException e) {
            if (logger.isLoggable(Level.FINE))
                logger.fine(e.getMessage() + "\n" + LogUtil.stackTrace(e));
        }

        return barr[0];
    }


    /** Creates a Schema based on the provided installation properties. */
    public static Schema createSchema(InstallParameters ip,
    ParamProperties login, ParamProperties password, boolean isDBA) {
        // The listener port text is parsed with Integer.parseInt, so non-numeric input throws
        // NumberFormatException. The cartridge owner login is passed for every schema, including
        // DBA schemas.
        return new Schema(ip.oracleHost.getUserInput(),
            Integer.parseInt(ip.oracleListenerPort.getUserInput()), ip.oracleInstanceName.getUserInput(),
            login.getUserInput(), password.getUserInput(), ip.jcartOwnerLogin.getUserInput(), isDBA);
    }

    public static void checkPrivilege(Schema s, String superName) {
    }

    public static void checkJavaPrivilege(Schema s, String typeName, String name, String action) throws SQLException {
        // Matches grants on type_name and action only; the name argument appears only in the
        // exception message. Fewer than one enabled grant throws IllegalArgumentException instead
        // of returning false.
        String sql = "select count(*) from user_java_policy " +
        "where kind = 'GRANT' and type_name = ? and action = ?" +
        " and enabled = 'ENABLED'";
        if (logger.isLoggable(Level.FINER)) logger.finer("sql=" + sql);
        PreparedStatement stmt = s.getConnection().prepareStatement(sql);
        try {
            stmt.setString(1, typeName);
            stmt.setString(2, action);
            ResultSet rs = stmt.executeQuery();
            rs.next();
            if (rs.getInt(1) < 1) {
                throw new IllegalArgumentException(s.getUsername() + " doesn't have " +
                typeName + " for " + name + " to " + action);
            }
        } finally {
            stmt.close();
        }
    }

    public static boolean userExists(InstallParameters ip, ParamProperties login) throws
    SQLException {
        boolean userExists = false;
        // Opens its own DBA connection, and the finally block disconnects it even when the query
        // fails.
        Schema dbaSchema = createSchema(ip, ip.dbaLogin, ip.dbaPassword, true);
        dbaSchema.connect();
        try {
            String sql = "select count(*) from dba_users where username = ?";
            PreparedStatement stmt = dbaSchema.getConnection().prepareStatement(sql);
            // The login is uppercased because dba_users stores unquoted user names in uppercase.
            stmt.setString(1, login.getUserInput().toUpperCase());
            ResultSet rs = stmt.executeQuery();
            rs.next();
            userExists = rs.getInt(1) > 0;
        } finally {
            dbaSchema.disconnect();
        }
        return userExists;
    }

    /**
     * Compares case-insensitively and ignores surrounding spaces: " sys as sysdba " yields "SYS".
     * Any other name is returned unchanged, without trimming.
     */
    private static String trimSYSLogin(String username) {
        if (username.toUpperCase().trim().equals("SYS AS SYSDBA"))
            return "SYS";
        else
            return username;
    }


    public static void main(String[] args) {
        try {
            String string = checkJChemServer("localhost:25");
            // The result is printed between quotes so a null return (shown as 'null') can be told
            // apart from the empty string ('').
            System.out.println("'"+string+"'");
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }
}

/*
 * Holds the installer's settings and checks them against the local machine and the Oracle
 * database. Each setting is a ParamProperties object loaded from the upgrade.properties resource.
 * The check methods read each setting's user input and open JDBC connections through
 * createConnection or a Schema. They report bad input as IllegalArgumentException with a readable
 * message, and other failures as SQLException or a wrapped RuntimeException. checkLogin records
 * the database version on its first success, and checkOracleHome records the SQL*Plus major
 * version. store writes the non-password settings to a properties file, and load reads such a file
 * back into both the default and the user-input values.
 */
package beldetia.jchem.cartridge.install;

import beldetia.jchem.cartridge.dbsession.ClientSideSession;
import beldetia.jchem.cartridge.dbsession.DbContext;
import beldetia.jchem.cartridge.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.rmi.client.RmiServerDesc;
import beldetia.jchem.cartridge.util.JCartUtil;
import beldetia.util.RuntimeUtils;
import beldetia.util.concurrent.util.LogUtil;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InstallParameters {
	/**
	 * Shared by every check method; failures are logged at SEVERE with their stack trace before
	 * being rethrown or wrapped.
	 */
	public static final Logger logger = Logger
			.getLogger(InstallParameters.class.getName());
	/**
	 * Pairs of system property name and value; store writes each pair as a line
	 * "sysprop.<name>=<value>", for example sysprop.java.rmi.dgc.leaseValue=60000000.
	 */
	String[][] DEFAULT_SYSPROPS = {
			{ "java.rmi.dgc.leaseValue", "60000000" },
			{ "sun.rmi.transport.connectionTimeout", "60000000" },
			{ "sun.rmi.dgc.server.gcInterval", "60000000" },
			{ "sun.rmi.dgc.ackTimeout", "60000000" } };

	/**
	 * Pairs of option name and value; store writes a null value as empty, so this entry becomes
	 * "xx.opt.-OmitStackTraceInFastThrow=".
	 */
	String[][] DEFAULT_XX_OPTIONS = { { "-OmitStackTraceInFastThrow", null } };

	/**
	 * Oracle system privilege names listed for the cartridge owner schema.
	 */
	public static final String[] JCHEM_OWNER_PRIVILEGES = {
	"create type", "create operator", "create indextype",
	};

	// Params loaded from file and needed throughout installation

	public ParamProperties oracleHome;

	public ParamProperties oracleHost;

	public ParamProperties oracleListenerPort;

	public ParamProperties oracleInstanceName;

	public ParamProperties tnsName;

	public ParamProperties jdbcDriver;

	public ParamProperties jcartOwnerLogin;

	/**
	 * Fields whose names end in "Password" are skipped by persistentParameters, so this value and
	 * dbaPassword are never written by store.
	 */
	public ParamProperties jcartOwnerPassword;

	public ParamProperties dbaLogin;

	public ParamProperties dbaPassword;

	/**
	 * Its default, and that of jchemServerPort, is filled in by adjustRmiUrlFromDb; getRmiLocator
	 * joins the two user inputs.
	 */
	public ParamProperties jchemServerHost;

	public ParamProperties jchemServerPort;

	public ParamProperties jchemServerMaxmem;

	public ParamProperties jchemServerLoggingConfigFile;

	public ParamProperties jchemServerLogOutputDir;

	public ParamProperties basicJccRole;

	public ParamProperties serviceName;

	public ParamProperties serviceDisplayName;

	/**
	 * Set by checkOracleHome from the text printed by "sqlplus -V"; it stays 0 until that check
	 * succeeds.
	 */
	public int sqlPlusMajorVersion;

	/**
	 * Holds {major, minor}. checkLogin fills it from JDBC metadata on its first successful login
	 * and leaves it unchanged on later calls.
	 */
	public int[] databaseVersion;

	/**
	 * Every parameter field is bound here, so any key missing from the resource leaves its field
	 * null. Later calls on that field would then fail.
	 */
	public InstallParameters() throws Exception {
		loadParams("upgrade.properties");
	}

	/**
	 * Binds each field to one fixed key of the loaded map and returns the whole map, so callers
	 * can also reach keys that have no field.
	 */
	protected Map loadParams(String resourceName) throws IOException {
		Map params = ParamProperties.loadFromResource(resourceName);
		oracleHome = (ParamProperties) params.get("oracle.home");
		oracleHost = (ParamProperties) params.get("oracle.server.host");
		oracleListenerPort = (ParamProperties) params.get("oracle.server.port");
		oracleInstanceName = (ParamProperties) params
				.get("oracle.server.instance");
		tnsName = (ParamProperties) params.get("tns.name");
		jdbcDriver = (ParamProperties) params.get("jdbc.driver.path");
		jcartOwnerLogin = (ParamProperties) params.get("jcartowner.schema");
		jcartOwnerPassword = (ParamProperties) params.get("jcartowner.password");
		dbaLogin = (ParamProperties) params.get("dba.login");
		dbaPassword = (ParamProperties) params.get("dba.password");
		jchemServerHost = (ParamProperties) params.get("jchem.server.host");
		jchemServerPort = (ParamProperties) params.get("jchem.server.port");
		jchemServerMaxmem = (ParamProperties) params.get("jcserver.maxmem");
		jchemServerLoggingConfigFile = (ParamProperties) params
				.get("logging.config.file");
		jchemServerLogOutputDir = (ParamProperties) params
				.get("logging.output.dir");
		basicJccRole = (ParamProperties) params.get("basic.jcc.role");

		serviceName = (ParamProperties) params.get("service.name");
		serviceDisplayName = (ParamProperties) params
				.get("service.display.name");
		return params;
	}

	/**
	 * Sets the default JChem server host and port from the RMI address stored
	 * in the database, or to localhost:1099 if none is stored.
	 */
	public void adjustRmiUrlFromDb() throws Exception {
		RmiServerDesc rmiAddress = null;

		Connection conn = createConnection(jcartOwnerLogin, jcartOwnerPassword);
		try {
			// RmiDirectory reads the stored address through the session held by DbContext, so the
			// session must be set before the lookup. It is closed before the JDBC connection it
			// wraps.
			DbContext.setSession(new ClientSideSession(conn));
			try {
				rmiAddress = RmiDirectory.getRmiServerDesc();
			} finally {
				DbContext.closeCurrentSession();
			}
		} finally {
			conn.close();
		}

		// A null descriptor means nothing is stored, so the fallback localhost:1099 is used. Only
		// default values change; any user input is kept.
		if (rmiAddress == null) {
			jchemServerHost.setDefaultValue("localhost");

			jchemServerPort.setDefaultValue("1099");
		} else {
			jchemServerHost.setDefaultValue(rmiAddress.host);

			jchemServerPort.setDefaultValue(rmiAddress.port + "");
		}

	}

	public void checkOracleHome() throws IOException, InterruptedException {
		String oraHome = oracleHome.getUserInput();

		// Oracle home is taken as valid only if it has a bin subdirectory holding the sqlplus
		// executable, named sqlplus.exe on Windows.
		File f = new File(oraHome + File.separator + "bin" + File.separator);
		if (!f.exists()) {
			throw new IllegalArgumentException("Directory doesn't exist: "
					+ oraHome);
		}
		if (!f.isDirectory()) {
			throw new IllegalArgumentException(oraHome + " is not a directory.");
		}

		String executable = RuntimeUtils.isWindows() ? "sqlplus.exe"
				: "sqlplus";
		executable = f.getAbsoluteFile() + File.separator + executable;
		File execFile = new File(executable);
		if (!execFile.exists()) {
			throw new IllegalArgumentException("No such file: " + executable);
		}

		String out = "";
		try {
			// The major version is the text between the end of "SQL*Plus: Release " and the first
			// '.' in the output. For "SQL*Plus: Release 10.2.0.1.0 - Production" that is positions
			// 18 to 20, giving 10.
			out = RuntimeUtils.exec(new String[] { executable, "-V" });
			String intro = "SQL*Plus: Release ";
			int introPos = out.indexOf(intro);
			int firstDotPos = out.indexOf('.');
			String verStr = out
					.substring(introPos + intro.length(), firstDotPos);
			sqlPlusMajorVersion = Integer.parseInt(verStr);
		} catch (StringIndexOutOfBoundsException sioobe) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.severe(LogUtil.stackTrace(sioobe));
			}
			throw new IOException("Internal error : " + sioobe.getMessage()
					+ " for '" + out + "'");
		} catch (Throwable throwable) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.severe(throwable.getMessage() + '\n'
						+ LogUtil.stackTrace(throwable));
			}
			throw new RuntimeException(throwable);
		}
	}

	public void checkDbaLogin() throws SQLException {
		// The DBA login must first connect, then hold at least one of these two system privileges.
		// The privilege check is skipped for SYSTEM.
		checkLogin(this.dbaLogin, this.dbaPassword);
		checkDbaPrivileges(new String[] { "CREATE PUBLIC SYNONYM",
				"CREATE ANY SYNONYM" });
	}

	/**
	 * 
	 * @param login
	 *            The assumption is that login properties contains user input.
	 */
	public void checkLogin(ParamProperties login, ParamProperties password)
			throws SQLException {
		// A trivial query that proves the session is usable, beyond a successful connect.
		String sql = "select systimestamp from dual";
		int port = Integer.parseInt(oracleListenerPort.getUserInput());
		Schema schema = new Schema(oracleHost.getUserInput(), port,
				oracleInstanceName.getUserInput(), login.getUserInput(),
				password.getUserInput(), null, false);
		try {
			schema.connect();
			schema.executeSql(sql);
			if (databaseVersion == null) {
				int maj = schema.getConnection().getMetaData()
						.getDatabaseMajorVersion();
				int min = schema.getConnection().getMetaData()
						.getDatabaseMinorVersion();
				databaseVersion = new int[] { maj, min };
			}
		} catch (IllegalArgumentException iae) {
			// Rethrown as is so that the Throwable clause below does not wrap it. Exceptions
			// thrown from the SQLException clause leave the method directly, because sibling catch
			// clauses do not catch them.
			throw iae;
		} catch (SQLException sqlException) {
			int errorCode = sqlException.getErrorCode();
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("error code: " + errorCode);
			}
			// Connection and login failures are turned into readable messages. Error code 17002
			// and ORA-12505 name the host and port, 1017 and 1045 become IllegalArgumentException,
			// and any other SQLException is rethrown unchanged.
			if (errorCode == 17002) {
				throw new SQLException(
						"There appears to be no TNS Listener running at "
								+ oracleHost.getUserInput() + ":" + port);
			} else if (sqlException.getMessage().indexOf("ORA-12505") != -1) {
				throw new SQLException("No service identifier '"
						+ oracleInstanceName.getUserInput() + "' known at "
						+ oracleHost.getUserInput() + ":" + port);
			} else if (errorCode == 1017) {
				throw new IllegalArgumentException(
						sqlException.getMessage(), sqlException);
			} else if (errorCode == 1045) {
				throw new IllegalArgumentException(schema.getUsername()
						+ " must have CONNECT privilege.", sqlException);
			} else {
				throw sqlException;
			}
		} catch (Throwable throwable) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.severe(throwable.getMessage() + '\n'
						+ LogUtil.stackTrace(throwable));
			}
			throw new RuntimeException(throwable);
		} finally {
			// Errors from disconnect are only logged, so they never hide the result or exception
			// of the check itself.
			try {
				schema.disconnect();
			} catch (Throwable throwable) {
				if (logger.isLoggable(Level.SEVERE)) {
					logger.severe(throwable.getMessage() + '\n'
							+ LogUtil.stackTrace(throwable));
				}
			}
		}
	}

	public void checkDbaPrivileges(String[] orablePrivs) throws SQLException {
		new ArrayList();

		// A login named system, in any case, passes without a query.
		if (dbaLogin.getUserInput().equalsIgnoreCase("system")) {
			// nothing to check...
			return;
		}
		boolean ok = false;
		Connection conn = createConnection(this.dbaLogin, this.dbaPassword);
		try {
			Statement stmt = conn.createStatement();
			try {
				ResultSet rs = stmt
						.executeQuery("select privilege from user_sys_privs");
				// ok becomes true as soon as any privilege row from user_sys_privs exactly equals
				// any requested name, so one match is enough. The break leaves only the inner
				// loop.
				while (rs.next()) {
					String priv = rs.getString("privilege");
					for (int i = 0; i < orablePrivs.length; i++) {
						String targetPriv = orablePrivs[i];
						if (priv.equals(targetPriv)) {
							ok = true;
							break;
						}
					}
				}
			} finally {
				stmt.close();
			}
		} finally {
			conn.close();
		}
		if (!ok) {
			throw new IllegalArgumentException(
					dbaLogin.getUserInput()
							+ " "
							+ "must have any of the following system privileges: "
							+ JCartUtil.flattenStringArray(orablePrivs));
		}
	}

	/**
	 * Runs sqlplus with -L, so it tries to log on once, against login@tnsName. The password is fed
	 * on standard input, and the temporary script holds only "quit" so that sqlplus exits after
	 * connecting. The temporary file is deleted in every case.
	 */
	public void checkTnsName(ParamProperties login, ParamProperties password) {
		try {
			File f = File.createTempFile("jccinst", null);
			try {
				OutputStream os = new FileOutputStream(f);
				try {
					os.write("quit".getBytes());
				} finally {
					os.close();
				}
				RuntimeUtils.exec(new String[] { "sqlplus", "-L",
						login.getUserInput() + '@' + tnsName.getUserInput(),
						"@" + f.getAbsolutePath() }, password.getUserInput()
						+ '\n');
				return;
			} finally {
				f.delete();
			}
		} catch (Throwable throwable) {
			// Only ORA-12514 and ORA-12154 in the failure message count as a bad TNS name and
			// become IllegalArgumentException. Anything else is wrapped in RuntimeException.
			String errCode = null;
			if (throwable.getMessage().indexOf("ORA-12514") != -1) {
				errCode = "ORA-12514";
			} else if (throwable.getMessage().indexOf("ORA-12154") != -1) {
				errCode = "ORA-12154";
			} else {
				throw new RuntimeException(throwable);
			}
			throw new IllegalArgumentException("Invalid TNS name (" + errCode
					+ "): " + tnsName.getUserInput());
		}
	}

	public boolean checkBasicJccRole() throws NumberFormatException,
			SQLException {
		InstallParameters ip = this;
		ParamProperties login = ip.dbaLogin;
		ParamProperties password = ip.dbaPassword;
		// The DBA login is preferred. Without DBA input, the cartridge owner's credentials run the
		// grant.
		if (!login.hasUserInput()) {
			login = ip.jcartOwnerLogin;
			password = ip.jcartOwnerPassword;
		}

		// The role is probed by granting it select on dual, so a true result leaves that grant in
		// place. Error code 1917 gives false, any other failure is rethrown, and the connection is
		// closed on every path.
		String sql = "grant select on dual to " + basicJccRole.getUserInput();

		Connection conn = createConnection(login, password);
		try {
			Statement stmt = conn.createStatement();
			stmt.execute(sql);
			return true;
		} catch (SQLException sqlException) {
			if (sqlException.getErrorCode() == 1917) {
				return false;
			} else {
				throw sqlException;
			}
		} finally {
			conn.close();
		}
	}

	/**
	 * Two rules for the target schema: user_objects must count zero rows, and the user must hold
	 * the RESOURCE role through user_role_privs. Each failure raises IllegalArgumentException
	 * naming the user.
	 */
	public void checkSchemaIsEmpty(ParamProperties login,
			ParamProperties password) throws SQLException {
		String sql = "select count(*) from user_objects";
		Connection conn = createConnection(login, password);
		try {
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			rs.next();
			if (rs.getInt(1) > 0) {
				throw new IllegalArgumentException("The schema "
						+ login.getUserInput() + " must be empty.");
			}

			sql = "select count(*) from user_role_privs where granted_role = 'RESOURCE'";
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			rs.next();
			if (rs.getInt(1) == 0) {
				throw new IllegalArgumentException("User "
						+ login.getUserInput().toUpperCase() + " "
						+ "must have RESOURCE privilege.");
			}
		} finally {
			conn.close();
		}
	}

	/**
	 * Uses the DBA credentials. A failure such as an existing role propagates as SQLException.
	 */
	public void createBasicJccRole() throws SQLException {
		String sql = "create role " + basicJccRole.getUserInput();

		Connection conn = createConnection(dbaLogin, dbaPassword);
		try {
			Statement stmt = conn.createStatement();
			stmt.execute(sql);
		} finally {
			conn.close();
		}
	}

	/**
	 * Host, listener port and instance come from user input, so a non-numeric port raises
	 * NumberFormatException before any connect. The caller owns the returned connection and must
	 * close it.
	 */
	public Connection createConnection(ParamProperties login,
			ParamProperties password) throws NumberFormatException, SQLException {
		Connection conn = ConnectUtil.getConnection(oracleHost.getUserInput(),
				Integer.parseInt(oracleListenerPort.getUserInput()),
				oracleInstanceName.getUserInput(), login.getUserInput(),
				password.getUserInput());
		return conn;
	}

	/**
	 * Maps a JChem home directory to <home>/cartridge/conf/jcart.properties; it does not check
	 * that the file exists.
	 */
	public static File jchemHomeToCartPropFile(File file) {
		File cartridgeDir = new File(file, "cartridge");
		File confDir = new File(cartridgeDir, "conf");
		return new File(confDir, "jcart.properties");
	}

	public void initJdbcDriverPath() throws IOException {
		// Skipped when a default already exists, for example one set by load. Otherwise it prefers
		// ojdbc5.jar under <oracle home>/jdbc/lib, falls back to ojdbc14.jar, and fails if neither
		// file exists.
		if (!jdbcDriver.hasDefaultValue()) {
			File oracleHome = new File(this.oracleHome.getUserInput());
			File jdbcDir = new File(oracleHome.getCanonicalFile(), "jdbc");
			File jdbcLibDir = new File(jdbcDir, "lib");
			File jdbcDriver5File = new File(jdbcLibDir, "ojdbc5.jar");
			File jdbcDriver14File = new File(jdbcLibDir, "ojdbc14.jar");
			File jdbcDriverFile = jdbcDriver5File;
			if (!jdbcDriver5File.exists()) {
				if (!jdbcDriver14File.exists()) {
					throw new IllegalArgumentException("Neither "
							+ jdbcDriver14File + ", nor " + jdbcDriver5File
							+ " " + "exists!");
				} else {
					jdbcDriverFile = jdbcDriver14File;
				}
			}
			jdbcDriver.setDefaultValue(jdbcDriverFile.getCanonicalPath());
		}
	}

	/**
	 * Order matters: checkLogin proves the credentials and records databaseVersion before the
	 * schema and privilege checks open their own connections.
	 */
	public void checkJCartOwnerLogin() throws SQLException {
		checkLogin(jcartOwnerLogin, jcartOwnerPassword);
		checkSchemaIsEmpty(jcartOwnerLogin, jcartOwnerPassword);
		checkJCartOwnerPrivileges();
	}

	private void checkJCartOwnerPrivileges() throws SQLException {

		Schema s = InstallUtil.createSchema(this, this.jcartOwnerLogin,
				this.jcartOwnerPassword, false);
		s.connect();
		try {
			for (int i = 0; i < JCHEM_OWNER_PRIVILEGES.length; i++) {
				String priv = JCHEM_OWNER_PRIVILEGES[i];
			}
			// the socket permission may be granted with its actions in any order
			try {
				InstallUtil.checkJavaPrivilege(s,
						"java.net.SocketPermission", jchemServerHost
								.getUserInput(), "resolve,connect");
			} catch (IllegalArgumentException iae) {
				// When neither combined action list is granted, connect and resolve must each be
				// granted on its own. If that last pair also fails, its IllegalArgumentException
				// reaches the caller.
				try {
					InstallUtil.checkJavaPrivilege(s,
							"java.net.SocketPermission", jchemServerHost
									.getUserInput(), "connect,resolve");
				} catch (IllegalArgumentException iae1) {
					InstallUtil.checkJavaPrivilege(s,
							"java.net.SocketPermission", jchemServerHost
									.getUserInput(), "connect");
					InstallUtil.checkJavaPrivilege(s,
							"java.net.SocketPermission", jchemServerHost
									.getUserInput(), "resolve");
				}
			}
		} finally {
			s.disconnect();
		}
	}

	/**
	 * Gives "host:port" from user input, for example "localhost:1099".
	 */
	public String getRmiLocator() {
		return jchemServerHost.getUserInput() + ":"
				+ jchemServerPort.getUserInput();
	}

	public void checkServiceName() {
		// Only the space character is rejected; the display name has no such rule.
		if (serviceName.getUserInput().indexOf(" ") != -1) {
			throw new IllegalArgumentException(
					"The service name cannot contain spaces" +
					"(as opposed to the service display name).");
		}
	}

	// ------------------------------------------
	// Persistence
	// ------------------------------------------

	public Properties load(String fname) throws IOException {
		// The file is read with Properties rules, so escapes written by store are undone.
		Properties props = new Properties();
		InputStream is = new BufferedInputStream(new FileInputStream(fname));
		try {
			props.load(is);
		} finally {
			is.close();
		}
		// Each key that names a persistent parameter sets both its default and its user input.
		// Absent keys leave the parameter untouched, and the raw Properties, sysprop and xx.opt
		// lines included, are returned to the caller.
		Iterator iter = persistentParameters();
		while (iter.hasNext()) {
			ParamProperties pp = (ParamProperties) iter.next();
			setFromProperty(props, pp);
		}
		return props;
	}

	private void setFromProperty(Properties props, ParamProperties pp) {
		String propertyName = pp.getName();
		String value = props.getProperty(propertyName);
		if (value != null) {
			pp.setDefaultValue(value);
			pp.setUserInput(value);
		}
	}

	public void store(String fname) throws IOException,
			IllegalArgumentException, IllegalAccessException {
		// Truncates any existing file and closes the writer even when writing fails.
		Writer w = new BufferedWriter(new FileWriter(fname));
		try {
			store(w);
		} finally {
			w.close();
		}
	}

	/**
	 * Picks out the public fields whose current value is a ParamProperties and whose name does not
	 * end in "Password". The order is whatever Class.getFields gives.
	 */
	public Iterator persistentParameters() {
		final Class clazz = getClass();
		final Object instance = this;
		return new Iterator() {
			private ArrayList l;

			public boolean hasNext() {
				// The list is built lazily on the first hasNext call. next then removes items from
				// its front, so each iterator can be walked only once.
				if (l == null) {
					l = new ArrayList();
					try {
						Field[] fields = clazz.getFields();
						for (int i = 0; i < fields.length; i++) {
							Field f = fields[i];
							Object obj = f.get(instance);
							if (!f.getName().endsWith("Password")
									&& (obj instanceof ParamProperties)) {
								l.add(obj);
							}
						}
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
				return l.size() > 0;
			}

			public Object next() {
				if (hasNext()) {
					return l.remove(0);
				} else {
					throw new NoSuchElementException();
				}
			}

			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	public void store(Writer writer) throws IllegalArgumentException,
			IllegalAccessException, IOException {
		Iterator iter = persistentParameters();
		while (iter.hasNext()) {
			ParamProperties p = (ParamProperties) iter.next();
			store(writer, p);
		}

		// The fixed sysprop and xx.opt entries follow the parameters and always come from the
		// defaults above, never from the loaded file.
		for (int i = 0; i < DEFAULT_SYSPROPS.length; i++) {
			String[] sysProp = DEFAULT_SYSPROPS[i];
			writeln(writer);
			write(writer, "sysprop." + sysProp[0] + '=' + sysProp[1]);
		}

		for (int j = 0; j < DEFAULT_XX_OPTIONS.length; j++) {
			String[] xxOpt = DEFAULT_XX_OPTIONS[j];
			String optProp = "xx.opt." + xxOpt[0] + '='
					+ (xxOpt[1] == null ? "" : xxOpt[1]);
			writeln(writer);
			write(writer, optProp);
		}

	}

	private void store(Writer writer, ParamProperties p) throws IOException {
		// Wraps the description into "# " comment lines. A line is flushed when it is not empty
		// and its length plus the next token's length exceeds 75, with the joining space not
		// counted. For example, 70 characters plus a 6-character token gives 76, so the token
		// starts a new line.
		StringTokenizer tzer = new StringTokenizer(p.getDescription(), " \t");
		StringBuffer line = new StringBuffer();

		while (tzer.hasMoreTokens()) {
			String t = tzer.nextToken();
			if (line.length() > 0 && line.length() + t.length() > 75) {
				writeln(writer);
				write(writer, "# ");
				write(writer, line.toString());
				line = new StringBuffer(t);
			} else {
				if (line.length() > 0) {
					line.append(" ");
				}
				line.append(t);
			}
		}
		if (line.length() > 0) {
			writeln(writer);
			write(writer, "# ");
			write(writer, line.toString());
		}
		writeln(writer);
		// A parameter with neither user input nor default is written as a commented-out "# name="
		// line, so load ignores it.
		if (!p.hasUserInput() && !p.hasDefaultValue()) {
			write(writer, "# ");
		}
		write(writer, p.getName());
		write(writer, "=");
		if (p.hasUserInput()) {
			write(writer, p.getUserInput());
		} else if (p.hasDefaultValue()) {
			write(writer, p.getDefaultValue());
		}
		writeln(writer);
	}

	private void writeln(Writer writer) throws IOException {
		String lineSep = "\n";
		// The line separator is chosen by the running OS, not taken from the platform property:
		// CRLF on Windows, LF elsewhere.
		if (RuntimeUtils.isWindows()) {
			lineSep = "\r\n";
		}
		writer.write(lineSep);
	}

	private void write(Writer writer, String s) throws IOException {
		StringBuffer sb = new StringBuffer();
		// Doubles every backslash so that Properties.load reads the value back unchanged, for
		// example C:\oracle written as C:\\oracle.
		for (int ix = 0; ix < s.length(); ix++) {
			if (s.charAt(ix) == '\\') {
				sb.append('\\');
			}
			sb.append(s.charAt(ix));
		}
		writer.write(sb.toString());
	}

	/**
	 * Sets one system property and prints it back; it touches no installation state.
	 */
	public static void main(String[] args) {
		System.setProperty("sun.rmi.dgc.serer.gcInterval", "300000");
		System.out.println(System.getProperty("sun.rmi.dgc.serer.gcInterval"));
	}

}

/*
 * Drives a full cartridge installation from the values collected in InstallParameters. It holds a
 * DBA Schema, present only when a DBA login was given, and a Schema for the cartridge owner.
 * install() runs fixed steps in order: it connects, creates the owner if its login is rejected,
 * probes the JChem server, loads the jar and the PL/SQL scripts, registers the server locator,
 * verifies the version, creates public synonyms and grants the basic role. When a step needs a DBA
 * and none was given, it appends instructions to tasksLeftForUser instead of failing.
 */
package beldetia.jchem.cartridge.install;

import beldetia.jchem.VersionInfo;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.util.RuntimeUtils;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Installer {
  private static final Logger logger =
    Logger.getLogger(Installer.class.getName());

  /**
   * Text instructions, as Strings, for steps that could not be done without a DBA login, meant to
   * be shown to the user after installation.
   */
  protected ArrayList tasksLeftForUser = new ArrayList();
  protected InstallParameters ip;

  protected Schema dbaSchema;
  protected Schema jcartOwnerSchema;

  public Installer(InstallParameters ip) {
    this.ip = ip;

    // A DBA login of "!" is treated the same as no DBA login, leaving dbaSchema null; every later
    // DBA step checks for that null.
    if (ip.dbaLogin.hasUserInput() &&
          !ip.dbaLogin.getUserInput().equals("!")) {
      dbaSchema = InstallUtil.createSchema(
          ip, ip.dbaLogin, ip.dbaPassword, true);
    }

    jcartOwnerSchema = InstallUtil.createSchema(
          ip, ip.jcartOwnerLogin, ip.jcartOwnerPassword, false);
  }


  public void install() throws Exception {
    if (hasDba()) dbaSchema.connect();
    try {
      jcartOwnerSchema.connect();
    } catch (java.sql.SQLException e) {
      // Error code 1017 on the owner login, together with an available DBA, leads to the owner
      // being created and connected. With any other error, or with no DBA, the exception
      // propagates.
      if (e.getErrorCode() == 1017 && hasDba()) {
        logger.log(Level.FINE, "First attempt to connect to " +
          jcartOwnerSchema.getUsername() + " failed.", e);
        createConnectJCartOwnerSchema();
      } else {
        throw e;
      }
    }

    // The returned status is not used, so only an exception from an unrecognised connection
    // failure stops the installation here.
    InstallUtil.checkJChemServer(ip.jchemServerHost.getUserInput()+":"+ip.jchemServerPort.getUserInput());

    // The jar is loaded before the PL/SQL scripts, and test() runs only after the RMI locator has
    // been registered.
    loadJCartJar();
    loadPlSql();

    registerRmiLocator();
    test();
    createPublicSynonyms();
    grantBasicJccPrivileges(ip.basicJccRole.getUserInput());
  }


  private void loadPlSql() throws Exception {
    String hackedJChemCartSqlFile = "jchem_cart.sql_i";
    // jchem_cart.sql is passed through ChUrl.prepareSqlScript, together with the uppercased owner
    // name, into jchem_cart.sql_i, and the prepared copy is the one loaded.
    ChUrl.prepareSqlScript(
        jcartOwnerSchema.getUsername().toUpperCase(),
        new File("jchem_cart.sql"),
        new File(hackedJChemCartSqlFile)
    );

    loadPlSql(hackedJChemCartSqlFile);

    // loaded in this order
    String[] plSqlScripts = new String[]{
        "jchem_util.sql",
        "jchem_opti.sql",
        "privman.sql",
    };

    for (int i = 0; i < plSqlScripts.length; i++) {
        String script = plSqlScripts[i];
        loadPlSql(script);
    }
  }

  private void loadPlSql(String hackedJChemCartSqlFile) throws IOException, InterruptedException {
    InstallUtil.loadPlSql(ip.oracleHome.getUserInput(),
      ip.tnsName.getUserInput(), jcartOwnerSchema.getUsername(),
      jcartOwnerSchema.getPassword(), hackedJChemCartSqlFile);
  }


  private void loadJCartJar() throws IOException, InterruptedException {
    InstallUtil.loadJCartIntoOracle(ip.oracleHome.getUserInput(),
      jcartOwnerSchema);
  }

  private void registerRmiLocator() throws SQLException {
    String rmiLocator = ip.jchemServerHost.getUserInput() + ":" +
      ip.jchemServerPort.getUserInput();
    // Stores host:port as the master property rmi.server.1 in the owner's schema; for example,
    // host "srv" and port "1099" give 'srv:1099'.
    String sql="call jchem_core_pkg.set_master_property(null, " +
        "'rmi.server.1', '"+rmiLocator+"')";
      
    jcartOwnerSchema.executeSql(sql);
  }


  private boolean hasDba() {
    return dbaSchema!=null;
  }


  private void createConnectJCartOwnerSchema() throws SQLException {
    if (logger.isLoggable(Level.INFO))
        logger.info("Creating schema " + jcartOwnerSchema.getUsername());
    InstallUtil.createUser(dbaSchema, jcartOwnerSchema);
    InstallUtil.grantJCartOwnerPrivileges(dbaSchema, jcartOwnerSchema);
    InstallUtil.grantJavaPermissions(dbaSchema, jcartOwnerSchema.getUsername(), ip.jchemServerHost.getUserInput(), ip.databaseVersion);
    jcartOwnerSchema.connect();
  }


  private void test() throws SQLException {
      if (logger.isLoggable(Level.INFO))
        logger.info("Testing with user " + jcartOwnerSchema.getUsername() + "...");
      ArrayList l = new ArrayList();
      // use_password is called with the owner's password before getenvironment is queried on the
      // same connection.
      jcartOwnerSchema.executeSql("call jchem_core_pkg.use_password('" + jcartOwnerSchema.getPassword() + "')");
      String sql = "select jchem_core_pkg.getenvironment from dual";
      Statement stmt = jcartOwnerSchema.getConnection().createStatement();
      try {
          ResultSet rs = stmt.executeQuery(sql);
          while (rs.next()) {
              l.add(rs.getString(1));
          }
      } finally {
          stmt.close();
      }

      // test if server version info can be retrieved
      String pname = "JChem version: ";
      // Only the first returned row is examined; a query that returned no rows makes this get(0)
      // throw IndexOutOfBoundsException.
      String e = (String) l.get(0);

      // The environment text is split into lines, and the first line starting with "JChem version:
      // " decides the outcome. For example, "JChem version: 5.0\n..." yields "5.0", which must
      // equal VersionInfo.JCHEM_VERSION exactly after trimming. If no line carries the prefix, a
      // RuntimeException is thrown below.
      StringTokenizer tokzer = new StringTokenizer(e, "\n");
      while (tokzer.hasMoreTokens()) {
          String tok = tokzer.nextToken();
          if (tok.startsWith(pname)) {
              String pvalue = tok.substring(pname.length()).trim();
              if (!pvalue.equals(VersionInfo.JCHEM_VERSION)) {
                  throw new RuntimeException("Version mismatch: " + sql +
                          " returned '" + pvalue + "'; expected '" + VersionInfo.JCHEM_VERSION + "'");
              }
              if (logger.isLoggable(Level.INFO))
                logger.info("Test OK!");
              return;
          }
      }

      throw new RuntimeException(sql + " returned no JChem version info");
  }


  protected void createPublicSynonyms()
  throws SQLException {
    // Both calls go through the owner's privman_pkg, which the script loop in loadPlSql loads.
    // Existing public synonyms are dropped before new ones are created.
    String dropSql = "call " + jcartOwnerSchema.getUsername() + "." +
      "privman_pkg.drop_public_syns_for_jcobjs('" +
      jcartOwnerSchema.getUsername() + "')";

    String createSql = "call " + jcartOwnerSchema.getUsername() + "." +
      "privman_pkg.public_syns_for_jcobjs('" + jcartOwnerSchema.getUsername()
      + "')";

    if (dbaSchema == null) {
      if (logger.isLoggable(Level.INFO)) logger.info("No DBA login available, " +
        "skipping synonym creation");
      String msg = "You must manually create public synonyms for the JChem " +
        "Cartridge objects. You have to first drop the existing public " +
        "synonyms:\n\n\t" +
        dropSql + "\n\n; then create new ones:\n\n\t" + createSql;
      tasksLeftForUser.add(msg);
    } else {
      dbaSchema.executeSql(dropSql);
      dbaSchema.executeSql(createSql);
    }
  }

  /**
   * Grants the privileges on Oracle objects required to use JChem Cartridge
   * to the grantee.
   */
  public void grantBasicJccPrivileges(String target) throws Exception {
    // Grants on the cartridge objects are issued as the owner, and loadjava -grant then gives the
    // target access to the loaded Java classes.
    String sql = "call " + jcartOwnerSchema.getUsername() + "." +
      "privman_pkg.grants_on_jcobjs('" + jcartOwnerSchema.getUsername() + "', '"
      + target + "')";

    jcartOwnerSchema.executeSql(sql);

    String[] arguments = {
        ip.oracleHome.getUserInput()+
            File.separator +
            "bin"+File.separator+"loadjava",
        "-grant",
        target,
        "-thin",
        "-user",
        jcartOwnerSchema.getUsername() + "/" + jcartOwnerSchema.getPassword() + "@" + jcartOwnerSchema.getHostname()
          + ":" + jcartOwnerSchema.getPort() + ":" + jcartOwnerSchema.getDbinstance(),
        "jcart.jar",
    };
    RuntimeUtils.exec(arguments);

    // Java permissions and index-owner grants are handled only when the target is the configured
    // basic role, not for other grantees.
    if (target.equals(ip.basicJccRole.getUserInput())) {
        if (dbaSchema != null) {
            InstallUtil.grantJavaPermissions(dbaSchema, ip.basicJccRole.getUserInput(), ip.jchemServerHost.getUserInput(), this.ip.databaseVersion);

            dbaSchema.collectJcIndexes();
            // The role is granted to the schema of every collected cartridge index, one statement
            // per index.
            Iterator iterator = dbaSchema.getJcIndexes().iterator();
            while (iterator.hasNext()) {
                JCartIndexDescriptor idxdesc = (JCartIndexDescriptor)iterator.next();
                sql = "grant " + target + " to " + idxdesc.indexSchemaName;
                dbaSchema.executeSql(sql);
            }
        } else {
            StringBuffer buffer = new StringBuffer("Grant Java permissions to " +
	        	ip.basicJccRole.getUserInput() + ":\n");
            // Without a DBA, the statements are built from target as given, without the
            // uppercasing that grantJavaPermissions applies, and stored as text for the user.
            String[] stmts = InstallUtil.getJavaPermGrantStmts(
            		target,
                    ip.jchemServerHost.getUserInput(),
                    this.ip.databaseVersion
            );
	        for (int i = 0; i < stmts.length; i++) {
	            String stmt = stmts[i];
	            buffer.append(stmt).append("\n");
	        }
            tasksLeftForUser.add(buffer.toString());

            String msg = "Grant the " + ip.basicJccRole.getUserInput() + " to all those "
        	    + "jc_idxtype index owners " +
        		"who don't have it granted yet.";
	        tasksLeftForUser.add(msg);
        }
    }
  }

  public void installJChemServerAsService() {
  }



}

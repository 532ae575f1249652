/*
 * Performs the database side of the upgrade. The new cartridge SQL is loaded into a staging schema
 * created through the DBA login. Both schemas are then modelled from the database, and the owner
 * schema is upgraded from the staging copy. After that the cartridge Java code and utility
 * packages are loaded, the RMI URL is set, and synonyms and grants are created. The staging schema
 * is dropped in finally whenever a DBA login exists. The order matters: staging must be populated
 * before buildFromDatabase, and both models must exist before jcartOwnerSchema.upgrade.
 */
package beldetia.jchem.cartridge.install;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Upgrader extends Installer {
	
	private static final Logger logger = Logger.getLogger(Upgrader.class.getName());

	/**
	 * Schema to which the new version of the JChem Cartridge will be
	 * temporarily load to 
	 */
	private Schema stagingSchema;
	
	public Upgrader (UpgradeParameters up) {
		super(up);
		// Built after super(up), because it uses jcartOwnerSchema's user name; a non-numeric
		// listener port throws NumberFormatException here.
		stagingSchema = new Schema(
			up.oracleHost.getUserInput(),
			Integer.parseInt(up.oracleListenerPort.getUserInput()),
			up.oracleInstanceName.getUserInput(),
			up.stagingSchema.getUserInput(),
			up.stagingSchemaPassword.getUserInput(),
			jcartOwnerSchema.getUsername(),
			false);
	}

	public void upgrade() throws Exception {
		createStagingSchema();
		try {
			populateNewVersionStage(); //create objects
			stagingSchema.buildFromDatabase();
			jcartOwnerSchema.buildFromDatabase();
			jcartOwnerSchema.upgrade(stagingSchema); //move objects
			InstallUtil.loadJCartIntoOracle(ip.oracleHome.getUserInput(),
				jcartOwnerSchema);
			setNewRmiUrl();
			loadOtherPackagesIntoOracle();
			createPublicSynonyms();
			grantBasicJccPrivileges(ip.basicJccRole.getUserInput());
		} finally {
			dropStagingSchema();
		}
	}

	private void createStagingSchema() throws SQLException {
		// With no DBA login, the staging schema is expected to exist already; the command-line
		// input step checks that it logs in and is empty.
		if (dbaSchema == null) {
			if (logger.isLoggable(Level.INFO))
				logger.info("No DBA login available, skipping staging schema creation");
			return;
		}
		if (logger.isLoggable(Level.INFO))
			logger.info("Creating staging schema...");
		InstallUtil.createUser(dbaSchema, stagingSchema);
	}

	private void dropStagingSchema() throws SQLException {
		if (dbaSchema == null) {
			if (logger.isLoggable(Level.INFO))
				logger.info("No DBA login available, skipping staging schema removal");
			return;
		}
		if (logger.isLoggable(Level.INFO))
			logger.info("Dropping staging schema...");
		InstallUtil.dropUser(dbaSchema, stagingSchema);
	}

	private void populateNewVersionStage() throws Exception {
		if (logger.isLoggable(Level.INFO))
			logger.info("Populating the staging schema with the " +
				"objects of the new JChem Cartridge version...");
        String hackedJChemCartSqlFile = "jchem_cart.sql_u";
        // Rewrites jchem_cart.sql into jchem_cart.sql_u using the upper-cased owner name, then
        // runs the result as the staging user.
        ChUrl.prepareSqlScript(jcartOwnerSchema.getUsername().toUpperCase(),
            new File("jchem_cart.sql"), new File(hackedJChemCartSqlFile));
        loadPlSql(stagingSchema.getUsername(), stagingSchema.getPassword(),
        	hackedJChemCartSqlFile);
	}

	private void loadPlSql(String username, String password, String hackedJChemCartSqlFile)
	throws IOException, InterruptedException {
		InstallUtil.loadPlSql(ip.oracleHome.getUserInput(), ip.tnsName.getUserInput(),
				username, password, hackedJChemCartSqlFile);
	}

	private void setNewRmiUrl() throws SQLException {
		// For example, host srv and port 1099 store 'srv:1099' as the master property
		// rmi.server.1.
		String newRmiUrl = ip.jchemServerHost.getUserInput()
			+ ":" + ip.jchemServerPort.getUserInput();
		if (newRmiUrl != null) {
			// quotes are doubled to keep the SQL string literal intact
			String sql = "call jchem_core_pkg.set_master_property(null, 'rmi.server.1', '" +
				newRmiUrl.replace("'", "''") + "')";
			jcartOwnerSchema.executeSql(sql);
		}
	}

	private void loadOtherPackagesIntoOracle() throws IOException, InterruptedException {
		// Both scripts run as the cartridge owner, jchem_util.sql before privman.sql.
		loadPlSql(jcartOwnerSchema.getUsername(), jcartOwnerSchema.getPassword(), "jchem_util.sql");
		loadPlSql(jcartOwnerSchema.getUsername(), jcartOwnerSchema.getPassword(), "privman.sql");
	}
	
	public Schema getDbaSchema() {
		return dbaSchema;
	}

	/**
	 * @return tasks left for the user
	 */
	public ArrayList getTasksLeftForUser() {
		return tasksLeftForUser;
	}

}

/*
 * Runs a command-line upgrade of the cartridge. upgrade() finds the old installation and, when it
 * has a jcart.properties, imports its settings and license directory. It then collects connection,
 * JChem Server and staging-schema input, asks for confirmation, and runs Upgrader unless
 * jcServerOnly is set. Next it offers to upgrade or install the Windows service and stores the
 * parameters. The idxRebuild field is set while input is collected and read later by
 * rebuildIndices and regenerateJChemTables, so input must be gathered before upgrade(up) runs.
 * JChem Server is stopped in a finally block whichever way the run ends.
 */
package beldetia.jchem.cartridge.install;

import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.db.UpdateHandlerException;
import beldetia.jchem.db.Updater;
import beldetia.util.ConnectionHandler;
import beldetia.util.RuntimeUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Redefines the actions from {@link InstallCmdLine}, including
 * re-implementation of some methods, where upgrading is 
 * substantially different from installation.
 */
public class UpgradeCmdLine extends InstallCmdLine {
	
	/**
	 * How the user wants to rebuild indexes and
	 * regenerate jchem tables: 0 = none, 1 = ask for each, 2 = all.
	 */
	private int idxRebuild = 0;
	
	/**
	 * Initializes the command line upgrader from a command line
	 * (typically {@link main} arguments).
	 */
	public UpgradeCmdLine(String[] args) throws IOException {
		super(args);
		// Assigned after super(args), so the prompts that confirmUserInput shows come from
		// upgrade-cmdline.properties.
		ctrl = ParamProperties.loadFromResource("upgrade-cmdline.properties");
	}

	/**
	 * Implements the upgrade process on the command line.
	 */
	public boolean upgrade() throws Exception {
		try {
			UpgradeParameters up = new UpgradeParameters();
			getPathToOldJChem(up);
			// Only a 5.0-or-later home has a cartridge properties file, so older homes skip the
			// import and the license move.
			if (up.isOldJChem50OrLater()) {
				Properties props = readParamsFromOldJCart(up);
				checkLicenseDir(up, props);
			}
			getParamsInteractively(up);
			if (!confirmUserInput(ctrl, "Upgrade"))
				return false;
			// With jcServerOnly the database is left alone, but the service step and the
			// properties store still run.
			if (!jcServerOnly)
				upgrade(up);
			upgradeJChemServerService(up);
			up.store("conf/jcart.properties");
			return true;
		} finally {
			stopJChemServer();
		}
	}
	
	/**
	 * Acts only on Windows; on other systems nothing happens. The loop repeats until probeService
	 * finds the named service, or until the user declines to give another name and is offered a
	 * new installation instead.
	 */
	private void upgradeJChemServerService(UpgradeParameters up) throws IOException, InterruptedException {
		ParamProperties pp;
		pp = ParamProperties.createYesNo(
			"Do you want to upgrade JChemServer as an operating system service?", true);
		if (RuntimeUtils.isWindows()) {
			up.serviceName.useDefault();
			up.serviceDisplayName.useDefault();
			WindowsServiceInstaller wsi =
				new WindowsServiceInstaller(up);
			if (promptForYesNo(pp)) {
				while (true) {
					up.checkServiceName();
					if (wsi.probeService()) {
						wsi.upgradeService();
						break;
					}
					err("The Windows Service " + up.serviceName.getUserInput()
						+ " doesn't appear to exist.");
					pp = ParamProperties.createYesNo("Do you want to specify a different service name? " +
							"(Answer 'n', if you want to install a new service as " +
							up.serviceName.getUserInput() + ".", false);
					if (!promptForYesNo(pp)) {
						createNewJChemServiceMaybe(up, wsi);
						break;
					}
					// A new name from the user goes back through checkServiceName and probeService
					// on the next pass.
					promptForInput(up.serviceName);
				}
			} else createNewJChemServiceMaybe(up, wsi);
		}
	}
	
	private void createNewJChemServiceMaybe(UpgradeParameters up,
			WindowsServiceInstaller wsi) throws IOException, InterruptedException {
		ParamProperties pp = ParamProperties.createYesNo(
			"Do you want to install a new Windows Service for JChem Server as "
			+ up.serviceName.getUserInput() + "?", false);
		if (promptForYesNo(pp)) {
			wsi.installService();
			return;
		}
		msg("No Windows Service will be installed.");
	}

	/**
	 * Loops until the directory holds a 5.0+ cartridge properties file, or the user confirms it is
	 * an older version. IllegalArgumentException from isOldJChem50OrLater is not caught here and
	 * leaves upgrade().
	 */
	private void getPathToOldJChem(UpgradeParameters up) throws IOException {
		ParamProperties pp;
		while (true) {
			promptForInput(up.pathToOldJChem);
			if (up.isOldJChem50OrLater())
				return;
			String description = "The directory "
				+ up.pathToOldJChem.getUserInput()
				+ " appears to hold a JChem version prior to 5.0. "
				+ "Is this correct?";
			pp = ParamProperties.createYesNo(description, true);
			if (promptForYesNo(pp))
				return;
			//else ask for another directory
		}
	}

	/**
	 * Extracts as many parameter values as possible from the old jcart.properties file
	 * of the old jchem installation.
	 */
	private Properties readParamsFromOldJCart(UpgradeParameters up) throws IOException, InterruptedException,
			InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException {
		// up.load fills the parameters from the old file and returns its raw properties, which
		// checkLicenseDir then reads.
		File jcartPropsFile = InstallParameters.jchemHomeToCartPropFile(new File(up.pathToOldJChem.getUserInput()));
		return up.load(jcartPropsFile.getCanonicalPath());
	}
	
	/**
	 * license.dir defaults to "licenses". An absolute value is left alone. A relative one is
	 * resolved under <old home>/cartridge for the source and against the working directory for the
	 * target; for example, old home /opt/jchem and "licenses" copy /opt/jchem/cartridge/licenses
	 * into ./licenses. Declining records a manual task instead.
	 */
	private void checkLicenseDir(UpgradeParameters up, Properties props) throws IOException {
		String licDirProp = props.getProperty("license.dir");
		if (licDirProp == null)
			licDirProp = "licenses";
		File pathToOldLicenseDir = new File(licDirProp);
		if (pathToOldLicenseDir.getAbsolutePath().equals(licDirProp)
				|| pathToOldLicenseDir.getCanonicalPath().equals(licDirProp)) {
			warn(licDirProp + " for licenses appears to be an absolute path."
					+ " Nothing to do there.");
			return;
		}
		File oldJChemHome = new File(up.pathToOldJChem.getUserInput());
		File cartDir = new File(oldJChemHome, "cartridge");
		File oldAbs = new File(cartDir, licDirProp);
		if (!oldAbs.exists()) {
			warn("The directory " + oldAbs.getCanonicalPath()
				+ ", where the old JChem Cartridge version expected "
				+ "the licenses files, doesn't exist.");
			return;
		}
		File newAbs = new File(licDirProp);
		String msg = "The license files in " + oldAbs.getCanonicalPath()
			+ " will now be moved to " + newAbs.getCanonicalPath() + ".";
		if (!newAbs.isDirectory())
			msg += " The directory " + newAbs.getCanonicalPath()
				+ " will be created.";
		if (promptForYesNo(msg, true))
			copyLicenses(oldAbs, newAbs);
		else addLicenseDirToManualTasks("", oldAbs);
	}

	private void addLicenseDirToManualTasks(String xmsg, File oldAbs) throws IOException {
		tasksLeftForUser.add(xmsg + "Store license files currently in "
			+ oldAbs.getCanonicalPath() + " in an appropriate place "
			+ "and set the license.dir property in jcart.properties "
			+ "accordingly");
	}

	/**
	 * If the target can't be created, the reason becomes the prefix of the manual task. Only
	 * top-level regular files are copied; subdirectories are skipped with a warning.
	 */
	private void copyLicenses(File oldAbs, File newAbs) throws IOException {
		if (!newAbs.isDirectory() && !newAbs.mkdirs()) {
			addLicenseDirToManualTasks("Directory "
				+ newAbs.getCanonicalPath() + " could not be created. ", oldAbs);
			return;
		}
		File[] oldFiles = oldAbs.listFiles();
		for (int i = 0; i < oldFiles.length; i++) {
			File oldFile = oldFiles[i];
			if (oldFile.isDirectory()) {
				warn(oldFile.getCanonicalPath() + " is a directory; will not be copied. "
						+ "It's contents and subdirectories "
						+ "will not be copied either.");
				continue;
			}
			String fname = oldFile.getName();
			File newFile = new File(newAbs, fname);
			copyFile(oldFile, newFile);
		}
	}

	/**
	 * Copies in 4 KiB chunks. FileOutputStream truncates an existing target, and the nested
	 * finally blocks close both streams even when a read or write fails.
	 */
	private void copyFile(File oldFile, File newFile) throws IOException {
		BufferedInputStream bin = new BufferedInputStream(new FileInputStream(oldFile));
		try {
			BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(newFile));
			try {
				byte[] buffer = new byte[4 * 1024];
				for (int count = bin.read(buffer); count != -1; count = bin.read(buffer))
					bout.write(buffer, 0, count);
			} finally {
				bout.close();
			}
		} finally {
			bin.close();
		}
	}

	/**
	 * Performs the database upgrade.
	 */
	private void upgrade(UpgradeParameters up) throws Exception {
		// The parsed value is discarded; the call only makes a non-numeric port fail with
		// NumberFormatException before any database work.
		Integer.parseInt(up.oracleListenerPort.getUserInput());
		String dbaLogin = up.dbaLogin.getUserInput();
		if (dbaLogin.equals("!"))
			dbaLogin = null;
		Upgrader ute = new Upgrader(up);
		ute.upgrade();
		tasksLeftForUser.addAll(ute.getTasksLeftForUser());
		rebuildIndices(up, ute);
	}
	
	/**
	 * Parses input from the command line.
	 * 
	 * First asks for the same input as the installer,
	 * then asks for further input relevant only for upgrading.
	 */
	protected void getParamsInteractively(InstallParameters ip) throws Exception {
		// In jcServerOnly mode only the Oracle and JChem Server questions are asked. The cast
		// requires the caller to pass an UpgradeParameters.
		getOracleParamsInteractively(ip);
		if (!jcServerOnly) {
			getCheckDbaLoginInteractively(ip);
			getCheckJCartOwnerLoginInteractively(ip);
		}
		getCheckJChemServerParamsInteractively(ip);
		if (jcServerOnly)
			return;
		checkTnsNameInteractively(ip);
		getBasicJccRoleNameInteractively(ip);
		getUpgradeParamsInteractively((UpgradeParameters) ip);
	}
	
	/**
	 * Asks for the JChem Server parameters, stores them and offers
	 * the user the chance to start JChem Server.
	 */
	protected void getCheckJChemServerParamsInteractively(InstallParameters ip) throws Exception {
		// take the rmi url from the database
		ip.adjustRmiUrlFromDb();
		promptForInput(ip.jchemServerHost);
		promptForInput(ip.jchemServerPort);
		// The maximum-memory question is asked only when the server host is a local address.
		if (InstallUtil.isLocalAddress(ip.jchemServerHost.getUserInput()))
			promptForInput(ip.jchemServerMaxmem);
		// The entered server settings are written to conf/jcart.properties before the offer to
		// start the server.
		ip.store("conf/jcart.properties");
		checkStartNewJChemServer(ip, true);
	}
	
	/**
	 * Reports the failed jcart owner login check and returns false.
	 */
	protected boolean handleJCartOwnerLoginCheckFailure(InstallParameters ip,
			IllegalArgumentException iae) {
		err(iae.getMessage());
		return false;
	}
	
	/**
	 * Without a DBA login, the staging schema must already accept the login and be empty, and the
	 * loop re-prompts until both checks pass. With a DBA login, a failed staging login ends the
	 * loop at once, but a schema that does log in must still be empty. The rebuild question is
	 * asked only when a DBA login was given.
	 */
	private void getUpgradeParamsInteractively(UpgradeParameters up)
	throws SQLException, IOException {
		promptCheckInput(up.stagingSchema);
		promptForPassword(up.stagingSchemaPassword);
		if (!up.dbaLogin.hasUserInput()) {
			while (true) {
				try {
					up.checkLogin(up.stagingSchema, up.stagingSchemaPassword);
					up.checkStagingSchema();
					break;
				} catch (IllegalArgumentException iae) {
					warn("Error: " + iae.getMessage());
					promptCheckInput(up.stagingSchema);
					promptForPassword(up.stagingSchemaPassword);
				}
			}
		} else {
			while (true) {
				try {
					try {
						up.checkLogin(up.stagingSchema, up.stagingSchemaPassword);
					} catch (IllegalArgumentException iae) {
						// staging login failed; skip the emptiness check
						break;
					}
					up.checkStagingSchema();
					break;
				} catch (IllegalArgumentException iae) {
					warn("Error: " + iae.getMessage());
					promptCheckInput(up.stagingSchema);
					promptForPassword(up.stagingSchemaPassword);
				}
			}
		}
		if (up.dbaLogin.hasUserInput())
			promptForInput(up.rebuildIndexes);
		// For example, "ask" maps to 1 (confirm each) and "all" maps to 2.
		String irs = up.rebuildIndexes.getUserInput();
		if (irs == null)
			idxRebuild = 0;
		else if (irs.equals("all"))
			idxRebuild = 2;
		else if (irs.equals("ask"))
			idxRebuild = 1;
		else idxRebuild = 0;
	}

	/**
	 * In mode 0 only two manual tasks are recorded. Otherwise the DBA schema gets Java permissions
	 * for the JChem Server host and reconnects. Indexes come from the rebuilder until next()
	 * returns null. Indexes on JChem tables are set aside for regenerateJChemTables, which runs
	 * after all regular indexes.
	 */
	private void rebuildIndices(UpgradeParameters up, Upgrader ute) throws Exception {
		if (idxRebuild == 0) {
			String msg = "You must manually rebuild jc_idxtype indices created on regular structure tables "
				+ "with the previous cartridge version. Use the 'upgradeOnly=y' parameter:\n"
				+ "\n"
				+ "\tALTER INDEX <index-name> REBUILD PARAMETERS('upgradeOnly=y')";
			tasksLeftForUser.add(msg);
			msg = "You must manually upgrade JChem structure tables using jcman or Instant JChem";
			tasksLeftForUser.add(msg);
			return;
		}
		Schema dbaSchema = ute.getDbaSchema();
		InstallUtil.grantJavaPermissions(dbaSchema, dbaSchema.getUsername(),
			up.jchemServerHost.getUserInput(), up.databaseVersion);
		dbaSchema.reconnect();
		ArrayList<JCartIndexDescriptor> jchemTables = new ArrayList<JCartIndexDescriptor>();
		msg("Rebuilding indexes on regular structure tables...");
		IndexRebuilder idxRebuilder = new IndexRebuilder(dbaSchema);
		JCartIndexDescriptor idxDesc = null;
		while ((idxDesc = idxRebuilder.next()) != null) {
			if (idxDesc.isJChemTable){
				jchemTables.add(idxDesc);
				continue;
			}
			String idxName = idxDesc.indexSchemaName + "." + idxDesc.indexName;
			if (idxRebuild == 1) {
				if (!confirmIdxRebuild(idxName))
					continue; //user doesn't want to rebuild this index
			}
			// The index owner's schema gets the basic privileges, then the DBA connection is
			// refreshed before the rebuild.
			ute.grantBasicJccPrivileges(idxDesc.indexSchemaName);
			dbaSchema.connect();
			idxRebuilder.rebuildIndex(idxName, skipAutoCalcCt(idxRebuilder, idxDesc));
		}
		regenerateJChemTables(up, jchemTables);
	}

	private boolean confirmIdxRebuild(String idxName) throws IOException {
		String p = "Proceed with rebuilding " + idxName.toUpperCase() + "?";
		return promptForYesNo(p, true);
	}

	/**
	 * Returns false when the index has no auto-calculated terms (null or empty list). Otherwise it
	 * lists them; for example, ["logp","pka"] gives "logp,pka.". The yes/no answer (default no)
	 * becomes the skip flag passed to rebuildIndex.
	 */
	private boolean skipAutoCalcCt(IndexRebuilder idxRebuilder, JCartIndexDescriptor idxDesc)
	throws Exception {
		List<String> autoCalcCts = idxRebuilder.getAutoCalcCts(idxDesc);
		if (autoCalcCts == null || autoCalcCts.size() == 0)
			return false;
		String m = "The following Chemical Terms are automatically calucated" +
			" as part of this index :";
		StringBuffer b = new StringBuffer();
		for (String ct : autoCalcCts) {
			if (b.length() > 0)
				b.append(",");
			b.append(ct);
		}
		b.append(".");
		return promptForYesNo((m + b.toString()), false);
	}

	/**
	 * Each deferred table is regenerated in the order found; in mode 1 each needs confirmation
	 * first.
	 */
	private void regenerateJChemTables(UpgradeParameters up, ArrayList<JCartIndexDescriptor> jchemTables)
	throws UpdateHandlerException, IOException, SQLException, ClassNotFoundException, InstantiationException, IllegalAccessException {
		msg("Recalculating JChem structure tables...");
		for (JCartIndexDescriptor idxDescriptor : jchemTables) {
			if (idxRebuild == 1) {
				if (!confirmRegeneration(idxDescriptor))
					continue; //user doesn't want to recalc this jchem table
			}
			regenerateTable(up, idxDescriptor);
		}
	}

	private boolean confirmRegeneration(JCartIndexDescriptor idxDescriptor)
	throws IOException {
		String p = "Proceed with recalculating "
			+ idxDescriptor.idxTableQName.toUpperCase() + "?";
		return promptForYesNo(p, true);
	}

	private void regenerateTable(UpgradeParameters up, JCartIndexDescriptor idxDescriptor)
	throws UpdateHandlerException, SQLException, ClassNotFoundException, InstantiationException,
		IllegalAccessException {
		ConnectionHandler ch = new ConnectionHandler();
		ch.setDriver("oracle.jdbc.OracleDriver");
		ch.setUrl("jdbc:oracle:thin:@" + up.oracleHost.getUserInput() + ":"
			+ up.oracleListenerPort.getUserInput() + ":"
			+ up.oracleInstanceName.getUserInput());
		ch.setLoginName(up.dbaLogin.getUserInput());
		ch.setPassword(up.dbaPassword.getUserInput());
		ch.setPropertyTable(idxDescriptor.jcptName);
		ch.connect();
		try {
			List tablesToConsider = new ArrayList();
			tablesToConsider.add(idxDescriptor.idxTableQName);
			Updater u = new Updater(ch, tablesToConsider);
			for (Updater.UpdateInfo ui = u.getNextUpdateInfo();
				ui != null; ui = u.getNextUpdateInfo())
				u.performCurrentUpdate();
		} finally {
			ch.close();
		}
	}

	/**
	 * Exits with status 1 after printing the message of ManualUpgradeNeededException. Any other
	 * Throwable prints its stack trace and exits with 2. A completed or skipped upgrade returns
	 * normally.
	 */
	public static void main(String[] args) {
		try {
			UpgradeCmdLine u = new UpgradeCmdLine(args);
			if (u.upgrade()) {
				if (u.tasksLeftForUser.size() == 0)
					System.out.println("\n\nUpgrade completed.");
				else {
					System.out.println("\n\nUpgrade completed with tasks left to be manually performed:");
					u.printTasksLeftForUser();
				}
			} else System.out.println("\n\nUpgrade skipped.");
		} catch (ManualUpgradeNeededException manu) {
			err(manu.getMessage());
			System.exit(1);
		} catch (Throwable throwable) {
			throwable.printStackTrace();
			System.exit(2);
		}
	}

}

/*
 * Rebuilds every row of a structure table by re-running the update logic on each stored structure,
 * spread over several worker threads. The calling thread opens one cursor over all cd_id values
 * and one prepared statement on its own connection. Each worker has its own connection and pulls
 * the next molecule through the synchronized getNextMolData. It then feeds that molecule to an
 * UpdateHandler in UPDATE mode. The caller polls the workers every 100 ms to update progress from
 * the shared counter, rethrows a worker error once all have stopped, and then records version
 * properties unless the run was canceled.
 */
package beldetia.jchem.db;

import beldetia.jchem.VersionInfo;
import beldetia.jchem.file.ProgressWriter;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

/**
 * This class regenerates the whole molecule table, re-calculating all
 * table fields (for example after the standardization scheme is changed).
 */
public class Regenerator {
	private String tableName = null;
	private boolean changeStandardization = false;
	private String standardizerConfig = null;
	/**
	 * Column configuration for chemical terms; when non-null it is saved to the table settings
	 * before regeneration starts.
	 */
	private Map chemTermColCfg = null;
	/**
	 * Null means the stored tautomer duplicate filtering setting is left unchanged.
	 */
	private Boolean tautomerDuplicateFiltering = null;
	/**
	 * The progress writer reports the progress in the process.
	 */
	private ProgressWriter pw = null;

	private ConnectionHandler ch = null;
	private ConnectionHandler connections[] = null;
	private RegenThread regenThreads[] = null;
	private static final int MAX_AUTO_THREADS = 8;
	private static final int DEFAULT_THREADS = 2;
	/**
	 * Replaced in the constructor, so DEFAULT_THREADS stays only if availableProcessors is missing
	 * at run time.
	 */
	private int threadCount = DEFAULT_THREADS;

	/**
	 * The cursor and statements below live on the main connection and are shared by all workers,
	 * so they are only touched inside the synchronized getNextMolData.
	 */
	private ResultSet idResultSet = null;
	private PreparedStatement readerStatement = null;
	private Statement idReaderStmt = null;
	/**
	 * Count of molecules handled, including failed ones; it is read by the polling loop in run.
	 */
	private volatile int counter = 0;

	private boolean autoCommit = false;
	private static final int COMMIT_INTERVAL = 1000;

	/**
	 * Worker that owns one connection and one UpdateHandler and processes molecules until the
	 * shared cursor is exhausted, the progress writer is canceled, or canRun is cleared.
	 */
	private class RegenThread extends Thread {
		public RegenThread(ConnectionHandler ch) {
			this.ch = ch;
		}
		private ConnectionHandler ch = null;
		private UpdateHandler uh = null;
		private int processed = 0;
		public Throwable error = null;
		public volatile boolean canRun = true;
		public volatile boolean isRunning = false;

		public void run() {
			try {
				uh = new UpdateHandler(
					ch,
					UpdateHandler.UPDATE,
					tableName,
					"",
					true,
					null,
					null
				);
				uh.setEmptyStructuresAllowed(true);
				uh.setIgnoreChemicalTermsExceptions(true);
				MolData md = null;
				// A null from getNextMolData ends the loop; the loop also stops when canRun is
				// false.
				while ((canRun && (md = getNextMolData()) != null)) {
					try {
						uh.setSetChiralFlag(md.chiralFlag);
						uh.setID(md.id);
						uh.setStructure(md.molString);
						uh.execute();
						if (!autoCommit) {
							// The post-increment commits after molecules 1, 1001, 2001 and so on;
							// the final commit in the finally block covers the rest.
							if (processed++ % COMMIT_INTERVAL == 0) {
								ch.getConnection().commit();
							}
						}
					} catch (Throwable e) {
						String message = "Error at molecule with " +
							"cd_id: " + md.id;
						pw.log(0, message, e);
					}
					// counter++ is not atomic even on a volatile field, so all workers lock the
					// same pw object around it.
					synchronized(pw) {
						counter++;
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
				error = e;
			} finally {
				try {
					if (uh != null) {
						uh.close();
					}
					if (!autoCommit) {
						ch.getConnection().commit();
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
				// Clearing isRunning in finally lets the polling loop in run finish even when the
				// worker failed.
				canRun = false;
				isRunning = false;
			}
		}
	}

	private class MolData {
		public int id = 0;
		public byte[] molString = null;
		public boolean chiralFlag = false;
	}

	/**
	 * Synchronized because the id cursor and the reader statement are shared by all workers. The
	 * method skips ids whose row is gone or whose structure is null and keeps going until it finds
	 * a structure. It returns null once the cursor is exhausted or the progress writer reports
	 * cancel.
	 */
	private synchronized MolData getNextMolData() throws SQLException {
		MolData result = null;
		while (!pw.isCanceled() && idResultSet.next()) {
			int id = idResultSet.getInt(1);
			byte[] molfile = null;
			boolean chiralFlag = false;

			readerStatement.setInt(1, id);
			ResultSet rs = readerStatement.executeQuery();
			try {
				if (rs.next()) {
					molfile = DatabaseTools.readBytes(rs, 1);
					String flags = rs.getString(2);
					// The chiral flag is set when the cd_flags text contains a 'c' anywhere.
					if ((flags != null) && (flags.indexOf('c') != -1)) {
						chiralFlag = true;
					}
				}
			} finally {
				rs.close();
			}

			if (molfile != null) {
				result = new MolData();
				result.molString = molfile;
				result.chiralFlag = chiralFlag;
				result.id = id;
				return result;
			}
		}
		return result;
	}

	/**
	 * Constructor that sets internal variables.
	 *
	 * @param changeStandardization set to true if standardization scheme is changed
	 * @param standardizerConfig the new standardization scheme
	 * @param chemTermColCfg see description of similar parameter at UpdateHandler constructor
	 *
	 * @param pw The progress writer which reports the progress of the regeneration.
	 */
	public Regenerator(ConnectionHandler ch, String tableName, boolean changeStandardization,
			String standardizerConfig, Map chemTermColCfg, ProgressWriter pw, int threadCount) {
		this(ch, tableName, changeStandardization, standardizerConfig, chemTermColCfg, null, pw, threadCount);
	}

	/**
	 * Constructor that sets internal variables.
	 *
	 * @param changeStandardization set to true if standardization scheme is changed
	 * @param standardizerConfig the new standardization scheme
	 * @param chemTermColCfg see description of similar parameter at UpdateHandler constructor
	 * @param tautomerDuplicateFiltering the new tautomer duplicate filtering setting,
	 *        or null to leave it unchanged
	 *
	 * @param pw The progress writer which reports the progress of the regeneration.
	 */
	public Regenerator(ConnectionHandler ch, String tableName, boolean changeStandardization,
			String standardizerConfig, Map chemTermColCfg, Boolean tautomerDuplicateFiltering,
			ProgressWriter pw, int threadCount) {
		// Example: on 16 processors with threadCount 0 the result is 8 threads, and with
		// threadCount 3 it is 3. Without a driver or URL it is always 1.
		try {
			this.threadCount = Runtime.getRuntime().availableProcessors();
		} catch (NoSuchMethodError e) {}

		if (this.threadCount > MAX_AUTO_THREADS) this.threadCount = MAX_AUTO_THREADS;

		this.tableName = tableName;
		this.changeStandardization = changeStandardization;
		this.standardizerConfig = standardizerConfig;
		this.chemTermColCfg = chemTermColCfg;
		this.tautomerDuplicateFiltering = tautomerDuplicateFiltering;
		this.pw = pw;
		if (threadCount > 0) this.threadCount = threadCount;
		if ((ch.getDriver() == null) || (ch.getUrl() == null))
			this.threadCount = 1;
		this.ch = ch;
	}


	/**
	 * Does the molecule table regeneration.
	 */
	public void run() throws SQLException, PropertyNotSetException {
		Connection con = ch.getConnection();

		tableName = TableInfo.getTableNameWithSchema(con, tableName);

		if (pw != null) {
			int rowCount = DBUtil.getRowCount(con, tableName);
			pw.setMaximum(rowCount);
		}
		else {
			// A dummy writer keeps the later progress, cancel and log calls working; only a
			// caller-supplied writer gets the row count as its maximum.
			pw = new ProgressWriter("", 0L, 1L);
		}

		if (chemTermColCfg != null) {
			TableInfo.saveChemTermColNamesAndExprs(
				ch, new DatabaseProperties(ch), tableName, chemTermColCfg);
		}

		String sql = "SELECT cd_id FROM " + tableName;

		idReaderStmt = con.createStatement();
		idResultSet = idReaderStmt.executeQuery(sql);

		sql = "SELECT cd_structure, cd_flags FROM " +
			tableName + " WHERE cd_id=?";
		readerStatement = con.prepareStatement(sql);

		DatabaseProperties prop = new DatabaseProperties(ch);
		// For PostgreSQL and SQL Server the worker connections keep auto-commit. For all other
		// databases auto-commit is turned off and the workers commit in intervals.
		autoCommit = (prop.dbmsType == DatabaseOptions.POSTGRESQL) ||
			(prop.dbmsType == DatabaseOptions.MSSQLSERVER);

		// The new settings are written before any worker starts.
		if (changeStandardization) {
			prop.setProperty("table." + tableName + ".standardizerConfig", standardizerConfig);
		}
		if (tautomerDuplicateFiltering != null) {
			prop.setProperty("table." + tableName + ".tautomerDuplicateFiltering",
				tautomerDuplicateFiltering.toString());
		}


		connections = new ConnectionHandler[threadCount];
		for (int x = 0; x < threadCount; x++) {
			connections[x] = new ConnectionHandler(ch);
			try {
				connections[x].connect();
				if (!autoCommit) {
					connections[x].getConnection().setAutoCommit(false);
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new SQLException(e.getMessage());
			}
		}

		regenThreads = new RegenThread[threadCount];
		for (int x = 0; x < threadCount; x++) {
			regenThreads[x] = new RegenThread(connections[x]);
		}

		for (int x = 0; x < threadCount; x++) {
			// Set before start so the polling loop cannot see a worker as finished before it has
			// run.
			regenThreads[x].isRunning = true;
			regenThreads[x].start();
		}


		String notePrefix = "Molecule count: ";
		while(true) {
			boolean finished = true;
			for (int x = 0; x < threadCount; x++) {
				if (regenThreads[x].isRunning) {
					finished = false;
					break;
				}
			}
			if (finished) break;
			try {
				pw.setProgress(counter);
				pw.setNote(notePrefix + counter);
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		try {
			// Only the first failed worker's message is reported, and only its message text is
			// passed on.
			for (int x = 0; x < threadCount; x++) {
				if (regenThreads[x].error != null) {
					throw new SQLException(regenThreads[x].error.getMessage());
				}
			}
			// A canceled run does not record the new table and library versions or reset the
			// validity timestamp.
			if (!pw.isCanceled()) {
				prop.setProperty("table." + tableName + ".version",
					VersionInfo.JCHEM_TABLE_VERSION+"");
				prop.setProperty("table." + tableName + ".JChemVersion",
					VersionInfo.JCHEM_VERSION+"");
				TableInfo.resetTableValidityTimestamp(prop, tableName, false);
			}
		} finally {
			// Closes only the worker connections; the main connection from ch is left open.
			for (int x = 0; x < connections.length; x++) {
				connections[x].close();
			}

			readerStatement.close();
			idReaderStmt.close();
		}

	}

}

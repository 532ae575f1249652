/*
 * Serves the RMI tunnel on the server side. `process` takes one request object and acts according
 * to its runtime type: it updates user credentials, runs index create, update, rebuild or alter
 * operations, fetches index statistics, or maintains structure tables and descriptors. Structure
 * table work uses a ConnectionHandler from the JCartConnectionManager singleton, which first
 * re-registers the caller's credentials when a password is supplied. Each handler is closed in a
 * finally block. Failures are routed to RmiImplUtil.handleError, not thrown straight to the
 * caller.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.rmi.RmiTunnel;
import beldetia.jchem.cartridge.servlets.JCartConnectionManager;
import beldetia.jchem.cartridge.servlets.indexing.MdDescManager;
import beldetia.jchem.cartridge.servlets.indexing.operations.JCartIndexAlter;
import beldetia.jchem.cartridge.servlets.indexing.operations.JCartIndexCreate;
import beldetia.jchem.cartridge.servlets.indexing.operations.JCartIndexRebuild;
import beldetia.jchem.cartridge.servlets.indexing.operations.JCartIndexUpdate;
import beldetia.jchem.cartridge.tunnel.AlterIndexInfo;
import beldetia.jchem.cartridge.tunnel.FetchIndexStats;
import beldetia.jchem.cartridge.tunnel.IndexCreateInfo;
import beldetia.jchem.cartridge.tunnel.IndexRebuildInfo;
import beldetia.jchem.cartridge.tunnel.IndexUpdateInfo;
import beldetia.jchem.cartridge.tunnel.JcTableInfo;
import beldetia.jchem.cartridge.tunnel.MolDescInfo;
import beldetia.jchem.cartridge.tunnel.TableOpInfo;
import beldetia.jchem.cartridge.tunnel.UserInfo;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.StructureTableOptions;
import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.interop.core.InteropOptions;
import beldetia.util.ConnectionHandler;
import beldetia.util.CxOptions;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Logger;

public  class RmiTunnelImpl implements RmiTunnel {
	private static Logger logger = Logger.getLogger(RmiTunnelImpl.class.getName());

	/**
	 * Wraps processUc so that every Throwable, including Errors, goes to RmiImplUtil.handleError;
	 * null is returned only when that handler returns instead of throwing.
	 */
	public Object process(Object p) throws RemoteException {
		try {
			return processUc(p);
		} catch (Throwable t) {
			RmiImplUtil.handleError(logger, t);
			return null;
		}
	}

	/**
	 * Dispatches on the request's runtime type. Only user info, index statistics and the LIST
	 * table operation return a value; the other branches act by side effect and fall through to
	 * return null. An unrecognised type raises IllegalArgumentException.
	 */
	private Object processUc(Object obj) throws Exception {
		if (obj instanceof UserInfo) {
			UserInfo userInfo = (UserInfo)obj;// userinfo
			// The int from changeUserInfo is boxed so it can travel back through the Object return
			// type.
			return new Integer(setUserInfo(userInfo));
		} else if (obj instanceof  IndexCreateInfo) { //jchemindex
			JCartIndexCreate indexer = new JCartIndexCreate((IndexCreateInfo) obj);
			indexer.execute();
		} else if (obj instanceof  IndexUpdateInfo) { //jchemindex
			JCartIndexUpdate indexer = new JCartIndexUpdate((IndexUpdateInfo) obj);
			indexer.execute();
		} else if (obj instanceof IndexRebuildInfo) {
			JCartIndexRebuild indexer = new JCartIndexRebuild((IndexRebuildInfo) obj);
			indexer.execute();
		} else if (obj instanceof AlterIndexInfo) {
			JCartIndexAlter indexer = new JCartIndexAlter((AlterIndexInfo) obj);
			indexer.execute();
		} else if (obj instanceof FetchIndexStats) { //FetchIndexStats
			// Statistics come from a static method, so no operation object is created for this
			// request.
			return JCartIndexCreate.getIndexStatistics((FetchIndexStats) obj);
		} else if (obj instanceof JcTableInfo) {
			JcTableInfo jcTableInfo = (JcTableInfo)obj; //jcTableInfo
			// operation codes: 1 create, 2 regenerate, 3 drop, 4 list
			switch (jcTableInfo.operation) {
				case JcTableInfo.CREATE:
					createJcTable(jcTableInfo);
					break;
				case JcTableInfo.REGENERATE:
					regenerateJcTable(jcTableInfo);
					break;
				case JcTableInfo.DROP:
					dropJcTable(jcTableInfo);
					break;
				case JcTableInfo.LIST:
					// LIST is the only table operation that returns data; CREATE, REGENERATE and
					// DROP break out and yield null.
					return listJcTable(jcTableInfo);
				default:
					throw new IllegalArgumentException("Invalid op code: "
													   + jcTableInfo.operation);
			}
		} else if (obj instanceof MolDescInfo) {
			MolDescInfo molDescInfo = (MolDescInfo)obj;
			// operation codes: 0 add, 1 delete, 2 delete all
			switch (molDescInfo.getOperation()) {
				case MolDescInfo.MDDESC_OP_ADD:
					MdDescManager.addMdDesc(molDescInfo);
					break;
				case MolDescInfo.MDDESC_OP_DEL:
					MdDescManager.delMdDesc(molDescInfo);
					break;
				case MolDescInfo.MDDESC_OP_DEL_ALL:
					MdDescManager.delAllMdDesc(molDescInfo);
					break;
				default:
					throw new IllegalArgumentException("Invalid op code: "
													   + molDescInfo.getOperation());
			}

		} else
			throw new IllegalArgumentException("Invalide parameter type: "
											   + obj.getClass().getName());
		return null;
	}

	/**
	 * Registers the supplied credentials with the connection manager and passes back its int
	 * result unchanged.
	 */
	public static int setUserInfo(UserInfo userInfo) throws Exception{
		return getCm().changeUserInfo(userInfo);
	}
	/**
	 * Credentials are re-registered first only when a password is present; the handler is always
	 * created already connected and bound to the request's property table.
	 */
	public static ConnectionHandler getConnectionHandler(TableOpInfo tableOpInfo) throws Exception {
		UserInfo userInfo = tableOpInfo.getUserInfo();
		String userName = userInfo.getUserName();
		if (userInfo.getPassword() != null) {
			setUserInfo(userInfo);
		}
		ConnectionHandler ch = getCm().createConnectionHandler(userName, tableOpInfo.getJcpropTableName(), true);
		return ch;
	}

	/**
	 * Returns the shared JCartConnectionManager instance used here for credential changes and
	 * handler creation.
	 */
	public static JCartConnectionManager getCm() throws Exception {
		return JCartConnectionManager.getInstance();

	}

	/**
	 * Same steps as the TableOpInfo variant, but reads the public fields of JcTableInfo and lets
	 * the caller choose whether the handler connects at once; regenerateJcTable passes false and
	 * connects it itself.
	 */
	public static ConnectionHandler getConnectionHandler(JcTableInfo jcTableInfo,
	                                               boolean connect) throws Exception {
		UserInfo userInfo = jcTableInfo.userInfo;
		String userName = userInfo.getUserName();
		if (userInfo.getPassword() != null) {
			setUserInfo(userInfo);
		}
		ConnectionHandler ch = getCm().createConnectionHandler(userName,
				jcTableInfo.
				jcPropTableName,
				connect);
		return ch;
	}

	/**
	 * Options are parsed before the connection is opened, so a malformed ctColCfg or tableType
	 * fails without touching the database. The property table is created when absent, then the
	 * structure table, then the work is committed.
	 */
	private void createJcTable(JcTableInfo jcTableInfo) throws Exception {
		String[] allowedOptions = {"ctColCfg", "tableType"};
		CxOptions opts = new CxOptions(allowedOptions, jcTableInfo.options);

		Map ctColConfig = getChemTermColsCfg(opts);

		int tableType = getTableType(opts);

		ConnectionHandler ch = getConnectionHandler(jcTableInfo, true);
		try {
			if (!DatabaseProperties.propertyTableExists(ch)) {
				DatabaseProperties.createPropertyTable(ch);
			}

			// Default fingerprint sizes are looked up by table type, which indexes the three
			// UpdateHandler arrays.
			int numberOfInts = UpdateHandler.FP_DEFAULT_LENGTH_IN_INTS
							   [tableType];
			int numberOfOnes = UpdateHandler.FP_DEFAULT_BITS_PER_PATTERN
							   [tableType];
			int numberOfEdges = UpdateHandler.FP_DEFAULT_PATTERN_LENGTH
								[tableType];
			// fpProps replaces all three defaults together; element 0 is a length in bits
			// converted to 32-bit ints, e.g. 512 gives 16 and 500 gives 15, because integer
			// division truncates.
			if (jcTableInfo.fpProps != null) {
				numberOfInts = jcTableInfo.fpProps[0] / 32;
				numberOfOnes = jcTableInfo.fpProps[1];
				numberOfEdges = jcTableInfo.fpProps[2];
			}

			StructureTableOptions tableOptions = new StructureTableOptions();
			tableOptions.name = jcTableInfo.tableName;
			tableOptions.fp_numberOfInts = numberOfInts;
			tableOptions.fp_numberOfOnes = numberOfOnes;
			tableOptions.fp_numberOfEdges = numberOfEdges;
			tableOptions.extraColumnDefinitions = jcTableInfo.colDefs;
			tableOptions.standardizerConfig = jcTableInfo.standardizerConfig;
			tableOptions.absoluteStereo = jcTableInfo.absoluteStereo;
			tableOptions.chemTermColsConfig = ctColConfig;
			tableOptions.tableType = tableType;

			UpdateHandler.createStructureTable(ch, tableOptions);

			// Commits explicitly so the created tables persist before the handler is closed.
			ch.getConnection().commit();
		} finally {
			ch.close();
		}
	}

	/**
	 * An absent option yields 0 through tableTypeStringToInt; Integer.MAX_VALUE marks an
	 * unrecognised string, which is reported through throwBadOptionValueException, and the -1 is
	 * returned only if that call does not throw.
	 */
	public static int getTableType(CxOptions opts) {
		String optionName = "tableType";
		String ttString = opts.getStringValue(optionName);
		int tt = tableTypeStringToInt(ttString);
		if (tt != Integer.MAX_VALUE) { //MAX_VALUE means bad value
			return tt;
		} else {
			CxOptions.throwBadOptionValueException(ttString.toCharArray(), optionName);
			return -1;
		}
	}

	/**
	 * A null string means the option was not given and maps to table type 0; any other value is
	 * delegated to InteropOptions.
	 */
	public static int tableTypeStringToInt(String ttString) {
		if (ttString == null) {
			return 0;
		} else {
			return InteropOptions.tableTypeStringToInt(ttString);
		}
	}

	/**
	 * Parses name=value pairs separated by ';' into a map keyed by upper-cased names; e.g.
	 * "a=1;b=2=3" gives {A=1, B=2=3}, because only the first '=' splits. StringTokenizer skips
	 * empty segments, a repeated name keeps its last value, and a segment without '=' throws.
	 * Returns null, not an empty map, when the option is absent.
	 */
	public static Map getChemTermColsCfg(CxOptions opts) {
		String optionName = "ctColCfg";
		String ctColCfgString = opts.getStringValue(optionName);
		if (ctColCfgString == null) {
			return null;
		}
		HashMap map = new HashMap();
		StringTokenizer tokenizer = new StringTokenizer(ctColCfgString, ";");
		while (tokenizer.hasMoreTokens()) {
			String ss = tokenizer.nextToken();
			int eqsPos = ss.indexOf('=');
			if (eqsPos == -1) {
				throw new IllegalArgumentException("Invalid format for "
						+ optionName + ": " + ss);
			}
			map.put(ss.substring(0, eqsPos).toUpperCase(), ss.substring(eqsPos + 1));

		}
		return map;
	}

	/**
	 * Creates the handler unconnected and connects it here; recalculation standardizes only when a
	 * standardizer config is given, and the last three arguments are passed as null.
	 */
	public void regenerateJcTable(JcTableInfo jcTableInfo) throws Exception {
		ConnectionHandler ch = getConnectionHandler(jcTableInfo, false);
		ch.connect();
		try {
			UpdateHandler.recalculateTable(ch, jcTableInfo.tableName,  jcTableInfo.standardizerConfig != null,
										   jcTableInfo.standardizerConfig, null, null, null
										  );
		} finally {
			ch.close();
		}
	}

	private void dropJcTable(JcTableInfo jcTableInfo) throws Exception {
		ConnectionHandler ch = getConnectionHandler(jcTableInfo, true);
		try {
			UpdateHandler.dropStructureTable(ch, jcTableInfo.tableName);
		} finally {
			ch.close();
		}
	}

	/**
	 * Each table name is followed by "{sep}", e.g. tables A and B give "A{sep}B{sep}", and no
	 * tables give an empty string.
	 */
	private String listJcTable(JcTableInfo jcTableInfo) throws Exception {
		ConnectionHandler ch = getConnectionHandler(jcTableInfo, true);
		try {
			StringBuffer b = new StringBuffer();
			DatabaseProperties dbProps = new DatabaseProperties(ch);
			Vector v = dbProps.getStructureTableNames(false);
			Iterator iter = v.iterator();
			while (iter.hasNext()) {
				String tableName = (String)iter.next();
				b.append(tableName).append("{sep}");
			}
			return b.toString();
		} finally {
			ch.close();
		}
	}

	/**
	 * Clears the connection manager's cache for the given user; failures go to handleError in the
	 * same way as in process.
	 */
	public void flushConnectionCache(UserInfo userInfo) throws RemoteException {
		try {
			JCartConnectionManager.getInstance().flushCache(userInfo);
		} catch (Exception e) {
			RmiImplUtil.handleError(logger, e);
		}
	}

}

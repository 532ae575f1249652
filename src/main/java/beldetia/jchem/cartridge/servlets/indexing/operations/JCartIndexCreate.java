package beldetia.jchem.cartridge.servlets.indexing.operations;

import beldetia.jchem.VersionInfo;
import beldetia.jchem.cartridge.Indexing;
import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.JcMetaDataFunctions;
import beldetia.jchem.cartridge.dbsession.DbContext;
import beldetia.jchem.cartridge.rmi.impl.RmiTunnelImpl;
import beldetia.jchem.cartridge.servlets.JCartConnectionManager;
import beldetia.jchem.cartridge.servlets.indexing.CtColDefList;
import beldetia.jchem.cartridge.servlets.indexing.IndexTableColSuppport;
import beldetia.jchem.cartridge.servlets.indexing.structhandlers.CalculateInsertHandler;
import beldetia.jchem.cartridge.servlets.indexing.structhandlers.CalculateOnlyHandler;
import beldetia.jchem.cartridge.servlets.indexing.structhandlers.IndexerThreadAdapter;
import beldetia.jchem.cartridge.servlets.indexing.structhandlers.RowDataQueueProcessor;
import beldetia.jchem.cartridge.servlets.indexing.structhandlers.StructHandler;
import beldetia.jchem.cartridge.tunnel.FetchIndexStats;
import beldetia.jchem.cartridge.tunnel.IndexCreateInfo;
import beldetia.jchem.cartridge.tunnel.IndexingInfo;
import beldetia.jchem.cartridge.util.JChemCartProperties;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.TableStatistics;
import beldetia.jchem.db.UpdateHandler;
import beldetia.sss.screen.StrucFPConfig;
import beldetia.util.ConnectionHandler;
import beldetia.util.concurrent.util.LogUtil;
import beldetia.util.concurrent.workunitmgmt.WorkUnitManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JCartIndexCreate {

    public static final boolean IDXTBL_XTENDS_IDXNAME = true;

    private static final Logger logger = Logger.getLogger(
	    JCartIndexCreate.class.getName());

    /**
     * Date format for table creation timestamps.
     */
    public static final SimpleDateFormat sdf =
	    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * The completion service for running the indexer threads.
     */
    private ExecutorCompletionService ecs = new ExecutorCompletionService(
	    WorkUnitManager.getInstance().getService(
	    IndexerThreadAdapter.class));

    /**
     * This stays null until indexBySql runs, so createStructIndexer must not be called before
     * then.
     */
    private RowDataQueueProcessor rdqProcessor;

    /**
     * Counter of the assigned cd_id values; the index table sequence
     * starts after its last value.
     */
    private AtomicInteger cdIdCounter = new AtomicInteger();

    /**
     * Holds the number of indexed structures.
     */
    private AtomicLong indexCounter = new AtomicLong();

    protected IndexingInfo ii;

    /*
     * CONSTRUCTOR
     */

    public JCartIndexCreate(IndexingInfo ii) {
	this.ii = ii;
    }

    public void execute() throws Exception {
	// get first connection to start the indexing process
	ConnectionHandler ch = RmiTunnelImpl.getConnectionHandler(ii);
	try {
	    // Autocommit is off so that rows written through this connection can still be rolled back
	    // if indexing fails.
	    ch.getConnection().setAutoCommit(false);

	    // create & initialize new index table
	    initIndex(ch);

	    // index the structures in separate indexer threads
	    buildIndex(ch);

	    Indexing.completeIndexTable(ii.getIndexTableQName());

	    ch.getConnection().commit();

	    long count = indexCounter.get();
	    if (logger.isLoggable(Level.FINE)) {
		logger.fine("Indexing " + count +
			" structure(s) completed, returning...");
	    }
	} catch (Throwable e) {
	    try {
		// The rollback covers only work done after the last commit. initIndex commits, so the
		// index table, its properties and its log tables remain after a failure in buildIndex.
		ch.getConnection().rollback();
	    } catch (SQLException ex) {
		if (logger.isLoggable(Level.SEVERE)) {
		    logger.severe(ex.getMessage() + "\n" +
			    LogUtil.stackTrace(ex));
		}
	    }
	    // Errors and other non-Exception throwables are wrapped in a RuntimeException, because
	    // this method only declares Exception.
	    throw (e instanceof Exception) ? (Exception)e :
		    new RuntimeException(e);
	} finally {
	    ch.close();
	}
    }

    /**
     * Create table <idxSchema>.<idxName>_JCX or <idxSchema>.<idxName>_<idxPartition>_JCX
     *
     * @exception Exception
     *
     * @return String the name of new index table
     */
    private String createInitIndexTable() throws Exception {
	// ii must be an IndexCreateInfo, otherwise this cast throws ClassCastException.
	IndexCreateInfo indexCreateInfo = (IndexCreateInfo)ii;
	String idxSchema = ii.getIndexSchemaName();
	String idxName = ii.getIndexName();
	String idxPartition = ii.getIndexPartition();
	String idxTblQName = generateIdxTableQName(idxSchema, idxName, idxPartition);
	int tableType = RmiTunnelImpl.tableTypeStringToInt(ii.getTableType());
	int[] fp_props = indexCreateInfo.getFpProperties();
	int fp_bit = UpdateHandler.FP_DEFAULT_BITS_PER_PATTERN[tableType];
	int pat_length = UpdateHandler.FP_DEFAULT_PATTERN_LENGTH[tableType];
	int fp_size = UpdateHandler.FP_DEFAULT_LENGTH_IN_INTS[tableType];
	if (fp_props != null) {
	    // fp_props[0] is the fingerprint length in bits, stored as 32-bit int columns. For
	    // example, 512 bits gives 16 columns, and 500 bits is truncated to 15 columns.
	    fp_size = fp_props[0] / 32;
	    fp_bit = fp_props[1];
	    pat_length = fp_props[2];
	}
	ArrayList structFpConfigList = createStructFpConfigList(
		indexCreateInfo.getStructFpConfig());
	// One column holds 32 structural keys, rounded up. For example, 33 keys give 2 columns and no
	// keys give 0 columns.
	int structFpColCount =
		(int)Math.ceil(structFpConfigList.size() / 32.0);
	StrucFPConfig strucFpConfig = new StrucFPConfig();
	strucFpConfig.setMolStrings(structFpConfigList, true);
	String structFpConfigString = strucFpConfig.getConfig();
	int totalFpColCount = fp_size + structFpColCount;

	String idxQName = JFunctions.getIdxQName(idxSchema, idxName, idxPartition);
	JcMetaDataFunctions.setMasterProperty(
		idxSchema, idxQName + ".JChemProperties", ii.getJcpropTableName());
	JcMetaDataFunctions.setMasterProperty(
		idxSchema, idxQName + ".idxTable", idxTblQName);
	if (indexCreateInfo.getStndzerConfig() != null) {
	    JcMetaDataFunctions.setJChemPropertyForIndex(
		    ii.getJcpropTableName(), idxTblQName, false,
		    "standardizerConfig", indexCreateInfo.getStndzerConfig());
	}

	StringBuffer stmt_buf = new StringBuffer();
	stmt_buf.append("CREATE TABLE ").append(idxTblQName).append("(cd_id NUMBER(10,0) NOT NULL,");
	stmt_buf.append("rid ROWID NOT NULL UNIQUE,");
	IndexTableColSuppport.ColumnDescriptor[] colDefs = IndexTableColSuppport
		.getMiscColumnDefs(tableType);
	for (int i = 0; i < colDefs.length; i++) {
	    IndexTableColSuppport.ColumnDescriptor columnDescriptor = colDefs[i];
	    stmt_buf.append(columnDescriptor.toString())
		    .append(",");
	}
	// Each misc column already ends with a comma, and the chemical term columns and the constraint
	// begin with ", ". So only the fingerprint columns separate each other here.
	for (int i = 0; i < totalFpColCount; i++) {
	    if (i > 0) {
		stmt_buf.append(",");
	    }
	    stmt_buf.append("cd_fp" + (i + 1) +
		    " NUMBER(10,0) NOT NULL");
	}

	// auto-calculated chemical term columns
	CtColDefList ctColDefList = new CtColDefList();
	ctColDefList.addDefListStrings(indexCreateInfo.getAutoCalcCtsWcn(), true);
	ctColDefList.addDefListStrings(indexCreateInfo.getAutoCalcCts(), false);
	CtColDefList.CtColDef[] ctColDefArray = ctColDefList.toArray();
	for (int i = 0; i < ctColDefArray.length; i++) {
	    CtColDefList.CtColDef ctColDef = ctColDefArray[i];
	    stmt_buf.append(", ").append(ctColDef.getColName()).append(" ")
		    .append(ctColDef.getColType());
	}

	// Add Primary Key:
	stmt_buf.append(", CONSTRAINT ");
	// The constraint name is built from the table's base name plus "_jcp". The key pairs cd_id
	// with rid.
	stmt_buf.append(JFunctions.oracleObjectBaseName(idxTblQName));
	stmt_buf.append("_jcp PRIMARY KEY ( cd_id, rid )");
	
	stmt_buf.append(")");

	// The tablespace name and storage clause are appended to the DDL text unchanged.
	if (indexCreateInfo.getTablespaceName() != null) {
	    stmt_buf.append(" TABLESPACE ").append(indexCreateInfo.getTablespaceName());
	}
	if (indexCreateInfo.getStorageClose() != null) {
	    stmt_buf.append(" STORAGE (").append(indexCreateInfo.getStorageClose() + ")");
	}

	JFunctions.execDDLStatement(stmt_buf.toString());

	if (ctColDefList != null) {
	    setCtColumns(ii.getJcpropTableName(), idxTblQName, ctColDefList);
	}

	// ================================
	// Set initialized properties
	// ================================

	String haltOnBadFormatString = "false";
	if (ii.isHaltOnBadFormat()) {
	    haltOnBadFormatString = "true";
	}
	boolean dupfilt = ii.isDuplicateFiltering();
	boolean tautDupfilt = ii.isTautomerDuplicateFiltering();
	boolean uniqueLikeDupfilt = ii.isUniqueLikeDuplicateFiltering();
	
	String creationTime;
	// SimpleDateFormat is not thread-safe, and this instance is a shared static, so every use must
	// lock it.
	synchronized (sdf) {
	    creationTime = sdf.format(new Date());
	}
	String[][] initProperties = {
	    {"creationTime" , creationTime},
	    {"updateCounter" , "1"},
	    {"version" , "" + VersionInfo.JCHEM_TABLE_VERSION},
	    {"absoluteStereo" , String.valueOf(indexCreateInfo.isAbsoluteStereo())},
	    {"fingerprint.numberOfBits" , "" + fp_size * 32},
	    {"fingerprint.numberOfOnes" , "" + fp_bit},
	    {"fingerprint.numberOfEdges" , "" + pat_length},
	    {"fingerprint.numberOfStrucFPCols" , "" + structFpColCount},
	    {"fingerprint.structuralKeys" , structFpConfigString},
	    {"haltOnBadFormat" , haltOnBadFormatString},
	    {"tableType" , String.valueOf(tableType)},
	    {"JChemVersion" , VersionInfo.JCHEM_VERSION},
	    {"duplicateFiltering" , String.valueOf(dupfilt)},
	    {"tautomerDuplicateFiltering" , String.valueOf(tautDupfilt)},
	    {"exclusiveDuplicateFiltering" , String.valueOf(uniqueLikeDupfilt)}
	};
	for (int ix=0; ix<initProperties.length; ix++) {
	    JcMetaDataFunctions.setJChemPropertyForIndex(
		    ii.getJcpropTableName(), idxTblQName, false,
		    initProperties[ix][0], initProperties[ix][1]);
	}

	// reset the table validity timestamp of the new index table
	ConnectionHandler ch = new ConnectionHandler();
	ch.setPropertyTable(ii.getJcpropTableName());
	ch.setConnection(DbContext.getSession().getConnection());
	DatabaseProperties dbProp = new DatabaseProperties(ch);
	// The name is upper-cased the same way as in setCtColumns, so that both calls address the same
	// table entry.
	TableInfo.resetTableValidityTimestamp(dbProp,
		idxTblQName.toUpperCase(), true);

	Indexing.createUpdateLogTable(idxTblQName);
	Indexing.createUpdateLogSequence(idxTblQName);
	Indexing.createIdxUpdateSuspendLogTable(idxSchema, idxName, idxPartition);

	// This commits the session connection, which is separate from the handler connection used in
	// execute.
	DbContext.getSession().getConnection().commit();

	return idxTblQName;
    }


    private String generateIdxTableQName(String idxSchema, String idxName, String idxPartition) throws Exception {

	int indexNo = -1;
	String idxTblQName = idxSchema + "." + idxName;
	if (idxPartition != null) {
	    idxTblQName += "_" + idxPartition;
	}
	idxTblQName += "_JCX";

	return idxTblQName;
    }


    /**
     * Creates the JChem property table if it does not exist yet and
     * the new index table.
     *
     * @param ch the connection used to create the property table.
     *
     * @return String the new index table's name
     */
    private String initIndex(ConnectionHandler ch) throws Exception {
	Connection conn = ch.getConnection();
	// The property table is created only when it is missing. An existing one is reused.
	if (!JFunctions.tableExists(ii.getJcpropTableName())) {
	    DatabaseProperties.createPropertyTable(ch);
	}

	String idxTblQName = createInitIndexTable();
	conn.commit();
	// This must be set before buildIndex, because recreateSequence and completeIndexTable read the
	// index table name from ii.
	ii.setIndexTableQName(idxTblQName);
	return idxTblQName;
    }

    /**
     * Indexes the base table (or a table partition) and creates the
     * sequence of the index table.
     *
     * @param ch {@link beldetia.util.ConnectionHandler} used to read the base table.
     */
    protected void buildIndex(ConnectionHandler ch) throws Exception {
	// The statement selects the rowid first and the structure column second.
	String stmt = "SELECT rowid, " + ii.getIndexedColumnName() +
		" FROM " + ii.getBaseSchemaName() + "." + ii.getBaseTableName();
	String tablePartition = ii.getTablePartition();
	if (tablePartition != null) {
	    stmt += " PARTITION (" + tablePartition + ")";
	}
	indexBySql(ch, stmt);
	// The sequence is created only after indexing, because its start depends on the highest cd_id
	// assigned.
	recreateSequence();
    }

    /**
     * This converts from a structure list table to a java list
     * of structure strings.
     *
     * @param structFpConfig the SQL statement returning the structures
     *	of the structural fingerprint configuration.
     */
    private ArrayList createStructFpConfigList(String structFpConfig) throws Exception {
	ArrayList list = new ArrayList();
	// A null or empty statement means no structural keys, which gives zero structural fingerprint
	// columns.
	if ((structFpConfig == null) ||
		((structFpConfig != null) && (structFpConfig.length() == 0))) {
	    return list;
	}
	PreparedStatement ps = null;
	ResultSet rset = null;

	// WARNING: from now on 'structFpConfig' is a statement

	ps = DbContext.prepareStatement(
		structFpConfig);
	try {
	    rset = ps.executeQuery();
	    ResultSetMetaData metaData = rset.getMetaData();
	    String errMsg = "Bad structural fingerprint configuration statement: ";
	    if (metaData.getColumnCount() != 1) {
		errMsg +=
		    " must return exactly one column -- containing a structure";
		throw new IllegalArgumentException(errMsg);
	    }

	    while (rset.next()) {
		// A NULL value or an unreadable column type stops the whole index creation.
		byte[] bytes = JFunctions.readBytes(rset, 1);
		if (bytes == null) {
		    errMsg +=
			"structure should be of dataype char, varchar,"
			+ "varchar2, lob or long and should not be NULL";
		    throw new IllegalArgumentException(errMsg);
		}
		// The bytes are decoded with the platform default charset.
		list.add(new String(bytes));
	    }
	    return list;
	} finally {
	    DbContext.close(rset, ps);
	}
    }

    /**
     * Let a {@link beldetia.jchem.db.TableStatistics} object decide what to do,
     * usually creating of an instance would be enough.
     *
     * @param stats describes the index table whose statistics are fetched
     *
     * @return String statistics as a formated string
     *
     * @exception Exception if an error occurs
     */
    public static String getIndexStatistics(FetchIndexStats stats) throws Exception {
	// The statistics object is created for a non-JChem table when isJchemTable is false.
	TableStatistics tblStats = new TableStatistics(!stats.isJchemTable());
	ConnectionHandler ch = RmiTunnelImpl.getConnectionHandler(stats);
	try {
	    String tableName = stats.getIndexSchemaName() + "." + stats.getIndexTableQName();
	    return tblStats.getPrintableStats(ch, tableName);
	} finally {
	    ch.close();
	}
    }

    /**
     * Indexes the structures returned by <code>sql</code> in
     * separate indexer threads.
     *
     * @param ch the DB access for data retrieval
     * @param sql the SQL statement to execute to get ResultSet
     *
     * @exception Exception if an error occurs
     */
    protected void indexBySql(ConnectionHandler ch, String sql) throws Exception {
	// The processor shares cdIdCounter with the handlers, so cd_ids stay unique across threads.
	rdqProcessor = new RowDataQueueProcessor(ii, cdIdCounter);
	ResultSet rs = null;
	PreparedStatement ps = ch.getConnection().prepareStatement(sql);
	try {
	    parametrizeSql(ps);
	    rs = ps.executeQuery();
	    ArrayList threadList = null;
	    try {
		threadList = createStartThreads(rs);
	    } catch (Throwable e) {
		// threadList is assigned only when createStartThreads returns, so here the exception is
		// rethrown and the finally block reaps nothing.
		if (threadList == null) {
		    throw (e instanceof Exception) ? (Exception)e :
			    new RuntimeException(e);
		} else {
		    stopIndexingThreads(threadList);
		}
	    } finally {
		// Each submitted thread is awaited through the completion service. The row data queue
		// processor is stopped even if reaping fails.
		if (threadList != null) {
		    // this must be after stopIndexingThreads()
		    reapIndexingThreads(threadList.size());
		}
	    }
	} catch (SQLException sqlE) {
	    String userName = ii.getUserInfo().getUserName();
	    if (logger.isLoggable(Level.SEVERE)) {
		logger.severe("Failing statement (" + userName + "): " + sql);
	    }
	    throw sqlE;
	} finally {
	    try {
		if (rs != null) {
		    rs.close();
		}
	    } finally {
		// The statement is closed even when closing the result set throws.
		ps.close();
	    }
	}
    }

    /**
     * Parametrizes the prepared statement to execute to get ResultSet.
     *
     * @param ps the statement to parametrize
     *
     * @exception SQLException if an error occurs
     */
    protected void parametrizeSql(PreparedStatement ps) throws SQLException {
	// this implementation does nothing
    }

    /**
     * Creates and submits the indexer threads reading the structures
     * from <code>rs</code> and starts the row data queue processor.
     *
     * @param rs the {@link ResultSet} for the indexation process.
     *
     * @exception Exception if an error occurs
     * @return ArrayList the list of indexing threads which have
     *	  to be stopped and reaped.
     */
    private ArrayList createStartThreads(
	    ResultSet rs) throws Exception {
	int numIdxThreads =
		JChemCartProperties.getInstance().
		getIndexingThreadsPerCallEffective();
	ArrayList threadList = new ArrayList(numIdxThreads);

	// All indexer threads read from the same result set and add to the same indexCounter.
	for (int ix = 0; ix < numIdxThreads; ix++) {
	    IndexerThreadAdapter ith = new IndexerThreadAdapter(ii,
		    createStructIndexer(), rs, indexCounter);
	    threadList.add(ith);
	    ecs.submit(ith);
	}
	// The queue processor is started only after every indexer has been submitted.
	rdqProcessor.start();
	return threadList;
    }

    /**
     * Creates the structure handler for indexing.
     *
     * @return the structure handler instance
     * @exception Exception if an error occurs
     */
    protected StructHandler createStructIndexer() throws Exception {
	// rdqProcessor must already be set by indexBySql. Without a queue, each handler inserts rows
	// itself using the shared cdIdCounter. With a queue, handlers only calculate and pass rows to
	// the processor.
	if (this.rdqProcessor.getRowDataQueue() == null) {
	    return new CalculateInsertHandler(ii, cdIdCounter);
	}
	else {
	    return new CalculateOnlyHandler(ii, this.rdqProcessor.getRowDataQueue());
	}
    }

    /**
     * Stops the threads in <code>threadList</code>.
     * 
     * @param threadList the thread list
     */
    private void stopIndexingThreads(ArrayList threadList) {
	for (Iterator it = threadList.iterator(); it.hasNext();) {
	    IndexerThreadAdapter ith = (IndexerThreadAdapter)it.next();
	    // setGoOn(false) only asks a thread to stop. reapIndexingThreads still has to wait for it.
	    ith.setGoOn(false);
	}
    }
    
    /**
     * Reaps the specified number of indexer threads.
     * 
     * @param threadCount the number of threads reap.
     * @exception Exception if an error occurs
     */
    private void reapIndexingThreads(int threadCount) throws Exception {
	// The session connection is tested before waiting on the threads.
	JCartConnectionManager.testConnection(DbContext.getSession().getConnection());
	int deferredErrorCount = 0;
	try {
	    for (int ix = 0; ix < threadCount; ix++) {
		Future f = ecs.take();
		// Each indexer's result is its count of deferred errors. An exception from get is
		// propagated instead, and the remaining results are not read.
		Integer i = (Integer)f.get();
		deferredErrorCount += i.intValue();
	    }
	    // The summed count is checked only after all threads have finished.
	    JCartIndexCreate.handleDeferredErrors(deferredErrorCount);
	} finally {
	    rdqProcessor.stop();
	}
    }

    /**
     * Shared code that throws a catchable exception in case there
     * happened one or more deferred indexing errors.
     *
     * @param deferredErrorCount the error count integer
     * @exception Exception if the error count is positive
     */
    public static void handleDeferredErrors(
	    int deferredErrorCount) throws Exception {
	// A count of zero or less throws nothing.
	if (deferredErrorCount > 0) {
	    throw new Exception(deferredErrorCount +
		    " structure(s) could not be indexed. " +
		    "Please, check the JChem Server logs.");
	}
    }

    /**
     * Creates the sequence of the index table starting after the
     * last assigned cd_id.
     */
    protected void recreateSequence() throws Exception {
	// cdIdCounter holds the last assigned cd_id. After 100 structures it is 100 and the sequence
	// starts at 101. With no rows the sequence starts at 1.
	JFunctions.execDDLStatement(
		"CREATE SEQUENCE " + ii.getIndexTableQName() +
		"_SQ INCREMENT BY 1 START WITH " + cdIdCounter.incrementAndGet());
    }

    /**
     * Store auto-calculated column names and associated chemterm expressions.
     *
     * @param jcptName The name of the JChem Properties table.
     * @param idxTblQName The name of the index table.
     * @param ctColDefList the column definitions holding the column names
     * and chemterm expressions. Must not be <code>null</code>.
     *
     * @exception SQLException
     */
    protected void setCtColumns(String jcptName, String idxTblQName, CtColDefList ctColDefList)
	    throws SQLException {
	// The name is upper-cased so that the chemical term entries and the validity timestamp use the
	// same key as the other property calls.
	idxTblQName = idxTblQName.toUpperCase();
	ConnectionHandler conh = new ConnectionHandler();
	conh.setPropertyTable(jcptName);
	conh.setConnection(DbContext.getSession().getConnection());
	DatabaseProperties dbProperties = new DatabaseProperties(conh, true);
	CtColDefList.CtColDef[] ctColDefArray = ctColDefList.toArray();
	for (int i = 0; i < ctColDefArray.length; i++) {
	    CtColDefList.CtColDef ctColDef = ctColDefArray[i];
	    String columnName = ctColDef.getColName();
	    String expression = ctColDef.getExpression();
	    dbProperties.setChemTermForColumn(
		    idxTblQName, columnName, expression);
	}
	TableInfo.resetTableValidityTimestamp(dbProperties, idxTblQName, true);
    }
}

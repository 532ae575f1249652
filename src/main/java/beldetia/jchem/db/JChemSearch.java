package beldetia.jchem.db;

import beldetia.descriptors.MDDBReader;
import beldetia.descriptors.MDGeneratorException;
import beldetia.descriptors.MDReaderException;
import beldetia.descriptors.MDSet;
import beldetia.descriptors.MolecularDescriptor;
import beldetia.descriptors.RFParameters;
import beldetia.descriptors.ReactionFingerprint;
import beldetia.enumeration.EnumeratorFactory;
import beldetia.enumeration.MolEnumerator;
import beldetia.enumeration.supergraph.MarkushAromata;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.db.sql.TypeConverter;
import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.jep.util.SubstitutionUtil;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.calculations.TautomerizationPlugin;
import beldetia.marvin.io.formats.smiles.CxsmilesImport;
import beldetia.marvin.plugin.PluginException;
import org.nfunk.jep.ParseException;
import beldetia.reaction.Standardizer;
import beldetia.reaction.StandardizerException;
import beldetia.sss.SearchConstants;
import beldetia.sss.screen.CombinedFingerprint;
import beldetia.sss.screen.HashCode;
import beldetia.sss.screen.Similarity;
import beldetia.sss.search.DataSgroupComparator;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.MatchCountOptions;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchUtil;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;
import beldetia.util.ErrorHandler;
import beldetia.util.EventCounter;
import beldetia.util.FloatIntQuickSort;
import beldetia.util.FloatVector;
import beldetia.util.HitColoringAndAlignmentOptions;
import beldetia.util.HitDisplayTool;
import beldetia.util.IntArray;
import beldetia.util.IntVector;
import beldetia.util.Misc;
import beldetia.util.MolHandler;
import beldetia.util.concurrent.util.LogUtil;

import java.awt.Color;
import java.beans.PropertyChangeSupport;
import java.beans.VetoableChangeSupport;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.driver.OracleConnection;

/**
 * <code>JChemSearch</code> class is responsible for the high level
 * structure search like parallelism, optimization, i.e. the main class
 * of the whole database search process.
 */
public class JChemSearch extends ErrorHandler implements Serializable,
                                                         SearchConstants,
                                                         TableTypeConstants,
                                                         Licensable {

    private static java.util.logging.Logger logger = Logger.getLogger(JChemSearch.class.getName());
    private static java.util.logging.Logger infoLogger = Logger.getLogger(JChemSearch.class.getName()+".stats");
    
    /**
     * Result will not be written to a table.
     */
    public static final int NO_RESULT_TABLE = 0;
    /**
     * Result will be written to a table.<BR>
     * If result table exists, then it will be dropped.
     */
    public static final int CREATE_OR_REPLACE_RESULT_TABLE = 1;
    /**
     * Results will be added to previously created result table.<BR>
     * The result table has to have a column called cd_id and if the
     * type of search is similarity search
     * then a column called similarity is needed, too.
     */
    public static final int APPEND_TO_RESULT_TABLE = 2;

    /**
     * No ordering of results are needed
     * @see #setOrder(int)
     */
    public static final int NO_ORDERING = 0;
    /**
     * Ordering by id number
     * @see #setOrder(int)
     */
    public static final int ORDERING_BY_ID = 1;
    /**
     * Ordering by id number or by dissimilarity if the type of search is
     * similarity search
     * @see #setOrder(int)
     */
    public static final int ORDERING_BY_ID_OR_SIMILARITY = 2;
    /**
     * Ordering the structures according to the filter defined by
     * {@link #setFilterIDList} or {@link #setFilterQuery}
     * @see #setOrder(int)
     */
    public static final int ORDERING_BY_FILTER_ID_LIST = 3;

    /**
     * Shared by all instances: the search rate counter and its observed peak.
     */
    static EventCounter eventCounter = null;
    static int peakSearchNum = 0;

    /**
     * One cache pool for the whole JVM; clearCache empties it for every searcher.
     */
    private static CachePool cachePool = new CachePool();
    byte[] fingerprint;
    int[] fingerprintInInts;
    int[] fingerprintNoRings;
    CombinedFingerprint cofp = null;
    int order = ORDERING_BY_ID_OR_SIMILARITY;
    int numberOfBits;
    int numberOfOnes;
    int numberOfEdges;
    int fpCount;
    int cfpCount;
    int structuralFPCount;
    /**
     * Maximum number of IDs per IN list in step-wise local screening.
     */
    int batchSize = 500;
    boolean emptyQuery = true;
    boolean isMarkushQuery = false;
    boolean hashCodeScreeningForFull = false;
    Boolean prevEmptyQuery = null;
    boolean reactionTable = false; 
    ReactionFingerprint reactionFingerprint = null; 
    boolean existsBitwiseAND = true;
    boolean existsBitwiseANDOperator = true;
    String nameOfBitwiseANDFunction = null;


    /**
     * Fingerprint int counts per local screening step; init sets a single step.
     */
    int [] columnCountsAtScreenening;

    boolean isScreening;
    boolean isBitwiseScreening;
    boolean isBitwiseScreeningLocally;
    boolean isBitwiseScreeningLocallyUsingCache;
    boolean isSimilarityCheckingFromCache;
    boolean isHashScreening;
    StructureCache sCache = null;
    
    int positiveScreenCount = 0;
    int hits = 0;
    int currentId = -1;
    String message = "";
    boolean maxResultCountReached = false;
    boolean maxTimeReached = false;
    /**
     * Starts true, so isRunning is false before the first run.
     */
    volatile boolean stopped = true;
    volatile boolean killed = false;
    /**
     * Starts true, so waitUntilSearchComplete returns at once outside a progressive run.
     */
    private volatile boolean progressiveStopped = true;
    
    private AtomicReference progressiveError = new AtomicReference();
    IntVector resultVector = null; //hits added during first step
    /**
     * Filled by addHit only in progressive mode and always accessed under its own lock.
     */
    private final IntArray progressiveReturnArray = new IntArray();
    IntVector finalResultVector = null;

    FloatVector dissimVector = null;
    IntVector screenedVector;
    long startTime = 0;
    boolean searchUsingOriginalTarget = false;
    boolean printScreenedIntoLog = false;
    StringBuffer infoToErrBuf = new StringBuffer();

    String querySmarts = "";
    long screeningTime = 0;
    int screenedCount = 0;
    long searchTime = 0;
    long cachingTime = 0;
    long filterQueryTime = 0;
    boolean cacheLoaded = false;
    boolean cacheUpdated = false;
    private Connection con;
    private SearchThread searchThread;
    
    private boolean tableInitialized = false;
    private boolean tableNameInitialized = false;
    private boolean connectionInitialized = false;
    private boolean queryInitialized = false;
    private boolean filterInitialized = false;
    private boolean chemTermFilterInitialized = false;
    private boolean chemTermColumnsInitialized = false;
    private PreparedStatement chemTermReaderPreparedStatement = null;
    private String chemTermReaderSQL = null;
    private IntVector filter = null;
    private boolean orderByFilter = false;
    private DatabaseProperties dbProp = null;
    
    private int queryMode;
    private boolean queryModeBoolean;

    // internally used class for searcher objects
    private final JChemSearchOptions searchOptions = new JChemSearchOptions();
    private JChemSearchOptions publicSearchOptions = new JChemSearchOptions(); //empty state: default options
    private String whereClause = null;
    private int rdbms;
    private String modifiedfFilterExpression = null;
    private String[] substitutedCTColumns = null;
    private String filterConfigFile = null;

    private boolean cartridgeMode = false;
    private String cartridgeIndexedTable;
    private String cartridgeIndexedColumn;

    /**
     * IDs that fail the screen but still count as hits when zero matches are accepted; kept
     * sorted.
     */
    private IntVector nonHits = null;
    private int hash;
    private HashCode hc = new HashCode();
    private String cacheError;
    private int maxCacheSize = -1;
    private int minNonCachedMemory = -1;
    private double cacheExpirationTime = 96;

    private String prevTimeStamp = null;
    private String prevTableName = null;

    private String timeStamp = null;
    private int timeout = 0;
    private volatile long lastCheck = 0;

    private IntVector allDissimID = null;
    private FloatVector allDissimDissim = null;

    private static final int DEFAULT_THREADS = 16;
    private int threads;
    {
        // Falls back to 16 if availableProcessors is not available.
        threads = DEFAULT_THREADS;
        try {
            threads = Runtime.getRuntime().availableProcessors();
        } catch (NoSuchMethodError e) {
        }
    }
    private ABASThread [] thread = null;
    private CxsmilesImport [] cxsmis = null;
    private Molecule [] dbMols = null;
    MolSearch [] molSearch = null; 
    private Evaluator [] evaluator = null;
    private ChemJEP [] jep = null;
    private MolContext [] context = null;
    private Standardizer [] standardizer = null;
    private int [] queryStandOrder = null;
    /**
     * Shared cursor into screenedVector for the ABAS threads, guarded by the searcher's lock.
     */
    private int currentIndex = 0;
    private int threadPriority = 1;
    private PreparedStatement pstmtForSmilesRead = null;
    private boolean usePreparedStatements = false;
    private PreparedStatement pstmtForScreening = null;
    private String pstmtSQLForScreening = null;


    private boolean queryIsStructuralKey = false;
    private boolean enumeratedSearch;

    private long regCode = 0;
    private int enumeratedFeatures = 1;
    /**
     * Set by search() on every run from the query, the chemical terms filter and the filter query.
     */
    private boolean everyTargetIsHit = false;
    private boolean returnAllStructures = false;
    private boolean noScreenReturnAll = false;

    private boolean chemicalTermsSubstitution = false;
    private static final String SUBSTITUTED_CT_FIELD_PROPERY_PREFIX = "detected_CT_column_";
    private boolean absStereoMode = false;
    

    int[] results = null;
    float[] dissimilarityResults = null;
    private PropertyChangeSupport propertySupport;
    private VetoableChangeSupport vetoableChangeSupport = new VetoableChangeSupport(this);

    private String queryStructure = null; //can be SMILES, MOL, SDFile
    private Molecule queryMolecule = null;
    private Molecule queryMol = null;
    private Molecule originalQuery = null;

    
    

    private String structureTable = "";
    private int tableType = 0;
    private boolean tautomerDuplicateSearch = false;
    private boolean tautomerDuplicateSearchTable = false;
    private boolean markushTable = false;
    
    private int[] filterIDList = null;
    private int[] origFilterIdList = null;
    private int[] filterIDNotList = null;
    private boolean filterIDListSorted = false;
    private boolean filterIDNotListSorted = false;
    private boolean filtering = false;
    private String filterTable = "";
    private boolean deleteFilterTableWhenReady = false;
    private String resultTable = "";
    private int resultTableMode = NO_RESULT_TABLE;
    private boolean structureCaching = true;

    private boolean infoToStdError = false;
    private ConnectionHandler connectionHandler;
    private String descriptorConfig = null;

    private boolean standardizationDisabled = false;
    Integer preCalculatedHashCode;
    Molecule preCalculatedGenericTautomer;
    TautomerizationPlugin tautomerizationPlugin = null;
    String preCalculatedSmiles, smiles;
    boolean preCalculatedSmilesSet;
    
    /**
     * Inner class of JChemSearch for handling the threads that
     * perform the atom-by-atom search.
     *
     */
    private final class ABASThread extends Thread {
        public volatile boolean canRun = true;
        public volatile int threadNum = 0;
        public IntVector screened = null;
        public IntVector noSmiles = null;

        /**
         * Returns with the next index that has to be read.
         * @param cd_id ID value for the structure searched now. The array
         *              must have size 1.
         * @return index, -1 if no free index found
         * @throws SQLException if an IO error occured
         */
        private final int getNextIndex(int [] cd_id, 
                        ArrayList chemTermData) throws SQLException {
        	int idx = 0;
            int count = screened.size();
            while (true) {
                // Claiming an index and reading its chemical terms row happen under one lock on
                // the searcher. Each screened position therefore goes to exactly one thread, and
                // no two threads ever drive the shared chemTermReaderPreparedStatement at once.
                synchronized (JChemSearch.this) {
                    idx = currentIndex++;
                    if (idx >= count) {
                        return -1;
                    }
                    // Row values are appended to chemTermData in the order of
                    // substitutedCTColumns. isMatching stores value x under the property key
                    // ending in x, so this order must stay aligned with the rewritten filter
                    // expression.
                    if (chemicalTermsSubstitution) {
                        int id = screened.elementData[idx];
                        chemTermReaderPreparedStatement.setInt(1, id);
                        ResultSet rs = chemTermReaderPreparedStatement.executeQuery();
                        boolean found = rs.next();
                        // A screened ID with no row in the structure table is skipped rather than
                        // returned, and the loop claims the next index.
                        if (!found) {
                            rs.close();
                            continue;
                        }
                        for (int x = 0; x < substitutedCTColumns.length;x++) {
                            chemTermData.add(rs.getObject(x + 1));
                        }
                        rs.close();
                    }
                }
                // The cache lookup runs outside the lock. An ID that is not in the cache (find
                // gives -1) is skipped, and the thread moves on to the next index.
                int id = screened.elementData[idx];
                int index = sCache.find(id);
                if (index != -1) {
                    cd_id[0] = id;
                    positiveScreenCount++;
                    return index;
                }
            }
        }
        
        /**
         * Set the stop flag of the thread, it cannot be restarted after
         * the call.
         */
        public void halt() {
            // Clearing canRun ends the thread at its next loop check, and stopping its MolSearch
            // also cuts short a match already in progress. A halted thread is never restarted;
            // startABASThreads creates new ones.
            canRun = false;
            molSearch[threadNum].stop();
        }

        /**
         * Do the atom-by-atom search for the indexes in the
         * <CODE>screened</CODE> array for a given thread
         * until there is no more screened or canRun becomes false.
         */
        public void run() {

            String dbMol;
            int count = 0;

            boolean stopOthers = false;
            boolean matchCountIncludesZero = false;
            int id = 0;
            
            try {
                // When the match count relation accepts zero matches, records that failed
                // screening still count as hits. getScreened collects those IDs into nonHits for
                // this case.
                if (searchOptions.getMatchCountOptions() != null) {
                    matchCountIncludesZero = searchOptions.getMatchCountOptions().isMatchCountIncludesZero();
                }
                int[] cd_id = new int[1];
                int idx;
                while (true) {
                    // Other threads or the caller may set any of these flags, so they are checked
                    // before each record is claimed.
                    if (!canRun || killed || maxTimeReached || maxResultCountReached)
                        break;

                    //------------ get first some data -------------
                    if ((++count) % 100 == 0) {
                        //not always of course to avoid extra usage of cpu
                        checkTimeout();
                    }
                    // A fresh list for every record, because getNextIndex appends the substituted
                    // chemical terms values of the claimed record only.
                    ArrayList ctData = chemicalTermsSubstitution?new ArrayList():null;
                    idx = getNextIndex(cd_id, ctData);
                    if (idx == -1) break;
                    id = cd_id[0];
                    currentId = id;
                    if (printScreenedIntoLog)
                        System.err.println(id);

                    // nonHits is sorted at the end of getScreened, which this binary search relies
                    // on. Such an ID is a hit without any atom-by-atom search.
                    if (matchCountIncludesZero && nonHits.indexOfWithBinarySearch(id)!= -1) {
                        addHit(id);
                        checkMaxTime();
                        continue;
                    }
                    dbMol = sCache.getStructureString(idx);

                    //atom-by-atom search for the selected molecule
                    boolean enumeration = false;
                    // A null cached string means the record has no SMILES in the cache. Ordinary
                    // tables send the ID to noSmiles for a later pass over the original
                    // structures; Markush tables read the supergraph bytes instead.
                    if (dbMol != null) {
                        if (tableType == TABLE_TYPE_QUERY_STRUCTURES) {
                            // In query structure tables a record holding the separator is a list
                            // of SMARTS variants, matched one by one in isMatchingEnumQueryTable.
                            // A single SMARTS is imported directly.
                            if (dbMol.indexOf(StructureCache.SMARTS_SEPARATOR) != -1) {
                                enumeration = true;
                            } else {
                                dbMols[threadNum] = MolImporter.importMol(dbMol, "cxsmarts:c", null);
                            }
                        } else {
                            cxsmis[threadNum].readMol(dbMol, dbMols[threadNum]);
                        }
                    } else {
                        if (!markushTable) {
                            // noSmiles is shared by all threads, hence the lock on the vector
                            // itself.
                            synchronized (noSmiles) {
                                noSmiles.addElement(id);
                            }
                            continue;
                        }
                        byte [] markush = sCache.getMarkushStringInBytes(idx);
                        dbMols[threadNum] = Supergraph.readMarkushSupergraph(markush);
                    }
                    
                    boolean matching = false;
                    if (enumeration) {
                        matching = isMatchingEnumQueryTable(dbMol, threadNum, true, id, ctData);
                    } else {
                        matching = isMatching(dbMols[threadNum], threadNum, true, id, ctData);
                    }
                    if (matching) {
                        addHit(id);
                    }
                    // readMarkushSupergraph replaced the per-thread target, so a fresh RgMolecule
                    // is put back for the next record.
                    if (markushTable) {
                        dbMols[threadNum] = new RgMolecule();
                    }
                    // ---- check time ----
                    checkMaxTime();
                }
            } catch (Throwable e) {
                // A failing thread stores its throwable in the searcher's exception field.
                // LicenseException is not printed; every other throwable, including errors such as
                // OutOfMemoryError, is.
                exception = e;
                message = "An error occured during ABAS";
                stopOthers = true;
                if (!(e instanceof LicenseException)) {
                    //needed in case of Errors ! OutOfMemory ...
                    System.err.println("Error during ABAS in table \"" +
                                       structureTable + "\" for cd_id: " + id);
                    e.printStackTrace();
                }
            } finally {
                // When a thread fails, or a stop, time or result limit is reached, every thread is
                // halted, this one included, so all of them leave their loops.
                if (killed || maxTimeReached || maxResultCountReached)
                    stopOthers = true;
                if (stopOthers) {
                    for (int x = 0; x < threads; x++)
                        thread[x].halt();
                }
            }

        }
    }
    
    /**
     * The thread in which the search is running
     */
    private class SearchThread extends Thread {
        public void run() {
            try {
                search();
            } catch (Throwable e) {
                e.printStackTrace();
                exception = e;
                message = "An error occured during query.";
                stopped = true;
                // progressiveError is what getAvailableNewHits rethrows once it sees
                // progressiveStopped.
                progressiveError.set(e);
            }
            finally {
                //make sure not stuck in hasMoreHits()
                progressiveStopped = true;
                // Waiters in hasMoreHits, getAvailableNewHits and waitUntilSearchComplete all wait
                // on progressiveReturnArray. Without this notify they could block forever after
                // the last hit.
                synchronized (progressiveReturnArray) {
                    progressiveReturnArray.notifyAll();
                }
            }
        }
    }

    //the legacy option
    public static int RUN_MODE_SYNCH_COMPLETE             = 0; 
    public static int RUN_MODE_ASYNCH_COMPLETE            = 1; 
    public static int RUN_MODE_ASYNCH_PROGRESSIVE         = 2; 

    private int runMode = RUN_MODE_SYNCH_COMPLETE;
    

    private String licenseEnvironment = "";

    /** In RUN_MODE_ASYNCH_PROGRESSIVE mode the idx in progressiveReturnArray
     * of the next hit to be returned.
     */
    private int progressiveReturnIdx;

    /**
     * In RUN_MODE_ASYNCH_PROGRESSIVE mode
     * the size of progressiveReturnArray at which waiting readers are notified,
     * -1 means notification at every new hit.
     */
    private int nextNotifProgrArraySize = -1;

    private boolean stopRecorded;

    /**
     * Create a new instance of <code>JChemSearch</code>.
     */
    public JChemSearch() {
        propertySupport = new PropertyChangeSupport(this);
    }

    /**
     * Create a new instance of <code>JChemSearch</code> in cartridge mode.
     */
    public JChemSearch(String indexedTable, String indexedColumn) {
        propertySupport = new PropertyChangeSupport(this);
        cartridgeMode = true;
        cartridgeIndexedTable = indexedTable;
        cartridgeIndexedColumn  = indexedColumn;
    }

    /**
     * Returns with the query structure to be searched in the
     * structure table
     * @return query structure, it can be SMILES or MOL
     */
    public String getQueryStructure() {
        return queryStructure;
    }

    /**
     * Sets the query structure. If <code>null</code> is given then
     * the query structure is an <code>empty molecule</code>, which
     * matches to all the targets.
     * @param queryStructure the query structure as MOL or SMILES
     */
    public void setQueryStructure(String queryStructure) {
        this.queryMolecule = null;
        this.queryStructure = queryStructure;
        // An empty string counts as no query, which means the empty molecule that matches all
        // targets.
        if (this.queryStructure != null && this.queryStructure.equals(""))
            this.queryStructure = null;
        queryInitialized = false;
    }

    /**
     * Sets the query structure. No copy of the molecule is made!
     *
     * @param queryMol the query structure
     */
    public void setQueryStructure(Molecule queryMol) {
        // Setting one form of the query clears the other, and both reset queryInitialized so the
        // next search reads the query again.
        this.queryMolecule = queryMol;
        this.queryStructure = null;
        queryInitialized = false;
    }

    /**
     * Gets the target table where the query search runs.
     * @return the name of the table where the search will be performed
     */
    public String getStructureTable() {
        return structureTable;
    }

    /**
     * Sets the target table where the query search has to run.
     * @param structureTable the name of the table
     */
    public void setStructureTable(String structureTable) {
        this.structureTable = structureTable;
        tableInitialized = false;
        tableNameInitialized = false;
        chemTermColumnsInitialized = false;
    }

    /**
     * Gets the type of the search
     * @return the type of the search
     */
    public int getSearchType() {
        return publicSearchOptions.getSearchType();
    }

    /**
     * Sets the search type.
     * @param searchType type of the search
     */
    public void setSearchType(int searchType) {
        publicSearchOptions.setSearchType(searchType);
    }

    /**
     * Sets a search option. Options 8, 2 and 10 are ignored here.
     * @see #setWaitingForResult
     * @see #setRunMode(int)
     */
    public void setOption(int option, int value) {
        // The Markush options are set internally from the table type in initSearchers, so caller
        // values for them are ignored.
        if (option != OPTION_MARKUSH_ENABLED &&
            option != OPTION_MARKUSH_HIT &&
            option != OPTION_MARKUSH_AROM) {
            publicSearchOptions.setOption(option, value);
        }
    }

    /**
     * @see #setOption(int option, int value)
     */
    public int getOption(int option) {
        return publicSearchOptions.getOption(option);
    }

    /**
     * Returns with the exception occured during search. This method can be used
     * to get the exception if the search runs in separate thread.
     * @return the object of the exception occured during the search,
     * <code>null</code> if no exception occurred
     */
    @Override
    public Throwable getException() {
        return exception;
    }

    /**
     * Returns with <code>null</code> if no cache error occcured
     * during the search, else
     * a string representation.
     * @return cacheError string, <code>null</code> if no error
     * occured during caching
     */
    public String getCacheError() {
        return cacheError;
    }

       
    /**
     * Returns with a Hashtable which contains all the tables
     * which are actually in the cache.
     * @return the hash table containing all the cached tables
     */
    public Hashtable getCachedTables() {
        return cachePool.getCachedTables();
    }

    /**
     * Gets the maximum value of search time
     * @return time limit of the search (in ms), 0 stands for unlimited
     */
    public long getMaxTime() {
        return publicSearchOptions.getMaxTime();
    }

    /**
     * Sets the maximum search time
     * @param maxTime maximum time of search (in ms), 0 means no limit
     */
    public void setMaxTime(long maxTime) {
        this.publicSearchOptions.setMaxTime(maxTime);
    }

    /**
     * Gets the maximum result count
     * @return the requested maximum number of the hits; 0 means no limit
     */
    public int getMaxResultCount() {
        return publicSearchOptions.getMaxResultCount();
    }
    
    /**
     * Sets the maximum result count
     * @param maxResultCount maximum number of the query result
     */
    public void setMaxResultCount(int maxResultCount) {
        publicSearchOptions.setMaxResultCount(maxResultCount);
    }

    /**
     * Returns with the SQL query which restricts the targets (filter). 
     * @return the SQL query defining the filter set
     */
    public String getFilterQuery() {
        return publicSearchOptions.getFilterQuery();
    }

    /**
     * Sets the SQL query which selects only that
     * fields which have to remain in the target set.
     * If <code>filterQuery</code> is <code>null</code> then filter is removed.
     * @param filterQuery the SQL query defining the filter set
     */
    public void setFilterQuery(String filterQuery) {
        publicSearchOptions.setFilterQuery(filterQuery);
    }


    /**
     * Set a list of records which will be taken into account during the search.
     * The given array is used directly (and sorted before the search); a copy
     * in the original order is kept for ordering the results.
     * @param ids int [] array of ids
     */
    public void setFilterIDList(int [] ids) {
        filterIDList = ids;
        // The copy keeps the caller's order for ORDERING_BY_FILTER_ID_LIST, because init sorts
        // filterIDList in place.
        origFilterIdList = filterIDList.clone();
        filterIDListSorted = false;
    }

    /**
     * Set the list of the records which will be ignored when the search
     * is performed.
     * @param ids int [] array of ids
     */
    public void setFilterIDNotList(int [] ids) {
        // init sorts this array in place before its first use.
        filterIDNotList = ids;
        filterIDNotListSorted = false;
    }

    /**
     * Gets the dissimilarity threshold.
     * @return the dissimilarity threshold
     */
    public float getDissimilarityThreshold() {
        return publicSearchOptions.getDissimilarityThreshold();
    }
    

    /**
     * Sets the dissimilarity threshold
     * @param dissimilarityThreshold dissimilarity threshold
     * @see #getDissimilarityThreshold()
     */
    public void setDissimilarityThreshold(float dissimilarityThreshold) {
        if (publicSearchOptions.getDissimilarityThreshold() != dissimilarityThreshold) {
            publicSearchOptions.setDissimilarityThreshold(dissimilarityThreshold);
        }
    }

    /**
     * Set the dissimilarity metric to be used for reaction fingerprints search.
     *
     * @param dissimilarityMetric
     */
    public void setDissimilarityMetric(String dissimilarityMetric) {
        publicSearchOptions.setDissimilarityMetric(dissimilarityMetric);
    }

    /**
     * Description of the dissimilarity metrics available for a table.
     */
    public static class DissimilarityMetrics {
        public String name = null;
        public String[] metricNames = null;
        public int defaultMetricIndex = 0;
        public float[] defaultDissimilarityMetricThresholds;
    }

    /**
     * Get dissimilarity metrics for a particular table
     *
     * @param ch  Connection handler to the database with the table
     * @param tableName The name of the table
     *
     * @return the metrics, <code>null</code> for other table types
     * @throws SQLException
     */
    public static DissimilarityMetrics getDissimilarityMetrics(ConnectionHandler ch,
                                                               String tableName)
                                                               throws SQLException {
        tableName = TableInfo.getTableNameWithSchema(ch.getConnection(), tableName);
        DatabaseProperties dbProp = new DatabaseProperties(ch);
        int tableType = dbProp.getTableType(tableName);
        DissimilarityMetrics result = new DissimilarityMetrics();
        // Only reaction tables offer several metrics; molecule tables report a single default
        // metric with threshold 0.1.
        if (tableType == TABLE_TYPE_REACTIONS) {
            ReactionFingerprint rfp = new ReactionFingerprint();
            result.metricNames = rfp.getDissimilarityMetrics();
            result.defaultMetricIndex  = rfp.getDefaultMetricIndex();
            result.defaultDissimilarityMetricThresholds = rfp.getDefaultDissimilarityMetricThresholds();
            result.name = rfp.getName();
        } else if (tableType == TABLE_TYPE_MOLECULES ||
            tableType == TABLE_TYPE_ANY_STRUCTURES) {
            result.metricNames = new String[] { "Default" };
            result.name = "Chemical Hashed Fingerprint";
            result.defaultDissimilarityMetricThresholds = new float[] { 0.1f };
            result.defaultMetricIndex = 0;
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Sets the descriptor name when molecular descriptor
     * search applied
     *
     * @param descriptorName the name of the descritpors
     */
    public void setDescriptorName(String descriptorName) {
        publicSearchOptions.setDescriptorName(descriptorName);
    }

    /**
     * Sets the descriptor configuration when molecular descriptor
     * search applied
     *
     * @param descriptorConfig the descriptor configuration
     */
    public void setDescriptorConfig(String descriptorConfig) {
        this.descriptorConfig = descriptorConfig;
        publicSearchOptions.setDescriptorConfig(descriptorConfig);
    }
    

    /**
     * Returns with the caching flag
     * @return caching flag
     */
    public boolean isStructureCaching() {
        return structureCaching;
    }

    /**
     * Returns with the flag which specifies whether information
     * about the search is given to the standard error stream.
     * @return true, if the information will be given to stderr
     */
    public boolean isInfoToStdError() {
        return infoToStdError;
    }

    /**
     * If <code>true</code> the search information
     * (total time, filter query time, etc) will
     * be print into the standard error stream.
     * @param infoToStdError true, if the search has to print the information
     */
    public void setInfoToStdError(boolean infoToStdError) {
        this.infoToStdError = infoToStdError;
    }
    
    /**
     * Gets the SQL connection
     * @return connection for the search
     */
    public ConnectionHandler getConnectionHandler() {
        return connectionHandler;
    }

    /**
     * Sets the connection used for the communication with the database.
     * @param connectionHandler the connection between the searcher and the database
     */
    public void setConnectionHandler(ConnectionHandler connectionHandler) {
        this.connectionHandler = connectionHandler;
        con = connectionHandler.getConnection();
        connectionInitialized = false;
    }

    /**
     * Returns the SQL database connection
     * @return database connection for the search
     */
    public Connection getConnection() {
        return connectionHandler.getConnection();
    }

    /**
     * Gets the value of the <CODE>waitingForResult</CODE> option
     * @return the waiting for result flag
     * @see #setWaitingForResult(boolean)
     */
    public boolean isWaitingForResult() {
        if (runMode == RUN_MODE_ASYNCH_PROGRESSIVE) {
            throw new IllegalStateException("setRunMode has been previously called with RUN_MODE_ASYNCH_PROGRESSIVE." +
                                            " Mixing deprecated methods with their replacement is not allowed.");
        }
        return runMode == RUN_MODE_SYNCH_COMPLETE;
    }

    /**
     * If this flag is <code>true</code> then the search results returned
     * after the search has really finished.
     *
     * <p>In runMode synch complete {@link #setRunning(boolean)} or {@link #run()}
     * blocks until the search is complete.</p>
     *
     * <p>In runMode asynch complete {@link #setRunning(boolean)},
     * {@link #run()} or {@link #run_NE()} return immediately and the
     * results can be queried after the search is complete. To check whether
     * the search has finished call {@link #isRunning()}.</p>
     * 
     * <p>In runMode asynch progressive the hits are available even during search;
     * read them with {@link #getAvailableNewHits(int)},
     * {@link #hasMoreHits()} and {@link #getNextHit()}.</p>
     */
    public void setWaitingForResult(boolean waitingForResult) {
        if (waitingForResult) {
            runMode = RUN_MODE_SYNCH_COMPLETE;
        } else {
            runMode = RUN_MODE_ASYNCH_COMPLETE;
        }
    }

    /**
     * Gets the run mode.
     * @see #setRunMode(int)
     */
    public int getRunMode() {
        return runMode;
    }

    /**
     * Sets the run mode.
     * @see #setWaitingForResult(boolean)
     */
    public void setRunMode(int runMode) {
        if (this.runMode != runMode) {
            this.runMode = runMode;
        }
    }

    

    /**
     * If <code>true</code> then the results of the search contain all the
     * non-hits also.
     * @param value true, if the non-hit structures will be listed in the result
     */
    public void setReturnsNonHits(boolean value) {
        publicSearchOptions.setReturnsNonHits(value);
    }
    

    /**
     * Sets the search options. A copy of the options will be made to
     * the internal search options.
     * Apply at your own risk as not all of them make sense here!
     * @param options searcher options to be used
     */
    public void setSearchOptions(JChemSearchOptions options) {
        publicSearchOptions = new JChemSearchOptions();
        options.clonecopy(publicSearchOptions);        
    }

    /**
     * Gets the search options, apply at your own risk as not all of the options take effect in <code>JChemSearch</code>!
     * @return the actually used search options
     */
    public JChemSearchOptions getSearchOptions() {
        return publicSearchOptions;
    }

    /**
     * Gets the type of the absolute stereo
     * @return the type absolute stereo
     */
    public int getAbsoluteStereo() {
        return publicSearchOptions.getAbsoluteStereo();
    }

    /**
     * Sets the absolute stereo option
     * @param absoluteStereo absolute stereo option
     */
    public void setAbsoluteStereo(int absoluteStereo) {
        publicSearchOptions.setAbsoluteStereo(absoluteStereo);
    }

    /**
     * Returns with the order value
     * @return the order
     */
    public int getOrder() {
        return order;
    }

    /**
     * Sets the order of the hits in the result set. 
     * <ul>
     * <li>NO_ORDERING: No ordering</li>
     * <li>ORDERING_BY_ID: The result list will be sorted according to
     *     structure IDs in ascending order</li>
     * <li>ORDERING_BY_ID_OR_SIMILARITY: 
     *     If the search is a similarity search,
     * the result is ordered by dissimilarity,
     * otherwise it is ordered by ID
     * in ascending order</li>
     * <li>ORDERING_BY_FILTER_ID_LIST: the hits are ordered according to
     *     the list given in {@link #setFilterIDList}</li>
     * </ul>
     * @param order the type of the ordering
     */
    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * Gets the name of the result table.
     * @return result table name
     */
    public String getResultTable() {
        return resultTable;
    }

    /**
     * Sets the result table name. If given then the result will be written in
     * a table with the given name.
     * <BR>Valid only if the {@link #getResultTableMode() resultTableMode} is not
     * {@link #NO_RESULT_TABLE NO_RESULT_TABLE}.
     * @param resultTable result table name
     */
    public void setResultTable(String resultTable) {
        this.resultTable = resultTable;
    }

    /**
     * Gets the type of the result table mode..
     * @return result table mode type
     */
    public int getResultTableMode() {
        return resultTableMode;
    }

    /**
     * Specifies the way of the treatment of the result table
     * during the search.<br>
     * If the mode is <br>
     * <UL>
     * <li>{@link #NO_RESULT_TABLE NO_RESULT_TABLE}: the result will not be
     * written to a table
     * <li>{@link #CREATE_OR_REPLACE_RESULT_TABLE
     * CREATE_OR_REPLACE_RESULT_TABLE}: result will be saved to a table but if
     * there is a table with the given {@link #getResultTable result table name}
     * then it will be dropped. The table has a cd_id column and, for
     * similarity search, a similarity column and an index on
     * (similarity, cd_id).
     * <li>{@link #APPEND_TO_RESULT_TABLE APPEND_TO_RESULT_TABLE}: result will
     * be appended to the table, which is created if it does not exist.
     * </UL>
     * @param resultTableMode mode of the result table
     */
    public void setResultTableMode(int resultTableMode) {
        this.resultTableMode = resultTableMode;
    }

    /**
     * Sets whether the exact stereo information takes part in
     * the matching process.
     * @param exactStereoMatching if <code>true</code> then the exact stereo
     * chemistry takes part in the matching process
     */
    public void setExactStereoMatching(boolean exactStereoMatching) {
        publicSearchOptions.setExactStereoMatching(exactStereoMatching);
    }

    /**
     * Returns with <code>true</code> if the exact stereo
     * chemistry takes part in the matching process.
     * @return true
     * @see #setExactStereoMatching(boolean)
     */
    public boolean isExactStereoMatching() {
        return publicSearchOptions.isExactStereoMatching();
    }

    /**
     * Sets the <CODE>exactQueryAtomMatching</CODE> flag.
     * @param exactQueryAtomMatching the flag value
     */
    public void setExactQueryAtomMatching(boolean exactQueryAtomMatching) {
        publicSearchOptions.setExactQueryAtomMatching(exactQueryAtomMatching);
    }


    /**
     * If <code>true</code> searching only for molecules with flag <code>stereo</code>.
     * @param stereoSearch if true searching only for molecules with flag <code>stereo=1</code>.
     */
    public void setStereoSearch(boolean stereoSearch) {
        publicSearchOptions.setStereoSearch(stereoSearch);
    }

    /**
     * If <code>true</code> searching only for molecules with flag <code>stereo</code>.
     * @return true if searching only for molecules with flag <code>stereo=1</code>.
     */
    public boolean isStereoSearch() {
        return publicSearchOptions.isStereoSearch();
    }



    /**
     * Returns the <CODE>exactQueryAtomMatching</CODE> flag.
     * @return the flag value
     * @see #setExactQueryAtomMatching(boolean)
     */
    public boolean isExactQueryAtomMatching() {
        return publicSearchOptions.isExactQueryAtomMatching();
    }

    
    /**
     * Sets the mode of matching the implicit hydrogen count to
     * the hydrogen count defined in the query.
     * @param HCountMatching hydrogen matching mode
     */
    public void setHCountMatching(int HCountMatching) {
        publicSearchOptions.setHCountMatching(HCountMatching);
    }

    /**
     * Gets the mode of matching the implicit hydrogen count to
     * the hydrogen count defined in the query
     * @return the mode of the matching of hydrogens in the target and the query
     */
    public int getHCountMatching() {
        return publicSearchOptions.getHCountMatching();
    }


    /**
     * Sets the type of the double bond stereo matching
     * @param mode type of the stereo matching
     */
    public void setDoubleBondStereoMatchingMode(int mode) {
        publicSearchOptions.setDoubleBondStereoMatchingMode(mode);
    }

    /**
     * Gets the type of the double bond stereo matching
     * @return type of the stereo matching
     * @see #setDoubleBondStereoMatchingMode(int)
     */
    public int getDoubleBondStereoMatchingMode() {
        return publicSearchOptions.getDoubleBondStereoMatchingMode();
    }


    /**
     * Sets the ChemicalTerms filter.
     *
     * @param filterExpression filter expression
     */
    public void setFilter(String filterExpression) {
        publicSearchOptions.setChemTermsFilter(filterExpression);
    }


    /**
     * Gets the actual ChemicalTerms filter string.
     *
     * @return the filter expression
     */
    public String getFilter() {
        return publicSearchOptions.getChemTermsFilter();
    }


    /**
     * Sets the ChemicalTerms config file name. The content of the file
     * is read and used as filter configuration.
     *
     * @param fileName
     */
    public void setFilterConfigFileName(String fileName) {
        // Each line is stored with a trailing newline. A read error becomes an unchecked exception
        // carrying only the message.
        String content = "";
        try {
            BufferedReader br = new BufferedReader(new FileReader(fileName));
            String line = null;
            while ((line = br.readLine()) != null) {
                content += line + "\n";
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
        publicSearchOptions.setChemTermsFilterConfig(content);
        filterConfigFile = fileName;
    }


    /**
     * Gets the actual filter configuration file name.
     *
     * @return the file name, null if not set
     */
    public String getFilterConfigFileName() {
        return filterConfigFile;
    }
    

    /**
     * Limit the number of hits.
     *
     * @param relation can be: ==, !=, >, <, >=, <=
     * @param hitLimit number of hits as a criteria
     */
    public void setMatchCountInRelation(String relation, int hitLimit) {
        publicSearchOptions.setMatchCountOptions(relation, hitLimit);
    }


    /**
     * Limit the number of hits between two limits
     * @param hitLimitLow
     * @param isLowerLimitIncluded
     * @param hitLimitHigh
     * @param isHigherLimitIncluded
     */
    public void setMatchCountBetween(int hitLimitLow,
                                     boolean isLowerLimitIncluded,
                                     int hitLimitHigh,
                                     boolean isHigherLimitIncluded) {
        publicSearchOptions.setMatchCountOptions(hitLimitLow, isLowerLimitIncluded, hitLimitHigh, isHigherLimitIncluded);
    }


    /**
     * Sets the tautomer search flag.
     * @param value the flag is true if tautomer search is used
     */
    public void setTautomerSearch(boolean value) {
        publicSearchOptions.setTautomerSearch(value);
    }


    /**
     * Returns the value of the tautomer search flag.
     * @return the tautomer search flag
     */
    public boolean getTautomerSearch() {
        return publicSearchOptions.isTautomerSearch();
    }

    /**
     * Sets the level of the vague bond.
     *
     * @param level
     */
    public void setVagueBondLevel(int level) {
        publicSearchOptions.setVagueBondLevel(level);
    }


    /**
     * Gets the vague bond level.
     *
     * @return the vague bond level
     */
    public int getVagueBondLevel() {
        return publicSearchOptions.getVagueBondLevel();
    }


    /**
     * Set maximum memory usage for caching.
     *
     * @param maxCacheSizeMB
     */
    public void setMaxCacheSize(int maxCacheSizeMB) {
        this.maxCacheSize = maxCacheSizeMB;
    }


    /**
     * Set the threshold for non-cached memory;
     *
     * @param minNonCachedMemoryMB amount of memory (MB) to keep available for
     *                             non-cached memory usage.
     */
    public void setMinNonCachedMemory(int minNonCachedMemoryMB) {
        if (logger.isLoggable(Level.FINER))
            logger.finer("minNonCachedMemory set to " + minNonCachedMemoryMB);
        this.minNonCachedMemory = minNonCachedMemoryMB;
    }

    /**
     * Sets the expiration time of the fingerprint information in the cache. 
     * @param hours expiration time in hours
     */
    public void setCacheExpirationTime(double hours) {
        this.cacheExpirationTime = hours;
    }


    /**
     * Sets the number of threads used during the search. A non-positive
     * value means the number of available processors.
     * @param threads number of threads to be used
     */
    public void setNumberOfProcessingThreads(int threads) {
        if (threads > 0) {
            this.threads = threads;
        } else {
            try {
                this.threads = Runtime.getRuntime().availableProcessors();
            } catch (NoSuchMethodError e) {
                this.threads = DEFAULT_THREADS;
            }
        }
        // Clearing thread makes initThreads rebuild all per-thread arrays with the new count.
        thread = null;
    }


    /**
     * Sets the priority of the threads created in JChemSearch. The
     * priority of the thread which creates and calls this JChemSearch
     * is not modified.
     *
     * @param priority the priority between 1 and 10
     */
    public void setThreadPriority(int priority) {
        if ((priority < 1) || (priority > 10)) {
            throw new IllegalArgumentException("Priority out of range : " + priority);
        }
        threadPriority = priority;
    }

    
    /**
     * Gets one of the result structures of the query.
     * @param index search order 
     * @return cd_id, -1 if there are no results
     */
    public int getResult(int index) {
        // index is not checked against the result count; an index out of range throws.
        return (results == null) ? -1 : results[index];
    }
    
    /**
     * Gets the search results in vector of hits
     * @return result vector
     */
    public int[] getResults() {
        return results;
    }

    /**
     * Removes the possible results of a previous (or currently running) search.
     * The parameters of the search are not affected.
     */
    public void cleanResults() {
        finalResultVector = null;
        resultVector = null;
        results = null;
    }


    /**
     * Gets the dissimilarity value from the search
     * @param index search order 
     * @return dissimilarity value
     */
    public float getDissimilarity(int index) {
        return dissimilarityResults[index];
    }

    /**
     * Gets the dissimilarity array
     * @return dissimilarity array
     */
    public float[] getDissimilarity() {
        return dissimilarityResults;
    }

    
    /**
     * Returns with the message which describes the present state of the search.
     * @return the progress message of the search
     */
    public String getProgressMessage() {
        return message;
    }

    /**
     * Gets the ID of the structure which is currently being
     * tested.
     *
     * @return -1 if nothing was started, otherwise the cd_id of the
     *         last processed structure
     */
    public int getCurrentId() {
        return currentId;
    }

    /**
     * Returns if the search finished because the maximal result 
     * count of the search is reached.
     * @return true, if max result count reached
     */
    public boolean isMaxResultCountReached() {
        return maxResultCountReached;
    }

    /**
     * Get if the search finished because the maximal time 
     * of search is exceeded.
     * @return true, if max time reached
     */
    public boolean isMaxTimeReached() {
        return maxTimeReached;
    }

    /**
     * Returns with the number of hits.
     * @return hit count
     */
    public int getResultCount() {
        return hits;
    }

    /**
     * Sets the timeout value (after a period in which there is no
     * activity in the search, it times out).
     * @param seconds time out in seconds after a stale period,
     * 0 stands for no timeout.
     */
    public void setTimeout(int seconds) {
        timeout = seconds;
    }

    /**
     * Gets the timeout value (after a period in which there is no
     * activity in the search, it times out).
     * @return timeout in seconds after which a stale search
     * is stopped
     */
    public int getTimeout() {
        return timeout;
    }

    /**
     * Returns with <code>true</code> if the search is running at the moment.
     * @return true, if the search is running
     */
    public boolean isRunning() {
        // Every isRunning call refreshes lastCheck, which checkTimeout treats as the caller's sign
        // of life.
        lastCheck = System.currentTimeMillis();
        return !stopped;
    }

    /**
     * Starts or stops the search.
     * @param run true if the process has to run
     */
    public void setRunning(boolean run) throws SQLException, MolFormatException,
        IOException, DatabaseSearchException, PropertyNotSetException {
        // Stopping only sets killed, which the running loops see and act on. Without a
        // searchThread, that is a synchronous or already finished search, nothing is signalled.
        if (!run && isRunning()) {
            exception = null;
            if (searchThread != null) { //else was previously finished
                killed = true;
            }
        } else if (run && !isRunning()) {
            // stopped is cleared here as well as in search(), so isRunning reports true as soon as
            // an asynchronous run is requested.
            stopped = false;
            killed = false;

            exception = null;
            if (connectionHandler == null) {
                throw new DatabaseSearchException("Connection is not set properly");
            }

            if (runMode == RUN_MODE_SYNCH_COMPLETE) {
                search();
            } else {
                if (runMode == RUN_MODE_ASYNCH_PROGRESSIVE) {
                    // The progressive state is reset before the search thread starts, so readers
                    // never see hits or errors of a previous run.
                    progressiveReturnIdx = 0;
                    progressiveReturnArray.clear();
                    nextNotifProgrArraySize = -1;
                    progressiveStopped = false;
                    progressiveError.set(null);
                }
                
                searchThread = new SearchThread();
                // Only SearchThread gets threadPriority; the caller's thread keeps its own.
                searchThread.setPriority(threadPriority);
                searchThread.start();
            }
        }
    }

    /**
     * Starts the search.<br>
     * @throws SQLException                if an IO error occured
     * @throws MolFormatException          if the query structure is not OK
     * @throws IOException                 if an IO error occured
     * @throws DatabaseSearchException     if the search cannot be done
     * @throws PropertyNotSetException     if a needed property of the searcher is not set
     */
    public void run()  throws SQLException, MolFormatException, IOException,
                           DatabaseSearchException, PropertyNotSetException {
        setRunning(true);
    }


    /**
     * The Empty Exception (NE) version of run().
     * Starts the search; exceptions are stored and available by getException().
     */
    public void run_NE() {
        try {
            setRunning(true);
        } catch (Throwable e) {
            exception = e;
        }
    }

    /**
     * Clears all of the cache memory associated with the <code>JChemSearch</code>
     * objects.
     */
    public static void clearCache() {
        cachePool.clear();
    }

    /**
     * Gets the number of screened records, measures the screen performance.
     * @return the number of the screened records
     */
    public int getScreenedCount() {
        return screenedCount;
    }

    /**
     * Gets the time used in screening.
     * @return time spend with screening, in millisecond
     */
    public long getScreeningTime() {
        return screeningTime;
    }


    /**
     * Package-level hooks: each precalculated value is taken by the next search only.
     */
    void setStandardizationDisabled(boolean disabled) {
        standardizationDisabled = disabled;
    }


    void setPreCalculatedHashCode(int hashCode) {
        preCalculatedHashCode = new Integer(hashCode);
    }


    void setPreCalculatedGenericTautomer(Molecule mol) {
        preCalculatedGenericTautomer = mol;
    }


    void setPreCalculatedSmiles(String smiles) {
        preCalculatedSmiles = smiles;
        preCalculatedSmilesSet = true;
    }


    /**
     * Gets the time used for the search.
     * If the search is running then the time between the system time and
     * the start time is returned.
     * If the search is finished then the former measured time is returned.
     * @return time spend with the search, in millisecond
     */
    public long getSearchTime() {
        // While running this is the elapsed time so far, including any caching time; the stored
        // value excludes it.
        if (stopped) {
            return searchTime;
        } else {
            return System.currentTimeMillis() - startTime;
        }
    } //getSearchTime()

    private void initSearchOptions() {
        // The public options are compared with the copy from the previous search before they
        // overwrite it, so only settings that changed reset their initialized flags.
        if (!Misc.isEqual(publicSearchOptions.getFilterQuery(), searchOptions.getFilterQuery())) {
            filterInitialized = false;
        }
        if (!Misc.isEqual(publicSearchOptions.getChemTermsFilter(), searchOptions.getChemTermsFilter())) {
            chemTermFilterInitialized = false;
            chemTermColumnsInitialized = false;
        }
        if (!Misc.isEqual(publicSearchOptions.getChemTermsFilterConfig(), searchOptions.getChemTermsFilterConfig())) {
            chemTermFilterInitialized = false;
        }
        if (publicSearchOptions.getSearchType() != searchOptions.getSearchType()) {
            connectionInitialized = false;
            queryInitialized = false;
            chemTermFilterInitialized = false;
        }
        if (publicSearchOptions.isTautomerSearch() != searchOptions.isTautomerSearch()) {
            queryInitialized = false;
        }

        publicSearchOptions.clonecopy(searchOptions);

    }

    
    /**
     * Runs the search and writes the result table if requested.
     * 
     * @throws SQLException
     * @throws MolFormatException
     * @throws IOException
     * @throws DatabaseSearchException
     * @throws PropertyNotSetException
     */
    private void search() throws SQLException, MolFormatException, IOException,
        DatabaseSearchException, PropertyNotSetException {
            
        // Options are compared and copied before anything else, because the comparison decides
        // which earlier initializations must be redone.
        initSearchOptions();
        int searchType = searchOptions.getSearchType();
        killed = false;
        stopped = false;
        startTime = System.currentTimeMillis();
        screeningTime = 0;
        cachingTime = 0;
        filterQueryTime = 0;
        screenedCount = 0;
        hits = 0;
        results = null;
        dissimilarityResults = null;
        maxResultCountReached = false;
        maxTimeReached = false;

        try {
            
            if (!queryInitialized) {
                readQuery();
            }

            // An empty query matches every target except in FULL and DUPLICATE searches. Without a
            // chemical terms filter every target is then a hit; without a filter query as well,
            // the whole table is returned.
            noScreenReturnAll = emptyQuery 
                                && searchType != FULL
                                && searchType != DUPLICATE;
            everyTargetIsHit = noScreenReturnAll && searchOptions.getChemTermsFilter() == null;
            returnAllStructures = everyTargetIsHit && searchOptions.getFilterQuery() == null;

            search1();
            if (this.resultTableMode != JChemSearch.NO_RESULT_TABLE) {
                generateResultTable();
            }
        }
        finally {
            // stopped is set even on failure, which ends waits in hasMoreHits and makes isRunning
            // false.
            stopped=true;
        }
    }
    
    void generateResultTable() throws SQLException {
        boolean exists = existsResultTable();
        // CREATE_OR_REPLACE drops and recreates an existing table, APPEND keeps it, and a missing
        // table is created in either mode.
        if (exists) {
            if (resultTableMode == CREATE_OR_REPLACE_RESULT_TABLE) {
                dropResultTable();
                createResultTable();
            }
        } else {
            createResultTable();
        }
        boolean similarity = this.searchOptions.getSearchType() == SIMILARITY;
        // For similarity the statement is "INSERT INTO r (cd_id, similarity ) VALUES (?,?)". The
        // value written to the similarity column is the dissimilarity from dissimilarityResults.
        String sql = "INSERT INTO " + resultTable + " (" + "cd_id";
        sql += (similarity ? ", similarity " : "") + ") VALUES (?";
        sql += (similarity ? ",?" : "") + ")";
      
        PreparedStatement pstmt = con.prepareStatement(sql);
        boolean prevAutoCommit = con.getAutoCommit();
        // When auto-commit was on, all rows go in as one transaction, except on PostgreSQL.
        // Auto-commit is restored in finally even when an insert fails.
        if (prevAutoCommit && rdbms != DatabaseOptions.POSTGRESQL) {
            con.setAutoCommit(false);
        }
        try {
            for (int i = 0; i < getResultCount(); i++) {
                pstmt.setInt(1, results[i]);
                if (this.searchOptions.getSearchType() == SIMILARITY) {
                    pstmt.setFloat(2, dissimilarityResults[i]);
                }
                pstmt.executeUpdate();
            }
            if (prevAutoCommit && rdbms != DatabaseOptions.POSTGRESQL) {
                con.commit();
            }
        } finally {
            if (prevAutoCommit && rdbms != DatabaseOptions.POSTGRESQL) {
                con.setAutoCommit(true);
            }
            pstmt.close();
        }
        
    }
    
    private void createResultTable() throws SQLException {
        TypeConverter tc = new TypeConverter(con);
        String sql = "CREATE ";
        // HSQLDB gets a CACHED table.
        if (rdbms == DatabaseOptions.HSQLDB) {
            sql += "CACHED ";
        }
        // 4 and 6 are the java.sql.Types codes for INTEGER and FLOAT, mapped to the database's own
        // type names.
        sql += " TABLE " + resultTable
            + " (" + "cd_id"
            + " " + tc.getLocalTypeByCode(4) + " NOT NULL"
            + " PRIMARY KEY";
        if (searchOptions.getSearchType() == SIMILARITY) {
            sql += ", similarity " + tc.getLocalTypeByCode(6) +
                " NOT NULL";
        }
        sql += ")";
        Statement stmt = con.createStatement();
        try {
            stmt.executeUpdate(sql);
        } finally {
            stmt.close();
        }
        if (searchOptions.getSearchType() == SIMILARITY) {
            // The index takes the table name with suffix _fp and covers (similarity, cd_id).
            sql = "CREATE INDEX " + resultTable + "_fp ON " +
                resultTable + " (similarity, " + "cd_id" + ")";
            stmt = con.createStatement();
            try {
                stmt.executeUpdate(sql);
            } finally {
                stmt.close();
            }
        }
    }
    
    /**
     * Initializes the searcher and performs the search.
     * 
     * @throws SQLException
     * @throws MolFormatException
     * @throws IOException
     * @throws DatabaseSearchException
     * @throws PropertyNotSetException
     */
    private void search1() throws SQLException,
        MolFormatException, IOException, DatabaseSearchException,
        PropertyNotSetException {

        init();
        checkLicense();
        lastCheck = System.currentTimeMillis();
        cacheLoaded = false;
        cacheUpdated = false;

        // Row prefetch is raised to 100 only on Oracle connections. Other drivers fail the cast,
        // and setups without the Oracle driver fail to load the class; both are ignored.
        try {
            ((OracleConnection)con).setDefaultRowPrefetch(100);
        } catch (NoClassDefFoundError e) {
            // not an Oracle environment
        } catch (Exception e) {
            // not an Oracle connection
        }

        int searchType = searchOptions.getSearchType();
        if (infoToStdError || infoLogger.isLoggable(Level.FINE)) {
            infoToErrBuf.append("\n" + new Date() + "\n");

            String searchTypeName = (searchOptions.getSearchType()==SIMILARITY &&
                                     searchOptions.getDescriptorName()!=null)?"MD ":"";
            searchTypeName += SEARCH_MODE_NAMES[searchType];

            infoToErrBuf.append("Search mode: " + searchTypeName + "\n");
            infoToErrBuf.append("Structure table: " + this.structureTable +
                                (filterTable == null || filterTable.length() == 0 ? "" : ("  Filter table: " + filterTable)) + "\n");
            if (querySmarts != null && querySmarts.length() > 0) {
                infoToErrBuf.append("Query: " + querySmarts + "\n");
            }
        }

        positiveScreenCount = 0;
        hits = 0;
        exception = null;
        stopped = false;
        
        
        //empty query in duplicate search: no hits
        if (emptyQuery && searchOptions.getSearchType() == DUPLICATE) {
            // An empty duplicate query has no hits. results is an empty array rather than null,
            // and no caching or screening takes place.
            results = new int[0];
            searchTime = System.currentTimeMillis() - startTime;
            screeningTime = 0;
            printSearchInfo();
            return;
        }

        int maxResultCount = searchOptions.getMaxResultCount();
        //predicted full size of the resultVector
        int predictedSize = (maxResultCount == 0) ? 10000:maxResultCount;
        // A limit of 50 preallocates 50 entries; no limit (0) preallocates 10000.
        finalResultVector = new IntVector(predictedSize);
        // The dissimilarity list exists only for search type 3. Elsewhere it stays null, and later
        // code tests for null to choose the ordering without dissimilarities.
        dissimVector = searchOptions.getSearchType() == 
            3? new FloatVector(predictedSize) : null;
        // In similarity mode every scored ID is also kept with its dissimilarity, for the non-hit
        // list and for getAllIDs.
        if (searchOptions.getSearchType() == SIMILARITY) {
            allDissimID = new IntVector(predictedSize);
            allDissimDissim = new FloatVector(predictedSize);
        }
        IntVector allIDs = null;

        if (emptyQuery) {
            setProgressMessage("Collecting id numbers.");
        } else {
            setProgressMessage("Collecting fingerprints.");
        }

          try {
            loadCacheIfNeeded();
            checkTimeout();

            // The searcher registers with the cache here and is removed in the finally block
            // below, whatever happens in between.
            if (sCache != null) {
                sCache.addSearcher(this);
            }

            // Descriptor similarity skips screening and atom-by-atom search; screenMD fills
            // finalResultVector and dissimVector directly.
            if (searchOptions.getSearchType()==SIMILARITY &&
                searchOptions.getDescriptorName()!=null) {
                 initQuery();
                 //dispatch molecular descriptor search here
                 screenMD();
                 hits = finalResultVector.size();
            }
            else {

                // The set of candidates for non-hits is the filter query IDs when a filter query
                // is set, otherwise all table IDs, then narrowed by the ID lists.
                if (searchOptions.isReturnsNonHits()) {
                    if (searchOptions.getFilterQuery() != null && searchOptions.getFilterQuery().length() > 0) {
                        allIDs = filter;
                    } else {
                        allIDs = getAllIDs();
                    }
                    if (filterIDList != null || filterIDNotList != null) {
                        allIDs = filterScreened(allIDs, filterIDList, filterIDNotList);
                    }
                }

                // A plain search moves its hits to finalResultVector; an enumerated search
                // accumulates the hits of all its variants there itself.
                if (!enumeratedSearch) {
                    searchCore();
                    finalResultVector = resultVector;
                } else {
                    enumeratedSearch();
                }
            }

            checkTimeout();

            //collect the NON-HITS into 'finalResultVector'/'dissimVector'
            boolean idOrdered = false;
            if (searchOptions.isReturnsNonHits()) {
                // Sorted so each candidate can be looked up by binary search. The non-hit list
                // then follows the order of allIDs and is marked as already ordered.
                finalResultVector.sort();
                idOrdered = true;
                IntVector tempResultVector = new IntVector();
                
                // In similarity mode the candidates are all scored IDs, with each dissimilarity
                // taken from the same index of the parallel list.
                if (searchType == SIMILARITY) {
                    allIDs = allDissimID;
                    dissimVector = new FloatVector();
                }
                for (int x = 0; x < allIDs.size(); x++) {
                    int id = allIDs.elementAt(x);
                    if (finalResultVector.indexOfWithBinarySearch(id) != -1) {
                        continue;
                    }
                    tempResultVector.addElement(id);
                    if (searchType == SIMILARITY) {
                        float dissim = allDissimDissim.elementAt(x);
                        dissimVector.addElement(dissim);
                    }
                    // When non-hits are requested, the result limit applies to the non-hits.
                    if (maxResultCount != 0 && tempResultVector.size() >= maxResultCount) {
                        maxResultCountReached = true;
                        break;
                    }
                }
                finalResultVector = tempResultVector;
                hits = finalResultVector.size();
            }

            checkTimeout();

            //eliminate extra records in the result when limited
            if (maxResultCount != 0 && hits >=  maxResultCount) {
                    maxResultCountReached = true;
            }
            // Truncates both lists to the limit, keeping IDs and dissimilarities paired.
            if (maxResultCountReached) {
                finalResultVector.setSize(maxResultCount);
                if (searchType == SIMILARITY) {
                    dissimVector.setSize(maxResultCount);
                }
                hits = finalResultVector.size();
            }

            //order results
            
            if (order != NO_ORDERING && order != ORDERING_BY_FILTER_ID_LIST && !orderByFilter) {
                // Sorts the first hits dissimilarities in ascending order and moves the IDs along
                // with them, so the pairs stay together.
                if (order == ORDERING_BY_ID_OR_SIMILARITY && searchType == SIMILARITY) {
                    FloatIntQuickSort fqs = new FloatIntQuickSort(1, dissimVector.elementData, finalResultVector.elementData);
                    fqs.qsort(0, hits - 1);
                } else if (!idOrdered) {
                    finalResultVector.sort();
                }
            }

            // A filter query containing ORDER keeps its own order; with dissimilarities, each
            // value moves with its ID.
            if (orderByFilter) {
                if (dissimVector == null) {
                    finalResultVector = filterScreened(finalResultVector, filter);
                } else {
                    sortResultsToFilterWithDissim();
                }
            } else if (order == ORDERING_BY_FILTER_ID_LIST) {
                // The hit order follows origFilterIdList, the caller's order, because init sorted
                // filterIDList in place.
                finalResultVector = sortResultsWithFilterCdIds(finalResultVector, origFilterIdList);
                hits = finalResultVector.size();
            }


            results = finalResultVector.toArray();
            dissimilarityResults = dissimVector == null? null:dissimVector.elementData;
            // Cache loading time is excluded from the reported search time.
            searchTime = System.currentTimeMillis() - startTime - cachingTime;
            if (searchType == SIMILARITY) {
                screeningTime = searchTime;
            }
            if (infoToStdError || infoLogger.isLoggable(Level.FINE)) {
                printSearchInfo();
            }
        } finally {
            if (sCache != null) {
                sCache.removeSearcher(this);
            }
            sCache = null;
            // A filter table marked for deletion is dropped after every search, successful or not.
            if (deleteFilterTableWhenReady &&
                filterTable != null && filterTable.length() > 0) {
                con.createStatement().executeUpdate("DROP TABLE " + filterTable);
            }
            setProgressMessage("Searching finished.");
        }
    }

    private void searchCore() throws SQLException, DatabaseSearchException, IOException {
        
        initQuery();
        getScreened();
        resultVector = new IntVector();
        
        // The test below reads as (four conditions) || chemical terms filter. Atom-by-atom search
        // is skipped for an all-returning empty query, a structural key substructure query,
        // NO_ABAS, and similarity computed from the cache; a chemical terms filter always forces
        // the per-record pass.
        int searchType = searchOptions.getSearchType();
        //the screening result is final unless atom-by-atom search or chemical terms filtering is needed
        if (!noScreenReturnAll && (!queryIsStructuralKey || searchType != SUBSTRUCTURE) && searchType != NO_ABAS
            && !isSimilarityCheckingFromCache || searchOptions.getChemTermsFilter() != null) {
            if (searchType == SIMILARITY) {
                setProgressMessage("Similarity search.");
            } else {
                setProgressMessage("Atom-by-atom search.");
            }
            IntVector noSmiles = new IntVector(1000);
            // Cached SMILES are searched by the thread pool; original targets and uncached tables
            // are read record by record from the database.
            if (sCache != null && !searchUsingOriginalTarget) {
                searchInCache(noSmiles);
            } else {
                searchInDB(screenedVector, noSmiles, searchUsingOriginalTarget);
            }
            // Records without SMILES get a second pass on cd_structure. Similarity from the cache
            // is switched off first, so the batch SQL selects the structure columns.
            if (noSmiles.size() > 0) {
                isSimilarityCheckingFromCache = false;
                searchInDB(noSmiles, null, true);
            }
        } else {
            // an enumerated query screens once per variant, without the earlier variants' hits
            hits += screenedVector.size();
            // The screened IDs stand as the hits.
            resultVector = screenedVector;
        }
    }

    private void printSearchInfo() {
        infoToErrBuf.append("Screened: " + screenedCount + "\n");
        infoToErrBuf.append("Hits: " + hits + "\n");
        if ((cachingTime != 0 && cacheLoaded) || cacheUpdated) {
            if (sCache != null) {
                // A load together with an update is reported as a reload.
                if (cacheUpdated && cacheLoaded) {
                    infoToErrBuf.append("Cache reload: ");
                } else if (cacheUpdated) {
                    infoToErrBuf.append("Cache update: ");
                } else {
                    infoToErrBuf.append("Cache loading: ");
                }
                infoToErrBuf.append(cachingTime + " ms\n");
                infoToErrBuf.append("Cache size (this table / total): " + toMB(sCache.getEstimatedMemorySize()) +
                                    " / " + toMB(cachePool.getTotalCacheSize()) + " MBytes\n");
            }
        }
        if (filterQueryTime != 0) {
            infoToErrBuf.append("Filter query SQL executed in: " + filterQueryTime + " ms\n");
        }
        infoToErrBuf.append("Total time: " + searchTime + " ms  Screening: " + screeningTime + " ms\n");
        infoToErrBuf.append("Processing threads: " + threads + "\n");
        if (eventCounter != null) {
            int searchNum = eventCounter.getNumberOfSearchesForCurrentPeriod();
            // peakSearchNum is static, so the peak covers all searchers in the JVM.
            if (searchNum > peakSearchNum) {
                peakSearchNum = searchNum;
            }
            String maxString = (eventCounter.getMaxEventCount() == Integer.MAX_VALUE) ? "Unlimited" : eventCounter.getMaxEventCount() + "";
            infoToErrBuf.append("Current / peak / maximum searches per minute: " +
            searchNum + " / " + peakSearchNum + " / " + maxString + "\n");
        }
        if (infoToErrBuf.length() > 0) {
            if (infoLogger.isLoggable(Level.FINE))
                infoLogger.fine(infoToErrBuf.toString());
            writeToStdErr(infoToErrBuf);
            // The buffer is emptied after writing, so the next search starts a fresh report.
            infoToErrBuf.setLength(0);
        }
    }


    private void loadCacheIfNeeded()  throws DatabaseSearchException, SQLException {
        int searchType =  searchOptions.getSearchType();
        // No cache is used for duplicate searches, nor for descriptor similarity without a
        // chemical terms filter; those read the database directly.
        if ( structureCaching && searchType != DUPLICATE
             && !(searchType == SIMILARITY
                  && (searchOptions.getDescriptorName() != null
                      && searchOptions.getChemTermsFilter() == null))) {
            long cacheStart = System.currentTimeMillis();
            cachePool.setMemSize(maxCacheSize, minNonCachedMemory);
            cachePool.setExpirationTime(cacheExpirationTime);
            // Lookup, stale check and insert happen under the pool lock, so concurrent searchers
            // on one table share one cache object.
            synchronized (cachePool) {
                StructureCache cache  = cachePool.getCache(structureTable);
                // A cache whose timestamp no longer matches the table is dropped and rebuilt.
                if (cache != null && !TableInfo.checkTimeStamp(cache.timeStamp, timeStamp)) {
                    cachePool.cacheHash.remove(structureTable);
                    cache = null;
                }
                if (cache == null) {
                    cache = new StructureCache(connectionHandler,
                        structureTable, 0 /*fpCount*/, 1000, cartridgeMode, cachePool, timeStamp);
                    cachePool.put(structureTable, cache);
                }
                this.sCache = cache;
            }

            try {
                setProgressMessage("Loading cache");
                int status = sCache.loadIfNeeded(connectionHandler);
                // The status is a bit set: loaded and updated can both be set, and the
                // unsuccessful bit is tested on its own.
                if ((status & StructureCache.STATUS_LOADED) > 0) {
                    cacheLoaded = true;
                }
                if ((status & StructureCache.STATUS_UPDATED) > 0) {
                    cacheUpdated = true;
                }
                if ((status & StructureCache.STATUS_UNSUCCESFUL) > 0) {
                    if ((status & StructureCache.STATUS_OUT_OF_MEMORY) > 0) {
                        cacheError = "Table \"" + this.structureTable + "\" " +
                            "could not fit into structure cache (out of memory).\n" +
                            "Please visit http://www.vendor.example/FAQ.html#outofmemory and" +
                            "\nhttp://www.vendor.example/FAQ.html#cacheSize\n";
                    } else {
                        cacheError = "Unknown error during loading table \"" +
                            this.structureTable + "\" into strutcure cache.";
                    }
                    String msg = "ERROR: " + cacheError;
                    throw new DatabaseSearchException(msg);
                }
                setProgressMessage("");
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                String msg = "\nERROR: JChem has run out of memory when trying to cache chemical hashed fingerprint information.\n" +
                             "Please visit http://www.vendor.example/FAQ.html#outofmemory and\n" +
                             "http://www.vendor.example/FAQ.html#cacheSize\n";
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.severe(e.getMessage() + ":\n" + LogUtil.stackTrace(e));
                    logger.severe(msg);
                }
                //will abort the search and print msg
                throw new DatabaseSearchException(msg);
            }
            // Caching time is measured only when a cache is used; otherwise it stays 0 from
            // search().
            cachingTime = System.currentTimeMillis() - cacheStart;
        }
    }


    private double toMB(long size) {
        // Rounds to two decimals: 1572864 bytes give 1.5 and 1000000 bytes give 0.95.
        return ((Math.round(size/1024.0/1024.0 * 100)) / 100.0);
    }

    
    void setProgressMessage(String message) {
        this.message = message;
    }

    void dropResultTable() throws SQLException {
        String sql = "DROP  TABLE " + resultTable;
        Statement stmt = con.createStatement();
        try {
            stmt.executeUpdate(sql);
        } finally {
            stmt.close();
        }
    }

    /**
     * Make a dummy SQL select statement on <code>resultTable</code> to see
     * if the search result table exists. 
     * 
     * @return <code>true</code> if result table already exist in the database
     */
    boolean existsResultTable() throws SQLException {
        boolean success = true;
        Statement stmt = con.createStatement();
        try {
            // WHERE 1=2 returns no rows; the query only has to run. Any exception, including one
            // from a null table name, counts as no table.
            ResultSet rs = stmt.executeQuery("SELECT " + "cd_id" +
                " FROM " + resultTable + " WHERE 1=2");
            rs.close();
        } catch (Exception e) { //SQLException or NullPointerException
            success = false;
        } finally {
            stmt.close();
        }
        return success;
    }

    private void initEnumeratedSearch() {
        boolean exactQueryAtomMatching = searchOptions.isExactQueryAtomMatching();
        boolean exactBondMatching = searchOptions.isExactBondMatching();
        // Tautomer search is passed to the enumeration only outside tautomer duplicate search,
        // which uses generic tautomers instead.
        this.enumeratedFeatures = SearchUtil.getEnumerationOption(exactQueryAtomMatching,
                                                                exactBondMatching,
                                                                searchOptions.isTautomerSearch() && !tautomerDuplicateSearch,
                                                                searchOptions.getVagueBondLevel(),
                                                                searchOptions.isOptimizeQueries());
        // Enumeration needs a non-empty query and structure caching, and rules out similarity,
        // tautomer duplicate search and exact atom or bond matching. Query optimization or an
        // enumerable query then selects it.
        this.enumeratedSearch = !emptyQuery
                                && this.structureCaching
                                && searchOptions.getSearchType() != SIMILARITY
                                && !this.tautomerDuplicateSearch
                                && !exactQueryAtomMatching
                                && !exactBondMatching
                                && (searchOptions.isOptimizeQueries() || EnumeratorFactory.
                                    isEnumerable(queryMol, enumeratedFeatures));
    }

    private void initTable() throws PropertyNotSetException, 
        SQLException, DatabaseSearchException {

        // Runs before the initialized check, so a changed table timestamp can force
        // reinitialization.
        checkIfTableSettingsAreStillValid();
        if (tableInitialized) {
            return;
        }

        if (structureTable == null) {
            throw new PropertyNotSetException("Structure table name is missing.");
        }
        if (structureTable.length() == 0) {
            throw new PropertyNotSetException("Structure table name is empty string");
        }
        // The name is resolved with its schema first; fingerprint, type and cache lookups all use
        // the qualified name.
        structureTable = TableInfo.getTableNameWithSchema(con, structureTable);
        numberOfBits = FingerprintHandler.getNumberOfBits(connectionHandler,
                                                          structureTable, cartridgeMode);
        // A result of MIN_VALUE from getNumberOfBits means the table has no fingerprint settings.
        if (numberOfBits == Integer.MIN_VALUE) {
            throw new DatabaseSearchException("No fingerprint information for " +
                                              structureTable + "\n" + 
                                              " Run \"jcman -t\" or check the JChemProperties table " +
                                              "for structure tables");
        }

        int searchType = searchOptions.getSearchType();

        tableType = dbProp.getTableType(structureTable);
        // An empty superstructure query returns every target only on query structure tables.
        noScreenReturnAll &= ((searchType != SUPERSTRUCTURE) ||
                              (tableType == TABLE_TYPE_QUERY_STRUCTURES)); 
        tautomerDuplicateSearchTable = dbProp.isTautomerDuplicateFilteringEnabled(structureTable);
        tautomerDuplicateSearch = searchType == DUPLICATE &&
            this.tautomerDuplicateSearchTable;
        // The flag is only ever ORed here, so once true it stays true for this instance.
        searchUsingOriginalTarget |= tautomerDuplicateSearch;
        markushTable = tableType == TABLE_TYPE_MARKUSH_LIBRARIES;

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("structureTable=" + structureTable +
                        ", cartridgeMode=" + cartridgeMode + 
                        "tableType=" + tableType +
                        ", noScreenReturnAll=" + noScreenReturnAll +
                        ", tautomerDuplicateSearchTable=" + tautomerDuplicateSearchTable +
                        ", searchUsingOriginalTarget=" + searchUsingOriginalTarget +
                        ", markushTable=" + markushTable);
        }

        try {
            // One standardizer per thread; standardizer[0] also serves the query.
            standardizer = TableInfo.getStandardizers(connectionHandler,
                structureTable, cartridgeMode, threads);
        } catch (StandardizerException e) {
            e.printStackTrace();
            throw new DatabaseSearchException("Invalid standardizer configuration");
        }
        
        //int-s
        cfpCount = FingerprintHandler.translateBitCountToIntCount(numberOfBits);
        structuralFPCount = FingerprintHandler.getNumberOfStructuralFPColumns(connectionHandler, structureTable, cartridgeMode);
        // fpCount counts ints: the hashed fingerprint ints plus one per structural key column.
        fpCount = cfpCount+structuralFPCount;
        numberOfOnes = FingerprintHandler.getNumberOfOnes(connectionHandler, structureTable, cartridgeMode);
        numberOfEdges = FingerprintHandler.getNumberOfEdges(connectionHandler, structureTable, cartridgeMode);
        reactionTable = dbProp.getTableType(structureTable) == TABLE_TYPE_REACTIONS;
        // Reaction tables pass a quarter of the int count: cfpCount 16 gives 4.
        int fpInts = reactionTable? cfpCount/4 : cfpCount;
        String keys = FingerprintHandler.getStructuralKeys(connectionHandler, structureTable, cartridgeMode);
        try {
            standardizer[0].setActiveGroup("query");
            standardizer[0].setInactiveTasks("removeexplicith");
            cofp = new CombinedFingerprint(structuralFPCount, keys, standardizer[0], fpInts, numberOfEdges, numberOfOnes);
        } catch (IOException e) {
            e.printStackTrace();
            cofp = null;
        } catch (StandardizerException e) {
            throw new DatabaseSearchException(e);
        }

        if (reactionTable) {
            reactionFingerprint = new ReactionFingerprint();
            RFParameters params = new RFParameters();
            params.setBitCount(numberOfOnes);
            params.setBondCount(numberOfEdges);
            params.setLength(numberOfBits);
            reactionFingerprint.setParameters(params);
        }
        
        int regen = RegenerationChecker.isRegenerationNeeded(structureTable, 
            new DatabaseProperties(connectionHandler, cartridgeMode));

        // 1 means data older than this code reads and 2 means newer; both stop the search.
        if (regen == 1) {
            throw new DatabaseSearchException("The structure table contains obsolete data." +
                                              " Please regenerate the table.");
        }  else if (regen == 2) {
            throw new DatabaseSearchException("The structure table contains newer data version that this " +
                                              "program version can handle. Please use a later version.");
        }


        absStereoMode = false;

        int absoluteStereo = searchOptions.getAbsoluteStereo();
        // absoluteStereo 2 forces absolute stereo on, 1 turns it off, and any other value takes
        // the table's setting.
        if (absoluteStereo == 2){
            absStereoMode = true;
        } else if (absoluteStereo == 1) {
            absStereoMode = false;
        } else {
            absStereoMode = TableInfo.isAbsoluteStereo(connectionHandler,
                structureTable, cartridgeMode);
        }

        // Dirty options make initSearchers push the new stereo and Markush settings to every
        // MolSearch.
        searchOptions.setDirty(true);

        if (logger.isLoggable(Level.FINE)) {
            logger.fine(
                "cfpCount=" + cfpCount +
                ", structuralFPCount=" + structuralFPCount +
                ", fpCount=" + fpCount +
                ", numberOfOnes=" + numberOfOnes +
                ", numberOfEdges=" + numberOfEdges +
                ", reactionTable=" + reactionTable +
                ", keys=" + keys +
                ", absStereoMode=" + absStereoMode);
        }

        // The cache reference from an earlier table is dropped; loadCacheIfNeeded picks the right
        // one.
        sCache = null;
        tableInitialized = true;
    } //initTable()

    private void initConnection() throws SQLException {
        if (connectionInitialized) {
            return;
        }
        dbProp = new DatabaseProperties(connectionHandler, cartridgeMode);
        // Duplicate searches screen by hash, so the bitwise AND capabilities are not read for them
        // and keep their previous values.
        if (searchOptions.getSearchType() != DUPLICATE) {
            DatabaseOptions dbOptions = new DatabaseOptions(connectionHandler);
            existsBitwiseAND = dbOptions.existsBitwiseAND;
            existsBitwiseANDOperator = dbOptions.existsBitwiseANDOperator;
            nameOfBitwiseANDFunction = dbOptions.nameOfBitwiseANDFunction;
        }
        rdbms = DatabaseOptions.getDBMSType(con);
        connectionInitialized = true;
    }

    private void initFilter() throws SQLException {
        if (filterInitialized) {
            return;
        }
        String filterQuery = searchOptions.getFilterQuery();
        if (filterQuery == null || filterQuery.length() == 0) {
            this.whereClause = null;
            filter = null;
            orderByFilter = false;
            filterInitialized = true;
            return;
        }

        boolean subselect = DatabaseOptions.isSubselectSupported(con);
        // Any occurrence of ORDER in the query text, in any case, switches to ordered filtering
        // and disables the subselect, since an IN subselect would lose the order.
        orderByFilter = filterQuery.toUpperCase().indexOf("ORDER") != -1;
        if (orderByFilter) {
            
            subselect = false;
        }

        // IDs are fetched into memory when subselects are unsupported, when the cache is used (it
        // filters in Java), or when non-hits need the full ID list. Otherwise the query goes into
        // the screening SQL as "table.cd_id in (query)".
        if (!subselect || structureCaching || searchOptions.isReturnsNonHits()) {
            this.whereClause = null;
            fillFilter();
        } else {
            filter = null;
            this.whereClause = structureTable + "." + "cd_id" +
                               " in (" + filterQuery + ")";
        }
        filterInitialized = true;
    } //initFilter()

    /**
     * Fills up the <code>filter</code> with the IDs returned by the
     * filter query. Performed from initFilter().
     *
     * @throws                  SQLException
     */
    private void fillFilter() throws SQLException {
        long filterStart = System.currentTimeMillis();
        this.filter = new IntVector();
        Statement stmt = con.createStatement();
        // Only the first column is read, as an int ID; duplicates and order are kept as returned.
        DatabaseOptions.setFetchSize(stmt, 2000, rdbms);
        ResultSet rs = stmt.executeQuery(searchOptions.getFilterQuery());

        while (rs.next()) {
            filter.addElement(rs.getInt(1));
        }
        rs.close();
        stmt.close();
        filterQueryTime = System.currentTimeMillis() - filterStart;
        // A query faster than a millisecond is stored as 1 ms, because printSearchInfo reports
        // filterQueryTime only when it is non-zero.
        if (filterQueryTime == 0) {
            filterQueryTime += 1;
        }
        
    }

    /**
     * Returns the molecules representing the hits with the
     * array of id's in the <code>idList</code> from the structure table.
     * 
     * @param idList array of cd_id's
     * @param options options for coloring hits or null if coloring is not wanted
     * @param dataFieldNames name of the data fields that has to be added to the
     *                       result molecule as data header block
     * @param dataFieldValues values of the data fields, filled by this method
     * @return              hit molecules
     * @throws SQLException
     * @throws IOException
     */
    public Molecule[] getHitsAsMolecules(int[] idList, HitColoringAndAlignmentOptions options,
                                         ArrayList dataFieldNames, ArrayList dataFieldValues)
                                         throws SQLException, IOException, SearchException, 
                                                SupergraphException, PropertyNotSetException,
                                                DatabaseSearchException {
        int searchType = searchOptions.getSearchType();
        boolean descriptorSimilarity = searchType == SIMILARITY &&
                                       searchOptions.getDescriptorName()!=null;

        if (descriptorSimilarity) {
            return getDescriptorHits(idList, options, dataFieldNames, dataFieldValues);
        }

        // Hits are returned uncolored without options, with non-hits, or for an empty query, which
        // has nothing to highlight.
        if (options == null || searchOptions.isReturnsNonHits() || emptyQuery) {
            return fetchHitsAsMolecules(idList, dataFieldNames, dataFieldValues, null, false);
        } else {
            int count = idList.length;
            boolean [] isMarkush = new boolean[count];
            // Markush records are fetched as supergraphs so the coloring can search them;
            // isMarkush tells getHits which sources are Markush.
            byte[][] sources = fetchSources(idList, dataFieldNames, dataFieldValues, isMarkush, true);
            Molecule [] result = new Molecule[count];
            MolSearchOptions msOptions = new MolSearchOptions();
            searchOptions.clonecopy(msOptions);
            if (markushTable) {
                msOptions.setMarkushEnabled(true);
            }
            HitDisplayTool colorUtil = new HitDisplayTool(options, msOptions,
                standardizer[0], originalQuery);

            for (int x = 0; x < count; x++) {
                if (sources[x] != null) {
                    Molecule dbMol = new MolHandler(sources[x]).getMolecule();
                    Molecule [] hits = colorUtil.getHits(dbMol, isMarkush[x]?sources[x]:null , -1);
                    // When the query cannot be found in the hit again, the plain molecule is
                    // returned with a warning.
                    if (hits.length == 0) {
                        System.err.println("WARNING: Could not find substructure to highlight or align hit.");
                        result[x] = dbMol;
                    } else {
                        result[x] = hits[0];
                    }
                }
            }
            return result;
        }
    }


    private Molecule [] getDescriptorHits(int[] hitIndexes, HitColoringAndAlignmentOptions options,
                                       ArrayList dataFieldNames, ArrayList dataFieldValues)
                                                    throws SQLException, MolFormatException {

        Molecule[] molecules = fetchHitsAsMolecules(hitIndexes, dataFieldNames, dataFieldValues, null, false);

        if (options == null || !options.coloring) {
            return molecules;
        }

        // options!=null && options.coloring==true

        MDTableHandler mdth = new MDTableHandler(connectionHandler, structureTable);

        MolecularDescriptor descriptor =  mdth.createMD(searchOptions.getDescriptorName());
        MolecularDescriptor queryDesc = mdth.createMD(searchOptions.getDescriptorName());
        if (descriptorConfig!=null) {
            queryDesc.setScreeningConfiguration(descriptorConfig);
        }

        Color[] atomSetColors = descriptor.getAtomSetColors();
        int[] setIndexes;
        for (int i=0; i<molecules.length; i++) {
            Molecule mol = molecules[i];
            MDocument doc = new MDocument(mol);
            if (atomSetColors!=null) {
                // Colors are read for atom sets 0 to 63, so a non-null getAtomSetColors result
                // must have at least 64 entries.
                for (int x=0; x< 64; x++) {
                    Color color = atomSetColors[x];
                    if (color!=null) {
                        doc.setAtomSetRGB(x, color.getRGB());
                    }
                }
            }
            setIndexes = descriptor.getAtomSetIndexes(mol);
            if (setIndexes!=null) {
                // setIndexes is indexed by atom and assigns each atom to its descriptor atom set.
                for (int x=0; x<setIndexes.length; x++) {
                    int index = setIndexes[x];
                    MolAtom atom = mol.getAtom(x);
                    atom.setSetSeq(index);
                }
            }
        }
        return molecules;
    }


    /**
     * Fetches the molecules corresonding to an array of cd_id's from the
     * structure table
     *
     * @param idList the ids to fetch
     * @param dataFieldNames the data field names, may be null
     * @param dataFieldValues values for the data field names, filled by this method, may be null
     * @return the molecules, null where no record was found
     * @throws SQLException
     * @throws MolFormatException
     */
    private Molecule[] fetchHitsAsMolecules(int [] idList,
                                            ArrayList dataFieldNames,
                                            ArrayList dataFieldValues,
                                            boolean [] isMarkush,
                                            boolean getSupergraph)
                                       throws SQLException, MolFormatException {
        byte [][] sources = fetchSources(idList, dataFieldNames, dataFieldValues,
                                isMarkush, getSupergraph);        
        int count = sources.length;
        Molecule[] mols = new Molecule[count];
        for (int x = 0; x < count; x++) {
            byte [] source = sources[x];
            if (source != null) {
                mols[x] = new MolHandler(source).getMolecule();
            }
        }
        return mols;
    }


    /**
     * Fetches the sources of corresonding to an array of cd_id's from the
     * structure table.
     *
     * @param idList the ids to fetch
     * @param dataFieldNames  the data field names, may be null
     * @param dataFieldValues values for the data field names, filled by this method, may be null
     * @param isMarkush if not null, filled with the information whether the given
     *                  result molecule is a Markush
     * @param getSupergraph if the molecule is Markush then this argument defines whether
     *                      the returned byte array is the supergraph
     * @return the sources, null where no record was found
     * @throws SQLException if a database error occured
     */
    private byte[][] fetchSources(int [] idList,
                                  ArrayList dataFieldNames,
                                  ArrayList dataFieldValues,
                                  boolean [] isMarkush,
                                  boolean getSupergraph)
                                       throws SQLException {
        
        int dataFieldCount = (dataFieldNames == null ? 0 : dataFieldNames.size());
        StringBuffer sql = new StringBuffer("SELECT ");
        if (cartridgeMode) {
            sql.append(cartridgeIndexedTable + "." + cartridgeIndexedColumn);
        } else {
            sql.append(structureTable + ".cd_structure");
        }
        if (markushTable) {
            sql.append("," + structureTable +".cd_flags, " +
                       structureTable +".cd_markush"); 
        }
        if (!cartridgeMode) {
            for (int x = 0; x < dataFieldCount; x++) {
                sql.append(",");
                sql.append((String)dataFieldNames.get(x));
            }
        }
        sql.append(" from ");
        sql.append(structureTable);
        if (cartridgeMode) {
            sql.append(",");
            sql.append(cartridgeIndexedTable);
        }
        sql.append(" WHERE " + structureTable + ".cd_id = ?");
        if (cartridgeMode) {
            sql.append(" AND " + cartridgeIndexedTable + ".ROWID = " +
                       structureTable + ".RID");
        }
        PreparedStatement pstmt = this.con.prepareStatement(sql.toString());
        
        byte[] source = null;
        
        int count = idList.length;
        byte[][] result = new byte[count][];
        try {

        for (int x = 0; x < count; x++) {
            int id = idList[x];            
            source = null;
            pstmt.setInt(1, id);
            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) {
                // Column 1 is the structure. For Markush tables 2 is cd_flags and 3 is cd_markush,
                // so data fields start at column 4, otherwise at 2.
                source = DatabaseTools.readBytes(rs, 1);
                if (markushTable) {
                    String flags = rs.getString(2);
                    // An 'm' in cd_flags marks a Markush record; with getSupergraph its cd_markush
                    // bytes replace the structure.
                    if (flags != null &&
                        flags.indexOf('m') != -1) {
                        if (isMarkush != null) {
                            isMarkush[x] = true;
                        }
                        if (getSupergraph) {
                            source = DatabaseTools.readBytes(rs, 3);
                        }
                    }
                }
                int offset = markushTable ? 4:2;
                Object [] results = new Object[dataFieldCount];

                for (int y = 0; y < dataFieldCount; y++) {
                    results[y] = rs.getObject(offset + y);
                }
                // One array is added per record found. If some IDs have no record, dataFieldValues
                // is shorter than idList and no longer aligned with it by index.
                if (dataFieldValues != null)  {
                    dataFieldValues.add(results);
                }
            } 
            result[x] = source;
            rs.close();
        }
        } finally {
            pstmt.close();
        }
        return result;
    } //fetchSources()

    public void setRegCode(long code) {
        regCode = code;
    }

    private void readQuery() throws MolFormatException {

        int searchType = searchOptions.getSearchType();
        // queryMode 0 chooses automatically: query mode off for duplicate, similarity,
        // superstructure and tautomer searches, on otherwise. 1 forces it off and 2 forces it on.
        if (queryMode == 0) {
            if (searchType == DUPLICATE ||
                searchType == SIMILARITY ||
                searchType == SUPERSTRUCTURE ||
                searchOptions.isTautomerSearch()) {
                queryModeBoolean = false;
            } else {
                queryModeBoolean = true;
            }
        } else if (queryMode == 1) {
            queryModeBoolean = false;
        } else if (queryMode == 2) {
            queryModeBoolean = true;
        }


        if (queryMolecule != null) {
            // A query molecule is cloned, so standardization never changes the caller's object.
            queryMol = (Molecule)queryMolecule.clone();
        } else if (queryStructure != null) {
            MolHandler mh = new MolHandler();
            mh.setQueryMode(queryModeBoolean);
            mh.setMolecule(queryStructure);
            queryMol = mh.getMolecule();
        } else {
            queryMol = new Molecule();
        }
        // A null query string leads to an empty molecule here, which matches everything in most
        // search types.
        emptyQuery = (queryMol.getNodeCount() == 0);

        // The unstandardized query is kept for hit coloring in getHitsAsMolecules.
        originalQuery = (Molecule)queryMol.clone();
        if (infoToStdError || infoLogger.isLoggable(Level.FINE)) {
            try {
                if (!emptyQuery) {
                    querySmarts = queryMol.toFormat("smarts");
                } else {
                    querySmarts = "<Empty query>";
                }
            } catch (Exception e) {
                querySmarts = "<Cannot display query in SMARTS format>";
            }
        } else {
            querySmarts = null;
        }
    }

    /**
     * Standardizes the query, sets it to the searchers and calculates its
     * fingerprint and, if needed, hash code and SMILES.
     * @throws DatabaseSearchException if the global standardizer is invalid
     */
    private void initQuery() throws DatabaseSearchException {
        if (queryInitialized) {
            return;
        }
        isMarkushQuery = emptyQuery ? false :
            Supergraph.isMarkushMolecule(queryMol);

        // Tautomer duplicate search replaces the query with its generic tautomer before hashing
        // and matching.
        if (tautomerDuplicateSearch) {
            queryMol = getGenericTautomerOfQuery();
        }

        hashCodeScreeningForFull = false;
        int searchType = searchOptions.getSearchType();
        // Hash screening for FULL needs a table that is neither Markush nor tautomer duplicate
        // filtered, and a query that hashCodeApplicable accepts.
        hashCodeScreeningForFull = tableType != TABLE_TYPE_MARKUSH_LIBRARIES
                                   && !this.tautomerDuplicateSearchTable
                                   && searchType == FULL
                                   && hashCodeApplicable(queryMol);

        // Enumerated searches standardize each variant in enumeratedSearch; descriptor searches
        // use the query as it is.
        if (!this.emptyQuery
            && !this.standardizationDisabled 
            && !this.enumeratedSearch 
            && searchOptions.getDescriptorName() == null) {
            // Markush duplicate queries are only aromatized.
            if (isMarkushQuery && searchType == DUPLICATE) {
                MarkushAromata ma = new MarkushAromata();
                ma.aromatize(queryMol);
            } else {
                // On query structure tables the query is standardized like a target, except in
                // duplicate search.
                if (this.tableType == TABLE_TYPE_QUERY_STRUCTURES
                    && searchOptions.getSearchType() != DUPLICATE) {
                    standardizer[0].setActiveGroup("target");
                } else {
                    standardizer[0].setActiveGroup("query");
                    try {
                        standardizer[0].setInactiveTasks("removeexplicith");
                    } catch (StandardizerException e) {
                        throw new DatabaseSearchException(e);
                    }
                }
                this.standardizer[0].setAtomIndexQuery(true);
                try {
                    standardizer[0].standardize(queryMol);
                } catch (SearchException e) {
                    e.printStackTrace();
                    //should never happen
                    throw new RuntimeException(e);
                }
                this.queryStandOrder = standardizer[0].getNewToOld();
            }
        }
        
        // Every other thread gets its own copy of the query; only thread 0 holds queryMol itself.
        if (searchType != NO_ABAS && !noScreenReturnAll) {
            this.molSearch[0].setQuery(queryMol);
            for (int x = 1; x < threads; x++) {
                molSearch[x].setQuery((Molecule)queryMol.clone());
            }
        }

        // sets fingerprintInInts, fingerprint (depending on 
        // structural key applicability and search options)
        if (!tautomerDuplicateSearch) {
            getFingerprint(queryMol);
        }

        if (searchType == DUPLICATE || hashCodeScreeningForFull) {
            // The fingerprint-based hash is used only for plain molecule tables. Markush, reaction
            // and tautomer duplicate searches hash the molecule alone; in the Markush duplicate
            // and tautomer cases getFingerprint computed nothing.
            if (!tautomerDuplicateSearch && this.tableType != TABLE_TYPE_MARKUSH_LIBRARIES && this.tableType != TABLE_TYPE_REACTIONS) {
                hash = getHashCode(queryMol, fingerprintInInts);
            } else {
                hash = hc.getHashCode(queryMol);
            }
        }
        // This SMILES is compared with cd_smiles to accept identical duplicates without
        // atom-by-atom search.
        if (searchType == DUPLICATE) {
            smiles = getSmiles(queryMol);
        }
        queryInitialized = true;
    }
    

    private Molecule getGenericTautomerOfQuery() throws DatabaseSearchException {
        // A precalculated tautomer is used once and then cleared, so the next search computes its
        // own.
        if (preCalculatedGenericTautomer != null) {
            Molecule tatutomer = preCalculatedGenericTautomer;
            preCalculatedGenericTautomer = null;
            return tatutomer;
        }
        return calcGenericTautomer(queryMol);
    }

    
    private Molecule calcGenericTautomer(Molecule mol) throws DatabaseSearchException {
        Molecule genericTautomer = null;

        // The plugin is created once per searcher and reused for the query and for every target.
        if (tautomerizationPlugin == null) {
            tautomerizationPlugin = new TautomerizationPlugin();
            tautomerizationPlugin.setLicenseEnvironment(
                    "LicenseEnvironmentForFreeIsomersInternalUsage");
            tautomerizationPlugin.setTakeGenericTautomer(true);
        }
        try {
            tautomerizationPlugin.setMolecule(mol);
            tautomerizationPlugin.run();
            genericTautomer = tautomerizationPlugin.getStructure(0);
        } catch (PluginException e) {
            e.printStackTrace();
            throw new DatabaseSearchException(e);
        }
        return genericTautomer;
    }
    
        

    /**
     * Initializes the threads for atom-by-atom search.
     */
    private void initThreads() {
        // Per-thread objects are built once and rebuilt only after setNumberOfProcessingThreads
        // clears thread.
        if (thread == null) {
            thread = new ABASThread[threads];
            cxsmis = new CxsmilesImport[threads];
            dbMols = new Molecule[threads];

            for (int x = 0; x < threads; x++) {
                cxsmis[x] = new CxsmilesImport();
                cxsmis[x].setOptions("c");
                dbMols[x] = new RgMolecule();
            }
            molSearch = new MolSearch[threads];

            boolean implicitLicenseForMolSearch = licenseEnvironment.equals("InstantJChemLicenseEnvironment");
            for (int x = 0; x < threads; x++) {
                molSearch[x] = new MolSearch();
                if (implicitLicenseForMolSearch)
                    molSearch[x].setLicenseEnvironment("StructureSearchForInternalMolSearchLicenseEnvironment");
            }
            // New MolSearch objects have no options yet, so initSearchers must push them.
            searchOptions.setDirty(true);
        }
    }
    
    /**
     * Initializes the MolSearch objects.
     */
    private void initSearchers() {
        if (searchOptions.isDirty()) {
            MolSearchOptions mso = new MolSearchOptions();
            searchOptions.clonecopy(mso);
            
            // Vague bonds and tautomers go into the query enumeration in initEnumeratedSearch, so
            // the per-thread searchers run with both off.
            mso.setVagueBondLevel(VAGUE_BOND_OFF);
            mso.setTautomerSearch(false);
            mso.setHitIncludesRNodes(true);

            mso.setQueryAbsoluteStereo(absStereoMode);
            mso.setTargetAbsoluteStereo(absStereoMode);
            mso.setMarkushEnabled(markushTable);

            if (tautomerDuplicateSearch) {
                mso.addUserComparator(new DataSgroupComparator(2,
                    "BEC"));
            }

            for (int x = 0; x < molSearch.length; x++) {
                molSearch[x].setSearchOptions(mso);
            }
            searchOptions.setDirty(false);
        }
    }

    private void initTableName() throws SQLException {
        if (!tableNameInitialized) {
            structureTable = TableInfo.getTableNameWithSchema(con, structureTable);
            tableNameInitialized = true;
        }
    }

    /**
     * Checks the validity timestamp of the table and marks the table
     * settings for reinitialization if the same table has changed since
     * the previous check.
     */
    private void checkIfTableSettingsAreStillValid() throws SQLException {
        // The timestamp is read when the table was initialized before, or for caching, where
        // loadCacheIfNeeded compares it with the cache's.
        if (tableInitialized || structureCaching) {
            timeStamp = TableInfo.getTableValidityTimestamp(dbProp, structureTable, cartridgeMode);
            if (tableSettingsInvalid()) {
                tableInitialized = false;

            }
        }
        // prevTableName is recorded after the check, so switching to another table never counts as
        // a change.
        prevTableName = structureTable;
    }

    /**
     * Initializes all the necessary fields which
     * contains information from the database or query.
     * @throws         SQLException
     * @throws         DatabaseSearchException
     * @throws         MolFormatException
     * @throws         IOException
     * @throws         PropertyNotSetException
     */
    void init()           throws SQLException,
                                 DatabaseSearchException,
                                 MolFormatException, IOException,
                             PropertyNotSetException {

        // Order matters. Threads come first because later steps configure molSearch; the
        // connection comes before the table for dbProp; the table comes before enumeration,
        // searchers and filter, which read its type and flags.
        initThreads();
        initConnection();
        initTableName();
        initTable();
        initEnumeratedSearch();

        initSearchers();

        checkAllowedOptions();

        initFilter();

        initChemTermColumns();

        initImplHMatching();

        // The ID lists are sorted in place once, because filterScreened uses binary search on
        // them.
        if (filterIDList != null && !filterIDListSorted) {
            Arrays.sort(filterIDList);
            filterIDListSorted = true;
        }
        if (filterIDNotList != null && !filterIDNotListSorted) {
            Arrays.sort(filterIDNotList);
            filterIDNotListSorted = true;
        }
        initChemTermFilter();

        
        int [] v = new int[1];
        // A single step covering half the fingerprint ints: fpCount 16 gives 8, and fpCount 1
        // gives 1.
        v[0] = (fpCount/2 > 0)? fpCount/2 : 1;
        this.columnCountsAtScreenening = v;
    }


    private void initImplHMatching() {
        int mode = searchOptions.getImplicitHMatching();
        // Mode 0 is automatic: 2 for duplicate search on query structure tables, 1 otherwise.
        if (mode == 0) {
            if (tableType == TABLE_TYPE_QUERY_STRUCTURES && searchOptions.getSearchType() == DUPLICATE) {
                mode = 2;
            } else {
                mode = 1;
            }
        }

        // The options object of thread 0 is set on every searcher, so all threads share it.
        MolSearchOptions mso = molSearch[0].getSearchOptions();
        mso.setImplicitHMatching(mode);
        for (int x = 0; x < molSearch.length; x++) {
            molSearch[x].setSearchOptions(mso);
        }
    }

    private void initChemTermColumns() throws SQLException {

        if (chemTermColumnsInitialized) return;

        chemTermFilterInitialized = false;
        modifiedfFilterExpression = null;
        chemicalTermsSubstitution = false;
        String filterExpression = searchOptions.getChemTermsFilter();
        if (filterExpression == null) {
            return;
        }

        // When a filter configuration is set, no columns are substituted.
        if (searchOptions.getChemTermsFilterConfig() != null) {
            //can check nothing;
            return;
        }

        String [] ctColNames = dbProp.getChemTermColumns(this.structureTable);
        
        int colCount = ctColNames.length;
        if (colCount==0) {
            return;
        }
        String [] expressions = new String[colCount];

        for (int i=0; i<colCount; i++) {
            expressions[i] = dbProp.getChemTermForColumn(this.structureTable, ctColNames[i]);
        }
        SubstitutionUtil su = new SubstitutionUtil();
        su.setExpression(filterExpression);
        su.setSubExpressions(expressions);
        su.evaluate();
        // Parts of the expression that match stored chemical terms columns are replaced by
        // properties named with this prefix and the column's position; null means nothing matched.
        modifiedfFilterExpression = su.getModifiedExpression(SUBSTITUTED_CT_FIELD_PROPERY_PREFIX);
        if (modifiedfFilterExpression == null) {
            return;
        }
        chemicalTermsSubstitution = true;


        //only the used CT columns are retained
        int [] usedColumns = su.getUsedColumns();

        // Only the used columns are read, in the order of usedColumns, which fixes the property
        // suffixes.
        int count = usedColumns.length;
        substitutedCTColumns = new String[count];
        for (int x=0; x<count; x++) {
            substitutedCTColumns[x] = ctColNames[usedColumns[x]];
        }

        // Gives for example "SELECT col_a,col_b FROM t WHERE cd_id=?".
        StringBuffer sql = new StringBuffer();

        sql.append("SELECT ");
        for (int x=0; x < count; x++) {
            if (x > 0) {
                sql.append(",");
            }
            sql.append(substitutedCTColumns[x]);
        }
        sql.append(" FROM ");
        sql.append(structureTable);
        sql.append(" WHERE ");
        sql.append("cd_id");
        sql.append("=?");
        this.chemTermReaderSQL = sql.toString();
        chemTermColumnsInitialized = true;
    }


    private void initChemTermFilter() throws DatabaseSearchException {
        // Switching between an empty and a non-empty query changes where the filter runs, so it
        // must be set up again.
        if (prevEmptyQuery != null && prevEmptyQuery.booleanValue() != emptyQuery) {
            chemTermFilterInitialized = false;
        }
        prevEmptyQuery = new Boolean(emptyQuery);
        if (chemTermFilterInitialized) {
            return;
        }
        try {
            // Empty queries and similarity searches evaluate the filter with per-thread
            // evaluators; other searches hand it to each MolSearch.
            if (emptyQuery || searchOptions.getSearchType() == SIMILARITY) {
                initChemTermFilterForEvaluators();
            } else {
                setChemTermFilterForMolSearches();
            }
        } catch (ParseException e) {
            e.printStackTrace();
            
            throw new DatabaseSearchException(e.getMessage());
        } catch (SearchException e) {
            e.printStackTrace();
            
            throw new DatabaseSearchException(e.getMessage());
        }
        chemTermFilterInitialized = true;
    }

    private void setChemTermFilterForMolSearches() throws SearchException {
        for (int x = 0; x < threads; x++) {
            String filter = modifiedfFilterExpression == null ? searchOptions.getChemTermsFilter() : 
                                                    modifiedfFilterExpression;
            molSearch[x].setFilter(filter);
            File config = null;
            if (filterConfigFile != null && filterConfigFile.length() > 0) {
                config = new File(filterConfigFile);
            }
            standardizer[x].setActiveGroup("query");
            standardizer[x].setInactiveTasks("removeexplicith");
            molSearch[x].setFilterConfig(config);
            molSearch[x].setStandardizer(standardizer[x], false, false);
        }
    }


    private void initChemTermFilterForEvaluators() throws ParseException {
        String filterExpression = searchOptions.getChemTermsFilter();
        if (filterExpression != null) {
            String filter = modifiedfFilterExpression == null ? 
                                                    filterExpression : 
                                                    modifiedfFilterExpression;
            // Evaluators and contexts are created once; the expression is compiled again at every
            // setup.
            if (evaluator == null) {
                evaluator = new Evaluator[threads];
                context = new MolContext[threads];
                jep = new ChemJEP[threads];
                for (int x = 0; x < threads; x++) {
                    evaluator[x] = new Evaluator(searchOptions.getChemTermsFilterConfig(), standardizer[x]);
                    context[x] = new MolContext();
                }
            }
            for (int x = 0; x < threads; x++) {
                jep[x] = evaluator[x].compile(filter, MolContext.class);
            }
        }
    }


    private boolean tableSettingsInvalid() {
        boolean result = false;
        // Timestamps are compared only for the same table name; the first check or a new table is
        // never invalid. prevTimeStamp is updated on every call.
        if (prevTableName != null && prevTableName.equals(structureTable)) {
            result = !TableInfo.checkTimeStamp(prevTimeStamp, timeStamp);
        } else {
            result = false;
        }
        prevTimeStamp = timeStamp;
        return result;
    }

    /**
     * Returns all IDs of the structure table; in similarity mode the IDs
     * collected during the similarity check.
     * @return the vector of the IDs.
     * @exception SQLException if an IO error occured
     */
    private IntVector getAllIDs() throws SQLException {
        // In similarity mode this is the list of scored IDs filled during the search.
        if (searchOptions.getSearchType() == SIMILARITY) {
            return allDissimID;
        }
        if (sCache != null) {
            return sCache.getAllIDs();
        } else {
            IntVector vector = new IntVector();
            String sql = "SELECT " + "cd_id" + " FROM " + structureTable;
            Statement stmt = con.createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            while (rs.next()) {
                vector.addElement(rs.getInt(1));
            }
            rs.close();
            stmt.close();
            return vector;
        }
    }

    
    /**
     * Calculates the fingerprint of the query structure and stores it in
     * <code>fingerprintInInts</code>, <code>fingerprintNoRings</code> and
     * <code>fingerprint</code>. Nothing is calculated if a precalculated
     * hash code is set.
     * @param mol the query molecule
     */
    final void getFingerprint(Molecule mol) {
        queryIsStructuralKey = false;

        // Duplicate searches on Markush tables screen by hash only.
        if (searchOptions.getSearchType() == DUPLICATE
            && this.tableType == TABLE_TYPE_MARKUSH_LIBRARIES) {
            return;
        }
        
        // A precalculated hash code makes the fingerprint unnecessary; initQuery consumes the
        // hash.
        if (preCalculatedHashCode != null) {
            return;
        }

        // Without caching, an enumerable query is screened with the merged fingerprint of its
        // variants.
        if (!structureCaching && !enumeratedSearch 
            && EnumeratorFactory.isEnumerable(mol, 1)) {
            getEnumeratedFingerprint(mol);
            return;
        }
        
        // Structural key detection is off for enumerated and Markush queries.
        boolean checkForStructuralKey = !this.enumeratedSearch && !this.isMarkushQuery;
        int [][] fingerprints = cofp.getCombinedFingerprints(mol, queryStructure, this.queryModeBoolean,
                                                           checkForStructuralKey, true, this.tableType != TABLE_TYPE_MARKUSH_LIBRARIES);
        queryIsStructuralKey = cofp.queryIsKey();
        fingerprintInInts = fingerprints[1];
        fingerprintNoRings = fingerprints[0];
        fingerprint = FingerprintHandler.getFingerprintInBytes(fingerprintInInts);

        if (reactionTable && searchOptions.getSearchType() == SIMILARITY) {
            try {
                reactionFingerprint.generate(queryMol);
            } catch (MDGeneratorException e) {
                e.printStackTrace();
            }
        }
    } //getFingerprint()
    
    final void getEnumeratedFingerprint(Molecule mol) {
        // For non-superstructure searches the fingerprint starts as all ones and is ANDed over the
        // variants, keeping only bits every variant sets. Superstructure starts at zero and ORs
        // them. Variants 1100 and 1010 give 1000 and 1110.
        int [] enumFp = new int[this.fpCount];
        if (searchOptions.getSearchType() != SUPERSTRUCTURE) {
            Arrays.fill(enumFp, -1);
        }
        
        MolEnumerator enumerator = EnumeratorFactory.createMarkushEnumerator(mol);
        enumerator.setLicenseEnvironment("FreeMarkushEnumerationForInternalUseLicenseEnvironment");
        while (enumerator.hasMoreElements()) {
            Molecule eMol = (Molecule)enumerator.nextElement();
            int [] singleFP = cofp.getCombinedFingerprint(new MolHandler(eMol), 
                                null, 
                                false,
                                false);
            
            for (int y = 0; y < this.fpCount; y++) {
                if (searchOptions.getSearchType() != SUPERSTRUCTURE) {
                    enumFp[y] &= singleFP[y];
                } else {
                    enumFp[y] |= singleFP[y];
                }
            }
        }
        fingerprintInInts = enumFp;
        fingerprint = FingerprintHandler.getFingerprintInBytes(fingerprintInInts);
    }

    final int getHashCode(Molecule mol, int [] fp) {
        // Used once, then cleared.
        if (preCalculatedHashCode != null) {
            int hc = preCalculatedHashCode.intValue();
            preCalculatedHashCode = null;
            return hc;
        }
        return hc.getHashCode(mol, fp);
    }
    
    final String getSmiles(Molecule mol) {
        // Used once even if null. Markush queries have no SMILES, so the identical-SMILES shortcut
        // never applies to them.
        if (preCalculatedSmilesSet) {
            preCalculatedSmilesSet = false;
            return preCalculatedSmiles;
        }
        if (isMarkushQuery) {
            return null;
        }
        return UpdateHandler.getSmiles(mol);
    }


    
    /**
     * Collects the IDs of the structures which pass the screening into
     * <code>screenedVector</code>.
     * @throws                         SQLException
     * @throws                         DatabaseSearchException
     */
    void getScreened() throws SQLException, DatabaseSearchException {

        long screeningStartTime = System.currentTimeMillis();

        int searchType = searchOptions.getSearchType();
        // Similarity and NO_SCREEN searches do not screen. DUPLICATE and hash-screened FULL
        // searches compare cd_hash; every other type screens by fingerprint bitwise AND.
        isScreening = !(searchType == NO_SCREEN ||
            searchType == SIMILARITY);

        isHashScreening = (isScreening &&
            (searchType == DUPLICATE ||
             hashCodeScreeningForFull));
        isBitwiseScreening = isScreening &&
            searchType != DUPLICATE &&
            !hashCodeScreeningForFull;
        // Bitwise screening runs in Java when the database has no bitwise AND, or when a structure
        // cache exists.
        isBitwiseScreeningLocally = isBitwiseScreening && (!existsBitwiseAND || sCache != null);
        isBitwiseScreeningLocallyUsingCache = (isBitwiseScreening || hashCodeScreeningForFull) && sCache != null;
        // Similarity is computed from the cache only when the cache holds exactly fpCount
        // fingerprint columns.
        isSimilarityCheckingFromCache =
            (searchType == SIMILARITY &&
                    sCache != null &&
                    fpCount == sCache.getColumnCount());

        // An empty query that returns all targets takes every cached ID; slots whose ID is -1 are
        // skipped.
        if (sCache != null && noScreenReturnAll && filter == null) {
            int num = sCache.getMoleculeCount();
            screenedVector = new IntVector();
            for (int x = 0; x < num; x++) {
                int id = sCache.getId(x);
                if (id != -1) {
                    screenedVector.addElement(id);
                }
            }
        } else if (noScreenReturnAll && filter != null) {
            // With an ID filter and an all-returning empty query, the filter itself is the
            // screening result.
            screenedVector = new IntVector(filter.size());
            screenedVector.addAll(filter);
        } else {
            boolean matchCountIncludesZero = false;
            if (searchOptions.getMatchCountOptions() != null) {
                matchCountIncludesZero = searchOptions.getMatchCountOptions().isMatchCountIncludesZero();
            }

            // nonHits is allocated only when a zero match count is accepted; the screening paths
            // fill it with the IDs that fail the screen.
            nonHits = matchCountIncludesZero? new IntVector() : null;

            int maxResultCount = searchOptions.getMaxResultCount();
            // A limit of 50 gives initial room for 100 IDs. Similarity and unlimited searches
            // start at 10000.
            int predictedSize = searchType==SIMILARITY ?
                                10000:
                                (maxResultCount == 0? 10000 : 2*maxResultCount);
            screenedVector = new IntVector(predictedSize);

            if (isHashScreening) {
                getScreenedInBatch(1, fpCount, null, -1, -1, screenedVector);
            } else if (isBitwiseScreeningLocallyUsingCache) {
                screenFromCache();
            } else if (isSimilarityCheckingFromCache) {
                checkSimilarityFromCache(screenedVector); 
            } else if (isBitwiseScreeningLocally) {
                //intersect subsets
                int firstColumn = 0;
                // Only the first columnCountsAtScreenening[0] columns are fetched and tested. init
                // sets a single entry, so the loop below does not run; with more entries, each
                // later step would recheck the survivors in IN lists of at most batchSize IDs.
                int columnCount = columnCountsAtScreenening[0];
                getScreenedInBatch(firstColumn, columnCount, null, 0, 0, screenedVector);
                for (int i=1; i<columnCountsAtScreenening.length; i++) {
                    IntVector oldScreenedVector = screenedVector;
                    screenedVector = new IntVector(predictedSize);
                    firstColumn += columnCount;
                    columnCount = columnCountsAtScreenening[i];
                    int nextIndexInOldVector = 0;
                    while (nextIndexInOldVector < oldScreenedVector.size()) {
                        int sizeAhead = oldScreenedVector.size() - nextIndexInOldVector;
                        // With 1200 survivors and batchSize 500, the pieces are 500, 500 and 200.
                        int sizeOfNextPiece = sizeAhead>batchSize ? batchSize : sizeAhead;
                        getScreenedInBatch(firstColumn, columnCount, oldScreenedVector, 
                                    nextIndexInOldVector, sizeOfNextPiece, screenedVector);
                        nextIndexInOldVector += sizeOfNextPiece; 
                    }
                }
            } else  {
                getScreenedInBatch(1, fpCount, null, -1, -1, screenedVector);
            }
            if (nonHits != null) {
                nonHits.sort();
            }
        }

        // In an enumerated search finalResultVector holds the sorted hits of earlier variants.
        // Those IDs are dropped so no structure is searched or counted twice.
        if (enumeratedSearch) {
            IntVector newScreenedVector = new IntVector();
            int count = screenedVector.size();
            for (int x = 0; x < count; x++) {
                int cd_id = screenedVector.elementAt(x);
                if (finalResultVector.indexOfWithBinarySearch(cd_id) != -1) {
                    continue;
                }
                newScreenedVector.addElement(cd_id);
            }
            screenedVector = newScreenedVector;
        }

        // A filter table is applied here only with a cache or an empty query; in other cases
        // getScreenedInBatch joins it in the SQL.
        if ((filterTable != null && filterTable.length() > 0) &&
            (sCache != null || emptyQuery))  {
                screenedVector = filterScreened(screenedVector, filterTable);
        }
        if (filterIDList != null || filterIDNotList != null) {
            screenedVector = filterScreened(screenedVector, filterIDList, filterIDNotList);
        }
        if (filter != null) {
            //when screening or similarity checking from the cache the filter was already applied there
            if (sCache == null || isHashScreening
                || !(isBitwiseScreeningLocallyUsingCache || isSimilarityCheckingFromCache)) {
                screenedVector = filterScreened(screenedVector, filter);
            }
        }
        

        // screenedCount adds up over all variants of an enumerated search, because search() zeroes
        // it only once per run.
        screenedCount += screenedVector.size();

        // For similarity searches, search1 sets screeningTime to the whole search time at the end
        // instead.
        if (searchType != SIMILARITY) {
            screeningTime += System.currentTimeMillis() - screeningStartTime;
        }
    } //getScreened()

    /**
     * Executes the screening for reading a subset of the
     * structure table.
     * @param firstColumn index of first fp column to use
     * @param columnCount number of columns after first in the screening intersection
     * @param oldScreenedVector  previous IntVector or null if none
     * @param nextIndexInOldVector  <br>
     * @param sizeOfNextPiece       <br>
     *                              defining a piece from oldScreenedVector <br>
     *                              if oldScreenedVector is null these are ignored
     * @param screenedVector the IntVector to add the screened IDs to
     * @throws SQLException if an IO error occured during
     *                      working with the database
     * @throws DatabaseSearchException
     */
    void getScreenedInBatch(int firstColumn, int columnCount, 
            IntVector oldScreenedVector, int nextIndexInOldVector, int sizeOfNextPiece, 
            IntVector screenedVector) throws SQLException, DatabaseSearchException {

        int searchType = searchOptions.getSearchType();

        // An empty filter table name counts as no filter table; a null name stays null.
        String ft = (this.filterTable!=null && this.filterTable.length() <= 0)? null : this.filterTable;
        String filterTable = ft;

        StringBuffer sb = new StringBuffer(64);
        sb.append("SELECT ");
           sb.append(structureTable);
           sb.append(".");
           sb.append("cd_id");
           // Local screening fetches the fingerprint columns to test them in dbFPMatchesQueryFP.
           // SQL column names are 1-based, so firstColumn 0 with columnCount 8 selects cd_fp1 to
           // cd_fp8.
           if (isBitwiseScreeningLocally) {
               for (int i=firstColumn; i<firstColumn+columnCount; i++) {
                   sb.append(", ");
                   sb.append(structureTable);
                   sb.append(".");
                   sb.append("cd_fp");
                   sb.append(i+1);
               }
           }
        sb.append("\nFROM ");
        // A filter table is joined in SQL only without a cache; with a cache, getScreened filters
        // the IDs in Java.
        sb.append(((filterTable != null && sCache == null) ? (filterTable + ", ") : ""));
        sb.append(structureTable);
        
        boolean thereIsCondition = false;

        // When every target is a hit, no condition other than the filter query's where clause is
        // added, and no parameters are bound below.
        if (!everyTargetIsHit) {
            if ((filterTable != null && sCache == null)) {
                sb.append(" WHERE\n");
                thereIsCondition=true;

                sb.append(filterTable);
                sb.append(".");
                sb.append("cd_id");
                sb.append("=");
                sb.append(structureTable);
                sb.append(".");
                sb.append("cd_id");
           }

            if (isScreening) {
                if (isBitwiseScreeningLocally) {
                    // The first step (firstColumn 0) reads the whole table. Later steps restrict
                    // it to one piece of the previous survivors, written as a literal IN list.
                    if (firstColumn > 0) {
                        if (!thereIsCondition) {
                            sb.append(" WHERE\n");
                        } else {
                            sb.append(" AND\n");
                        }
                        thereIsCondition = true;

                        sb.append(structureTable);
                        sb.append(".");
                        sb.append("cd_id");
                        sb.append(" IN (");
                        sb.append(oldScreenedVector.elementAt(nextIndexInOldVector));
                        int last = nextIndexInOldVector+sizeOfNextPiece-1;
                        for (int i=nextIndexInOldVector+1; i<=last; i++) {
                            sb.append(",");
                            sb.append(oldScreenedVector.elementAt(i));
                        }
                        sb.append(")");
                    }
                } else {
                    //note int-s used
                    if (!thereIsCondition) {
                        sb.append(" WHERE\n");
                    } else {
                        sb.append(" AND\n");
                    }
                    thereIsCondition = true;
                    // Hash screening has one placeholder, bound to hash below.
                    if (isHashScreening) {
                        sb.append("\n\t");
                        sb.append(structureTable);
                        sb.append(".");
                        sb.append("cd_hash");
                        sb.append("=?");
                    } else {
                    
                        for (int i = 1; i <= fpCount; i++)  { 
                            if (i > 1) {
                                sb.append(" AND ");
                            }
                            // With an AND operator each column gets "(cd_fpN & ?) = ?", with two
                            // bound copies of the query int. A superstructure search writes
                            // "(cd_fpN & ?) = cd_fpN" and binds one copy, so every target bit must
                            // be in the query.
                            if (existsBitwiseANDOperator) {
                                sb.append("\n\t(");
                                sb.append(structureTable);
                                sb.append(".");
                                sb.append("cd_fp");
                                sb.append(i);
                                sb.append(" & ?) = ");
                                // For MySQL the right-hand side is wrapped as "(x | 0)". The bound
                                // values and their count stay the same.
                                if (rdbms != DatabaseOptions.MYSQL) {
                                    if (searchType ==  SUPERSTRUCTURE) {
                                        sb.append("cd_fp" + i);
                                    } else {
                                        sb.append("?");
                                    }
                                } else {
                                    if (searchType ==  SUPERSTRUCTURE) {
                                        sb.append("(" + "cd_fp" + i + " | 0)");
                                    } else {
                                        sb.append("(? | 0)");
                                    }
                                }
                            } else {
                                // Without an AND operator the named function is called and the
                                // query ints go into the SQL as literals, so no fingerprint
                                // parameters are bound for this form.
                                int part = fingerprintInInts[i-1];
                                sb.append("\n\t");
                                sb.append(nameOfBitwiseANDFunction);
                                sb.append("(");
                                sb.append(structureTable);
                                sb.append(".");
                                sb.append("cd_fp");
                                sb.append(i);
                                if (searchType ==  SUPERSTRUCTURE) {
                                    sb.append("," + part + ") = " + 
                                        "cd_fp" + i);
                                } else {
                                    sb.append("," + part + ") = " + part);
                                }
                            }
                        }
                    }
                }
            }
        }

        // The filter query's IN subselect from initFilter comes last, joined with AND or opening
        // the WHERE.
        if (whereClause != null && whereClause.length() > 0) {
            if (!thereIsCondition) {
                sb.append(" WHERE ");
            } else {
                sb.append(" AND ");
            }
            sb.append(whereClause);        
        }
        sb.append("\n");

        String sql = sb.toString();
        PreparedStatement pstmt = null;
        // A statement is reused only when usePreparedStatements is on and the SQL text is
        // identical. The literal IN lists make the text differ between batches, so those
        // statements are prepared again.
        if (usePreparedStatements && pstmtForScreening != null &&
            pstmtSQLForScreening.equals(sql)) {
            //use prev statement
            pstmt = pstmtForScreening;
        } else {
            pstmt = con.prepareStatement(sql);
            DatabaseOptions.setFetchSize(pstmt, 2000, rdbms);  //only a hint
            pstmtForScreening = pstmt;
            pstmtSQLForScreening = sql;
        }

         /*
          * If we want to read the whole table, we do not
          * have to set the fingerprints
          */
        if (!everyTargetIsHit) {
            // Parameters must follow the placeholder order: one hash, or for each fingerprint int
            // either two values or, for superstructure, one. With fpCount 3 a substructure search
            // binds 6 values.
            if (searchType == DUPLICATE ||
                hashCodeScreeningForFull) {
                pstmt.setInt(1, hash);
                
            } else if (isScreening && !emptyQuery && !isBitwiseScreeningLocally && existsBitwiseANDOperator) {
                // Bound only for the "& ?" form; local screening tests the values in Java and the
                // function form writes them into the SQL.
                int j = 1;
                for (int i = 0; i < fpCount; i++) {
                    int part = fingerprintInInts[i];
                    pstmt.setInt(j++, part);
                    if (searchType !=  SUPERSTRUCTURE) {
                        pstmt.setInt(j++, part);
                    }
                }
            }
        }

        // For NO_ABAS and empty queries the screen result is final, so the row limit is passed to
        // the driver; a limit of 0 means no limit in JDBC.
        if (searchType == NO_ABAS ||
            emptyQuery) {
            pstmt.setMaxRows(searchOptions.getMaxResultCount());
        }

        ResultSet rs = pstmt.executeQuery();
        try {
            if (isBitwiseScreeningLocally) {
                while (rs.next()) {
                    int id = rs.getInt(1);
                    if (dbFPMatchesQueryFP(rs, 2, firstColumn, columnCount)) {
                        screenedVector.addElement(id);
                    }
                    // killed is checked on every row, so a stop request also ends a long screening
                    // scan.
                    if (killed) {
                        throw new DatabaseSearchException("Searching stopped");
                    }
                }
            } else {
                while (rs.next()) {
                    screenedVector.addElement(rs.getInt(1));
                    if (killed) {
                        throw new DatabaseSearchException("Searching stopped");
                    }
                }
            }
        } finally {
            rs.close();
            // A statement kept for reuse is closed only by close().
            if (!usePreparedStatements) {
                pstmt.close();
            }
        }
    } //getScreenedInBatch()
    
    /**
     * Checks whether actual db structure matches with actual query structure
     * using their fingerprints.
     *
     * @param rs resultset from which the screening has to be performed
     * @param fpStartInRS the index of the first fingerprint int parts in <code>rs</code>
     * @param firstColumn index of first query fp int to screen
     * @param columnCount count of query int-s after first
     * @return true if the fingerprints match
     * @throws SQLException if any communication error
     * occurs between this JVM and database
     */
    final boolean dbFPMatchesQueryFP(ResultSet rs, int fpStartInRS, int firstColumn, int columnCount) throws SQLException {
        for (int i=0; i<columnCount; i++) {
            int dbCol = rs.getInt(fpStartInRS + i);
            int queryCol = fingerprintInInts[firstColumn+i];
            int expectedResult = 0;
            // Substructure-type screens need every query bit in the target: query 0110 and target
            // 1110 give 0110, a pass. Superstructure needs every target bit in the query: target
            // 0100 and query 0110 give 0100, a pass.
            if (searchOptions.getSearchType() == SUPERSTRUCTURE) {
                expectedResult = dbCol;
            } else {
                expectedResult = queryCol;
            }
            if ((dbCol & queryCol) != expectedResult) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns hits using the molecular descriptor based similarity
     * search. 
     * It uses the dissimilarity threshold of the search options.
     *
     */
    private void screenMD() throws SQLException, DatabaseSearchException {
        try {
            setProgressMessage("Molecular Descriptor screening");
            hits = 0;

            MDTableHandler mdth = new MDTableHandler(connectionHandler, structureTable);
            MolecularDescriptor queryDesc = mdth.createMD(searchOptions.getDescriptorName());
            if (descriptorConfig!=null) {
                queryDesc.setScreeningConfiguration(descriptorConfig);
            }

            Molecule mol = queryMol;

            queryDesc.generate(mol);

            MDDBReader reader = new MDDBReader(structureTable, connectionHandler,
                    new String[] {searchOptions.getDescriptorName()}, searchOptions.getFilterQuery(),
                    filterIDList);

            reader.setGenerateId(false);
            reader.setCloneResult(false);

            maxTimeReached = false;
            MDSet mdSet = null;
            while ((mdSet = reader.next()) != null) {
                // maxTimeReached is recomputed after each record below, so the time limit ends the
                // scan between records.
                if (maxTimeReached) {
                    break;
                }
                float dissim = queryDesc.getDissimilarity( mdSet.getDescriptor(0),0 );

                boolean hit = dissim <= searchOptions.getDissimilarityThreshold();
                int id = mdSet.getId();

                if (hit && searchOptions.getChemTermsFilter() != null) {
                    hit &= checkFilter(reader.getLastID());
                }
                if (hit) {
                    finalResultVector.addElement(id);
                    dissimVector.addElement(dissim);

                    hits++;
                    int maxResultCount = searchOptions.getMaxResultCount();
                    // When non-hits are requested the limit never stops the scan, because search1
                    // needs every ID and its dissimilarity.
                    maxResultCountReached = (maxResultCount != 0 && hits >= maxResultCount) &&
                                            !searchOptions.isReturnsNonHits();
                    if (maxResultCountReached) {
                        break;
                    }
                } //hit
                // Every scanned record, hit or not, is stored when non-hits are requested.
                if (searchOptions.isReturnsNonHits()) {
                    allDissimID.addElement(id);
                    allDissimDissim.addElement(dissim);
                }
                long maxTime = searchOptions.getMaxTime();
                if (maxTime > 0) {
                    long timePassed = System.currentTimeMillis() -
                        startTime;
                    maxTimeReached = (maxTime != 0 && timePassed >= maxTime);
                }
            }
            reader.close();
            setProgressMessage("");
        }  catch (MDGeneratorException e) {
            e.printStackTrace();
            throw new DatabaseSearchException(e.getMessage());
        } catch (MDReaderException e) {
            e.printStackTrace();
            throw new DatabaseSearchException(e.getMessage());
        } catch (SearchException e) {
            e.printStackTrace();
            throw new DatabaseSearchException(e.getMessage());
        } finally {
            // Closes the statement that checkFilter may have prepared for SMILES reads during this
            // scan.
            if (pstmtForSmilesRead  != null) {
                pstmtForSmilesRead.close();
            }
        }
    } //screenMD()

    /** 
     * Check whether an entity passes the chemical terms filter.
     *
     * @param id cd_id of the entity to check
     */
    private final boolean checkFilter(int id) throws SQLException, SearchException,
                                               DatabaseSearchException {

        String dbMol = null;
        boolean isSmiles = true;

        // The cached string is tried first, then cd_smiles. cd_structure is read only when neither
        // holds data, and isSmiles is then false so isMatching standardizes it.
        if (sCache != null) {
            int idx = sCache.find(id);
            if (idx != -1) {
                byte[] data = sCache.getStructureStringInBytes(idx);
                if (data != null) {
                    try {
                        dbMol = new String(data, "ASCII");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            if (pstmtForSmilesRead == null) {
                String sql = "select " + "cd_smiles" +
                             " from " + structureTable + " where cd_id = ?";
                pstmtForSmilesRead = con.prepareStatement(sql);
            }
            pstmtForSmilesRead.setInt(1, id);
            ResultSet rs = pstmtForSmilesRead.executeQuery();
            if (rs.next()) {
                dbMol = rs.getString(1);
            }
            rs.close();
        }
        if (dbMol == null) {
            String sql = "select " + "cd_structure" +
                             " from " + structureTable + " where cd_id = " + id;
            Statement stmt = con.createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            if (rs.next()) {
                byte[] data = DatabaseTools.readBytes(rs, 1);
                if (data != null) {
                    try {
                        dbMol = new String(data, "ASCII");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    isSmiles = false;
                }
            }
            rs.close();
        }
        if (dbMol == null) {
            return false;
        }
        Molecule mol = new RgMolecule();

        try {
            cxsmis[0].readMol(dbMol, mol);
        } catch (IOException e) {
            // An unreadable target fails the filter instead of stopping the search.
            return false;
        }

        return isMatching(mol, 0, isSmiles, id, null); //structure stored as SMILES is already standardized
    } //checkFilter()

    /**
     * After calling this method the <CODE>screenedVector</CODE> contains the
     * IDs of the molecules which pass the screen.
     */
    void screenFromCache() {
        sCache.getScreened(fingerprintInInts, fingerprintNoRings, screenedVector, filter,
                           searchOptions.getSearchType() == SUPERSTRUCTURE,
                           hashCodeScreeningForFull, nonHits);
    }


    /**
     * Take the <code>screened</code> vector and search its content in
     * the <code>structureTable</code>.
     *
     * @param  screened the molecules which has to be checked
     * @param  noSmiles the IDs of those records which has no <CODE>SMILES</CODE>
     *         string to check
     * @param  searchUsingOriginalTarget use original target (not standardized)
     * @throws                                IOException
     * @throws                                SQLException
     * @throws                                MolFormatException
     * @throws                                DatabaseSearchException
     */
    private void searchInDB(IntVector screened,
                            IntVector noSmiles,
                            boolean searchUsingOriginalTarget) 
        throws SQLException, MolFormatException, IOException,
               DatabaseSearchException {
        Molecule dbMol = new RgMolecule();
        retrieveBatchAndSearch(searchUsingOriginalTarget, screened, noSmiles, dbMol);
    } //searchInDB()

    /**
     * Retrieves the screened records one by one from the
     * <code>structureTable</code> and checks whether they match.
     * @param  searchUsingOriginalTarget
     * @param  screened the vector which contains the screened IDs
     * @param  noSmiles IntVector for storing those IDs to which there is
     *                   no <CODE>SMILES</CODE> string
     * @param  dbMol the pre initialized target molecule
     * @throws                                IOException
     * @throws                                SQLException
     * @throws                                DatabaseSearchException
     */
    private void retrieveBatchAndSearch(boolean searchUsingOriginalTarget, IntVector screened,
                                        IntVector noSmiles, Molecule dbMol) throws SQLException,
                                            IOException,
                                            DatabaseSearchException {

        int searchType = searchOptions.getSearchType();
        String filterExpression = searchOptions.getChemTermsFilter();
        String sql = createSqlForBatchReading(searchUsingOriginalTarget);
        PreparedStatement pstmt = con.prepareStatement(sql);
        
        CxsmilesImport cxsmi = new CxsmilesImport(); 

        int count = 0;

        byte [] targetAsBytes = null;

        try {
            int count1 = screened.size();
            int i = 0;
            while (i < count1) {
                if (maxResultCountReached || maxTimeReached) {
                    break;
                }
                positiveScreenCount++;
                int id = screened.elementData[i++];
                pstmt.setInt(1, id);
                ResultSet rs = pstmt.executeQuery();
                try {
                    while (rs.next()) {
                        if ((count++) % 100 == 0) {
                            //not always of course to avoid extra usage of cpu
                            checkTimeout();
                        }
                        int idRs = rs.getInt(1);
                        currentId = idRs;
                        if (printScreenedIntoLog) {
                            System.err.println(idRs);
                        }
                        boolean found = true;

                        float dissimilarity = 0;
                        int offset = 1;
                        String strData = null;
                        String chiralFlag = null;
                        // Target data is read unless this is a similarity search without a
                        // chemical terms filter, where the fingerprints alone decide.
                        if (searchType != SIMILARITY || filterExpression != null) {
                            targetAsBytes = DatabaseTools.readBytes(rs,2);
                            // A record without SMILES is left for the pass over original
                            // structures in searchCore.
                            if (targetAsBytes == null && !searchUsingOriginalTarget) {
                                noSmiles.addElement(idRs);
                                continue;
                            }
                            strData = new String(targetAsBytes, "ASCII");
                            // offset marks the last non-fingerprint column: cd_id with the SMILES
                            // column gives 2, and cd_id, cd_structure and cd_flags give 3.
                            if (!searchUsingOriginalTarget) {
                                offset = 2;
                            } else {
                                //for originalTarget: cd_id, cd_structure, cd_flags
                                offset = 3;
                                if (!cartridgeMode) {
                                    chiralFlag = rs.getString(3);
                                } else {
                                    chiralFlag = null;
                                }
                            }
                        }
                        if (searchType == SIMILARITY) {
                            double similarity = getSimilarityFromRS(rs, offset);
                            // A Tanimoto similarity of 0.85 gives dissimilarity 0.15.
                            dissimilarity = 1 - (float)similarity;
                            boolean hit = (dissimilarity <= searchOptions.getDissimilarityThreshold());
                            if (!hit) {
                                found = false;
                            }
                            // Every scored record is stored with its dissimilarity at the same
                            // index, because search1 reads both lists in step.
                            if (this.searchOptions.isReturnsNonHits()) {
                                allDissimID.addElement(idRs);
                                allDissimDissim.addElement(dissimilarity);
                            }
                        }
                        if (searchType != SIMILARITY || filterExpression != null) {
                            try {
                                if (!searchUsingOriginalTarget) {
                                    if (strData == null) {
                                        noSmiles.addElement(idRs);
                                    } else {
                                        // For a duplicate search, a stored SMILES identical to the
                                        // query's is a hit without atom-by-atom search.
                                        if (searchType == DUPLICATE
                                            && smiles != null && strData.equals(smiles)) {
                                            // identical SMILES: hit
                                        } else {
                                            boolean enumeratedSmarts = false;
                                            try {
                                                if (markushTable) {
                                                    targetAsBytes = StructureCache.decompressMarkush(targetAsBytes);
                                                    // Duplicate search on a Markush table compares the
                                                    // full molecule; other searches compare the
                                                    // supergraph.
                                                    if (searchType == DUPLICATE) {
                                                        dbMol = new MolHandler(targetAsBytes).getMolecule();
                                                    } else {
                                                        dbMol = Supergraph.readMarkushSupergraph(targetAsBytes);
                                                    }
                                                } else if (tableType == TABLE_TYPE_QUERY_STRUCTURES) {
                                                    enumeratedSmarts = true;
                                                } else {
                                                    cxsmi.readMol(strData, dbMol);
                                                }
                                            } catch (Exception e) {
                                                String errorText = "Error reading molecule from cd_smiles.\ncd_id: " +
                                                    idRs + "\n" + "table name: " + this.structureTable;
                                                e.printStackTrace();
                                                throw new DatabaseSearchException(errorText);
                                            }

                                            // Targets read from cd_smiles count as standardized;
                                            // query table SMARTS are split into their variants.
                                            if (!enumeratedSmarts) {
                                                found &= isMatching(dbMol, 0, true, idRs, null);
                                            } else {
                                                found &= isMatchingEnumQueryTable(strData, 0, true, idRs, null);
                                            }
                                        }
                                    } //read molecule from CD_SMILES
                                } else {
                                    try {
                                        dbMol = MolImporter.importMol(strData);
                                    } catch (Exception e) {
                                        String errorText = "Error reading molecule from cd_structure.\ncd_id: " +
                                            idRs + "\n" + "table name: " + this.structureTable;
                                        e.printStackTrace();
                                        throw new DatabaseSearchException(errorText);
                                    }
                                    // A 'c' in cd_flags marks the original structure as absolute
                                    // stereo.
                                    if (chiralFlag != null && chiralFlag.indexOf('c') != -1) {
                                        dbMol.setAbsStereo(true);
                                    }
                                    // Original structures of query tables are enumerated before
                                    // matching, and each variant is then standardized.
                                    boolean enumerate = tableType == TABLE_TYPE_QUERY_STRUCTURES;
                                    found &= isMatching(dbMol, 0, false, idRs, null, enumerate);
                                }
                            } catch (SearchException se) {
                                throw new DatabaseSearchException("Error at structure " + idRs, se);
                            }
                        }

                        if (found) {
                            addHit(idRs);
                            if (searchType == SIMILARITY) {
                                dissimVector.addElement(dissimilarity);
                            }
                        }

                        //----- time check ------
                        long maxTime = this.searchOptions.getMaxTime();
                        if (maxTime > 0) {
                            long timePassed = System.currentTimeMillis() -
                                startTime;
                            maxTimeReached = (maxTime != 0 && timePassed >= maxTime);
                        }
                        if (this.maxResultCountReached || this.maxTimeReached) {
                            break;
                        }
                        if (killed) {
                            throw new DatabaseSearchException("Searching stopped");
                        }
                    }
                } finally {
                    rs.close();
                }
            }
        } finally {
            pstmt.close();
        }
    } //retrieveBatchAndSearch()



    /**
     * Matches SMARTS strings of an enumerated query table record
     * @param dbString SMARTS strings separated by the SMARTS separator
     * @param thread the thread number to use from molsearcher array
     * @param standardized if <code>false</code>=> supposed molecule
     *      is NOT standardized yet <code>true</code>=> supposed molecule
     *      is standardized
     * @param cd_id the identifier of the target record in the structure table
     * @return <code>true</code> if any of the structures matches
     * @throws SearchException
     * @throws MolFormatException
     * @throws DatabaseSearchException
     */
    private final boolean isMatchingEnumQueryTable(String dbString, int thread,
         boolean standardized, int cd_id, ArrayList ctData) throws SearchException,
                                            MolFormatException,
                                            DatabaseSearchException {
        StringTokenizer st = new StringTokenizer(dbString, StructureCache.SMARTS_SEPARATOR);
        while (st.hasMoreTokens()) {
            String smarts = st.nextToken();
            // Each variant is parsed in query mode. The first matching variant ends the loop, so a
            // record is a hit if any variant matches.
            Molecule dbMol = new MolHandler(smarts, true/*queryMode*/).getMolecule();
            if (isMatching(dbMol, thread, standardized, cd_id, ctData)) {
                return true;
            }
        } 
        return false;
    }
    
    /**
     * Matches the target, enumerating it first if requested.
     * @param dbMol the target molecule
     * @param thread the thread number to use from molsearcher array
     * @param standardized if <code>false</code>=> supposed molecule
     * is NOT standardized yet <code>true</code>=> supposed molecule
     * is standardized
     * @param cd_id the identifier of the target record in the
     * structure table
     * @param enumerateDBMol whether the target has to be enumerated
     * @return <code>true</code> if the target (or any of its enumerated
     * forms) matches, <code>false</code> if not
     * @throws                                SearchException
     * @throws                                DatabaseSearchException
     */
   private boolean isMatching(Molecule dbMol, int thread, boolean standardized, int cd_id, ArrayList ctData, 
                               boolean enumerateDBMol) throws SearchException,
                                             DatabaseSearchException {
       if (!enumerateDBMol) {
           return isMatching(dbMol, thread, standardized, cd_id, ctData);
       }
       MolEnumerator enumerator = 
           EnumeratorFactory.createEnumerator(SearchUtil.DEFAULT_ENUMERATION, dbMol);

       enumerator.setLicenseEnvironment("FreeMarkushEnumerationForInternalUseLicenseEnvironment");
       
       while (enumerator.hasMoreElements()) {
           Molecule enumeratedQuery = (Molecule)enumerator.nextElement();
           // Enumerated variants are new molecules, so they are matched as not standardized.
           if (isMatching(enumeratedQuery, thread, false, cd_id, ctData)) {
               return true;
           }
       }
       return false;
   }


    /**
     * Checks whether the target matches the query or passes the
     * chemical terms filter.
     * @param dbMol the target molecule
     * @param thread the thread number to use from molsearcher array
     * @param standardized if <code>false</code>=> supposed molecule 
     * is NOT standardized yet <code>true</code>=> supposed molecule 
     * is standardized
     * @param cd_id the identifier of the target record in the
     *          structure table
     * @return <code>true</code> if the target matches,
     *         <code>false</code> if not
     * @throws                                SearchException
     * @throws                                DatabaseSearchException
     */
    private boolean isMatching(Molecule dbMol, int thread, boolean standardized, int cd_id, ArrayList ctData)
                                      throws SearchException, 
                                             DatabaseSearchException {

        // An empty target never matches a non-empty query. With an empty query it goes on, so the
        // filter can decide.
        if (dbMol.getAtomCount() == 0 && !emptyQuery) {
            return false;                        
        }

        boolean match = false;
        if (chemicalTermsSubstitution && ctData != null) {
            for (int x = 0; x < ctData.size(); x++) {
                Object data = ctData.get(x);
                // A record with any null substituted value cannot pass the filter.
                if (data == null) {
                    return false;
                }
                String key = SUBSTITUTED_CT_FIELD_PROPERY_PREFIX + x;
                dbMol.setPropertyObject(key, data);
            }
        }
        // Tautomer duplicate search compares generic tautomers, so the target is converted the
        // same way initQuery converted the query.
        if (tautomerDuplicateSearch) {
            dbMol = calcGenericTautomer(dbMol);
        }
        // Targets from cd_smiles or the cache count as standardized. Query structure tables are
        // standardized without the optional tasks.
        if (!standardized) {
            boolean optionals = true;
            if (tableType == TABLE_TYPE_QUERY_STRUCTURES) {
                optionals = false;
            }
            TableInfo.standardize(dbMol, standardizer[thread], optionals);
        }
        // The active group is set back to "query", with explicit H removal off, after each target,
        // whatever group the target standardization left.
        this.standardizer[thread].setActiveGroup("query");
        standardizer[thread].setInactiveTasks("removeexplicith");
        // && binds tighter than ||. MolSearch decides whenever no chemical terms filter is set, or
        // when the query is non-empty and the search is not similarity; only empty-query or
        // similarity searches with a filter evaluate the compiled expression.
        if (!emptyQuery && searchOptions.getSearchType() != SIMILARITY || searchOptions.getChemTermsFilter() == null) {
            this.molSearch[thread].setTarget(dbMol);
            MatchCountOptions matchCountOptions = searchOptions.getMatchCountOptions();
            String matchCountRelation = matchCountOptions != null ? matchCountOptions.getMatchCountRelation() : null;
                   
            if (matchCountRelation == null) {
                match = molSearch[thread].isMatching();
            } else {
                // Mode 0 uses the between form with two limits; any other mode uses one relation
                // such as ">=" with a single limit.
                if (matchCountOptions.getMode() == 0) {
                    int matchCountLowLimit = matchCountOptions.getMatchCountLowLimit();
                    boolean matchCountLowLimitInclusive = matchCountOptions.isMatchCountLowLimitInclusive();
                    int matchCountHighLimit = matchCountOptions.getMatchCountHighLimit();
                    boolean matchCountHighLimitInclusive = matchCountOptions.isMatchCountHighLimitInclusive();
                    match = molSearch[thread].isMatchCountBetween(matchCountLowLimit, matchCountLowLimitInclusive, matchCountHighLimit, matchCountHighLimitInclusive);
                } else {
                    int matchCountHitLimit = matchCountOptions.getMatchCounthitLimit();
                    match = molSearch[thread].isMatchCountInRelation(matchCountRelation, matchCountHitLimit);
                }
            }
        } else { //chemical terms filter evaluation
            context[thread].setMolecule(dbMol);
            try {
                 match = jep[thread].evaluate_boolean(context[thread]);
            } catch (ParseException e) {
                throw new SearchException ("Error evalutaing Chemical Terms Expression for strucutre " + cd_id, e);
            }
        }
        // The Markush target is cleared from the searcher after each record.
        if (markushTable) {
            molSearch[thread].setTarget(null);
        }
        return match;
    }


    /**
     * Searches the screened structures using the structure cache.
     * Starts the ABAS threads and waits until all of them have finished.
     * @param  noSmiles the vector of those molecules which has no
     *                  <CODE>SMILES</CODE> string to check
     */
    private void searchInCache(IntVector noSmiles)
                         throws DatabaseSearchException, SQLException {

        // The statement is prepared before the threads start, because getNextIndex uses it inside
        // the lock. It is closed only after every thread has been joined.
        if (chemicalTermsSubstitution) {
            chemTermReaderPreparedStatement = con.prepareStatement(chemTermReaderSQL);
        }

        // currentIndex is the shared cursor into screenedVector that getNextIndex advances. It
        // must be back at zero before a new generation of threads starts.
        this.currentIndex = 0;
        startABASThreads(screenedVector, noSmiles);
        // Waits for every thread with no overall timeout; the threads end through their own limit
        // and stop checks.
        for (int x = 0; x < threads; x++) {
            synchronized (thread[x]) {
                try {
                    thread[x].join();
                } catch (InterruptedException e) {
                    e.printStackTrace(); //Should never happen.
                }
            }
        }
        if (chemicalTermsSubstitution) {
            chemTermReaderPreparedStatement.close();
        }
        // In the asynchronous modes the thread's throwable stays in the exception field for
        // getException instead of being thrown.
        if (runMode == RUN_MODE_SYNCH_COMPLETE && exception != null) {
            throw new DatabaseSearchException(exception);
        }
    } //searchInCache()

    private final void checkMaxTime() {
        long maxTime = searchOptions.getMaxTime();
        // A maxTime of 0 or less disables the limit and leaves maxTimeReached unchanged.
        if (maxTime > 0) {
            long timePassed = new Date().getTime() -
                             startTime;
            maxTimeReached = (maxTime != 0 && 
                timePassed >= maxTime);
        }
    }

    private void addHit(int cd_id) {
        int maxResultCount = searchOptions.getMaxResultCount();

        // All ABAS threads and the progressive readers share this lock, so the hit count, the
        // limit flag and both result lists change together.
        synchronized (progressiveReturnArray) {
            if (maxResultCount != 0 && !searchOptions.isReturnsNonHits()) {
                // With a limit of 3, the call that finds hits at 2 sets maxResultCountReached and
                // adds the third hit; every later call returns without adding. With returnsNonHits
                // the limit is applied only when search1 collects the non-hits.
                if (hits == maxResultCount) {
                    return;
                }
                maxResultCountReached = (hits == maxResultCount - 1);
            }
            hits++;

            if (runMode == RUN_MODE_ASYNCH_PROGRESSIVE) {
                // Only the progressive mode fills progressiveReturnArray. While
                // nextNotifProgrArraySize is -1 readers are woken on every hit; otherwise only
                // when the array reaches the size a getAvailableNewHits call is waiting for.
                progressiveReturnArray.add(cd_id);
                //wake up hasMoreHits() or getAvailableNewHits(...)
                if (nextNotifProgrArraySize == -1 || progressiveReturnArray.size() == nextNotifProgrArraySize) {
                    progressiveReturnArray.notifyAll();
                }
                
            }
            // resultVector must already exist here; searchCore creates it before the threads
            // start.
            resultVector.addElement(cd_id);
        }
    }
    

    /**
     * Creates and starts the search threads. The
     * threads do a molecule search using the shared index
     * (<code>currentIndex</code>) to have unique records for
     * search.
     * @param  screened the index list which has to be searched in
     * @param  noSmiles list for the structures without SMILES string
     */
    private final void startABASThreads(IntVector screened, IntVector noSmiles) {
        // Threads cannot be restarted, so each call builds a new generation. All of them are
        // stored in thread[] before any starts, so the halt loop of a failing thread always
        // reaches the current generation.
        for (int x = 0; x < threads; x++) {
            ABASThread at = new ABASThread();
            // The ABAS threads take the priority of the thread running the search, which is
            // threadPriority when the search runs in SearchThread.
            at.setPriority(Thread.currentThread().getPriority());
            thread[x] = at;
            at.screened = screened;
            at.noSmiles = noSmiles;
            at.threadNum = x;
            at.canRun = true;
        }
        
        for (int x = 0; x < threads; x++) {
            thread[x].start();
        }
    } //startABASThreads()
    
    /**
     * Static and synchronized, so the reports of concurrent searchers do not interleave.
     */
    private static synchronized void writeToStdErr(StringBuffer sb) {
        System.err.println(sb);
    }

    void checkSimilarityFromCache(IntVector screenedVector) { 
        int hits = 0;
        int count = 0;
        // With an ID filter only those IDs are scored, and IDs not in the cache are skipped.
        // Without one every cache slot is scored, skipping empty slots (ID -1).
        if (this.filter != null) {
            count = this.filter.size();
        } else {
            count = sCache.getMoleculeCount();
        }
        int [] fp_int = new int[fpCount];
        byte [] fp_bytes = new byte[4*fpCount];
        int metricIndex = 0;
        if (reactionTable) {
            metricIndex = reactionFingerprint.getDefaultMetricIndex();
            if (searchOptions.getDissimilarityMetric() != null) {
                metricIndex = reactionFingerprint.getMetricIndex(searchOptions.getDissimilarityMetric());
            }
        }
        double treshold = searchOptions.getDissimilarityThreshold();
        String chemTermsFilter = searchOptions.getChemTermsFilter();
        boolean returnsNonHits = searchOptions.isReturnsNonHits();
        int maxResultCount = searchOptions.getMaxResultCount();
        
        int id = 0;
        int idx = 0;
        for (int i = 0; i < count; i++) {
            if (this.filter != null) {
                id = filter.elementAt(i);
                idx = sCache.find(id);
                if (idx == -1) {
                    continue;
                }
            } else {
                id = sCache.getId(i);
                idx = i;
                if (id == -1) {  
                    continue;
                }
            }
            float dissimilarity = 0;
            if (reactionTable) {
                // The reaction fingerprint is the first cfpCount ints, as bytes; the structural
                // key columns after them are left out.
                byte [] r_fp = new byte[cfpCount*4];
                sCache.getFingerprintInBytes(idx, fp_bytes);
                System.arraycopy(fp_bytes, 0, r_fp, 0, cfpCount*4);
                
                ReactionFingerprint databaseRFP = new ReactionFingerprint();
                databaseRFP.setParameters(reactionFingerprint.getParameters());
                databaseRFP.fromData(r_fp);
                dissimilarity = reactionFingerprint.getDissimilarity(databaseRFP, metricIndex);
            } else {
                sCache.getFingerprint(idx, fp_int);
                // Tanimoto over the first cfpCount ints only. A similarity of 0.8 gives
                // dissimilarity 0.2, a hit when the threshold is at least 0.2.
                double similarity = Similarity.getTanimoto(fp_int, fingerprintInInts, cfpCount);
                dissimilarity = 1 - (float)similarity;
            }

            boolean hit = dissimilarity <= treshold; 

            if (hit) {
                hits++;
                screenedVector.addElement(id);   
                // When non-hits are requested, dissimilarities are kept only in allDissimDissim,
                // which search1 reads when it builds the final list.
                if (!returnsNonHits) {
                    dissimVector.addElement(dissimilarity);
                }  
                // Setting the flag does not end this loop; the remaining IDs are still scored.
                // With a chemical terms filter or non-hits the flag stays off, as later steps
                // still drop or add records.
                if (maxResultCount > 0 && hits >= maxResultCount 
                    && chemTermsFilter == null && !returnsNonHits) {
                    maxResultCountReached = true;
                }    
            }
            if (returnsNonHits) {
                allDissimID.addElement(id);
                allDissimDissim.addElement(dissimilarity);
            }   
        }
    }

    
    private final double getSimilarityFromRS(ResultSet rs, int offset) throws SQLException {
        int [] ints = new int[cfpCount];
        for (int i = 0; i < cfpCount; i++) {
            // offset is the column just before the first fingerprint. With cd_id and cd_smiles
            // selected it is 2, so cd_fp1 is read from column 3.
            ints[i] = rs.getInt(i + offset + 1);
        }
        byte [] bytes = FingerprintHandler.getFingerprintInBytes(ints);
        // The query side is the byte-form fingerprint, 4 bytes per int, so 4*cfpCount bytes are
        // compared.
        return Similarity.getTanimoto(bytes, fingerprint, 4*cfpCount);
    }
    

    String createSqlForBatchReading(boolean searchUsingOriginalTarget) {
        StringBuffer sb = new StringBuffer(100);
        sb.append("SELECT ");
        sb.append( structureTable + "." + "cd_id");
        String filterExpression = searchOptions.getChemTermsFilter();

        // The structure column is selected only when a match or filter check will read it. A
        // similarity search without a filter reads only cd_id and the fingerprint columns.
        if (searchOptions.getSearchType() != NO_ABAS &&
            (!emptyQuery || filterExpression != null) &&
            !isSimilarityCheckingFromCache) {
            if (!(searchOptions.getSearchType() == SIMILARITY &&
                  filterExpression == null)) {
                sb.append(",");
                if (!searchUsingOriginalTarget) {
                    sb.append(structureTable);
                    sb.append(".");
                    if (markushTable) {
                        sb.append("cd_markush");
                    } else if (tableType == TABLE_TYPE_QUERY_STRUCTURES) {
                        sb.append("cd_smarts");
                    } else {
                        sb.append("cd_smiles");
                    }
                } else {
                    if (!cartridgeMode) {
                        sb.append("cd_structure");
                        sb.append(",");
                        sb.append("cd_flags");
                    } else {
                        sb.append(cartridgeIndexedTable + "." + cartridgeIndexedColumn);
                    }
                }
            }
    
            if (searchOptions.getSearchType() == SIMILARITY) {
                for (int i = 0; i < cfpCount; i++) {
                    sb.append(",");
                    sb.append(structureTable + ".");
                    sb.append("cd_fp");
                    sb.append(i + 1);
                }
            }
        }
        sb.append("\nFROM ");
        sb.append(structureTable);
        if (cartridgeMode) {
            sb.append("," + cartridgeIndexedTable);
        }
        sb.append("\nWHERE ");
        if (cartridgeMode) {
            sb.append(cartridgeIndexedTable + ".ROWID=" + structureTable + ".RID AND ");
        }
        // Reads one record per execution, with retrieveBatchAndSearch binding the ID. For a plain
        // table and a substructure search the text is "SELECT t.cd_id,t.cd_smiles FROM t WHERE
        // t.cd_id = ?", broken across lines.
        sb.append(structureTable + "." + "cd_id" + " = ?");
        
        return sb.toString();
    }
    
    
    /**
     * Filters structures in <code>screenedVector</code>
     * using the given <code>filterTable</code> 
     * (only those structures will remain in
     * the filtered vector whose id is in the <code>filterTable</code>).
     * @param screenedVector   the vector which contains the search results 
     * @param filterTable a table which contains the IDs for selection
     * @return filtered vector of result cd_id
     */
    IntVector filterScreened(IntVector screenedVector,
                             String filterTable) throws SQLException {

        int screened = screenedVector.size();
        if (screened == 0) {
            return new IntVector();
        }
        Statement stmt = con.createStatement();
        IntVector newVector = new IntVector(screened);
        // The caller's vector is sorted in place; the result follows the row order of the filter
        // table.
        screenedVector.sort();
        try {
            ResultSet rs = stmt.executeQuery("SELECT " + "cd_id" +
                                             " FROM " + filterTable);
            try {
                while (rs.next()) {
                    int id = rs.getInt(1);
                    int index = screenedVector.indexOfWithBinarySearch(id);

                    if (index != -1) {
                        newVector.addElement(id);
                    }
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }

        return newVector;
    } //filterScreened(String)
    
    /**
     * Filter <code>screenedVector</code> with <code>binarySortedFilter</code>.
     * The result keeps the order of the filter.
     *
     * @param screenedVector      the screened IDs
     * @param binarySortedFilter  the filter IDs
     * @return the filtered IDs
     */
    IntVector filterScreened(IntVector screenedVector, IntVector binarySortedFilter) throws SQLException {

        int filtered = binarySortedFilter.size();
        if (filtered == 0) {
            return new IntVector();
        }
        int screened = screenedVector.size();
        if (screened == 0) {
            return new IntVector();
        }
        IntVector newVector = new IntVector(screened);
        
        //------------------------filter -------------------------------

        screenedVector.sort();
        // Every filter ID found is added, so an ID repeated in the filter is repeated in the
        // result.
        for (int x = 0; x < filtered; x++) {
            int id = binarySortedFilter.elementAt(x);
            int index = screenedVector.indexOfWithBinarySearch(id);
            if (index != -1) {
                newVector.addElement(id);
            }
        }
        return newVector;
    } //filterScreened(IntVector)

    IntVector sortResultsWithFilterCdIds(IntVector resultVector, int[] filter) throws SQLException {

        // The result vector is sorted in place, and the output follows the caller's filter order.
        resultVector.sort();
        int nrOfResults = resultVector.size();
        int filterSize = filter.length;
        IntVector newVector = new IntVector(nrOfResults);
        for (int x = 0; x < filterSize; x++) {
            int id = filter[x];
            int index = resultVector.indexOfWithBinarySearch(id);
            if (index != -1) {
                newVector.addElement(id);
            }
        }
        return newVector;
    }

    void sortResultsToFilterWithDissim() throws SQLException {
        IntVector newVector = new IntVector(this.finalResultVector.size());
        FloatVector newDissim = new FloatVector(this.dissimVector.size());

        int n = this.finalResultVector.size();
        int[] ids = new int[n];
        // IDs are copied and sorted, and each dissimilarity is placed at its ID's sorted position,
        // so a filter ID finds its value by binary search. This needs the result IDs to be unique.
        System.arraycopy(this.finalResultVector.elementData, 0, ids, 0, n);
        Arrays.sort(ids);
        float[] dissims = new float[n];
        for (int x = 0; x < n; x++) {
            dissims[Arrays.binarySearch(ids, finalResultVector.elementAt(x))] = dissimVector.elementAt(x);
        }
        int filterSize = this.filter.size(); 
        for (int x = 0; x < filterSize; x++) {
            int id = this.filter.elementAt(x); 
            int index = Arrays.binarySearch(ids, id);
            if (index >= 0) {
                newVector.addElement(id);
                newDissim.addElement(dissims[index]);
            }
        }
        finalResultVector = newVector;
        dissimVector = newDissim;
    }


    /**
     * Filters the screened IDs by inclusion (<code>filterList</code>)
     * and/or by exclusion (<code>filterNotList</code>) based on
     * binary search in a sorted list.
     *
     * @param screenedVector  the vector of screened IDs
     * @param filterList sorted IDs which have to be kept, null for no restriction
     * @param filterNotList sorted IDs which have to be dropped, null for none
     *
     * @return the filtered IDs
     */
    IntVector filterScreened(IntVector screenedVector, int [] filterList,
                             int [] filterNotList) {
                                                         
        // An empty include list keeps nothing, while a null one keeps everything; both lists must
        // be sorted.
        if (filterList != null && filterList.length == 0) {
            return new IntVector();
        }
        int screened = screenedVector.size();
        if (screened == 0) {
            return new IntVector();
        }
        
        IntVector newVector = new IntVector(screened);
        
        for (int x = 0; x < screened; x++) {
            int id = screenedVector.elementAt(x);
            //the id has to be in the include filter and not in the exclude (NOT) filter
            if ((filterList == null ||
                Arrays.binarySearch(filterList, id) >= 0) &&
                (filterNotList == null ||
                 Arrays.binarySearch(filterNotList, id) < 0)) {
                newVector.addElement(id);
            }
        }
        return newVector;
    } //filterScreened(int [], int [])


    void cacheStructures(StructureCache cache) throws SQLException {
        this.sCache = cache;
    }

    /**
     * Throws an exception if the search was not checked by
     * <code>isRunning()</code> for longer than the timeout.
     */
    private final void checkTimeout() throws DatabaseSearchException {
        // The stale timeout applies only in the asynchronous modes. With timeout 30, the search
        // throws once more than 30000 ms pass without an isRunning call.
        if (timeout > 0 && runMode != RUN_MODE_SYNCH_COMPLETE) {
            long now = System.currentTimeMillis();
            if (now - lastCheck > 1000 * timeout) {
                throw new DatabaseSearchException("Search timed out. Timeout value: " +
                    timeout + " seconds");
            }
        }
    }

    private static boolean hashCodeApplicable(Molecule mol) {
        int atomCount = mol.getAtomCount();
        for (int x = 0; x < atomCount; x++) {
            MolAtom atom = mol.getAtom(x);
            int atomType = atom.getAtno();
            // Atomic number 0 or above 109, or bond type 0 or above 4, rules out hash screening; a
            // FULL search then uses fingerprint screening.
            if (atomType > 109 || atomType == 0) {
                return false;
            }
        }
        int bondCount = mol.getBondCount();
        for (int x = 0; x < bondCount; x++) {
            MolBond bond = mol.getBond(x);
            int bondType = bond.getType();
            if (bondType > 4 || bondType == 0) {
                return false;
            }
        }
        return true;
    }
    /**
     * If true then the screening statement is kept and reused
     */
    void setUsePreparedStatements(boolean value) {
        this.usePreparedStatements = value;
    }

    /**
     * Closes the prepared statement used in screening.
     */
    void close() throws SQLException {
        if (pstmtForScreening != null) {
            pstmtForScreening.close();
        }
    }


    /**
     * Is it licensed?
     *
     * @return true if licensed
     */
    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("JChem Base", licenseEnvironment);
    }


    /**
     * Set the License Environment.
     *
     * @param env
     */
    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }


    private void checkLicense() 
            throws MaxSearchFrequencyExceededException, LicenseException 
    {

        // Search type 5 and searches where every target is a hit are not counted against the
        // per-minute limit.
        if (searchOptions.getSearchType() == 5 ||
            everyTargetIsHit) {
            return;
        }
        
        // The counter is static with a 60000 ms window, so all searchers in the JVM share one
        // limit.
        if (eventCounter == null) {
            eventCounter = new EventCounter(60000L);
            if (this.regCode != 0) {
                eventCounter.setMaxEventCount(DatabaseOptions.
                                              getMaxSearchCountFromRegistrationCode(this.regCode));
            }
        }

        // Without a registration code the limit is read again on every search, from the license or
        // from the table.
        if (this.regCode == 0) {
            int maxEventCount;
            if (isLicensed()) {
                maxEventCount = LicenseHandler.getInstance().getJChemSearchPerMin(licenseEnvironment);

            } else {
                //taken directly from table
                long registrationCode = DatabaseOptions.getRegistrationCode(dbProp);
                maxEventCount = DatabaseOptions.getMaxSearchCountFromRegistrationCode(registrationCode);
            }
            eventCounter.setMaxEventCount(maxEventCount);
        }
        if (!eventCounter.addWithCheck()) {
            System.err.println("Too many searches in the last minute.");
            System.err.println("If needed, plase contact sales@vendor.example");
            System.err.println("for a license key that allows more searches");
            System.err.println("per minute");
            throw new MaxSearchFrequencyExceededException();
        }
    } //checkLicense()

    
    private void enumeratedSearch() throws SQLException, 
        IOException, DatabaseSearchException {
        
        MolEnumerator enumerator = EnumeratorFactory.createEnumerator(
            this.enumeratedFeatures, queryMol);
        enumerator.setLicenseEnvironment(
            "FreeMarkushEnumerationForInternalUseLicenseEnvironment");
        setStoringNonEnumIfNeeded(enumerator);

        while (enumerator.hasMoreElements()) {
            Molecule enumQuery = (Molecule)enumerator.nextElement();

            try {
                standardizeQuery(enumQuery);
            } catch (SearchException e) {
                throw new DatabaseSearchException(e);
            }
            removeQueryBonds(enumQuery);
           
            queryMol = enumQuery;
            // Clearing the flag makes searchCore recompute fingerprint and hash for this variant.
            queryInitialized = false;
            searchCore();
            finalResultVector.addAll(resultVector);
            finalResultVector.sort(); //needed for the binary search in getScreened()
        }
        // After the loop queryMol is the last variant, so the flag is cleared and the next search
        // reads the original query again.
        queryInitialized = false;
    } //enumeratedSearch()


    private void setStoringNonEnumIfNeeded(MolEnumerator enumerator) {
        // The original structure is kept with each variant only for vague bond level 2 or higher
        // with sp hybridization checking.
        if (searchOptions.getVagueBondLevel() >= 2 &&
            searchOptions.getCheckSpHyb()) {
            enumerator.setOrigNeeded(true);
        }
    }

    private void standardizeNonEnum(Molecule mol) throws SearchException {
        // Keeps the stored original molecule standardized in step with its variant.
        if (mol.getPropertyObject("nonEnumeratedMol") != null) {
            Molecule nonEnum = (Molecule)mol.getPropertyObject("nonEnumeratedMol");
            if (this.standardizer[0] != null) {
                nonEnum = standardizer[0].standardize(nonEnum);
            } else {
                nonEnum.aromatize();
            }
            mol.setPropertyObject("nonEnumeratedMol", nonEnum);
        }
    }

    /**
      * Replaces the bonds having the "NONAROMATIC" query string by plain
      * bonds with the same atoms and flags.
      */
    private void removeQueryBonds(Molecule query) {
        // Runs backwards because removeEdge shifts later indices; the replacement bond goes to the
        // end, a position already visited.
        for (int i = query.getBondCount() - 1; i >= 0; i--) {
            MolBond mb = query.getBond(i);
            String qs = mb.getQuerystr();
            if (qs != null && qs.equals("NONAROMATIC")) {
                // The new bond has the same atoms and flags but no query string.
                mb = new MolBond(mb.getAtom1(), mb.getAtom2(), mb.getFlags());
                query.removeEdge(i);
                query.add(mb);
            }
        }
    }

    private void standardizeQuery(Molecule mol) throws SearchException {
        // Without a standardizer the molecule is only aromatized.
        if (this.standardizer[0] != null) {
            if (this.tableType == TABLE_TYPE_QUERY_STRUCTURES
                && searchOptions.getSearchType() != DUPLICATE) {
                standardizer[0].setActiveGroup("target");
            } else {
                standardizer[0].setActiveGroup("query");
                standardizer[0].setInactiveTasks("removeexplicith");
            }
            standardizer[0].standardize(mol);
        } else {
            mol.aromatize();
        }
        standardizeNonEnum(mol);
    }

    private void checkAllowedOptions() {
        int searchType = searchOptions.getSearchType();
        // Progressive return hands out hits in the order they are found, so ordering, similarity
        // and non-hits, which all rework the list at the end, are rejected.
        if (runMode == RUN_MODE_ASYNCH_PROGRESSIVE) {
            if (searchType == SIMILARITY) {
                throw new IllegalArgumentException("Progressive return of hits is not supported with similarity search.");
            }
            if (order != NO_ORDERING) {
                throw new IllegalArgumentException("Progressive return of hits is supported only with the " +
                    "NO_ORDERING ordering type. Current orderType=" + order);
            }
            if (searchOptions.isReturnsNonHits()) {
                throw new IllegalArgumentException("Progressive return of hits" +
                                                   " does not currently support returning non-hits");
            }
        }
        // Query structure tables accept any search type with an empty query.
        if (tableType == TABLE_TYPE_QUERY_STRUCTURES && !emptyQuery) {
            if (searchType == SIMILARITY) {
                throw new IllegalArgumentException("SIMILARITY search is not allowed" +
                                                   " on query table: \"" + structureTable + "\"");
            }
            if (searchType == SUBSTRUCTURE) {
                throw new IllegalArgumentException("SUBSTRUCTURE search is not allowed" +
                                                   " on query table: \"" + structureTable + "\"");
            }
            if (searchOptions.isTautomerSearch()) {
                throw new IllegalArgumentException("Tautomer search is not allowed" +
                                                   " on query table: \"" + structureTable + "\"");
            }
        }
        if (tableType == TABLE_TYPE_MARKUSH_LIBRARIES) {
            if (searchType == SUPERSTRUCTURE) {
                throw new IllegalArgumentException("SUPERSTRUCTURE search is not allowed" +
                                                   " on Markush table: \"" + structureTable + "\"");
            }
            if (searchType == SIMILARITY) {
                throw new IllegalArgumentException("SIMILARITY search is not allowed" +
                                                   " on Markush table: \"" + structureTable + "\"");
            }
            if (searchOptions.getChemTermsFilter() != null) {
                throw new IllegalArgumentException("Chemical Termns filtering is not allowed" +
                                                   " on Markush table: \"" + structureTable + "\"");
            }
        }
        if (!tautomerDuplicateSearchTable && searchOptions.isTautomerSearch() &&
            searchType == DUPLICATE) {
            throw new IllegalArgumentException("Tables created without tautomer duplicate filtering (\"" +
                    structureTable + "\")" + " do not support duplicate search with --tautomer option. " + 
                    "Please change your table option " + "'Duplicate search uses tautomers' " +
                    "and regenerate your table for the most accurate " +
                    "tautomer duplication control.");
        }
    } //checkAllowedOptions

    /** 
     * Whether there is a hit not yet returned by {@link #getNextHit()}.
     * Waits until a new hit arrives or the search stops.
     * @see #getNextHit()
     * @return whether there will be a next hit
     *         
     * @throws InterruptedException
     */
   public boolean hasMoreHits() throws InterruptedException {
        if (logger.isLoggable(Level.FINER) && this.stopped && !stopRecorded) {
            logger.finer("ABASThreads stopped; all hits known.");
            stopRecorded = true;
        }
       synchronized (progressiveReturnArray) {
           // Resetting to -1 makes addHit notify on every new hit while this method waits.
           nextNotifProgrArraySize = -1;
           // A loop rather than a single wait, so spurious wakeups and notifications meant for
           // other readers are checked against the array size again.
           while (progressiveReturnArray.size() <= progressiveReturnIdx) {
               //search stopped and all hits already read => no more
               if (stopped) {
                   // This tests stopped, which search() sets in its finally block, so a finished
                   // search also ends the wait.
                   return false;
               }
               progressiveReturnArray.wait();
           }
           return true;
       }
    }

    
    /** 
     * Get the next hit while the search might be still running.
     * A NoSuchElementException is thrown in case no more hit is available.
     * @see #hasMoreHits()
     * @return next previously unreturned hit
     * @throws InterruptedException 
     */
    public int getNextHit() throws InterruptedException{
        if (!hasMoreHits()) {
            throw new NoSuchElementException();
        }
        // progressiveReturnIdx is the read cursor shared with getAvailableNewHits; both reading
        // methods advance the same position.
        synchronized(progressiveReturnArray) {           
            int nextIdx = progressiveReturnIdx++;
            return progressiveReturnArray.get(nextIdx);           
        }
    }
    /**
     * Waits until <code>arraySize</code> new hits are available or the search
     * stops, then returns the hits not returned yet.
     * @param arraySize the number of new hits to wait for
     * @return the hits available already even if the search has not finished.
     */
    public int[] getAvailableNewHits(int arraySize) throws InterruptedException, DatabaseSearchException {
        if (logger.isLoggable(Level.FINER))
            logger.finer("arraySize=" + arraySize);
        synchronized (progressiveReturnArray) {

            // The target size counts from the read cursor. With 10 hits already returned and
            // arraySize 5, the wait lasts until the array holds 15 hits or the search thread
            // finishes.
            nextNotifProgrArraySize = progressiveReturnIdx + arraySize;
            while (!progressiveStopped && progressiveReturnArray.size() < nextNotifProgrArraySize) {
                //search not stopped, waiting for the array size to reach the desired size
                progressiveReturnArray.wait();
            }
            if (logger.isLoggable(Level.FINER)) {
                if (progressiveStopped) {
                    logger.finer("search is stopped");
                }
                logger.finer("progressiveReturnArray.size()=" +  progressiveReturnArray.size() +
                    ", progressiveReturnIdx=" + progressiveReturnIdx);
            }
            //if notified because of some search exception
            if (progressiveStopped && progressiveError.get() != null) {
                throw new DatabaseSearchException("Error", (Throwable) progressiveError.get());
            }
    
            // This can be fewer than arraySize when the search stopped early, or more when further
            // hits arrived before this thread woke; all unread hits are returned.
            int nextHitArraySize = progressiveReturnArray.size() - progressiveReturnIdx;
    
            int[] nextHitArray = new int[nextHitArraySize];
            System.arraycopy(progressiveReturnArray.toArray(), progressiveReturnIdx, nextHitArray, 0, nextHitArraySize);        
            progressiveReturnIdx += nextHitArraySize;
            return nextHitArray;
        }
    }


    /**
     * Waits until the search has finished.
     * 
     * @throws InterruptedException
     */
    public void waitUntilSearchComplete() throws InterruptedException{
        synchronized(progressiveReturnArray) {
            // Ends only after SearchThread's finally block sets progressiveStopped and notifies.
            // progressiveStopped starts true, so a call before any asynchronous progressive run
            // returns at once.
            while (!progressiveStopped) {
                progressiveReturnArray.wait();
            }
        }
    }
}

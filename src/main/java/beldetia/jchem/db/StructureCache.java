/*
 * Keeps an in-memory copy of one table's fingerprints, structure strings, ring-info markers and,
 * for Markush tables, raw cd_markush bytes, so screening can run without querying the table.
 * loadIfNeeded compares the highest update_id in the table's "_UL" log with the counter saved at
 * the last load. On a mismatch, load either reads every row or replays the logged inserts, deletes
 * and updates. Per-row data sits in parallel arrays indexed by row number, while fingerprint ints
 * and packed structure-string bytes are appended into fixed-size int blocks located through
 * posAndLength. After each completed load the rows are sorted by cd_id so find can binary-search
 * them; a row removed since the last full load stays in place with cd_id set to -1.
 */
package beldetia.jchem.db;

import beldetia.descriptors.ReactionFingerprint;
import beldetia.formats.MolFormatException;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;
import beldetia.util.IntVector;
import beldetia.util.MolHandler;
import beldetia.util.SmilesCompressor;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

/**
 * Caches the fingerprints and structure strings of all molecules in a DBMS table.
 * loadIfNeeded() loads the whole table on first use; later calls only apply the
 * changes recorded in the update log table (table name + "_UL") since the last load,
 * or reload everything if the log asks for it or too many rows became invalid.
 */
public final class StructureCache {
    private static final Logger logger = Logger.getLogger(StructureCache.class.getName());

    /**
     * Objects registered through addSearcher and removeSearcher; the list is guarded by its own
     * monitor, not by this cache's lock.
     */
    volatile ArrayList searchers = new ArrayList(); 

    /**
     * Ints per data block. The index inside a block is stored in BITS_IDX = 18 bits, which can
     * address up to 262144 ints, so 65536 fits with room to spare.
     */
    private static final int BLOCK_SIZE = 65536;
    /**
     * Starting length of cd_id, noRingInfoInFP, markushColumn and posAndLength after every
     * resetCache; ensureCapacity grows them beyond it.
     */
    int initialCapacity;

    /**
     * Each inner array holds BLOCK_SIZE ints. A row's fingerprint ints are written first, followed
     * directly by its structure-string bytes packed four per int.
     */
    private int[][] data = null; //assigned in resetCache/addBlock   
    /**
     * Row id per cached row, in ascending order after each completed load so find works; -1 marks
     * a row deleted or updated in the table since it was read.
     */
    private int[] cd_id;
    private boolean[] noRingInfoInFP; //set when the flags column says the fingerprint has no ring info
    private byte[][] markushColumn; //dealing with caching of Markush structures

    /**
     * Each posAndLength entry holds the int index inside a block in bits 0-17, the block number in
     * bits 18-44, and the structure string's byte length from bit 45 up.
     */
    private static final int BITS_IDX = 18;
    private static final int BITS_BLOCK = 27; // 18 + 27 = 45, the rest is length
    private static final int BITS_POSITION = BITS_IDX + BITS_BLOCK;

    /**
     * Example: a row whose fingerprint starts at block 2, index 100, with a 30-byte stored string,
     * is (30L << 45) | (2L << 18) | 100.
     */
    private long[] posAndLength; //structure string length, block and index in block packed together

    /**
     * Length value reserved for a null structure string; getStructureStringInBytes returns null
     * when it reads it.
     */
    private static final int NULL_LENGTH = (1 << 18) - 1;
    /**
     * POS_MASK keeps the low 45 bits (block and index together); POS_MASK_IDX keeps only the low
     * 18 bits (index in block).
     */
    private static final long POS_MASK = (1L << BITS_POSITION) - 1L;
    private static final long POS_MASK_IDX = (1L << BITS_IDX) - 1L;
    
    /**
     * Rows appended since the last resetCache, valid and invalid alike; array slots at or beyond
     * this index are unused capacity.
     */
    private int rowCount = 0;

    /**
     * update_id the cached contents correspond to; -1 until the first load completes.
     */
    long updateCounter;
    int fpColumnCount;  //counts fingerprint columns only
    /**
     * Set only in the constructor when columnsToCache is 0, otherwise it stays 0; reaction
     * screening uses it to split chemical from structural columns.
     */
    int cfpColumnCount; //counts int columns of the chemical fingerprint
    String tableName = null;
    String logTableName = null;
    ConnectionHandler conh = null;
    Connection con = null;
    /**
     * Read both when a string is stored and when it is read back, so the same setting must hold
     * for the cache's whole life; the constructor turns it off for query tables.
     */
    private boolean compressSmiles = true;
    private SmilesCompressor smilesCompressor = null;
    /**
     * Latest MAX(update_id) read by isValid or load; it becomes updateCounter only when a load
     * finishes without failure.
     */
    private long currentUpdateCounter = 0;
    private boolean loaded = false; //flag is set when load() successfully finished
    
    private DatabaseProperties dbProp = null;
    /**
     * Rows set to -1 since the last full load; resetCache clears it, and load compares it with
     * rowCount to decide on a full reload.
     */
    private int invalidRows = 0;
    /**
     * DBMS type code from DatabaseOptions, used for fetch sizes and the PostgreSQL auto-commit
     * handling.
     */
    private int rdbms;
    
    private CachePool cachePool;

    
    //out of memory is always reported together with unsuccesful
    public static final int STATUS_LOADED = 1;
    /**
     * The status bits are OR-ed together, so one result can carry several, e.g. STATUS_UPDATED |
     * STATUS_LOADED = 3 when an incremental load fell back to a full reload.
     */
    public static final int STATUS_UPDATED = 1<<1;
    public static final int STATUS_UNSUCCESFUL = 1<<2;
    public static final int STATUS_OUT_OF_MEMORY = 1<<3;
    
    /**
     * Time in milliseconds of the last loadIfNeeded call; Long.MAX_VALUE until the first one.
     */
    long lastSearch = Long.MAX_VALUE;
    String timeStamp = null;
    
    /**
     * Set from the table type in the constructor: reactionTable routes screening to
     * getScreenedReaction, markushTable adds the cd_markush column, and queryTable selects
     * cd_smarts and turns compression off.
     */
    boolean reactionTable = false;
    boolean markushTable = false;
    boolean queryTable = false;
    public static final int QUERY_TABLE_ENUMERATION_LIMIT = 500;
    /**
     * One-character string holding ASCII character 30.
     */
    public static final String SMARTS_SEPARATOR = new Character((char)30).toString(); // RECORD SEPARATOR ASCII Char 30
    
    /**
     * Reads the table type and, when columnsToCache is 0, the fingerprint layout through conh, so
     * construction runs queries and can throw SQLException; no rows are read until loadIfNeeded.
     */
    StructureCache(ConnectionHandler conh, String tableName, int columnsToCache, int initialCapacity, 
            boolean indexTable, CachePool cachePool, String timeStamp) throws SQLException, DatabaseSearchException {
        this.initialCapacity = initialCapacity;
        this.cachePool = cachePool;
        this.timeStamp = timeStamp;
        // dbProp must exist before setConnection, which passes it the connection handler.
        dbProp = new DatabaseProperties(conh, indexTable);
            
        setConnection(conh);
        // The compressor is created while compressSmiles is still true, before the query-table
        // check below can turn compression off.
        if(compressSmiles) {
            smilesCompressor = new SmilesCompressor();
        }
        updateCounter = -1;
        fpColumnCount = columnsToCache;
        
        // Without a given column count, fpColumnCount becomes the chemical fingerprint's int count
        // plus the number of structural fingerprint columns, and cfpColumnCount keeps the first
        // part.
        if (fpColumnCount == 0) {
            int numberOfBits = 0;
            numberOfBits = FingerprintHandler.getNumberOfBits(conh, tableName, indexTable);
            // A bit count of Integer.MIN_VALUE is treated as "no fingerprint information" and
            // stops construction.
            if (numberOfBits == Integer.MIN_VALUE){
                throw new DatabaseSearchException(
                    "No fingerprint information for " + tableName
                    + "\n Run \"jcman -t\" or check the JChemProperties table for structure tables");
            }
            cfpColumnCount = FingerprintHandler.translateBitCountToIntCount(numberOfBits);
            fpColumnCount = cfpColumnCount
                + FingerprintHandler.getNumberOfStructuralFPColumns(conh, tableName, indexTable);
        }       
        this.tableName = tableName;
        logTableName = tableName + "_UL";
        rdbms = DatabaseOptions.getDBMSType(con);
        int tableType = dbProp.getTableType(tableName);
        reactionTable = (tableType == TableTypeConstants.TABLE_TYPE_REACTIONS);
        markushTable = (tableType == TableTypeConstants.TABLE_TYPE_MARKUSH_LIBRARIES);
        queryTable = (tableType == TableTypeConstants.TABLE_TYPE_QUERY_STRUCTURES);
        // SMARTS strings of query tables are stored and returned exactly as read.
        if(queryTable) {
            //do not compress SMARTS
            compressSmiles = false;
        }
    }

    /** add a searcher to the list of searchers using this StructureCache. */
    public void addSearcher(Object searcher){
        synchronized(searchers) {
            searchers.add(searcher);
        }
    }
    
    /** remove a searcher from the list of searchers using this StructureCache. */
    public void removeSearcher(Object searcher){
        synchronized(searchers) {
            searchers.remove(searcher);
        }
    }
    
    /**
     * Takes over another cache's arrays by reference, so both instances share the same storage
     * afterwards. Only the listed fields are taken; pos, block, loaded, cfpColumnCount,
     * compression and the table-type flags keep this instance's values.
     */
    synchronized void copy(StructureCache that){
        this.initialCapacity = that.initialCapacity;
        this.data = that.data;
        this.cd_id = that.cd_id;
        this.noRingInfoInFP = that.noRingInfoInFP;
        this.markushColumn = that.markushColumn;
        this.posAndLength = that.posAndLength;
        this.rowCount = that.rowCount;
        this.updateCounter = that.updateCounter;
        this.fpColumnCount = that.fpColumnCount;
        this.tableName = that.tableName;
        this.dbProp = that.dbProp;        
    }
    
    /**
     * Builds SELECT [cd_id,] cd_fp1..cd_fpN, cd_smiles or cd_smarts, cd_flags [, cd_markush] FROM
     * table. With idNeeded and N = 2 it gives "SELECT cd_id,cd_fp1,cd_fp2,cd_smiles,cd_flags FROM
     * T". The loaders rely on this order for their column numbers: id 1, fingerprints from 2,
     * structure N+2, flags N+3, Markush N+4.
     */
    private String getQueryString(boolean idNeeded) {
        StringBuffer sb = new StringBuffer("SELECT ");
        if(idNeeded) {
            sb.append("cd_id");
            sb.append(",");
        }
        int i;
        for (i = 0; i < fpColumnCount; i++){
            sb.append("cd_fp");
            sb.append(i+1);
            sb.append(",");
        }
        if(queryTable) {
            sb.append("cd_smarts");
        } else {
            sb.append("cd_smiles");
        }
        sb.append(",");
        sb.append("cd_flags");
        if (markushTable) {
            sb.append(",");
            sb.append("cd_markush");
        }
        sb.append(" FROM ");
        sb.append(tableName);
        return sb.toString();
    }
    
    /*
     * loads the whole table on first call, afterwards applies the changes logged
     * in the update log table since the last load. Returns the STATUS_* flags.
     */
    private synchronized int load(ConnectionHandler conh) throws SQLException {
        // The log counter is read before anything is loaded, so every change up to it is applied
        // and updateCounter is set to exactly that value. Anything logged afterwards makes the
        // next isValid report the cache as stale.
        int status = 0;
        setConnection(conh);
        currentUpdateCounter = getCurrentUpdateCounter(logTableName, conh);
        if (!loaded){ //no fingerprint data exists in-memory
            status |= STATUS_LOADED;
            status |= load((IntVector)null); //load everything      
        } else { 
            status |= STATUS_UPDATED;
            IntVector updates = new IntVector();
            IntVector inserts = new IntVector();
            IntVector deletes = new IntVector();
            boolean loadByComparingIDList = false;
            boolean loadAll = false;

            // Only log entries with update_id in (updateCounter, currentUpdateCounter] are read;
            // each holds one text line describing a change.
            if (updateCounter < currentUpdateCounter){  //if there were updates in the table loaded
                String sql = "SELECT update_info FROM " + logTableName
                    + " WHERE update_id>" + updateCounter + " AND update_id<="
                    + currentUpdateCounter;
                Statement stmt = con.createStatement();
                ResultSet rs = stmt.executeQuery(sql);
                while (rs.next()){
                    String change = rs.getString(1);
                    // A null entry or "Updates" means a bulk change that names no ids, so the rest
                    // of the log is skipped and everything is reloaded.
                    if (change == null || change.equals("Updates")){
                        //mass update: reload everything
                        loadAll = true;
                        break;
                    } else {
                        // Entry formats are "Update:<id>", "Insert:<id>" and "Deleted:<id>"; for
                        // example "Deleted:17".substring(8) gives "17". A non-numeric id makes
                        // parseInt throw NumberFormatException, and text matching none of the
                        // forms is ignored.
                        if (change.startsWith("Update:")){
                            String num = change.substring(7);
                            updates.addElement(Integer.parseInt(num));
                        } else if (change.startsWith("Insert:")){
                            String num = change.substring(7);
                            inserts.addElement(Integer.parseInt(num));
                        } else if (change.startsWith("Deleted:")){
                            String num = change.substring(8);
                            deletes.addElement(Integer.parseInt(num));
                        } else if (change.equals("Inserts") || change.equals("Deletes")){
                            loadByComparingIDList = true;
                        }
                    }
                }
                rs.close();
                stmt.close();
            } 

            if (loadAll){
                status |= load((IntVector)null);
                status |= STATUS_LOADED;
            } else {
                // In comparison mode, cached rows missing from the table are invalidated and
                // uncached table ids are loaded, except updated ids, which are handled below.
                // Otherwise only the logged deletes are invalidated and the logged inserts
                // appended.
                if (loadByComparingIDList){
                    IntVector idList = getMissingIDsAndMarkDeleted(updates);
                    status |= load(idList);
                } else {                    
                    markAsInvalid(deletes);
                    status |= load(inserts);
                }
                // On failure, return before sorting and before updateCounter moves, so isValid
                // keeps reporting the cache as stale.
                if ((status & STATUS_UNSUCCESFUL) > 0){
                    return status;
                }
                // An update is handled as a delete plus an insert: the old copy is invalidated and
                // the fresh row appended, unless more than 10% of rows are now invalid. Example:
                // rowCount 1000 with 101 invalid gives 0.101, so everything is reloaded. With
                // rowCount 0 and nothing invalid the quotient is NaN, the comparison is false, and
                // load(updates) runs.
                markAsInvalid(updates);
                if ((double) invalidRows / (double) rowCount > 0.10){  //too many invalid rows
                    status |= load((IntVector) null);
                    status |= STATUS_LOADED;
                } else {
                    status |= load(updates);
                }
            }
        }
        if ((status & STATUS_UNSUCCESFUL) > 0){
            return status;
        }
        // Appended rows break the cd_id order, so the rows are re-sorted before find is used
        // again; -1 rows sort ahead of all larger ids.
        qsort();
        updateCounter = currentUpdateCounter;
        loaded = true;
        return status;
    }
    /**
    * marks the rows with the given ids as invalid
    * @param idList the id's of rows to be marked as invalid
    */
    private void markAsInvalid(IntVector idList){
        qsort(); // an earlier call or load may have left -1 entries or unsorted rows
        // Every lookup is done before any row is changed, because writing -1 into cd_id breaks the
        // sort order that find's binary search needs. The second pass skips ids not found and rows
        // already at -1, so a duplicate id in idList is counted once.
        int[] found = new int[idList.size()];
        for (int x = 0; x < idList.size(); x++){
            found[x] = find(idList.elementAt(x));
        }
        for (int x = 0; x < found.length; x++){
            int idx = found[x];
            if (idx != -1 && cd_id[idx] != -1){
                cd_id[idx] = -1;
                invalidRows++;
            }
        }
    }
    
    /**
     * Called at the start of each load and isValid, so con and dbProp always use the handler
     * passed in most recently.
     */
    private void setConnection(ConnectionHandler conh) {
        //con always comes from conh here.
        this.conh = conh;
        con = this.conh.getConnection();
        dbProp.setConnectionHandler(conh);
    }

    /**
     * Scans every cd_id in the table once and relies on cd_id being sorted for find. A table id
     * not in the cache is returned for loading unless it is in exclude. A cached row whose id the
     * scan never returns is set to -1 and counted in invalidRows.
     */
    private IntVector getMissingIDsAndMarkDeleted(IntVector exclude) throws SQLException  {
        IntVector newList = new IntVector();
        boolean[] found = new boolean[cd_id.length];
        Statement stmt = con.createStatement();
        DatabaseOptions.setFetchSize(stmt, 2000, rdbms);
        // exclude is sorted in place before its binary-search lookups below.
        exclude.sort();
        String sql = "SELECT cd_id FROM " + tableName;
        ResultSet rs = stmt.executeQuery(sql);

        while (rs.next()){
            int id = rs.getInt(1);
            int idx = find(id);
            if (idx == -1){
                if (exclude.indexOfWithBinarySearch(id) == -1){
                    newList.addElement(id);
                }
            } else {
                found[idx] = true;
            }
        }
        rs.close();
        stmt.close();
        for (int x = 0; x < rowCount; x++){
            if (!found[x]){
                cd_id[x] = -1;
                invalidRows++;
            }
        }
        return newList;
    }
    
    
    /*
    * loads the rows with the given ids, or the whole table after a reset if idList is null.
    */
    private synchronized int load(IntVector idList) throws SQLException {
        int status = 0;
        if (idList == null){
            resetCache();  //so it can be used for initial load or full reload
        } else if (idList.size() == 0){
            return status;
        }

        //dbms dependent code:
        if (DatabaseOptions.getDBMSType(con) == DatabaseOptions.HSQLDB){ // HSQLDB
            if (idList == null){
                return loadHSQLDB();
            } else {
                return loadHSQLDBList(idList);
            }
        } else if (DatabaseOptions.getDBMSType(con) == DatabaseOptions.MYSQL && idList == null) { // MySQL
            String qstring = getQueryString(true);
            return loadMySQL(qstring);
        }
        
        // The PostgreSQL JDBC driver honours the fetch size only with auto-commit off, so
        // auto-commit is switched off for the load and back on afterwards only if it was on
        // before.
        boolean prevAutoCommit = false; 
        if (rdbms == DatabaseOptions.POSTGRESQL){
            prevAutoCommit = con.getAutoCommit();
            if (prevAutoCommit) {
                con.setAutoCommit(false);
            }
        }
        
        boolean moreBatchToRead = false;
        int bpos = 0;
        do {
            String qstring = getQueryString(true); 

            // Partial loads send at most 1000 ids per IN list. Example with 2500 ids: batches
            // 0-999 and 1000-1999 set moreBatchToRead, then 2000-2499 clears it. A full load runs
            // the loop once with no WHERE clause.
            if (idList != null) {
                StringBuffer sb = new StringBuffer(" WHERE cd_id IN (");
                int endPos = bpos + 1000;
                if (endPos > idList.size()-1) {
                    endPos = idList.size();
                    moreBatchToRead = false;
                } else {
                    moreBatchToRead = true;
                }
                for (int x = bpos; x < endPos; x++) {
                    int cd_id = idList.elementAt(x);
                    if (x != bpos) {
                        sb.append(",");
                    }
                    sb.append(cd_id);
                }
                sb.append(")");
                qstring += sb;
                bpos = endPos;
            }
           
            Statement stmt = con.createStatement();
            DatabaseOptions.setFetchSize(stmt, 2000, rdbms);
            ResultSet rs = stmt.executeQuery(qstring);
            // intFP is reused for every row; addStructure copies its values into the blocks, so
            // overwriting it for the next row leaves the stored data unchanged.
            int[] intFP = new int[fpColumnCount];
            while (rs.next()) {
                int cd_id = rs.getInt(1);
                int i;
                for (i = 0; i < fpColumnCount; i++) {
                    intFP[i] = rs.getInt(i+2);
                }
                String smiles = DatabaseTools.readString(rs, fpColumnCount+2);
                String flags = rs.getString(fpColumnCount+3);
                byte[] markush = null;
                if (markushTable) {
                    markush = DatabaseTools.readBytes(rs, fpColumnCount+4);
                }
                // Flags with 'r' or 'm' make screening compare this row against the no-ring query
                // fingerprint.
                boolean noRingInFP = flagsIndicateNoRingInfoInFP(flags);
                // A refusal means the memory limit was hit. Loading stops at once, and rows added
                // so far stay in the arrays.
                if (!addStructure(cd_id, smiles, intFP, noRingInFP, markush)) {
                    status |= STATUS_OUT_OF_MEMORY;
                    status |= STATUS_UNSUCCESFUL;
                    rs.close();
                    stmt.close();
                    return status;
                }
            }
            rs.close();
            stmt.close();
        } while (moreBatchToRead);
        
        if (rdbms == DatabaseOptions.POSTGRESQL && prevAutoCommit){
            con.setAutoCommit(true);
        }
        return status;
    }

    /*
    HSQLDB full load: reads blocks of rows with cd_id above the highest one read so far
    */
    private synchronized int loadHSQLDB() throws SQLException {
        // Pages through the table by cd_id: each query returns at most 1024 rows with cd_id above
        // the largest seen so far, and the loop ends at the first empty page or on failure.
        // Example: ids 1..2000 take pages 1-1024, 1025-2000 and one empty page. Since maxId starts
        // at 0, rows with cd_id 0 or below are never read.
        int status = 0;
        int blockSize = 1024;
        PreparedStatement pstmt = con.prepareStatement(getQueryString(true) + " WHERE cd_id>? ORDER BY cd_id");
        DatabaseOptions.setFetchSize(pstmt, blockSize, rdbms);
        pstmt.setMaxRows(blockSize);
        int[] intFP = new int[fpColumnCount];
        int maxId = 0;
        boolean success;
        do {
            int cd_id = 0;
            pstmt.setInt(1, maxId);
            ResultSet rs = pstmt.executeQuery();
            success = false;
            while (rs.next()) {
                success = true;
                cd_id = rs.getInt(1);
                if (cd_id > maxId){
                    maxId = cd_id;
                }
                int i;
                for (i = 0; i < fpColumnCount; i++) {
                    intFP[i] = rs.getInt(i+2);
                }
                String smiles = DatabaseTools.readString(rs, fpColumnCount+2);
                String flags = rs.getString(fpColumnCount+3);
                byte[] markush = null;
                if (markushTable) {
                    markush = DatabaseTools.readBytes(rs, fpColumnCount+4);
                }
                boolean noRingInFP = flagsIndicateNoRingInfoInFP(flags);
                if (!addStructure(cd_id, smiles, intFP, noRingInFP, markush)) {
                    status |= STATUS_OUT_OF_MEMORY;
                    status |= STATUS_UNSUCCESFUL;
                    success = false;
                    break;    
                }
            }
            rs.close();
        } while (success); //until end of table
        pstmt.close();
        return status;
    }

    /*
    HSQLDB partial load: queries each id separately
    */
    private synchronized int loadHSQLDBList(IntVector idList) throws SQLException {
        // Runs one query per id using the id-less column list, so its column numbers are one lower
        // than in the other loaders; an id with no row in the table is skipped.
        int status = 0;
        PreparedStatement pstmt = con.prepareStatement(getQueryString(false) + " WHERE cd_id=?");
        int[] intFP = new int[fpColumnCount];
        for (int x = 0; x < idList.size(); x++) {
            int cd_id = 0;
            cd_id = idList.elementAt(x);
            pstmt.setInt(1, cd_id);
            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) {
                int i;
                for (i = 0; i < fpColumnCount; i++) {
                    intFP[i] = rs.getInt(i+1);
                }
                String smiles = DatabaseTools.readString(rs, fpColumnCount+1);
                String flags = rs.getString(fpColumnCount+2);
                byte[] markush = null;
                if (markushTable) {
                    markush = DatabaseTools.readBytes(rs, fpColumnCount+3);
                }
                boolean noRingInFP = flagsIndicateNoRingInfoInFP(flags);
                rs.close();
                if (!addStructure(cd_id, smiles, intFP, noRingInFP, markush)) {
                    status |= STATUS_OUT_OF_MEMORY;
                    status |= STATUS_UNSUCCESFUL;
                    break;       
                }
            }
        }             
        pstmt.close();
        return status;
    }    
    
    /**
     * Appends one row. It checks memory every 1000 rows and grows the per-row arrays, then moves
     * to a fresh block if the fingerprint would not fit wholly in the current one. It then writes
     * the fingerprint, then the ASCII (optionally compressed) string bytes after it, and records
     * their start and byte length. Returns false only when the memory check fails.
     */
    private boolean addStructure(int id, String smiles, int[] intFP, boolean noRingsInFP, byte[] markush){
        if (!checkMemorySizeAndFreeIfNecessary()) {
            return false;
        }
        ensureCapacity(rowCount + 1);
        cd_id[rowCount] = id;
        noRingInfoInFP[rowCount] = noRingsInFP;
        if (markushTable) {
            markushColumn[rowCount] = markush;
        }
        // The test is >=, so even a fingerprint that would end exactly at the block end moves on.
        // Example: 16 columns at pos 65520 gives 65536 and a new block. This keeps each
        // fingerprint inside one block and its string's start index below BLOCK_SIZE.
        if (pos + fpColumnCount >= BLOCK_SIZE){
            pos = 0; //fingerprint must not cross a block boundary
            addBlock();
        }

        // Captured before anything is written, so it points at the fingerprint's first int; the
        // structure string begins fpColumnCount ints later.
        long posAndBlock = ((long)block << BITS_IDX) | pos;

        addData(intFP);
        // A null string stores no bytes and keeps NULL_LENGTH. Otherwise the recorded length is
        // the byte count after compression, which is what the reader needs before decompressing.
        long length = NULL_LENGTH;
        try {
            byte[] bytes = null;
            if (smiles != null) {
                bytes = smiles.getBytes("ASCII");
                if (compressSmiles) {
                    bytes = smilesCompressor.compress(bytes);
                }
                addData(bytes);
                length = bytes.length;
            }
        } catch (UnsupportedEncodingException e) {}
        posAndLength[rowCount] = (length << BITS_POSITION) | posAndBlock;
        rowCount++;
        return true;
    }
    
    /**
     * Packs the bytes four per int, first byte most significant, with the last int zero-padded.
     * The int count comes from FingerprintHandler for 8 bits per byte. Readers take back only
     * length bytes, so padding is never returned.
     */
    private void addData(byte[] bytes){
        int size = FingerprintHandler.translateBitCountToIntCount(8 * bytes.length);
        int[] ints = new int[size];
        for (int x = 0; x < size; x++){
            ints[x] = getBytesInInt(bytes, x);
        }
        addData(ints);
    }

    /*
    * position is the index of the int, each int holds 4 bytes
    */
    private static int getBytesInInt(byte[] bytes, int position){
        // Builds the int from bytes 4*position to 4*position+3. Bytes past the array count as 0,
        // and the loop adds the last byte first (m = 1) and the first byte last (m = 2^24). Lower
        // bytes are taken unsigned (b + 256 when negative). The top byte stays signed, so
        // multiplying by 2^24 gives the right sign bits: 0x80 becomes 0x80000000. Example: bytes
        // 43 43 4F give 0x43434F00.
        int part = 0;
        int m = 1;
        int size = bytes.length;
        for (int j = 3; j >= 0; j--){
            int p = 4 * position + j;
            int i;
            byte b = 0;
            if (p < size){
                b = bytes[p];
            }
            if ((b < 0)){
                //java byte is signed, assuming big endian here
                if (j > 0){
                    i = b + 256;
                } else {
                    i = (int)b;
                }
            } else {
                i = (int)b;
            }
            part = part + i * m;
            m *= 256;
        }
        return part;
    }

    /**
     * Replaces all storage with fresh arrays: one block, per-row arrays of initialCapacity, and
     * the cursor at block 0, index 0. A cache that shared the old arrays through copy keeps them.
     */
    private void resetCache(){
        rowCount = 0;
        invalidRows = 0;
        data = new int[1][];
        data[0] = new int[BLOCK_SIZE];
        cd_id = new int[initialCapacity];
        noRingInfoInFP = new boolean[initialCapacity];
        if (markushTable) {
            markushColumn = new byte[initialCapacity][];
        }
        posAndLength = new long[initialCapacity];
        pos = 0;
        block = 0;
    }

    /**
     * Append cursor: pos is the next free int in data[block]; only addData, addBlock and the
     * boundary check in addStructure move it.
     */
    int pos; //position of cursor for adding in the block
    int block;

    /**
     * int[] version of addData, starts a new block when the current one is full.
     */
    private void addData(int [] ints){
        int size = ints.length;
        for (int x = 0; x < size; x++){
            // The check comes before each write, so a new block is opened only when another int
            // needs it; a structure string can therefore span blocks, unlike a fingerprint.
            if (pos >= BLOCK_SIZE){
                pos = 0;
                addBlock();
            }
            data[block][pos++] = ints[x];
        }
    }

    /**
     * Advances to the next block and grows the outer array by about half plus one when it is full,
     * giving lengths 1, 2, 4, 7, 11 and so on. Callers set pos to 0 first.
     */
    private void addBlock(){
        block++; //block 0 is allocated in resetCache
        if (block >= data.length){
            int[][] newData = new int[ (data.length * 3) / 2 + 1][];
            System.arraycopy(data, 0, newData, 0, data.length);
            data = newData;
        }
        data[block] = new int[BLOCK_SIZE];
    }
    
    /**
     * Reads the table in cd_id ranges of 1000 between MIN and MAX. Example: ids 5..2300 are read
     * as [5,1005), [1005,2005) and [2005,3005). On an empty table both aggregates are SQL NULL,
     * which getInt reads as 0, so one query for [0,1000) runs.
     */
    private synchronized int loadMySQL(String statement) throws SQLException {
        int status = 0;
        int blockSize = 1000;
        Statement stmt = con.createStatement();
        ResultSet rs = stmt.executeQuery("SELECT MIN(CD_ID) FROM " + tableName);
        int minid;
        int maxid;
        if (rs.next()) {
            minid = rs.getInt(1);
        } else {
            throw new SQLException("Can't get lowest CD_ID");
        }
        rs.close();
        rs = stmt.executeQuery("SELECT MAX(CD_ID) FROM " + tableName);
        if (rs.next()) {
            maxid = rs.getInt(1);
        } else {
            throw new SQLException("Can't get highest CD_ID");
        }
        rs.close();
        stmt.close();
        int current_id = minid;
        statement += " WHERE CD_ID>=? AND CD_ID<?";
        PreparedStatement pstmt = con.prepareStatement(statement);
        DatabaseOptions.setFetchSize(pstmt, 2000, rdbms);

        int[] intFP = new int[fpColumnCount];
        for(; current_id <= maxid; current_id += blockSize) {
            pstmt.setInt(1, current_id);
            pstmt.setInt(2, current_id+blockSize);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                int cd_id = rs.getInt(1);
                int i;
                for (i = 0; i < fpColumnCount; i++){
                    intFP[i] = rs.getInt(i+2);
                }
                String smiles = DatabaseTools.readString(rs, fpColumnCount+2);
                String flags = rs.getString(fpColumnCount+3);
                byte[] markush = null;
                if (markushTable) {
                    markush = DatabaseTools.readBytes(rs, fpColumnCount+4);
                }
                boolean noRingInFP = flagsIndicateNoRingInfoInFP(flags);
                if (!addStructure(cd_id, smiles, intFP, noRingInFP, markush)) {
                    status |= STATUS_OUT_OF_MEMORY;
                    status |= STATUS_UNSUCCESFUL;
                    rs.close();
                    pstmt.close();
                    return status;
                }
            }
            rs.close();
        }
        pstmt.close();
        return status;
    }
    
    /**
     * The pool is consulted only when rowCount is a multiple of 1000, including 0 for the very
     * first row; at 999 this returns true at once. Over the limit, the pool is asked to drop one
     * table cache, with this table's name passed. Loading stops only if that request fails.
     */
    private boolean checkMemorySizeAndFreeIfNecessary(){
        if (rowCount % 1000 != 0){
            return true;
        }
        if (cachePool == null){
            return true;
        }
        long totalSize = cachePool.getTotalCacheSize();
        if (logger.isLoggable(Level.FINER)){
            logger.finer("current size:" + getEstimatedMemorySize() + "\n" +
            "total size:" + totalSize + "\n" + "max size:" + cachePool.maxCacheMemory);
        }
        if (totalSize > cachePool.maxCacheMemory){
            boolean success = cachePool.dropOneTableCache(tableName);
            if (!success){
                return false;
            }
        }
        return true;
    }
    
    /*
    * if i is bigger than array length array is expanded
    */
    private void ensureCapacity(int i){
        // All per-row arrays grow together to old*5/4 + 11, so they always keep the same length,
        // which swap and the index-based getters need. Example: 100 becomes 136, and an
        // initialCapacity of 0 becomes 11 on the first row.
        if (cd_id.length < i){
            int oldSize = cd_id.length;
            int newSize = (oldSize * 5) / 4 + 11;
            int[] old = cd_id;
            cd_id = new int[newSize];
            System.arraycopy(old, 0, cd_id, 0, oldSize);
            long[] old2 = posAndLength;
            posAndLength = new long[newSize];
            System.arraycopy(old2, 0, posAndLength,0, oldSize);
            boolean[] old3 = noRingInfoInFP;
            noRingInfoInFP = new boolean[newSize];
            System.arraycopy(old3, 0, noRingInfoInFP,0, oldSize);
            
            if (markushTable) {
                byte[][] old4 = markushColumn;
                markushColumn = new byte[newSize][];
                System.arraycopy(old4, 0, markushColumn, 0, oldSize);
            }
        }
    }

    /**
     * loads or updates the structure cache if necessary
     */
    public synchronized int loadIfNeeded(ConnectionHandler conh) throws SQLException {
        // Records the call time and lets the pool purge expired tables; nothing more happens if
        // isValid finds the cache current. Otherwise the load runs under the pool's monitor, so
        // loadIfNeeded calls of caches sharing that pool load one at a time. A pool with
        // maxCacheMemory 0 refuses without loading, and any unsuccessful result removes this table
        // from the pool's cacheHash.
        int status = 0;
        lastSearch=System.currentTimeMillis();
        cachePool.purgeExpiredTables(tableName);
        if (!isValid(conh)){
            Object o = cachePool;
            if (o == null){
                o = new Object();
            }
            synchronized(o){ 
                if (cachePool.maxCacheMemory == 0){
                    status |= STATUS_UNSUCCESFUL;
                    status |= STATUS_OUT_OF_MEMORY;
                } else {
                    status |= load(conh);
                }
                if ((status & STATUS_UNSUCCESFUL) > 0){
                    cachePool.cacheHash.remove(tableName);
                }
            }
        }             
        return status;
    }

    long getUpdateCounter(){
        return updateCounter;
    }

    /**
     * returns the number of int columns cached.
     * The array passed to getFingerprint() must have at least this size.
     */
    public int getColumnCount() {
        return fpColumnCount;
    }

    /**
     * returns the id of specified array cell
     */
    public final int getId(int index){
        // index is a row number, not an id; the result is -1 for a row invalidated since the last
        // full load.
        return cd_id[index];
    }

    /**
     * copies the cached fingerprint of the row specified by index into fp
     */
    public final void getFingerprint(int index, int[] fp){
        final int size = fpColumnCount;
        final long pl = posAndLength[index];
        // Only the low 45 bits locate the data, and the length above them is masked off. The
        // rollover check matches addData's block order.
        final long pos = pl & POS_MASK;
        int block = (int)(pos >>> BITS_IDX);
        int p = (int)(pos & POS_MASK_IDX);
        for (int x = 0; x < size; x++){
            fp[x] = data[block][p];
            if (++p >= BLOCK_SIZE){
                p = 0;
                block++;
            }
        }
    }

    /**
     * adds to vec the ids of all valid rows whose cached fingerprint passes the screening
     * against the query fingerprint; rows failing it are also added (to both vectors)
     * when hitsForZeroMatchCount is not null
     */
    final void getScreened(int[] fp, int[] fp_noRing, IntVector vec, boolean forSuperstructure, boolean forFullSearch, IntVector hitsForZeroMatchCount){
        // Reaction tables need their stored fingerprint transformed before comparison, so they
        // take a separate path.
        if (reactionTable){
            getScreenedReaction(fp, fp_noRing, vec, forSuperstructure, forFullSearch, hitsForZeroMatchCount);
        } else {
            for (int index=0; index<rowCount; index++) {
                int id = cd_id[index];
                if (id != -1) {
                    // Rows without ring info are compared against fp_noRing instead of fp, and
                    // never by exact equality.
                    final boolean noRingInfo = noRingInfoInFP[index];
                    final long pos = posAndLength[index] & POS_MASK;
                    final int block = (int) (pos >>> BITS_IDX);
                    int p = (int) (pos & POS_MASK_IDX);
                    int x = 0;
                    // A single block array is indexed directly, which works because addStructure
                    // never splits a fingerprint across blocks.
                    int[] d = data[block];
                    boolean match = true;
                    while (x < fpColumnCount) {
                        int query;
                        if (noRingInfo){
                            query = fp_noRing[x];
                        } else {
                            query = fp[x];
                        }
                        // Per int: a full search demands equality; for superstructure the stored
                        // bits must lie within the query; otherwise the query bits must lie within
                        // the stored ones. Example: query 0110 and stored 1110 give (1110 & 0110)
                        // = 0110, so they match in the default case but not for superstructure,
                        // where 0110 differs from 1110.
                        if (forFullSearch && !noRingInfo){ // a full SSS search for fp with noRingInfo does not make sense
                            match = query == d[p];
                        } else {
                            if (forSuperstructure) { // structure on comparison side
                                match = (d[p] & query) == d[p];
                            } else { // core structure on bit side
                                match = (d[p] & query) == query;
                            }
                        }
                        if (!match) {
                            break;
                        }
                        p++;
                        x++;
                    }
                    if (match) {
                        vec.addElement(id);
                    } else if (hitsForZeroMatchCount != null) {
                        hitsForZeroMatchCount.addElement(id);
                        vec.addElement(id);
                    }
                }
            }
        }
    }

    /**
     * as the first getScreened(), but only the rows whose ids are in filter are screened.
     * If filter is null the first version is called.
     */
       
    final void getScreened(int[] fp, int[] mfp, IntVector vec, IntVector filter, boolean forSuperstructure, boolean forFullSearch, IntVector hitsForZeroMatchCount){
        if (reactionTable){
            getScreenedReaction(fp, mfp, vec, filter, forSuperstructure, forFullSearch, hitsForZeroMatchCount);
        } else {
            if (filter == null){
                getScreened(fp, mfp, vec, forSuperstructure, forFullSearch, hitsForZeroMatchCount);
            } else {
                int index, id, x, p, block;
                boolean noRingInfo;
                int size = filter.size(); 
                rows:
                for (int i = 0; i < size; i++) {
                    // Rows are visited in filter order; filtered ids not in the cache are skipped,
                    // and a null fp lets every valid filtered row through without screening.
                    index = find(filter.elementAt(i));

                    if (index != -1) {
                        id = cd_id[index];
                        if (id != -1) {
                            noRingInfo = noRingInfoInFP[index];
                            if ((fp != null)) {
                                long pos = posAndLength[index] & POS_MASK;
                                block = (int) (pos >>> BITS_IDX);
                                p = (int) (pos & POS_MASK_IDX);
                                int query;
                                int[] d = data[block];
                                boolean match;
                                for (x = 0; x < fpColumnCount; x++) {
                                    if (noRingInfo) {
                                        query = mfp[x];
                                    } else {
                                        query = fp[x];
                                    }
                                    if (forFullSearch && !noRingInfo) { // a full SSS search for fp with noRingInfo does not make sense
                                        match = query == d[p];
                                    } else {
                                        if (forSuperstructure) { // structure on comparison side
                                            match = (d[p] & query) == d[p];
                                        } else { // core structure on bit side
                                            match = (d[p] & query) == query;
                                        }
                                    }
                                    if (!match) {
                                        if (hitsForZeroMatchCount != null) {
                                            hitsForZeroMatchCount.addElement(id);
                                            vec.addElement(id);
                                        }
                                        // Jumping to the next filter id skips the final addElement
                                        // for a failed row.
                                        continue rows;
                                    }
                                    p++;
                                }
                            }
                            vec.addElement(id);
                        }
                    }
                }
            }
        }
    }

    final void getScreenedReaction(int[] fp, int[] fp_noRing, IntVector vec,
            boolean forSuperstructure, boolean forFullSearch, IntVector hitsForZeroMatchCount){
        int index, id, x, block;
        boolean noRingInfo;

        for (index = 0; index < rowCount; index++){
            id = cd_id[index];
            if (id != -1){
                noRingInfo = noRingInfoInFP[index];
                long pos = posAndLength[index] & POS_MASK;
                block = (int) (pos >>> BITS_IDX);
                int[] d = data[block];
                // The stored fingerprint is copied out, and its first cfpColumnCount ints are
                // turned into a chemical-hashed reaction fingerprint, with the structural-key ints
                // appended after it. Both query arrays must be at least totalCols long, and new
                // arrays are allocated for each row.
                int[] t_fp = new int[fpColumnCount];
                int p = (int) (pos & POS_MASK_IDX);
                System.arraycopy(d, p, t_fp, 0, fpColumnCount);
                int totalCols = fpColumnCount;
                if (reactionTable){
                    int[] r_fp = ReactionFingerprint.getChemicalHashedFingerprint(t_fp, cfpColumnCount);
                    int structuralKeyColumns = fpColumnCount - cfpColumnCount;
                    totalCols = r_fp.length + structuralKeyColumns;
                    int[] fp_new = new int[totalCols];
                    System.arraycopy(r_fp, 0, fp_new, 0, r_fp.length);
                    System.arraycopy(t_fp, cfpColumnCount, fp_new, r_fp.length, structuralKeyColumns);
                    t_fp = fp_new;
                }
                boolean match = true;
                for (x = 0; x < totalCols; x++){
                    int query;
                    if (noRingInfo){
                        query = fp_noRing[x];
                    } else {
                        query = fp[x];
                    }
                    int target = t_fp[x];
                    if (forFullSearch && !noRingInfo){ // a full SSS search for fp with noRingInfo does not make sense
                        match = query == target;
                    } else {
                        if (forSuperstructure) { // structure on comparison side
                            match = (target & query) == target;
                        } else { // core structure on bit side
                            match = (target & query) == query;
                        }
                    }
                    if (!match){
                        break;
                    }
                }
                if (match){
                    vec.addElement(id);
                } else {
                    if (hitsForZeroMatchCount != null){
                        hitsForZeroMatchCount.addElement(id);
                        vec.addElement(id);
                    }
                }
            }
        }
    }
    
    final void getScreenedReaction(int[] fp, int[] fp_noRing, IntVector vec, IntVector filter,
            boolean forSuperstructure, boolean forFullSearch, IntVector hitsForZeroMatchCount) {
        int index, id, x, block;
        boolean noRingInfo;
        
        // Uses the same rules as the filtered getScreened: unknown ids are skipped, a null fp
        // passes valid rows unscreened, and failed rows go into both vectors when
        // hitsForZeroMatchCount is set.
        if (filter == null){
            getScreenedReaction(fp, fp_noRing, vec, forSuperstructure, forFullSearch, hitsForZeroMatchCount);
        } else {
            int size = filter.size();
            rows:
            for (int i = 0; i < size; i++){
                index = find(filter.elementAt(i));
                if (index != -1){
                    id = cd_id[index];
                    if (id != -1){
                        noRingInfo = noRingInfoInFP[index];
                        if (fp != null){
                            long pos = posAndLength[index] & POS_MASK;
                            block = (int) (pos >>> BITS_IDX);
                            int[] d = data[block];
                            int[] t_fp = new int[fpColumnCount];
                            int p = (int) (pos & POS_MASK_IDX);
                            System.arraycopy(d, p, t_fp, 0, fpColumnCount);
                            int totalCols = fpColumnCount;
                            if (reactionTable) {
                                int[] r_fp = ReactionFingerprint.getChemicalHashedFingerprint(t_fp, cfpColumnCount);
                                int structuralKeyColumns = fpColumnCount - cfpColumnCount;
                                totalCols = r_fp.length + structuralKeyColumns;
                                int[] fp_new = new int[totalCols];
                                System.arraycopy(r_fp, 0, fp_new, 0, r_fp.length);
                                System.arraycopy(t_fp, cfpColumnCount, fp_new, r_fp.length, structuralKeyColumns);
                                t_fp = fp_new;
                            }
                            boolean match;
                            int query;
                            for (x = 0; x < totalCols; x++){
                                if (noRingInfo){
                                    query = fp_noRing[x];
                                } else {
                                    query = fp[x];
                                }                                
                                int target = t_fp[x];
                                if (forFullSearch && !noRingInfo){ // a full SSS search for fp with noRingInfo does not make sense
                                    match = query == target;
                                } else {
                                    if (forSuperstructure) { // structure on comparison side
                                        match = (target & query) == target;
                                    } else { // core structure on bit side
                                        match = (target & query) == query;
                                    }
                                }
                                if (!match){
                                    if (hitsForZeroMatchCount != null){
                                        hitsForZeroMatchCount.addElement(id);
                                        vec.addElement(id);
                                    }
                                    continue rows;
                                }
                            }
                        }
                        vec.addElement(id);
                    }
                }
            }
        }
    }
    

    /**
     * copies the cached fingerprint of the row specified by index into fp, 4 bytes per int
     */
    final void getFingerprintInBytes(int index, byte[] fp){
        final int size = fpColumnCount;
        final long pl = posAndLength[index];
        final long pos = pl & POS_MASK;
        int block = (int)(pos >>> BITS_IDX);
        int p = (int)(pos & POS_MASK_IDX);
        int j = 0;
        int x;
        int i;
        int[] d = data[block];
        // Each int is written most significant byte first, so fp needs 4 * fpColumnCount bytes;
        // 0x43434F00 becomes 43 43 4F 00.
        for (x = 0; x < size; x++){
            i = d[p];
            fp[j++] = (byte) ((i >>> 24) & 0xff);
            fp[j++] = (byte) ((i >>> 16) & 0xff);
            fp[j++] = (byte) ((i >>> 8) & 0xff);
            fp[j++] = (byte) (i & 0xff);
            if (++p >= BLOCK_SIZE){
                p = 0;
                block++;
                d = data[block];
            }
        }
    }
    
    /**
     *  returns the cached structure string of the row, uncompressed if compression is on
     */
    public final byte[] getStructureStringInBytes(int index){
        final long pl = posAndLength[index];
        final int length = (int)(pl >>> BITS_POSITION);
        if (length == NULL_LENGTH) {
            return null;
        }
        // The string starts right after the fingerprint. Adding fpColumnCount to the packed value
        // cannot carry into the block bits, because addStructure keeps index + fpColumnCount below
        // BLOCK_SIZE.
        long pos = pl & POS_MASK;
        pos = pos + fpColumnCount;
        byte[] result = new byte[length];
        int block = (int)(pos >>> BITS_IDX);
        int p = (int)(pos & POS_MASK_IDX);
        // Bytes are taken from each int top byte first, matching getBytesInInt, and the index
        // moves on after the fourth byte, crossing into the next block as addData did. Example:
        // length 5 reads all four bytes of the first int and the top byte of the second.
        for (int x = 0; x < length; x++){
            int i = data[block][p];
            int idx = x % 4;
            result[x] = getByte(i, 3 - idx);
            if ((idx == 3) && (++p >= BLOCK_SIZE)){
                p = 0;
                block++;
            }
        }
        // The stored length is the compressed length, so decompression has to come after the read.
        if (compressSmiles) {
            result = smilesCompressor.decompress(result);
        }
        return result;
    }
    
    /**
     *  returns the cached structure string of the row as an ASCII string
     */
    public final String getStructureString(int index) {
        byte[] bytes = getStructureStringInBytes(index);
        if (bytes == null) {
            return null;
        }
        try {
            return new String(bytes, "ASCII");
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    public final Molecule getMolecule(int index) throws MolFormatException {
        // A null structure string gives null bytes here, which are passed on to MolHandler
        // unchanged.
        byte[] bytes = getStructureStringInBytes(index);
        return new MolHandler(bytes).getMolecule();
    }

    /**
     *  uncompresses a gzipped Markush string from the structure cache
     */
    public final byte[] getMarkushStringInBytes(int index) {
        // markushColumn exists only when markushTable is true.
        return decompressMarkush(markushColumn[index]);
    }
    
    /**
     *  uncompresses a gzipped Markush string.
     */
    public final static byte[] decompressMarkush(byte [] compressed) {
        // Reads the whole gzip stream into memory one byte at a time. Input that is not valid gzip
        // raises an IOException, which is rethrown as a RuntimeException.
        ByteArrayInputStream bais = new ByteArrayInputStream(compressed);
        try {
            GZIPInputStream gis = new GZIPInputStream(bais);
            BufferedInputStream bis = new BufferedInputStream(gis);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int b = 0;
            while ((b = bis.read()) != -1) {
                baos.write(b);
            }
            baos.flush();
            return baos.toByteArray();
        } catch (IOException ex) {
            ex.printStackTrace();
            throw new RuntimeException("Error: could not decompress Markush structure.");
        }
    }
    
    
    /**
     * index is from 0 to 3
     * 0 means right most
     */
    private byte getByte(int i, int index){
        // Example: for i = 0x43434F00, index 3 gives 0x43 and index 0 gives 0x00.
        return (byte) ((i >>> (index * 8)) & 0xff);
    }

    /**
     * returns the number of cached rows, invalid ones included
     */
    public int getMoleculeCount(){
        // Includes rows marked -1, so it can exceed the size of getAllIDs().
        return rowCount;
    }

    /**
     * cache is in sync with DBMS table
     */
    public boolean isValid(ConnectionHandler conh) throws SQLException {
        // Also refreshes con and currentUpdateCounter. The cache counts as valid only after a
        // completed load, and only while no log entry has a higher update_id.
        setConnection(conh);
        if (!loaded) {
            return false;
        }
        currentUpdateCounter = getCurrentUpdateCounter(logTableName, conh);
        return (currentUpdateCounter == updateCounter);
    } 

    /**
     * returns the ids of all valid rows
     */
    public IntVector getAllIDs(){
        IntVector result = new IntVector(rowCount);
        // Ids come out in row order, which is ascending cd_id after a load that finished.
        for (int x = 0; x < rowCount; x++){
            int id = cd_id[x];
            if (id != -1){
                result.addElement(id);
            }
        }
        return result;
    }

    /**
     * Highest update_id in the log. An empty log yields SQL NULL, which getInt reads as 0.
     */
    private static long getCurrentUpdateCounter(String logTableName, ConnectionHandler conh) throws SQLException {
        long currentUpdateCounter = 0;
        Connection con = conh.getConnection();
        Statement stmt = con.createStatement();
        String sql = "SELECT MAX(update_id) FROM " + logTableName;
        ResultSet rs = stmt.executeQuery(sql);
        if (rs.next()){
            currentUpdateCounter = rs.getInt(1);
        }
        rs.close();
        stmt.close();
        return currentUpdateCounter;
    } 
    
    
    //************* qsort comparator section **********************

    private static final boolean ASCENDING = true;

    /**
     * Sorts rows 0..rowCount-1 by cd_id, moving every per-row array together through swap. The
     * blocks never move, because posAndLength carries each row's location.
     */
    private void qsort(){
        sort1(0, rowCount);
    }

    /**
     * True when row i1's id is larger than row i2's, meaning the pair is out of ascending order.
     */
    private boolean compare(int i1, int i2){
        int v1 = cd_id[i1];
        int v2 = cd_id[i2];
        boolean result = (v1 > v2);
        return result == ASCENDING;
    }
    /**
     * Markush entries are swapped only for Markush tables, the only case where that array exists.
     */
    private void swap(int i1, int i2){
        int tmp = cd_id[i1];
        cd_id[i1] = cd_id[i2];
        cd_id[i2] = tmp;
        long tmp2 = posAndLength[i1];
        posAndLength[i1] = posAndLength[i2];
        posAndLength[i2] = tmp2;
        boolean tmp3 = noRingInfoInFP[i1];
        noRingInfoInFP[i1] = noRingInfoInFP[i2];
        noRingInfoInFP[i2] = tmp3;
        byte[] tmp4;
        if (markushTable) {
            tmp4 = markushColumn[i1];
            markushColumn[i1] = markushColumn[i2];
            markushColumn[i2] = tmp4;
        }
    }
    /**
     * Returns the row index of key, or -1. cd_id must be sorted ascending, which load ensures by
     * sorting at its end; with rowCount 0 the range is empty and -1 is returned.
     */
    public int find(int key){
        return bsearch(key, 0, rowCount-1);
    }
    /**
     * Recursive halving over [beg_i, end_i]. Example: ids {3,7,9,12} with key 9 tries index 1 (7 <
     * 9), then range 2..3 and index 2, which matches.
     */
    private int bsearch(int key, int beg_i, int end_i){
        if (beg_i > end_i){
            return -1;
        }
        int cur_i = beg_i + (end_i - beg_i) / 2;

        int curId = cd_id[cur_i];
        if (curId == key){
            return cur_i;
        }
        if (beg_i > end_i){
            return -1;
        }
        if (curId < key){
            return bsearch(key, cur_i + 1, end_i);
        }
        return bsearch(key, beg_i, cur_i - 1);
    }

    /**
     * Three-way quicksort over len rows starting at off. Slices under 7 rows use insertion sort.
     * Otherwise the pivot id v comes from the middle row, a median of three above 7 rows, or a
     * median of three medians above 40.
     */
    private void sort1(int off, int len) {
        // Insertion sort on smallest arrays
        if (len < 7) {
            for (int i=off; i<len+off; i++)
                for (int j=i; j>off && compare(j-1, j); j--)
                    swap(j, j-1);
            return;
        }

        // Choose a partition element, v
        int m = off + len/2;       // Small arrays, middle element
        if (len > 7) {
            int l = off;
            int n = off + len - 1;
            if (len > 40) {        // Big arrays, pseudomedian of 9
                int s = len/8;
                l = med3(l, l+s, l+2*s);
                m = med3(m-s,   m,   m+s);
                n = med3(n-2*s, n-s, n);
            }
            m = med3(l, m, n); // Mid-size, med of 3
        }
        int v = cd_id[m];

        // Establish Invariant: v* (<v)* (>v)* v*
        int a = off, b = a, c = off + len - 1, d = c;
        // Ids equal to v collect at both ends, smaller ones after the left group and larger ones
        // before the right, so runs of duplicates such as many -1 rows are never recursed into.
        while(true) {
            while (b <= c && cd_id[b] <= v) {
                if (cd_id[b] == v)
                    swap(a++, b);
                b++;
            }
            while (c >= b && cd_id[c] >= v) {
                if (cd_id[c] == v)
                    swap(c, d--);
                c--;
            }
            if (b > c)
                break;
            swap(b++, c--);
        }

        // Swap partition elements back to middle
        int s;
        // vecswap moves the equal-to-v groups from the ends into the middle. Only the strictly
        // smaller part (b-a rows) and the strictly larger part (d-c rows) are then sorted
        // recursively.
        int n = off + len;
        s = Math.min(a-off, b-a  );  vecswap(off, b-s, s);
        s = Math.min(d-c,   n-d-1);  vecswap(b,   n-s, s);

        // Recursively sort non-partition-elements
        if ((s = b-a) > 1)
            sort1(off, s);
        if ((s = d-c) > 1)
            sort1(n-s, s);
    }

    /**
     * Returns whichever of the three row indexes holds the median id.
     */
    private int med3(int a, int b, int c) {
        int av = cd_id[a];
        int bv = cd_id[b];
        int cv = cd_id[c];
        return (av < bv ?
            (bv < cv ? b : av < cv ? c : a) :
            (bv > cv ? b : av > cv ? c : a));
    }

    /**
     * Swaps n consecutive rows starting at a with n rows starting at b, using the full row swap.
     */
    private void vecswap(int a, int b, int n) {
        for (int i=0; i<n; i++, a++, b++)
            swap(a, b);
    }
        
    /**
     * Rough byte estimate, also written to the FINER log during memory checks. It counts 4 bytes
     * per int for block times BLOCK_SIZE ints, the per-row arrays with 16 bytes overhead each, and
     * any Markush blobs.
     */
    long getEstimatedMemorySize(){
        long result = 4 * block * BLOCK_SIZE + 16;

        if (data != null){
            result += data.length * 4 + 16;
        }
        if (cd_id != null){
            result += cd_id.length * 4 + 16;
        }
        if (noRingInfoInFP != null){
            result += noRingInfoInFP.length + 16;
        }
        if (posAndLength != null){
            result += posAndLength.length * 8 + 16;
        }
        if (markushTable) {
            for (int x = 0; x < markushColumn.length; x++) {
                byte[] markush = markushColumn[x];
                if (markush != null) result += markush.length * 8 + 16;
            }
        }
        return result;
    }
    
    /**
     * 'r' or 'm' anywhere in cd_flags means the stored fingerprint lacks ring information; null
     * flags count as having it.
     */
    private boolean flagsIndicateNoRingInfoInFP(String flags) {
        return (flags != null) && ((flags.indexOf('r') != -1) || (flags.indexOf('m') != -1));
    }
}

package beldetia.jchem.db;

import beldetia.enumeration.supergraph.MarkushAromata;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.jchem.VersionInfo;
import beldetia.jchem.file.ProgressWriter;
import beldetia.jep.ChemJEP;
import beldetia.jep.context.MolContext;
import beldetia.reaction.Standardizer;
import beldetia.reaction.StandardizerException;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;
import beldetia.util.IntArray;
import beldetia.util.MolHandler;
import beldetia.util.cache.ChemJepCacheMolContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Regenerates custom columns of the database table.
 * <br>
 */

public class CTColumnRegenerator implements TableTypeConstants {
    /**
     * Recomputes chemical-term columns for every row: the IDs are read first, then worker threads
     * take rows one by one, evaluate the expressions and write the results back.
     */
    private String tableName = null;
    private String origStructTableName;
    private String structColName;
    private boolean indexTable;
    private int tableType = 0;
    private String[] ctColumns = null;
    private String[] expressions = null;
    private int[] fieldTypes = null;
    private int colCount = 0;
    private ProgressWriter pw = null;
    private ConnectionHandler ch = null;
    private Connection con = null;
    private static final int DEFAULT_THREADS = 2;
    private int threadCount = DEFAULT_THREADS;    
    private PreparedStatement readerStmt = null;
    private PreparedStatement updaterStmt = null;
    
    /**
     * Written inside synchronized(pw) by the workers and read without a lock by the polling
     * thread.
     */
    private volatile int counter = 0;
    private IntArray idList = null;
    
    /**
     * Creates a CTColumn regenerator.
     * @param ch connection handler for regeneration.
     * @param tableName name of the table to work on.
     * @param ctColumns set of the column names that should be regenerated.
     * @param pw used to display the progress of the regeneration and to check if this process is canceled
     * @param threadCount number of threads processing the table.
     *        if not positive, the number of available processors are used.
     */
    public CTColumnRegenerator(ConnectionHandler ch, String tableName, 
            String[] ctColumns, ProgressWriter pw, int threadCount) {
        
        try {
            // Starts from the processor count; a positive threadCount argument overrides it below.
            this.threadCount = Runtime.getRuntime().availableProcessors();
        } catch (NoSuchMethodError nsme) {
            // keeps the default thread count
        }
        
        this.tableName = tableName;
        this.ctColumns = ctColumns;
        this.pw = pw;

        if (threadCount > 0) {
            this.threadCount = threadCount;
        }
        
        this.ch = ch;
        this.con = ch.getConnection();
    }
    
    /**
     * Creates a CTColumn regenerator for an index table.
     * @param ch connection handler for regeneration.
     * @param tableName name of the table to work on.
     * @param ctColumns set of the column names that should be regenerated.
     * @param pw used to display the progress of the regeneration and to check if this process is canceled
     * @param threadCount number of threads processing the table.
     *        if not positive, the number of available processors are used.
     * @param origStructTableName original structure table. 
     * @param structColName column in the structure table.
     */
    public CTColumnRegenerator(ConnectionHandler ch, String tableName, 
            String[] ctColumns, ProgressWriter pw, int threadCount,
            String origStructTableName, String structColName) {
        this(ch, tableName, ctColumns, pw, threadCount);
        this.origStructTableName = origStructTableName;
        this.structColName = structColName;
        indexTable = true;
    }
    
    /**
     * The regeneration process.
     * @throws SQLException in database errors.
     * @throws PropertyNotSetException if a required proeprty is not set.
     */
    public void run() throws SQLException, PropertyNotSetException {
        Connection con = ch.getConnection();
        // The name is resolved with its schema first, because every lookup and statement below
        // uses this form.
        tableName = TableInfo.getTableNameWithSchema(con, tableName);

        // identifying table type
        DatabaseProperties dbProps = new DatabaseProperties(ch, indexTable);
        tableType = dbProps.getTableType(tableName);

        // reading in the expressions
        colCount = ctColumns.length;
        expressions = new String[colCount];
        for (int x = 0; x < colCount; x++) {
            expressions[x] = 
                dbProps.getChemTermForColumn(tableName, ctColumns[x]);
            // Each column needs a configured expression; with none the whole run is aborted before
            // any row is touched.
            if (expressions[x] == null) {
                throw new IllegalArgumentException(
                        "No chemical terms configured for " + ctColumns[x]);
            }
        }
        
        // reading data for ctColumns
        getCTFieldTypes();
        
        // setting up progress writer
        if (pw != null) {
            int rowCount = DBUtil.getRowCount(con, tableName);            
            pw.setMaximum(rowCount);
        } else {
            // A throwaway writer means later calls on pw never need a null check.
            pw = new ProgressWriter("", 0L, 1L);
        }
        
        readIDValues();
        Standardizer[] standardizers = null;
        try {
            // One standardizer is asked for per thread, since each RegenThread uses its own.
            standardizers = TableInfo.getStandardizers(ch, tableName,
                    indexTable, threadCount);
        } catch (StandardizerException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        // For this table type the "query" group is used and explicit-hydrogen removal is switched
        // off.
        if (tableType == TABLE_TYPE_QUERY_STRUCTURES) {
            for (int i = 0; i < standardizers.length; i++) {
                standardizers[i].setActiveGroup("query");
                try {
                    standardizers[i].setInactiveTasks("removeexplicith");
                } catch (StandardizerException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        
        // creating read and write statements
        createStatements();

        // Both statements are closed even when the threads fail; the nested finally still closes
        // the updater if closing the reader throws.
        try {
            createRunRegenThreads(standardizers);
        } finally {
            try {
                if (readerStmt != null) {
                    readerStmt.close();                    
                }                
            } finally {
                if (updaterStmt != null) {
                    updaterStmt.close();
                }
            }
        }

    }
    
    /**
     * Reading the type of the custom columns.
     * @throws SQLException if a database error occures. 
     */
    private void getCTFieldTypes() throws SQLException {
        Statement stmt = con.createStatement();
        
        // read data
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT ");
        for (int x = 0; x < colCount; x++) { 
            if (x > 0) {
                sql.append(",");
            }
            sql.append(ctColumns[x]);
        }
        sql.append(" FROM ");
        sql.append(tableName);
        // The query only needs column metadata for the types; cd_id=0 is expected to match no
        // rows.
        sql.append(" WHERE cd_id=0");
        ResultSet rs = stmt.executeQuery(sql.toString());
        
        // fetch field types
        ResultSetMetaData rmd = rs.getMetaData();
        fieldTypes = new int[colCount];
        for (int i = 0; i < colCount; i++) {
            // The types are kept so setNull can be given the correct SQL type later.
            fieldTypes[i] = rmd.getColumnType(i + 1);
        }
        
        rs.close();
        stmt.close();
    }
    
    /**
     * Creates the statements reading the structures and updating the custom columns.
     * @throws SQLException if a database error occurs.
     */
    private void createStatements() throws SQLException {
        // For index tables the structure is read from the original table through a join on ROWID =
        // rid.
        if (indexTable) {
            String sql = "SELECT " + origStructTableName + "." + structColName + 
                " FROM " + origStructTableName + ", " + tableName +
                " where " + origStructTableName + ".ROWID = " + tableName + 
                ".rid AND " + tableName + ".cd_id = ?";
            readerStmt = con.prepareStatement(sql);
        } else {
            String fieldName = "cd_structure";
            String sql = "SELECT " + fieldName + " FROM " + tableName + " where cd_id = ?";
            readerStmt = con.prepareStatement(sql);
        }
        
        try {
            String sql = "UPDATE " + tableName + " SET ";
            for (int x = 0; x < colCount; x++) { 
                if (x > 0) {
                    sql += ", ";
                }
                // The placeholders follow the ctColumns order, and cd_id is the last parameter
                // (colCount + 1).
                sql += ctColumns[x] + "=?";
            }
            
            sql += " where cd_id = ?";
    
            updaterStmt = con.prepareStatement(sql);
        } catch (Throwable tbl) {
            tbl.printStackTrace();
            try {
                readerStmt.close();
                readerStmt = null;
            } finally {
                if (updaterStmt != null) {
                    updaterStmt.close();                
                    updaterStmt = null;
                }
            }
            throw new RuntimeException(tbl);
        }
    }
    
    /**
     * Starts the regeneration threads and waits until they finish.
     * @param standardizers used for standardization. The number of standardizer
     * must be equal or greater then the number of threads.
     */
    private void createRunRegenThreads(Standardizer[] standardizers) {
        // standardizers must have at least threadCount entries, or this throws an
        // ArrayIndexOutOfBoundsException.
        RegenThread[] regenThreads = new RegenThread[threadCount];
        for (int x = 0; x < threadCount; x++) {
            regenThreads[x] = new RegenThread();
            regenThreads[x].standardizer = standardizers[x];
        }
        for (int x = 0; x < threadCount; x++) {
            regenThreads[x].isRunning = true;
            regenThreads[x].start();
        }
        
        Throwable firstError = null;
        String notePrefix = "Molecule count: ";
        for (;;) {
            boolean finished = true;
            // Stops scanning at the first thread still running, so errors are collected only once
            // every thread has stopped.
            for (int x = 0; x < threadCount; x++) {
                if (regenThreads[x].isRunning) {
                    finished = false;
                    break;
                }
                if (regenThreads[x].error != null && firstError == null) {
                    firstError = regenThreads[x].error;
                }
            }
            if (finished) {
                // Only the first error found in thread order is rethrown.
                if (firstError != null) {
                    throw new RuntimeException(firstError);
                }
                // The version and validity timestamp are updated only when the run was not
                // canceled, and a failure here is just printed.
                if (!pw.isCanceled()) {
                    try {
                        // if the copying was canceled, we shouldn't modify 
                        // the original table
                        DatabaseProperties dbProp = new DatabaseProperties(ch);
                        dbProp.setProperty("table." + tableName + ".JChemVersion", 
                                "" + VersionInfo.JCHEM_VERSION);                        
                        TableInfo.resetTableValidityTimestamp(dbProp, tableName, false);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                return;
            }
            try {
                pw.setProgress(counter);
                pw.setNote(notePrefix + counter);
                // Progress is refreshed about every 100 ms while the workers run.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Reads in the list of ID values in the table.
     * @throws SQLException by database errors.
     */
    private void readIDValues() throws SQLException {
        // All IDs are loaded into memory up front, so rows inserted afterwards are not processed.
        String sql = "SELECT cd_id FROM " + tableName;
        ResultSet rs = null;
        Statement stmt = con.createStatement();
        try {
            rs = stmt.executeQuery(sql);
            idList = new IntArray();
            while (rs.next()) {
                idList.add(rs.getInt(1));
            }
            rs.close();
            stmt.close();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } finally {
                stmt.close();
            }
        }
    }
    
    /**
     * The regeneration thread.
     */
    private class RegenThread extends Thread {
        public Throwable error = null;
        /**
         * canRun is never set to false from outside, so a thread stops only when input runs out,
         * the run is canceled, or it hits an error.
         */
        public volatile boolean canRun = true;
        public volatile boolean isRunning = false;
        public Standardizer standardizer = null;
        
        @Override
        public void run() {
            try {
                MolContext molContext = new MolContext();
                MolData md = null;
                
                while (canRun && (md = getNextMolData()) != null) {
                    
                    Object[] values = new Object[colCount];
                    
                    Molecule mol = new MolHandler(md.molString).getMolecule();
                    
                    // Markush structures in this table type are aromatized instead of
                    // standardized.
                    boolean isMarkush = tableType == TABLE_TYPE_MARKUSH_LIBRARIES && Supergraph.isMarkushMolecule(mol);                    
                    if (isMarkush) {
                        MarkushAromata ma = new MarkushAromata();
                        ma.aromatize(mol);
                    } else {
                        standardizer.standardize(mol);
                    }

                    molContext.setMolecule(mol);
                    
                    for (int x = 0; x < colCount; x++) {
                        try {
                            String expression = expressions[x];
                            ChemJEP chemJep = ChemJepCacheMolContext.getCreateChemJep(expression);
                            // Each ChemJEP comes from a shared cache and goes back to it after
                            // use; if evaluation fails it is not returned and the column value
                            // stays null.
                            values[x] = UpdateHandler.checkChemTermColValue(chemJep.evaluate(molContext));                        
                            ChemJepCacheMolContext.recycleChemJep(expression, chemJep);
                        } catch (Throwable e) {
                            String msg = "Error at molecule with cd_id: " + md.id;
                            pw.log(0, msg, e);
                        }
                    }
                    
                    updateRow(md.id, values);
                    
                    synchronized (pw) {
                        counter++;
                    }
                }
                
            } catch (Throwable e) {
                e.printStackTrace();
                error = e;
            } finally {
                canRun = false;
                isRunning = false;
            }
        }
    }
    
    /**
     * Updates a row of the table with the new values.
     * @param id id of the row to be updated.
     * @param values custom columns values.
     * @throws SQLException in database errors.
     */
    private synchronized void updateRow(int id, Object[] values) throws SQLException {
        for (int x = 0; x < colCount; x++) {
            Object value = values[x];
            if (value == null) {
                updaterStmt.setNull(x + 1, fieldTypes[x]);
            } else {
                updaterStmt.setObject(x + 1, value);
            }
        }
        updaterStmt.setInt(colCount + 1, id);
        updaterStmt.execute();        
    }
    
    /**
     * Gets the data of the next molecule.
     * @return the molecule data.
     * @throws SQLException in SQL errors.
     */
    private synchronized MolData getNextMolData() throws SQLException {
        MolData result = null;
        int id = -1;
        while (!pw.isCanceled() && (id = getNextID()) != -1) {
            byte[] molfile = null;
            readerStmt.setInt(1, id);
            ResultSet rs = readerStmt.executeQuery();
            try {
                if (rs.next()) {
                    molfile = DatabaseTools.readBytes(rs, 1);
                }
            } finally {
                rs.close();
            }
            if (molfile != null) {
                result = new MolData();
                result.molString = molfile;
                result.id = id;
                return result;
            }
        }
        return result;
    }
    
    /**
     * Returns the next element<br>
     * The method is synchronized.<br>
     * Returns -1 if the list was empty at the current position.
     * The counter increases with 1 if the return value != -1.
     * @return -1 if the list is empty, the next ID otherwise
     */
    private synchronized int getNextID() {
        // pos is guarded by this object's lock, the same one getNextMolData holds.
        if (pos >= idList.size()) {
            return -1;
        } else {
            return idList.get(pos++);
        }
    }

    /**
     * Position of the current element in the list.
     */
    private int pos;

    /**
     * Molecule data used by the CTColumnRegenerator.
     */
    private class MolData {
        public int id = 0;
        public byte[] molString = null;
    }
}

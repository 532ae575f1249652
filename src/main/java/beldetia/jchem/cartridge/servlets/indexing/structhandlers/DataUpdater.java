/*
 * Indexes structures during updates and reports rows that fail: a structure that cannot be
 * converted and, when duplicate filtering is on, a structure already present in the index.
 * setUpUpdateHandler prepares a call to the configured report procedure. With filtering on, it
 * also sets up a duplicate search limited to one hit, a statement that maps a cd_id to its rid,
 * and a statement that flags a row in the suspicious-update log table. For each row, prepare()
 * runs the duplicate search before the inherited preparation, so a duplicate is flagged and
 * reported but is still processed. close() releases the statements and then hands over to the
 * parent.
 */
package beldetia.jchem.cartridge.servlets.indexing.structhandlers;

import beldetia.formats.MolFormatException;
import beldetia.jchem.cartridge.Indexing;
import beldetia.jchem.cartridge.tunnel.IndexUpdateInfo;
import beldetia.jchem.cartridge.tunnel.IndexingInfo;
import beldetia.jchem.db.JChemSearch;
import beldetia.sss.SearchConstants;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * DataUpdater is an index data handler that is also responsible for logging suspicious UPDATE operations
 * (i.e. duplicates, structures that cannot be converted).
 */
public class DataUpdater extends CalculateInsertHandler {

    // duplicate structure error
    public static final int FAIL_STATUS_DUPLICATE = 0;
    // MolFormatException: structure cannot be converted to internal Mol format (say, cannot be sanitized)
    public static final int FAIL_STATUS_MOLFORMAT = 1;
    // Other Exceptions
    public static final int FAIL_STATUS_OTHER = 2;

    /**
     * Call to the report procedure. It stays null when no procedure is configured, and then
     * recordFailedUpdate does nothing and returns false.
     */
    protected PreparedStatement pstmtRecordFailure;
    /**
     * Duplicate search that keeps at most one result. It is null unless duplicate filtering is on.
     */
    protected JChemSearch duplicateSearch;
    /**
     * Both statements are prepared only when duplicate filtering is on, so close() must tolerate
     * them being null.
     */
    protected PreparedStatement pstmtCdIdToRowId;
    protected PreparedStatement pstmtMarkDuplicate;

    /**
     * No cd_id counter is handed to the parent.
     */
    public DataUpdater(IndexingInfo ii) throws Exception {
        super(ii, null);
    }

    /**
     * Prepares the UpdateHandler, the failure report call and, if duplicate filtering is on,
     * the duplicate search helpers.
     */
    @Override
    protected void setUpUpdateHandler() throws Exception {
        super.setUpUpdateHandler();
        IndexUpdateInfo ui = (IndexUpdateInfo)ii;
        String failReportProcedure = ui.getReportProcedure();
        if (failReportProcedure != null) {
            // recordFailedUpdate binds the five placeholders in this order: rowid, fail status,
            // comment, user string, session id.
            String sql = "call " + failReportProcedure + "(?, ?, ?, ?, ?)";
            this.pstmtRecordFailure = ch.getConnection().prepareStatement(sql);
        }

        if (ui.isDuplicateFiltering()) {
            initDuplicateSearch(ch, ui);
            // Rowid lookup and duplicate marking are needed whenever duplicates are searched.
            initPstmtCdIdToRowId();
            initPstmtMarkDuplicate();
        }
    }

    @Override
    protected void prepare() throws Exception {
        IndexUpdateInfo ui = (IndexUpdateInfo)ii;
        if (ui.isDuplicateFiltering()) {
            // structure and rowid are not declared here, so they are inherited state for the row
            // being prepared.
            String dupRowid = getFirstDuplicate(structure);
            if (dupRowid != null) {
                // Sets is_duplicate to 1 on the log row whose rid belongs to the already indexed
                // duplicate. It then reports the current row with status 0 and that rid as the
                // comment. Example: if row B matches stored row A, A's log row is flagged and B is
                // reported with A's rid as its comment.
                markDuplicate(dupRowid);
                // Without a report procedure the duplicate is only marked; in either case
                // processing continues into super.prepare().
                recordFailedUpdate(rowid, FAIL_STATUS_DUPLICATE, dupRowid);
            }
        }
        super.prepare();
    }

    /*
	 **********************************************************************************************
	 * Initialization of helper JChem SearchInstances and PreparedStatements
	 **********************************************************************************************
     */
    private void initDuplicateSearch(ConnectionHandler conh, IndexUpdateInfo ui) throws Exception {
        String baseTable = ui.getBaseSchemaName() + "." + ui.getBaseTableName();
        String indexedColumn = ui.getIndexedColumnName();
        String structureTable = ui.getIndexSchemaName() + "." + ui.getIndexTableQName();
        JChemSearch jcSearch = new JChemSearch(baseTable, indexedColumn);
        jcSearch.setConnectionHandler(conh);
        // duplicate search
        jcSearch.setSearchType(SearchConstants.DUPLICATE);
        jcSearch.setStructureTable(structureTable);
        // Only the first match is needed, so getFirstDuplicate reads result 0 and nothing else.
        jcSearch.setMaxResultCount(1);
        this.duplicateSearch = jcSearch;
    }

    private void initPstmtCdIdToRowId() throws Exception {
        IndexUpdateInfo ui = (IndexUpdateInfo)ii;
        Connection conn = ch.getConnection();
        String sql = "SELECT rid FROM " + ui.getIndexSchemaName() + "." + ui.getIndexTableQName() + " WHERE cd_id = ?";
        pstmtCdIdToRowId = conn.prepareStatement(sql);
    }

    private void initPstmtMarkDuplicate() throws Exception {
        IndexUpdateInfo ui = (IndexUpdateInfo)ii;
        Connection conn = ch.getConnection();
        String idxUpdSuspLogTblName = Indexing.generateSuspUpdateTableQName(ui.getIndexSchemaName(),
                ui.getIndexName(), ui.getIndexPartition());
        String sql = "UPDATE " + idxUpdSuspLogTblName + " SET is_duplicate = ? WHERE rid = ?";
        pstmtMarkDuplicate = conn.prepareStatement(sql);
    }

    private String getFirstDuplicate(byte[] queryStructure) throws Exception {
        // The structure bytes become the query string using the platform default charset.
        duplicateSearch.setQueryStructure(new String(queryStructure));
        duplicateSearch.run();
        if (duplicateSearch.getResultCount() == 0) {
            return null;
        }
        // The search yields a cd_id, and the index table maps it back to the rid used in reports
        // and in the log table. A cd_id with no matching rid row is treated as an error.
        int dupCdId = duplicateSearch.getResult(0);
        this.pstmtCdIdToRowId.setInt(1, dupCdId);
        ResultSet rs = pstmtCdIdToRowId.executeQuery();
        if (!rs.next()) {
            throw new Exception("Ooops! Found duplicate cd_id (" + dupCdId + "), but found no rid");
        }
        return rs.getString(1);
    }

    private void markDuplicate(String rowid) throws Exception {
        // The value 1 marks the row as a duplicate.
        pstmtMarkDuplicate.setInt(1, 1);
        pstmtMarkDuplicate.setString(2, rowid);
        pstmtMarkDuplicate.execute();
    }

    protected boolean handleMolFormatException(
            String rowid, byte structure[], String userString,
            MolFormatException molFormatException
    ) throws Exception {
        // The exception message becomes the report comment. The boolean tells the caller whether a
        // report was actually written.
        return recordFailedUpdate(rowid, FAIL_STATUS_MOLFORMAT, molFormatException.getMessage());
    }

    private boolean recordFailedUpdate(String rowid, int failStatus, String comment) throws Exception {
        // With no report procedure configured, nothing is recorded and false is returned.
        if (this.pstmtRecordFailure == null) {
            return false;
        }
        IndexUpdateInfo ui = (IndexUpdateInfo)ii;
        pstmtRecordFailure.setString(1, rowid);
        pstmtRecordFailure.setInt(2, failStatus);
        pstmtRecordFailure.setString(3, comment);
        pstmtRecordFailure.setString(4, ui.getUserString());
        pstmtRecordFailure.setString(5, ui.getJcSessionId());
        pstmtRecordFailure.execute();

        return true;
    }

    @Override
    public void close(boolean commit) throws SQLException {
        // Each statement is closed in its own try, so a failure closing one still lets the others
        // and the parent close. Such failures are printed, not thrown.
        try {
            if (this.pstmtRecordFailure != null) {
                this.pstmtRecordFailure.close();
            }
        } catch(Throwable tbl) {
            tbl.printStackTrace();
        }
        try {
            if (this.pstmtCdIdToRowId != null) {
                this.pstmtCdIdToRowId.close();
            }
        } catch(Throwable tbl) {
            tbl.printStackTrace();
        }
        try {
            if (this.pstmtMarkDuplicate != null) {
                this.pstmtMarkDuplicate.close();
            }
        } catch(Throwable tbl) {
            tbl.printStackTrace();
        }
        super.close(commit);
    }
}

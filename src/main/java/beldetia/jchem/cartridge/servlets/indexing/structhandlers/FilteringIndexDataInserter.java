/*
 * Inserts calculated row data into the index table and turns a duplicate hit into a per-row
 * failure. insert() sets up the update handler on its first call, takes the next id from a shared
 * counter when one is given, and executes the handler. A negative result is looked up to name the
 * earlier row and raised as an exception. Like any other failure, that exception goes to
 * handleException, and insert returns false.
 */
package beldetia.jchem.cartridge.servlets.indexing.structhandlers;

import beldetia.jchem.cartridge.tunnel.IndexingInfo;
import beldetia.jchem.db.UpdateHandler;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Calculates FP matrix data and inserts all data into the index table.
 *
 * Optional duplicate filtering support.
 *
 */
public class FilteringIndexDataInserter extends CalculateInsertHandler {

    public FilteringIndexDataInserter(IndexingInfo ii, AtomicInteger cdIdCounter) throws Exception {
        super(ii, cdIdCounter);
    }

    public boolean insert(String rowid, UpdateHandler.RowData rowData) throws Exception {
        if (uh == null) {
            setUpUpdateHandler();
            this.uh.setDuplicateFiltering(ii.isDuplicateFiltering());
        }
        try {
            if (cdIdCounter != null) {
                // The counter is shared, so each increment yields a distinct id across inserters.
                // For example, a counter at 41 gives this row id 42.
                uh.setID(cdIdCounter.incrementAndGet());
            }
            uh.setROWID(rowid);
            uh.setRowData(rowData);
            int cdId = uh.execute(false);
            // a negative result is the negated cd_id of the structure this one duplicates
            if (cdId < 0) {
                // Example: a result of -17 means cd_id 17 already holds this structure, so its rid
                // is looked up for the message.
                String firstRowid = getRowidForCdId(-1 * cdId);
                throw new Exception("Structure with ROWID " + rowid +
                        " is a duplicate of structure with ROWID " + firstRowid);
            }
            return true;
        } catch (Exception exception) {
            handleException(rowid, rowData.molString, exception, ii.isHaltOnBadFormat());
            return false;
        }
    }


    /**
     * Finds out the ROWID for a particular CD_ID
     */
    private String getRowidForCdId(int cdId) throws SQLException {
        String sql = "select rid from " + ii.getIndexTableQName() + " where cd_id = " + cdId;
        ResultSet rs = null;
        Statement stmt = ch.getConnection().createStatement();
        try {
            rs = stmt.executeQuery(sql);
            rs.next();
            return rs.getString(1);
        } finally {
            // The nested finally closes the statement even when closing the result set throws.
            try {
                if (rs != null) {
                    rs.close();
                }
            } finally {
                stmt.close();
            }
        }
    }
}

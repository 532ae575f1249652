/*
 * Computes row data for each structure without writing it. It puts the rowid, the structure and
 * the computed RowData onto the blocking queue given at construction. The UpdateHandler is built
 * on the first call in INSERT_WITH_ID mode. A failure is logged, or rethrown as a new Exception
 * when haltOnBadFormat is set. close only closes the handler.
 */
package beldetia.jchem.cartridge.servlets.indexing.structhandlers;

import beldetia.jchem.cartridge.rmi.impl.RmiTunnelImpl;
import beldetia.jchem.cartridge.tunnel.IndexingInfo;
import beldetia.jchem.db.UpdateHandler;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;
import java.util.concurrent.BlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CalculateOnlyHandler implements StructHandler {

    private static Logger logger =
                    Logger.getLogger(CalculateInsertHandler.class.getName());
    private IndexingInfo ii;
    private UpdateHandler uh;
    private BlockingQueue rowDataQueue;

    public CalculateOnlyHandler(IndexingInfo ii, BlockingQueue rowDataQueue)
            throws Exception {
        this.ii = ii;
        this.rowDataQueue = rowDataQueue;
    }

    /**
     * Builds the handler on a connection from the tunnel. The connection handler is closed in the
     * finally block whether or not construction succeeds.
     */
    private void setupUpdateHandler() throws Exception {
        ConnectionHandler ch = RmiTunnelImpl.getConnectionHandler(ii);
        try {
            int uhMode = UpdateHandler.INSERT_WITH_ID;
            this.uh = new UpdateHandler(
                    ch,
                    uhMode,
                    ii.getIndexTableQName(),
                    "",
                    ii.getBaseSchemaName() + "." + ii.getBaseTableName(),
                    ii.getIndexedColumnName());
            uh.setEmptyStructuresAllowed(true);
            uh.setIgnoreChemicalTermsExceptions(ii.isSkipAutoCalcCt());
        } finally {
            ch.close();
        }

    }

    /**
     * {@inheritDoc}
     */
    public boolean index(String rowid, byte[] structure) throws
                    Exception {

        try {
            if (uh == null) setupUpdateHandler();
            UpdateHandler.RowData rd = uh.createRowData(structure);
            // put blocks while a bounded queue is full, so indexing slows to the pace at which
            // entries are taken from the queue.
            rowDataQueue.put(new RowDataQueueDataUnit(rowid, structure, rd));
        } catch (Exception exception) {
            // Setup failures, row-data failures and an interrupted put are all handled here the
            // same way, and the row is reported as not indexed.
            handleException(exception, structure, rowid);
            return false;
        }
        return true;
    }

    protected void handleException(Exception exception, byte[] structure,
            String rowid) throws Exception {
        String message = exception.getMessage() + ": ROWID=" + rowid + ", " +
            new String(structure);

        // The thrown Exception carries only the message text, not the original exception as its
        // cause, so the stack trace is printed before it is thrown.
        if (ii.isHaltOnBadFormat()) {
            exception.printStackTrace();
            throw new Exception(message);
        }
        if (logger.isLoggable(Level.SEVERE)) {
            logger.severe(message);
        }
    }

    /**
     * The commit flag is not used, because this handler writes nothing to commit.
     */
    public void close(boolean commit) throws SQLException {
        if (uh != null) {
            uh.close();
        }
    }

    /**
     * Package-visible fields let code in this package read each queued entry directly.
     */
    public static class RowDataQueueDataUnit {
        String rowid;
        byte[] structure;
        UpdateHandler.RowData rowData;
        
        public RowDataQueueDataUnit(String rowid, byte[] structure, UpdateHandler.RowData rowData) {
            this.rowid = rowid;
            this.structure = structure;
            this.rowData = rowData;
        }
    }
}

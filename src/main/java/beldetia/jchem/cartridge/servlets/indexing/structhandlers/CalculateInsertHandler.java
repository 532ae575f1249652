/*
 * Writes one structure per index call into the index table through an UpdateHandler that is
 * created on the first call. Each call sets an optional id from the shared counter, the rowid and
 * the structure, then executes, retrying on one Oracle error pattern. A bad row is either
 * rethrown, when haltOnBadFormat is set, or logged, and index returns false. close(commit) closes
 * the handler, commits or rolls back, and releases the connection. Callers call index any number
 * of times, then close once.
 */
package beldetia.jchem.cartridge.servlets.indexing.structhandlers;

import beldetia.formats.MolFormatException;
import beldetia.jchem.cartridge.rmi.impl.RmiTunnelImpl;
import beldetia.jchem.cartridge.tunnel.IndexingInfo;
import beldetia.jchem.db.UpdateHandler;
import beldetia.util.ConnectionHandler;
import beldetia.util.concurrent.util.LogUtil;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CalculateInsertHandler implements StructHandler {

    private static Logger logger =
                    Logger.getLogger(CalculateInsertHandler.class.getName());
    protected IndexingInfo ii;
    protected ConnectionHandler ch;
    protected UpdateHandler uh;
    protected String rowid;
    protected byte[] structure;
    /**
     * When non-null, each row gets the next value (a counter at 41 gives id 42) and the handler
     * uses INSERT_WITH_ID. When null, it uses plain INSERT.
     */
    protected AtomicInteger cdIdCounter;

    public CalculateInsertHandler(IndexingInfo ii, AtomicInteger cdIdCounter)
            throws Exception {
        this.ii = ii;
        this.cdIdCounter = cdIdCounter;
    }

    protected void setUpUpdateHandler() throws Exception {
        try {
            ch = RmiTunnelImpl.getConnectionHandler(ii);

            int uhMode = UpdateHandler.INSERT_WITH_ID;
            if (cdIdCounter == null) {
        	    uhMode = UpdateHandler.INSERT;
            }
            uh = new UpdateHandler(
                    ch,
                    uhMode,
                    ii.getIndexTableQName(),
                    "",
                    ii.getBaseSchemaName() + "." + ii.getBaseTableName(),
                    ii.getIndexedColumnName());
            uh.setEmptyStructuresAllowed(true);
            uh.setIgnoreChemicalTermsExceptions(ii.isSkipAutoCalcCt());
        } catch (Exception e) {
            // On a setup failure the connection is closed and ch is nulled, so a later close(…)
            // returns at once.
            ConnectionHandler tmp = ch;
            ch = null;
            if (tmp != null) tmp.close();
            throw e;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean index(String rowid, byte[] structure) throws
                    Exception {
        this.rowid = rowid;
        this.structure = structure;

        // Setup happens on the first row, so a handler that never indexes a row never opens a
        // connection.
        if (uh == null) setUpUpdateHandler();

        try {
            prepare();
        } catch (MolFormatException molFormatException) {
            // Returns false to skip the row unless haltOnBadFormat is set, in which case the
            // exception propagates; a format failure that the handler records is only skipped.
            if (!handleMolFormatException(rowid, structure, null, molFormatException)) {
                handleException(rowid, structure, molFormatException, ii.isHaltOnBadFormat());
            }
            return false;
        }
        try {
            execute();
        } catch (Exception e) {
            // A structure that cannot be converted fails here too, as the cause of the exception.
            if (!(e.getCause() instanceof MolFormatException
                    && handleMolFormatException(rowid, structure, null, (MolFormatException) e.getCause()))) {
                handleException(rowid, structure, e, ii.isHaltOnBadFormat());
            }
            return false;
        }
        return true;
    }

    /**
     * Returns true when the format failure of the row is recorded; this handler records none.
     */
    protected boolean handleMolFormatException(String rowid, byte structure[], String userString,
            MolFormatException molFormatException) throws Exception {
        return false;
    }

    protected void prepare() throws Exception {
        if (cdIdCounter != null) {
            uh.setID(cdIdCounter.incrementAndGet());
        }
        uh.setROWID(rowid);
        uh.setStructure(structure);
    }

    /**
     * With haltOnFailure the original exception is rethrown unchanged. Otherwise the row is logged
     * with its rowid and its bytes decoded in the platform default charset.
     */
    protected static void handleException(String rowid, byte[] structure, Exception exception, boolean haltOnFailure)
                    throws Exception {
        if (haltOnFailure) {
            throw exception;
        }

        String message = exception.getMessage() + ": ROWID=" + rowid + ", " +
            new String(structure);
        if (logger.isLoggable(Level.SEVERE)) {
            logger.severe(message);
        }
    }

    /**
     * The loop makes at most six attempts. The counter reaches 6 on the sixth matching failure,
     * which exceeds maxRetries and is rethrown. Any other SQLException is rethrown at once.
     */
    protected void execute() throws SQLException, InterruptedException {
        int maxRetries = 5;
        int retryCount = 0;
        for (;;) {
            try {
                uh.execute();
                break;
            } catch (SQLException sqlException) {
                // A missing table or sequence (ORA-00942, possibly wrapped in ORA-00604)
                // is retried a few times before giving up.
                if (sqlException.getErrorCode() == 604
                    && (sqlException.getMessage().indexOf("ORA-00942") != -1
                        || (sqlException.getNextException() != null
                            && sqlException.getNextException().getErrorCode() == 942))
                    ) {
                    retryCount += 1;
                    if (retryCount > maxRetries) throw sqlException;
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.severe(
                                retryCount + "th attempt to recover with cdIdCounter=" + cdIdCounter
                                + " after " + sqlException.getMessage()
                                + "\n"
                                + LogUtil.stackTrace(sqlException)
                        );
                    }
                    // Waits one second between attempts on the calling thread. An interrupt ends
                    // the wait with InterruptedException.
                    Thread.sleep(1000);
                } else {
                    throw sqlException;
                }
            }
        }
    }

    @Override
    public void close(boolean commit) throws SQLException {
        // If no connection was ever opened, there is nothing to commit or close.
        if (ch == null) return;
        try {
            // The nested finally blocks make sure the commit or rollback and the connection close
            // still run when uh.close throws. Nulling ch makes a second close a no-op.
            uh.close();
        } finally {
            try {
                if (commit) {
                    ch.getConnection().commit();
                } else {
                    ch.getConnection().rollback();
                }
            } finally {
                if (ch != null) {
                    ch.close();
                    ch = null;
                }
            }
        }
    }
}

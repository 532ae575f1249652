/*
 * Runs one indexing worker that pulls rows from a result set shared with other workers and passes
 * each rid and structure to its StructHandler. Access to the result set is serialized by locking
 * on the result set itself. A shared AtomicLong counts rows across all workers for progress
 * logging. call() returns the number of rows the handler rejected and always closes the handler,
 * committing only when the read loop finished without throwing. Another thread can stop the loop
 * between rows by calling setGoOn(false).
 */
package beldetia.jchem.cartridge.servlets.indexing.structhandlers;

import beldetia.jchem.cartridge.tunnel.IndexingInfo;
import beldetia.util.DatabaseTools;
import beldetia.util.concurrent.util.LogUtil;

import java.sql.ResultSet;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * IndexerThreadAdapter is a Callable implementation that adds
 * logging to StructHandler callback procedure.
 */
public class IndexerThreadAdapter implements Callable {
    private static Logger logger = Logger.getLogger(IndexerThreadAdapter.class.getName());

    protected IndexingInfo ii;

    protected ResultSet rs;

    protected StructHandler iHandler;

    /**
     * Flag to indicate if Runnable should work
     */
    protected boolean goOn = true;

    /**
     * Exception during execution
     */
    protected Throwable exception;

    /**
     * Number of structures that could not be indexed
     */
    private int deferredErrorCount;

    /**
     * Count of indexed structures so far. Tracks an AtomicLong instance shared between threads.
     */
    private AtomicLong indexCounter = new AtomicLong();


    public IndexerThreadAdapter(IndexingInfo ii, StructHandler iHandler,
                                ResultSet rs, AtomicLong indexCounter) throws Exception {
        this.ii = ii;
        this.rs = rs;
        this.iHandler = iHandler;
        this.indexCounter = indexCounter;
    }


    public Object call() throws Exception {
        boolean commit = false;
        try {
            run0();
            commit = true;
            // This line is reached only when run0 completed, so the handler is closed with commit
            // set to true.
            return new Integer(deferredErrorCount);
        } catch (Throwable tbl) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.severe(tbl.getMessage() + "\n" + LogUtil.stackTrace(tbl));
            }
            if (tbl instanceof Exception) {
                throw (Exception)tbl;
            }
            throw new RuntimeException(tbl);
        } finally {
            try {
                iHandler.close(commit);
            } catch (Throwable e) {
                e.printStackTrace();
                // A close failure is kept as the recorded exception if none was set before. It is
                // rethrown only after a successful run; otherwise the exception already
                // propagating from the loop is the one the caller sees.
                if (exception == null) {
                    exception = e;
                }
                if (commit) {
                    if (e instanceof Exception) {
                        throw (Exception)e;
                    }
                    throw new RuntimeException(e);
                }
            }
        }
    }

    public void run0() throws Exception {
        String rowid = null;
        byte structure[] = null;

        while (isGoOn()) {
            // next() and the column reads stay under one lock, so another worker cannot move the
            // cursor between them. Indexing itself runs outside the lock, in parallel.
            synchronized (rs) {
                if (rs.next()) {
                    rowid = rs.getString(1);
                    structure = DatabaseTools.readBytes(rs, 2);
                } else {
                    break;
                }
            }

            // A false return counts as a deferred error, and the loop moves on to the next row.
            if (!iHandler.index(rowid, structure)) {
                deferredErrorCount++;
            }

            // for status logging
            long count = this.indexCounter.incrementAndGet();
            // The count spans all workers, so the message appears at every hundredth row overall,
            // for example at 100 and 200.
            if (count % 100 == 0) {
                if (logger.isLoggable(Level.FINE) && indexCounter != null) {
                    logger.fine(count + " structure(s) indexed");
                }
            }
        }
    }

    public synchronized boolean isGoOn() {
        return goOn;
    }

    public synchronized void setGoOn(boolean goOn) {
        this.goOn = goOn;
    }

    /**
     * Prints "Checkpoint 1: 2" and then "Checkpoint 2: 1a". Rethrowing the outer caught exception
     * from a nested catch propagates "1a", the exception raised inside the first catch, which had
     * replaced "1".
     */
    public static void main(String[] args) {

        try {
            try {
                try {
                    throw new Exception("1");
                } catch (Throwable t1) {
                    throw new Exception("1a");
                }
            } catch (Throwable e) {
                try {
                    throw new Exception("2");
                } catch (Throwable tbl) {
                    System.err.println("Checkpoint 1: " + tbl.getMessage());
                    throw e;
                }
            }
        } catch (Throwable tbl) {
            System.err.println("Checkpoint 2: " + tbl.getMessage());
        }
    }

}

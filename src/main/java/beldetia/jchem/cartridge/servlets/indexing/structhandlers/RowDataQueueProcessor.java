/*
 * Feeds a single background inserter from a bounded queue when duplicate filtering is on. With
 * filtering off, no queue exists and start() and stop() do nothing. Producers put row data units
 * on the queue returned by getRowDataQueue, and start() submits call() to a shared executor.
 * stop() queues the POISON unit and waits for the result. call() inserts units one at a time until
 * POISON arrives, commits only when no row failed, and passes the failure count back to stop().
 */
package beldetia.jchem.cartridge.servlets.indexing.structhandlers;

import beldetia.jchem.cartridge.servlets.indexing.operations.JCartIndexCreate;
import beldetia.jchem.cartridge.tunnel.IndexingInfo;
import beldetia.jchem.cartridge.util.JChemCartProperties;
import beldetia.util.concurrent.workunitmgmt.WorkUnitManager;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * RowDataQueueProcessor is used for duplicate filtering.
 * It takes row data units from its queue until the POISON unit arrives
 * and inserts each of them into the index with duplicate filtering.
 *
 */
public class RowDataQueueProcessor implements Callable {
    /**
     * POISON is compared by identity, so only this instance ends the loop. A unit built with the
     * same null values does not.
     */
    public static final CalculateOnlyHandler.RowDataQueueDataUnit POISON =
            new CalculateOnlyHandler.RowDataQueueDataUnit(null, null, null);

    private BlockingQueue rowDataQueue;
    private ExecutorService es;
    private Future searcherInserterFut;
    private FilteringIndexDataInserter indexDataInserter;

    private int deferredErrorCount;

    public RowDataQueueProcessor(IndexingInfo ii, AtomicInteger cdIdCounter) throws Exception {
        if (ii.isDuplicateFiltering()) {
            int indexQueueCapacity = JChemCartProperties.getInstance().getIndexQueueCapacity();
            // Capacity comes from the cartridge properties. put() blocks producers whenever the
            // consumer falls behind.
            this.rowDataQueue = new ArrayBlockingQueue(indexQueueCapacity);
            this.es = WorkUnitManager.getInstance().getService(IndexerThreadAdapter.class);
            this.indexDataInserter = new FilteringIndexDataInserter(ii, cdIdCounter);
        }
    }

    public void start() throws Exception {
        if (rowDataQueue == null) {
            return;
        }
        this.searcherInserterFut = es.submit(this);
    }


    public void stop() throws InterruptedException, ExecutionException, Exception {
        if (rowDataQueue != null) {
            // POISON is queued behind all earlier units, so every unit is processed before the
            // consumer exits. get() then blocks until call() returns, and a failure inside call()
            // surfaces as an ExecutionException.
            rowDataQueue.put(POISON);
            // waiting for the termination
            JCartIndexCreate.handleDeferredErrors(
                    (Integer)searcherInserterFut.get()
            );
        }
    }


    public Object call() throws Exception {
        boolean commit = false;
        try {
            CalculateOnlyHandler.RowDataQueueDataUnit rqDataUnit =
                    (CalculateOnlyHandler.RowDataQueueDataUnit)rowDataQueue.take();
            while (rqDataUnit != POISON) {
                if (!indexDataInserter.insert(rqDataUnit.rowid, rqDataUnit.rowData)) {
                    deferredErrorCount++;
                }
                rqDataUnit = (CalculateOnlyHandler.RowDataQueueDataUnit)rowDataQueue.take();
            }
            // A single rejected row is enough to make the inserter close without committing.
            if (deferredErrorCount == 0) {
                commit = true;
            }
            return new Integer(deferredErrorCount);
        } catch (Throwable throwable) {
            // Keep taking units until POISON so that producers and stop() are not left blocked
            // on a full queue.
            while (rowDataQueue.take() != POISON) {
                // discard
            }
            throw new RuntimeException(throwable);
        } finally {
            indexDataInserter.close(commit);
        }
    }

    /**
     * Returns null when duplicate filtering is off.
     */
    public BlockingQueue getRowDataQueue() {
        return rowDataQueue;
    }
}

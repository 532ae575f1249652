/*
 * Hands results back in the order their tasks were submitted. submit puts each future from
 * WorkUnitManager into a bounded FIFO queue, and removeNext takes the head and blocks on its
 * result, so a slow head task holds back later tasks that have already finished. A full queue also
 * makes submit block the producing thread. removeNext samples the queue length for the statistics
 * that internalCleanup logs before it cancels the futures still queued.
 */
package beldetia.util.concurrent.processors.pooledwu;

import beldetia.util.concurrent.util.LogUtil;
import beldetia.util.concurrent.util.Timeout;
import beldetia.util.concurrent.workunitmgmt.WorkUnitManager;

import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is a derivative of the the abstract PooledWorkUnitProcessorBase which
 * guarantees that the results are returned in the same order as their
 * respective inputs have been read.
 *
 */
public class InputOrderedPooledWorkUnitProcessor extends PooledWorkUnitProcessorBase {

    public static Logger logger;
    private LinkedBlockingQueue waitingFuturesQueue;
    private long totalQueueSize;
    private long maxQueueSize;
    private long sampleSize;

    public InputOrderedPooledWorkUnitProcessor() {
        int cpuCount = Runtime.getRuntime().availableProcessors();
        // Capacity scales with the processor count: 8 CPUs give room for 800 futures before put
        // blocks.
        waitingFuturesQueue = new LinkedBlockingQueue(cpuCount * 100);
    }

    protected void submit(Callable callable) throws InterruptedException {
        waitingFuturesQueue.put(WorkUnitManager.submit(callable));
    }

    protected Object removeNext() throws InterruptedException, ExecutionException {
        // take waits for the oldest submitted future, and get then waits for that very task, which
        // is what keeps results in input order.
        Future future = (Future) waitingFuturesQueue.take();
        // Measured after the take, so the future just removed is not counted.
        long queueSize = getQueueSize();
        maxQueueSize = Math.max(queueSize, maxQueueSize);
        totalQueueSize += queueSize++;
        sampleSize++;
        return future.get();
    }


    /**
     * A simplistic implementation whose goal is only to cancel the remaining tasks.
     * @param timeout
     * @throws InterruptedException
     * @throws ExecutionException
     * @throws TimeoutException
     */
    public void internalCleanup(Timeout timeout)
            throws InterruptedException, ExecutionException, TimeoutException {
        int cancelCount = 0;

        if (logger.isLoggable(Level.FINE)) {
            // Integer division, and zero samples log an average of 0 instead of dividing by zero.
            long avgQueueSize = sampleSize == 0 ? 0 : totalQueueSize / sampleSize;
            logger.fine("waitingFuturesQueue: sampleSize=" + sampleSize + ", avgQueueSize=" + avgQueueSize + ", maxQueueSize=" + maxQueueSize);
        }

        // Only futures not yet taken by removeNext are visited; cancel returns false for tasks
        // already done, so cancelCount counts only tasks actually cancelled here.
        for (Iterator iterator = waitingFuturesQueue.iterator(); iterator.hasNext();) {
            Future future = (Future) iterator.next();
            if (future.cancel(true)) {
                cancelCount++;
            }
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.fine(cancelCount + " task(s) cancelled");
        }
    }

    private int getQueueSize() {
        return waitingFuturesQueue.size();
    }


    static {
        logger = LogUtil.getLogger(InputOrderedPooledWorkUnitProcessor.class);
    }
}

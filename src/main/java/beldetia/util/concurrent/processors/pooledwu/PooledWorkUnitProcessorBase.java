package beldetia.util.concurrent.processors.pooledwu;

import beldetia.util.concurrent.ConcurrentProcessor;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnitFactory;
import beldetia.util.concurrent.util.ConcurrentIteratorAdapter;
import beldetia.util.concurrent.util.LogUtil;
import beldetia.util.concurrent.util.Timeout;
import beldetia.util.concurrent.workunitmgmt.WorkUnitManager;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An abstract processor implementation to extend.
 * All derivatives should implement a version of the submit() method.
 *
 * The submit method can have backend implementations which register
 * their respective future.
 *
 * The order in which results are published depends on the derivative.
 * <P>
 * Typical usage:
 *<pre>
 *     ConcurrentProcessor concurrentProcessor = <i><b>&lt;<u>choose</u>a ConcurrentProcessor implementation&gt;</b></i>;
 *     concurrentProcessor.setWorkUnitInputProducer(new InputProducer() {...});
 *     concurrentProcessor.start();
 *     while ( concurrentProcessor.hasNext() ){
 *         //wait for the concurrent processing of the next work unit to terminate
 *         concurrentProcessor.getNext();
 *     }
 *</pre>
 * @see WorkUnitManager
 */
public abstract class PooledWorkUnitProcessorBase extends ConcurrentIteratorAdapter implements Callable, ConcurrentProcessor {

    private final static Logger logger = LogUtil.getLogger(PooledWorkUnitProcessorBase.class);
    private int customWorkerThreadCount;
    /**
     * Set by start(); cleanup() reads it, so start() must run before cleanup().
     */
    private AtomicReference myFuture = new AtomicReference();
    private InputProducer callableProducer;
    /**
     * Created lazily from the first callable, because the default concurrency degree depends on
     * that callable.
     */
    private Semaphore semaphore;

    public void setWorkUnitFactory(WorkUnitFactory workUnitFactory) {
        // This processor takes ready-made callables from the input producer, so a work unit
        // factory is rejected.
        throw new UnsupportedOperationException();
    }

    public void setWorkUnitInputProducer(InputProducer inputProducer) {
        this.callableProducer = inputProducer;
    }

    public void setWorkerThreadCount(int workerThreadCount) {
        customWorkerThreadCount = workerThreadCount;
    }

    /**
     * As it is public, it should be accessible in the ConcurrentProcessor implementations.
     * However, since isCanceled() is false, there is no need for the processor to care about
     * cancel().
     */
    public void cancel() {
    }

    public boolean isCanceled() {
        return false;
    }

    protected ExecutorService getExecutorService(Callable callable) {
        return WorkUnitManager.getInstance().getService(callable);
    }

    protected abstract void submit(Callable callable) throws InterruptedException;

    /**
     * Walks through the callableProducer object and submits all
     * of the works via submit(), throttled by a semaphore.
     */
    public Object call() throws Exception {
        try {
            // Checks the interrupt flag so that cleanup(), which cancels this task with
            // interruption, stops further reading.
            while (callableProducer.hasNext() && !Thread.currentThread().isInterrupted()) {
                Callable callable = (Callable) callableProducer.getNext();
                if (semaphore == null) {
                    int concurDegree = customWorkerThreadCount;
                    // A worker thread count of 0 means "not set", so the degree comes from
                    // WorkUnitManager for the first callable.
                    if (concurDegree == 0) {
                        concurDegree = WorkUnitManager.getConcurrDegree(callable);
                    }
                    semaphore = new Semaphore(concurDegree);
                    if (logger.isLoggable(Level.FINE)) {
                        logger.fine(WorkUnitManager.getWorkUnitClass(callable) + " will be throttled at concurrency degree " + concurDegree);
                    }
                }
                // Caps the number of in-flight units at the concurrency degree; the permit is
                // returned by SemaphoringCallable when the unit finishes.
                semaphore.acquire();
                submit(new SemaphoringCallable(callable));
            }
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("ParallelWorkProcessorBase reader thread: interrupt status on leaving: " + Thread.currentThread().isInterrupted());
            }
        } catch (InterruptedException e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Cancelled -- no action" + LogUtil.stackTrace(e));
            }
            // The poison callable is still submitted by the finally block, so the consumer also
            // terminates after an interrupt.
            return null;
        } catch (Exception e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.severe("Error while processing callable producer: " + LogUtil.stackTrace(e));
            }
            throw e;
        } finally {
            //notifies the iterator about the whole production
            //process being over
            boolean interrupted = Thread.interrupted();
            try {
                submit(createPoisonousCallable());
            } finally {
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        return null;
    }


    private Callable createPoisonousCallable() {
        return new Callable() {

            public Object call() throws Exception {
                //send a poison pill
                return POISON;
            }
        };
    }



    public void start() {
        ExecutorService es = WorkUnitManager.getInstance().getService(this);
        // The reader loop (call) runs on a pooled thread; the caller then drains results through
        // hasNext/getNext.
        myFuture.set(es.submit(this));
    }

    public void cleanup() throws InterruptedException, ExecutionException, TimeoutException {
        // Long.MAX_VALUE effectively means waiting without limit.
        cleanup(Long.MAX_VALUE);
    }

    /**
     * Interrupts the reader thread and lets the implementation cancel
     * its remaining tasks via internalCleanup().
     * @param joinTimeout
     * @throws InterruptedException
     * @throws ExecutionException
     * @throws TimeoutException
     */
    public void cleanup(long joinTimeout) throws InterruptedException, ExecutionException, TimeoutException {
        Timeout timeout = new Timeout(joinTimeout);
        Throwable error = null;
        try {
            Future f = (Future) myFuture.get();
            //If the task completed normally we do not want to interrupt it.
            //In this case we will not face with CancellationException.
            if (!f.cancel(true)) {
                f.get(timeout.getRestTimeout(), TimeUnit.MILLISECONDS);
            }
        } catch (CancellationException e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Task cancelled - no action" + LogUtil.stackTrace(e));
            }
            //silent
        } catch (Throwable t) {
            //execution exception is reported here...
            //since I want to call internalCleanup whatever happens
            //in this call, I need to postpone throwing the error alone.
            error = t;
        }
        try {
            // Always runs, even when stopping the reader failed, so queued tasks are cancelled in
            // every case.
            internalCleanup(timeout);
        } catch (Throwable t) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.severe(LogUtil.stackTrace(t));
            }
        }
        if (error != null) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.severe(LogUtil.stackTrace(error));
            }
            // Checked exceptions matching the method signature are rethrown as-is; anything else
            // is wrapped in a RuntimeException.
            if (error instanceof InterruptedException) {
                throw (InterruptedException) error;
            } else if (error instanceof ExecutionException) {
                throw (ExecutionException) error;
            } else if (error instanceof TimeoutException) {
                throw (TimeoutException) error;
            } else {
                throw new RuntimeException(error);
            }
        }
    }

    protected abstract void internalCleanup(Timeout timeout) throws InterruptedException, ExecutionException, TimeoutException;


    private class SemaphoringCallable implements Callable {

        private Callable coreCallable;

        public SemaphoringCallable(Callable coreCallable) {
            this.coreCallable = coreCallable;
        }

        public Object call() throws Exception {
            try {
                Object result = coreCallable.call();
                return result;
            } finally {
                // Released in finally, so a failing unit still frees its permit; otherwise the
                // reader would eventually block in acquire forever.
                semaphore.release();
            }
        }
    }
}

package beldetia.util.concurrent.processors.pooledwu;

import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnitFactory;
import beldetia.util.concurrent.util.LogUtil;
import beldetia.util.concurrent.util.Timeout;

import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A simple implementation which relies on ExecutorCompletionService to
 * publish the results in an asynchronous manner too. Using this implementation
 * will result in complete loss of ordering the results of work units.
 */
@SuppressWarnings({"unchecked", "ConstantConditions", "unchecked"})
public class UnorderedPooledWorkUnitProcessor extends PooledWorkUnitProcessorBase
{

    Logger logger = LogUtil.getLogger(UnorderedPooledWorkUnitProcessor.class);
    private volatile ExecutorCompletionService ecs;
    private ConcurrentLinkedQueue submittedList = new ConcurrentLinkedQueue();

    /**
     * Counts the submitted callables, the poison included; raised before each submit.
     */
    private final AtomicInteger submitCount = new AtomicInteger();
    private int takeCount;
    private boolean poisoned;

    protected Object removeNext() throws InterruptedException, ExecutionException {
        synchronized (this) {
            // ecs is created by the reader thread with its first submit
            while (ecs == null) {
                wait();
            }
        }
        // Results come back in completion order, not submission order. The poison can complete
        // before earlier work units, so it is returned only after every submitted callable has
        // been taken.
        while (true) {
            if (poisoned && takeCount == submitCount.get()) {
                return POISON;
            }
            Future future = ecs.take();
            // Drops the future from the cancel list once it has been consumed; completed futures
            // would not be cancelled anyway.
            submittedList.remove(future);
            takeCount++;
            Object obj = future.get();
            if (obj != POISON) {
                return obj;
            }
            poisoned = true;
        }
    }

    protected void submit(Callable callable) throws InterruptedException {
        // Created lazily, since the executor is chosen from the first submitted callable.
        synchronized (this) {
            if (ecs == null) {
                ExecutorService es = getExecutorService(callable);
                ecs = new ExecutorCompletionService(es);
                notifyAll();
            }
        }
        submitCount.incrementAndGet();
        Future future = ecs.submit(callable);
        //this should be a fast collection, it will be iterated in cleanup()
        submittedList.add(future);
    }

    public void internalCleanup(Timeout timeout)
            throws InterruptedException, ExecutionException, TimeoutException {
        int cancelCount = 0;

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("cancelTasks BEGIN");
        }

        for (Iterator iterator = submittedList.iterator(); iterator.hasNext();) {
            Future future = (Future) iterator.next();
            if (future.cancel(true)) {
                cancelCount++;
            }
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("cancelTasks: " + cancelCount + " task(s) cancelled");
        }
    }

    // Overrides the base class with no-ops, so neither a factory nor an input producer set through
    // this class is stored.
    public void setWorkUnitFactory(WorkUnitFactory workUnitFactory) {
    }

    public void setWorkUnitInputProducer(InputProducer inputProducer) {
        super.setWorkUnitInputProducer(inputProducer);
    }

    public void cancel() {
    }

    public boolean isCanceled() {
        return false;
    }
}

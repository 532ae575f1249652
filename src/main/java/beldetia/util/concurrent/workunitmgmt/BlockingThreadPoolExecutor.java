package beldetia.util.concurrent.workunitmgmt;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A fixed size thread pool whose submitting thread waits for room in the
 * task queue instead of having the task rejected.
 */
class BlockingThreadPoolExecutor extends ThreadPoolExecutor {

    /**
     * @param threadCount the number of threads, also the length of the task queue
     */
    public BlockingThreadPoolExecutor(int threadCount) {
        super(threadCount, threadCount, 0L, TimeUnit.MILLISECONDS,
              new ArrayBlockingQueue(threadCount), new BlockingPolicy());
    }

    private static class BlockingPolicy implements RejectedExecutionHandler {
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            if (executor.isShutdown()) {
                throw new RejectedExecutionException("Executor is shut down");
            }
            try {
                executor.getQueue().put(r);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RejectedExecutionException(e);
            }
        }
    }
}

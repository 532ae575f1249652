/*
 * Adapts a plain Executor to the ExecutorService interface. Every task reaches the wrapped
 * executor through execute, on which AbstractExecutorService builds submit, invokeAll and
 * invokeAny. The lifecycle methods forward only when the wrapped object is itself an
 * ExecutorService and throw UnsupportedOperationException otherwise. Callers wrapping a plain
 * Executor can therefore submit work but cannot shut it down or wait for termination through this
 * wrapper.
 */
package beldetia.util.concurrent.workunitmgmt;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Convenience class to make an <code>Executor</code> implement the
 * <code>ExecutorService</code> interface. Any object using this class 
 * can only use the extra <code>ExecutorService</code> methods if 
 * implemented by the wrapped <code>Executor</code> object.
 */
class ExecutorWrapper extends AbstractExecutorService {
    private Executor executor;

    /**
     * Creates an instance by wrapping the given 
     * <code>Executor</code> instance.
     * @param executor the wrapped instance.
     */
    public ExecutorWrapper(Executor executor) {
        this.executor = executor;
    }
    
    /**
     * Returns the wrapped service's answer: true if it terminated within the timeout, false if the
     * timeout elapsed first.
     */
    public boolean awaitTermination(long timeout, TimeUnit unit)
    throws InterruptedException {
        if (executor instanceof ExecutorService) {
            ExecutorService executorService = (ExecutorService) executor;
            return executorService.awaitTermination(timeout, unit);
        } else {
            throw new UnsupportedOperationException();
        }
    }

    public boolean isShutdown() {
        if (executor instanceof ExecutorService) {
            ExecutorService executorService = (ExecutorService) executor;
            return executorService.isShutdown();
        } else {
            throw new UnsupportedOperationException();            
        }
    }
    
    public boolean isTerminated() {
        if (executor instanceof ExecutorService) {
            ExecutorService executorService = (ExecutorService) executor;
            return executorService.isTerminated();
        } else {
            throw new UnsupportedOperationException();            
        }
    }

    public void shutdown() {
        if (executor instanceof ExecutorService) {
            ExecutorService executorService = (ExecutorService) executor;
            executorService.shutdown();
        } else {
            throw new UnsupportedOperationException();            
        }
    }

    /**
     * Returns the list of tasks that the wrapped service drained without running them.
     */
    public List shutdownNow() {
        if (executor instanceof ExecutorService) {
            ExecutorService executorService = (ExecutorService) executor;
            return executorService.shutdownNow();
        } else {
            throw new UnsupportedOperationException();            
        }
    }
    
    /**
     * This is the only method that works for every wrapped Executor, since it needs no
     * ExecutorService check.
     */
    public void execute(Runnable command) {
        executor.execute(command);
    }
}

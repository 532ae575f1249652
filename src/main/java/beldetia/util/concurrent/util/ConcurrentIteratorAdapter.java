package beldetia.util.concurrent.util;

import java.util.NoSuchElementException;
import java.util.concurrent.ExecutionException;

/**
 * Abstract base class for <code>ConcurrentIterator</code>s to avoid
 * the need for continuous polling when invoking <code>hasNext()</code>.
 * Notice that the polling problem is resulted by <code>hasNext()</code> not
 * hasing a timeout parameter.
 * 
 */
public abstract class ConcurrentIteratorAdapter 
implements ConcurrentIterator {
    
    /**
     * VOID means nothing is buffered; POISON is protected so subclasses can return it from
     * removeNext to end the iteration.
     */
    private static final Object VOID = new Object();
    protected static final Object POISON = new Object();

    private Object nextResult = VOID;

    /**
     *  Removes <em>AND RETURNS</em> a result from the iterator's result set.
     *  It may be the case that performing this call results in a block.
     * 
     * @return the next result, or <code>POISON</code> if there are no
     * more results.
     */
    protected abstract Object removeNext() 
    throws InterruptedException, ExecutionException;
    
    public boolean hasNext() 
    throws InterruptedException, ExecutionException {
        // An interrupted thread sees no more elements instead of blocking in removeNext; the
        // interrupt flag is left set.
        if (Thread.currentThread().isInterrupted()) return false;
        // Once POISON has been seen, removeNext is never called again.
        if (nextResult == POISON) return false;
        if (nextResult == VOID) {
            nextResult = removeNext();
        }
        return nextResult != POISON;
    }
    
    public Object getNext() throws InterruptedException, ExecutionException {
        if (!hasNext()) {
            throw new NoSuchElementException();
        } else {
            Object currentResult = nextResult;
            // Resetting to VOID makes the next hasNext fetch a fresh result rather than return
            // this one again.
            nextResult = VOID;
            return currentResult;
        }
    }
    
    protected void close() {
        // Setting to POISON drops any buffered result, so a later hasNext returns false without
        // calling removeNext again.
        nextResult = POISON;
    }

}

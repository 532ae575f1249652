package beldetia.util.concurrent.util;

import java.util.concurrent.ExecutionException;

/**
 * An equivalent of <code>java.util.Iterator</code> which allows certain
 * optimizations in implementations using concurrency. 
 * 
 * Objects which do not want to wait for a blocking operation to finish
 * before they do something else can call <code>hasNext()</code> before
 * <code>getNext()</code>.
 */
public interface ConcurrentIterator {

    /**
     * Returns whether there are more elements that can be
     * removed from this iterator with <code>getNext()</code>.
     * Notice that getting an element should be preceeded by an
     * invocation of <code>hasNext()</code>.
     * @see #getNext()
     * @return whether there is a next element or not.
     */
    boolean hasNext() throws InterruptedException, ExecutionException;

    /**
     * Removes a result from the iterator's result set.
     * It may be the case that performing this call results in a block.
     * 
     * In this situation the blocking call can be of long duration, so 
     * objects which do not want to wait for a computation to finish
     * before they do something else can use <code>hasNext()</code> first.
     * @see beldetia.util.concurrent.util.ConcurrentIteratorAdapter
     * @return the next element.
     */
    Object getNext() throws InterruptedException, ExecutionException;
}

package beldetia.util.concurrent.util;

import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A <code>ConcurrentIterator</code> and <code>OutputQueue</code> implementation
 * using an underlying queue.<br>
 * 
 * <b>Usage:</b>
 * 
 * First you need to put some elements into the queue, then call
 * <code>close()</code>:
 * <code>
 * <br>queue.put(an output from an async computation);<br>
 * queue.put(another output from an async computation);<br>
 * queue.close();<br>
 * </code>
 * 
 * Then elements can be fetched from the queue as specified in 
 * <code>ConcurrentIterator</code>.
 */
public class BlockingQueueIterator implements OutputQueue, ConcurrentIterator {
    /**
     * VOID marks that no element has been taken from the queue yet; identity comparison keeps it
     * from clashing with any real element.
     */
    private static final Object VOID = new Object();
    /**
     * POISON is the end-of-stream marker put by close(); hasNext reports false once it is taken.
     */
    private static final Object POISON = new Object();
    
    private BlockingQueue blockingQueue;
    private Object nextObject = VOID;
    
    /**
     * Creates an instance with an underlying
     * <code>LinkedBlockingQueue</code>.
     * @param queueSize the size of the underlying queue. 
     */
    public BlockingQueueIterator(int queueSize) {
        // The queue is bounded by queueSize, so put blocks while it is full; a queueSize below 1
        // makes the constructor throw.
        this.blockingQueue = new LinkedBlockingQueue(queueSize);
    }

    /**
     * Creates an iterator for the given queue. This constructor can be used
     * to bridge the gap between the <code>BlockingQueue</code> and 
     * <code>ConcurrentIterator</code> concurrent collection representations.
     * @param blockingQueue
     */
    public BlockingQueueIterator(BlockingQueue blockingQueue) {
        this.blockingQueue = blockingQueue;
    }

    public void put(Object object) throws InterruptedException {
        blockingQueue.put(object);
    }
    
    public void close() throws InterruptedException {
        // POISON goes through the same blocking put, so close() waits for room like any element
        // and is seen only after everything put before it.
        blockingQueue.put(POISON);
    }
    
    
    private void peekNext() throws InterruptedException {
        // At most one element is held ahead, so repeated hasNext calls block at most once per
        // element.
        if (nextObject == VOID) {
            nextObject = blockingQueue.take();
        }
    }

    public boolean hasNext() throws InterruptedException, ExecutionException {
        peekNext();
        return nextObject != POISON;
    }
    
    public Object getNext() throws InterruptedException, ExecutionException { 
        if (hasNext()) {
            Object current = nextObject;
            nextObject = VOID;
            return current;
        } else {
            throw new NoSuchElementException();
        }
    }

    
}

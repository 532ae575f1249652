package beldetia.util.concurrent.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * Worker threads must all have a reference to a WorkerThreadBalancer.
 * They must invoke the method suspend() immediately after
 * getting an input object from the input stream. The cpuCount, the
 * queueLength and the outputQueue referred by a worker thread must
 * all match what was used to call the constructor of the balancer
 * used by that thread.
 */
public class WorkerThreadBalancer {
    private static Logger logger = Logger.getLogger(WorkerThreadBalancer.class.getName());
    
    /**
     * Counts workers not currently inside suspend; it starts at cpuCount so every worker begins as
     * active.
     */
    protected AtomicInteger activeThreads = new AtomicInteger();
    
    private int maxQueueLengthPerCpu;
    private int cpuCount; 
    private Queue outputQueue;
    
    private final Lock suspensionLock = new ReentrantLock();
    private final Condition underWorked = suspensionLock.newCondition();
    
    public WorkerThreadBalancer(int maxQueueLengthPerCpu, int cpuCount,
                          Queue outputQueue) {
        
        activeThreads.set(cpuCount);
        this.maxQueueLengthPerCpu = maxQueueLengthPerCpu;
        this.cpuCount = cpuCount;
        this.outputQueue = outputQueue;      
    }
    
    /**
     * This method has to be called after a worker has received its input but
     * before the processing.
     */
    protected void suspend() throws InterruptedException {
        // The lock lets only one worker run the wait loop at a time; the others queue on the lock
        // itself.
        suspensionLock.lock();
        try {
            int activeCount = activeThreads.decrementAndGet();
            try {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("activeCount=" + activeCount + ", outputQueue.size()=" + 
                            outputQueue.size() + ": suspending");
                }
                // spins while the output queue is short, re-reading the active count
                while (activeCount * maxQueueLengthPerCpu / 2  
                        > outputQueue.size() - cpuCount * maxQueueLengthPerCpu / 2) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.fine("activeCount=" + activeCount + ", outputQueue.size()=" + 
                                outputQueue.size() + ": suspending");
                    }
                    activeCount = activeThreads.get();
                }
            } finally {
                // Undoes the decrement even when the loop ends by an exception, keeping the count
                // balanced.
                activeThreads.getAndIncrement();
            }
        } finally {
            suspensionLock.unlock(); 
        }
    }
    
    /**
     * This method has to be called after a worker has fetched its output. It
     * signals suspended threads if necessary.
     */
    protected void resume() throws InterruptedException {
        suspensionLock.lock();
        try {
            int activeCount = activeThreads.get();
            // The extra maxQueueLengthPerCpu / 5 is a margin below the suspend threshold; with 100
            // and 2 and one active worker the signal fires only while size is below 130.
            if (activeCount * maxQueueLengthPerCpu / 2 - maxQueueLengthPerCpu / 5
                    > outputQueue.size() - cpuCount * maxQueueLengthPerCpu / 2) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("activeCount=" + activeCount + ", outputQueue.size()=" + 
                            outputQueue.size() + ": signaling");
                }
                // signal wakes at most one waiter on underWorked.
                underWorked.signal();
            }
        } finally {
            suspensionLock.unlock(); 
        }
    }
    
    /**
     * A queue stub whose only working member is size(), set through setSize, for driving the
     * thresholds in main.
     */
    private static class TestQ implements Queue {
        private int size;

        @Override
        public boolean add(Object e) {
            return false;
        }

        @Override
        public Object element() {
            return null;
        }

        @Override
        public boolean offer(Object e) {
            return false;
        }

        @Override
        public Object peek() {
            return null;
        }

        @Override
        public Object poll() {
            return null;
        }

        @Override
        public Object remove() {
            return null;
        }

        @Override
        public boolean addAll(Collection c) {
            return false;
        }

        @Override
        public void clear() {
        }

        @Override
        public boolean contains(Object o) {
            return false;
        }

        @Override
        public boolean containsAll(Collection c) {
            return false;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public Iterator iterator() {
            return null;
        }

        @Override
        public boolean remove(Object o) {
            return false;
        }

        @Override
        public boolean removeAll(Collection c) {
            return false;
        }

        @Override
        public boolean retainAll(Collection c) {
            return false;
        }

        public void setSize(int size) {
            this.size = size;   
        }
        @Override
        public int size() {
            return size;
        }

        @Override
        public Object[] toArray() {
            return null;
        }

        @Override
        public Object[] toArray(Object[] a) {
            return null;
        }}
    
    /**
     * A test method.
     */
    public static void main(String[] args) throws Exception{
        // Sets FINE on the "beldetia" logger and a console handler so the balancer's FINE messages
        // get printed.
        Logger topLevelLogger = Logger.getLogger("beldetia");
        topLevelLogger.setLevel(Level.FINE);
        
        Handler handler = new ConsoleHandler();
        handler.setLevel(Level.FINE);
        topLevelLogger.addHandler(handler);
        
        TestQ testQ = new TestQ();
        WorkerThreadBalancer muwtb = new WorkerThreadBalancer(100, 2, testQ);
        // With 100, 2 and size 160 the suspend condition is false for one active worker, so
        // suspend returns at once.
        testQ.setSize(160);
        muwtb.suspend();
        for (int i = 160; i < 200; i++) {
            testQ.setSize(i);         
            muwtb.resume();
        }
    }    
}

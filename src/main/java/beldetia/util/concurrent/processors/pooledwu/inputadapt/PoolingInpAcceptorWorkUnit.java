/*
 * Runs each input on a core work unit borrowed from a WorkUnitPool, so core units are reused
 * across inputs instead of being built for every one. process takes a unit from the pool, sets the
 * input, calls it and puts it back. Three pool policies are offered: Nopool builds a fresh unit on
 * every get and drops it on put; SimplePool keeps idle units in a lock-free queue and asks the
 * factory only when that queue is empty; RingBucketPool spreads units over 16 SimplePools, taking
 * from them in rotation and putting into the least filled. A pool's factory must be set before its
 * first get.
 */
package beldetia.util.concurrent.processors.pooledwu.inputadapt;

import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;
import beldetia.util.concurrent.util.AbstractWorkUnit;
import beldetia.util.concurrent.util.LogUtil;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A wrapping work unit which encapsulates a core work unit implementation
 * for which it can accept input and return with a result.
 * Takes a caching/pooling policy for the core work units.
 * This involves finding and fetching
 * or creating and caching a core work unit for the just received input and
 * returning with a Result.
 *
 */
public class PoolingInpAcceptorWorkUnit extends AbstractWorkUnit {

    private static final Logger logger = LogUtil.getLogger(PoolingInpAcceptorWorkUnit.class);
    private WorkUnitPool workUnitPool;
    private Class workUnitClass;

    /**
     * A null pool is rejected here rather than at the first process call; workUnitClass is only
     * stored for getCoreWorkUnitClass.
     */
    public PoolingInpAcceptorWorkUnit(WorkUnitPool pool, Class workUnitClass) {
        if (pool == null) {
            throw new NullPointerException();
        }
        this.workUnitPool = pool;
        this.workUnitClass = workUnitClass;
    }

    public Object process(Object input) throws Exception {
        try {
            //workUnitFactory will always be set
            WorkUnit wu = workUnitPool.get();
            // With SimplePool the unit was removed from the queue by poll, so no other thread can
            // set its input until put returns it.
            wu.setInput(input);
            Object result = wu.call();
            //cache release:
            workUnitPool.put(wu);
            // If setInput or call throws, put is skipped and that core unit is not returned to the
            // pool.
            return result;
        } catch (Throwable t) {
            // Any Throwable, Errors included, is logged and rethrown wrapped in an
            // ExecutionException.
            logger.severe(LogUtil.stackTrace(t));
            throw new ExecutionException(t);
        }
    }


    /**
     * Each get builds a new unit through the factory and put discards it, so size is always 0 and
     * iteration is unsupported.
     */
    public static class Nopool implements WorkUnitPool {

        private WorkUnitFactory workUnitFactory;

        public Nopool() {
        }

        public WorkUnit get() throws Exception {
            // Fails with NullPointerException if setWorkUnitFactory has not been called first.
            return workUnitFactory.createWorkUnit();
        }

        public void put(WorkUnit wu) throws Exception {
        }

        public Iterator iterator() {
            throw new UnsupportedOperationException();
        }

        public void setWorkUnitFactory(WorkUnitFactory workUnitFactory) {
            this.workUnitFactory = workUnitFactory;
        }

        public int size() {
            return 0;
        }
    }

    public static class SimplePool implements WorkUnitPool {

        private WorkUnitFactory workUnitFactory;
        /**
         * Idle units; poll and add need no lock, so worker threads can get and put concurrently.
         */
        private ConcurrentLinkedQueue pool = new ConcurrentLinkedQueue();
        private int createCount;

        public SimplePool() {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine(getClass().getName() + " instance is being created...");
            }
        }


        public void cleanup() {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Simplepool.cleanup: createCount=" + createCount + ", pool.size()=" + pool.size());
            }
            // Forgets only the idle units; units currently borrowed are added again when their put
            // runs.
            pool.clear();
        }

        public WorkUnit get() throws Exception {
            WorkUnit wu = null;
            // poll returns null on an empty queue, and only then is a new unit made, so units are
            // created only while every pooled one is borrowed.
            wu = (WorkUnit) pool.poll();
            if (wu == null) {
                wu = workUnitFactory.createWorkUnit();
            }
            return wu;
        }

        public int size() {
            synchronized (pool) {
                // ConcurrentLinkedQueue.size walks the whole queue, so its cost grows with the
                // number of idle units.
                return pool.size();
            }
        }

        public void put(WorkUnit wu) {
            pool.add(wu);
        }

        public void setWorkUnitFactory(WorkUnitFactory workUnitFactory) {
            this.workUnitFactory = workUnitFactory;
        }

        public Iterator iterator() {
            return pool.iterator();
        }
    }

    /**
     * This is an unsafe pool in respect that
     * 1. it is not thread safe for size()
     * 2. it should be cleaned up
     */
    public static class RingBucketPool implements WorkUnitPool {

        private final int bucketCount = 16;
        private SimplePool buckets[] = new SimplePool[bucketCount];
        private int count;

        public RingBucketPool() {
            for (int i = 0; i < bucketCount; i++) {
                buckets[i] = new SimplePool();
            }
        }

        private SimplePool getNextBucket() {
            // Rotates through the buckets: count 0 to 15 map to buckets 0 to 15 and 16 maps back
            // to 0. After count wraps negative, Math.abs keeps the index valid, e.g. -2147483647
            // gives 15, and Integer.MIN_VALUE stays negative but is divisible by 16, giving 0.
            int rndIdx = Math.abs(count++) % bucketCount;
            return buckets[rndIdx];
        }

        public void cleanup() {
            for (int i = 0; i < bucketCount; i++) {
                buckets[i].cleanup();
            }
        }

        public WorkUnit get() throws Exception {
            // Takes from the next bucket only; if that bucket is empty a new unit is created even
            // when other buckets hold idle ones.
            return getNextBucket().get();
        }

        public void setWorkUnitFactory(WorkUnitFactory workUnitFactory) {
            for (int i = 0; i < bucketCount; i++) {
                buckets[i].setWorkUnitFactory(workUnitFactory);
            }
        }

        public Iterator iterator() {
            // Walks the buckets in index order, bucket 0 first.
            return new SimplePoolArrayIterator(buckets);
        }

        public void put(WorkUnit wu) throws Exception {
            //NO SYNCH, NO TOUCH -- CAREFUL!
            //just find the bucket with the
            //lowest number of wus
            int idxMinSize = 0;
            // Linear scan for the smallest bucket; only a strictly smaller size replaces the
            // choice, so ties go to the lowest index, e.g. sizes 2, 0, 0 pick bucket 1.
            int minSize = Integer.MAX_VALUE;
            for (int i = 0; i < bucketCount; i++) {
                int size = buckets[i].size();
                if (size < minSize) {
                    minSize = size;
                    idxMinSize = i;
                }
            }
            buckets[idxMinSize].put(wu);
        }

        public int size() {
            int size = 0;
            for (int i = 0; i < bucketCount; i++) {
                size += buckets[i].size();
            }
            return size;
        }
    }

    private static class SimplePoolArrayIterator implements Iterator {

        private SimplePool buckets[];
        private int currentBucketIdx;
        private Iterator currentBucketIterator;

        public SimplePoolArrayIterator(SimplePool sp[]) {
            this.buckets = sp;
        }

        public boolean hasNext() {
            // The first bucket's iterator is opened lazily on the first call.
            if (currentBucketIterator == null) {
                currentBucketIterator = buckets[currentBucketIdx].iterator();
            }
            if (!currentBucketIterator.hasNext()) {
                //try next bucket
                if (currentBucketIdx + 1 >= buckets.length) {
                    return false;
                } else {
                    currentBucketIdx++;
                    currentBucketIterator = buckets[currentBucketIdx].iterator();
                    // The recursion skips runs of empty buckets, and its depth is at most the
                    // bucket count.
                    return hasNext();
                }
            } else {
                return true;
            }
        }

        public Object next() {
            // Calling hasNext first moves currentBucketIterator onto a bucket that still has
            // elements; once every bucket is exhausted, NoSuchElementException is thrown.
            if (hasNext()) {
                return currentBucketIterator.next();
            }
            throw new NoSuchElementException();
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }


    /**
     * Returns the WorkUnit class which was responsible for
     * creating the elements contained in the pool.
     *
     * @return the class of the core work units
     */
    public Class getCoreWorkUnitClass() {
        // Returns the class passed to the constructor; it is not checked against the units the
        // pool actually hands out.
        return workUnitClass;
    }
}

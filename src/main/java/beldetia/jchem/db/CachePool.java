package beldetia.jchem.db;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * StructureCaches for database tables. <br>
 * 
 */

public final class CachePool implements Serializable {

    /**
     * Maps table names to StructureCaches. Structure tables of JChemSearch entries are
     * strictly treated as "base" tables.
     */
    Hashtable cacheHash = new Hashtable(); // Map: (String)tableName ->
                                            // (StructureCache)cache

    /**
     * Maximum amount of memory to be used. "-1" means "not yet set".
     */
    long maxCacheMemory = -1;

    /**
     * Passing this value makes setMemSize work out the limit from the JVM heap.
     */
    public static final int DETECT = -1;

    /** No more than this many hours may elapse between two getCache() invocations. 
     * 96 hours is equal to 4 days.
     */
    public static final double DEFAULT_EXPIRATION_TIME = 96;
    private double expirationTime = DEFAULT_EXPIRATION_TIME;

    /**
     * Sets the maximum amount of memory the caches may use. Has no effect once
     * the size has been set.
     * 
     * @param maxCacheSize
     *                maximum MEGABYTES of memory to be used. Use
     *                <code>DETECT</code> for "maxCacheSize" to let the cache
     *                automatically detect if there is any upper bound for the cache
     *                size. Negative values other than <code>DETECT</code> are
     *                treated as 0.
     * @param minFreeMemory
     *                minimum MEGABYTES of memory to keep free. Use
     *                <code>DETECT</code> for "minFreeMemory" to automatically
     *                detect the minimum size of free memory to keep.
     *                Use 0 to ignore free memory
     *                (use <code>maxCacheSize</code> instead to pass a fixed cache
     *                size)
     */
    public synchronized void setMemSize(int maxCacheSize, int minFreeMemory) {
        // Only the first call counts; later calls return at once.
        if (maxCacheMemory >= 0) {
            return;
        }
        long maxCacheSize_ = maxCacheSize;
        long minFreeMem_ = minFreeMemory;

        // sanity checks
        if (maxCacheSize_ != DETECT) {
            if (maxCacheSize_ < 0) {
                maxCacheSize_ = 0;
            }
            // Values are given in megabytes and turned into bytes, e.g. 64 becomes 67108864.
            maxCacheSize_ *= 1024 * 1024;
        }
        if (minFreeMem_ != DETECT) {
            if (minFreeMem_ < 0) {
                minFreeMem_ = 0;
            }
            minFreeMem_ *= 1024 * 1024;
        }

        // When no free memory has to be kept and the size is fixed, that size is used as it is.
        if (minFreeMem_ == 0 && maxCacheSize_ != DETECT) {
            // minFreeMem_ is irrelevant
            this.maxCacheMemory = maxCacheSize_;
        } else {
            Runtime rt = Runtime.getRuntime();
            long max = 0;
            try {
                max = rt.maxMemory();
            } catch (NoSuchMethodError ex) { // maximum memory is unknown
                // If the JVM cannot report its maximum memory, the cache size is treated as
                // unlimited.
                maxCacheMemory = Long.MAX_VALUE;
                return;
            }
            System.gc(); // not necessarily reliable under tricky conditions
            long total = rt.totalMemory();
            long free = rt.freeMemory();

            // "available" means the amount of memory that may be allocated
            // without increasing the total amount of memory currently
            // allocated:
            long available = max - total + free;

            if (minFreeMem_ == DETECT) {
                // Keeps a tenth of the available memory free, clamped to between 20 MB and 100 MB;
                // e.g. 612 MB available keeps about 61 MB.
                minFreeMem_ = available / 10;
                if (minFreeMem_ < 20 * 1024 * 1024) {
                    minFreeMem_ = 20 * 1024 * 1024;
                }
                if (minFreeMem_ > 100 * 1024 * 1024) {
                    minFreeMem_ = 100 * 1024 * 1024;
                }
            }

            long toAllocate = available - minFreeMem_;
            if (maxCacheSize_ == DETECT) {
                maxCacheSize_ = available - minFreeMem_;
                if (maxCacheSize_ < 0) { // minFreeMem is larger than the available memory
                    maxCacheSize_ = 0;
                }
            }
            // The smaller of the requested size and what is left after keeping the free memory.
            maxCacheMemory = toAllocate < maxCacheSize_ ? toAllocate
                    : maxCacheSize_;
        }
        if (maxCacheMemory < 0) {
            maxCacheMemory = 0;
        }
    }

    /**
     * Returns structure cache belonging to the given table.
     * 
     * @param tableName
     * @return
     */
    public synchronized StructureCache getCache(String tableName) {
        StructureCache cache = (StructureCache) cacheHash.get(tableName);
        return cache;
    }

    /**
     * Removes caches of all tables.
     */
    public synchronized void clear() {
        cacheHash = new Hashtable();
    }

    /**
     * Returns the estimated total memory size of all cache instances attached to this 
     * pool.
     */
    public long getTotalCacheSize() {
        // Not synchronized, so it can run while caches are being added or removed.
        long result = 0;
        for (Enumeration e = cacheHash.elements(); e.hasMoreElements();) {
            StructureCache oneCache = (StructureCache) e.nextElement();
            result += oneCache.getEstimatedMemorySize();
        }
        return result;
    }

    /**
     * Associates the specified cache with the specified table. 
     */
    public synchronized void put(String structureTable, StructureCache cache) {
        cacheHash.put(structureTable, cache);
    }

    /**
     * Finds that structure cache which was not touched (by queries) for the longest 
     * time, and drops that from the pool.
     * 
     * @param tableToExclude 
     *          name of table whose related cache will not be dropped in any case
     *          (can be <code>null</code> to list all tables eligible for dropping)
     * @return whether an inactive cache was found (<code>false</code> only if
     *         there is no known cache or every cache is actively serving a
     *         search)
     */
    public synchronized boolean dropOneTableCache(String tableToExclude) {
        Enumeration e = cacheHash.keys();
        if (tableToExclude == null) {
            // An empty string stands for "exclude nothing", since table names are not expected to
            // be empty.
            tableToExclude = "";
        }
        long oldestSearch = Long.MAX_VALUE;
        String cacheToRemove = null;
        while (e.hasMoreElements()) {
            Object key = e.nextElement();
            if (key.equals(tableToExclude)) {
                continue;
            }
            StructureCache cache = (StructureCache) cacheHash.get(key);
            // skipping the cache that's currently serving some search (if
            // there's any, it must be the only one)
            int searcherCount = 0;
            synchronized (cache.searchers) {
                searcherCount = cache.searchers.size();
            }
            if (searcherCount == 0) {
                if (cache.lastSearch < oldestSearch) {
                    oldestSearch = cache.lastSearch;
                    cacheToRemove = (String) key;
                }
            }
        }
        if (cacheToRemove != null) {
            System.err.println("WARNING: Due to lack of memory the following table had to be dropped from the cache: " + cacheToRemove);
            // Only the least recently searched idle cache is dropped; caches that are busy
            // searching are never dropped here.
            cacheHash.remove(cacheToRemove);
            return true;
        }
        return false;
    }

    /**
     * Removes the StructureCache objects of expired tables from this pool.
     * "Expired" means that more than "expirationTime" hours have elapsed
     * since their latest search.
     * 
     * @param tableToExclude 
     *          name of table whose related cache will not be dropped in any case
     *          (can be <code>null</code> to allow removing any other table)
     */
    public synchronized void purgeExpiredTables(String tableToExclude) {
        // expirationTime <= 0 means that expiration is not in action.
        if (expirationTime <= 0) {
            return;
        }

        Enumeration e = cacheHash.keys();
        if (tableToExclude == null) {
            tableToExclude = "";
        }

        while (e.hasMoreElements()) {
            Object key = e.nextElement();
            if (key.equals(tableToExclude)) {
                continue;
            }
            StructureCache cache = (StructureCache) cacheHash.get(key);
            // Milliseconds are converted to hours, e.g. 7200000 ms is 2 hours.
            double elapsedHours = System.currentTimeMillis() - cache.lastSearch;
            elapsedHours = elapsedHours / (1000 * 60 * 60);

            // skipping the cache that's currently serving some search (if
            // there's any, it must be the only one)
            int searcherCount = 0;
            synchronized (cache.searchers) {
                searcherCount = cache.searchers.size();
            }
            if (elapsedHours > expirationTime && searcherCount == 0) {
                // Hashtable key enumerations do not fail fast, so removing entries while the loop
                // is running is allowed.
                cacheHash.remove(key);
            }
        }
    }

    /**
     * Sets how much time may elapse without requesting cache number of a table
     * before a cache object describes that table as "expired". (And thus would make
     * it vulnerable to being removed from the cache pool.)
     * 
     * @param expirationTime
     *                how many hours may pass since a cache tells the API that it is
     *                not needed. Use a value less than or equal to 0 to let caches
     *                never expire.
     */
    public synchronized void setExpirationTime(double expirationTime) {
        this.expirationTime = expirationTime;
    }

    /**
     * Returns a snapshot that maps each table name to its estimated cache size in bytes, as a
     * Long.
     */
    public synchronized Hashtable getCachedTables() {
        Hashtable result = new Hashtable();
        ArrayList keys = new ArrayList();
        for (Enumeration e = cacheHash.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            keys.add(key);
        }
        Collections.sort(keys);
        for (int x = 0, size = keys.size(); x < size; x++) {
            String key = (String) keys.get(x);
            StructureCache cache = (StructureCache) cacheHash.get(key);
            long memSize = cache.getEstimatedMemorySize();
            result.put(key, new Long(memSize));
        }
        return result;
    }
}

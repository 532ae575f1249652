package beldetia.util.cache;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Pools of reusable objects by key: an object is taken with
 * getCreatePoolItem (created by createPoolItem if the pool of the key is
 * empty) and given back with recyclePoolItem.
 */
public abstract class CachedPools {

    private final Map pools = new HashMap();

    /**
     * Creates a new object for the key; it may return null.
     */
    protected abstract Object createPoolItem(Object key) throws Exception;

    /**
     * Takes an object of the key from its pool, or creates one.
     */
    public Object getCreatePoolItem(Object key) throws Exception {
        synchronized (pools) {
            LinkedList pool = (LinkedList) pools.get(key);
            if (pool != null && !pool.isEmpty()) {
                return pool.removeFirst();
            }
        }
        return createPoolItem(key);
    }

    /**
     * Gives an object back to the pool of its key.
     */
    public void recyclePoolItem(Object key, Object item) {
        if (item == null) {
            return;
        }
        synchronized (pools) {
            LinkedList pool = (LinkedList) pools.get(key);
            if (pool == null) {
                pool = new LinkedList();
                pools.put(key, pool);
            }
            pool.addLast(item);
        }
    }
}

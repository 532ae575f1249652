/*
 * Adds indexed access on top of a source that can only be fetched forward. Until size, get or
 * indexOf is called, hasNext and next pull items from base one at a time, holding at most one
 * prefetched item. size then rereads the whole base into a cache, and later calls read from that
 * cache, resuming after the items already returned. Every call first checks that base's change
 * counter still equals the value saved at construction.
 */
package beldetia.clustering.backend;

import java.util.ConcurrentModificationException;
import java.util.Vector;

/**
 * Implementation of RAIterator for any IterateAccess implementation.
 * Disclaimer: This function is slow, use it only when you only need
 * the get() function!
 * 
 */
public class SimpleRAIterateAccess<E> implements RAIterator<E> {

    IterateAccess<E> base;
    int ccexp;
    Vector<E> cache = null;
    /**
     * element prefetched by hasNext() and not yet returned by next().
     */
    E nextE = null;
    boolean lastReached = false;
    /**
     * -1 means items are still streamed from base; otherwise it is the position in cache of the
     * next item to return.
     */
    int i = -1;
    /**
     * Counts items returned while streaming, so size() can resume at the same position in the
     * cache.
     */
    int rc = 0;

    public SimpleRAIterateAccess(IterateAccess<E> base) {
        this.base = base;
        this.ccexp = base.getCC();
    }

    void checkCC() {
        if (base.getCC() != ccexp) {
            throw new ConcurrentModificationException();
        }
    }

    public void reset() {
        checkCC();
        // Once cached, reset only rewinds the cache index and does not refetch from base.
        if (i != -1) {
            i = 0;
        } else {
            base.reset();
            nextE = null;
            lastReached = false;
            rc = 0;
        }
    }

    public boolean hasNext() {
        checkCC();
        if (i != -1) {
            return i < cache.size();
        } else {
            if (lastReached) {
                return false;
            }
            // fetchNext returning null marks the end, so the base cannot deliver null items.
            if (nextE == null) {
                nextE = base.fetchNext();
            }
            if (nextE == null) {
                lastReached = true;
            }
            return (nextE != null);
        }
    }

    public E next() {
        checkCC();
        if (!hasNext()) {
            throw new IndexOutOfBoundsException();
        }
        if (i != -1) {
            return cache.get(i++);
        } else {
            if (nextE == null) {
                throw new UnsupportedOperationException();
            }
            E ret = nextE;
            nextE = null;
            rc ++;
            return ret;
        }
    }

    public void remove() {
        throw new UnsupportedOperationException("Not supported.");
    }

    public int size() {
        checkCC();
        if (i != -1) {
            return cache.size();
        } else {
            base.reset();
            // Resetting base and reading it fully also rereads any pending prefetched item; after
            // two next calls i becomes 2, so next returns the third cached item, as the stream
            // would have.
            cache = new Vector<E>();
            while (true) {
                E n = base.fetchNext();
                if (n == null) {
                    break;
                }
                cache.add(n);
            }
            i = rc;
            return cache.size();
        }
    }

    public E get(int i) {
        checkCC();
        if (i > size()) {
            throw new IndexOutOfBoundsException();
        }
        return cache.get(i);
    }


    public int getCC() {
        checkCC();
        return base.getCC();
    }

    public int indexOf(E e) {
        checkCC();
        int s = size();
        for (int ii=0;ii<s;ii++) {
            // Compares by identity, not equals, and an absent element raises
            // IndexOutOfBoundsException instead of returning -1.
            if (e == get(ii)) {
                return ii;
            }
        }
        throw new IndexOutOfBoundsException();
    }
}

/*
 * Walks a random-access collection by index. Before hasNext, reset and size it checks the
 * collection's change counter against the value saved at construction; get, getCC and indexOf pass
 * straight to base.
 */
package beldetia.clustering.backend;

import java.util.ConcurrentModificationException;

/**
 * Simple RAIterator doing linear sequential calls to any simple Random
 * Access collection.
 */
public class SimpleRAIterator<E> implements RAIterator<E> {
    int ccexp;
    int nextToReturn;
    RandomAccess<E> base;

    public SimpleRAIterator(RandomAccess<E> base) {
        ccexp = base.getCC();
        this.base = base;
        nextToReturn = 0;
    }

    void checkCC() {
        if (ccexp != base.getCC()) {
            throw new ConcurrentModificationException();
        }
    }

    public void reset() {
        checkCC();
        nextToReturn = 0;
    }

    public boolean hasNext() {
        checkCC();
        return nextToReturn < base.size();
    }

    public E next() {
        if (hasNext()) {
            return base.get(nextToReturn ++);
        }
        // Returns null at the end rather than throwing, so callers cannot tell the end from a null
        // element.
        return null;
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }

    public int size() {
        checkCC();
        return base.size();
    }

    public E get(int i) {
        return base.get(i);
    }

    public int getCC() {
        return base.getCC();
    }

    public int indexOf(E e) {
        return base.indexOf(e);
    }

    /**
     * Compares by identity; an absent element raises IndexOutOfBoundsException.
     */
    public static <E> int naiveIndexOf(RandomAccess<E> base, E e) {
        for (int i=0; i<base.size();i++) {
            if (base.get(i) == e) {
                return i;
            }
        }
        throw new IndexOutOfBoundsException();
    }
}

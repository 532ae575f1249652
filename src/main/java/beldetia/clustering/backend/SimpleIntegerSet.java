/*
 * Keeps an ordered list of ints in one growable int array: the first two slots hold the count and
 * a modification counter, and the items are packed from slot 2 onward. add, addInterval,
 * removeElementAt (and the removals built on it) and removeAll bump the counter. The iterator
 * compares the counter on every call to detect changes made outside it. add does not reject
 * duplicates, and lookups scan linearly. storage stays null until the first ensureCapacity, so
 * until then size() reports 0 and the counter reads -1.
 */
package beldetia.clustering.backend;

import beldetia.marvin.modelling.util.U;

import java.util.ConcurrentModificationException;

/**
 * Simple implementation of IntegerSet. Underlying data structure
 * is an int array. Note that the iterator does not clone
 * the integer set.
 *
 */
public class SimpleIntegerSet implements IntegerSet {
    /**
     * underlying datastructure. In this array the first indices
     * are reserved for size (IDX_SIZE) and modification count (IDX_MODCC).
     * Items are stored starting at offset 2 (IDX_FIRSTITEM).
     */
    public int[] storage = null;
    private static final int IDX_SIZE = 0;
    private static final int IDX_MODCC = 1;
    private static final int IDX_FIRSTITEM = 2;

    public SimpleIntegerSet() {
    }

    /**
     * Allocates through ensureCapacity so the array exists before any add; with initialSize 0 it
     * still gets a 7-slot array, room for 5 items.
     */
    public SimpleIntegerSet(int initialSize, int initialRange) {
        this();
        ensureCapacity(initialSize, initialRange);
    }

    public int size() {
        if (storage == null) {
            return 0;
        }
        return storage[IDX_SIZE];
    }

    /**
     * Returns -1 while no array exists, so an iterator created then keeps -1 and throws
     * ConcurrentModificationException once an add allocates the array and the counter becomes 1.
     */
    private int getCC() {
        if (storage == null) {
            return -1;
        }
        return storage[IDX_MODCC];
    }

    /**
     * Increase and return integerset's modification counter
     * (must increment on every modificaton).
     */
    private int incCC() {
        // Every mutating caller either ensures capacity or checks for an empty set first, so this
        // is reached only with an allocated array.
        if (storage == null) {
            throw new NullPointerException();
        }
        storage[IDX_MODCC] ++;
        return storage[IDX_MODCC];
    }

    public void add(int value) {
        ensureCapacity(1, value);
        // Writes at offset 2 plus the old size and then increments the size; the ensureCapacity
        // call above guarantees that slot exists.
        storage[IDX_FIRSTITEM + (storage[IDX_SIZE] ++)] = value;
        incCC();
    }

    public int get(int index) {
        if (index < 0 || index >= size()) {
            throw new IndexOutOfBoundsException("" + index);
        }
        return storage[index+IDX_FIRSTITEM];
    }

    public boolean contains(int value) {
        return (indexOf(value) >= 0);
    }

    public void removeElementAt(int index) {
        if (index < 0 || index >= size()) {
            throw new IndexOutOfBoundsException();
        }
        // Shifts the tail one slot left; for size 4 and index 1 it copies 2 items from offset 4 to
        // offset 3, and the size decrement hides the stale copy left in the last slot.
        System.arraycopy(storage, IDX_FIRSTITEM + index + 1, storage, IDX_FIRSTITEM + index, size() - index - 1);
        storage[IDX_SIZE] --;
        incCC();
    }

    public boolean remove(int value) {
        int idx = indexOf(value);
        if (idx < 0) {
            return false;
        }
        removeElementAt(idx);
        return true;
    }

    public int removeFirst() {
        // On an empty set get throws IndexOutOfBoundsException before anything is removed; the
        // same holds for removeLast.
        int ret = get(0);
        removeElementAt(0);
        return ret;
    }

    public int removeLast() {
        int ret = get(size() - 1);
        removeElementAt(size() -1);
        return ret;
    }

    public IntegerIterator iterator() {
        return new IntegerIterator() {
            // -1 means remove() is not allowed: before the first nextInteger and after each
            // remove.
            int lastRetIndex = -1;
            int nextToRet = 0;
            // Changes made through this iterator's remove() also bump the counter, so remove()
            // refreshes this saved value afterwards.
            int cc = getCC();

            private void checkCC() {
                if (getCC() != cc) {
                    throw new ConcurrentModificationException();
                }
            }

            public int nextInteger() {
                checkCC();
                if (nextToRet >= size()) {
                    throw new IndexOutOfBoundsException();
                }
                lastRetIndex = nextToRet;
                return get(nextToRet ++);
            }

            public boolean hasNext() {
                checkCC();
                return nextToRet < size();
            }

            public void remove() {
                checkCC();
                if (lastRetIndex == -1) {
                    throw new IndexOutOfBoundsException();
                }
                removeElementAt(lastRetIndex);
                cc = getCC();
                // Items after the removed one slide down a slot, so the cursor steps back to the
                // item that moved into the removed position.
                nextToRet --;
                lastRetIndex = -1;
            }

            public Integer next() {
                checkCC();
                return new Integer(nextInteger());
            }
        };
    }

    public int indexOf(int value) {
        // Returns the position of the first match, or -1 when the value is absent or nothing was
        // ever allocated.
        for (int i=0;i<size();i++) {
            if (storage[i+IDX_FIRSTITEM] == value) {
                return i;
            }
        }
        return -1;
    }

    public int[] toIntArray() {
        int[] ret = new int[size()];
        for (int i=0;i<ret.length;i++) {
            ret[i] = get(i);
        }
        return ret;
    }

    /**
     * For debug only
     */
    public String dump() {
        if (storage == null) {
            return "Storage: null";
        } else {
            return "Storage: " + U.sel(storage);
        }
    }

    public void addInterval(int lowest, int highest) {
        if (lowest > highest) {
            throw new IndexOutOfBoundsException();
        }
        // Reserves room for all highest-lowest+1 values up front; for example lowest 3 and highest
        // 5 appends 3, 4 and 5 in ascending order after the existing items.
        ensureCapacity(highest-lowest+1, highest);
        incCC();
        // Throws if any existing item falls inside the interval, so addInterval never creates
        // duplicates within the range.
        for (int i=0;i<size();i++) {
            int xi = get(i);
            if (xi >= lowest && xi <= highest) {
                throw new UnsupportedOperationException();
            }
        }
        for (int i=lowest;i<=highest;i++) {
            storage[IDX_FIRSTITEM + (storage[IDX_SIZE] ++)] = i;
        }
    }

    /**
     * ensures capacity for itemCount more items, with maximum item
     * given itemRange. Nothing is reallocated if the current array
     * already has room for the new items.
     */
    public void ensureCapacity(int itemCount, int itemRange) {
        if (storage == null) {
            storage = new int[Math.max(5, itemCount) + IDX_FIRSTITEM];
        }
        // Grows when the free slots are not more than itemCount, so it also grows on an exact fit.
        // The new length is the larger of size+2+max(10,itemCount) and 1.1 times the current
        // length; a 7-slot array holding 5 items that needs 1 more becomes max(17, 7) = 17.
        if (storage.length - IDX_FIRSTITEM <= storage[IDX_SIZE] + itemCount) {
            int newItemCount = Math.max(10, itemCount);
            int newLengthC1 = storage[IDX_SIZE] + IDX_FIRSTITEM + newItemCount;
            int newLengthC2 = (int)(storage.length*1.1);
            int newLength = Math.max(newLengthC1, newLengthC2);
            int[] news = new int[newLength];
            // Copying the whole old array carries the size and counter slots along with the items.
            System.arraycopy(storage, 0, news, 0, storage.length);
            storage = news;
        }
    }

    public int max() {
        // An empty set reports 0, the same result as a set whose largest item is 0.
        if (size() == 0) return 0;
        int ret = get(0);
        for (int i=1;i<size();i++) {
            if (get(i) > ret) {
                ret = get(i);
            }
        }
        return ret;
    }

    public void removeAll() {
        if (storage == null) {
            return;
        }
        incCC();
        // Resets only the size slot; the array and its capacity are kept, and later adds overwrite
        // the old values.
        storage[0] = 0;
    }

}

package beldetia.util;

/**
 * A binary heap of float keys with attached data, holding at most a given
 * number of entries. In ascending order the smallest key is on top, in
 * descending order the largest; "min" in the method names means the top.
 * When the heap is full, a new entry replaces the worst one if it is better.
 */
public class Heap {

    private final float[] keys;
    private final Object[] data;
    private final boolean descending;
    private int size;

    /**
     * @param capacity the largest number of entries
     * @param order    1 for ascending order (smallest on top), 2 for
     *                 descending order (largest on top)
     */
    public Heap(int capacity, int order) {
        keys = new float[capacity];
        data = new Object[capacity];
        descending = order == 2;
    }

    private boolean better(float a, float b) {
        return descending ? a > b : a < b;
    }

    public int size() {
        return size;
    }

    public void clear() {
        for (int i = 0; i < size; i++) {
            data[i] = null;
        }
        size = 0;
    }

    /**
     * Adds an entry; see the class comment for a full heap.
     */
    public void insert(float key, Object value) {
        if (size == keys.length) {
            if (size == 0) {
                return;
            }
            int worst = size / 2;
            for (int i = worst + 1; i < size; i++) {
                if (better(keys[worst], keys[i])) {
                    worst = i;
                }
            }
            if (!better(key, keys[worst])) {
                return;
            }
            keys[worst] = key;
            data[worst] = value;
            siftUp(worst);
            return;
        }
        keys[size] = key;
        data[size] = value;
        siftUp(size++);
    }

    /** Returns the key on top. */
    public float findMin() {
        return keys[0];
    }

    /** Returns the data on top. */
    public Object getMinData() {
        return data[0];
    }

    /** Returns the data of the i-th entry in storage order. */
    public Object getData(int i) {
        return data[i];
    }

    /** Removes the top entry. */
    public void deleteMin() {
        deleteNoSort(0);
        siftDown(0);
    }

    /**
     * Removes the i-th entry (in storage order) by moving the last one to its
     * place, without restoring the heap order; call heapify() afterwards.
     */
    public void deleteNoSort(int i) {
        size--;
        keys[i] = keys[size];
        data[i] = data[size];
        data[size] = null;
    }

    /** Restores the heap order. */
    public void heapify() {
        for (int i = size / 2 - 1; i >= 0; i--) {
            siftDown(i);
        }
    }

    /** Prints the entries in storage order to the standard error. */
    public void dump() {
        for (int i = 0; i < size; i++) {
            System.err.println(i + ": " + keys[i] + " " + data[i]);
        }
    }

    private void siftUp(int i) {
        while (i > 0) {
            int p = (i - 1) / 2;
            if (!better(keys[i], keys[p])) {
                break;
            }
            swap(i, p);
            i = p;
        }
    }

    private void siftDown(int i) {
        while (true) {
            int l = 2 * i + 1;
            if (l >= size) {
                break;
            }
            int c = (l + 1 < size && better(keys[l + 1], keys[l])) ? l + 1 : l;
            if (!better(keys[c], keys[i])) {
                break;
            }
            swap(i, c);
            i = c;
        }
    }

    private void swap(int i, int j) {
        float k = keys[i];
        keys[i] = keys[j];
        keys[j] = k;
        Object d = data[i];
        data[i] = data[j];
        data[j] = d;
    }
}

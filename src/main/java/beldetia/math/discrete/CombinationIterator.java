package beldetia.math.discrete;

import java.util.NoSuchElementException;

/**
 * Iterates over the k-element subsets of {0, ..., n-1} in lexicographic
 * order; each subset is an ascending array of indexes.
 */
public class CombinationIterator {

    private final int n;
    private final int k;
    private int[] next;

    public CombinationIterator(int n, int k) {
        this.n = n;
        this.k = k;
        if (k >= 0 && k <= n) {
            next = new int[k];
            for (int i = 0; i < k; i++) {
                next[i] = i;
            }
        }
    }

    public boolean hasNext() {
        return next != null;
    }

    /**
     * Returns the next subset in a new array.
     */
    public int[] next() {
        if (next == null) {
            throw new NoSuchElementException();
        }
        int[] result = next.clone();
        int i = k - 1;
        while (i >= 0 && next[i] == n - k + i) {
            i--;
        }
        if (i < 0) {
            next = null;
        } else {
            next[i]++;
            for (int j = i + 1; j < k; j++) {
                next[j] = next[j - 1] + 1;
            }
        }
        return result;
    }
}

package beldetia.math.discrete;

import java.util.NoSuchElementException;

/**
 * Iterates over the permutations of {0, ..., n-1} in lexicographic order,
 * starting with the identity.
 */
public class PermutationIterator {

    private final int n;
    private int[] next;

    public PermutationIterator(int n) {
        this.n = n;
        reset();
    }

    /**
     * Starts the iteration again from the identity.
     */
    public void reset() {
        next = new int[n];
        for (int i = 0; i < n; i++) {
            next[i] = i;
        }
    }

    public boolean hasNext() {
        return next != null;
    }

    /**
     * Returns the next permutation in a new array.
     */
    public int[] next() {
        if (next == null) {
            throw new NoSuchElementException();
        }
        int[] result = next.clone();
        int i = n - 2;
        while (i >= 0 && next[i] > next[i + 1]) {
            i--;
        }
        if (i < 0) {
            next = null;
        } else {
            int j = n - 1;
            while (next[j] < next[i]) {
                j--;
            }
            swap(i, j);
            for (int a = i + 1, b = n - 1; a < b; a++, b--) {
                swap(a, b);
            }
        }
        return result;
    }

    private void swap(int i, int j) {
        int t = next[i];
        next[i] = next[j];
        next[j] = t;
    }
}

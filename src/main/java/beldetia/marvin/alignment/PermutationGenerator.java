package beldetia.marvin.alignment;

/**
 * Generates the permutations of 0..n-1 in lexicographic order, starting with
 * the identity.
 */
class PermutationGenerator {
    private final int n;
    private int[] current;
    private boolean more;

    public PermutationGenerator(int n) {
        this.n = n;
        reset();
    }

    /**
     * Starts again from the identity.
     */
    public void reset() {
        current = null;
        more = true;
    }

    public boolean hasNext() {
        return more;
    }

    /**
     * Returns the next permutation; the array is reused by the following call.
     */
    public int[] next() {
        if (current == null) {
            current = new int[n];
            for (int i = 0; i < n; i++) {
                current[i] = i;
            }
        } else {
            // the rightmost ascent, swapped with the smallest larger element after it,
            // then the tail reversed
            int i = n - 2;
            while (current[i] > current[i + 1]) {
                i--;
            }
            int j = n - 1;
            while (current[j] < current[i]) {
                j--;
            }
            swap(i, j);
            for (int a = i + 1, b = n - 1; a < b; a++, b--) {
                swap(a, b);
            }
        }
        // the last permutation is descending
        more = false;
        for (int k = 0; k + 1 < n; k++) {
            if (current[k] < current[k + 1]) {
                more = true;
                break;
            }
        }
        return current;
    }

    private void swap(int a, int b) {
        int t = current[a];
        current[a] = current[b];
        current[b] = t;
    }
}

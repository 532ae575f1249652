package beldetia.marvin.alignment;

/**
 * Generates the combinations of r indices out of 0..n-1, each in ascending
 * order, in lexicographic order: for n = 3, r = 2 these are {0,1}, {0,2}, {1,2}.
 */
class CombinationGenerator {
    private final int n;
    private final int r;
    private int[] current = null;
    private boolean more;

    public CombinationGenerator(int n, int r) {
        this.n = n;
        this.r = r;
        more = r <= n;
    }

    public boolean hasNext() {
        return more;
    }

    /**
     * Returns the next combination; the array is reused by the following call.
     */
    public int[] next() {
        if (current == null) {
            current = new int[r];
            for (int i = 0; i < r; i++) {
                current[i] = i;
            }
        } else {
            int i = r - 1;
            while (current[i] == n - r + i) {
                i--;
            }
            current[i]++;
            for (int j = i + 1; j < r; j++) {
                current[j] = current[j - 1] + 1;
            }
        }
        // the last combination is {n-r, ..., n-1}
        more = r > 0 && current[0] != n - r;
        return current;
    }
}

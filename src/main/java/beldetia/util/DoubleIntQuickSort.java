package beldetia.util;

/**
 * Sorts an array of doubles and reorders an int array with it, so that the
 * elements of the two arrays stay paired.
 */
public class DoubleIntQuickSort {

    private final boolean ascending;
    private final double[] keys;
    private final int[] values;

    /**
     * @param order  1 for ascending, any other value for descending order
     * @param keys   the array to sort
     * @param values the array reordered with the keys
     */
    public DoubleIntQuickSort(int order, double[] keys, int[] values) {
        this.ascending = order == 1;
        this.keys = keys;
        this.values = values;
    }

    /**
     * Sorts the whole arrays.
     */
    public void qsort() {
        qsort(0, keys.length - 1);
    }

    /**
     * Sorts the range from lo to hi (both inclusive).
     */
    public void qsort(int lo, int hi) {
        while (lo < hi) {
            double pivot = keys[(lo + hi) >>> 1];
            int i = lo;
            int j = hi;
            while (i <= j) {
                while (before(keys[i], pivot)) {
                    i++;
                }
                while (before(pivot, keys[j])) {
                    j--;
                }
                if (i <= j) {
                    swap(i++, j--);
                }
            }
            // recursion on the smaller part keeps the stack short
            if (j - lo < hi - i) {
                qsort(lo, j);
                lo = i;
            } else {
                qsort(i, hi);
                hi = j;
            }
        }
    }

    private boolean before(double a, double b) {
        return ascending ? a < b : a > b;
    }

    private void swap(int i, int j) {
        double k = keys[i];
        keys[i] = keys[j];
        keys[j] = k;
        int v = values[i];
        values[i] = values[j];
        values[j] = v;
    }
}

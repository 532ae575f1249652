package beldetia.util;

import java.util.Arrays;

/**
 * Helpers for primitive and string arrays.
 */
public class ArrayTools {

    private ArrayTools() {
    }

    /**
     * Returns <code>a</code> if it holds at least <code>len</code> elements,
     * else a new array of length <code>len</code>. The contents of a reused
     * array are kept.
     */
    public static int[] initArray(int[] a, int len) {
        return (a != null && a.length >= len) ? a : new int[len];
    }

    /**
     * Returns <code>a</code> if it holds at least <code>len</code> elements,
     * else a new array of length <code>len</code>. The contents of a reused
     * array are kept.
     */
    public static boolean[] initArray(boolean[] a, int len) {
        return (a != null && a.length >= len) ? a : new boolean[len];
    }

    /**
     * Like {@link #initArrayAndFill(int[], int, int)}: the first
     * <code>len</code> elements of the returned array are set to
     * <code>value</code>.
     */
    public static int[] initArray(int[] a, int len, int value) {
        return initArrayAndFill(a, len, value);
    }

    /**
     * Returns <code>a</code> if it holds at least <code>len</code> elements,
     * else a new array of length <code>len</code>, with its first
     * <code>len</code> elements set to <code>value</code>.
     */
    public static int[] initArrayAndFill(int[] a, int len, int value) {
        a = initArray(a, len);
        Arrays.fill(a, 0, len, value);
        return a;
    }

    /**
     * Returns <code>a</code> if it holds at least <code>len</code> elements,
     * else a new array of length <code>len</code>, with its first
     * <code>len</code> elements set to <code>value</code>.
     */
    public static boolean[] initBooleanArrayAndFill(boolean[] a, int len, boolean value) {
        a = initArray(a, len);
        Arrays.fill(a, 0, len, value);
        return a;
    }

    /**
     * Returns a copy of the array with the new length (cut or padded with 0).
     */
    public static int[] extendArray(int[] a, int newLength) {
        return a == null ? new int[newLength] : Arrays.copyOf(a, newLength);
    }

    /**
     * Returns a copy of the array with the new length (cut or padded with null).
     */
    public static int[][] extendArray(int[][] a, int newLength) {
        return a == null ? new int[newLength][] : Arrays.copyOf(a, newLength);
    }

    /**
     * Whether the value is an element of the array.
     */
    public static boolean foundInArray(int[] a, int value) {
        return indexInArray(a, value) >= 0;
    }

    /**
     * Whether the string equals an element of the array.
     */
    public static boolean foundInArray(String[] a, String value) {
        return indexInArray(a, value) >= 0;
    }

    /**
     * Returns the index of the first occurrence of the value, or -1.
     */
    public static int indexInArray(int[] a, int value) {
        if (a != null) {
            for (int i = 0; i < a.length; i++) {
                if (a[i] == value) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the index of the first element equal to the string, or -1.
     */
    public static int indexInArray(String[] a, String value) {
        return a == null ? -1 : indexInArray(a, a.length, value);
    }

    /**
     * Returns the index of the first of the first <code>len</code> elements
     * equal to the string, or -1.
     */
    public static int indexInArray(String[] a, int len, String value) {
        for (int i = 0; i < len; i++) {
            if (a[i] == null ? value == null : a[i].equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Searches the sorted range <code>a[from..to]</code> (both inclusive)
     * for the key.
     * @return an index of the key, or <code>-(insertion point) - 1</code>
     */
    public static int binarySearch(int[] a, int key, int from, int to) {
        return Arrays.binarySearch(a, from, to + 1, key);
    }

    /**
     * Searches the sorted range <code>a[from..to]</code> (both inclusive)
     * for the first occurrence of the key.
     * @return the smallest index of the key, or -1
     */
    public static int binarySearchForFirst(int[] a, int key, int from, int to) {
        int lo = from;
        int hi = to;
        int found = -1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            if (a[mid] < key) {
                lo = mid + 1;
            } else {
                if (a[mid] == key) {
                    found = mid;
                }
                hi = mid - 1;
            }
        }
        return found;
    }

    /**
     * Sorts the array in descending order.
     */
    public static void sortDescending(int[] a) {
        Arrays.sort(a);
        for (int i = 0, j = a.length - 1; i < j; i++, j--) {
            int t = a[i];
            a[i] = a[j];
            a[j] = t;
        }
    }

    /**
     * Sorts the keys in descending order and reorders the rows of
     * <code>data</code> with them (stable: rows of equal keys keep their order).
     */
    public static void sortDescending(int[] keys, int[][] data) {
        int n = keys.length;
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) {
            order[i] = new Integer(i);
        }
        final int[] k = keys;
        Arrays.sort(order, new java.util.Comparator() {
            public int compare(Object o1, Object o2) {
                int a = k[((Integer) o1).intValue()];
                int b = k[((Integer) o2).intValue()];
                return a > b ? -1 : (a < b ? 1 : 0);
            }
        });
        int[] keys2 = new int[n];
        int[][] data2 = new int[n][];
        for (int i = 0; i < n; i++) {
            keys2[i] = keys[order[i].intValue()];
            data2[i] = data[order[i].intValue()];
        }
        System.arraycopy(keys2, 0, keys, 0, n);
        System.arraycopy(data2, 0, data, 0, n);
    }
}

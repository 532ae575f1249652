package beldetia.marvin.modelling.util;

import java.util.BitSet;

/**
 * Static helpers over int and double arrays used as atom lists, permutations and coordinate
 * tables. A list of atoms is an int[]; a set of atoms is a BitSet. Two-argument copyTo copies the
 * second argument into the first one.
 */
public class U {

    // ------------------------------------------------------------------ text

    /** Comma separated values, e.g. "0,3,5" (the format of atom selections); "null" for null. */
    public static String sel(int[] a) {
        if (a == null) {
            return "null";
        }
        StringBuffer sb = new StringBuffer(4 * a.length);
        for (int i = 0; i < a.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(a[i]);
        }
        return sb.toString();
    }

    /** Comma separated values; "null" for null. */
    public static String sel(double[] a) {
        if (a == null) {
            return "null";
        }
        StringBuffer sb = new StringBuffer(8 * a.length);
        for (int i = 0; i < a.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(a[i]);
        }
        return sb.toString();
    }

    /** Comma separated values; "null" for null. */
    public static String sel(Object[] a) {
        if (a == null) {
            return "null";
        }
        StringBuffer sb = new StringBuffer(8 * a.length);
        for (int i = 0; i < a.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(a[i]);
        }
        return sb.toString();
    }

    /** The set bits, comma separated; "null" for null. */
    public static String sel(BitSet s) {
        return s == null ? "null" : sel(collectSets(s));
    }

    /** One selection string per row. */
    public static String[] sel(int[][] a) {
        String[] r = new String[a.length];
        for (int i = 0; i < a.length; i++) {
            r[i] = sel(a[i]);
        }
        return r;
    }

    /** Rows in brackets, e.g. "[0,1][2,3]"; "null" for null. */
    public static String toString(int[][] a) {
        if (a == null) {
            return "null";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < a.length; i++) {
            sb.append('[').append(sel(a[i])).append(']');
        }
        return sb.toString();
    }

    /** Rows in brackets, e.g. "[0.0,1.0,2.0][1.0,0.0,0.0]"; "null" for null. */
    public static String toString(double[][] a) {
        if (a == null) {
            return "null";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < a.length; i++) {
            sb.append('[').append(sel(a[i])).append(']');
        }
        return sb.toString();
    }

    /** Class name without the package. */
    public static String calcClassShortName(Object o) {
        String n = o.getClass().getName();
        return n.substring(n.lastIndexOf('.') + 1);
    }

    // ------------------------------------------------------------------ copies

    public static int[] clone(int[] a) {
        return a == null ? null : a.clone();
    }

    public static double[] clone(double[] a) {
        return a == null ? null : a.clone();
    }

    /** Deep copy. */
    public static int[][] clone(int[][] a) {
        if (a == null) {
            return null;
        }
        int[][] r = new int[a.length][];
        for (int i = 0; i < a.length; i++) {
            r[i] = clone(a[i]);
        }
        return r;
    }

    /** Deep copy. */
    public static double[][] clone(double[][] a) {
        if (a == null) {
            return null;
        }
        double[][] r = new double[a.length][];
        for (int i = 0; i < a.length; i++) {
            r[i] = clone(a[i]);
        }
        return r;
    }

    /** Deep copy. */
    public static double[][][] clone(double[][][] a) {
        if (a == null) {
            return null;
        }
        double[][][] r = new double[a.length][][];
        for (int i = 0; i < a.length; i++) {
            r[i] = clone(a[i]);
        }
        return r;
    }

    /** Copies src into dest (same lengths). */
    public static void copyTo(int[] dest, int[] src) {
        System.arraycopy(src, 0, dest, 0, src.length);
    }

    /** Copies src into dest (same lengths). */
    public static void copyTo(double[] dest, double[] src) {
        System.arraycopy(src, 0, dest, 0, src.length);
    }

    /** Copies the values of src into the rows of dest. */
    public static void copyTo(double[][] dest, double[][] src) {
        for (int i = 0; i < src.length; i++) {
            copyTo(dest[i], src[i]);
        }
    }

    /**
     * Permuted copy: row i of dest gets row perm[i] of src; negative perm entries are skipped.
     */
    public static void copyTo(double[][] src, double[][] dest, int[] perm) {
        for (int i = 0; i < perm.length; i++) {
            if (perm[i] >= 0) {
                copyTo(dest[i], src[perm[i]]);
            }
        }
    }

    /** Fills dest with the first dest.length rows of src. */
    public static void copyToFirstItems(double[][] src, double[][] dest) {
        for (int i = 0; i < dest.length; i++) {
            copyTo(dest[i], src[i]);
        }
    }

    /** Flat x,y,z list to a table of three columns. */
    public static double[][] splitTo3D(double[] v) {
        double[][] r = new double[v.length / 3][3];
        for (int i = 0; i < r.length; i++) {
            r[i][0] = v[3 * i];
            r[i][1] = v[3 * i + 1];
            r[i][2] = v[3 * i + 2];
        }
        return r;
    }

    public static void fill(int[] a, int v) {
        java.util.Arrays.fill(a, v);
    }

    /** Replaces every from value by to. */
    public static void replaceAll(int[] a, int from, int to) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] == from) {
                a[i] = to;
            }
        }
    }

    // ------------------------------------------------------------------ comparisons

    /** Same length and values; two nulls are equal. */
    public static boolean equals(int[] a, int[] b) {
        return java.util.Arrays.equals(a, b);
    }

    /** Same length and values; two nulls are equal. */
    public static boolean equals(double[] a, double[] b) {
        return java.util.Arrays.equals(a, b);
    }

    /** Same rows; two nulls are equal. */
    public static boolean equals(int[][] a, int[][] b) {
        return java.util.Arrays.deepEquals(a, b);
    }

    /** Same rows; two nulls are equal. */
    public static boolean equals(double[][] a, double[][] b) {
        return java.util.Arrays.deepEquals(a, b);
    }

    /** Neither NaN nor infinite. */
    public static boolean isDoubleOK(double d) {
        return !Double.isNaN(d) && !Double.isInfinite(d);
    }

    /** Every value is neither NaN nor infinite. */
    public static boolean isDoubleOK(double[] d) {
        for (int i = 0; i < d.length; i++) {
            if (!isDoubleOK(d[i])) {
                return false;
            }
        }
        return true;
    }

    /** Every value is neither NaN nor infinite. */
    public static boolean isDoubleOK(double[][] d) {
        for (int i = 0; i < d.length; i++) {
            if (!isDoubleOK(d[i])) {
                return false;
            }
        }
        return true;
    }

    /** Largest absolute value of the components, 0 for none. */
    public static double maxAbs(double[][] c) {
        double m = 0;
        for (int i = 0; i < c.length; i++) {
            for (int j = 0; j < c[i].length; j++) {
                m = Math.max(m, Math.abs(c[i][j]));
            }
        }
        return m;
    }

    /** Largest absolute value of the components of all conformers, 0 for none. */
    public static double maxAbs(double[][][] c) {
        double m = 0;
        for (int i = 0; i < c.length; i++) {
            m = Math.max(m, maxAbs(c[i]));
        }
        return m;
    }

    /** Largest absolute difference of the values at the same index. */
    public static double maxDiff(double[] a, double[] b) {
        double m = 0;
        for (int i = 0; i < a.length; i++) {
            m = Math.max(m, Math.abs(a[i] - b[i]));
        }
        return m;
    }

    /** Largest value, -1 for an empty array. */
    public static int max(int[] a) {
        int m = -1;
        for (int i = 0; i < a.length; i++) {
            if (i == 0 || a[i] > m) {
                m = a[i];
            }
        }
        return m;
    }

    /** Largest value of all rows, -1 if there is none. */
    public static int max(int[][] a) {
        int m = -1;
        boolean any = false;
        for (int i = 0; i < a.length; i++) {
            for (int j = 0; j < a[i].length; j++) {
                if (!any || a[i][j] > m) {
                    m = a[i][j];
                    any = true;
                }
            }
        }
        return m;
    }

    public static int sum(int[] a) {
        int s = 0;
        for (int i = 0; i < a.length; i++) {
            s += a[i];
        }
        return s;
    }

    /** Sum of the row lengths. */
    public static int countLengths(int[][] a) {
        int s = 0;
        for (int i = 0; i < a.length; i++) {
            s += a[i].length;
        }
        return s;
    }

    /** Row lengths. */
    public static int[] getLengths(int[][] a) {
        int[] r = new int[a.length];
        for (int i = 0; i < a.length; i++) {
            r[i] = a[i].length;
        }
        return r;
    }

    /** Number of values that differ from v. */
    public static int countDifferent(int[] a, int v) {
        int n = 0;
        for (int i = 0; i < a.length; i++) {
            if (a[i] != v) {
                n++;
            }
        }
        return n;
    }

    // ------------------------------------------------------------------ lists

    /** Index of the first v in a, or -1. */
    public static int indexOf(int[] a, int v) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] == v) {
                return i;
            }
        }
        return -1;
    }

    public static boolean contains(int[] a, int v) {
        return indexOf(a, v) >= 0;
    }

    /** True if v is among the first n values of a. */
    public static boolean contains(int[] a, int n, int v) {
        for (int i = 0; i < n; i++) {
            if (a[i] == v) {
                return true;
            }
        }
        return false;
    }

    /** True if a value occurs twice in a. */
    public static boolean hasCommon(int[] a) {
        for (int i = 0; i < a.length; i++) {
            for (int j = i + 1; j < a.length; j++) {
                if (a[i] == a[j]) {
                    return true;
                }
            }
        }
        return false;
    }

    /** True if a and b share a value. */
    public static boolean hasCommon(int[] a, int[] b) {
        for (int i = 0; i < a.length; i++) {
            if (contains(b, a[i])) {
                return true;
            }
        }
        return false;
    }

    /** True if a bit of the listed ones is set. */
    public static boolean hasCommon(BitSet s, int[] a) {
        return isAnySet(s, a);
    }

    /** True if any listed bit is set. */
    public static boolean isAnySet(BitSet s, int[] a) {
        for (int i = 0; i < a.length; i++) {
            if (s.get(a[i])) {
                return true;
            }
        }
        return false;
    }

    /** True if every listed bit is set. */
    public static boolean isAllSet(BitSet s, int[] a) {
        for (int i = 0; i < a.length; i++) {
            if (!s.get(a[i])) {
                return false;
            }
        }
        return true;
    }

    /** True if the set s holds every value of a. */
    public static boolean containsAllFromA(BitSet s, int[] a) {
        return isAllSet(s, a);
    }

    /** Sets the listed bits. */
    public static void set(BitSet s, int[] a) {
        for (int i = 0; i < a.length; i++) {
            s.set(a[i]);
        }
    }

    /** The set bits in increasing order. */
    public static int[] collectSets(BitSet s) {
        int[] r = new int[s.cardinality()];
        for (int i = s.nextSetBit(0), j = 0; i >= 0; i = s.nextSetBit(i + 1)) {
            r[j++] = i;
        }
        return r;
    }

    /** A set of size n with the listed bits set; a null list sets none. */
    public static BitSet createSets(int[] a, int n) {
        BitSet s = new BitSet(n);
        if (a != null) {
            set(s, a);
        }
        return s;
    }

    /** Smallest index whose bit is clear. */
    public static int firstClearBit(BitSet s) {
        return s.nextClearBit(0);
    }

    /** 0, 1, ..., n-1 */
    public static int[] gen(int n) {
        int[] r = new int[n];
        for (int i = 0; i < n; i++) {
            r[i] = i;
        }
        return r;
    }

    /** Values of a that are in b, in the order of a. */
    public static int[] and(int[] a, int[] b) {
        int[] r = new int[a.length];
        int n = 0;
        for (int i = 0; i < a.length; i++) {
            if (contains(b, a[i])) {
                r[n++] = a[i];
            }
        }
        return trim(r, n);
    }

    /** Values of a and then the values of b that are not in a. */
    public static int[] or(int[] a, int[] b) {
        return appendUnique(a, b);
    }

    /** Values of a that are not in b, in the order of a. */
    public static int[] remove(int[] a, int[] b) {
        int[] r = new int[a.length];
        int n = 0;
        for (int i = 0; i < a.length; i++) {
            if (!contains(b, a[i])) {
                r[n++] = a[i];
            }
        }
        return trim(r, n);
    }

    /** a without the values equal to v. */
    public static int[] removeByValue(int[] a, int v) {
        return remove(a, new int[] {v});
    }

    /** a followed by b. */
    public static int[] append(int[] a, int[] b) {
        int[] r = new int[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** a (null for none) followed by the values of b not yet in it. */
    public static int[] appendUnique(int[] a, int[] b) {
        int[] r = a == null ? new int[0] : a;
        for (int i = 0; i < b.length; i++) {
            r = appendUnique(r, b[i]);
        }
        return r;
    }

    /** a (null for none) followed by v unless a already holds it. */
    public static int[] appendUnique(int[] a, int v) {
        if (a == null) {
            return new int[] {v};
        }
        if (contains(a, v)) {
            return a;
        }
        return append(a, new int[] {v});
    }

    /** The list mapped through a permutation: perm[a[i]] for each i. */
    public static int[] permutate(int[] a, int[] perm) {
        int[] r = new int[a.length];
        for (int i = 0; i < a.length; i++) {
            r[i] = perm[a[i]];
        }
        return r;
    }

    /**
     * Lookup table of a list: the result has n entries, entry a[i] is i, the others are -1.
     */
    public static int[] genInverse(int[] a, int n) {
        int[] r = new int[n];
        fill(r, -1);
        for (int i = 0; i < a.length; i++) {
            if (a[i] >= 0) {
                r[a[i]] = i;
            }
        }
        return r;
    }

    /** Inverse of a permutation (or of a mapping with -1 for unmapped items). */
    public static int[] genInverse(int[] perm) {
        return genInverse(perm, Math.max(perm.length, max(perm) + 1));
    }

    /** For each value of list its index in a (-1 if absent). */
    public static int[] genInverse(int[] a, int[] list) {
        int[] r = new int[list.length];
        for (int i = 0; i < list.length; i++) {
            r[i] = indexOf(a, list[i]);
        }
        return r;
    }

    /** inv[list[i]] for each i. */
    public static int[] genInverseFromLookup(int[] inv, int[] list) {
        int[] r = new int[list.length];
        for (int i = 0; i < list.length; i++) {
            r[i] = inv[list[i]];
        }
        return r;
    }

    private static int[] trim(int[] a, int n) {
        if (n == a.length) {
            return a;
        }
        int[] r = new int[n];
        System.arraycopy(a, 0, r, 0, n);
        return r;
    }
}

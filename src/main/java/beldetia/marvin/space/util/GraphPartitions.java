package beldetia.marvin.space.util;

/**
 * Splits a molecule graph in two along a bond: the atoms reached from one end of the bond without
 * crossing it, and those reached from the other end.
 */
public class GraphPartitions {
    private int[][] ctab;
    private int[] first = new int[0];
    private int[] second = new int[0];

    /**
     * @param ctab for every node the indexes of the nodes connected to it
     */
    public void setGraph(int[][] ctab) {
        this.ctab = ctab;
    }

    /**
     * Partitions the graph along the bond a-b. Returns false, with empty partitions, when a and b
     * are also connected in another way (the bond is in a ring), so that no side can turn alone.
     */
    public boolean partition(int a, int b) {
        first = new int[0];
        second = new int[0];
        int[] sideA = side(a, b);
        if (sideA == null) {
            return false;
        }
        int[] sideB = side(b, a);
        if (sideB == null) {
            return false;
        }
        first = sideA;
        second = sideB;
        return true;
    }

    /**
     * The nodes reached from start without crossing the bond start-other, start included; null if
     * other is reached.
     */
    private int[] side(int start, int other) {
        boolean[] seen = new boolean[ctab.length];
        int[] queue = new int[ctab.length];
        int n = 0;
        queue[n++] = start;
        seen[start] = true;
        for (int i = 0; i < n; i++) {
            int u = queue[i];
            for (int j = 0; j < ctab[u].length; j++) {
                int v = ctab[u][j];
                if (u == start && v == other) {
                    continue;
                }
                if (v == other) {
                    return null;
                }
                if (!seen[v]) {
                    seen[v] = true;
                    queue[n++] = v;
                }
            }
        }
        int[] r = new int[n];
        System.arraycopy(queue, 0, r, 0, n);
        return r;
    }

    public int[] getFirstPartition() {
        return first;
    }

    public int[] getSecondPartition() {
        return second;
    }
}

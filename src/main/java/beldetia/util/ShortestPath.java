package beldetia.util;

import beldetia.struc.Molecule;

/**
 * Shortest paths (in number of edges) between all pairs of nodes of a graph,
 * computed by breadth first searches.
 */
public class ShortestPath {

    private int nNodes = -1;
    private int[][] dist = new int[0][];
    private int[][] prev = new int[0][];

    /**
     * Sets the number of nodes used from the next bond table passed to
     * calculate(int[][]); by default all of its rows are used.
     */
    public void setNNodes(int n) {
        nNodes = n;
    }

    /**
     * Calculates the shortest paths between the atoms of the molecule.
     */
    public void calculate(Molecule m) {
        nNodes = m.getAtomCount();
        calculate(m.getBtab());
    }

    /**
     * Calculates the shortest paths in the graph given by its bond table:
     * <code>btab[i][j]</code> is -1 if nodes i and j are not connected.
     */
    public void calculate(int[][] btab) {
        int n = nNodes >= 0 ? nNodes : btab.length;
        nNodes = -1;
        dist = new int[n][n];
        prev = new int[n][n];
        int[] queue = new int[n];
        for (int s = 0; s < n; s++) {
            int[] d = dist[s];
            int[] p = prev[s];
            java.util.Arrays.fill(d, -1);
            java.util.Arrays.fill(p, -1);
            d[s] = 0;
            int head = 0;
            int tail = 0;
            queue[tail++] = s;
            while (head < tail) {
                int u = queue[head++];
                int[] row = btab[u];
                for (int v = 0; v < n; v++) {
                    if (v < row.length && row[v] != -1 && v != u && d[v] == -1) {
                        d[v] = d[u] + 1;
                        p[v] = u;
                        queue[tail++] = v;
                    }
                }
            }
        }
    }

    /**
     * Returns the number of edges on a shortest path between the nodes, or
     * -1 if they are not connected.
     */
    public int minDist(int a, int b) {
        return dist[a][b];
    }

    /**
     * Writes the nodes of a shortest path from a to b (both included) into
     * the array, which must hold at least minDist(a, b) + 1 elements.
     * @return the number of nodes written, 0 if the nodes are not connected
     */
    public int getPath(int a, int b, int[] path) {
        int d = dist[a][b];
        if (d < 0) {
            return 0;
        }
        int v = b;
        for (int i = d; i >= 0; i--) {
            path[i] = v;
            v = prev[a][v];
        }
        return d + 1;
    }
}

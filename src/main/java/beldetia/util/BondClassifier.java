package beldetia.util;

import beldetia.struc.Molecule;

/**
 * Classifies the bonds of a molecule as ring or chain bonds: a bond is a
 * ring bond if it is not a bridge of the molecule graph, that is, if
 * removing it keeps its two atoms connected. An atom is a ring atom if it
 * has a ring bond.
 */
public class BondClassifier implements RingClassifier {

    /**
     * ringNeighbors[i] holds the neighbors of atom i connected to it by a
     * ring bond.
     */
    private int[][] ringNeighbors = new int[0][];

    public void classify(Molecule m) {
        int[][] ctab = m.getCtab();
        int n = ctab.length;
        int[] disc = new int[n];
        int[] low = new int[n];
        int[] parent = new int[n];
        int[] next = new int[n];
        boolean[] parentSkipped = new boolean[n];
        boolean[] bridgeToParent = new boolean[n];
        int[] stack = new int[n];
        java.util.Arrays.fill(disc, -1);
        int time = 0;
        for (int s = 0; s < n; s++) {
            if (disc[s] != -1) {
                continue;
            }
            int sp = 0;
            stack[sp++] = s;
            disc[s] = low[s] = time++;
            parent[s] = -1;
            while (sp > 0) {
                int u = stack[sp - 1];
                if (next[u] < ctab[u].length) {
                    int v = ctab[u][next[u]++];
                    if (disc[v] == -1) {
                        parent[v] = u;
                        disc[v] = low[v] = time++;
                        stack[sp++] = v;
                    } else if (v == parent[u] && !parentSkipped[u]) {
                        // the tree edge itself, seen from the child
                        parentSkipped[u] = true;
                    } else if (disc[v] < low[u]) {
                        low[u] = disc[v];
                    }
                } else {
                    sp--;
                    int p = parent[u];
                    if (p >= 0) {
                        if (low[u] < low[p]) {
                            low[p] = low[u];
                        }
                        bridgeToParent[u] = low[u] > disc[p];
                    }
                }
            }
        }
        ringNeighbors = new int[n][];
        for (int u = 0; u < n; u++) {
            int[] nb = ctab[u];
            int[] tmp = new int[nb.length];
            int c = 0;
            for (int j = 0; j < nb.length; j++) {
                int v = nb[j];
                boolean bridge = (parent[v] == u && bridgeToParent[v])
                        || (parent[u] == v && bridgeToParent[u]);
                if (!bridge) {
                    tmp[c++] = v;
                }
            }
            ringNeighbors[u] = java.util.Arrays.copyOf(tmp, c);
        }
    }

    public boolean isRingAtom(int atom) {
        return ringNeighbors[atom].length > 0;
    }

    public boolean isRingBond(int atom1, int atom2) {
        int[] nb = ringNeighbors[atom1];
        for (int j = 0; j < nb.length; j++) {
            if (nb[j] == atom2) {
                return true;
            }
        }
        return false;
    }
}

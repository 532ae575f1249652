package beldetia.marvin.modules;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds all the (simple) rings of a molecule, not only the smallest ones.
 * Sample code:
 * <pre>
 * FindAllRings far = new FindAllRings(mol);
 * far.startRingSearch(8, false, 0);
 * int[][] rings = far.getRings();
 * </pre>
 * Each ring is given by its atom indexes in ring order (consecutive atoms are bonded).
 */
public class FindAllRings {
    private static final int LIST = 110;
    private static final int ANY = 112;
    private static final int HETERO = 113;
    private static final int PSEUDO = 117;
    private static final int NOTLIST = 238;

    /** The molecule searched. */
    protected MoleculeGraph mol;

    private int[][] rings = new int[0][];
    private boolean timeoutReached = false;

    // search state
    private int[][] ctab;
    private boolean[] allowed;
    private int maxSize;
    private int maxCount;
    private long deadline;
    private List found;
    private int[] path;
    private boolean[] onPath;
    private boolean stopped;

    public FindAllRings() {
    }

    public FindAllRings(MoleculeGraph m) {
        mol = m;
    }

    public void setGraph(MoleculeGraph m) {
        mol = m;
        rings = new int[0][];
        timeoutReached = false;
    }

    /**
     * Searches the rings.
     * @param ringSize the largest ring size, 0 or negative for no limit
     * @param onlyAromAtoms only rings of atoms that can be aromatic are searched
     * @param ringNumberLimit the search stops after this many rings, 0 or negative for no limit
     */
    public void startRingSearch(int ringSize, boolean onlyAromAtoms, int ringNumberLimit) {
        startRingSearch(ringSize, onlyAromAtoms, ringNumberLimit, 0);
    }

    /**
     * Searches the rings as {@link #startRingSearch(int, boolean, int)} within a time limit.
     * @param timeout time limit in milliseconds, 0 or negative for no limit; see
     * {@link #timeoutReached()}
     */
    public void startRingSearch(int ringSize, boolean onlyAromAtoms, int ringNumberLimit, int timeout) {
        timeoutReached = false;
        stopped = false;
        found = new ArrayList();
        int n = mol.getAtomCount();
        ctab = mol.getCtab();
        maxSize = ringSize > 0 ? ringSize : Integer.MAX_VALUE;
        maxCount = ringNumberLimit > 0 ? ringNumberLimit : Integer.MAX_VALUE;
        deadline = timeout > 0 ? System.currentTimeMillis() + timeout : Long.MAX_VALUE;
        allowed = new boolean[n];
        for (int i = 0; i < n; i++) {
            allowed[i] = !onlyAromAtoms || aromAtom(mol.getAtom(i));
        }
        pruneChainAtoms(n);
        path = new int[n];
        onPath = new boolean[n];
        for (int s = 0; s < n && !stopped; s++) {
            if (allowed[s]) {
                path[0] = s;
                onPath[s] = true;
                extend(s, 1);
                onPath[s] = false;
            }
        }
        rings = new int[found.size()][];
        found.toArray(rings);
        found = null;
        ctab = null;
    }

    /**
     * Atoms with less than two allowed neighbours cannot be in a ring: they are removed one
     * after the other.
     */
    private void pruneChainAtoms(int n) {
        boolean changed = true;
        while (changed) {
            changed = false;
            for (int i = 0; i < n; i++) {
                if (allowed[i]) {
                    int c = 0;
                    for (int k = 0; k < ctab[i].length; k++) {
                        if (allowed[ctab[i][k]]) {
                            ++c;
                        }
                    }
                    if (c < 2) {
                        allowed[i] = false;
                        changed = true;
                    }
                }
            }
        }
    }

    /**
     * Depth first extension of the path starting at s; only atoms with index above s are
     * visited, so each ring is found from its smallest atom, and only in the direction where
     * the second atom is smaller than the last one.
     */
    private void extend(int s, int len) {
        if (System.currentTimeMillis() > deadline) {
            timeoutReached = true;
            stopped = true;
            return;
        }
        int last = path[len - 1];
        int[] nb = ctab[last];
        for (int k = 0; k < nb.length && !stopped; k++) {
            int v = nb[k];
            if (v == s) {
                if (len >= 3 && path[1] < last) {
                    int[] r = new int[len];
                    System.arraycopy(path, 0, r, 0, len);
                    found.add(r);
                    if (found.size() >= maxCount) {
                        stopped = true;
                    }
                }
            } else if (v > s && allowed[v] && !onPath[v] && len < maxSize) {
                path[len] = v;
                onPath[v] = true;
                extend(s, len + 1);
                onPath[v] = false;
            }
        }
    }

    /**
     * Returns the rings found by the last search.
     */
    public int[][] getRings() {
        return rings;
    }

    /**
     * Returns the rings found by the last search separated by the bonds of the molecule:
     * [0] the aromatic rings (all bonds aromatic), [1] the other rings.
     */
    public int[][][] getAromaticAndAliphaticRings() {
        int[][] btab = mol.getBtab();
        List arom = new ArrayList();
        List aliph = new ArrayList();
        for (int i = 0; i < rings.length; i++) {
            int[] r = rings[i];
            boolean a = true;
            for (int j = 0; j < r.length && a; j++) {
                int b = btab[r[j]][r[(j + 1) % r.length]];
                a = mol.getBond(b).getType() == MolBond.AROMATIC;
            }
            (a ? arom : aliph).add(r);
        }
        int[][][] res = new int[2][][];
        res[0] = (int[][]) arom.toArray(new int[arom.size()][]);
        res[1] = (int[][]) aliph.toArray(new int[aliph.size()][]);
        return res;
    }

    /**
     * True if the last search stopped at its time limit, so the rings are incomplete.
     */
    public boolean timeoutReached() {
        return timeoutReached;
    }

    /**
     * True for the elements that can be in an aromatic ring.
     */
    public static boolean aromElements(int atno) {
        return MolAtom.isAromaticSMILESSubset(atno) || atno == 52; // Te
    }

    /**
     * True for the atoms that can be in an aromatic ring: aromatic elements, atom lists with an
     * aromatic element, and the query atoms that can stand for such atoms.
     */
    public static boolean aromAtom(MolAtom atom) {
        int atno = atom.getAtno();
        if (atno == LIST) {
            int[] list = atom.getList();
            if (list != null) {
                for (int i = 0; i < list.length; i++) {
                    if (aromElements(list[i])) {
                        return true;
                    }
                }
            }
            return false;
        }
        return aromElements(atno) || atno == ANY || atno == HETERO || atno == PSEUDO || atno == NOTLIST;
    }
}

package beldetia.marvin.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;

import java.util.Arrays;
import java.util.Comparator;
import java.util.function.Function;

/**
 * Calculates the graph invariants of the atoms: atoms get the same value if and only if the
 * iterative refinement (by element, charge, isotope, radical, hydrogens, atom map and the
 * values of the neighbours with their bond types) cannot tell them apart. The values are the
 * ranks 0, 1, ... of the classes. The argument of {@link #modfunc(Object)} is
 * {molecule, int[] result, Integer options} (the GRINV_ options of MoleculeGraph), the answer the
 * number of distinct values. With option 4 (the "unique" flag of MoleculeGraph.getGrinv)
 * the ties are broken so that every atom gets its own value. An optional fourth argument, a
 * function from the values to a configuration code of each atom, tells apart the atoms that the
 * refinement cannot (such as the two stereo centres of a meso compound).
 */
public class GraphInvariants extends MarvinModule implements StereoConstants {
    private static final long serialVersionUID = 1L;

    private static final int NOHYDROGEN = 0x01;
    private static final int STEREO = 0x02;
    private static final int UNIQUE = 0x04;
    private static final int USEMAPS = 0x20;

    public Object modfunc(Object arg) {
        Object[] args = (Object[]) arg;
        MoleculeGraph mol = (MoleculeGraph) args[0];
        int[] gi = (int[]) args[1];
        int options = args.length > 2 && args[2] != null ? ((Integer) args[2]).intValue() : 0;
        Function<int[], int[]> config = args.length > 3 ? (Function<int[], int[]>) args[3] : null;
        return new Integer(calc(mol, gi, options, config));
    }

    static int calc(MoleculeGraph mol, int[] gi, int options, Function<int[], int[]> config) {
        final int n = mol.getAtomCount();
        if (n == 0) {
            return 0;
        }
        boolean noH = (options & NOHYDROGEN) != 0;
        int[][] ctab = mol.getCtab();
        int[][] btab = mol.getBtab();
        boolean[] skipH = new boolean[n];
        for (int i = 0; i < n; i++) {
            MolAtom a = mol.getAtom(i);
            skipH[i] = noH && a.getAtno() == 1 && a.getMassno() == 0;
        }
        // initial invariants
        final long[][] key = new long[n][];
        for (int i = 0; i < n; i++) {
            MolAtom a = mol.getAtom(i);
            int heavy = 0;
            int h = a.getImplicitHcount();
            int bondsum = 0;
            for (int j = 0; j < ctab[i].length; j++) {
                int o = ctab[i][j];
                if (skipH[o]) {
                    ++h;
                } else {
                    ++heavy;
                    bondsum += mol.getBond(btab[i][o]).getType();
                }
            }
            key[i] = new long[] {
                a.getAtno(), a.getCharge(), a.getMassno(), a.getRadical(), heavy, h, bondsum,
                (options & USEMAPS) != 0 ? a.getAtomMap() : 0,
                (options & STEREO) != 0 ? (a.getFlags() & PARITY_MASK) : 0
            };
        }
        int[] rank = new int[n];
        int classes = rankKeys(key, rank);
        classes = refine(mol, ctab, btab, skipH, rank, classes, config);
        if ((options & UNIQUE) != 0) {
            while (classes < n) {
                // an atom of the lowest tied class gets a value of its own: the first one, or with
                // configuration codes the one after which the codes in rank order come first
                int[] size = new int[n];
                for (int i = 0; i < n; i++) {
                    ++size[rank[i]];
                }
                int tie = 0;
                while (size[tie] < 2) {
                    ++tie;
                }
                int[] best = null, bestCodes = null;
                int bestClasses = 0;
                for (int pick = 0; pick < n && (best == null || config != null); pick++) {
                    if (rank[pick] != tie) {
                        continue;
                    }
                    long[][] k2 = new long[n][];
                    for (int i = 0; i < n; i++) {
                        k2[i] = new long[] {2L * rank[i] + (i == pick ? 0 : 1)};
                    }
                    int[] r = new int[n];
                    int c = rankKeys(k2, r);
                    c = refine(mol, ctab, btab, skipH, r, c, config);
                    int[] codes = new int[n];
                    int[] cc = config != null ? config.apply(r) : new int[n];
                    for (int i = 0; i < n; i++) {
                        codes[r[i]] = cc[i];
                    }
                    if (best == null || Arrays.compare(codes, bestCodes) < 0) {
                        best = r;
                        bestCodes = codes;
                        bestClasses = c;
                    }
                }
                System.arraycopy(best, 0, rank, 0, n);
                classes = bestClasses;
            }
        }
        if (gi != null) {
            System.arraycopy(rank, 0, gi, 0, Math.min(n, gi.length));
        }
        return classes;
    }

    /**
     * Refines the classes by the sorted (bond type, neighbour class) lists, and by the
     * configuration codes if given, until their number stops growing.
     */
    private static int refine(MoleculeGraph mol, int[][] ctab, int[][] btab, boolean[] skipH,
                              int[] rank, int classes, Function<int[], int[]> config) {
        int n = rank.length;
        while (true) {
            long[][] key = new long[n][];
            for (int i = 0; i < n; i++) {
                int m = 0;
                long[] nk = new long[ctab[i].length];
                for (int j = 0; j < ctab[i].length; j++) {
                    int o = ctab[i][j];
                    if (!skipH[o] || skipH[i]) {
                        MolBond b = mol.getBond(btab[i][o]);
                        nk[m++] = ((long) rank[o] << 8) | b.getType();
                    }
                }
                Arrays.sort(nk, 0, m);
                long[] k = new long[m + 2];
                k[0] = rank[i];
                k[1] = m;
                System.arraycopy(nk, 0, k, 2, m);
                key[i] = k;
            }
            int[] nr = new int[n];
            int nc = rankKeys(key, nr);
            System.arraycopy(nr, 0, rank, 0, n);
            if (nc <= classes && config != null) {
                int[] c = config.apply(rank);
                for (int i = 0; i < n; i++) {
                    key[i] = new long[] {rank[i], c[i]};
                }
                nc = rankKeys(key, rank);
            }
            if (nc <= classes) {
                return nc;
            }
            classes = nc;
        }
    }

    /**
     * Ranks the keys (lexicographic order), equal keys get equal ranks.
     * @return the number of distinct keys
     */
    private static int rankKeys(final long[][] key, int[] rank) {
        int n = key.length;
        Integer[] idx = new Integer[n];
        for (int i = 0; i < n; i++) {
            idx[i] = new Integer(i);
        }
        Comparator c = new Comparator() {
            public int compare(Object o1, Object o2) {
                return compareKeys(key[((Integer) o1).intValue()], key[((Integer) o2).intValue()]);
            }
        };
        Arrays.sort(idx, c);
        int r = 0;
        for (int k = 0; k < n; k++) {
            if (k > 0 && c.compare(idx[k - 1], idx[k]) != 0) {
                ++r;
            }
            rank[idx[k].intValue()] = r;
        }
        return r + 1;
    }

    private static int compareKeys(long[] a, long[] b) {
        int m = Math.min(a.length, b.length);
        for (int i = 0; i < m; i++) {
            if (a[i] != b[i]) {
                return a[i] < b[i] ? -1 : 1;
            }
        }
        return a.length - b.length;
    }
}

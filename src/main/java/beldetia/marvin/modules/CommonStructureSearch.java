package beldetia.marvin.modules;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Finds the common structure of a query and a target molecule. In substructure search mode
 * ({@link #setSSSMode(boolean)}) the embeddings of the whole query are listed one after the
 * other by {@link #findNext()}; otherwise {@link #search()} finds a largest connected common
 * part: the whole query if it is a substructure of the target, else the largest part grown
 * from a pair of equal atoms over equally bonded neighbours of equal elements.
 * The result gives the target atom index of each query atom (-1 if it is not in the common part).
 */
public class CommonStructureSearch {
    private final SubstructureSearch sss = new SubstructureSearch();
    private Molecule query;
    private Molecule target;
    private boolean sssMode = false;
    private boolean ignoreCharge = false;
    private boolean started = false;
    private int[] result = new int[0];

    public void setQuery(Molecule q) {
        query = q;
        started = false;
    }

    public void setTarget(Molecule t) {
        target = t;
        started = false;
    }

    public void setSSSMode(boolean b) {
        sssMode = b;
    }

    public void setIgnoreCharge(boolean b) {
        ignoreCharge = b;
        sss.setIgnoreCharge(b);
    }

    public void setIgnoreQueryProperties(boolean b) {
        sss.setIgnoreQueryProperties(b);
    }

    /**
     * Searches the common structure.
     * @return true if a common part (in substructure mode: an embedding) was found
     */
    public boolean search() {
        sss.setMolecules(query, target);
        started = true;
        if (sss.findFirst()) {
            result = sss.getResult();
            return true;
        }
        if (sssMode) {
            result = new int[0];
            return false;
        }
        result = largestCommonPart();
        return getResultSize() > 0;
    }

    /**
     * Finds the next embedding of the query (the first one at the first call).
     */
    public boolean findNext() {
        boolean found;
        if (!started) {
            sss.setMolecules(query, target);
            started = true;
            found = sss.findFirst();
        } else {
            found = sss.findNext();
        }
        result = found ? sss.getResult() : new int[0];
        return found;
    }

    /** The target atom index of each query atom, -1 for the atoms outside the common part. */
    public int[] getResult() {
        return result;
    }

    /** The number of query atoms in the common part. */
    public int getResultSize() {
        int n = 0;
        for (int i = 0; i < result.length; i++) {
            if (result[i] >= 0) {
                ++n;
            }
        }
        return n;
    }

    private boolean atomsMatch(MolAtom q, MolAtom t) {
        return q.getAtno() == t.getAtno() && (ignoreCharge || q.getCharge() == t.getCharge());
    }

    private int[] largestCommonPart() {
        int nq = query.getAtomCount();
        int nt = target.getAtomCount();
        int[][] qctab = query.getCtab();
        int[][] tctab = target.getCtab();
        int[][] qbtab = query.getBtab();
        int[][] tbtab = target.getBtab();
        int[] best = new int[nq];
        java.util.Arrays.fill(best, -1);
        int bestSize = 0;
        for (int i = 0; i < nq; i++) {
            for (int j = 0; j < nt; j++) {
                if (!atomsMatch(query.getAtom(i), target.getAtom(j))) {
                    continue;
                }
                int[] map = new int[nq];
                java.util.Arrays.fill(map, -1);
                boolean[] used = new boolean[nt];
                int[] queue = new int[nq];
                int qh = 0, qt = 0;
                map[i] = j;
                used[j] = true;
                queue[qt++] = i;
                while (qh < qt) {
                    int a = queue[qh++];
                    for (int k = 0; k < qctab[a].length; k++) {
                        int an = qctab[a][k];
                        if (map[an] >= 0) {
                            continue;
                        }
                        MolBond qb = query.getBond(qbtab[a][an]);
                        for (int l = 0; l < tctab[map[a]].length; l++) {
                            int tn = tctab[map[a]][l];
                            if (!used[tn] && atomsMatch(query.getAtom(an), target.getAtom(tn))
                                && target.getBond(tbtab[map[a]][tn]).getType() == qb.getType()
                                && ringClosuresMatch(an, tn, map, qctab, qbtab, tbtab)) {
                                map[an] = tn;
                                used[tn] = true;
                                queue[qt++] = an;
                                break;
                            }
                        }
                    }
                }
                if (qt > bestSize) {
                    bestSize = qt;
                    best = map;
                }
            }
        }
        return best;
    }

    /** The bonds of the query atom to the atoms mapped so far exist in the target too. */
    private boolean ringClosuresMatch(int an, int tn, int[] map, int[][] qctab, int[][] qbtab,
                                      int[][] tbtab) {
        for (int k = 0; k < qctab[an].length; k++) {
            int o = qctab[an][k];
            if (map[o] >= 0) {
                int tb = tbtab[tn][map[o]];
                if (tb < 0 || target.getBond(tb).getType() != query.getBond(qbtab[an][o]).getType()) {
                    return false;
                }
            }
        }
        return true;
    }
}

package beldetia.marvin.modules;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Substructure search by backtracking: finds the embeddings of a query molecule in a target
 * molecule, one after the other.
 * Sample code:
 * <pre>
 * SubstructureSearch sss = new SubstructureSearch();
 * sss.setMolecules(query, target);
 * for (boolean f = sss.findFirst(); f; f = sss.findNext()) {
 *     int[] map = sss.getResult(); // target atom index of each query atom
 * }
 * </pre>
 * Query atoms: an element matches the same element; the any atom matches all, the hetero atom
 * all but C and H, atom lists the listed elements (not lists the others). Query bonds: single,
 * double, triple and aromatic match the same type, the any bond all, the "or" bonds both of
 * their types.
 */
public class SubstructureSearch {
    private static final int LIST = 110;
    private static final int ANY = 112;
    private static final int HETERO = 113;
    private static final int STAR = 114;
    private static final int RGROUP = 115;
    private static final int PSEUDO = 117;
    private static final int NOTLIST = 238;

    private Molecule query;
    private Molecule target;

    private boolean ignoreQueryProperties = false;
    private boolean ignoreCharge = false;
    private boolean ignoreAtomType = false;
    private boolean ignoreHybridization = false;
    private boolean ignoreBondType = false;

    // search state
    private int nq;
    private int[] order;      // query atoms in search order
    private int[] parent;     // an earlier query atom bonded to order[k], or -1
    private int[] cand;       // next candidate position at each level
    private int[] map;        // target atom of each query atom, -1 if unmapped
    private boolean[] used;   // target atoms taken
    private int level;
    private int[][] qctab, qbtab, tctab, tbtab;
    private int[] ringCount;  // SSSR ring count of the target atoms
    private int[] smallestRing;

    public void setQuery(Molecule q) {
        query = q;
    }

    public void setTarget(Molecule t) {
        target = t;
    }

    public void setMolecules(Molecule q, Molecule t) {
        query = q;
        target = t;
    }

    public void setIgnoreQueryProperties(boolean b) {
        ignoreQueryProperties = b;
    }

    public void setIgnoreCharge(boolean b) {
        ignoreCharge = b;
    }

    public void setIgnoreAtomType(boolean b) {
        ignoreAtomType = b;
    }

    public void setIgnoreHybridization(boolean b) {
        ignoreHybridization = b;
    }

    public void setIgnoreBondType(boolean b) {
        ignoreBondType = b;
    }

    /**
     * Starts the search.
     * @return true if the query has an embedding in the target
     */
    public boolean findFirst() {
        prepare();
        if (nq == 0 || nq > target.getAtomCount()) {
            level = -1;
            return false;
        }
        level = 0;
        cand[0] = 0;
        return advance();
    }

    /**
     * Finds the next embedding after {@link #findFirst()} or the previous findNext().
     * @return true if there is one more
     */
    public boolean findNext() {
        if (map == null || level != nq) {
            return false;
        }
        level = nq - 1;
        unmap(order[level]);
        return advance();
    }

    /**
     * Returns the last embedding found: the target atom index of each query atom.
     */
    public int[] getResult() {
        int[] r = new int[nq];
        if (map != null) {
            System.arraycopy(map, 0, r, 0, nq);
        }
        return r;
    }

    private void prepare() {
        nq = query.getAtomCount();
        int nt = target.getAtomCount();
        qctab = query.getCtab();
        qbtab = query.getBtab();
        tctab = target.getCtab();
        tbtab = target.getBtab();
        order = new int[nq];
        parent = new int[nq];
        cand = new int[nq + 1];
        map = new int[nq];
        used = new boolean[nt];
        ringCount = null;
        smallestRing = null;
        java.util.Arrays.fill(map, -1);
        // breadth first order, so that every atom but the first of a fragment has an earlier
        // neighbour; fragments start with their most connected atom
        boolean[] seen = new boolean[nq];
        int n = 0;
        while (n < nq) {
            int start = -1;
            for (int i = 0; i < nq; i++) {
                if (!seen[i] && (start < 0 || qctab[i].length > qctab[start].length)) {
                    start = i;
                }
            }
            seen[start] = true;
            parent[n] = -1;
            order[n++] = start;
            for (int head = n - 1; head < n; head++) {
                int a = order[head];
                for (int k = 0; k < qctab[a].length; k++) {
                    int b = qctab[a][k];
                    if (!seen[b]) {
                        seen[b] = true;
                        parent[n] = a;
                        order[n++] = b;
                    }
                }
            }
        }
    }

    private boolean advance() {
        int nt = target.getAtomCount();
        while (level >= 0) {
            int qa = order[level];
            int p = parent[level];
            int[] cands = p >= 0 ? tctab[map[p]] : null;
            int ncand = cands != null ? cands.length : nt;
            boolean extended = false;
            while (cand[level] < ncand) {
                int t = cands != null ? cands[cand[level]] : cand[level];
                cand[level]++;
                if (!used[t] && atomMatches(qa, t) && bondsMatch(qa, t)) {
                    map[qa] = t;
                    used[t] = true;
                    extended = true;
                    break;
                }
            }
            if (extended) {
                ++level;
                if (level == nq) {
                    return true;
                }
                cand[level] = 0;
            } else {
                --level;
                if (level >= 0) {
                    unmap(order[level]);
                }
            }
        }
        return false;
    }

    private void unmap(int qa) {
        used[map[qa]] = false;
        map[qa] = -1;
    }

    /** The bonds between qa and the mapped query atoms must exist in the target. */
    private boolean bondsMatch(int qa, int t) {
        int[] nb = qctab[qa];
        for (int k = 0; k < nb.length; k++) {
            int qb = nb[k];
            int tb = map[qb];
            if (tb < 0) {
                continue;
            }
            int ti = tbtab[t][tb];
            if (ti < 0) {
                return false;
            }
            if (!ignoreBondType
                && !bondTypeMatches(query.getBond(qbtab[qa][qb]).getType(), target.getBond(ti).getType())) {
                return false;
            }
        }
        return true;
    }

    private static boolean bondTypeMatches(int q, int t) {
        switch (q) {
        case MolBond.ANY:
            return true;
        case MolBond.SINGLE_OR_DOUBLE:
            return t == 1 || t == 2;
        case MolBond.SINGLE_OR_AROMATIC:
            return t == 1 || t == MolBond.AROMATIC;
        case MolBond.DOUBLE_OR_AROMATIC:
            return t == 2 || t == MolBond.AROMATIC;
        default:
            return q == t;
        }
    }

    private boolean atomMatches(int qi, int ti) {
        MolAtom q = query.getAtom(qi);
        MolAtom t = target.getAtom(ti);
        if (!ignoreAtomType && !atomTypeMatches(q, t.getAtno())) {
            return false;
        }
        if (!ignoreCharge && q.getCharge() != t.getCharge()) {
            return false;
        }
        if (!ignoreHybridization && q.getHybridizationState() != 0
            && q.getHybridizationState() != t.getHybridizationState()) {
            return false;
        }
        return ignoreQueryProperties || queryPropsMatch(q, t, ti);
    }

    private static boolean atomTypeMatches(MolAtom q, int tz) {
        int qz = q.getAtno();
        switch (qz) {
        case ANY:
        case STAR:
        case RGROUP:
        case PSEUDO:
            return true;
        case HETERO:
            return tz != 6 && tz != 1;
        case LIST:
        case NOTLIST:
            boolean in = false;
            int[] list = q.getList();
            for (int i = 0; list != null && i < list.length; i++) {
                in |= list[i] == tz;
            }
            return qz == LIST ? in : !in;
        default:
            return qz == tz;
        }
    }

    /** The SMARTS like query properties of the query atom (those set) hold for the target atom. */
    private boolean queryPropsMatch(MolAtom q, MolAtom t, int ti) {
        if (!q.hasQProps() && q.getQueryAromaticity() == 0) {
            return true;
        }
        int aromBonds = 0;
        int heavy = 0;
        int tb = t.getBondCount();
        for (int i = 0; i < tb; i++) {
            MolBond b = t.getBond(i);
            if (b.getType() == MolBond.AROMATIC) {
                ++aromBonds;
            }
            if (b.getOtherAtom(t).getAtno() != 1) {
                ++heavy;
            }
        }
        int h = t.getImplicitHcount() + t.getExplicitHcount();
        int v;
        if ((v = q.getQPropAsInt("H")) >= 0 && v != h) {
            return false;
        }
        if ((v = q.getQPropAsInt("D")) >= 0 && v != tb) {
            return false;
        }
        if ((v = q.getQPropAsInt("X")) >= 0 && v != tb + t.getImplicitHcount()) {
            return false;
        }
        if ((v = q.getQPropAsInt("s")) >= 0 && v != heavy) {
            return false;
        }
        boolean aromatic = aromBonds > 0;
        int qa = q.getQueryAromaticity();
        if (qa == 1 && !aromatic || qa != 0 && qa != 1 && aromatic) {
            return false;
        }
        if ((v = q.getQPropAsInt("a")) >= 0 && (v != 0) != aromatic) {
            return false;
        }
        int rv = q.getQPropAsInt("R");
        int rs = q.getQPropAsInt("r");
        if (rv >= 0 || rs >= 0) {
            ringInfo();
            if (rv >= 0 && rv != ringCount[ti]) {
                return false;
            }
            if (rs >= 0 && rs != smallestRing[ti]) {
                return false;
            }
        }
        return true;
    }

    private void ringInfo() {
        if (ringCount == null) {
            int nt = target.getAtomCount();
            ringCount = new int[nt];
            smallestRing = new int[nt];
            int[][] sssr = target.getSSSR();
            for (int i = 0; i < sssr.length; i++) {
                for (int j = 0; j < sssr[i].length; j++) {
                    int a = sssr[i][j];
                    ++ringCount[a];
                    if (smallestRing[a] == 0 || sssr[i].length < smallestRing[a]) {
                        smallestRing[a] = sssr[i].length;
                    }
                }
            }
        }
    }
}

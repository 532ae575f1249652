package beldetia.sss.search;

import beldetia.struc.CEdge;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Reorders the atoms of a query so that the search starts from the rarest atom and goes on
 * along the bonds to the rarer neighbours first: a rare atom has few candidates in a target, so
 * the backtracking is cut early.
 */
public class AtomRearranger {

    private static final int LIST = 110;
    private static final int ANY = 112;
    private static final int HETERO = 113;
    private static final int NOTLIST = 238;

    /** How often each element occurs among the heavy atoms of organic molecules. */
    private static final double OTHER_PROB = 0.0005;
    private static final int[] COMMON_ATNO = {6, 7, 8, 16, 9, 17, 35, 15, 53, 1, 5, 14, 34};
    private static final double[] COMMON_PROB =
        {0.72, 0.12, 0.12, 0.015, 0.015, 0.01, 0.003, 0.002, 0.001, 1.0, 0.0005, 0.0005, 0.0005};

    private final Molecule mol;
    private int[] newToOld;
    private int[] oldToNew;
    private Molecule rearranged;

    public AtomRearranger(Molecule mol) {
        this.mol = mol;
    }

    private static double elementProb(int atno) {
        for (int i = 0; i < COMMON_ATNO.length; i++) {
            if (COMMON_ATNO[i] == atno) {
                return COMMON_PROB[i];
            }
        }
        return OTHER_PROB;
    }

    /**
     * Returns how likely a target atom matches a query atom of the given type.
     * @param type the atom type (atomic number or query atom type, e.g. 110 for a list)
     * @param atom the query atom (its element list is read for list types)
     * @return the probability between 0 and 1
     */
    public double getAtomTypeProb(int type, MolAtom atom) {
        switch (type) {
        case ANY:
            return 1.0;
        case HETERO:
            return 1.0 - elementProb(6);
        case LIST:
        case NOTLIST: {
            double p = 0;
            int[] list = atom.getList();
            if (list != null) {
                for (int i = 0; i < list.length; i++) {
                    p += elementProb(list[i]);
                }
            }
            p = Math.min(p, 1.0);
            return type == LIST ? p : 1.0 - p;
        }
        default:
            return type > 0 && type < 110 ? elementProb(type) : 1.0;
        }
    }

    private double prob(int i) {
        MolAtom a = mol.getAtom(i);
        return getAtomTypeProb(a.getAtno(), a);
    }

    /** True if atom a should come before atom b. */
    private boolean rarer(int a, int b) {
        double pa = prob(a);
        double pb = prob(b);
        if (pa != pb) {
            return pa < pb;
        }
        int ea = mol.getAtom(a).getEdgeCount();
        int eb = mol.getAtom(b).getEdgeCount();
        return ea != eb ? ea > eb : a < b;
    }

    private void order() {
        int n = mol.getAtomCount();
        newToOld = new int[n];
        oldToNew = new int[n];
        boolean[] placed = new boolean[n];
        boolean[] reached = new boolean[n];
        for (int k = 0; k < n; k++) {
            // the rarest atom reached from the placed ones, else the rarest of a new fragment
            int best = -1;
            for (int i = 0; i < n; i++) {
                if (!placed[i] && reached[i] && (best == -1 || rarer(i, best))) {
                    best = i;
                }
            }
            if (best == -1) {
                for (int i = 0; i < n; i++) {
                    if (!placed[i] && (best == -1 || rarer(i, best))) {
                        best = i;
                    }
                }
            }
            placed[best] = true;
            newToOld[k] = best;
            oldToNew[best] = k;
            MolAtom a = mol.getAtom(best);
            for (int j = a.getEdgeCount() - 1; j >= 0; j--) {
                CEdge e = a.getEdge(j);
                int o = mol.indexOf((MolAtom) e.getOtherNode(a));
                if (o >= 0) {
                    reached[o] = true;
                }
            }
        }
    }

    /**
     * Returns the molecule with its atoms in search order: a clone, or the molecule itself if its
     * order is already the search order.
     */
    public Molecule getRearrangedMolecule() {
        if (rearranged == null) {
            order();
            // only a plain molecule is cloned in another order: the subclasses (reactions,
            // R-group and Markush structures) keep their own atom order, and a molecule with
            // stereo keeps it too, as its parities refer to the atom order
            boolean same = true;
            for (int i = 0; i < newToOld.length && same; i++) {
                same = newToOld[i] == i;
            }
            if (same || mol.getClass() != Molecule.class || hasStereo()) {
                newToOld = identity(newToOld.length);
                oldToNew = identity(newToOld.length);
                rearranged = mol;
            } else {
                Molecule m = mol.cloneMolecule();
                MolAtom[] atoms = new MolAtom[m.getAtomCount()];
                for (int i = 0; i < atoms.length; i++) {
                    atoms[i] = m.getAtom(i);
                }
                for (int i = 0; i < atoms.length; i++) {
                    m.setNode(i, atoms[newToOld[i]]);
                }
                rearranged = m;
            }
        }
        return rearranged;
    }

    private boolean hasStereo() {
        for (int i = mol.getBondCount() - 1; i >= 0; i--) {
            if ((mol.getBond(i).getFlags() & MolBond.STEREO_MASK) != 0) {
                return true;
            }
        }
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            if (mol.getParity(i) != 0) {
                return true;
            }
        }
        return false;
    }

    private static int[] identity(int n) {
        int[] a = new int[n];
        for (int i = 0; i < n; i++) {
            a[i] = i;
        }
        return a;
    }

    /** The original index of each atom of the rearranged molecule. */
    public int[] getNewToOld() {
        getRearrangedMolecule();
        return newToOld;
    }

    /** The rearranged index of each atom of the original molecule. */
    public int[] getOldToNew() {
        getRearrangedMolecule();
        return oldToNew;
    }
}

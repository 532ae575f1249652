package beldetia.marvin.modules;

import beldetia.struc.MolAtom;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.StereoConstants;

/**
 * A node of the hierarchical digraph of the CIP rules (see Parity): an atom (or a duplicated
 * atom, an implicit hydrogen or an aromatic marker) with its branches. Its weight orders the
 * nodes by the CIP rules: atomic number first, then atomic mass, then Z before E and R before S.
 */
public class DiGraphElement implements StereoConstants {
    private static final int ATNO_UNIT = 10000;
    private static final int MASS_UNIT = 10;

    private MolAtom atom;
    private int idx = -1;
    private int weight;
    private int order;
    private boolean duplicated;
    private DiGraphElement[] branches;

    /** The root of a digraph. */
    public DiGraphElement() {
    }

    /** A node given by its weight only (implicit hydrogen, aromatic marker). */
    public DiGraphElement(int weight) {
        this.weight = weight;
    }

    /**
     * An atom node.
     * @param a the atom
     * @param idx its index, -1 for a node that is not expanded further
     * @param chirality chirality of the atom (CHIRALITY_R, CHIRALITY_S or 0)
     * @param ez the double bond stereo of the atom (CIS, TRANS or 0)
     */
    public DiGraphElement(MolAtom a, int idx, int chirality, int ez) {
        this(a, idx, chirality, ez, false);
    }

    /**
     * An atom node, duplicated (for ring closures and multiple bonds) or not.
     */
    public DiGraphElement(MolAtom a, int idx, int chirality, int ez, boolean duplicated) {
        this.atom = a;
        this.idx = idx;
        this.duplicated = duplicated;
        int z = a.getAtno();
        int mass = a.getMassno() != 0 ? a.getMassno() : (int) Math.round(PeriodicSystem.getMass(z));
        int stereo = 0;
        if ((ez & CIS) != 0) {
            stereo += 6;
        } else if ((ez & TRANS) != 0) {
            stereo += 3;
        }
        if ((chirality & CHIRALITY_R) != 0) {
            stereo += 2;
        } else if ((chirality & CHIRALITY_S) != 0) {
            stereo += 1;
        }
        this.weight = z * ATNO_UNIT + Math.min(mass, ATNO_UNIT / MASS_UNIT - 1) * MASS_UNIT + stereo;
    }

    /** A duplicated (or not expanded) atom node. */
    public DiGraphElement(MolAtom a, int idx, boolean duplicated) {
        this(a, idx, 0, 0, duplicated);
    }

    public DiGraphElement[] getBranches() {
        return branches;
    }

    public void setBranches(DiGraphElement[] b) {
        branches = b;
    }

    /**
     * Returns the (first) branch of the atom, or null.
     */
    public DiGraphElement getBranch(MolAtom a) {
        if (branches != null) {
            for (int i = 0; i < branches.length; i++) {
                if (branches[i].atom == a && !branches[i].duplicated) {
                    return branches[i];
                }
            }
            for (int i = 0; i < branches.length; i++) {
                if (branches[i].atom == a) {
                    return branches[i];
                }
            }
        }
        return null;
    }

    /** The atom index, -1 if the node is not expanded further. */
    public int getIdx() {
        return idx;
    }

    public void setIdx(int i) {
        idx = i;
    }

    public int getWeight() {
        return weight;
    }

    /** The rank among the siblings (1 is the highest priority). */
    public int getOrder() {
        return order;
    }

    public void setOrder(int o) {
        order = o;
    }
}

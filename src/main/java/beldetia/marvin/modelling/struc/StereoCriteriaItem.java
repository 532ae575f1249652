/*
 * Holds one stereo constraint over atom indices: either cis/trans across a double bond, checked
 * through a dihedral angle, or the parity of a centre with up to four neighbours, checked through
 * the sign of a triple product. Callers pass a StereoCriteriaList.coordinateQuery to ask whether
 * enough atoms are placed, to build phantom atom descriptors for centres that lack one neighbour,
 * and to test the actual geometry. grinv arrays and ctab connection lists serve only to reject a
 * criterion whose substituents share a grinv value. cloneWithPermutation carries an item into a
 * new atom numbering and drops it when it can no longer be checked.
 */
package beldetia.marvin.modelling.struc;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.build.WishListItem;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.util.U;

import java.util.Vector;

public class StereoCriteriaItem {
    /**
     * Cis/trans items keep four atoms, where slots 1 and 2 are the double-bond pair and slots 0
     * and 3 are their substituents. Parity items keep five, with the centre in slot 0.
     */
    public static final int T_CT_CIS = 1;
    public static final int T_CT_TRANS = 2;
    public static final int T_P_EVEN = 3;
    public static final int T_P_ODD = 4;
    /**
     * Stays -1 with the no-argument constructor, which leaves atoms null too; cloneWithPermutation
     * is the only code shown that fills such an instance.
     */
    int type = -1;
    /**
     * A value of -1 marks an empty slot, such as a neighbour that was not given or an atom that
     * the permutation could not map.
     */
    int[] atoms = null;

    /**
     * Every index is mapped through pt, and one outside pt becomes -1. For example, pt = {2,0,1}
     * turns cis/trans atoms {0,1,2,5} into {2,0,1,-1}. That item fails the first canCheck, so null
     * is returned.
     */
    public StereoCriteriaItem cloneWithPermutation(int[] pt, int[] newGrinv, int[][] newCtab, debugPrintout debug) {
        StereoCriteriaItem ret = new StereoCriteriaItem();
        ret.type = this.type;
        ret.atoms = new int[this.atoms.length];
        for (int i = 0; i < this.atoms.length; ++i) {
            int atomIndex = this.atoms[i];
            ret.atoms[i] = atomIndex < pt.length && atomIndex >= 0 ? pt[atomIndex] : -1;
        }
        // The stub query reports every atom as placed, so this call only tests -1 slots: all four
        // must be present for cis/trans, and at least four of five for parity. get is never
        // reached here.
        boolean canC = ret.canCheck(new StereoCriteriaList.coordinateQuery(){

            @Override
            public double[] get(int i) {
                return null;
            }

            @Override
            public boolean isPlaced(int i) {
                return true;
            }
        }, null);
        if (debug != null) {
            debug.printB("Clone item with permutation");
            debug.println("Atom projection: " + U.sel(pt));
            debug.println("New grinv: " + U.sel(newGrinv));
            debug.println("This:");
            this.printout(debug);
            debug.println("Return candidate:");
            ret.printout(debug);
            debug.println("Can be checked: " + canC);
        }
        // The grinv test runs only after the slot test passes. For cis/trans, newCtab is indexed
        // whenever newGrinv is given.
        if (canC && newGrinv != null) {
            canC = ret.canCheck(newGrinv, newCtab, debug);
        }
        if (!canC) {
            return null;
        }
        return ret;
    }

    public StereoCriteriaItem() {
    }

    /**
     * Returns -1 for cis/trans items, because only parity items have a centre slot.
     */
    public int getCenterAtom() {
        if (this.type != T_P_EVEN && this.type != T_P_ODD) {
            return -1;
        }
        return this.atoms[0];
    }

    public boolean isTypeParity() {
        return this.type == T_P_EVEN || this.type == T_P_ODD;
    }

    /**
     * The first pass counts the non-negative slots and the second pass copies them in slot order,
     * so parity atoms {3,5,-1,7,-1} give {3,5,7}.
     */
    public int[] getInvolvedAtoms() {
        int n = 0;
        for (int i = 0; i < this.atoms.length; ++i) {
            if (this.atoms[i] < 0) continue;
            ++n;
        }
        int[] ret = new int[n];
        n = 0;
        for (int i = 0; i < this.atoms.length; ++i) {
            if (this.atoms[i] < 0) continue;
            ret[n++] = this.atoms[i];
        }
        return ret;
    }

    /**
     * Stores the atoms in the order given, with no sorting. The dihedral in check is measured over
     * atom0-atom1-atom2-atom3.
     */
    public StereoCriteriaItem(int atom0, int atom1, int atom2, int atom3, int criteriaType) {
        this.atoms = new int[4];
        this.atoms[0] = atom0;
        this.atoms[1] = atom1;
        this.atoms[2] = atom2;
        this.atoms[3] = atom3;
        this.type = criteriaType;
    }

    /**
     * Neighbours past the fourth are ignored, and unused slots get -1. isHydrogen runs parallel to
     * neighbors and is shifted by one into isH2, so each flag moves together with its atom during
     * the sort. criteriaType is stored as given after the reordering.
     */
    public StereoCriteriaItem(int centerAtom, int[] neighbors, boolean[] isHydrogen, int criteriaType) {
        this.atoms = new int[5];
        this.atoms[0] = centerAtom;
        this.atoms[1] = neighbors.length > 0 ? neighbors[0] : -1;
        this.atoms[2] = neighbors.length > 1 ? neighbors[1] : -1;
        this.atoms[3] = neighbors.length > 2 ? neighbors[2] : -1;
        this.atoms[4] = neighbors.length > 3 ? neighbors[3] : -1;
        boolean[] isH2 = new boolean[5];
        for (int i = 0; i < 4 && i < isHydrogen.length; ++i) {
            isH2[i + 1] = isHydrogen[i];
        }
        // Bubble sort of the neighbours: non-hydrogens first, then ascending index, missing (-1) ones last
        int e = 4;
        boolean swap = true;
        while (swap) {
            swap = false;
            // Trace with neighbours {9,4,2} and no hydrogens: the first pass gives 4,2,9,-1, the
            // second gives 2,4,9,-1, and the third swaps nothing, so the loop ends.
            for (int i = 1; i < e; ++i) {
                if (isH2[i] && !isH2[i + 1]
                        || isH2[i] == isH2[i + 1] && this.atoms[i] != -1 && this.atoms[i + 1] != -1 && this.atoms[i] > this.atoms[i + 1]
                        || isH2[i] == isH2[i + 1] && this.atoms[i] == -1 && this.atoms[i + 1] != -1) {
                    swap = true;
                    int j = this.atoms[i];
                    this.atoms[i] = this.atoms[i + 1];
                    this.atoms[i + 1] = j;
                    boolean b = isH2[i];
                    isH2[i] = isH2[i + 1];
                    isH2[i + 1] = b;
                }
            }
            // After each pass, the slot at e holds its final value, so later passes can stop one
            // slot earlier.
            --e;
        }
        this.type = criteriaType;
    }

    /**
     * A plain slot scan. Passing -1 reports whether any slot is empty.
     */
    public boolean isInvolved(int n) {
        for (int i = 0; i < this.atoms.length; ++i) {
            if (this.atoms[i] != n) continue;
            return true;
        }
        return false;
    }

    /**
     * Returns false when two substituents are told apart only by position but share a grinv value.
     * Types that match no case fall through to true.
     */
    public boolean canCheck(int[] grinv, int[][] ctab, debugPrintout debug) {
        switch (this.type) {
            case T_CT_CIS: 
            case T_CT_TRANS: {
                // With neither table given, cis/trans items pass without the grinv test.
                if (grinv == null && ctab == null) break;
                // Each double-bond atom may have at most three ctab neighbours, its partner
                // included. More than three throws instead of returning false.
                if (!(ctab[this.atoms[1]].length <= 3 && ctab[this.atoms[2]].length <= 3)) {
                    throw new UnsupportedOperationException("Inconsystent CT criteria error. A0=" + this.atoms[0] + " A3=" + this.atoms[3] + " L(" + this.atoms[1] + ")=" + ctab[this.atoms[1]].length + " L(" + this.atoms[2] + ")=" + ctab[this.atoms[2]].length);
                }
                // i takes slots 1 and 2, and j = 3 - i is the other double-bond atom, which is
                // skipped among i's neighbours.
                for (int i = 1; i <= 2; ++i) {
                    int j = 3 - i;
                    int ng = -1;
                    boolean cf = false;
                    for (int k = 0; k < ctab[this.atoms[i]].length; ++k) {
                        if (ctab[this.atoms[i]][k] == this.atoms[j]) {
                            // Finding the partner twice in one neighbour list counts as
                            // inconsistent input.
                            if (cf) {
                                throw new UnsupportedOperationException("Inconsystent CT criteria error.");
                            }
                            cf = true;
                            continue;
                        }
                        // ng holds the grinv of the first substituent met. For example, neighbours
                        // {partner, X, Y} with grinv[X] == grinv[Y] == 5 return false.
                        int g = grinv[ctab[this.atoms[i]][k]];
                        if (ng == -1) {
                            ng = g;
                            continue;
                        }
                        if (ng == g) {
                            return false;
                        }
                    }
                }
                break;
            }
            case T_P_EVEN: 
            case T_P_ODD: {
                if (debug != null) {
                    debug.println("can check?: Parity grinv: " + U.sel(grinv));
                }
                // Each present slot 0..3 is compared against all present neighbour slots 1..4, so
                // any pair of neighbours sharing a grinv value makes ct at least 2. For the
                // centre, ct counts neighbours in the centre's own class.
                for (int i = 0; i < 4; ++i) {
                    // A slot is also skipped when the slot after it is empty. Pairs are still
                    // found from their earlier member.
                    if (this.atoms[i + 1] == -1 || this.atoms[i] == -1) continue;
                    int gri = grinv[this.atoms[i]];
                    int ct = 0;
                    for (int j = 1; j < 5; ++j) {
                        if (this.atoms[j] == -1 || grinv[this.atoms[j]] != gri) continue;
                        ++ct;
                    }
                    if (ct <= 1) continue;
                    if (debug != null) {
                        debug.println("ct=" + ct + " gri=" + gri + " ca not check.");
                    }
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Asks only whether atoms are placed, not about symmetry. Types that match no case cannot be
     * checked.
     */
    public boolean canCheck(StereoCriteriaList.coordinateQuery q, debugPrintout debug) {
        switch (this.type) {
            case T_CT_CIS: 
            case T_CT_TRANS: {
                if (debug != null) {
                    debug.println("can check?: Cis/Trans");
                }
                for (int i = 0; i < 4; ++i) {
                    if (this.atoms[i] != -1 && q.isPlaced(this.atoms[i])) continue;
                    return false;
                }
                return true;
            }
            case T_P_EVEN: 
            case T_P_ODD: {
                if (debug != null) {
                    debug.println("can check?: Parity");
                }
                // n counts present and placed slots. Four of five is enough, for example the
                // centre plus three neighbours, or four neighbours without the centre. check
                // rebuilds the single missing position.
                int n = 0;
                for (int i = 0; i < 5; ++i) {
                    if (this.atoms[i] == -1 || !q.isPlaced(this.atoms[i])) continue;
                    ++n;
                }
                if (n >= 4) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * A descriptor is added only for a parity item whose centre is placed and whose four neighbour
     * slots have exactly one empty or unplaced slot. Then -1 is returned, and every path that adds
     * nothing for a known type returns 0. The descriptor bonds to the centre, and il lists the
     * three placed neighbours in an order that refreshPhantomAtom turns into a side of the plane.
     */
    public int addPhantomAtomDescriptors(StereoCriteriaList.coordinateQuery q, Vector pal, debugPrintout debug) {
        if (debug != null) {
            debug.println("Add phantom atom for this criterion", false, this.toString());
        }
        switch (this.type) {
            case T_CT_CIS: 
            case T_CT_TRANS: {
                if (debug != null) {
                    debug.println("Cis/Trans criterion, no phantom");
                }
                return 0;
            }
            case T_P_EVEN: 
            case T_P_ODD: {
                int i;
                if (debug != null) {
                    debug.println("Parity");
                }
                if (this.atoms[0] == -1 || !q.isPlaced(this.atoms[0])) {
                    if (debug != null) {
                        debug.println("Central atom implicit or nonplaced");
                    }
                    return 0;
                }
                int n = 0;
                // m ends at the last missing slot, which is the only one when n == 3.
                int m = -1;
                for (i = 1; i < 5; ++i) {
                    if (this.atoms[i] == -1 || !q.isPlaced(this.atoms[i])) {
                        m = i;
                        continue;
                    }
                    ++n;
                }
                if (debug != null) {
                    debug.println("Nonplaced: n=" + n + " index: m=" + m);
                }
                // n counts placed neighbours, so this requires exactly one missing neighbour.
                if (n != 3) {
                    if (debug != null) {
                        debug.println("No 3 missing");
                    }
                    return 0;
                }
                StereoCriteriaList.PhantomAtomDescriptor pad = new StereoCriteriaList.PhantomAtomDescriptor(new double[3], this.atoms[0]);
                pad.type = this.type;
                pad.il = new int[3];
                // Each case lists the three remaining neighbours in an order chosen for that
                // missing slot. For example, m = 4 gives slots 1,2,3 for ODD, and the swap below
                // turns it into 1,3,2 for EVEN.
                switch (m) {
                    case 1: {
                        pad.il[0] = this.atoms[2];
                        pad.il[1] = this.atoms[4];
                        pad.il[2] = this.atoms[3];
                        break;
                    }
                    case 2: {
                        pad.il[0] = this.atoms[1];
                        pad.il[1] = this.atoms[3];
                        pad.il[2] = this.atoms[4];
                        break;
                    }
                    case 3: {
                        pad.il[0] = this.atoms[1];
                        pad.il[1] = this.atoms[4];
                        pad.il[2] = this.atoms[2];
                        break;
                    }
                    case 4: {
                        pad.il[0] = this.atoms[1];
                        pad.il[1] = this.atoms[2];
                        pad.il[2] = this.atoms[3];
                    }
                }
                if (this.type == T_P_EVEN) {
                    int tmp = pad.il[1];
                    pad.il[1] = pad.il[2];
                    pad.il[2] = tmp;
                }
                pal.add(pad);
                if (debug == null) break;
                debug.println("Added item:");
                pad.printout(debug);
                debug.println("Bonded atom: " + this.atoms[0]);
                break;
            }
        }
        return -1;
    }

    /**
     * For parity descriptors, the phantom is placed at the centre plus l4v scaled by 1.09 /
     * sqrt(l), along the cross product of the il[0]→il[1] and il[0]→il[2] vectors. Reversing the
     * il order puts it on the opposite side.
     */
    public static void refreshPhantomAtom(StereoCriteriaList.coordinateQuery q, StereoCriteriaList.PhantomAtomDescriptor pad, debugPrintout debug) {
        if (debug != null) {
            debug.println("Update phantom atom coordinates");
        }
        switch (pad.type) {
            case T_CT_CIS: 
            case T_CT_TRANS: {
                if (debug != null) {
                    debug.println("Cis/Trans criterion, no phantom");
                }
                return;
            }
            case T_P_EVEN: 
            case T_P_ODD: {
                if (debug != null) {
                    debug.println("Parity");
                }
                double[] cc = q.get(pad.ba);
                double[] c1 = q.get(pad.il[0]);
                double[] c2 = q.get(pad.il[1]);
                double[] c3 = q.get(pad.il[2]);
                double[] l4v = V.vectProd(V.minus(c2, c1), V.minus(c3, c1));
                double l = V.dot(l4v);
                // A near-zero l is replaced by 1.0, so a degenerate il triple prints an error
                // instead of dividing by a tiny value.
                if (l < 1.0E-4) {
                    System.err.println("Error in phantom atoms: 0 l4v ");
                    l = 1.0;
                }
                pad.coord = V.plus(cc, V.dot(1.09 / Math.sqrt(l), l4v));
                return;
            }
        }
    }

    /**
     * Coordinates are gathered in slot order, with null for empty parity slots, and then checked
     * with doProject false.
     */
    public boolean check(StereoCriteriaList.coordinateQuery getc, debugPrintout debug) {
        double[][] coord;
        switch (this.type) {
            case T_CT_CIS: 
            case T_CT_TRANS: {
                coord = new double[4][];
                coord[0] = getc.get(this.atoms[0]);
                coord[1] = getc.get(this.atoms[1]);
                coord[2] = getc.get(this.atoms[2]);
                coord[3] = getc.get(this.atoms[3]);
                return this.check(coord, false, debug);
            }
            case T_P_EVEN: 
            case T_P_ODD: {
                coord = new double[5][];
                for (int i = 0; i < 5; ++i) {
                    if (this.atoms[i] == -1) {
                        coord[i] = null;
                        continue;
                    }
                    coord[i] = getc.get(this.atoms[i]);
                }
                return this.check(coord, false, debug);
            }
        }
        throw new UnsupportedOperationException("Unknown stereo type");
    }

    /**
     * If doProject is true, coord is indexed by atom number; if false, it is indexed by slot (0..3
     * or 0..4). A parity item may have one null slot, which is rebuilt before the triple product.
     */
    public boolean check(double[][] coord, boolean doProject, debugPrintout debug) {
        if (debug != null) {
            debug.println("Check criteria:");
            this.printout(debug);
        }
        switch (this.type) {
            case T_CT_CIS: 
            case T_CT_TRANS: {
                if (debug != null) {
                    debug.println("Cis/Trans");
                }
                double[] c0 = doProject ? coord[this.atoms[0]] : coord[0];
                double[] c1 = doProject ? coord[this.atoms[1]] : coord[1];
                double[] c2 = doProject ? coord[this.atoms[2]] : coord[2];
                double[] c3 = doProject ? coord[this.atoms[3]] : coord[3];
                double f = WishListItem.calcDihedralAngle(c0, c1, c2, c3);
                if (debug != null) {
                    debug.println("Angle: " + f);
                }
                // Cis needs a dihedral within 90 degrees of 0, and trans within 90 degrees of
                // ±180. For example, f = -170 gives |180 - 170| = 10, so trans passes. Exactly ±90
                // fails both.
                if (this.type == T_CT_CIS) {
                    return Math.abs(f) < 90.0;
                }
                if (this.type == T_CT_TRANS) {
                    return Math.abs(180.0 - Math.abs(f)) < 90.0;
                }
                break;
            }
            case T_P_EVEN: 
            case T_P_ODD: {
                // m records the null slot. When there is more than one, an error is printed and
                // the last one wins.
                int m = -1;
                double[][] c = new double[5][];
                for (int i = 0; i < 5; ++i) {
                    if (doProject) {
                        c[i] = this.atoms[i] == -1 ? null : coord[this.atoms[i]];
                    } else {
                        c[i] = coord[i];
                    }
                    if (c[i] != null) continue;
                    if (m != -1) {
                        System.err.println("Parity check consystency error!");
                    }
                    m = i;
                }
                // A missing centre is rebuilt as the mean of the four neighbours.
                if (m == 0) {
                    c[0] = new double[3];
                    for (int i = 0; i < 3; ++i) {
                        for (int j = 1; j < 5; ++j) {
                            c[0][i] += c[j][i];
                        }
                        c[0][i] /= 4.0;
                    }
                }
                // A missing neighbour is placed 1.5 from the centre, on the side away from the
                // mean of the other three. For example, with the centre at the origin and that
                // mean at (0,0,-1), it lands at (0,0,1.5).
                if (m > 0) {
                    c[m] = new double[3];
                    for (int i = 0; i < 3; ++i) {
                        for (int j = 1; j < 5; ++j) {
                            if (j == m) continue;
                            c[m][i] += c[j][i];
                        }
                    }
                    V.dotWriteBackToA(0.3333333333333333, c[m]);
                    double[] bv = V.minus(c[0], c[m]);
                    V.normalizeSafe(bv);
                    V.dotWriteBackToA(1.5, bv);
                    V.copyV(c[m], V.plus(c[0], bv));
                }
                // A deformed geometry, as judged by V.isSP3Deformed, fails the check for either
                // parity.
                if (V.isSP3Deformed(c[0], c[1], c[2], c[3], c[4])) {
                    if (CleanArgs.doVerbose()) {
                        CleanArgs.verbose("SP3Deformed!");
                    }
                    return false;
                }
                double[] v12 = V.minus(c[2], c[1]);
                double[] v13 = V.minus(c[3], c[1]);
                double[] v04 = V.minus(c[4], c[0]);
                // s is (c4 - c0) · ((c2 - c1) × (c3 - c1)). ODD requires s > 0 and EVEN requires s
                // < 0, so s == 0 satisfies neither.
                double s = V.dot(v04, V.vectProd(v12, v13));
                if (debug != null) {
                    debug.println("Actual parity: " + (s > 0.0 ? "ODD" : (s < 0.0 ? "EVEN" : "zero!")));
                }
                if (this.type == T_P_ODD) {
                    return s > 0.0;
                }
                if (this.type == T_P_EVEN) {
                    return s < 0.0;
                }
            }
        }
        // Reached only for a type outside the four constants.
        throw new UnsupportedOperationException("Unknown stereo type");
    }

    private String getTypeString() {
        String typestring = "?";
        switch (this.type) {
            case T_CT_CIS: {
                typestring = "CIS";
                break;
            }
            case T_CT_TRANS: {
                typestring = "TRANS";
                break;
            }
            case T_P_EVEN: {
                typestring = "EVEN";
                break;
            }
            case T_P_ODD: {
                typestring = "ODD";
            }
        }
        return typestring;
    }

    /**
     * Prints one table, with a type row and a row holding every atom slot, -1 entries included.
     */
    public void printout(debugPrintout debug) {
        debug.Tstart();
        debug.Trow();
        debug.TprintBC("Type:");
        debug.Tprint(this.atoms.length, this.getTypeString());
        debug.Trow();
        debug.TprintBC("Atoms:");
        for (int i = 0; i < this.atoms.length; ++i) {
            debug.Tprint("" + this.atoms[i]);
        }
        debug.Tstop();
    }

    /**
     * Produces, for example, "ODD (3,1,5,7,-1)". The type string is "?" for an unset type.
     */
    public String toString() {
        String ret = this.getTypeString() + " (";
        for (int i = 0; i < this.atoms.length; ++i) {
            ret = ret + (i != 0 ? "," : "") + this.atoms[i];
        }
        ret = ret + ")";
        return ret;
    }
}

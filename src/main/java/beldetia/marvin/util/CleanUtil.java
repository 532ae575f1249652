/*
 * Static helpers for 2D/3D structure layout and stereo-flag bookkeeping on molecule graphs. The
 * layout path runs arrangeComponents to arrangeReaction to arrangeMolecules, and each step
 * measures with XYminmax and shifts fragments with CTransform3D translations. calcBadness, the
 * coordinate save/restore pair and createRotationAboutBond serve conformer search by scoring atom
 * clashes and rotating about a bond. The cis/trans group converts between double bonds flagged
 * CISTRANS and wiggly single bonds (STEREO1 bits equal to PARITY_EITHER), and clears such flags in
 * small rings. All state lives in the passed molecules; the class keeps none.
 */
package beldetia.marvin.util;

import beldetia.struc.CEdge;
import beldetia.struc.CGraph;
import beldetia.struc.CNode;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;

import java.util.BitSet;
import java.util.Vector;

/**
 * has static utility methods for cleaning and aligning structures
 */
public class CleanUtil {

    private static final int PARITY_EITHER = 48;
    private static final int CISTRANS = 192;
    private static final int CTUMASK = 448;
    /**
     * STEREO1_MASK and PARITY_EITHER hold the same value, so a bond whose STEREO1 bits fill the
     * whole mask is the wiggly case tested throughout.
     */
    private static final int STEREO1_MASK = 48;
    private static final double CCLENGTH = 1.54; //bond length used in Mol renderer

    /**
     * Sums squared 3D distances from every atom to p; an empty graph gives 0.
     */
    public static double sumDistanceSquare(MoleculeGraph mol, DPoint3 p) {
        mol.getGraphUnion();
        double sum = 0.0;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            final MolAtom a = mol.getAtom(i);
            final double dx = a.getX() - p.x;
            final double dy = a.getY() - p.y;
            final double dz = a.getZ() - p.z;
            sum += dx * dx + dy * dy + dz * dz;
        }
        return sum;
    }

    //calculate the clashing badness of mol1 and mol2 with sa which has been removed already from mol1 structure
    public static double calcBadness(MoleculeGraph mol1, MoleculeGraph mol2, MolAtom sa, MolBond[] xbonds) {

        DPoint3 p1 = new DPoint3();
        DPoint3 p2 = new DPoint3();
        double badness = 0;
        Vector atoms1 = mol1.getNodeVector();//vector of atoms in fix position
        Vector atoms2 = mol2.getNodeVector();//vector of atoms to be moved
        // Atoms of mol2 are dropped from the fixed list so a shared atom is never paired with
        // itself and each pair is counted once.
        for (int i = 0; i < atoms2.size(); i++) {
            MolAtom a = (MolAtom) atoms2.elementAt(i);
            atoms1.removeElement(a);
        }
        // sa no longer belongs to mol1, so it is scored with the moved side.
        if (sa != null && !atoms2.contains(sa)) {
            atoms2.addElement(sa);
        }

        for (int i = 0; i < atoms1.size(); i++) {
            final MolAtom a1 = (MolAtom) atoms1.elementAt(i);
            a1.getLocation(p1);
            for (int j = 0; j < atoms2.size(); j++) {
                final MolAtom a2 = (MolAtom) atoms2.elementAt(j);
                a2.getLocation(p2);

                final double dx = p2.x - p1.x;
                final double dy = p2.y - p1.y;
                final double dz = p2.z - p1.z;
                final double rsq = dx * dx + dy * dy + dz * dz;
                //check if a1 and a2 are connected by a bond
                MolBond b = null;
                // The loop stops at the first matching edge; xbonds are searched only when no bond
                // on a1 joins the pair.
                for (int k = 0; k < a1.getEdgeCount() && b == null; k++) {
                    final CEdge bb = a1.getEdge(k);
                    if (bb.getNode1() == a2 || bb.getNode2() == a2) b = (MolBond) bb;
                }
                //check cross bonds
                if (xbonds != null) {
                    for (int k = 0; k < xbonds.length && b == null; k++) {
                        final MolBond bb = xbonds[k];
                        final CNode c1 = bb.getNode1();
                        final CNode c2 = bb.getNode2();
                        if ((c1 == a1 && c2 == a2) || (c1 == a2 && c2 == a1)) b = bb;
                    }
                }
                if (b != null) {
                    // Desired length comes from mol1 even when b is a cross bond from xbonds.
                    final double l0 = mol1.getDesiredLength(b);
                    final double lsq = l0 * l0;
                    if (rsq < lsq) {
                        badness += 1.0 - rsq / lsq;
                    } else {
                        badness += 1.0 - lsq / rsq;
                    }
                } else {
                    final double lsq = 2.3716;//1.54*1.54
                    if (rsq < lsq) {
                        badness += 2.0 - rsq / lsq;
                    } else {
                        badness += lsq / rsq;
                    }
                }
            }
        }
        return badness;
    }

    /**
     * Sized for saveCoords: three doubles per atom.
     */
    static public double[] createSavedCoordsArray(MoleculeGraph g) {
        int na = g.getAtomCount();
        return new double[3 * na];
    }

    /**
     * Writes x, y, z per atom in atom index order; coords needs at least 3 * atomCount entries.
     */
    static public void saveCoords(MoleculeGraph g, double[] coords) {
        int na = g.getAtomCount();
        for (int k = 0, i = 0; i < na; i++) {
            final MolAtom a = g.getAtom(i);
            coords[k++] = a.getX();
            coords[k++] = a.getY();
            coords[k++] = a.getZ();
        }
    }

    /**
     * Reads the saveCoords layout back, so the atom count and order must be the same as when the
     * coordinates were saved.
     */
    static public void restoreCoords(MoleculeGraph g, double[] coords) {
        int na = g.getAtomCount();
        for (int k = 0, i = 0; i < na; i++) {
            double x = coords[k++];
            double y = coords[k++];
            double z = coords[k++];
            g.getAtom(i).setXYZ(x, y, z);
        }
    }

    /**
     * Builds a rotation by phi about the line through the bond's atoms, centred on the bond
     * midpoint; any point on the axis would give the same rotation. Coincident atoms give r12 = 0,
     * and the axis components become NaN.
     */
    public static CTransform3D createRotationAboutBond(MolBond b, double phi) {
        final DPoint3 p1 = b.getAtom1().getLocation();
        final DPoint3 p2 = b.getAtom2().getLocation();
        final DPoint3 p0 = new DPoint3((p1.x + p2.x) / 2, (p1.y + p2.y) / 2, (p1.z + p2.z) / 2);

        final double dx = p2.x - p1.x;
        final double dy = p2.y - p1.y;
        final double dz = p2.z - p1.z;
        final double r12 = Math.sqrt(dx * dx + dy * dy + dz * dz);

        final double ex = dx / r12;
        final double ey = dy / r12;
        final double ez = dz / r12;

        CTransform3D t = new CTransform3D();
        t.setRotation(ex, ey, ez, phi);
        t.setRotationCenter(p0);
        // Matrix entries with magnitude at or below 1e-12 become exactly 0, e.g. the roughly 6e-17
        // residue of cos(pi/2).
        setSmallToZero(t, 0.000000000001);
        return t;
    }

    private static void setSmallToZero(CTransform3D t, double epsilon) {
        t.m00 = setSmallToZero(t.m00, epsilon);
        t.m01 = setSmallToZero(t.m01, epsilon);
        t.m02 = setSmallToZero(t.m02, epsilon);
        t.m03 = setSmallToZero(t.m03, epsilon);

        t.m10 = setSmallToZero(t.m10, epsilon);
        t.m11 = setSmallToZero(t.m11, epsilon);
        t.m12 = setSmallToZero(t.m12, epsilon);
        t.m13 = setSmallToZero(t.m13, epsilon);

        t.m20 = setSmallToZero(t.m20, epsilon);
        t.m21 = setSmallToZero(t.m21, epsilon);
        t.m22 = setSmallToZero(t.m22, epsilon);
        t.m23 = setSmallToZero(t.m23, epsilon);

        t.m30 = setSmallToZero(t.m30, epsilon);
        t.m31 = setSmallToZero(t.m31, epsilon);
        t.m32 = setSmallToZero(t.m32, epsilon);
        t.m33 = setSmallToZero(t.m33, epsilon);
    }

    private static double setSmallToZero(double x, double epsilon) {
        return Math.abs(x) > epsilon ? x : 0;
    }

    /**
     *Arranges the components of a Molecule or Reaction into logical grids that fit nicely on the screen
     *@param mol Molecule or Reaction to be arranged
     *@return true if component arrangement succeeded
     */
    public static boolean arrangeComponents(MoleculeGraph mol) {
        // For a Molecule, setGUIContracted(true) is applied before any branch, so even a false
        // return leaves this change in place.
        if (mol instanceof Molecule)
            ((Molecule) mol).setGUIContracted(true);
        //
        if (mol instanceof RgMolecule) {
            RgMolecule m = (RgMolecule) mol;
            Object r = m.getRoot();
            int i, j;
            int Rgcount = m.getRgroupCount(); //R group count
            // With no R-groups, only a reaction root is arranged; a plain root returns false
            // untouched.
            if (Rgcount == 0)
                if (r instanceof RxnMolecule) {
                    arrangeReaction((RxnMolecule) r);
                    return true;
                } else
                    return false;
            double[] XYminmax = null;
            // The right edge for R-group placement comes from the products, or from the reactants
            // if there are none, or else from the agents.
            if (r instanceof RxnMolecule) {
                RxnMolecule rxn = (RxnMolecule) r;
                arrangeReaction(rxn);
                Molecule[] rxnm = null;
                if (rxn.getProductCount() > 0) {
                    rxnm = new Molecule[rxn.getProductCount()];
                    for (i = 0; i < rxnm.length; i++)
                        rxnm[i] = rxn.getProduct(i);
                }
                else if (rxn.getReactantCount() > 0) {
                    rxnm = new Molecule[rxn.getReactantCount()];
                    for (i = 0; i < rxnm.length; i++)
                        rxnm[i] = rxn.getReactant(i);
                }
                else if (rxn.getAgentCount() > 0) {
                    rxnm = new Molecule[rxn.getAgentCount()];
                    for (i = 0; i < rxnm.length; i++)
                        rxnm[i] = rxn.getAgent(i);
                }
                XYminmax = XYminmax(rxnm);
            }
            else {
                MoleculeGraph root = (MoleculeGraph) r;
                arrangeMolecules(root.findFrags(SelectionMolecule.class), 2, -1);
                XYminmax = XYminmax(root);
            }

            // R-groups go in a column to the right of the root; the vertical cursor starts at the
            // root's vertical middle.
            double rootXmax = XYminmax[1], RgroupY = (XYminmax[2] + XYminmax[3]) / 2;
            CTransform3D T = new CTransform3D();
            Molecule[][] Rg = new Molecule[Rgcount][]; //R groups
            int rgl = Rg.length, memberCount;
            for (i = 0; i < rgl; i++) {
                Rg[i] = new Molecule[m.getRgroupMemberCount(i)];
                memberCount = m.getRgroupMemberCount(i);
                for (j = 0; j < memberCount; j++)
                    Rg[i][j] = m.getRgroupMember(i, j);
                arrangeMolecules(Rg[i], 1, -1);
                if (memberCount == 0)
                    continue;
                XYminmax = XYminmax(Rg[i]);
                // Each group's top is placed 4.62 below the cursor, and the cursor then moves to
                // the group's bottom. Example: root middle 0, group y from -1 to 1 gives an offset
                // of -5.62, a top at -4.62 and a new cursor at -6.62.
                RgroupY = RgroupY - XYminmax[3] - 4.62;
                // The x shift puts the group's left edge 4.62 beyond the root's right edge.
                T.setTranslation(rootXmax - XYminmax[0] + 4.62, RgroupY, 0);
                for (j = 0; j < memberCount; j++)
                    m.getRgroupMember(i, j).transform(T);
                RgroupY += XYminmax[2];
                // T is reused across groups, so it is reset before the next translation.
                T.setIdentity();
            }
            return true;
        }

        else if (mol instanceof RxnMolecule) {
            arrangeReaction((RxnMolecule) mol);
            return true;
        }

        else {
            return false;
        }
    }


    /**
     *Arranges the Agents, Reactants, and Products of an RxnMolecule
     *@param m RxnMolecule to be arranged
     */
    public static void arrangeReaction(RxnMolecule m) {
        // Lays out agents above the arrow, reactants to its left and products to its right. Every
        // offset is derived from the agent bounding box and the arrow, so agents must be processed
        // first.
        int i;
        double[] XYminmax = null;
        double AgentLeft = 0.0, AgentRight = 0.0, AgentWidth = 0.0, AgentBottom = 0.0, AgentHeight = 0.0;
        MoleculeGraph[] mf = null;
        int an = m.getAgentCount(), //agent count
                pos;
        if (an > 0) {
            mf = new MoleculeGraph[an];
            pos = 0;
            for (i = 0; i < an; i++)
                mf[pos++] = m.getAgent(i);
            // Passing the count as the column number keeps all agents in one row.
            arrangeMolecules(mf, 2, mf.length);
            XYminmax = XYminmax(mf);
            AgentLeft = XYminmax[0];
            AgentRight = XYminmax[1];
            AgentWidth = AgentRight - AgentLeft;
            AgentBottom = XYminmax[2];
        }
        DPoint3[] arrow = new DPoint3[2];
        double mult = .1;
        // The arrow runs along y = 0 and overhangs the agents by 10% of their width at each end.
        // Without agents both ends sit at the origin.
        arrow[0] = new DPoint3(AgentLeft - AgentWidth * mult, 0, 0);
        arrow[1] = new DPoint3(AgentRight + AgentWidth * mult, 0, 0);
        m.setReactionArrowEndPoints(arrow);
        double dx = arrow[1].x - arrow[0].x;
        // Gap between the arrow ends and the side groups: one third of the arrow length, but at
        // least 3.08. A 7.2-long arrow gives 2.4, which is raised to 3.08.
        dx = dx / 3 < 3.08 ? 3.08 : dx / 3;
        CTransform3D T = new CTransform3D();

        if (an > 0) {
            T.setIdentity();
            // Centres the agents horizontally on the arrow and lifts their bottom dx/2 above the
            // arrow line.
            DPoint3 agentT = new DPoint3(arrow[0].x + (arrow[1].x - arrow[0].x) / 2 - (AgentLeft + AgentWidth / 2),
                    (arrow[1].y - arrow[0].y) / 2 - AgentBottom + dx / 2, 0);
            T.setTranslation(agentT);
            int mfl = mf.length;
            for (i = 0; i < mfl; i++)
                mf[i].transform(T);
        }

        int nr = m.getReactantCount(); //reactant count
        if (nr > 0) {
            mf = new MoleculeGraph[nr];
            pos = 0;
            for (i = 0; i < nr; i++)
                mf[pos++] = m.getReactant(i);
            arrangeMolecules(mf, 2, mf.length);
            XYminmax = XYminmax(mf);
            double ReactRight = XYminmax[1], ReactVertMiddle = (XYminmax[3] + XYminmax[2]) / 2;
            // Moves the reactants so their right edge is dx left of the arrow tail and their
            // vertical middle is at the arrow height.
            DPoint3 reactionT = new DPoint3(arrow[0].x - ReactRight - dx, arrow[0].y - ReactVertMiddle, 0);
            T.setIdentity();
            T.setTranslation(reactionT);
            int mfl = mf.length;
            for (i = 0; i < mfl; i++)
                mf[i].transform(T);
        }

        int np = m.getProductCount(); //product count
        if (np > 0) {
            mf = new MoleculeGraph[np];
            pos = 0;
            for (i = 0; i < np; i++)
                mf[pos++] = m.getProduct(i);
            arrangeMolecules(mf, 2, mf.length);
            XYminmax = XYminmax(mf);
            double ProdLeft = XYminmax[0], ProdVertMiddle = (XYminmax[3] + XYminmax[2]) / 2;
            // Moves the products so their left edge is dx right of the arrow head, vertically
            // centred on it.
            DPoint3 productT = new DPoint3(arrow[1].x - ProdLeft + dx, arrow[1].y - ProdVertMiddle, 0);
            T.setIdentity();
            T.setTranslation(productT);
            int mfl = mf.length;
            for (i = 0; i < mfl; i++)
                mf[i].transform(T);
        }

        // A zero-length arrow (no agents) is replaced by one recalculated from the newly placed
        // parts.
        if (arrow[0].distance2D(arrow[1]) == 0) // previously not visible arrow
            m.recalcReactionArrow();
    }


    /**
     *Arranges an array of molecules into rows with the specified gap.
     * @param mo array of molecules
     * @param dist gap distance in Mol graphics units
     * @param col column number
     */
    public static void arrangeMolecules(CGraph[] mo, int dist, int col) {
        int c = 0, s, r, i;
        CTransform3D T = new CTransform3D();
        double[] xmin = new double[mo.length], xmax = new double[mo.length], ymin = new double[mo.length], ymax = new double[mo.length];
        double rowymin = 0, rowymax = 0, xmove = 0, ymove = 0;
        boolean prevSmallIon, thisSmallIon;
        double SMALLIONGAP = CleanUtil.CCLENGTH / 2;

        // A negative col picks round(sqrt(n + 1)) columns, e.g. 5 molecules give round(2.449) = 2
        // and 8 give 3.
        col = col < 0 ? (int) Math.round(Math.sqrt(mo.length + 1)) : col;
        int mol = mo.length;
        // Each molecule is first moved so its centre is at the origin in x and y, and its bounding
        // box is recorded in those coordinates.
        for (s = 0; s < mol; s++) {
            MoleculeGraph m = (MoleculeGraph) mo[s];
            DPoint3 center = m.calcCenter();

            T.setIdentity();
            T.setTranslation(-center.x, -center.y, 0);
            m.transform(T);

            double[] v = XYminmax(m);
            xmin[s] = v[0];
            xmax[s] = v[1];
            ymin[s] = v[2];
            ymax[s] = v[3];
        }
        while (c < mo.length) {
            rowymin = Double.MAX_VALUE;
            prevSmallIon = false;
            thisSmallIon = false;
            for (i = 0; i < col; i++) {
                if (c < mo.length) {
                    MoleculeGraph m = (MoleculeGraph) mo[c];
                    thisSmallIon = isSmallIon(m);
                    // The left edge of each molecule after the first in a row goes one gap to the
                    // right of the previous right edge. The gap is dist * 1.54 (3.08 for dist 2),
                    // or 0.77 between two consecutive single-atom ions.
                    if (i > 0) {
                        if (prevSmallIon && thisSmallIon) {
                            xmove = xmove - xmin[c] + SMALLIONGAP;
                        } else {
                            xmove = xmove - xmin[c] + dist * CCLENGTH;
                        }
                    }
                    T.setIdentity();
                    T.setTranslation(xmove, ymove, 0);
                    m.transform(T);
                    rowymin = rowymin > ymin[c] ? ymin[c] : rowymin;
                    xmove += xmax[c];
                    c++;
                    prevSmallIon = thisSmallIon;
                }
            }
            xmove = 0;
            // Moves the cursor one gap below this row's lowest point. The following loop then
            // subtracts the tallest top of the next row, so that row's top lands exactly one gap
            // below.
            ymove = ymove + rowymin - dist * CCLENGTH;
            r = c;
            rowymax = -Double.MAX_VALUE;
            for (i = 0; i < col; i++) {
                if (r < mo.length) {
                    rowymax = rowymax < ymax[r] ? ymax[r] : rowymax;
                    r++;
                }
            }
            ymove -= rowymax;
        }
    }

    /**
     * True only for a one-atom graph whose atom carries a non-zero charge.
     */
    static boolean isSmallIon(MoleculeGraph m) {
        if (m.getAtomCount() != 1) return false;
        MolAtom a = m.getAtom(0);
        if (a.getCharge() == 0) return false;
        return true;
    }

    /**
     * Returns {xmin, xmax, ymin, ymax} of the visible coordinates, or all zeros for an empty
     * graph.
     */
    private static double[] XYminmax(MoleculeGraph m) {
        int ac = m.getAtomCount();
        if (ac == 0) return new double[]{0, 0, 0, 0};
        double[] v = new double[4];

        double xmin = Double.MAX_VALUE, xmax = -1 * Double.MAX_VALUE, ymin = Double.MAX_VALUE, ymax = -1 * Double.MAX_VALUE;
        double[] visCoords;
        //approximate width of one character of the atom label
        double len = 0.22;
        for (int i = 0; i < ac; i++) {
            visCoords = m.getVisibleCoords(m.getAtom(i));
            MolAtom a = m.getAtom(i);
            String symbol = a.getAtomSymbol(1, -1, null, null);
            // Only the left bound is widened, by 0.22 per label character, e.g. 0.44 for a
            // two-character symbol.
            double diff = symbol.length() * len;
            if (visCoords[0] - diff < xmin) xmin = visCoords[0] - diff;
            if (visCoords[0] > xmax) xmax = visCoords[0];
            if (visCoords[1] < ymin) ymin = visCoords[1];
            if (visCoords[1] > ymax) ymax = visCoords[1];
        }
        v[0] = xmin;
        v[1] = xmax;
        v[2] = ymin;
        v[3] = ymax;
        return v;
    }

    /**
     * Union of the per-molecule boxes. Empty molecules contribute the origin, and an empty array
     * leaves the ±Double.MAX_VALUE start values.
     */
    private static double[] XYminmax(MoleculeGraph[] mols) {
        double[] v = new double[4], xyminmax;
        double xmin = Double.MAX_VALUE, xmax = -1 * Double.MAX_VALUE, ymin = Double.MAX_VALUE, ymax = -1 * Double.MAX_VALUE;
        int i, ml = mols.length;
        for (i = 0; i < ml; i++) {
            xyminmax = XYminmax(mols[i]);
            xmin = xmin > xyminmax[0] ? xyminmax[0] : xmin;
            xmax = xmax < xyminmax[1] ? xyminmax[1] : xmax;
            ymin = ymin > xyminmax[2] ? xyminmax[2] : ymin;
            ymax = ymax < xyminmax[3] ? xyminmax[3] : ymax;
        }
        v[0] = xmin;
        v[1] = xmax;
        v[2] = ymin;
        v[3] = ymax;
        return v;
    }

    //despite of its name the bond's flag is set to 0 (not to STEREO1)
    public static boolean setCTWigglyBond(MoleculeGraph m) {
        boolean success = true;
        int bc = m.getBondCount();
        int[][] ctab = m.getCtab();
        for (int i = 0; i < bc; i++) {
            MolBond b = m.getBond(i);
            final int stereo = b.getFlags() & CTUMASK;
            if (stereo == CISTRANS) { //set CT bond stereo only for specified bonds
                if (setCTWigglyBond(m, m.indexOf(b.getNode1()), m.indexOf(b.getNode2()), ctab)) {
                    b.setFlags(0, CTUMASK);
                } else {
                    success = false;
                }
            }
        }
        return success;
    }

    //despite of its name the bond's flag is set to 0 (not to STEREO1)
    public static boolean setCTWigglyBond(MoleculeGraph m, int bond) {
        // A non-double bond returns false; a double bond without CISTRANS returns true unchanged.
        final MolBond b = m.getBond(bond);
        if (b.getType() != 2) return false;
        boolean result = true;
        final int stereo = b.getFlags() & CTUMASK;
        if (stereo == CISTRANS) { //set CT bond stereo only for specified bonds
            if (setCTWigglyBond(m, m.indexOf(b.getNode1()), m.indexOf(b.getNode2()), m.getCtab())) {
                b.setFlags(0, CTUMASK);
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Turns the cis/trans mark of the double bond i1-i2 into a wiggly single bond on one of its
     * atoms, returning false if no single bond qualifies. ct rows are indexed alongside
     * a1.getBond(i), so their order must match each atom's bond order.
     */
    static boolean setCTWigglyBond(MoleculeGraph m, int i1, int i2, int[][] ct) {
        final MolAtom a1 = m.getAtom(i1);
        final MolAtom a2 = m.getAtom(i2);
        final int[] sssrSize = m.getSmallestRingSizeForIdx();

        if (hasWiggly(a1) || hasWiggly(a2)) return true; //already has wiggly
        // Both atoms are in rings under eight members that share no SSSR ring, since isSameSSSR
        // returns true when the ring sets do not intersect. This counts as done without setting
        // any flag.
        if (sssrSize[i1] > 0 && sssrSize[i2] > 0 && sssrSize[i1] < 8 && sssrSize[i2] < 8 && !isSameSSSR(i1, i2, m)) {
            return true;
        }
        MolBond b = null;
        // When exactly one end has two ctab entries, a single bond from that end is tried first.
        // The bond must lead to a neighbour with local parity 0 or PARITY_EITHER that is not
        // already wiggly. The double bond itself fails the type check.
        if (ct[i1].length == 2 && ct[i2].length != 2) {
            //set flags only for the bond where the cis/trans specifies also the parity
            for (int i = 0, ll = ct[i1].length, p; i < ll; i++) {
                final MolBond b1 = a1.getBond(i);
                p = m.getLocalParity(ct[i1][i]);
                if (b1.getType() == 1 && (p == 0 || p == PARITY_EITHER) && (b1.getFlags() & STEREO1_MASK) != PARITY_EITHER) {
                    b = b1;
                    break;
                }
            }
        } else if (ct[i2].length == 2 && ct[i1].length != 2) {
            for (int i = 0, ll = ct[i2].length, p; i < ll; i++) {
                final MolBond b1 = a2.getBond(i);
                p = m.getLocalParity(ct[i2][i]);
                if (b1.getType() == 1 && (p == 0 || p == PARITY_EITHER) && (b1.getFlags() & STEREO1_MASK) != PARITY_EITHER) {
                    b = b1;
                    break;
                }
            }
        }
        if (b != null) {
            b.setFlags(PARITY_EITHER, PARITY_EITHER);
            // The swap makes the chosen bond start at the double-bond atom, because hasWiggly and
            // setCTCrossedBond only look at bonds starting at the atom.
            if (b.getNode1() != a1 && b.getNode1() != a2) b.swap();
            return true;
        }

        //step 0: check for a single bonded atom in ct-tab: that means an orphan sp2 carbon
        for (int i = 0, ll = ct[i1].length; i < ll; i++) {
            final MolBond b1 = a1.getBond(i);
            if (b1.getType() == 1 && ct[ct[i1][i]].length == 1) {
                b = b1;
                break;
            }
        }
        if (b != null) {
            b.setFlags(PARITY_EITHER, PARITY_EITHER);
            if (b.getNode1() != a1) b.swap();
            return true;
        }
        for (int i = 0, ll = ct[i2].length; i < ll; i++) {
            final MolBond b2 = a2.getBond(i);
            if (b2.getType() == 1 && ct[ct[i2][i]].length == 1) {
                b = b2;
                break;
            }
        }
        if (b != null) {
            b.setFlags(PARITY_EITHER, PARITY_EITHER);
            if (b.getNode1() != a2) b.swap();
            return true;
        }

        //step 1: check a1 for single parity and set flags
        for (int i = 0, ll = ct[i1].length, p; i < ll; i++) {
            final MolBond b1 = a1.getBond(i);
            p = m.getLocalParity(ct[i1][i]);
            if (b1.getType() != 1)
                continue;
            if ((p == 0 || p == PARITY_EITHER) && (b1.getFlags() & STEREO1_MASK) != PARITY_EITHER) {
                b = b1;
                break;
            }
        }
        if (b != null) {
            b.setFlags(PARITY_EITHER, PARITY_EITHER);
            if (b.getNode1() != a1) b.swap();
            return true;
        }
        //step 2: check a2 for single parity and set flags
        for (int i = 0, ll = ct[i2].length, p; i < ll; i++) {
            final MolBond b2 = a2.getBond(i);
            p = m.getLocalParity(ct[i2][i]);
            if (b2.getType() != 1)
                continue;
            if ((p == 0 || p == PARITY_EITHER) && (b2.getFlags() & STEREO1_MASK) != PARITY_EITHER) {
                //ok we use this bond
                b = b2;
                break;
            }
        }
        if (b != null) {
            b.setFlags(PARITY_EITHER, PARITY_EITHER);
            if (b.getNode1() != a2) b.swap();
            return true;
        }
        return false;
    }

    /**
     * Collects the SSSR ring indices of each atom into bit sets and returns true when the two sets
     * have no common ring. Example: rings {0, 2} and {1} give true; {0, 2} and {2} give false.
     */
    static boolean isSameSSSR(int i1, int i2, MoleculeGraph m) {
        final int[][] atomInRing = m.getSSSRIdxesForAtoms();

        final int l = m.getSSSR().length;
        final BitSet s1 = new BitSet(l);
        final int[] rs1 = atomInRing[i1];
        for (int i = rs1.length - 1; i >= 0; i--) {
            s1.set(rs1[i]);
        }
        final BitSet s2 = new BitSet(l);
        final int[] rs2 = atomInRing[i2];
        for (int i = rs2.length - 1; i >= 0; i--) {
            s2.set(rs2[i]);
        }
        s1.and(s2);
        return s1.cardinality() == 0 ? true : false;
    }

    /**
     * Only bonds whose first node is a count, so a wiggly bond drawn from the other end does not
     * make a wiggly.
     */
    public static boolean hasWiggly(MolAtom a) {
        final int bondCount = a.getBondCount();
        for (int i = 0; i < bondCount; i++) {
            final MolBond b = a.getBond(i);
            final CNode a1 = b.getNode1();
            if (a1 == a && (b.getFlags() & STEREO1_MASK) == PARITY_EITHER) {
                return true;
            }
        }
        return false;
    }

    /**
     * The reverse of setCTWigglyBond: for each double bond, clears wiggly marks on bonds starting
     * at either end atom. If any was cleared, the double bond's CT bits are set to CISTRANS.
     */
    public static void setCTCrossedBond(MoleculeGraph m) {
        final int bc = m.getBondCount();
        for (int i = 0; i < bc; i++) {
            final MolBond b = m.getBond(i);
            if (b.getType() == 2) {
                boolean removed = false;
                MolAtom a1 = (MolAtom) b.getNode1();
                int bondCount = a1.getBondCount();
                for (int j = 0; j < bondCount; j++) {
                    MolBond lb = a1.getBond(j);
                    if (lb.getNode1() == a1) {
                        if ((lb.getFlags() & STEREO1_MASK) == PARITY_EITHER) {
                            lb.setFlags(0, STEREO1_MASK);
                            removed = true;
                        }
                    }
                }
                MolAtom a2 = (MolAtom) b.getNode2();
                bondCount = a2.getBondCount();
                for (int j = 0; j < bondCount; j++) {
                    MolBond lb = a2.getBond(j);
                    if (lb.getNode1() == a2) {
                        if ((lb.getFlags() & STEREO1_MASK) == PARITY_EITHER) {
                            lb.setFlags(0, STEREO1_MASK);
                            removed = true;
                        }
                    }
                }
                if (removed) {
                    b.setFlags(CISTRANS, CTUMASK);
                }
            }
        }
    }

    /**
     * calcHybridization must run before getHybridizationState is read. For atoms in hybridization
     * states 1 to 3, any stereo-marked bond starting at the atom flags it, unless the mark is the
     * full STEREO1 (wiggly) value and the atom has a double bond.
     */
    public static boolean[] isNonPreferredStereoAtom(MoleculeGraph m) {
        int ac = m.getAtomCount();
        boolean s[] = new boolean[ac];
        m.calcHybridization();

        int hs;
        for (int x = 0; x < ac; x++) {
            hs = m.getHybridizationState(x);
            if (hs == 3 || hs == 2 || hs == 1) {
                MolAtom a = m.getAtom(x);
                for (int flag, i1 = a.getBondCount() - 1; i1 >= 0; i1--) {
                    MolBond b = a.getBond(i1);
                    flag = b.getFlags() & STEREO1_MASK;
                    if (flag != 0 && b.getNode1() == a)
                        if (flag != STEREO1_MASK || !hasDoubleNeighbour(a)) s[x] = true;
                }
            }
        }
        return s;
    }

    private static boolean hasDoubleNeighbour(MolAtom a) {
        for (int i = a.getBondCount() - 1; i >= 0; i--)
            if (a.getBond(i).getType() == 2) return true;
        return false;
    }

    //removes CT flag from double bonds in rings with fewer than eight members
    public static boolean removeCTflagFromSmallRings(MoleculeGraph m) {
        // Each ring in cssr is a cyclic list of atom indices. Windows of four consecutive atoms
        // with wraparound visit every ring bond once as the middle pair i2-i3; for a ring of six,
        // j = 5 checks the bond r[0]-r[1]. btab must map each adjacent ring pair to a bond index.
        final int[][] cssr = m.getCSSR();
        final int[][] btab = m.getBtab();
        int i, j, l;
        boolean ret = true;
        for (i = 0; i < cssr.length; i++) {
            final int[] r = cssr[i];
            l = r.length;
            if (l < 8) {
                for (j = 0; j < l; j++) {
                    final int i1 = r[j];
                    final int i2 = r[(j + 1) % l];
                    final int i3 = r[(j + 2) % l];
                    final int i4 = r[(j + 3) % l];
                    final MolBond b = m.getBond(btab[i2][i3]);
                    if (b.getType() == 2) {
                        int s = b.getFlags() & CTUMASK;
                        if (s == CISTRANS) {
                            // A CISTRANS mark is dropped outright. For the two other CT values,
                            // transformCT re-expresses the value relative to the ring neighbours
                            // a1 and a4.
                            b.setFlags(0, CISTRANS);
                        } else if (s == 128 || s == 64) {
                            final MolAtom a1 = m.getAtom(i1);
                            final MolAtom a4 = m.getAtom(i4);
                            int st = b.transformCT(a1, a4, s);
                            if (st == 64) {
                                // XOR with CISTRANS swaps the two CT values, 128 becoming 64 and
                                // 64 becoming 128. The method then reports false, but the scan
                                // still finishes the remaining bonds.
                                b.setFlags(s ^ CISTRANS, CTUMASK);
                                ret = false; // no CT bond in non-Wiggly case 
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }

}

package beldetia.marvin.modules;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CGraph;
import beldetia.struc.CNode;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.StereoConstants;
import beldetia.util.IntVector;

public class Clean2D extends MarvinModule implements StereoConstants {

    int[][] cssr;
    int[][] ctab;
    int[][] btab;
    int[] fragID;
    int[][] atomInRing;
    int[] atomFlags;

    /**
     *	Optimizes the 2D coordinates of the molecule with the specified optimizer object.
     */
    private static boolean optimizeMolecule(MoleculeGraph m, int[] atomFlags, PartialOptimization opt, int optFlags, int fixFlag, int Debug) {
        correctCoordsForOptimization(m, atomFlags, 0.2635111111111111);
        // Bits of optFlags: 1 selects only z == 2.0 atoms, 2 adds hydrogens, 4 adds ring
        // constraints, 8 and 16 choose absolute or relative fixing.
        boolean fixedOnly = (optFlags & 1) != 0;
        boolean addH = (optFlags & 2) != 0;
        boolean useRings = (optFlags & 4) != 0;
        boolean absoluteFix = (optFlags & 8) != 0;
        boolean relativeFix = (optFlags & 16) != 0;
        int ac_before = m.getAtomCount();
        if (addH)
            addExplicitHydrogens(m, fixedOnly);
        int ac = m.getAtomCount();
        boolean[] fixed = new boolean[ac];
        // atomConv: old selected atom index -> new selected atom index
        int[] atomConv = new int[ac];
        double[] coords = new double[ac * 2];
        int n = 0;	// n is the index of the new selected atoms
        for (int i = 0; i < ac; i++) {
            MolAtom a = m.getAtom(i);
            // In fixedOnly mode an atom is selected only when its z coordinate is exactly 2.0.
            // Each selected atom takes two slots, x then y, so the third selected atom lands in
            // coords[4] and coords[5] with atomConv = 2.
            if (!fixedOnly || a.getZ() == 2.0) {
                coords[n++] = a.getX();
                coords[n++] = a.getY();
                // Unselected atoms keep atomConv 0. The bond loop reads atomConv only when both
                // ends are selected, so that 0 is never used.
                atomConv[i] = n / 2 - 1;
                if (atomFlags != null &&
                        ((atomFlags[i] & 0x200) != 0 ||
                         (absoluteFix && (atomFlags[i] & fixFlag) != 0))) {
                    // An atom is pinned when it carries 0x200, or when absolute fixing is on and
                    // it has any fixFlag bit.
                    fixed[n / 2 - 1] = true;
                }
            }
        }
        // if fixedOnly truncate unused entries
        if (fixedOnly) {
            double[] tmp = new double[n];
            System.arraycopy(coords, 0, tmp, 0, n);
            coords = tmp;
            boolean[] t = new boolean[n / 2];
            System.arraycopy(fixed, 0, t, 0, n / 2);
            fixed = t;
        }
        n = 0;	// n is the index of the new selected bonds
        int bc = m.getBondCount();
        int[] eP1 = new int[bc];
        int[] eP2 = new int[bc];
        for (int i = 0; i < bc; i++) {
            MolBond b = m.getBond(i);
            MolAtom n1 = b.getAtom1();
            MolAtom n2 = b.getAtom2();
            if (!fixedOnly ||
                    (n1.getZ() == 2.0 &&
                     n2.getZ() == 2.0)) {
                int n1_idx = m.indexOf(n1);
                int n2_idx = m.indexOf(n2);
                eP1[n] = atomConv[n1_idx];
                eP2[n] = atomConv[n2_idx];
                n++;
            }
        }
        // if fixedOnly truncate unused entries
        if (fixedOnly) {
            int[] tmp = new int[n];
            System.arraycopy(eP1, 0, tmp, 0, n);
            eP1 = tmp;
            tmp = new int[n];
            System.arraycopy(eP2, 0, tmp, 0, n);
            eP2 = tmp;
        }
        int[][] rings = null;
        if (useRings) {
            int[][] t = m.getCSSR();
            n = 0;
            for (int i = 0; i < t.length; i++)
                if (t[i].length < 10) n++;
            rings = new int[n][];
            n = 0;
            for (int i = 0; i < t.length; i++)
                if (t[i].length < 10) rings[n++] = t[i];
            int l = rings.length;
            double[] idealR = new double[l];
            for (int i = 0; i < l; i++) {
                int rl = rings[i].length;
                // circumradius of a regular polygon with rl sides
                idealR[i] = 0.77 / Math.sin(Math.PI / rl);
            }
            opt.idealR = idealR;
            opt.centersX = new double[l];
            opt.centersY = new double[l];
        }

        if (!fixedOnly && relativeFix) {
            IntVector atomIdxes = new IntVector();
            int l = generateFixMesh(m, atomFlags, fixFlag, atomIdxes);
            int[] feP1 = new int[l];
            int[] feP2 = new int[l];
            double[] distances = new double[l];
            n = 0;			// n is the index of the new fixed bonds
            for (int i = 0; i < atomIdxes.size(); i++) {
                int id1 = atomIdxes.get(i);
                if (id1 < 0) continue;	// separator
                i++;
                int id2 = atomIdxes.get(i);
                feP1[n] = id1;
                feP2[n] = id2;
                MolAtom a1 = m.getAtom(id1);
                MolAtom a2 = m.getAtom(id2);
                double dx = a1.getX() - a2.getX();
                double dy = a1.getY() - a2.getY();
                distances[n] = Math.sqrt(dx * dx + dy * dy);
                n++;
            }
        }
        int iter[] = new int[1];
        iter[0] = 0;
        double d[] = new double[coords.length];
        opt.eP1 = eP1;
        opt.eP2 = eP2;
        opt.fixed = fixed;
        opt.btab = m.getBtab();
        opt.rings = rings;
        try {
            opt.frprmin(coords, null, 1.0E-5, iter, d, System.currentTimeMillis());
        } catch (Exception e) {
            if (Debug > 0)
                System.err.println("Optimization failed");
            return false;
        }
        // collect results
        if (addH)
            // remove the added hydrogens
            for (int i = ac - 1; i >= 0; i--)
                if (i >= ac_before) {
                    m.removeNode(i, -33);
                }
        n = 0;	// n is the index of the new fixed atoms
        // This reads coords back in the order they were filled. Since the hydrogens came after the
        // original atoms, their trailing slots are skipped.
        for (int i = 0; i < ac_before; i++) {
            MolAtom a = m.getAtom(i);
            if (!fixedOnly || a.getZ() == 2.0) {
                double x = coords[n++];
                double y = coords[n++];
                // When a NaN appears, the atoms before it have already been given their new
                // coordinates.
                if (Double.isNaN(x) || Double.isNaN(y)) {
                    if (Debug > 0)
                        System.err.println("Optimization failed");
                    return false;
                }
                // Setting z to 2.0 keeps these atoms selectable by a later fixedOnly run.
                a.setXYZ(x, y, 2.0);
            }
        }
        return true;
    }

    static void addExplicitHydrogens(MoleculeGraph m, boolean setToFixed) {
        int ac = m.getAtomCount();
        // ac is read before the loop, so hydrogens added here are never processed themselves.
        for (int i = 0; i < ac; i++) {
            MolAtom a = m.getAtom(i);
            int ec = a.getBondCount();
            // Every atom with fewer than 3 bonds gets exactly one hydrogen at distance 1.54. With
            // setToFixed the hydrogen gets z = 2.0, so fixedOnly selection includes it.
            if (ec < 3) {
                double[] angles = AtomBranchCoords.branchAngles2d(a, 1);
                double phi0 = angles[0];
                double dphi = angles[1];
                double phi = phi0 + dphi;
                double x = a.getX() + 1.54 * Math.cos(phi);
                double y = a.getY() + 1.54 * Math.sin(phi);
                double z = setToFixed ? 2.0 : 0.0;
                MolAtom H = new MolAtom(1, x, y, z);
                MolBond b = new MolBond(a, H);
                m.add(H);
                m.add(b);
            }
        }

    }

    /**
     *	Collects the index pairs of connected fixed atoms into mesh,
     *	each fragment closed by a -1 separator.
     *	@return the number of fixed atoms
     */
    static int generateFixMesh(MoleculeGraph m, int[] f, int fix, IntVector mesh) {
        // create a molecule with fixed atoms only
        CGraph mf = (CGraph) m.clone();
        // Nodes are removed from the highest index down so the lower indexes stay valid. The
        // surviving nodes keep their relative order, which the conv mapping below relies on.
        for (int i = f.length - 1; i >= 0; i--)
            if ((f[i] & fix) == 0)
                mf.removeNode(i);
        // for each atom of this molecule an index to the original ones
        int[] conv = new int[mf.getNodeCount()];
        int n = 0;
        for (int i = 0; i < f.length; i++)
            if ((f[i] & fix) != 0)
                conv[n++] = i;
        CGraph[] frags = mf.findFrags(SelectionMolecule.class);
        for (int i = 0; i < frags.length; i++) {
            CGraph frag = frags[i];
            for (int j = 0; j < frag.getNodeCount(); j++) {
                CNode node = frag.getNode(j);
                int l = node.getEdgeCount();
                // A node with one edge in the fixed subgraph is never the first atom of a pair,
                // but it still appears as the ligand of its neighbour.
                if (l > 1) {
                    int idx1 = conv[mf.indexOf(node)];
                    for (int k = 0; k < l; k++) {
                        CNode ligand = node.getLigand(k);
                        int idx2 = conv[mf.indexOf(ligand)];
                        addIfNotIn(idx1, idx2, mesh);
                    }
                }
            }
            // add separator connections
            if (mesh.size() > 0) mesh.add(-1);
        }
        // This is the count of fixed atoms, not of index pairs.
        return n;
    }

    /**
     * Pairs are unordered, so (2,5) matches an existing (5,2). Entries of -1 are skipped as single
     * slots, while every other entry is read as a pair.
     */
    static void addIfNotIn(int idx1, int idx2, IntVector v) {
        for (int i = 0; i < v.size(); i++) {
            int id1 = v.get(i);
            if (id1 < 0) continue;	// this is the separator
            i++;
            int id2 = v.get(i);
            if ((id1 == idx1 && id2 == idx2) ||
                    (id1 == idx2 && id2 == idx1))
                return;
        }
        v.add(idx1);
        v.add(idx2);
    }

    /**
     *	001: long chains to trans positions
     *	002: ring systems are rotated
     */
    static void orientMolecule(MoleculeGraph m, int[][] ctab, int[][] btab, int[] atomFlags, int[] fragID, int[][] cssr, int[][] atomInRing) {
        // A chain must be longer than the ring count to win. With 2 rings it needs at least 3
        // atoms.
        int minChainLength = cssr.length + 1;
        if (rotateToLongestTransChain(ctab, btab, m, atomFlags, fragID, minChainLength))
            return;
        CTransform3D R = new CTransform3D();
        if (cssr != null && cssr.length > 0) {
            int[] ringsystem = null;
            // Picks the atom shared by the most rings. The downward scan with strict > keeps the
            // lowest atom index on ties.
            for (int i = atomInRing.length - 1; i >= 0; i--) {
                int ainr = atomInRing[i].length;
                if (ainr > 1 &&
                        (ringsystem == null || ainr > ringsystem.length)) {
                    ringsystem = atomInRing[i];
                }
            }
            if (ringsystem == null) {
                // no atom shared by rings: orient by the first ring
                DPoint3 c = new DPoint3();
                MolAtom ref = null;
                int[] r = cssr[0];
                for (int i = r.length - 1; i >= 0; i--) {
                    MolAtom a = (MolAtom) m.getAtom(r[i]);
                    c.x += a.getX();
                    c.y += a.getY();
                    // the ref contains the most substituted atom
                    if (ref == null ||
                            ref.getBondCount() < a.getBondCount())
                        ref = a;
                }
                c.x /= r.length;
                c.y /= r.length;
                // Rotates about the ring center by π/2 minus the current angle of ref around that
                // center.
                double phi = Math.PI / 2 - c.angle2D(ref.getX(), ref.getY());
                R.setRotation(0.0, 0.0, 1.0, phi);
                R.setRotationCenter(c);
                m.transform(R);
            } else {
                // rotate the line between the two most distant ring centers of the ring system to horizontal
                IntVector rSystem = new IntVector();
                for (int i = ringsystem.length - 1; i >= 0; i--)
                    rSystem.addElement(ringsystem[i]);
                // rSystem grows while it is scanned, so every ring reachable through shared atoms
                // is collected.
                for (int i = 0; i < rSystem.size(); i++) {
                    int r_idx = rSystem.get(i);
                    int[] r = cssr[r_idx];
                    for (int j = r.length - 1; j >= 0; j--) {
                        int[] r_idxes = atomInRing[r[j]];
                        for (int k = r_idxes.length - 1; k >= 0; k--) {
                            if (!rSystem.contains(r_idxes[k]))
                                rSystem.addElement(r_idxes[k]);
                        }
                    }
                }
                int l = rSystem.size();
                double[][] rc = new double[l][2];
                for (int i = 0; i < l; i++) {
                    int[] r = cssr[rSystem.get(i)];
                    for (int j = r.length - 1; j >= 0; j--) {
                        MolAtom a = (MolAtom) m.getAtom(r[j]);
                        rc[i][0] += a.getX();
                        rc[i][1] += a.getY();
                    }
                    rc[i][0] /= r.length;
                    rc[i][1] /= r.length;
                }
                // The ring system holds at least two rings. With exactly two centers they are
                // already rc[0] and rc[1].
                if (rc.length > 2)
                    shortAccordingToDistance(rc);
                DPoint3 c = new DPoint3(rc[0][0], rc[0][1], 0.0);
                double phi = c.angle2D(rc[1][0], rc[1][1]);
                R.setRotation(0.0, 0.0, 1.0, -phi);
                R.setRotationCenter(c);
                m.transform(R);
            }
        } else {
            rotateToLongestTransChain(ctab, btab, m, atomFlags, fragID, 0);
        }
    }

    /**
     * A null c leaves the molecule unmoved. Otherwise the molecule's center is shifted onto c, and
     * z is left unchanged.
     */
    static void translateToCenter(DPoint3 c, MoleculeGraph m) {
        CTransform3D R = new CTransform3D();
        if (c != null) {
            DPoint3 center2 = m.calcCenter();
            R.setIdentity();
            R.setTranslation(c.x - center2.x, c.y - center2.y, 0.0);
            m.transform(R);
        }
    }

    static boolean rotateToLongestTransChain(
            int[][] ctab,
            int[][] btab,
            MoleculeGraph m,
            int[] atomFlags,
            int[] fragID, int minChainLength) {

        int l = atomFlags.length;
        int sizes[] = new int[l];
        for (int i = 0; i < l; i++) {
            int id = fragID[i];
            // sizes is indexed by fragment id. Id 0 is never counted, and only atoms with flag 2
            // add to a chain's size.
            if ((atomFlags[i] & 2) != 0 && id > 0)
                sizes[id]++;
        }
        int longest = 0;
        int id = -1;
        // Strict > keeps the lowest id when chains tie in length.
        for (int i = 1; i < l; i++) {
            if (sizes[i] > longest) {
                longest = sizes[i];
                id = i;
            }
        }

        // With minChainLength 0 this check never returns.
        if (longest <
                minChainLength)
            return false;

        boolean smallfragBond = false;
        if (longest == 0) {
            // try to use the bond connections instead
            for (int i = 0; i < l; i++) {
                int fid = fragID[i];
                if ((atomFlags[i] & 0x20) != 0 && fid > 0) {
                    id = fid;
                    smallfragBond = true;
                }
            }
        }

        MolAtom a1 = null;
        MolAtom a2 = null;

        if (id > 0) {
            int cidx1 = -1;
            for (int i = 0; i < l; i++) {
                int fid = fragID[i];
                if (fid == id) {
                    cidx1 = i;
                    break;
                }
            }
            if (cidx1 < 0)
                return false;
            int cidx2 = getLigandWithID(id, ctab[cidx1], fragID);
            if (cidx2 < 0)
                return false;
            int idx1 = getChainEnd(id, cidx1, cidx2, ctab, fragID);
            // try to orient end atom as far from possible - if not smallfrag bond
            if (longest % 2 == 0 && !smallfragBond) {
                idx1 = getLigandWithID(id, ctab[idx1], fragID);
            }
            a1 = (MolAtom) m.getAtom(idx1);
            a2 = (MolAtom) m.getAtom(getChainEnd(id, cidx2, cidx1, ctab, fragID));
        } else {
            // no chain atom: try to proceed only if the molecule consists 3 atoms
            if (l != 3)
                return false;
            for (int i = 0; i < l; i++) {
                MolAtom a = (MolAtom) m.getAtom(i);
                if (a.getEdgeCount() == 1) {
                    if (a1 == null) a1 = a;
                    else if (a2 == null) a2 = a;
                }
            }
        }

        DPoint3 p1 = a1.getLocation();
        double fi = p1.angle2D(a2.getX(), a2.getY());
        // A small-fragment bond is tilted by 30° from horizontal.
        fi = smallfragBond ? fi - Math.PI / 6 : fi;
        CTransform3D T = new CTransform3D();
        T.setIdentity();
        T.setRotation(0.0, 0.0, 1.0, -fi);
        T.setRotationCenter(p1);
        m.transform(T);
        return true;
    }

    /**
     * Walks along atoms of the same fragment id, never stepping back to from. It returns the last
     * atom reached, and each step adds one level of recursion.
     */
    static int getChainEnd(
            int id, int idx, int from,
            int[][] ctab, int[] fragID) {
        int[] an = ctab[idx];
        for (int i = an.length - 1; i >= 0; i--) {
            int n = an[i];
            if (fragID[n] == id && from != n) {
                return getChainEnd(id, n, idx, ctab, fragID);
            }
        }
        return idx;
    }

    /**
     * Returns the last matching neighbour in an, or -1 if there is none.
     */
    static int getLigandWithID(int id, int[] an, int[] fragID) {
        for (int i = an.length - 1; i >= 0; i--)
            if (fragID[an[i]] == id) return an[i];
        return -1;
    }

    /**
     *	Finds the two points that are the farthest of all.
     *	Given the coords array a reordering is taken in place
     *	so the coords[0] and coords[1] are the two most distant
     *	points of the original coords array, coords.
     */
    static void shortAccordingToDistance(double[][] c) {
        int l = c.length;
        double maxd = 0.0;
        int max_i = -1;
        int max_j = -1;

        double d = 0.0;
        for (int i = 0; i < l - 1; i++) {
            double[] c1 = c[i];
            for (int j = i + 1; j < l; j++) {
                double[] c2 = c[j];
                d = dist2(c1, c2);
                if (maxd < d) {
                    maxd = d;
                    max_i = i;
                    max_j = j;
                }
            }
        }
        // max_j is always greater than max_i, so max_j ≥ 1. If max_i is 1, the first swap moves
        // that point to c[0] before c[1] is replaced.
        double[] tmp = c[0];
        c[0] = c[max_i];
        c[max_i] = tmp;

        tmp = c[1];
        c[1] = c[max_j];
        c[max_j] = tmp;
    }

    /**
     * Atoms whose z is 5.0 keep their entries. Every other atom takes the next value from of and
     * oIds in order.
     */
    static void transformAtomFlagsAndIDs(int[] f, int[] of, int[] iDs, int[] oIds, MoleculeGraph m) {
        int n = 0;
        int ac = f.length;
        for (int i = 0; i < ac; i++) {
            if (m.getAtom(i).getZ() != 5.0) {
                f[i] = of[n];
                iDs[i] = oIds[n++];
            }
        }
    }

    /**
     * Even-odd ray test on a flat x,y polygon array. The half-open comparison counts a vertex on
     * the ray only once and skips horizontal edges, so the division never sees a zero denominator.
     */
    static boolean inpoly(double[] r, double[] c) {
        boolean inp = false;
        double ax = c[0];
        double ay = c[1];
        int rl = r.length / 2;
        for (int i = 0, j = rl - 1; i < rl; j = i++) {
            int n = i * 2;
            int k = j * 2;
            if ((r[n + 1] <= ay && ay < r[k + 1]) ||
                    (r[k + 1] <= ay && ay < r[n + 1])) {
                if (ax < (r[k] - r[n]) * (ay - r[n + 1]) / (r[k + 1] - r[n + 1]) + r[n])
                    inp = !inp;
            }
        }
        return inp;
    }

    static double calcDist(MolBond b1, MolBond b2) {
        // check for one atom on the other edge
        double x11 = b1.getAtom1().getX();
        double x12 = b1.getAtom2().getX();
        double y11 = b1.getAtom1().getY();
        double y12 = b1.getAtom2().getY();
        double l = (x12 - x11) * (x12 - x11) + (y12 - y11) * (y12 - y11);
        double x2 = b2.getAtom1().getX();
        double y2 = b2.getAtom1().getY();

        // d1 is the projection parameter of the point on the bond. Only a foot falling between 0
        // and 1 gives a perpendicular distance, and anything else yields the 999 sentinel.
        double d1 = ((x2 - x11) * (x12 - x11)
                         + (y2 - y11) * (y12 - y11)) / l;
        d1 = (d1 >= 0 && d1 <= 1) ?
                Math.abs(((y11 - y2) * (x12 - x11) - (x11 - x2) * (y12 - y11)) / Math.sqrt(l)) : 999;

        x2 = b2.getAtom2().getX();
        y2 = b2.getAtom2().getY();
        double d2 = ((x2 - x11) * (x12 - x11)
                         + (y2 - y11) * (y12 - y11)) / l;
        d2 = (d2 >= 0 && d2 <= 1) ?
                Math.abs(((y11 - y2) * (x12 - x11) - (x11 - x2) * (y12 - y11)) / Math.sqrt(l)) : 999;

        // pick the smaller
        double db1 = Math.min(d1, d2);

        // check for 2nd atom on the other edge
        x11 = b2.getAtom1().getX();
        x12 = b2.getAtom2().getX();
        y11 = b2.getAtom1().getY();
        y12 = b2.getAtom2().getY();
        l = (x12 - x11) * (x12 - x11) + (y12 - y11) * (y12 - y11);
        x2 = b1.getAtom1().getX();
        y2 = b1.getAtom1().getY();

        d1 = ((x2 - x11) * (x12 - x11)
                  + (y2 - y11) * (y12 - y11)) / l;
        d1 = (d1 >= 0 && d1 <= 1) ?
                Math.abs(((y11 - y2) * (x12 - x11) - (x11 - x2) * (y12 - y11)) / Math.sqrt(l)) : 999;

        x2 = b1.getAtom2().getX();
        y2 = b1.getAtom2().getY();
        d2 = ((x2 - x11) * (x12 - x11)
                  + (y2 - y11) * (y12 - y11)) / l;
        d2 = (d2 >= 0 && d2 <= 1) ?
                Math.abs(((y11 - y2) * (x12 - x11) - (x11 - x2) * (y12 - y11)) / Math.sqrt(l)) : 999;
        d2 = (d2 >= 0 && d2 <= 1) ?
                d2 : 999;

        double db2 = Math.min(d1, d2);

        double r;
        // A value under 998 means at least one perpendicular foot lay inside its bond.
        if ((r = Math.min(db1, db2)) < 998) return r;

        // Estimate the minimum distance by using the endpoints of the other bond
        // check for 1st atoms
        x11 = b1.getAtom1().getX();
        x12 = b1.getAtom2().getX();
        y11 = b1.getAtom1().getY();
        y12 = b1.getAtom2().getY();
        x2 = b2.getAtom1().getX();
        y2 = b2.getAtom1().getY();
        l = Math.sqrt((x12 - x11) * (x12 - x11)
                          + (y12 - y11) * (y12 - y11));
        double r2 = ((x2 - x11) * (x12 - x11)
                         + (y2 - y11) * (y12 - y11)) / l;
        if (r2 < 0)
            d1 = Math.sqrt((x11 - x2) * (x11 - x2)
                               + (y11 - y2) * (y11 - y2));
        else if (r2 > 1)
            d1 = Math.sqrt((x12 - x2) * (x12 - x2)
                               + (y12 - y2) * (y12 - y2));
        else
            d1 = ((y11 - y2) * (x12 - x11) - (x11 - x2) * (y12 - y11)) / l;

        x2 = b2.getAtom2().getX();
        y2 = b2.getAtom2().getY();
        r2 = ((x2 - x11) * (x12 - x11)
                  + (y2 - y11) * (y12 - y11)) / l;
        if (r2 < 0)
            d2 = Math.sqrt((x11 - x2) * (x11 - x2)
                               + (y11 - y2) * (y11 - y2));
        else if (r2 > 1)
            d2 = Math.sqrt((x12 - x2) * (x12 - x2)
                               + (y12 - y2) * (y12 - y2));
        else
            d2 = ((y11 - y2) * (x12 - x11) - (x11 - x2) * (y12 - y11)) / l;

        db1 = Math.min(Math.abs(d1), Math.abs(d2));

        // check b2
        x11 = b2.getAtom1().getX();
        x12 = b2.getAtom2().getX();
        y11 = b2.getAtom1().getY();
        y12 = b2.getAtom2().getY();
        x2 = b1.getAtom1().getX();
        y2 = b1.getAtom1().getY();
        l = Math.sqrt((x12 - x11) * (x12 - x11)
                          + (y12 - y11) * (y12 - y11));
        r2 = ((x2 - x11) * (x12 - x11)
                  + (y2 - y11) * (y12 - y11)) / l;
        if (r2 < 0)
            d1 = Math.sqrt((x11 - x2) * (x11 - x2)
                               + (y11 - y2) * (y11 - y2));
        else if (r2 > 1)
            d1 = Math.sqrt((x12 - x2) * (x12 - x2)
                               + (y12 - y2) * (y12 - y2));
        else
            d1 = ((y11 - y2) * (x12 - x11) - (x11 - x2) * (y12 - y11)) / l;

        x2 = b1.getAtom2().getX();
        y2 = b1.getAtom2().getY();
        r2 = ((x2 - x11) * (x12 - x11)
                  + (y2 - y11) * (y12 - y11)) / l;
        if (r2 < 0)
            d2 = Math.sqrt((x11 - x2) * (x11 - x2)
                               + (y11 - y2) * (y11 - y2));
        else if (r2 > 1)
            d2 = Math.sqrt((x12 - x2) * (x12 - x2)
                               + (y12 - y2) * (y12 - y2));
        else
            d2 = ((y11 - y2) * (x12 - x11) - (x11 - x2) * (y12 - y11)) / l;

        db2 = Math.min(Math.abs(d1), Math.abs(d2));

        return Math.min(db1, db2);
    }
}

package beldetia.marvin.modules;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CNode;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import beldetia.util.IntVector;
import java.util.BitSet;
import java.util.Vector;

/**
 * Ring layout helpers for 2D cleaning. Throughout, cssr[i] lists ring atom indices in ring order,
 * and c[i] holds their x,y pairs interleaved, so atom cssr[i][j] sits at c[i][2j], c[i][2j+1].
 */
public class Clean2D extends MarvinModule implements StereoConstants {

    int[][] cssr;

    int[][] btab;

    static int[] convertBondToContinuousAtomIndex(BitSet s, MoleculeGraph m) {
        IntVector aidx = new IntVector();
        // Works on a copy, so the caller's bond set is not consumed.
        BitSet bset = (BitSet)s.clone();
        BitSet aset = new BitSet();
        int bidx = bset.nextSetBit(0);
        MolBond b = m.getBond(bidx);
        bset.clear(bidx);
        CNode node = b.getNode1();
        int n = m.indexOf(node);
        aidx.add(n);
        aset.set(n);
        node = b.getNode2();
        n = m.indexOf(node);
        aset.set(n);
        aidx.add(n);
        // Walks from the second atom of the first bond, appending each atom not yet seen.
        while ((bidx = getConnectingBond(node, bset, m)) > 0) {
            b = m.getBond(bidx);
            bset.clear(bidx);
            node = b.getNode1();
            n = m.indexOf(node);
            if (!aset.get(n)) {
                aidx.add(n);
                aset.set(n);
            } else {
                node = b.getNode2();
                n = m.indexOf(node);
                if (!aset.get(n)) {
                    aidx.add(n);
                    aset.set(n);
                }
            }
        }
        // Walks again from node 1 of the last bond taken, inserting atoms at the front.
        node = b.getNode1();
        while ((bidx = getConnectingBond(node, bset, m)) > 0) {
            b = m.getBond(bidx);
            bset.clear(bidx);
            node = b.getNode1();
            n = m.indexOf(node);
            if (!aset.get(n)) {
                aidx.insertElementAt(n, 0);
                aset.set(n);
            } else {
                node = b.getNode2();
                n = m.indexOf(node);
                if (!aset.get(n)) {
                    aidx.insertElementAt(n, 0);
                    aset.set(n);
                }
            }
        }
        return aidx.toArray();
    }

    static int[] convertContinuousAtomIndex(int[] r, BitSet s) {
        int l = r.length;
        IntVector bridge = new IntVector();
        int start = -1;
        for (int i = 0; i < l; i++) {
            int idx = r[i];
            int nidx = r[(i + 1) % l];
            // Finds where the cyclic sequence r leaves s, that is, r[i] is in s and r[i+1] is not.
            // The result is null when r lies wholly inside or wholly outside s.
            if (!s.get(nidx) && s.get(idx)) {
                start = i;
                break;
            }
        }
        if (start == -1) {
            return null;
        }
        // Collects from the exit atom round to the first atom back in s, both ends included.
        // Example: r = {0,1,2,3,4,5} and s = {0,1,2} give start = 2 and the result {2,3,4,5,0}.
        for (int i = 0; i < l; i++) {
            int idx = r[(i + start) % l];
            int nidx = r[(i + start + 1) % l];
            if (s.get(nidx) && !s.get(idx)) {
                bridge.add(idx);
                bridge.add(nidx);
                break;
            }
            bridge.add(idx);
        }
        return bridge.toArray();
    }

    static int getConnectingBond(CNode n, BitSet set, MoleculeGraph m) {
        int l = n.getEdgeCount();
        for (int i = 0; i < l; i++) {
            int eidx = m.indexOf(n.getEdge(i));
            if (set.get(eidx)) {
                return eidx;
            }
        }
        return -1;
    }

    static int[] getRingConnections(int[][] cssr, int l, BitSet[] rb) {
        BitSet s = new BitSet();
        int cssrl = cssr.length;
        int[] rC = new int[cssrl];
        // For each ring above index l, counts the other rings above l that share at least one rb
        // element with it. Entries up to l stay 0, and cssr supplies only the ring count.
        for (int i = cssrl - 1; i > l; i--) {
            for (int j = cssrl - 1; j > l; j--) {
                if (i != j) {
                    s.clear();
                    s.or(rb[i]);
                    s.and(rb[j]);
                    int c = s.cardinality();
                    if (c > 0) {
                        rC[i]++;
                    }
                }
            }
        }
        return rC;
    }

    static int getRingIdxToFixTo(boolean[] fixed, int[][] cssr, int l, BitSet[] rb) {
        BitSet s = new BitSet();
        int cssrl = cssr.length;
        int o = Integer.MAX_VALUE;
        // Returns the highest-index fixed ring that shares an rb element with a lower-index
        // unfixed ring above l. Integer.MAX_VALUE means there is none.
        for (int i = cssrl - 1; i > l; i--) {
            if (fixed[i]) {
                for (int j = i - 1; j > l; j--) {
                    if (!fixed[j]) {
                        s.clear();
                        s.or(rb[i]);
                        s.and(rb[j]);
                        int c = s.cardinality();
                        if (c >= 1) {
                            return i;
                        }
                    }
                }
            }
        }
        return o;
    }

    static int getRingSystemStart(boolean[] fixed, int[] rc, int l) {
        int cssrl = fixed.length;
        int max = -1;
        int maxid = -1;
        // The strict > combined with the descending scan sends ties to the highest index. The
        // result is -1 when every ring above l is fixed.
        for (int i = cssrl - 1; i > l; i--) {
            if (!fixed[i]) {
                if (rc[i] > max) {
                    max = rc[i];
                    maxid = i;
                }
            }
        }
        return maxid;
    }

    static void setCoordinates(MoleculeGraph m, int[][] cssr, double[][] c) {
        int cssrl = cssr.length;
        // Rings are written from the last down, so an atom shared by several rings ends with the
        // coordinates from its lowest-index ring. z is reset to 0.
        for (int i = cssrl - 1; i >= 0; i--) {
            int[] r = cssr[i];
            int l = r.length;
            double[] coord = c[i];
            for (int j = 0; j < l; j++) {
                MolAtom a = m.getAtom(r[j]);
                a.setXYZ(coord[j * 2], coord[j * 2 + 1], 0.0);
            }
        }
    }

    /*
     * Method returns the X and Y coordinates of the given atom
     * idx from c array, ring ex has to be excluded
     */
    static double[] getCoordinates(int idx, int ex, int[][] r, double[][] c) {
        // Takes the position from the highest-index ring other than ex that contains the atom. The
        // result is null when no other ring contains it.
        for (int i = r.length - 1; i >= 0; i--) {
            if (i != ex) {
                int[] ring = r[i];
                for (int j = ring.length - 1; j >= 0; j--) {
                    if (ring[j] == idx) {
                        return new double[]{c[i][2 * j], c[i][2 * j + 1]};
                    }
                }
            }
        }
        return null;
    }

    /*
     * attachCoordinates
     * c1 holds the coordinates of the atoms of ring r1, c2 the coordinates of the atoms of ring r2.
     * Both rings contain the two atoms connected by the bond b_idx.
     * c2 is translated and rotated so that these two atoms get the positions they have in c1,
     * then c2 is mirrored to the bond if its center of mass is not on the far side from c1.
     */

    private static boolean attachCoordinates(double[] c1, double[] c2,
            int[] r1, int[] r2, int b_idx, MoleculeGraph m) {
        // get the indexes of atoms connected by the bond
        MolBond b = m.getBond(b_idx);
        int i1 = m.indexOf(b.getNode1());
        int i2 = m.indexOf(b.getNode2());
        // get the positons of the atoms and store them in c_c[] array
        double[] c_c = new double[8];
        // c_c layout: [0,1] is atom i1 and [2,3] is atom i2 in c1; [4,5] is i1 and [6,7] is i2 in
        // c2. Both atoms must occur in both rings, otherwise that slot stays at 0,0.
        for (int i = r1.length - 1; i >= 0; i--) {
            if (r1[i] == i1) {
                c_c[0] = c1[i * 2];
                c_c[1] = c1[i * 2 + 1];
            } else if (r1[i] == i2) {
                c_c[2] = c1[i * 2];
                c_c[3] = c1[i * 2 + 1];
            }
        }
        for (int i = r2.length - 1; i >= 0; i--) {
            if (r2[i] == i1) {
                c_c[4] = c2[i * 2];
                c_c[5] = c2[i * 2 + 1];
            } else if (r2[i] == i2) {
                c_c[6] = c2[i * 2];
                c_c[7] = c2[i * 2 + 1];
            }
        }
        // translate c2 so that the first bond atom gets its position in c1
        CTransform3D T = new CTransform3D();
        T.setTranslation(c_c[0] - c_c[4], c_c[1] - c_c[5], 0);
        transform(c2, T);
        // transform changes only c2, so the copy of the second bond atom in c_c is translated by
        // hand. The rotation angle below is measured from it.
        c_c[6] += c_c[0] - c_c[4];
        c_c[7] += c_c[1] - c_c[5];
        // rotate the c2 around the c_c[0], c_c[1] point that the bond connectiong them will be aligned
        // with the bond described in c1
        // c_c[0], c_c[1] is the rotation center
        // we can calculate the angle of c_c[0],c_c[1]<->c_c[6],c_c[7] and the angle of
        // c_c[0],c_c[1]<->c_c[2],c_c[3]. if we calculate the phi as the difference of these angles
        // the c2 has to be transformed by phi angle around c_c[0], c_c[1]
        T.setIdentity();
        DPoint3 c = new DPoint3();
        c.x = c_c[0];
        c.y = c_c[1];
        // phi turns the direction i1 to i2 in c2 into the same direction in c1. For example, 90
        // degrees minus 30 degrees gives a 60 degree turn around the first bond atom.
        double phi = c.angle2D(c_c[2], c_c[3]) - c.angle2D(c_c[6], c_c[7]);
        T.setRotation(0, 0, 1, phi);
        T.setRotationCenter(c);
        transform(c2, T);
        // check the center of masses and mirror c2 to the bond if needed
        if (!isCentOfMassAway(c_c[0], c_c[1], c_c[2], c_c[3], c1, c2)) {
            mirrorCoords(c_c[0], c_c[1], c_c[2], c_c[3], c2);
        }
        return true;
    }

    /*
     * This method is to optimize the given ring attached to the molecule.
     * Coordinates of the ring atoms what were not fixed are shifted and optimized
     * if they overlap with fixed atoms.
     * Atoms of the molecule and the optimized ring are set to right
     * coordinates.
     * r_idx the ring index in cssr to optimize
     * ss holds the indexes of the rings was fixed already
     */
    private static void optimizeAttachedRingIfNeeded(int r_idx, BitSet bs,
            double[][] c, int[][] cssr, BitSet ss, MoleculeGraph m,
            PartialOptimization opt, int Debug) {
        // put the coordinates of the fixed atoms in mc array
        // and set the atom coordinates in m
        int ac = m.getAtomCount();
        double[] tmp = new double[ac * 2];
        // fs holds the atomindexes of the atoms from the ring systems was fixed
        BitSet fs = new BitSet(ac);
        int n = 0;
        // An atom shared by several fixed rings is written to m once per ring, so m keeps the last
        // ring's position. mc keeps only the first one seen, from the lowest ring index in ss.
        for (int i = ss.nextSetBit(0); i >= 0; i = ss.nextSetBit(i + 1)) {
            int[] r = cssr[i];
            for (int j = r.length - 1; j >= 0; j--) {
                int idx = r[j];
                MolAtom a = m.getAtom(idx);
                a.setXYZ(c[i][j * 2], c[i][j * 2 + 1], 0.0);
                // add only new atoms
                if (!fs.get(idx)) {
                    fs.set(idx);
                    tmp[n++] = c[i][j * 2];
                    tmp[n++] = c[i][j * 2 + 1];
                }
            }
        }
        double[] mc = new double[n];
        System.arraycopy(tmp, 0, mc, 0, mc.length);
        int[] r = cssr[r_idx];
        double[] cr = c[r_idx];
        boolean overlap = false;
        double[] c_1 = new double[2];
        double[] c_2 = new double[2];
        // check the actual ring positions after attached
        for (int i = r.length - 1; i >= 0; i--) {
            int idx = r[i];
            if (!fs.get(idx)) {
                c_2[0] = cr[i * 2];
                c_2[1] = cr[i * 2 + 1];
                // mc holds x,y pairs, so stepping down by two from the end reads y at j and x at
                // j-1. Its length is even, so j-1 never drops below zero.
                for (int j = mc.length - 1; j >= 0; j -= 2) {
                    c_1[1] = mc[j];
                    c_1[0] = mc[j - 1];
                    if (dist2(c_1, c_2) < 0.0154) {
                        overlap = true;
                        // The shift is computed from the unshifted c_2, so an atom close to
                        // several fixed atoms still moves only once, by 0.077 in both x and y.
                        cr[i * 2] = c_2[0] + 0.077;
                        cr[i * 2 + 1] = c_2[1] + 0.077;
                    }
                }
            }
        }
        if (overlap) {
            BitSet ms = new BitSet(ac);
            for (int i = r.length - 1; i >= 0; i--) {
                int idx = r[i];
                if (!fs.get(idx)) {
                    MolAtom a = m.getAtom(idx);
                    a.setXYZ(c[r_idx][i * 2], c[r_idx][i * 2 + 1], 0.0);
                    ms.set(idx);
                }
            }
            int[] f = new int[ac];
            for (int i = 0; i < ac; i++) {
                MolAtom a = m.getAtom(i);
                if (fs.get(i)) {
                    f[i] = 1;
                    // to avoid z bond angle optimization for bonds you have to set the z coordinate of the atoms
                    a.setZ(2.);
                } else if (ms.get(i)) {
                    a.setZ(2.);
                }
            }
            optimizeMolecule(m, f, opt, 9, 1, Debug);
            // Only atoms in ms are copied back. Positions shared with fixed rings keep their
            // values in c.
            for (int i = r.length - 1; i >= 0; i--) {
                int idx = r[i];
                if (ms.get(idx)) {
                    MolAtom a = m.getAtom(idx);
                    c[r_idx][i * 2] = a.getX();
                    c[r_idx][i * 2 + 1] = a.getY();
                }
            }
        }
    }

    private static void singleRingCoordinates(MoleculeGraph m, int[][] cssr,
            BitSet cb, int Debug) {
        if (Debug > 2) {
            System.err.println("Try build from single rings ");
        }
        int cssrl = cssr.length;
        int ac = m.getAtomCount();
        BitSet[] rs = new BitSet[cssrl];
        for (int i = 0; i < cssrl; i++) {
            BitSet s = new BitSet(ac);
            int[] r = cssr[i];
            for (int j = r.length - 1; j >= 0; j--) {
                s.set(r[j]);
            }
            rs[i] = s;
        }
        int[][] btab = m.getBtab();
        boolean[] fixedR = new boolean[cssrl];
        // get the coordinates for the first
        // fix the coordinates of this ring and it's atoms
        int[] r = cssr[cssrl - 1];
        double[] c = singleRingCoordinate(m, r, cb, btab, Debug);
        for (int i = 0; i < r.length; i++) {
            MolAtom a = m.getAtom(r[i]);
            a.setXYZ(c[i * 2], c[i * 2 + 1], 2.);
        }
        fixedR[cssrl - 1] = true;
        BitSet fixedAtoms = new BitSet(ac);
        fixedAtoms.or(rs[cssrl - 1]);
        int fixedRingCount = 1;
        do {
            for (int i = 0; i < cssrl; i++) {
                BitSet fixed = new BitSet(ac);
                fixed.or(fixedAtoms);
                fixed.and(rs[i]);
                // A ring is placed only once at least two of its atoms are fixed. The outer loop
                // repeats until all cssrl rings are fixed, so every ring must be linked to the
                // last ring through rings that share at least two atoms.
                if (!fixedR[i] && fixed.cardinality() > 1) {
                    r = cssr[i];
                    int[] fixedr = null;
                    // Picks the first fixed ring sharing at least two atoms with ring i. Once one
                    // is found, fixed is left holding exactly that shared atom set.
                    for (int j = 0; j < cssrl && fixedr == null; j++) {
                        fixed.clear();
                        fixed.or(rs[i]);
                        fixed.and(rs[j]);
                        if (fixedR[j] && fixed.cardinality() > 1) {
                            fixedr = cssr[j];
                        }
                    }
                    rearrangeRingAccording(r, fixedr, fixed, m);
                    int rl = r.length;
                    // Interior angle of a regular polygon with rl corners, pi - 2pi/rl. For a
                    // six-ring that is 180 - 60 = 120 degrees.
                    double fi = Math.PI - 6.283185307179586 / rl;
                    // p for previous		h= home		n= next
                    for (int j = 1; j < rl; j++) {
                        int p = r[j - 1];
                        int h = r[j];
                        int n = r[(j + 1) % rl];
                        MolAtom ap = m.getAtom(p);
                        MolAtom ah = m.getAtom(h);
                        MolAtom an = m.getAtom(n);
                        MolBond b = m.getBond(btab[n][h]);
                        setXY(m, ap, ah, an, b, fi, false, 0);
                    }
                    fixedR[i] = true;
                    fixedRingCount++;
                    fixedAtoms.or(rs[i]);
                }
            }
        } while (fixedRingCount < cssrl);
    }

    private static BitSet generateRingBondSet(int[] r, int[][] btab) {
        BitSet s = new BitSet();
        int l = r.length;
        for (int i = 0; i < l; i++) {
            int h = r[i];
            int n = r[(i + 1) % l];
            // Includes the closing bond from the last atom back to the first.
            s.set(btab[h][n]);
        }
        return s;
    }

    private static BitSet generateRingAtomSet(int[] r) {
        BitSet s = new BitSet();
        int l = r.length;
        for (int i = 0; i < l; i++) {
            s.set(r[i]);
        }
        return s;
    }

    static boolean isCentOfMassAway(double x_0, double y_0, double x_1, double y_1, double[] c1, double[] c2) {
        double dist1;
        double dist2;
        double[] cm1 = new double[2];
        double[] cm2 = new double[2];
        for (int i = c1.length - 1; i >= 0; i--, i--) {
            cm1[1] += c1[i];
            cm1[0] += c1[i - 1];
        }
        // Integer division gives the number of x,y pairs. Empty arrays give NaN distances, and the
        // method then returns false.
        cm1[0] /= (double) (c1.length / 2);
        cm1[1] /= (double) (c1.length / 2);
        for (int i = c2.length - 1; i >= 0; i--, i--) {
            cm2[1] += c2[i];
            cm2[0] += c2[i - 1];
        }
        cm2[1] /= (double) (c2.length / 2);
        cm2[0] /= (double) (c2.length / 2);
        double dist1_x = cm1[0] - cm2[0];
        double dist1_y = cm1[1] - cm2[1];
        dist1 = dist1_x * dist1_x + dist1_y * dist1_y;
        // cm1 is reflected across the line through (x_0,y_0) and (x_1,y_1). True means c2's
        // centroid is nearer the mirrored c1 centroid, so c2 already lies on the far side of the
        // bond.
        mirrorCoords(x_0, y_0, x_1, y_1, cm1);
        double dist2_x = cm1[0] - cm2[0];
        double dist2_y = cm1[1] - cm2[1];
        dist2 = dist2_x * dist2_x + dist2_y * dist2_y;
        return dist1 > dist2;
    }

    static boolean largeRingFromPolygons(int idx, int[][] r, double[][] c,
            BitSet[] ringAtoms, Vector rss, MoleculeGraph m, int Debug) {
        if (Debug > 3) {
            System.err.println("\t\tlarge Ring From Polygons");
        }
        int[] lr = r[idx];
        int l = lr.length;
        BitSet llset = ringAtoms[idx];
        BitSet common = new BitSet();
        BitSet cx = new BitSet();
        BitSet cc = new BitSet();
        for (int i = r.length - 1; i >= 0; i--) {
            // Only rings shorter than ten atoms that share at least two atoms with the large ring
            // count here. Shared atoms with both ring neighbours shared go to cc, and the ends of
            // a shared stretch go to cx. Both sets accumulate over all such rings.
            if (r[i].length < 10) {
                common.clear();
                common.or(llset);
                common.and(ringAtoms[i]);
                if (common.cardinality() > 1) {
                    for (int j = 0; j < l; j++) {
                        int p = lr[(j - 1 + l) % l];
                        int h = lr[j];
                        int n = lr[(j + 1) % l];
                        if (common.get(h)) {
                            if (common.get(p) && common.get(n)) {
                                cc.set(h);
                            } else {
                                cx.set(h);
                            }
                        }
                    }
                }
            }
        }
        int[][] btab = m.getBtab();
        double[] coord = singleRingCoordinate(m, lr, null, btab, 0);
        boolean success = transformCoordinateAccordingToCisTrans(m, lr, coord,
                cx, cc, null, null, null, btab, Debug);
        if (!success) {
            // reverse the order of the ring coordinates and try again
            for (int i = 1; i < l / 2; i++) {
                double t = coord[2 * i];
                coord[2 * i] = coord[2 * (l - i)];
                coord[2 * (l - i)] = t;
                t = coord[2 * i + 1];
                coord[2 * i + 1] = coord[2 * (l - i) + 1];
                coord[2 * (l - i) + 1] = t;
            }
            //	(cis/trans bond) based transformations
            success = transformCoordinateAccordingToCisTrans(m, lr, coord, cx, cc,
                    null, null, null, btab, Debug);
        }
        if (Debug > 3) {
            System.err.println("large ring from polygons " + success);
        }
        if (success) {
            c[idx] = coord;
            for (int j = rss.size() - 1; j >= 0; j--) {
                BitSet s = (BitSet) rss.get(j);
                common.clear();
                for (int k = s.nextSetBit(0); k >= 0; k = s.nextSetBit(k + 1)) {
                    common.or(ringAtoms[k]);
                }
                common.and(llset);
                int idx1 = -1;
                int idx2 = -1;
                // idx1 is the first and idx2 the last large-ring position shared with this system.
                // With fewer than two shared atoms the system is left alone.
                for (int k = 0; k < l; k++) {
                    int h = lr[k];
                    if (common.get(h)) {
                        if (idx1 == -1) {
                            idx1 = k;
                        } else {
                            idx2 = k;
                        }
                    }
                }
                if (idx1 >= 0 && idx2 >= 0) {
                    transformCoordinatesToIndexes(idx1, idx2, r, c, idx, s);
                    // If the shared atoms do not line up within a squared distance of 0.2635, the
                    // whole system is reflected across the line through the two anchor positions.
                    if (!commonAtomCoordinateMatch(common, r, c, idx, s)) {
                        double[] p = new double[]{c[idx][idx1 * 2], c[idx][idx1 * 2 + 1],
                                    c[idx][idx2 * 2], c[idx][idx2 * 2 + 1]};
                        for (int k = s.nextSetBit(0); k >= 0; k = s.nextSetBit(k + 1)) {
                            mirrorCoords(p[0], p[1], p[2], p[3], c[k]);
                        }

                    }
                    // Ring idx joins the system in rss, so later checks treat the large ring as
                    // part of it.
                    s.set(idx);
                }

            }
        }
        return success;
    }

    static boolean commonAtomCoordinateMatch(BitSet cs, int[][] r,
            double[][] c, int idx, BitSet s) {
        int[] lr = r[idx];
        int l = lr.length;
        for (int i = 0; i < l; i++) {
            int h = lr[i];
            if (cs.get(h)) {
                double[] llcoord = new double[]{c[idx][i * 2], c[idx][i * 2 + 1]};
                // Every atom in cs must also lie in a ring other than idx, because getCoordinates
                // returns null otherwise.
                double[] coord = getCoordinates(h, idx, r, c);
                double dx = llcoord[0] - coord[0];
                double dy = llcoord[1] - coord[1];
                if (dx * dx + dy * dy > 0.2635111111111111) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean[] locateCommonRings(int idx, BitSet[] ringBonds) {
        int l = ringBonds.length;
        boolean[] commonrings = new boolean[l];
        BitSet largeRB = ringBonds[idx];
        BitSet cs = new BitSet();
        cs.or(largeRB);
        int try_idx = -1;
        // Only rings with a higher index than idx are checked. Sharing one ringBonds element is
        // enough.
        for (int i = l - 1; i > idx; i--) {
            cs.and(ringBonds[i]);
            if (cs.cardinality() > 0) {
                commonrings[i] = true;
            }
            cs.clear();
            cs.or(largeRB);
        }

        return commonrings;
    }

    static void setCoordinatesFromRings(int idx, boolean[] join, double[][] c,
            int[][] r, Vector rss, BitSet[] ringAtoms) {
        int[] lr = r[idx];
        int l = lr.length;
        boolean[] moved = new boolean[join.length];
        BitSet actuatSystemSet;
        BitSet rs;
        BitSet commonAtoms = new BitSet();
        BitSet commonAtomsWithActuatSystem = new BitSet();
        int idx1;
        int idx2;
        for (int i = join.length - 1; i >= 0; i--) {
            if (join[i] && !moved[i]) {
                commonAtomsWithActuatSystem.clear();
                commonAtomsWithActuatSystem.or(ringAtoms[idx]);
                rs = null;
                // Uses the last system in rss that contains ring i. A ring in no system is skipped
                // without being marked moved.
                for (int j = rss.size() - 1; j >= 0; j--) {
                    BitSet s = (BitSet) rss.get(j);
                    if (s.get(i)) {
                        rs = s;
                        break;
                    }
                }
                if (rs == null) {
                    continue;
                }
                actuatSystemSet = new BitSet();
                for (int j = rs.nextSetBit(0); j >= 0; j = rs.nextSetBit(j + 1)) {
                    actuatSystemSet.or(ringAtoms[j]);
                    moved[j] = true;
                }
                commonAtomsWithActuatSystem.and(actuatSystemSet);
                idx1 = -1;
                idx2 = -1;
                for (int j = l - 1; j >= 0; j--) {
                    int p = lr[(j + l - 1) % l];
                    int h = lr[j];
                    int n = lr[(j + 1) % l];
                    // idx1 is the large-ring position where the walk enters the system and idx2
                    // where it leaves. Because of else-if, a single shared atom sets only idx1,
                    // and the system is then not moved.
                    if (actuatSystemSet.get(h) && !actuatSystemSet.get(p)) {
                        idx1 = j;
                    } else if (actuatSystemSet.get(h) && !actuatSystemSet.get(n)) {
                        idx2 = j;
                    }
                }
                if (idx1 >= 0 && idx2 >= 0) {
                    double[] cm = calcCM(c[idx]);
                    transformCoordinatesToIndexes(idx1, idx2, r, c, idx, rs);
                    double[] cms = new double[2];
                    int n = 0;
                    for (int j = rs.nextSetBit(0); j >= 0; j = rs.nextSetBit(j + 1)) {
                        double[] tmp = calcCM(c[j]);
                        cms[0] += tmp[0];
                        cms[1] += tmp[1];
                        n++;
                    }
                    cms[0] /= (double) n;
                    cms[1] /= (double) n;
                    double dx = cm[0] - cms[0];
                    double dy = cm[1] - cms[1];
                    double d1 = Math.sqrt(dx * dx + dy * dy);
                    double[] p = new double[]{c[idx][idx1 * 2], c[idx][idx1 * 2 + 1],
                                c[idx][idx2 * 2], c[idx][idx2 * 2 + 1]};
                    // The mirrored placement is kept only if it puts the mean of the system's ring
                    // centroids farther from the large ring's centroid. Otherwise the second
                    // mirror below restores the first placement.
                    for (int j = rs.nextSetBit(0); j >= 0; j = rs.nextSetBit(j + 1)) {
                        mirrorCoords(p[0], p[1], p[2], p[3], c[j]);
                    }
                    cms[0] = 0;
                    cms[1] = 0;
                    n = 0;
                    for (int j = rs.nextSetBit(0); j >= 0; j = rs.nextSetBit(j + 1)) {
                        double[] tmp = calcCM(c[j]);
                        cms[0] += tmp[0];
                        cms[1] += tmp[1];
                        n++;
                    }
                    cms[0] /= (double) n;
                    cms[1] /= (double) n;
                    dx = cm[0] - cms[0];
                    dy = cm[1] - cms[1];
                    double d2 = Math.sqrt(dx * dx + dy * dy);
                    if (d1 > d2) {
                        for (int j = rs.nextSetBit(0); j >= 0; j = rs.nextSetBit(j + 1)) {
                            mirrorCoords(p[0], p[1], p[2], p[3], c[j]);
                        }
                    }
                    double[] llc = c[idx];
                    // Shared atoms of the large ring take their positions from another ring
                    // containing them, as chosen by getCoordinates, so both sides agree.
                    for (int j = l - 1; j >= 0; j--) {
                        int h = lr[j];
                        if (actuatSystemSet.get(h)) {
                            double[] coord = getCoordinates(h, idx, r, c);
                            llc[j * 2] = coord[0];
                            llc[j * 2 + 1] = coord[1];
                        }
                    }
                }
                rs.set(idx);
            }
            commonAtoms.or(commonAtomsWithActuatSystem);
            moved[i] = true;
        }
    }
}

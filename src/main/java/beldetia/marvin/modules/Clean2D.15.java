package beldetia.marvin.modules;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.util.ArrayTools;
import beldetia.util.IntVector;
import java.util.BitSet;

/**
 * Cleans the geometry of a single chemical structure on a 2D plane.
 */

public class Clean2D extends MarvinModule implements StereoConstants {

    int[][] cssr;
    /**
     * Connection table of the molecule.
     */
    int[][] ctab;
    /**
     * Connected bond table of the molecule.
     */
    int[][] btab;
    int[] fragID;
    int[] atomFlags;


    // Atoms with atom map 512 become fixed (z = 2) and lose their map.
    static int[] getAndSetFixedIdxes(MoleculeGraph m) {
        int l = m.getAtomCount();
        int[] tmp = new int[l];
        int n = 0;
        for (int i = 0; i < l; ++i) {
            MolAtom a = m.getAtom(i);
            if (a.getAtomMap() == 512) {
                a.setZ(2);
                a.setAtomMap(0);
                tmp[n] = i;
                ++n;
            }
        }
        if (n < 1) {
            return null;
        }
        int[] f = new int[n];
        System.arraycopy(tmp, 0, f, 0, n);
        return f;
    }

    static int fixedLigandCount(MolAtom a) {
        int l = a.getBondCount();
        int n = 0;
        for (int i = 0; i < l; ++i) {
            if (((MolAtom)a.getLigand(i)).getZ() == 2) {
                ++n;
            }
        }
        return n;
    }

    static int getFragCount(MoleculeGraph m, int[] f) {
        // -1 means no fixed atoms or no components, never a count of zero.
        if (f == null) {
            return -1;
        }
        int[] compIds = m.findComponentIds(f);
        if (compIds.length == 0) {
            return -1;
        }
        BitSet s = new BitSet();
        for (int i = 0; i < compIds.length; ++i) {
            s.set(compIds[i]);
        }
        // Counts distinct component ids, so several fixed atoms in one component count once.
        int n = s.cardinality();
        return n;
    }

    static boolean hasMulticentSGroup(BitSet s, Molecule m) {
        for (int i = 0; i < m.getSgroupCount(); ++i) {
            Sgroup sg = m.getSgroup(i);
            if (sg instanceof MulticenterSgroup) {
                // With a null set, any multicenter S-group in the molecule is a match.
                if (s == null) {
                    return true;
                }
                int sgac = sg.getAtomCount();
                for (int j = 0; j < sgac; ++j) {
                    MolAtom a = sg.getAtom(j);
                    int idx = m.indexOf(a);
                    if (s.get(idx)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    static void setZToIntAngle(MoleculeGraph m, BitSet system, int[][] cssr) {
        for (int i = cssr.length-1; i >= 0; --i) {
            if (system.get(i)) {
                int[] r = cssr[i];
                for (int j = r.length-1; j >= 0; --j) {
                    int idx = r[j];
                    // This overwrites z on every atom of the selected rings, fixed atoms included.
                    m.getAtom(idx).setZ(1);
                }
            }
        }
    }

    static boolean isAromatic(MolAtom a) {
        for (int i = a.getBondCount()-1; i >= 0; --i) {
            MolBond b = a.getBond(i);
            if (b.getType() == 4) {
                return true;
            }
        }
        return false;
    }

    static boolean isHeavy(MolAtom a) {
        int n = a.getAtno();
        // False only for atomic numbers 5 to 8 and 14 to 16.
        return n < 5 || n > 8 && n < 14 || n > 16;
    }

    static boolean hasTerminal(int[] an, int[] flags) {
        for (int i = an.length-1; i >= 0; --i) {
            int idx = an[i];
            // Only the low six flag bits are compared.
            if ((flags[idx] & 0x3f) == 4) {
                return true;
            }
        }
        return false;
    }

    static void locateNonfixedLigand(IntVector startIndexes, int stepLimit, MoleculeGraph m, int[][] ctab, int[] atomFlags, int[] fragID, boolean partialClean) {
        int poss = 0;
        int sumPoss = 1;
        for (int i = ctab.length-1; i >= 0; --i) {
            MolAtom c = m.getAtom(i);
            if (c.getZ() == 2) {
                boolean fixedAdded = false;
                int[] an = ctab[i];
                for (int j = an.length-1; j >= 0; --j) {
                    int idx = an[j];
                    int f = atomFlags[idx];
                    MolAtom a = m.getAtom(idx);
                    if (a.getZ() != 2) {
                        if (!fixedAdded) {
                            // The fixed atom is added only once, before its first nonfixed
                            // neighbour.
                            poss = getNumberOfPossibilities(i, atomFlags, fragID, an, m, partialClean);
                            sumPoss = addToSumm(poss, -1, null, sumPoss);
                            // The running total is checked before each addition, so startIndexes
                            // keeps whatever was added before stepLimit was reached.
                            if (sumPoss >= stepLimit) {
                                return;
                            }
                            startIndexes.addElement(i);
                            fixedAdded = true;
                        }
                        // The whole flag value is compared here, unlike the 0x3f mask in
                        // hasTerminal.
                        if (f != 4) {
                            int[] anl = ctab[idx];
                            poss = getNumberOfPossibilities(idx, atomFlags, fragID, anl, m, partialClean);
                            sumPoss = addToSumm(poss, -1, null, sumPoss);
                            if (sumPoss >= stepLimit) {
                                return;
                            }
                            startIndexes.addElement(idx);
                        }
                    }
                }
            }
        }
    }

    static boolean hasNonfixedLigand(MoleculeGraph m, int[] an) {
        for (int i = an.length-1; i >= 0; --i) {
            MolAtom a = m.getAtom(an[i]);
            if (a.getZ() != 2) return true;
        }
        return false;
    }

    static boolean hasNonfixedRingAtom(int idx, int id, int[] an, int[] atomFlags, int[] fragID, MoleculeGraph m) {
        for (int i = an.length-1; i >= 0; --i) {
            int lig = an[i];
            int lid = fragID[lig];
            MolAtom a = m.getAtom(lig);
            // The ligand must have flag bit 0x1, share the given fragment id and not be fixed. idx
            // is not read.
            if ((atomFlags[lig]&0x1) != 0 && id == lid && a.getZ() != 2) {
                return true;
            }
        }
        return false;
    }

    static boolean fixedLigandID(int idx, int[] fragID, int[] an, MoleculeGraph m) {
        int id = fragID[idx];
        // An empty neighbour list returns true.
        for (int i = an.length-1; i >= 0; --i) {
            int l = an[i];
            if (fragID[l] == id && m.getAtom(l).getZ() != 2) {
                return false;
            }
        }
        return true;
    }

    static void fixFragment(int id, int[] fragID, int[] atomFlags, MoleculeGraph m) {
        int l = fragID.length;
        for (int i = 0; i < l; ++i) {
            if (fragID[i] == id) {
                MolAtom a = m.getAtom(i);
                a.setZ(2);
                // Clears 0x800 on every fixed atom of the fragment.
                atomFlags[i] &= ~0x800;
            }
        }
    }

    static void setFragmentTo(double value, int id, int[] fragID, int[] atomFlags, MoleculeGraph m, BitSet s) {
        int l = fragID.length;
        for (int i = 0; i < l; ++i) {
            if (fragID[i] == id) {
                MolAtom a = m.getAtom(i);
                atomFlags[i] &= ~0x800;
                // Only atoms whose z actually changes are recorded in s. Flag 0x800 is cleared for
                // all of them.
                if (a.getZ() != value) {
                    a.setZ(value);
                    if (s != null) s.set(i);
                }
            }
        }
    }

    static void setFragmentTo(double value, BitSet s, MoleculeGraph m) {
        for (int i = s.nextSetBit(0); i >= 0; i = s.nextSetBit(i+1)) {
            MolAtom a = m.getAtom(i);
            a.setZ(value);
        }
    }

    static int fragCount(int id, int[] fragID) {
        int l = fragID.length;
        int n = 0;
        for (int i = 0; i < l; ++i) {
            if (fragID[i] == id) {
                ++n;
            }
        }
        return n;
    }

    static void setZ(MoleculeGraph m, double n) {
        int ac = m.getAtomCount();
        for (int i = 0; i < ac; ++i) {
            m.getAtom(i).setZ(n);
        }
    }
    static void setZ(int[][] x, MoleculeGraph m, double n) {
        for (int i = x.length-1; i >= 0; --i)
            setZ(x[i], m, n);
    }

    static void setZ(int[] x, MoleculeGraph m, double n) {
        for (int i = x.length-1; i >= 0; --i) {
            MolAtom a = m.getAtom(x[i]);
            a.setZ(n);
        }
    }

    static void saveCoordinates(MoleculeGraph m, double[] c) {
        int ac = m.getAtomCount();
        int n;
        // The stride comes from the buffer size: an array of length 2*ac stores x, y per atom, and
        // 3*ac also stores z.
        int p = c.length/ac;
        for (int i = 0; i < ac; ++i) {
            MolAtom a = m.getAtom(i);
            n = i * p;
            c[n] = a.getX();
            if (p > 1) {
                c[n+1] = a.getY();
            }
            if (p > 2) {
                c[n+2] = a.getZ();
            }
        }
    }

    static boolean restoreCoordinates(MoleculeGraph m, double[] d) {
        int ac = m.getAtomCount();
        if (d == null) {
            return false;
        }
        int n;
        int p = d.length/ac;
        for (int i = 0; i < ac; ++i) {
            MolAtom a = m.getAtom(i);
            n = i * p;
            // Components the buffer lacks are restored as 0. A null buffer changes nothing and
            // returns false.
            a.setXYZ(d[n], p > 1 ? d[n+1] : 0, p > 2 ? d[n+2] : 0);
        }
        return true;
    }

    static int getFixedAtomCount(MoleculeGraph m) {
        int ac = m.getAtomCount();
        int n = 0;
        for (int i = 0; i < ac; ++i) {
            if (m.getAtom(i).getZ() == 2) {
                ++n;
            }
        }
        return n;
    }

    static boolean hasTrans(int[] x, MoleculeGraph m, int[][] btab) {
        int l = x.length;
        for (int i = 0; i < l; ++i) {
            int first = x[i];
            // The indexes wrap around, so x is walked as a cycle and every run of four consecutive
            // atoms is tested, including runs that cross the end of the array.
            int second = x[(i+1)%l];
            int third = x[(i+2)%l];
            int fourth = x[(i+3)%l];
            MolBond b = m.getBond(btab[second][third]);
            if (b.getType() == 2) {
                // Only bonds whose 0x1C0 bits are exactly 0x40 or 0x80 are checked. A match needs
                // 0x40 after transformCT relative to the outer atoms.
                int s = b.getFlags()&0x1C0;
                if (s == 0x80 || s == 0x40) {
                    MolAtom a1 = m.getAtom(first);
                    MolAtom a4 = m.getAtom(fourth);
                    s = b.transformCT(a1, a4, s);
                    if (s == 0x40) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    static int getHypotheticalEdges(MolAtom a) {
        int bc = a.getBondCount();
        // An atom with exactly two bonds gives 2 when one bond has type 3 or 9 or both bonds have
        // type 2. Otherwise it gives 3 unless contractedSgroup holds. Any other atom gives its
        // bond count.
        if (bc == 2) {
            int dbc = 0;
            for (int i = 0; i < bc; ++i) {
                int t = a.getBond(i).getType();
                if (t == 3 || t== 9) {
                    return 2;
                }
                if (t == 2) {
                    ++dbc;
                }
            }
            if (dbc == bc) {
                return 2;
            }
        }
        if (bc == 2 && !contractedSgroup(a)) {
            return 3;
        }
        return bc;
    }

    static int getIdxWithFlag(int f, int[] atomFlags, int[] idxes) {
        int l = idxes.length;
        for (int i = 0; i < l; ++i) {
            // Every bit of f must be set. The first match in idxes order wins, and -1 means none.
            if ((atomFlags[idxes[i]] & f) == f) {
                return idxes[i];
            }
        }
        return -1;
    }

    static int[] convert(int[] an, int[] convTable) {
        int l = an.length;
        int[] idxes = new int[l];
        for (int i = 0; i < l; ++i) {
            idxes[i] = convTable[an[i]];
        }
        return idxes;
    }

    static int indexOf(Object[] r, Object a) {
        int rl = r.length;
        for (int i = 0; i < rl; ++i) {
            // Matches by identity, not equals.
            if (r[i] == a) {
                return i;
            }
        }
        return -1;
    }

    static int indexOf(int[] r, int a) {
        int rl = r.length;
        for (int i = 0; i < rl; ++i) {
            if (r[i] == a) {
                return i;
            }
        }
        return -1;
    }

    static boolean allContains(int[] a, int[] b) {
        int l = a.length;
        for (int i = 0; i < l; ++i) {
            // An empty array a is always contained, and duplicates in it are not counted.
            if (indexOf(b, a[i]) < 0) {
                return false;
            }
        }
        return true;
    }

    static int numberOfSetBitUntil(BitSet s, int idx) {
        int n = 0;
        // Counts set bits strictly below idx, i.e. idx's rank in the set.
        for (int i = s.nextSetBit(0); 0 <= i && i < idx; i = s.nextSetBit(i+1)) {
            ++n;
        }
        return n;
    }

    static int getLargestIndex(double[] x) {
        // Double.MIN_VALUE is the smallest positive double, so zero or negative entries never win,
        // and an all non-positive array gives 0. Ties go to the highest index, e.g. {3, 5, 5}
        // gives 2.
        double max_value = Double.MIN_VALUE;
        int max_idx = 0;
        for (int i = x.length-1; i >= 0; --i) {
            if (x[i] > max_value) {
                max_idx = i;
                max_value = x[i];
            }
        }
        return max_idx;
    }

    static void transform(double[] c, CTransform3D t) {
        DPoint3 p = new DPoint3();
        // The array holds x, y pairs and is read two entries at a time from the end, so its length
        // must be even.
        for (int i = c.length-1; i >= 0; --i, --i) {
            p.y = c[i];
            p.x = c[i-1];
            t.transform(p);
            c[i] = p.y;
            c[i-1] = p.x;
        }
    }

    static void transform(DPoint3[] p, CTransform3D t) {
        for (int i = p.length-1; i >= 0; --i)
            t.transform(p[i]);
    }

    static void transform(BitSet set, MoleculeGraph m, CTransform3D T) {
        for (int i = 0; i < set.length(); ++i) {
            if (set.get(i)) {
                MolAtom a = m.getAtom(i);
                a.transform(T, false);
            }
        }
    }

    static void transform(MoleculeGraph m, int id, int[] fragID, CTransform3D T) {
        int l = fragID.length;
        for (int i = 0; i < l; ++i) {
            if (fragID[i] == id) {
                MolAtom a = m.getAtom(i);
                a.transform(T, false);
            }
        }
    }

    static void transformNonfixedFrag(CTransform3D T, int id, int[] fragID, MoleculeGraph m) {
        int ac = m.getAtomCount();
        for (int i = 0; i < ac; ++i) {
            MolAtom a = m.getAtom(i);
            // fragID must have an entry for every atom of m.
            if (fragID[i] == id && a.getZ() != 2) {
                a.transform(T, false);
            }
        }
    }

    static void removeCTStereo(MoleculeGraph m) {
        for (int i = m.getBondCount()-1; i >= 0; --i) {
            MolBond b = m.getBond(i);
            // Only the 0xC0 bits of double bonds are cleared. Other bonds keep their flags.
            if (b.getType() == 2)
                b.setFlags(0, 0xC0);
        }
    }

    static void sortCSSR(int[][] cssr) {
        int cssrl = cssr.length;
        int[] ringl = new int[cssrl];
        for (int i = 0; i < cssrl; ++i) {
            ringl[i] = cssr[i].length;
        }
        // Rings are reordered together with their lengths, longest first.
        ArrayTools.sortDescending(ringl, cssr);
    }

    /************************************************
    /************************************************
        determining stereo geometry of a ct.
    /************************************************
    /************************************************/

    /* Empirical formula for the side of the ligands c1 and c4 on the bond c2-c3.
       It returns 192 if the geometry is nearly linear (undecidable),
       otherwise 64 or 128 depending on the sign of the scalar. */
    static int getStereo2(double[] c1, double[] c2, double[] c3, double[] c4) {
        double ax = c1[0]-c2[0];
        double ay = c1[1]-c2[1];
        double bx = c3[0]-c2[0];
        double by = c3[1]-c2[1];
        double cx = c4[0]-c3[0];
        double cy = c4[1]-c3[1];
        double ab = (ax * bx + ay * by);
        double ac = (ax * cx + ay * cy);
        double bb = (bx * bx + by * by);
        double bc = (bx * cx + by * cy);
        double scalar = (ab * bc - ac * bb);
        double normsq = (bb * bb) * (ax * ax + ay * ay) * (cx * cx + cy * cy);
        double epsilon = 5.77e-05;  // = sin(0.435deg)^2
        // Scalar is (a×b)(b×c) and normsq is |a|²|b|⁴|c|², so their ratio is sin²θ1·sin²θ2 for the
        // two angles at c2 and c3. Example: c2=(0,0), c3=(1,0), c1=(0,1) gives 128 with c4=(1,1)
        // and 64 with c4=(1,-1); the scalar is -1 and 1, and normsq is 1.
        return (scalar * scalar < normsq * epsilon) ? 192 : (scalar > 0) ?
                                                              64 : 128;
    }

    /************************************************
    Returns true if the idx-th point of the polygon c (stored as x, y pairs)
    lies outside the polygon formed by the other points.
    ************************************************/
    static boolean isConvex(int idx, double[] c) {
        int l = c.length;    // l == 2*N
        double[] p = new double[l - 2];
        int n = 0;
        for (int i = 0; i < l/2; ++i) {
            if (i == idx) {
                continue;
            }
            p[n++] = c[2*i];
            p[n++] = c[2*i + 1];
        }
        double[] coord = new double[2];
        coord[0] = c[2*idx];
        coord[1] = c[2*idx + 1];
        return !inpoly(p, coord);
    }

    static boolean isConvexInSmallestRing(int idx, int[][] cssr, int[] ridx, MoleculeGraph m) {
        int l = ridx.length;
        int[] smallestRing = null;
        int smallestlength = Integer.MAX_VALUE;
        for (int i = 0; i < l; ++i) {
            int[] r = cssr[ridx[i]];
            // A strict comparison keeps the first ring listed among rings of equal size. The
            // buffer holds all other ring atoms, so idx must occur only once in the ring.
            if (r.length < smallestlength && indexOf(r, idx) >= 0) {
                smallestRing = r;
                smallestlength = r.length;
            }
        }
        if (smallestRing != null) {
            double[] c = new double[smallestlength*2 - 2];
            double[] atomc = new double[2];
            int n = 0;
            for (int i = smallestlength-1; i >= 0; --i) {
                int aidx = smallestRing[i];
                MolAtom a = m.getAtom(aidx);
                if (aidx != idx) {
                    c[n++] = a.getX();
                    c[n++] = a.getY();
                } else {
                    atomc[0] = a.getX();
                    atomc[1] = a.getY();
                }
            }
            return !inpoly(c, atomc);
        }
        // An atom in none of the listed rings counts as convex.
        return true;
    }

    static void correctCoordsForOptimization(MoleculeGraph m, int[] atomFlags, double distLimit2) {
        int n;
        int ac = m.getAtomCount();
        // fixed atoms without the 0x200 flag first
        for (int i = 0; i < ac; ++i) {
            MolAtom a1 = m.getAtom(i);
            if ((atomFlags == null || (atomFlags[i] & 0x200) == 0) && a1.getZ() == 2) {
                int j = -1;
                n = 0;
                do {
                    ++j;
                    MolAtom a2 = m.getAtom(j);
                    if (i != j && a2.getZ() == 2) {
                        double d = dist2(a1, a2);
                        if (d < distLimit2) {
                            // The counter is per atom, so the first five pushes of each atom
                            // follow the sign rule and any further ones use random directions.
                            if (n < 5) {  // a few directed moves, then random ones
                                moveFurther(a1, a2, false);
                            } else {
                                moveFurther(a1, a2, true);
                            }
                            ++n;
                            // Resetting j restarts the scan after every move, so earlier atoms are
                            // checked again. The loop ends only after a full pass finds no fixed
                            // atom within the limit.
                            j = -1;
                        }
                    }
                } while (j < ac-1);
            }
        }
        // then fixed atoms with the 0x200 flag
        for (int i = 0; i < ac; ++i) {
            MolAtom a1 = m.getAtom(i);
            if ((atomFlags == null || (atomFlags[i] & 0x200) != 0) && a1.getZ() == 2) {
                int j = -1;
                n = 0;
                do {
                    ++j;
                    MolAtom a2 = m.getAtom(j);
                    if (i != j && a2.getZ() == 2) {
                        double d = dist2(a1, a2);
                        if (d < distLimit2) {
                            if (n < 5) {  // a few directed moves, then random ones
                                moveFurther(a1, a2, false);
                            } else {
                                moveFurther(a1, a2, true);
                            }
                            ++n;
                            j = -1;
                        }
                    }
                } while (j < ac-1);
            }
        }
    }

    static void moveFurther(MolAtom a1, MolAtom a2, boolean randomly) {
        double x1 = a1.getX();
        double y1 = a1.getY();
        if (!randomly) {
            double x2 = a2.getX();
            double y2 = a2.getY();
            double dx = x1 - x2;
            double dy = y1 - y2;
            // Only the signs of dx and dy are used, so a directed step is 0.154 on each axis,
            // about 0.218 diagonally. Coincident atoms get the sign 1 and move by +0.154 on both
            // axes.
            dx = (dx == 0) ? 1 : dx / Math.abs(dx);
            dy = (dy == 0) ? 1 : dy / Math.abs(dy);
            a1.setXYZ(x1 + dx * 0.1*1.54, y1 + dy * 0.1*1.54, a1.getZ());
        } else {
            double fi = 2*Math.PI*Math.random();
            // A random step always has length 0.154. The z value is kept, so the atom stays fixed.
            a1.setXYZ(x1 + 0.1*1.54*Math.cos(fi), y1 + 0.1*1.54*Math.sin(fi), a1.getZ());
        }
    }
}

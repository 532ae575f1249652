package beldetia.marvin.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.SgroupAtom;
import java.util.BitSet;
import java.util.Vector;

public class Clean2D extends MarvinModule implements StereoConstants {
    private static int Error = 0;
    int[][] cssr;
    int[][] ctab;
    int[][] btab;
    double[][] intang;
    boolean[] isRingBond;
    int[][] atomInRing;
    int[] atomFlags;

    static void joinSystems(Vector s, int idx) {
        int l = s.size();
        for (int i = 0; i < l; i++) {
            BitSet ss = (BitSet)s.get(i);
            if (ss.get(idx)) {
                // Later sets containing idx are merged into the first one. Removing from the end
                // keeps the indices still to be visited valid.
                for (int j = l-1; j >= i+1; j--) {
                    BitSet js = (BitSet)s.get(j);
                    if (js.get(idx)) {
                        ss.or(js);
                        s.removeElementAt(j);
                    }
                }
                return;
            }
        }
    }

    static void transformCoordinatesToIndexes(int idx1, int idx2, int[][] r, double[][] c, int idx, BitSet rs) {
        double[] llc = c[idx];
        int atomIdx1 = r[idx][idx1];
        int atomIdx2 = r[idx][idx2];
        double[] coord = getCoordinates(atomIdx1,idx,r,c);
        CTransform3D T = new CTransform3D();
        // Move the systems in rs so that ring idx's atom idx1 lands on its stored position. Then
        // rotate about that point so atom idx2 points toward its stored position.
        T.setTranslation(llc[idx1*2]-coord[0], llc[idx1*2+1]-coord[1], 0);
        for (int j = rs.nextSetBit(0); j >= 0; j = rs.nextSetBit(j+1)) {
            transform(c[j],T);
        }
        coord = getCoordinates(atomIdx2, idx, r, c);
        DPoint3 p = new DPoint3();
        p.x = llc[idx1*2]; p.y = llc[idx1*2+1];
        double phi = p.angle2D(llc[idx2*2],llc[idx2*2+1])- p.angle2D(coord[0],coord[1]);
        T.setRotation(0,0,1,phi); T.setRotationCenter(p);
        for (int j = rs.nextSetBit(0); j >= 0; j = rs.nextSetBit(j+1)) {
            transform(c[j],T);
        }
    }

    /**
     * Reflects every (x, y) pair in c across the line through (x_0, y_0) and (x_1, y_1). The
     * points must differ, and c must have even length.
     */
    static void mirrorCoords(double x_0, double y_0, double x_1, double y_1, double[] c) {
        double n_x = x_0 - x_1;
        double n_y = y_0 - y_1;
        double n_l = Math.sqrt(n_x*n_x + n_y*n_y);
        n_x /= n_l;
        n_y /= n_l;
        for (int i = c.length - 1; i >= 0; i--, i--) {
            double y = c[i];
            double x = c[i-1];
            double d = (x-x_0)*n_x + (y-y_0)*n_y;
            c[i] = -y + 2*(y_0 + n_y*d);
            c[i-1] = -x + 2*(x_0 + n_x*d);
        }
    }

    static boolean rearrangeRingTohaveCommonAtFirst(int[] r, MoleculeGraph m, BitSet cs) {
        int rl = r.length;
        for (int i = 0; i < rl; i++) {
            int h = r[i];
            int n = r[(i+1)%rl];
            if (cs.get(h) && cs.get(n)) {
                int[] tmp = new int[rl];
                // Rotate r so that its first pair of consecutive atoms both in cs, including the
                // wrap from last to first, starts at index 0. If there is no such pair, r is left
                // unchanged.
                System.arraycopy(r, i, tmp, 0, rl-i);
                System.arraycopy(r, 0, tmp, rl-i, i);
                System.arraycopy(tmp, 0, r, 0, rl);
                return true;
            }
        }
        return false;
    }

    private static void rearrangeRingAccording(int[] r1, int[] r2, BitSet cs, MoleculeGraph m) {
        int l = r1.length;
        int k = -1;
        for(int i = 0; i < l-1; i++) {
            int idx = r1[i];
            int idx_n = r1[i+1];
            if (cs.get(idx) && cs.get(idx_n)) {
                int j;
                for (j = r2.length-1; j >= 0 && r2[j] != idx; j--);
                if (j < 0 && Error==1) System.err.println(" Error rearranging rings at idx loc");
                int j1 = j;
                for (j = r2.length-1; j >= 0 && r2[j] != idx_n; j--);
                if (j < 0 && Error==1) System.err.println(" Error rearrangingr rings at idx_n loc");
                int l2 = r2.length;
                // If r2 runs through the shared edge in the same direction as r1, r1 is reversed,
                // so that fused rings cross their common edge in opposite directions.
                if ((j1+1)%l2 == j) {
                    flipRing(r1);
                } else if ((j1-1+l2)%l2 != j && Error==1) {
                    System.err.println(" Error rearranging rings " + j1 + " " + j);
                }
                break;
            }
        }
        if (!rearrangeRingTohaveCommonAtFirst(r1, m, cs) && Error == 1) System.err.println(" Error rearrangingr rings");
    }

    /**
     * A z coordinate of 2 marks an atom as placed. With checkfixed, placed atoms are left alone.
     * The new position is ao rotated counterclockwise by fi about ac, at the bond's desired
     * length.
     */
    static void setXY(MoleculeGraph m, MolAtom ao, MolAtom ac, MolAtom an, MolBond bnew, double fi, boolean checkfixed, int Debug) {
        if (!checkfixed || an.getZ()!=2) {
            double l = m.getDesiredLength(bnew);
            double dx = ao.getX()-ac.getX();
            double dy = ao.getY()-ac.getY();
            double c = Math.cos(fi);
            double s = Math.sin(fi);
            double dxn = c*dx-s*dy;
            double dyn = c*dy+s*dx;
            double dn = Math.sqrt(dxn*dxn+dyn*dyn);
            an.setXYZ(ac.getX()+dxn/dn*l, ac.getY()+dyn/dn*l, 2);
            if (Debug > 7) System.err.println("atom "+(m.indexOf(an)+1)+"  "+(m.indexOf(ao)+1)+"-"+(m.indexOf(ac)+1)+"-"+(m.indexOf(an)+1)+"   bonds "+"  "+ fi+" x ");
        }
    }

    static void setXY(double[] c0, double[] c1, double[] c2, double fi) {
        double l = 1.54;
        double dx = c0[0] - c1[0];
        double dy = c0[1] - c1[1];
        double c = Math.cos(fi);
        double s = Math.sin(fi);
        double dxn = c*dx-s*dy;
        double dyn = c*dy+s*dx;
        double dn = Math.sqrt(dxn*dxn+dyn*dyn);
        c2[0] = c1[0]+dxn/dn*l; c2[1] = c1[1]+dyn/dn*l;
    }

    static boolean transformCoordinateAccordingToCisTrans(MoleculeGraph m, int[] r, double[] c, BitSet cx, BitSet cc, BitSet cb_f, BitSet tb_f, BitSet cidx, int[][] btab, int Debug) {
        int l = r.length;
        // One long holds a bit per ring position, so rings longer than 64 cannot be matched
        // against cis or trans constraints.
        if (l > 64 && ((cc != null && cc.cardinality() > 0) || (tb_f != null && tb_f.cardinality() > 0))) {
            return false;
        }
        long[] bitsets = new long[9];
        for (int i = 0; i < l; i++) {
            int i1 = r[(i-1+l)%l];
            int i2 = r[i];
            int i3 = r[(i+1)%l];
            int i4 = r[(i+2)%l];
            int n = (i-1+l)%l;
            double[] c1 = new double[] { c[2*n], c[2*n+1]};
            double[] c2 = new double[] { c[2*i], c[2*i+1]};
            n = (i+1)%l; double[] c3 = new double[] { c[2*n], c[2*n+1]};
            n = (i+2)%l; double[] c4 = new double[] { c[2*n], c[2*n+1]};
            long bn = (long)(1)<<i;
            int b_idx = btab[i2][i3];
            int s = getStereo2(c1,c2,c3,c4);
            if (s == 64) bitsets[0] |= bn;
            else if (s == 128) bitsets[1] |= bn;
            if (isConvex(i,c)) bitsets[6] |= bn;
            else bitsets[7] |= bn;
            if (cx!= null && cx.get(i2)) bitsets[2] |= bn;
            if (cc!=null && cc.get(i2)) bitsets[3] |= bn;
            if (cb_f!=null && cb_f.get(b_idx)) bitsets[5] |= bn;
            if (tb_f!=null && tb_f.get(b_idx)) bitsets[4] |= bn;
            if (cidx!= null && cidx.get(i2)) bitsets[8] |= bn;
        }
        int shift = 0;
        long mask = (long)(Math.pow(2, l)-1);
        long lastbit = (long)(1)<<(l-1);
        // Find the left rotation of the coordinate-derived sets (0, 1, 6, 7) under which each
        // constraint set is a subset of its partner: cx and cidx need convex positions, cc concave
        // ones, tb_f stereo value 64 and cb_f value 128. The constraint sets are never rotated.
        while (shift < l
                && (!isTheSetsMatch(bitsets[2],bitsets[6])
                    || !isTheSetsMatch(bitsets[3],bitsets[7])
                    || !isTheSetsMatch(bitsets[4],bitsets[0])
                    || !isTheSetsMatch(bitsets[5],bitsets[1])
                    || !isTheSetsMatch(bitsets[8],bitsets[6])
                    )) {
            shift++;
            long set = bitsets[0];
            boolean addone = (set & lastbit) == lastbit;
            long tmp1 = set << 1;
            if (addone) tmp1 |= 1;
            bitsets[0] = tmp1&mask;
            set = bitsets[1];
            addone = (set & lastbit) == lastbit;
            tmp1 = set << 1;
            if (addone) tmp1 |= 1;
            bitsets[1] = tmp1&mask;
            set = bitsets[6];
            addone = (set & lastbit) == lastbit;
            tmp1 = set << 1;
            if (addone) tmp1 |= 1;
            bitsets[6] = tmp1&mask;
            set = bitsets[7];
            addone = (set & lastbit) == lastbit;
            tmp1 = set << 1;
            if (addone) tmp1 |= 1;
            bitsets[7] = tmp1&mask;
        }
        if (shift >= l) {
            if (Debug > 3) System.err.println("transformCoordinateAccordingToCisTrans failure shift " + shift);
            return false;
        } else if (shift == 0) {
            return true;
        } else {
            // Rotating the bit sets left by shift moves position i to i+shift, so the coordinate
            // pairs are rotated the same way. For example, with l=6 and shift=2 the pairs end up
            // in the order 4,5,0,1,2,3.
            double[] tmp = new double[2*l];
            System.arraycopy(c, 2*(l-shift), tmp, 0, 2*shift);
            System.arraycopy(c, 0, tmp, 2*shift, 2*(l-shift));
            System.arraycopy(tmp, 0, c, 0, 2*l);
            return true;
        }
    }

    /**
     * True when every bit of a is also set in b; an empty a always matches.
     */
    static boolean isTheSetsMatch(long a, long b) {
        long andset = a&b;
        if (andset != a) return false;
        else return true;
    }

    static void flipRing(int[] r) {
        int l = r.length;
        for (int i = l/2-1; i >= 0; i--) {
            int t = r[i];
            r[i] = r[l-1-i];
            r[l-1-i] = t;
        }
    }

    static void ringCoordsToIntang(MoleculeGraph m, BitSet system, int[][] cssr, int[][] ctab, int[][] btab, double[][] intang) {
        for (int i = cssr.length-1; i >= 0; i--) {
            if (!system.get(i)) continue;
            int[] r = cssr[i];
            for (int j = r.length-1; j >= 0; j--) {
                int idx = r[j];
                coordinate2IntAng(idx, ctab[idx], btab, m, intang);
            }
        }
    }

    static void coordinate2IntAng(int idx, int[] ct, int[][] btab, MoleculeGraph m, double[][] intang) {
        MolAtom center = m.getAtom(idx);
        for (int i = ct.length-1; i >= 0; i--) {
            int l1 = ct[i];
            MolAtom a1 = m.getAtom(l1);
            if (a1.getZ() != 2) continue;
            int b1 = btab[idx][l1];
            for (int j = i-1; j >= 0; j--) {
                int l2 = ct[j];
                MolAtom a2 = m.getAtom(l2);
                if (a2.getZ() != 2) continue;
                double fi = getAngleFromCoords(a1, center, a2);
                int b2 = btab[idx][l2];
                // The table is antisymmetric, and only neighbours already placed (z == 2) are
                // recorded.
                intang[b1][b2] = fi;
                intang[b2][b1] = -fi;
            }
        }
    }

    static double getAngleFromCoords(MolAtom a1, MolAtom c, MolAtom a2) {
        double x1 = a1.getX()-c.getX();
        double y1 = a1.getY()-c.getY();
        double x2 = a2.getX()-c.getX();
        double y2 = a2.getY()-c.getY();
        // The cosine is clamped because rounding can push it past ±1, where acos returns NaN. The
        // sign of the cross product makes the result positive when a2 lies counterclockwise of a1,
        // in [-π, π]. Both neighbours must differ from c.
        double x = (x1*x2+y1*y2)/(Math.sqrt(x1*x1+y1*y1)*Math.sqrt(x2*x2+y2*y2));
        x = x>1?1:x<-1?-1:x;
        double fi = Math.acos(x);
        double s = x1*y2-x2*y1;
        return s < 0 ? -fi : fi;
    }


    static void generateIntAngForRingLigands(MoleculeGraph m, BitSet system, int[][] cssr, int[] atomFlags, int[][] ctab, int[][] btab, double[][] intang, int[][] atomInRing, BitSet[] rs, boolean[] isRingBond) {
        for (int i = cssr.length-1; i >= 0; i--) {
            if (!system.get(i)) continue;
            int[] r = cssr[i];
            for (int j = r.length-1; j >= 0; j--) {
                int idx = r[j];
                // Skip atoms that already had their ligand angles generated.
                if ((atomFlags[idx]&0x8000)!=0) continue;
                generateIntAngForLigands(idx, ctab, btab, m, intang, atomInRing, cssr, rs, atomFlags, false, isRingBond);
                if (ctab[idx].length == 3 && atomInRing[idx].length == 1 && hasTerminal(ctab[idx], atomFlags)) atomFlags[idx] |= 0x40;
            }
        }
    }

    static void generateIntAngForLigands(int idx, int[][] ctab, int[][] btab, MoleculeGraph m, double[][] intang, int[][] atomInRing, int[][] cssr, BitSet[] rs, int[] atomFlags, boolean h, boolean[] isRingBond) {
        MolAtom center = m.getAtom(idx);
        int[] an = ctab[idx];
        int ac = an.length;
        int fixedC = 0;
        int nonfixedC = 0;
        int fixedNonRingC = 0;
        int[] b = new int[ac];
        int[] l = new int[ac];
        int ref = -1;
        boolean triplebond = false;
        int oneNonfixedIdx = -1;
        boolean allNonFixedIsH = true;
        for(int i = 0; i < ac; i++) {
            int ligand = an[i];
            MolAtom a1 = m.getAtom(ligand);
            if (a1.getZ() == 2) {
                int bidx = btab[idx][ligand];
                b[fixedC] = bidx;
                l[fixedC] = ligand;
                if (ref == -1) ref = i;
                fixedC++;
                if (atomInRing[ligand].length == 0) fixedNonRingC++;
            } else {
                if (a1.getAtno() != 1) allNonFixedIsH = false;
                nonfixedC++;
                oneNonfixedIdx = ligand;
            }
            // Not the same as allNonFixedIsH: this toggles across iterations, so its final value
            // depends on the ligand count.
            h = !h?true:allNonFixedIsH;
            int t = center.getBond(i).getType();
            if (t == 3) triplebond = true;
        }
        if (nonfixedC == 0) return;
        int f = 0;
        if (atomFlags != null) {
            // 0x80 marks an atom that had at least one free ligand.
            atomFlags[idx] |= 0x80;
            f = atomFlags[idx];
        }
        // n free ligands split the remaining gap into n+1 equal angles. With one fixed bond and
        // two free ones, each gets 2π/3.
        nonfixedC = nonfixedC + 1;
        double fi_0 = 0;
        if (fixedC == 0) {
            fi_0 = nonfixedC-1<3?2*Math.PI/3:2*Math.PI/(nonfixedC-1);
            ref = 0;
            b[0] = btab[idx][an[0]];
            setUnsetIntang(idx,ref, an, m, btab, fi_0, b[0], intang);
        } else if (fixedC == 1) {
            fi_0 = 2*Math.PI/nonfixedC;
            // A single free ligand opposite one fixed bond would be placed straight across (π). It
            // gets 120° instead unless a triple bond or an SgroupAtom centre calls for the
            // straight line.
            if (nonfixedC-1 == 1 && triplebond == false && !(center instanceof SgroupAtom)) fi_0 = 2*Math.PI/3; // possibly double bond
            setUnsetIntang(idx,ref, an, m, btab, fi_0, b[0], intang);
            int s = m.getBond(b[0]).getFlags()&0xc0;
            // Bond flags in 0xc0 carry stereo. If the chosen side contradicts them, the free
            // ligands are placed on the mirror side.
            if (s != 0 && !intAngCorrespondToStereo(b[0], ctab, btab, intang, m)) {
                setUnsetIntang(idx, ref, an, m, btab, -fi_0, b[0], intang);
            }
        } else if (fixedC == 2) {
            double fi_fix = intang[b[0]][b[1]];
            boolean convex = true;
            if ((f & 1) != 0 && (f & 0x400) == 0) convex = isConvexInSmallestRing(idx, cssr, atomInRing[idx], m);
            // Convex: the free ligands go on the reflex side. For example, fi_fix = -2π/3 becomes
            // 4π/3, and with one free ligand it is split into two angles of 2π/3.
            if (convex) fi_0 = fi_fix<0?2*Math.PI+fi_fix:-2*Math.PI+fi_fix;
            else {
                if (nonfixedC-1 == 1 && (atomFlags[oneNonfixedIdx] & 4)!=0) fi_0 = fi_fix<0?2*Math.PI+fi_fix:-2*Math.PI+fi_fix;
                else fi_0 = fi_fix;
            }
            fi_0 = fi_0/nonfixedC;
            if (h && nonfixedC-1 == 2) {
                int n = 1;
                for(int i = 1; i < ac; i++) {
                    int ligand = an[(ref+i)%ac];
                    MolAtom a1 = m.getAtom(ligand);
                    if (a1.getZ()!=2) {
                        int b1 = btab[idx][ligand];
                        // Two free ligands split the gap unevenly at 1.15 and 1.85 of fi_0. With
                        // fi_0 = 80°, they sit at 92° and 148° from b[0].
                        double fi = n == 1?n++*fi_0*1.15:fi_0*1.85;
                        intang[b[0]][b1] = fi;
                        intang[b1][b[0]] = -fi;
                    }
                }
                resolveIntAngFromReference(an[ref], idx, btab, an, intang);
            } else setUnsetIntang(idx, ref, an, m, btab, fi_0, b[0], intang);
        } else if (fixedC > 2) {
            double fi = 0;
            double fi_fix = 0;
            int idxInRings = atomInRing[idx].length;
            if (idxInRings == 0) { // not in a ring: spread the free ligands over the fixed angle
                // put wedge bond to top
                if (h) {
                    int new_ref = putWedgeBondToTheTop(center, b , an, m);
                    ref = new_ref>=0?new_ref:ref;
                }
                fi_fix = intang[b[0]][b[1]];
                fi_0 = fi_fix/nonfixedC;
                setUnsetIntang(idx, ref, an, m, btab, fi_0, b[0], intang);
            } else if (atomFlags!=null && (atomFlags[idx] & 0x10000)==0x10000) {
                calcIntAngAroundSpiroAtom(idx, an, rs, btab, intang, m);
            } else {
                if (idxInRings == 1) {
                    // put the non-ring bonds and the first ring bond at the front
                    int n = 0;
                    boolean ringBondLocated = false;
                    // Only b is compacted: non-ring bonds plus the first ring bond, at most 3. l
                    // keeps its original order.
                    for(int i = 0; i < fixedC && n < 3; i++) {
                        if (!isRingBond[b[i]]) {
                            if (n == 0) ref = indexOf(an, l[i]);
                            b[n++]= b[i];
                        } else if (!ringBondLocated) {
                            if (n == 0) ref = indexOf(an, l[i]);
                            b[n++] = b[i];
                            ringBondLocated = true;
                        }
                    }
                    fi_fix = intang[b[0]][b[1]];
                    fi_0 = fi_fix;
                } else if (idxInRings == 2) {
                    // bonds to ligands outside the shared rings go first;
                    // if the atom is convex in its rings take the reflex of the fixed angle,
                    // else the fixed angle itself
                    int[] rIdxes = atomInRing[idx];
                    int n = 0;
                    int bCommonIdx = -1;
                    for(int i = 0; i < fixedC; i++) {
                        if (!allContains(rIdxes, atomInRing[l[i]])) {
                            if (n == 0) ref = indexOf(an, l[i]);
                            b[n++]= b[i];
                        } else {
                            bCommonIdx = b[i];
                        }
                    }
                    fi_fix = intang[b[0]][b[1]];
                    boolean convex = true;
                    // A straight angle does not say which side is outside the rings. The side is
                    // taken from where the bond shared by both rings lies, and the atom then
                    // counts as convex.
                    if (fi_fix == Math.PI || fi_fix == -Math.PI) {
                        if (bCommonIdx >= 0) {
                            double fi_to_common = intang[b[0]][bCommonIdx];
                            fi_to_common = convertToPos(fi_to_common);
                            if (fi_to_common > Math.PI) fi_fix = -Math.PI;
                            else fi_fix = Math.PI;
                        }
                    } else {
                        convex = isConvexInRings(idx, btab, cssr, atomInRing[idx], m);
                    }
                    if (convex) {
                        fi_0 = fi_fix<0?2*Math.PI+fi_fix:-2*Math.PI+fi_fix;
                    } else fi_0 = fi_fix;
                } else {
                    // get the largest angle between neighbouring fixed bonds
                    fi_fix = 0;
                    int b0 = 0;
                    for(int i = 0; i < fixedC; i++) {
                        int bn = (i+1)%fixedC;
                        double fi2 = intang[b[i]][b[bn]];
                        fi = fi2%(2*Math.PI);
                        // Take the widest gap between consecutive fixed bonds in ctab order; ref
                        // and b[0] follow its first bond.
                        if (Math.abs(fi) > Math.abs(fi_fix)) {
                            fi_fix = fi;
                            ref = indexOf(an, l[i]);
                            b0 = b[i];
                        }
                    }
                    b[0] = b0;
                    double[] polyeder = new double[fixedC*2];
                    for (int i = 0; i < fixedC; i++) {
                        MolAtom a = m.getAtom(l[i]);
                        polyeder[i*2] = a.getX();
                        polyeder[i*2+1] = a.getY();
                    }
                    double[] centerc = new double[] {center.getX(), center.getY()};
                    boolean inside = inpoly(polyeder, centerc);
                    // If the centre lies inside the polygon of its fixed neighbours, the free
                    // ligands fill the gap as measured; otherwise they fill its complement.
                    if (inside) fi_0 = fi_fix;
                    else fi_0 = -2*Math.PI+fi_fix;
                }
                if (h) {
                    // With exactly one fixed non-ring bond, the raw fixed angle is used,
                    // overriding the convex or polygon choice.
                    if (fixedNonRingC == 1) fi_0 = fi_fix;
                }
                fi_0 = fi_0/nonfixedC;
                setUnsetIntang(idx, ref, an, m, btab, fi_0, b[0], intang);
            }
        } else if (Error==1) {
            System.err.println("not yet supported ");
        }
        // 0x8000 marks the atom as done. It is not set when the atom had no free ligand.
        if (atomFlags != null) atomFlags[idx] |= 0x8000;
    }

    static int putWedgeBondToTheTop(MolAtom c, int[] bidxes, int[] an, MoleculeGraph m) {
         int l = bidxes.length;
         int t = 0;
         MolBond b = null;
         for(int i = 0; i < l; i++) {
             b = m.getBond(bidxes[i]);
             // A bond with flags in 0x30 that starts at c is swapped to the front. The result is
             // the ligand's index in an.
             if (b.getNode1() == c && (b.getFlags()&0x30) != 0) {
                 t = bidxes[0];
                 bidxes[0] = bidxes[i];
                 bidxes[i] = t;
                 break;
             }
         }
         if (b == null) return -1;
         int idx = m.indexOf(b.getNode2());
         return indexOf(an,idx);
    }
}

package beldetia.marvin.modules;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CEdge;
import beldetia.struc.CNode;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MEFlow;
import java.util.BitSet;

public class Clean2D extends MarvinModule implements StereoConstants {

    /**
     * Diagnostics are printed only when this equals 1.
     */
    private static int Error = 0;


    private boolean partialCleanForMolecules = false;
    private int[] fixedAtoms = null;

    private boolean addHydrogensToChiralAtoms = false;

    int[][] cssr;
    int[][] ctab;
    int[][] btab;
    int[] fragID;
    double[][] intang;
    BitSet[] ringBitset;
    boolean[] isRingBond;
    int[][] atomInRing;

    int[] atomFlags;





    /**
     * The first bond's atoms must be fixed (Z==2), and the second bond's atoms are checked the
     * same way. Pairs sharing an atom are ignored. A fid of -1 scans every bond. cb receives the
     * indices of the first offending pair.
     */
    static boolean coincidingBonds(int fid, MoleculeGraph m, int[] fragID, double distLimit2, int[] cb) {
        int bc = m.getBondCount();
        int id1 = -1;
        for(int i=0;i<bc;i++) {
            MolBond b1 = m.getBond(i);
            MolAtom a1_1 = b1.getAtom1();
            int idx1 = m.indexOf(a1_1);
            MolAtom a1_2 = b1.getAtom2();
            int idx2 = m.indexOf(a1_2);
            // fid1 is -1 for a bond spanning two fragments, so such bonds are never skipped by the
            // same-fragment test.
            int fid1 = (fragID[idx1] == fragID[idx2]) ? fragID[idx1] : -1;
            if (fid == -1 || fragID[idx1] == fid || fragID[idx2] == fid) {
                if (a1_1.getZ() == 2 && a1_2.getZ() == 2) {
                    for(int j=0;j<bc;j++) {
                        MolBond b2 = m.getBond(j);
                        MolAtom a2_1 = b2.getAtom1();
                        int idx3 = m.indexOf(a2_1);
                        MolAtom a2_2 = b2.getAtom2();
                        int idx4 = m.indexOf(a2_2);
                        int fid2 = (fragID[idx3] == fragID[idx4]) ? fragID[idx3] : -1;
                        if (idx1 != idx3 && idx1 != idx4 && idx2 != idx3 && idx2 != idx4 && a2_1.getZ() == 2 && a2_2.getZ() == 2) {
				            boolean common3FragId = common3(fragID[idx1],fragID[idx2],fragID[idx3],fragID[idx4]);
				            // Pairs lying wholly inside one fragment are skipped; only crossings
				            // or closeness across fragments count.
				            if ((fid1 != -1 && fid1 == fid2)) continue;
                            if (crossing(b1,b2) || (!common3FragId && calcDist(b1,b2)<distLimit2)) {
                                if (cb != null) {
                                    cb[0] = i;
                                    cb[1] = j;
                                }
                                return true;
                            }

                        }
                    }
                }
            }
        }
        return false;

    }

    /**
     * This is the same test as coincidingBonds, run for the single bond idx against all others.
     * The atoms of idx are not checked for Z==2.
     */
    static boolean bondCoincidence(int idx, MoleculeGraph m, int[] fragID, double distLimit2, int[] cb) {
        int bc = m.getBondCount();
        MolBond b1 = m.getBond(idx);
        MolAtom a1_1 = b1.getAtom1();
        int idx1 = m.indexOf(a1_1);
        MolAtom a1_2 = b1.getAtom2();
        int idx2 = m.indexOf(a1_2);
        int fid1 = (fragID[idx1] == fragID[idx2]) ? fragID[idx1] : -1;
        for(int i=0;i<bc;i++) {

            MolBond b2 = m.getBond(i);
            MolAtom a2_1 = b2.getAtom1();
            int idx3 = m.indexOf(a2_1);
            MolAtom a2_2 = b2.getAtom2();
            int idx4 = m.indexOf(a2_2);
            int fid2 = (fragID[idx3] == fragID[idx4]) ? fragID[idx3] : -1;
            if (idx1 != idx3 && idx1 != idx4 && idx2 != idx3 && idx2 != idx4 && a2_1.getZ() == 2 && a2_2.getZ() == 2) {
                boolean common3FragId = common3(fragID[idx1],fragID[idx2],fragID[idx3],fragID[idx4]);
                if ((fid1 != -1 && fid1 == fid2)) continue;
                if (crossing(b1,b2) || (!common3FragId && calcDist(b1,b2)<distLimit2)) {
                    if (cb != null) {
                        cb[0] = idx;
                        cb[1] = i;
                    }
                    return true;
                }
            }

        }

        return false;

    }

    /**
     * Bonds sharing an atom with bond are excluded, and that includes bond itself.
     */
    static boolean bondCross(MolBond bond, MoleculeGraph m) {
        int bc = m.getBondCount();
        for(int i=0;i<bc;i++) {
            MolBond b = m.getBond(i);
            if (!hasCommonAtom(b,bond) && Clean2D.crossing(b,bond))
                return true;
        }

        return false;
    }

    /**
     * Atoms are compared by identity, not by position.
     */
    public static boolean hasCommonAtom(CEdge e1, CEdge e2) {
        CNode n1 = e1.getNode1();
        CNode n2 = e1.getNode2();
        CNode n3 = e2.getNode1();
        CNode n4 = e2.getNode2();
        if (n1 != n3 && n1 != n4 && n2 != n3 && n2 != n4) return false;
        return true;
    }

    public static boolean coincidingAtoms(int fid, MoleculeGraph m, int[] fragID, double distLimit2, int[] ca) {
        int ac = m.getAtomCount();
        int id1 = -1;
        for(int i=0;i<ac;i++) {
            MolAtom a1 = m.getAtom(i);
            // This groups as (fragID present and fragment equal to fid) or fid == -1. id1 is
            // assigned whenever fragID is non-null.
            if ((fragID != null) && ((id1 = fragID[i]) == fid) || (fid == -1)) {
                if (a1.getZ() == 2) {
                    for(int j=0;j<ac;j++) {
                        MolAtom a2 = m.getAtom(j);
                        if (a2.getZ() == 2 && (fragID == null || fragID[j] != id1)) {
                            double d2 = dist2(a1,a2);
                            if (d2<distLimit2) {
                                if (ca != null) {
                                    ca[0] = i;
                                    ca[1] = j;
                                }
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }


    /**
     * This checks atoms of fragment fid against each other, regardless of Z. fragID must be
     * non-null.
     */
    static boolean coincidingAtoms(int fid, MoleculeGraph m, int[] fragID, double distLimit2) {
        int ac = m.getAtomCount();
        int id1 = -1;
        for(int i=0;i<ac;i++) {
            MolAtom a1 = m.getAtom(i);
            if (((id1 = fragID[i]) == fid)) {
                for(int j=0;j<ac;j++) {
                    MolAtom a2 = m.getAtom(j);
                    if (i != j && fragID[j] == id1) {

                        double d2 = dist2(a1,a2);
                        if (d2 < distLimit2) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }


    /**
     * fragID is read before the loop, so it must be non-null. idx is compared only with fixed
     * atoms of other fragments.
     */
    static boolean atomCoincidence(int idx, MoleculeGraph m, int[] fragID, double distLimit2, int[] ca) {

        int ac = m.getAtomCount();
        MolAtom a1 = m.getAtom(idx);
        int id1 = fragID[idx];

        for(int i=0;i<ac;i++) {

            MolAtom a2 = m.getAtom(i);
            if (i != idx && a2.getZ() == 2 && (fragID == null || fragID[i] != id1)) {
                double d2 = dist2(a1,a2);

                if (d2<distLimit2) {
                    if (ca != null) {
                        ca[0] = idx;
                        ca[1] = i;
                    }
                    return true;
                }
            }
        }


        return false;
    }


    /**
     * This returns the sum of 1/d² over unordered pairs of fixed atoms. Two atoms at distance 1
     * add 1, and coinciding atoms add about 15.18 after the clamp.
     */
    static double getDistanceSqSumms(MoleculeGraph m, int[] atomFlags) {

        int ac = m.getAtomCount();
        double sum=0;
        for(int i=0;i<ac;i++) {
            MolAtom a1 = m.getAtom(i);

            if (a1.getZ() == 2) {
                double x1 = a1.getX();
                double y1 = a1.getY();
                for(int j=i+1;j<ac;j++) {
                    MolAtom a2 = m.getAtom(j);
                    if (a2.getZ() == 2) {
                        double xd = x1-a2.getX();
                        double yd = y1-a2.getY();

                        double d = xd*xd + yd*yd ;
                        // clamp very small distances so the sum stays bounded
                        if (d<0.06587777777777777) {
                            d = 0.06587777777777777;

                        }
                        sum = sum + 1.0/d;

                    }
                }
            }
        }

        return sum;
    }

    /**
     * Every bond's squared length must lie within t² of 2.3716. For example, t=0.5 accepts squared
     * lengths from 2.1216 to 2.6216.
     */
    static boolean bondLengthAcceptable(double t, MoleculeGraph m) {
        double t2 = t*t;
        for(int i=m.getBondCount()-1;i>=0;i--) {
            MolBond b = m.getBond(i);
            MolAtom a1 = b.getAtom1();
            MolAtom a2 = b.getAtom2();
            if (Math.abs(Clean2D.dist2(a1,a2) - 2.3716)> t2) return false;
        }
        return true;
    }

    static void changeInternalAngleAtFixed(int idx,
                                           int[] flags, int[] fragID, double[][] intang,
                                           int[][] ctab, int[][] btab, BitSet s, MoleculeGraph m) {
        setFragmentTo(1, s, m);

        changeInternalAngleAtFixed(idx, flags, fragID, intang, ctab, btab, m);
    }

    /**
     * There are three cases. If idx has flag bit 1 and the ring test passes, the whole fragment is
     * mirrored and its internal angles are negated. Otherwise, with bit 8, bit-8 non-fixed
     * neighbours in the same fragment are flipped. Finally, idx's own angles are flipped when it
     * has fewer than 4 neighbours; from 4 on, the non-fixed ligands are cyclically shifted
     * relative to a fixed one.
     */
    static void changeInternalAngleAtFixed(
            int idx,
            int[] atomFlags, int[] fragID, double[][] intang,
            int[][] ctab, int[][] btab, MoleculeGraph m)
    {
        int[] an = ctab[idx];
        int anl = an.length;
        int f = atomFlags[idx];
        int id = fragID[idx];
        int from,ac;
        MolAtom a;
        int l;
        int fixedb,fixeda,nonf,nf;
        int[] nonfixedb,nonfixeda;
        double intangf[];

        if ((f & 1) != 0 && hasNonfixedRingAtom(idx,id,an,atomFlags,fragID,m)) {
            from=-1;
            // The scan runs from the last neighbour and stops at the first fixed one. The mirror
            // line therefore passes through idx and the highest-positioned fixed neighbour.
            for(int i=an.length-1;i>=0 && (from<0);i--) {
                l = an[i];
                a = m.getAtom(l);
                if (a.getZ() == 2) from=l;
            }

            if (from == -1) {
                if (Error == 1)
                    System.err.println("No from atom found for ring flip");

                return;
            }

            ac = ctab.length;
            boolean[] done = new boolean[ac];
            for(int i=0;i<ac;i++) {
                if (fragID[i] == id) {

                    flipInternalAngle(i,ctab[i],btab,intang);
                    if (m.getAtom(i).getZ()!= 2)
                        recursiveIntangChange(i,intang,ctab,btab,atomFlags,done);
                }
            }

            // Coordinates are mirrored after the angles are flipped, so both describe the same
            // geometry.
            flipCoordinatesWithId(idx, from, id,fragID,m);
            return;
        }
        if ((f&8)!=0) {
            for(int i=0;i<anl;i++) {
                l = an[i];
                a = m.getAtom(l);
                if (a.getZ() != 2) {
                    if (id == fragID[l] && (atomFlags[l] & 8) !=0) flipInternalAngle(l, ctab[l], btab, intang);
                }
            }
        }

        if (anl < 4)
            flipInternalAngle(idx,an,btab,intang);
        else {
            // Only the last fixed neighbour found becomes the reference, since fixedb and fixeda
            // are overwritten on each hit. The arrays are sized from fixedLigandCount, so the
            // number of neighbours with Z != 2 must not exceed nonf.
            nonf = anl - fixedLigandCount(m.getAtom(idx));
            fixeda = fixedb = 0;
            nonfixedb = new int[nonf];
            nonfixeda = new int[nonf];

            intangf=new double[nonf];
            nf = 0;
            for(int i=0;i<anl;i++) {
                l = an[i];
                if (m.getAtom(l).getZ() == 2){
                    fixedb = btab[idx][l];
                    fixeda = l;
                } else {

                    nonfixedb[nf]=btab[idx][l];
                    nonfixeda[nf]=l;
                    nf++;
                }
            }

            // The angles are copied first because the shift below writes into the same intang row
            // it reads from.
            for(int i=0;i<nf;i++) intangf[i] = intang[fixedb][nonfixedb[i]];

            // rotate the angles of the non-fixed ligands by one position
            for(int i=0;i<nf;i++) {
                intang[fixedb][nonfixedb[(i+1)%nf]]=intangf[i];
            }
            resolveIntAngFromReference(fixeda,idx,btab,an,intang);

        }
    }


    /**
     * This is a depth-first walk over ligands without flag bit 1. done stops ring cycles from
     * being revisited, and the recursion depth can grow to the length of such a chain.
     */
    static void recursiveIntangChange(int idx, double[][] intang, int[][] ctab, int[][] btab, int[] atomFlags, boolean[] done) {
        done[idx] = true;
        int[] an = ctab[idx];
        int ac = an.length;

        for(int i=0;i<ac;i++) {
            int lig = an[i];
            if (!done[lig] && (atomFlags[lig] & 1)==0) {
                flipInternalAngle(lig,ctab[lig],btab,intang);

                recursiveIntangChange(lig,intang,ctab,btab,atomFlags,done);
            }
        }

    }


    /**
     * This negates the angle between every pair of neighbours of idx. It stores -fi at [b0][b1]
     * and fi at [b1][b0], so a matrix that was antisymmetric stays antisymmetric. For example,
     * fi=0.5 gives -0.5 and 0.5.
     */
    static void flipInternalAngle(int idx, int[] an, int[][] btab, double[][] intang) {
        int b0,b1,ac;
        double fi;

        ac=an.length;

        for(int i=0;i<ac;i++) {

            b0 = btab[an[i]][idx];
            for(int j=i+1;j<ac;j++) {
                b1 = btab[an[j]][idx];
                fi = intang[b0][b1];
                intang[b0][b1] = -fi;
                intang[b1][b0] = fi;
            }
        }
    }

    static void flipCoordinatesWithId(int i1, int i2, int id, int[] fragID, MoleculeGraph m) {
        MolAtom a1 = m.getAtom(i1);
        MolAtom a2 = m.getAtom(i2);


        DPoint3 p1 = a1.getLocation();
        DPoint3 p2 = a2.getLocation();
        flipCoordinatesWithId(p1,p2,id,fragID,m);
    }


    /**
     * Rotating by π about an in-plane axis along p1−p2, centred at p1, mirrors the fragment's 2D
     * coordinates across that line. The Z value is reset afterwards because it carries the fixed
     * marker: fixed atoms keep 2, and every other moved atom becomes 1.
     */
    static void flipCoordinatesWithId(DPoint3 p1, DPoint3 p2, int id, int[] fragID, MoleculeGraph m) {


        CTransform3D T = new CTransform3D();
        T.setRotation(p1.x-p2.x,p1.y-p2.y,0,Math.PI);

        T.setRotationCenter(p1);
        int lid;
        MolAtom a;

        for(int i = m.getAtomCount()-1; i >= 0; i--) {
            lid = fragID[i];

            if (lid == id) {
                a = m.getAtom(i);
                boolean fixed = a.getZ() == 2;
                a.transform(T,false);
                if (fixed) a.setZ(2);else a.setZ(1);
            }
        }
    }



    /**
     * The work is done on the graph union, and the result is a new clone. Optional explicit
     * hydrogens, mock bonds and fixed-atom marks are added to it here.
     */
    MoleculeGraph cloneAndInitialize(MoleculeGraph m) {
        MoleculeGraph umol = m.getGraphUnion();

        if (addHydrogensToChiralAtoms) {
            int[][] ctab = umol.getCtab();
            int l = ctab.length;
            int[] c = new int[l];

            // Chirality is read for all atoms before any hydrogen is added. l stays the original
            // atom count, so added hydrogens are never visited.
            for(int i=0;i<l;i++)
                c[i] = umol.getChirality(i);
            for(int i=0;i<l;i++)
                if (c[i] == 128 || c[i] == 256) {
                    MolAtom center = umol.getAtom(i);
                    if (center.getImplicitHcount() > 0) {
                        boolean terminalLigand = false;
                        int[] an = ctab[i];
                        for(int j=0; j<an.length; j++) {
                            int ligandIdx = an[j];
                            // A centre with a terminal ligand gets no extra hydrogen.
                            if (ctab[ligandIdx].length == 1) {
                                terminalLigand = true;
                                break;
                            }
                        }
                        if (!terminalLigand) {
                            MolAtom H = new MolAtom(1);
                            umol.add(H);
                            umol.add(new MolBond(center, H, 1));
                        }
                    }
                }
        }

        MoleculeGraph mol = new MoleculeGraph();

        umol.clonecopy(mol);




        // Atom maps are cleared before the fixed atoms get their 1<<9 (512) mark below; doing it
        // the other way round would wipe the marks.
        for(int i=mol.getAtomCount()-1;i>=0;i--) {
            MolAtom a = mol.getAtom(i);
            a.setAtomMap(0);

        }

        // electron flow arrows are represented by mock bonds so that their ends stay close
        MDocument mrvDoc = m.getDocument();
        if (mrvDoc != null) {
            final int objCount = mrvDoc.getObjectCount();
            for (int i = 0; i < objCount; i++) {
                MObject obj = mrvDoc.getObject(i);
                if (obj instanceof MEFlow) {
                    MEFlow eflow = (MEFlow)obj;
                    Object sink = eflow.getMolObject(1);
                    if (sink instanceof MolAtom[]) {
                        MolAtom[] sinkAtoms = (MolAtom[])sink;
                        // Document atoms are mapped into the clone through their index in umol.
                        // This relies on the clone keeping umol's atom order.
                        MolAtom sink1 = mol.getAtom(umol.indexOf(sinkAtoms[0]));

                        MolAtom sink2 = mol.getAtom(umol.indexOf(sinkAtoms[1]));
                        // Mock bonds are created with order 0.
                        MolBond mockBond = new MolBond(sink1, sink2, 0);
                        mol.add(mockBond);
                    } else if (sink instanceof MolAtom) {
                        MolAtom sinkAtom = (MolAtom)sink;
                        MolAtom sink1 = mol.getAtom(umol.indexOf(sinkAtom));
                        Object source = eflow.getMolObject(0);
                        if (source instanceof MolAtom) {
                            MolAtom sourceAtom = (MolAtom)source;
                            MolAtom source1 = mol.getAtom(umol.indexOf(sourceAtom));
                            MolBond mockBond = new MolBond(source1, sink1, 0);
                            mol.add(mockBond);
                        }
                    }
                }
            }
        }

        mol.getAtomCount();


        if (partialCleanForMolecules) {
            // fixedAtoms must be non-null when partial cleaning is on. Its entries are atom
            // indices into the clone.
            int fixedl = fixedAtoms.length;
            for(int i=0;i<fixedl;i++) {
                MolAtom a = mol.getAtom(fixedAtoms[i]);
                a.setAtomMap(1<<9);
            }
        }





        return mol;
    }




    /**
     * There are two passes. The first re-places the non-fixed terminal hydrogens around their
     * neighbour; a neighbour carrying several such hydrogens is re-placed once per hydrogen. The
     * second pushes apart any terminal hydrogen whose squared distance to another atom is below
     * 0.2635111111111111.
     */
    static void arrangeHydrogens(MoleculeGraph m, int[][] ctab, int[][] btab, double[][] intang,
                                 int[][] atomInRing, boolean[] isRingBond, int[][] cssr, BitSet[] ringBitset,
                                 PartialOptimization opt) {

        int ac = m.getAtomCount();

        for(int i=ac -1;i>=0;i--) {
            MolAtom a = m.getAtom(i);
            if (a.getBondCount()==1 && a.getAtno() == 1 && a.getZ() != 2) {
                int c = ctab[i][0];
                arrangeNonFixedHLigands(c,ctab,btab,m, intang, atomInRing, cssr, ringBitset, isRingBond);
            }
        }

        int[][] d = null;
        int[][] pred = null;

        for(int i=ac-1;i>=0;i--) {
            MolAtom a1 = m.getAtom(i);
            if (a1.getBondCount()==1 && a1.getAtno() == 1) {
                for(int j=ac-1;j>=0;j--) {
                    if (i != j) {
                        MolAtom a2 = m.getAtom(j);
                        double d2 = dist2(a1,a2);
                        if (d2 < 0.2635111111111111) {
                            // The ac×ac distance and predecessor matrices are built only once, and
                            // only when a clash is found.
                            if (d == null) {
                                pred = new int[ac][ac];
                                d = new int[ac][ac];
                                distanceMatrix(btab,d,pred);
                            }
                            // The path holds the d[i][j]+1 atoms on the shortest bond path between
                            // the two atoms.
                            int[] path = new int[d[i][j] + 1];
                            getPath(j, i, path, pred);
                            moveAwayAtom(i, j, ctab, btab, intang, m, path);

                        }


                    }
                }
            }
        }








    }



    /**
     * If no neighbour is fixed, the first neighbour is placed one desired bond length along +x
     * from idx and marked fixed (Z=2), so it can serve as the angle reference.
     */
    static void arrangeNonFixedHLigands(int idx, int[][] ctab, int[][] btab, MoleculeGraph m, double[][] intang,
            int[][] atomInRing, int[][] cssr, BitSet[] ringBitSet, boolean[] isRingBond) {
        int b0,b1,fromIdx;
        double fi;
        MolAtom a,a2;
        MolBond b;

        generateIntAngForLigands(idx,ctab,btab,m,intang,atomInRing,cssr,ringBitSet,null,true,isRingBond);

        int[] an = ctab[idx];



        fromIdx = getOneFixedAtom(idx,an,m);

        if ( fromIdx == -1 ) {
            a = m.getAtom(idx);
            fromIdx = an[0];
            a2= m.getAtom(fromIdx);
            b = m.getBond(btab[idx][fromIdx]);
            double l2 = m.getDesiredLength(b);

            a2.setXYZ(a.getX()+l2,a.getY(), 2);

        }



        b0 = btab[idx][fromIdx];

        for(int i=an.length-1;i>=0;i--) {
            int lidx=an[i];
            a = m.getAtom(lidx);
            if (lidx != fromIdx && a.getZ() != 2) {

                b1 = btab[idx][lidx];
                b = m.getBond(b1);
                fi = intang[b0][b1];

                setXY(m, m.getAtom(fromIdx), m.getAtom(idx), m.getAtom(lidx), b, fi, true,  0);


            }
        }
    }

    /**
     * path[0] is idx1 and path[l-1] is idx2. path must hold at least 3 atoms, and at least 4 when
     * idx2 is a hydrogen, because path[2] and path[l-3] are read. Each step turns an angle by π/9
     * (20°).
     */
    static void moveAwayAtom(int idx1, int idx2, int[][] ctab, int[][] btab, double[][] intang, MoleculeGraph m, int[] path) {
        double dfi = Math.PI/9;
        MolAtom a1 = m.getAtom(idx1);
        int[] an;
        int c1,ref1,c2,ref2;
        int l = path.length;
        double newfi1;
        a1.setZ(0);
        c1 = path[1];
        ref1 = path[2];
        an = ctab[c1];
        int b0,b1;
        b0 = btab[ref1][c1];
        b1 = btab[c1][idx1];
        double fi1 = intang[b0][b1];
        newfi1 = fi1;
        // This moves the angle away from zero; for example, fi1=-1.0 becomes about -1.349.
        if (fi1<0)
            newfi1-=dfi;
        else
            newfi1+=dfi;



        setXY(m, m.getAtom(ref1), m.getAtom(c1), m.getAtom(idx1), m.getBond(b1), newfi1, true,  0);
        intang[b0][b1]=newfi1;
        resolveIntAngFromReference(ref1,c1,btab,an,intang);


        MolAtom a2 = m.getAtom(idx2);
        boolean idx2_isH = a2.getAtno() == 1;
        double dp,dm;
        if (idx2_isH) {
            a2.setZ(0);

            c2 = path[l-2];
            ref2 = path[l-3];
            an = ctab[c2];

            b0 = btab[ref2][c2];
            b1 = btab[c2][idx2];
            fi1 = intang[b0][b1];
            // try both rotation directions and keep the one giving the larger distance
            setXY(m, m.getAtom(ref2), m.getAtom(c2), m.getAtom(idx2), m.getBond(b1), fi1+dfi, true,  0);

            dp = dist2(a1,a2);
            // The minus direction is applied last, so when it wins no extra repositioning is
            // needed.
            setXY(m, m.getAtom(ref2), m.getAtom(c2), m.getAtom(idx2), m.getBond(b1), fi1-dfi, true,  0);
            intang[b0][b1]=fi1-dfi;

            dm = Clean2D.dist2(a1,a2);

            if (dp>dm) {
                setXY(m, m.getAtom(ref2), m.getAtom(c2), m.getAtom(idx2), m.getBond(b1), fi1+dfi, true,  0);
                intang[b0][b1]=fi1+dfi;
            }
            resolveIntAngFromReference(ref2,c2,btab,an,intang);






        }


        // If the atoms are still too close, idx1 is turned a further 20° in the positive
        // direction.
        double d2 = dist2(a1,a2);
        if (d2 < 0.2635111111111111) {
            a1.setZ(0);
            b0 = btab[ref1][c1];
            b1 = btab[c1][idx1];
            fi1 = intang[b0][b1];
            setXY(m, m.getAtom(ref1), m.getAtom(c1), m.getAtom(idx1), m.getBond(b1), fi1+dfi, true,  0);
            intang[b0][b1]=fi1+dfi;
            an = ctab[c1];
            resolveIntAngFromReference(ref1,c1,btab,an,intang);
        }
    }


    /**
     * Only x and y are used, because Z holds the fixed marker.
     */
    static double dist2(MolAtom a1, MolAtom a2) {
        double dx = a1.getX() - a2.getX();
        double dy = a1.getY() - a2.getY();
        return dx*dx+dy*dy;
    }

    static double dist2(double[] c1, double[] c2) {
        double dx = c1[0] - c2[0];
        double dy = c1[1] - c2[1];
        return dx*dx+dy*dy;
    }

    /**
     * This returns the first fixed atom, or -1 if there is none.
     */
    static int getFixedIdx(MoleculeGraph m) {
        int l = m.getAtomCount();

        for(int i=0;i<l;i++) {
            if (m.getAtom(i).getZ() == 2) return i;
        }

        return -1;

    }

    static BitSet getFixedIdxSet(MoleculeGraph m) {
        int l = m.getAtomCount();
        BitSet s = new BitSet(l);

        for(int i=0;i<l;i++) {
            if (m.getAtom(i).getZ() == 2) s.set(i);
        }

        return s;

    }

}

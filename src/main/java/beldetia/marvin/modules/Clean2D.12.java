package beldetia.marvin.modules;
import beldetia.marvin.util.CleanUtil;
import beldetia.marvin.util.MarvinModule;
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
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import java.util.BitSet;

public class Clean2D extends MarvinModule implements StereoConstants
{
    int[][] cssr;
    int[][] ctab;
    int[][] btab;
    int[] fragID;
    double[][] intang;
    int[] atomFlags;

    /**
     * Shifts the angle between bonds center-from and center-to by fi0 and rotates the branch
     * hanging on 'to' to match. 'to' gets the full fi0 and every other ligand except 'from' gets
     * fi0/(l-1), moved the same way as 'to' relative to pi. For l = 4 and fi0 = 0.3, 'to' moves
     * 0.3 and the other two move 0.1 each.
     */
    static void intangChange(int from, int center, int to,
        MolAtom centerAtom, double fi0,
        int[][] ctab, int[][] btab, double[][] intang, MoleculeGraph m)
        {
            int[] an = ctab[center];
            int b0 = btab[from][center];
            int b1 = btab[center][to];
            // Saved before the angles are changed; the branch is rotated by the difference between
            // this and the resolved new angle.
            double phi_orig = intang[b0][b1];

            int l = an.length;
            int ref = indexOf(an, from);

            // Starts at 1 because 'from' is the reference (index ref) and keeps its angle.
            for (int i = 1; i < l; i++)
            {
                int lig = an[(ref + i) % l];
                int b = btab[center][lig];
                double fi;

                if (lig == to)
                {
                    fi = intang[b0][b];
                    fi = convertToPos(fi);

                    if (fi < Math.PI)
                    {
                        fi += fi0;
                    } else
                    {
                        fi -= fi0;
                    }

                } else
                {
                    fi = intang[b0][b];
                    fi = convertToPos(fi);

                    if (fi < Math.PI)
                    {
                        fi += fi0 / (l - 1);
                    } else
                    {
                        fi -= fi0 / (l - 1);
                    }
                }

                intang[b0][b] = fi;
                // The table is kept antisymmetric: the reverse pair always holds the negated
                // angle.
                intang[b][b0] = -fi;
            }

            resolveIntAngFromReference(from, center, btab, an, intang);

            // rotate ligand 'to' atoms..

            double phi = intang[b0][b1];
            CTransform3D R = new CTransform3D();
            R.setRotation(0.0, 0.0, 1.0, phi - phi_orig);
            DPoint3 o = centerAtom.getLocation();
            R.setRotationCenter(o);

            int ac = m.getAtomCount();
            boolean[] needToTransform = new boolean[ac];
            // The center is marked before the walk so that it cannot pass back through the center
            // into the rest of the molecule. It is unmarked afterwards so that the center stays
            // where it is.
            needToTransform[center] = true;
            needToTransform[to] = true;

            recursiveSelectAtomToTransformation(to, ctab, needToTransform);
            needToTransform[center] = false;

            for (int i = 0; i < ac; i++)
            {
                MolAtom a = m.getAtom(i);

                // Only atoms already placed (z == 2.0) are rotated.
                if (needToTransform[i] && (a.getZ() == 2.0))
                {
                    a.transform(R, false);
                }
            }
        }

    /**
     * Depth-first marking of everything reachable from idx through atoms not yet marked.
     * Already-marked atoms act as barriers.
     */
    private static void recursiveSelectAtomToTransformation
    (int idx, int[][] ctab, boolean[] needToTransform) {
        needToTransform[idx] = true;

        for (int i = ctab[idx].length-1; i>=0; i--) {
            int lig = ctab[idx][i];

            if ( !needToTransform[lig] ) {
                recursiveSelectAtomToTransformation(lig, ctab, needToTransform);
            }

        }
    }

    /**
     * Sets z to 1.0 on the atoms of fragment id, except those with flag 0x200.
     */
    private static void recursiveIntangSet(int id, MoleculeGraph m, int[] fragID, int[] atomFlags) {
        int ac = m.getAtomCount();

        for (int j = 0; j < ac; j++) {
            if ((fragID[j] == id) && ((atomFlags[j] & 0x200) == 0)) {
                m.getAtom(j).setZ(1.0);
            }
        }
    }

    /**
     * Places the ligands of c, other than prev, from the internal angles measured against bond
     * c-prev. With id >= 0 it stays inside fragment id. Atoms with z == 2.0 are treated as placed
     * and skipped.
     */
    static void setCoordsFromIntangRecursively(int c, int prev, int id,
        int[][] ctab, int[][] btab, double[][] intang, int[] fragID, int[] atomFlags,
        MoleculeGraph m, BitSet fixed, boolean recursive, int Debug) {
        int b0 = btab[c][prev];
        MolAtom cAtom = m.getAtom(c);
        int[] an = ctab[c];

        for (int i = an.length-1; i >= 0; i--) {
            int idx = an[i];
            MolAtom a = m.getAtom(idx);

            if ((idx == prev) || (a.getZ() == 2.0) ||
                    ((id >= 0) && (fragID[idx] != id))) {
                continue;
            }

            int b1 = btab[c][idx]; // bond between the center and the next atom
            MolBond b = m.getBond(b1);
            double fi = intang[b0][b1];
            int f = atomFlags[idx];

            // A ring atom in a fragment with id > 0 moves its whole ring fragment as one block,
            // not atom by atom.
            if ((id > 0) && ((f & 0x01) != 0)) {
                // All fragment atoms become fixed when already in a recursive step or when none of
                // the 0x8C bits are set. Otherwise only the junction atom is fixed.
                boolean fixall = recursive || ((f & 0x8C) == 0);
                if (Debug > 6) {
                    System.err.println(" ringatom " + (idx + 1) + " all " + fixall + "  " +
                        (prev + 1) + '-' + (c + 1) + '-' + (idx + 1)
                    );
                }

                attachRingsWithId(c, prev, idx, b0, b1, fi, id,
                    fragID, fixall,
                    ctab, btab, intang,
                    atomFlags, m, fixed
                );

                if (Debug > 6) {
                    System.err.println(" atom " + (idx + 1) + " fixed");
                }
            } else {
                if (fixed != null) {
                    fixed.set(idx);
                }
                setXY(m, m.getAtom(prev), cAtom, m.getAtom(idx), b, fi, true, Debug);
                if (Debug > 6) {
                    System.err.println(" atom " + (idx + 1) + " fixed recursive " + (recursive || ((f & 0x8C) == 0)));
                }

                // Walks further from idx only under the same condition that would fix a whole ring
                // fragment.
                if (recursive || ((f & 0x8C) == 0)) {
                    setCoordsFromIntangRecursively(
                        idx, c, id,
                        ctab, btab, intang, fragID, atomFlags, m, fixed, true, Debug
                    );
                }
            }
        }
    }

    /**
     * Places every not-yet-fixed (z != 2.0) ligand of c, with no fragment filter. Ring ligands
     * bring their own fragment, with only the junction atom fixed (fixall false).
     */
    static void setCoordsForLigands(int c, int prev, int[][] ctab,
        int[][] btab, double[][] intang, int[] fragID, int[] atomFlags,
        MoleculeGraph m, BitSet fixed, int Debug) {
        MolAtom cAtom = m.getAtom(c);
        int b0 = btab[c][prev];
        int[] an = ctab[c];

        for (int i = an.length-1; i >= 0; i--) {
            int idx = an[i];
            MolAtom a = m.getAtom(idx);

            if (a.getZ() == 2.0) {
                continue;
            }

            int b1 = btab[c][idx]; // bond between the center and the next atom
            MolBond b = m.getBond(b1);
            double fi = intang[b0][b1];
            int f = atomFlags[idx];

            if (fixed != null) {
                fixed.set(idx);
            }

            if ((f & 0x01) != 0) {
                attachRingsWithId(c, prev, idx, b0, b1, fi, fragID[idx],
                    fragID, false,
                    ctab, btab, intang,
                    atomFlags, m, fixed
                );
            } else {
                setXY(m, m.getAtom(prev), cAtom, m.getAtom(idx), b, fi, true, Debug);
                if (Debug > 6) {
                    System.err.println(" atom " + (idx + 1) + " fixed ");
                }
            }
        }
    }

    static void setCoordinatesForLigands(int idx, int from,
        BitSet fixedA, BitSet fixedB, int[] fragID, int[][] ctab, int[][] btab,
        double[][] intang, int[] atomFlags, MoleculeGraph m, int Debug) {
    	
        int fid = fragID[idx];
        int f = atomFlags[idx];       
        int[] an = ctab[idx];
        int l = an.length;
              
        // A ring atom whose ring still has unfixed atoms freezes its whole fragment at the current
        // coordinates (z = 2.0) and does not rebuild it from angles.
        if (((f & 0x01) != 0) && 
        		hasNonfixedRingAtom(idx, fid, an, atomFlags, fragID, m)) {    	    
            setFragmentTo(2.0, fid, fragID, atomFlags, m, fixedA);
            if (Debug>6) System.err.println("atom "+(idx+1)+" Fragment set "+fid);
          } else {
            setCoordsFromIntangRecursively(
                idx, from, fid, ctab, btab, intang, fragID, atomFlags, m, fixedA, false, Debug
            );
          }
      setCoordsForLigands(
        idx, from, ctab, btab, intang, fragID, atomFlags, m, fixedA, Debug
      );

      // idx is added only while the bonds are collected, so bonds from idx to its placed ligands
      // are included. It is cleared again afterwards.
      if (fixedB!=null){
        fixedA.set(idx);
        generateBondSetFromAtomSet(fixedA, fixedB, m, ctab, btab);
        fixedA.clear(idx);
      }
    }

    private static void generateBondSetFromAtomSet(BitSet sA, BitSet sB, MoleculeGraph m,
        int [][]ctab, int [][]btab)
        {
            // collects the bonds whose both ends are in the atom set
            for (int i = sA.nextSetBit(0); i >= 0; i = sA.nextSetBit(i + 1))
            {
                // Every bond is reached from both ends; setting the same bit twice is harmless.
                int []an = ctab[i];

                for (int j = 0; j < an.length; j++)
                {
                    int k = an[j];

                    if (sA.get(k))
                    {
                        int bidx = btab[i][k];
                        sB.set(bidx);
                    }
                }
            }
        }

    /*
     * Moves the fragment with the given id so that 'next' gets its place at angle fi
     * from the prev-center bond, then rotates it around 'next' by the internal angle.
     */
    private static void attachRingsWithId(int center, int prev, int next, int b0, int b1, double fi, int id, // b0 - prev-center; b1-center-next
        int[] fragID, boolean fixall, int[][] ctab, int[][] btab,
        double[][] intang, int[] atomFlags, MoleculeGraph m, BitSet fixed) {
        CTransform3D T = new CTransform3D();
        MolBond b = m.getBond(b1); //next
        double bl = m.getDesiredLength(b);
        MolAtom ao = m.getAtom(prev);
         MolAtom ac = m.getAtom(center);
        MolAtom an = m.getAtom(next);

        // first we move to the exact place.
        double dx = ao.getX() - ac.getX();
        double dy = ao.getY() - ac.getY();
        
        // and need to rotate by fi..
        double c = Math.cos(fi);
        double s = Math.sin(fi);
        // Rotates the center->prev vector by fi. Dividing by its length and scaling by bl puts
        // 'next' at the desired bond length. With prev at (1,0) from center, fi = 2*pi/3 and bl =
        // 1.54, next lands at center + (-0.77, 1.334). If prev and center coincide, dn is 0.
        double dxn = c * dx - s * dy;
        double dyn = c * dy + s * dx;
        double dn = Math.sqrt((dxn * dxn + dyn * dyn));
        T.setTranslation((ac.getX() + dxn / dn * bl) - an.getX(),
            (ac.getY() + dyn / dn * bl) - an.getY(), 0.0);
        
        // now we rotate
        CTransform3D R = new CTransform3D();
        MolAtom nexta = m.getAtom(next);
        int[] ct = ctab[next];
        int lig = 0;

        // Finds a ligand of 'next' inside the fragment to orient it by. If none is found, lig
        // keeps the last value examined, ct[0].
        for (int i = ct.length-1; i >= 0; i--) {
            lig = ct[i];

            if (fragID[lig] == id) {
                break;
            }
        }

        int b2 = btab[next][lig];

        DPoint3 nextp = nexta.getLocation();
        DPoint3 ligp = m.getAtom(lig).getLocation();
        DPoint3 acp = ac.getLocation();

        // Measured before the translation: a translation keeps the next-lig direction, so both
        // ends may be taken untranslated.
        double nextLigPhi = nextp.angle2D(ligp.x, ligp.y); // next - lig
        T.transform(nextp);
        
        double nextCenterPhi = nextp.angle2D(acp.x, acp.y); // next - c
        double delta = nextLigPhi - nextCenterPhi; // next - lig vs. next - c
        // Turns the fragment so that bond next-lig makes the stored internal angle with bond
        // center-next.
        double psi = intang[b1][b2] - delta;

        R.setRotation(0.0, 0.0, 1.0, psi);
        R.setRotationCenter(nexta.getLocation());

        T.mul(R);

        int l = fragID.length-1;
        for (int i = 0; i <= l; i++) {
            if (fragID[i] == id) {
                MolAtom a = m.getAtom(i);
                a.transform(T, false);
                // 0x800 marks every moved atom. Only 'next', or all atoms when fixall, are also
                // marked fixed via z = 2.0.
                atomFlags[i] |= 0x800;
                if (fixall || (next==i)) {
                    if (fixed!=null) fixed.set(i);
                    a.setZ(2.0);
                }
            }
        }
    }

    /**
     * Copies atom parities into atom flags (mask 112) and cis/trans information into bond flags
     * (mask 448). Returns the bond flags captured before small-ring bonds are cleared, so
     * setBondFlags can restore them later.
     */
    static int [] storeStereoInFlags(MoleculeGraph m, int [][]cssr, int [][]btab, boolean d2, boolean partialClean) {
        boolean hasStereoAtom = false;
        int i;
        MolBond b;
        int ac = m.getAtomCount();
        int[] p = new int[ac];
        int pl = p.length;
        int dim = m.getDim();

        for (i = 0; i < pl; i++) {
            if (dim==3) p[i] = m.getParity(i);
            else p[i] = m.getLocalParity(i);
        }

        for (i = 0; i < ac; i++) {
            MolAtom a = m.getAtom(i);

            if (p[i] > 0) {
                a.setFlags(p[i], 112);

                // A parity of 48 does not count as a stereo atom.
                if (p[i] != 48) {
                    hasStereoAtom = true;
                }
            } else {
                a.setFlags(0, 112);
            }
        }

        // extract bond stereo info, from flags, translate/create Stereo2 flags in MolBonds
        int bondCount = m.getBondCount();
        int[] bondFlags = (new int[bondCount]);

        if (d2) {
            for (i = 0; i < bondCount; i++) {
                int s = 0;
                b = m.getBond(i);

                if (((b.getFlags() & 0xc0) != 192) && (b.getType()== MolBond.DOUBLE)) {
                    CNode n2 = b.getNode1();
                    CNode n3 = b.getNode2();
                    if ((n2.getEdgeCount()>1) && (n3.getEdgeCount()>1)) {
                        MolAtom a4 = null;
                        MolAtom a1 = null;

                        // A partial clean takes cis/trans from the current coordinates. It uses,
                        // on each side, a neighbour that is already fixed (z == 2.0), and computes
                        // only when both sides have one.
                        if (partialClean) {
                            for (int j = n2.getEdgeCount()-1; (j>=0) && (a1 == null); j--) {
                                MolAtom a = (MolAtom)n2.getLigand(j);
                                if ((a != n3) && (a.getZ() == 2.0)) {
                                    a1 = a;
                                }
                            }
                            if (a1 != null) {
                                for (int j = n3.getEdgeCount()-1; (j>=0) && (a4 == null); j--) {
                                    MolAtom a = (MolAtom)n3.getLigand(j);
                                    if ((a != n2) && (a.getZ() == 2.0)) {
                                        a4 = a;
                                    }
                                }
                            }

                            if ((a1 != null) && (a4 != null)) {
                                MolAtom a2 = (MolAtom)n2;
                                MolAtom a3 = (MolAtom)n3;
                                double [][] c = {{a1.getX(), a1.getY()}, { a2.getX(), a2.getY()}, { a3.getX(), a3.getY()}, { a4.getX(), a4.getY() }};
                                s = getStereo2(c[0], c[1], c[2], c[3]);
                            }
                        } else {
                            // full clean
                            a1 = b.getCTAtom1();
                            a4 = b.getCTAtom4();
                            s = m.getStereo2(b, a1, a4);
                        }

                        // 512 is never written back to the bond.
                        if (s != 512) {
                            b.setStereo2Flags(a1, a4, s);
                        }
                    }
                }

                bondFlags[i] = b.getFlags();
            }

        } else {
            for (i = 0; i < bondCount; i++) {
                int s = 0;
                b = m.getBond(i);

                if (b.getType() == MolBond.DOUBLE) {
                    MolAtom a1;
                    MolAtom a4;
                    if (((a1=b.getCTAtom1()) != null) &&
                            ((a4=b.getCTAtom4()) != null)) {
                        s = m.getStereo2(b, a1, a4);

                        // Bonds with both 0xc0 bits set keep their flags only if the two ends can
                        // be cis/trans.
                        if ((s & 0xc0) == 192) {
                            if (!m.canBeCT(m.indexOf(b.getNode1()), m.indexOf(b.getNode2()))) {
                                b.setFlags(0, 448);
                            } else {
                                b.setFlags(s, 448);
                            }
                        }
                    } else {
                        // A double bond with no reference atom on one side loses its cis/trans
                        // bits.
                        b.setFlags(0, 448);
                    }
                }

                bondFlags[i] = b.getFlags();
            }
        }

        for (i = 0; i < cssr.length; i++) {
            int[] r = cssr[i];
            int l = r.length;

            // Rings under 8 atoms have cis/trans cleared on every ring bond. (j+1) % l includes
            // the closing bond. bondFlags already holds the earlier values.
            if (l < 8) {
                for (int j = l-1; j>=0; j--) {
                    int h = r[j];
                    int n = r[(j+1) % l];
                    int bn = btab[h][n];
                    b = m.getBond(bn);
                    b.setFlags(0, 448);
                }
            }
        }

        return bondFlags;
    }

    /**
     * bf is indexed by bond index and must not be longer than the bond count. null does nothing.
     */
    static void setBondFlags(int [] bf, MoleculeGraph m) {
        if (bf == null) {
        	return;
        }

        int l = bf.length;

        for (int i=0; i<l; i++){
        	MolBond b = m.getBond(i);
        	b.setFlags(bf[i]);
        }
        return;
    }

    static void writeCoordsandBonds(MolAtom [] atoms, MolBond [] bonds, MoleculeGraph m) {
        // post clean coordinate write back. atoms and bonds are coming from the old copy, so they need conversion before write to the current ones
        // that is why atoms.size () and the content might be different.
        MoleculeGraph to = m.getGraphUnion();
        int ac = to.getAtomCount();
        MolAtom a = null;
        int al = atoms.length;

        for (int i = 0; i<al; i++) {
            a = atoms[i];
            MolAtom atomToCoord = null;

            // Extra atoms past the union's atom count become new hydrogens bonded to the
            // counterpart of their first ligand. The bond keeps only its up/down wedge bits
            // (0x30).
            if (i>=ac) { // if atom count different: atom converted from nH form to H form
                MolAtom toA = m.getAtom(indexOf(atoms, a.getLigand(0)));
                MolBond refBond = a.getBond(0);
                atomToCoord = new MolAtom(1, 0.0, 0.0, 0.0);
                m.add(atomToCoord);
                MolBond bondToH = new MolBond(toA, atomToCoord, MolBond.SINGLE);
                int f = refBond.getFlags() & 0x30; // up + down
                m.add(bondToH);                            
                // The new bond is swapped where needed so that its first atom matches the first
                // atom of the old bond, which keeps the wedge pointing the right way.
                if (indexOf(atoms, refBond.getNode1()) != to.indexOf(bondToH.getNode1())) {
                    bondToH.swap();
                }
                bondToH.setFlags(f, 48);
            } else {
                atomToCoord = to.getAtom(i);
            }

            atomToCoord.setLocation(a.getLocation());
        }

        MolBond b = null;
        MolBond tob = null;
        int bl = m.getBondCount();

        // bonds must hold an entry for every bond of m, including hydrogen bonds added above.
        for (int i = 0; i < bl; i++) {
            b = bonds[i];
            int f = b.getFlags() & 0x30;
            tob = to.getBond(i);
            if (indexOf(atoms, b.getNode1()) != to.indexOf(tob.getNode1())) {
                tob.swap();
            }

            tob.setFlags(f, 48);

            // Double bonds also take the cis/trans bits (448) from the old copy.
            if (b.getType() == MolBond.DOUBLE) {
                tob = to.getBond(i);
                tob.setFlags(b.getFlags(), 448);
            }
        }
        to.setDim(2);
    }

    private static void writeLongestChainToMap(int [] f, MoleculeGraph m) {
        for (int i=0; i<f.length; i++) {
            // Atoms with flag 0x40000 get atom map 1. f must not be longer than the atom count.
            if ((f[i] & 0x40000) != 0) {
                m.getAtom(i).setAtomMap(1);
            }
        }
    }

	static boolean isMoleculeNot0Dimension(MoleculeGraph m) {
      if (m.getDim()<2) return false;
      return coordinatesNot0D(m, false);
    }
    
    /**
     * Returns false on any NaN coordinate, or when a considered atom coincides with atom 0. Pairs
     * of other atoms are not compared. With fixed, only atoms with z == 2.0 are considered. An
     * empty graph gives true.
     */
    static boolean coordinatesNot0D(MoleculeGraph m, boolean fixed) {
        double x1 = 0.0, y1 = 0.0, z1 = 0.0;
        int l = m.getNodeCount();

        for (int i=0; i<l; i++){
        	MolAtom a = m.getAtom(i);
        	double x = a.getX();
        	double y = a.getY();
        	double z = a.getZ();

        	if (!fixed || (fixed && z == 2.0)){
              if (Double.isNaN(x) || Double.isNaN(y) || Double.isNaN(z)) return false;
              if (i==0){
                x1 = x;
                y1 = y;
                z1 = z;
              } else if ((x==x1) && (y==y1) && (z==z1)) return false;
            }
        }
        return true;
    }

	static boolean contractedSgroup(MolAtom a) {
      if (a instanceof SgroupAtom){
        SuperatomSgroup s = ((SgroupAtom)a).getSgroup();
        return s.isContracted();
      }
      return false;
    }

	static void arrangeSaltMolecules(MoleculeGraph mol) {    
        RxnMolecule rxn = null;

    	if (mol instanceof RgMolecule)
    	{
    		RgMolecule rgm = (RgMolecule) mol;
    		Object r = rgm.getRoot();
    		if (r instanceof RxnMolecule){
    			rxn = (RxnMolecule)r;
    		}
    	} else if (mol instanceof RxnMolecule) {
    		rxn = (RxnMolecule)mol;
    	}

      	if (rxn != null) {      		  		
      		for (int i=0; i<rxn.getReactantCount(); i++) {
      			Molecule m = rxn.getReactant(i);
      			final int f = m.getFragCount();
      			// Components with a single fragment are left in place.
      			if (f>1){
      				CleanUtil.arrangeMolecules(m.findFrags(SelectionMolecule.class), 3, f);
      			}
      		}       	  	  
      		for (int i=0; i<rxn.getAgentCount(); i++) {
      			Molecule m = rxn.getAgent(i);
      			final int f = m.getFragCount();
      			if (f>1){
      				CleanUtil.arrangeMolecules(m.findFrags(SelectionMolecule.class), 2, f);
      			}
     		}
      		for (int i=0; i<rxn.getProductCount(); i++) {
      			Molecule m = rxn.getProduct(i);
      			final int f = m.getFragCount();
      			if (f>1){
      				CleanUtil.arrangeMolecules(m.findFrags(SelectionMolecule.class), 2, f);
      			}
    		}
    	}
    }
    
    static boolean arrangeMultiCenter(Molecule m, int Debug) {
        if (Debug>0) {
        	System.err.println("arrangeMultiCenter molecule ");
        }
        
        // Find Fragments        
        CGraph []frags = m.findBasicFrags(SelectionMolecule.class);
        int fixAround = -1;
        final int l = frags.length;
        int []fragsID = new int[m.getAtomCount()];
        int n;
        
        // Write FragIDs to an array       
        for (int i=0; i<l; i++) {
        	CGraph f = frags[i];
        	for (int j=f.getNodeCount()-1;j>=0;j--) {
        		CNode n2 = f.getNode(j);
        		int idx = m.indexOf(n2);
        		fragsID[idx] = i;
        	}
        }
        
        // Build a graph with one atom per fragment, bonded where a multicenter Sgroup links them.
        Molecule sm = new Molecule();
        
        for (int i=0;i<l;i++){
        	MolAtom a = new MolAtom(117);            
        	sm.add(a);
        }
        
        for (int i=0; i<m.getSgroupCount(); i++){
        	Sgroup sg = m.getSgroup(i);
        	if (sg instanceof MulticenterSgroup) {
        		MulticenterSgroup mcsg = (MulticenterSgroup)sg;
        		MolAtom ca = mcsg.getCentralAtom();
        		final int i1 = fragsID[m.indexOf(ca)];
        		MolAtom a1  = sm.getAtom(i1);
        		boolean hasMultiInOneFrag = false;
        		double []cm = new double[2];
        		n = 0;
        		for (int j=mcsg.getAtomCount()-1;j>=0;j--){
        			MolAtom ga = mcsg.getAtom(j);
        			final int i2 = fragsID[m.indexOf(ga)];
        			MolAtom a2 = sm.getAtom(i2);
        			if (i1 == i2) {
        				hasMultiInOneFrag = true;
        				cm[0] += ga.getX();
        				cm[1] += ga.getY();
        				n++;
        			}
        			if (!hasBondBetween(a1, a2)) {                	
        				MolBond cb = new MolBond(a1, a2, MolBond.SINGLE);
        				sm.add(cb);
        			}
        		}
        		// n > 0 here, so the central atom goes to the centroid of its group atoms that
        		// share its fragment.
        		if (hasMultiInOneFrag) {
        			ca.setXYZ(cm[0]/n, cm[1]/n, ca.getZ());
        		}
        	}
        }

        // Arrange all free fragments
        sm.clean(2, null);
        fixAround = -1;   
        while ((fixAround=locateFirstFragment(sm, frags)) >= 0) {
        	sm.getAtom(fixAround).setZ(2.0);
        	
        	while (fixAround >= 0) {        		
        		if (hasMulticenterAtom(frags[fixAround])) {
        			arrangeMcSgFragmentAround(frags, sm, fixAround, m, fragsID);
        		} else {
        			arrangeCentralAtomFragsAround(frags, sm, fixAround, m, fragsID);
        		}
        		fixAround = locateNextFragToFixAround(
        			fixAround, sm, frags
        		);        		
        	}
        }
               
        // Fragments have moved, so the central atoms are centred on their group atoms again.
        for (int i=0; i<m.getSgroupCount(); i++){
        	Sgroup sg = m.getSgroup(i);
        	if (sg instanceof MulticenterSgroup) {
        		MulticenterSgroup mcsg = (MulticenterSgroup) sg;
        		MolAtom ca = mcsg.getCentralAtom();
        		final int i1 = fragsID[m.indexOf(ca)];
        		boolean hasMultiInOneFrag = false;
        		MolAtom a1  = sm.getAtom(i1);
        		double []cm = new double[2];
        		n = 0;
        		for (int j=mcsg.getAtomCount()-1;j>=0;j--){
        			MolAtom ga = mcsg.getAtom(j);
        			final int i2 = fragsID[m.indexOf(ga)];
        			MolAtom a2 = sm.getAtom(i2);
        			if (i1 == i2) {
        				hasMultiInOneFrag = true;
        				cm[0] += ga.getX();
        				cm[1] += ga.getY();
        				n++;
        			}
        		}
        		if (hasMultiInOneFrag) {
        			ca.setXYZ(cm[0]/n, cm[1]/n, ca.getZ());
        		}
        	}
        }
        
        // Clears the z markers left by the arrangement.
        for (int i=0;i<l;i++){
        	setZ((MoleculeGraph)frags[i], 0.0);        	
        }

        return !checkMolCollapsion(m);
    }
}

package beldetia.marvin.modules;
import beldetia.marvin.util.CleanUtil;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import beldetia.util.IntVector;
import java.util.BitSet;

/**
 * 2D Clean module for molecules.
 */
public class Clean2D extends MarvinModule implements StereoConstants {
	private String[] template_local = null;
	private long timeStart = 0;
	private long timeStart_structure = 0;
	private long timeLimit = 10000;             //default:10000
	private long timeLimit_structure = 5000;    //default:5000
	private IntVector[] MoleculeInvariants = null;
	private IntVector[] CageMolInv = new IntVector[CAGETEMPLATEFILES.length];
	private int Debug = 0;
	private static int Error = 0;
	private int molCount = 0;
	private PartialOptimization opt = new PartialOptimization();
	private boolean removeCTEither = false;	
	private boolean partialClean = false;	
	private int[] fixedAtoms = null;
	private boolean use_2D_Alignment = false;
	private boolean addExplicitHToCageSystem = false;
	private boolean setParities = true;
	private boolean useStereoFromFlags = false;
	private boolean wedgeClean = false;
	private boolean forceTemplates = false;

	int levelAheadLimit = Integer.MAX_VALUE;
	int stepLimit = 4999;
	int[][] cssr;
	int[][] ctab;
	int[][] btab;
	int[] fragID;
	double[][] intang;
	BitSet[] ringBitset;
	boolean[] isRingBond;
	int[][] atomInRing;
	int[][] commRingAtomNu;
	int[] atomFlags;
	double coll_dist_sq = 0.39526666666666666;

	/**
	 * Cleans one connected fragment in 2D.
	 * @return 0 on success, 2 if the fixed atoms are in more than one fragment,
	 * 3 if the geometry calculation failed
	 */
	int cleanFragment(MoleculeGraph molfrag) {
		timeStart_structure = System.currentTimeMillis();
		// One-element array, so calcRingCoordinates can change the alignment decision that is read
		// after the geometry is built.
		boolean[] alignFragment = {!use_2D_Alignment};
		int ac = molfrag.getAtomCount();
		// Fewer than two atoms gives nothing to lay out. The fragment is returned untouched as a
		// success.
		if (ac<2) return 0;
		cssr = molfrag.getCSSR();
		ctab = molfrag.getCtab();
		btab = molfrag.getBtab();
		DPoint3 fragmentCenter = null;
		boolean dimGreater2 = isMoleculeNot0Dimension(molfrag);
		// fragmentCenter stays null when the input has no coordinates.
		if (dimGreater2) fragmentCenter = molfrag.calcCenter();
		int[] bondFlags = null;
		if (!useStereoFromFlags) {
			bondFlags = storeStereoInFlags(molfrag, cssr, btab, dimGreater2, partialClean);
		}
		setZ(molfrag, 0.0);
		int[] fixedIdxes = getAndSetFixedIdxes(molfrag);
		// Every atom fixed: nothing is moved.
		if (fixedIdxes!=null && fixedIdxes.length==ac) {
			setZ(molfrag, 0.0);
			return 0;
		}
		// A single fixed atom does not make the clean partial. Its location is kept for the final
		// in-plane translation below.
		boolean oneAtomFixed = fixedIdxes!=null && fixedIdxes.length==1;
		DPoint3 fCoords = null;
		if (oneAtomFixed) {
			MolAtom a = molfrag.getAtom(fixedIdxes[0]);
			fCoords = a.getLocation();
			a.setZ(0.0);
		}
		partialClean = fixedIdxes!=null && fixedIdxes.length>1;
		if (Debug>0) System.err.println("The fragment needs partialClean "+partialClean);
		if (getFragCount(molfrag, fixedIdxes)>1) {
			if (Debug>0) System.err.println("The fixed indexes are located in more than one fragment");
			setZ(molfrag, 0.0);
			return 2;
		}
		if (partialClean) alignFragment[0] = false;
		MoleculeGraph frag_noH = molfrag;
		// In a partial clean the hydrogens stay, so indices of frag_noH and molfrag coincide.
		if (!partialClean) {
			frag_noH = removeTerminalHydrogens(molfrag);
			// The shared tables must now describe frag_noH, whose atom indices differ from
			// molfrag's.
			ctab = frag_noH.getCtab();
			btab = frag_noH.getBtab();
			cssr = frag_noH.getCSSR();
		}
		if (!CleanUtil.removeCTflagFromSmallRings(frag_noH)) {
			System.err.println("Warning: TRANS ring bond in ring smaller than size 8. Stereo property is removed. ");
		}
		int bc = frag_noH.getEdgeCount();
		ac = frag_noH.getNodeCount();
		// Two doubles, x and y, per atom. They are restored when the fixed atoms collide.
		double[] saved_coords = new double[ac*2];
		saveCoordinates(frag_noH, saved_coords);
		atomFlags = new int[ac];
		int rl = cssr.length;
		int[] minRS = new int[bc];
		ringBitset = new BitSet[rl];
		atomInRing = new int[ac][];
		commRingAtomNu = new int[rl][rl];
		isRingBond = new boolean[bc];
		setupRingInfo(cssr, frag_noH, minRS, ringBitset, atomFlags, atomInRing, commRingAtomNu, btab, isRingBond);
		frag_noH.setDim(2);
		intang = new double[bc][bc];
		// One slot beyond the atom count. The extra last slot starts at 1.
		fragID = new int[frag_noH.getAtomCount()+1];
		fragID[fragID.length-1]++;
		boolean molCleaned = calcInitialGeometry(frag_noH, alignFragment, stepLimit, saved_coords);
		// Differs only when removeTerminalHydrogens actually removed atoms, since otherwise it
		// returns molfrag itself.
		if (!frag_noH.equals(molfrag)) {
			// terminal hydrogens were removed: copy coordinates back and place the hydrogens
			if (Debug>2) System.err.println("EXPLICIT H in the molecule (atomcount "+molfrag.getNodeCount()+")");
			setBondFlags(bondFlags, molfrag);
			setNonHCoordinates(frag_noH, molfrag);
			ctab = molfrag.getCtab();
			btab = molfrag.getBtab();
			cssr = molfrag.getCSSR();
			rl = cssr.length;
			bc = molfrag.getEdgeCount();
			ac = molfrag.getNodeCount();
			atomInRing = new int[ac][];
			int[] newAtomFlags = new int[ac];
			int[] newfragID = new int[ac];
			transformAtomFlagsAndIDs(newAtomFlags, atomFlags, newfragID, fragID, molfrag);
			atomFlags = newAtomFlags;
			fragID = newfragID;
			isRingBond = new boolean[bc];
			// Terminal hydrogens are never ring members, so the ring count is unchanged and
			// ringBitset keeps its length. The null arguments skip minRS, atom flags and common
			// ring counts, because atomFlags was already carried over above.
			setupRingInfo(cssr, molfrag, null, ringBitset, null, atomInRing, (int[][])null, btab, isRingBond);
			intang = new double[bc][bc];
			generateInternalAngleForFixedLigands(molfrag, ctab, btab, intang);
			arrangeHydrogens(molfrag, ctab, btab, intang, atomInRing, isRingBond, cssr, ringBitset, opt);
		}
		if (addExplicitHToCageSystem) {
			addExpHtoCage(molfrag, atomFlags, ctab);
			ctab = molfrag.getCtab();
			btab = molfrag.getBtab();
			bc = molfrag.getEdgeCount();
			intang = new double[bc][bc];
			ac = molfrag.getNodeCount();
			int[][] newatomInRing = new int[ac][];
			// The added hydrogens sit after the existing atoms, so old indices keep their ring
			// lists and each new atom gets an empty list.
			System.arraycopy(atomInRing, 0, newatomInRing, 0, atomInRing.length);
			for (int i=atomInRing.length;i<ac;i++) {
				newatomInRing[i] = new int[0];
			}
			atomInRing = newatomInRing;
			generateInternalAngleForFixedLigands(molfrag, ctab, btab, intang);
			arrangeHydrogens(molfrag, ctab, btab, intang, atomInRing, isRingBond, cssr, null, opt);
		}
		// Runs on failure too, clearing the 5.0 and 2.0 z markers.
		setZ(molfrag, 0.0);
		if (!molCleaned) {
			if (Error==1 || Debug>0) {
				System.err.println("Geometry calculation failure");
				if (Debug>0) saveMoleculeToFile(frag_noH, false, "clean_fail_"+molCount+".mrv");
			}
			return 3;
		}
		if (!partialClean) translateToCenter(fragmentCenter, molfrag);
		if (alignFragment[0]) {
			orientMolecule(molfrag, ctab, btab, atomFlags, fragID, cssr, atomInRing);
		}
		if (setParities) {
			molfrag.setDim(2);
			if (!setParityFromFlags(molfrag, !wedgeClean) && Error==1) System.err.println("setParity error");
		}
		if (!removeCTEither) CleanUtil.setCTWigglyBond(molfrag);
		if (oneAtomFixed) {
			CTransform3D T = new CTransform3D();
			DPoint3 c = molfrag.getAtom(fixedIdxes[0]).getLocation();
			T.setTranslation(c.x-fCoords.x, c.y-fCoords.y, 0.0);
			molfrag.transform(T);
		}
		return 0;
	}

	/**
	 * Returns a copy of the molecule without terminal hydrogens, or the
	 * molecule itself if there is none. Removed hydrogens are marked in the
	 * original molecule with z coordinate 5.0.
	 */
	static MoleculeGraph removeTerminalHydrogens(MoleculeGraph m) {
		Molecule m_noH = new Molecule();
		m.clonecopy(m_noH);
		int removeFlags = -35;
		boolean hremoved = false;
		// Walking downward means removing atom i never shifts a lower index. So i still names the
		// same atom in both m_noH and m.
		for (int i=m_noH.getAtomCount()-1;i>=0;i--) {
			MolAtom a = m_noH.getAtom(i);
			if (a.getAtno()==1 && a.getBondCount()==1) {
				int dbs = 0;
				MolBond dbsb = null;
				MolAtom a1 = (MolAtom)a.getLigand(0);
				int l = a1.getBondCount();
				for (int j=0;j<l;j++) {
					MolBond b = a1.getBond(j);
					int t = b.getType();
					if (t==2) {
						dbs = b.getFlags() & 0x1c0;
						// the reference atom of the cis/trans flag is the removed hydrogen: invert the flag
						if ((dbs==128 || dbs==64) && (b.getCTAtom1()==a || b.getCTAtom4()==a)) {
							// Java's & binds tighter than ^, so this toggles both bits of the 0xc0
							// pair. For example, 128 becomes 64 and 64 becomes 128.
							dbs = dbs & 0xc0 ^ 0xc0;
						}
						dbsb = b;
					}
				}
				m_noH.removeNode(i, removeFlags);
				// The 5.0 z value marks a removed hydrogen in the original molecule.
				// setNonHCoordinates skips atoms carrying it, and cleanFragment resets every z to
				// 0 before returning.
				m.getAtom(i).setZ(5.0);
				hremoved = true;
				// The write uses mask 448 (0x1c0), the same bits read above, so other bond flags
				// are left as they are.
				if (dbsb!=null && dbs!=0) dbsb.setFlags(dbs, 448);
			}
		}
		return hremoved ? m_noH : m;
	}

	/**
	 * Adds explicit hydrogens to cage atoms that have only ring ligands.
	 */
	static void addExpHtoCage(MoleculeGraph m, int[] f, int[][] ctab) {
		int ac = m.getAtomCount();
		for (int i=0;i<ac;i++) {
			// Only flagged atoms whose ligands all carry ring bit 1 get a hydrogen. Bit 1 is set
			// by setupRingInfo.
			if ((f[i] & 0x2000)!=0) {
				MolAtom a = m.getAtom(i);
				int[] an = ctab[i];
				int p = a.getFlags() & 0x70;
				boolean hasNonRingLigand = false;
				int l = an.length;
				for (int j=0;j<l;j++) {
					if ((f[an[j]] & 1)==0) {
						hasNonRingLigand = true;
						break;
					}
				}
				if (p!=0 && p!=112 && !hasNonRingLigand && a.getImplicitHcount()>0) {
					// The hydrogen starts at the origin. cleanFragment then places it with
					// arrangeHydrogens.
					MolAtom H1 = new MolAtom(1, 0.0, 0.0, 0.0);
					m.add(H1);
					m.add(new MolBond(a, H1, 1));
				}
			}
		}
	}

	static MolAtom[] addAtoms(MolAtom[] atoms, MoleculeGraph m, int startIndex) {
		int ac = m.getAtomCount();
		MolAtom[] newAtoms = new MolAtom[ac];
		// atoms must not be longer than the atom count of m. Slots between atoms.length and
		// startIndex stay null.
		System.arraycopy(atoms, 0, newAtoms, 0, atoms.length);
		for (int i=startIndex;i<ac;i++) {
			MolAtom a = m.getAtom(i);
			newAtoms[i] = a;
		}
		return newAtoms;
	}

	/**
	 * Copies the coordinates of the hydrogen-free molecule to the atoms of
	 * the original one that are not marked as removed hydrogens.
	 */
	static void setNonHCoordinates(MoleculeGraph from, MoleculeGraph to) {
		int ac = to.getAtomCount();
		int n = 0;
		for (int i=0;i<ac;i++) {
			MolAtom a = to.getAtom(i);
			if (a.getZ()!=5.0) {
				// n advances only on unmarked atoms. This requires the atoms of from to be in the
				// same order as the unmarked atoms of to.
				MolAtom a_from = from.getAtom(n++);
				a.setLocation(a_from.getLocation());
			}
		}
	}

	static void setupRingInfo(int[][] cssr, MoleculeGraph m, int[] minRS, BitSet[] ringBitset, int[] atomFlags,
			int[][] atomInRing, int[][] commRingAtomNu, int[][] btab, boolean[] isRingBond) {
		// Aromatized on a clone, so the bond types of m are left as they are.
		MoleculeGraph aromm = (MoleculeGraph)m.clone();
		aromm.aromatize();
		int ac = m.getAtomCount();
		int[] atomInRl = new int[atomInRing.length];
		for (int i=atomInRing.length-1;i>=0;i--) {
			// Sized for the worst case of an atom being in every ring, then trimmed below.
			int[] tmp = new int[cssr.length];
			atomInRing[i] = tmp;
		}
		for (int i=cssr.length-1;i>=0;i--) {
			int[] r = cssr[i];
			BitSet s = null;
			if (ringBitset!=null) s = new BitSet(ac);
			for (int j=r.length-1;j>=0;j--) {
				int idx = r[j];
				if (ringBitset!=null) s.set(idx);
				if (atomFlags!=null) {
					atomFlags[idx] |= 1;
					atomFlags[idx] |= isAromatic(aromm.getAtom(idx)) ? 256 : 0;
				}
				atomInRing[idx][atomInRl[idx]++] = i;
			}
			if (ringBitset!=null) ringBitset[i] = s;
		}
		// shrink the ring lists to their real length
		for (int i=atomInRing.length-1;i>=0;i--) {
			int rl = atomInRl[i];
			int[] tmp = new int[rl];
			System.arraycopy(atomInRing[i], 0, tmp, 0, rl);
			atomInRing[i] = tmp;
		}
		if (ringBitset!=null && commRingAtomNu!=null) {
			for (int i=cssr.length-1;i>=0;i--) {
				BitSet s1 = ringBitset[i];
				for (int j=i-1;j>=0;j--) {
					BitSet s2 = (BitSet)ringBitset[j].clone();
					s2.and(s1);
					int c = s2.cardinality();
					int[] is = commRingAtomNu[i];
					// Stores the number of shared atoms for each ring pair in both orders. The
					// diagonal stays 0.
					commRingAtomNu[j][i] = c;
					is[j] = c;
				}
			}
		}
		for (int i=cssr.length-1;i>=0;i--) {
			int[] r = cssr[i];
			int l = r.length;
			for (int j=l-1;j>=0;j--) {
				int h = r[j];
				// Consecutive ring entries are bonded, with wraparound. For example, ring [3,5,8]
				// gives bonds 3-5, 5-8 and 8-3.
				int n = r[(j+1)%l];
				int b = btab[h][n];
				isRingBond[b] = true;
				// Records the smallest ring containing the bond. 0 means no ring has been seen
				// yet.
				if (minRS!=null && (minRS[b]==0 || minRS[b]>l)) minRS[b] = l;
			}
		}
	}

	boolean calcInitialGeometry(MoleculeGraph m, boolean[] align, int step_limit, double[] saved_coords) {
		boolean success = true;
		int ac = m.getAtomCount();
		m.getBondCount();
		if (ac<2) {
			// A lone atom is marked with z 2.0, the fixed-ligand marker.
			m.getAtom(0).setZ(2.0);
			return true;
		}
		// the default step limit is reduced for bigger molecules
		if (step_limit==4999) {
			if (ac<50) step_limit = 4999;
			else if (ac<100) step_limit = 2499;
			else if (ac<200) step_limit = 1249;
			else if (ac<400) step_limit = 624;
			else step_limit = 100;
		}
		if (fixedAtoms!=null && fixedAtoms.length>0 && !setFixFlag(m, atomFlags, Debug)) {
			if (Debug>1) System.err.println("Collision of fixed atoms!");
			restoreCoordinates(m, saved_coords);
			return false;
		}
		setTerminalAtoms(m, atomFlags, fragID);
		// Two ac by ac tables. At 400 atoms that is 160000 ints each.
		int[][] d = new int[ac][ac];
		int[][] pred = new int[ac][ac];
		int[] longestChainIdx = setLongestChain(atomFlags, btab, d, pred);
		setAtomTypes(m, atomFlags, ctab, fragID, Debug);
		setDegenerateFlags(m, ctab, atomFlags);
		if (cssr.length>0) {
			if (partialClean) {
				// Clears z so that only atoms placed by the ring code carry the 2.0 marker.
				setZ(m, 0.0);
				success = fixPartialRingCoordinates(m, ctab, btab, atomFlags, intang, atomInRing, commRingAtomNu, cssr,
						ringBitset, isRingBond, fragID, MoleculeInvariants, CageMolInv, forceTemplates, template_local,
						opt, Debug);
				fixFixedAtoms(m, atomFlags);
			} else {
				success = calcRingCoordinates(m, ctab, btab, atomFlags, intang, atomInRing, commRingAtomNu, cssr,
						ringBitset, isRingBond, fragID, MoleculeInvariants, CageMolInv, forceTemplates, template_local,
						Debug, opt, align);
			}
		}
		if (Debug>5) printAtomFlags(atomFlags, fragID);
		if (!success) return false;
		setStereoAtomIntAng(m, atomFlags, ctab, btab, intang, fragID, atomInRing, Debug);
		fixLongestChainInternalAngleToTrans(longestChainIdx, m, atomFlags, ctab, btab, intang, Debug);
		fixChainInternalAngles(m, atomFlags, ctab, btab, intang, fragID, Debug);
		fixIntAngForRestAtoms(m, atomFlags, ctab, btab, intang, fragID, Debug);
		if (partialClean) {
			generateInternalAngleForFixedLigands(m, ctab, btab, intang);
			generateIntangAtPartialClean(m, ctab, btab, intang, atomInRing, cssr, ringBitset, atomFlags, isRingBond);
		}
		// When time runs out, coordinates are still written without backtracking, but false is
		// returned.
		if (timeLimit(timeStart, timeLimit, timeStart_structure, timeLimit_structure)) {
			if (Debug>0) System.err.println("Time limit reached. Set coordinates without backtrack.");
			generateCoordinates(m, atomFlags, ctab, btab, intang, fragID, partialClean, 0, 0, opt, 0L, 0L, 0L, 0L, 0.0,
					(int[][])null, (int[][])null, Debug);
			return false;
		}
		generateCoordinates(m, atomFlags, ctab, btab, intang, fragID, partialClean, levelAheadLimit, step_limit, opt,
				timeStart, timeLimit, timeStart_structure, timeLimit_structure, coll_dist_sq, d, pred, Debug);
		if (step_limit>0) {
			correctCoordsForOptimization(m, atomFlags, 0.2635111111111111);
		}
		if (step_limit>0) {
			// A collapsed layout is replaced by a pass without backtracking and also reported as
			// false.
			if (checkMolCollapsion(m, atomFlags)) {
				if (Debug>0) System.err.println("Collapsion after coordinate generation. Set coordinates without backtrack.");
				generateCoordinates(m, atomFlags, ctab, btab, intang, fragID, partialClean, 0, 0, opt, 0L, 0L, 0L, 0L,
						0.0, (int[][])null, (int[][])null, Debug);
				return false;
			}
			return true;
		}
		return true;
	}

	/**
	 * Sets internal angles from the coordinates of the atoms marked with z coordinate 2.0.
	 */
	static void generateInternalAngleForFixedLigands(MoleculeGraph m, int[][] ctab, int[][] btab, double[][] intang) {
		int ac = m.getAtomCount();
		for (int i=0;i<ac;i++) {
			if (m.getAtom(i).getZ()==2.0) coordinate2IntAng(i, ctab[i], btab, m, intang);
		}
	}

	static void generateIntangAtPartialClean(MoleculeGraph m, int[][] ctab, int[][] btab, double[][] intang,
			int[][] atomInRing, int[][] cssr, BitSet[] rs, int[] atomFlags, boolean[] isRingBond) {
		for (int i=m.getAtomCount()-1;i>=0;i--) {
			int[] an = ctab[i];
			if ((atomFlags[i] & 0x200)!=0 && (atomFlags[i] & 0x8000)==0 && hasNonfixedLigand(m, an)) {
				generateIntAngForLigands(i, ctab, btab, m, intang, atomInRing, cssr, rs, atomFlags, false, isRingBond);
			}
		}
	}

	static boolean fixPartialRingCoordinates(MoleculeGraph m, int[][] ctab, int[][] btab, int[] atomFlags,
			double[][] intang, int[][] atomInRing, int[][] commRingAtomNu, int[][] cssr, BitSet[] ringBitset,
			boolean[] isRingBond, int[] fragID, IntVector[] MoleculeInvariants, IntVector[] CageMolInv,
			boolean forceTemplates, String[] template_local, PartialOptimization opt, int Debug) {
		int sl = cssr.length;
		int ac = m.getAtomCount();
		BitSet ringSet = new BitSet(sl);
		for (int i=ringBitset.length-1;i>=0;i--) {
			ringSet.set(i);
		}
		BitSet ringSystemSet = new BitSet(sl);
		while (locateRingSystem(ringSystemSet, ringSet, commRingAtomNu)) {
			if (Debug>0) System.err.println("Partial clean Ring System "+ringSystemSet.toString()+"  "+ringSet.toString());
			assignFragIdToRingSystem(ringSystemSet, cssr, fragID);
			BitSet commonBonds = new BitSet(m.getBondCount());
			int[] ringRemovalOrder = partialCleanRingDegradation(ringBitset, ringSystemSet, commonBonds, cssr,
					atomFlags, m);
			BitSet ringSystemAtoms = new BitSet(m.getAtomCount());
			boolean hasfixedAtoms = hasAtomFixedPartialClean(ringSystemSet, cssr, atomFlags);
			boolean success = true;
			if (hasfixedAtoms) {
				success = setRootSystemFromPartialInfo(m, ringBitset, ringSystemSet, intang, cssr, btab,
						ringSystemAtoms, atomInRing, commonBonds, MoleculeInvariants, CageMolInv, forceTemplates,
						template_local, Debug, opt, atomFlags, isRingBond);
			} else {
				double[] c = setRingSystem(m, ringBitset, ringSystemSet, ringSystemAtoms, cssr, btab, commonBonds,
						MoleculeInvariants, CageMolInv, forceTemplates, template_local, atomFlags, Debug, opt, null);
				if (c==null) return false;
				int n = 0;
				for (int k=ringSystemAtoms.nextSetBit(0);k>=0;k=ringSystemAtoms.nextSetBit(k+1)) {
					MolAtom a = m.getAtom(k);
					// The 2.0 z value marks an atom as placed. c holds x,y pairs in ascending atom
					// index order.
					a.setXYZ(c[n], c[n+1], 2.0);
					n += 2;
				}
			}
			if (!success) return false;
			// attach the removed rings one by one to the already placed system
			BitSet complexRingSet = new BitSet(sl);
			// Rings are attached in reverse of the removal order, each one to the atoms already
			// placed.
			for (int i=ringRemovalOrder.length-1;i>=0;i--) {
				int ridx = ringRemovalOrder[i];
				complexRingSet.clear();
				complexRingSet.set(ridx);
				BitSet ringAtomSetToAttach = new BitSet(ac);
				double[] c = setRingSystem(m, ringBitset, complexRingSet, ringAtomSetToAttach, cssr, btab, commonBonds,
						MoleculeInvariants, CageMolInv, forceTemplates, template_local, atomFlags, Debug, opt, null);
				// A failure returns at once, leaving earlier ring systems placed.
				if (c==null) return false;
				connectToFixedSystem(c, m, ringAtomSetToAttach, ringSystemAtoms, Debug);
				ringSystemSet.or(complexRingSet);
			}
			ringCoordsToIntang(m, ringSystemSet, cssr, ctab, btab, intang);
			generateIntAngForRingLigands(m, ringSystemSet, cssr, atomFlags, ctab, btab, intang, atomInRing, ringBitset,
					isRingBond);
			setZToIntAngle(m, ringSystemSet, cssr);
			// Emptied here so the next locateRingSystem call starts from an empty system.
			ringSystemSet.clear();
		}
		return true;
	}
}

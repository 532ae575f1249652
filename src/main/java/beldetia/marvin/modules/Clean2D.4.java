package beldetia.marvin.modules;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CNode;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.StereoConstants;
import beldetia.util.IntVector;
import java.util.BitSet;

public class Clean2D extends MarvinModule implements StereoConstants {
	private String[] template_local = null;

	private IntVector[] MoleculeInvariants = null;

	private IntVector[] CageMolInv = new IntVector[Clean2D.CAGETEMPLATEFILES.length];

	private int[] fixedAtoms = null;

	int[][] cssr;

	int[][] ctab;

	int[][] btab;

	double[][] intang;

	boolean[] isRingBond;

	int[][] atomInRing;

	int[] atomFlags;

	static boolean setRootSystemFromPartialInfo(MoleculeGraph m, BitSet[] rs,
			BitSet ringSet, double[][] intang, int[][] cssr, int[][] btab,
			BitSet ringA, int[][] atomInRing, BitSet cb,
			IntVector[] MoleculeInvariants, IntVector[] CageMolInv,
			boolean forceTemplates, String[] template_local, int Debug,
			PartialOptimization opt, int[] atomFlags,
			boolean[] isRingBond) {
		if (Debug > 1)
			System.err.println("setRootSystemFromPartialInfo ");
		// Atom count of m; the one-fixed and optimization branches size their index maps and loops
		// with it.
		int ac = m.getAtomCount();
		boolean success = true;
		int oneFixedIdx = -1;
		int fixedAtomCount = 0;

		// An atom shared by several rings is counted as fixed only the first time it enters ringA,
		// so fixedAtomCount never exceeds the distinct fixed atoms.
		for (int i = ringSet.nextSetBit(0); i >= 0; i = ringSet
				.nextSetBit(i + 1)) {
			if (ringSet.get(i)) {
				int[] r = cssr[i];
				for (int j = r.length - 1; j >= 0; j--) {
					int idx = r[j];
					// 0x200: the atom already has usable 2D coordinates
					if (!ringA.get(idx)
							&& (atomFlags[idx] & 0x200) != 0) {
						oneFixedIdx = idx;
						fixedAtomCount++;
					}
					ringA.set(idx);
				}
			}
		}
		int nOfAtomInTheSystem = ringA.cardinality();
		// Every atom of the system is already placed, so the coordinates are kept and only marked
		// with z=2. Because the cardinality is at most fixedAtomCount here, fixedIdxes has room
		// for every set bit.
		if (nOfAtomInTheSystem <= fixedAtomCount) {
			// set z=2 on the atoms
			int[] fixedIdxes = new int[fixedAtomCount];
			int n = 0;
			for (int i = ringA.length() - 1; i >= 0; i--) {
				if (ringA.get(i))
					fixedIdxes[n++] = i;
			}
			setZ(fixedIdxes, m, 2);
			return true;
		}
		// only one atom is fixed, arrange the free ringatoms and put back the
		// system to its
		// original position
		if (fixedAtomCount == 1) {
			int[][] ctab = m.getCtab();
			MolAtom fixedAtom = m.getAtom(oneFixedIdx);
			DPoint3 c_orig = fixedAtom.getLocation();
			double[] c = setRingSystem(m, rs, ringSet, ringA, cssr, btab, cb,
					MoleculeInvariants, CageMolInv, forceTemplates,
					template_local, atomFlags, Debug, opt,
					null);
			if (c == null)
				return false;
			// c holds x,y pairs in ascending ringA order, which is the order this loop walks.
			int n = 0;
			for (int k = ringA.nextSetBit(0); k >= 0; k = ringA
					.nextSetBit(k + 1)) {
				MolAtom a = (MolAtom) m.getAtom(k);
				a.setXYZ(c[n], c[n + 1], 2);
				n += 2;
			}
			DPoint3 c_t = fixedAtom.getLocation();
			CTransform3D T = new CTransform3D();
			// The shift that returns the fixed atom to its old spot, e.g. old (1,1), new (3,0)
			// gives (-2,1,0).
			T.setTranslation(c_orig.x - c_t.x, c_orig.y - c_t.y, 0);
			for (int i = 0; i < ac; i++) {
				if (ringA.get(i)) {
					MolAtom a = (MolAtom) m.getAtom(i);
					a.transform(T, false);
				}
			}
			// rotate the system if the angeles are different
			ringCoordsToIntang(m, ringSet, cssr, ctab, btab, intang);
			generateIntAngForLigands(oneFixedIdx, ctab, btab, m, intang,
					atomInRing, cssr, rs, atomFlags, false, isRingBond);
			int fixedLigandIdx = -1;
			double fixedLigandAngle = 0;
			int nonFixedLigandIdx = -1;
			int[] an = ctab[oneFixedIdx];
			// The last ligand with z=2 and the last ligand without it, in ctab order, are kept.
			for (int i = 0, l = an.length; i < l; i++) {
				int idx = an[i];
				MolAtom a = (MolAtom) m.getAtom(idx);
				if (a.getZ() == 2) {
					fixedLigandIdx = idx;
					fixedLigandAngle = c_orig.angle2D(a.getX(), a.getY());
				} else
					nonFixedLigandIdx = idx;
			}
			// Without both kinds of ligand there is no reference angle, so the system stays only
			// translated.
			if (fixedLigandIdx < 0 || nonFixedLigandIdx < 0)
				return true;
			// Internal angle between the two bonds at the fixed atom, looked up by bond index
			// through btab.
			double fi = intang[btab[fixedLigandIdx][oneFixedIdx]][btab[nonFixedLigandIdx][oneFixedIdx]];
			MolAtom a = (MolAtom) m.getAtom(nonFixedLigandIdx);
			double fi_0 = c_orig.angle2D(a.getX(), a.getY());
			T.setIdentity();
			// Rotation about the z axis through the fixed atom, e.g. fi_0=1.0,
			// fixedLigandAngle=0.5, fi=2.0 gives -1.5.
			T.setRotation(0, 0, 1, fi_0 - (fixedLigandAngle + fi));
			T.setRotationCenter(c_orig);
			for (int i = 0; i < ac; i++) {
				if (ringA.get(i)) {
					a = (MolAtom) m.getAtom(i);
					a.transform(T, false);
				}
			}

			return true;
		}
		// Two or more fixed atoms: free atoms are seeded, then optimized with the fixed ones held
		// in place.
		generateNonFixedCordinates(ringSet, m, atomFlags, cssr, ringA);
		// Maps a molecule atom index to its position in coords, or -1 outside the system.
		int[] idxToIdx = new int[ac];
		boolean[] fixed = new boolean[nOfAtomInTheSystem];
		double[] coords = new double[nOfAtomInTheSystem * 2];
		int n = 0;
		for (int i = 0; i < ac; i++) {
			if (ringA.get(i)) {
				idxToIdx[i] = n;
				MolAtom a = (MolAtom) m.getAtom(i);
				if ((atomFlags[i] & 0x200) != 0) {
					fixed[n] = true;
				}
				coords[n * 2] = a.getX();
				coords[n++ * 2 + 1] = a.getY();
			} else
				idxToIdx[i] = -1;
		}
		int bc = m.getBondCount();
		int[] eP1 = new int[bc];
		int[] eP2 = new int[bc];
		n = 0;
		// Only bonds with both ends in the system are passed to the optimizer; the arrays are then
		// trimmed to n.
		for (int i = 0; i < bc; i++) {
			MolBond b = m.getBond(i);
			int n1 = m.indexOf(b.getNode1());
			int n2 = m.indexOf(b.getNode2());
			if (ringA.get(n1) && ringA.get(n2)) {
				eP1[n] = idxToIdx[n1];
				eP2[n++] = idxToIdx[n2];
			}
		}
		int[] tmp = new int[n];
		System.arraycopy(eP1, 0, tmp, 0, n);
		eP1 = tmp;
		tmp = new int[n];
		System.arraycopy(eP2, 0, tmp, 0, n);
		eP2 = tmp;
		int[] iter = new int[1];
		iter[0] = 0;
		double[] d = new double[coords.length];
		opt.eP1 = eP1;
		opt.eP2 = eP2;
		opt.fixed = fixed;
		opt.btab = m.getBtab();
		try {
			opt.frprmin(coords, (double[][]) null, 1.0e-5, iter, d,System.currentTimeMillis());
		} catch (Exception e) {
			return false;
		}
		// map correct values
		n = 0;
		// Optimized coordinates are written back only if ringCoordsAreConvex accepts them;
		// otherwise the seeded ones stay and true is still returned.
		if (ringCoordsAreConvex(coords, idxToIdx, ringSet, cssr, atomFlags)) {
			for (int i = 0; i < ac; i++) {
				if (ringA.get(i)) {
					MolAtom a = (MolAtom) m.getAtom(i);
					a.setXYZ(coords[n * 2], coords[n * 2 + 1], 2);
					if ((atomFlags[i] & 0x200) == 0)
						atomFlags[i] |= 0x200;
					n++;
				}
			}
		}

		return (true);
	}

	/**
	 * Copies each ring's coordinates in ring order, so isConvex sees the ring neighbours of
	 * position j; false at the first position rejected.
	 */
	static boolean ringCoordsAreConvex(double[] coords, int[] idxToIdx,
			BitSet ringSet, int[][] cssr, int[] atomFlags) {
		for (int i = ringSet.nextSetBit(0); i >= 0; i = ringSet
				.nextSetBit(i + 1)) {
			int[] r = cssr[i];
			double[] c = new double[r.length * 2];
			for (int j = r.length - 1; j >= 0; j--) {
				int idx = idxToIdx[r[j]];
				c[j * 2] = coords[idx * 2];
				c[j * 2 + 1] = coords[idx * 2 + 1];
			}
			for (int j = r.length - 1; j >= 0; j--) {
				int idx = idxToIdx[r[j]];
				if ((atomFlags[idx] & 0x200) == 0
						&& !isConvex(j, c))
					return (false);
			}
		}
		return (true);
	}

	static void generateNonFixedCordinates(BitSet ringSet, MoleculeGraph m,
			int[] atomFlags, int[][] sssr, BitSet ringA) {
		int setL = ringSet.cardinality();
		// we do this only for a single ring
		if (setL > 1) {
			return;
		}

		// makes an idealpolygon from the ring
		int r[] = sssr[ringSet.nextSetBit(0)];
		int l = r.length;
		double[] c = new double[l * 2];
		idealPolygon(c);
		double[] cc = new double[l * 2];
		int a, n = 0;
		// Reorders the polygon from ring order to ascending ringA order; every ringA atom is
		// expected in r.
		for (int i = ringA.nextSetBit(0); i >= 0; i = ringA.nextSetBit(i + 1)) {
			a = indexOf(r, i);
			cc[n++] = c[a * 2];
			cc[n++] = c[a * 2 + 1];
		}
		c = cc;
		fitCoordinatesToAtoms(c, r, m, atomFlags, ringA);

		// set atom coordinates

		n = 0;
		for (int i = ringA.nextSetBit(0); i >= 0; i = ringA.nextSetBit(i + 1)) {
			MolAtom ma = (MolAtom) m.getAtom(i);
			// Atoms already placed, by z=2 or flag 0x200, keep their coordinates.
			if ( ma.getZ() != 2 && (atomFlags[i] & 0x200) == 0) 
				ma.setXYZ(c[n * 2], c[n * 2 + 1], 2);

			n++;
		}
	}

	static void fitCoordinatesToAtoms(double[] c, int[] r, MoleculeGraph m,
			int[] atomFlags, BitSet ringA) {
		int l = r.length;
		// collect the ring atoms that already have coordinates
		BitSet fixedRingAtoms = new BitSet(atomFlags.length);
		for (int i = 0; i < l; i++) {
			int idx = r[i];
			if ((atomFlags[idx] & 0x200) != 0
					|| m.getAtom(idx).getZ() == 2) {
				fixedRingAtoms.set(idx);
			}
		}

		// place the molecule according to two fixedRingAtoms
		int idx1 = fixedRingAtoms.nextSetBit(0);
		int idx2 = fixedRingAtoms.nextSetBit(idx1 + 1);
		attachWOB(idx1, idx2, c, ringA, fixedRingAtoms, true, m, 0);
	}

	static double[] setRingSystem(MoleculeGraph m, BitSet[] rs, BitSet ringSet,
			BitSet ringA, int[][] cssr, int[][] btab, BitSet cb,
			IntVector[] MoleculeInvariants, IntVector[] CageMolInv,
			boolean forceTemplates, String[] template_local, int[] atomFlags,
			int Debug, PartialOptimization opt, boolean[] align) {
		if (Debug > 2)
			System.err.println("\tRings in system " + ringSet.toString());
		boolean oneRing = false;
		if (ringSet.cardinality() == 1)
			oneRing = true;
		// if only one ring exists it can be easly placed
		if (oneRing && !forceTemplates) {
			if (Debug > 2)
				System.err.println("\tTry one ring with cis trans ");
			int idx = ringSet.nextSetBit(0);
			int[] r = cssr[idx];
			double[] c = singleRingCoordinate(m, r, cb, btab, Debug);
			// The returned pairs follow ascending ringA order, not ring order.
			ringA.or(rs[idx]);
			double coords[] = new double[c.length];
			// make the coords suitable for optimization
			int n = 0;
			for (int i = ringA.nextSetBit(0); i >= 0; i = ringA
					.nextSetBit(i + 1)) {
				int k = indexOf(r, i);
				coords[2 * n] = c[2 * k];
				coords[2 * n + 1] = c[2 * k + 1];
				n++;
			}
			return coords;
		}

		boolean isMetalloOrganic = false;
		int rootAc = 0;
		int mac = m.getAtomCount();
		// z=10 marks the atoms of the root system
		for (int i = ringSet.nextSetBit(0); i >= 0; i = ringSet
				.nextSetBit(i + 1)) {
			int[] r = cssr[i];
			ringA.or(rs[i]);
			for (int j = r.length - 1; j >= 0; j--) {
				int idx = r[j];
				MolAtom a = (MolAtom) m.getAtom(idx);
				if (a.getZ() != 10.0) {
					m.getAtom(idx).setZ(10.0);
					rootAc++;
				}
			}
		}
		// create the atomsubset for the light molecule
		SelectionMolecule s = new SelectionMolecule();
		int[] convIdx = new int[rootAc];
		// find the connecting atoms
		BitSet clc = new BitSet(rootAc);
		// create molecule
		rootAc = 0;
		for (int i = 0; i < mac; i++) {
			MolAtom a = (MolAtom) m.getAtom(i);

			if (a.getZ() == 10.0) {
				s.add(a);
				if (isHeavy(a))
					isMetalloOrganic = true;
				convIdx[rootAc] = i;
				// turn on clc if necessary
				for (int j = 0; j < a.getBondCount(); j++) {
					MolAtom l = (MolAtom) a.getLigand(j);
					if (l.getZ() != 10.0) {
						clc.set(rootAc);
						break;
					}
				}
				rootAc++;
			}
		}
		// add dependent bonds
		int bc = m.getBondCount();
		for (int i = 0; i < bc; i++) {
			MolBond b = m.getBond(i);
			MolAtom a1 = b.getAtom1();
			MolAtom a2 = b.getAtom2();
			if (a1.getZ() == 10.0
					&& a2.getZ() == 10.0)
				s.add(b);
		}
		// clonecopy
		Molecule root = new Molecule();
		s.clonecopy(root);
		root.setDim(0);

		bc = root.getBondCount();
		BitSet cb_t = new BitSet(bc);
		for (int i = 0; i < bc; i++) {
			MolBond b = root.getBond(i);
			MolAtom a2 = (MolAtom) b.getAtom1();
			int i2 = root.indexOf(a2);
			MolAtom a3 = (MolAtom) b.getAtom2();
			int i3 = root.indexOf(a3);
			// a1 and a4 are reference ligands other than the bond partner; null when an end has no
			// other ligand.
			CNode a1 = a2.getBondCount() <= 1 ? null : a2.getLigand(0) == a3 ? a2
					.getLigand(1)
					: a2.getLigand(0), a4 = a3.getBondCount() <= 1 ? null : a3
					.getLigand(0) == a2 ? a3.getLigand(1) : a3.getLigand(0);
			// Cis/trans bits 0xc0 are cleared on non-double bonds and where a reference ligand is
			// missing.
			if (a1 == null || a4 == null || b.getType() != 2) {
				b.setFlags(b.getFlags() & ~0xc0);
				continue;
			}

			int bidx = btab[convIdx[i2]][convIdx[i3]];
			// the bond has cis/trans flags: transform them to the root molecule
			if ((b.getFlags() & 0xc0) != 0) {
				// The stored cis/trans flag is re-expressed for the reference ligands the root
				// molecule uses.
				int i1 = root.indexOf(a1), i4 = root.indexOf(a4);
				MolBond b_m = m.getBond(bidx);
				a1 = m.getAtom(convIdx[i1]);
				a4 = m.getAtom(convIdx[i4]);
				int f = b_m.transformCT(a1, a4, b_m.getFlags());
				b.setFlags(f);
			}
			// double bond in a common bond
			else if (cb.get(bidx))
				cb_t.set(i);
		}
		cb = cb_t;

		// CONVERT TO MULTICENTER...........................................................
		if (isMetalloOrganic && !hasMulticentSGroup(ringA, (Molecule)m)) {
			if (Debug > 2)
				System.err.println("\tCONVERT to MULTICENTER");
			if (changeToAndCleanMulticenter(root, m, rs, convIdx, opt, Debug)) {
				if (Debug > 2)
					System.err.println("\tMULTICENTER clean successful");
				for (int i = ringA.nextSetBit(0); i >= 0; i = ringA
						.nextSetBit(i + 1))
					atomFlags[i] |= 0x4000;
						return getMolCoordinates((Molecule) root);
			} else {
				if (Debug > 2)
					System.err.println("\tMULTICENTER clean fail or not necessary");
			}

		}
		// determine root system type
		int sssrl = root.getBondCount() - root.getAtomCount() + 1;
		boolean isCageMolecule = ringSet.cardinality() != sssrl;
		if (Debug > 2)
			System.err.println("\tCAGE root system " + isCageMolecule
					+ " common bonds " + cb.toString());

		if (isCageMolecule) {
			boolean success = setCoordinatesFromCageTemplates(cb, clc, root,
					CageMolInv, Debug);

			if (!success) {
				if (Debug > 1)
					System.err.println("\tcage root template not found\n");
				setCoordinatesForCageRingSystem(cb, root, opt, Debug);
			}
			else if (align!=null) align[0]=false;
			for (int i = ringA.nextSetBit(0); i >= 0; i = ringA.nextSetBit(i+1))
				atomFlags[i] |= 0x2000;
			return getMolCoordinates((Molecule)root);

		} else if (setCoordinatesFromTemplates(cb, null, root,
				MoleculeInvariants, template_local, Debug)) {
			if (Debug > 0)
				System.err.println("\tCoordinate set from template");
			if (align!=null) align[0]=false; 
			return getMolCoordinates((Molecule)root);
		} else {
			buildFromSimpleRings(root, cb, opt, Debug);
			if (Debug > 0)
				System.err.println("\tCoordinate set from simple rings");
			
			return getMolCoordinates((Molecule)root);
		}

	}

	static double[] getMolCoordinates(MoleculeGraph m) {
		int ac = m.getAtomCount();
		// x,y pairs by atom index; an empty molecule gives an empty array.
		double[] c = new double[ac * 2];
		for (int i = 0; i < ac; i++) {
			MolAtom a = (MolAtom) m.getAtom(i);
			c[2 * i] = a.getX();
			c[2 * i + 1] = a.getY();
		}
		return (c);
	}

	/*
	 * places the largest ring as an ideal polygon, then arranges the
	 * remaining bridges in lines
	 */
	static void setCoordinatesForCageRingSystem(BitSet cb, MoleculeGraph m,
			PartialOptimization opt, int Debug) {
		if (Debug > 1)
			System.err.println("setCoordinatesForCageRingSystem ");
		int[] r = getLargestSet(cb, m);
		if (r == null) {
			if (Debug > 1)
				System.err.println("getLargestSet fail");
			r = m.getSSSR()[0];
		}
		double[] c = new double[r.length * 2];
		idealPolygon(c);
		for (int i = 0; i < r.length; i++) {
			MolAtom a = (MolAtom) m.getAtom(r[i]);
			a.setXYZ(c[i * 2], c[i * 2 + 1], 2);
		}
		int[][] sssr = m.getSSSR();
		int l = sssr.length;
		int ac = m.getAtomCount();
		// Repeats until every atom counts as fixed, laying each bridge between fixed atoms in a
		// line.
		while (getFixedAtomCount(m) != ac) {
			BitSet fixedAtoms = getFixedIdxSet(m);
			for (int i = 0; i < l; i++) {
				int[] bridge = convertContinuousAtomIndex(sssr[i], fixedAtoms);
				if (bridge != null) arrangeAtomsInLine(bridge, m);
			}
		}
		if (checkMolCollapsion(m)) {
			correctStructure(m);
		}

		// Optimization runs only when bondLengthAcceptable rejects the coordinates at this
		// threshold.
		if (!bondLengthAcceptable(1.8479999999999999, m)) {
			if (Debug > 4)
				System.err.println("setCoordinatesForCageRingSystem optimalization");
			optimizeMolecule(m, null, opt, 0, 0,Debug);
		}
	}

	static int[] getLargestSet(BitSet bidx, MoleculeGraph m) {
		int[][] ctab = m.getCtab();
		int start = 0;
		// The search starts at the first atom of the first common bond, or at atom 0.
		if (bidx != null && bidx.cardinality() > 0) {
			start = bidx.nextSetBit(0);
			MolBond b = m.getBond(start);
			start = m.indexOf(b.getNode1());
		}
		IntVector largestR = new IntVector();
		BitSet s = new BitSet();
		IntVector r = new IntVector();
		// Slot 0 of the path holds the step counter; the path itself starts at slot 1.
		r.add(0);
		if (getLargestRing(start, ctab, r, s, largestR, 10000))
		return largestR.toArray();
		return null;
	}

	static boolean getLargestRing(int idx, int[][] ctab, IntVector t, BitSet s,
			IntVector r, int stepLimit) {
		// Atoms stay in s after backtracking, so each atom is expanded at most once.
		if (s.get(idx)) {
			// back at the start atom: keep the path if it is the longest ring so far
			if (t.size() > 1 && t.get(1) == idx && t.size() - 1 > r.size()) {
				r.clear();
				r.addAll(t);
				r.remove(0);
			}
			return true;
		}

		t.add(idx);
		int step = t.get(0);
		// Exceeding stepLimit aborts the whole search, and getLargestSet then returns null.
		if (step > stepLimit)
			return false;
		t.set(0, step++);
		s.set(idx);
		int[] an = ctab[idx];
		for (int i = 0; i < an.length; i++) {
			if (!getLargestRing(an[i], ctab, t, s, r, stepLimit))
				return false;
		}
		t.remove(t.size() - 1);
		return true;
	}
}

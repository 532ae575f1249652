package beldetia.marvin.modules;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CEdge;
import beldetia.struc.CNode;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import java.util.BitSet;
import java.util.Vector;

public class Clean2D extends MarvinModule implements StereoConstants {

	/**
	 * Shared static points that ringDoubleRowForm transforms in place, so it calls initPENTAGON
	 * before each use.
	 */
	private static DPoint3[] PENTAGON = {
		new DPoint3(0.0, 0.0, 0.0),
		new DPoint3(0.000, 1.54, 0.0),
		new DPoint3(1.4646324*1.0, 2.01586*1.0, 0.0),
		new DPoint3(2.3698136*1.0, 0.77, 0.0),
		new DPoint3(1.4646324*1.0, -0.47586*1.0, 0.0)
	};

	int[][] cssr;
	int[][] btab;

	static boolean attachAsSpiro(int idx, double[] c, BitSet s, MoleculeGraph m) {

		CTransform3D T = new CTransform3D();
		DPoint3 o = new DPoint3();

		MolAtom a = (MolAtom) m.getAtom(idx);
		int ref = numberOfSetBitUntil(s, idx);
		// Shifts the ring so that its copy of atom idx, stored at slot ref of c (x,y pairs), lands
		// on the atom's current position.
		T.setTranslation(a.getX() - c[ref * 2], a.getY() - c[ref * 2 + 1], 0.0);
		transform(c, T);

		double[] cm = calcCM(c);
		double[] cml = new double[2];
		int n = 0;
		for (int i = a.getBondCount() - 1; i >= 0; i--) {
			MolAtom ligand = (MolAtom) a.getLigand(i);
			if (ligand.getZ() == 2.0) {
				cml[0] += ligand.getX();
				cml[1] += ligand.getY();
				n++;
			}
		}
		// At least one ligand must have z == 2.0. With none, n is 0 and the mean becomes NaN.
		cml[0] /= n;
		cml[1] /= n;

		o = a.getLocation();
		// Rotates the ring about the shared atom so its centre of mass points opposite the mean of
		// the already placed ligands. Atoms with z == 2.0 count as placed.
		double phi = (o.angle2D(cml[0], cml[1]) + Math.PI) - o.angle2D(cm[0], cm[1]);
		T.setIdentity();
		T.setRotation(0.0, 0.0, 1.0, phi);
		T.setRotationCenter(o);
		transform(c, T);
		return true;
	}

	static boolean attachWOB(int idx1, int idx2, double[] c, BitSet ringA, BitSet fixedA, boolean sameside, MoleculeGraph m, int Debug) {

		CTransform3D T = new CTransform3D();

		MolAtom a = (MolAtom) m.getAtom(idx1);
		int ref1 = numberOfSetBitUntil(ringA, idx1);
		// Translate so idx1 matches, then rotate about it so the ring's idx2 points toward the
		// real idx2.
		T.setTranslation(a.getX() - c[ref1 * 2], a.getY() - c[ref1 * 2 + 1], 0.0);
		transform(c, T);

		DPoint3 o = a.getLocation();
		a = (MolAtom) m.getAtom(idx2);
		int ref2 = numberOfSetBitUntil(ringA, idx2);
		double phi = o.angle2D(a.getX(), a.getY()) - o.angle2D(c[ref2 * 2], c[ref2 * 2 + 1]);
		T.setIdentity();
		T.setRotation(0.0, 0.0, 1.0, phi);
		T.setRotationCenter(o);
		transform(c, T);

		double[] p, rco = new double[fixedA.cardinality() * 2];
		int n = 0;
		for (int i = fixedA.nextSetBit(0); i >= 0; i = fixedA.nextSetBit(i + 1)) {
			a = (MolAtom) m.getAtom(i);
			rco[n * 2] = a.getX();
			rco[n * 2 + 1] = a.getY();
			n++;
		}
		p = new double[] {c[ref1 * 2], c[ref1 * 2 + 1], c[ref2 * 2], c[ref2 * 2 + 1]};

		boolean cmAway = isCentOfMassAway(p[0], p[1], p[2], p[3], c, rco);
		// After the ring is aligned on the idx1-idx2 line, it is mirrored across that line
		// whenever sameside equals cmAway.
		if (!(sameside ^ cmAway)) {
			if (Debug > 4) {
				System.err.println("Setup ring at the other side ");
			}
			mirrorCoords(p[0], p[1], p[2], p[3], c);
		}
		return true;
	}

	static double[] singleRingCoordinate(MoleculeGraph m, int[] sr, BitSet cb, int[][] btab, int Debug) {

		int l = sr.length;
		int i, b_idx, i1, i2, i3, i4, s;
		MolBond b;
		MolAtom a1, a4;
		boolean aromaticRing = true;
		BitSet cb_f = new BitSet(), tb_f = new BitSet();
		for (i = 0; i < l; i++) {
			i1 = sr[i];
			i2 = sr[(i + 1) % l];
			i3 = sr[(i + 2) % l];
			i4 = sr[(i + 3) % l];
			b_idx = btab[i2][i3];
			b = (MolBond) m.getBond(b_idx);
			if (b.getType() == 2) {
				// Flags 64 go to tb_f and 128 to cb_f, after transformCT re-expresses them
				// relative to ring neighbours i1 and i4.
				s = b.getFlags() & 0x1c0;
				if ((s == 128) || (s == 64)) {
					a1 = (MolAtom) m.getAtom(i1);
					a4 = (MolAtom) m.getAtom(i4);
					s = b.transformCT(a1, a4, s);
					if (s == 64) {
						tb_f.set(b_idx);
					} else if (s == 128) {
						cb_f.set(b_idx);
					}
				}
			} else if (b.getType() != 4) {
				// Any bond that is not type 2 or 4 stops the ring being drawn as a plain ideal
				// polygon.
				aromaticRing = false;
			}
		}
		if (Debug > 1) {
			System.err.println("\tsingleRingCoordinate ring count " + l + " aromatic " + aromaticRing);
		}
		if (aromaticRing) {
			double[] c = new double[sr.length * 2];
			idealPolygon(c);
			if (Debug > 2) {
				System.err.println("\tIdealpolygon format " + (c != null));
			}
			return c;
		} else if (l == 10) {
			double[] c = new double[2 * l];
			if (Debug > 2) {
				System.err.println("\t RingSize 10 ");
			}
			CTransform3D T = new CTransform3D();
			// HEXAGON is static and shifted in place below, so it is reset first.
			initHEXAGON(HEXAGON);
			for (i = 0; i < 4; i++) {
				c[2 * i] = HEXAGON[i].x;
				c[2 * i + 1] = HEXAGON[i].y;
			}
			// Slots 0-3 come from the first hexagon, 4-7 from the shifted one's vertices 2-5, and
			// 8-9 from the first one's vertices 4-5.
			c[16] = HEXAGON[4].x;
			c[17] = HEXAGON[4].y;
			c[18] = HEXAGON[5].x;
			c[19] = HEXAGON[5].y;
			T.setTranslation(HEXAGON[4].x, 0.0, 0.0);
			transform(HEXAGON, T);
			for (i = 2; i < 6; i++) {
				c[2 * (i + 2)] = HEXAGON[i].x;
				c[2 * (i + 2) + 1] = HEXAGON[i].y;
			}
			BitSet cidx = convertBondToAtomIndex(cb, m);
			boolean success = transformCoordinateAccordingToCisTrans(m, sr, c, null, null, cb_f, tb_f, cidx, btab, Debug);
			if (Debug > 2) {
				System.err.println("\t ringSize 10  " + success);
			}
			if (success) {
				return c;
			}
		} else if ((l > 10) && ((l - 10) % 2 == 0)) {
			// Example: l = 12 gives x = 3, l = 11 gives x = 3, l = 13 gives x = 4.
			int x = (l - 10) / 2;
			x += 2;
			double[] c = ringDoubleRowForm(m, sr, x, cb, cb_f, tb_f, btab, Debug);
			if (Debug > 2) {
				System.err.println("\tEVEN double row format " + (c != null ? "set" : "not successfull"));
			}
			if (c != null) {
				return c;
			}
		} else if ((l > 10) && ((l - 10) % 2 == 1)) {
			int x = (l - 9) / 2;
			x += 2;
			double[] c = ringDoubleRowForm(m, sr, x, cb, cb_f, tb_f, btab, Debug);
			if (Debug > 2) {
				System.err.println("\tODD double row format " + (c != null ? "set" : "not successfull"));
			}
			if (c != null) {
				return c;
			}
		}

		double[] c = polygon(m, sr, cb, null, cb_f, tb_f, btab, Debug);
		return c;
	}

	static BitSet convertBondToAtomIndex(BitSet b, MoleculeGraph m) {
		// A null bond set gives null, not an empty set.
		if (b == null) {
			return null;
		}
		BitSet ab = new BitSet(m.getAtomCount());
		int i;
		CEdge e;
		CNode node;
		for (i = b.nextSetBit(0); i >= 0; i = b.nextSetBit(i + 1)) {
			e = m.getEdge(i);
			node = e.getNode1();
			ab.set(m.indexOf(node));
			node = e.getNode2();
			ab.set(m.indexOf(node));
		}
		return ab;
	}

	private static double[] polygon(MoleculeGraph m, int[] r, BitSet cb, BitSet tb, BitSet cb_f, BitSet tb_f, int[][] btab, int Debug) {

		int l = r.length;
		double[] c = new double[2 * l];
		BitSet cisb = new BitSet(), transb = new BitSet();
		if (cb != null) {
			cisb.or(cb);
		}
		if (cb_f != null) {
			cisb.or(cb_f);
		}
		if (tb != null) {
			transb.or(tb);
		}
		if (tb_f != null) {
			transb.or(tb_f);
		}

		if (Debug > 3) {
			System.err.println("makeFromIdealPolygon l " + l);
			System.err.println("trans " + transb.toString());
		}

		idealPolygon(c);
		// With no trans bonds the convex polygon already satisfies every cis bond.
		if (transb.cardinality() == 0) {
			return c;
		}

		// Rings over 64 atoms are returned unadjusted.
		if (l > 64) {
			System.err.println("64 limit reached in 2d clean");
			return c;
		}

		double[] c1 = new double[2];
		double[] c2 = new double[2];
		double[] c3 = new double[2];
		double[] c4 = new double[2];
		int p, h, n, nn, k, i;
		int b_idx, s, p_idx, bn_idx, bp_idx;
		for (i = 0; i < l; i++) {
			p = r[(i - 1 + l) % l];
			h = r[i];
			n = r[(i + 1) % l];
			nn = r[(i + 2) % l];
			k = (i - 1 + l) % l;
			c1[0] = c[k * 2];
			c1[1] = c[k * 2 + 1];
			k = i;
			c2[0] = c[k * 2];
			c2[1] = c[k * 2 + 1];
			k = (i + 1) % l;
			c3[0] = c[k * 2];
			c3[1] = c[k * 2 + 1];
			k = (i + 2) % l;
			c4[0] = c[k * 2];
			c4[1] = c[k * 2 + 1];
			b_idx = btab[h][n];
			s = getStereo2(c1, c2, c3, c4);
			// For a trans-flagged bond, a getStereo2 result of 64 counts as already satisfied,
			// matching the 64 stored in tb_f.
			if ((transb.get(b_idx)) && (s != 64)) {
				p_idx = -1;
				bn_idx = btab[n][nn];
				bp_idx = btab[p][h];
				if (transb.get(bn_idx)) {
					p_idx = i + 1;
				} else if (transb.get(bp_idx)) {
					p_idx = i;
				} else if (cisb.get(bn_idx)) { //cis
					p_idx = i;
				} else if (cisb.get(bp_idx)) { //cis
					p_idx = i + 1;
				} else { //any
					p_idx = i;
				}
				// Which end of a misdrawn trans bond gets flipped depends on its ring neighbours.
				// If a neighbouring bond is also trans, the atom it shares with this bond is
				// flipped. If a neighbouring bond is cis, the atom it does not touch is flipped.
				// Otherwise atom h is flipped.
				p = r[(p_idx - 1 + l) % l];
				h = r[p_idx % l];
				n = r[(p_idx + 1) % l];
				double[] cmirror = new double[2];
				k = p_idx % l;
				cmirror[0] = c[k * 2];
				cmirror[1] = c[k * 2 + 1];
				double[] c_c = new double[4];
				k = (p_idx - 1 + l) % l;
				c_c[0] = c[k * 2];
				c_c[1] = c[k * 2 + 1];
				k = (p_idx + 1) % l;
				c_c[2] = c[k * 2];
				c_c[3] = c[k * 2 + 1];
				// The chosen atom is mirrored across the line through its two ring neighbours. c
				// is updated in place, so later bonds in the loop see earlier flips.
				mirrorCoords(c_c[0], c_c[1], c_c[2], c_c[3], cmirror);
				k = p_idx % l;
				c[k * 2] = cmirror[0];
				c[k * 2 + 1] = cmirror[1];
			}
		}
		return c;
	}

	private static void idealPolygon(double[] c) { //only x,y
		//starts with vector pointing up 0,0 0,1.54
		int i, h, p, n;
		int l = c.length / 2;
		CTransform3D T = new CTransform3D();
		DPoint3 c1, c2;
		// fi is the interior angle. Each vertex is the one two back, rotated by fi about the
		// previous vertex. For l = 6, fi is 120 degrees with sides 1.54. c needs at least 4
		// entries.
		double fi = Math.PI - (2.0 * Math.PI / (double) l);
		c[0] = 0.0;
		c[1] = 0.0;
		c[2] = 0.0;
		c[3] = 1.54;
		c1 = new DPoint3();
		c2 = new DPoint3();
		for (i = 2; i < l; i++) {
			p = i - 2;
			h = i - 1;
			n = i;
			c1.x = c[2 * p];
			c1.y = c[2 * p + 1];
			c2.x = c[2 * h];
			c2.y = c[2 * h + 1];
			T.setIdentity();
			T.setRotation(0.0, 0.0, 1.0, fi);
			T.setRotationCenter(c2);
			T.transform(c1);
			c[2 * n] = c1.x;
			c[2 * n + 1] = c1.y;
		}
	}

	static double[] ringDoubleRowForm(MoleculeGraph m, int[] r, int n, BitSet cb, BitSet cb_f, BitSet tb_f, int[][] btab, int Debug) {
		int l = r.length;
		double[] c = new double[2 * l];
		initHEXAGON(HEXAGON);
		int k, x = 4; //atom offset in the coordinate array
		if (l % 2 == 1) {
			initPENTAGON(PENTAGON);
			CTransform3D T = new CTransform3D();
			T.setRotationCenter(new DPoint3(0.0, 0.0, 0.0));
			T.setRotation(0.0, 0.0, 1.0, -Math.PI / 6.0);
			transform(PENTAGON, T);
			T.setIdentity();
			T.setTranslation(HEXAGON[4].x - PENTAGON[3].x, HEXAGON[4].y - PENTAGON[3].y, 0.0);
			transform(PENTAGON, T);
			x = 3;
			for (k = 0; k < x; k++) {
				c[2 * k] = PENTAGON[k].x;
				c[2 * k + 1] = PENTAGON[k].y;
			}
		} else { //first 4 atoms of the hexagon
			for (k = 0; k < x; k++) {
				c[2 * k] = HEXAGON[k].x;
				c[2 * k + 1] = HEXAGON[k].y;
			}
		}
		CTransform3D T = new CTransform3D();
		T.setTranslation(2.6673582319999998, 0.0, 0.0);
		// Worked count: l = 12 gives n = 3. That is 4 start atoms, 2 from one shift, 1 end atom, 3
		// from the second row, 0 from the return loop and 2 closing atoms: 12 slots.
		for (k = 0; k < (n - 1) / 2; k++) {
			transform(HEXAGON, T);
			c[2 * x] = HEXAGON[2].x;
			c[2 * x + 1] = HEXAGON[2].y;
			x++;
			c[2 * x] = HEXAGON[3].x;
			c[2 * x + 1] = HEXAGON[3].y;
			x++;
		}
		c[2 * x] = HEXAGON[4].x;
		c[2 * x + 1] = HEXAGON[4].y;
		x++;
		if (n % 2 == 0) {
			// The second row is offset by half the first-row x step, to the right for even n and
			// to the left for odd n.
			T.setTranslation(1.3336791159999999, -2.31, 0.0);
		} else {
			T.setTranslation(-1.3336791159999999, -2.31, 0.0);
		}
		transform(HEXAGON, T);
		c[2 * x] = HEXAGON[3].x;
		c[2 * x + 1] = HEXAGON[3].y;
		x++;
		c[2 * x] = HEXAGON[4].x;
		c[2 * x + 1] = HEXAGON[4].y;
		x++;
		c[2 * x] = HEXAGON[5].x;
		c[2 * x + 1] = HEXAGON[5].y;
		x++;
		T.setTranslation(-2.6673582319999998, 0.0, 0.0);
		for (k = 0; k < n / 2 - 1; k++) {
			transform(HEXAGON, T);
			c[2 * x] = HEXAGON[4].x;
			c[2 * x + 1] = HEXAGON[4].y;
			x++;
			c[2 * x] = HEXAGON[5].x;
			c[2 * x + 1] = HEXAGON[5].y;
			x++;
		}
		//last two atoms of the row
		c[2 * x] = HEXAGON[0].x;
		c[2 * x + 1] = HEXAGON[0].y;
		x++;
		if (l % 2 == 1) {
			c[2 * x] = PENTAGON[4].x;
			c[2 * x + 1] = PENTAGON[4].y;
		} else {
			c[2 * x] = HEXAGON[1].x;
			c[2 * x + 1] = HEXAGON[1].y;
		}
		x++;
		BitSet cidx = convertBondToAtomIndex(cb, m);
		if (!transformCoordinateAccordingToCisTrans(m, r, c, null, null, cb_f, tb_f, cidx, btab, Debug)) {
			//reverse the atom order and try again
			int i;
			// This reverses the walking direction around the ring. Slot 0 (and slot l/2 for even
			// l) stays put. A null return makes the caller fall back to polygon().
			for (i = 1; i < l / 2; i++) {
				double t = c[2 * i];
				c[2 * i] = c[2 * (l - i)];
				c[2 * (l - i)] = t;
				t = c[2 * i + 1];
				c[2 * i + 1] = c[2 * (l - i) + 1];
				c[2 * (l - i) + 1] = t;
			}
			if (!transformCoordinateAccordingToCisTrans(m, r, c, null, null, cb_f, tb_f, cidx, btab, Debug)) {
				return null;
			}
		}
		return c;
	}

	//lays out the ring system: small rings are attached to each other, large rings are fitted around them
	private static boolean joinFromSingleRings(MoleculeGraph m, int[][] cssr, BitSet cb, PartialOptimization opt, int Debug) {
		int cssrl = cssr.length;
		int i, ridx;
		int[] ringl = new int[cssrl];
		for (i = 0; i < cssrl; i++) {
			ringl[i] = (cssr[i]).length;
		}
		int[][] btab = m.getBtab();
		int nLarge = 0, endOfSmallR = -1;
		// Only a leading run of rings with 10 or more atoms counts as large. The small-ring loops
		// start after endOfSmallR, so cssr must list large rings first.
		for (i = 0; (i < cssrl) && ((ringl[i] >= 10)); i++) {
			nLarge++;
			endOfSmallR = i;
		}
		BitSet[] ringBonds = new BitSet[cssrl];
		BitSet[] ringAtoms = new BitSet[cssrl];
		for (i = cssrl - 1; i >= 0; i--) {
			ringBonds[i] = generateRingBondSet(cssr[i], btab);
			ringAtoms[i] = generateRingAtomSet(cssr[i]);
		}
		if (Debug > 3) {
			System.err.println("\tjoinFromSingleRings sssr size " + cssrl + " large rings " + nLarge);
		}

		//special case for two small rings: try to draw them as one merged ring
		if ((nLarge == 0) && (cssrl < 3) && (mergeTwoRings(ringBonds, cb, m))) {
			if (Debug > 3) {
				System.err.println("mergeTwoRings success");
			}
			return true;
		}

		double[][] c = new double[cssrl][];
		for (i = cssrl - 1; i >= 0; i--) {
			int[] r = cssr[i];
			c[i] = new double[r.length * 2];
			idealPolygon(c[i]);
		}

		boolean[] fixedR = new boolean[cssrl];
		int[] rC = getRingConnections(cssr, endOfSmallR, ringBonds);
		Vector smallRingSystems = new Vector();
		BitSet ss, s;
		int conn;
		while ((ridx = getRingSystemStart(fixedR, rC, endOfSmallR)) >= 0) { //select new initial ring
			ss = new BitSet();
			//loop for this one initial ring and it's connections that are not fixed yet
			fixedR[ridx] = true;
			ss.set(ridx);
			while (ridx != Integer.MAX_VALUE) { //proceed with all connected rings
				s = new BitSet();
				s.or(ringBonds[ridx]);
				for (i = cssrl - 1; i > endOfSmallR; i--) {
					if (!fixedR[i]) {
						s.and(ringBonds[i]); //common bonds
						conn = s.cardinality();
						if (conn > 0) { //fix small ring to fixed
							attachCoordinates(c[ridx], c[i], cssr[ridx], cssr[i], s.nextSetBit(0), m);
							optimizeAttachedRingIfNeeded(i, s, c, cssr, ss, m, opt, Debug);
							fixedR[i] = true;
							ss.set(i);
						}
						// s was narrowed by and(), so it is reset to ridx's bonds before testing
						// the next ring.
						s.clear();
						s.or(ringBonds[ridx]);
					}
				}
				ridx = getRingIdxToFixTo(fixedR, cssr, endOfSmallR, ringBonds);
			}
			smallRingSystems.add(ss);
			if (Debug > 4) {
				System.err.println(ss);
			}
		}

		if (nLarge == 0) { //easy as set coordinates
			setCoordinates(m, cssr, c);
			return true;
		}

		for (i = cssrl - 1; i >= 0; i--) {
			if (ringl[i] >= 10) {
				if (!largeRingFromPolygons(i, cssr, c, ringAtoms, smallRingSystems, m, Debug)) {
					// Rings over 20 atoms are reset to an ideal polygon before being fitted to
					// their neighbouring rings.
					if (ringl[i] > 20) {
						idealPolygon(c[i]);
					}
					boolean[] join = locateCommonRings(i, ringBonds);
					setCoordinatesFromRings(i, join, c, cssr, smallRingSystems, ringAtoms);
				}
				joinSystems(smallRingSystems, i);
			}
		}
		setCoordinates(m, cssr, c);
		return true;
	}

	static boolean mergeTwoRings(BitSet[] ringBonds, BitSet cb, MoleculeGraph m) {
		//bonds belonging to only one of the two rings
		BitSet lls = new BitSet();
		lls.or(ringBonds[0]);
		lls.xor(ringBonds[1]);
		int i, bidx;
		for (i = cb.nextSetBit(0); i >= 0; i = cb.nextSetBit(i + 1)) {
			// Every bond in cb must lie on the outer perimeter (bonds in exactly one ring),
			// otherwise no merge.
			if (!lls.get(i)) {
				return false;
			}
		}
		//ideal polygon for the outer ring
		double[] c = new double[lls.cardinality() * 2];
		idealPolygon(c);
		//walk along the outer bonds and place the atoms on the polygon
		bidx = lls.nextSetBit(0);
		MolBond b = m.getBond(bidx);
		MolAtom a = b.getAtom1();
		i = 0;
		// Java evaluates c[i] before c[++i], so this sets x, y and advances i by one. Line 550
		// completes the step of two.
		a.setXYZ(c[i], c[++i], 2.0);
		lls.clear(bidx);
		++i;
		while ((a = getConnectingAtom(a, m, lls)) != null) {
			a.setXYZ(c[i], c[++i], 2.0);
			++i;
		}
		//collect the atoms of the common bonds and arrange them into a line
		lls.clear();
		lls.or(ringBonds[0]);
		lls.and(ringBonds[1]);
		int[] bridge = convertBondToContinuousAtomIndex(lls, m);
		arrangeAtomsInLine(bridge, m);
		return true;
	}

	static MolAtom getConnectingAtom(MolAtom a, MoleculeGraph m, BitSet s) {
		//finds the ligand connected by a bond in s and removes this bond from s
		int i, bidx;
		MolBond b;
		for (i = 0; i < a.getBondCount(); i++) {
			b = a.getBond(i);
			bidx = m.indexOf(b);
			if (s.get(bidx)) {
				// The bond is consumed, so the walk never steps back and ends with null once s is
				// empty.
				s.clear(bidx);
				return (MolAtom) a.getLigand(i);
			}
		}
		return null;
	}

	//places the inner atoms evenly between the two end atoms, slightly shifted sideways
	static void arrangeAtomsInLine(int[] idx, MoleculeGraph m) {
		int l = idx.length - 1, i;
		MolAtom a;
		double c[] = new double[4];
		a = m.getAtom(idx[0]);
		c[0] = a.getX();
		c[1] = a.getY();
		a = m.getAtom(idx[l]);
		c[2] = a.getX();
		c[3] = a.getY();
		double dx = (c[2] - c[0]) / (double) l;
		double dy = (c[3] - c[1]) / (double) l;
		for (i = 1; i < l; i++) {
			a = m.getAtom(idx[i]);
			// Atoms already placed (z == 2.0) keep their position.
			if (a.getZ() != 2.0) {
				// The inner atoms are offset by a quarter step perpendicular to the line. Ends
				// (0,0) and (3,0) with 4 atoms give (1,0.25) and (2,0.25).
				a.setXYZ(c[0] + i * dx - dy / 4.0, c[1] + i * dy + dx / 4.0, 2.0);
			}
		}
	}

}

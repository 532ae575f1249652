package beldetia.calculations;

/**
 * Assigns each basic atom a category in pkaBasicType[i][0] and a subtype in pkaBasicType[i][1].
 * The other columns hold the associated atoms and flags listed below.
 */
public class pKa extends Charge {
	// pkaBasicType[i][0] - basic category of atom i,
	// pkaBasicType[i][1] - subtype of basic category,
	// pkaBasicType[i][2] - associated atom (i.e. common carbon in conjugation),
	// pkaBasicType[i][3] - aliphatic amine type,
	// pkaBasicType[i][4] - if i has aromatic neighbour the content is the index of this neighbour (aAtoms !),
	// pkaBasicType[i][5] - special flag for N-alkyl electron acceptor groups,
	// pkaBasicType[i][7] - location of aliphatic amine in semiaromatic rings,
	// pkaBasicType[i][8] - index of the nonaromatic ring last marked by setBasicRindex,
	// pkaBasicType[i][9] - special basicity enhancing structures,
	// pkaBasicType[i][10] - typing of guanidine and amidine nitrogens,
	// pkaBasicType[i][11] - amine nitrogen associated with an amidine nitrogen
	protected int[][] pkaBasicType = null;
	// nVinilInfo[getNind(n)][k] stores the neighbour of the nonaromatic nitrogen n on its k-th conjugated path,
	// nVinilInfo[getNind(n)][k + 3] stores the atom multiply bonded to that neighbour
	private int[][] nVinilInfo = null;

	boolean phosphine; // set while the current atom is a phosphine phosphorus
	private boolean vinilPathBreaked = false;
	protected boolean covalentHydration;
	protected boolean radicalBase;
	int actAraNb; // associated aromatic neighbour of basic atom

	/**
	 * Only neutral atoms are typed. A neutral candidate with a radical is not typed; it sets
	 * radicalBase instead. The flags covalentHydration and radicalBase are cleared once per call,
	 * not per atom.
	 */
	public void setBasicAtoms() {
		int i;
		int charge = 0;
		int arc = getARingNum();
		covalentHydration = false;
		radicalBase = false;
		for (i = 0; i < MOLATOMS; i++) {
			charge = atomArray[i].getCharge();
			int rc = atomArray[i].getRadical();
			String symbol = getSymbol(i);
			// This must be reset for every atom. getNitrogenBasicType reads it to skip the
			// nVinilInfo writes, to skip the semi-aromatic tests and to choose category 2000
			// instead of 1000.
			phosphine = false;
			if (charge == 0) {
				if (symbol.equals("N")) {
					// Nitrogens whose pg.carboxy is 100, 400, 1300 or 1200 get no basic type at
					// all.
					if (pg.carboxy[i] != 100 && pg.carboxy[i] != 400 && pg.carboxy[i] != 1300 && pg.carboxy[i] != 1200) {
						if (rc == 0)
							getNitrogenBasicType(i);
						else
							radicalBase = true;
					}
				} else if (symbol.equals("P")) {
					if (rc == 0) {
						// Only three-coordinate phosphorus is typed, and it goes through the
						// nitrogen routine with phosphine set.
						if (cHtab[i].length == 3) {
							phosphine = true;
							getNitrogenBasicType(i);
						}
					} else
						radicalBase = true;
				}
				if (symbol.equals("C")) {
					// Carbon is typed only when getARingNum() is at least 3, and then only
					// aromatic carbon.
					if (arc >= 3) {
						if (isArA(i)) {
							if (rc == 0)
								getCarbonBasicType(i);
							else
								radicalBase = true;
						}
					}
				} else if (symbol.equals("O") || symbol.equals("S")) {
					// A one-coordinate O or S is typed when its neighbour is nitrogen or when its
					// pg.carboxy is 2, 1 or 300. A two-coordinate one is typed only for 900, 1000
					// or 1100.
					if (cHtab[i].length == 1) {
						if (isNitrogen(cHtab[i][0])) {
							if (rc == 0)
								getOxigenBasicType(i);
							else
								radicalBase = true;
						} else {
							if (pg.carboxy[i] == 2) {// O=N:
								if (rc == 0)
									getOxigenBasicType(i);
								else
									radicalBase = true;
							} else if (pg.carboxy[i] == 1) {
								if (rc == 0)
									getOxigenBasicType(i);
								else
									radicalBase = true;
							} else if (pg.carboxy[i] == 300) {
								if (rc == 0)
									getOxigenBasicType(i);
								else
									radicalBase = true;
							}
						}
					} else if (cHtab[i].length == 2 && (pg.carboxy[i] == 900 || pg.carboxy[i] == 1000 || pg.carboxy[i] == 1100)) {
						if (rc == 0)
							getOxigenBasicType(i);
						else
							radicalBase = true;
					}
				}
			}
		}
	}

	/**
	 * Returns true when any atom of aromatic ring arIndx has sAra equal to 1.
	 */
	private boolean isCondensedSemiArARing(int arIndx) {
		int i, ra;
		for (i = 0; i < aAtoms[arIndx].length; i++) {
			ra = aAtoms[arIndx][i];
			if (sAra[ra] == 1)
				return true;
		}
		return false;
	}

	private void getNitrogenBasicType(int atom) {
		int i, j;
		int nnb, nb, bondOrder;
		// The value -2 means no category. Later steps test baseType < 0 to find atoms that are
		// still untyped.
		int baseType = -2;
		int commonAtom = -1;
		int cAtomArNVinil = -1;
		int subBaseType = -1;
		boolean cond1 = false, cond2 = false, iminNitrogen = false,
				atomIsImin = false, aminNitrogen = false, guanidine = false,
				amidine = false, amide = false, sAmide = false,
				vinilAmine = false, atomIsVinil = false, vinilNAmine = false, thioamideFlag = false, dRingfind = false;
		int ketoCarbon = -1;
		// Both arrays hold at most three partners. iminAtom and aminAtom guard the writes, so a
		// fourth partner is dropped. They are not reset per neighbour, so the arrays collect
		// partners from all neighbours.
		int[] iminN = {-1, -1, -1};// there are 3 imine nitrogens at max
		int[] aminN = {-1, -1, -1}; // there are 3 amine nitrogens at max
		int aa = 0, iminAtom = 0, aminAtom = 0, aminCounter = 0, iminCounter = 0, araAtom = 0,
				vinilCount = 0;
		boolean hX = false, heteroRing = false;
		// In a five-membered aromatic ring, a two-coordinate N gets 200 and a three-coordinate N
		// gets 250. For subtypes, 20 (condensed semi-aromatic) overrides 10 (imidazole). In other
		// rings only two-coordinate N is typed.
		if (isArA(atom)) {
			setRing(atom);
			if (ringSize == 5) {
				if (cHtab[atom].length == 2) {
					pkaBasicType[atom][0] = 200;
					if (isImidazoleRing(atom))
						pkaBasicType[atom][1] = 10;
					if (isCondensedSemiArARing(ringIndex)) {
						pkaBasicType[atom][1] = 20;
					}
				} else if (cHtab[atom].length == 3) {
					pkaBasicType[atom][0] = 250;
				}
			} else {// if other than pirrole nitrogen
				if (cHtab[atom].length == 2) { // if both nitrogen neighbour's are also in aromatic ring
					if (isCovalentHydration(atom)) {
						pkaBasicType[atom][0] = 500;
						pkaBasicType[atom][1] = 125;
						covalentHydration = true;
					} else {
						int rType = isCrossArom(atom);
						if (rType == 2)
							pkaBasicType[atom][0] = 600;
						else if (rType == 1) {
							pkaBasicType[atom][0] = 500;
							pkaBasicType[atom][1] = 122;
						} else
							pkaBasicType[atom][0] = 500;
					}
				}
			}
		} else if (!isArA(atom)) {// if the atom itself is not aromatic
			for (i = 0; i < cHtab[atom].length; i++) {
				nb = cHtab[atom][i];
				if (isArA(nb)) {
					cond1 = true;
					araAtom = nb;
					aa++;
					// This keeps the last aromatic neighbour. In the amide case it is overwritten
					// with ketoCarbon.
					pkaBasicType[atom][4] = nb;
					if (!heteroRing) {
						int[] rinfo = findLargestRing(araAtom);
						if (rinfo[1] != -1) {
							heteroRing = true;
						}
					}
				} else if (nb < MOLATOMS) {
					String symb = getSymbol(nb);
					if (!symb.equals("C") && !symb.equals("N") && !symb.equals("P")) {
						hX = true;
						if (pg.carboxy[nb] == 900 || pg.carboxy[nb] == 1800) {
							pkaBasicType[atom][5] = 10; // e.g. Halogen
						} else if (pg.chargeState[nb] == 1000) {
							pkaBasicType[atom][5] = 10;
						} else {
							pkaBasicType[atom][5] = 20; // putatively increasing basicity
						}
					}
					// The imine and amine flags and counters restart for every non-aromatic
					// neighbour. The guanidine and amidine test below therefore sees only that
					// neighbour's partners.
					if (getBondType(bHtab[nb][atom]) == 2) { // imine type
						iminNitrogen = true;
						aminNitrogen = false;
						aminCounter = 0;
						iminCounter = 1;
						atomIsImin = true;
					} else if (isImin(atom)) { // if the nitrogen is conjugated with a C=N (e.g. oxime)
						iminNitrogen = true;
						aminNitrogen = false;
						aminCounter = 0;
						atomIsImin = true;
						iminCounter = 1;
					} else {
						iminNitrogen = false;
						aminNitrogen = true;
						aminCounter = 1;
						iminCounter = 0;
					}
					for (j = 0; j < cHtab[nb].length; j++) {
						nnb = cHtab[nb][j];
						if (nnb != atom && nnb < MOLATOMS) {
							if (isArA(nnb)) {
								cond2 = true;
							}
							bondOrder = getBondType(bHtab[nb][nnb]);
							symb = getSymbol(nnb);
							// This is true for bond orders 2 and 3 only.
							if (bondOrder > 1 & bondOrder < 4) {
								if (symb.equals("C")) {
									if (!phosphine) {
										// Slots 0 to 2 hold the conjugated neighbour and slots 3
										// to 5 hold its multiply bonded partner at the same
										// offset. Phosphorus rows are never written.
										nVinilInfo[getNind(atom)][vinilCount] = nb;
										nVinilInfo[getNind(atom)][vinilCount + 3] = nnb;
									}
									vinilCount++;
									vinilAmine = true;
									atomIsVinil = true;
								} else if (symb.equals("O")) {
									amide = true;
									ketoCarbon = nb;
								} else if (symb.equals("S") || symb.equals("Se")) {
									sAmide = true;
									amide = true;
									ketoCarbon = nb;
								} else if (symb.equals("N")) {
									if (iminAtom < 3) {
										iminN[iminAtom] = nnb;
										iminNitrogen = true;
										iminCounter++;
										iminAtom++;
									}
									if (!phosphine) {
										nVinilInfo[getNind(atom)][vinilCount] = nb;
										nVinilInfo[getNind(atom)][vinilCount + 3] = nnb;
									}
									vinilCount++;
									vinilAmine = true;
									atomIsVinil = true;
								}
							} else if (bondOrder == 1) {
								if (symb.equals("N")) {
									if (!isImin(nnb)) {
										if (aminAtom < 3) {
											aminNitrogen = true;
											aminN[aminAtom] = nnb;
											aminCounter++;
											aminAtom++;
										}
									} else {
										if (iminAtom < 3) {
											iminN[iminAtom] = nnb;
											iminNitrogen = true;
											iminCounter++;
											iminAtom++;
										}
										vinilAmine = true; // if the nitrogen is in a C=N,
									}
								} else if (symb.equals("C")) {
									cAtomArNVinil = nb;
								}
							}
						}
					}
					bondOrder = getBondType(bHtab[nb][atom]);
					// This applies only when the neighbour is double bonded to atom. Its other
					// single-bonded amine nitrogens decide the type: two or more give guanidine
					// and one gives amidine. For example, N=C(N)N gives aminCounter 2.
					if (bondOrder == 2) {// if the CNN external nitrogen is the imine type
						if (aminCounter >= 2 && iminNitrogen)
							guanidine = true;
						else if (aminCounter == 1 && iminNitrogen)
							amidine = true;
						commonAtom = nb;
					}
				}
			}
			// The priority is amide, then guanidine, then amidine, then aromatic neighbour, then
			// vinyl. Only the first that holds sets the type.
			if (amide) {
				if (cond1) {
					baseType = 0;// amide-conjugated aromatic amine
					pkaBasicType[atom][4] = ketoCarbon;
				} else if (cond2) {
					baseType = 2;
				} else
					baseType = 2;// amide
				if (sAmide) subBaseType = 201;// thioamide
			} else if (guanidine) {
				baseType = 3;// guanidine
				subBaseType = 1;
				// Amine partners are marked with 31 in column 10 (32 for amidine), so their own
				// typing can see the link.
				for (i = 0; i < 3; i++) {
					if (aminN[i] != -1) {
						pkaBasicType[aminN[i]][10] = 31;
					} // guanidine amine N
				}
				// This counts partners whose pg.carboxy is 200, 600, 800 or 500. One such partner
				// gives subtype 17, and more than one gives 18 where allowed.
				int nhAcidCount = 0;
				for (i = 0; i < 3; i++) {
					if (aminN[i] != -1) {
						int tt = pg.carboxy[aminN[i]];
						if (tt == 200 || tt == 600 || tt == 800 || tt == 500)
							nhAcidCount++;
					}
				}
				if (cond1)
				{
					subBaseType = 12;
					if (isInRing[atom]) {// both ring carbon(aromatic) & ring nitrogens(nonaromatic)
						int rIdx = getNonARingIndex(atom);
						if (isPolarizedRing(rIdx)) {
							subBaseType = 14;
							if (nhAcidCount > 0)
								subBaseType = 17;
						} else if (isDelocAbleRing(rIdx)) {
							if (nhAcidCount > 0)
								subBaseType = 17;
						} else {// if neither polarized nor delocable ring
							if (nhAcidCount > 0) {
								subBaseType = 17;
								if (nhAcidCount > 1) subBaseType = 18;
							}
						}
					} else {// if both aryl carbon
						if (nhAcidCount > 0) {
							subBaseType = 17;
							if (nhAcidCount > 1) subBaseType = 18;
						}
					}
				} else if (nhAcidCount != 0) {// aliphatic guanidine
					if (isInRing[atom]) {// nonaromatic ring
						if (isPolarizedRing(getNonARingIndex(atom)))
							subBaseType = 11;
						else
							subBaseType = 51;
					} else
						subBaseType = 55;
				}
			} else if (amidine) {// Amidine
				subBaseType = 2;
				baseType = 3;
				for (i = 0; i < 3; i++) {
					if (aminN[i] != -1) {
						pkaBasicType[aminN[i]][10] = 32;
						pkaBasicType[atom][11] = aminN[i];
					}
				}
				if (isInRing[atom]) {
					dRingfind = false;
					for (int w = 0; w < 3 && !dRingfind; w++) {
						if (aminN[w] != -1 && isInRing[aminN[w]]) {
							int ri = getNonARingIndex(atom);
							if (!isTheSameRing(ri, aminN[w])) {
								subBaseType = 130;
								dRingfind = true;
							}
						}
					}
				}
				int nhAcidCount = 0;
				for (i = 0; i < 3; i++) {
					if (aminN[i] != -1) {
						int t = pg.carboxy[aminN[i]];
						if (t == 200 || t == 600 || t == 800 || t == 500) {
							nhAcidCount++;
							if (pg.groupType[aminN[i]] == 11) thioamideFlag = true;
						}
					}
				}
				if (cond1) {
					if (dRingfind)
						subBaseType = 136;
					else
						subBaseType = 120;
					if (heteroRing)
						subBaseType = 122;
					else if (isInRing[atom] && isDelocAbleRing(getNonARingIndex(atom))) { // neighbour nitrogen shared with aromatic ring
						if (dRingfind)
							subBaseType = 135;
						else
							subBaseType = 121;
					}
					if (nhAcidCount > 0) {
						if (thioamideFlag) {
							if (heteroRing)
								subBaseType = 126;
							else
								subBaseType = 125;
						} else {
							if (heteroRing)
								subBaseType = 128;
							else
								subBaseType = 127;
						}
					}
				} else if (nhAcidCount > 0) {// aliphatic amidine
					subBaseType = 22;
					if (isInRing[atom]) {
						subBaseType = 72;
						if (isDelocAbleRing(getNonARingIndex(atom))) {
							subBaseType = 75;
						}
					}
				}
				for (i = 0; i < 3; i++) {
					if (aminN[i] != -1)
						if (isHaloAmine(aminN[i]))
							pkaBasicType[atom][5] = 10;
				}
			} else if (cond1) {// amine-conjugated aromatic amines,1B,1C,1D,1E
				baseType = 1;
				if (aa == 2 && isImin(atom)) {
					subBaseType = 244;
					commonAtom = atom;
				}
				if (aa == 3) {
					subBaseType = 144;
				} else if (heteroRing)  // normal aromatic amines
				{
					if (atomIsVinil)
						subBaseType = 15;
					else
						subBaseType = 11;
				} else if (atomIsVinil)  // aromatic vinylamines
				{
					subBaseType = 15;
				}
				// The subtype is refined by the neighbours of carbon cAtomArNVinil. An aromatic
				// one gives 901 and blocks the rest. The first delocalizable carbon gives 902 or
				// 904, or 905 for groupType 18, 11 or 12. Otherwise the result is 903.
				if (atomIsImin) {// imine-type nitrogen with aromatic neighbour
					subBaseType = 90;
					commonAtom = cAtomArNVinil;  // In this case the second associated atom could be in neigh of commonAtom
					boolean forb = false;
					int ty = 0;
					if (commonAtom != -1) {
						for (j = 0; j < cHtab[commonAtom].length; j++) {
							nb = cHtab[commonAtom][j];
							if (nb < MOLATOMS && nb != atom) {
								if (isArA(nb)) {
									subBaseType = 901;
									forb = true;
								} else if (delocAble[nb] == 1) {
									if (getSymbol(nb).equals("C") && !forb) {
										if (pg.carboxy[nb] != 200 && pg.carboxy[nb] != 500)
											subBaseType = 902;
										else
											subBaseType = 904;
										forb = true;
										ty = pg.groupType[nb];
										if (ty == 18 || ty == 11 || ty == 12) subBaseType = 905;
									}
								} else if (!forb)
									subBaseType = 903;
							}
						}
					} else
						subBaseType = 903;
				}
			} else if (vinilAmine) {// CC=CN3 wholematrix features
				baseType = 3;
				// subBaseType is always still -1 on this path, so baseType always ends as -2. One
				// conjugated path gives 20 and more than one gives 25.
				if (subBaseType == -1) {
					baseType = -2;
					if (vinilCount == 1)
						subBaseType = 20;
					else if (vinilCount > 1)
						subBaseType = 25;
				}
			}
			int aat = getAliphaticAminType(atom);
			if (aat == 3 && aa == 2) subBaseType = 155;
			// The real amine type is stored here before the pg.carboxy 800 reset below, which
			// clears only the local aat.
			pkaBasicType[atom][3] = aat; // must store always, needed later
			// pg.carboxy 800 removes every category for this atom.
			if (pg.carboxy[atom] == 800) {
				baseType = -2;
				commonAtom = -1;
				subBaseType = -1;
				aat = -1;
			}
			pkaBasicType[atom][0] = baseType;
			pkaBasicType[atom][1] = subBaseType;
			pkaBasicType[atom][2] = commonAtom;
			// Amine type 4 with an amide or with no category becomes category 5. A conjugated path
			// longer than 2 is stored and sets a subtype from 40 to 60.
			if ((aat == 4) & (baseType < 0 || baseType == 2)) {
				if (baseType == 2) {
					baseType = 5;
					pkaBasicType[atom][0] = baseType;
					if (sAmide) pkaBasicType[atom][1] = 11;
				} else if (baseType < 0) {
					baseType = 5;
					pkaBasicType[atom][0] = baseType;
				}
				calcVinilPath(atom, 12);
				if (maxDelocLength > 2) {
					storeVinilPath(atom);
					if (amide & guanidine)
						subBaseType = 60;
					else if (amide) {
						subBaseType = 50;
						if (sAmide) subBaseType = 51;
					} else if (!vinilPathBreaked)
						subBaseType = 40;
					else if (hX)
						subBaseType = 40;
					else
						subBaseType = 402;
					pkaBasicType[atom][1] = subBaseType;
				}
			}
			// Atoms still untyped but with a positive amine type become plain amines: 1000, or
			// 2000 for phosphorus.
			if ((baseType < 0) & (aat > 0)) {
				pkaBasicType[atom][0] = 1000;
				if (aza[atom] != -1 && isAraNBexist(aza[atom]) && !phosphine) {
					subBaseType = 44;
					pkaBasicType[atom][1] = subBaseType;
					pkaBasicType[atom][2] = aza[atom];
				}
				if (phosphine) pkaBasicType[atom][0] = 2000;
				int semiAType = 0;
				if (!phosphine) semiAType = isSemiAromaticRingMember(atom);
				// A result of 500 gives 100. A result of -500 gives 300 when the nonaromatic ring
				// has five atoms and 200 otherwise.
				if (semiAType != 0) {
					if (semiAType == 500) {
						pkaBasicType[atom][7] = 100;
					} else if (semiAType == -500) {

						int ri = getNonARingIndex(atom);
						if (nonAring[ri].length != 5) {
							pkaBasicType[atom][7] = 200;
						} else if (nonAring[ri].length == 5) {
							pkaBasicType[atom][7] = 300;
						}
					}
				} else {
					if (aat == 3) {
						if (isInCondensedRing(atom)) {
							pkaBasicType[atom][9] = 100;
						}
					}
				}
			}
			// This is false for aromatic atoms. As a side effect it sets actAraNb.
			if (isAraNBexist(atom) && !phosphine) {
				if (isInRing[atom]) {
					int info = isSemiAromaticRing(getLargestRingIndex(atom));
					if (info == 200) { // semiaromatic ring with 6-5
						if (aat == 3 || aat == 2) {
							subBaseType = 17;
							pkaBasicType[atom][1] = subBaseType;
						}
					} else if (info == 100) { // semiAromatic ring with 6-5 & phenil with associated amino at 6-ra-ring
						if (aat == 3 || aat == 2) {
							subBaseType = 16;
							pkaBasicType[atom][1] = subBaseType;
						}
					}
				}
			}
		}
	}

	/**
	 * Sets actAraNb to the first aromatic neighbour found. actAraNb is left unchanged when the
	 * result is false.
	 */
	private boolean isAraNBexist(int ai) {
		int nb = 0;
		int i;
		if (isArA(ai))
			return false;
		else {
			for (i = 0; i < cHtab[ai].length; i++) {
				nb = cHtab[ai][i];
				if (nb < MOLATOMS) {
					if (isArA(nb)) {
						actAraNb = nb;
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Uses the highest-index aromatic ring that contains atom. The atom must lie in one, otherwise
	 * ringInfo stays -1. The result is true only for a five-membered ring with exactly two
	 * nitrogens.
	 */
	private boolean isImidazoleRing(int atom) { // atom-pirrole nitrogen
		int i = aRingNumber - 1, ringInfo = -1, j, nCount = 0;
		boolean find = false;
		for (; i > -1 && !find; i--) {
			for (j = 0; j < aAtoms[i].length && !find; j++) {
				if (aAtoms[i][j] == atom) {
					ringInfo = i;
					find = true;
				}
			}
		}
		if (aAtoms[ringInfo].length == 5) {
			for (i = 0; i < 5; i++) {
				if (isNitrogen(aAtoms[ringInfo][i])) nCount++;
			}
		}
		if (nCount == 2)
			return true;
		else
			return false;
	}

	/**
	 * The smallest aromatic ring must be six-membered with 2 or 3 nitrogens whose aza is -1, and
	 * the largest must have 7 to 10 atoms. The largest ring must hold more nitrogens than counted
	 * in the smallest one.
	 */
	private boolean isCovalentHydration(int atom) {
		int i;
		int riS = -1;
		int riL = -1;
		boolean find = false;
		riS = findSmallestAraRing(atom);
		int nCount = 0;
		if (aAtoms[riS].length == 6) {
			for (i = 0; i < 6; i++) {
				if (isNitrogen(aAtoms[riS][i]) && aza[aAtoms[riS][i]] == -1)
					nCount++;
			}
		}
		if (nCount != 2 && nCount != 3) return false;
		riL = getLargestAraRingIndex(atom);
		int L = aAtoms[riL].length;
		if (L > 10) return false;
		else if (L <= 6) return false;
		int a, b = -1, c = 0, k;
		// Starting at -1 means only carbons with Qsum above -1 that pass isRCH can be picked.
		double s = -1;
		for (k = 0; k < aAtoms[riL].length; k++) {
			a = aAtoms[riL][k];
			if (isTheSameAraRing(riL, a)) {
				if (getSymbol(a).equals("C")) {
					if (Qsum[a] > s && isRCH(a)) {
						s = Qsum[a];
						b = a;
					}
				} else {
					if (isNitrogen(a))
						c++;
				}
			}
		}
		if (c > nCount) {
			if (b != -1) {
				riS = findSmallestAraRing(b);
				if (!isTheSameAraRing(riS, atom)) return false;
				for (k = 0; k < aAtoms[riS].length; k++) {
					a = aAtoms[riS][k];
					if (isNitrogen(a)) {
						// Any nitrogen in the chosen carbon's ring with lower Qsum than atom
						// rejects covalent hydration.
						if (Qsum[a] < Qsum[atom])
							return false;
					}
				}
				return true;
			} else return false;
		}
		return false;
	}


	private boolean isHaloAmine(int amine) {  // halogen associated to traditional amine
		int i;
		int nb;
		for (i = 0; i < cHtab[amine].length; i++) {
			nb = cHtab[amine][i];
			if (nb < MOLATOMS) if (pg.carboxy[nb] == 1400) return true;
		}
		return false;
	}

	/**
	 * Atoms of the amine's own ring are marked in column 8 first, so their ring neighbours are
	 * skipped. The result is true when a neighbour's other nonaromatic ring contains a ring atom.
	 * The marks stay set afterwards.
	 */
	private boolean isInCondensedRing(int amine) {
		int i, j, ra;
		if (isInRing[amine]) {
			int ri1, ri2;
			int nb;
			ri1 = getNonARingIndex(amine);
			setBasicRindex(ri1);
			for (i = 0; i < nonAring[ri1].length; i++) {
				ra = nonAring[ri1][i];
				for (j = 0; j < cHtab[ra].length; j++) {
					nb = cHtab[ra][j];
					if (nb < MOLATOMS) {
						if (pkaBasicType[nb][8] != ri1) {
							if (isInRing[nb]) { // if atoms belong to another aliphatic ring then it tends to check wether they have common ring atoms
								ri2 = getNonARingIndex(nb);
								if (isFused(ri2, ra)) {
									return true;
								}
							}
						}
					}
				}
			}
		}
		return false;
	}

	private boolean isFused(int rIndex, int atom) { //is atom fused in rindex ring ?
		for (int i = 0; i < nonAring[rIndex].length; i++) {
			if (nonAring[rIndex][i] == atom) return true;
		}
		return false;
	}

	private void setBasicRindex(int rInd) {
		for (int i = 0; i < nonAring[rInd].length; i++) {
			pkaBasicType[nonAring[rInd][i]][8] = rInd;
		}
	}
}

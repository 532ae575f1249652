package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.CEdge;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.QueryBond;
import beldetia.struc.SelectionMolecule;

import java.util.BitSet;
import java.util.Vector;

public final class Aromata implements CallbackIface {
	private final static int[] ELECTRONS = new int[119]; // hueckel electron
													// contribution by
													// atomic number

	private final static int AROMBOND = 4; // aromatic bond tag

	private MoleculeGraph m_orig = null; // original molecule
	private MoleculeGraph m = null; // aromatized molecule (can be selection)
	private boolean replaceAnyBonds = true;
	private Vector aromRing; // aromatic ring list
	private Vector nonAromRing;
	private int[][] aromRingIdx = (int[][]) null;
	private int[][] nonAromRingIdx = (int[][]) null;
	private int[] originalBondType = null; // original bond types before
											// aromatization
	private long grinvCC = 0; // grinv for group invariant search
	private long daylightGrinvCC = 0;
	private long mdlGrinvCC = 0;
	
	public static final int NOT_CALCULATED = 0;
	private final static int ATOM_ADDING_2_ELECTRONS = 2;
	public final static int DL_ALIPHATIC = -1;
	public final static int DL_AROMATIC = -2;
	public final static int DL_UNKNOWN = -3;
	private final static int AROMATOM = -5;
	private final static int ATOM_ADDING_0_ELECTRONS = -6;
	private final static int AMBIGUOUS_BOND = -7;
	private final static int AMBIGUOUS_ATOM = -8;
// sign that query atoms cannot be evaluated as daylight arom
// does not stand problem by itself
	private final static int QUERYAROMATOM = -9; 
	private final static int AROMATOM_ADDING_2_ELECTRONS = -10;
	private final static int AROMATOM_ADDING_0_ELECTRONS = -11;

	// Aromatic type:

	private final static int AROM_BASIC = 1; // Conjugated bond model
	private final static int AROM_GENERAL = 2; 
// Daylight aromaticity - includes conjugate model but not Azulene problem
	private final static int AROM_LOOSE = 3; 
// The MDL Aromaticity model = Conjugated bond model - azulene problem

	static {
		// Atoms not listed donate 0 electrons; index 118 is the largest atomic number covered.
		for (int i = 0; i < 119; i++) {
			ELECTRONS[i] = 0;
		}
		ELECTRONS[7] = 2; // N, O, P, S, Se, Te donate 2 electrons
		ELECTRONS[8] = 2;
		ELECTRONS[15] = 2;
		ELECTRONS[16] = 2;
		ELECTRONS[34] = 2;
		ELECTRONS[52] = 2;
	}

	public Aromata() {// constructor;
		init();
	}

	public Aromata(MoleculeGraph mol) {// constructor with molecule
		m = mol;
		m_orig = mol;
		init();
	}

public final void setAmbiguousGeneralAromatization(boolean replace) {
	replaceAnyBonds = replace;
}

	public Object callback(String method, Object arg) {
		if (method == null)
			return null;
		if (method.equals("setMol")) {
			setMol((MoleculeGraph) arg);

		} else if (method.equals("aromatize")) {
			init();
			if (arg == null) {
				aromatize();
			} else if (arg instanceof Integer[]) {
				Integer[] args = (Integer[]) arg;
				if (args.length > 2) {
					int f = args[0].intValue();
					// Flag bit 1 sets bonds, bit 2 limits to aromatic atoms, bits 3 and 4 give the
					// model (e.g. f = 4 gives AROM_BASIC); args[1] is the ring size limit and
					// args[2] the ring count limit.
					aromatize((f & 1) != 0, (f & 2) != 0, args[1].intValue(),
							args[2].intValue(), (f & 12) >> 2, true);
				}
			} else {
				aromatize();
			}

		} else if (method.equals("getRings")) {
			return getRings();

		} else if (method.equals("getAromRings")) {
			return getAromRings();

		} else if (method.equals("getNonAromRings")) {
			return getNonAromRings();

		} else if (method.equals("getGrinvCC")) {
			// Values are returned boxed since callbacks take and return Object.
			return new Long(grinvCC);

		} else if (method.equals("setGrinvCC")) {
			this.grinvCC = ((Long) arg).longValue();
		} else if (method.equals("getDaylightGrinvCC")) {
			return new Long(daylightGrinvCC);

		} else if (method.equals("setDaylightGrinvCC")) {
			this.daylightGrinvCC = ((Long) arg).longValue();
		} else if (method.equals("getMDLGrinvCC")) {
			return new Long(mdlGrinvCC);

		} else if (method.equals("setMDLGrinvCC")) {
			this.mdlGrinvCC = ((Long) arg).longValue();
		} else if (method.equals("generalAromatize")) {
			setMol((MoleculeGraph) arg);
			// The general model leaves the ring size unlimited, while the basic and MDL models
			// limit rings to 18 atoms.
			aromatize(true, true, -1, -1, AROM_GENERAL, false);
			daylightGrinvCC = m.getGrinvCC();
		} else if (method.equals("basicAromatize")) {
			setMol((MoleculeGraph) arg);
			aromatize(true, true, 18, -1, AROM_BASIC, false);
			grinvCC = m.getGrinvCC();
		} else if (method.equals("mdlAromatize")) {
			setMol((MoleculeGraph) arg);
			aromatize(true, true, 18, -1, AROM_LOOSE, false);
			mdlGrinvCC = m.getGrinvCC();
		} else if (method.equals("checkAmbiguity")) {
			setAmbiguousGeneralAromatization(((Boolean) arg).booleanValue());
		} 

		return null;
	}

	private final void init() {
		this.aromRingIdx = (int[][]) null;
		this.nonAromRingIdx = (int[][]) null;
		this.originalBondType = null;
	}

	public final void setMol(MoleculeGraph mol) {
		this.m = mol;
		this.m_orig = mol;
		// -1 marks the invariants as not yet computed; mdlGrinvCC is not reset here.
		this.grinvCC = -1;
		this.daylightGrinvCC = this.grinvCC;
		init();
	}

	public final int[][] getNonAromRings() {
		return this.nonAromRingIdx;
	}

	public final int[][] getAromRings() {
		return this.aromRingIdx;
	}

	public final int[][][] getRings() {
		int[][][] r = new int[2][][];
		r[0] = this.aromRingIdx;
		r[1] = this.nonAromRingIdx;
		return r;
	}

	// aromatizes the molecule with the general model
	public final void aromatize() {
		aromatize(true, true, -1, -1, AROM_GENERAL, false);
	}

	/**
	 * Main aromatization method.
	 * 
	 * @param setbonds
	 *            whether to set bonds according to detected aromatic rings
	 * @param onlyAromAtoms
	 *            whether we are interested only in aromatic rings
	 * @param ringSize
	 *            limit ring size
	 * @param ringNumberLimit
	 *            stop after number of rings found
	 * @param aromType
	 *            type of model that should be used: GENERAL, LOOSE,
	 *            conjugated(BASIC)
	 * @param calcRingAtomIdxes
	 *            whether ring atom idxes should be calculated
	 */
	public final void aromatize(boolean setbonds, boolean onlyAromAtoms,
			int ringSize, int ringNumberLimit, int aromType,
			boolean calcRingAtomIdxes) {
		boolean hasCoordinativeBond = false;
		MolBond b;

		// Coordinative bonds are removed on a copy so they do not count in rings or valence.
		for (int i = m.getBondCount() - 1; i >= 0; i--) {
			b = m.getBond(i);
			if (b.isCoordinate()) {
				hasCoordinativeBond = true;
				break;
			}
		}
		if (hasCoordinativeBond) {
			m = removeCoordinativeBonds(m); // aromatization without coordinative
											// bonds
		}
		FindAllRings allringSearcher = null;
		int[][] btab = m.getBtab(); // bond table: btab[i][j] = bond index
									// between i and j atoms (-1 == no bond)
		int bondCount = m.getBondCount();

		// Bond types are saved before any change so that ANY bonds and non-aromatic rings can be
		// restored later.
		originalBondType = new int[bondCount];
		for (int i = 0; i < bondCount; i++) {
			b = m.getBond(i);
			int bondType = b.getType();
			originalBondType[i] = bondType;
		}

		if (aromType == AROM_GENERAL) { // find the smallest set of smallest
										// rings, then check them
			int[][] SSSR = m.getSSSR(); // smallest set of smallest rings
			BitSet aromBondBitSet = null;

			aromBondBitSet = daylightAromatizationWithBitSet(m, setbonds,
					onlyAromAtoms, ringSize, ringNumberLimit, SSSR,
					calcRingAtomIdxes, btab, originalBondType,replaceAnyBonds);

			if (calcRingAtomIdxes) {
				allringSearcher = new FindAllRings(m);
				searchAromaticAliphaticRings(allringSearcher, aromBondBitSet,
						ringSize, ringNumberLimit, btab);
			}

		} else if (aromType == AROM_BASIC || aromType == AROM_LOOSE) {

			boolean queryMolecule = false; // sign that any bonds were
											// replaced by aromatic ones
			if (this.aromRing == null) {
				this.aromRing = new Vector();
			} else {
				this.aromRing.removeAllElements();
			}
			if (this.nonAromRing == null) {
				this.nonAromRing = new Vector();
			} else {
				this.nonAromRing.removeAllElements();
			}

			allringSearcher = new FindAllRings(m);
			allringSearcher.startRingSearch(ringSize, onlyAromAtoms,
					ringNumberLimit);
			int[][] ringIdxes = allringSearcher.getRings();
			int[] r;
			MolBond bond; // temp varibale
			// ANY ring bonds are first flagged aromatic so the ring checks can accept them; rings
			// found non-aromatic get them back later.
			if (replaceAnyBonds) {
				for (int j = ringIdxes.length - 1; j >= 0; j--) {
					r = ringIdxes[j];
					int rl = r.length;
					for (int i = 0; i < rl; i++) {
						int idx = r[i];
						bond = m.getBond(btab[idx][r[(i + 1) % rl]]);
						if (bond.getType() == 0) {
							bond.setFlags(4,MolBond.TYPE_MASK); // marked aromatic
							queryMolecule = true;
						}
					}
				}
			}

			for (int j = ringIdxes.length - 1; j >= 0; j--) {
				if ((aromType == AROM_LOOSE) ? (isMDLAromatic(ringIdxes[j], m,
						btab)) : (isCxnAromatic(ringIdxes[j], m, btab))) {
					this.aromRing.addElement(ringIdxes[j]);
					setAromRing(m, ringIdxes[j], btab); // mark arom bonds
				} else {
					this.nonAromRing.addElement(ringIdxes[j]);
				}
			}
			int size;
			// Repeats until a pass moves no ring, since a ring made aromatic can make a fused
			// neighbour pass the all-aromatic or azulene checks.
			do {
				size = this.nonAromRing.size(); // try to fuse rings
				for (int i = size - 1; i >= 0; i--) {
					int[] ring = (int[]) this.nonAromRing.elementAt(i);
					if (isAromatic(aromType, ring, m, btab)) {
						setAromRing(m, ring, btab); // mark arom bonds
						this.aromRing.addElement(ring);
						this.nonAromRing.remove(i);
					}
				}
			} while (size > this.nonAromRing.size());
 
			// Without setbonds all bond types are restored, so only the ring lists remain as the
			// result.
			if (!setbonds)
				resetToOriginal(originalBondType, m);
			else {
				int aromS = this.aromRing.size();
				for (int i = 0; i < aromS; i++) {
					setAromAtoms(m, (int[]) this.aromRing.elementAt(i));
				}
				if (queryMolecule) {
					setQueryAromaticBonds(m, this.aromRing, originalBondType);
					int nonaromS = this.nonAromRing.size();
					for (int i = 0; i < nonaromS; i++) {
						resetAnyBonds(m, (int[]) this.nonAromRing.elementAt(i),
								originalBondType, btab);
					}
				}
			}
			if (!onlyAromAtoms) {
				this.nonAromRingIdx = new int[this.nonAromRing.size()][];
				this.nonAromRing.toArray(this.nonAromRingIdx);
			} else {
				this.nonAromRingIdx = new int[0][];
			}
			this.aromRingIdx = new int[this.aromRing.size()][];
			this.aromRing.toArray(this.aromRingIdx);
		} else if (calcRingAtomIdxes) {
			// other models: rings are classified by the existing aromatic bonds
			BitSet aromBondBitSet = new BitSet(bondCount);
			for (int i = 0; i < bondCount; i++) {
				if (m.getBond(i).getType() == AROMBOND) {
					aromBondBitSet.set(i);
				}
			}
			allringSearcher = new FindAllRings(m);
			searchAromaticAliphaticRings(allringSearcher, aromBondBitSet,
					ringSize, ringNumberLimit, btab);
		}

		// When the work was done on a copy without coordinative bonds, aromatic bonds are copied
		// back to the caller's molecule.
		if (m != m_orig) {
			transferInfo(m, m_orig); // copy aromatic bond types back to the
										// original molecule
		}
	}

	void searchAromaticAliphaticRings(FindAllRings allringSearcher,
			BitSet aromBondBitSet, int ringSize, int ringNumberLimit,
			int[][] btab) {
		allringSearcher.startRingSearch(ringSize, false, ringNumberLimit);
		int[][] allrings = allringSearcher.getRings();
		// No aromatic bonds means every found ring is non-aromatic.
		if (isEmpty(aromBondBitSet)) {
			aromRingIdx = new int[0][0];
			nonAromRingIdx = allrings;
		} else {
			aromRing = new Vector();
			nonAromRing = new Vector();
			separateAromNonaromRings(allrings, aromRing, nonAromRing,
					aromBondBitSet, btab);
			aromRingIdx = new int[aromRing.size()][];
			aromRing.toArray(aromRingIdx);
			nonAromRingIdx = new int[nonAromRing.size()][];
			nonAromRing.toArray(nonAromRingIdx);
		}
	}
	
	final static BitSet daylightAromatizationWithBitSet(MoleculeGraph m,
			boolean setbonds, boolean onlyAromAtoms, int ringSize,
			int ringNumberLimit, int[][] SSSR, boolean calcRingAtomIdxes,
			int[][] btab, int[] originalBondType, boolean replaceAnyBonds) {
		int sssrL = SSSR.length;
		int n;
		// A molecule without rings gives no aromatic bond set.
		if (sssrL == 0)
			return null;
		boolean queryMolecule = false; // sign that any bonds were replaced
										// by aromatic ones

		int[][] tmpSSSR = new int[sssrL][];
		int[] r;
		int rl;
		int atomCount = m.getAtomCount();
		boolean[] aromaticSSSR = new boolean[sssrL];
		int[] edonation = new int[atomCount];
		int[] ringL = new int[sssrL];
		BitSet[] sssrAtomSetUA = new BitSet[sssrL];
		n = 0;

		boolean[] isRingAtom = new boolean[atomCount];
		setAllRingAtomIdxes(isRingAtom, SSSR);
		for (int i = 0; i < sssrL; i++) {
			r = SSSR[i]; // iterate over the set of smallest rings
			rl = r.length;
			ringL[i] = rl;
			BitSet s = new BitSet(atomCount);
			for (int j = 0; j < rl; j++) {
				int idx = r[j];
				s.set(idx);
				if (replaceAnyBonds) {
					MolBond bond = m.getBond(btab[idx][r[(j + 1) % rl]]);
					if (bond.getType() == 0) {
						bond.setFlags(4,MolBond.TYPE_MASK); // marked aromatic
						queryMolecule = true;
					}
				}
			}

			// Rings found aliphatic are dropped from fusion; aromatic and undecided rings are kept
			// for generateRingSets.
			int dlArom = isDaylightAromatic(s, m, isRingAtom, edonation, null);

			if (dlArom == DL_AROMATIC) {
				aromaticSSSR[n] = true;
				tmpSSSR[n] = r;
				sssrAtomSetUA[n++] = s;
			} else if (dlArom == DL_ALIPHATIC) {
				// Aliphatic rings give back their ANY bonds at once.
				if (queryMolecule)
					resetAnyBonds(m, r, originalBondType, btab);
			} else {
				tmpSSSR[n] = r;
				sssrAtomSetUA[n++] = s;
			}
		}
		// Fusing undecided rings can make combined systems aromatic, which marks their SSSR rings
		// aromatic.
		generateRingSets(m, n, ringL, sssrAtomSetUA, aromaticSSSR, isRingAtom,
				ringSize, edonation, ringNumberLimit);
		if (setbonds || calcRingAtomIdxes) {
			BitSet aromBondSet = new BitSet(m.getBondCount());
			for (int i = 0; i < n; i++) {
				if (aromaticSSSR[i]) {
					setAromRing(m, tmpSSSR[i], btab, setbonds,
							calcRingAtomIdxes, aromBondSet);
				}
			}
			if (queryMolecule) {
				if (setbonds) {
					for (int i = 0; i < sssrL; i++) {
						if (aromaticSSSR[i]) {
							setQueryAromaticBonds(m, tmpSSSR[i], originalBondType, btab);
						} else if (tmpSSSR[i] != null) {
							resetAnyBonds(m, tmpSSSR[i], originalBondType, btab);
						}
					}
				} else {
					resetToOriginal(originalBondType, m);
				}
			}
			return aromBondSet;
		}
		return null;
	}

	final static void generateRingSets(MoleculeGraph m, int n, int[] ringL,
			BitSet[] sssrAtomSetUA, boolean[] aromaticSSSR,
			boolean[] isRingAtom, int ringSize, int[] edonation, int ringNumber) {

		int ac = m.getAtomCount();
		int sssrSetL = n;

		// With a single remaining SSSR ring there is nothing to fuse, so no larger ring systems
		// are generated.
		boolean hasNonAromring = n > 1;

		int generatedRingN = n;
		// A ringNumber of 0 or more stops generation once that many rings are counted, including
		// the SSSR rings already in n.
		if (ringNumber >= 0 && generatedRingN >= ringNumber) {
			return;
		}

		if (!hasNonAromring) {
			return;
		}
		int i, j;

		boolean[] noNewringGenerated = new boolean[sssrSetL];
		boolean someRingGenerated = true;

		Vector[] generatedRingSystems = new Vector[sssrSetL];

		for (i = sssrSetL - 1; i >= 0; i--) {
			generatedRingSystems[i] = new Vector();
			generatedRingSystems[i].addElement(sssrAtomSetUA[i]);
			BitSet sssrGenerator = new BitSet(sssrSetL);
			sssrGenerator.set(i); // sssr atom set and generator sssr index
			generatedRingSystems[i].addElement(sssrGenerator);
		}

		while (someRingGenerated) {
			/* iterating over the SSSR set */
			for (i = 0; i < sssrSetL; i++) {
				// Aromatic rings are not expanded further; their generated list is cleared so the
				// loop can end.
				if (!(aromaticSSSR[i] || noNewringGenerated[i])) {
					Vector ringSystem = generatedRingSystems[i];

					generateRingsBitSets(ac, sssrSetL, sssrAtomSetUA,
							ringSystem, ringSize);
					for (j = ringSystem.size() - 1; j >= 0; j--) { // check
																	// generated
																	// rings for
																	// aromaticity
						BitSet s = (BitSet) ringSystem.elementAt(j - 1);
						BitSet g = (BitSet) ringSystem.elementAt(j);
						int dlArom = isDaylightAromatic(s, m, isRingAtom,
								edonation, null);

						if (dlArom == DL_AROMATIC) {
							// Every SSSR ring taking part in an aromatic fused system is marked
							// aromatic, even if it failed the check on its own.
							setSSSRtoAromatic(g, aromaticSSSR);
						}
						j--;
						generatedRingN++;
						if (ringNumber > 0 && generatedRingN >= ringNumber) {
							return;
						}
					}

					// The ring system of ring i stops growing when a pass leaves no new
					// combination for it.
					noNewringGenerated[i] = (ringSystem.size() == 0);
				} else {
					generatedRingSystems[i].removeAllElements();
					noNewringGenerated[i] = true;
				}

			}
			someRingGenerated = false;
			for (i = 0; i < sssrSetL; i++) {
				// The outer loop repeats while at least one SSSR ring still produced new
				// combinations.
				someRingGenerated = !(noNewringGenerated[i]);
				if (someRingGenerated)
					break;
			}
		}

	}

	final static void generateRingsBitSets(int ac, int sssrSetL,
			BitSet[] sssrA, Vector generated, int ringSizeLimit) {
		BitSet s;
		BitSet g;
		BitSet orSet;
		BitSet andSet;
		int i, j;
		// The list holds (atom set, generator set) pairs, so each pass takes the generator at i,
		// then the atom set at i-1, and removes both before expanding them; i is decremented twice
		// per pair.
		for (i = generated.size() - 1; i >= 0; i--) {
			g = (BitSet) generated.elementAt(i);
			generated.removeElementAt(i--);
			s = (BitSet) generated.elementAt(i);
			generated.removeElementAt(i);
			orSet = (BitSet) s.clone();
			andSet = (BitSet) s.clone();

			// andSet starts as the ring's atom set and is intersected with each SSSR ring; after
			// the test it is ORed back with s, so a ring j is merged only if it shares atoms with
			// the current ring and is not already in the generator set.
			for (j = 0; j < sssrSetL; j++) {
				andSet.and(sssrA[j]);
				if (!isEmpty(andSet) && !g.get(j)) {
					orSet.or(sssrA[j]);
					// A merged ring larger than ringSizeLimit atoms is dropped and orSet restarts
					// from s; with a limit of 0 or less every merge is kept.
					if ((ringSizeLimit > 0)
							&& (orSet.cardinality() > ringSizeLimit)) {
						orSet = (BitSet) s.clone();
					} else {

						BitSet g2 = (BitSet) g.clone();
						g2.set(j);
						// Rings are identified by their generator set, so a combination reached by
						// a different merge order, e.g. {0,1} found from ring 0 and from ring 1,
						// is added only once.
						if (notYetGenerated(generated, g2)) {
							generated.addElement(orSet);
							generated.addElement(g2);
						}

						orSet = (BitSet) s.clone();
					}
				}
				andSet.or(s);

			}
		}
	}

	// generators are stored at the odd positions of the list
	final static boolean notYetGenerated(Vector generated, BitSet g) {
		// Starts at the last index and steps by 2 so only generator sets at odd positions are
		// compared, never atom sets.
		for (int i = generated.size() - 1; i > 0; i -= 2) {
			if (g.equals(generated.elementAt(i)))
				return false;
		}
		return true;
	}

	final static boolean isAromatic(int type, int[] r, MoleculeGraph mol,
			int[][] btab) {
		if (type == AROM_LOOSE)
			return isMDLAromatic(r, mol, btab);
		else {
			return isCxnAromatic(r, mol, btab) || hasOnlyAromBonds(r, mol, btab)
					|| isAzuleneRing(r, mol, btab);
		}
	}

	// isCxnAromatic(): checks if the ring is Hueckel aromatic
	final static boolean isCxnAromatic(int[] r, MoleculeGraph mol, int[][] btab) { // Cxn model

		int i; // ring atom IDX
		int sum = 0; // sum of electrons
		int pplusze = 0; // plusze
		int charge = 0; // charge
		int queryaromAtom = 0;

		MolAtom atom; // tempary atom
		int rl = r.length; // ring length

		if (rl < 5)
			return false;
		for (i = 0; i < rl; i++) {
			atom = mol.getAtom(r[i]); // current atom

			if (!sp2(atom))
				return false; // not aromatic sp3 atom
			int atomnumber = atom.getAtno();
			if (!FindAllRings.aromAtom(atom)) {
				return false;
			}

			int ndbs = doubleBondNumberInRing(i, r, mol, btab);
			if (ndbs == 1) {
				// For an atom list with one ring double bond, the ring gets an electron only if
				// some member is an aromatic element.
				if (atomnumber == 110) { // atom list
					int c = 1;
					int[] list = null;
					list = atom.getList(); // only CHON list arom atoms can
											// avoid exocyclic double bond
					c = list.length;
					for (int k = 0; k < c; k++) {
						if (FindAllRings.aromElements(list[k])) {
							sum++;
							c = 0;
						}
					}

				} else {
					sum++;
				}
			} else if (ndbs == 0) {
				// Atoms with no ring double bond must have at most one double bond overall.
				if (doubleBond(atom, mol) > 1)
					return false;
				if (atom.getQueryAromaticity() == 1)
					queryaromAtom++;
				if (atomnumber == 238)
					return false; // not aromatic

				int c = 1;
				int[] list = null;
				if (atomnumber == 110) { // atom list
					list = atom.getList();
					c = list.length;
				}
				for (int k = 0; k < c; k++) {
					atomnumber = (list != null) ? list[k] : atomnumber;
					charge = atom.getCharge();
					int plusze = 0;
					if (charge == 0 && atom.getValence() < 4
							&& atomnumber < 119) {
						plusze = ELECTRONS[atomnumber];
					}
					// Every list member must donate the same amount as the previous one; only the
					// first adds to the sum.
					if (k != 0 && (plusze != pplusze))
						return false; // not the same "pplusze" for list
					else if (plusze != 0) { // for arom atom elements

						if (k == 0)
							sum += plusze;

					} else if (atomnumber == 5) { // B
						if (charge != 0)
							return false;

					} else if (atomnumber == 6) { // C
						// A carbon anion donates 2 electrons; a carbon cation donates 0; other
						// carbons break the ring.
						if (charge == -1 && k == 0)
							sum += 2;
						else if (charge != 1) {

							return false;
						}

					} else if (atomnumber == 7) { // N
						// Only a negative nitrogen that is not an alternative in a list donates 2
						// electrons.
						if ((charge != -1) || (k != 0))
							return false;
						sum += 2;

					} else {
						return false;
					} // for other atom
					pplusze = plusze;
				}
			} else {
				return false;
			}
		}
		// rule: (4n+2)=Aromatic, 4n=antiarom
		int huckelNo = sum % 4;
		if (huckelNo == 2) {
			return true;
		}
		// Query atoms with aromaticity 1 may each supply the missing electron, so a remainder
		// smaller than their count is still accepted, e.g. sum 5 with two such atoms gives 1 < 2.
		if (huckelNo < queryaromAtom) {
			return true;
		}
		return false;
	}

	// returns with true if ring is MDL aromatic
	final static boolean isMDLAromatic(int[] r, MoleculeGraph mol, int[][] btab) {
		int i; // ring atom IDX
		int sum = 0; // sum of electrons
		MolAtom atom; // tempary atom
		int rl = r.length; // ring length
		if (rl < 5)
			return false;

		for (i = 0; i < rl; i++) {
			atom = mol.getAtom(r[i]); // current atom
			int atno = atom.getAtno();
			if (atno == 1) // H
				return false;
			int ndbs = doubleBondNumberInRing(i, r, mol, btab);
			if (ndbs == 1) {
				sum++;
			} else if (ndbs == 0) {
				// In the MDL model a carbon without a ring double bond must be an anion; any other
				// atom counts as 2 electrons.
				if (atno == 6 && atom.getCharge() != -1) // C
					return false;
				sum += 2;
			} else {
				return false;
			}
		}
		// rule: (4n+2)=Aromatic, 4n=antiarom
		int huckelNo = sum % 4;
		if (huckelNo == 2) {
			return true;
		}
		return false;
	}

	public static final int isDaylightAromatic(BitSet s, MoleculeGraph mol,
			boolean[] isRingAtom, int[] edonation,String ms) {
		int i;
		int e;
		int sum = 0;
		int[] dbb = new int[3];
		int n = 0;
		int queryaromAtom = 0;
		int aromAtom = 0;
		boolean ambiguous = false;
		int ringlength = 0;

		int ac = mol.getAtomCount();
		for (i = 0; i < ac; i++) {
			if (s.get(i)) {
				ringlength++;
				e = edonation[i];
				// Electron donation is cached per atom in edonation, shared by all rings checked
				// in one run, so an atom's value is computed once and reused by every ring
				// containing it.
				if (e == NOT_CALCULATED) {
					MolAtom a = mol.getAtom(i);
					int atno = a.getAtno();

					if ((n = queryNonaromaticRingAtom(a, s, mol, isRingAtom,ms)) != 0) {
						e = n;
					} else if (isDaylightAromaticAtom(atno) && sp2(a)) {
						e = electronsAdded(mol, i, isRingAtom, dbb, edonation,ms);
					} else if((ms!=null) && aromElementsMarkushExt(a)){
						a.setQProp(ms,1);
						e = AMBIGUOUS_ATOM;
					} else {
						e = DL_ALIPHATIC;
					}
					// dbb is reused between atoms, so the exocyclic atom slot is cleared before
					// the next atom.
					dbb[2] = 0;
					edonation[i] = e; // atom's electron donationg is saved
				}
				// One aliphatic atom makes the whole ring aliphatic, regardless of the others.
				if (e == DL_ALIPHATIC)
					return DL_ALIPHATIC;

				else if (e == DL_UNKNOWN)
					ambiguous = true; // unknown electron donation
				else if (e == QUERYAROMATOM) {
					queryaromAtom++;
				} else if (e == AMBIGUOUS_ATOM) {
					ambiguous = true;
				} else if (e == AMBIGUOUS_BOND) {
					ambiguous = true;
				} else if (e == ATOM_ADDING_0_ELECTRONS) {
				} else if(e == AROMATOM_ADDING_0_ELECTRONS){
					aromAtom++;
				} else if(e == AROMATOM_ADDING_2_ELECTRONS){
					aromAtom++;
					sum+=2;
				} else if (e == AROMATOM) {
					aromAtom++;
					sum++;
				} else
					sum += e;
				// Without a Markush property name the first ambiguity ends the check; with one,
				// scanning continues so every ambiguous atom gets the property set.
				if (ms == null && ambiguous)
					return DL_UNKNOWN;
			}
		}
		if (ambiguous)
			return DL_UNKNOWN;
		// rule: (4n+2)=Aromatic, 4n=antiarom
		int huckelNo = sum % 4;
		if (huckelNo == 2) {
			return DL_AROMATIC;
		} else {
			if (huckelNo > 2) {
				queryaromAtom = queryaromAtom % 4;
				if (huckelNo <= queryaromAtom) {
					return DL_AROMATIC;
				}
			}

		}
		return DL_UNKNOWN;
	}

	static final int electronsAdded(MoleculeGraph mol, int idx,
			boolean[] isRingAtom, int[] dbb, int[] edonation,String ms) {
		int e;
		MolAtom atom = mol.getAtom(idx);
		if (atom.getBondCount() > 3) {
			return DL_ALIPHATIC;
		}

		e = 0;

		int charge = atom.getCharge();
		int atno = atom.getAtno();

		if (hasDoubleBond(dbb, atom, mol, isRingAtom,ms) != 0) {
			if (dbb[2] == AROMATOM) {
				return AROMATOM;
			}
			// dbb[0] counts all double bonds and dbb[1] the exocyclic ones, so their difference is
			// the number of double bonds to ring atoms.
			int internalDoubleBondCount = dbb[0] - dbb[1];
			int id = dbb[2];
			if (id == AMBIGUOUS_BOND) {
				if (ms==null) {
					return DL_UNKNOWN;
				} else {
					return AMBIGUOUS_BOND;
				}
			}
			// More than one exocyclic or more than one internal double bond rules out an sp2 ring
			// atom.
			if ((dbb[1] > 1) || (internalDoubleBondCount > 1)) {
				return DL_ALIPHATIC;
			}
			MolAtom ext = (id >= 0 ? mol.getAtom(id) : null);
			if (internalDoubleBondCount > 0) {
				if (atno == 16) { // S
					if ((charge != 1) || atom.getValence()!=3) {
						return DL_ALIPHATIC;
					}
					e++;
				} else {
					if ((atno == 7) || (atno == 15)) { // N, P
						// Accepted N/P with a ring double bond: positive with valence 4, neutral
						// with valence 3, or neutral with valence 5 when the exocyclic partner is
						// oxygen.
						if ((charge == 1) && (atom.getValence() == 4)
								|| ((charge == 0)
										&& ((atom.getValence() == 3) || ((atom
												.getValence() == 5)
												&& (id >= 0) && (ext
												.getAtno() == 8))))) {
							e++;
						} else
							return DL_ALIPHATIC;
					} else if (atno == 110) { // atom list
						int c = 1;
						int[] list = null;
						list = atom.getList();
						c = list.length;
						for (int k = 0; k < c; k++) {
							if(FindAllRings.aromElements(list[k])){
								e++;
                                                                // The first aromatic element in the atom list
                                                                // decides the contribution of 1 electron.
                                                                return e;
							}
						}
					} else {
						e++;
					}
				}
			} else if (id >= 0) {
				// Only an exocyclic double bond: negative results are special codes returned
				// unchanged.
				e = exocyclicDoubleBondCheck(atom, ext,ms);
				if (e < 0) {
					return e;
				}
					
			}
		} else {// no double bond
			if (atom.getQueryAromaticity() == 1) {
				return QUERYAROMATOM;
			}
			int plusze = electronsWithoutDoubleBond(atom, mol,ms);
			if (plusze < 0) {
				return plusze;
			}
			e = plusze;
			// An atom without double bonds that donates no electrons breaks the conjugation.
			if (e == 0)
				return DL_ALIPHATIC;
		}
		return e;
	}

	final static int exocyclicDoubleBondCheck(MolAtom atom, MolAtom ext, String ms) {
		int e = 0;
		int atno = atom.getAtno();
		int charge = atom.getCharge();
		if((atom.getRadical()!=0)){
			return DL_ALIPHATIC;
		}
		if (atno == 7 || // N,
				// P
				atno == 15) {
			if (charge == 1) {
				e++;
			} else {
				return DL_ALIPHATIC; // aliphatic atom
			}
		} else {
			// A charged atom that is not N or P contributes 0 electrons.
			if (charge != 0)
				return e;
			int extAtno = ext.getAtno();
			if (atno == 16) {
				// Neutral S with an exocyclic double bond to O counts as a 2-electron donor.
				if (charge == 0 && ext.getAtno() == 8) // S
				{
					return ATOM_ADDING_2_ELECTRONS;
				} else
					return DL_ALIPHATIC;
			} else if (ms!=null && (aromElementsMarkushExt(ext)||extAtno == 110)) {
				ext.setQProp(ms,1);
				return AMBIGUOUS_ATOM;
			} else if (ext.getAtno() == 6) {
				e++;
			}
		}
		return e;
	}

	/**
	 * Returns 2 if atom donate 2 electrons 
	 * Markush atoms handled as ambiguous.
	 */
	final static int electronsWithoutDoubleBond(MolAtom a,
			MoleculeGraph mol,String ms) {
		int e = 0;
		int atno = a.getAtno();
		int charge = a.getCharge();

		int c = 1;
		int[] list = null;
		if (atno == 110) { // atom list
			list = a.getList();
			c = list.length;
		}
		for (int k = 0; k < c; k++) {
			atno = (list != null) ? list[k] : atno;
			// Sulfur with more than two bonds in the graph has no free lone pair for the ring.
			if (atno == 16 && getRealEdgeCount(a, mol) > 2) {
				return DL_ALIPHATIC;
			}

			// Only neutral or negative atoms with real valence below 4 take their donation from
			// ELECTRONS; list members must all match the first, else the atom is aliphatic or
			// ambiguous.
			if (charge <= 0 && getRealValence(a, mol) < 4 && atno < 119) {
				if (k == 0) {
					e = ELECTRONS[atno];
				} else if (e != ELECTRONS[atno]) {
					if(ms==null){
						return DL_ALIPHATIC; // for not the same "pplusze" for
						// list
					} else{
						a.setQProp(ms,1);
						return AMBIGUOUS_ATOM; 
					}
				}
			}
			// A single carbon donates 2 electrons as an anion, 0 as a cation, and otherwise cannot
			// have a lone pair.
			if (c == 1 && atno == 6) {
				if (charge == -1)
					return ATOM_ADDING_2_ELECTRONS;
				if (charge == 1)
					return ATOM_ADDING_0_ELECTRONS;
				else
					return DL_ALIPHATIC;
			}
		}

		return e;
	}

	final static int twoAromBondConnection(MolAtom a,
			MoleculeGraph mol, boolean[] isRingAtom) {
		int atno = a.getAtno();
		int charge = a.getCharge();
		int e = 1;
		if ((atno == 16 && getRealEdgeCount(a, mol) > 2) || (charge > 0)
				|| (getRealValence(a, mol) > 3) || (atno >= 119)) {
			e = 1;
		} else {
			e = ELECTRONS[atno];
		}
		// Neutral or negative N that does not have exactly three neighbours including implicit
		// hydrogens donates 1 electron.
		if (atno == 7 && charge >= 0
				&& (a.getBondCount() + a.getImplicitHcount() != 3)) {
			e = 1;
		} else if (atno == 6 && charge == -1) {
			return ATOM_ADDING_2_ELECTRONS;
		} else if (atno == 6 && charge == 1) {
			return ATOM_ADDING_0_ELECTRONS;
		} else {
			int[] dbb = new int[3];
			hasDoubleBond(dbb, a, mol, isRingAtom,null);
			int id = dbb[2];
			if (id == AMBIGUOUS_BOND) {
				return AMBIGUOUS_BOND;
			} else {
				MolAtom ext = (id >= 0 ? mol.getAtom(id) : null);
				if (id >= 0) { // if there is a bond (exocyclic)
					e = exocyclicDoubleBondCheck(a, ext, null); // if double
														// bounds are allowed
														// near the connecting
														// atom
					if (e == 0) {
						// An exocyclic double bond that gives 0 from the check is reported with a
						// code, since 0 is the "not special" result of the caller.
						e = ATOM_ADDING_0_ELECTRONS;
					}
				}
			}
		}
		return e;
	}

	final static int doubleBondNumberInRing(int x, int[] ring, MoleculeGraph mol,
			int[][] btab) { // calculates if in the ring exist or not in
							// alternate sequence exist double bonds
		int size = ring.length;

		////// N - x - P
		int h = ring[x];
		// p and n are the previous and next ring atoms, wrapping around so the first and last
		// atoms are adjacent.
		int p = ring[(x + size - 1) % size];
		int n = ring[(x + 1) % size];

		MolBond b = mol.getBond(btab[h][n]);

		if (b instanceof QueryBond) {
			QueryBond qb = (QueryBond) b;
			String querystr = qb.getQuerystr();
			if ((querystr != null) && querystr.equals("NONAROMATIC")) {
				// 10 is above every valid count, so callers treat a NONAROMATIC query bond as a
				// ring breaker.
				return 10;
			}
		}
		int typen = b.getType();
		b = mol.getBond(btab[h][p]);

		if (b instanceof QueryBond) {
			QueryBond qb = (QueryBond) b;

			String querystr = qb.getQuerystr();
			if ((querystr != null) && querystr.equals("NONAROMATIC")) {
				return 10;
			}
		}
		// get bond type of the bond between this atom h and its previous p
		int typep = b.getType();

		// 0: both ring bonds single; 1: one double or aromatic bond next to a single or aromatic
		// one; 2: anything else, such as two double bonds or a ring bond of another type.
		if ((typep == 1) && (typen == 1))
			return 0;
		else if (((typen == 2) || (typen == AROMBOND))
				&& ((typep == 1) || (typep == AROMBOND)))
			return 1;
		else if (((typep == 2) || (typep == AROMBOND))
				&& ((typen == 1) || (typen == AROMBOND)))
			return 1;
		else {
			return 2;
		}
	}

	final static int hasDoubleBond(int[] ret, MolAtom a, MoleculeGraph m, boolean[] r,String ms) {
		// returns the number of doublebonds
		// in the ring (with exocyclic atom, if possible)
		int dbbc = 0; // number of double bonds in ring
		int e = 0; // number of double bonds out of ring (to exocyclic atom)
		int el = -1; // exocyclic atom

		boolean arombond = false;

		MolBond b; // current bond;
		int edgeCount = a.getEdgeCount();
		for (int i = 0; i < edgeCount; i++) { // collect double or pseudo bonds
			b = a.getBond(i);
			if (m.contains(b)) {
				int t = b.getType();
				if (t == 2) {
					dbbc++;
					if (r != null) {
						// An exocyclic double bond is one whose partner is not a ring atom; with
						// several, el keeps the last one.
						int l = m.indexOf(a.getLigand(i));
						if (l >= 0 && !r[l]) {
							e++;
							el = l;
						}
					}
				} else if (t == AROMBOND || (ms == null && t == 7)) {
					arombond = true;
				} else if((ms!=null) && t == 7){
					ret[0] = 1;
					ret[1] = 0;
					ret[2] = AMBIGUOUS_BOND;
					if(ms != null){
						a.setQProp(ms,1);
						((MolAtom) a.getLigand(i)).setQProp(ms, 1);
					}
					return 1;
				}
			}
		}
		// Aromatic bonds without a double bond count as one double bond.
		ret[0] = ((dbbc == 0) && arombond) ? 1 : dbbc; // return values
		ret[1] = e;
		ret[2] = el;
		return ret[0];
	}

	final static int doubleBond(MolAtom a, MoleculeGraph m) {
		// returns the number of double bonds around the atom
		int s = 0; // number of double bonds
		MolBond b;
		int edgeCount = a.getEdgeCount();
		for (int i = 0; i < edgeCount; i++) { // collect double bonds
			b = a.getBond(i);
			if (m.contains(b)) {
				int t = b.getType();
				// Bond type 7 is counted like a double bond.
				if (t == 2 || t == 7)
					s++;
			}
		}

		return s;
	}

	// checks if the ring is a 5 membered ring with one single bond and
	// aromatic bonds otherwise
	final static boolean isAzuleneRing(int[] ring, MoleculeGraph mol, int[][] btab) {
		int size = ring.length;

		// if ring size is not 5, it is not
		// Azulene
		if (size != 5)
			return false;
		int x = 0; // number of single bonds

		int h;
		int n; // next atom
		MolBond b; // current bond
		for (int i = 0; i < size; i++) {
			h = ring[i];
			n = ring[(i + 1) % size];
			b = mol.getBond(btab[h][n]);
			if (b.getType() == 1)
				x++; // single bond
			else if (b.getType() != AROMBOND)
				return false;
		}

		// exactly one single bond, the others are aromatic
		return x == 1;
	}

	// check if ring has only aromatic bonds
	final static boolean hasOnlyAromBonds(int[] ring, MoleculeGraph mol, int[][] btab) {
		int h;
		int n;
		MolBond b;
		int size = ring.length;
		for (int i = 0; i < size; i++) {
			h = ring[i];
			n = ring[(i + 1) % size];
			b = mol.getBond(btab[h][n]);
			if (b.getType() != AROMBOND)
				return false; // not aromatic bond
		}
		return true;
	}

	final static int getRealEdgeCount(MolAtom a, MoleculeGraph m) {
		// returns edge count of atom
		// in case of Selection molecule its real edge count
		// otherwise its from the graph

		int n;
		if (m instanceof SelectionMolecule) {
			CEdge e;
			n = 0;
			int edgeCount = a.getEdgeCount();
			for (int i = 0; i < edgeCount; i++) {
				e = a.getEdge(i);
				if (m.contains(e))
					n++;
			}

		} else {
			n = a.getEdgeCount();
		}

		return n;
	}

	final static int getRealValence(MolAtom a, MoleculeGraph m) {
		// returns valence of atom
		// in case of Selection molecule counted from the selected bonds
		// otherwise its from the atom

		int n;
		if (m instanceof SelectionMolecule) {
			MolBond b;
			n = 0;
			int edgeCount = a.getEdgeCount();
			for (int i = 0; i < edgeCount; i++) {
				b = a.getBond(i);
				if (m.contains(b)) {
					int t = b.getType();
					// Twice the bond order is summed so that an aromatic bond counts as 1.5:
					// single 2, double 4, aromatic 3, others 0; then halved.
					n += (t < 3 ? 2 * t : ((t == AROMBOND) ? 3 : 0));
				}
			}
			n = n / 2;
		} else {
			n = a.getValence();
		}

		return n;
	}

	final static void setAromRing(MoleculeGraph m, int[] r, int[][] btab) {
		// set aromatic bonds in ring to AROMBOND
		int h; // current atom;
		int n; // next atom;
		int bIdx; // bond index;
		int rl = r.length;
		for (int i = 0; i < rl; i++) {
			h = r[i];
			n = ((i == r.length - 1) ? r[0] : r[i + 1]);
			bIdx = btab[h][n];

			setToAromatic(m.getBond(bIdx));
		}
	}

	private final static void setToAromatic(MolBond bond) {
		int bondflag;
		bondflag = bond.getFlags();
		int bt = (bondflag & 0xf);
		// Bonds already of type 4, 6 or 7 are kept so query aromatic types are not overwritten.
		if (bt == 4 || bt == 6 || bt == 7)
			return;
		// Clears the low 10 flag bits, the bond type and other bond flags, before writing type 4.
		bondflag &= ~0x3ff;
		bond.setFlags(bondflag | 4); // set bond
	}

	final static void setAromRing(MoleculeGraph m, int[] r, int[][] btab,
			boolean setbonds, boolean calcRingAtomIdxes, BitSet aromBondSet) {

		int h; // current atom;
		int n; // next atom;
		int bIdx; // bond index;
		int rl = r.length;
		MolAtom a;

		for (int i = 0; i < rl; i++) {
			h = r[i];
			n = ((i == r.length - 1) ? r[0] : r[i + 1]);
			bIdx = btab[h][n];
			if (calcRingAtomIdxes) {
				aromBondSet.set(bIdx);
			}
			if (setbonds) {
				setToAromatic(m.getBond(bIdx));

				a = m.getAtom(h);
				a.setQueryAromaticity(0);

			}
		}
	}

	final static void setAromAtoms(MoleculeGraph m, int[] r) {
		int rl = r.length;
		for (int i = 0; i < rl; i++) {

			MolAtom a = m.getAtom(r[i]);
			a.setQueryAromaticity(0);

		}
	}

	final static boolean sp2(MolAtom a) {
		if (aromElementsMarkushExt(a) || a.getBondCount() > 3) {
			return false;
		}
		// A DO_NOT_AROMATIZE property of 0 or more keeps the atom out of aromatic rings.
		if (a.getQPropAsInt("DO_NOT_AROMATIZE") >= 0)
			return false;
		int atno = a.getAtno();
		if ((atno == 15) || (atno == 7)) { // P, N
			return a.getValence() < 6;
		} else if (atno == 16) { // S
			// twicesumbonds below 9 keeps sulfur with a bond order sum of at most 4.
			return (a.twicesumbonds(true, false) < 9);
		} else if (atno == 6) { // C
			return (a.getBondCount() + a.getImplicitHcount() < 4);
		}

		else {
			if (a.isPseudo()) {
				String str = a.getAliasstr();
				// Pseudo atoms whose alias starts with M or X are not treated as sp2.
				if (str.startsWith("M"))
					return false;
				if (str.startsWith("X"))
					return false;
			}
			return true;
		}
	}

	static final boolean isDaylightAromaticAtom(int atno) {
		return MolAtom.isAromaticSMILESSubset(atno)
				|| atno == 110
				|| atno == 238
				|| atno == 113
				|| atno == 117;
	}

	// returns a copy of the molecule without its coordinative bonds (used in
	// aromatize())
	final static MoleculeGraph removeCoordinativeBonds(MoleculeGraph m) {

		MolBond b;
		// Works on a clone so coordinative bonds stay in the caller's molecule; transferInfo
		// copies the result back.
		MoleculeGraph mol = (MoleculeGraph) m.clone();
		for (int i = mol.getBondCount() - 1; i >= 0; i--) {
			b = mol.getBond(i);
			if (b.isCoordinate()) {
				mol.removeEdge(b);
			}
		}
		return mol;
	}

	final static int queryNonaromaticRingAtom(MolAtom a, BitSet s,
			MoleculeGraph m, boolean[] isRingAtom, String ms) {
		MolBond b; // current bond
		int i1;
		int i2;

		int t; // bond type
		int aromatomcount = 0;
		// NONAROMATIC query bonds and bonds of unknown type inside the ring decide the atom;
		// triple bonds make it aliphatic.
		for (int i = a.getBondCount() - 1; i >= 0; i--) {
			b = a.getBond(i); // get bond
			if (m.contains(b)) {
				t = b.getType();
				if (b instanceof QueryBond) {
					QueryBond qb = (QueryBond) b;
					String querystr = qb.getQuerystr();
					if ((querystr != null) && querystr.equals("NONAROMATIC")) {
						i1 = m.indexOf(b.getNode1());
						i2 = m.indexOf(b.getNode2());
						if (s.get(i1) && s.get(i2)) {
							return DL_ALIPHATIC;
						}
					}

				} else {
					if (t == AROMBOND) {
						aromatomcount++;
					} else if (t == 3) { // triple bond
						return DL_ALIPHATIC;
					} else if ((t != 2) && (t != 1)) { // not
																					// single/
																					// double
																					// bond
						i1 = m.indexOf(b.getNode1()); // get node1 of bond
						i2 = m.indexOf(b.getNode2()); // get node2 of bond
						if (s.get(i1) && s.get(i2)) {
							if(ms!=null) a.setQProp(ms,1);
							return DL_UNKNOWN;
						}
					}
				}
			}
		}

		// An atom between exactly two aromatic bonds keeps its aromatic status and its donation is
		// encoded in the AROMATOM codes.
		if (aromatomcount == 2) {
			int plusze = twoAromBondConnection(a, m, isRingAtom);
			if (plusze == ATOM_ADDING_2_ELECTRONS)
				return AROMATOM_ADDING_2_ELECTRONS;
			if (plusze == ATOM_ADDING_0_ELECTRONS)
				return AROMATOM_ADDING_0_ELECTRONS;
			else if (plusze == ATOM_ADDING_2_ELECTRONS)
				return AROMATOM_ADDING_2_ELECTRONS;
			else
				return AROMATOM;
		}

		// 0 means no query decision, so the caller computes the donation normally.
		return 0;
	}

	public static final MoleculeGraph toAromatic(MoleculeGraph m) {
		Aromata ar = new Aromata(m);
		ar.aromatize();
		// The molecule is changed in place and returned for chaining.
		return m;
	}

	final static void resetToOriginal(int[] bondData, MoleculeGraph mol) {
		MolBond b = null;
		int bl = bondData.length;
		for (int i = 0; i < bl; i++) {

			b = mol.getBond(i);

			// Only the 4 type bits are restored from the saved types.
			b.setFlags(bondData[i],MolBond.TYPE_MASK);
		}
	}

	final static int getOnes(boolean[] s, int l) {
		int n = 0;
		for (int i = 0; i < l; i++) {
			if (s[i])
				n++;
		}
		return n;
	}

	final static int[] toInt(boolean[] s, int l) {
		int[] r = new int[getOnes(s, l)];
		int n = 0;
		for (int j = 0; j < l; j++) {
			if (s[j])
				r[n++] = j;
		}
		return r;
	}

	final static boolean hasTwoCommonAtom(boolean[] s, int[] r) {
		int n = 0;
		int rl = r.length;
		for (int i = 0; i < rl; i++) {
			if (s[r[i]]) {

				if (++n == 2) {
					return true;
				}
			}
		}
		return false;
	}

	final static long set(long s, int i) {
		// Indexes outside 0 to 63 are ignored since a long holds 64 bits.
		if (i >= 0 && i < 64) {
			s = s | (1L << i);
		}
		return s;
	}

	final static boolean get(long s, int i) {
		return ((s & (1L << i)) != 0);
	}

	final static boolean isEmpty(BitSet s) {
		// null and sets with no bit set both count as empty.
		return (s == null) || (s.length() == 0);
	}

	final static void separateAromNonaromRings(int[][] rings, Vector aromRing,
			Vector nonAromRing, BitSet s, int[][] btab) {
		int l = rings.length;
		int[] r;
		for (int i = 0; i < l; i++) {
			boolean aromatic = true;
			r = rings[i];
			int rl = r.length;
			for (int j = 0; j < rl; j++) {
				int bidx = btab[r[j]][r[(j + 1) % rl]];
				// A ring is aromatic only if every ring bond is in the aromatic bond set.
				if (!s.get(bidx)) {
					aromatic = false;
					break;
				}
			}
			if (aromatic) {
				aromRing.addElement(r);
			} else {
				nonAromRing.addElement(r);
			}
		}
	}

	final static void setSSSRtoAromatic(BitSet s, boolean[] aromaticSSSR) {

		for (int i = aromaticSSSR.length - 1; i >= 0; i--) {
			if (s.get(i)) {
				aromaticSSSR[i] = true;
			}
		}
	}

	final static boolean aromElementsMarkushExt(MolAtom a) {
		if (a.isLinkNode()) {
			return true;
		}
		int atno = a.getAtno();
		if (atno == 115) { // Markush atom
			return true;
		}
		return false;
	}

	public static final void setAllRingAtomIdxes(boolean[] AAidxes, int[][] sssr) {
		int[] r;
		int sssrL = sssr.length;
		for (int i = 0; i < sssrL; i++) {
			r = sssr[i];
			int rl = r.length;
			for (int j = 0; j < rl; j++) {
				int idx = r[j];
				AAidxes[idx] = true;
			}
		}
	}

	final static void transferInfo(MoleculeGraph from, MoleculeGraph to) {
		int n = 0;
		MolBond b;
		// Bond indexes of the clone skip coordinative bonds, so n advances only over
		// non-coordinative bonds of the original; this relies on the clone keeping bond order.
		for (int i = 0; i < to.getBondCount(); i++) {
			b = to.getBond(i);
			if (!b.isCoordinate()) {

				int t = from.getBond(n++).getType();
				if (t == AROMBOND) {
					int flags = b.getFlags();
					flags = (flags & ~0xf) | (t & 0xf);
					// Also clears flag bits 6 to 8 of the copied aromatic bond.
					flags = flags & ~0x1c0;

					b.setFlags(flags);
				}
			}
		}
	}

	static final void setQueryAromaticBonds(MoleculeGraph m, Vector rings, int[] t) {
		int[] r;
		int[][] btab = m.getBtab();
		int l = rings.size();
		for (int i = 0; i < l; i++) { // iterate over the possible rings
			r = (int[]) rings.elementAt(i);
			setQueryAromaticBonds(m, r, t, btab);
		}
	}

	static final void setQueryAromaticBonds(MoleculeGraph m, int[] r, int[] t,
			int[][] btab) {
		int ANY = 0;
		boolean changeBonds = false;

		int rl = r.length;
		for (int j = 0; j < rl; j++) { // iterate over members of the ring

			int idx_next = (j + 1) % rl; // idx of next atom in the ring
			int bidx = btab[r[j]][r[idx_next]]; // get bond index of bond
			// between ring members

			// if change will be needed, start to set bonds
			if ((t[bidx] == ANY) && m.getBond(bidx).getType() != ANY)
				changeBonds = true;

		}

		if (changeBonds) {
			// collect atoms whose bonds will be modified
			boolean[] modifiedAtoms = new boolean[m.getAtomCount()];
			for (int j = 0; j < rl; j++) { // iterate over members of the ring
				int idx_next = (j + 1) % rl; // idx of next atom in the ring
				int bidx = btab[r[j]][r[idx_next]]; // get bond index of bond
				// between ring members
				// switch bond type for current ring, based on the bond types
				// stored before aromatization
				MolBond b = m.getBond(bidx);
				switch (t[bidx]) {
				case 0: {
					// Originally ANY bonds go back to ANY; single becomes type 6 and double type
					// 7, keeping the query meaning of the original bond.
					b.setFlags(0,MolBond.TYPE_MASK);
					modifiedAtoms[r[j]] = true;
					modifiedAtoms[r[idx_next]] = true;
					break;
				}
				case 1: {
					b.setFlags(6,MolBond.TYPE_MASK);
					modifiedAtoms[r[j]] = true;
					modifiedAtoms[r[idx_next]] = true;
					// Not reached: an ANY bond gets changeBonds set only when its current type is
					// no longer ANY, and callers pass rings whose ANY bonds were flagged aromatic
					// with type 4.
					break;
				}
				case 2: {
					b.setFlags(7,MolBond.TYPE_MASK);
					modifiedAtoms[r[j]] = true;
					modifiedAtoms[r[idx_next]] = true;
					break;
				}
				}

			}
			for (int i = 0; i < modifiedAtoms.length; i++) {
				if (modifiedAtoms[i]) {
					// Valence is rechecked on every atom touching a changed bond.
					m.getAtom(i).valenceCheck();
				}
			}
		}
	}

	static final void resetAnyBonds(MoleculeGraph m, int[] r, int[] t, int[][] btab) {
		int ANY = 0;
		boolean changeBonds = false;
		MolBond b;

		int rl = r.length;
		for (int j = 0; j < rl; j++) { // iterate over members of the ring

			int idx_next = (j + 1) % rl; // idx of next atom in the ring
			int bidx = btab[r[j]][r[idx_next]]; // get bond index of bond
			// between ring members

			// if change will be needed, start to reset bonds
			if ((t[bidx] == ANY) && m.getBond(bidx).getType() != ANY)
				changeBonds = true;

		}

		if (changeBonds) {

			for (int j = 0; j < rl; j++) { // iterate over members of the ring
				int idx_next = (j + 1) % rl; // idx of next atom in the ring
				int bidx = btab[r[j]][r[idx_next]]; // get bond index of bond
				// between ring members
				// switch bond type for current ring, based on the bond types
				// stored before aromatization
				b = m.getBond(bidx);

				// Only bonds that were originally ANY are reset; other bonds keep their aromatic
				// type.
				if (t[bidx] == ANY) // originally any bond
					b.setFlags(ANY,MolBond.TYPE_MASK);
			}

		}

	}

}

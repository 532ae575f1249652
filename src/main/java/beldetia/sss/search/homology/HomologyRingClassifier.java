package beldetia.sss.search.homology;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.ArrayTools;
import beldetia.util.IntVector;

/**
 * This class describes a ring atoms and it classifies the corresponding ring
 * system. The <tt>findFusedRings</tt> method marks the ring atoms and according
 * to Marvin's Ring definition, the corresponding ring systems are found.
 * After finding the fused rings, the system is classified.
 * The molecule and the rings are stored during the lifespan of the object.
 * For more specific description see the doc of the <tt>findFusedRings</tt>
 * method.
 *
 */
public class HomologyRingClassifier {

    /**
     * For each atom of the molecule the index of the ring system
     * (in <code>rings</code>) containing it, or -1 if the atom is not
     * a ring atom.
     */
    private int[] ringIndex;

    /**
     * The array containing the detected rings' atoms.
     * <code>rings[r]</code> holds the atom indexes of the ring system
     * <code>r</code>, each atom listed once.
     */
    private int[][] rings = null;

    /**
     * Contains "bitwise" specifications for attributes of rings of
     * <code>rings</code> array according to the <code>ringIndex</code>.
     * Rings can be either <b>monocyclic</b> or <b>fused</b>,
     * <b>aromatic</b> or <b>aliphatic</b> (or <b>hetero aromatic</b>),
     * <b>carbo hydro</b> or <b>hetero</b>,
     * <b>saturated</b> or <b>unsaturated</b>.
     */
    private int[] ringTypes;

    /**
     * Bit positions inside each ringTypes entry. The pairs 2/3, 4/5 and 6/7 can both be set when a
     * bond type leaves the pair undecided. Bits 0/1 are kept exclusive by setFused, and bit 8 is
     * only ever set by setAromatic.
     */
    private final static int MONOCYC_OFF = 0;
    private final static int FUSED_OFF = 1;
    private final static int ALIPH_OFF = 2;
    private final static int AROM_OFF = 3;
    private final static int CARBO_OFF = 4;
    private final static int HETERO_OFF = 5;
    private final static int SAT_OFF = 6;
    private final static int UNSAT_OFF = 7;
    private final static int HETAROM_OFF = 8;
    /**
     * Monocyclic, Aliphatic, Carbo hydro, Saturated
     */
    private final static int DEFAULT_RING_TYPE = 85;

    /**
     * Smallest Set of Smallest Rings (SSSR) of the molecule calculated
     * by the SSSR module of Marvin.
     */
    private int[][] sssr = null;

    /**
     * <code>sssrBonds[i]</code> holds the bond indexes of the i. SSSR ring
     * as given by the SSSR module of Marvin.
     */
    private int[][] sssrBonds = null;

    /**
     * Identifies a connection between rings, in the SSSR connection matrix.
     * If the value in the corresponding row and column is equal to this
     * value, the rings of the row and column indexes are
     * in the same ring system.
     */
    public final static int CONNECTION_FUSED = 2;

    /**
     * Number of ring systems. It is valid only after findFusedRings and is the upper bound for
     * indexes into rings, ringTypes and the getters.
     */
    int ringNum = 0;

    Molecule mol = null;

    public HomologyRingClassifier() {
    }

    public HomologyRingClassifier(Molecule mol) {
        this.setMolecule(mol);
    }

    /**
     * Sets the molecule of the rings to classify, delete the previous results.
     * @param molecule The given molecule for reusing the classifier object.
     */
    public void setMolecule(Molecule molecule) {
        this.mol = molecule;
        this.rings = null;
        this.ringTypes = null;
        this.ringNum = 0;
        // Reads the atom count, so a null molecule throws NullPointerException here. Clearing
        // rings makes the next getter recompute everything for the new molecule.
        this.ringIndex = ArrayTools.initArrayAndFill(ringIndex, mol.getAtomCount(), -1);
    }

    /**
     * Merges SSSR rings to ring-systems. Every ring or ring system, whose atoms
     * are involved in one or more ring is classified according to its
     * properties.
     */
    private void findFusedRings() {
        // Results are cached. Nothing is recalculated until setMolecule clears rings.
        if (rings != null) {
            return;
        }
        // Only happens after the no-argument constructor with no setMolecule call. rings stays
        // null, so every getter comes back here.
        if (mol == null) {
            return;
        }
        // Must run first, because getRingConnections, getSystemsOfSSSR and specifyRingType all
        // read sssr and sssrBonds.
        getSssr(); // call sssr module
        int[][] sssrConnections = getRingConnections();
        // getSystemsOfSSSR increments ringNum once per system. Its final value, not the length of
        // the returned array, sizes rings and ringTypes.
        ringNum = 0;
        int[][] sysSssrInd = getSystemsOfSSSR(sssrConnections);
        rings = new int[ringNum][];
        ringTypes = new int[ringNum];
        // Each system starts at 85 = 1 + 4 + 16 + 64, which is bits 0, 2, 4 and 6 (monocyclic,
        // aliphatic, carbo hydro, saturated). The set methods only add the opposite bit and maybe
        // clear the default, so flags accumulate over all SSSR rings of a system. One heteroatom
        // or one unsaturating bond anywhere marks the whole system.
        ringTypes = ArrayTools.initArrayAndFill(ringTypes, ringNum, DEFAULT_RING_TYPE);
        // Atoms that are in no SSSR ring keep -1.
        ringIndex = ArrayTools.initArrayAndFill(ringIndex, mol.getAtomCount(), -1);

        boolean[] isInThisSys = null;
        for (int r = 0; r < ringNum; r++) {
            IntVector ringAtoms = new IntVector();

            // set fused attr
            setFused(r, sysSssrInd[r].length > 1);

            // Cleared for each system, so an atom shared by two SSSR rings of one system is listed
            // once. Rings that meet at a single atom form separate systems: that atom is listed in
            // both, and ringIndex keeps the later system.
            isInThisSys = ArrayTools.initBooleanArrayAndFill(isInThisSys,
                    mol.getAtomCount(), false);
            for (int subR = 0; subR < sysSssrInd[r].length; subR++) {
                int sssrInd = sysSssrInd[r][subR];
                // insert all not already collected atoms to ring matrix.
                for (int a = 0; a < sssr[sssrInd].length; a++) {
                    int atomInd = sssr[sssrInd][a];
                    if (!isInThisSys[atomInd]) {
                        ringAtoms.add(atomInd);
                        ringIndex[atomInd] = r;
                        isInThisSys[atomInd] = true;
                    }
                }
                // specify ring type
                specifyRingType(r, sssrInd);
            }
            // Atoms appear in order of first occurrence over the system's SSSR rings, not sorted.
            rings[r] = ringAtoms.toArray();
        }
    }

    /**
     * Sets the appropriate value to <code>ringTypes</code>.
     * @param sysInd Index of the calculated ring system of <code>rings</code>.
     * @param sssrInd Index of the SSSR ring system.
     */
    private void specifyRingType(int sysInd, int sssrInd) {
        MolBond bond;
        boolean possiblyHetero;

        // Any atom other than carbon or hydrogen in the ring marks the whole system hetero and
        // clears carbo hydro.
        for (int i = 0; i < sssr[sssrInd].length; i++) {
            MolAtom atom = mol.getAtom(sssr[sssrInd][i]);
            if (getHeteroType(atom) == 1) {
                setHetero(sysInd, true, false);
            }
        }

        // sssrBonds[sssrInd] must describe the same ring as sssr[sssrInd]. Bond types not listed
        // in the switch leave the bits unchanged, so a ring made only of such bonds keeps the
        // aliphatic and saturated defaults.
        for (int i = 0; i < sssrBonds[sssrInd].length; i++) {
            bond = mol.getBond(sssrBonds[sssrInd][i]);
            int bondTyp = bond.getType();

            MolAtom atom1 = bond.getAtom1();
            MolAtom atom2 = bond.getAtom2();
            possiblyHetero = false;
            // True when either end is a heteroatom. It only has an effect in the cases that call
            // setAromatic.
            if (getHeteroType(atom1) != 0 || getHeteroType(atom2) != 0) {
                possiblyHetero = true;
            }

            // With ambig true the default bit is kept, so types 0, 5, 6 and 7 can leave both
            // attributes of a pair set. For example, type 0 turns 85 into 85 | 8 | 128 = 221.
            switch (bondTyp) {
                case 0:
                    setAromatic(sysInd, true, true, possiblyHetero);
                    setUnSaturated(sysInd, true, true);
                    break;
                case 4: // Aromatic (e.g. in benzene)
                    setAromatic(sysInd, true, false, possiblyHetero);
                    setUnSaturated(sysInd, true, false);
                    break;
                case 2:
                case 3:
                    setUnSaturated(sysInd, true, false);
                    break;
                case 7:
                    setAromatic(sysInd, true, true, possiblyHetero);
                    setUnSaturated(sysInd, true, false);
                    break;
                case 6:
                    setAromatic(sysInd, true, true, possiblyHetero);
                    break;
                case 5:// bond ambiguous
                    setUnSaturated(sysInd, true, true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Determines whether a given atom (its isotope and element data) is 
     * "heteroatom" or not.
     * @param atom A MolAtom.
     * @return 0 or 1.
     */
    private int getHeteroType(MolAtom atom) {
        int atNo = atom.getAtno();
        // Carbon, hydrogen and atomic numbers above 109 return 0. Every other value, including 0,
        // returns 1.
        if ((atNo == 6) || (atNo == 1) || (atNo > 109)) {
            return 0;
        }
        return 1;
    }

    /**
     * Fills up the <code>ringTypes</code> array with the appropriate values.
     * Called by <code>specifyRingType(int, int)</code> method. The classifier
     * uses bitwise techniques.
     * @param sysInd Index of the calculated ring system of <code>rings</code>.
     * @param set True for marking given attribute in the given matrix.
     * @param ambig If true, the other attribute isn't set or erased, eg. it
     * means, we don't know if the ring system is saturated or unsaturated.
     */
    private void setUnSaturated(int sysInd, boolean set, boolean ambig) {
        // Example: 85 with set true and ambig false becomes 85 | 128 = 213, then 213 & ~64 = 149,
        // so unsaturated is set and saturated is cleared.
        ringTypes[sysInd] = set ? ringTypes[sysInd] | (1 << UNSAT_OFF)
                                : ringTypes[sysInd] & ~(1 << UNSAT_OFF);
        ringTypes[sysInd] = ambig ? ringTypes[sysInd]
                                : ringTypes[sysInd] & ~(1 << SAT_OFF);
    }

    /**
     * Fills up the <code>ringTypes</code> array with the appropriate values.
     * Called from the <code>specifyRingType(int, int)</code> method.
     * The classifier uses bitwise techniques. If the ring contains hetero atoms
     * it is marked as <b>hetero aromatic</b>.
     *
     * @param sysInd Index of the calculated ring system of <code>rings</code>.
     * @param set True for marking given attribute in the given matrix.
     * @param ambig If true, the other attribute isn't set or erased, eg. it
     * means, we don't know if the ring system is aliphatic or aromatic.
     * @param  possiblyHetero If true this ring could be a <b>hetero aromatic 
     * </b> ring. If <tt>false</tt> the hetero aromatic flag is left unchanged.
     */
    private void setAromatic(int sysInd, boolean set, boolean ambig,
                             boolean possiblyHetero) {
        // Example: 85 becomes 93, then 89 when ambig is false; with possiblyHetero it becomes 89 |
        // 256 = 345. The hetero aromatic bit is never cleared here.
        ringTypes[sysInd] = set ? ringTypes[sysInd] | (1 << AROM_OFF)
                                : ringTypes[sysInd] & ~(1 << AROM_OFF);
        ringTypes[sysInd] = ambig ? ringTypes[sysInd]
                                : ringTypes[sysInd] & ~(1 << ALIPH_OFF);
        ringTypes[sysInd] = possiblyHetero ? ringTypes[sysInd] | (1 << HETAROM_OFF)
                                : ringTypes[sysInd];
    }

    /**
     * Fills up the <code>ringTypes</code> array with the appropriate values.
     * Called from the <code>specifyRingType(int, int)</code> method.
     * The classifier uses bitwise techniques.
     * @param sysInd Index of the calculated ring system of <code>rings</code>.
     * @param set True for marking given attribute in the given matrix.
     * @param ambig If true, the other attribute isn't set or erased, eg. it
     * means, we don't know if the ring system is Carbo hydro or hetero.
     */
    private void setHetero(int sysInd, boolean set, boolean ambig) {
        // Only called with set true and ambig false, so carbo hydro is never restored once
        // cleared.
        ringTypes[sysInd] = set ? ringTypes[sysInd] | (1 << HETERO_OFF)
                                : ringTypes[sysInd] & ~(1 << HETERO_OFF);
        ringTypes[sysInd] = ambig ? ringTypes[sysInd]
                                : ringTypes[sysInd] & ~(1 << CARBO_OFF);
    }

    /**
     * Fills up the <code>ringTypes</code> array with the appropriate values.
     * Called from the <code>findFusedRings()</code> method.
     * The classifier uses bitwise techniques.
     * @param r Index of the calculated ring system of <code>rings</code>.
     * @param set True for marking given attribute in the given matrix.
     */
    private void setFused(int r, boolean set) {
        // Keeps bits 0 and 1 mutually exclusive, unlike the other pairs.
        if (set) {
            ringTypes[r] |= (1 << FUSED_OFF);
            ringTypes[r] &= ~(1 << MONOCYC_OFF);
        } else {
            ringTypes[r] |= (1 << MONOCYC_OFF);
            ringTypes[r] &= ~(1 << FUSED_OFF);
        }
    }

    /**
     * Gets attributes of a given ring.
     * @param r number of the ring.
     * @return true/false.
     */
    public boolean getMonocyclic(int r) {
        // These getters read ringTypes directly and do not call findFusedRings. getRings,
        // getRingTypes, getRingIndex or getRing must run first, and r must be below ringNum.
        return (ringTypes[r] & (1 << MONOCYC_OFF)) > 0;
    }
    public boolean getFused(int r) {
        return (ringTypes[r] & (1 << FUSED_OFF)) > 0;
    }
    public boolean getAliphatic(int r) {
        return (ringTypes[r] & (1 << ALIPH_OFF)) > 0;
    }
    public boolean getAromatic(int r) {
        return (ringTypes[r] & (1 << AROM_OFF)) > 0;
    }
    public boolean getHeteroAromatic(int r) {
        return (ringTypes[r] & (1 << HETAROM_OFF)) > 0;
    }
    public boolean getCarboHydro(int r) {
        return (ringTypes[r] & (1 << CARBO_OFF)) > 0;
    }
    public boolean getHetero(int r) {
        return (ringTypes[r] & (1 << HETERO_OFF)) > 0;
    }
    public boolean getSaturated(int r) {
        return (ringTypes[r] & (1 << SAT_OFF)) > 0;
    }
    public boolean getUnsaturated(int r) {
        return (ringTypes[r] & (1 << UNSAT_OFF)) > 0;
    }

    /**
     * Detects fused rings in a set of SSSR rings of the molecule.
     * @param sssrConnections - connection counts of the molecule's SSSR rings.
     * See this.CONNECTION_FUSED.
     * @return for each ring system the indexes of the SSSR rings it consists of.
     */
    private int[][] getSystemsOfSSSR(int[][] sssrConnections) {
        // Starts with one slot, so with no rings the result has length 1 while ringNum is 0.
        // Callers must bound their loops by ringNum.
        int[][] sysSssrInd = new int[1][]; // the output
        boolean[] usedRing = null;

        usedRing = ArrayTools.initBooleanArrayAndFill(usedRing, sssr.length, false);
        for (int i = 0; i < sssr.length; i++) {
            if (usedRing[i]) {
                continue;
            }
            IntVector ringSys = new IntVector();
            IntVector toProcessV = new IntVector();
            toProcessV.add(i);

            // collect all rings related to sssr i;
            // insert their sssr array-index to ringSys
            while (toProcessV.size() > 0) {
                // Stack-based flood fill. A ring can be pushed several times, so repeats are
                // dropped by the usedRing test.
                int currRing = toProcessV.removeLast();
                if (usedRing[currRing]) {
                    continue;
                }
                usedRing[currRing] = true;
                ringSys.add(currRing);
                // Scanning from i + 1 is enough: every ring below i was already visited as a seed
                // or absorbed, and the matrix is symmetric.
                for (int j = i + 1; j < sssr.length; j++) {
                    // Only rings sharing at least two atoms are joined. Rings meeting at one atom
                    // stay separate systems.
                    if (sssrConnections[currRing][j] == CONNECTION_FUSED) {
                        toProcessV.add(j);
                    }
                }
            }
            // Adds one system per unused seed ring.
            sysSssrInd = ArrayTools.extendArray(sysSssrInd, ++ringNum);
            sysSssrInd[ringNum - 1] = ringSys.toArray();
        }
        return sysSssrInd;
    }

    /**
     * Helper method for finding connections between SSSR ring subsystems.
     * The element in the i. row and j. column counts the atoms shared by
     * SSSR i and j, up to <code>CONNECTION_FUSED</code>.
     * @return the generated matrix.
     */
    private int[][] getRingConnections() {
        // Symmetric, and the diagonal stays 0. Counting stops at CONNECTION_FUSED, so rings
        // sharing 2 or more atoms read 2 and one shared atom reads 1. For example, the two rings
        // of naphthalene share 2 atoms and get 2.
        int[][] sssrConnections = new int[sssr.length][sssr.length];
        for (int i = 0; i < sssr.length; i++) {
            for (int j = 0; j < sssr[i].length; j++) {
                for (int m = i + 1; m < sssr.length; m++) {
                    for (int n = 0; n < sssr[m].length; n++) {
                        if ((sssr[i][j] == sssr[m][n]) &&
                            (sssrConnections[i][m] != CONNECTION_FUSED)) {
                            sssrConnections[i][m]++;
                            sssrConnections[m][i]++;
                        }
                    }
                }
            }
        }

        return sssrConnections;
    }

    /**
     * Calls the external SSSR module of Marvin. Retrieves the sssr variables
     * needed to classify rings.
     * Sssr bond matrix : sssrBonds[i] holds the bond indexes of the i. SSSR
     * ring according to the ring's definition by SSSR module.
     */
    private void getSssr() {
        // call sssr module
        CallbackIface sssrModule = (CallbackIface) MarvinModule.load("SSSR", null);
        // setGraph must come before both queries. The two results are indexed by the same ring
        // number.
        sssrModule.callback("setGraph", mol);
        sssr = (int[][]) sssrModule.callback("findSSSR", null);
        sssrBonds = (int[][]) sssrModule.callback("getSSSRBondIndexes", null);
    }

    /**
     * If rings weren't calculated before it calls <code>findFusedRings()</code>
     * to do the ring searching and classification.
     * @return An array containing the detected rings' atoms.
     * Element <code>r</code> holds the atom indexes of the ring system
     * <code>r</code>, each atom listed once.
     */
    public int[][] getRings() {
        // Returns the cached array itself, so changes made by callers show up in later calls.
        if (rings == null) {
            findFusedRings();
        }
        return rings;
    }

    /**
     * If rings wasn't calculated before, calls <code>findFusedRings()</code>
     * to do the ring searching and classification.
     * @return A matrix containing "bitwise" specifications for attributes of
     * rings of the <code>rings</code> matrix according to the
     * <code>ringIndex</code> matrix.
     */
    public int[] getRingTypes() {
        if (rings == null) {
            findFusedRings();
        }
        return ringTypes;
    }

    /**
     * Get the index of the ring system containing the given atom.
     * If rings wasn't calculated before, calls <code>findFusedRings()</code>
     * to do the ring searching and classification.
     * @param atomInd Index of the given atom in the ATOM-vector of
     * the molecule.
     * @return index of the ring system of the given atom or -1 if the
     * atom isn't part of any ring.
     */
    public int getRingIndex(int atomInd) {
        if (rings == null) {
            findFusedRings();
        }
        // atomInd must be a valid atom index of the current molecule.
        return ringIndex[atomInd];
    }

    /**
     * Get all the atoms of a given ring.
     * @param ringIdx Index of the given ring in the matrices.
     * @return All the atoms of a given ring.
     */
    public int[] getRing(int ringIdx) {
        if (rings == null) {
            findFusedRings();
        }
        return rings[ringIdx];
    }

}

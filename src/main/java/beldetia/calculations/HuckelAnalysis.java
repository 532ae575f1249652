/*
 * Computes Huckel molecular orbital descriptors by handing each delocalizable island of a cloned
 * molecule to the inherited HMO solver. A Charge helper finds the islands: each public calc method
 * walks the atoms, and for the first unvisited delocalizable atom calls calcPiEnergy, which fills
 * chg.sAtoms and sphSize with that island. Every island atom is then marked used, so each island
 * is solved once. Localization energies re-solve the island with one atom removed after a
 * neighbouring multiple bond is lowered and charged, while the working molecule is swapped with a
 * saved clone. Results are per-atom arrays indexed by atom number, holding NaN or -1 for atoms
 * outside any island.
 */
package beldetia.calculations;

import beldetia.marvin.modules.LonePairCounter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

/**
 * Calculates and stores Huckel molecular orbital (HMO) descriptors of a molecule:
 * electrophilic and nucleophilic localization energies with the resulting atom orders,
 * total pi energy, pi and total charge densities and bond orders.
 *
 * The calculation is done separately for each delocalizable region of the molecule.
 */
public class HuckelAnalysis extends HMO {
    /**
     * Lone pair counter, recreated on every isUnSaturatedAtom call.
     */
    LonePairCounter LPc;
    // ----------------------------------------------------------------
    // The declared matrices with their names describing their contents.
    // ----------------------------------------------------------------	
    private double[] eigVal = null;
    private double[][] eigVec = null;
    private double[] piChargeDens = null;
    private double[] totalChargeDens = null;
    private double[] efilLocEnergy = null;
    private double[] nfilLocEnergy = null;
    /**
     * Rank of each atom in the electrophilic ordering, or UNKNOWN when its localization energy is
     * NaN.
     */
    private int[] eOrder = null;
    private int[] nOrder = null;
    /**
     * Scratch permutation shared by both ordering methods; after sorting, Order[k] is the atom at
     * rank k.
     */
    private int[] Order = null;
    private double[][] bondOrder = null;
    /**
     * One-based row of each atom in the solver's matrices for the current island, hence the minus
     * one in setBondOrder.
     */
    private int[] mapping = null;
    /**
     * Per-atom sum of bond orders plus one for each neighbour whose bond order is zero, filled by
     * setBondOrder.
     */
    private double[] fv = null;
    /**
     * True for atoms that chg.isArA reports; araH additionally requires a hydrogen neighbour in
     * chg.cHtab.
     */
    private boolean[] araCh = null;
    private boolean[] araH = null;
    private Charge chg;
    /**
     * Number of occupied levels of the current island, used as the bound of the bond order sum.
     */
    private int homo = 0;
    private double piE = Double.NaN;
    int MOLATOMS;
    private final int UNKNOWN = -1;
    /**
     * When true, the ordering methods rank araCh atoms ahead of all others and give the others
     * UNKNOWN.
     */
    private boolean onlyArACH = false;
    boolean aromaticFlag = false;
    boolean resultFlag;
    boolean hValenceError;
    /**
     * Size of the island last found by calcPiEnergy; loops read chg.sAtoms from 0 up to sphSize.
     */
    int sphSize;
    /**
     * Molecule as it was before getRebuildMol edited it, put back into mol after each truncated
     * solve.
     */
    Molecule molCopy;
    boolean allowHyperconj = true;

    /** Constructor without a molecule; set it with {@link #setMolecule(Molecule)}. */
    public HuckelAnalysis() {
    }

    /** Constructor for the descriptor calculations of the given molecule. */
    public HuckelAnalysis(Molecule m) {
        // A clone is used because getRebuildMol dearomatizes mol and changes its bond types and
        // charges.
        mol = m.cloneMoleculeWithDocument();
        hValenceError = false;
        init();
    }

    /** if the molecule is changed. */
    @Override
    public void setMolecule(Molecule m) {
        mol = m.cloneMoleculeWithDocument();
        hValenceError = false;
        init();
    }

    /**
     * Must be called before setMolecule to take effect, because init hands the flag to the Charge
     * helper.
     */
    protected void allowHyperconjugation(boolean hypConj) {
        allowHyperconj = hypConj;
    }

    public boolean isResultAvailable() {
        return resultFlag;
    }

    private void setResultFlag(boolean r) {
        // A critical error in the Charge helper overrides any reported success.
        if (chg.criticalError) {
            resultFlag = false;
        } else {
            this.resultFlag = r;
        }
    }

    public boolean getCriticalErrorFlag() {
        return chg.criticalError;
    }

    /**
     * Discards all earlier results and builds a fresh Charge helper; setCHArA runs last because it
     * queries that helper.
     */
    private void init() {
        MOLATOMS = mol.getAtomCount();
        araCh = new boolean[MOLATOMS];
        araH = new boolean[MOLATOMS];
        chg = new Charge();
        chg.setMolecule(mol);
        chg.allowHMOHypConj(allowHyperconj);
        chg.initHMOCalc();
        eigVal = null;
        eigVec = null;
        piChargeDens = null;
        totalChargeDens = null;
        efilLocEnergy = null;
        nfilLocEnergy = null;
        eOrder = null;
        nOrder = null;
        Order = null;
        bondOrder = null;
        piE = Double.NaN;
        aromaticFlag = false;
        setCHArA();
    }

    private void setElectrophilicOrder() {
        if (chg.criticalError) {
            return;
        }

        // Starts from the identity permutation; changeOrder(i, j) then moves atom j in front of
        // atom i, so lower localization energies rank first.
        for (int i = 0; i < MOLATOMS; i++) {
            Order[i] = i;
        }
        for (int i = 0; i < MOLATOMS; i++) {
            for (int j = i + 1; j < MOLATOMS; j++) {
                if (onlyArACH) {
                    if (!araCh[i] && araCh[j]) {
                        changeOrder(i, j, Order); // i, j indices with the array
                    }
                    if (araCh[i] && !araCh[j]) {
                        changeOrder(j, i, Order);
                    }
                    if (araCh[i] && araCh[j]) {
                        if (efilLocEnergy[j] <= efilLocEnergy[i]) {
                            changeOrder(i, j, Order);
                        }
                    }
                } else {
                    // Comparisons with NaN are false, so the branches below push NaN energies to
                    // the back; e.g. energies {2.0, NaN, 1.5} give Order [2, 0, 1] and eOrder {1,
                    // UNKNOWN, 0}.
                    if (efilLocEnergy[j] <= efilLocEnergy[i]) {
                        changeOrder(i, j, Order);
                    } else if (Double.isNaN(efilLocEnergy[i]) && (!Double.isNaN(efilLocEnergy[j]))) {
                        changeOrder(i, j, Order);
                    } else if ((!Double.isNaN(efilLocEnergy[i])) && (Double.isNaN(efilLocEnergy[j]))) {
                        changeOrder(j, i, Order);
                    }
                }
            }
        }
        if (onlyArACH) {
            for (int i = 0; i < MOLATOMS; i++) {
                int ind = Order[i];
                if (!Double.isNaN(efilLocEnergy[ind])) {
                    if (araCh[ind]) {
                        eOrder[ind] = i;
                    } else {
                        eOrder[ind] = UNKNOWN;
                    }
                } else {
                    eOrder[ind] = UNKNOWN;
                }
            }
        } else {
            for (int i = 0; i < MOLATOMS; i++) {
                int ind = Order[i];
                if (!Double.isNaN(efilLocEnergy[ind])) {
                    eOrder[ind] = i;
                } else {
                    eOrder[ind] = UNKNOWN;
                }
            }
        }
    }

    /** Setting for any sp2 atom, it is ARA atom or not. */
    private void setCHArA() {
        // Every atom is reset first, so a second call after initAgain leaves no stale flags.
        for (int atom = 0; atom < MOLATOMS; atom++) {
            araCh[atom] = false;
            araH[atom] = false;
            if (chg.isArA(atom)) {
                araCh[atom] = true;
                aromaticFlag = true;
                for (int j = 0; j < chg.cHtab[atom].length; j++) {
                    int nb = chg.cHtab[atom][j];
                    if (chg.getSymbol(nb).equals("H")) {
                        araH[atom] = true;
                    }
                }
            }
        }
    }

    /** Moves index2 in front of index1 in the ordered list if it comes after it. */
    private void changeOrder(int index1, int index2, int[] ordered) {
        // Both linear scans assume the two indices are present in ordered; an absent one runs past
        // the end.
        int indexOf1, indexOf2, a;
        for (indexOf1 = 0; ordered[indexOf1] != index1; indexOf1++)
            ;
        for (indexOf2 = 0; ordered[indexOf2] != index2; indexOf2++)
            ;
        // With a gap, the entries from indexOf1 up to indexOf2 - 1 shift right by one and index2
        // takes indexOf1; e.g. [0, 1, 2] with (0, 2) becomes [2, 0, 1]. When index2 already
        // precedes index1, nothing changes.
        if (indexOf2 - indexOf1 > 1) {
            a = ordered[indexOf2];
            for (int i = 0; (indexOf2 - i) > indexOf1; i++) {
                ordered[indexOf2 - i] = ordered[indexOf2 - i - 1];
            }
            ordered[indexOf1] = a;
        } else {
            if (indexOf2 > indexOf1) {
                a = ordered[indexOf1];
                ordered[indexOf1] = ordered[indexOf2];
                ordered[indexOf2] = a;
            }
        }
    }
    /** Calculates the electrophilic localization energies of the atoms and their electrophilic order. */
    public void calcAtomicElectrophility() {
        efilLocEnergy = new double[MOLATOMS];
        Order = new int[MOLATOMS];
        eOrder = new int[MOLATOMS];
        int[] usedAtoms = new int[MOLATOMS];
        double pienergy = -1, locEnergy[] = new double[MOLATOMS];

        setRequiredParameterType(1);
        if (this.chg.criticalError) {
            return;
        }
        // Only the first atom of each island starts a solve; the island's atoms are marked used
        // before their truncated energies are computed.
        for (int i = 0; i < MOLATOMS; i++) {
            if ((chg.delocAble[i] == 1) && (usedAtoms[i] == 0)) {
                pienergy = calcPiEnergy(i);
                for (int j = 0; j < sphSize; j++) {
                    int a = chg.sAtoms[j];
                    usedAtoms[a] = 1;
                }
                for (int j = 0; j < sphSize; j++) {
                    int a = chg.sAtoms[j];
                    // Localization energy of an atom is the island pi energy minus the pi energy
                    // with that atom removed and a positive charge placed on its double-bonded
                    // partner.
                    locEnergy[a] = pienergy - calcTruncPiEnergy(a, 1);
                }
            }
        }
        if (piEnergy == -1) {
            setResultFlag(false);
        } else {
            setResultFlag(true);
        }
        // Atoms outside every island keep 0 in locEnergy, and setELocEnergy turns each 0 into NaN,
        // so they end up unranked.
        setELocEnergy(locEnergy);
        setElectrophilicOrder();
    }

    private double calcTruncPiEnergy(int exclAtom, int chag) {
        if (chg.criticalError) {
            return Double.NaN;
        }

        // Stores the unedited molecule in molCopy, then lowers one multiple bond of exclAtom and
        // charges its partner.
        getRebuildMol(exclAtom, chag);
        // Looked up before maxDelocLength is decremented, because getSphereAtomIndex scans only
        // the first maxDelocLength slots; exclAtom must be in the island or si is -1.
        int si = getSphereAtomIndex(exclAtom);
        // Blanks the atom's slot and shortens the island by one for this solve; both are restored
        // right after.
        chg.sAtoms[si] = -1;
        chg.maxDelocLength--;
        setHMOVariables(chg.MOLATOMS, mol, chg.sAtoms, chg.maxDelocLength, chg.hyperC, chg.pg.carboxy, chg.aza);
        setTakeResonance(true);
        calcHMO(mol);
        double pie = getPiEnergy();
        chg.sAtoms[si] = exclAtom;
        chg.maxDelocLength++;
        // Returns to the molecule saved by getRebuildMol, so the next atom is truncated from the
        // unedited structure.
        mol = molCopy;
        return pie;
    }
    
    private double calcPiEnergy(int ai) {
        if (chg.criticalError) {
            return Double.NaN;
        }

        // Finds the island that contains atom ai, records its size and solves it with resonance
        // generation allowed.
        setTakeResonance(true);
        setAllowedResParameters(true);
        chg.calcHMODelocIsland(ai);
        sphSize = chg.maxDelocLength;
        setHMOVariables(chg.MOLATOMS, mol, chg.sAtoms, chg.maxDelocLength, chg.hyperC, chg.pg.carboxy, chg.aza);
        calcHMO(mol);

        // If the solver produced a new resonance structure, it replaces mol, the Charge helper is
        // rebuilt for it, and the island is found and solved again with resonance generation off.
        if (isNewResStrucGenerated()) {
            mol = getNewResStruct();
            initAgain();
            setTakeResonance(false);
            setAllowedResParameters(true);
            chg.calcHMODelocIsland(ai);
            sphSize = chg.maxDelocLength;
            setHMOVariables(chg.MOLATOMS, mol, chg.sAtoms, chg.maxDelocLength, chg.hyperC, chg.pg.carboxy, chg.aza);
            calcHMO(mol);
        }

        setAllowedResParameters(false);
        return getPiEnergy();
    }
    
    /** Reinitializes the charge calculation for a newly generated resonance structure. */
    private void initAgain() {
        // Like init but keeps earlier result arrays; MOLATOMS is not recomputed, so the resonance
        // structure is expected to have the same atom count.
        araCh = new boolean[MOLATOMS];
        araH = new boolean[MOLATOMS];
        chg = new Charge();
        chg.setMolecule(mol);
        chg.allowHMOHypConj(allowHyperconj);
        chg.initHMOCalc();
        aromaticFlag = false;
        setCHArA();
    }

    private void setEigenParameters() {
        // Reads the eigenvalues and eigenvectors of the island most recently passed to calcHMO.
        eigVal = getRealEigenValue();
        eigVec = getEigenVector();
    }

    private void setELocEnergy(double[] loce) {
        for (int i = 0; i < MOLATOMS; i++) {
            // Zero marks an atom that no island assigned, so it becomes NaN; an exact zero
            // difference would be treated the same way.
            if (loce[i] == 0) {
                efilLocEnergy[i] = Double.NaN;
            } else {
                efilLocEnergy[i] = loce[i];
            }
        }
    }

    /** 	Get the electrophilic localization energy of the atoms. */
    public double[] getElecLocEnergy() {
        return efilLocEnergy;
    }

    /** 	Get the electrophilic order of the atoms. */
    public int[] getElectrophilicOrder() {
        return eOrder;
    }

    /** Calculates the nucleophilic localization energies of the atoms and their nucleophilic order. */
    public void calcAtomicNucleophility() {
        nfilLocEnergy = new double[MOLATOMS];
        nOrder = new int[MOLATOMS];
        Order = new int[MOLATOMS];
        int[] usedAtoms = new int[MOLATOMS];
        double pienergy = -1, locEnergy[] = new double[MOLATOMS];

        setRequiredParameterType(1);
        if (this.chg.criticalError) {
            return;
        }

        // Mirrors calcAtomicElectrophility but places a negative charge on the partner atom in the
        // truncated solve.
        for (int i = 0; i < MOLATOMS; i++) {
            if ((chg.delocAble[i] == 1) && (usedAtoms[i] == 0)) {
                pienergy = calcPiEnergy(i);
                for (int j = 0; j < sphSize; j++) {
                    int a = chg.sAtoms[j];
                    usedAtoms[a] = 1;
                }
                for (int j = 0; j < sphSize; j++) {
                    int a = chg.sAtoms[j];
                    locEnergy[a] = pienergy - calcExtendedPiEnergy(a, -1);
                }
            }
        }
        if (piEnergy == -1) {
            setResultFlag(false);
        } else {
            setResultFlag(true);
        }
        setNLocEnergy(locEnergy);
        setNucleophilicOrder();
    }

    private boolean isUnSaturatedAtom(int a) {
        // An atom counts as unsaturated if it has a bond above single order, a nonzero formal
        // charge or at least one lone pair from LonePairCounter.
        MolAtom ma = mol.getAtom(a);
        if (isDBbonded(ma)) {
            return true;
        }
        if (ma.getCharge() != 0) {
            return true;
        }

        int[] LPCount = new int[MOLATOMS];
        this.LPc = new LonePairCounter();
        LPCount = (int[]) this.LPc.callback("getLonePairCount", mol);
        if (LPCount[a] != 0) {
            return true;
        }

        return false;
    }

    private double calcExtendedPiEnergy(int exclAtom, int chag) {
        if (chg.criticalError) {
            return Double.NaN;
        }

        // Same steps as calcTruncPiEnergy; the caller's chag sets the sign of the charge placed on
        // the partner atom.
        getRebuildMol(exclAtom, chag);
        int si = getSphereAtomIndex(exclAtom);
        chg.sAtoms[si] = -1;
        chg.maxDelocLength--;
        setHMOVariables(chg.MOLATOMS, mol, chg.sAtoms, chg.maxDelocLength, chg.hyperC, chg.pg.carboxy, chg.aza);
        // HMO deloc energy calc.

        setTakeResonance(true);
        calcHMO(mol);
        double pie = getPiEnergy();
        chg.sAtoms[si] = exclAtom;
        chg.maxDelocLength++;
        mol = molCopy;
        return pie;
    }

    private void getRebuildMol(int ai, int chag) {
        // The clone is taken before any edit, so the caller can restore mol from molCopy
        // afterwards.
        molCopy = mol.cloneMoleculeWithDocument();
        // Dearomatizing first turns aromatic bonds into explicit single and double bonds, so the
        // type test below can find a double bond.
        mol.dearomatize();
        MolAtom a = mol.getAtom(ai);
        boolean find = false;

        // Only the first bond above single order is changed: e.g. atom ai double-bonded to a
        // neutral carbon with chag 1 leaves a single bond and a carbon with charge +1. With no
        // such bond, the molecule is only dearomatized and aromatized again.
        for (int i = 0; !find && (i < a.getBondCount()); i++) {
            MolBond b = a.getBond(i);
            int t = b.getType();
            MolAtom aa = b.getOtherAtom(a);
            int initHc = aa.getImplicitHcount();
            int initChg = aa.getCharge();
            int atnoAA = aa.getAtno();

            if (t > 1) { // we reach a double bond
                b.setType(t - 1); // desaturate double bond
                                  // we change the charge of the atom aa
                if (chag == 1) {
                    aa.setCharge(chag + initChg);
                } else if (chag == -1) {
                    aa.setCharge(chag + initChg);
                }
                // keep the original implicit hydrogen count
                aa.setImplicitHcount(initHc);
                find = true;
            }
        }
        mol.aromatize(MoleculeGraph.AROM_BASIC);
    }

    private boolean isDBbonded(MolAtom a) {
        // Returns true at the first bond of any type above 1.
        boolean bd = false;
        for (int i = 0; i < a.getBondCount(); i++) {
            MolBond b = a.getBond(i);
            int t = b.getType();
            if (t > 1) {
                return true;
            }
        }
        return bd;
    }

    private void setNLocEnergy(double[] loce) {
        for (int i = 0; i < MOLATOMS; i++) {
            if (loce[i] == 0) {
                nfilLocEnergy[i] = Double.NaN;
            } else {
                nfilLocEnergy[i] = loce[i];
            }
        }
    }

    private void setNucleophilicOrder() {
        // Same sort as setElectrophilicOrder applied to the nucleophilic energies; lower energies
        // rank first and NaN ones get UNKNOWN.
        for (int i = 0; i < MOLATOMS; i++) {
            Order[i] = i;
        }
        for (int i = 0; i < MOLATOMS; i++) {
            for (int j = i + 1; j < MOLATOMS; j++) {
                if (onlyArACH) {
                    if (!araCh[i] && araCh[j]) {
                        changeOrder(i, j, Order); // i, j indices with the array
                    }
                    if (araCh[i] && !araCh[j]) {
                        changeOrder(j, i, Order);
                    }
                    if (araCh[i] && araCh[j]) {
                        if (nfilLocEnergy[j] <= nfilLocEnergy[i]) {
                            changeOrder(i, j, Order);
                        }
                    }
                } else {
                    if (nfilLocEnergy[j] <= nfilLocEnergy[i]) {
                        changeOrder(i, j, Order);
                    } else if (Double.isNaN(nfilLocEnergy[i]) && (!Double.isNaN(nfilLocEnergy[j]))) {
                        changeOrder(i, j, Order);
                    } else if ((!Double.isNaN(nfilLocEnergy[i])) && (Double.isNaN(nfilLocEnergy[j]))) {
                        changeOrder(j, i, Order);
                    }
                }
            }
        }
        if (onlyArACH) {
            for (int i = 0; i < MOLATOMS; i++) {
                int ind = Order[i];
                if (!Double.isNaN(nfilLocEnergy[ind])) {
                    if (araCh[ind]) {
                        nOrder[ind] = i;
                    } else {
                        nOrder[ind] = UNKNOWN;
                    }
                } else {
                    nOrder[ind] = UNKNOWN;
                }
            }
        } else {
            for (int i = 0; i < MOLATOMS; i++) {
                int ind = Order[i];
                if (!Double.isNaN(nfilLocEnergy[ind])) {
                    nOrder[ind] = i;
                } else {
                    nOrder[ind] = UNKNOWN;
                }
            }
        }
    }

    public double[] getNucLocEnergy() {
        return nfilLocEnergy;
    }

    public int[] getNucleophilicOrder() {
        return nOrder;
    }

    public void calcHMOPiEnergy() {
        if (chg.criticalError) {
            return;
        }
        setRequiredParameterType(1);
        int[] usedAtoms = new int[MOLATOMS];
        piE = 0.0;

        // Sums the pi energies of all islands, each solved once.
        for (int i = 0; i < MOLATOMS; i++) {
            if ((chg.delocAble[i] == 1) && (usedAtoms[i] == 0)) {
                piE += calcPiEnergy(i);
                for (int j = 0; j < sphSize; j++) {
                    int a = chg.sAtoms[j];
                    usedAtoms[a] = 1;
                }
            }
        }
        // A sum of exactly zero is read as no island solved, so the energy becomes NaN.
        if (piE == 0.0) {
            piE = Double.NaN;
            setResultFlag(false);
        } else {
            setResultFlag(true);
        }
    }

    public double getTotalPiEnergy() {
        return piE;
    }

    /** Calculates the Hückel molecular orbital pi and total charge densities of the atoms of the delocalizable regions. */
    public void calcHMOChargeDensity() {
        setRequiredParameterType(1);
        int[] usedAtoms = new int[MOLATOMS];
        double[] pich = new double[MOLATOMS], totch = new double[MOLATOMS];
        
        // The arrays are allocated before the error check, so after a critical error the getters
        // return arrays of zeros rather than null.
        piChargeDens = new double[MOLATOMS];
        totalChargeDens = new double[MOLATOMS];
        if (chg.criticalError) {
            return;
        }
        
        for (int i = 0; i < MOLATOMS; i++) {
            piChargeDens[i] = Double.NaN;
            totalChargeDens[i] = Double.NaN;
        }
        
        int iac = 0;
        for (int i = 0; i < MOLATOMS; i++) {
            if ((chg.delocAble[i] == 1) && (usedAtoms[i] == 0)) {
                calcPiEnergy(i);
                // Single-atom islands are skipped; their atoms keep NaN and are not marked used.
                if (sphSize > 1 ) {
                    // if sphSize == 1 no way for delocalization
                    for (int j = 0; j < sphSize; j++) {
                        int a = chg.sAtoms[j];
                        usedAtoms[a] = 1;
                        iac++;
                    }
                    pich = getPiChargeDens();
                    totch = getTotalCharge();
                    for (int j = 0; j < sphSize; j++) {
                        int a = chg.sAtoms[j];
                        // The solver's pi charge values are stored with their sign flipped.
                        piChargeDens[a] = -1 * pich[a];
                        totalChargeDens[a] = totch[a];
                    }
                }
            }
        }
        // iac counts atoms in islands larger than one atom; none means no result.
        if (iac == 0) {
            setResultFlag(false);
        } else {
            setResultFlag(true);
        }
    }

    public double[] getPiCDens() {
        return piChargeDens;
    }

    public double[] getTotCDens() {
        return totalChargeDens;
    }

    // ====================================================================
    // Bond order calculations between the atoms of the molecule
    // ====================================================================

    private void calcBondOrders() {
        setRequiredParameterType(1);
        int[] usedAtoms = new int[MOLATOMS];
        bondOrder = new double[MOLATOMS][MOLATOMS];
        fv = new double[MOLATOMS];
        if (chg.criticalError) {
            return;
        }

        // For each island, the mapping, occupied level count and eigenvectors are read before
        // setBondOrder runs for its atoms.
        for (int i = 0; i < MOLATOMS; i++) {
            if ((chg.delocAble[i] == 1) && (usedAtoms[i] == 0)) {
                calcPiEnergy(i);
                for (int j = 0; j < sphSize; j++) {
                    int a = chg.sAtoms[j];
                    usedAtoms[a] = 1;
                }
                mapping = getMappingVector();
                homo = getHOMOLevel(); // HOMO level of the sphere
                setEigenParameters();
                for (int j = 0; j < sphSize; j++) {
                    int a = chg.sAtoms[j];
                    setBondOrder(a);
                }
            }
        }
    }

    private void setBondOrder(int atom) {
        int ii, r = atom;
        // For each neighbour s of atom r inside the island, the order is 1 + sum over occupied
        // levels of 2·c(r,i)·c(s,i); e.g. two atoms with coefficients 1/√2 and one occupied level
        // give 1 + 1 = 2.
        int rr = mapping[r] - 1;
        for (int j = 0; j < chg.cHtab[r].length; j++) {
            int s = chg.cHtab[r][j];
            // Neighbour indices at or above MOLATOMS are skipped.
            if (s < MOLATOMS) {
                if (getSphereAtomIndex(s) != -1) {
                    int ss = mapping[s] - 1;
                    for (int i = 0; i < homo; i++) {
                        ii = i;
                        bondOrder[r][s] += 2 * eigVec[rr][ii] * eigVec[ss][ii];
                    }
                    bondOrder[r][s] = 1 + bondOrder[r][s];
                } else {
                    // Neighbours outside the island get bond order 0.
                    bondOrder[r][s] = 0;
                }
            }
        }
        // fv sums the nonzero orders of row r, then adds one for each neighbour in cHtab with a
        // zero order.
        int nc = 0;
        for (int i = 0; i < MOLATOMS; i++) {
            if (bondOrder[r][i] != 0) {
                fv[r] = fv[r] + bondOrder[r][i];
                nc++;
            }
        }
        int diff = chg.cHtab[r].length - nc;
        fv[r] = fv[r] + diff;
        int w = r + 1;
    }

    public boolean getHValenceError() {
        return hValenceError;
    }

    private int getSphereAtomIndex(int a) {
        // Linear search over the active island slots; UNKNOWN when the atom is not in the island.
        for (int i = 0; i < chg.maxDelocLength; i++) {
            if (chg.sAtoms[i] == a) {
                return i;
            }
        }
        return UNKNOWN;
    }
}

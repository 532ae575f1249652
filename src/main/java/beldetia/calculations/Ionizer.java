package beldetia.calculations;

import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.util.ConfigUtils;
import beldetia.util.FindCodeBase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class Ionizer {
    /**
     * Root directory of the pKa correction library; it stays null when both lookups in
     * setCorrectionLibraryPath return null, and setCenters then applies no correction.
     */
    String pKaDirectoryPath = null;
    //for tautomerize
    private Tautomerization res;
    private CanonicResonant canres;
    /**
     * A basic pKa must exceed this limit to make its atom a basic center in initMicropk0, and
     * calcpKa clears basic macro pKa values below it.
     */
    public double BCUTOFF = -10;
    /**
     * An acidic pKa must lie below this limit to make its atom an acidic center, and calcpKa
     * clears acidic macro values above it.
     */
    public double ACUTOFF = 20;
    /**
     * Largest number of centers that are enumerated, and also the number of bits every mask scan
     * reads, so a center at a higher bit would never show in any species. With 8 there are at most
     * 2^8 = 256 micro species; setStrengthOrder cuts ionizableAtomCount down to this value when
     * more centers are found.
     */
    private int maxIons = 8;
    private int ionizableAtomCount;
    /**
     * Bit j of every species mask refers to ionizedAtoms[j], ionizationState[j] and microK[j], so
     * any reordering must swap all three arrays together.
     */
    private int ionizedAtoms[]; //vector of ionizable atom indexes
    /**
     * Equals 2^ionizableAtomCount once setMicroArrayInfo has run; index 0 is the un-ionized
     * species and the last index has every bit set.
     */
    public int microSpecCount;
    /**
     * Filled level by level by calcMicroSpecies, so species with fewer ionized centers come before
     * species with more.
     */
    private int micSpec[]; //binary code of ionized atoms
    private int micSpecInfo[][]; //array of all micropka hierarchical tree nodes in an array with 3 components
    //[ionCount, first micro species index, last micro species index]
    private int ionizationState[]; // -1: acidic (deprotonated when ionized), +1: basic (protonated when ionized)
    public boolean speciesDistribution = false; //true once the species order has been calculated
    private int msOrd[]; //micro species indexes sorted by distribution
    /**
     * Dual use: while calcSpeciesOrder or recalcSpeciesOrder runs, entry i-1 holds the accumulated
     * step factor of species i relative to species 0; after calcMsDistribution, entry i holds the
     * percentage of species i.
     */
    private double msdist[] = null;
    /**
     * Log10 counterpart of msdist. During ordering, entry i-1 is -log10 of the abundance of
     * species i relative to species 0, so a negative value means more abundant than the un-ionized
     * form. After calcMsDistribution, entry i is log10 of the percentage of species i. It keeps
     * its meaning where msdist underflows to zero.
     */
    private double msdistMan[];
    /**
     * Indexed by pKa index (pkalc.pkaAtomIndex maps an atom to it), with NaN for an index without
     * a value. calcpKa first fills it in computation order and then rewrites it per pKa index.
     */
    private double macropKa[] = null;
    private int macropKaType[] = null;
    /**
     * For each computed macro pKa, the pKa index of the atom that assignAtom matched it to.
     */
    private int macropKaAtoms[] = null;
    public static final int ACIDIC = -1;
    public static final int BASIC = 1;
    public static final int UNKNOWN = 0;
    protected pKa pkalc;
    protected Molecule mol = null;
    public boolean micropKaCalc = false;
    /**
     * For species i, at entry i-1, the micro pKa that links it to its parent. Acidic values are
     * stored minus 10000 so that recalcSpeciesOrder can tell them apart by the test k > -9000; an
     * acidic 4.5 is stored as -9995.5.
     */
    private double logDInfok[] = null;
    /**
     * For species i, at entry i-1, the index of its parent species; 0 means the un-ionized
     * species.
     */
    private int logDInfoms[] = null;
    public boolean ionOverflow = false;
    /**
     * Start pKa of each ionizable center, in ionizedAtoms order; getMicropKa falls back to these
     * values when pkalc raises its protonation flags.
     */
    private double microK[];
    /**
     * For an atom with both an acidic and a basic pKa, the value of the role that initMicropk0 did
     * not choose; its type is in secondMacropKaType.
     */
    private double secondMacropKa[];
    private int secondMacropKaType[];
    public int maxIonCounter = 0;
    /**
     * Percentages as [species][pH grid point], filled lazily by getMspH(int) and read by calcpI.
     */
    private double pHMsDist[][] = null;
    /**
     * When true, calculatepKa builds the pH grid through setpH and invalidates the cached grid
     * distribution.
     */
    private boolean mspHCalc = false;
    private boolean mspHAvailable = false;
    private double pHLower = 0;
    private double pHUpper = 14;
    private double pHStepSize = 1;
    private int pHStepCount;
    private double pHPoints[] = null;
    private double mspH[] = null;
    /**
     * Set by setStartAtomOrder when two centers share a start pKa; species percentages are then
     * weighted by the degeneracy counts in TO.
     */
    private boolean symmetric = false;
    /**
     * Degeneracy counts from setDegIndex: the first of several species with equal SMILES carries
     * the count, and the others hold 0.
     */
    int TO[] = null;
    private double pHCharge[] = null;
    public double pI = Double.NaN;

    /**
     * In the dynamic mode, getpKaSet returns several values per atom and neutralize works on a
     * dearomatized molecule; the static mode returns at most one value.
     */
    private int pKaPrefixType = 1;
    public static final int STATICpKaPREFIX = 1;
    public static final int DYNAMICpKaPREFIX = 2;
    private int logPHBondCounter = 0;
    double TOLERANCE = 0.001;
    private int acidCount = 0;
    private int baseCount = 0;
    double temp = 298;
    boolean hValenceError;
    boolean aromaticAzaError;
    boolean repairabelAzaError;
    boolean notFixableAzaError;
    boolean fixableAzaError;
    //aromatic aza error types
    public static final int AZABUG = 2;
    public static final int FIXEDAZABUG = 1;
    public static final int NOAZABUG = 0;
    boolean saltEffect = false;
    boolean saltExist = false;
    boolean covHydFlag;
    /**
     * Reference pH. It decides whether a center with both pKa types acts as an acid or a base, it
     * drives the safety filters in the major species mode, and it decides the mixed-pair order in
     * setStrengthOrder.
     */
    protected double majpH = 7.4;
    protected int aromType = -1;
    boolean largeModelAllowed = false;
    boolean largeModelRecomended = false;
    boolean isTautomerCalculation = false;
    Molecule molCopy;
    boolean logDFlag = false;
    boolean majorMsCalc;
    boolean structureError;
    boolean negativeCFlag;
    boolean createCenterInfo = false;
    int center[][];
    String molCenterParams[][];
    double molCenterParamValue[][];
    /**
     * Per atom, the summed library correction for acidic pKa (BpKaCorrFactor holds the basic one);
     * getCenterCorrection subtracts it.
     */
    double ApKaCorrFactor[];
    double BpKaCorrFactor[];
    double pKaCorFactor;
    int symInfo[][];
    boolean correctionInfoAvailable = false;
    /**
     * For each pKa type directory, the numeric file names in listing order; paramInfo holds each
     * file's lines at the same indexes. A null row means the directory could not be listed.
     */
    int fileInfo[][];
    String paramInfo[][][] = null;
    int dirIndex;
    boolean ionizableAtomInfoAvailable;

    /**
     * Keeps the caller's molecule as molCopy, which getMolecule returns and setCchgState reads for
     * the original charges. All work happens on mol, the result of cloneMoleculeWithDocument,
     * which neutralize and the hydrogen edits then change.
     */
    public void setMolecule(Molecule m) {
        molCopy = m;
        mol = m.cloneMoleculeWithDocument();
        hValenceError = false;
    }

    public boolean getSpecOrderFlag() {
        return speciesDistribution;
    }

    public Molecule getMolecule() {
        return molCopy;
    }

    /**
     * Looks in the code base first and falls back to the user home directory.
     */
    public void setCorrectionLibraryPath() {
        pKaDirectoryPath = ConfigUtils.getFilePathFromCodebase("config/pKaReg");
        if (pKaDirectoryPath == null) {
            pKaDirectoryPath = ConfigUtils.getFilePathFromUserHomeDir("config/pKaReg");
        }
    }

    public void useCorrectionLibrary(boolean utp) {
        createCenterInfo = utp;
    }

    public boolean getCorrectionLibraryStatus() {
        return createCenterInfo;
    }

    public void setMaxIons(int iMax) {
        maxIons = iMax;
    }

    public int getMaxIons() {
        return maxIons;
    }

    public void setpKaPrefixType(int pKaPtype) {
        pKaPrefixType = pKaPtype;
    }

    public int getpKaPrefixType() {
        return pKaPrefixType;
    }

    public boolean getIonOverflowStatus() {
        return ionOverflow;
    }

    public void setLargeModelFlag(boolean largeModelInvoked) {
        largeModelAllowed = largeModelInvoked;
    }

    public boolean isLargeModelRecomended() {
        return largeModelRecomended;
    }

    public void setTautomerCalculationFlag(boolean tauCalc) {
        isTautomerCalculation = tauCalc;
    }

    public boolean getHValenceError() {
        return hValenceError;
    }

    public int getMaxIonsCounter() {
        return maxIonCounter;
    }

    public void setBasicpKaLowerLimit(double B) {
        BCUTOFF = B;
    }

    public void setAcidicpKaUpperLimit(double A) {
        ACUTOFF = A;
    }

    public void setmicropKaCalc(boolean microCalc) {
        micropKaCalc = microCalc;
    }

    public void setTemperature(double Temp) {
        temp = Temp;
    }

    public double getTemperature() {
        return temp;
    }

    /**
     * Takes a pKa index directly, not an atom index, so the second value of a two-pKa atom is
     * reached as ind + 1; the value is temperature-corrected by the type at that index.
     */
    public double getMultypKa(int ind) {
        if (pkalc.criticalError) {
            return Double.NaN;
        }
        return addTempCorrection(ind, macropKa[ind]);
    }

    public double getpKa(int atomIndex) { //considers atomIndex as a molecule atomIndex
        if (pkalc.criticalError) {
            return Double.NaN;
        }
        // pkaAtomIndex maps the atom to its pKa index, with -1 for atoms that have none.
        int ind = pkalc.pkaAtomIndex[atomIndex];
        if (ind == -1) {
            return Double.NaN;
        }
        return addTempCorrection(ind, macropKa[ind]);
    }

    /**
     * Reverse lookup of pkalc.pkaAtomIndex by linear scan; returns -1 when no atom maps to the
     * index.
     */
    private int getAtomIndex(int macropKaIndx) {
        for (int i = 0; i < pkalc.pkaAtomIndex.length; i++) {
            if (pkalc.pkaAtomIndex[i] == macropKaIndx) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the main value when its type matches the request, and otherwise secondMacropKa,
     * whatever its stored type. For example, an atom treated as an acid that has a second basic
     * value answers BASIC with that second value. An atom whose main type is 0 yields NaN.
     */
    public double getpKa(int atomIndex, int type) { //considers atomIndex as a molecule atomIndex
        if (pkalc.criticalError) {
            return Double.NaN;
        }
        int ind = pkalc.pkaAtomIndex[atomIndex];
        if (ind == -1) {
            return Double.NaN;
        }
        double pKa1 = Double.NaN;
        int type1 = macropKaType[ind];
        int corrType = type1;
        if (type1 != 0) {
            if (type == type1) {
                pKa1 = macropKa[ind];
            } else if (!Double.isNaN(secondMacropKa[ind])) {
                pKa1 = secondMacropKa[ind];
                corrType = secondMacropKaType[ind];
            }
        }
        // The correction uses the type of the pKa that is returned.
        return addTempCorrectionOfType(corrType, pKa1);
    }

    public int getpKaType(int atomIndex) {
        if (pkalc.criticalError) {
            return UNKNOWN;
        }
        int ind = pkalc.pkaAtomIndex[atomIndex];
        if (ind == -1) {
            return UNKNOWN;
        }
        return macropKaType[ind];
    }

    /**
     * Collects up to four values of the requested type for one atom. In the dynamic mode, a
     * single-pKa atom gives its main value plus its second value if the atom carries a charge;
     * with no charge, the second value is used only when its type matches. A two-pKa atom adds the
     * value at ind + 1 when its type matches. In the static mode, only single-pKa atoms answer,
     * through getpKa.
     */
    public double[] getpKaSet(int atomIndex, int type) {
        if (pkalc.criticalError) {
            return null;
        }
        int ind = pkalc.pkaAtomIndex[atomIndex];
        if (ind == -1) {
            return null;
        }
        double result[] = null;
        // Four slots: at most two main values, the second value, and a matching second value for
        // neutral two-pKa atoms.
        double K[] = {0, 0, 0, 0};
        K[0] = Double.NaN;
        K[1] = Double.NaN;
        K[2] = Double.NaN;
        K[3] = Double.NaN;
        int s = 0;
        int chg = 0;
        if (pKaPrefixType == DYNAMICpKaPREFIX) {
            if (Double.isNaN(macropKa[ind]) && Double.isNaN(secondMacropKa[ind])) {
                return result;
            }
            Molecule m = getMolecule();
            MolAtom a = m.getAtom(atomIndex);
            chg = a.getCharge();
            if (pkalc.aMultiplicity[ind] == 1) {
                if (macropKaType[ind] == type) {
                    K[0] = macropKa[ind];
                    s++;
                    K[0] = addTempCorrection(ind, K[0]);
                    if (!Double.isNaN(secondMacropKa[ind]) && (chg != 0)) {
                        K[1] = secondMacropKa[ind];
                        s++;
                        K[1] = addTempCorrectionOfType(secondMacropKaType[ind], K[1]);
                    }
                } else {
                    if ((secondMacropKaType[ind] == type) && (chg == 0)) {
                        K[0] = secondMacropKa[ind];
                        s++;
                        K[0] = addTempCorrectionOfType(secondMacropKaType[ind], K[0]);
                    }
                }
            } else if (pkalc.aMultiplicity[ind] == 2) {
                if (macropKaType[ind] == type) {
                    K[0] = macropKa[ind];
                    s++;
                    K[0] = addTempCorrection(ind, K[0]);
                    if (macropKaType[ind + 1] == type) {
                        K[s] = macropKa[ind + 1];
                        s++;
                        K[s - 1] = addTempCorrection(ind + 1, K[s - 1]);
                    }
                    if (!Double.isNaN(secondMacropKa[ind]) && (chg != 0)) {
                        K[s] = secondMacropKa[ind];
                        s++;
                        K[s - 1] = addTempCorrectionOfType(secondMacropKaType[ind], K[s - 1]);
                    }
                } else {
                    if (macropKaType[ind + 1] == type) {
                        K[0] = macropKa[ind + 1];
                        s++;
                        K[0] = addTempCorrection(ind + 1, K[0]);
                    }
                }
                if ((secondMacropKaType[ind] == type) && (chg == 0)) {
                    K[s] = secondMacropKa[ind];
                    s++;
                    K[s - 1] = addTempCorrectionOfType(secondMacropKaType[ind], K[s - 1]);
                }
            }
        } else if (pKaPrefixType == STATICpKaPREFIX) {
            if (pkalc.aMultiplicity[ind] == 1) {
                double p = getpKa(atomIndex, type);
                if (!Double.isNaN(p)) {
                    result = new double[1];
                    result[0] = p;
                }
            }
            return result;
        }
        // NaN in the first slot means no value of the requested type was found.
        if (Double.isNaN(K[0])) {
            return null;
        }
        result = new double[s];
        if (s == 1) {
            result[0] = K[0];
        } else {
            // Two values are ordered by the atom's charge: ascending for a cation, descending for
            // an anion, and unchanged when the atom is neutral. For example, charge +1 with K =
            // {9.1, 3.2} returns {3.2, 9.1}.
            if (s == 2) {
                result[0] = K[0];
                result[1] = K[1];
                if (chg > 0) {
                    if (result[0] > result[1]) {
                        double c = result[0];
                        result[0] = result[1];
                        result[1] = c;
                    }
                } else if (chg < 0) {
                    if (result[0] < result[1]) {
                        double b = result[0];
                        result[0] = result[1];
                        result[1] = b;
                    }
                }
            } else {
                // Three values: an anion gets the first two in descending order. For a cation, the
                // two swaps put the largest value last; for example, {5, 9, 2} becomes {2, 9, 5}
                // and then {2, 5, 9}.
                if (s == 3) {
                    result[0] = K[0];
                    result[1] = K[1];
                    result[2] = K[2];
                    if (chg < 0) {
                        if (result[0] < result[1]) {
                            double b = result[1];
                            result[1] = result[0];
                            result[0] = b;
                        }
                    } else if (chg > 0) {
                        if (result[2] < result[0]) {
                            double b = result[0];
                            result[0] = result[2];
                            result[2] = b;
                        }
                        if (result[1] > result[2]) {
                            double b = result[2];
                            result[2] = result[1];
                            result[1] = b;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Relabels macropKaType from the atom charges in the caller's molecule. A cation, or a neutral
     * atom already typed acidic, contributes acidic values; an anion, or a neutral atom typed
     * basic, contributes basic values. The exception is a two-pKa atom with charge -1, whose first
     * value becomes basic and whose second becomes acidic. Values go to ca/cb with their pKa
     * indexes, and -1 marks an empty slot.
     */
    private void setDynamicpKaPrefixes() {
        Molecule m = getMolecule();
        int y = ionizableAtomCount;
        double ca[] = new double[y];
        double cb[] = new double[y];
        int caInd[] = new int[y];
        int cbInd[] = new int[y];
        int used[] = new int[y];
        for (int i = 0; i < y; i++) {
            ca[i] = -1;
            cb[i] = -1;
        }
        int k = 0;
        int j = 0;
        for (int i = 0; i < y; i++) {
            int ai = ionizedAtoms[i];
            int ind = pkalc.pkaAtomIndex[ai];
            MolAtom a = m.getAtom(ai);
            int chg = a.getCharge();
            if (pkalc.aMultiplicity[ind] == 2) {
                // The used mark keeps the second active-atom entry of a two-pKa atom from adding
                // the pair again.
                if (used[ind] != 1) {
                    if ((chg > 0) || (chg == 0 && macropKaType[ind] == ACIDIC)) {
                        ca[j] = getMultypKa(ind);
                        caInd[j] = ind;
                        j++;
                        ca[j] = getMultypKa(ind + 1);
                        caInd[j] = ind + 1;
                        j++;
                    } else if ((chg < 0) || (chg == 0 && macropKaType[ind] == BASIC)) {
                        if (chg == -1) {
                            cb[k] = getMultypKa(ind);
                            cbInd[k] = ind;
                            k++;
                            ca[j] = getMultypKa(ind + 1);
                            caInd[j] = ind + 1;
                            j++;
                        } else {
                            cb[k] = getMultypKa(ind);
                            cbInd[k] = ind;
                            k++;
                            cb[k] = getMultypKa(ind + 1);
                            cbInd[k] = ind + 1;
                            k++;
                        }
                    }
                    used[ind] = 1;
                }
            } else {
                if ((chg > 0) || (chg == 0 && macropKaType[ind] == ACIDIC)) {
                    ca[j] = getpKa(ai);
                    caInd[j] = ind;
                    j++;
                } else if ((chg < 0) || (chg == 0 && macropKaType[ind] == BASIC)) {
                    cb[k] = getpKa(ai);
                    cbInd[k] = ind;
                    k++;
                }
            }
        }
        //sorting
        int kk = 0;
        double p = 0;
        int ind = 0;
        // Selection sort, ascending, that keeps caInd and cbInd paired with their values; cb is
        // sorted the same way below.
        for (int i = 0; i < y; i++) {
            kk = i;
            p = ca[i];
            ind = caInd[i];
            for (int jj = i + 1; jj < y; jj++) {
                if (ca[jj] <= p) {
                    kk = jj;
                    p = ca[jj];
                    ind = caInd[jj];
                }
            }
            if (kk != i) {
                ca[kk] = ca[i];
                ca[i] = p;
                caInd[kk] = caInd[i];
                caInd[i] = ind;
            }
        }
        for (int i = 0; i < y; i++) {
            kk = i;
            p = cb[i];
            ind = cbInd[i];
            for (int jj = i + 1; jj < y; jj++) {
                if (cb[jj] <= p) {
                    kk = jj;
                    p = cb[jj];
                    ind = cbInd[jj];
                }
            }
            if (kk != i) {
                cb[kk] = cb[i];
                cb[i] = p;
                cbInd[kk] = cbInd[i];
                cbInd[i] = ind;
            }
        }
        // Every index collected in ca becomes ACIDIC and every index collected in cb becomes
        // BASIC.
        for (int i = 0; i < y; i++) {
            if (ca[i] != -1) {
                macropKaType[caInd[i]] = -1;
            }
        }
        for (int i = 0; i < y; i++) {
            if (cb[i] != -1) {
                macropKaType[cbInd[i]] = 1;
            }
        }
    }

    /**
     * Returns every pKa index whose active atom is ai, in an array sized by that atom's
     * multiplicity.
     */
    private int[] getIndexes(int ai) {
        int ind = pkalc.pkaAtomIndex[ai];
        int j = 0;
        int res[] = new int[pkalc.aMultiplicity[ind]];
        for (ind = 0; ind < pkalc.pkaAtomCount; ind++) {
            if (pkalc.pkaActiveAtoms[ind] == ai) {
                res[j] = ind;
                j++;
            }
        }
        return res;
    }

    protected double getStrongestAcidicpKa() { //returns with the strongest acidic pKa
        // Starts at +1E100 so that the first real value replaces it; the lowest acidic value wins,
        // and NaN is returned when no atom has one.
        double SApKa = +1E100;
        boolean exist = false;
        for (int i = 0; i < pkalc.pkaAtomCount; i++) {
            int atom = pkalc.pkaActiveAtoms[i];
            double apKa = getpKa(atom, ACIDIC);
            if (Double.isNaN(apKa)) {
                continue;
            }
            if (SApKa > apKa) {
                SApKa = apKa;
                exist = true;
            }
        }
        if (!exist) {
            SApKa = Double.NaN;
        }
        return SApKa;
    }

    // temperature correction relative to 298 K
    private double addTempCorrection(int ind, double mpKa) {
        // Corrects by the main type stored at the pKa index.
        return addTempCorrectionOfType(macropKaType[ind], mpKa);
    }

    /**
     * Scales the distance from a fixed pivot (0.9 for basic, 4.3 for acidic) by 298/temp and
     * leaves untyped values alone. For example, an acidic 10.3 at 310 K gives 298/310·6.0 + 4.3 ≈
     * 10.07; at 298 K nothing changes.
     */
    private double addTempCorrectionOfType(int pKaType, double mpKa) {
        double newpKa = mpKa;
        if (pKaType == BASIC) {
            newpKa = 298 / temp * (mpKa - 0.9) + 0.9;
        } else if (pKaType == ACIDIC) {
            newpKa = 298 / temp * (mpKa - 4.3) + 4.3;
        }
        return newpKa;
    }

    /**
     * True when the strongest basic pKa is more than 2 units below the strongest acidic one, or
     * higher. For example, basic 9 with acidic 4 gives 5 > -2, which is true; basic 2 with acidic
     * 5 gives -3, which is false. A missing value makes the NaN comparison false.
     */
    public boolean isTrueZwitterIon() {
        double sbpka = getStrongestBasicpKa();
        double sapka = getStrongestAcidicpKa();
        if ((sbpka - sapka) > -2) {
            return true;
        }
        return false;
    }

    protected double getStrongestBasicpKa() { //returns with the strongest basic pKa
        // Starts at -1E100; the highest basic value wins, and NaN is returned when no atom has
        // one.
        double SBpKa = -1E100;
        boolean exist = false;
        for (int i = 0; i < pkalc.pkaAtomCount; i++) {
            int atom = pkalc.pkaActiveAtoms[i];
            double bpKa = getpKa(atom, BASIC);
            if (Double.isNaN(bpKa)) {
                continue;
            }
            if (bpKa > SBpKa) {
                SBpKa = bpKa;
                exist = true;
            }
        }
        if (!exist) {
            SBpKa = Double.NaN;
        }
        return SBpKa;
    }

    /**
     * Fills micSpec and micSpecInfo after initMsCalculation. Each parent gets children by adding
     * one bit above its highest set bit, so every mask appears once. With 3 centers: level 1 gives
     * 1:001, 2:010, 3:100; level 2 gives 4:011 and 5:101 as children of 1, and 6:110 as the child
     * of 2, with node [2,4,6]. The full mask 7:111 is set after the loop, because the levels run
     * only up to N-1.
     */
    public void calcMicroSpecies() {
        initMsCalculation();
        if (largeModelRecomended) {
            return;
        }
        if (pkalc.criticalError) {
            return;
        }
        if (ionizableAtomCount != 0) {
            int N = ionizableAtomCount;
            int ionizationLevel = 1; // number of ionized atoms on the current tree level
            int startMsIndex = 1; // the index of the level's first micro species
            int finalMsIndex = 1; // the next free micro species index
            int[] parentInfo = {0, 0, 0}; //array of components of a node
            for (int bitPos = 0; bitPos < N; bitPos++) { // level 1: one ionized atom per micro species
                setMsBit(bitPos, finalMsIndex);
                finalMsIndex++;
            }
            setMsInfo(ionizationLevel, startMsIndex, finalMsIndex - 1); //set the level 1 node
            for (ionizationLevel = 2; ionizationLevel < N; ionizationLevel++) { //loop through micro species levels
                parentInfo = getMsInfo(ionizationLevel - 1); //get the parent level node
                int parentCount = parentInfo[2] - parentInfo[1] + 1;
                for (int parent = 0; parent < parentCount; parent++) { //loop through parent IDs
                    int parentMsIndex = parent + parentInfo[1];
                    int bitPos = getLargestBitPos(parentMsIndex);
                    for (int i = bitPos + 1; i < ionizableAtomCount; i++) {
                        copyParent(parentMsIndex, finalMsIndex);
                        setMsBit(i, finalMsIndex);
                        finalMsIndex++;
                    }
                }
                // The level's first child index directly follows the parent level's last index.
                startMsIndex = parentInfo[2] + 1;
                setMsInfo(ionizationLevel, startMsIndex, finalMsIndex - 1);
            }
            // The all-ionized species sits at the last index, whose value equals its mask because
            // microSpecCount is 2^N; with a single center, level 1 has already produced it.
            if (ionizableAtomCount > 1) {
                micSpec[microSpecCount - 1] = microSpecCount - 1;
                setMsInfo(ionizableAtomCount, finalMsIndex, finalMsIndex);
            }
        }
        // Species 0 is the un-ionized mask 0, described by the level-0 node.
        micSpec[0] = 0;
        setMsInfo(0, 0, 0);
    }

    private void setMsBit(int bitPos, int MsIndex) {
        // Math.pow cast to int gives the bit value (bitPos 2 gives 4); the OR keeps the bits
        // copied from the parent.
        bitPos = (int) Math.pow(2, bitPos);
        micSpec[MsIndex] = (micSpec[MsIndex] | bitPos);
    }

    private void setMsInfo(int ionizationLevel, int fistIndex, int lastIndex) {
        micSpecInfo[ionizationLevel][0] = ionizationLevel;
        micSpecInfo[ionizationLevel][1] = fistIndex;
        micSpecInfo[ionizationLevel][2] = lastIndex;
    }

    private int[] getMsInfo(int ionizationLevel) {
        int i = 0;
        // Rows are indexed by level, so the scan stops at row ionizationLevel once that row is
        // set; row 0 matches level 0 through both the array's zero default and setMsInfo(0, 0, 0).
        while (micSpecInfo[i][0] != ionizationLevel) {
            i++;
        }
        return micSpecInfo[i];
    }

    /**
     * Scans the low maxIons bits and keeps the highest set one; an empty mask returns 0, the same
     * as a mask with only bit 0 set.
     */
    private int getLargestBitPos(int globalMsIndex) {
        int i = 1;
        int mSpecies = micSpec[globalMsIndex];
        int bitCount = 0;
        int maxBitPos = 0;
        while (bitCount < maxIons) {
            maxBitPos = (mSpecies & i) == i ? bitCount : maxBitPos;
            bitCount++;
            i = 2 * i;
        }
        return maxBitPos;
    }

    private void copyParent(int parent, int child) {
        micSpec[child] = micSpec[parent];
    }

    public int getIonizableAtomCount() {
        return ionizableAtomCount;
    }

    /**
     * Returns {basic, acidic, other} for center ionIndex in the parent species msIndex: a basic
     * center gives {bpKa, NaN, apKa} and an acidic one {NaN, apKa, bpKa}, each plus its library
     * correction. With newCalc false, pkalc still holds the structure from the previous call, so a
     * caller must pass true whenever the parent species changes, as calcSpeciesOrder does.
     */
    public double[] getMicropKa(int msIndex, int ionIndex, boolean newCalc) {
        if (newCalc) {
            Molecule m = getMicroSpecies(msIndex);
            if (createCenterInfo) {
                boolean origin = correctionInfoAvailable;
                if (correctionInfoAvailable) {
                    setCenters(m);
                    correctionInfoAvailable = origin;
                }
            }
            pkalc.setMolecule(m);
            pkalc.aromatizationType = aromType;
            pkalc.calcCharges();
            if (createCenterInfo && correctionInfoAvailable) {
                // With the correction library active, the cyano increments are zeroed before the
                // H-bond table is rebuilt for this species.
                for (int i = 0; i < m.getAtomCount(); i++) {
                    pkalc.cyanoInc[i] = 0;
                }
                pkalc.setHBondTable();
            }
        }
        double micropKa[] = {0, 0, 0};
        double corr[] = new double[2];
        corr = getCenterCorrection(ionizedAtoms[ionIndex]);
        if (ionizationState[ionIndex] == BASIC) {
            micropKa[1] = Double.NaN;
            micropKa[0] = pkalc.getBasicpKa(ionizedAtoms[ionIndex]) + corr[0];
            micropKa[2] = pkalc.getAcidicpKa(ionizedAtoms[ionIndex]) + corr[1];
        } else {
            micropKa[0] = Double.NaN;
            micropKa[1] = pkalc.getAcidicpKa(ionizedAtoms[ionIndex]) + corr[1];
            micropKa[2] = pkalc.getBasicpKa(ionizedAtoms[ionIndex]) + corr[0];
        }
        // When pkalc raises its deprotonation flag and the basic slot is filled, the stored start
        // pKa microK[ionIndex] is used instead, and the flag is cleared so that it affects only
        // this call; the protonation flag does the same for the acidic slot.
        if (pkalc.deprotonation && !Double.isNaN(micropKa[0])) {
            micropKa[0] = microK[ionIndex];
            pkalc.deprotonation = false;
        }
        if (pkalc.protonation && !Double.isNaN(micropKa[1])) {
            micropKa[1] = microK[ionIndex];
            pkalc.protonation = false;
        }
        return micropKa;
    }

    /**
     * Converts the micro pKa values to macro pKa values.
     * Call after calcMsDistribution.
     * @param pH the pH of the species distribution
     */
    public void calcpKa(double pH) {
        if (speciesDistribution) {
            double ln10 = Math.log(10);
            boolean zwitterion = false;
            boolean acidicMolecule = false;
            boolean basicMolecule = false;
            double H = Math.pow(10, -pH);
            // The charges of the all-ionized species choose the scheme: acids and bases together
            // make a zwitterion, only acidic centers make an acidic molecule, and anything else is
            // treated as basic.
            int[] c = getSpeciesCharge(microSpecCount - 1);
            int startCharge = c[0];
            if (c[0] > 0 && c[1] > 0) {
                zwitterion = true;
            } else {
                if (c[0] == ionizableAtomCount) {
                    acidicMolecule = true;
                } else {
                    basicMolecule = true;
                }
            }
            // Each pass gives one macro pKa from the summed percentages of two neighbouring
            // ionization degrees: pKa = -log10(H·N1/D1) = pH - log10(N1/D1), where N1 is the more
            // deprotonated group. For example, at pH 7 with N1 = 20 and D1 = 80, pKa = 7 + 0.60 =
            // 7.60.
            int pKaCount = 0;
            int ionState = 1;
            while (pKaCount < ionizableAtomCount) {
                double N1 = 0;
                double D1 = 0;
                double maxN1 = -1E10;
                double maxD1 = -1E10;
                for (int j = 0; j < microSpecCount; j++) {
                    c = getSpeciesCharge(j);
                    // Zwitterion: the net count c[0]-c[1] steps down from the state with all acids
                    // deprotonated. For one acid and one base, the first pass compares net 1 with
                    // net 0 and the second compares net 0 with net -1.
                    if (zwitterion) {
                        if (c[0] - c[1] == startCharge) {
                            if (msdistMan[j] > maxN1) {
                                maxN1 = msdistMan[j];
                            }
                            N1 += msdist[j];
                        }
                        if (c[0] - c[1] == startCharge - 1) {
                            if (msdistMan[j] > maxD1) {
                                maxD1 = msdistMan[j];
                            }
                            D1 += msdist[j];
                        }
                    } else if (acidicMolecule) {
                        if (ionState == c[0]) {
                            if (msdistMan[j] > maxN1) {
                                maxN1 = msdistMan[j];
                            }
                            N1 += msdist[j];
                        } else if (c[0] == ionState - 1) {
                            if (msdistMan[j] > maxD1) {
                                maxD1 = msdistMan[j];
                            }
                            D1 += msdist[j];
                        }
                    } else if (basicMolecule) {
                        if (ionState == c[1]) {
                            if (msdistMan[j] > maxD1) {
                                maxD1 = msdistMan[j];
                            }
                            D1 += msdist[j];
                        } else if (c[1] == ionState - 1) {
                            if (msdistMan[j] > maxN1) {
                                maxN1 = msdistMan[j];
                            }
                            N1 += msdist[j];
                        }
                    }
                }
                if (N1 == 0) { //numerator sum underflowed: use the logarithmic values
                    // maxN1 and maxD1 are already log10 percentages from msdistMan, so the ratio
                    // becomes 10^(N1-D1); a non-zero D1 is converted to log10 first.
                    N1 = maxN1;
                    if (D1 == 0) {
                        D1 = maxD1;
                    } else {
                        D1 = Math.log(D1) / ln10;
                    }
                    double t = Math.pow(10, N1 - D1);
                    macropKa[pKaCount] = -Math.log(H * t) / ln10;
                } else {
                    macropKa[pKaCount] = -Math.log(H * N1 / D1) / ln10;
                }
                pKaCount++;
                ionState++;
                startCharge--;
            }
            // The values above are in computation order; assignAtom fills macropKaAtoms with the
            // pKa index of the atom each one belongs to.
            macropKaAtoms = new int[pkalc.pkaAtomCount];
            assignAtom();
            int a_count = mol.getAtomCount();
            double a[] = new double[pkalc.pkaAtomCount];
            for (int i = 0; i < pkalc.pkaAtomCount; i++) {
                a[i] = Double.NaN;
            }
            int ind;
            // Re-index by pKa index: the first value for an index fills it, a second value for a
            // two-pKa atom goes to ind + 1, and indexes that receive nothing are cleared together
            // with their second value and type.
            for (int j = 0; j < pkalc.pkaAtomCount; j++) {
                ind = macropKaAtoms[j];
                if (!Double.isNaN(a[ind])) {
                    if (pkalc.aMultiplicity[ind] == 2) {
                        a[ind + 1] = macropKa[j];
                    }
                } else {
                    a[ind] = macropKa[j];
                }
            }
            for (int i = 0; i < pkalc.pkaAtomCount; i++) {
                if (!Double.isNaN(a[i])) {
                    macropKa[i] = a[i];
                } else {
                    macropKa[i] = Double.NaN;
                    secondMacropKa[i] = Double.NaN;
                    macropKaType[i] = 0;
                }
            }
            // Final cutoffs: basic values below BCUTOFF and acidic values above ACUTOFF are
            // dropped. Main values also lose their type; second values keep theirs.
            for (int i = 1; i <= pkalc.pkaAtomCount; i++) {
                if (macropKa[i - 1] < BCUTOFF && macropKaType[i - 1] == BASIC) {
                    macropKa[i - 1] = Double.NaN;
                    macropKaType[i - 1] = 0;
                }
                if (macropKa[i - 1] > ACUTOFF && macropKaType[i - 1] == ACIDIC) {
                    macropKa[i - 1] = Double.NaN;
                    macropKaType[i - 1] = 0;
                }
                if (secondMacropKa[i - 1] < BCUTOFF && secondMacropKaType[i - 1] == BASIC) {
                    secondMacropKa[i - 1] = Double.NaN;
                }
                if (secondMacropKa[i - 1] > ACUTOFF && secondMacropKaType[i - 1] == ACIDIC) {
                    secondMacropKa[i - 1] = Double.NaN;
                }
            }
        }
    }

    /**
     * Negated library factor for the main type of a pKa index, or 0 when the index is untyped.
     */
    private double getpKaCorrection(int pkaIndex) {
        int ai = getAtomIndex(pkaIndex);
        if (macropKaType[pkaIndex] == BASIC) {
            return -BpKaCorrFactor[ai];
        } else if (macropKaType[pkaIndex] == ACIDIC) {
            return -ApKaCorrFactor[ai];
        }
        return 0;
    }

    /**
     * fi runs through the binomial coefficients C(n,i) by the exact integer recurrence
     * fi·(n+1-i)/i, and each term adds the n-i centers still free. The sum is the number of
     * parent-child links, n·2^(n-1); for n = 2 it is 1·2 + 2·1 = 4.
     */
    private int getMikroKCount() {
        int fi = 1, sum = 0;
        for (int i = 0; i < ionizableAtomCount; i++) {
            if (i == 0) {
                fi = 1;
            } else {
                fi = fi * (ionizableAtomCount + 1 - i) / i;
            }
            sum += fi * (ionizableAtomCount - i);
        }
        return sum;
    }

    private void assignAtom() {
        /*
        for every macro pKa the ionized population of each atom is summed over the micro species
        at pH = pKa; the not yet assigned atom closest to 50% ionization gets the pKa
        */
        int mpKaCount = 0;
        int selected = 0;
        double msdistSumIonized[] = new double[ionizableAtomCount];
        boolean alreadyIonized[] = new boolean[ionizableAtomCount];
        double[][] ionArray = new double[ionizableAtomCount][ionizableAtomCount];
        for (int i = 0; i < ionizableAtomCount; i++) {
            alreadyIonized[i] = false;
        }
        // For symmetric molecules, setDegIndex fills TO so that each distinct species is weighted
        // by its count and its duplicates by 0.
        if (mspHCalc || symmetric) {
            TO = new int[microSpecCount];
            if (symmetric) {
                setDegIndex();
            }
        }
        // The macro values are visited in computation order. Rebuilding the distribution at pH =
        // pKa overwrites msdist and msOrd, so this runs only after calcpKa has finished reading
        // them.
        for (int i = 0; i < ionizableAtomCount; i++) {
            if (!Double.isNaN(macropKa[i])) {
                double pH = macropKa[i];
                recalcSpeciesOrder(pH);
                calcMsDistribution(pH);
                double min = 1E10;
                for (int j = 0; j < ionizableAtomCount; j++) {
                    int atomIndex = ionizedAtoms[j];
                    int bitValue = (int) Math.pow(2, j);
                    for (int k = 0; k < microSpecCount; k++) {
                        if ((micSpec[k] & bitValue) == bitValue) { // if true Ionized form
                            if (symmetric) {
                                msdistSumIonized[j] += TO[k] * msdist[k];
                            } else {
                                msdistSumIonized[j] += msdist[k];
                            } // calculate all ionised forms distribution
                        }
                    }
                    ionArray[j][i] = msdistSumIonized[j];
                    // For example, an atom ionized in 47% of the population gives |50 - 47| = 3,
                    // and the smallest such distance among atoms not yet chosen wins.
                    msdistSumIonized[j] = 50 - msdistSumIonized[j]; // the difference from the 50%
                    double d = Math.abs(msdistSumIonized[j]);
                    if (d < min && !alreadyIonized[j]) {
                        min = d;
                        macropKaAtoms[mpKaCount] = pkalc.pkaAtomIndex[atomIndex];
                        selected = j;
                    }
                    msdistSumIonized[j] = 0;
                }
                alreadyIonized[selected] = true;
                mpKaCount++;
            }
        }
    }

    private int getBitDiffPos(int msIndex1, int msIndex2) {
        /*
        In: two micro species indexes
        Out: If only one bit pos is different between the two microspecies it returns this pos.
        otherwise it returns 0.
        */
        int i = 1;
        int bitPos = 0;
        int bitDiffCount = 0;
        // Positions are 1-based here: masks 011 and 001 differ only in bit 1 and return 2, while 0
        // means no difference or several.
        int bitCount = 1;
        for (int j = 0; j < maxIons; j++) {
            int bit1 = ((micSpec[msIndex1] & i) == i) ? 1 : 0;
            int bit2 = ((micSpec[msIndex2] & i) == i) ? 1 : 0;
            if (bit1 != bit2) {
                bitDiffCount++;
                bitPos = bitCount;
            }
            i = 2 * i;
            bitCount++;
        }
        int onlyOneBitPos = (bitDiffCount == 1) ? bitPos : 0;
        return onlyOneBitPos;
    }

    /**
     * Counts, over the low maxIons bits, the ionized acidic centers (negative, in s[0]) and the
     * ionized basic centers (positive, in s[1]).
     */
    public int[] getSpeciesCharge(int msIndex) {
        int bitPos = 1;
        int s[] = {0, 0}; //{-,+}
        for (int i = 0; i < maxIons; i++) {
            if ((micSpec[msIndex] & bitPos) == bitPos) {
                if (ionizationState[i] == ACIDIC) {
                    s[0]++;
                } else {
                    if (ionizationState[i] == BASIC) {
                        s[1]++;
                    }
                }
            }
            bitPos = 2 * bitPos;
        }
        return s;
    }

    public Molecule getMicroSpecies(int msIndex) { // returns with the microspecies corresponding to the microspecies index given as parameter
        Molecule microSpecies;
        if (!pkalc.criticalError) {
            // Each call starts from mol.cloneMoleculeWithDocument(), so the hydrogen edits for one
            // species are made on a separate object; with a critical error, the un-edited
            // structure is returned.
            microSpecies = mol.cloneMoleculeWithDocument();
            calcMsIonizationState(microSpecies, micSpec[msIndex]);
            return microSpecies;
        } else {
            microSpecies = mol.cloneMoleculeWithDocument();
            return microSpecies;
        }
    }

    /**
     * For each set bit, a basic center gains a proton and an acidic center loses one.
     */
    private Molecule calcMsIonizationState(Molecule microSpecies, int bitRow) {
        int i = 1;
        int bitCount = 0;
        while (bitCount < maxIons) {
            if ((bitRow & i) == i) {
                if (ionizationState[bitCount] == BASIC) {
                    addHidrogen(ionizedAtoms[bitCount], 1, microSpecies);
                } else {
                    removeHidrogen(ionizedAtoms[bitCount], -1, microSpecies);
                }
            }
            bitCount++;
            i = 2 * i;
        }
        return microSpecies;
    }

    /**
     * An atom of any atomic number other than 6 gets one more implicit hydrogen and charge q (+1
     * from calcMsIonizationState). An atomic-number-6 atom gets the hydrogen only when its base
     * type is 100, and it keeps charge 0.
     */
    private void addHidrogen(int atom, int q, Molecule microSpecies) {
        MolAtom a = microSpecies.getAtom(atom);
        int pc = a.getAtno();
        if (pc != 6) {
            int actualHcount = a.getImplicitHcount();
            a.setImplicitHcount(actualHcount + 1);
            a.setCharge(q);
        }
        else {
            if (pkalc.getBaseType(atom) == 100) {
                int actualHcount = a.getImplicitHcount();
                a.setImplicitHcount(actualHcount + 1);
                a.setCharge(0);
            }
        }
    }

    /**
     * Removes one implicit hydrogen and sets charge q (-1). An atom with no implicit hydrogen
     * still gets the charge, but raises hValenceError.
     */
    private void removeHidrogen(int atom, int q, Molecule microSpecies) {
        MolAtom a = microSpecies.getAtom(atom);
        int actualHcount = a.getImplicitHcount();
        if (actualHcount != 0) {
            a.setImplicitHcount(actualHcount - 1);
        } else {
            hValenceError = true;
        }
        a.setCharge(q);
    }

    public int getMicroSpeciesCount() {
        if (pkalc.criticalError) {
            return 0;
        } else {
            return microSpecCount;
        }
    }

    public int[] getIonizableAtoms() {
        return ionizedAtoms;
    }

    public int getIonizationDegreeCount(int msIndex) { //returns with the number of ionized functional groups
        int i = 1;
        int mSpecies = micSpec[msIndex];
        int bitCount = 0;
        int ionDegree = 0;
        while (bitCount < maxIons) {
            ionDegree += ((mSpecies & i) == i) ? 1 : 0;
            bitCount++;
            i = 2 * i;
        }
        return ionDegree;
    }

    /**
     * AZABUG takes precedence over FIXEDAZABUG, and both require aromaticAzaError.
     */
    protected int getAromaticAzaErrorType() {
        if (aromaticAzaError) {
            if (notFixableAzaError) {
                return AZABUG;
            } else if (fixableAzaError) {
                return FIXEDAZABUG;
            }
        }
        return NOAZABUG;
    }

    private void setCovalentHydrationFlag(boolean covh) {
        covHydFlag = covh;
    }

    public boolean getCovalentHydrationFlag() {
        return covHydFlag;
    }

    public boolean getAromaticAzaError() {
        return aromaticAzaError;
    }

    /**
     * Hands the importer and the parent path to pKaTeaching.calculatepKaIncrements; does nothing
     * for a null importer.
     */
    public static void calclpKaCorrectionLibrary(MolImporter importer,String parentPath) throws NumberFormatException,IOException {
        if (importer != null) {
            pKaTeaching.calculatepKaIncrements(importer,parentPath);
        }
    }

    /**
     * Resets the per-run flags before calcStartValues builds a new pkalc. The covalent hydration
     * flag is copied only when no critical error occurred, so otherwise it keeps its earlier
     * value.
     */
    public void initMsCalculation() {
        aromaticAzaError = false;
        notFixableAzaError = false;
        fixableAzaError = false;
        saltExist = false;
        calcStartValues();
        if (pkalc.criticalError) {
            return;
        }
        setCovalentHydrationFlag(pkalc.covalentHydration);
    }

    public void setModelType(boolean mt) {
        largeModelAllowed = mt;
    }

    /**
     * Setup shared by every calculation. In the normal mode it neutralizes mol, builds a new
     * pkalc, computes charges, loads the correction library (once, while paramInfo is null) and
     * locates centers. initMicropk0 then picks the ionizable centers, setIonizedAtoms lists them,
     * and setMicroArrayInfo sizes and orders the species arrays. An empty molecule or a structure
     * error from neutralize ends as a critical error.
     */
    private void calcStartValues() {
        ionOverflow = false;
        ionizableAtomCount = 0;
        ionizableAtomInfoAvailable = false;
        largeModelRecomended = false;
        structureError = false;
        if (!micropKaCalc) {
            neutralize(mol);
        }
        setSpecOrderFlag(false);
        pkalc = new pKa(mol);
        pkalc.aromatizationType = aromType;
        pkalc.setCriticalErrorFlag();
        // neutralize runs before pkalc exists, so its structure error is carried into pkalc here.
        if (structureError) {
            pkalc.criticalError = true;
        }
        int n = mol.getAtomCount();
        if (n == 0) {
            pkalc.criticalError = true;
            return;
        }
        pkalc.calcCharges();
        if (pkalc.getHValenceError()) {
            hValenceError = true;
        }
        if (pkalc.criticalError) {
            return;
        }
        correctionInfoAvailable = false;
        if (createCenterInfo) {
            if (paramInfo == null) {
                setCorrectionLibraryPath();
                setCorrectionParameters();
            }
            setCenters(mol);
        }
        if (micropKaCalc) {
            if (isTautomerCalculation) {
                pkalc.setTautomerCalcFlag(true);
            }
            if (negativeCFlag) {
                setCchgState();
            }
            initializepKaType();
            setpKaArrays(pkalc.macropKaCount);
            initMicropk0();
            setIonizedAtoms();
            pkalc.storemicropk0(microK, ionizedAtoms);
            // Second pass after setHBondTable: the arrays are reset to NaN/0 first, so that
            // initMicropk0 and setIonizedAtoms rebuild the centers without values left from the
            // first pass.
            if (ionizableAtomCount > 0) {
                pkalc.setHBondTable();
                for (int i = 0; i < pkalc.macropKaCount; i++) {
                    macropKa[i] = Double.NaN;
                    macropKaType[i] = 0;
                    secondMacropKa[i] = Double.NaN;
                    secondMacropKaType[i] = 0;
                }
                initMicropk0();
                setIonizedAtoms();
                pkalc.storemicropk0(microK, ionizedAtoms);
            }
            ionOverflow = false;
        } else { //Normal calculation
            if (isTautomerCalculation) {
                pkalc.setTautomerCalcFlag(true);
            }
            if (negativeCFlag) {
                setCchgState();
            }
            initializepKaType();
            setpKaArrays(pkalc.macropKaCount);
            initMicropk0();
            // With too many centers and the large model allowed, the run stops here with
            // largeModelRecomended set, before setIonizedAtoms, and calcMicroSpecies then returns
            // without species.
            if ((ionizableAtomCount > maxIons) && largeModelAllowed) {
                largeModelRecomended = true;
                ionOverflow = true;
                return;
            }
            setIonizedAtoms();
        }
        maxIonCounter = ionizableAtomCount;
        if (!micropKaCalc) {
            setMicroArrayInfo();
            pkalc.storemicropk0(microK, ionizedAtoms);
            if (ionizableAtomCount > 0) {
                pkalc.setHBondTable();
                //correction extension
                if (createCenterInfo && correctionInfoAvailable) {
                    setpKaArrays(pkalc.macropKaCount);
                    initMicropk0();
                    setIonizedAtoms();
                    setMicroArrayInfo();
                    pkalc.storemicropk0(microK, ionizedAtoms);
                }
                CorrectSecMacpKa();
            }
        }
        setlogPHBondCount();
        ionizableAtomInfoAvailable = true;
    }

    /**
     * On overflow, setStrengthOrder sorts the centers and keeps the first maxIons. The species
     * count is 2^n (3 centers give 8 species), micSpecInfo gets one row per level from 0 to n, and
     * setStartAtomOrder then fixes the bit order that every mask uses.
     */
    private void setMicroArrayInfo() {
        ionOverflow = ionizableAtomCount > maxIons;
        if (ionOverflow) {
            setStrengthOrder(microK);
        }
        microSpecCount = (int) Math.pow(2, ionizableAtomCount); //add the microspecies number
        micSpec = new int[microSpecCount];
        micSpecInfo = new int[ionizableAtomCount + 1][3];
        setStartAtomOrder(microK);
    }
    //pkacorrection

    protected boolean isCenterInfoAvailable() {
        return correctionInfoAvailable;
    }

    /**
     * Uses createpKaCenterDataFile to list the reaction centers of m with their parameter names.
     * For each center, it sums the matching library values into ApKaCorrFactor or BpKaCorrFactor
     * of the center atom, by the type crpka reports. The correction arrays are allocated before
     * the path check, so without a library they stay all zero.
     */
    protected void setCenters(Molecule m) {
        createpKaCenterDataFile crpka = new createpKaCenterDataFile();
        crpka.setMolecule(m);
        crpka.setIonizableAtoms(ionizableAtomCount, ionizedAtoms);
        crpka.calcpKaCenterDataFile();
        int L = crpka.pKapara.cc;
        center = new int[L][2];
        molCenterParams = new String[L][];
        molCenterParamValue = new double[L][];
        ApKaCorrFactor = new double[m.getAtomCount()];
        BpKaCorrFactor = new double[m.getAtomCount()];
        // no correction library available
        if (pKaDirectoryPath == null) {
            return;
        }
        int ci;
        int ai;
        int type;
        for (int i = 0; i < crpka.pKapara.cc; i++) {
            ci = crpka.getCenterIndex(i);
            dirIndex = crpka.mainDirIndex;
            ai = crpka.pKapara.centerIndex[i];
            type = crpka.pKaType;
            center[i][0] = crpka.pKapara.centerIndex[i];
            center[i][1] = ci;
            int j = 0;
            int pc = crpka.pKapara.pTypeCount[i];
            molCenterParams[i] = new String[pc];
            molCenterParamValue[i] = new double[pc];
            for (; j < pc; j++) {
                molCenterParams[i][j] = crpka.pKapara.pType[i][j];
                molCenterParamValue[i][j] = 0;
            }
            if (type == ACIDIC) {
                ApKaCorrFactor[ai] = getpKaCorrectionFactor(ci, i);
            } else {
                if (type == BASIC) {
                    BpKaCorrFactor[ai] = getpKaCorrectionFactor(ci, i);
                }
            }
        }
    }

    /**
     * Finds the file in directory dirIndex whose numeric name equals the center index and feeds
     * each of its lines to setParameters, which adds matching values to pKaCorFactor; only the
     * first matching file is used. A non-zero sum switches correctionInfoAvailable on.
     */
    private double getpKaCorrectionFactor(int cIndx, int count) {
        pKaCorFactor = 0;
        if (fileInfo[dirIndex] == null) {
            return pKaCorFactor;
        }
        boolean find = false;
        for (int i = 0; i < fileInfo[dirIndex].length && !find; i++) {
            if (fileInfo[dirIndex][i] == cIndx) {
                for (int j = 0; j < paramInfo[dirIndex][i].length; j++) {
                    setParameters(paramInfo[dirIndex][i][j], count);
                }
                find = true;
            }
        }
        if (pKaCorFactor != 0) {
            correctionInfoAvailable = true;
        }
        return pKaCorFactor;
    }

    /**
     * Splits a line at its first tab into a parameter name and a numeric value; a line without a
     * tab gives an empty name and 0. Values are added only on an exact name match. Until
     * correction data is known to exist, names that are equal apart from a leading 8-character
     * CHARGE+, or CHARGE-, prefix on either side also set correctionInfoAvailable, without adding
     * the value.
     */
    private void setParameters(String s, int count) {
        int i = 0;
        double pv = 0; //parameter value
        boolean find = false;
        int ie = 0;
        String p = "";
        for (; i < s.length() && !find; i++) { //parameter and value are separated by a tab
            String ch = s.substring(i, i + 1);
            if (ch.equals("\t")) {
                find = true;
                ie = i;
                p = s.substring(0, i); //parameter
            }
            if (find) {
                String z = s.substring(ie + 1, s.length());
                // Double.parseDouble throws NumberFormatException when the text after the tab is
                // not a number.
                pv = Double.parseDouble(z); //parameter value
            }
        }
        int L = molCenterParams[count].length;
        i = 0;
        String y = "";
        String x = "";
        int pLength = p.length();
        int mpLength = 0;
        boolean compable = false;
        for (; i < L; i++) {
            if (molCenterParams[count][i].equals(p)) {
                molCenterParamValue[count][i] = pv;
                pKaCorFactor += pv;
            } else {
                // compare the parameters without their charge prefix
                if (!correctionInfoAvailable) {
                    mpLength = molCenterParams[count][i].length();
                    if (molCenterParams[count][i].startsWith("CHARGE+,") || molCenterParams[count][i].startsWith("CHARGE-,")) {
                        y = molCenterParams[count][i].substring(8, mpLength);
                        if (y.equals(p)) {
                            correctionInfoAvailable = true;
                        }
                    } else if (p.startsWith("CHARGE+,") || p.startsWith("CHARGE-,")) {
                        y = p.substring(8, pLength);
                        if (y.equals(molCenterParams[count][i])) {
                            correctionInfoAvailable = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads the whole correction library into memory, with one directory per entry of
     * createpKaCenterDataFile.PKA_TYPES under pKaDirectoryPath and one file per center. A
     * directory that cannot be listed leaves its rows null, which getpKaCorrectionFactor checks.
     */
    public void setCorrectionParameters() {
        File f;
        FindCodeBase.getCodeBaseDir();
        int d = createpKaCenterDataFile.PKA_TYPES.length;
        fileInfo = new int[d][];
        paramInfo = new String[d][][];
        for (int i = 0; i < d; i++) {
            String dir = pKaDirectoryPath + "/" +
                    createpKaCenterDataFile.PKA_TYPES[i];
            f = new File(dir);
            String[] children = f.list();
            if (children == null) {
                // Either dir does not exist or is not a directory
            } else {
                fileInfo[i] = new int[children.length];
                paramInfo[i] = new String[children.length][];
                for (int j = 0; j < children.length; j++) {
                    // Get filename
                    int L = children[j].length();
                    // The name minus its last four characters must be an integer center id, or
                    // Integer.parseInt throws NumberFormatException; a name of 123 followed by a
                    // four-character extension maps to 123.
                    String v = children[j].substring(0, L - 4);
                    int b = Integer.parseInt(v);
                    fileInfo[i][j] = b; //matching centerID - file index
                    File g = new File(f, children[j]);
                    try {
                        // Each file is read twice: the first pass counts lines to size the array
                        // and the second stores them. An IOException is reported on standard error
                        // and leaves that row null or only partly filled.
                        BufferedReader in = new BufferedReader(new FileReader(g));
                        String line;
                        int lcount = 0;
                        while ((line = in.readLine()) != null) {
                            lcount++;
                        }
                        in.close();
                        paramInfo[i][j] = new String[lcount];
                        in = new BufferedReader(new FileReader(g));
                        int k = 0;
                        while ((line = in.readLine()) != null) {
                            paramInfo[i][j][k] = line;
                            k++;
                        }
                        in.close();
                    } catch (IOException e) {
                        System.err.println("Exception reading");
                    }
                }
            }
        }
    }

    /**
     * Reads the charges from molCopy, because by this point neutralize may have cleared them in
     * mol. Every atom of atomic number 6 with charge -1 gets chargeState 1000 in pkalc's table.
     */
    private void setCchgState() {
        for (int i = 0; i < pkalc.MOLATOMS; i++) {
            MolAtom a = molCopy.getAtom(i);
            int charge = a.getCharge();
            int pc = a.getAtno();
            if ((pc == 6) && (charge == -1)) {
                pkalc.pg.chargeState[i] = 1000;
            }
        }
    }

    /**
     * Allocates the per-pKa-index arrays with length L and marks every entry as having no value.
     */
    private void setpKaArrays(int L) {
        microK = new double[L];
        macropKa = new double[L];
        macropKaType = new int[L];
        secondMacropKa = new double[L];
        secondMacropKaType = new int[L];
        for (int i = 0; i < L; i++) {
            macropKa[i] = Double.NaN;
            macropKaType[i] = 0;
            secondMacropKa[i] = Double.NaN;
            secondMacropKaType[i] = 0;
        }
    }

    /**
     * Decides for each active atom, in pkalc order, whether it is an ionizable acid or base, and
     * records its start pKa in microK. When both pKa exist, the acidic role is tried first if
     * their midpoint lies below majpH (2·majpH - (a+b) > 0), and the basic role otherwise; the
     * other value becomes the second pKa and both counters rise. For example, a = 9, b = 3 at
     * majpH 7.4 gives 14.8 - 12 = 2.8 > 0, so the atom is acidic with a second basic pKa of 3.
     */
    private void initMicropk0() {
        ionizableAtomCount = 0;
        acidCount = 0;
        baseCount = 0;
        double corr[] = new double[2];
        for (int i = 0; i < pkalc.pkaAtomCount; i++) { //number of basic/acidic atoms
            int atom = pkalc.pkaActiveAtoms[i];
            corr = getCenterCorrection(atom);
            double apka = pkalc.getAcidicpKa(atom) + corr[1];
            double bpka = pkalc.getBasicpKa(atom) + corr[0];
            // The major species mode drops values too extreme for majpH before the choice is made.
            if (majorMsCalc) {
                apka = setAcidicSafetypKa(apka);
                bpka = setBasicSafetypKa(bpka);
            }
            boolean acid = false;
            boolean base = false;
            if (!Double.isNaN(bpka) && !Double.isNaN(apka)) { //the atom has both an acidic and a basic pKa
                if ((2 * majpH - (bpka + apka)) > 0) {
                    if (apka < ACUTOFF) {
                        acid = true;
                        acidCount++;
                        secondMacropKa[i] = bpka;
                        secondMacropKaType[i] = BASIC;
                        baseCount++;
                    } else {
                        if (bpka > BCUTOFF) {
                            base = true;
                            baseCount++;
                            secondMacropKa[i] = apka;
                            secondMacropKaType[i] = ACIDIC;
                            acidCount++;
                        }
                    }
                } else {
                    if (bpka > BCUTOFF) {
                        base = true;
                        baseCount++;
                        secondMacropKa[i] = apka;
                        secondMacropKaType[i] = ACIDIC;
                        acidCount++;
                    } else {
                        if (apka < ACUTOFF) {
                            acid = true;
                            acidCount++;
                            secondMacropKa[i] = bpka;
                            secondMacropKaType[i] = BASIC;
                            baseCount++;
                        }
                    }
                }
            } else {
                // With one value only, comparisons with NaN are false, so a missing basic value
                // falls through to the acid test. A value outside its cutoff marks the atom's
                // pkalc type entry as -1, and the atom is not ionizable.
                if (bpka > BCUTOFF) {
                    base = true;
                    baseCount++;
                } else if (apka < ACUTOFF) {
                    acid = true;
                    acidCount++;
                } else if (!Double.isNaN(bpka)) {
                    base = false;
                    pkalc.pkaBasicType[atom][0] = -1;
                } else if (!Double.isNaN(apka)) {
                    acid = false;
                    pkalc.pkaAcidType[atom][0] = -1;
                }
            }
            // macropKa is filled here only in the micro mode; in the normal mode, calcpKa provides
            // the values later.
            if (acid) {
                if (micropKaCalc) {
                    macropKa[i] = apka;
                }
                macropKaType[i] = ACIDIC;
                microK[ionizableAtomCount] = apka;
                ionizableAtomCount++;
            } else if (base) {
                if (micropKaCalc) {
                    macropKa[i] = bpka;
                }
                macropKaType[i] = BASIC;
                microK[ionizableAtomCount] = bpka;
                ionizableAtomCount++;
            }
        }
    }

    protected double[] getCenterCorrection(int atom) { //correction from the pKa correction library
        // Returns {basic, acidic} corrections as the negated library factors; both are 0 unless
        // the library is active and found data.
        double c[] = new double[2]; //correctionFactor
        if (createCenterInfo && correctionInfoAvailable) {
            c[0] = -BpKaCorrFactor[atom];
            c[1] = -ApKaCorrFactor[atom];
        }
        return c;
    }

    private void initializepKaType() {
        // Called only for its effect on pkalc; the returned value is discarded.
        pkalc.getAcidicpKa(0);
    }

    /**
     * Filters out acidic pKa values that are too high to count as ionizable
     * at the major microspecies pH.
     * @param a acidic pKa
     * @return the pKa or Double.NaN
     */
    private double setAcidicSafetypKa(double a) {
        if (a >= 15) {
            return Double.NaN;
        }
        // For example, at majpH 7.4 an acidic 13.0 is kept, while 13.5 is above the 13.4 limit and
        // becomes NaN.
        if (a >= majpH + 6) {
            return Double.NaN;
        }
        return a;
    }

    /**
     * Mirror of setAcidicSafetypKa: at majpH 7.4, a basic value at or below 1.4 (and anything at
     * or below -2) becomes NaN.
     */
    private double setBasicSafetypKa(double b) {
        if (b <= -2) {
            return Double.NaN;
        }
        if (b <= majpH - 6) {
            return Double.NaN;
        }
        return b;
    }

    /**
     * The arrays are sized from the count that initMicropk0 found, and the k-th typed atom in
     * pkalc order fills slot k.
     */
    private void setIonizedAtoms() {
        ionizedAtoms = new int[ionizableAtomCount];
        ionizationState = new int[ionizableAtomCount];
        if (ionizableAtomCount == 0) {
            return;
        }
        int k = 0;
        for (int i = 0; i < pkalc.pkaAtomCount; i++) {
            int atom = pkalc.pkaActiveAtoms[i];
            if (macropKaType[i] == ACIDIC) {
                ionizedAtoms[k] = atom;
                ionizationState[k] = ACIDIC;
                k++;
            } else if (macropKaType[i] == BASIC) {
                ionizedAtoms[k] = atom;
                ionizationState[k] = BASIC;
                k++;
            }
        }
    }

    private void setlogPHBondCount() {
        logPHBondCounter = pkalc.getlogPHBondCount();
    }

    protected void setSaltFlag(boolean salt) {
        saltEffect = salt;
    }

    protected boolean isSaltExist() {
        return saltExist;
    }

    private boolean isSaltType(int ai) {
        // When the acid entry has flag 1 in slot 5 and type 12 or 5, the atom is deprotonated in
        // mol and its acid type is set to -1. With no implicit hydrogen to remove, hValenceError
        // is raised instead and false is returned.
        if (pkalc.pkaAcidType[ai][5] == 1 && ((pkalc.pkaAcidType[ai][0] == 12) || (pkalc.pkaAcidType[ai][0] == 5))) {
            pkalc.pkaAcidType[ai][0] = -1;
            MolAtom a = mol.getAtom(ai);
            int actualHcount = a.getImplicitHcount();
            if (actualHcount != 0) {
                a.setImplicitHcount(actualHcount - 1);
                a.setCharge(-1);
                saltExist = true;
                return true;
            }
            hValenceError = true;
        }
        return false;
    }

    private void CorrectSecMacpKa() {
        for (int i = 0; i < pkalc.pkaAtomCount; i++) {
            int atom = pkalc.pkaActiveAtoms[i];
            // Adds the cyano increment of each active atom to its second pKa.
            secondMacropKa[i] += pkalc.cyanoInc[atom];
        }
    }

    public int getlogPHBondCount() {
        return logPHBondCounter;
    }

    /**
     * Precondition: atomIndex is one of the ionized centers; the scan has no bound of its own.
     */
    protected double getMicropKa(int atomIndex) {
        int i = 0;
        while (ionizedAtoms[i] != atomIndex) {
            i++;
        }
        return microK[i];
    }

    /**
     * Collects the indexes of non-NaN macro values in t, then groups values that are equal within
     * 1e-8, numbering groups from 1. symInfo[i] holds {group, atom index}, and group 0 means no
     * partner; for example, values 4.2, 9.0, 4.2 give groups 1, 0, 1.
     */
    protected void setSymmetryGroupInfo() {
        int t[] = new int[ionizableAtomCount];
        int k = 0;
        for (int i = 0; i < pkalc.macropKaCount; i++) {
            if (!Double.isNaN(macropKa[i])) {
                t[k] = i;
                k++;
            }
        }
        symInfo = new int[ionizableAtomCount][2];
        boolean added = false;
        int symGCount = 1;
        for (int i = 0; i < ionizableAtomCount; i++) {
            double r1 = macropKa[t[i]];
            if (symInfo[i][0] == 0) {
                added = false;
                for (int j = 0; j < ionizableAtomCount; j++) {
                    if (i == j || symInfo[j][0] != 0) {
                        continue;
                    }
                    double r2 = macropKa[t[j]];
                    if (Math.abs(r1 - r2) < 1e-8) {
                        symInfo[i][0] = symGCount;
                        symInfo[i][1] = getAtomIndex(t[i]);
                        symInfo[j][0] = symGCount;
                        symInfo[j][1] = getAtomIndex(t[j]);
                        added = true;
                    }
                }
            }
            if (added) {
                symGCount++;
                added = false;
            }
        }
    }
    /**
     * When true, setStartAtomOrder orders unequal neighbours with getChangeFlag even without
     * correction data.
     */
    boolean reversStartOrder = false;
    protected void setReversStartOrder(boolean rso) {
        reversStartOrder = rso;
    }

    /**
     * Fixes the bit order of the centers, swapping ionizedAtoms, ionizationState and microK
     * together. Centers with equal start pKa (within 1e-8) are grouped, and inside a group a
     * neutral atom is moved ahead of a charged one.
     */
    private void setStartAtomOrder(double microK[]) {
        Molecule mo = getMolecule();
        int symGCount = 1;
        int symGInd[] = new int[ionizableAtomCount];
        boolean added = false;
        // group the ionizable atoms with equal micro pKa values
        for (int i = 0; i < ionizableAtomCount; i++) {
            double r = microK[i];
            if (symGInd[i] == 0) {
                added = false;
                for (int j = 0; j < ionizableAtomCount; j++) {
                    if (i == j || symGInd[j] != 0) {
                        continue;
                    }
                    if (Math.abs(r - microK[j]) < 1e-8) {
                        symGInd[i] = symGCount;
                        symGInd[j] = symGCount;
                        added = true;
                    }
                }
            }
            if (added) {
                symGCount++;
                added = false;
            }
        }
        symGCount--;
        MolAtom at;
        boolean find = false;
        for (int i = 0; i < ionizableAtomCount; i++) {
            if (symGInd[i] == 0) {
                continue;
            }
            int aInd = ionizedAtoms[i];
            at = mo.getAtom(aInd);
            int chg = at.getCharge();
            if (chg != 0) {
                int ref = symGInd[i];
                find = false;
                for (int y = 0; y < ionizableAtomCount && !find; y++) {
                    if (y == i) {
                        continue;
                    }
                    if (symGInd[y] != ref) {
                        continue;
                    }
                    aInd = ionizedAtoms[y];
                    at = mo.getAtom(aInd);
                    chg = at.getCharge();
                    if (chg == 0) {
                        int a;
                        a = ionizedAtoms[y];
                        ionizedAtoms[y] = ionizedAtoms[i];
                        ionizedAtoms[i] = a;
                        int b;
                        b = ionizationState[y];
                        ionizationState[y] = ionizationState[i];
                        ionizationState[i] = b;
                        double c;
                        c = microK[y];
                        microK[y] = microK[i];
                        microK[i] = c;
                        find = true;
                    }
                }
            }
        }
        // Bubble sort. Equal neighbours put the larger setAtomSphere value first and set
        // symmetric. Otherwise the order is ascending start pKa ({9.5, 4.2} becomes {4.2, 9.5}),
        // or getChangeFlag when correction data exists or reversStartOrder is set.
        boolean Change;
        symmetric = false;
        for (int j = 1; j < ionizableAtomCount; j++) {
            for (int i = 0; i < ionizableAtomCount - j; i++) {
                Change = false;
                if (Math.abs(microK[i] - microK[i + 1]) < 1e-8) { //equal micro pKa values
                    double apol1 = pkalc.setAtomSphere(ionizedAtoms[i], 1, 1.0);
                    double apol2 = pkalc.setAtomSphere(ionizedAtoms[i + 1], 1, 1.0);
                    Change = apol1 < apol2; //larger atom sphere value goes first
                    symmetric = true;
                } else {
                    if ((createCenterInfo && correctionInfoAvailable)||reversStartOrder) {
                        Change = getChangeFlag(i, i + 1);
                    } else {
                        if (microK[i] > microK[i + 1]) {
                            Change = true;
                        }
                    }
                }
                if (Change) {
                    int a;
                    a = ionizedAtoms[i];
                    ionizedAtoms[i] = ionizedAtoms[i + 1];
                    ionizedAtoms[i + 1] = a;
                    int b;
                    b = ionizationState[i];
                    ionizationState[i] = ionizationState[i + 1];
                    ionizationState[i + 1] = b;
                    double c;
                    c = microK[i];
                    microK[i] = microK[i + 1];
                    microK[i + 1] = c;
                }
            }
        }
    }

    /**
     * Swap decision for two neighbours: two basic centers end in descending pKa order and two
     * acidic ones in ascending order. For a mixed pair, the decision depends on which type comes
     * first, as the branches below show. Equal values take the else branch.
     */
    private boolean getChangeFlag(int indx1, int indx2) {
        boolean Change = false;
        if (microK[indx1] > microK[indx2]) {
            if (ionizationState[indx1] == BASIC && ionizationState[indx2] == BASIC) {
                Change = false;
            } else if (ionizationState[indx1] == ACIDIC && ionizationState[indx2] == ACIDIC) {
                Change = true;
            } else if (ionizationState[indx1] == BASIC && ionizationState[indx2] == ACIDIC) {
                Change = true;
            } else if (ionizationState[indx1] == ACIDIC && ionizationState[indx2] == BASIC) {
                Change = false;
            }
        } else {
            if (ionizationState[indx1] == BASIC && ionizationState[indx2] == BASIC) {
                Change = true;
            } else if (ionizationState[indx1] == ACIDIC && ionizationState[indx2] == ACIDIC) {
                Change = false;
            } else if (ionizationState[indx1] == BASIC && ionizationState[indx2] == ACIDIC) {
                Change = false;
            } else if (ionizationState[indx1] == ACIDIC && ionizationState[indx2] == BASIC) {
                Change = true;
            }
        }
        return Change;
    }

    private void setStrengthOrder(double microK[]) {
        boolean doChange = false;
        for (int j = 1; j < ionizableAtomCount; j++) {
            for (int i = 0; i < ionizableAtomCount - j; i++) {
                // The code encodes the pair of states: acid-acid gives 85, acid-base 95, base-acid
                // 105 and base-base 115. Acids sort ascending and bases descending; an acid-base
                // pair swaps when the midpoint of the two pKa lies above majpH, and a base-acid
                // pair when it lies below.
                int code = 10 * ionizationState[i] + 5 * ionizationState[i + 1] + 100;
                switch (code) {
                    case 85: {
                        if (microK[i] > microK[i + 1]) {
                            doChange = true;
                        }
                        break;
                    }
                    case 95: {
                        if ((2 * majpH - (microK[i] + microK[i + 1])) < 0) {
                            doChange = true;
                        }
                        break;
                    }
                    case 105: {
                        if ((2 * majpH - (microK[i] + microK[i + 1])) > 0) {
                            doChange = true;
                        }
                        break;
                    }
                    case 115: {
                        if (microK[i] < microK[i + 1]) {
                            doChange = true;
                        }
                        break;
                    }
                }
                if (doChange) {
                    int a;
                    a = ionizedAtoms[i];
                    ionizedAtoms[i] = ionizedAtoms[i + 1];
                    ionizedAtoms[i + 1] = a;
                    int b;
                    b = ionizationState[i];
                    ionizationState[i] = ionizationState[i + 1];
                    ionizationState[i + 1] = b;
                    double c;
                    c = microK[i];
                    microK[i] = microK[i + 1];
                    microK[i + 1] = c;
                    doChange = false;
                }
            }
        }
        // Only the first maxIons centers stay in use; the arrays keep their full length.
        ionizableAtomCount = maxIons;
    }

    public int getBasicAtomCount() {
        return baseCount;
    }

    public int getAcidicAtomCount() {
        return acidCount;
    }

    /**
     * Runs only the setup, in the micro mode, and reports whether a zwitterion is possible. The
     * static prefix, micropKaCalc = true and the new molecule remain set for later calls.
     */
    protected boolean isMacropKaCalcRequiredBylogP(Molecule m) {
        setpKaPrefixType(STATICpKaPREFIX);
        setMolecule(m);
        setMspHCalc(false);
        micropKaCalc = true;
        initMsCalculation();
        int ionCount = getIonizableAtomCount();
        if (ionCount != 0) {
            if (isTrueZwitterIon()) {
                return true;
            }
        }
        return false;
    }
//neutralize

    public void neutralize(Molecule m) {
        negativeCFlag = false;
        int atomCount = m.getAtomCount();
        if (pKaPrefixType == DYNAMICpKaPREFIX) {
            m.dearomatize();
        }
        for (int atom = 0; atom < atomCount; atom++) {
            MolAtom a = m.getAtom(atom);
            int charge = a.getCharge();
            int pc = a.getAtno();
            boolean single = false;
            if (isSingleAnion(a, charge)) {
                single = true;
            }
            if ((pc == 8) || (pc == 7) || (pc == 16) || (pc == 15) || single ||
                    ((pc == 6) && (charge == -1))) {
                if (charge != 0) {
                    int implicitHCount = a.getImplicitHcount();
                    if (charge < 0) {
                        int absChg = -1 * charge;
                        // For a nitrogen, bonds + hydrogens + |charge| above 3 is a structure
                        // error. The method then returns at once, which leaves the later atoms
                        // unchanged and, in the dynamic mode, the molecule dearomatized.
                        int v = a.getBondCount() + (implicitHCount + absChg);
                        if ((pc == 7) && (v > 3)) {
                            structureError = true;
                            return;
                        }
                        a.setImplicitHcount(implicitHCount + absChg);
                        a.setCharge(0);
                        if (pc == 6) {
                            negativeCFlag = true;
                        }
                    } else {
                        if (implicitHCount > 0) {
                            // More positive charge than implicit hydrogens is also a structure
                            // error.
                            if (implicitHCount - charge < 0) {
                                structureError = true;
                                return;
                            }
                            a.setImplicitHcount(implicitHCount - charge);
                            a.setCharge(0);
                        }
                    }
                }
            }
        }
        if (pKaPrefixType == DYNAMICpKaPREFIX) {
            m.aromatize(MoleculeGraph.AROM_BASIC);
        }
    }

    /**
     * Single-atom version of neutralize without the element filter. Returns true when the atom was
     * changed, and false on a structure error or for a cation without hydrogens.
     */
    private boolean isNeutralizeThisAtom(Molecule m, int ai) {
        MolAtom a = m.getAtom(ai);
        int charge = a.getCharge();
        int pc = a.getAtno();
        int implicitHCount = a.getImplicitHcount();
        if (charge < 0) {
            int absChg = -1 * charge;
            int v = a.getBondCount() + (implicitHCount + absChg);
            if ((pc == 7) && (v > 3)) {
                structureError = true;
                return false;
            }
            a.setImplicitHcount(implicitHCount + absChg);
            a.setCharge(0);
            return true;
        }
        if (implicitHCount > 0) {
            if (implicitHCount - charge < 0) {
                structureError = true;
                return false;
            }
            a.setImplicitHcount(implicitHCount - charge);
            a.setCharge(0);
            return true;
        }
        return false;
    }

    /**
     * Inverse of isNeutralizeThisAtom for either sign: adding chg to the hydrogen count undoes the
     * change, so chg -1 removes the hydrogen that neutralizing added.
     */
    private void chargingBackThisAtom(Molecule m, int ai, int chg) {
        MolAtom a = m.getAtom(ai);
        int implicitHCount = a.getImplicitHcount();
        a.setImplicitHcount(implicitHCount + chg);
        a.setCharge(chg);
    }

    /**
     * Returns the first species whose mask contains bitCode. Species are stored in order of rising
     * ionization, so the first superset is the mask itself; bitCode 0 gives 0.
     */
    public int getMsIndex(int bitCode) {
        for (int i = 0; i < microSpecCount; i++) {
            if ((micSpec[i] & bitCode) == bitCode) {
                return i;
            }
        }
        return 0;
    }

    //calculates the ratio of a micro species relative to its parent micro species
    public double calcSpeciesRatio(int msIndex, double pH, boolean newCalc) {
        // Finds the parent by dropping the highest set bit: parentBit collects the bits before it,
        // and ionIndex is its position. For a basic step, 10^(pH - pKa) multiplies the parent's
        // factor and pH - pKa is added to msdistMan, which keeps msdistMan at -log10 of the
        // abundance relative to species 0. For example, a basic pKa of 9 at pH 7.4 adds -1.6,
        // about 40 times the parent.
        double pKa[] = {0, 0, 0};
        int bitPos = 1;
        int childBit = 0;
        int parentBit = 0;
        int ionIndex = 0;
        for (int i = 0; i < maxIons; i++) {
            if ((micSpec[msIndex] & bitPos) == bitPos) {
                parentBit = childBit;
                ionIndex = i;
                childBit |= bitPos;
            }
            bitPos = 2 * bitPos;
        }
        int ms = getMsIndex(parentBit);
        // Entries are indexed by species minus 1 here; species 0 is the implicit reference, with
        // factor 1 and log value 0.
        double ratio = ((ms == 0) ? 1 : msdist[ms - 1]);
        pKa = getMicropKa(ms, ionIndex, newCalc);
        double b = 0;
        double a = 0;
        // The logD mode looks at both values of the center and, as in initMicropk0, lets their
        // midpoint relative to majpH choose the acidic or basic step.
        if (logDFlag) {
            if (!Double.isNaN(pKa[0]) && !Double.isNaN(pKa[2])) {
                b = pKa[0];
                a = pKa[2];
            } else if (!Double.isNaN(pKa[1]) && !Double.isNaN(pKa[2])) {
                b = pKa[2];
                a = pKa[1];
            }
        }
        if (a != 0 && b != 0) {
            if (2 * majpH - (b + a) > 0) {
                if (a < ACUTOFF) {
                    // Acidic steps are stored minus 10000 so that recalcSpeciesOrder can replay
                    // them with the right sign.
                    logDInfok[msIndex - 1] = a - 10000;
                    logDInfoms[msIndex - 1] = ms;
                    ratio *= Math.pow(10, a - pH);
                    msdistMan[msIndex - 1] += a - pH;
                } else {
                    if (b > BCUTOFF) {
                        logDInfok[msIndex - 1] = b;
                        logDInfoms[msIndex - 1] = ms;
                        ratio *= Math.pow(10, pH - b);
                        msdistMan[msIndex - 1] += pH - b;
                    }
                }
            } else {
                if (!Double.isNaN(b)) {
                    logDInfok[msIndex - 1] = b;
                    logDInfoms[msIndex - 1] = ms;
                    ratio *= Math.pow(10, pH - b);
                    msdistMan[msIndex - 1] += pH - b;
                } else if (!Double.isNaN(a)) {
                    logDInfok[msIndex - 1] = a - 10000;
                    logDInfoms[msIndex - 1] = ms;
                    ratio *= Math.pow(10, a - pH);
                    msdistMan[msIndex - 1] += a - pH;
                }
            }
        } else {
            if (!Double.isNaN(pKa[0])) {
                logDInfok[msIndex - 1] = pKa[0];
                logDInfoms[msIndex - 1] = ms;
                ratio *= Math.pow(10, pH - pKa[0]);
                msdistMan[msIndex - 1] += pH - pKa[0];
            } else if (!Double.isNaN(pKa[1])) {
                logDInfok[msIndex - 1] = pKa[1] - 10000;
                logDInfoms[msIndex - 1] = ms;
                ratio *= Math.pow(10, pKa[1] - pH);
                msdistMan[msIndex - 1] += pKa[1] - pH;
            }
        }
        // Adding the parent's log value makes msdistMan cumulative from species 0.
        if (ms == 0) {
            msdistMan[msIndex - 1] += 0.0;
        } else {
            msdistMan[msIndex - 1] += msdistMan[ms - 1];
        }
        return ratio;
    }

    private void setSpecOrderFlag(boolean specOrderCalc) {
        speciesDistribution = specOrderCalc;
    }

    public void setlogDFlag(boolean logDf) {
        logDFlag = logDf;
    }

    public double[] getMicroKInfo() {
        return logDInfok;
    }

    public int[] getMicroIndexInfo() {
        return logDInfoms;
    }

    /**
     * Calculates the micro species ratios at the given pH and orders
     * the micro species by abundance.
     *
     * @param pH the pH
     */
    public void calcSpeciesOrder(double pH) {
        msOrd = new int[microSpecCount]; //array of ordered micro species indexes
        msdist = new double[microSpecCount];
        msdistMan = new double[microSpecCount];
        logDInfok = new double[microSpecCount];
        logDInfoms = new int[microSpecCount];
        for (int i = 0; i < microSpecCount; i++) {
            msOrd[i] = i;
        }
        // Walks species 1 to n-1 in enumeration order. newCalc becomes true whenever a new
        // parent's run of children begins, so getMicropKa rebuilds pkalc once per parent. Run
        // lengths follow calcMicroSpecies: at level L the first parent has n-L+1 children and each
        // later parent one fewer, restarting from initLength-1 when a run length reaches zero.
        int msCount = 0;
        int tMsCount = 0;
        int msInfo[] = {0, 0, 0};
        int iL = 1;
        msInfo = getMsInfo(iL);
        msCount = msInfo[2] - msInfo[1] + 1;
        int outDegree = ionizableAtomCount;
        boolean newCalc = true;
        int startLength = outDegree;
        int initLength = outDegree;
        int steps = 0;
        int missingMs = msCount;
        for (int i = 1; i < microSpecCount; i++) {
            if (missingMs == 0) {
                iL++;
                msInfo = getMsInfo(iL);
                msCount = msInfo[2] - msInfo[1] + 1;
                missingMs = msCount;
                outDegree--;
                startLength = outDegree;
                initLength = outDegree;
                newCalc = true;
                steps = 0;
            } else {
                if (steps == startLength) {
                    newCalc = true;
                    startLength--;
                    steps = 0;
                    if ((startLength == 0) & (missingMs != 0)) {
                        initLength--;
                        startLength = initLength;
                        if (startLength <= 0) {
                            startLength = 1;
                        }
                    }
                }
            }
            msdist[i - 1] = calcSpeciesRatio(i, pH, newCalc);
            newCalc = false;
            missingMs--;
            steps++;
        }
        double ratio;
        // Reorders msOrd: any species more abundant than species 0 (negative log value) is moved
        // ahead of it, and then each later pair is moved into order when the second has the
        // smaller log value.
        for (int i = 0; i < microSpecCount - 1; i++) {
            ratio = msdistMan[i];
            if (ratio < 0.0) {
                changeMsRatioOrder(0, i + 1);
            }
        }
        for (int i = 0; i < microSpecCount - 1; i++) {
            for (int j = i + 1; j < microSpecCount - 1; j++) {
                ratio = msdistMan[j] - msdistMan[i];
                if (ratio < 0.0) {
                    changeMsRatioOrder(i + 1, j + 1);
                }
            }
        }
        setSpecOrderFlag(true);
    }

    /**
     * Recalculates the micro species order at another pH from the stored micro pKa information.
     */
    public void recalcSpeciesOrder(double otherpH) {
        // Replays the stored parent links and pKa from logDInfoms and logDInfok at a new pH
        // without touching pkalc, so calcSpeciesOrder must already have run for the same molecule.
        // For example, a stored -9995.5 is the acidic 4.5, which at pH 7 adds 4.5 - 7 = -2.5.
        for (int i = 0; i < microSpecCount; i++) {
            msOrd[i] = i;
        }
        for (int i = 0; i < microSpecCount; i++) {
            msdist[i] = 0.0;
            msdistMan[i] = 0.0;
        }
        double H = Math.pow(10, -otherpH);
        for (int i = 1; i < microSpecCount; i++) {
            int ms = logDInfoms[i - 1];
            double ratio = ((ms == 0) ? 1 : msdist[ms - 1]);
            double k = logDInfok[i - 1];
            if (k > -9000) {
                ratio *= Math.pow(10, otherpH - k);
                msdistMan[i - 1] += otherpH - k;
            } else {
                k += 10000;
                ratio *= Math.pow(10, k - otherpH);
                msdistMan[i - 1] += k - otherpH;
            }
            msdist[i - 1] = ratio;
            if (ms == 0) {
                msdistMan[i - 1] += 0.0;
            } else {
                msdistMan[i - 1] += msdistMan[ms - 1];
            }
        }
        double ratio;
        for (int i = 0; i < microSpecCount - 1; i++) {
            ratio = msdistMan[i];
            if (ratio < 0.0) {
                changeMsRatioOrder(0, i + 1);
            }
        }
        for (int i = 0; i < microSpecCount - 1; i++) {
            for (int j = i + 1; j < microSpecCount - 1; j++) {
                ratio = msdistMan[j] - msdistMan[i];
                if (ratio < 0.0) {
                    changeMsRatioOrder(i + 1, j + 1);
                }
            }
        }
    }

    /**
     * Moves species ratioIndex2 to the position of ratioIndex1 when it sits later: if they are
     * more than one apart the entries between shift back one place, and adjacent entries swap. If
     * ratioIndex2 already comes first, nothing changes. For example, msOrd {0,1,2,3} with (1,3)
     * becomes {0,3,1,2}.
     */
    private void changeMsRatioOrder(int ratioIndex1, int ratioIndex2) {
        int indexOf1 = 0;
        while (msOrd[indexOf1] != ratioIndex1) {
            indexOf1++;
        }
        int indexOf2 = 0;
        while (msOrd[indexOf2] != ratioIndex2) {
            indexOf2++;
        }
        if (indexOf2 - indexOf1 > 1) {
            int a = msOrd[indexOf2];
            for (int i = 0; indexOf2 - i > indexOf1; i++) {
                msOrd[indexOf2 - i] = msOrd[indexOf2 - i - 1];
            }
            msOrd[indexOf1] = a;
        } else {
            if (indexOf2 > indexOf1) {
                int a = msOrd[indexOf1];
                msOrd[indexOf1] = msOrd[indexOf2];
                msOrd[indexOf2] = a;
            }
        }
    }

    public Molecule getSortedMicroSpecies(int i) {
        Molecule sm = null;
        if (microSpecCount == 1) {
            sm = getMicroSpecies(0);
        } else {
            sm = getMicroSpecies(msOrd[i]);
        }
        return sm;
    }

    /**
     * Turns the log values into percentages relative to the reference msOrd[0]. mr holds each
     * species' log distance from the reference (0 for itself); then msdist[i] = 100·10^(-mr[i]) /
     * Σ10^(-mr) and msdistMan[i] is log10 of that percentage. For example, mr = {0, 1} gives 90.9%
     * and 9.1%. From here on, msdist is indexed by species, not species minus 1.
     */
    public double[] calcMsDistribution(double pH) {
        if (ionizableAtomCount != 0) {
            if (!speciesDistribution) {
                calcSpeciesOrder(pH);
            }
            double m[] = new double[microSpecCount];
            double mr[] = new double[microSpecCount];
            double ln10 = Math.log(10);
            m[msOrd[0]] = 1e6 * microSpecCount;
            m[msOrd[0]] = Math.log(m[msOrd[0]]) / ln10;
            int argD, argN;
            argD = (msOrd[0] - 1) < 0 ? 0 : (msOrd[0] - 1);
            double ratio;
            for (int i = 1; i < microSpecCount; i++) {
                argN = (msOrd[i] - 1) < 0 ? 0 : (msOrd[i] - 1);
                if (msOrd[i] == 0) {
                    // Species 0 has no entry of its own, so its distance from the reference is
                    // minus the reference's entry.
                    ratio = -msdistMan[argD];
                } else {
                    if ((msOrd[0] - 1) < 0) {
                        ratio = msdistMan[argN];
                    } else {
                        ratio = msdistMan[argN] - msdistMan[argD];
                    }
                }
                m[msOrd[i]] = m[msOrd[0]] - ratio;
                mr[msOrd[i]] = ratio;
            }
            double c;
            double sum = 0;
            for (int i = 0; i < microSpecCount; i++) {
                sum += Math.pow(10, -mr[i]);
            }
            c = 100 / sum;
            c = Math.log(c) / ln10;
            for (int i = 0; i < microSpecCount; i++) {
                msdist[i] = 100 * Math.pow(10, -mr[i]) / sum;
                msdistMan[i] = c - mr[i];
            }
        }
        return msdist;
    }

    /**
     * Percentage of the species ranked i by abundance; a molecule with a single species is 100%.
     */
    public double getSortedMsDistribution(int i) {
        double dist;
        if (microSpecCount == 1) {
            dist = 100;
        } else {
            dist = msdist[msOrd[i]];
        }
        return dist;
    }

    public double getMsDist(int i) {
        return msdist[i];
    }

    /**
     * Needs calcSpeciesOrder to have run; without it, only a molecule with no centers gets a
     * result and any other returns null.
     */
    public Molecule getMainMicroSpecies() {
        Molecule mainSpecies = null;
        if (speciesDistribution) {
            mainSpecies = getMicroSpecies(msOrd[0]);
        } else if (ionizableAtomCount == 0) { //no ionizable center
            mainSpecies = getMicroSpecies(0); //the parent molecule
        }
        return mainSpecies;
    }

    /**
     * Returns the major microspecies of the molecule at the given pH.
     *
     * @param pH the pH
     * @param mol the molecule
     * @return the major microspecies
     */
    public Molecule getMajorMicroSpecies(double pH, Molecule mol) {
        majpH = pH;
        Molecule mainSpecies = null;
        // majorMsCalc makes initMicropk0 apply the safety filters for this pH, and it is cleared
        // on every return path.
        majorMsCalc = true;
        setNewMolecule(mol);
        // The replay path applies when a distribution from an earlier calculation still stands,
        // because setNewMolecule clears it for a different SMILES; both paths clear the flag
        // before returning.
        if (speciesDistribution) {
            if (getIonizableAtomCount() != 0) {
                recalcSpeciesOrder(pH);
                calcMsDistribution(pH);
                mainSpecies = getMicroSpecies(msOrd[0]);
            } else { //no ionizable atom
                mainSpecies = getMicroSpecies(0);
            }
            setSpecOrderFlag(false);
        } else {
            if (!speciesDistribution) {
                setMolecule(mol);
                calcMicroSpecies();
                if (getIonizableAtomCount() != 0) {
                    calcMsDistribution(pH);
                    mainSpecies = getMicroSpecies(msOrd[0]);
                } else {
                    if (pkalc.criticalError) {
                        setSpecOrderFlag(false);
                        majorMsCalc = false;
                        return getMolecule();
                    }
                    mainSpecies = getMicroSpecies(0);
                }
                setSpecOrderFlag(false);
            }
        }
        majorMsCalc = false;
        return mainSpecies;
    }

    /**
     * Compares the SMILES of m with those of the current molecule, and only a different string
     * replaces the molecule and drops the distribution. With no current molecule, s2 is null and
     * the equals check fails.
     */
    private void setNewMolecule(Molecule m) {
        String s1 = m.toFormat("smiles");
        String s2 = null;
        if (molCopy != null) {
            s2 = molCopy.toFormat("smiles");
        }
        if (!s1.equals(s2)) {
            setMolecule(m);
            setSpecOrderFlag(false);
        }
    }

    public int getSortedMsIndex(int i) {
        int Index = 0;
        if (microSpecCount == 1) {
            Index = 0;
        } else {
            Index = msOrd[i];
        }
        return Index;
    }

    public void calculatepKa(Molecule target, double pH) {
        setMolecule(target);
        calculatepKa(pH);
    }

    public void calculatepKa() {
        // Default reference pH of 1.0.
        calculatepKa(1.0);
    }

    /**
     * Entry point. With mspHCalc set, the pH grid is rebuilt and the cached grid distribution
     * invalidated. The normal mode then runs calcMicroSpecies, calcMsDistribution at pH and
     * calcpKa, and relabels the types for dynamic prefixes; the micro mode runs calcMicropKa for
     * either prefix type.
     */
    public void calculatepKa(double pH) {
        if (mspHCalc) {
            setpH();
            setMspH(false);
        }
        if (!micropKaCalc) {
            calcMicroSpecies();
            if (largeModelRecomended) {
                return;
            }
            if (ionizableAtomCount != 0) {
                calcMsDistribution(pH);
                calcpKa(pH);
                if (pKaPrefixType == DYNAMICpKaPREFIX) {
                    setDynamicpKaPrefixes();
                }
            }
        } else {
            if (pKaPrefixType == DYNAMICpKaPREFIX) {
                calcMicropKa();
            } else {
                calcMicropKa();
            }
        }
    }

    /**
     * Micro mode. The setup runs on the charged structure and the values of each center are kept.
     * Each charged center, or charged heteroatom, isolated anion or -1 atomic-number-6 atom
     * without a pKa, is neutralized alone; the setup is repeated, its values are read, and its
     * charge is put back. The collected values then replace the arrays, and pkaAtomIndex and
     * aMultiplicity are restored to the first run's mapping, because every initMsCalculation
     * builds a new pkalc.
     */
    private void calcMicropKa() {
        initMsCalculation();
        if (pkalc.criticalError) {
            resetCalc();
            return;
        }
        if (pkalc.pkaAtomCount == 0) {
            return;
        }
        int pKaIonCount = 0;
        double neuMicropKa[] = new double[pkalc.macropKaCount];
        double neuSecMicropKa[] = new double[pkalc.macropKaCount];
        int chgInd[] = new int[pkalc.macropKaCount];
        int neupKaType[] = new int[pkalc.macropKaCount];
        int neuSecpKaType[] = new int[pkalc.macropKaCount];
        int neuAInd[] = new int[pkalc.macropKaCount];
        int neuAIndMulty[] = new int[pkalc.macropKaCount];
        for (int i = 0; i < pkalc.macropKaCount; i++) {
            neuMicropKa[i] = Double.NaN;
            neuSecMicropKa[i] = Double.NaN;
            neuAInd[i] = -1;
        }
        int ind = 0;
        // neuAInd lists, in atom order, the atoms that have a pKa index, and it rebuilds
        // pkaAtomIndex at the end.
        for (int i = 0; i < pkalc.MOLATOMS; i++) {
            if (pkalc.pkaAtomIndex[i] != -1) {
                neuAInd[ind] = i;
                ind++;
            }
        }
        for (int i = 0; i < pkalc.pkaAtomCount; i++) {
            neuAIndMulty[i] = pkalc.pkaActiveAtoms[i];

        }
        int neuMultiplicity[] = new int[pkalc.pkaAtomCount];
        for (int i = 0; i < pkalc.pkaAtomCount; i++) {
            neuMultiplicity[i] = pkalc.aMultiplicity[i];
        }
        int L = pkalc.macropKaCount;
        int LL = pkalc.pkaAtomCount;
        for (int i = 0; i < LL; i++) {
            int atom = neuAIndMulty[i];
            MolAtom a = mol.getAtom(atom);
            int charge = a.getCharge();
            int radC = a.getRadicalCount();
            int pc = a.getAtno();
            if (!Double.isNaN(macropKa[i])) {
                if (charge != 0) {
                    if (neuMultiplicity[i] > 1) {
                        chgInd[i] = charge;
                    } else {
                        setStartAtomOrder(microK);
                        if (pKaPrefixType == DYNAMICpKaPREFIX) {
                            setDynamicpKaPrefixes();
                        }
                    }
                }
                neuMicropKa[i] = macropKa[i];
                neuSecMicropKa[i] = secondMacropKa[i];
                neupKaType[i] = macropKaType[i];
                neuSecpKaType[i] = secondMacropKaType[i];
                pKaIonCount++;
            } else {
                if (charge != 0 && radC == 0) {
                    boolean single = false;
                    if (isSingleAnion(a, charge)) {
                        single = true;
                    }
                    if ((pc == 8) || (pc == 7) || (pc == 16) || (pc == 15) || single || ((pc == 6) && (charge == -1))) {
                        chgInd[i] = charge;
                    }
                }
            }
        }
        int atom;
        for (int i = 0; i < LL; i++) {
            atom = neuAIndMulty[i];
            boolean neutral = false;
            if (chgInd[i] != 0) {
                negativeCFlag = false;
                // Atoms with symbol C are neutralized on a dearomatized molecule, which is
                // re-aromatized afterwards; negativeCFlag stays true so that the repeated setup
                // calls setCchgState.
                if (pkalc.getSymbol(atom).equals("C")) {
                    mol.dearomatize();
                    // A failed neutralization ends the run, with every value cleared by resetCalc.
                    if (!isNeutralizeThisAtom(mol, atom)) {
                        pkalc.criticalError = true;
                        resetCalc();
                        return;
                    }
                    neutral = true;
                    mol.aromatize(MoleculeGraph.AROM_BASIC);
                    negativeCFlag = true;
                } else {
                    if (!isNeutralizeThisAtom(mol, atom)) {
                        pkalc.criticalError = true;
                        resetCalc();
                        return;
                    }
                    neutral = true;
                }
                if (neutral) {
                    initMsCalculation();
                    if (pkalc.criticalError) {
                        resetCalc();
                        return;
                    }
                    ind = getpKaIndex(atom);
                    if (ind != -1) {
                        if (pkalc.criticalError) {
                            resetCalc();
                            return;
                        }
                        setStartAtomOrder(microK);
                        if (pKaPrefixType == DYNAMICpKaPREFIX) {
                            setDynamicpKaPrefixes();
                        }
                        neuMicropKa[i] = macropKa[ind];
                        neuSecMicropKa[i] = secondMacropKa[ind];
                        neupKaType[i] = macropKaType[ind];
                        neuSecpKaType[i] = secondMacropKaType[ind];
                        if (!Double.isNaN(macropKa[ind])) {
                            pKaIonCount++;
                        }
                    }
                    // The charge is restored the same way, so mol returns to its state before this
                    // atom was handled.
                    if (pkalc.getSymbol(atom).equals("C")) {
                        mol.dearomatize();
                        chargingBackThisAtom(mol, atom, chgInd[i]);
                        mol.aromatize(MoleculeGraph.AROM_BASIC);
                    } else {
                        chargingBackThisAtom(mol, atom, chgInd[i]);
                    }
                }
            }
        }
        // Fresh arrays replace those of the last setup run, which described the structure with
        // only one center neutralized.
        setpKaArrays(L);
        for (int i = 0; i < L; i++) {
            macropKa[i] = neuMicropKa[i];
            secondMacropKa[i] = neuSecMicropKa[i];
            macropKaType[i] = neupKaType[i];
            secondMacropKaType[i] = neuSecpKaType[i];
        }
        //set the new ionizable atom count
        ionizableAtomCount = pKaIonCount;
        maxIonCounter = ionizableAtomCount;
        //set the new array for calculation
        for (int i = 0; i < pkalc.MOLATOMS; i++) {
            pkalc.pkaAtomIndex[i] = -1;
        }
        for (int i = 0; i < neuAInd.length; i++) {
            if (neuAInd[i] != -1) {
                pkalc.pkaAtomIndex[neuAInd[i]] = i;
            }
        }
        pkalc.aMultiplicity = new int[LL];
        for (int i = 0; i < LL; i++) {
            pkalc.aMultiplicity[i] = neuMultiplicity[i];
        }
    }

    /**
     * True only for a negative atom with no implicit hydrogens and no bonds.
     */
    private boolean isSingleAnion(MolAtom a, int chg) {
        if (chg < 0) {
            if ((a.getImplicitHcount() == 0) && (a.getBondCount() == 0)) {
                return true;
            }
        }
        return false;
    }

    private int getpKaIndex(int atom) {
        return pkalc.pkaAtomIndex[atom];
    }

    private void resetCalc() {
        for (int z = 0; z < pkalc.pkaAtomCount; z++) {
            macropKa[z] = Double.NaN;
            macropKaType[z] = 0;
            secondMacropKa[z] = Double.NaN;
            secondMacropKaType[z] = 0;
        }
        ionizableAtomCount = 0;
        maxIonCounter = 0;
    }

    /**
     * The charged atoms, not counting four-connected nitrogen, choose the path. With none,
     * calcMicropKa runs directly. With both signs present, the canonical resonance structure is
     * tried and used if it is uncharged. Otherwise resonance structures from Tautomerization are
     * enumerated, and calcMicropKa runs for each one that has no more charges of either sign than
     * counted. Each run reallocates the arrays, so the last accepted structure's values remain. A
     * single structure restores the original molecule without any calculation.
     */
    private void calcResonanceMicropKa() {
        int[] c = new int[2];
        int ac = mol.getAtomCount();
        c = getCharges();
        int nchg = c[0];
        int pchg = c[1];
        if ((nchg == 0) && (pchg == 0)) {
            calcMicropKa();
            return;
        } else {
            Molecule oMol = mol.cloneMoleculeWithDocument();
            mol.dearomatize();
            mol.aromatize(MoleculeGraph.AROM_GENERAL);
            boolean canCalc = false;
            if ((nchg != 0) && (pchg != 0)) {
                canres = new CanonicResonant();
                canres.setMolecule(mol);
                canres.calcCanonicalResonant();
                mol = canres.getCanonicResonant();
                mol.aromatize(MoleculeGraph.AROM_GENERAL);
                canCalc = true;
            }
            if (canCalc) {
                //calculate the new charges
                c = getCharges();
                if ((c[0] == 0) && (c[1] == 0)) { //no charged atoms remain
                    mol.dearomatize();
                    mol.aromatize(MoleculeGraph.AROM_BASIC);
                    calcMicropKa();
                    return;
                }
            }
            res = new Tautomerization();
            res.setMolecule(mol);
            res.setSymmetryFiltering(false);
            res.setResChargeCalc(true);
            res.setResonantCalc(true);
            res.setMajorResonantCalc(true);
            res.createDACouples();
            res.setResChargeCalc(false);
            int resCount = res.getTCount();
            if (resCount == 1) {
                resCount = 0;
                mol = oMol;
                return;
            } else {
                for (int i = 0; i < resCount; i++) {
                    mol = res.getTMolecule(i);
                    nchg = 0;
                    pchg = 0;
                    for (int j = 0; j < ac; j++) {
                        MolAtom a = mol.getAtom(j);
                        int chg = a.getCharge();
                        if (chg != 0) {
                            if (chg < 0) {
                                nchg++;
                            } else {
                                if (chg > 0) {
                                    pchg++;
                                }
                            }
                        }
                    }
                    if (pchg > c[1]) {
                        continue;
                    }
                    if (nchg > c[0]) {
                        continue;
                    }
                    mol.dearomatize();
                    mol.aromatize(MoleculeGraph.AROM_BASIC);
                    calcMicropKa();
                }
            }

        }
    }

    private void storeMpKa() {
        int LL = pkalc.pkaAtomCount;
        int L = pkalc.macropKaCount;
        for (int i = 0; i < L; i++) {
        }
    }

    /**
     * Returns {negative, positive} counts of charged atoms. A nitrogen whose real bonds plus
     * implicit hydrogens equal 4, such as an ammonium, counts as neutral.
     */
    private int[] getCharges() {
        int ac = mol.getAtomCount();
        int c[] = new int[2];
        for (int i = 0; i < ac; i++) {
            MolAtom a = mol.getAtom(i);
            int chg = a.getCharge();
            if (chg != 0) {
                int pc = a.getAtno();
                if (pc == 7) {
                    int n = a.getRealBondCount() + a.getImplicitHcount();
                    if (n == 4) {
                        chg = 0;
                    }
                }
                if (chg < 0) {
                    c[0]++;
                } else {
                    if (chg > 0) {
                        c[1]++;
                    }
                }
            }
        }
        return c;
    }

    public boolean getCriticalErrorFlag() {
        return pkalc.criticalError;
    }

    public void setMspHCalc(boolean mspH) {
        mspHCalc = mspH;
    }

    public void setMspH(boolean mspHCalcReady) {
        mspHAvailable = mspHCalcReady;
    }

    public void setMajorpH(double mpH) {
        majpH = mpH;
    }

    public void setDefaultMajpH() {
        majpH = 7.4;
    }

    /**
     * Lazily fills pHMsDist for every species over the grid from setpH, replaying the stored links
     * at each pH. This needs mspHCalc and a species distribution; setMspH(true) then caches the
     * table until calculatepKa clears it. Degenerate species are weighted by TO. With no centers,
     * species 0 is 100% at every grid point.
     */
    public double[] getMspH(int msIndex) {
        int ionCount = getIonizableAtomCount();
        if (!mspHAvailable) {
            pHMsDist = new double[microSpecCount][pHStepCount + 1];
            if (mspHCalc & speciesDistribution) {
                if (symmetric) {
                    setDegIndex();
                }
                for (int i = 0; i <= pHStepCount; i++) {
                    recalcSpeciesOrder(pHPoints[i]);
                    calcMsDistribution(pHPoints[i]);
                    for (int j = 0; j < microSpecCount; j++) {
                        if (symmetric) {
                            pHMsDist[j][i] = TO[j] * msdist[j];
                        } else {
                            pHMsDist[j][i] = msdist[j];
                        }
                    }
                }
                setMspH(true);
            }
        }
        if (ionCount == 0) {
            for (int i = 0; i <= pHStepCount; i++) {
                pHMsDist[0][i] = 100;
            }
        }
        return pHMsDist[msIndex];
    }

    /**
     * Single-pH version that is not cached; it overwrites msdist and msOrd for that pH.
     */
    public double[] getMspH(double pH) {
        double pHMs[] = new double[microSpecCount];
        if (symmetric) {
            setDegIndex();
        }
        recalcSpeciesOrder(pH);
        calcMsDistribution(pH);
        for (int j = 0; j < microSpecCount; j++) {
            if (symmetric) {
                pHMs[j] = TO[j] * msdist[j];
            } else {
                pHMs[j] = msdist[j];
            }
        }
        return pHMs;
    }

    public void setDegIndex() { // counts identical micro species by their SMILES
        // Duplicates after the first get TO 0 and raise the first one's count, so species 1 and 2
        // with equal SMILES give TO[1] = 2 and TO[2] = 0. If any SMILES export throws, every
        // weight stays 1.
        String smiles[] = new String[microSpecCount];
        boolean unkonwAromAtom = false;
        for (int i = 0; i < microSpecCount; i++) {
            Molecule x = getMicroSpecies(i);
            try {
                smiles[i] = x.toFormat("smiles");
            } catch (IllegalArgumentException ex2) {
                unkonwAromAtom = true;
            } catch (NullPointerException ex){
                unkonwAromAtom = true;
            }
        }
        if (TO == null) {
            TO = new int[microSpecCount];
        }
        for (int i = 0; i < microSpecCount; i++) {
            TO[i] = 1;
        }
        if (unkonwAromAtom) {
            return;
        }
        for (int i = 0; i < microSpecCount; i++) {
            String s0 = smiles[i];
            if (s0.equals("deleted")) {
                continue;
            }
            for (int j = i + 1; j < microSpecCount; j++) {
                String s1 = smiles[j];
                if (s0.equals(s1)) {
                    smiles[j] = "deleted";
                    TO[j] = 0;
                    TO[i]++;
                }
            }
        }
    }

    public int getDegIndex(int i) {
        return TO[i];
    }

    /**
     * Needs the grid distribution from getMspH. The net charge at each grid pH is Σ(positive -
     * negative centers)·percent/100, and the pH with the smallest absolute net charge, found by
     * sorting |charge| in descending order, is returned, so pI is always a grid point. For
     * example, charges 0.3, -0.05 and -0.6 at pH 6, 7 and 8 give pI 7.
     */
    public double calcpI() {
        if (mspHAvailable) {
            int c[] = getSpeciesCharge(microSpecCount - 1);
            boolean zwitterion = false;
            pI = Double.NaN;
            int mspCharge = 0;
            pHCharge = new double[pHStepCount + 1];
            int pHIndex[] = new int[pHStepCount + 1];
            for (int i = 0; i <= pHStepCount; i++) {
                pHIndex[i] = i;
            }
            for (int i = 0; i <= pHStepCount; i++) {
                double brutCharge = 0;
                for (int j = 0; j < microSpecCount; j++) {
                    c = getSpeciesCharge(j);
                    mspCharge = c[1] - c[0];
                    brutCharge += mspCharge * pHMsDist[j][i] / 100;
                }
                pHCharge[i] = brutCharge;
            }
            for (int i = 0; i <= pHStepCount - 1; i++) {
                for (int j = i + 1; j <= pHStepCount; j++) {
                    if (Math.abs(pHCharge[i]) < Math.abs(pHCharge[j])) {
                        double w = pHCharge[i];
                        pHCharge[i] = pHCharge[j];
                        pHCharge[j] = w;
                        int indx = pHIndex[i];
                        pHIndex[i] = pHIndex[j];
                        pHIndex[j] = indx;
                    }
                }
            }
            pI = pHPoints[pHIndex[pHStepCount]];
        }
        return pI;
    }

    /**
     * Returns the net charges in calcpI's sorted order of |charge|, not in grid order.
     */
    public double[] getMacroChargeDist() {
        return pHCharge;
    }

    public Molecule getMspHMolecule(int msIndex) {
        Molecule mspecies = getMicroSpecies(msIndex);
        return mspecies;
    }

    public double[] getpH() {
        return pHPoints;
    }

    private void setpH() {
        // The step count is rounded. The defaults of 0 to 14 by 1 give 14 steps and 15 points; 2
        // to 12 by 0.5 gives 20 steps and 21 points.
        pHStepCount = (int) Math.round((pHUpper - pHLower) / pHStepSize);
        pHPoints = new double[pHStepCount + 1];
        for (int i = 0; i <= pHStepCount; i++) {
            pHPoints[i] = pHLower + i * pHStepSize;
        }
    }

    public void setpHL(double pHL) {
        pHLower = pHL;
    }

    public void setpHU(double pHU) {
        pHUpper = pHU;
    }

    public void setpHS(double pHS) {
        pHStepSize = pHS;
    }

    public int[] getSpecialGroups() {
        return pkalc.pg.carboxy;
    }

    public boolean isSymmetric() {
        if (symmetric) {
            return true;
        }
        return false;
    }
}

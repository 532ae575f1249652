/*
 * Computes partial atomic charges for a Molecule in two stages, sigma and then pi. Each stage is
 * an iterative exchange between bonded atoms, driven by per-type polynomials in charge taken from
 * AOE and piAOE. calcCharges first runs initChargeCalc to build per-atom tables: symbols, aromatic
 * and non-aromatic rings, PolarGroups data, delocalisable atoms, atom types and ring-resonance
 * partners. It then seeds formal charges with setInitialCharge, runs calcSigmaCharge, seeds again,
 * runs calcPiCharge and adds any charge beyond ±1. Several breadth-first walks share the scratch
 * fields sAtoms, sphSize and delocIsland, so each walk's result must be read before another walk
 * starts. calcMajorResonanceCharge averages the charges over resonance structures, and the
 * polarizability methods turn the final charges into per-atom and molecular values.
 */
package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

/**
 * All state of one calculation lives in instance fields that every calculation and every graph
 * walk rewrites, so one instance serves one calculation at a time.
 */
public class Charge {
    /**
     * Created and configured in calcMajorResonanceCharge; it stays null until that method runs.
     */
    private Tautomerization resonance;
    /**
     * The molecule being charged; calcMajorResonanceCharge points it at each resonance structure
     * in turn and finally back at oMol.
     */
    protected Molecule mol;
    /**
     * Holds the value from cloneMoleculeWithDocument that calcMajorResonanceCharge restores into
     * mol after the resonance loop.
     */
    private Molecule oMol;
    protected PolarGroups pg;
    /**
     * Filled from mol.getAtomArray() by initMolArrays and indexed by heavy-atom index below
     * MOLATOMS.
     */
    public MolAtom[] atomArray;
    private MolAtom[] oAtoms;
    private int[] atomIndexMap;
    /**
     * Running sums of the iterative stages. calcSigmaCharge copies them into Qsigma after each
     * round. calcPiCharge clears the heavy-atom part first and then copies them into Qpi.
     */
    private double[] accumCharge;
    /**
     * Scratch values for mesomerEffect, one per filled stereoPos slot, in slot order; 28 entries
     * to match stereoPos.
     */
    private double[] arEleNe;
    /**
     * Atom lists of the aromatic rings, ordered by getAromaticRings so that smaller rings come
     * first; findSmallestAraRing takes the first hit and getLargestAraRingIndex the last.
     */
    protected int[][] aAtoms;
    private double molPol;
    private boolean polCharge;
    /**
     * Cache of ring positions for setStereoPosFMR, one row per aromatic atom: [0] the atom, [1] to
     * [3] the positions found, -1 until found.
     */
    int[][] spp;
    protected boolean[] isArom;
    protected boolean[] isInRing;
    /**
     * Atom lists of the non-aromatic rings, used for isInRing, the semi-aromatic rating and the
     * ring-size queries.
     */
    protected int[][] nonAring;
    /**
     * bHtab[a][b] gives the index mol.getBond expects for the bond between a and b;
     * getValenceState counts an entry of -2 as one bond.
     */
    protected int[][] bHtab;
    /**
     * cHtab[i] lists the neighbours of atom i; entries at or above MOLATOMS stand for implicit
     * hydrogens, which getSymbol reports as H.
     */
    public int[][] cHtab;
    /**
     * The three charge arrays hold MOLATOMS + IMPLICITH entries, implicit hydrogens after the
     * heavy atoms; setTotalCharge keeps Qsum equal to Qsigma + Qpi.
     */
    protected double[] Qsigma;
    protected double[] Qpi;
    protected double[] Qsum;
    /**
     * Starting charges that setInitialCharge builds from formal charges and then adds to Qsigma;
     * cleared at the start of every setInitialCharge call.
     */
    private double[] spsChg;
    protected String[] aSymbol;
    /**
     * Set by getComplexAtomCharge when any atom's formal charge lies beyond ±1; calcCharges then
     * calls setComplexCharge.
     */
    private boolean complexAtomCharge;
    /**
     * Per-atom part of the formal charge beyond ±1, for example 2 for a charge of +3; 0 elsewhere.
     */
    private int[] complexCharge;
    /**
     * Heavy-atom count of mol at the last initChargeCalc or initHMOCalc; indices at or above it
     * are implicit hydrogens.
     */
    public int MOLATOMS;
    /**
     * Implicit-hydrogen count at the same moment; the charge arrays are sized MOLATOMS +
     * IMPLICITH.
     */
    protected int IMPLICITH;
    /**
     * Number of aromatic rings found by getAromaticRings.
     */
    protected int aRingNumber;
    /**
     * Number of distinct aromatic atoms; an atom shared by two rings is counted once.
     */
    int arCount;
    /**
     * When true, initChargeCalc reuses ring, group and type data from the previous run.
     * finishChargeCalc leaves it true only in pKa mode.
     */
    protected boolean baseInfoAvailable;
    /**
     * Up to 28 ring positions onto which mesomerEffect spreads one exchange term; -1 marks an
     * empty slot. 28 is four rows of seven from araDist.
     */
    int[] stereoPos;
    /**
     * Permutation of the raw aromatic-ring indices that getAromaticRings sorts and then uses to
     * fill aAtoms.
     */
    int[] ringOrder;
    double[] EWD;
    /**
     * arIndex lists the aromatic atoms in index order; atIndex maps an aromatic atom back to its
     * slot, which RRPairs rows use.
     */
    int[] arIndex;
    int[] atIndex;
    /**
     * 1 marks an atom that takes part in the pi stage, -1 one excluded by isRightAtom, and 0 one
     * switched off later by the hyperconjugation steps. Tests check both == 1 and != -1, so the
     * three values are not interchangeable.
     */
    public int[] delocAble;
    /**
     * Distance from the start atom of each member of the latest walk; 0 means unvisited, and it
     * stays 0 for the start atom.
     */
    private int[] delocIsland;
    /**
     * Row index into AOE chosen by setSigmaEleNeType; the decreased-type logic can later change it
     * to 2.
     */
    protected int[] sigmaAtomType;
    /**
     * Row index into piAOE chosen by setPiEleNeType and the decreased-type logic; only meaningful
     * for atoms with delocAble 1.
     */
    private int[] piAtomType;
    /**
     * For each nitrogen, a nitrogen neighbour, stored in both directions by setAzaBonds; -1 when
     * there is none.
     */
    protected int[] aza;
    /**
     * One row per aromatic atom (by atIndex) with up to three triples: partner atom, ring index
     * and ring size; -1 where unused. Built by setRingResonance.
     */
    protected int[][] RRPairs;
    public double[] cyanoInc;
    private int[][] araDist;
    /**
     * Members of the latest walk in visiting order; unused slots hold -1. The walks also use it as
     * their queue.
     */
    public int[] sAtoms;
    /**
     * 1 for atoms of non-aromatic rings that isSemiAromaticRing rates 100 or 200.
     */
    protected int[] sAra;
    /**
     * Records which decreased-type case setDecreasedEleNeType chose: codes 1 to 4 come from the
     * simple path and 100 from the vinyl path. reSetDecreasedEleNeType replays it without walking
     * the graph.
     */
    private int[] piDecType;
    /**
     * Number of valid entries in sAtoms after the latest walk.
     */
    private int sphSize;
    /**
     * Set when a hydrogen has more than one neighbour; the calculation still goes on.
     */
    boolean hValenceError;
    /**
     * True while calcMajorResonanceCharge runs. It disables reparametrisation and ring-resonance
     * pairs, and calcPiCharge falls back to plain sums where it would read RRPairs.
     */
    boolean resonanceCharge;
    /**
     * Set by setCriticalErrorFlag. Calculations stop early and the charge getters answer 0 while
     * it is set.
     */
    public boolean criticalError;
    /**
     * Size and index of the aromatic ring that mesomerEffect works on, set by setRing or taken
     * from RRPairs just before each call.
     */
    protected int ringSize;
    protected int ringIndex;
    private boolean hyperconjugate;
    /**
     * Island size set by getResonanceIsland and calcExtendedDelocPath; calcHMO only hands an
     * island to HMO when it is larger than 1.
     */
    public int maxDelocLength;
    /**
     * hyperC marks carbons made delocalisable by extendWithHyperCon for one HMO walk; hconj marks
     * carbons accepted by isHyperconjugate in isRightAtom.
     */
    public int[] hyperC;
    public int[] hconj;
    HMO hmo;
    /**
     * Per island member, the summed squared eigenvector entries computed in calcHMO; ccsum is
     * their total, used to normalise the shares.
     */
    double[] cc;
    double ccsum;
    int semiACount;
    /**
     * pKa mode: formal charges are spread differently, reparametrisation is off and base
     * information is kept between runs.
     */
    boolean pKaCalc;
    boolean cantaurFlag;
    protected boolean nitroFlag;
    protected boolean esterFlag;
    protected boolean etherFlag;
    protected boolean ketoFlag;
    protected boolean cyanoFlag;
    private boolean vinilPathBreaked;
    boolean takeMajorRes;
    boolean allowHypConj;
    protected int aromatizationType;
    /**
     * 1 for atoms whose pi values use the altered piAOE rows; null when reparametrisation is off.
     */
    int[] reParAtom;
    /**
     * The code compares pg.carboxy and pg.groupProperty with numeric literals rather than with
     * these names. The values 500, 600, 700, 800, 900, 1000 and 1100 each appear twice across the
     * two blocks, so a literal cannot be tied to one name by value alone.
     */
    protected final int ALKOXY = 3;
    protected final int ESTER = 2;
    protected final int KETO = 1;
    protected final int NO2 = 100;
    protected final int CONH2 = 200;
    protected final int CARBOXYL = 300;
    protected final int CYANO = 400;
    protected final int PhCONH2 = 500;
    protected final int CARBAMOYL = 600;
    protected final int PhCARBAMOYL = 700;
    protected final int RNHSO2 = 800;
    protected final int ROH = 900;
    protected final int ROR = 1000;
    protected final int ArOAr = 1100;
    protected final int RNO = 1200;
    protected final int ARNO2 = 1300;
    protected final int HALOGEN = 1400;
    protected final int AMIDINE = 1500;
    protected final int GUANIDINE = 1600;
    protected final int IMIDLIKE = 1700;
    protected final int OXYM = 1800;
    protected final int HYDRAZIDE = 1820;
    protected final int OXYM_ESTER = 1830;
    protected final int ETIN = 1840;
    /**
     * The values 11, 12 and 18 are the ones setInitialCharge and isSemiAromaticRing compare with
     * pg.groupType.
     */
    protected final int CARBAMIDE = 10;
    protected final int THIOAMIDE = 11;
    protected final int THIOCARBAMIDE = 12;
    protected final int AMIDE = 13;
    protected final int COOR = 14;
    protected final int ARNHCOOR = 15;
    protected final int RNHCOOR = 16;
    protected final int CARBACID = 17;
    protected final int THIOKETO = 18;
    protected final int SULFATEESTER = 19;
    protected final int PHOSPHATEESTER = 20;
    protected final int OKETO = 21;
    protected final int CSOR = 22;
    protected final int AROR = 23;
    protected final int ARACYANO = 24;
    protected final int SULFONAMIDE = 850;
    protected final int RCONHR = 409;
    protected final int RCONHCOR = 410;
    protected final int RNHCONHR = 411;
    protected final int SEMIARAESTHER = 412;
    protected final int SEMIARACARBAZID = 420;
    protected final int ALDEHYDE = 421;
    protected final int RSO2 = 422;
    protected final int ESTER_ROR = 500;
    protected final int NITRONICACID = 600;
    protected final int RSO3H = 700;
    protected final int PRE_RSO2 = 800;
    protected final int PROTONATED = 900;
    protected final int DEPROTONATED = 1000;
    protected final int ARA_KETO = 1100;
    protected final int H3PO4 = 3000;
    protected final int ISOCYANATE = 3100;
    protected final int KETENEROOT = 3200;
    protected final int SEMI_RSO2 = 3500;
    protected final int DIAZONIUM_CATION = 3600;
    /**
     * Rows of three coefficients a, b and c, indexed by sigmaAtomType; getSigmaTypeEleNe evaluates
     * a + b·q + c·q². Static and only read by the code here, so all instances share it.
     */
    private static final double[][] AOE;
    /**
     * Per-instance pi rows indexed by piAtomType, evaluated like AOE. reParametrization and
     * resetPiAOE overwrite rows 12, 13 and 15 to 18 in place.
     */
    private double[][] piAOE;
    
    /**
     * Gives each instance its own piAOE table, so rewriting rows in one instance cannot reach
     * another. Row 24 serves only for its row sum, because getPiTypeEleNe evaluates that type with
     * an exponential.
     */
    public Charge() {
        super();
        this.complexAtomCharge = false;
        this.complexCharge = null;
        this.baseInfoAvailable = false;
        this.stereoPos = null;
        this.cyanoInc = null;
        this.araDist = (int[][])null;
        this.sAtoms = null;
        this.piDecType = null;
        this.maxDelocLength = 0;
        this.ccsum = 0.0;
        this.pKaCalc = false;
        this.cantaurFlag = false;
        this.nitroFlag = false;
        this.esterFlag = false;
        this.etherFlag = false;
        this.ketoFlag = false;
        this.cyanoFlag = false;
        this.vinilPathBreaked = false;
        this.allowHypConj = false;
        this.aromatizationType = -1;
        this.reParAtom = null;
        this.piAOE = new double[][] { { 10.09, 11.73, 2.87 }, { 7.73, 8.16, 1.81 }, { 7.95, 9.73, 2.67 }, { 5.6, 8.93, 2.94 },
                { 10.09, 11.73, 2.87 }, { 5.9, 6.1, 1.26 }, { 4.95, 6.23, 2.03 }, { 6.77, 7.42, 1.57 }, { 2.6, 3.8, 1.22 },
                { 4.63, 4.28, 1.08 }, { 3.27, 5.05, 0.68 }, { 5.26, 8.4, 2.76 }, { 7.91, 14.76, 6.85 }, { 6.6, 10.32, 3.72 },
                { 4.54, 11.86, 7.32 }, { 7.34, 13.86, 9.64 }, { 6.5, 9.69, 5.49 }, { 5.2, 9.68, 4.48 }, { 4.95, 8.81, 3.86 },
                { 5.07, 5.56, 1.17 }, { 7.34, 13.86, 9.64 }, { 7.91, 8.38, 1.36 }, { 6.5, 9.69, 5.49 }, { 4.54, 11.86, 7.32 },
                { 5.64, 0.0, 1.1654 } };
    }
    
    /**
     * An ordinary void method that shares the class name, not a constructor, so new Charge() never
     * runs it. It sets mol without clearing hValenceError, unlike setMolecule, and calculates only
     * when the validity checks pass; callers then read getCriticalErrorFlag.
     */
    public void Charge(final Molecule m) {
        this.mol = m;
        this.setCriticalErrorFlag();
        if (!this.criticalError) {
            this.calcCharges();
        }
    }
    
    public boolean getCriticalErrorFlag() {
        return this.criticalError;
    }
    
    public void setTakeMajorResonanceContributors(final boolean majorRes) {
        this.takeMajorRes = majorRes;
    }
    
    /**
     * Stops at the first atom that breaks a rule, so later atoms are not examined. With a valence
     * error, hydrogen fails above valence 1, and atomic numbers up to 10 fail above 4 unless isRNO
     * accepts them. Every other case fails when the atomic number is above 10 with valence above 8
     * or when isMetal says no. So boron to fluorine with a valence error and valence up to 4 also
     * fail, because isMetal rejects 5 to 9.
     */
    protected void setCriticalErrorFlag() {
        this.criticalError = false;
        for (int n = this.mol.getAtomCount(), i = 0; i < n; ++i) {
            final MolAtom a = this.mol.getAtom(i);
            final int pc = a.getAtno();
            if (a.hasValenceError()) {
                final int vc = a.getValence();
                if (pc == 1 && vc > 1) {
                    this.criticalError = true;
                    return;
                }
                if (pc <= 10 && vc > 4) {
                    if (!this.isRNO(a)) {
                        this.criticalError = true;
                        return;
                    }
                }
                else {
                    if (pc > 10 && vc > 8) {
                        this.criticalError = true;
                        return;
                    }
                    if (!this.isMetal(pc, a)) {
                        this.criticalError = true;
                        return;
                    }
                }
            }
            else if (pc == 7) {
                // Without a valence error only anionic nitrogen is checked: bonds plus implicit
                // hydrogens plus the size of the charge must not pass 3. Two bonds, one implicit
                // hydrogen and charge −1 give 2 + 1 + 1 = 4 and fail; without the hydrogen they
                // give 3 and pass.
                final int chg = a.getCharge();
                if (chg < 0) {
                    final int absChg = -1 * chg;
                    final int implicitHCount = a.getImplicitHcount();
                    final int v = a.getBondCount() + (implicitHCount + absChg);
                    if (v <= 3) {
                        continue;
                    }
                    this.criticalError = true;
                    return;
                }
                else {
                    continue;
                }
            }
        }
    }
    
    /**
     * Judges only by bond count and atomic number. More than six bonds, or an atomic number in
     * 5–9, 14–17, 33–35, 52–53 or 84–85, gives false; every other number, including 1, 2 and 10,
     * gives true. It is called only for atoms that already report a valence error.
     */
    private boolean isMetal(final int pc, final MolAtom a) {
        final int bc = a.getBondCount();
        if (bc > 6) {
            return false;
        }
        if (pc >= 5 && pc <= 9) {
            return false;
        }
        if (pc >= 14 && pc <= 17) {
            return false;
        }
        if (pc >= 33 && pc <= 35) {
            return false;
        }
        if (pc >= 52 && pc <= 53) {
            return false;
        }
        if (pc >= 84 && pc <= 85) {
            return false;
        }
        return true;
    }
    
    /**
     * setCarboxylGroup reads this flag when it rebuilds pg, so it only affects a calculation that
     * rebuilds the base information.
     */
    public void setCanTaurFlag(final boolean ee) {
        this.cantaurFlag = ee;
    }
    
    /**
     * Only switches the molecule and re-runs the validity check; charges come later from
     * calcCharges or calcMajorResonanceCharge. hValenceError is cleared here because
     * setSigmaEleNeType can only set it.
     */
    public void setMolecule(final Molecule mol) {
        this.mol = mol;
        this.hValenceError = false;
        this.setCriticalErrorFlag();
    }
    
    public Molecule getMolecule() {
        return this.mol;
    }
    
    public boolean getHValenceError() {
        return this.hValenceError;
    }
    
    /**
     * Builds every table the two stages read. MOLATOMS and IMPLICITH are read first because
     * initArrays sizes the charge arrays from them. When baseInfoAvailable is true, the symbol,
     * ring, group, aza and type arrays from the earlier run are reused, and only delocAble, the
     * atom types and the replayed decreased types are redone. The molecule must therefore have the
     * same atoms as in that run.
     */
    public void initChargeCalc() {
        this.MOLATOMS = this.mol.getAtomCount();
        this.IMPLICITH = this.mol.getImplicitHcount();
        this.initArrays();
        // By now initArrays has allocated fresh charge arrays, so a rejected molecule leaves
        // zeroed charges behind, and the getters answer 0 anyway.
        if (this.criticalError) {
            return;
        }
        // Order matters in this block: aSymbol must be filled before any getSymbol call, and pg
        // must exist before setDelocAbleAtoms, setEleneType and isSemiAromaticRing read
        // pg.carboxy.
        if (!this.baseInfoAvailable) {
            this.cyanoInc = new double[this.MOLATOMS];
            this.complexCharge = new int[this.MOLATOMS];
            this.araDist = new int[9][7];
            this.stereoPos = new int[28];
            this.hconj = new int[this.MOLATOMS];
            this.piAtomType = new int[this.MOLATOMS];
            this.sigmaAtomType = new int[this.MOLATOMS];
            this.piDecType = new int[this.MOLATOMS];
            this.aSymbol = new String[this.MOLATOMS];
            this.sAra = new int[this.MOLATOMS];
            this.spsChg = new double[this.MOLATOMS];
            this.setProtonCount();
            this.getAromaticRings();
            this.setCarboxylGroup();
            this.aza = new int[this.MOLATOMS];
            this.setAzaBonds();
            this.complexAtomCharge = false;
            this.getComplexAtomCharge();
        }
        if (!this.baseInfoAvailable) {
            // cancelFalseHConjCarbon needs the hconj marks that isRightAtom leaves during
            // setDelocAbleAtoms, so the two run as a pair. On reuse, resetDelocAbleAtoms reapplies
            // the element rules without the hyperconjugation walk.
            this.setDelocAbleAtoms();
            this.cancelFalseHConjCarbon();
        }
        else {
            this.resetDelocAbleAtoms();
        }
        if (!this.baseInfoAvailable) {
            // Ring-resonance pairs depend only on the ring tables and bond types, so they are
            // built once per base-information cycle.
            this.setRingResonance();
        }
        // Runs on every calculation because the pi types of carbon and nitrogen and the decreased
        // types depend on delocAble, which was just rebuilt.
        this.setEleneType();
        if (!this.baseInfoAvailable) {
            // setSemiAraAtoms calls isSemiAromaticRing, which reads sigmaAtomType and delocAble,
            // so it has to follow setEleneType; setComplexGoupProperty then reads the sAra marks
            // it leaves.
            this.setSemiAraAtoms();
            this.setComplexGoupProperty();
        }
    }
    
    /**
     * Relabels two cases on semi-aromatic rings. An atom with pg.carboxy 2 in a non-aromatic ring
     * marked in sAra gets groupProperty 412. A nitrogen with pg.carboxy 200 or 500 and
     * groupProperty 411 marked in sAra gets 420. These numbers equal SEMIARAESTHER and
     * SEMIARACARBAZID.
     */
    private void setComplexGoupProperty() {
        for (int i = 0; i < this.MOLATOMS; ++i) {
            if (this.pg.carboxy[i] == 2) {
                if (this.isInRing[i] && this.sAra[i] == 1) {
                    this.pg.groupProperty[i] = 412;
                }
            }
            else if ((this.pg.carboxy[i] == 200 || this.pg.carboxy[i] == 500) && this.getSymbol(i).equals("N") && this.sAra[i] == 1 && this.pg.groupProperty[i] == 411) {
                this.pg.groupProperty[i] = 420;
            }
        }
    }
    
    /**
     * Fills aSymbol with each heavy atom's symbol. getSymbol answers from this array, so this must
     * run before any symbol test.
     */
    private void setProtonCount() {
        for (int i = 0; i < this.MOLATOMS; ++i) {
            final MolAtom a = this.mol.getAtom(i);
            this.aSymbol[i] = a.getSymbol();
        }
    }
    
    /**
     * Sigma types go to every heavy atom first, because setDecreasedEleNeType reads sigmaAtomType
     * of the atom and, through isSemiAromaticRing, of its ring partners. Pi types go only to atoms
     * with delocAble 1. A first run works out decreased types by walking the graph and records
     * them in piDecType; a reuse run replays the recorded codes.
     */
    private void setEleneType() {
        for (int i = 0; i < this.MOLATOMS; ++i) {
            this.setSigmaEleNeType(i);
        }
        for (int i = 0; i < this.MOLATOMS; ++i) {
            if (this.delocAble[i] == 1) {
                this.setPiEleNeType(i);
                if (!this.baseInfoAvailable) {
                    this.setDecreasedEleNeType(i);
                }
                else {
                    this.reSetDecreasedEleNeType(i);
                }
            }
        }
    }
    
    /**
     * Replays the case recorded in piDecType; code 0 changes nothing. Qsigma is freshly allocated
     * by initArrays on every run, so adding 0.2 again here does not build up across runs.
     */
    private void reSetDecreasedEleNeType(final int atom) {
        switch (this.piDecType[atom]) {
            case 1: {
                this.piAtomType[atom] = 21;
                break;
            }
            case 2: {
                this.piAtomType[atom] = 20;
                break;
            }
            case 3: {
                this.Qsigma[atom] += 0.2;
                this.piAtomType[atom] = 22;
                break;
            }
            case 4: {
                this.Qsigma[atom] += 0.2;
                this.piAtomType[atom] = 17;
                break;
            }
            case 100: {
                this.sigmaAtomType[atom] = 2;
                break;
            }
        }
    }
    
    /**
     * Applies only to atoms with piAtomType 14 and sigmaAtomType 4, which setSigmaEleNeType gives
     * only to a non-aromatic three-connected nitrogen, and only when isAraConnect accepts the
     * atom. isVinilAliphaticIsland always runs first and leaves its walk in sAtoms and
     * delocIsland. Both decrease methods scan that walk, so the call order cannot be changed.
     */
    private void setDecreasedEleNeType(final int atom) {
        if (this.piAtomType[atom] == 14 && this.sigmaAtomType[atom] == 4 && this.isAraConnect(atom)) {
            if (this.isVinilAliphaticIsland(atom, 3)) {
                this.setVinilAliPiDecreas(atom);
            }
            else {
                this.setSimpleAliPiDecreas(atom);
            }
        }
    }
    
    /**
     * Scans the walk left by isVinilAliphaticIsland for the first atom at distance 2 or 3 whose
     * pg.carboxy is in the lists below, then changes the start atom's pi type. notFind turns true
     * at the first match and ends the scan. At distance 2, codes 1200, 100 and 400 give type 21
     * and codes 1 and 2 give type 20. At distance 3 they give 22 and 17, and Qsigma also rises by
     * 0.2. The chosen case is stored in piDecType.
     */
    private void setSimpleAliPiDecreas(final int atom) {
        boolean notFind = false;
        for (int j = 0; j < this.sphSize && !notFind; ++j) {
            final int a = this.sAtoms[j];
            final int d = this.delocIsland[a];
            if (d == 2) {
                final int t = this.pg.carboxy[a];
                if (t == 1200 || t == 100 || t == 400) {
                    this.piAtomType[atom] = 21;
                    notFind = true;
                    this.piDecType[atom] = 1;
                }
                else {
                    // Any other code at this distance leaves the atom unchanged, and the scan
                    // moves on to the next member.
                    if (t != 1 && t != 2) {
                        continue;
                    }
                    this.piAtomType[atom] = 20;
                    notFind = true;
                    this.piDecType[atom] = 2;
                }
            }
            else if (d == 3) {
                final int t = this.pg.carboxy[a];
                if (t == 1200 || t == 100 || t == 400) {
                    this.Qsigma[atom] += 0.2;
                    this.piAtomType[atom] = 22;
                    notFind = true;
                    this.piDecType[atom] = 3;
                }
                else {
                    if (t != 1) {
                        if (t != 2) {
                            continue;
                        }
                    }
                    this.Qsigma[atom] += 0.2;
                    this.piAtomType[atom] = 17;
                    notFind = true;
                    this.piDecType[atom] = 4;
                }
            }
        }
    }
    
    /**
     * Used when isVinilAliphaticIsland found a breaking group along a path. The first member at
     * distance 2 or 3 with pg.carboxy 1200, 100, 400, 1, 2 or 300 switches the start atom to
     * sigmaAtomType 2 and records code 100. Both distance branches do the same, so only the
     * distance range and the code list decide.
     */
    private void setVinilAliPiDecreas(final int atom) {
        boolean notFind = false;
        for (int j = 0; j < this.sphSize && !notFind; ++j) {
            final int a = this.sAtoms[j];
            final int d = this.delocIsland[a];
            if (d == 2) {
                final int t = this.pg.carboxy[a];
                if (t == 1200 || t == 100 || t == 400) {
                    this.sigmaAtomType[atom] = 2;
                    notFind = true;
                    this.piDecType[atom] = 100;
                }
                else {
                    if (t != 1 && t != 2 && t != 300) {
                        continue;
                    }
                    this.sigmaAtomType[atom] = 2;
                    notFind = true;
                    this.piDecType[atom] = 100;
                }
            }
            else if (d == 3) {
                final int t = this.pg.carboxy[a];
                if (t == 1200 || t == 100 || t == 400) {
                    this.sigmaAtomType[atom] = 2;
                    notFind = true;
                    this.piDecType[atom] = 100;
                }
                else {
                    if (t != 1 && t != 2 && t != 300) {
                        continue;
                    }
                    this.sigmaAtomType[atom] = 2;
                    notFind = true;
                    this.piDecType[atom] = 100;
                }
            }
        }
    }
    
    /**
     * True when the atom is not aromatic and has an aromatic neighbour whose smallest aromatic
     * ring holds any non-carbon atom; that case returns at once. If every aromatic neighbour sits
     * in an all-carbon ring, the result is true only when the atom also lies in a non-aromatic
     * ring whose largest instance isSemiAromaticRing rates 100 or 200.
     */
    private boolean isAraConnect(final int atom) {
        if (this.isArA(atom)) {
            return false;
        }
        boolean araConectionAvailable = false;
        for (int i = 0; i < this.cHtab[atom].length; ++i) {
            final int nb = this.cHtab[atom][i];
            if (nb < this.MOLATOMS && this.isArA(nb)) {
                final int rIndex = this.findSmallestAraRing(nb);
                for (int j = 0; j < this.aAtoms[rIndex].length; ++j) {
                    if (!this.getSymbol(this.aAtoms[rIndex][j]).equals("C")) {
                        return true;
                    }
                }
                araConectionAvailable = true;
            }
        }
        // Reached only with an all-carbon aromatic neighbour; getLargestRingIndex picks the
        // largest non-aromatic ring holding the atom.
        if (araConectionAvailable && this.isInRing[atom]) {
            final int info = this.isSemiAromaticRing(this.getLargestRingIndex(atom));
            if (info == 200 || info == 100) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Runs one full calculation on the current mol. setInitialCharge runs twice. The first call
     * seeds Qsigma with the formal-charge shares, so the first sigma round sees them.
     * calcSigmaCharge then replaces Qsigma with its own sums, and the second call lays the same
     * shares back on top before the pi stage.
     */
    public void calcCharges() {
        this.initChargeCalc();
        if (this.criticalError) {
            return;
        }
        // Reparametrised pi rows are skipped in pKa mode and for resonance structures; a null
        // reParAtom makes getPiTypeEleNe and finishChargeCalc keep the default rows.
        if (!this.pKaCalc && !this.resonanceCharge) {
            this.setReparametrizableAtoms();
        }
        else {
            this.reParAtom = null;
        }
        this.setInitialCharge();
        this.calcSigmaCharge();
        this.setInitialCharge();
        this.calcPiCharge();
        // Charge beyond ±1 on one atom was held back by setInitialCharge and is added to Qsigma
        // only after both stages.
        if (this.complexAtomCharge) {
            this.setComplexCharge();
        }
        this.finishChargeCalc();
    }
    
    /**
     * Debug dump to standard error, numbering atoms from 1.
     */
    private void printChg() {
        for (int i = 0; i < this.MOLATOMS; ++i) {
            System.err.println("Atom " + (i + 1) + "   Qsum  " + this.Qsum[i] + "  Qpi " + this.Qpi[i]);
        }
    }
    
    /**
     * Marks oxygen and sulfur atoms, and atoms with pg.carboxy 1400, that have at least one heavy
     * aromatic neighbour; getPiTypeEleNe switches to the altered rows for exactly these atoms.
     */
    private void setReparametrizableAtoms() {
        this.reParAtom = new int[this.MOLATOMS];
        for (int i = 0; i < this.MOLATOMS; ++i) {
            if (this.getSymbol(i).equals("O") || this.getSymbol(i).equals("S")) {
                if (this.isAraNb(i)) {
                    this.reParAtom[i] = 1;
                }
            }
            else if (this.pg.carboxy[i] == 1400 && this.isAraNb(i)) {
                this.reParAtom[i] = 1;
            }
        }
    }
    
    /**
     * The bound check skips implicit-hydrogen indices, so only heavy aromatic neighbours count.
     */
    private boolean isAraNb(final int ai) {
        for (int i = 0; i < this.cHtab[ai].length; ++i) {
            final int nb = this.cHtab[ai][i];
            if (nb < this.MOLATOMS && this.isArA(nb)) {
                return true;
            }
        }
        return false;
    }
    
    private void reParametrization(final int ai) {
        if (this.getSymbol(ai).equals("O")) {
            this.piAOE[12][0] = 4.54;
            this.piAOE[12][1] = 11.86;
            this.piAOE[12][2] = 7.32;
        }
        else if (this.getSymbol(ai).equals("S")) {
            this.piAOE[13][0] = 6.6;
            this.piAOE[13][1] = 10.32;
            this.piAOE[13][2] = 3.72;
        }
        else if (this.getSymbol(ai).equals("F")) {
            this.piAOE[15][0] = 4.04;
            this.piAOE[15][1] = 10.46;
            this.piAOE[15][2] = 6.02;
        }
        else if (this.getSymbol(ai).equals("Cl")) {
            this.piAOE[16][0] = 5.44;
            this.piAOE[16][1] = 12.56;
            this.piAOE[16][2] = 8.22;
        }
        else if (this.getSymbol(ai).equals("Br")) {
            this.piAOE[17][0] = 5.2;
            this.piAOE[17][1] = 9.68;
            this.piAOE[17][2] = 4.48;
        }
        else if (this.getSymbol(ai).equals("I")) {
            this.piAOE[18][0] = 4.95;
            this.piAOE[18][1] = 8.81;
            this.piAOE[18][2] = 3.86;
        }
    }
    
    /**
     * Restores rows 12, 13 and 15 to 18 to the values the constructor sets.
     */
    private void resetPiAOE() {
        this.piAOE[12][0] = 7.91;
        this.piAOE[12][1] = 14.76;
        this.piAOE[12][2] = 6.85;
        this.piAOE[13][0] = 6.6;
        this.piAOE[13][1] = 10.32;
        this.piAOE[13][2] = 3.72;
        this.piAOE[15][0] = 7.34;
        this.piAOE[15][1] = 13.86;
        this.piAOE[15][2] = 9.64;
        this.piAOE[16][0] = 6.5;
        this.piAOE[16][1] = 9.69;
        this.piAOE[16][2] = 5.49;
        this.piAOE[17][0] = 5.2;
        this.piAOE[17][1] = 9.68;
        this.piAOE[17][2] = 4.48;
        this.piAOE[18][0] = 4.95;
        this.piAOE[18][1] = 8.81;
        this.piAOE[18][2] = 3.86;
    }
    
    /**
     * Replaces Qsum, Qsigma and Qpi by their mean over the resonance structures from
     * Tautomerization. Each structure is aromatized with AROM_GENERAL and charged, and its values
     * are read through aImp, so entry j collects the value of structure atom aImp[j]. Afterwards
     * mol is restored and calcCharges runs once more on the starting molecule. That run fills
     * every other table before the averages overwrite the three charge arrays.
     */
    public void calcMajorResonanceCharge() {
        this.resonanceCharge = true;
        // Holding this value lets mol be restored after it is pointed at each structure.
        this.oMol = this.mol.cloneMoleculeWithDocument();
        final int impHc = this.oMol.getImplicitHcount() + this.oMol.getExplicitHcount();
        Molecule mol = this.oMol;
        // Set before the loop's calcCharges calls and reset to -1 before the final run on the
        // starting molecule.
        this.aromatizationType = 2;
        this.resonance = new Tautomerization();
        this.resonance.setMolecule(this.mol);
        this.resonance.setSymmetryFiltering(false);
        this.resonance.setResChargeCalc(true);
        this.resonance.setResonantCalc(true);
        this.resonance.setMajorResonantCalc(true);
        this.resonance.setStoreAtomIndex(true);
        this.resonance.createDACouples();
        final int[] aImp = this.resonance.getAtomIndexMap();
        final double[] resQtot = new double[aImp.length + 100];
        final double[] resQsigma = new double[aImp.length + 100];
        final double[] resQpi = new double[aImp.length + 100];
        int resCount = this.resonance.getTCount();
        // A single structure counts as none, so nothing is averaged and the final plain
        // calculation on the starting molecule stands.
        if (resCount == 1) {
            resCount = 0;
        }
        for (int i = 0; i < resCount; ++i) {
            mol = (this.mol = this.resonance.getTMolecule(i));
            mol = this.mol;
            mol.aromatize(MoleculeGraph.AROM_GENERAL);
            this.calcCharges();
            // The bound is MOLATOMS + IMPLICITH of the current structure, so aImp must have at
            // least that many entries.
            for (int j = 0; j < this.MOLATOMS + this.IMPLICITH; ++j) {
                resQtot[j] += this.Qsum[aImp[j]];
                resQsigma[j] += this.Qsigma[aImp[j]];
                resQpi[j] += this.Qpi[aImp[j]];
            }
        }
        this.mol = this.oMol;
        this.baseInfoAvailable = false;
        this.aromatizationType = -1;
        this.calcCharges();
        double s = 0.0;
        if (resCount != 0) {
            for (int k = 0; k < this.MOLATOMS + this.IMPLICITH; ++k) {
                // Plain mean: two structures giving 0.2 and −0.1 at one position leave 0.05.
                this.Qsum[k] = 1.0 / resCount * resQtot[k];
                this.Qsigma[k] = 1.0 / resCount * resQsigma[k];
                this.Qpi[k] = 1.0 / resCount * resQpi[k];
                s += this.Qsum[k];
            }
        }
        // resonanceCharge is cleared only now, so the final run on the starting molecule above
        // also skipped ring-resonance pairs and reparametrisation.
        this.resonanceCharge = false;
        this.resonance.setResChargeCalc(false);
    }
    
    /**
     * Records the part of each formal charge beyond ±1: +3 stores 2 and −2 stores −1, while
     * charges of 0 and ±1 store nothing. The flag makes calcCharges call setComplexCharge at the
     * end.
     */
    private void getComplexAtomCharge() {
        for (int i = 0; i < this.MOLATOMS; ++i) {
            final int charge = this.atomArray[i].getCharge();
            if (charge > 1) {
                this.complexCharge[i] = charge - 1;
                this.complexAtomCharge = true;
            }
            else if (charge < -1) {
                this.complexCharge[i] = charge + 1;
                this.complexAtomCharge = true;
            }
        }
    }
    
    /**
     * Adds the recorded excess straight to Qsigma after both stages and refreshes Qsum. For an
     * element handled by the last branch of setInitialCharge, a +3 atom therefore carries +1
     * through the stages and gets the other +2 here.
     */
    private void setComplexCharge() {
        for (int i = 0; i < this.MOLATOMS; ++i) {
            if (this.complexCharge[i] != 0) {
                this.Qsigma[i] += this.complexCharge[i];
                this.setTotalCharge(i);
            }
        }
    }
    
    /**
     * Leaves baseInfoAvailable true only in pKa mode, so the next calcCharges on an instance in
     * that mode reuses rings, groups and types; every other mode rebuilds them each time. The
     * shared piAOE rows are restored whenever reparametrisation was on.
     */
    private void finishChargeCalc() {
        if (!this.pKaCalc) {
            this.baseInfoAvailable = false;
        }
        else {
            this.baseInfoAvailable = true;
        }
        if (this.reParAtom != null) {
            this.resetPiAOE();
        }
    }
    
    /**
     * Note the lower-case l: this rebuilds delocAble from scratch, hyperconjugation walk included,
     * unlike resetDelocAbleAtoms. setInitialCharge calls it after calcHMO, whose walks set
     * delocAble of some carbons to 0 or 1.
     */
    private void resetDelocableAtoms() {
        this.setDelocAbleAtoms();
        this.cancelFalseHConjCarbon();
    }
    
    /**
     * Removes the mark from each hyperconjugating carbon that reaches one of the groups accepted
     * by isHyperConjBreaker within three bonds. The path must lead away from the aromatic ring
     * through non-delocalisable atoms. The removed carbon gets delocAble -1. Each check overwrites
     * sAtoms, sphSize and delocIsland.
     */
    private void cancelFalseHConjCarbon() {
        for (int i = 0; i < this.MOLATOMS; ++i) {
            if (this.hconj[i] == 1 && this.isHyperConjugationBreaked(i, 3)) {
                this.hconj[i] = 0;
                this.delocAble[i] = -1;
            }
        }
    }
    
    /**
     * Reads mol directly, so it reflects a molecule set after the last calculation, unlike
     * MOLATOMS.
     */
    public int getAtomCount() {
        return this.mol.getAtomCount();
    }
    
    /**
     * Indices at or above MOLATOMS are implicit hydrogens, which have no entry in aSymbol.
     */
    public String getSymbol(final int i) {
        if (i >= this.MOLATOMS) {
            return "H";
        }
        return this.aSymbol[i];
    }
    
    /**
     * Valid after calcCharges for indices up to MOLATOMS + IMPLICITH − 1, implicit hydrogens after
     * the heavy atoms; the same holds for the pi and total getters below.
     */
    public double getSigmaCharge(final int i) {
        if (this.criticalError) {
            return 0.0;
        }
        return this.Qsigma[i];
    }
    
    public double getPiCharge(final int i) {
        if (this.criticalError) {
            return 0.0;
        }
        return this.Qpi[i];
    }
    
    public double getTotalCharge(final int i) {
        if (this.criticalError) {
            return 0.0;
        }
        return this.Qsum[i];
    }
    
    /**
     * The AOE polynomial value at the atom's current charge; implicit hydrogens give NaN and a
     * rejected molecule 0. Qpi is part of that charge only here, after a full calculation.
     */
    public double getSigmaOEN(final int atomIndex) {
        if (this.criticalError) {
            return 0.0;
        }
        if (atomIndex < this.MOLATOMS) {
            return this.getSigmaTypeEleNe(atomIndex)[0];
        }
        return Double.NaN;
    }
    
    /**
     * NaN unless the atom is a heavy atom with delocAble 1 and is not a hyperconjugating carbon.
     * The call goes through getPiTypeEleNe, which may rewrite the shared piAOE rows for this atom.
     */
    public double getPiOEN(final int atomIndex) {
        if (this.criticalError) {
            return 0.0;
        }
        if (atomIndex < this.MOLATOMS && this.delocAble[atomIndex] == 1 && this.hconj[atomIndex] != 1) {
            return this.getPiTypeEleNe(this.piAtomType[atomIndex], atomIndex)[0];
        }
        return Double.NaN;
    }
    
    /**
     * Fills EWD with isEWDAtom for non-aromatic atoms; aromatic atoms stay 0.
     */
    private void setAliphaticEWDAtoms() {
        this.EWD = new double[this.MOLATOMS];
        for (int i = 0; i < this.MOLATOMS; ++i) {
            if (!this.isArA(i)) {
                this.EWD[i] = this.isEWDAtom(i);
            }
        }
    }
    
    /**
     * Sums MolAtom.electronegOf differences: the atom against each heavy neighbour, plus 0.3 times
     * each neighbour against its own heavy neighbours other than the atom. The total is divided by
     * 10 and negated. With 25 for the atom, 30 for one neighbour and 25 for that neighbour's other
     * neighbour: (25 − 30) + 0.3·(30 − 25) = −3.5, so the result is 0.35.
     */
    private double isEWDAtom(final int ai) {
        int pc = this.atomArray[ai].getAtno();
        MolAtom atom = this.atomArray[ai];
        final int en1 = MolAtom.electronegOf(pc);
        double ediff = 0.0;
        for (int i = 0; i < this.cHtab[ai].length; ++i) {
            final int nb = this.cHtab[ai][i];
            if (nb < this.MOLATOMS) {
                pc = this.atomArray[nb].getAtno();
                atom = this.atomArray[nb];
                final int en2 = MolAtom.electronegOf(pc);
                ediff += en1 - en2;
                for (int j = 0; j < this.cHtab[nb].length; ++j) {
                    final int nnb = this.cHtab[nb][j];
                    if (nnb < this.MOLATOMS && nnb != ai) {
                        pc = this.atomArray[nnb].getAtno();
                        atom = this.atomArray[nnb];
                        final int en3 = MolAtom.electronegOf(pc);
                        ediff += 0.3 * (en2 - en3);
                    }
                }
            }
        }
        ediff /= 10.0;
        return -ediff;
    }
    
    /**
     * Every heavy atom starts at -1 and gets 1 where isRightAtom agrees. isRightAtom also sets
     * hconj for hyperconjugating carbons, and those marks are only ever added here.
     */
    private void setDelocAbleAtoms() {
        this.delocAble = new int[this.MOLATOMS];
        for (int i = 0; i < this.MOLATOMS; ++i) {
            this.delocAble[i] = -1;
            if (this.isRightAtom(i)) {
                this.delocAble[i] = 1;
            }
        }
    }
    
    /**
     * Counts the non-aromatic rings that isSemiAromaticRing rates 100 or 200 and sets sAra to 1
     * for all their atoms; an atom in two such rings is simply marked twice.
     */
    private void setSemiAraAtoms() {
        this.semiACount = 0;
        if (this.nonAring.length != 0) {
            final int rc = this.nonAring.length;
            int k = 0;
            for (int i = 0; i < rc; ++i) {
                final int r = this.isSemiAromaticRing(i);
                if (r == 100 || r == 200) {
                    ++this.semiACount;
                    for (int j = 0; j < this.nonAring[i].length; ++j) {
                        k = this.nonAring[i][j];
                        this.sAra[k] = 1;
                    }
                }
            }
        }
    }
    
    /**
     * Valid after a calculation that rebuilt the base information.
     */
    protected int getSemiAromaticRingCount() {
        return this.semiACount;
    }
    
    /**
     * Reuse-path version of isRightAtom. It reapplies the nitrogen, phosphorus and carbon rules
     * and leaves every other element at its earlier value. A four-connected carbon with hconj 1
     * keeps whatever it had, so earlier hyperconjugation marks survive without a new walk.
     */
    private void resetDelocAbleAtoms() {
        for (int atom = 0; atom < this.MOLATOMS; ++atom) {
            if (this.getSymbol(atom).equals("N")) {
                if (this.pg.carboxy[atom] == 1200) {
                    this.delocAble[atom] = 1;
                }
                else if (this.cHtab[atom].length != 4) {
                    this.delocAble[atom] = 1;
                }
                else if (this.cHtab[atom].length == 4) {
                    if (this.atomArray[atom].getCharge() == 0) {
                        this.delocAble[atom] = 1;
                    }
                    else {
                        this.delocAble[atom] = -1;
                    }
                }
                else {
                    this.delocAble[atom] = -1;
                }
            }
            else if (this.getSymbol(atom).equals("P")) {
                this.delocAble[atom] = 1;
            }
            else if (this.getSymbol(atom).equals("C")) {
                if (this.cHtab[atom].length != 4) {
                    this.delocAble[atom] = 1;
                }
                else if (this.hconj[atom] != 1) {
                    this.delocAble[atom] = -1;
                }
            }
        }
    }
    
    /**
     * Sums Qsum over the atom's implicit hydrogens only. An exact total of 0, which also covers an
     * atom without implicit hydrogens, gives NaN.
     */
    public double getResultantImplicitHCharge(final int heavyAtom) {
        double sum = 0.0;
        for (int i = 0; i < this.cHtab[heavyAtom].length; ++i) {
            final int nb = this.cHtab[heavyAtom][i];
            if (nb >= this.MOLATOMS) {
                sum += this.Qsum[nb];
            }
        }
        if (sum == 0.0) {
            return Double.NaN;
        }
        return sum;
    }
    
    /**
     * Sums one kind of charge over the largest aromatic ring holding the atom: chgType 0 total, 1
     * sigma, 2 pi. Any other chgType, or a non-aromatic atom, gives 0.
     */
    public double getAromaticSystemCharge(final int atomIndex, final int chgType) {
        double chg = 0.0;
        if (this.isArA(atomIndex)) {
            final int rIndex = this.getLargestAraRingIndex(atomIndex);
            for (int i = 0; i < this.aAtoms[rIndex].length; ++i) {
                if (chgType == 0) {
                    chg += this.Qsum[this.aAtoms[rIndex][i]];
                }
                else if (chgType == 1) {
                    chg += this.Qsigma[this.aAtoms[rIndex][i]];
                }
                else if (chgType == 2) {
                    chg += this.Qpi[this.aAtoms[rIndex][i]];
                }
            }
        }
        return chg;
    }
    
    /**
     * Same sums over the smallest aromatic ring, the first ring in aAtoms that holds the atom.
     */
    public double getAromaticRingCharge(final int atomIndex, final int chgType) {
        double chg = 0.0;
        if (this.isArA(atomIndex)) {
            final int rIndex = this.findSmallestAraRing(atomIndex);
            for (int i = 0; i < this.aAtoms[rIndex].length; ++i) {
                if (chgType == 0) {
                    chg += this.Qsum[this.aAtoms[rIndex][i]];
                }
                else if (chgType == 1) {
                    chg += this.Qsigma[this.aAtoms[rIndex][i]];
                }
                else if (chgType == 2) {
                    chg += this.Qpi[this.aAtoms[rIndex][i]];
                }
            }
        }
        return chg;
    }
    
    /**
     * Adds the Qsum of every hydrogen neighbour, implicit or explicit, to the atom's own: a carbon
     * at −0.05 with three implicit hydrogens at +0.03 gives 0.04.
     */
    public double getAccumulatedCharge(final int i) {
        if (this.criticalError) {
            return 0.0;
        }
        double sum = this.getTotalCharge(i);
        for (int j = 0; j < this.cHtab[i].length; ++j) {
            if (this.getSymbol(this.cHtab[i][j]).equals("H")) {
                sum += this.getTotalCharge(this.cHtab[i][j]);
            }
        }
        return sum;
    }
    
    /**
     * Fetches aromatic and non-aromatic rings from mol, orders the aromatic ones so smaller rings
     * come first, and builds isArom, isInRing, arIndex and atIndex.
     */
    private void getAromaticRings() {
        int at;
        if (this.aromatizationType == -1) {
            at = MoleculeGraph.AROM_BASIC;
        }
        else {
            at = MoleculeGraph.AROM_GENERAL;
        }
        // aromatizationType -1 uses AROM_BASIC; resonance contributors use AROM_GENERAL, matching
        // mol.aromatize(MoleculeGraph.AROM_GENERAL) in calcMajorResonanceCharge.
        final int[][] aring = this.mol.getAromaticAndAliphaticRings(at, true, false, 18, 1000)[0];
        this.nonAring = this.mol.getAromaticAndAliphaticRings(at, false, false, 18, 1000)[1];
        this.aRingNumber = aring.length;
        // With no aromatic ring the loops below run zero times, and aAtoms, ringOrder and arEleNe
        // keep whatever they held before.
        if (this.aRingNumber >= 1) {
            this.arEleNe = new double[28];
            this.aAtoms = new int[this.aRingNumber][];
            this.ringOrder = new int[this.aRingNumber];
        }
        int i;
        for (i = 0; i < this.aRingNumber; ++i) {
            this.ringOrder[i] = i;
        }
        // Each out-of-order pair moves the smaller ring ahead through changeRingOrder. Sizes 7, 6,
        // 5 end as 5, 6, 7: the first pass swaps to 6, 7, 5, the second to 6, 5, 7 and the third
        // to 5, 6, 7.
        for (i = 0; i < this.aRingNumber; ++i) {
            for (int j = i + 1; j < this.aRingNumber; ++j) {
                if (aring[j].length < aring[i].length) {
                    this.changeRingOrder(i, j);
                }
            }
        }
        // The second assignment replaces the new array with the ring array itself, so each aAtoms
        // row is the array that the ring search returned.
        for (i = 0; i < this.aRingNumber; ++i) {
            this.aAtoms[i] = new int[aring[this.ringOrder[i]].length];
            this.aAtoms[i] = aring[this.ringOrder[i]];
        }
        this.isArom = new boolean[this.MOLATOMS];
        this.isInRing = new boolean[this.MOLATOMS];
        for (i = 0; i < this.MOLATOMS; ++i) {
            this.isArom[i] = false;
            this.isInRing[i] = false;
        }
        // An atom shared by two aromatic rings is counted once, because the isArom check skips it
        // the second time.
        this.arCount = 0;
        for (i = 0; i < this.aRingNumber; ++i) {
            for (int j = 0; j < this.aAtoms[i].length; ++j) {
                if (!this.isArom[this.aAtoms[i][j]]) {
                    ++this.arCount;
                    this.isArom[this.aAtoms[i][j]] = true;
                }
            }
        }
        // atIndex of a non-aromatic atom stays 0, so it is only meaningful for aromatic atoms.
        if (this.arCount != 0) {
            this.arIndex = new int[this.arCount];
            this.atIndex = new int[this.MOLATOMS];
            int k = 0;
            for (i = 0; i < this.MOLATOMS; ++i) {
                if (this.isArom[i]) {
                    this.arIndex[k] = i;
                    this.atIndex[i] = k;
                    ++k;
                }
            }
        }
        // isInRing marks atoms of non-aromatic rings only; an aromatic atom is marked only when it
        // also appears in nonAring.
        for (i = 0; i < this.nonAring.length; ++i) {
            for (int j = 0; j < this.nonAring[i].length; ++j) {
                this.isInRing[this.nonAring[i][j]] = true;
            }
        }
    }
    
    /**
     * Rates a non-aromatic ring by tallying r over its members with delocAble 1 that are not
     * hyperconjugating carbons; d counts those members. The ring rates 100, or 200 if such a
     * member has pg.groupType 18 or 11, only when all three conditions hold: every ring atom
     * counted, not all counted members were tallied in carbonCount, and r is one of the 4n+2
     * values from 6 to 26. A member of sigma type 36 with groupProperty 422 or 3500 makes the ring
     * rate 0. Any other ring returns r itself, and rIndex -1 returns -1.
     */
    protected int isSemiAromaticRing(final int rIndex) {
        if (rIndex == -1) {
            return -1;
        }
        int r = 0;
        int d = 0;
        boolean thioKeto = false;
        boolean noSemiAra = false;
        int carbonCount = 0;
        for (int i = 0; i < this.nonAring[rIndex].length; ++i) {
            final int ra = this.nonAring[rIndex][i];
            if (this.delocAble[ra] == 1 && this.hconj[ra] != 1) {
                ++d;
                if (this.pg.groupType[ra] == 18 || this.pg.groupType[ra] == 11) {
                    thioKeto = true;
                }
                // Cases that end with break reach the extra ++r below the switch when pg.carboxy
                // is -1; cases that end with continue skip it.
                switch (this.sigmaAtomType[ra]) {
                    case 22: {
                        break;
                    }
                    case 2: {
                        if (this.getSymbol(ra).equals("N")) {
                            r += 2;
                            continue;
                        }
                        if (this.pg.carboxy[ra] == -1) {
                            ++r;
                            ++carbonCount;
                            continue;
                        }
                        // pg.carboxy 1700, 1500 or 1600 counts like a plain carbon unless
                        // isKetoLikeN finds a double bond to a same-group atom outside the
                        // non-aromatic rings.
                        if ((this.pg.carboxy[ra] == 1700 || this.pg.carboxy[ra] == 1500 || this.pg.carboxy[ra] == 1600) && !this.isKetoLikeN(ra)) {
                            ++r;
                            ++carbonCount;
                        }
                        continue;
                    }
                    // Sigma types 13 and 7 share one rule: pg.carboxy 1000, 1100, 2 or 600 adds 2,
                    // and anything else adds nothing.
                    case 13: {
                        if (this.pg.carboxy[ra] != 1000 && this.pg.carboxy[ra] != 1100) {
                            if (this.pg.carboxy[ra] == 2) {
                                r += 2;
                                continue;
                            }
                            if (this.pg.carboxy[ra] == 600) {
                                r += 2;
                            }
                            continue;
                        }
                        r += 2;
                        continue;
                    }
                    case 7: {
                        if (this.pg.carboxy[ra] != 1000 && this.pg.carboxy[ra] != 1100) {
                            if (this.pg.carboxy[ra] == 2) {
                                r += 2;
                                continue;
                            }
                            if (this.pg.carboxy[ra] == 600) {
                                r += 2;
                            }
                            continue;
                        }
                        r += 2;
                        continue;
                    }
                    case 18: {
                        if (this.pg.carboxy[ra] == -1) {
                            ++r;
                        }
                        continue;
                    }
                    case 14: {
                        r += 2;
                        continue;
                    }
                    // Sigma type 5 adds 2 for an anion and 1 otherwise.
                    case 5: {
                        if (this.atomArray[ra].getCharge() == -1) {
                            r += 2;
                            continue;
                        }
                        ++r;
                        continue;
                    }
                    // An aromatic member of type 36 adds 2; a non-aromatic one with groupProperty
                    // 422 or 3500 disqualifies the whole ring.
                    case 36: {
                        if (this.isArA(ra)) {
                            r += 2;
                            break;
                        }
                        final int groupProperty = this.pg.groupProperty[ra];
                        if (groupProperty != 422) {
                            final int groupProperty2 = this.pg.groupProperty[ra];
                            if (groupProperty2 != 3500) {
                                break;
                            }
                        }
                        noSemiAra = true;
                        break;
                    }
                    case 26: {
                        if (this.pg.carboxy[ra] == -1) {
                            ++r;
                        }
                        continue;
                    }
                    // Sigma type 4 adds 2 unless pg.carboxy is 1200.
                    case 4: {
                        if (this.pg.carboxy[ra] != 1200) {
                            r += 2;
                        }
                        continue;
                    }
                    // Other types add nothing, except aromatic tellurium, which adds 2.
                    default: {
                        if (this.isArA(ra) && this.getSymbol(ra).equals("Te")) {
                            r += 2;
                        }
                        continue;
                    }
                }
                if (this.pg.carboxy[ra] == -1) {
                    ++r;
                }
            }
        }
        if (noSemiAra) {
            return 0;
        }
        // Example: a five-ring of four sigma type 2 carbons with pg.carboxy -1 (r 4, carbonCount
        // 4) and one sigma type 4 nitrogen (r 6) gives d 5, carbonCount 4 and r 6, so it rates
        // 100. Six such carbons alone reach r 6 but fail, because carbonCount equals d.
        if (d == this.nonAring[rIndex].length && carbonCount != d && (r == 6 || r == 10 || r == 14 || r == 18 || r == 22 || r == 26)) {
            if (thioKeto) {
                return 200;
            }
            return 100;
        }
        else {
            return r;
        }
    }
    
    /**
     * True when the carbon has a neighbour with the same pg.groupIndex value that lies outside
     * every non-aromatic ring and is joined by a bond of type 2.
     */
    private boolean isKetoLikeN(final int C) {
        final int gInd = this.pg.groupIndex[C];
        for (int i = 0; i < this.cHtab[C].length; ++i) {
            final int nb = this.cHtab[C][i];
            if (nb < this.MOLATOMS && this.pg.groupIndex[nb] == gInd && !this.isInRing[nb] && this.mol.getBond(this.bHtab[C][nb]).getType() == 2) {
                return true;
            }
        }
        return false;
    }
    
    public int getARingNum() {
        return this.aRingNumber;
    }
    
    public int getAromaticAtomCount() {
        return this.arCount;
    }
    
    /**
     * Returns 1.23 as soon as the atom is found in a four- or five-membered non-aromatic ring,
     * scanning in nonAring order, and 0 otherwise.
     */
    public double getSpecNonARingIncrement(final int atomIndex) {
        for (int i = 0; i < this.nonAring.length; ++i) {
            for (int j = 0; j < this.nonAring[i].length; ++j) {
                final int ra = this.nonAring[i][j];
                if (ra == atomIndex) {
                    if (this.nonAring[i].length == 5) {
                        return 1.23;
                    }
                    if (this.nonAring[i].length == 4) {
                        return 1.23;
                    }
                }
            }
        }
        return 0.0;
    }
    
    /**
     * Index of the smallest non-aromatic ring holding the atom, the first one on ties; -1 if there
     * is none.
     */
    protected int getNonARingIndex(final int atomIndex) {
        int size = 1000;
        int rInd = -1;
        for (int i = 0; i < this.nonAring.length; ++i) {
            for (int j = 0; j < this.nonAring[i].length; ++j) {
                final int ra = this.nonAring[i][j];
                if (ra == atomIndex && this.nonAring[i].length < size) {
                    size = this.nonAring[i].length;
                    rInd = i;
                }
            }
        }
        return rInd;
    }
    
    /**
     * Largest non-aromatic ring holding the atom, the first on ties; -1 can be passed straight on
     * to isSemiAromaticRing, which answers -1 for it.
     */
    public int getLargestRingIndex(final int atomIndex) {
        int size = 0;
        int rInd = -1;
        for (int i = 0; i < this.nonAring.length; ++i) {
            for (int j = 0; j < this.nonAring[i].length; ++j) {
                final int ra = this.nonAring[i][j];
                if (ra == atomIndex && this.nonAring[i].length > size) {
                    size = this.nonAring[i].length;
                    rInd = i;
                }
            }
        }
        return rInd;
    }
    
    /**
     * Returns a count, not an index: the number of non-aromatic rings with at most six atoms that
     * hold the atom.
     */
    public int getAllNonAringIndex(final int atomIndex) {
        int ringCount = 0;
        for (int i = 0; i < this.nonAring.length; ++i) {
            for (int j = 0; j < this.nonAring[i].length; ++j) {
                final int ra = this.nonAring[i][j];
                final int size = this.nonAring[i].length;
                if (ra == atomIndex && size <= 6) {
                    ++ringCount;
                }
            }
        }
        return ringCount;
    }
    
    /**
     * Moves ring index2 into the position ring index1 holds in ringOrder and shifts the entries in
     * between one step back; adjacent entries are simply swapped. Nothing happens when index2
     * already stands before index1. Both search loops assume both indices occur in ringOrder.
     */
    private void changeRingOrder(final int index1, final int index2) {
        int indexOf1;
        for (indexOf1 = 0; this.ringOrder[indexOf1] != index1; ++indexOf1) {}
        int indexOf2;
        for (indexOf2 = 0; this.ringOrder[indexOf2] != index2; ++indexOf2) {}
        if (indexOf2 - indexOf1 > 1) {
            final int a = this.ringOrder[indexOf2];
            for (int i = 0; indexOf2 - i > indexOf1; ++i) {
                this.ringOrder[indexOf2 - i] = this.ringOrder[indexOf2 - i - 1];
            }
            this.ringOrder[indexOf1] = a;
        }
        else if (indexOf2 > indexOf1) {
            final int a = this.ringOrder[indexOf1];
            this.ringOrder[indexOf1] = this.ringOrder[indexOf2];
            this.ringOrder[indexOf2] = a;
        }
    }
    
    /**
     * Fresh zeroed charge arrays for every run, sized for heavy atoms plus implicit hydrogens,
     * followed by fresh graph tables from the current mol.
     */
    protected void initArrays() {
        this.accumCharge = new double[this.MOLATOMS + this.IMPLICITH];
        this.Qsigma = new double[this.MOLATOMS + this.IMPLICITH];
        this.Qpi = new double[this.MOLATOMS + this.IMPLICITH];
        this.Qsum = new double[this.MOLATOMS + this.IMPLICITH];
        this.initMolArrays();
    }
    
    /**
     * Every graph walk reads these tables, so they must be rebuilt whenever mol changes.
     */
    private void initMolArrays() {
        this.atomArray = this.mol.getAtomArray();
        this.bHtab = this.mol.createBHtab();
        this.cHtab = this.mol.createCHtab();
    }
    
    /**
     * pKa mode spreads formal charges differently: carbon uses carbonDispersion instead of
     * calcHMO, and aromatic N and P keep their charge. It also turns off reparametrisation and
     * makes finishChargeCalc keep the base information for the next run.
     */
    public void setChargeCalcType(final boolean pKaCalc) {
        this.pKaCalc = pKaCalc;
    }
    
    /**
     * When false, calcExtendedDelocPath drops atoms marked in hyperC as it reaches them and sets
     * their delocAble to 0.
     */
    protected void allowHMOHypConj(final boolean alloHc) {
        this.allowHypConj = alloHc;
    }
    
    /**
     * Lighter setup that only prepares the delocalisation walks. It builds symbols, rings, graph
     * tables, pg and delocAble, then makes iodine, bromine and every +1 atom delocalisable and
     * builds aza. initMolArrays must come before setDelocAbleAtoms, which reads cHtab. No charge
     * arrays are allocated here.
     */
    public void initHMOCalc() {
        this.MOLATOMS = this.mol.getAtomCount();
        this.IMPLICITH = this.mol.getImplicitHcount();
        this.hconj = new int[this.MOLATOMS];
        this.aSymbol = new String[this.MOLATOMS];
        this.setProtonCount();
        this.getAromaticRings();
        this.initMolArrays();
        this.setCarboxylGroup();
        this.setDelocAbleAtoms();
        this.addBrI();
        this.addAminCations();
        this.aza = new int[this.MOLATOMS];
        this.setAzaBonds();
    }
    
    /**
     * Switches every hyperconjugation-marked carbon off: hconj 0 and delocAble 0.
     */
    private void delHypConjAtoms() {
        for (int i = 0; i < this.MOLATOMS; ++i) {
            if (this.hconj[i] == 1) {
                this.hconj[i] = 0;
                this.delocAble[i] = 0;
            }
        }
    }
    
    /**
     * True for a four-connected carbon whose first aromatic neighbour in cHtab order is not
     * anionic. Unlike isHyperconjugate, it sets no condition on the other neighbours.
     */
    private boolean isSuperConjugate(final int atom) {
        final String symbol = this.getSymbol(atom);
        if (symbol.equals("C") & this.cHtab[atom].length == 4) {
            for (int i = 0; i < 4; ++i) {
                final int nb = this.cHtab[atom][i];
                if (nb < this.MOLATOMS && this.isArA(nb)) {
                    if (this.atomArray[nb].getCharge() < 0) {
                        return false;
                    }
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Undoes isRightAtom's exclusion of iodine and bromine for the HMO walks.
     */
    private void addBrI() {
        for (int i = 0; i < this.MOLATOMS; ++i) {
            if (this.getSymbol(i).equals("I") || this.getSymbol(i).equals("Br")) {
                this.delocAble[i] = 1;
            }
        }
    }
    
    /**
     * Makes every atom with charge +1 delocalisable, whatever its element.
     */
    private void addAminCations() {
        int charge = 0;
        for (int i = 0; i < this.MOLATOMS; ++i) {
            charge = this.atomArray[i].getCharge();
            if (charge == 1) {
                this.delocAble[i] = 1;
            }
        }
    }
    
    /**
     * Finds the island the HMO step works on. Carbons that hyperconjugate with an aromatic ring
     * are first made delocalisable; the island is then grown from startAtom with MOLATOMS as the
     * distance limit. Any such carbons that landed inside the island are set back to delocAble 0.
     * The result stays in sAtoms, sphSize and maxDelocLength.
     */
    public void calcHMODelocIsland(final int startAtom) {
        this.extendWithHyperCon();
        this.calcExtendedDelocPath(startAtom, this.MOLATOMS);
        this.delFalseHyperC();
    }
    
    /**
     * Only island members are cleared; marked carbons outside the island keep delocAble 1 until
     * setInitialCharge calls resetDelocableAtoms.
     */
    private void delFalseHyperC() {
        for (int i = 0; i < this.sphSize; ++i) {
            final int a = this.sAtoms[i];
            if (this.hyperC[a] == 1) {
                this.delocAble[a] = 0;
                this.hyperC[a] = 0;
            }
        }
    }
    
    /**
     * Spreads a carbon's formal charge over its island by HMO eigenvector weights when the island
     * has more than one atom. For island member k, cc[k] sums the squared eigenvector entries over
     * orbitals 0 to homo, and the member gets charge·cc[k]/ccsum. With cc values 0.5 and 1.5, a +1
     * charge splits 0.25 and 0.75.
     */
    private void calcHMO(final int atom) {
        final int charge = this.atomArray[atom].getCharge();
        double[] hmoCharge = new double[this.MOLATOMS];
        int k = 0;
        this.calcHMODelocIsland(atom);
        if (this.maxDelocLength > 1) {
            // HMO receives a value from cloneMoleculeWithDocument, with the island, the hyperC
            // marks, pg.carboxy and aza passed alongside.
            final Molecule mm = this.mol.cloneMoleculeWithDocument();
            (this.hmo = new HMO(mm)).setHMOCalcType(false);
            this.hmo.setHMOVariables(this.MOLATOMS, mm, this.sAtoms, this.maxDelocLength, this.hyperC, this.pg.carboxy, this.aza);
            this.hmo.calcHMO(mm);
            hmoCharge = this.hmo.getTotalCharge();
            // If HMO returns no charges, nothing is added to spsChg for this carbon.
            if (hmoCharge != null) {
                double[][] eig = new double[this.maxDelocLength + 1][this.maxDelocLength + 1];
                eig = this.hmo.getEigenVector();
                int homo = 0;
                // homo ends as one less than the last index j whose hmo.orbType is 1; with no such
                // j it stays 0.
                for (int j = 0; j < this.maxDelocLength + 1; ++j) {
                    if (this.hmo.orbType[j] == 1) {
                        homo = j - 1;
                    }
                }
                k = 0;
                this.ccsum = 0.0;
                this.cc = new double[this.maxDelocLength + 1];
                for (int i = 0; i < this.sphSize; ++i) {
                    final int a = this.sAtoms[i];
                    // hmo.map is offset by one, so subtracting 1 gives the eigenvector row of atom
                    // a.
                    final int ind = this.hmo.map[a] - 1;
                    for (int j = 0; j <= homo; ++j) {
                        this.cc[k] += eig[ind][j] * eig[ind][j];
                    }
                    this.ccsum += this.cc[k];
                    ++k;
                }
                k = 0;
                for (int i = 0; i < this.sphSize; ++i) {
                    final int a = this.sAtoms[i];
                    this.spsChg[a] += charge * this.cc[k] / this.ccsum;
                    ++k;
                }
            }
        }
        else {
            // An island of one atom or none leaves the whole charge on the carbon.
            this.spsChg[atom] += charge;
        }
    }
    
    /**
     * Turns formal charges into starting charges in spsChg, with per-element rules for how far to
     * spread them, and then adds spsChg to Qsigma. spsChg is cleared first, so the second call in
     * calcCharges does not add the first call's shares again. Uncharged atoms are skipped.
     */
    public void setInitialCharge() {
        for (int i = 0; i < this.MOLATOMS; ++i) {
            this.spsChg[i] = 0.0;
        }
        for (int i = 0; i < this.MOLATOMS; ++i) {
            double charge = this.atomArray[i].getCharge();
            if (charge != 0.0) {
                // Charged aromatic O and S keep their whole charge; only non-aromatic ones are
                // spread.
                if (this.getSymbol(i).equals("O") || this.getSymbol(i).equals("S")) {
                    if (!this.isArA(i)) {
                        if (charge < 0.0) {
                            // A negative O or S whose first neighbour is aromatic or a carbon
                            // double-bonded to C or N spreads a total of −1 along its resonance
                            // island; if setVinilCharge declines, the whole charge stays on the
                            // atom.
                            if (this.isVinilLike(i)) {
                                if (!this.setVinilCharge(i, 4)) {
                                    this.spsChg[i] += charge;
                                }
                            }
                            else {
                                // The catch covers an atom without neighbours, for which
                                // cHtab[i][0] does not exist; the charge then stays on the atom.
                                // It also stays when the first neighbour lies in a semi-aromatic
                                // ring.
                                try {
                                    if (this.sAra[this.cHtab[i][0]] != 1) {
                                        this.chargeDispersion(i, charge, 3);
                                    }
                                    else {
                                        this.spsChg[i] += charge;
                                    }
                                }
                                catch (ArrayIndexOutOfBoundsException ex) {
                                    this.spsChg[i] += charge;
                                }
                            }
                        }
                        else if (charge > 0.0) {
                            this.chargeDispersion(i, charge, 3);
                        }
                    }
                    else {
                        this.spsChg[i] += charge;
                    }
                }
                else if (this.getSymbol(i).equals("C")) {
                    // Outside pKa mode, calcHMO's walks change delocAble and hyperC, so
                    // resetDelocableAtoms rebuilds delocAble before the next atom is handled.
                    if (!this.pKaCalc) {
                        this.calcHMO(i);
                        this.resetDelocableAtoms();
                    }
                    else {
                        this.carbonDispersion(i, charge);
                    }
                }
                else if (this.getSymbol(i).equals("N") || this.getSymbol(i).equals("P")) {
                    // A charged aromatic N or P goes to heteroDispersion outside pKa mode and
                    // keeps its whole charge in pKa mode.
                    if (this.isArA(i)) {
                        if (!this.pKaCalc) {
                            this.heteroDispersion(i, charge);
                        }
                        else {
                            this.spsChg[i] += charge;
                        }
                    }
                    else if (charge > 0.0) {
                        // A non-aromatic cation is shared with neighbouring N and P atoms through
                        // setAzaCorrection.
                        this.setAzaCorrection(i, charge);
                    }
                    else if (this.pg.groupType[i] != 11 && this.pg.groupType[i] != 12) {
                        // A non-aromatic anion spreads over two bonds unless pg.groupType is 11 or
                        // 12, in which case it stays on the atom.
                        this.chargeDispersion(i, charge, 2);
                    }
                    else {
                        this.spsChg[i] += charge;
                    }
                }
                else {
                    // Other elements have their charge clamped to ±1; the excess recorded by
                    // getComplexAtomCharge is added back by setComplexCharge after both stages.
                    if (charge > 1.0) {
                        charge = 1.0;
                    }
                    else if (charge < -1.0) {
                        charge = -1.0;
                    }
                    this.spsChg[i] += charge;
                }
            }
        }
        // Qsigma is added to, not set, so the first call seeds it and the second lays the same
        // shares over the sigma result.
        for (int i = 0; i < this.MOLATOMS; ++i) {
            this.Qsigma[i] += this.spsChg[i];
            this.setTotalCharge(i);
        }
    }
    
    /**
     * Looks only at the first cHtab entry: true when it is aromatic, or when it is a carbon with a
     * type 2 bond to a carbon or nitrogen. For an atom without neighbours the access throws, and
     * the result is false.
     */
    private boolean isVinilLike(final int atom) {
        try {
            final int nb = this.cHtab[atom][0];
            if (this.isArA(nb)) {
                return true;
            }
            if (this.getSymbol(nb).equals("C")) {
                int nnb = 0;
                for (int i = 0; i < this.cHtab[nb].length; ++i) {
                    nnb = this.cHtab[nb][i];
                    if ((this.getSymbol(nnb).equals("C") || this.getSymbol(nnb).equals("N")) && this.mol.getBond(this.bHtab[nb][nnb]).getType() == 2) {
                        return true;
                    }
                }
            }
            return false;
        }
        catch (ArrayIndexOutOfBoundsException e) {
            return false;
        }
    }
    
    /**
     * Splits a positive charge evenly between the atom and those N and P neighbours that
     * isWithDrawed does not exclude. j starts at 1 for the atom itself, so with two such
     * neighbours each of the three gets charge/3. Implicit hydrogens read as H and never count.
     */
    private void setAzaCorrection(final int atom, final double charge) {
        int j = 1;
        for (int i = 0; i < this.cHtab[atom].length; ++i) {
            final int nb = this.cHtab[atom][i];
            if ((this.getSymbol(nb).equals("N") || this.getSymbol(nb).equals("P")) && !this.isWithDrawed(nb)) {
                ++j;
            }
        }
        if (j != 1) {
            for (int i = 0; i < this.cHtab[atom].length; ++i) {
                final int nb = this.cHtab[atom][i];
                if ((this.getSymbol(nb).equals("N") || this.getSymbol(nb).equals("P")) && !this.isWithDrawed(nb)) {
                    this.spsChg[nb] += charge / j;
                }
            }
        }
        this.spsChg[atom] += charge / j;
    }
    
    /**
     * True when the atom itself has a pg.carboxy code other than -1, or any heavy neighbour does.
     */
    private boolean isWithDrawed(final int a) {
        boolean withDrawed = false;
        if (this.pg.carboxy[a] != -1) {
            return true;
        }
        for (int i = 0; i < this.cHtab[a].length; ++i) {
            final int nb = this.cHtab[a][i];
            if (nb < this.MOLATOMS && this.pg.carboxy[nb] != -1) {
                withDrawed = true;
            }
        }
        return withDrawed;
    }
    
    /**
     * Pairs each nitrogen with a neighbouring nitrogen in both directions. With two nitrogen
     * neighbours the later one in cHtab wins, and -1 means no N–N bond. Implicit hydrogens read as
     * H and are never paired.
     */
    private void setAzaBonds() {
        for (int i = 0; i < this.MOLATOMS; ++i) {
            this.aza[i] = -1;
        }
        for (int i = 0; i < this.MOLATOMS; ++i) {
            if (this.getSymbol(i).equals("N")) {
                for (int j = 0; j < this.cHtab[i].length; ++j) {
                    final int nb = this.cHtab[i][j];
                    if (this.getSymbol(nb).equals("N")) {
                        this.aza[i] = nb;
                        this.aza[nb] = i;
                    }
                }
            }
        }
    }
    
    /**
     * pKa-mode spreading of a carbanion. The shares go to the carbon and, for each heavy neighbour
     * with pg.carboxy 100 or 1300, to that neighbour and its other neighbours, in proportion to
     * each atom's getSigmaTypeEleNe value. A positive carbon keeps its charge. An atom whose value
     * is exactly 0 gets nothing.
     */
    private void carbonDispersion(final int carbon, final double charge) {
        if (charge < 0.0) {
            double sum = 0.0;
            double[] a = { 0.0, 0.0 };
            final double[] elene = new double[this.MOLATOMS];
            a = this.getSigmaTypeEleNe(carbon);
            elene[carbon] = a[0];
            sum += elene[carbon];
            for (int i = 0; i < this.cHtab[carbon].length; ++i) {
                final int nb1 = this.cHtab[carbon][i];
                if (nb1 < this.MOLATOMS) {
                    final int type = this.pg.carboxy[nb1];
                    if (type == 100 || type == 1300) {
                        for (int j = 0; j < this.cHtab[nb1].length; ++j) {
                            final int nb2 = this.cHtab[nb1][j];
                            if (nb2 != carbon) {
                                a = this.getSigmaTypeEleNe(nb2);
                                elene[nb2] = a[0];
                                sum += elene[nb2];
                            }
                        }
                        a = this.getSigmaTypeEleNe(nb1);
                        elene[nb1] = a[0];
                        sum += elene[nb1];
                    }
                }
            }
            for (int i = 0; i < this.MOLATOMS; ++i) {
                if (elene[i] != 0.0) {
                    this.spsChg[i] += charge * elene[i] / sum;
                }
            }
        }
        else {
            this.spsChg[carbon] += charge;
        }
    }
    
    /**
     * Spreads a total of −1, whatever the formal charge, over the resonance island within deep
     * bonds, each member getting its share of the summed getSigmaTypeEleNe values. It returns
     * false and spreads nothing for sulfur, or when the island holds a nitrogen with pg.carboxy
     * -1. The island walk has already overwritten sAtoms by then.
     */
    private boolean setVinilCharge(final int atom, final int deep) {
        this.getResonanceIsland(atom, deep);
        double[] a = { 0.0, 0.0 };
        double sum = 0.0;
        final double[] elene = new double[this.MOLATOMS];
        int i = 0;
        if (this.getSymbol(atom).equals("S")) {
            return false;
        }
        while (i < this.sphSize) {
            final int n = this.sAtoms[i];
            if (this.getSymbol(n).equals("N") && this.pg.carboxy[n] == -1) {
                return false;
            }
            a = this.getSigmaTypeEleNe(n);
            elene[n] = a[0];
            sum += elene[n];
            ++i;
        }
        // Example: members with values 8 and 12 receive −0.4 and −0.6.
        for (i = 0; i < this.sphSize; ++i) {
            final int n = this.sAtoms[i];
            this.spsChg[n] += -1.0 * elene[n] / sum;
        }
        return true;
    }
    
    private boolean isAllowedChgDispersion(final int atom) {
        if (this.pKaCalc) {
            return true;
        }
        return false;
    }
    
    /**
     * Spreads a charge over an island. A charged member of a carboxyl-like group (isEquivalent)
     * uses the group's oxygens and central atom; any other atom uses the breadth-first island up
     * to deep bonds. A negative charge is shared in proportion to each member's getSigmaTypeEleNe
     * value and a positive one in proportion to its inverse, so either way the shares add up to
     * the charge. With values 8 and 12, −1 splits −0.4 and −0.6, and +1 splits 0.6 and 0.4. An
     * empty island, which arises when the atom itself is not delocalisable, adds nothing.
     */
    private void chargeDispersion(final int atom, final double charge, final int deep) {
        if (this.isEquivalent(atom)) {
            this.getCarboxyDelIsland(atom);
        }
        else {
            this.getDelocalizationIsland(atom, deep);
        }
        double[] a = { 0.0, 0.0 };
        double sum = 0.0;
        double S = 0.0;
        final double[] elene = new double[this.MOLATOMS];
        int i;
        for (i = 0; i < this.sphSize; ++i) {
            final int n = this.sAtoms[i];
            a = this.getSigmaTypeEleNe(n);
            elene[n] = a[0];
            sum += elene[n];
        }
        if (charge < 0.0) {
            for (i = 0; i < this.sphSize; ++i) {
                final int n = this.sAtoms[i];
                this.spsChg[n] += charge * elene[n] / sum;
            }
        }
        else if (charge > 0.0) {
            for (i = 0; i < this.sphSize; ++i) {
                final int n = this.sAtoms[i];
                // S is sum times the sum of the inverses, so charge·sum/(S·e) equals
                // charge·(1/e)/Σ(1/e).
                S += sum / elene[n];
            }
            for (i = 0; i < this.sphSize; ++i) {
                final int n = this.sAtoms[i];
                this.spsChg[n] += charge * sum / (S * elene[n]);
            }
        }
    }
    
    /**
     * True when the atom has pg.carboxy 300, 600 or 700 and some atom with the same pg.groupIndex
     * carries charge −1.
     */
    private boolean isEquivalent(final int ai) {
        if (this.isCarboxyl(ai)) {
            final int gi = this.pg.groupIndex[ai];
            for (int i = 0; i < this.pg.groups[gi].length; ++i) {
                final int a = this.pg.groups[gi][i];
                if (this.atomArray[a].getCharge() == -1) {
                    return true;
                }
            }
        }
        return false;
    }
    
    private boolean isCarboxyl(final int ai) {
        if (this.pg.carboxy[ai] == 300) {
            return true;
        }
        if (this.pg.carboxy[ai] == 600) {
            return true;
        }
        if (this.pg.carboxy[ai] == 700) {
            return true;
        }
        return false;
    }
    
    /**
     * Island made of the oxygen, its first neighbour, and those of that neighbour's other oxygens
     * that are anionic, neutral with one neighbour, or have pg.carboxy 300. sAtoms is sized to the
     * neighbour's degree plus one, which holds every possible member.
     */
    private void getCarboxyDelIsland(final int oh) {
        final int nb = this.cHtab[oh][0];
        final int L = this.cHtab[nb].length + 1;
        this.sAtoms = new int[L];
        this.sphSize = 0;
        this.sAtoms[this.sphSize] = oh;
        ++this.sphSize;
        this.sAtoms[this.sphSize] = nb;
        ++this.sphSize;
        for (int i = 0; i < this.cHtab[nb].length; ++i) {
            final int nnb = this.cHtab[nb][i];
            if (nnb < this.MOLATOMS && nnb != oh && this.getSymbol(nnb).equals("O")) {
                final double ch = this.atomArray[nnb].getCharge();
                if (ch == -1.0) {
                    this.sAtoms[this.sphSize] = nnb;
                    ++this.sphSize;
                }
                else if (this.isKeto(nnb, ch)) {
                    this.sAtoms[this.sphSize] = nnb;
                    ++this.sphSize;
                }
                else if (this.pg.carboxy[nnb] == 300) {
                    this.sAtoms[this.sphSize] = nnb;
                    ++this.sphSize;
                }
            }
        }
    }
    
    private boolean isKeto(final int o, final double ch) {
        if (ch == 0.0 && this.cHtab[o].length == 1) {
            return true;
        }
        return false;
    }
    
    /**
     * Reallocates hyperC and makes every carbon accepted by isSuperConjugate delocalisable;
     * delFalseHyperC or calcExtendedDelocPath clear these marks again.
     */
    public void extendWithHyperCon() {
        this.hyperC = new int[this.MOLATOMS];
        for (int i = 0; i < this.MOLATOMS; ++i) {
            if (this.isSuperConjugate(i)) {
                this.delocAble[i] = 1;
                this.hyperC[i] = 1;
            }
        }
    }
    
    /**
     * Breadth-first walk from atom through delocalisable, non-aromatic neighbours, skipping atoms
     * with pg.carboxy 1400, up to maxDistance bonds. The start atom is listed only if it is
     * delocalisable itself; otherwise the walk never starts and sphSize stays 0. With maxDistance
     * 3, the island reaches atoms three bonds away.
     */
    protected void getDelocalizationIsland(final int atom, final int maxDistance) {
        int actAtom = atom;
        this.delocIsland = new int[this.MOLATOMS];
        this.sAtoms = new int[this.MOLATOMS];
        for (int i = 0; i < this.MOLATOMS; ++i) {
            this.sAtoms[i] = -1;
        }
        int distance = 1;
        boolean sChange = true;
        int i = 0;
        this.sphSize = 0;
        if (this.delocAble[atom] == 1) {
            this.sAtoms[this.sphSize] = atom;
            ++this.sphSize;
        }
        else {
            sChange = false;
        }
        // distance is the value new members would get; because the queue is in breadth-first
        // order, the first member whose children would pass maxDistance ends the walk.
        while (distance < maxDistance + 1 & sChange) {
            sChange = false;
            if (actAtom != -1) {
                for (int length = this.cHtab[actAtom].length, j = 0; j < length; ++j) {
                    final int sphereAtom = this.cHtab[actAtom][j];
                    if (sphereAtom < this.MOLATOMS && ((this.delocIsland[sphereAtom] == 0) & (sphereAtom != atom)) && this.delocAble[sphereAtom] == 1 && !this.isArA(sphereAtom) && this.pg.carboxy[sphereAtom] != 1400) {
                        this.delocIsland[sphereAtom] = distance;
                        this.sAtoms[this.sphSize] = sphereAtom;
                        ++this.sphSize;
                    }
                }
            }
            // The queue index starts at the start atom, so it is expanded twice; the second pass
            // finds every neighbour already marked.
            if (this.sAtoms[i] != -1) {
                actAtom = this.sAtoms[i];
                distance = this.delocIsland[actAtom] + 1;
                sChange = true;
            }
            else {
                sChange = false;
            }
            ++i;
            if (i == this.MOLATOMS) {
                sChange = false;
            }
        }
        // delocIsland 0 also means unvisited, which is why the start atom is kept out by the
        // explicit sphereAtom != atom test; it ends at distance 0.
        this.delocIsland[atom] = 0;
    }
    
    /**
     * Island size from the most recent walk, whichever method ran it.
     */
    protected int getSphereSize() {
        return this.sphSize;
    }
    
    /**
     * Like getDelocalizationIsland but without the 1400 test, and with one more rule after the
     * first ring of neighbours. There an atom joins only if its pg.carboxy is 2, or if the bond
     * into it differs in type from the bond its parent was reached by and it has at least one
     * heavy bond that is not single. This keeps the walk on alternating paths; par records each
     * member's parent. It also sets maxDelocLength to the island size.
     */
    protected void getResonanceIsland(final int atom, final int maxDistance) {
        int actAtom = atom;
        this.delocIsland = new int[this.MOLATOMS];
        this.sAtoms = new int[this.MOLATOMS];
        final int[] par = new int[this.MOLATOMS];
        for (int i = 0; i < this.MOLATOMS; ++i) {
            this.sAtoms[i] = -1;
        }
        int distance = 1;
        boolean sChange = true;
        int i = 0;
        int parentAtom = -1;
        this.sphSize = 0;
        if (this.delocAble[atom] == 1) {
            this.sAtoms[this.sphSize] = atom;
            ++this.sphSize;
        }
        else {
            sChange = false;
        }
        while (distance < maxDistance + 1 & sChange) {
            sChange = false;
            if (actAtom != -1) {
                for (int length = this.cHtab[actAtom].length, j = 0; j < length; ++j) {
                    final int sphereAtom = this.cHtab[actAtom][j];
                    if (sphereAtom < this.MOLATOMS && ((this.delocIsland[sphereAtom] == 0) & (sphereAtom != atom)) && this.delocAble[sphereAtom] == 1 && !this.isArA(sphereAtom)) {
                        if (parentAtom == -1) {
                            this.delocIsland[sphereAtom] = distance;
                            this.sAtoms[this.sphSize] = sphereAtom;
                            par[sphereAtom] = actAtom;
                            ++this.sphSize;
                        }
                        else {
                            boolean cond = false;
                            final int bParent = this.mol.getBond(this.bHtab[actAtom][parentAtom]).getType();
                            final int bChild = this.mol.getBond(this.bHtab[actAtom][sphereAtom]).getType();
                            final boolean singleBonded = this.isSingleBonded(sphereAtom);
                            if (this.pg.carboxy[sphereAtom] == 2) {
                                cond = true;
                            }
                            else if (bParent != bChild && !singleBonded) {
                                cond = true;
                            }
                            if (cond) {
                                this.delocIsland[sphereAtom] = distance;
                                this.sAtoms[this.sphSize] = sphereAtom;
                                par[sphereAtom] = actAtom;
                                ++this.sphSize;
                            }
                        }
                    }
                }
            }
            // Unlike the other walks, this one reads sAtoms[i + 1], so the start atom is not
            // expanded a second time.
            if (i + 1 == this.MOLATOMS) {
                sChange = false;
            }
            else if (this.sAtoms[i + 1] != -1) {
                actAtom = this.sAtoms[i + 1];
                parentAtom = par[actAtom];
                distance = this.delocIsland[actAtom] + 1;
                sChange = true;
            }
            else {
                sChange = false;
            }
            ++i;
            if (i == this.MOLATOMS) {
                sChange = false;
            }
        }
        this.delocIsland[atom] = 0;
        this.maxDelocLength = this.sphSize;
    }
    
    /**
     * True when every bond to a heavy neighbour has type 1; implicit hydrogens are ignored.
     */
    protected boolean isSingleBonded(final int a) {
        for (int i = 0; i < this.cHtab[a].length; ++i) {
            final int nb = this.cHtab[a][i];
            if (nb < this.MOLATOMS) {
                final int bt = this.mol.getBond(this.bHtab[nb][a]).getType();
                if (bt != 1) {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Breadth-first walk over delocalisable atoms up to maxDistance, aromatic atoms included. When
     * hyperconjugation is not allowed and hyperC exists, each hyperC-marked atom the walk reaches
     * is left out, and its delocAble and hyperC are set to 0. maxDelocLength becomes the island
     * size, or 0 when the start atom is not delocalisable.
     */
    public void calcExtendedDelocPath(final int atom, final int maxDistance) {
        boolean bb = true;
        if (!this.allowHypConj && this.hyperC != null) {
            bb = false;
        }
        int actAtom = atom;
        this.delocIsland = new int[this.MOLATOMS];
        this.sAtoms = new int[this.MOLATOMS];
        for (int i = 0; i < this.MOLATOMS; ++i) {
            this.sAtoms[i] = -1;
        }
        int distance = 1;
        boolean sChange = true;
        int i = 0;
        this.maxDelocLength = 0;
        this.sphSize = 0;
        if (this.delocAble[atom] == 1) {
            this.sAtoms[this.sphSize] = atom;
            ++this.sphSize;
        }
        else {
            sChange = false;
        }
        while (distance < maxDistance + 1 & sChange) {
            sChange = false;
            if (actAtom != -1) {
                for (int length = this.cHtab[actAtom].length, j = 0; j < length; ++j) {
                    final int sphereAtom = this.cHtab[actAtom][j];
                    if (sphereAtom < this.MOLATOMS && ((this.delocIsland[sphereAtom] == 0) & (sphereAtom != atom))) {
                        boolean vv = true;
                        // This change to delocAble and hyperC outlives the walk.
                        if (!bb && this.hyperC[sphereAtom] == 1) {
                            vv = false;
                            this.delocAble[sphereAtom] = 0;
                            this.hyperC[sphereAtom] = 0;
                        }
                        if (this.delocAble[sphereAtom] == 1 && vv) {
                            this.delocIsland[sphereAtom] = distance;
                            this.sAtoms[this.sphSize] = sphereAtom;
                            ++this.sphSize;
                        }
                    }
                }
            }
            if (this.sAtoms[i] != -1) {
                actAtom = this.sAtoms[i];
                distance = this.delocIsland[actAtom] + 1;
                sChange = true;
            }
            else {
                sChange = false;
            }
            ++i;
            if (i == this.MOLATOMS) {
                sChange = false;
            }
        }
        if (this.sphSize != 0) {
            this.delocIsland[atom] = 0;
            this.maxDelocLength = this.sphSize;
        }
    }
    
    /**
     * Walks up to deep bonds from a delocalisable atom, first only to non-aromatic neighbours and
     * afterwards in any direction, passing only through atoms with delocAble -1. It answers true
     * at the first atom with any other delocAble value whose pg.carboxy isHyperConjBreaker
     * accepts. Such atoms are checked but never walked through.
     */
    private boolean isHyperConjugationBreaked(final int atom, final int deep) {
        int actAtom = atom;
        this.delocIsland = new int[this.MOLATOMS];
        this.sAtoms = new int[this.MOLATOMS];
        for (int i = 0; i < this.MOLATOMS; ++i) {
            this.sAtoms[i] = -1;
        }
        int distance = 1;
        boolean sChange = true;
        boolean direction = false;
        int i = 0;
        this.sphSize = 0;
        if (this.delocAble[atom] == 1) {
            this.sAtoms[this.sphSize] = atom;
            ++this.sphSize;
        }
        else {
            sChange = false;
        }
        while (distance < deep + 1 & sChange) {
            sChange = false;
            if (actAtom != -1) {
                for (int length = this.cHtab[actAtom].length, j = 0; j < length; ++j) {
                    final int sphereAtom = this.cHtab[actAtom][j];
                    if (sphereAtom < this.MOLATOMS) {
                        // direction is decided afresh for each neighbour of the start atom, so
                        // aromatic neighbours are skipped only at the first step; later expansions
                        // set it true.
                        if (actAtom == atom) {
                            if (!this.isArA(sphereAtom)) {
                                direction = true;
                            }
                            else {
                                direction = false;
                            }
                        }
                        if (direction && this.delocIsland[sphereAtom] == 0 && sphereAtom != atom) {
                            if (this.delocAble[sphereAtom] == -1) {
                                this.delocIsland[sphereAtom] = distance;
                                this.sAtoms[this.sphSize] = sphereAtom;
                                ++this.sphSize;
                            }
                            else if (this.isHyperConjBreaker(sphereAtom)) {
                                return true;
                            }
                        }
                    }
                }
            }
            if (this.sAtoms[i] != -1) {
                actAtom = this.sAtoms[i];
                distance = this.delocIsland[actAtom] + 1;
                sChange = true;
                direction = true;
            }
            else {
                sChange = false;
            }
            ++i;
            if (i == this.MOLATOMS) {
                sChange = false;
            }
        }
        this.delocIsland[atom] = 0;
        return false;
    }
    
    /**
     * Accepts pg.carboxy 1, 2, 100 to 800 in steps of 100, 1200 and 1300; isVinilBrakerGroup
     * accepts the same list.
     */
    private boolean isHyperConjBreaker(final int atom) {
        final int t = this.pg.carboxy[atom];
        switch (t) {
            default: {
                return false;
            }
            case 1:
            case 2:
            case 100:
            case 200:
            case 300:
            case 400:
            case 500:
            case 600:
            case 700:
            case 800:
            case 1200:
            case 1300: {
                return true;
            }
        }
    }
    
    /**
     * Breadth-first walk of all heavy atoms up to deep bonds, first leading away from aromatic
     * neighbours. v marks a chain of atoms with delocAble other than -1 that stays unbroken from
     * the start. The result is true when a chain atom beyond the first bond has a code accepted by
     * isVinilBrakerGroup. The walk remains in sAtoms and delocIsland for the decrease methods.
     */
    private boolean isVinilAliphaticIsland(final int atom, final int deep) {
        int actAtom = atom;
        this.sphSize = 0;
        this.delocIsland = new int[this.MOLATOMS];
        this.sAtoms = new int[this.MOLATOMS];
        final int[] v = new int[this.MOLATOMS];
        for (int i = 0; i < this.MOLATOMS; ++i) {
            this.sAtoms[i] = -1;
            v[i] = -1;
        }
        int distance = 1;
        boolean sChange = true;
        boolean direction = false;
        int i = 0;
        boolean vinilPathBreaked = false;
        if (this.delocAble[atom] != -1) {
            v[actAtom] = 1;
        }
        while (distance < deep + 1 & sChange) {
            sChange = false;
            if (actAtom != -1) {
                for (int length = this.cHtab[actAtom].length, j = 0; j < length; ++j) {
                    final int sphereAtom = this.cHtab[actAtom][j];
                    if (sphereAtom < this.MOLATOMS) {
                        if (actAtom == atom) {
                            if (!this.isArA(sphereAtom)) {
                                direction = true;
                            }
                            else {
                                direction = false;
                            }
                        }
                        if (direction && this.delocIsland[sphereAtom] == 0 && sphereAtom != atom) {
                            this.delocIsland[sphereAtom] = distance;
                            this.sAtoms[this.sphSize] = sphereAtom;
                            ++this.sphSize;
                            // A member joins the chain only when the atom it was reached from is
                            // on the chain, so one atom with delocAble -1 cuts off everything
                            // behind it.
                            if (this.delocAble[sphereAtom] != -1 && v[actAtom] == 1) {
                                v[sphereAtom] = 1;
                                if (distance > 1 && this.isVinilBrakerGroup(sphereAtom)) {
                                    vinilPathBreaked = true;
                                }
                            }
                        }
                    }
                }
            }
            if (this.sAtoms[i] != -1) {
                actAtom = this.sAtoms[i];
                distance = this.delocIsland[actAtom] + 1;
                sChange = true;
                direction = true;
            }
            else {
                sChange = false;
            }
            ++i;
        }
        this.delocIsland[atom] = 0;
        return vinilPathBreaked;
    }
    
    private boolean isVinilBrakerGroup(final int atom) {
        final int t = this.pg.carboxy[atom];
        switch (t) {
            default: {
                return false;
            }
            case 1:
            case 2:
            case 100:
            case 200:
            case 300:
            case 400:
            case 500:
            case 600:
            case 700:
            case 800:
            case 1200:
            case 1300: {
                return true;
            }
        }
    }
    
    /**
     * Records aromatic-bond distances from atom in araDist. Row d lists, in visiting order, up to
     * seven atoms reached at d bonds along bonds of type 4, up to MAXSPHERE. Rows 0 to 7 are
     * cleared first. In a lone benzene ring, row 1 holds the two neighbours and row 3 the opposite
     * atom.
     */
    private void getAtomDistances(final int atom, final int MAXSPHERE) {
        int actAtom = atom;
        int sphSize = 0;
        final int[] dist = new int[this.MOLATOMS];
        final int[] used = new int[this.MOLATOMS];
        final int[] sphere = new int[this.MOLATOMS];
        for (int i = 0; i < this.MOLATOMS; ++i) {
            sphere[i] = -1;
        }
        for (int i = 0; i < 8; ++i) {
            this.araDist[i][0] = -1;
            this.araDist[i][1] = -1;
            this.araDist[i][2] = -1;
            this.araDist[i][3] = -1;
            this.araDist[i][4] = -1;
            this.araDist[i][5] = -1;
            this.araDist[i][6] = -1;
        }
        int distance = 1;
        int k = 0;
        boolean sChange = true;
        int i = 0;
        while (distance < MAXSPHERE + 1 & sChange) {
            sChange = false;
            if (actAtom != -1) {
                for (int length = this.cHtab[actAtom].length, j = 0; j < length; ++j) {
                    final int sphereAtom = this.cHtab[actAtom][j];
                    // Only bonds of type 4 are followed, so the walk stays inside the aromatic
                    // system.
                    if (sphereAtom < this.MOLATOMS && this.mol.getBond(this.bHtab[sphereAtom][actAtom]).getType() == 4 && ((used[sphereAtom] != 1) & (sphereAtom != atom))) {
                        dist[sphereAtom] = distance;
                        used[sphereAtom] = 1;
                        this.araDist[distance][k] = sphereAtom;
                        sphere[sphSize] = sphereAtom;
                        ++sphSize;
                        ++k;
                    }
                }
            }
            if (sphere[i] != -1) {
                actAtom = sphere[i];
                distance = dist[actAtom] + 1;
                // Moves k to the first free slot of the row that the next members will go into.
                for (k = 0; k <= 6 && this.araDist[distance][k] != -1; ++k) {}
                sChange = true;
            }
            else {
                sChange = false;
            }
            ++i;
        }
    }
    
    /**
     * Scans from the last aromatic ring backwards and returns the first one holding the atom,
     * which under the size ordering is the largest; -1 if none.
     */
    protected int getLargestAraRingIndex(final int atom) {
        int rIndex = -1;
        int j = 0;
        int i = this.aRingNumber - 1;
        boolean find = false;
        while (i > -1 && !find) {
            for (j = 0; j < this.aAtoms[i].length && !find; ++j) {
                if (this.aAtoms[i][j] == atom) {
                    rIndex = i;
                    find = true;
                }
            }
            --i;
        }
        return rIndex;
    }
    
    /**
     * Takes the first ring in aAtoms that holds the atom. ringInfo reports [0] its index, [1] 1
     * when it has any non-carbon, [2] the nitrogen count, [3] the last nitrogen seen and [4] the
     * non-carbon count. Everything stays -1 when the atom is in no aromatic ring.
     */
    public int[] findLargestRing(final int atom) {
        boolean notFind = true;
        int i = 0;
        final int[] ringInfo = { -1, -1, -1, -1, -1 };
        while (notFind && i < this.aRingNumber) {
            for (int j = 0; j < this.aAtoms[i].length; ++j) {
                if (this.aAtoms[i][j] == atom) {
                    notFind = false;
                    ringInfo[0] = i;
                }
            }
            ++i;
        }
        if (ringInfo[0] != -1) {
            final int ringIndex = ringInfo[0];
            int ncount = 0;
            int xcount = 0;
            for (i = 0; i < this.aAtoms[ringIndex].length; ++i) {
                if (!this.getSymbol(this.aAtoms[ringIndex][i]).equals("C")) {
                    ringInfo[1] = 1;
                    if (this.getSymbol(this.aAtoms[ringIndex][i]).equals("N")) {
                        ++ncount;
                        ringInfo[3] = this.aAtoms[ringIndex][i];
                    }
                    ++xcount;
                }
            }
            ringInfo[4] = xcount;
            ringInfo[2] = ncount;
        }
        return ringInfo;
    }
    
    /**
     * First ring in aAtoms that holds the atom, which under the size ordering is the smallest; -1
     * if none.
     */
    protected int findSmallestAraRing(final int atom) {
        for (int i = 0; i < this.aRingNumber; ++i) {
            for (int j = 0; j < this.aAtoms[i].length; ++j) {
                if (this.aAtoms[i][j] == atom) {
                    return i;
                }
            }
        }
        return -1;
    }
    
    /**
     * Writes this.ringIndex as a side effect; setRing, mesomerEffect and getRingIndexOfAtom also
     * use that field.
     */
    protected int getLargestRing(final int atom) {
        int rSize = 0;
        if (this.isArA(atom)) {
            for (int i = 0; i < this.aRingNumber; ++i) {
                for (int j = 0; j < this.aAtoms[i].length; ++j) {
                    if (this.aAtoms[i][j] == atom && this.ringSize < this.aAtoms[i].length) {
                        rSize = this.aAtoms[i].length;
                        this.ringIndex = i;
                    }
                }
            }
        }
        return rSize;
    }
    
    /**
     * For a charged aromatic N or P outside pKa mode. A negative charge spreads over the first
     * aromatic ring holding the atom, in proportion to each ring atom's getSigmaTypeEleNe value; a
     * positive charge stays on the atom. ringInfo[1] is 1 whenever that ring has a non-carbon,
     * which includes the atom itself.
     */
    private void heteroDispersion(final int atom, final double charge) {
        final int[] ringInfo = this.findLargestRing(atom);
        double sum = 0.0;
        double[] a = { 0.0, 0.0 };
        if (ringInfo[1] == 1) {
            for (int size = this.aAtoms[ringInfo[0]].length, i = 0; i < size; ++i) {
                final int aAtom = this.aAtoms[ringInfo[0]][i];
                a = this.getSigmaTypeEleNe(aAtom);
                sum += a[0];
            }
            if (charge < 0.0) {
                for (int size = this.aAtoms[ringInfo[0]].length, i = 0; i < size; ++i) {
                    final int aAtom = this.aAtoms[ringInfo[0]][i];
                    a = this.getSigmaTypeEleNe(aAtom);
                    this.spsChg[aAtom] += charge * a[0] / sum;
                }
            }
            if (charge > 0.0) {
                this.spsChg[atom] += charge;
            }
        }
    }
    
    /**
     * Like findLargestRing but scanning from the last ring, so it reports the largest aromatic
     * ring holding the atom, and without the non-carbon count.
     */
    public int[] findLargestHeteroRing(final int atom) {
        int i = this.aRingNumber - 1;
        final int[] ringInfo = { -1, -1, -1, -1 };
        boolean find = false;
        while (i > -1 && !find) {
            for (int j = 0; j < this.aAtoms[i].length && !find; ++j) {
                if (this.aAtoms[i][j] == atom) {
                    ringInfo[0] = i;
                    find = true;
                }
            }
            --i;
        }
        if (ringInfo[0] != -1) {
            final int ringIndex = ringInfo[0];
            int ncount = 0;
            for (i = 0; i < this.aAtoms[ringIndex].length; ++i) {
                if (!this.getSymbol(this.aAtoms[ringIndex][i]).equals("C")) {
                    ringInfo[1] = 1;
                    if (this.getSymbol(this.aAtoms[ringIndex][i]).equals("N")) {
                        ++ncount;
                        ringInfo[3] = this.aAtoms[ringIndex][i];
                    }
                }
            }
            ringInfo[2] = ncount;
        }
        return ringInfo;
    }
    
    private void setSigmaCharge(final int i, final double q) {
        this.Qsigma[i] = q;
    }
    
    private void setPiCharge(final int i, final double q) {
        this.Qpi[i] = q;
    }
    
    /**
     * Keeps the rule Qsum = Qsigma + Qpi; every write to Qsigma or Qpi in the stages is followed
     * by this call.
     */
    private void setTotalCharge(final int i) {
        this.Qsum[i] = this.Qpi[i] + this.Qsigma[i];
    }
    
    /**
     * Sets ringSize and ringIndex from the first, and so smallest, aromatic ring holding the atom;
     * ringSize stays 0 for a non-aromatic atom.
     */
    protected void setRing(final int atom) {
        this.ringSize = 0;
        if (this.isArA(atom)) {
            for (int i = 0; i < this.aRingNumber && this.ringSize == 0; ++i) {
                for (int j = 0; j < this.aAtoms[i].length; ++j) {
                    if (this.aAtoms[i][j] == atom) {
                        this.ringSize = this.aAtoms[i].length;
                        this.ringIndex = i;
                    }
                }
            }
        }
    }
    
    private void mesomerEffect(final int ara, final double inputCharge, final double itStep, final boolean innerRes) {
        double[] aoe = { 0.0, 0.0 };
        double plusM = 0.0;
        double minusM = 0.0;
        if (this.isOddNumber(this.ringSize)) {
            this.setStereoPosFMR(ara, this.ringIndex);
        }
        else if (this.ringSize != 0) {
            this.setStereoPosSMR(ara, this.ringIndex, innerRes);
        }
        int k = 0;
        for (int j = 0; j < this.stereoPos.length; ++j) {
            if (this.stereoPos[j] != -1) {
                aoe = this.getPiTypeEleNe(this.piAtomType[this.stereoPos[j]], this.stereoPos[j]);
                plusM += aoe[0];
                minusM += 1.0 / aoe[0];
                this.arEleNe[k] = aoe[0];
                ++k;
            }
        }
        k = 0;
        for (int j = 0; j < this.stereoPos.length; ++j) {
            if (this.stereoPos[j] != -1) {
                double Wj;
                if (inputCharge < 0.0) {
                    Wj = this.arEleNe[k] / plusM;
                }
                else {
                    Wj = 1.0 / (this.arEleNe[k] * minusM);
                }
                this.accumCharge[this.stereoPos[j]] += Wj * inputCharge * Math.pow(0.5, itStep);
                ++k;
            }
        }
    }
    
    private boolean isOddNumber(final int d) {
        final int y = d & 0x1;
        if (y == 1) {
            return true;
        }
        return false;
    }
    
    protected boolean isArA(final int atom) {
        if (atom >= this.MOLATOMS) {
            return false;
        }
        return this.isArom[atom];
    }
    
    protected boolean isHeteroArA(final int atom) {
        if (atom >= this.MOLATOMS) {
            return false;
        }
        if (this.isArom[atom] && this.getSymbol(atom).equals("N")) {
            return true;
        }
        return false;
    }
    
    private void calcSigmaCharge() {
        double alpha = 1.0;
        do {
            for (int i = 0; i < this.MOLATOMS + this.IMPLICITH; ++i) {
                final double[] Ai = this.getSigmaTypeEleNe(i);
                double sum1 = 0.0;
                for (int j = 0; j < this.cHtab[i].length; ++j) {
                    final int an = this.cHtab[i][j];
                    final double[] Aj = this.getSigmaTypeEleNe(an);
                    double sum2 = 0.0;
                    if (Aj[0] > Ai[0]) {
                        sum2 = (Aj[0] - Ai[0]) / Ai[1];
                    }
                    else {
                        sum2 = (Aj[0] - Ai[0]) / Aj[1];
                    }
                    sum1 += sum2;
                }
                accumCharge[i] += sum1 * Math.pow(0.5, alpha);
            }
            alpha += 1.0;
            for (int i = 0; i < this.MOLATOMS + this.IMPLICITH; ++i) {
                this.setSigmaCharge(i, accumCharge[i]);
                this.setTotalCharge(i);
            }
        } while (alpha < 10.0);
    }
    
    public boolean isRightAtom(final int atom) {
        if (this.getSymbol(atom).equals("H")) {
            return false;
        }
        if (this.getSymbol(atom).equals("I")) {
            return false;
        }
        if (this.getSymbol(atom).equals("Br")) {
            return false;
        }
        if (this.getSymbol(atom).equals("N")) {
            if (this.pg.carboxy[atom] == 1200) {
                return true;
            }
            if (this.cHtab[atom].length != 4) {
                return true;
            }
            if (this.cHtab[atom].length == 4) {
                if (this.atomArray[atom].getCharge() == 0) {
                    return true;
                }
                return false;
            }
            else {
                return false;
            }
        }
        else if (this.getSymbol(atom).equals("P")) {
            return true;
        }
        else {
            if (this.getSymbol(atom).equals("C")) {
                if (this.cHtab[atom].length != 4) {
                    return true;
                }
                if (this.isHyperconjugate(atom)) {
                    this.hconj[atom] = 1;
                    return true;
                }
                return false;
            }
            else {
                if (!this.getSymbol(atom).equals("Si") && !this.getSymbol(atom).equals("Ge") && !this.getSymbol(atom).equals("Sn")) {
                    return true;
                }
                return false;
            }
        }
    }
    
    private boolean isHyperconjugate(final int atom) {
        this.hyperconjugate = false;
        boolean hypCond = false;
        int nbCounter = 0;
        if (this.getSymbol(atom).equals("C") && this.cHtab[atom].length == 4) {
            for (int i = 0; i < this.cHtab[atom].length; ++i) {
                final int nb = this.cHtab[atom][i];
                double charge = 0.0;
                String symbol;
                if (nb >= this.MOLATOMS) {
                    symbol = "H";
                }
                else {
                    symbol = this.getSymbol(nb);
                    charge = this.atomArray[nb].getCharge();
                }
                if (this.isArA(nb)) {
                    if (this.atomArray[nb].getCharge() < 0) {
                        return false;
                    }
                    ++nbCounter;
                    hypCond = true;
                }
                else if (symbol.equals("C") || symbol.equals("H")) {
                    if (!symbol.equals("C") || this.cHtab[nb].length != 4) {
                        if (!symbol.equals("H")) {
                            return false;
                        }
                        ++nbCounter;
                    }
                    else {
                        ++nbCounter;
                    }
                }
                else {
                    return false;
                }
            }
            if (nbCounter == 4 & hypCond) {
                this.hyperconjugate = true;
                return true;
            }
        }
        return false;
    }
    
    private void setRingResonance() {
        if (this.resonanceCharge) {
            return;
        }
        if (this.arCount == 0) {
            return;
        }
        int[] rIndex1 = new int[3];
        int[] rIndex2 = new int[3];
        this.RRPairs = new int[this.arCount][9];
        for (int i = 0; i < 9; ++i) {
            for (int j = 0; j < this.arCount; ++j) {
                this.RRPairs[j][i] = -1;
            }
        }
        for (int i = 0; i < this.arCount; ++i) {
            final int ai = this.arIndex[i];
            if (this.isArA(ai) && this.getValenceState(ai) != 12) {
                int l = this.cHtab[ai].length;
                for (int j = 0; j < l; ++j) {
                    final int nb = this.cHtab[ai][j];
                    if (this.getValenceState(nb) == 12) {
                        rIndex1 = this.getRings(nb);
                        if (this.CheckHeteroAtoms(rIndex1)) {
                            rIndex2 = this.getRings(ai);
                            boolean sRing = false;
                            if (!this.findRingDiff(rIndex1, rIndex2)) {
                                sRing = true;
                            }
                            for (int k = 0; k < 3 & !sRing; ++k) {
                                if (rIndex1[k] != rIndex2[k] && rIndex1[k] != -1) {
                                    sRing = true;
                                    final int ind = this.atIndex[nb];
                                    if (this.RRPairs[ind][0] == -1) {
                                        this.RRPairs[ind][0] = ai;
                                        this.RRPairs[ind][1] = rIndex1[k];
                                        this.RRPairs[ind][2] = this.aAtoms[rIndex1[k]].length;
                                    }
                                    else if (this.RRPairs[ind][3] == -1) {
                                        this.RRPairs[ind][3] = ai;
                                        this.RRPairs[ind][4] = rIndex1[k];
                                        this.RRPairs[ind][5] = this.aAtoms[rIndex1[k]].length;
                                    }
                                    else {
                                        if (this.RRPairs[ind][6] != -1) {
                                            continue;
                                        }
                                        this.RRPairs[ind][6] = ai;
                                        this.RRPairs[ind][7] = rIndex1[k];
                                        this.RRPairs[ind][8] = this.aAtoms[rIndex1[k]].length;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    private boolean findRingDiff(final int[] rIndex1, final int[] rIndex2) {
        int common = 0;
        for (int j = 0; j < 3; ++j) {
            for (int i = 0; i < 3; ++i) {
                if (rIndex1[i] == rIndex2[j] && rIndex1[i] != -1) {
                    ++common;
                }
            }
        }
        for (int i = 0; i < 3; ++i) {
            if (rIndex1[i] == -1) {
                ++common;
            }
        }
        if (common < 3) {
            return true;
        }
        return false;
    }
    
    private boolean CheckHeteroAtoms(final int[] rIndex1) {
        int totHCount = 0;
        boolean ringRes = true;
        int sixCount = 0;
        int fiveCount = 0;
        for (int i = 0; i < 3; ++i) {
            int hCount = 0;
            final int ri = rIndex1[i];
            if (ri != -1) {
                final int L = this.aAtoms[ri].length;
                for (int j = 0; j < L; ++j) {
                    if (!this.getSymbol(this.aAtoms[ri][j]).equals("C")) {
                        ++hCount;
                        ++totHCount;
                    }
                }
                if (hCount > 1) {
                    if (L == 6) {
                        ++sixCount;
                    }
                    if (L == 5) {
                        ringRes = false;
                    }
                }
                else if (hCount == 1) {
                    if (L == 6) {
                        ++sixCount;
                    }
                    if (L == 5) {
                        ++fiveCount;
                    }
                }
            }
        }
        if (sixCount > 1) {
            ringRes = false;
        }
        else if (fiveCount == 1 & totHCount == 1) {
            ringRes = false;
        }
        else if (sixCount == 1 & totHCount > 1 & fiveCount == 0) {
            ringRes = true;
        }
        else if (totHCount == 0) {
            ringRes = false;
        }
        return ringRes;
    }
    
    private int[] getRings(final int atom) {
        int ringCount = 0;
        final int[] rIndex = { -1, -1, -1 };
        for (int i = 0; ringCount < 3 & i < this.aRingNumber; ++i) {
            boolean ringFind = false;
            int j = 0;
            final int L = this.aAtoms[i].length;
            if (L <= 6) {
                while (j < L && !ringFind) {
                    if (this.aAtoms[i][j] == atom) {
                        rIndex[ringCount] = i;
                        ringFind = true;
                        ++ringCount;
                    }
                    ++j;
                }
            }
        }
        return rIndex;
    }
    
    private void calcPiCharge() {
        double[] Ai = { 0.0, 0.0 };
        double[] Aj = { 0.0, 0.0 };
        double sum1 = 0.0;
        double alpha = 1.0;
        for (int i = 0; i < this.MOLATOMS; ++i) {
            this.accumCharge[i] = 0.0;
        }
        this.setSpArray();
        do {
            for (int i = 0; i < this.MOLATOMS; ++i) {
                if (this.delocAble[i] == 1) {
                    Ai = this.getPiTypeEleNe(this.piAtomType[i], i);
                    sum1 = 0.0;
                    for (int j = 0; j < this.cHtab[i].length; ++j) {
                        final int an = this.cHtab[i][j];
                        if (an < this.MOLATOMS && this.delocAble[an] == 1) {
                            Aj = this.getPiTypeEleNe(this.piAtomType[an], an);
                            final double diff = Aj[0] - Ai[0];
                            final double sum = (Aj[0] > Ai[0]) ? (diff / Ai[1]) : (diff / Aj[1]);
                            if (this.isArA(i) && !this.isArA(an)) {
                                this.setRing(i);
                                this.mesomerEffect(i, sum, alpha, false);
                            }
                            else if (this.isArA(i) && this.isArA(an)) {
                                final int bondOrder = this.mol.getBond(this.bHtab[an][i]).getType();
                                if (bondOrder != 4) {
                                    if (this.isBiphenylBond(i, an)) {
                                        this.setRing(i);
                                        this.mesomerEffect(i, sum, alpha, true);
                                    }
                                    else if (this.isAraBondExist(i, an)) {
                                        this.setRing(i);
                                        this.mesomerEffect(i, sum, alpha, true);
                                    }
                                }
                                else if (!this.resonanceCharge) {
                                    final int ind = this.atIndex[i];
                                    if (this.RRPairs[ind][0] == an) {
                                        this.ringIndex = this.RRPairs[ind][1];
                                        this.ringSize = this.RRPairs[ind][2];
                                        this.mesomerEffect(i, sum, alpha, true);
                                    }
                                    else if (this.RRPairs[ind][3] == an) {
                                        this.ringIndex = this.RRPairs[ind][4];
                                        this.ringSize = this.RRPairs[ind][5];
                                        this.mesomerEffect(i, sum, alpha, true);
                                    }
                                    else if (this.RRPairs[ind][6] == an) {
                                        this.ringIndex = this.RRPairs[ind][7];
                                        this.ringSize = this.RRPairs[ind][8];
                                        this.mesomerEffect(i, sum, alpha, true);
                                    }
                                    else {
                                        sum1 += sum;
                                    }
                                }
                                else {
                                    sum1 += sum;
                                }
                            }
                            else {
                                sum1 += sum;
                            }
                        }
                    }
                    this.accumCharge[i] += sum1 * Math.pow(0.5, alpha);
                }
            }
            alpha += 1.0;
            for (int i = 0; i < this.MOLATOMS; ++i) {
                this.setPiCharge(i, this.accumCharge[i]);
                this.setTotalCharge(i);
            }
        } while (alpha < 10.0);
    }
    
    private boolean isAraBondExist(final int a1, final int a2) {
        if (this.getLargestAraRingIndex(a1) == this.getLargestAraRingIndex(a2)) {
            return true;
        }
        return false;
    }
    
    private void setSpArray() {
        int k = 0;
        for (int i = 0; i < this.MOLATOMS; ++i) {
            if (this.isArA(i)) {
                ++k;
            }
        }
        this.spp = new int[k][4];
        k = 0;
        for (int i = 0; i < this.MOLATOMS; ++i) {
            if (this.isArA(i)) {
                this.spp[k][0] = i;
                this.spp[k][1] = -1;
                this.spp[k][2] = -1;
                this.spp[k][3] = -1;
                ++k;
            }
        }
    }
    
    private boolean isBiphenylBond(final int a1, final int a2) {
        if (this.findSmallestAraRing(a1) == this.findSmallestAraRing(a2)) {
            return false;
        }
        if (this.isDiAra(a1) && this.isDiAra(a2)) {
            return true;
        }
        return false;
    }
    
    private boolean isDiAra(final int a1) {
        int c = 0;
        for (int i = 0; i < this.cHtab[a1].length; ++i) {
            final int nb = this.cHtab[a1][i];
            if (this.isArA(nb) && this.mol.getBond(this.bHtab[a1][nb]).getType() == 4) {
                ++c;
            }
        }
        if (c == 2) {
            return true;
        }
        return false;
    }
    
    protected int getValenceState(final int atom1) {
        final int j = this.cHtab[atom1].length;
        int valence = 0;
        for (int i = 0; i < j; ++i) {
            final int atom2 = this.cHtab[atom1][i];
            if (this.bHtab[atom1][atom2] == -2) {
                ++valence;
            }
            else {
                valence += this.mol.getBond(this.bHtab[atom1][atom2]).getType();
            }
        }
        return valence;
    }
    
    private int[] setStereoPosFMR(final int sp, final int rIndex) {
        for (int i = 0; i < this.stereoPos.length; ++i) {
            this.stereoPos[i] = -1;
        }
        if (rIndex == -1) {
            return this.stereoPos;
        }
        if (this.isSingleBondedAraAtom(sp)) {
            return this.stereoPos;
        }
        final int ind = this.getSpIndex(sp);
        if (ind == -1) {
            return this.stereoPos;
        }
        if (this.spp[ind][1] != -1) {
            this.stereoPos[0] = this.spp[ind][1];
            this.stereoPos[1] = this.spp[ind][2];
            this.stereoPos[2] = this.spp[ind][3];
            return this.stereoPos;
        }
        final int L = this.cHtab[sp].length;
        boolean find = false;
        int xx = -1;
        int j = 0;
        final int[] x = { -1, -1, -1, -1 };
        for (int k = 0; k < L; ++k) {
            final int nb = this.cHtab[sp][k];
            if (nb < this.MOLATOMS && this.isArA(nb) && this.isInThisRing(nb, rIndex)) {
                x[j] = nb;
                if (this.isSingleBondedAraAtom(nb)) {
                    find = true;
                    xx = nb;
                }
                ++j;
            }
        }
        if (find) {
            this.stereoPos[0] = x[0];
            this.stereoPos[1] = x[1];
            for (int i = 0; i < this.cHtab[xx].length; ++i) {
                final int nb = this.cHtab[xx][i];
                if (nb < this.MOLATOMS && nb != sp && this.isInThisRing(nb, rIndex)) {
                    this.stereoPos[2] = nb;
                }
            }
            this.spp[ind][1] = this.stereoPos[0];
            this.spp[ind][2] = this.stereoPos[1];
            this.spp[ind][3] = this.stereoPos[2];
            return this.stereoPos;
        }
        int z = -1;
        if (j == 2) {
            z = this.isXNbExist(x[0], sp, rIndex);
            if (z != -1) {
                this.stereoPos[0] = x[0];
                this.stereoPos[1] = z;
            }
            else {
                z = this.isXNbExist(x[1], sp, rIndex);
                if (z != -1) {
                    this.stereoPos[0] = x[1];
                    this.stereoPos[1] = z;
                }
            }
        }
        this.spp[ind][1] = this.stereoPos[0];
        this.spp[ind][2] = this.stereoPos[1];
        this.spp[ind][3] = this.stereoPos[2];
        return this.stereoPos;
    }
    
    private int getSpIndex(final int sp) {
        for (int i = 0; i < this.spp.length; ++i) {
            if (this.spp[i][0] == sp) {
                return i;
            }
        }
        return -1;
    }
    
    private int isXNbExist(final int a, final int sp, final int ri) {
        for (int i = 0; i < this.cHtab[a].length; ++i) {
            final int nb = this.cHtab[a][i];
            if (nb < this.MOLATOMS && this.isArA(nb) && this.isInThisRing(nb, ri) && nb != sp && this.isSingleBondedAraAtom(nb)) {
                return nb;
            }
        }
        return -1;
    }
    
    private boolean isInThisRing(final int nb, final int rIndex) {
        for (int i = 0; i < this.aAtoms[rIndex].length; ++i) {
            final int a = this.aAtoms[rIndex][i];
            if (a == nb) {
                return true;
            }
        }
        return false;
    }
    
    private int[] setStereoPosFMRvv(final int sp, final int rIndex) {
        int j;
        for (j = 0; j < this.stereoPos.length; ++j) {
            this.stereoPos[j] = -1;
        }
        final int nb1;
        int nb2;
        int nnb1;
        int nnb2;
        boolean Symbol1;
        boolean Symbol2;
        boolean Symbol3;
        boolean Symbol4;
        if (this.aRingNumber == 1) {
            for (j = 0; !this.isArA(this.cHtab[sp][j]); ++j) {}
            nb1 = this.cHtab[sp][j];
            for (j = 0; this.cHtab[sp][j] == nb1 || !this.isArA(this.cHtab[sp][j]); ++j) {}
            nb2 = this.cHtab[sp][j];
            for (j = 0; this.cHtab[nb1][j] == sp || !this.isArA(this.cHtab[nb1][j]); ++j) {}
            nnb1 = this.cHtab[nb1][j];
            for (j = 0; this.cHtab[nb2][j] == sp || !this.isArA(this.cHtab[nb2][j]); ++j) {}
            nnb2 = this.cHtab[nb2][j];
            Symbol1 = this.getSymbol(nnb1).equals("N");
            Symbol2 = this.getSymbol(nnb2).equals("N");
            Symbol3 = this.getSymbol(nb1).equals("N");
            Symbol4 = this.getSymbol(nb2).equals("N");
        }
        else {
            for (j = 0; !this.isArA(this.cHtab[sp][j]) || !this.getRingIndexOfAtom(this.cHtab[sp][j]); ++j) {}
            nb1 = this.cHtab[sp][j];
            for (j = 0; this.cHtab[sp][j] == nb1 || !this.isArA(this.cHtab[sp][j]) || !this.getRingIndexOfAtom(this.cHtab[sp][j]); ++j) {}
            nb2 = this.cHtab[sp][j];
            for (j = 0; this.cHtab[nb1][j] == sp || !this.isArA(this.cHtab[nb1][j]) || !this.getRingIndexOfAtom(this.cHtab[nb1][j]); ++j) {}
            nnb1 = this.cHtab[nb1][j];
            for (j = 0; this.cHtab[nb2][j] == sp || !this.isArA(this.cHtab[nb2][j]) || !this.getRingIndexOfAtom(this.cHtab[nb2][j]); ++j) {}
            nnb2 = this.cHtab[nb2][j];
            Symbol1 = this.getSymbol(nnb1).equals("N");
            Symbol2 = this.getSymbol(nnb2).equals("N");
            Symbol3 = this.getSymbol(nb1).equals("N");
            Symbol4 = this.getSymbol(nb2).equals("N");
        }
        if (Symbol1 & this.cHtab[nnb1].length == 3) {
            this.stereoPos[0] = nb1;
            this.stereoPos[1] = nnb1;
        }
        else if (!Symbol1 & this.cHtab[nnb1].length == 2) {
            this.stereoPos[0] = nb1;
            this.stereoPos[1] = nnb1;
        }
        else if (Symbol2 & this.cHtab[nnb2].length == 3) {
            this.stereoPos[0] = nb2;
            this.stereoPos[1] = nnb2;
        }
        else if (!Symbol2 & this.cHtab[nnb2].length == 2) {
            this.stereoPos[0] = nb2;
            this.stereoPos[1] = nnb2;
        }
        else if (Symbol3 & this.cHtab[nb1].length == 3) {
            this.stereoPos[0] = nb1;
            this.stereoPos[1] = nnb1;
            this.stereoPos[2] = nb2;
        }
        else if (!Symbol3 & this.cHtab[nb1].length == 2) {
            this.stereoPos[0] = nb1;
            this.stereoPos[1] = nnb1;
            this.stereoPos[2] = nb2;
        }
        else if (Symbol4 & this.cHtab[nb2].length == 3) {
            this.stereoPos[0] = nb2;
            this.stereoPos[1] = nnb2;
            this.stereoPos[2] = nb1;
        }
        else if (!Symbol4 & this.cHtab[nb2].length == 2) {
            this.stereoPos[0] = nb2;
            this.stereoPos[1] = nnb2;
            this.stereoPos[2] = nb1;
        }
        return this.stereoPos;
    }
    
    private boolean getRingIndexOfAtom(final int atom) {
        for (int i = 0; i < this.aRingNumber; ++i) {
            for (int j = 0; j < this.aAtoms[i].length; ++j) {
                if (this.aAtoms[i][j] == atom && i == this.ringIndex) {
                    return true;
                }
            }
        }
        return false;
    }
    
    private int[] setStereoPosSMR(final int sp, final int rIndex, final boolean innerRes) {
        for (int j = 0; j < this.stereoPos.length; ++j) {
            this.stereoPos[j] = -1;
        }
        if (!innerRes) {
            if (this.isHeteroRing(rIndex)) {
                this.set3Pos(rIndex, sp);
            }
            else if (this.isLargestHeteroRing(sp)) {
                this.getAtomDistances(sp, 7);
                int k = 0;
                int m = 0;
                for (int j = 0; j < this.stereoPos.length; j += 7) {
                    k = 2 * m + 1;
                    this.stereoPos[j] = this.araDist[k][0];
                    this.stereoPos[j + 1] = this.araDist[k][1];
                    this.stereoPos[j + 2] = this.araDist[k][2];
                    this.stereoPos[j + 3] = this.araDist[k][3];
                    this.stereoPos[j + 4] = this.araDist[k][4];
                    this.stereoPos[j + 5] = this.araDist[k][5];
                    this.stereoPos[j + 6] = this.araDist[k][6];
                    ++m;
                }
            }
            else {
                this.set3Pos(rIndex, sp);
            }
        }
        else {
            this.set3Pos(rIndex, sp);
        }
        return this.stereoPos;
    }
    
    private void set3Pos(final int rIndex, final int keyAtom) {
        int nb1 = 0;
        int nb2 = 0;
        int nb3 = 0;
        int i;
        try {
            nb1 = this.cHtab[keyAtom][0];
            nb2 = this.cHtab[keyAtom][1];
            nb3 = this.cHtab[keyAtom][2];
            i = 0;
        }
        catch (ArrayIndexOutOfBoundsException e) {
            return;
        }
        while (i < this.aAtoms[rIndex].length) {
            final int ra = this.aAtoms[rIndex][i];
            if (ra == nb1) {
                if (this.stereoPos[0] == -1) {
                    this.stereoPos[0] = nb1;
                }
                else {
                    this.stereoPos[1] = nb1;
                }
            }
            else if (ra == nb2) {
                if (this.stereoPos[0] == -1) {
                    this.stereoPos[0] = nb2;
                }
                else {
                    this.stereoPos[1] = nb2;
                }
            }
            else if (ra == nb3) {
                if (this.stereoPos[0] == -1) {
                    this.stereoPos[0] = nb3;
                }
                else {
                    this.stereoPos[1] = nb3;
                }
            }
            ++i;
        }
        boolean find = false;
        for (int i2 = 0; i2 < this.aAtoms[rIndex].length && !find; ++i2) {
            final int ra2 = this.aAtoms[rIndex][i2];
            find = true;
            for (int j = 0; j < this.cHtab[ra2].length; ++j) {
                if (this.cHtab[ra2][j] == this.stereoPos[0]) {
                    find = false;
                }
                else if (this.cHtab[ra2][j] == this.stereoPos[1]) {
                    find = false;
                }
                else if (ra2 == this.stereoPos[0] || ra2 == this.stereoPos[1]) {
                    find = false;
                }
            }
            if (find) {
                this.stereoPos[2] = ra2;
            }
        }
    }
    
    private boolean isLargestHeteroRing(final int atom) {
        int i = this.aRingNumber - 1;
        final int[] ringInfo = { -1, -1, -1, -1 };
        boolean find = false;
        while (i > -1 && !find) {
            for (int j = 0; j < this.aAtoms[i].length && !find; ++j) {
                if (this.aAtoms[i][j] == atom) {
                    ringInfo[0] = i;
                    find = true;
                    if (this.isHeteroRing(i)) {
                        return true;
                    }
                }
            }
            --i;
        }
        return false;
    }
    
    private boolean isHeteroRing(final int rIndex) {
        for (int i = 0; i < this.aAtoms[rIndex].length; ++i) {
            if (!this.getSymbol(this.aAtoms[rIndex][i]).equals("C")) {
                return true;
            }
        }
        return false;
    }
    
    private void setPiEleNeType(final int atom) {
        final int na = this.cHtab[atom].length;
        final int vs = this.getValenceState(atom);
        final String symbol = this.getSymbol(atom);
        if (symbol.equals("N")) {
            if (this.isArA(atom)) {
                if (na == 3) {
                    if (this.atomArray[atom].getCharge() == 1) {
                        this.getPzEleNe(atom, vs, symbol);
                    }
                    else if (this.pg.carboxy[atom] == 1200) {
                        this.getPzEleNe(atom, vs, symbol);
                    }
                    else {
                        this.getFreeEleNe(atom, symbol);
                    }
                }
                else if (this.atomArray[atom].getCharge() == -1) {
                    this.getFreeEleNe(atom, symbol);
                }
                else {
                    this.getPzEleNe(atom, vs, symbol);
                }
            }
            else if (na < 3) {
                this.getPzEleNe(atom, vs, symbol);
            }
            else if (vs == 5) {
                this.getPzEleNe(atom, vs, symbol);
            }
            else if (this.pg.carboxy[atom] == 1200) {
                this.getPzEleNe(atom, vs, symbol);
            }
            else {
                this.getFreeEleNe(atom, symbol);
            }
        }
        else if (symbol.equals("C")) {
            if (na < 4) {
                this.getPzEleNe(atom, vs, symbol);
            }
            else {
                this.piAtomType[atom] = 14;
            }
        }
        else if (symbol.equals("Si")) {
            this.getPzEleNe(atom, vs, symbol);
        }
        else if (symbol.equals("B")) {
            this.getPzEleNe(atom, vs, symbol);
        }
        else if (symbol.equals("P")) {
            if (vs == 3) {
                this.getFreeEleNe(atom, symbol);
            }
            else {
                this.getPzEleNe(atom, vs, symbol);
            }
        }
        else if (symbol.equals("As")) {
            this.getPzEleNe(atom, vs, symbol);
        }
        else if (symbol.equals("Mg")) {
            this.getPzEleNe(atom, vs, symbol);
        }
        else if (symbol.equals("Al")) {
            this.getPzEleNe(atom, vs, symbol);
        }
        else if (symbol.equals("Hg")) {
            this.getPzEleNe(atom, vs, symbol);
        }
        else if (symbol.equals("Be")) {
            this.getPzEleNe(atom, vs, symbol);
        }
        else if (symbol.equals("Na")) {
            this.getPzEleNe(atom, vs, symbol);
        }
        else if (symbol.equals("O")) {
            if (this.isArA(atom)) {
                this.getPzEleNe(atom, vs, symbol);
            }
            else if (na == 1) {
                this.getPzEleNe(atom, vs, symbol);
            }
            else if ((na == 2) & (vs == 3)) {
                this.getPzEleNe(atom, vs, symbol);
            }
            else {
                this.getFreeEleNe(atom, symbol);
            }
        }
        else if (symbol.equals("S") || symbol.equals("Se")) {
            if (this.isArA(atom)) {
                this.getPzEleNe(atom, vs, symbol);
            }
            else if (na == vs) {
                if (this.atomArray[atom].getCharge() == -1) {
                    this.getPzEleNe(atom, vs, symbol);
                }
                else {
                    this.getFreeEleNe(atom, symbol);
                }
            }
            else {
                this.getPzEleNe(atom, vs, symbol);
            }
        }
        else if (symbol.equals("F")) {
            this.getFreeEleNe(atom, symbol);
        }
        else if (symbol.equals("Cl")) {
            this.getFreeEleNe(atom, symbol);
        }
        else if (symbol.equals("Br")) {
            this.getFreeEleNe(atom, symbol);
        }
        else if (symbol.equals("I")) {
            this.getFreeEleNe(atom, symbol);
        }
        else {
            this.getPzEleNe(atom, vs, symbol);
        }
    }
    
    protected void getFreeEleNe(final int atom, final String symbol) {
        if (symbol.equals("O")) {
            this.piAtomType[atom] = 12;
        }
        else if (symbol.equals("S") || symbol.equals("Se")) {
            this.piAtomType[atom] = 13;
        }
        else if (symbol.equals("N")) {
            if (this.pg.carboxy[atom] == 500 || this.pg.carboxy[atom] == 700) {
                this.piAtomType[atom] = 20;
            }
            else {
                this.piAtomType[atom] = 14;
            }
        }
        else if (symbol.equals("P")) {
            this.piAtomType[atom] = 23;
        }
        else if (symbol.equals("F")) {
            this.piAtomType[atom] = 15;
        }
        else if (symbol.equals("Cl")) {
            this.piAtomType[atom] = 16;
        }
        else if (symbol.equals("Br")) {
            this.piAtomType[atom] = 17;
        }
        else if (symbol.equals("I")) {
            this.piAtomType[atom] = 18;
        }
    }
    
    private void getPzEleNe(final int atom, final int vs, final String symbol) {
        int i = 0;
        final int nb = this.cHtab[atom].length;
        this.piAtomType[atom] = 9;
        if (symbol.equals("O")) {
            i = 0;
            if (this.atomArray[atom].getCharge() == -1) {
                i = 4;
            }
            this.piAtomType[atom] = i;
        }
        else if (symbol.equals("S") || symbol.equals("Se")) {
            if (nb == 3) {
                this.piAtomType[atom] = 11;
            }
            else {
                this.piAtomType[atom] = 1;
            }
        }
        else if (symbol.equals("N")) {
            this.piAtomType[atom] = 2;
        }
        else if (symbol.equals("Si")) {
            this.piAtomType[atom] = 5;
        }
        else if (symbol.equals("C")) {
            if (this.atomArray[atom].getCharge() == 1) {
                this.piAtomType[atom] = 8;
            }
            else if (this.atomArray[atom].getCharge() == -1) {
                this.piAtomType[atom] = 24;
            }
            else {
                this.piAtomType[atom] = 3;
            }
        }
        else if (symbol.equals("B")) {
            this.piAtomType[atom] = 6;
        }
        else if (symbol.equals("P")) {
            this.piAtomType[atom] = 7;
        }
        if (symbol.equals("As")) {
            this.piAtomType[atom] = 19;
        }
        else if (symbol.equals("Mg")) {
            this.piAtomType[atom] = 8;
        }
        else if (symbol.equals("Al")) {
            this.piAtomType[atom] = 9;
        }
        else if (symbol.equals("Hg")) {
            this.piAtomType[atom] = 9;
        }
        else if (symbol.equals("Na")) {
            this.piAtomType[atom] = 9;
        }
        else if (symbol.equals("Co")) {
            this.piAtomType[atom] = 9;
        }
        else if (symbol.equals("Be")) {
            this.piAtomType[atom] = 10;
        }
    }
    
    private double[] getSigmaTypeEleNe(final int atomIndex) {
        final double[] aoe = { 0.0, 0.0 };
        if (atomIndex >= this.MOLATOMS) {
            final int typeInd = 0;
            final double q = this.Qsigma[atomIndex];
            aoe[0] = AOE[typeInd][0] + AOE[typeInd][1] * q + AOE[typeInd][2] * q * q;
            aoe[1] = 20.02;
        }
        else {
            final int typeInd = this.sigmaAtomType[atomIndex];
            if (typeInd == 0) {
                final double q = this.Qsigma[atomIndex];
                aoe[0] = AOE[typeInd][0] + AOE[typeInd][1] * q + AOE[typeInd][2] * q * q;
                aoe[1] = 20.02;
            }
            else {
                final double q = this.Qpi[atomIndex] + this.Qsigma[atomIndex];
                aoe[0] = AOE[typeInd][0] + AOE[typeInd][1] * q + AOE[typeInd][2] * q * q;
                aoe[1] = AOE[typeInd][0] + AOE[typeInd][1] + AOE[typeInd][2];
            }
        }
        return aoe;
    }
    
    private double[] getPiTypeEleNe(final int typeIndex, final int atomIndex) {
        final double[] aoe = { 0.0, 0.0 };
        final double q = this.Qpi[atomIndex] + this.Qsigma[atomIndex];
        // Reparametrisation overwrites rows of the shared piAOE table for this atom only; every
        // other atom restores the default rows first, so the result does not depend on atom order.
        if (!this.resonanceCharge && this.reParAtom != null && this.reParAtom[atomIndex] == 1) {
            this.reParametrization(atomIndex);
        }
        else {
            this.resetPiAOE();
        }
        if (typeIndex == 24) {
            aoe[0] = 5.64 * Math.pow(2.718282, 1.1654 * q);
        }
        else {
            aoe[0] = this.piAOE[typeIndex][0] + this.piAOE[typeIndex][1] * q + this.piAOE[typeIndex][2] * q * q;
        }
        aoe[1] = this.piAOE[typeIndex][0] + this.piAOE[typeIndex][1] + this.piAOE[typeIndex][2];
        return aoe;
    }
    
    protected void setSigmaEleNeType(final int atom) {
        final String symb = this.getSymbol(atom);
        final int pc = this.atomArray[atom].getAtno();
        final int na = this.cHtab[atom].length;
        final int vs = this.getValenceState(atom);
        if (symb.equals("H")) {
            this.sigmaAtomType[atom] = 0;
            if (na > 1) {
                this.hValenceError = true;
            }
        }
        else if (symb.equals("C")) {
            if (na == 4) {
                this.sigmaAtomType[atom] = 1;
            }
            else if (na == 3) {
                if (this.atomArray[atom].getCharge() == 1) {
                    this.sigmaAtomType[atom] = 1;
                }
                else {
                    this.sigmaAtomType[atom] = 2;
                }
            }
            else if (na == 2) {
                this.sigmaAtomType[atom] = 3;
            }
        }
        else if (symb.equals("N")) {
            if (na == 4) {
                if (this.pg.carboxy[atom] == 1200) {
                    this.sigmaAtomType[atom] = 5;
                }
                else {
                    this.sigmaAtomType[atom] = 15;
                }
            }
            else if (na == 3) {
                if (this.isArA(atom)) {
                    int ind;
                    if (this.atomArray[atom].getCharge() == 1) {
                        ind = 5;
                    }
                    else if (vs == 10) {
                        ind = 5;
                    }
                    else {
                        ind = 14;
                    }
                    this.sigmaAtomType[atom] = ind;
                }
                else if (vs == 5) {
                    this.sigmaAtomType[atom] = 5;
                }
                else if (this.atomArray[atom].getCharge() == 1) {
                    this.sigmaAtomType[atom] = 5;
                }
                else if (this.pg.carboxy[atom] == 1200) {
                    this.sigmaAtomType[atom] = 5;
                }
                else {
                    this.sigmaAtomType[atom] = 4;
                }
            }
            else if (na == 2) {
                if (this.pg.carboxy[atom] == 400) {
                    if (this.pg.chargeState[atom] == 900) {
                        this.sigmaAtomType[atom] = 8;
                    }
                    else {
                        this.sigmaAtomType[atom] = 5;
                    }
                }
                else {
                    this.sigmaAtomType[atom] = 5;
                }
            }
            else if (na == 1) {
                this.sigmaAtomType[atom] = 6;
            }
        }
        else if (symb.equals("O")) {
            if (na == 2) {
                if (vs == 3) {
                    this.sigmaAtomType[atom] = 7;
                }
                else {
                    this.sigmaAtomType[atom] = 7;
                }
            }
            else if (na == 1) {
                if (vs == 1) {
                    this.sigmaAtomType[atom] = 16;
                }
                else if (this.isEquivalent(atom)) {
                    this.sigmaAtomType[atom] = 16;
                }
                else {
                    this.sigmaAtomType[atom] = 8;
                }
            }
            else if (na == 3) {
                if (this.atomArray[atom].getCharge() == 1) {
                    this.sigmaAtomType[atom] = 8;
                }
            }
        }
        else if (symb.equals("F")) {
            this.sigmaAtomType[atom] = 9;
        }
        else if (symb.equals("Cl")) {
            this.sigmaAtomType[atom] = 10;
        }
        else if (symb.equals("Br")) {
            this.sigmaAtomType[atom] = 11;
        }
        else if (symb.equals("I")) {
            this.sigmaAtomType[atom] = 12;
        }
        else if (symb.equals("Si")) {
            if (na == 4) {
                this.sigmaAtomType[atom] = 17;
            }
            else if (na == 3) {
                this.sigmaAtomType[atom] = 18;
            }
            else if (na == 2) {
                this.sigmaAtomType[atom] = 19;
            }
        }
        else if (symb.equals("B")) {
            if (na == 1) {
                this.sigmaAtomType[atom] = 23;
            }
            else if (na == 2) {
                if (!this.isArA(atom)) {
                    this.sigmaAtomType[atom] = 22;
                }
                else {
                    this.sigmaAtomType[atom] = 24;
                }
            }
            else if (na == 3) {
                this.sigmaAtomType[atom] = 21;
            }
            else {
                this.sigmaAtomType[atom] = 20;
            }
        }
        else if (symb.equals("P")) {
            if (na == 1) {
                this.sigmaAtomType[atom] = 25;
            }
            else if (na == 2) {
                this.sigmaAtomType[atom] = 26;
            }
            else if (na == 3) {
                if (!this.isArA(atom)) {
                    this.sigmaAtomType[atom] = 28;
                }
            }
            else {
                this.sigmaAtomType[atom] = 27;
            }
        }
        else if (symb.equals("Mg")) {
            if (na == 1) {
                this.sigmaAtomType[atom] = 30;
            }
            else if (na == 2) {
                this.sigmaAtomType[atom] = 29;
            }
            else {
                this.sigmaAtomType[atom] = 31;
            }
        }
        else if (symb.equals("Al")) {
            if (na == 2) {
                this.sigmaAtomType[atom] = 32;
            }
            else {
                this.sigmaAtomType[atom] = 33;
            }
        }
        else if (symb.equals("Be")) {
            if (na == 1) {
                this.sigmaAtomType[atom] = 34;
            }
            else if (na == 2) {
                this.sigmaAtomType[atom] = 35;
            }
        }
        else if (symb.equals("S") || symb.equals("Se")) {
            if (na == 3) {
                this.sigmaAtomType[atom] = 37;
            }
            else if (na == 1 || na == 4) {
                this.sigmaAtomType[atom] = 36;
            }
            else if (na == 2) {
                if (this.isArA(atom)) {
                    this.sigmaAtomType[atom] = 36;
                }
                else {
                    this.sigmaAtomType[atom] = 13;
                }
            }
        }
        else if (symb.equals("As")) {
            if (na == 1) {
                this.sigmaAtomType[atom] = 38;
            }
            else if (na == 2) {
                this.sigmaAtomType[atom] = 39;
            }
            else if (na == 3) {
                if (!this.isArA(atom)) {
                    this.sigmaAtomType[atom] = 41;
                }
            }
            else {
                this.sigmaAtomType[atom] = 40;
            }
        }
        else if (symb.equals("Se")) {
            this.sigmaAtomType[atom] = 42;
        }
        else if (symb.equals("Hg")) {
            this.sigmaAtomType[atom] = 43;
        }
        else if (symb.equals("Na")) {
            this.sigmaAtomType[atom] = 44;
        }
        else if (symb.equals("Co")) {
            this.sigmaAtomType[atom] = 45;
        }
        else if (symb.equals("Ca")) {
            this.sigmaAtomType[atom] = 46;
        }
        else if (symb.equals("Bi")) {
            this.sigmaAtomType[atom] = 47;
        }
        else if (symb.equals("Cd")) {
            this.sigmaAtomType[atom] = 48;
        }
        else if (symb.equals("Fe")) {
            this.sigmaAtomType[atom] = 49;
        }
        else if (symb.equals("Ag")) {
            this.sigmaAtomType[atom] = 50;
        }
        else if (symb.equals("Pb")) {
            this.sigmaAtomType[atom] = 51;
        }
        else if (symb.equals("K")) {
            this.sigmaAtomType[atom] = 52;
        }
        else if (symb.equals("Ba")) {
            this.sigmaAtomType[atom] = 53;
        }
        else if (symb.equals("Sr")) {
            this.sigmaAtomType[atom] = 54;
        }
        else if (symb.equals("Zn")) {
            this.sigmaAtomType[atom] = 55;
        }
        else if (symb.equals("Ni")) {
            this.sigmaAtomType[atom] = 56;
        }
        else if (symb.equals("Tl")) {
            this.sigmaAtomType[atom] = 57;
        }
        else if (symb.equals("Sb")) {
            this.sigmaAtomType[atom] = 58;
        }
        else if (symb.equals("Cu")) {
            this.sigmaAtomType[atom] = 59;
        }
        else if (symb.equals("Mn")) {
            this.sigmaAtomType[atom] = 60;
        }
        else if (symb.equals("Au")) {
            this.sigmaAtomType[atom] = 61;
        }
        else if (symb.equals("Cr")) {
            this.sigmaAtomType[atom] = 62;
        }
        else if (symb.equals("Pt")) {
            this.sigmaAtomType[atom] = 63;
        }
        else {
            this.sigmaAtomType[atom] = 64;
        }
    }
    
    public double[] getAtomPol_pKa(final int atomIndex) {
        final double[] APOL = { 0.314, 1.294, 1.428, 1.8, 1.393, 1.435, 1.262, 1.22, 1.304, 1.29, 1.216, 1.099, 1.046, 1.42, 3.077, 4.82, 3.0, 2.496, 2.982, 2.967, 1.8, 4.0, 3.5, 1.046 };
        final String symbol = this.getSymbol(atomIndex);
        final double[] res = { 0.0, 0.0, 0.0 };
        final int valence = this.cHtab[atomIndex].length;
        int ind = 0;
        int protonCount = 0;
        if (atomIndex < this.MOLATOMS) {
            protonCount = this.atomArray[atomIndex].getAtno();
        }
        else {
            protonCount = 1;
        }
        res[1] = protonCount;
        if (symbol.equals("H")) {
            res[0] = APOL[0];
            res[2] = 0.394384 / protonCount;
            return res;
        }
        if (symbol.equals("C")) {
            switch (valence) {
                case 4: {
                    res[0] = APOL[1];
                    res[2] = 6.697744 / protonCount;
                    return res;
                }
                case 3: {
                    ind = 1;
                    if (this.isArA(atomIndex)) {
                        res[0] = (1.0 + 3.0 * (-0.0622 - this.getTotalCharge(atomIndex))) * APOL[2];
                        if (this.isArA(this.cHtab[atomIndex][0]) & this.isArA(this.cHtab[atomIndex][1]) & this.isArA(this.cHtab[atomIndex][2])) {
                            ind = 3;
                            res[0] = APOL[ind];
                        }
                    }
                    else {
                        res[0] = APOL[2];
                    }
                    res[2] = 4.0 * res[0] * res[0] / protonCount;
                    return res;
                }
                case 2: {
                    ind = 4;
                    res[0] = (1.0 + 3.0 * (-0.1234 - this.getTotalCharge(atomIndex))) * APOL[4];
                    res[2] = 4.0 * res[0] * res[0] / protonCount;
                    return res;
                }
            }
        }
        else {
            if (symbol.equals("F")) {
                res[0] = (1.0 + 3.0 * (-0.2545 - this.getTotalCharge(atomIndex))) * APOL[12];
                res[2] = 4.0 * res[0] * res[0] / protonCount;
                return res;
            }
            if (symbol.equals("Cl")) {
                res[0] = (1.0 + 3.0 * (-0.1303 - this.getTotalCharge(atomIndex))) * APOL[13];
                res[2] = 4.0 * res[0] * res[0] / protonCount;
                return res;
            }
            if (symbol.equals("Br")) {
                res[0] = (1.0 + 3.0 * (-0.0964 - this.getTotalCharge(atomIndex))) * APOL[14];
                res[2] = 4.0 * res[0] * res[0] / protonCount;
                return res;
            }
            if (symbol.equals("I")) {
                res[0] = (1.0 + 3.0 * (-0.09 - this.getTotalCharge(atomIndex))) * APOL[15];
                res[2] = 4.0 * res[0] * res[0] / protonCount;
                return res;
            }
            if (symbol.equals("P")) {
                res[0] = APOL[16];
                res[2] = 36.0 / protonCount;
                return res;
            }
        }
        if (symbol.equals("O")) {
            switch (valence) {
                case 2: {
                    ind = 9;
                    if (this.isArA(atomIndex)) {
                        ind = 11;
                    }
                    res[0] = APOL[ind];
                    res[2] = 4.0 * res[0] * res[0] / protonCount;
                    return res;
                }
                case 1: {
                    ind = 10;
                    if (this.atomArray[atomIndex].getCharge() == -1) {
                        ind = 20;
                    }
                    res[0] = APOL[ind];
                    res[2] = 4.0 * res[0] * res[0] / protonCount;
                    return res;
                }
            }
        }
        else {
            if (symbol.equals("N")) {
                switch (valence) {
                    case 4: {
                        res[0] = 0.2;
                        res[2] = 4.0 * res[0] * res[0] / protonCount;
                        return res;
                    }
                    case 3: {
                        ind = 7;
                        if (this.isArA(atomIndex)) {
                            ind = 7;
                        }
                        else if (this.pg.carboxy[atomIndex] != 1300 && this.pg.carboxy[atomIndex] != 100) {
                            ind = 5;
                        }
                        else {
                            ind = 12;
                        }
                        res[0] = APOL[ind];
                        res[2] = 4.0 * res[0] * res[0] / protonCount;
                        return res;
                    }
                    case 2: {
                        ind = 6;
                        res[0] = APOL[ind];
                        res[2] = 4.0 * res[0] * res[0] / protonCount;
                        return res;
                    }
                    case 1: {
                        res[0] = APOL[8];
                        res[2] = 4.0 * res[0] * res[0] / protonCount;
                        return res;
                    }
                    default: {
                        ind = 5;
                        res[0] = APOL[ind];
                        res[2] = 4.0 * res[0] * res[0] / protonCount;
                        return res;
                    }
                }
            }
            else if (symbol.equals("S") || symbol.equals("Se")) {
                switch (valence) {
                    case 2: {
                        ind = 17;
                        if (this.isArA(atomIndex)) {
                            ind = 18;
                            res[0] = (1.0 + 5.0 * (-0.231 - this.getTotalCharge(atomIndex))) * APOL[ind];
                            res[2] = 4.0 * res[0] * res[0] / protonCount;
                        }
                        else {
                            ind = 17;
                            res[0] = (1.0 + 1.0 * (-0.1968 - this.getTotalCharge(atomIndex))) * APOL[ind];
                            res[2] = 4.0 * res[0] * res[0] / protonCount;
                        }
                        return res;
                    }
                    case 1: {
                        ind = 19;
                        res[0] = APOL[ind];
                        res[2] = 4.0 * res[0] * res[0] / protonCount;
                        return res;
                    }
                }
            }
        }
        if (res[0] == 0.0) {
            res[0] = 0.5 * (0.1493 * protonCount + 0.713);
        }
        res[2] = 4.0 * res[0] * res[0] / protonCount;
        return res;
    }
    
    public double[] getAtomPol_CanTaur(final int atomIndex) {
        final double[] APOL = { 0.314, 1.294, 1.428, 1.8, 1.393, 1.435, 1.262, 1.22, 1.304, 1.29, 1.216, 1.099, 1.046, 1.42, 3.077, 4.82, 3.0, 2.496, 2.982, 2.967, 1.8, 4.0, 3.5, 1.046 };
        final String symbol = this.getSymbol(atomIndex);
        final double[] res = { 0.0, 0.0, 0.0 };
        final int valence = this.cHtab[atomIndex].length;
        int ind = 0;
        int protonCount = 0;
        if (atomIndex < this.MOLATOMS) {
            protonCount = this.atomArray[atomIndex].getAtno();
        }
        else {
            protonCount = 1;
        }
        res[1] = protonCount;
        if (symbol.equals("H")) {
            res[0] = APOL[0];
            res[2] = 0.394384 / protonCount;
            return res;
        }
        if (symbol.equals("C")) {
            switch (valence) {
                case 4: {
                    res[0] = (1.0 + 3.0 * (-0.053 - this.getTotalCharge(atomIndex))) * APOL[1];
                    res[2] = 6.697744 / protonCount;
                    return res;
                }
                case 3: {
                    ind = 1;
                    if (this.isArA(atomIndex)) {
                        res[0] = (1.0 + 3.0 * (-0.0622 - this.getTotalCharge(atomIndex))) * APOL[2];
                        if (this.isArA(this.cHtab[atomIndex][0]) & this.isArA(this.cHtab[atomIndex][1]) & this.isArA(this.cHtab[atomIndex][2])) {
                            ind = 3;
                            res[0] = APOL[ind];
                        }
                    }
                    else {
                        res[0] = (1.0 + 3.0 * (-0.0622 - this.getTotalCharge(atomIndex))) * APOL[2];
                    }
                    res[2] = 4.0 * res[0] * res[0] / protonCount;
                    return res;
                }
                case 2: {
                    ind = 4;
                    res[0] = (1.0 + 3.0 * (-0.1234 - this.getTotalCharge(atomIndex))) * APOL[4];
                    res[2] = 4.0 * res[0] * res[0] / protonCount;
                    return res;
                }
            }
        }
        else {
            if (symbol.equals("F")) {
                res[0] = (1.0 + 3.0 * (-0.2545 - this.getTotalCharge(atomIndex))) * APOL[12];
                res[2] = 4.0 * res[0] * res[0] / protonCount;
                return res;
            }
            if (symbol.equals("Cl")) {
                res[0] = (1.0 + 3.0 * (-0.1303 - this.getTotalCharge(atomIndex))) * APOL[13];
                res[2] = 4.0 * res[0] * res[0] / protonCount;
                return res;
            }
            if (symbol.equals("Br")) {
                res[0] = (1.0 + 3.0 * (-0.0964 - this.getTotalCharge(atomIndex))) * APOL[14];
                res[2] = 4.0 * res[0] * res[0] / protonCount;
                return res;
            }
            if (symbol.equals("I")) {
                res[0] = (1.0 + 3.0 * (-0.09 - this.getTotalCharge(atomIndex))) * APOL[15];
                res[2] = 4.0 * res[0] * res[0] / protonCount;
                return res;
            }
            if (symbol.equals("P")) {
                res[0] = APOL[16];
                res[2] = 36.0 / protonCount;
                return res;
            }
        }
        if (symbol.equals("O")) {
            switch (valence) {
                case 2: {
                    ind = 9;
                    if (this.isArA(atomIndex)) {
                        ind = 11;
                    }
                    res[0] = APOL[ind];
                    res[2] = 4.0 * res[0] * res[0] / protonCount;
                    return res;
                }
                case 1: {
                    ind = 10;
                    if (this.atomArray[atomIndex].getCharge() == -1) {
                        ind = 20;
                    }
                    res[0] = APOL[ind];
                    res[2] = 4.0 * res[0] * res[0] / protonCount;
                    return res;
                }
            }
        }
        else {
            if (symbol.equals("N")) {
                switch (valence) {
                    case 4: {
                        res[0] = 0.2;
                        res[2] = 4.0 * res[0] * res[0] / protonCount;
                        return res;
                    }
                    case 3: {
                        ind = 7;
                        if (this.isArA(atomIndex)) {
                            ind = 7;
                        }
                        else if (this.pg.carboxy[atomIndex] != 1300 && this.pg.carboxy[atomIndex] != 100) {
                            ind = 5;
                        }
                        else {
                            ind = 12;
                        }
                        res[0] = APOL[ind];
                        res[2] = 4.0 * res[0] * res[0] / protonCount;
                        return res;
                    }
                    case 2: {
                        ind = 6;
                        res[0] = APOL[ind];
                        res[2] = 4.0 * res[0] * res[0] / protonCount;
                        return res;
                    }
                    case 1: {
                        ind = 8;
                        res[0] = APOL[ind];
                        res[2] = 4.0 * res[0] * res[0] / protonCount;
                        return res;
                    }
                    default: {
                        ind = 5;
                        res[0] = APOL[ind];
                        res[2] = 4.0 * res[0] * res[0] / protonCount;
                        return res;
                    }
                }
            }
            else if (symbol.equals("S") || symbol.equals("Se")) {
                switch (valence) {
                    case 2: {
                        ind = 17;
                        if (this.isArA(atomIndex)) {
                            ind = 18;
                            res[0] = (1.0 + 5.0 * (-0.231 - this.getTotalCharge(atomIndex))) * APOL[ind];
                            res[2] = 4.0 * res[0] * res[0] / protonCount;
                        }
                        else {
                            ind = 17;
                            res[0] = (1.0 + 1.0 * (-0.1968 - this.getTotalCharge(atomIndex))) * APOL[ind];
                            res[2] = 4.0 * res[0] * res[0] / protonCount;
                        }
                        return res;
                    }
                    case 1: {
                        ind = 19;
                        res[0] = APOL[ind];
                        res[2] = 4.0 * res[0] * res[0] / protonCount;
                        return res;
                    }
                }
            }
        }
        if (res[0] == 0.0) {
            res[0] = 0.5 * (0.1493 * protonCount + 0.713);
        }
        res[2] = 4.0 * res[0] * res[0] / protonCount;
        return res;
    }
    
    protected void setCarboxylGroup() {
        this.pg = new PolarGroups(this.mol);
        this.pg.setCanonicTauFlag(this.cantaurFlag);
        this.pg.setGroups();
        this.esterFlag = this.pg.getEsterFlag();
        this.etherFlag = this.pg.getEtherFlag();
        this.ketoFlag = this.pg.getKetoFlag();
        this.cyanoFlag = this.pg.getCyanoFlag();
        this.nitroFlag = this.pg.getNitroFlag();
    }
    
    private boolean isSemiAraRing(final int a) {
        final int ri = this.getLargestRingIndex(a);
        final int ra = this.isSemiAromaticRing(ri);
        if (ra != 100 && ra != 200) {
            return false;
        }
        return true;
    }
    
    private boolean isRNO(final MolAtom a) {
        if (a.getSymbol().equals("N")) {
            for (int bc = a.getBondCount(), i = 0; i < bc; ++i) {
                final MolBond b = a.getBond(i);
                if (b.getType() == 2) {
                    return true;
                }
            }
        }
        return false;
    }
    
    public boolean getNitroFlag() {
        return this.nitroFlag;
    }
    
    public void calcMolPolarizability() {
        if (this.criticalError) {
            this.molPol = Double.NaN;
            return;
        }
        double[] sm = new double[3];
        double sumTau = 0.0;
        int sumEcount = 0;
        this.molPol = 0.0;
        this.polCharge = true;
        this.calcCharges();
        for (int i = 0; i < this.MOLATOMS + this.IMPLICITH; ++i) {
            sm = this.getAtomPol(i);
            sumTau += sm[0];
            sumEcount = (int)(sumEcount + sm[1]);
        }
        this.polCharge = false;
        this.molPol = 4.0 * sumTau * sumTau / sumEcount;
    }
    
    public double getMolPolarizability() {
        return this.molPol;
    }
    
    public double[] getAtomPol(final int atomIndex) {
        final double[] res = { 0.0, 0.0, 0.0 };
        if (this.criticalError) {
            return res;
        }
        final double[] APOL = { 0.314, 1.294, 1.428, 1.8, 1.393, 1.435, 1.262, 1.22, 1.304, 1.29, 1.216, 1.099, 1.046, 3.13, 5.577, 8.82, 3.0, 3.496, 2.982, 3.967, 1.29, 1.29, 3.5, 1.32, 1.38, 1.47, 1.333, 1.32, 1.15, 1.25, 1.3, 1.25, 1.316, 3.5 };
        final String symbol = this.getSymbol(atomIndex);
        final int valence = this.cHtab[atomIndex].length;
        int protonCount = 0;
        int ind = 0;
        if (atomIndex < this.MOLATOMS) {
            protonCount = this.atomArray[atomIndex].getAtno();
        }
        else {
            protonCount = 1;
        }
        res[1] = protonCount;
        if (symbol.equals("H")) {
            res[0] = APOL[0];
            res[2] = 0.394384 / protonCount;
            return res;
        }
        if (symbol.equals("C")) {
            switch (valence) {
                case 4: {
                    if (this.hconj[atomIndex] == 1) {
                        res[0] = APOL[31];
                    }
                    else {
                        res[0] = APOL[1];
                    }
                    res[2] = 6.697744 / protonCount;
                    return res;
                }
                case 3: {
                    ind = 1;
                    if (this.isArA(atomIndex)) {
                        if (this.polCharge) {
                            res[0] = (1.0 + 0.05 * (-0.0622 - this.getTotalCharge(atomIndex))) * APOL[2];
                        }
                        else {
                            res[0] = APOL[2];
                        }
                        if (this.isArA(this.cHtab[atomIndex][0]) && this.isArA(this.cHtab[atomIndex][1]) && this.isArA(this.cHtab[atomIndex][2])) {
                            ind = 3;
                            if (this.isTwoC(atomIndex)) {
                                res[0] = APOL[ind];
                            }
                            else {
                                res[0] = APOL[2];
                            }
                        }
                    }
                    else if (this.isArAConnected(atomIndex) && this.pg.carboxy[atomIndex] == -1) {
                        res[0] = APOL[25];
                    }
                    else if (this.isArAConnected(atomIndex) && this.pg.carboxy[atomIndex] == 200) {
                        res[0] = APOL[27];
                    }
                    else {
                        res[0] = APOL[2];
                    }
                    res[2] = 4.0 * res[0] * res[0] / protonCount;
                    return res;
                }
                case 2: {
                    if (this.pg.carboxy[atomIndex] == 400 && !this.isArAConnected(atomIndex)) {
                        if (!this.isHCN(atomIndex)) {
                            ind = 30;
                        }
                        else {
                            ind = 4;
                        }
                        res[0] = APOL[ind];
                    }
                    else {
                        ind = 4;
                        res[0] = APOL[ind];
                    }
                    res[2] = 4.0 * res[0] * res[0] / protonCount;
                    return res;
                }
            }
        }
        else {
            if (symbol.equals("F")) {
                if (this.polCharge) {
                    if (this.isArAConnected(atomIndex)) {
                        res[0] = (1.0 + 0.1 * (-0.1656 - this.getTotalCharge(atomIndex))) * APOL[12];
                    }
                    else {
                        res[0] = (1.0 - 0.05 * (-0.2545 - this.getTotalCharge(atomIndex))) * APOL[12];
                    }
                }
                else {
                    res[0] = APOL[12];
                }
                res[2] = 4.0 * res[0] * res[0] / protonCount;
                return res;
            }
            if (symbol.equals("Cl")) {
                if (this.polCharge) {
                    if (this.isArAConnected(atomIndex)) {
                        res[0] = (1.0 - 0.25 * (-0.1303 - this.getTotalCharge(atomIndex))) * APOL[13];
                    }
                    else {
                        res[0] = (1.0 - 0.05 * (-0.1303 - this.getTotalCharge(atomIndex))) * APOL[13];
                    }
                }
                else {
                    res[0] = APOL[13];
                }
                res[2] = 4.0 * res[0] * res[0] / protonCount;
                return res;
            }
            if (symbol.equals("Br")) {
                if (this.polCharge) {
                    if (this.isArAConnected(atomIndex)) {
                        res[0] = (1.0 - 0.25 * (-0.0964 - this.getTotalCharge(atomIndex))) * APOL[14];
                    }
                    else {
                        res[0] = (1.0 - 0.05 * (-0.0964 - this.getTotalCharge(atomIndex))) * APOL[14];
                    }
                }
                else {
                    res[0] = APOL[14];
                }
                res[2] = 4.0 * res[0] * res[0] / protonCount;
                return res;
            }
            if (symbol.equals("I")) {
                if (this.polCharge) {
                    if (this.isArAConnected(atomIndex)) {
                        res[0] = (1.0 - 0.25 * (-0.09 - this.getTotalCharge(atomIndex))) * APOL[15];
                    }
                    else {
                        res[0] = (1.0 - 0.05 * (-0.09 - this.getTotalCharge(atomIndex))) * APOL[15];
                    }
                }
                else {
                    res[0] = APOL[15];
                }
                res[2] = 4.0 * res[0] * res[0] / protonCount;
                return res;
            }
            if (symbol.equals("P")) {
                res[0] = APOL[16];
                res[2] = 36.0 / protonCount;
                return res;
            }
        }
        if (symbol.equals("O")) {
            switch (valence) {
                case 2: {
                    ind = 9;
                    if (this.isArA(atomIndex)) {
                        ind = 11;
                    }
                    else if (this.pg.carboxy[atomIndex] == 1100) {
                        ind = 26;
                    }
                    else if (this.pg.carboxy[atomIndex] == 300) {
                        ind = 28;
                    }
                    else if (this.pg.carboxy[atomIndex] == 900 && !this.isWater(atomIndex)) {
                        ind = 29;
                    }
                    res[0] = APOL[ind];
                    res[2] = 4.0 * res[0] * res[0] / protonCount;
                    return res;
                }
                case 1: {
                    ind = 10;
                    if (this.atomArray[atomIndex].getCharge() == -1) {
                        ind = 20;
                    }
                    else if (this.pg.carboxy[atomIndex] == 1) {
                        if (this.isTwoC(this.cHtab[atomIndex][0])) {
                            ind = 32;
                        }
                    }
                    else if (this.pg.carboxy[atomIndex] == 1300 || this.pg.carboxy[atomIndex] == 100) {
                        ind = 23;
                    }
                    res[0] = APOL[ind];
                    res[2] = 4.0 * res[0] * res[0] / protonCount;
                    return res;
                }
            }
        }
        else {
            if (symbol.equals("N")) {
                switch (valence) {
                    case 4: {
                        res[0] = 1.2;
                        res[2] = 4.0 * res[0] * res[0] / protonCount;
                        return res;
                    }
                    case 3: {
                        ind = 5;
                        if (this.isArA(atomIndex)) {
                            ind = 7;
                        }
                        else if (this.pg.carboxy[atomIndex] == 1300 || this.pg.carboxy[atomIndex] == 100) {
                            ind = 7;
                        }
                        else if (this.pg.carboxy[atomIndex] == 200 || this.pg.carboxy[atomIndex] == 500) {
                            ind = 7;
                        }
                        else if (this.nbIsDelocAble(atomIndex)) {
                            ind = 7;
                        }
                        else if (this.isArAConnected(atomIndex)) {
                            ind = 7;
                        }
                        else if (this.atomArray[atomIndex].getCharge() == 1) {
                            ind = 6;
                        }
                        else if (this.aza[atomIndex] != -1) {
                            ind = 24;
                        }
                        else {
                            ind = 5;
                        }
                        res[0] = APOL[ind];
                        res[2] = 4.0 * res[0] * res[0] / protonCount;
                        return res;
                    }
                    case 2: {
                        ind = 6;
                        res[0] = APOL[ind];
                        res[2] = 4.0 * res[0] * res[0] / protonCount;
                        return res;
                    }
                    case 1: {
                        ind = 8;
                        res[0] = APOL[ind];
                        res[2] = 4.0 * res[0] * res[0] / protonCount;
                        return res;
                    }
                    default: {
                        ind = 5;
                        res[0] = APOL[ind];
                        res[2] = 4.0 * res[0] * res[0] / protonCount;
                        return res;
                    }
                }
            }
            else if (symbol.equals("S") || symbol.equals("Se")) {
                switch (valence) {
                    case 3:
                    case 4: {
                        ind = 33;
                        res[0] = APOL[ind];
                        res[2] = 4.0 * res[0] * res[0] / protonCount;
                        return res;
                    }
                    case 2: {
                        ind = 17;
                        if (this.isArA(atomIndex)) {
                            ind = 18;
                            if (this.polCharge) {
                                res[0] = (1.0 - 0.05 * (-0.231 - this.getTotalCharge(atomIndex))) * APOL[ind];
                            }
                            else {
                                res[0] = APOL[ind];
                            }
                            res[2] = 4.0 * res[0] * res[0] / protonCount;
                        }
                        else {
                            ind = 17;
                            if (this.polCharge) {
                                if (this.isArAConnected(atomIndex)) {
                                    res[0] = (1.0 - 0.05 * (-0.131 - this.getTotalCharge(atomIndex))) * APOL[ind];
                                }
                                else {
                                    res[0] = (1.0 - 0.05 * (-0.1968 - this.getTotalCharge(atomIndex))) * APOL[ind];
                                }
                            }
                            else {
                                res[0] = APOL[ind];
                            }
                            res[2] = 4.0 * res[0] * res[0] / protonCount;
                        }
                        return res;
                    }
                    case 1: {
                        ind = 19;
                        if (this.polCharge) {
                            res[0] = (1.0 - 0.05 * (-0.17 - this.getTotalCharge(atomIndex))) * APOL[ind];
                        }
                        else {
                            res[0] = APOL[ind];
                        }
                        res[2] = 4.0 * res[0] * res[0] / protonCount;
                        return res;
                    }
                    default: {
                        ind = 17;
                        res[0] = APOL[ind];
                        res[2] = 4.0 * res[0] * res[0] / protonCount;
                        return res;
                    }
                }
            }
        }
        if (res[0] == 0.0) {
            res[0] = 0.1493 * protonCount + 0.713;
        }
        res[2] = 4.0 * res[0] * res[0] / protonCount;
        return res;
    }
    
    private boolean isHCN(final int carbon) {
        for (int i = 0; i < this.cHtab[carbon].length; ++i) {
            final int nb = this.cHtab[carbon][i];
            if (nb >= this.MOLATOMS) {
                return true;
            }
            if (this.getSymbol(nb).equals("H")) {
                return true;
            }
        }
        return false;
    }
    
    private boolean isWater(final int oxygen) {
        for (int i = 0; i < this.cHtab[oxygen].length; ++i) {
            final int nb = this.cHtab[oxygen][i];
            if (nb < this.MOLATOMS && !this.getSymbol(nb).equals("H")) {
                return false;
            }
        }
        return true;
    }
    
    private boolean nbIsDelocAble(final int atom) {
        for (int i = 0; i < this.cHtab[atom].length; ++i) {
            final int nb = this.cHtab[atom][i];
            if (nb < this.MOLATOMS && this.delocAble[nb] == 1 && this.getSymbol(nb).equals("C")) {
                return true;
            }
        }
        return false;
    }
    
    public void setChargePolEffect(final boolean CPE) {
        this.polCharge = CPE;
    }
    
    private boolean isArAConnected(final int atomIndex) {
        for (int i = 0; i < this.cHtab[atomIndex].length; ++i) {
            final int nb = this.cHtab[atomIndex][i];
            if (nb < this.MOLATOMS && this.isArA(nb)) {
                return true;
            }
        }
        return false;
    }
    
    private boolean isTwoC(final int atom) {
        int c = 0;
        for (int i = 0; i < this.cHtab[atom].length; ++i) {
            final int nb = this.cHtab[atom][i];
            if (nb < this.MOLATOMS && this.getSymbol(nb).equals("C") && this.isArA(nb)) {
                ++c;
            }
        }
        if (c >= 2) {
            return true;
        }
        return false;
    }
    
    private boolean isSingleBondedAraAtom(final int i) {
        final int pc = this.atomArray[i].getAtno();
        final int chg = this.atomArray[i].getCharge();
        final int L = this.cHtab[i].length;
        if (pc == 6 || pc == 14) {
            if (chg == -1) {
                if (L == 3) {
                    if (this.getAraNbCount(i) == 3) {
                        return true;
                    }
                    return true;
                }
            }
            else if (chg == 1) {
                if (L == 3) {
                    if (this.getAraNbCount(i) == 3) {
                        return true;
                    }
                    return true;
                }
            }
            else if (chg == 0 && L == 3 && this.isArAOxideLike(i)) {
                final int ac = this.getAraNbCount(i);
                if (ac == 2) {
                    return true;
                }
                return true;
            }
        }
        else if (pc == 16) {
            if (chg == 0 && L == 2) {
                final int ac = this.getAraNbCount(i);
                if (ac == 2) {
                    return true;
                }
                return true;
            }
        }
        else if (pc == 8) {
            if (chg == 0 && L == 2) {
                final int ac = this.getAraNbCount(i);
                if (ac == 2) {
                    return true;
                }
                return true;
            }
        }
        else if (pc == 7) {
            if (chg == 0) {
                if (L == 3) {
                    if (this.getAraNbCount(i) == 3) {
                        return true;
                    }
                    if (!this.isArAOxideLike(i)) {
                        return true;
                    }
                }
                else if (L == 2) {
                    if (this.isRadical(i)) {
                        return true;
                    }
                }
                else if (L == 4) {
                    final int ac = this.getAraNbCount(i);
                    if (ac == 3) {
                        return true;
                    }
                    if (ac == 2 && this.isImpHGiven(i)) {
                        return true;
                    }
                }
            }
            else if (chg == -1) {
                if (L == 2 && !this.isRadical(i)) {
                    return true;
                }
            }
            else if (chg == 1 && this.isArAOxideLike(i)) {
                return true;
            }
        }
        else if (pc == 34 || pc == 52) {
            if (chg == 0) {
                if (L == 2) {
                    final int ac = this.getAraNbCount(i);
                    if (ac == 2) {
                        return true;
                    }
                    return true;
                }
                if (L == 4) {
                    final int ac = this.getAraNbCount(i);
                    if (ac == 3) {
                        return true;
                    }
                    if (ac == 4) {
                        return true;
                    }
                }
            }
        }
        else if (pc == 5) {
            if (chg == 0 && L == 3) {
                if (this.getAraNbCount(i) == 3) {
                    return true;
                }
                return true;
            }
        }
        else if (pc == 33) {
            if (chg == 0 && L == 4) {
                if (this.getAraNbCount(i) == 3) {
                    return true;
                }
                return true;
            }
        }
        else if (pc == 15 && L == 5) {
            return true;
        }
        return false;
    }
    
    private int getAraNbCount(final int ai) {
        int c = 0;
        for (int i = 0; i < this.cHtab[ai].length; ++i) {
            final int nb = this.cHtab[ai][i];
            if (this.isArA(nb)) {
                final int bt = this.mol.getBond(this.bHtab[ai][nb]).getType();
                if (bt == 4) {
                    ++c;
                }
            }
        }
        return c;
    }
    
    private boolean isArAOxideLike(final int ai) {
        for (int i = 0; i < this.cHtab[ai].length; ++i) {
            final int nb = this.cHtab[ai][i];
            if (nb < this.MOLATOMS && !this.isAromaticBond(nb, ai)) {
                final int b = this.mol.getBond(this.bHtab[ai][nb]).getType();
                if (b == 2) {
                    return true;
                }
            }
        }
        return false;
    }
    
    private boolean isRadical(final int ai) {
        if (this.atomArray[ai].getRadical() != 0) {
            return true;
        }
        return false;
    }
    
    private boolean isImpHGiven(final int ai) {
        for (int i = 0; i < this.cHtab[ai].length; ++i) {
            if (this.cHtab[ai][i] >= this.MOLATOMS) {
                return true;
            }
        }
        return false;
    }
    
    private boolean isAromaticBond(final int a1, final int a2) {
        try {
            if (this.mol.getBond(this.bHtab[a1][a2]).getType() != 4) {
                return false;
            }
            return true;
        }
        catch (ArrayIndexOutOfBoundsException e) {
            return false;
        }
    }
    
    static {
        AOE = new double[][] { { 7.17, 6.24, -0.56 }, { 7.98, 9.18, 1.88 }, { 8.79, 9.32, 1.51 },
                { 10.39, 9.45, 0.73 }, { 11.54, 10.82, 1.36 }, { 12.87, 11.15, 0.85 }, { 15.68, 11.7, -0.27 }, { 14.18, 12.92, 1.39 },
                { 17.07, 13.79, 0.47 }, { 14.66, 13.85, 2.31 }, { 11.0, 9.69, 1.35 }, { 10.08, 8.47, 1.16 }, { 9.9, 7.96, 0.96 },
                { 10.14, 9.13, 1.38 }, { 12.32, 11.195, 1.335 }, { 15.68, 11.7, -0.27 }, { 12.76, 11.62, 1.25 }, { 7.1, 6.57, 2.63 },
                { 7.9, 6.81, 2.04 }, { 9.06, 7.07, 0.05 }, { 5.98, 6.82, 1.6 }, { 6.33, 7.16, 1.42 }, { 7.33, 7.75, 1.47 },
                { 7.11, 7.13, 1.3 }, { 6.42, 6.81, 1.32 }, { 11.24, 9.02, 0.26 }, { 9.66, 8.53, 0.73 }, { 9.47, 8.52, 0.93 },
                { 8.9, 8.23, 0.95 }, { 4.09, 3.805, 0.25 }, { 4.04, 3.88, 0.23 }, { 3.3, 3.99, 0.85 }, { 6.52, 5.45, 0.75 },
                { 5.37, 4.95, 0.86 }, { 4.47, 4.95, 0.94 }, { 3.8, 5.05, 1.46 }, { 10.88, 9.34, 1.2 }, { 8.79, 9.32, 1.51 },
                { 10.12, 8.12, 0.234 }, { 8.69, 7.68, 0.65 }, { 8.52, 7.67, 0.83 }, { 8.01, 7.41, 0.85 }, { 6.52, 5.45, 0.75 },
                { 6.52, 5.45, 0.75 }, { 6.52, 5.45, 0.75 }, { 6.52, 5.45, 0.75 }, { 6.52, 5.45, 0.75 }, { 6.52, 5.45, 0.75 },
                { 6.52, 5.45, 0.75 }, { 6.52, 5.45, 0.75 }, { 6.52, 5.45, 0.75 }, { 6.52, 5.45, 0.75 }, { 6.52, 5.45, 0.75 },
                { 6.52, 5.45, 0.75 }, { 6.52, 5.45, 0.75 }, { 6.52, 5.45, 0.75 }, { 6.52, 5.45, 0.75 }, { 6.52, 5.45, 0.75 },
                { 6.52, 5.45, 0.75 }, { 6.52, 5.45, 0.75 }, { 6.52, 5.45, 0.75 }, { 6.52, 5.45, 0.75 }, { 6.52, 5.45, 0.75 },
                { 6.52, 5.45, 0.75 }, { 6.52, 5.45, 0.75 } };
    }
}

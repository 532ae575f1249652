package beldetia.calculations;
import beldetia.marvin.modules.DearomatizePlus;
import beldetia.marvin.modules.LonePairCounter;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.MolBond;
import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.marvin.util.CleanUtil;
import java.util.StringTokenizer;

/**
 * Builds and checks bond tables, atom sets, paths and counts for tautomer structures.
 *
 * This class works with the possible tautomeric forms of a molecule
 */
public class Tautomerization {

    public static final String SGROUP_PROPERTY_NAME = "BEC";
    /**
     * To indicate the running process
     */
    private MProgressMonitor progressMonitor = null;

    
    
    //Molecular Informations
    /* Key information: */
    /* Molecule: */
    // oMol: original structure
    Molecule mol,oMol;
    MolAtom[] atomArray, oAtoms;
    int[] atomIndexMap;

    
    /* Acid-base info: */
    // object holding the charge and ring data
    Interaction HBDA;
    Ionizer ionizer;
    LonePairCounter LPc;
    DearomatizePlus DP;
    CanonicTautomer canT;
    CanonicTautomer canonicTautomer;
    CanonicResonant canonicResonant;
    // cHtab: connection table
    // bHtab: bond table
    // cHtab: attached atom table
    // bHtab: attached bond table
    // cHtab: connection Tab
    // bHtab: bondTab
    /*
     * cHtab[i][j] is the index of the j. neighbour atom of atom i
     * bHtab[i][k] is the index of the bond between atom i and atom k
     */
    /**
     * cHtab: isToluolLike and isAraNbExist count entries at or above atomCount as hydrogens, and the
     * other loops skip them.
     *
     * bHtab: Indexed by two atom indices. The value is the bond index passed to oMol.getBond.
     */
    int[][] cHtab,ocHtab,bHtab;

    //H-BOND
    int[] Acceptors, Donors, DonAcc;
    // dCount: donor counts
    // aCount: acceptor counts
    // dCount: donor count
    // aCount: acceptor count
    int dCount,aCount;

    //Tautomer
    /* Tautomer data containers: */
    // tPath: list of mapping
    // tAtoms: donor and acceptor
    /*
     * tAtoms[i][k] represents the k atom of the donor-acceptor atom set in the i. tautomer
     *  tPath[i][] is  a list of atoms which are related to the i. tautomer
     */
    // tPath: tautomer core paths
    /**
     * tAtoms: Entries are -1 for a donor, 1 for an acceptor and 0 for an unused slot, over dCount + aCount
     * positions.
     *
     * tPath: The tautomer pathes.
     */
    protected int[][] tAtoms,tPath,latentPath;

    // number of atoms (all atoms)
    int atomCount;
    int[] sumTautomer;
    int tautomerCount,latentTauCount;
    int sphereSize;
    int[][] di; //distance info
    // delocAble: atom deloc-able if 1
    int[] delocAble,sAtom, aAtom;
    /* tCharge: Original Tautomer data */
    // tExpHCount: explicit hydrogen counts by hydrogen type, one decimal digit per type
    // tECount: electrons on the level of the structures
    // tLPCount: lone pair electrons in the atoms
    // implicitRCount: only for radicalized atoms
    int[][] tCharge,tHCount,tExpHCount,tECount,tLPCount,
        tRCount,implicitRCount,initBonds;
    String[] tSmiles;
    int[] tExist;

    
    //INFORMATIONS ABOUT THE MOLECULE BEFORE TRANSFORMATIONS
    // nbCount: neighbour count of each atom
    // protonC: proton count of each atom
    /**
     * gn: Indexed by protonC, which holds the atomic number. See setGroupNumber.
     */
    int[] initCharge, initHCount, hydrogenType, initECount, initLPCount, initRCount, gn, nbCount, protonC;
    double[] mass;
    int[] donorType,acceptorType,notSpontanDonor,biasedDonor,notSpontanAcceptor;
    // tCtab: Csc.get i.e old CSC
    // tBtab: B as bonds
    // tBtab: new bond types in tautomer molecule
    /**
     * Row tBtab[t][a] runs parallel to tCtab[t][a]: entry j is the bond type to neighbour
     * tCtab[t][a][j]. Every bond is stored at both ends, so each write is mirrored through
     * getTCtabIndex.
     */
    int[][][] tCtab, tBtab;
    int aSize;
    int actMultiplicity;
    /* Dominant tautomer calculations: */
    /**
     * NaN means no pH was set; every pH-dependent branch tests this with Double.isNaN.
     *
     * NaN means no fixed pH has been set; getpHTauMolecule adds explicit hydrogens only in that
     * state.
     */
    double pH = Double.NaN;
    double calcStatus;
    
    final int EMPTY = -100;
    final int UNKNOWN = -1;
    final int KNOWN = 1;
    final int DELOCABLE = 1;
    final int DONOR = -1;
    final int ACCEPTOR = 1;

    final int SIMPLETAUTOMER = 1;
    final int COMBINEDTAUTOMER = 2;
    final int LATENTTAUTOMER = 3;

    //LIMITS OF OPERATIONS
    /**
     * max tautomer count
     *
     * Stores the max tautomers to be generated.
     * The default value is 5000.
     */
    int Tmax = 5000;
    // falseTautomer: true if the molecule cannot be tautomer
    // falseTautomer: a false tautomer (no tautomer memeber)
    // radicalExist: a tautomer has radical atom
    boolean tauStop,latentTauStop,baseTautomer,latentTautomer,latentTCreation,restrict,
        OpenChine,chargeFlag,falseTautomer, commonParentAtom,DDorAACouple,allowPosResonance,
        radicalExist,TauCreated,itStep,methylDonor,
        //radical
        postFilterStep;

    boolean resChgCalc;
    
    int ActDonorType, ActAcceptorType;

    //Radical Tautomer
    final int RADICAL = 1;
    final int BOND = 2;
    final int LP = 3;
    final int HOLE = 4;
    final int HOLELP = 5;
    final int RADLP = 6;
    final int RADRAD = 7;
    final int RADJUMP = 8;
    final int LP_RADJUMP = 9;
    final int MAXMULTIPLICITY = 6;

    //resonance
    
    boolean chargeResonance = true;
    boolean allowSymmetryFiltering = true;
    /**
     * if true then tautomerization calculated only for resonance forms
     */
    boolean getResStructures = false;
    /**
     * if true then major resonance structures are calculated
     */
    boolean getMajorRestructures = true;
    boolean storeAtomIndex = false;
    /**
     * Displacement of Hs should be calculated to achieve
     * dominant tautomers at a given pH.
     */
    boolean dominantTautomerization = false;
    // tautomerType: type of the tautomer
    /**
     * crossAtom: Side result of isCrossBond. isFixableBond reads it, so isCrossBond must run for the same
     * pair first or a stale value is used.
     */
    int fixBondType,crossAtom,mainPath,parentT1,parentT2,tautomerType,tCount;
    
    /**
     * 0 means unassigned, -1 means dropped, and 1 to islandCount is the island number.
     */
    int[] IslandIndex;
    boolean CanonicalParentConserved = true;

    boolean canTaur;
    boolean canReso;

    //fizikai kemia
    double[] tauRatio;
    // tautomeric denominator (D) and nominator (N) indices
    /**
     * [0] is the numerator tautomer and [1] the denominator; see tauRatio.
     */
    int[][] tauND;
    double[] tauDist;
    int[] tauDistOrder;
    boolean majorTautomericFormAvailable;
    boolean pHTauDistAvailable;
    boolean dominantTauDistCalc = false;
    // to delete
    double tauMinValue = 0.00001;
    double pHLower = 0, pHUpper = 14, pHStepSize = 1;
    double[] pHPoints = null;
    int pHStepCount;
    //dominant tautomer index, microspecies index, distribution value
    double[][][] pHTauDistVal;
    Molecule[][] pHTauDistMol;
    //dominant tautomer index: microspecies index start, microspecies index end, reference microspecies index
    int[][] pHTauDistInfo;
    int[] shortTauIndex;
    // sumMspCount: sum of microspecies count
    int sumMspCount,sumTauRatioCount,domTauCount;
    boolean molSymmetry;
    int[] atomSymInfo,daSymInfo;

    //latent tautomer cutoff value
    // for setting pi-limit of quasiaromatics
    //path length
    /**
     * pL caps the distance y in the hetero and activity checks, and a c below pL/2 lowers it to
     * 2*c.
     */
    int pL = 4;
    boolean applyPathLengthCriteria = true;

    final double mpKaTol = 17.0;
    int chgCount;
    protected boolean protectExpH = true;
    boolean protectAromacity = true;
    boolean protectCharge =true;
    
    boolean excludeAntiAromaticity = true;
    boolean protectRadicalCount = true;
    boolean impHFlag = true;
    // AraOx: neighbour found by the last exocyclic double bond test
    // actRInd: non-aromatic ring index excluded by the exocyclic tests
    int AraOx,actRInd;
    boolean tauError;
    /**
     * true if neutralization found an invalid structure
     */
    boolean structError;
    int[] scIndx;
    double[] tauScore;
    boolean canonicParentProtected = true;
    boolean canonicType = false;

    int sMax = 15, combMax = 15, latMax = 15;
    boolean sTStop,cTStop,lTStop;
    /**
     * protectedDB: -1 for atoms of a protected double bond
     */
    int exclAra,araCount,exAra[],exclAli,exAli[],heteroD[],heteroA[],araIsland[],protectedDB[];
    boolean tSearch,insulatorAtom;
    /**
     * tautomer couple type
     * 1 - simple
     * 2 - combined
     * 3 - latent
     */
    int tauCoupleType;
    final int SIMPLE = 1;
    final int COMB = 2;
    final int LATENT = 3;
    int islandCount;
    /**
     * Double bond geometric isomerism protection
     */
    boolean protectCisTransinfo = false;
    /**
     * Chiral atoms are excluded
     * (oMol.getLocalParity(atomNum)!=0)
     */
    boolean excludeChiralCenters = false;
    boolean genericCalc;
    /**
     * Chiral atoms are excluded
     * (oMol.getLocalParity(atomNum)!=0 with absolute stereo or a stereo group)
     */
    boolean excludeStrictChiralCenters = false;
    int[] lAra,CAtIndx,expHCount;
    /**
     * tau couple information
     */
    int[][] tauCouples;
    int simpleTauCount;
    int[] initExpHCount;
    int actAraCount;

    
    /**
     * Creates a generic tautomer state based on atom protonation and
     * stereodescriptors. The generic tautomer is a representative of the set of possible tautomers
     * that can be formed by the shifting of protons from atom to atom in the molecule.
     * @return The "generic tautomer" of the given molecule.
     */
    public Molecule createGenericTautomer() {
        initCalc();
        genericCalc = true;
        // On a critical error the caller's own molecule is returned, not a clone.
        if (HBDA.charge.criticalError) {
            return mol;
        }
        setTauIslands();
        if (islandCount!=0) {
            createDataSgroups();
        } else {
            setExplicitHydrogens(this.oMol, -1);
        }
        genericCalc = false;
        return this.oMol;
    }

    /**
     * Creates the canonicalized form of the mol from the set of tautomers.
     * @return canonical form of the mol.
     */
    public Molecule createCanonicTautomer() {
        canonicTautomer = new CanonicTautomer();
        // With protection on, the canonicalizer works on a clone, and mol is left unchanged.
        // Otherwise it receives mol itself.
        if (canonicParentProtected) {
            canonicTautomer.setMolecule(mol.cloneMoleculeWithDocument());
        } else {
            canonicTautomer.setMolecule(mol);
        }
        canonicTautomer.setCanonicType(canonicType);
        canonicTautomer.setTautomerPathLengthCriteria(pL);
        canonicTautomer.setParentOfCanonicalStructureConserved(canonicParentProtected);
        canonicTautomer.protectAromaticAtomCount(protectAromacity);
        canonicTautomer.protectAntiAromaticAtomCount(excludeAntiAromaticity);
        canonicTautomer.excludeChargedAtoms(protectCharge);
        canonicTautomer.protectCT(protectCisTransinfo);
        canonicTautomer.excludeStrictChiralCenter(excludeStrictChiralCenters);
        canonicTautomer.excludeChiralCenter(excludeChiralCenters);
        canonicTautomer.calcCanonicalTautomer();
        // Stored so that getCriticalErrorFlag can report it when initCalc has not run.
        tauError = canonicTautomer.getCriticalErrorFlag();
        return canonicTautomer.getCanonicalTautomer();
    }

    /**
     * Creates the canonicalized form of the mol.
     * @return canonical form of the mol.
     */
    protected Molecule createCanonicResonant() {
        canonicResonant = new CanonicResonant();
        if (canonicParentProtected) {
            canonicResonant.setMolecule(mol.cloneMoleculeWithDocument());
        } else {
            canonicResonant.setMolecule(mol);
        }
        canonicResonant.setParentOfCanonicalStructureConserved (canonicParentProtected);
        canonicResonant.calcCanonicalResonant();
        // Stored so that getCriticalErrorFlag can report it when initCalc has not run.
        tauError = canonicResonant.getCriticalErrorFlag();
        return canonicResonant.getCanonicResonant();
    }
    
    /**
     * Protects tetrahedral sterocenter.
     * @param ecc exclude tetrahedral stereocenters.
     */
    public void setProtectAllTetrahedralStereoCenters(boolean ecc){
        excludeChiralCenters = ecc;
    }

    /**
     * Protects labeld tetrahedral stereocenter.
     * @param escc  exclude labeled tetrahedral stereocenters.
     */
    public void setProtectLabeledTetrahedralStereoCenters(boolean escc){
        excludeStrictChiralCenters = escc;
    }

    /**
     * Protects double bond stereo.
     * @param dct enables double bond stereo protection.
     */
    public void setProtectDoubleBondStereo(boolean dct){
        protectCisTransinfo = dct;
    }

    /**
     * Protects "parent of canonical structure" be conserved.
     * @param pcsc default is true.
     */
    public void setParentOfCanonicalStructureConserved(boolean pcsc){
        canonicParentProtected = pcsc;
    }

    /**
     * Sets type of Canonical tautomer representation.
     * @param Ctype true/false: canonical unprotonated/protonated representation.
     */
    public void setCanonicTautomerType(boolean Ctype){
        canonicType = Ctype;
    }

    /**
     * Sets upper path length limit for latent tautomeric pair search.
     * @param p upper path length limit
     */
    public void setTautomerPathLengthCriteria(int p){
        pL = p;
    }

    public boolean isParentOfCanonicalStructureConserved(){
        return CanonicalParentConserved;
    }

    /**
     * Sets progress monitor.
     * @param pmon the progressmonitor.
     */    
    public void setProgressMonitor(MProgressMonitor pmon){
        progressMonitor = pmon;
    }

    /**
     * Sets Molecule.
     * @param m the molecule
     */
    public void setMolecule(Molecule m){
        mol = m;
    }

    /**
     * Returns level of the calculation
     * @return number of stored tautomers
     */
    public int getTCount(){
        // The count includes the input structure as one extra entry (see getTMolecule), and drops
        // by one when pH-based dominant distribution results are available. If there are no
        // tautomers, the result is always 1, whatever the dominant mode.
        int a=0;
        if (dominantTautomerization && !Double.isNaN(pH) && pHTauDistAvailable){
            a = -1;
        }

        if (tautomerCount>=1){
            // This clamps tautomerCount itself, so later getTMolecule calls never see more than
            // Tmax tautomers. Example: after setMaxSpeciesCount(10), Tmax is 9; with 12 tautomers
            // the count becomes 9 and 10 is returned.
            if (tautomerCount>Tmax) {
                tautomerCount = Tmax;
                return Tmax+1+a;
            }
            return tautomerCount+1+a;
        } else {
        return 1;
        }
    }

    /**
     * Switch on/off path length limitation of latent tautomerization, which
     * is automatically uses
     * only in the case of 1,n (n=3,5,7, etc.) hydrogen atom/ionic, migration.
     * Default value is true.
     * @param b switch on the default pathlength limitation
     */
    public void setApplyPathLengthCriteria(boolean b){
	applyPathLengthCriteria = b;
    }

    /**
     * Switch on/off keeping the explicit hydrogens fixed during the calculation.
     * By default, explicit hydrogen count conserved.
     * @param protectH
     */
    public void protectExplicitHydrogens(boolean protectH){
        protectExpH = protectH;
    }

    public boolean getExplicitHFlag(){
        return protectExpH;
    }
    
    /**
     * Keeping the aromaticity fixed during tautomerizaion.
     * By default, aromaticity is always conserved.
     * @param pa conserving the aromaticity
     */
    public void protectAromaticity(boolean pa){
        protectAromacity = pa;
    }

    /**
     * Keeping the number of charged atoms fixed during tautomerizaion.
     * By default, number of charged atoms is always conserved.
     * @param pc
     */
    public void protectCharge(boolean pc){
        protectCharge = pc;
    }

    /**
     * Keeping the number of radicals conserved during the calculation.
     * By default, set to true, in any case.
     * @param pr
     */
    protected void protectRadicalCount(boolean pr){
        protectRadicalCount = pr;
    }

    /**
     * Excludes antiaromatic forms during tautomer calculation.
     * @param aa forbid antiaromatic tautomers
     */
    public void excludeAntiAroma(boolean aa){
        excludeAntiAromaticity = aa;
    }

    /**
     * Stops calculation after finding certain number of tautomer in the given
     * tautomer type.
     * @param s number of simple tautomers
     * @param c number of combined tautomers
     * @param l number of latent tautomers
     */
    protected void setMaxAllowedTauTypeCount(int s, int c, int l){
        sMax = s;
        combMax = c;
        latMax = l;
    }
    
    /**
     * Symmetry filtering during calculation. By default, it is always run.
     * <br>
     * Symmetry filtering:
     * different molecules (from topological point of view) with same atoms
     * and different symmetrically linked are one-one symmetric variants
     * of each other. The program generates only one element of these sets.
     * @param filtering
     */
    public void setSymmetryFiltering(boolean filtering){
        allowSymmetryFiltering = filtering;
    }

    /**
     * Sets switch on/ff the resonant structure calculation
     * @param resStruc true/false: on/of the resonant structure calculation
     */
    public void setResonantCalc(boolean resStruc){
        getResStructures = resStruc;
    }

    /**
     * Sets switch on/off the resonant structure charge calculation
     * @param rchg
     */
    protected void setResChargeCalc(boolean rchg){
        resChgCalc = rchg;
    }

    /**
     * Switch on/off calculation of the resonant structures
     * which contains different formal charge assignment of
     * charged atoms
     * @param majorResStruc
     */
    public void setMajorResonantCalc(boolean majorResStruc){
        getMajorRestructures = majorResStruc;
    }

    /**
     * Sets the type of tautomerisation: normal tautomerisation or dominant tautomer
     * creation.
     * @param dominantTau true/false: dominant tautomer creation or normal tautomerisation
     */
    
    public void setTakeDominantTautomers(boolean dominantTau){
        dominantTautomerization = dominantTau;
    }

    /**
     * Sets, if atom mapping is necessary between mol and the generated structure/structures.
     * The map is created from the original structure to the implicitized structure.
     * Default is false.
     * @param sAimp true/false: create atom mapping or not, respectively
     */
    public void setStoreAtomIndex(boolean sAimp){
        storeAtomIndex = sAimp;
    }

    /**
     * Returns with the original mol <-> generated structure mapping. The length of index is
     * the atomCount plus implicitHcount of the molecule.
     * @return map array, where index = mol atom index
     *         and the result[index] = generated structure atom index.
     */
    public int[] getAtomIndexMap(){
        return atomIndexMap;
    }

    /**
     * Sets the pH value. pH value is the part of the dominance calculation.
     * @param pH pH value
     */
    public void setpH(double pH){
        this.pH = pH;
    }

    /**
     * Sets maximal number of tautomers.
     * @param maxCount maximal number of stored tautomers
     */
    public void setMaxSpeciesCount(int maxCount){
        // One is subtracted because getTCount adds the input structure on top of Tmax, so the
        // total reported never exceeds maxCount.
        Tmax = maxCount-1;
    }

    /**
     * Returns critical error flag.
     * @return true if critical error occurs, otherwise false.
     */
    public boolean getCriticalErrorFlag(){
        // HBDA or its charge is null until initCalc has run, for example after only
        // createCanonicTautomer; in that case the flag comes from tauError.
        try {
            return HBDA.charge.criticalError;
        } catch (NullPointerException e) {
            return tauError;
        }
    }

    protected void setCanTaur(boolean cT){
        canTaur = cT;
    }

    protected void setCanReso(boolean cR){
        canReso = cR;
    }

    /**
     * Returns with beldeTia MOL.
     * @param tIndex tautomer index
     * @return tautomer
     */
    public Molecule getTMolecule(int tIndex){
        if (dominantTautomerization && !Double.isNaN(pH)){
            if (pHTauDistAvailable && tautomerCount > 0){
                // In pH mode the index is remapped through shortTauIndex and served from the pH
                // distribution; the remaining branches are skipped.
                int shortInd = shortTauIndex[tIndex];
                return getpHTauMolecule(shortInd);
            }
        } else if (dominantTautomerization && majorTautomericFormAvailable && tautomerCount > 0){
            int shortInd = shortTauIndex[tIndex];
            tIndex = shortInd;
        }
        Molecule m;
        if (tautomerCount == 0){ //there is no tautomer
            setProgressValue(100);
            m = oMol.cloneMoleculeWithDocument();
            if (protectExpH){
                setExplicitHydrogens(m,-1);
            }
            return setWigglyBond(m);
        } else {
            // Each call advances progress by 25/tautomerCount, so fetching every tautomer once
            // adds about 25 in total.
            incProgressValue(25.0/(tautomerCount));
            // With symmetry filtering, tIndex is a position in tExist and not a raw tautomer
            // number.
            if (allowSymmetryFiltering){
                // The index equal to tautomerCount is reserved for the input structure, returned
                // as an implicitized clone rather than a generated tautomer.
                if (tIndex == tautomerCount){
                    m = oMol.cloneMoleculeWithDocument();
                    if (protectExpH){
                        setExplicitHydrogens(m,-1);
                    }
                    return setWigglyBond(m);
                } else
                    return createTMolecule(tExist[tIndex],true);
            } else{
                if (tIndex == tautomerCount){
                    m = oMol.cloneMoleculeWithDocument();
                    if (protectExpH){
                        setExplicitHydrogens(m,-1);
                    }
                    return setWigglyBond(m);
                } else
                    return createTMolecule(tIndex,true);
            }
        }
    }

    /**
     * Set, if the charge resonance structure calculation is allowed or not
     * (default = allowed).
     * @param chrFlag
     */
    public void setChargeResonanceFlag(boolean chrFlag){
        chargeResonance = chrFlag;
    }

    private void calcDonorAcceptorSites(){
        HBDA = new Interaction();

        HBDA.setMolecule(oMol);
        // Uses the same aromatization method number as the aromatize(MoleculeGraph.AROM_GENERAL) calls in initCalc.
        HBDA.aromType = MoleculeGraph.AROM_GENERAL;

        if (canTaur){
            HBDA.setCanTaurFlag(true);
        } else {
            HBDA.setCanTaurFlag(false);
        }

        HBDA.calcTautomerAcceptorDonorCount();
        if (getResStructures){ //resonant structure switch on in HBDA
            HBDA.setResonanceFlag(true);
        } else {
            HBDA.setResonanceFlag(false);
        }

        // On a critical error the donor and acceptor arrays and atomCount are left untouched, and
        // callers must check the flag before using them.
        if(HBDA.charge.criticalError) return;

        Acceptors = HBDA.getTautomerAbleAcceptorAtoms();
        Donors = HBDA.getTautomerAbleDonorAtoms();



        dCount = Donors.length;
        aCount = Acceptors.length;

        atomCount = oMol.getAtomCount();
    }

    /**
     * Returns with the atomCount property of the calculation.
     * @return
     */
    public int getImplicitizedAtomCount(){
        return atomCount;
    }

    private void printDonAcc(){
        System.err.println("DONOR");
        for (int i =0; i < dCount; i++){
            System.err.println(Donors[i]);
        }
        System.err.println("ACCEPTOR");
        for (int i =0; i < aCount; i++){
            System.err.println(Acceptors[i]);
        }
    }

    /**
     * Initialisisation of global variables.
     */
    private void initCalc(){
        int expH;
        oMol = mol.cloneMoleculeWithDocument();
        expH = oMol.getExplicitHcount();

        simpleTauCount = 0;
        boolean imp = false;

        // This overwrites any value passed to protectExplicitHydrogens: protection is on only when
        // the input has explicit hydrogens and implicit-hydrogen handling is enabled.
        if (expH != 0 && impHFlag){ //if mol contains explicit hydrogens, they are protected
            protectExpH = true;
        } else {
            protectExpH = false;
        }
        // Protected explicit hydrogens need the index map, so building it is forced here.
        if (protectExpH){
            storeAtomIndex = true;
        }

        // Implicitization runs on the dearomatized form, and aromaticity is restored afterwards
        // with the same method number as HBDA.aromType. The imp flag keeps the later branch from
        // implicitizing a second time.
        if (!Double.isNaN(pH)){
            oMol.dearomatize();
            implicitize(oMol);
            imp = true;
            oMol.aromatize(MoleculeGraph.AROM_GENERAL);
        }

        majorTautomericFormAvailable = false;
        pHTauDistAvailable = false;
        molSymmetry = false;


        int ac=0,impH=0;
        // These are captured before implicitization, so atoms removed by it can still be traced to
        // their former first neighbour. ac and impH come from the caller's molecule.
        if (storeAtomIndex){
            oAtoms = oMol.getAtomArray();
            ocHtab = oMol.createCHtab();
            ac = mol.getAtomCount();
            impH = mol.getImplicitHcount();
        }

        if (!imp){
            if (getResStructures){ //resonant structure calculation
                if (impHFlag){
                    oMol.dearomatize();
                    implicitize(oMol);
                    oMol.aromatize(MoleculeGraph.AROM_GENERAL);
                }
            } else {
                oMol.dearomatize();
                implicitize(oMol);
                oMol.aromatize(MoleculeGraph.AROM_GENERAL);
            }
        }
        
        //creating atomIndexMap
        if (storeAtomIndex){
            // The request is consumed: the map is rebuilt on a later run only if the flag is set
            // again or explicit hydrogens force it.
            storeAtomIndex = false;
            cHtab = oMol.createCHtab();
            // Sized for the input atoms plus their implicit hydrogens. -2 marks an entry never
            // assigned; -1 stays on a removed atom for which no free slot was found.
            atomIndexMap = new int[ac+impH];
            boolean[] used = new boolean[ac+impH];
            for (int i = 0; i < ac+impH; i++) {
                atomIndexMap[i] = -2;  
            }
            for (int i = 0; i < ac+impH; i++) {
                used[i] = false;
            }
            
            int acc = oMol.getAtomCount();
            for (int i = 0; i < oAtoms.length; i++) {
                int newIndex = oMol.indexOf(oAtoms[i]);
                // indexOf gives -1 for atoms that implicitization removed; the next loop tries to
                // replace these.
                atomIndexMap[i] = newIndex;
            }

            //extend
            for (int i = 0; i < oAtoms.length; i++) {
                int newIndex = oMol.indexOf(oAtoms[i]);
                if (newIndex == -1){ // atom removed by implicitization
                    // A removed atom is placed on a neighbour entry of its former first neighbour.
                    // Entries at or above acc lie beyond the stored atoms. The used array keeps
                    // two removed hydrogens from sharing one slot, and the first free slot wins.
                    int nb = ocHtab[i][0];
                    int newai = atomIndexMap[nb];
                    boolean find = false;
                    for (int k = 0; k < cHtab[newai].length && !find; k++) {
                        int nnb = cHtab[newai][k];
                        if (nnb >= acc && !used[nnb]){
                            atomIndexMap[i] = nnb;
                            used[nnb] = true;
                            find = true;
                        }
                    }
                }
            }
            
            // Only indices past oAtoms.length can still hold -2 here, namely the input's implicit
            // hydrogens. They are matched in the same way.
            for (int i = 0; i < ac+impH; i++) {
                if (atomIndexMap[i] == -2){
                    int nb = ocHtab[i][0];
                    int newai = atomIndexMap[nb];
                    boolean find = false;
                    for (int k = 0; k < cHtab[newai].length && !find; k++) {
                        int nnb = cHtab[newai][k];
                        if (nnb >= acc && !used[nnb]){
                            atomIndexMap[i] = nnb;
                            used[nnb] = true;
                            find = true;
                        }
                    }
                }
            }
        }

        calcDonorAcceptorSites();
        // Callers such as createGenericTautomer test the same flag after initCalc and stop before
        // any of the tables below exist.
        if(HBDA.charge.criticalError) return;
        setArAtoms();
        
        sTStop = false;
        cTStop = false;
        lTStop = false;
        tauStop = false;
        latentTauStop = false;
        postFilterStep = false;

        if (getResStructures) {
            // Resonance mode switches dominant tautomerization off for good; the setter's value is
            // not restored.
            dominantTautomerization = false;
        }
        // Every table built below (lone pairs, connection and bond tables, atom array) reflects
        // this dearomatized form.
        oMol.dearomatize();
        setLPCount();
        cHtab = oMol.createCHtab();
        bHtab = oMol.createBHtab();
        atomArray = oMol.getAtomArray();
        // atomCount was taken after implicitization, so per-atom arrays match oMol and not the
        // caller's molecule.
        sAtom = new int[atomCount];

        setProtonCount();
        setMassNumber();
        setRCount();
        setInitHCount();
        setNbCount();
        setInitCharge(); 
        setGroupNumber();
        if (radicalExist){
            extendDonAccCount();
        }

        if (getResStructures){
            extendLPDonors();
        }

        if (!getResStructures){
            addHyperConjugateCarbon();
        }

        if (getResStructures){
            reduceHDonors();
        }

        setDelocAbleAtoms();

        setInitECount();
        setInitBonds();
        extendAccCount();
        setChargeFlag();

        if (chargeFlag){
            excludeDualAccDonAtoms();
        }
        extendHeteroAcceptors();

        // Donor/acceptor reduction is skipped for charged or radical molecules unless canTaur is
        // set, in which case it always runs.
        if (!chargeFlag && !radicalExist){
            reduceDonAccCount();
        } else if (canTaur){
            reduceDonAccCount();
        }

        IslandIndex = new int[oMol.getAtomCount()];
        islandCount = 0;

        if (!getResStructures){
            setDonAccIslands();   
        }
        
        if (dominantTautomerization) {
            setDominanceConditions();
            excludeNonSpontanDonAcc();
        }

        // Both branches call resetArrays, so the tables are rebuilt whenever canTaur is set, after
        // any dominance filtering above.
        if (canTaur && !dominantTautomerization){
            resetArrays();
            
        } else if (canTaur){
            resetArrays();
        }
        excludeRNO();
        setDonAccArray();
        addCTinfo();
        setCAtIndx();
        // expH is the explicit hydrogen count read before implicitization.
        setInitHDTCount(expH);
    }

    private void setCAtIndx() {
        // Identity map over the implicitized atom count.
        int ac = oMol.getAtomCount();
        CAtIndx = new int[ac];
        for (int i = 0; i < ac; i++) {
            CAtIndx[i] = i;
        }
    }

    /**
     * Switch on/off using implicitize hydrogens in calculation.
     * true: switch on the use of implicit hydrogens in calculation
     * @param impHf
     */
    protected void setImplicitizeFlag(boolean impHf){
        impHFlag = impHf;
    }

    private void implicitize(Molecule m){
        m.implicitizeHydrogens(186);
    }

    private void resetArrays(){
        setLPCount();
        cHtab = oMol.createCHtab();
        bHtab = oMol.createBHtab();
        atomArray = oMol.getAtomArray();
        setInitHCount();
        setNbCount();
        setInitCharge();
        setDelocAbleAtoms();
        setInitECount();
        setInitBonds();
    }
    


    private void setDominanceConditions() {
        //setting the correct aromatization and dearomatization to enable
        //pKa calculations

        int atomCount;
        // Works on a copy, so the dearomatize/aromatize round trip and the pKa run do not change
        // oMol.
        Molecule ooMol = oMol.cloneMoleculeWithDocument();

        atomCount = ooMol.getAtomCount();
        // Sized from the copy. A -1 in these arrays marks a restriction and 0 leaves the atom
        // free. biasedDonor is set to 1 only at the hydroxymethyl case.
        notSpontanDonor = new int[atomCount];
        biasedDonor = new int[atomCount];
        notSpontanAcceptor = new int[atomCount];

        ionizer = new Ionizer();
        ionizer.setpKaPrefixType(1);
        ooMol.dearomatize();
        ooMol.aromatize(MoleculeGraph.AROM_BASIC);
        this.ionizer.setMolecule(ooMol);
        // The large-model and tautomer flags are on only for this pKa run and are switched off
        // right after it.
        this.ionizer.setLargeModelFlag(true);
        this.ionizer.setTautomerCalculationFlag(true);
        this.ionizer.micropKaCalc = true;
        ionizer.calculatepKa(0.0);
        this.ionizer.setLargeModelFlag(false);
        this.ionizer.setTautomerCalculationFlag(false);
        this.HBDA.charge.criticalError = this.ionizer.getCriticalErrorFlag();
        // On a critical error the three arrays stay allocated but all zero, which means no
        // restriction for any atom.
        if (HBDA.charge.criticalError) {
            return;
        }

        int cType;
        int gProperty;
        double apKa;
        int bType;
        int sbType;
        int araType;

        for (int i = 0; i < atomCount; i++) {
            if (!(isDonor(i) || isAcceptor(i))) {
                notSpontanDonor[i] = -1;
                notSpontanAcceptor[i] = -1;
                biasedDonor[i] = -1;
            } else {
                cType = this.HBDA.charge.pg.carboxy[i];
                gProperty = this.HBDA.charge.pg.groupProperty[i];
                apKa = ionizer.getpKa(i, -1);
                bType = ionizer.pkalc.pkaBasicType[i][0];
                sbType = ionizer.pkalc.pkaBasicType[i][1];
                araType = ionizer.pkalc.pkaBasicType[i][7];

                //if the C atom is conjunted to a double bond containing 
                //heteroatom than the proton could move only if these atoms 
                //are not aromatic or if they are in an aromatic heterocyclic
                //with six atoms and the protonation lead to an aromatic base 
                //protonated structure
                if (cType != 1600) {
                    if (bType == 1000) {
                        if ((sbType == 20) ||
                                (sbType == 25)) {
                            if (araType == -1) {
                                // A NaN pKa fails both comparisons, so such an atom falls into the
                                // last branch and is restricted.
                                if (HBDA.charge.isInRing[i] &&
                                        (apKa < 25.0)) {
                                    //protonation leads to aromatic
                                    //heterocyclic
                                } else if (apKa < 22.0) {
                                    //protonation leads to aromatic ring
                                } else {
                                    notSpontanDonor[i] = -1;
                                    notSpontanAcceptor[i] = -1;
                                }
                            } else {
                                //pyrazole, imidazole, pyridazine...
                                if (apKa < 25.0) {
                                } else {
                                    //heterocyclic attached to aromatic ring 
                                    notSpontanDonor[i] = -1;
                                    notSpontanAcceptor[i] = -1;
                                }
                            }
                        }
                    } else {
                        // With a NaN pKa only carbon atoms can stay unrestricted donors.
                        // Four-connected carbons are marked biased, and other carbons are
                        // restricted only when initRCount is 0.
                        if (Double.isNaN(apKa)) {
                            //OH,NH groups attached to SP3 C atoms
                            if (protonC[i] == 6) { //C
                                if (cHtab[i].length == 4) { //sp3
                                    //hydroxymethyl group within a chain
                                    biasedDonor[i] = 1;
                                } else if (initRCount[i] == 0) {
                                    if (isCX(cType)) {
                                        notSpontanAcceptor[i] = -1;
                                    }
                                    notSpontanDonor[i] = -1;
                                }
                            } else {
                                notSpontanDonor[i] = -1;
                            }
                        } else {
                            // Any pKa above 17 restricts the donor regardless of type.
                            if (apKa > 17.0) {
                                notSpontanDonor[i] = -1;
                            } else {
                                if (cType == 300) {
                                    if (gProperty != 600 && gProperty != 800) {
                                        notSpontanDonor[i] = -1;
                                    }
                                } else if (cType == 200 ||
                                        cType == 800 ||
                                        cType == 500 ||
                                        cType == 600 ||
                                        cType == 700) {
                                    // For these types, a non-aromatic atom with a pKa above 7
                                    // stays a donor if its pKa is below 10. In a ring it also
                                    // stays if isSemiAromaticRing rates the largest ring 100 or
                                    // 200.
                                    if (!isArA(i) && apKa > 7.0) {
                                        if (HBDA.charge.isInRing[i]) {
                                            int RI = HBDA.charge.getLargestRingIndex(i);
                                            int ra = HBDA.charge.isSemiAromaticRing(RI);
                                            if (ra == 200 ||
                                                    ra == 100 ||
                                                    (apKa < 10.0)) {
                                                //aromatic NH (Pyrrole...)
                                            } else {
                                                notSpontanDonor[i] = -1;
                                            }
                                        } else {
                                            if (apKa < 10.0) {
                                                //molecular=non aromatic
                                            } else {
                                                notSpontanDonor[i] = -1;
                                            }
                                        }
                                    }

                                }
                            }

                        }


                    }
                }

                if (cType == 400) {
                    notSpontanAcceptor[i] = -1;
                } else if (cType == 2) {
                    int s = getNb(i);
                    if (s != -1) {
                        apKa = ionizer.getpKa(s, -1);
                        // The acceptor is kept only if the atom found by getNb has a pKa below
                        // 7.0. A NaN pKa also leads to the restriction.
                        if (apKa < 7.0) {
                        } else {
                            notSpontanAcceptor[i] = -1;
                        }
                    } else {
                        notSpontanAcceptor[i] = -1;
                    }


                } else if (cType == 300) {
                    notSpontanAcceptor[i] = -1;
                }


            }

        }


        // Runs only after every atom is classified. A non-carbon atom whose acceptor role was left
        // unrestricted gets its donor restriction reset to 0, so a heteroatom that may accept may
        // also donate. Atoms outside both sets keep -1 because their acceptor flag is -1.
        for (int i = 0; i < atomCount; i++) {
            if (!(notSpontanAcceptor[i] == -1) && !(protonC[i] == 6)) {
                notSpontanDonor[i] = 0;
            }
        }


    }

    private boolean isCX(int CarbonType) {
        //check whether the carbon type could capture hydrogen
        if (CarbonType == 1600) {
            return true;
        }
        if (CarbonType == 1500) {
            return true;
        }
        if (CarbonType == 1) {
            return true;
        }
        return false;
    }

    //get the heteroatom connected with its C atom (used in case of
    // C(=O)OH groups)
    private int getNb(int ai) {
        // Walks two bonds out: through each heavy neighbour with exactly three connection entries,
        // hydrogen entries included, to the first atom whose carboxy type is not 2. The caller's
        // atom has type 2, so it is never returned itself. Returns -1 when nothing matches.
        for (int i = 0; i < cHtab[ai].length; i++) {
            int nb = cHtab[ai][i];
            if (nb < atomCount) {
                int len = cHtab[nb].length;
                if (len == 3) {
                    for (int j = 0; j < cHtab[nb].length; j++) {
                        int nnb = cHtab[nb][j];
                        if (nnb < atomCount) {
                            int carboxyType = HBDA.charge.pg.carboxy[nnb];
                            if (carboxyType != 2) {
                                return nnb;
                            }
                        }
                    }
                }
            }
        }
        return -1;
    }


    /**
     * The method corrects the donor and acceptor atomic species
     * sets
     * according to the
     * dominance rules.
     */

    //dominance criteria
    private void reduceDonAccCount() {

        // Donors and Acceptors are filtered by the same rule. An aromatic atom stays only if it is
        // a nitrogen that is not of the isNMePyrroleType kind, a non-carbon, or a charged carbon.
        // Non-aromatic atoms always stay, and order is kept.
        int a;
        int[] td = new int[dCount];
        int j = 0;
        for (int i = 0; i < dCount; i++) {
            a = Donors[i];
            if (isArA(a)) {
                if (protonC[a] == 7) { //nitrogen
                    if (!isNMePyrroleType(a)) {
                        td[j] = a;
                        j++;
                    }
                } else if (protonC[a] != 6) {
                    td[j] = a;
                    j++;
                } else if (initCharge[a] != 0) {
                    td[j] = a;
                    j++;
                }
            } else {
                td[j] = a;
                j++;
            }


        }
        dCount = j;
        Donors = new int[dCount];
        for (int i = 0; i < dCount; i++) {
            Donors[i] = td[i];
        }

        int[] ta = new int[aCount];

        j = 0;
        for (int i = 0; i < aCount; i++) {
            a = Acceptors[i];
            if (isArA(a)) {
                if (protonC[a] == 7) { //nitrogen
                    if (!isNMePyrroleType(a)) {
                        ta[j] = a;
                        j++;
                    }

                } else if (protonC[a] != 6) {
                    ta[j] = a;
                    j++;
                } else if (initCharge[a] != 0) {
                    ta[j] = a;
                    j++;
                }
            } else {
                ta[j] = a;
                j++;
            }
        }

        aCount = j;
        Acceptors = new int[aCount];
        for (int i = 0; i < aCount; i++) {
            Acceptors[i] = ta[i];
        }


    }

    private boolean isNMePyrroleType(int ai) {
        // True for no hydrogen, three connection entries and zero charge.
        if (initHCount[ai] == 0 && cHtab[ai].length == 3
                && initCharge[ai] == 0) {
            return true;
        } else {
            return false;
        }
    }

    private void setGroupNumber() {
        // Indexed by atomic number up to 119. Elements not listed get group 0.
        gn = new int[120];
        gn[1] = 1;
        gn[3] = 1;
        gn[11] = 1;
        gn[19] = 1;
        gn[37] = 1;
        gn[55] = 1;
        gn[87] = 1;
        gn[4] = 2;
        gn[12] = 2;
        gn[20] = 2;
        gn[38] = 2;
        gn[56] = 2;
        gn[88] = 2;
        gn[5] = 3;
        gn[6] = 4;
        gn[14] = 4;
        gn[7] = 5;
        gn[15] = 5;
        gn[33] = 5;
        gn[8] = 6;
        gn[16] = 6;
        gn[34] = 6;
        gn[52] = 6;
        gn[9] = 7;
        gn[17] = 7;
        gn[35] = 7;
        gn[53] = 7;
        gn[85] = 7;
        gn[2] = 8;
        gn[10] = 8;
        gn[18] = 8;
        gn[36] = 8;
        gn[54] = 8;
        gn[86] = 8;
    }

    protected int getGroupNumber(int protonCount) {
        return (gn[protonCount]);
    }


    private void extendAccCount() {

        int[] ta = new int[atomCount];

        int j = 0;
        int v;
        for (int i = 0; i < atomCount; i++) {
            // The v flag keeps an atom that is already an acceptor from being added twice. Only
            // non-donors with an empty shell are added as new acceptors.
            v = 1;
            if (isAcceptor(i)) {
                ta[j] = i;
                j++;
                v = 0;
            }
            if (!isDonor(i) && (v == 1) &&
                    isEmptyShell(i)) {
                ta[j] = i;
                j++;
            }

        }

        aCount = j;
        Acceptors = new int[aCount];
        for (int i = 0; i < aCount; i++) {
            Acceptors[i] = ta[i];
        }

    }

    private boolean isEmptyShell(int a) {
        // Atoms marked -1 in delocAble never count.
        if (this.delocAble[a] == -1) {
            return false;
        }

        // Counts electrons around the atom: two per lone pair, two per hydrogen, one per radical,
        // and twice the bond type for each heavy-atom bond. A boron with three single bonds and
        // nothing else gives 6, which is below 8, so it counts as an empty shell.
        int be = 2 * this.initLPCount[a] + 2 * this.initHCount[a] +
                this.initRCount[a];

        int b;
        for (int i = 0; i < cHtab[a].length; i++) {
            b = cHtab[a][i];
            if (b < this.atomCount) {
                be += 2 * this.oMol.getBond(bHtab[a][b]).getType();
            }
        }

        if (be < 8) {
            return true;
        }
        // At exactly 8 the atom still counts if its charge is above +1, or if it is charged, has
        // more than 9 protons and is in group 5 or higher.
        if (be == 8) {
            if (this.initCharge[a] > 1) {
                return true;
            }
            if ((this.initCharge[a] != 0)) {
                if (this.protonC[a] > 9) {
                    if (getGroupNumber(protonC[a]) >= 5) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void excludeRNO() {

        int j = 0;
        int a;
        int b;
        int type;
        // Has one slot per acceptor position, not per atom. A -1 marks removal and every other
        // slot stays 0.
        int[] ta = new int[aCount];

        for (int i = 0; i < aCount; i++) {
            a = Acceptors[i];
            if (protonC[a] == 7) {
                if (this.initCharge[a] == 0) {
                    if (cHtab[a].length == 4) {
                        type = HBDA.charge.pg.carboxy[a];
                        // A neutral four-connected nitrogen of carboxy type 1200 leaves the list
                        // together with each partner it is double-bonded to. The partner is found
                        // by its position in Acceptors.
                        if (type == 1200) {
                            for (int k = 0; k < cHtab[a].length; k++) {
                                b = cHtab[a][k];
                                if (b < this.atomCount) {
                                    if (this.oMol.getBond(bHtab[b][a]).
                                            getType() == MolBond.DOUBLE) {
                                        ta[i] = -1;
                                        ta[this
                                                .getAcceptorIndex(b)] = -1;

                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        int c = 0;
        for (int i = 0; i < aCount; i++) {
            if (ta[i] == -1) {
                c++;
            }
        }
        int[] r = new int[aCount - c];
        j = 0;
        for (int i = 0; i < aCount; i++) {
            if (ta[i] != -1) {
                r[j] = this.Acceptors[i];
                j++;
            }
        }
        aCount -= c;

        Acceptors = new int[aCount];
        for (int i = 0; i < aCount; i++) {
            Acceptors[i] = r[i];
        }

    }

    /**
     * Radical atoms become donors. A radical atom stays an acceptor only if isDonor is false for
     * it.
     */
    private void extendDonAccCount() {
        int[] td = new int[atomCount];

        int j = 0;
        for (int i = 0; i < atomCount; i++) {

            if (this.initRCount[i] != 0) {
                td[j] = i;
                j++;
            } else if (this.isDonor(i)) {
                td[j] = i;
                j++;
            }
        }

        this.dCount = j;
        // Donors is replaced before the acceptor pass below, so the isDonor calls in that pass run
        // after the radical atoms were added here.
        Donors = new int[dCount];
        for (int i = 0; i < dCount; i++) {
            Donors[i] = td[i];
        }

        int[] ta = new int[atomCount];

        j = 0;
        for (int i = 0; i < atomCount; i++) {
            if (this.initRCount[i] != 0) {
                if (this.isAcceptor(i) && (!isDonor(i))) {
                    ta[j] = i;
                    j++;
                }
            } else if (this.isAcceptor(i)) {
                ta[j] = i;
                j++;
            }

        }

        aCount = j;
        Acceptors = new int[aCount];
        for (int i = 0; i < aCount; i++) {
            Acceptors[i] = ta[i];
        }

    }


    private void extendLPDonors() {
        int[] td = new int[atomCount];

        int j = 0;
        for (int i = 0; i < atomCount; i++) {
            if (this.isDonor(i)) {
                td[j] = i;
                j++;
            } else {
                // A non-acceptor atom with lone pairs becomes a donor unless its carboxy type is
                // 1400. Existing donors are kept, in atom index order.
                if ((this.initLPCount[i] != 0) && (!isAcceptor(i))) {
                    int carboxyType = this.HBDA.charge.pg.carboxy[i];
                    if (carboxyType != 1400) {
                        td[j] = i;
                        j++;
                    }
                }
            }
        }
        dCount = j;
        Donors = new int[dCount];
        for (int i = 0; i < dCount; i++) {
            Donors[i] = td[i];
        }

    }

    private void addHyperConjugateCarbon() {
        int[] td = new int[atomCount];

        int j = 0;
        for (int i = 0; i < atomCount; i++) {
            if (!isDonor(i)) {
                if (isToluolLike(i)) {
                    td[j] = i;
                    j++;
                }
            }
        }

        // Existing donors keep their positions and the new carbons are appended after them. dCount
        // is raised only after the copy loops, which read the old count.
        int[] dd = new int[(dCount + j)];
        for (int i = 0; i < dCount; i++) {
            dd[i] = Donors[i];
        }
        Donors = new int[dCount + j];
        for (int i = 0; i < dCount; i++) {
            Donors[i] = dd[i];
        }
        for (int i = dCount; i < (dCount + j); i++) {
            Donors[i] = td[i - dCount];
        }
        dCount += j;

    }

    private void excludeDualAccDonAtoms() {
        // The marks go into the copy y, so Acceptors does not change while getAcceptorIndex is
        // still being called. If no atom qualifies, Acceptors is left as it was.
        int[] y = new int[aCount];
        for (int i = 0; i < aCount; i++) {
            y[i] = Acceptors[i];
        }
        int c = 0;
        for (int i = 0; i < dCount; i++) {
            if (isAcceptor(Donors[i])) {
                // An atom on both lists with a negative charge leaves Acceptors but stays a donor.
                if (atomArray[Donors[i]].getCharge() < 0) {
                    y[getAcceptorIndex(Donors[i])] = -1;
                    c++;
                }
            }
        }
        int k;
        if (c != 0) {

            aCount -= c;
            Acceptors = new int[aCount];
            k = 0;
            // Iterates over the old length, aCount + c.
            for (int i = 0; i < (aCount + c); i++) {
                if (y[i] != -1) {
                    Acceptors[k] = y[i];
                    k++;
                }
            }
        }

    }

    private void extendHeteroAcceptors() {
        int ta[];
        ta = new int[atomCount];
        int j = 0;
        for (int i = 0; i < atomCount; i++) {
            // Appends hydrogen-free, non-carbon, non-aromatic atoms that are in neither list and
            // carry a double bond. Acceptors is reallocated only when at least one atom qualifies.
            if (this.initHCount[i] == 0) {
                if (protonC[i] != 6) {
                    if (!this.isArA(i)) {
                        boolean a = this.isAcceptor(i);
                        boolean d = this.isDonor(i);
                        if (!a && !d) {
                            if (isDoubleBondedAtom(i)) {
                                ta[j] = i;
                                j++;
                            }
                        }
                    }
                }
            }
        }
        if (j != 0) {
            int ac[] = new int[aCount];
            for (int i = 0; i < aCount; i++) {
                ac[i] = Acceptors[i];
            }
            Acceptors = new int[aCount + j];
            for (int i = 0; i < aCount; i++) {
                Acceptors[i] = ac[i];
            }
            for (int i = aCount; i < (aCount + j); i++) {
                Acceptors[i] = ta[i - aCount];
            }
            aCount += j;
        }
    }

    /**
     * True for a non-aromatic carbon with four connection entries, at least one hydrogen entry and
     * at least one aromatic neighbour. The methyl of toluene has 3 and 1.
     */
    private boolean isToluolLike(int ai) {
        int h = 0;
        int a = 0;
        int nb;
        if (isArA(ai)) {
            return false;
        }
        if (protonC[ai] != 6) {
            return false;
        }
        if (cHtab[ai].length != 4) {
            return false;
        }
        for (int i = 0; i < cHtab[ai].length; i++) {
            nb = cHtab[ai][i];
            if (nb < atomCount) {
                if (isArA(nb)) {
                    a++;
                }
            } else {
                h++;
            }
        }

        if ((h > 0) && (a > 0)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rebuilds Donors in atom index order rather than appending. It adds non-acceptor
     * four-connected carbons that have a hydrogen and an aromatic neighbour.
     */
    private void extendWithHconjDonors() {
        int[] td = new int[atomCount];

        int j = 0;
        for (int i = 0; i < atomCount; i++) {
            if (this.isDonor(i)) {
                td[j] = i;
                j++;
            } else {
                if ((!isAcceptor(i)) && (protonC[i] == 6) &&
                        (cHtab[i].length == 4)) {
                    if (isAraNbExist(i)) {
                        td[j] = i;
                        j++;
                    }
                }
            }
        }
        this.dCount = j;
        Donors = new int[dCount];
        for (int i = 0; i < dCount; i++) {
            Donors[i] = td[i];
        }

    }

    /**
     * Uses the same neighbour count as isToluolLike but does not check the element, aromaticity or
     * connection count. The caller checks element and connection count itself.
     */
    private boolean isAraNbExist(int ai) {
        int h = 0;
        int c = 0;
        int nb;
        for (int i = 0; i < cHtab[ai].length; i++) {
            nb = cHtab[ai][i];
            if (nb < atomCount) {
                if (isArA(nb)) {
                    c++;
                }
            } else {
                h++;
            }
        }
        if ((h != 0) && (c != 0)) {
            return true;
        } else {
            return false;
        }
    }


    private void reduceHDonors() {
        int[] td = new int[atomCount];

        int j = 0;
        for (int i = 0; i < atomCount; i++) {
            if (isDonor(i)) {
                // Drops donors that are four-connected carbon or silicon. Every other donor is
                // kept.
                if ((protonC[i] != 6) && (protonC[i] != 14)) {
                    //neither carbon nor silicon
                    td[j] = i;
                    j++;
                } else {
                    if (cHtab[i].length != 4) { //non sp3 C
                        td[j] = i;
                        j++;
                    }
                }
            }
        }
        this.dCount = j;
        Donors = new int[dCount];
        for (int i = 0; i < dCount; i++) {
            Donors[i] = td[i];
        }
    }


    //methods excluding some of the Donors and Acceptors that were defined
    //because of some special rules but are not proper acceptor / donor sites
    protected void exludeStableGroups() {
        // Donors and acceptors share one set of exclusion rules. Both results are in atom index
        // order.
        int[] td = new int[atomCount];
        int[] ta = new int[atomCount];
        int cType;
        int gProperty;
        int j = 0;
        int k = 0;
        for (int i = 0; i < atomCount; i++) {
            if (isDonor(i)) {
                cType = this.HBDA.charge.pg.carboxy[i];
                gProperty = this.HBDA.charge.pg.groupProperty[i];

                if (cType == 2 &&
                        gProperty == 500) {
                    //excluded
                } else if (cType == 1200 && cHtab[i].length == 4) {
                    //excluded
                } else if (gProperty == 700) {
                    //excluded
                } else if (cType == 300) {
                    //excluded
                } else if (cType == 1000 ||
                        cType == 100) {
                    //excluded
                } else if (cType == 400) {
                    //excluded
                } else if (cType == 800) {
                    //excluded
                } else {
                    td[j] = i;
                    j++;
                }
            } else if (this.isAcceptor(i)) {
                // Reached only when isDonor is false. An atom on both lists therefore ends up in
                // Donors or in neither list, never in Acceptors.
                cType = this.HBDA.charge.pg.carboxy[i];
                gProperty = this.HBDA.charge.pg.groupProperty[i];

                if (cType == 2 &&
                        gProperty == 500) {
                    //excluded
                } else if (cType == 1200 && cHtab[i].length == 4) {
                    //excluded
                } else if (gProperty == 700) {
                    //excluded
                } else if (cType == 300) {
                    //excluded
                } else if (cType == 1000 ||
                        cType == 100) {
                    //excluded
                } else if (cType == 400) {
                    //excluded
                } else if (cType == 800) {
                    //excluded
                } else {
                    ta[k] = i;
                    k++;
                }
            }
        }
        Donors = new int[j];
        dCount = j;
        for (int i = 0; i < dCount; i++) {
            Donors[i] = td[i];
        }
        Acceptors = new int[k];
        aCount = k;
        for (int i = 0; i < aCount; i++) {
            Acceptors[i] = ta[i];
        }

    }

    // Keeps the donor and acceptor atoms whose group type allows a tautomeric shift
    private void fixStableGroups() {
        int[] td = new int[atomCount];
        int[] ta = new int[atomCount];
        int j = 0;  //Donor count
        int k = 0;  //Acceptors count
        for(int i=0;i<atomCount;i++){
            if(isDonor(i)){
                int type = HBDA.charge.pg.carboxy[i];
                int prop = HBDA.charge.pg.groupProperty[i];
                // An empty branch drops the atom. Donor tests come first, so an atom that is both
                // donor and acceptor is judged only by the donor rules and lands only in Donors.
                // td and ta hold at most atomCount entries because each atom is added once.
                if(((type == 1200) && (cHtab[i].length == 4)) ||
                        (prop == 422) ||
                        (type == 1400) ||
                        (type == 2) ||
                        (type == 700) ||
                        (type == 600) ||
                        (type == 100) ||
                        (type == 1300)){
                }
                else if(prop == 600){
                    td[j] = i;
                    j++;
                }
                else if(prop == 800){
                    td[j] = i;
                    j++;
                }
                else if((type == 300) ||
                        (type == 1000) ||
                        (type == 100) ||
                        (type == 400)){
                }
                else if(type == 800){
                }
                else if((type == 200) || (type == 500)){
                    // Types 200 and 500 stay unless their property is 410 or 411. Property 409
                    // stays only when isPartOfDelocAbleRing holds.
                    if(((prop != 409) || isPartOfDelocAbleRing(i)) && (prop != 411) && (prop != 410)){
                        td[j] = i;
                        j++;
                    }
                }
                else {
                    td[j] = i;
                    j++;
                }
            }
            else if(isAcceptor(i)){
                int type = HBDA.charge.pg.carboxy[i];
                int prop = HBDA.charge.pg.groupProperty[i];
                if(((type == 1200) && (cHtab[i].length == 4)) ||
                        (prop == 422) ||
                        (type == 1400) ||
                        (type == 2) ||
                        (type == 100) ||
                        (type == 1300) ||
                        (prop == 600) ||
                        (type == 700) ||
                        (type == 600)){
                }
                else if((type == 200) || (type == 500)){
                    if(((prop != 409) || isPartOfDelocAbleRing(i)) && (prop != 411) && (prop != 410)){
                        ta[k] = i;
                        k++;
                    }
                }
                else if((type == 300) ||
                        (type == 1000) ||
                        (type == 100) ||
                        (type == 400) ||
                        (type == 800)){
                }
                else{
                    ta[k] = i;
                    k++;
                }
            }
        }
        dCount = j;
        Donors = new int[dCount];
        for(int i=0;i<dCount;i++)
            Donors[i] = td[i];

        aCount = k;
        Acceptors = new int[aCount];
        for(int i=0;i<aCount;i++)
            Acceptors[i] = ta[i];
    }

    private boolean isPartOfDelocAbleRing(int ai){
        // A ring atom counts when its ring is not stable. A chain atom is judged by its first ring
        // neighbour in cHtab order, so any later ring neighbours are never examined.
        if(HBDA.charge.isInRing[ai])
            return !isStableRing(ai);
        else{
            if(protonC[ai]==7)
                return false;
            for(int i=0;i<cHtab[ai].length;i++){
                int nb = cHtab[ai][i];
                if(nb<atomCount){
                    if(HBDA.charge.isInRing[nb])
                        return !isStableRing(nb);
                }
            }
        }
        return false;
    }


    private void excludeLoneCarbonDonors(){
        int k=0;
        int[] td = new int[dCount];
        for(int i=0;i<dCount;i++){
            int a = Donors[i];
            td[i] = a;
            // Only donors with protonC 6 and exactly four cHtab entries are tested. One donor or
            // acceptor among their heavy neighbours keeps them.
            if((protonC[a] == 6) && (cHtab[a].length == 4)){
                boolean find = false;
                for(int j=0;(!find)&&(j<4);j++){
                    int nb = cHtab[a][j];
                    if(nb<atomCount){
                        if(isDonor(nb)||isAcceptor(nb)){
                            find = true;
                        }
                    }
                }
                if(!find){
                    // -1 marks removal for the compaction below. No atom index is negative, so the
                    // mark is never mistaken for an atom.
                    td[i] = -1;
                    k++;
                }
            }
        }
        int d = dCount - k;
        Donors = new int[d];
        k = 0;
        for(int i=0;i<dCount;i++){
            if(td[i] != -1){
                Donors[k] = td[i];
                k++;
            }
        }
        dCount = d;
    }

    private void excludeNonSpontanDonAcc(){
        int d;
        int[] td = new int[dCount];
        int k=0;
        for(int i=0;i<dCount;i++){
            int a = Donors[i];
            td[i] = a;
            // An atom is removed only when it is flagged -1 in both notSpontan arrays. The same
            // rule is applied to Acceptors further down.
            if((notSpontanDonor[a] == -1) && (notSpontanAcceptor[a] == -1)){
                    td[i] = -1;
                    k++;
            }
        }
        d = dCount - k;
        Donors = new int[d];
        k = 0;
        for(int i=0;i<dCount;i++){
            if(td[i] != -1){
                Donors[k] = td[i];
                k++;
            }
        }
        dCount = d;

        int[] ta = new int[aCount];
        k=0;
        for(int i=0;i<aCount;i++){
            int a = Acceptors[i];
            ta[i] = a;
            if((notSpontanDonor[a] == -1) && (notSpontanAcceptor[a] == -1)){
                    ta[i] = -1;
                    k++;
            }
        }
        d = aCount - k;
        Acceptors = new int[d];
        k = 0;
        for(int i=0;i<aCount;i++){
            if(ta[i] != -1){
                Acceptors[k] = ta[i];
                k++;
            }
        }
        aCount = d;
    }
    private boolean isStableRing(int ai){
        // A ring is stable when every heavy neighbour either has protonC 6 with four cHtab entries
        // or shares ai's groupIndex.
        for(int i=0;i<cHtab[ai].length;i++){
            int nb = cHtab[ai][i];
            if(nb<atomCount){
                if(protonC[nb] !=6 || cHtab[nb].length != 4)
                    if(HBDA.charge.pg.groupIndex[nb] != HBDA.charge.pg.groupIndex[ai])
                        return false;
            }
        }
        return true;
    }

    private boolean isAlphaLpDonorNb(int ai){
        boolean a = false;
        boolean b = false;
        for(int i=0;i<cHtab[ai].length;i++){
            int nb = cHtab[ai][i];
            if(nb<atomCount){
                if(isDonor(nb))
                    if(initLPCount[nb] != 0)
                        a = true;
            }
            else
                b = true;
        }
        // True when ai itself starts with hydrogens and some heavy neighbour is a donor with lone
        // pairs.
        if(a)
            if(initHCount[ai] != 0)
                return true;
        return false;
    }

    private boolean isBetaLpDonorNb(int ai){
        boolean a = false;
        boolean b = false;
        for(int i=0;i<cHtab[ai].length;i++){
            int nb = cHtab[ai][i];
            if(nb<atomCount){
                if(isDonor(nb))
                    if(isAlphaLpDonorNb(nb))
                        a = true;
            }
            else
                b = true;
        }
        // Needs both a donor neighbour that passes isAlphaLpDonorNb and at least one hydrogen
        // entry, that is, an index at or above atomCount.
        if(a)
            if(b)
                return true;
        return false;
    }
    private void setInitCharge(){
        initCharge = new int[atomCount];
        chgCount = 0;
        for(int i=0;i<atomCount;i++){
            initCharge[i] = atomArray[i].getCharge();
            if(initCharge[i] != 0)
                chgCount++;
        }
    }

    private void setChargeFlag(){
        chargeFlag = false;
        // The early returns run in priority order. protectCharge wins unless resonance structures
        // are requested. Requesting them sets the flag even when no atom is charged.
        if(protectCharge && !getResStructures)
            return;
        if(!chargeResonance)
            return;

        if(getResStructures){
            chargeFlag = true;
            return;
        }
        if(chgCount==0)
            return;

        boolean nCharge = false;
        boolean pCharge = false;
        boolean rXdb = false;

        //for aci form + ketone
        int[] d = new int[chgCount];
        int x,i,k;
        for(x=0;x<chgCount;x++)
            d[x] = -1;
        k=0;
        for(i=0;i<atomCount;i++){
            if((initCharge[i] != 0) && isDelocNeighbours(i)){
                if(isDonor(i) || isAcceptor(i)){
                    chargeFlag = true;
                    if(initCharge[i] < 0)
                        nCharge = true;
                    else if(initCharge[i] > 0){
                        if(isDBonded(i))
                            pCharge = true;
                        else if (isEmptyShell(i))
                            pCharge = true;

                    }

                }
                else{
                    if(initCharge[i] > 0)
                        if(isDBonded(i)){
                            d[k] = i;
                            k++;
                            rXdb = true;
                        }
                }
            }

        }


        // A negative donor/acceptor together with a positive, double-bonded atom that is neither
        // donor nor acceptor takes precedence. The positive atoms are appended to Acceptors before
        // the count reduction.
        if(nCharge && rXdb){
            setAccPlusKeto(d);
            chargeFlag = true;
            //hardcode for all salts
            reduceDonAccCount();

            return;
        }

        if(pCharge && nCharge){
            if(pCharge && nCharge){
                chargeFlag = true;

                //hardcode for all salts
                reduceDonAccCount();

                return;
            }
            return;
        }

        // Reached when no salt-like pair was found, so any flag set inside the atom loop is
        // discarded.
        chargeFlag = false;
    }


    private void setAccPlusKeto(int[] p){
        int i;
        // Sized atomCount, which assumes aCount plus the appended atoms fits. The appended atoms
        // were neither donors nor acceptors, so they are not duplicates.
        int[] ta = new int[atomCount];
        for(i=0;i<aCount;i++)
           ta[i] = Acceptors[i];
        int j = aCount;
        for(i=0;i<chgCount;i++)
            if(p[i] != -1){
                ta[j] = p[i];
                j++;
            }
        aCount = j;
        Acceptors = new int[aCount];
        for(i=0;i<aCount;i++)
            Acceptors[i] = ta[i];
    }

    private boolean isDBonded(int ai){
        for(int i=0;i<cHtab[ai].length;i++){
            int nb = cHtab[ai][i];
            if(nb<atomCount){
                // bHtab[ai][nb] gives the bond index for the atom pair. A type above 1 counts, and
                // so does any aromatic neighbour.
                if(oMol.getBond(bHtab[ai][nb]).getType() > 1 )
                    return true;
                if(isArA(nb))
                    return true;
            }
        }
        return false;
    }


private boolean isDelocNeighbours(int a){
        for(int i=0;i<cHtab[a].length;i++){
                int nb = cHtab[a][i];
                if(nb< atomCount){
                        if(delocAble[nb] == 1)
                            return true;
                }
        }
    return false;
}

    // Donors first, then Acceptors
    private void setDonAccArray(){
        int i = 0;
        int j = 0;
        DonAcc = new int[dCount + aCount];
        for(;i<dCount;i++)
            DonAcc[i] = Donors[i];
        while(i<dCount + aCount){
            DonAcc[i] = Acceptors[j];
            i++;
            j++;
        }
    }

    private void setDonAccIslands(){
        excludeSaturatedAliCarbonDonors();
        setDonAccArray();               //Refresh for delocalization path start

        createSaturatedAliCarbonDonors();
        setDonAccArray();              //Refresh for delocalization path start

        int x,y,p;
        heteroD = new int[dCount];      //hetero atoms donors indexing
         for(x=0;x<dCount;x++){
              heteroD[x] = -1;
          }
        heteroA = new int[aCount];      //hetero atoms acceptors indexing
         for(x=0;x<aCount;x++){
              // heteroA starts with every acceptor index and heteroD with -1. The outer loop
              // repeats while the number of non -1 entries in either array still changes.
              heteroA[x] = Acceptors[x];
          }
          int dc0,dc,dd0,aa0,a0,d0;
          // d0 and a0 start one above the counts, so the outer loop always makes its first pass.
          d0 = dCount+1;
          a0 = aCount+1;
          int x0 = 0;
          int p0 = 0;

          boolean next = false;
          dc0 = dCount;dc=0;
          dd0 = dCount;aa0 = aCount;


        // repeat until the donor/acceptor counts and the hetero atom counts are stable
        while(((dd0 != d0 || aa0 != a0)) || next)
        {
                d0 = dCount;
                a0 = aCount;
                setTrueHeteroDonor();
                addLatentCarbonAraAcceptors();
                dc0 = dCount;
                dc = 0;
                // Repeats until a pass leaves dCount unchanged.
                while(dc0 != dc){
                        dc = dCount;
                        addTerminalCarbonAliDonors();
                        dc0 = dCount;
                }
                dc0 = dCount;
                // Setting dc one above dc0 forces at least one pass.
                dc = dc0 + 1;
                while(dc0 != dc){
                        dc0 = dCount;
                        addLatentCarbonAliDonors();
                        dc = dCount;
                }
                dc0 = dCount;
                dc = dc0 + 1;
                while(dc0 != dc){
                        dc = dCount;
                        addLatentToluolCarbon3();
                        dc0 = dCount;
                }
                dd0 = dCount; aa0 = aCount;
                x = 0;
                p = 0;
                for(y=0;y<heteroA.length;y++)
                    if(heteroA[y]!=-1)
                        x++;
                for(y=0;y<heteroD.length;y++)
                    if(heteroD[y]!=-1)
                        p++;
                next = false;
                if((x != x0)||(p != p0)){
                    x0 = x;
                    p0 = p;
                    next = true;
                }
        }
        exAli = new int[dCount + aCount];
        exclAli = 0;
        for(int i=0;i<dCount + aCount;i++)
            exAli[i] = -1;

        int w0 = dCount + aCount;
        // wc starts above w0 to force a first pass. The loop ends once excludeFalseDonAccAtom
        // removes nothing. Removals by excludeTerminalDBondedAtom are only seen in the next pass's
        // wc.
        int wc = w0 + 1;
        while(w0 < wc){
            wc = dCount + aCount;
            excludeFalseDonAccAtom();
            w0 = dCount + aCount;
            excludeTerminalDBondedAtom();
        }
        excludeFalseHeteroDonor();

        excludeFalseHeteroAraAcceptor();

        excludeLoneDA();

        setDonAccArray();   //initial  Donors / Acceptors array refresh
        setInitECount();
        setInitBonds();

        // Without both donors and acceptors, every atom is dropped unless a ketene form can exist.
        if((dCount == 0)||(aCount == 0))
            if(!isKetenCanExist(0))
                excludeAllDA();
    }

     private boolean isDomExcl(int ai){


            if(!dominantTautomerization)
                return false;
            if((notSpontanDonor[ai] == -1) && (notSpontanAcceptor[ai] == -1))
                return true;
            return false;
    }


    private boolean isKetenCanExist(int islandIndx){

        if(aCount != 0){
        boolean ha = false;
            for (int i=0;i<aCount;i++)
                {
                int a = Acceptors[i];
                // Compares against islandCount, the island currently being built, and not against
                // the parameter.
                if(IslandIndex[a] == islandCount)
                    if(protonC[a] !=6)
                        if(isHExist(a))
                            if(HBDA.charge.pg.groupProperty[a] == 3200)
                                return true;
                }
       }

        if(isKeteneCanBeFormed(islandIndx))
            return true;

      return false;

    }

    private boolean isKeteneCanBeFormed(int islandIndx){
         if(aCount != 0){
            boolean cond1 = false;
            boolean cond2 = false;

            for(int i=0;i<aCount;i++){
                int a = Acceptors[i];
                if(IslandIndex[a] == islandCount)
                    if(isDBonded(a)){
                        if(isHExist(a))
                            cond2 = true;
                        else if(protonC[a] !=6)
                            cond1 = true;
                    }
            }
            // Needs one double-bonded acceptor that carries hydrogen and another double-bonded
            // acceptor, protonC not 6, that carries none.
            if(cond1 && cond2)
                return true;
         }
        return false;
    }

    private boolean isSingleBondedAccNbExist(int ai){
            for(int i=0;i<cHtab[ai].length;i++){
                    int nb = cHtab[ai][i];
                    if(nb<atomCount)
                            if(oMol.getBond(bHtab[ai][nb]).getType() == MolBond.SINGLE)
                                    if(isAcceptor(nb))
                                            return true;
            }
        return false;
    }


    private boolean isHExist(int a){
        for(int i=0;i<cHtab[a].length;i++){
            int nb = cHtab[a][i];
            // Neighbour entries at or above atomCount stand for hydrogens here and in every
            // nb<atomCount test.
            if(nb >=atomCount)
                return true;
        }
        return false;
    }



    private int getExAraIndx(int ai){
        // Only the first exclAra entries are live. -1 means the atom is not excluded.
        for(int i=0;i<exclAra;i++)
            if(exAra[i] == ai)
                return i;
        return -1;
    }

    private boolean isExAraAtom(int ai){
        for(int i=0;i<exclAra;i++)
            if(exAra[i] == ai)
                return true;
        return false;
    }


    private void excludeAllDA(){
        dCount = 0;
        // Empty arrays rather than null, so later loops over Donors and Acceptors still run with
        // zero length.
        Donors = new int[0];

        aCount = 0;
        Acceptors = new int[0];
    }

     private void setTauIslands(){
         tSearch = true;
         int i;
         int size0 = dCount + aCount;
         double tauID[][] = null;
         islandCount = 0;
         int keyAtom = 0;

         clearFalseAraIslands();


         int[] tauAtoms = new int[size0];
         for(i=0;i<size0;i++)
             tauAtoms[i] = getDonAccAtom(i);

         boolean find = false;
         if(size0 != 0){
             find = true;
             islandCount = 1;
             keyAtom = tauAtoms[0];
         }

         int j;
         while(find){
             restrict = false;
             calcDelocPath(keyAtom,-1,-1);

            // calcDelocPath fills the first sphereSize entries of sAtom, which are read below. The
            // key atom is numbered separately.
            IslandIndex[keyAtom] = islandCount;
            j = 0;
            int ya = 0;
            int yd = 0;
            if(isDonor(keyAtom))
                yd++;
            if(isAcceptor(keyAtom))
                ya++;
            while(j<sphereSize){
                int sa = sAtom[j];
                if(isDonor(sa)){
                   IslandIndex[sa] = islandCount;
                   yd++;
                }
                else if(isAcceptor(sa))
                {
                   IslandIndex[sa] = islandCount;
                   ya++;

                }
                else if(isExcludedAtom(sa)){
                    IslandIndex[sa] = islandCount;
                }
                j++;
            }
            // An island with no donors or no acceptors is dropped unless a ketene can form. Its
            // atoms get -1 so they are never picked as key atoms again, and the number is reused
            // by the next island.
            if((ya == 0)||(yd==0)){
                if(!isKetenCanExist(islandCount))
                {
                   for(i=0;i<atomCount;i++)
                        if(IslandIndex[i] == islandCount)
                            IslandIndex[i] = -1;
                   islandCount--;
                }
            }

            find = false;
            for(int k=0;(k<size0) && (!find);k++)
                if(IslandIndex[tauAtoms[k]] == 0){
                    find = true;
                    keyAtom = tauAtoms[k];
                    islandCount++;
                }
         }
    tSearch = false;
    }

     private void clearFalseAraIslands(){
        int i;
        int c,ind = 0;
        int a;
        int[] used = new int[atomCount];
        for(i=0;i<atomCount;i++)
            if(isArA(i))
                if(used[i] == 0){
                    ind = HBDA.charge.getLargestAraRingIndex(i);
                    if(ind != -1){
                        c = 0;
                        for(int j=0;j<HBDA.charge.aAtoms[ind].length;j++){
                            a = HBDA.charge.aAtoms[ind][j];
                            // Marks the whole ring so its other atoms do not process it again.
                            used[a] = 1;
                            if(isExAraAtom(a))
                                c++;
                        }
                        // When every atom of the largest aromatic ring through i is excluded, all
                        // of them are readmitted. getExAraIndx cannot return -1 here because c
                        // counted each one.
                        if(c==HBDA.charge.aAtoms[ind].length){
                          for(int j=0;j<HBDA.charge.aAtoms[ind].length;j++){
                                a = HBDA.charge.aAtoms[ind][j];
                                exAra[getExAraIndx(a)] = -1;
                            }
                        }
                    }
                }
    }




    private void createDataSgroups()//Only electron density
    {
       int hd = 0;
       int ht = 0;
       int indx;
       int[] hType = new int[9];
       for(int i=0;i<islandCount;i++){
           // Islands are numbered from 1, so island i of the loop is i+1.
           MolAtom[] a = getIslandMolAtoms(i+1);
           DataSgroup dsg = new DataSgroup(oMol);
	   for(int j=0;j<a.length;j++){
	      oMol.setSgroupParent(a[j],dsg,true);
              indx = oMol.indexOf(a[j]);
              if(isDonor(indx) || isAcceptor(indx)){
                hType = getExpHDTCountTypes(initExpHCount[indx]);
                hd += hType[1] + hType[4];
                ht += hType[0] + hType[5];
                removeIsotopeHydrogens(hType,indx);
              }
	    }
	    dsg.setFieldName("BEC");
            String be = String.valueOf(getBondingElectronCount(i+1));
            // The data string reads "<bonding electrons>e<hd>D<ht>T", for example 8e1D0T.
            be = be + "e"+String.valueOf(hd)+"D" + String.valueOf(ht) + "T";
            dsg.setData(be);   //Bonding Electrones count information
	}
        // Bond types are changed only after getBondingElectronCount has read them for every
        // island.
        setAnyBondType();
        setExplicitHydrogens(oMol,-1);



    }


    private void removeIsotopeHydrogens(int[] hType, int aindx){
            // initExpHCount packs counts by decimal weight: 1 for hType[0], 10 for hType[1], 10000
            // for hType[4] and 100000 for hType[5]. For example, hType[0]=2 and hType[1]=1
            // subtract 12.
            initExpHCount[aindx] += -100000 * hType[5] - 10000 * hType[4] - 10 * hType[1] - hType [0];
       }


    private int getBondingElectronCount(int rIndex){
        int sing = 0;
        int doub = 0;
        int trip = 0;
        int impH = 0;
        int bt;
        for(int aind = 0;aind<atomCount;aind++){
            if(IslandIndex[aind] == rIndex){
                MolAtom a = oMol.getAtom(aind);
                for(int kk=0;kk<cHtab[aind].length;kk++){
                    int nb = cHtab[aind][kk];
                    if(nb< atomCount){
                        if(IslandIndex[nb] == rIndex){
                            // Each bond inside the island is visited from both ends, so it is
                            // counted twice. A single C=O island gives doub=2 and returns 4. Bond
                            // types other than 1 to 3 add nothing.
                            bt = oMol.getBond(bHtab[nb][aind]).getType();
                            switch(bt){
                                case 1: sing++;
                                    break;
                                case 2: doub++;
                                    break;
                                case 3: trip++;
                                    break;
                            }
                        }
                    }
                    else
                        impH++;
                }
            }
        }
        return 1*sing+2*doub+3*trip;
    }

    /**
     * Counts first and then fills, so the array has exactly one slot per atom whose IslandIndex
     * equals indx. indx is compared as given, while setAnyBondType numbers islands from 1.
     */
    private MolAtom[] getIslandMolAtoms(int indx){
    int c = 0;
        for(int i = 0;i < atomCount; i++){
            if(IslandIndex[i] == indx)
                c++;
        }
        MolAtom[] y = new MolAtom[c];
        int k = 0;
        for(int i = 0;i < atomCount; i++){
            if(IslandIndex[i] == indx){
                y[k] = oMol.getAtom(i);
                k++;
            }
        }
        return y;
    }

    // Bonds lying inside the same island get bond type 0.
    private void setAnyBondType(){
        // The island numbers checked run from 1 to islandCount. Each bond inside an island is
        // reached from both ends, which only repeats the same setType(0).
        for(int indx = 0;indx < islandCount; indx++){
            for(int i = 0; i< atomCount;i++){
                if(IslandIndex[i] == indx + 1){
                    MolAtom a = oMol.getAtom(i);
                    for(int j = 0;j < a.getEdgeCount();j++){
                        MolBond actBond = a.getBond(j);
                        MolAtom aa = actBond.getOtherAtom(a);
                        int aindx = oMol.indexOf(aa);
                        if(IslandIndex[aindx] == indx + 1){
                            actBond.setType(0);
                        }
                    }
                }
            }
        }
    }


    /**
     * Drops non-aromatic carbon donors with four cHtab entries and marks them delocAble -1.
     * addLatentToluolCarbon3 later looks only at carbons with that mark. All other donors keep
     * their order.
     */
    private void excludeSaturatedAliCarbonDonors(){
        int j = 0;
        int[] td = new int[atomCount];
        for(int i = 0;i < dCount;i++){
            int a = Donors[i];
            if(isArA(a) == false){
                if(protonC[a] == 6){
                    if(cHtab[a].length != 4){
                        td[j] = a;
                        j++;
                    }
                    else{
                        delocAble[a] = -1;
                    }
                }
                else {
                    td[j] = a;
                    j++;
                }
            }
            else{
                td[j] = a;
                j++;
            }
        }
        dCount = j;
        Donors = new int[dCount];
        for(int i = 0;i < dCount;i++){
            Donors[i] = td[i];
        }
    }



    /**
     * Donors is rebuilt from scratch in atom-index order. Current donors are kept, and saturated
     * carbons (four cHtab entries) are added when a hetero acceptor lies on their delocation path.
     * Each atom is added at most once, because find ends the ring retry.
     */
    private void createSaturatedAliCarbonDonors(){
        int j = 0;
        int[] td = new int[atomCount];
        int[] z = new int[4];
        for(int i = 0;i < atomCount;i++){
            if(isDonor(i)){
                td[j] = i;
                j++;
            }
            else if(protonC[i] == 6 && cHtab[i].length == 4){
                // restrict is set before every calcDelocPath call: false for an open search, and
                // true when the path starts through a chosen ring neighbour.
                restrict = false;
                calcDelocPath(i,-1,-1);
                int t = getUnsaturatedBondCount(i);
                if(isHeteroAcceptorExist(t)){
                    td[j] = i;
                    delocAble[i] = 1;
                    j++;
                }
                else{
                    if(HBDA.charge.isInRing[i]){
                        restrict = true;
                        z = getNbSphereAtoms(nbCount[i]);
                        boolean find = false;
                        for(int v = 0;v < 4 && find == false;v++){
                            // Slots of -1 from getNbSphereAtoms are skipped.
                            if(z[v] != -1 && HBDA.charge.isInRing[z[v]]){
                                calcDelocPath(i,z[v],i);
                                t = getUnsaturatedBondCount(i);
                                if(isHeteroAcceptorExist(t)){
                                    td[j] = i;
                                    delocAble[i] = 1;
                                    j++;
                                    find = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        dCount = j;
        Donors = new int[dCount];
        for(int i = 0;i < dCount;i++){
            Donors[i] = td[i];
        }
    }

    /**
     * heteroD is read by position, so it must still line up with Donors when this runs. An entry
     * of -1 drops the donor, and the kept donors stay in their original order.
     */
    private void excludeFalseHeteroDonor(){
        int j = 0;
        int[] td = new int[atomCount]; 
        for(int i = 0;i < dCount;i++){
            int a = Donors[i];
            if(heteroD[i] != -1){
                    td[j] = a;
                    j++;
            }
        }
        dCount = j;
        Donors = new int[dCount];
        for(int i = 0;i < dCount;i++){
            Donors[i] = td[i];
        }
    }

    /**
     * Unconfirmed aromatic acceptors are moved to exAra, after any atoms already there. exa has
     * araCount slots, so no more than araCount acceptors may be moved. When nothing is moved,
     * Acceptors is left as it is.
     */
    private void excludeFalseHeteroAraAcceptor(){
        int j = 0;
        int[] ta = new int[atomCount];
        int k = 0;
        int[] exa = new int[araCount];
        for(int i = 0;i < aCount;i++){
            int a = Acceptors[i];
            if(isArA(a) && heteroA[i] == -1){
                exa[k] = a;
                k++;
            }
            else{
                ta[j] = a;
                j++;
            }
        }
        if(k != 0){
            int[] ea = new int[exclAra];
            for(int i = 0;i < exclAra;i++){
                ea[i] = exAra[i];
            }
            exAra = new int[exclAra + k];
            for(int i = 0;i < exclAra;i++){
                exAra[i] = ea[i];
            }
            for(int i = exclAra;i < exclAra + k;i++){
                exAra[i] = exa[i -exclAra];
            }
            exclAra = exclAra + k;
            aCount = j;
            Acceptors = new int[aCount];
            for(int i = 0;i < aCount;i++){
            	Acceptors[i] = ta[i];
            }
        }

    }

/**
 * Works like the aromatic case, except that carbons (protonC 6) stay in Acceptors even when
 * unconfirmed. exa has aCount slots, which always fits.
 */
private void excludeFalseHeteroAliAcceptor(){
        int j = 0;
        int[] ta = new int[atomCount]; 
        int k = 0;
        int[] exa = new int[aCount];
        for(int i = 0;i < aCount;i++){
            int a = Acceptors[i];
            if(isArA(a) == false && heteroA[i] == -1 && protonC[a] != 6){
                exa[k] = a;
                k++;
            }
            else{
                ta[j] = a;
                j++;
            }
        }
        if(k != 0){
            int[] ea = new int[exclAli];
            for(int i = 0;i < exclAli;i++){
                ea[i] = exAli[i];
            }
            exAli = new int[exclAli + k];
            for(int i = 0;i < exclAli;i++){
                exAli[i] = ea[i];
            }
            for(int i = exclAli;i < exclAli + k;i++){
                exAli[i] = exa[i -exclAli];
            }
            exclAli = exclAli + k;
            aCount = j;
            Acceptors = new int[aCount];
            for(int i = 0;i < aCount;i++){
                Acceptors[i] = ta[i];
            }
        }
    }

    /**
     * heteroD[i] belongs to Donors[i], and an entry holding the donor's own atom index marks it as
     * confirmed. Carbons, and atoms that fail isSingleBondedAlphaAtom, are confirmed at once. The
     * others need a beta acceptor or a suitable neighbour.
     */
    private void setTrueHeteroDonor(){
        for(int i = 0;i < dCount;i++){
                int a = Donors[i];
                if (protonC[a] != 6){
                    if(isSingleBondedAlphaAtom(a)){
                        if(isBetaAcceptor(a)){
                            heteroD[i] = a;
                        }
                        else{
                            for(int j = 0;j < cHtab[a].length;j++){
                                int nb = cHtab[a][j];
                                if(nb < atomCount){
                                    if (protonC[nb] == 6){
                                        if(isDonor(nb) || isAcceptor(nb)){
                                            heteroD[i] = a;
                                        }
                                    }
                                    else{
                                        // isHeteroDCorrect reads heteroD while this loop is still
                                        // filling it. A neighbour counts as confirmed only if it
                                        // was confirmed earlier in this loop or before the call,
                                        // so reordering Donors can change the result.
                                        if(isDonor(nb) && isHeteroDCorrect(nb)){
                                            heteroD[i] = a;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else{
                        heteroD[i] = a;
                    }
                }
                else{
                    heteroD[i] = a;
                }
            }
    }

    /**
     * Only entries that are still -1 are tested, and an entry that is already set is never cleared
     * here. isBetaDorAexist reads heteroA while this loop fills it, so the order of Acceptors
     * matters.
     */
    private void setTrueHeteroAcceptor(){
        for(int i = 0;i < aCount;i++){
            int a = Acceptors[i];
            if (heteroA[i] == -1){
                if(isBetaDorAexist(a)){
                    heteroA[i] = a;
                }
            }
        }
    }

    // Checks the alpha and beta neighbours of an acceptor for a matching donor or acceptor.
    private boolean isBetaDorAexist(int acc){
        // Returns on the first match. A non-aromatic neighbour over a single bond goes to the
        // first branch, and a multiple bond or an aromatic neighbour goes to the else branch. When
        // acc is a carbon (protonC 6), a donor match also needs a non-carbon partner or an
        // alpha-beta double bond found by isAlphaBetaDBExist.
        for(int i = 0;i < cHtab[acc].length;i++){
                int nb = cHtab[acc][i];
                if(nb < atomCount){
                    int bt = oMol.getBond(bHtab[acc][nb]).getType();
                    if(bt == MolBond.SINGLE && isArA(nb) == false){
                        if(isHeteroDCorrect(nb) || isHeteroACorrect(nb)){
                            for(int j = 0;j < cHtab[nb].length;j++){
                                int nnb = cHtab[nb][j];
                                if(nnb < atomCount){
                                    // nnb != acc stops the acceptor test from matching acc itself
                                    // along the path back.
                                    if(isHeteroACorrect(nb) && isHeteroACorrect(nnb) && nnb != acc){
                                        return true;
                                    }
                                    else{
                                        if(isHeteroDCorrect(nb) && isHeteroDCorrect(nnb)  ){
                                            if(protonC[acc] != 6){
                                                return true;
                                            }
                                            else{
                                                if(protonC[nnb] != 6){
                                                    return true;
                                                }
                                            }
                                        }
                                        if(isHeteroDCorrect(nb)){
                                            if(isDonor(nnb) || initHCount[nnb] != 0){
                                                if(protonC[acc] != 6){
                                                    return true;
                                                }
                                                else{
                                                    if(protonC[nnb] != 6){
                                                        return true;
                                                    }
                                                    else{
                                                        if(isAlphaBetaDBExist(acc,nb)){
                                                            return true;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        else{
                                            if(isHeteroACorrect(nb) ){
                                                if((isDonor(nnb) || initHCount[nnb] != 0)){
                                                    if(protonC[acc] != 6){
                                                        return true;
                                                    }
                                                    else{
                                                        if(protonC[nnb] != 6){
                                                            return true;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else{
                        // A non-aromatic acceptor with a multiple bond to a confirmed aromatic
                        // acceptor counts at once.
                        if(isArA(acc) == false && bt != MolBond.SINGLE && isHeteroACorrect(nb) && isArA(nb)){
                            return true;
                        }
                        for(int j = 0;j < cHtab[nb].length;j++){
                            int nnb = cHtab[nb][j];
                            if(nnb < atomCount){
                                if(isHeteroACorrect(nb) && isHeteroACorrect(nnb) && nnb != acc){
                                    return true;
                                }
                                if(isHeteroDCorrect(nb) && isHeteroDCorrect(nnb)){
                                    if(protonC[acc] != 6){
                                        return true;
                                    }
                                    else{
                                        if(protonC[nnb] != 6){
                                            return true;
                                        }
                                    }
                                }
                                if(isDonor(nnb)){
                                    if(isHeteroDCorrect(nnb)){
                                        if(protonC[acc] != 6){
                                            return true;
                                        }
                                        else{
                                            if(protonC[nnb] != 6){
                                                return true;
                                            }
                                            else{
                                                if(isAlphaBetaDBExist(acc,nb)){
                                                    return true;
                                                }
                                            }
                                        }
                                    }
                                }
                                else{
                                    if(isAcceptor(nnb) && nnb != acc){
                                        if(initHCount[nnb] != 0){
                                            return true;
                                        }
                                        else{
                                            if(isHeteroACorrect(nnb)){
                                                return true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        return false;
    }


    /**
     * True if a has any non-single bond to an atom other than nb. Neighbour entries at or above
     * atomCount are skipped, as in every loop of this class.
     */
    private boolean isDBExist(int a, int nb){

        for(int i = 0;i < cHtab[a].length;i++){
            int t = cHtab[a][i];
            if(t < atomCount && t != nb){
                int b = oMol.getBond(bHtab[a][t]).getType();
                if(b != MolBond.SINGLE){
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * True when acc has a single bond to some neighbour t other than nb, and t has a non-single
     * bond to an atom other than acc. Example: acc-t single with t=u double gives true, while
     * acc-t single with t only single-bonded gives false.
     */
    private boolean isAlphaBetaDBExist(int acc, int nb){
        for(int i = 0;i < cHtab[acc].length;i++){
            int t = cHtab[acc][i];
            if(t < atomCount && t != nb){
                int b = oMol.getBond(bHtab[acc][t]).getType();
                if(b == MolBond.SINGLE){
                    if(isDBExist(t,acc)){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Matches stored atom values, not positions, and -1 entries never match an atom index.
     */
    private boolean isHeteroDCorrect(int ai){
        for(int i = 0;i < heteroD.length; i++){
            if(heteroD[i] == ai){
                return true;
            }
        }
        return false;
    }

    private boolean isHeteroACorrect(int ai){
        for(int i = 0;i < heteroA.length;i++){
            if(heteroA[i] == ai){
                return true;
            }
        }
        return false;
    }

    /**
     * True only when every entry in initBonds[a] is 1 and the atom has a nonzero initHCount,
     * initRCount or initCharge. An atom with no entries in initBonds returns false, since c stays
     * 0.
     */
    private boolean isSingleBondedAlphaAtom(int a){
        int c = 0;
        for(int i = 0;i < initBonds[a].length;i++){
            if(initBonds[a][i] != 1){
                return false;
            }
            else{
               if(initHCount[a] != 0 || initRCount[a] != 0 || initCharge[a] != 0){
                   c = 1;
               }
            }
        }
        if(c == 1){
            return true;
        }
        return false;
    }

    /**
     * True when a neighbour that is a donor or acceptor has an acceptor neighbour of its own. It
     * is also true when that neighbour has an aromatic double bond to a partner where a or the
     * partner is not a carbon. A neighbour that is neither donor nor acceptor counts when it is
     * aromatic and fails isSingleBondedAlphaAtom.
     */
    private boolean isBetaAcceptor(int a){
        for(int i = 0;i < cHtab[a].length;i++){
            int nb = cHtab[a][i];
            if(nb < atomCount){
                if(isDonor(nb) || isAcceptor(nb)){
                    for(int j =0;j < cHtab[nb].length;j++){
                        int nnb = cHtab[nb][j];
                        if(nnb < atomCount){
                            if (isAcceptor(nnb) )    {
                                return true;
                            }
                            else{
                                if(isArA(nb) && isArA(nnb) && oMol.getBond(bHtab[nb][nnb]).getType() == MolBond.DOUBLE){
                                    if(protonC[a] != 6){
                                        return true;
                                    }
                                    else{
                                        if(protonC[nnb] != 6){
                                            return true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                else{
                    if(isArA(nb)){
                        if(isSingleBondedAlphaAtom(nb) == false){
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }



    // Keeps only donors and acceptors that have a donor, acceptor or excluded atom as neighbour.
    private void excludeLoneDA(){
        int k = 0;
        int[] t = new int[atomCount];
        for(int i = 0;i < dCount;i++){
            int a = Donors[i];
            boolean find = false;
            for(int j = 0;j < cHtab[a].length && find == false;j++){
                int nb = cHtab[a][j];
                if(nb < atomCount && (isDonor(nb) || isAcceptor(nb) || isExcludedAtom(nb) ) ){
                    find = true;
                    t[k] = a;
                    k++;
                }
            }
        }
        // A donor or acceptor with no qualifying neighbour is dropped, and kept atoms keep their
        // order. Both passes use the same buffer t, and each pass copies it out before the next
        // one starts.
        dCount = k;
        Donors = new int[dCount];
        for(int i = 0;i < dCount;i++){
                Donors[i] = t[i];
        }


        k = 0;
        for(int i = 0;i < aCount;i++){
            int a = Acceptors[i];
            boolean find = false;
            for(int j = 0;j < cHtab[a].length && find == false;j++){
                int nb = cHtab[a][j];
                if(nb < atomCount && (isDonor(nb) || isAcceptor(nb)|| isExcludedAtom(nb) ) ){
                    find = true;
                    t[k] = a;
                    k++;
                }
            }
        }
        aCount = k;
        Acceptors = new int[aCount];
        for(int i = 0;i < aCount;i++){
                Acceptors[i] = t[i];
        }
    }
    /**
     * Each call resets exAra. Aromatic carbons that are neither donor nor acceptor are tested:
     * those whose delocation path reaches a hetero atom become acceptors, and the rest go to
     * exAra. c has araCount slots, so araCount must cover all such atoms.
     */
    private void addLatentCarbonAraAcceptors(){


            int[] c = new int[araCount];
            int j = 0;
            int[] ta = new int[atomCount];
            exclAra = 0;
            for(int i = 0;i < atomCount;i++){
                if(aAtom[i] == 1 && protonC[i] == 6 && isDonor(i) == false && isAcceptor(i) == false ){
                    restrict = false;
                    calcDelocPath(i,-1,-1);
                    int t = getUnsaturatedBondCount(i);
                    if(isHeteroExist(t)){
                        ta[j] = i;
                        j++;
                    }
                    else{
                        c[exclAra] = i;
                        exclAra++;
                    }
                }
            }

            exAra = new int[exclAra];
            for(int i = 0;i < exclAra;i++){
                    exAra[i] = c[i];
            }
            if(j != 0){
                int[] ac = new int[aCount];
                for(int i =0;i < aCount;i++){
                    ac[i] = Acceptors[i];
                }
                Acceptors = new int[aCount + j];
                for(int i =0;i < aCount;i++){
                    Acceptors[i] = ac[i];
                }
                for(int i = aCount;i < aCount + j;i++){
                    Acceptors[i] = ta[i - aCount];
                }
                // heteroA grows together with Acceptors so that both stay index-aligned. Each new
                // entry is the atom's own index, so isHeteroACorrect accepts it.
                int[] ha = new int[aCount];
                for(int i = 0; i < aCount;i++){
                    ha[i] = heteroA[i];
                }
                heteroA = new int[aCount + j];
                for(int i = 0;i < aCount;i++){
                    heteroA[i] = ha[i];
                }

                for(int i = aCount;i < aCount + j;i++){
                    heteroA[i] = ta[i - aCount];
                }


                aCount = aCount + j;
            }

    }

   

/**
 * Carbons returned by getNewTerminalCarbonDonor for each confirmed non-aromatic donor are tested.
 * used stops an atom that can be reached from two donors from being added twice.
 */
private void addTerminalCarbonAliDonors(){
        int[] td = new int[atomCount];
        int[] used = new int[atomCount];
        int j = 0;
        int k = 0;
        int c  = 0;
        int[] y = new int[4];
        int[] z = new int[4];
        for(int i = 0;i < dCount;i++){
            int a = Donors[i];
            if(heteroD[i] != -1 && isArA(a) == false ){
                y = getNewTerminalCarbonDonor(a);
                if(y != null){
                    k = 0;
                    // y holds up to 4 candidates, and -1 ends the list.
                    while(y[k] != -1 && k < 4){
                        restrict = false;
                        calcDelocPath(y[k],-1,-1);
                        c = getUnsaturatedBondCount(y[k]);
                        if(used[y[k]] == 0){
                            if(isHeteroExist(c)){
                                td[j] = y[k];
                                used[y[k]] = 1;
                                j++;
                            }
                            else if(HBDA.charge.isInRing[y[k]]){
                                restrict = true;
                                z = getNbSphereAtoms(nbCount[y[k]]);
                                boolean find = false;
                                for(int v = 0;v < 4 && find == false;v++){
                                    if(z[v] != -1 && HBDA.charge.isInRing[z[v]]){
                                        calcDelocPath(y[k],z[v],y[k]);
                                        c = getUnsaturatedBondCount(y[k]);
                                        if(isHeteroExist(c)){
                                            td[j] = y[k];
                                            used[y[k]] = 1;
                                            j++;
                                            find = true;
                                        }
                                    }
                                }
                            }
                        }
                        k++;
                    }
                }
            }
        }
            if(j != 0){
                int[] d = new int[dCount];
                for(int i = 0;i < dCount;i++){
                    d[i] = Donors[i];
                }
                Donors = new int[dCount + j];
                for(int i = 0;i < dCount;i++){
                    Donors[i] = d[i];
                }
                // New donors are appended after the existing ones, marked delocAble 1, and
                // confirmed in heteroD with their own index.
                for(int i = dCount;i < dCount + j;i++){
                    Donors[i] = td[i - dCount];
                    delocAble[td[i -dCount]] = 1;
                }
                int[] h = new int[dCount];
                for(int i = 0;i < dCount;i++){
                    h[i] = heteroD[i];
                }
                heteroD = new int[dCount + j];
                for(int i = 0;i < dCount;i++){
                    heteroD[i] = h[i];
                }
                for(int i = dCount;i < dCount + j;i++){
                    heteroD[i] = td[i - dCount];
                }
                dCount = dCount + j;
            }

    }


/**
 * Adds at most one donor: the first latent toluol-like carbon found from a confirmed non-carbon
 * donor. The new atom is appended to both Donors and heteroD so that they stay aligned.
 */
private void addLatentToluolCarbon1(){
    int newd = -1;
    int[] td = new int[atomCount];
        int j = 0;
        int i = 0;
        int c  = 0;
            boolean find = false;
            for(i = 0;i < dCount && find == false ;i++){
                int a = Donors[i];
                if(protonC[a] != 6 && heteroD[i] != -1){ 
                    restrict = false;
                    calcDelocPath(a,-1,-1);
                    c = getUnsaturatedBondCount(a);
                    int t = getLatentToluolCarbon(c);
                    if(t != -1){
                        newd = t;
                        find = true;
                    }
                }
            }
            if(find){
                int[] d = new int[dCount];
                for(i = 0;i < dCount;i++){
                    d[i] = Donors[i];
                }
                Donors = new int[dCount + 1];
                for(i = 0;i < dCount;i++){
                    Donors[i] = d[i];
                }
                Donors[dCount] = newd;
                delocAble[newd] = 1;
                int[] h = new int[dCount];
                for(i = 0;i < dCount;i++){
                    h[i] = heteroD[i];
                }
                heteroD = new int[dCount + 1];
                for(i = 0;i < dCount;i++){
                    heteroD[i] = h[i];
                }
                heteroD[dCount] = newd;
                dCount ++;
            }
    
}

    /**
     * Works like addLatentToluolCarbon1, but the search starts from confirmed non-carbon
     * acceptors. The carbon found is still added as a donor.
     */
    private void addLatentToluolCarbon2(){
    int newd = -1;
    int[] td = new int[atomCount];
        int j = 0;
        int i = 0;
        int c  = 0;
            boolean find = false;
            for(i = 0;i < aCount && find == false ;i++){
                int a = Acceptors[i];
                if(protonC[a] != 6 && heteroA[i] != -1){
                    restrict = false;
                    calcDelocPath(a,-1,-1);
                    c = getUnsaturatedBondCount(a);
                    int t = getLatentToluolCarbon(c);

                    if(t != -1){
                        newd = t;
                        find = true;
                    }
                }
            }
            if(find){
                
                int[] d = new int[dCount];
                for(i = 0;i < dCount;i++){
                    d[i] = Donors[i];
                }
                Donors = new int[dCount + 1];
                for(i = 0;i < dCount;i++){
                    Donors[i] = d[i];
                }
                Donors[dCount] = newd;
                delocAble[newd] = 1;

                int[] h = new int[dCount];
                for(i = 0;i < dCount;i++){
                    h[i] = heteroD[i];
                }
                heteroD = new int[dCount + 1];
                for(i = 0;i < dCount;i++){
                    heteroD[i] = h[i];
                }
                heteroD[dCount] = newd;
                dCount ++;
            }

}

    /**
     * Picks at most one carbon outside Donors. It must be marked delocAble -1, have four cHtab
     * entries, pass isHExist, have an aromatic neighbour, and have a delocation path that reaches
     * a hetero donor.
     */
    private void addLatentToluolCarbon3(){
    int newd = -1;
    int[] td = new int[atomCount];
        int j = 0;
        int i = 0;
        int c  = 0;
            boolean find = false;
            for(i = 0;i < atomCount && find == false ;i++){
                if(isDonor(i) == false && protonC[i] == 6 && delocAble[i] == -1 && cHtab[i].length == 4 && isHExist(i) && isAlphaAraExist(i)){
                    restrict = false;
                    calcDelocPath(i,-1,-1);
                    c = getUnsaturatedBondCount(i);
                    if(isHeteroDonorExist(c)){
                        newd = i;
                        find = true;
                    }
                }
            }
            if(find){

                int[] d = new int[dCount];
                for(i = 0;i < dCount;i++){
                    d[i] = Donors[i];
                }
                Donors = new int[dCount + 1];
                for(i = 0;i < dCount;i++){
                    Donors[i] = d[i];
                }
                Donors[dCount] = newd;
                delocAble[newd] = 1;

                int[] h = new int[dCount];
                for(i = 0;i < dCount;i++){
                    h[i] = heteroD[i];
                }
                heteroD = new int[dCount + 1];
                for(i = 0;i < dCount;i++){
                    heteroD[i] = h[i];
                }
                heteroD[dCount] = newd;
                dCount ++;
            }

}


    private boolean isAlphaAraExist(int ai){
        for(int i = 0;i < cHtab[ai].length;i++){
            int nb = cHtab[ai][i];
            if(nb < atomCount ){
                if(isArA(nb)){
                    return true;
                }
            }
        }
        return false;
    }
    
    // Returns the first toluol-like sphere atom at an even distance within the limit, or -1.
    private int getLatentToluolCarbon(int c){
        if(c == 0){
            return -1;
        }
        else{
            // The distance limit is pL (4) unless c is below pL / 2, in which case it is 2 * c. So
            // c = 1 allows distances 0 and 2, and c = 3 allows 0, 2 and 4. A c of 0 returns -1
            // before any sphere atom is checked.
            int y = pL;
            if(c < (pL / 2) ){
                y = 2 * c;
            }
            int sa;
            for(int i = 0;i < sphereSize;i++){
                sa = sAtom[i];
                // Only even distances pass, an atom already in Donors is skipped, and the first
                // match in sAtom order is returned.
                if(isDonor(sa) == false && di[sa][1] <= y && isOddNumber(di[sa][1]) == false ){
                    if(isToluolLike(sa) ){
                        return sa;
                    }
                }
            }
            return -1;
        }
    }

    //this method creates new terminal donors hidden 
    //by 1,5 or 1,3 tautomerization in delocAble pattern,
    //like COO or O=P(O)O coupled with (hidden) donor group
    private void addLatentCarbonAliDonors() {
        int[] td = new int[atomCount];
        int[] used = new int[atomCount];
        int a, c, j = 0, k = 0;
        int[] y = new int[4], z = new int[4];
        boolean find;

        for (int i = 0; i < aCount; i++) {
            a = Acceptors[i];
            if (!isArA(a)) {
                y = getNewTerminalCarbonDonor(a);
                if (y != null) {
                    k = 0;
                    c = 0;
                    while (y[k] != -1 && k < 4) {
                        restrict = false; //ensures delocalization without restriction
                        calcDelocPath(y[k], -1, -1);
                        c = getUnsaturatedBondCount(y[k]);
                        //direct deloc OXY even number of CC pattern
                        if (used[y[k]] == 0) {
                            if (isHeteroDonorExist(c)) {
                                td[j] = y[k];
                                used[y[k]] = 1;
                                j++;
                            } else if (HBDA.charge.isInRing[y[k]]) {
                                restrict = true;
                                z = getNbSphereAtoms(nbCount[y[k]]);
                                find = false;
                                for (int v = 0; v < 4 && !find; v++) {
                                    if (z[v] != -1 && HBDA.charge.isInRing[z[v]]) {
                                        calcDelocPath(y[k], z[v], y[k]);
                                        c = getUnsaturatedBondCount(y[k]);
                                        if (isHeteroDonorExist(c)) {
                                            td[j] = y[k];
                                            used[y[k]] = 1;
                                            j++;
                                            find = true;
                                        }
                                    }
                                }
                            }
                        }
                        k++;
                    }
                }

            }
        }
        //finally add atom(s) to Donors[] 
        // and heteroD[]
        //and delocAble[] with OXY pattern
        if (j != 0) {
            int[] d = new int[dCount]; //save
            for (int i = 0; i < dCount; i++) {
                d[i] = Donors[i];
            }
            Donors = new int[dCount + j]; //enlarge
            for (int i = 0; i < dCount; i++) {
                Donors[i] = d[i];
            }
            for (int i = dCount; i < dCount + j; i++) {
                Donors[i] = td[i - dCount]; //copy
                // New donors are marked delocalizable so that later bond and electron tables keep
                // them.
                delocAble[td[i - dCount]] = 1;
            }
            int[] h = new int[dCount]; //save
            for (int i = 0; i < dCount; i++) {
                h[i] = heteroD[i];
            }
            heteroD = new int[dCount + j]; //enlarge
            for (int i = 0; i < dCount; i++) {
                heteroD[i] = h[i];
            }
            for (int i = dCount; i < dCount + j; i++) {
                heteroD[i] = td[i - dCount]; //copy
            }
            // dCount is raised last because the copy loops above index with the old count. Donors
            // and heteroD grow by the same atoms in the same order, so they stay index-aligned.
            dCount = dCount + j;
        }

    }   //end of private void addLatentCarbonAliDonors()

    //returns up to L sphere atoms at distance 1 (direct neighbours), padded with -1
    private int[] getNbSphereAtoms(int L) {
        int sa, k = 0;
        int[] z = {-1, -1, -1, -1};
        // Only sphere atoms at distance 1 are taken. z has four slots, so L is expected to be at
        // most four.
        for (int i = 0; i < sphereSize && k < L; i++) {
            sa = sAtom[i];
            if (di[sa][1] == 1) {
                z[k] = sa;
                k++;
            }
        }
        return z;
    }    //end of int[] getNbSphereAtoms

    //it returns with the number of UU (un(der)saturated) "e-" pairs of a given atom
    private int getUnsaturatedBondCount(int a) {
        int sa, c = 0;
        for (int i = 0; i < sphereSize; i++) {
            sa = sAtom[i];
            for (int j = 0; j < initBonds[sa].length; j++) {
                if (initBonds[sa][j] == 3) {
                    c = c + 2;
                } else if (initBonds[sa][j] != 1) {
                    c++;
                }
            }
        }
        for (int j = 0; j < initBonds[a].length; j++) {
            if (initBonds[a][j] == 3) {
                c = c + 2;
            } else if (initBonds[a][j] != 1) {
                c++;
            }
        }
        // Both ends of a bond inside the sphere add to c, so halving gives bonds. A C=C seen from
        // both atoms adds 2 and yields 1, and a triple bond adds 4 and yields 2. A double bond
        // seen from one end only adds 1 and is lost to the integer division.
        return c / 2;
    }    //end of private int getUnsaturatedBondCount(int a)

    //this method returns true if there are suitable hetero donor or acceptor atoms
    private boolean isHeteroExist(int c) {
        int sa, j = 0, y;
        if (c == 0) {
            return false;
        }
        y = pL;
        // The distance limit follows the unsaturation: c=1 gives y=2, and any c of 2 or more gives
        // pL=4. Only non-carbon atoms at an even distance up to y are considered.
        if (c < (pL / 2)) {
            y = 2 * c;
        }
        while (j < sphereSize) {
            sa = sAtom[j];
            if (protonC[sa] != 6 && di[sa][1] <= y && !isOddNumber(di[sa][1])) {
                if (isDonor(sa)) {
                    if (isHeteroDCorrect(sa)) {
                        return true;
                    }
                } else if (isHeteroACorrect(sa)) {
                    return true;
                }
            }
            j++;
        }
        return false;
    }    //end of private boolean isHeteroExist(int c)

    private boolean isHeteroAcceptorExist(int c) {
        int sa, j = 0, y;
        if (c == 0) {
            return false;
        }
        y = pL;
        if (c < (pL / 2)) {
            y = 2 * c;
        }
        while (j < sphereSize) {
            sa = sAtom[j];
            if (protonC[sa] != 6 && di[sa][1] <= y && !isOddNumber(di[sa][1])) {
                if (isAcceptor(sa)) {
                    // An aromatic acceptor needs a double bond. Any other acceptor needs a
                    // multiple bond toward a nearer neighbour.
                    if (isArA(sa)) {
                        if (isDoubleBondedAtom(sa))
                        {
                            return true;
                        }
                    } else if (isUnsaturatedAcceptor(sa, di[sa][1])) {
                        return true;
                    }
                }
            }
            j++;
        }
        return false;
    }    //end of private boolean isHeteroAcceptorExist(int c)

    /**
     * Returns true for a fitting hetero donor or a fitting hetero acceptor alike, and false at
     * once when c is 0.
     */
    private boolean isHeteroDonorExist(int c) {
        int sa, j = 0, y;
        if (c == 0) {
            return false;
        }
        y = pL;
        if (c < (pL / 2)) {
            y = 2 * c;
        }
        while (j < sphereSize) {
            sa = sAtom[j];
            if (protonC[sa] != 6 && di[sa][1] <= y && !isOddNumber(di[sa][1])) {
                if (isDonor(sa)) {
                    if (isHeteroDCorrect(sa)) {
                        return true;
                    }
                } else if (isAcceptor(sa)) {
                    if (isHeteroACorrect(sa)) {
                        return true;
                    }
                }
            }
            j++;
        }
        return false;
    }    //end of private boolean isHeteroDonorExist(int c)


    //true if the acceptor has a multiple bond to a neighbour
    //that is nearer than the given distance
    private boolean isUnsaturatedAcceptor(int acc, int dist) {
        int nb, bt;

        for (int i = 0; i < cHtab[acc].length; i++) {
            nb = cHtab[acc][i];
            // Indices at or above atomCount are not in atomArray and are skipped.
            if (nb < atomCount) {
                bt = oMol.getBond(bHtab[acc][nb]).getType();
                if (bt != 1) {
                    // Only a multiple bond to a neighbour nearer than dist counts.
                    if (di[nb][1] < dist) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private int[] getNewTerminalCarbonDonor(int a) {
        int c = 0, nb, k = 0;
        // Up to four candidates, padded with -1 so that the caller's loop can stop at the first
        // gap.
        int[] y = {-1, -1, -1, -1};

        for (int i = 0; i < cHtab[a].length; i++) {
            nb = cHtab[a][i];
            if (nb < atomCount) {
                if (!isDonor(nb) && !isAcceptor(nb)) {
                    if (isArA(nb)) {
                        c++;
                    } else if (initHCount[nb] != 0 && protonC[nb] == 6 && cHtab[nb].length == 4) {
                        y[k] = nb;
                        k++;
                    }
                } else {
                    c++;
                }
            }
        }
        // A candidate carbon needs an implicit H, four connections and no donor or acceptor role.
        // Null is returned unless the acceptor also has at least one aromatic, donor or acceptor
        // neighbour.
        if (c != 0 && k != 0) {
            return y;
        } else {
            return null;
        }
    }    // end of int[] getNewTerminalCarbonDonor(int a)

    //it excludes all terminal carbons, hidden by a up-level active
    //peripheric group, they doesn't exhibit any free tautomer form
    //and, by this method, they shouldn't refered as non-terminal so
    //they won't contribute to delocalization pathes
    private void excludeFalseDonAccAtom() {
        int a, t;
        int[] td = new int[atomCount];
        int[] h = new int[dCount];
        int j = 0, k = 0;

        for (int i = 0; i < dCount; i++) {
            a = Donors[i];
            if (protonC[a] == 6) {
                // A carbon donor already in an exclusion list is dropped without being copied.
                // Non-carbon donors are always kept, in their original order.
                if (!isExcludedAtom(a)) {
                    restrict = false;//ensures slope of delocPath
                    calcDelocPath(a, -1, -1);
                    t = getUnsaturatedBondCount(a);
                    if (isJustCarbon(a, t)) {
                        heteroD[i] = -1;
                    } else {
                        td[j] = a;
                        // heteroD is rebuilt from the same index, so it stays parallel to Donors.
                        h[j] = heteroD[i];
                        j++;
                    }
                }
            } else {
                td[j] = a;
                h[j] = heteroD[i];
                j++;
            }
        }
        dCount = j;
        Donors = new int[dCount];
        for (int i = 0; i < dCount; i++) {
            Donors[i] = td[i];
        }
        heteroD = new int[dCount];
        for (int i = 0; i < dCount; i++) {
            heteroD[i] = h[i];
        }
        //the same for acceptor excluded atoms

        int[] ta = new int[atomCount];
        int[] ha = new int[aCount];
        j = 0;
        for (int i = 0; i < aCount; i++) {
            a = Acceptors[i];
            if (protonC[a] == 6) {
                if (!isExcludedAtom(a)) {
                    restrict = false;//ensures slope of delocPath
                    calcDelocPath(a, -1, -1);
                    t = getUnsaturatedBondCount(a);
                    if (isJustCarbon(a, t)) {
                        heteroA[i] = -1;
                    } else { //remove double bonded acceptors from candidates, like N in acrylnitrile
                        if (isBlockedDBondedAcceptor(a)) {
                            heteroA[i] = -1;
                        } else {
                            ta[j] = a;
                            ha[j] = heteroA[i];
                            j++;
                        }
                    }
                }
            } else {
                ta[j] = a;
                ha[j] = heteroA[i];
                j++;
            }
        }
        aCount = j;
        Acceptors = new int[aCount];
        for (int i = 0; i < aCount; i++) {
            Acceptors[i] = ta[i];
        }
        heteroA = new int[aCount];
        for (int i = 0; i < aCount; i++) {
            heteroA[i] = ha[i];
        }

    } //end of private void excludeFalseDonAccAtom()

    private void addExclAraAtoms(int ai) {
        int[] ea = new int[exclAra]; //save
        for (int i = 0; i < exclAra; i++) {
            ea[i] = exAra[i];
        }

        // Grows by one per call, copying all earlier entries. The new atom goes at the old exclAra
        // index.
        exAra = new int[exclAra + 1]; //enlarge
        for (int i = 0; i < exclAra; i++) {
            exAra[i] = ea[i]; //copy
        }
        exAra[exclAra] = ai;
        exclAra++;

    }//end of private void addExclAraAtoms(int ai)



    //true if the carbon is not activated by a hetero atom;
    //it will exclude Aromatic atoms too
    private boolean isJustCarbon(int ai, int c) {
        int nb;
        int[] z = new int[4];
        boolean find;
        // isActiveAtom must run before insulatorAtom is read here, because it sets insulatorAtom
        // as a side effect: it becomes false once any non-carbon sphere atom lies within the
        // distance limit.
        boolean active = isActiveAtom(c);
        boolean notIns = false;
        if (!insulatorAtom) {
            notIns = true;
        }
        // An unactivated carbon that is in a ring, or is a charged aromatic atom, may still be
        // activated by a restricted path through a neighbour of the same kind.
        if (!active && (HBDA.charge.isInRing[ai] || isChargedAra(ai))) {
            restrict = true;   //ensures slope of new delocPath
            z = getNbSphereAtoms(nbCount[ai]);
            find = false;
            for (int v = 0; v < 4 && !find; v++) {
                if (z[v] != -1) {
                    nb = z[v];
                    if (HBDA.charge.isInRing[nb] || isChargedAra(nb)) {
                        calcDelocPath(ai, nb, ai);
                        c = getUnsaturatedBondCount(ai);
                        active = isActiveAtom(c);
                        if (active) {
                            find = true;
                        }
                        if (!insulatorAtom) {
                            notIns = true;
                        }
                    }
                }
            }
        }
        //end of res-AI activation part


        if (active) {
            return false;
        } else if (!active) {
            if (cHtab[ai].length != 4) { //do not exclude saturated carbons !
                if (!isTerminalDBCarbonAcceptor(ai)) {
                    if (notIns && !isExcludedAtom(ai)) {
                        if (!isArA(ai)) {
                            // exAli is written in place, so it must already have room for every
                            // atom that can be excluded. exAra instead grows by one per call.
                            exAli[exclAli] = ai;
                            exclAli++;
                        } else {
                            addExclAraAtoms(ai);
                        }
                    }
                }
            } else {
                // A carbon with four connections is not excluded but is dropped from
                // delocalization. setInitECount and setInitBonds skip atoms marked -1, so this has
                // to happen before they run.
                delocAble[ai] = -1;
            }
        }//end of else(active==false) section
        return true;
    }//end of private boolean isJustCarbon(int ai, int c) 

    /**
     * Lets a charged aromatic atom take the restricted path in isJustCarbon even when it is not in
     * a ring.
     */
    private boolean isChargedAra(int ai) {
        if (isArA(ai) && atomArray[ai].getCharge() != 0) {
            return true;
        } else {
            return false;
        }
    }

    //true if the atom has a multiple bond and exactly one neighbour
    //that is a donor, acceptor or excluded atom
    private boolean isTerminalDBCarbonAcceptor(int ai) {
        int c = 0;
        int nb, nnb, bt;

        for (int i = 0; i < cHtab[ai].length; i++) {
            nb = cHtab[ai][i];
            if (nb < atomCount) {
                bt = oMol.getBond(bHtab[ai][nb]).getType();

                if (bt == 2 || bt == 3) {
                    // c is reset for every multiple bond, so with none it stays 0 and the result
                    // is false. Otherwise it counts the neighbours that are donors, acceptors or
                    // excluded atoms, and exactly one is required.
                    c = 0;
                    for (int j = 0; j < cHtab[ai].length; j++) {
                        nnb = cHtab[ai][j];
                        if (nnb < atomCount) {
                            if (isDonor(nnb) || isAcceptor(nnb) || isExcludedAtom(nnb)) {
                                c++;
                            }
                        }
                    }
                }
            }
        }

        if (c == 1) {
            return true;
        } else {
            return false;
        }
    }

    //exclude blocked double bonded acceptors like acrylnitrile's N (or even cyanate)
    private boolean isBlockedDBondedAcceptor(int ai) {
        int c = 0;
        int nb;
        boolean db = false;

        if (isDBonded(ai)) {
            db = true;
        }

        if (db) {
            for (int i = 0; i < cHtab[ai].length; i++) {
                nb = cHtab[ai][i];
                if (nb < atomCount) {
                    if (isDonor(nb) || isAcceptor(nb)) {
                        c++;
                    } else if (isExcludedAtom(nb)) {
                        c++;
                    }
                }

            }
        }
        if (c == 0) {
            return true;
        } else {
            return false;
        }
    }


    private boolean isTerminalDBondedAtom(int ai) {
        int c = 0;
        int nb;

        for (int i = 0; i < cHtab[ai].length; i++) {
            nb = cHtab[ai][i];
            if (nb < atomCount) {

                if (isDonor(nb) || isAcceptor(nb) || isExcludedAtom(nb)) {
                    c++;
                }

            }
        }

        if (c == 1) {
            return true;
        } else {
            return false;
        }
    }

    private void excludeTerminalDBondedAtom() {
        int[] exa = new int[exclAli];
        int k = 0;
        // Every check in this loop sees the unchanged exAli, so one removal never changes whether
        // another atom counts as excluded.
        for (int i = 0; i < exclAli; i++) {

            if (isTerminalDBondedAtom(exAli[i])) {
                exa[i] = -1;
                k++;
            } else {
                exa[i] = exAli[i];
            }
        }

        if (k != 0) {
            exclAli = exclAli - k;
            exAli = new int[exclAli];
            int y = 0;
            for (int i = 0; i < exclAli + k; i++) {
                if (exa[i] != -1) {
                    exAli[y] = exa[i];
                    y++;
                }
            }
        }

    }




    //determines wheather a given atom can be excluded from delocPath generation
    //(true active blocking)
    private boolean isActiveAtom(int c) {
        int j = 0, y;
        int sa;
        boolean active, inactive;

        if (c == 0) return false;

        y = pL;
        if (c < (pL / 2)) {
            y = 2 * c;
        }
        active = false;
        inactive = false;
        // insulatorAtom is a second result for the caller. It stays true only when no non-carbon
        // sphere atom is within y, whatever the parity of its distance.
        insulatorAtom = true; //to prevent C-C active checking

        while (j < sphereSize) {
            sa = sAtom[j];
            if (protonC[sa] != 6 && di[sa][1] <= y) {
                if (!isOddNumber(di[sa][1])) {
                    active = true;
                } else {
                    inactive = true;
                }
                insulatorAtom = false;
            }
            j++;
        }
        if (active) {
            return true;
        }
        return false;
    }//end of private boolean isActiveAtom(int c)
    
    private boolean isExcludedAtom(int ai) {
        // Aromatic atoms are looked up only in exAra, others only in exAli.
        if (isArA(ai)) {
            for (int i = 0; i < exclAra; i++) {
                if (exAra[i] == ai) {
                    return true;
                }
            }
        } else {
            for (int i = 0; i < exclAli; i++) {
                if (exAli[i] == ai) {
                    return true;
                }
            }
        }
        return false;
    }



    private void setInitHCount() {
        initHCount = new int[atomCount];
        for (int i = 0, j = 0; i < atomCount; i++) {
            initHCount[i] = atomArray[i].getImplicitHcount();
        }
    }

    private void setInitECount() {
        initECount = new int[atomCount];
        int i;
        for (i = 0; i < atomCount; i++) {
            if (delocAble[i] != -1) { //do not include inactive atoms
                initECount[i] = getBondingECount(i);
            } else {
                initECount[i] = 0;
            }

        }
    }

    private int getBondingECount(int ai) {
        int c = 0, nb, bt;

        for (int i = 0; i < cHtab[ai].length; i++) {
            nb = cHtab[ai][i];
            if (nb < atomCount) {
                bt = oMol.getBond(bHtab[ai][nb]).getType();
                if (delocAble[nb] != -1) {
                    // Each bond adds twice its type in electrons. One double and two single bonds
                    // to delocalizable neighbours give 4+2+2 = 8.
                    c = c + 2 * bt; //add up *electron* count
                }
            }
        }
        return c;
    } //end of private int getBondingECount(int ai)


    private void setNbCount() {
        nbCount = new int[atomCount];
        for (int i = 0; i < atomCount; i++) {
            // Implicit hydrogens are subtracted from the cHtab row length.
            nbCount[i] = cHtab[i].length - atomArray[i].getImplicitHcount();
        }
    }

    private void setProtonCount() {
        protonC = new int[atomCount];
        for (int i = 0; i < atomCount; i++) {
            protonC[i] = atomArray[i].getAtno();
        }
    }

    private void setMassNumber() {
        mass = new double[atomCount];
        for (int i = 0; i < atomCount; i++) {
            mass[i] = atomArray[i].getMass();
        }
    }

    private void setArAtoms() {
        MolAtom a;
        aAtom = new int[atomCount];
        araCount = 0;
        for (int i = 0; i < atomCount; i++) {
            a = oMol.getAtom(i);
            if (a.hasAromaticBond()) {
                // aAtom marks atoms with any aromatic bond, and araCount counts them.
                aAtom[i] = 1;
                araCount++;
            }
        }
    }


    //it is also used to handle OXY-CH question
    private void setInitBonds() {
        int nb, bt;
        int s, x, k;
        initBonds = new int[atomCount][];
        for (int i = 0; i < atomCount; i++) {
            s = 0;
            for (x = 0; x < cHtab[i].length; x++) {
                if (cHtab[i][x] < atomCount) {
                    if (delocAble[cHtab[i][x]] != -1) {
                        s++;
                    }
                }
            }
            // Sized in a first pass so that it holds only the bonds to neighbours not marked -1 in
            // delocAble, in cHtab order.
            initBonds[i] = new int[s];
            k = 0;

            for (int j = 0; j < cHtab[i].length; j++) {
                nb = cHtab[i][j];
                if (nb < atomCount) {
                    if (delocAble[nb] != -1) {
                        bt = oMol.getBond(bHtab[i][nb]).getType();
                        initBonds[i][k] = bt;
                        k++;
                    }
                }
            }
        }
    }

    private void setLPCount() {
        initLPCount = new int[atomCount];

        LPc = new LonePairCounter();
        initLPCount = (int[]) LPc.callback("getLonePairCount", oMol);
    }

    private void setRCount() {
        int rc, i;
        radicalExist = false;
        initRCount = new int[atomCount];

        for (i = 0; i < atomCount; i++) {
            // Atoms with atomic number 111 keep a radical count of 0.
            if (protonC[i] != 111) {
                rc = atomArray[i].getRadical();
                // Radical codes map to counts: 1 to 1; 2, 6 and 10 to 2; 3, 7 and 11 to 3; any
                // other to 0.
                switch (rc) {
                    case 1:
                        rc = 1;
                        break;
                    case 2:
                        rc = 2;
                        break;
                    case 3:
                        rc = 3;
                        break;
                    case 6:
                        rc = 2;
                        break;
                    case 7:
                        rc = 3;
                        break;
                    case 10:
                        rc = 2;
                        break;
                    case 11:
                        rc = 3;
                        break;
                    default:
                        rc = 0;
                        break;
                }

                if (rc != 0) {
                    radicalExist = true;
                }
                initRCount[i] = rc;
            }
        }
        // Requesting resonance structures forces radicalExist, so getRadCount sums the counts even
        // without radicals.
        if (getResStructures) {
            radicalExist = true;
        }
    }

    //it may not sum up every atom's radical nature by tIndex
    //and simply works as a parity card whether the structure is
    //valid or not from radical aspect
    protected int getRadCount(int tindex) {
        if (radicalExist) {

            int rc = 0;
            // A tindex equal to tautomerCount selects the initial radical counts, and other
            // indices ask getResonantRCount per atom. When radicalExist is false the result is
            // always 0.
            if (tindex == tautomerCount) {
                for (int i = 0; i < atomCount; i++) {
                    rc = rc + initRCount[i];
                }
            } else {
                for (int i = 0; i < atomCount; i++) {
                    rc = rc + getResonantRCount(i, tindex);
                }
            }
            return rc;
        } else {
            return 0;
        }
    }


    private void initSimpleTauCreation() {
        baseTautomer = true;
        latentTCreation = false;
        DDorAACouple = false;
        tautomerType = 1;
    }

    //creates "hand made" tautomers simply estabilishing single - double bonds
    //for donor-acceptor, donor-donor and acceptor-acceptor couples
    //lying in the same delocIsland
    private void createSimpleTautomers() {
        int a, d, i;
        initSimpleTauCreation();
        //if delocPath of "a" from "d" is different, then
        //delocPath of "d" should be delocated from "a" too
        for (i = 0; i < dCount && !tauStop; i++) {
            for (int j = 0; j < aCount && !tauStop; j++) {
                a = Acceptors[j];
                d = Donors[i];
                // Each pair in one delocIsland is built in both directions, since the path from d
                // to a may differ from the path from a to d.
                if (IslandIndex[a] == IslandIndex[d]) { //search delocIsland's end
                    createDelocIsland(d, a); //a end
                    a = Donors[i];
                    d = Acceptors[j];
                    createDelocIsland(d, a); //d end                       
                }
            }
        } //end of delocIsland search and creation

        // Set before the donor-donor and acceptor-acceptor passes. j starts at i+1, so each
        // unordered pair is visited once, and the swap covers the reverse direction.
        DDorAACouple = true;
        for (i = 0; i < dCount - 1 && !tauStop; i++) {
            for (int j = i + 1; j < dCount && !tauStop; j++) {
                a = Donors[j];
                d = Donors[i];
                if (IslandIndex[a] == IslandIndex[d]) { //search delocIsland's end
                    createDelocIsland(d, a); //a end
                    a = Donors[i];
                    d = Donors[j];
                    createDelocIsland(d, a); //d end
                }
            }
        }
        for (i = 0; i < aCount - 1 && !tauStop; i++) {
            for (int j = i + 1; j < aCount && !tauStop; j++) {
                a = Acceptors[j];
                d = Acceptors[i];
                if (IslandIndex[a] == IslandIndex[d]) { //search delocIsland's end
                    createDelocIsland(d, a); //a end
                    a = Acceptors[i];
                    d = Acceptors[j];
                    createDelocIsland(d, a); //d end
                }
            }
        }
        // Reverse paths are set only if some tautomer was made and latent tautomer creation was
        // not stopped.
        if (tautomerCount != 0 && !latentTauStop) {
            setReverseLPath(latentTauCount);
        }
    }  //end of private void createSimpleTautomers()    

    private void setDonorType(int don, int ti) {
        // Six slots, all -1 meaning "no donor type"; callers only read the first actMultiplicity
        // of them (1 normally, 6 for radical donors or resonance mode).
        this.donorType = new int[6];
        for (int i = 0; i < 6; ++i) {
            this.donorType[i] = -1;
        }
        // Path layout is acceptor, acceptor neighbour, ..., donor neighbour, donor.
        int donNb = this.tPath[ti][this.tPath[ti].length - 2];
        int acc = this.tPath[ti][0];
        int accNb = this.tPath[ti][1];
        int lpc = this.getParentLPCount(don);
        int dbc = 0;
        int pchg = 0;
        this.methylDonor = false;
        this.actMultiplicity = 1;
        // Runs before the mode branches, so a type 1 in slot 0 set here is seen by the
        // "donorType[0] != 1" test in the charged/radical branch.
        if (this.radicalExist && this.getParentRCount(don) > 0) {
            this.donorType[4] = 8;
            this.donorType[5] = 7;
            if (this.getBondType(acc, accNb) > 1) {
                this.donorType[0] = 1;
            }
            this.actMultiplicity = 6;
        }
        if (this.getResStructures) {
            this.actMultiplicity = 6;
            pchg = this.getParentCharge(don);
            dbc = this.getParentBType(don, donNb);
            if (lpc > 0) {
                this.donorType[1] = 3;
            }
            if (pchg < 0) {
                if (lpc > 0) {
                    this.donorType[1] = 3;
                } else if (dbc > 1) {
                    this.donorType[2] = 2;
                    if (this.donorType[0] == 1) {
                        this.donorType[3] = 6;
                    }
                }
            }
            if (dbc > 1) {
                if (pchg == 0 || pchg > 0) {
                    this.donorType[2] = 2;
                }
                if (this.donorType[0] == 1) {
                    this.donorType[3] = 6;
                }
            }
            if (pchg == 0) {
                if (this.isSingleBonded(don)) {
                    if (!(this.protonC[don] == 6 || lpc <= 0)) {
                        this.donorType[1] = 3;
                    }
                } else if (dbc > 1) {
                    this.donorType[2] = 2;
                } else {
                    this.donorType[2] = 2;
                }
            }
        } else if (!(this.chargeFlag || this.radicalExist)) {
            if (this.isSingleBonded(don)) {
                if (this.protonC[don] == 6 && this.getParentHCount(don) != 0) {
                    this.methylDonor = true;
                    this.donorType[0] = 3;
                } else if (lpc > 0) {
                    if (this.getParentHCount(don) != 0) {
                        this.donorType[0] = 3;
                    }
                } else if (this.protonC[don] > 10 && this.getParentHCount(don) != 0) {
                    this.methylDonor = true;
                    this.donorType[0] = 3;
                }
            } else if (lpc > 0) {
                if (this.getParentHCount(don) != 0 && this.isKetene(don)) {
                    this.donorType[0] = 3;
                }
            } else if (this.isCHdbX(don)) {
                this.donorType[0] = 3;
            }
        } else {
            pchg = this.getParentCharge(don);
            dbc = this.getBondType(don, donNb);
            if (this.donorType[0] != 1) {
                if (pchg < 0) {
                    if (lpc != 0) {
                        if (this.isRightLP(don)) {
                            this.donorType[0] = 3;
                        } else if (dbc > 1) {
                            this.donorType[0] = 2;
                        }
                    } else if (dbc > 1) {
                        this.donorType[0] = 2;
                    }
                } else if (pchg == 0) {
                    if (this.isSingleBonded(don)) {
                        if (this.protonC[don] == 6 && this.getParentHCount(don) != 0) {
                            this.methylDonor = true;
                            this.donorType[0] = 3;
                        } else if (lpc > 0) {
                            this.donorType[0] = 3;
                        }
                    } else if (dbc > 1) {
                        this.donorType[0] = 2;
                    }
                }
            } else if (dbc > 1 && don == accNb) {
                this.donorType[0] = 6;
            }
        }
    }

    private boolean isCHdbX(int a) {
        if (this.isArA(a)) {
            return false;
        }
        // Aromatic atoms and atoms without H are never accepted; a carbon also needs exactly two
        // neighbours.
        if (this.getParentHCount(a) == 0) {
            return false;
        }
        if (this.protonC[a] == 6) {
            if (this.nbCount[a] != 2) {
                return false;
            }
            for (int i = 0; i < this.cHtab[a].length; ++i) {
                int nb = this.cHtab[a][i];
                if (nb >= this.atomCount) continue;
                int bt = this.getParentBType(nb, a);
                if (bt != 2) continue;
                return true;
            }
        }
        return true;
    }

    private boolean isKetene(int a) {
        // Needs atomic number 7 with exactly one neighbour of atomic number 7 or less, double
        // bonded to it and carrying a second double bond.
        if (this.protonC[a] != 7) {
            return false;
        }
        if (this.nbCount[a] != 1) {
            return false;
        }
        for (int i = 0; i < this.cHtab[a].length; ++i) {
            int nnb;
            int nb = this.cHtab[a][i];
            if (nb >= this.atomCount) continue;
            if (this.protonC[nb] > 7) {
                return false;
            }
            int bt = this.getParentBType(nb, a);
            if (bt == -1) {
                return false;
            }
            if (bt != 2) continue;
            for (int j = 0; j < this.cHtab[nb].length; ++j) {
                nnb = this.cHtab[nb][j];
                if (nnb >= this.atomCount || nnb == a || (bt = this.getParentBType(nnb, nb)) != 2) continue;
                return true;
            }
        }
        return false;
    }

    private boolean isRightLP(int don) {
        // A lone pair counts unless the atom is aromatic and has a multiple bond.
        if (!this.isArA(don) || this.isSingleBonded(don)) {
            return true;
        }
        return false;
    }

    private boolean isHSender(int don) {
        // Never true in resonance mode; a methyl donor always qualifies, otherwise both types must
        // be 3 and the donor must be non-negative and carry H.
        if (!this.getResStructures) {
            if (this.methylDonor) {
                return true;
            }
            if (this.ActDonorType == 3 && this.ActAcceptorType == 3) {
                if (this.getParentCharge(don) < 0) {
                    return false;
                }
                if (this.getParentHCount(don) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private void setAcceptorType(int acc, int ti) {
        int accNb = this.tPath[ti][1];
        // The donor is the last path atom, so "don == accNb" holds only when donor and acceptor
        // are directly bonded along the path; slot types 6, 7 and 8 survive only in that case.
        int don = this.tPath[ti][this.tPath[ti].length - 1];
        this.acceptorType = new int[6];
        for (int i = 0; i < 6; ++i) {
            this.acceptorType[i] = -1;
        }
        int accType = -1;
        boolean find = false;
        // Marker for an acceptor type still undecided; the loop below resolves it per slot to 4
        // when that slot's donor type is 3, otherwise to 5.
        int QUESTION = -2;
        boolean RadAcc = false;
        if (!this.chargeFlag && !this.radicalExist) {
            if (this.getBondType(acc, accNb) > 1) {
                accType = 3;
                find = true;
            } else if (this.isNeutralHole(acc, ti)) {
                accType = 4;
                find = true;
            }
        } else {
            if (this.getParentRCount(acc) > 0) {
                RadAcc = true;
            }
            if (this.getParentCharge(acc) > 0) {
                if (this.getBondType(acc, accNb) > 1) {
                    if (don == accNb) {
                        accType = QUESTION;
                        find = true;
                    } else {
                        if (this.isSingleBonded(acc)) {
                            accType = 4;
                        } else {
                            accType = 5;
                        }
                        find = true;
                    }
                } else {
                    accType = 4;
                    find = true;
                }
            } else if (this.getBondType(acc, accNb) > 1) {
                accType = 3;
                find = true;
            } else if (this.isNeutralHole(acc, ti)) {
                accType = 4;
                find = true;
            }
        }
        if (!find) {
            accType = 3;
        }
        // Reads and may clear donorType slots, so setDonorType must run first for the same path;
        // only the first actMultiplicity slots are examined.
        for (int i = 0; i < this.actMultiplicity; ++i) {
            if (this.donorType[i] == 8) {
                if (don == accNb && RadAcc) {
                    this.acceptorType[i] = 8;
                } else {
                    this.donorType[i] = -1;
                }
            } else if (this.donorType[i] == 3 && accType == QUESTION) {
                this.acceptorType[i] = 4;
            } else if (this.donorType[i] == 6) {
                if (don == accNb) {
                    this.acceptorType[i] = 6;
                } else {
                    this.donorType[i] = -1;
                }
            } else if (accType == QUESTION) {
                this.acceptorType[i] = 5;
            } else {
                this.acceptorType[i] = accType;
            }
            // accType is always 3, 4, 5 or QUESTION by this point, so a type 1 donor slot is
            // always dropped when the donor is adjacent.
            if (this.donorType[i] == 1 && don == accNb && accType != 1) {
                this.donorType[i] = -1;
                this.acceptorType[i] = -1;
            }
            if (this.donorType[i] == 7) {
                if (don == accNb) {
                    if (RadAcc) {
                        this.acceptorType[i] = 7;
                    } else {
                        this.donorType[i] = -1;
                        this.acceptorType[i] = -1;
                    }
                } else {
                    this.donorType[i] = -1;
                    this.acceptorType[i] = -1;
                }
            }
        }
    }

    private boolean isNeutralHole(int a, int ti) {
        // A hole needs no lone pair, no radical and fewer bonding electrons than a closed shell.
        if (this.getParentLPCount(a) == 0 && this.getParentRCount(a) == 0) {
            int be = this.getBondingECount(a, ti);
            if (this.isOpenShell(a, be)) {
                return true;
            }
        }
        return false;
    }

    private int getBondingECount(int a, int ti) {
        // Electrons counted twice per unit: e.g. ECount 0, one H, a single and a double bond to
        // non-delocalizable neighbours gives 0 + 2 + 2*(1+2) = 8.
        int be = 2 * this.getParentECount(a);
        be += 2 * this.getParentHCount(a);
        for (int i = 0; i < this.cHtab[a].length; ++i) {
            int nb = this.cHtab[a][i];
            // Neighbours marked delocalizable (delocAble not -1) do not contribute bond electrons.
            if (nb >= this.atomCount || this.delocAble[nb] != -1) continue;
            be += 2 * this.oMol.getBond(this.bHtab[a][nb]).getType();
        }
        return be;
    }

    private int getValenceCount(int a, int ti) {
        int ai = this.getDonAccIndex(a);
        // Returns -1 for atoms that are not donors or acceptors.
        if (ai == -1) {
            return -1;
        }
        int RAD1Count = 0;
        int RAD2Count = 0;
        if (this.radicalExist) {
            RAD1Count = this.tRCount[ti][ai];
        }
        if (this.chargeFlag || this.radicalExist) {
            RAD2Count = this.implicitRCount[ti][ai];
        }
        int lpc = this.tLPCount[ti][ai];
        int be = 2 * this.tECount[ti][a];
        be += 2 * this.tHCount[ti][ai];
        for (int i = 0; i < this.cHtab[a].length; ++i) {
            int nb = this.cHtab[a][i];
            if (nb >= this.atomCount || this.delocAble[nb] != -1) continue;
            be += 2 * this.oMol.getBond(this.bHtab[a][nb]).getType();
        }
        // Radical electrons count once each and lone pairs twice, e.g. 2 lone pairs, 1 H, one
        // single bond: 2 + 2 + 4 = 8.
        be += RAD1Count + 2 * lpc + RAD2Count;
        return be;
    }

    private boolean isOpenShell(int a, int ve) {
        // Closed-shell limits: 8 up to atomic number 10, otherwise 12 for group numbers above 5
        // and 10 for the rest.
        if (this.protonC[a] <= 10) {
            if (ve < 8) {
                return true;
            }
        } else if (this.gn[this.protonC[a]] > 5) {
            if (ve < 12) {
                return true;
            }
        } else if (this.gn[this.protonC[a]] <= 5 && ve < 10) {
            return true;
        }
        return false;
    }

    private boolean isRightShell(int ai, int ti) {
        int a = this.getDonAccAtom(ai);
        // Atoms off the current path and radical atoms are accepted without counting.
        if (!this.isPathAtom(a, ti)) {
            return true;
        }
        if (this.radicalExist && this.getParentRCount(a) > 0) {
            return true;
        }
        int ve = this.getValenceCount(a, ti);
        if (this.protonC[a] <= 10) {
            if (ve == 8) {
                return true;
            }
            // Below an octet only carbon is accepted; above 8 the atom is rejected.
            if (ve < 8) {
                if (this.protonC[a] == 6) {
                    return true;
                }
                return false;
            }
        } else if (this.gn[this.protonC[a]] > 5) {
            // Heavier atoms are accepted only with an even count within their limit.
            if (ve <= 12 && !this.isOddNumber(ve)) {
                return true;
            }
        } else if (this.gn[this.protonC[a]] <= 5 && ve <= 10 && !this.isOddNumber(ve)) {
            return true;
        }
        return false;
    }

    private void storeSimpleADorAAorDD(int d, int a, int ti) {
        // Row actT of tAtoms marks the acceptor with 1 and the donor with -1; it is remarked below
        // whenever a tautomer is accepted and tautomerCount moves on.
        int actT = this.tautomerCount;
        int ai = this.getDonAccIndex(a);
        int di = this.getDonAccIndex(d);
        this.tAtoms[actT][ai] = 1;
        this.tAtoms[actT][di] = -1;
        boolean lpStored = false;
        boolean find = false;
        // Order matters: setAcceptorType reads and may clear the donor slots filled here.
        this.setDonorType(d, actT);
        this.setAcceptorType(a, actT);
        this.TauCreated = false;
        // Cleared so isHSender and the checks in isAllowedCouple see no type left from an earlier
        // couple.
        this.ActAcceptorType = -1;
        this.ActDonorType = -1;
        if (this.isAllowedCouple(d, a, actT)) {
            for (int i = 0; i < this.actMultiplicity && !this.tauStop; ++i) {
                this.ActDonorType = this.donorType[i];
                this.ActAcceptorType = this.acceptorType[i];
                this.latentTautomer = false;
                this.TauCreated = false;
                if (this.ActDonorType != -1) {
                    this.CopyPath(actT, ti);
                    this.setTautomer(actT);
                    if (this.isTautomerRight(actT)) {
                        this.setSimpleTauCounter(actT, d, a);
                        this.tauCouples[actT][0] = 0;
                        this.tauCouples[actT][1] = 0;
                    }
                }
                // The latent path is stored at most once per call, whether or not any slot yields
                // a tautomer.
                if (!this.TauCreated && !lpStored) {
                    this.latentTautomer = true;
                    this.storeLatentPath(d, a, actT);
                    lpStored = true;
                }
                if (this.TauCreated) {
                    find = true;
                    if (!lpStored) {
                        this.latentTautomer = true;
                        this.storeLatentPath(d, a, actT);
                        lpStored = true;
                    }
                    actT = this.tautomerCount;
                    this.tAtoms[actT][ai] = 1;
                    this.tAtoms[actT][di] = -1;
                }
            }
            // Clears the row that was prepared but left unused by the last slot.
            this.resetTa(actT);
        } else {
            this.resetTa(actT);
            this.latentTautomer = true;
            this.storeLatentPath(d, a, actT);
        }
        // Two rows are kept in reserve, so generation stops once tautomerCount reaches aSize - 2.
        if (this.tautomerCount >= this.aSize - 2) {
            this.tauStop = true;
        }
        // Separate soft limit (sMax, 15 by default); it only sets sTStop and does not end this
        // loop.
        if (this.tautomerCount >= this.sMax) {
            this.sTStop = true;
        }
        // The loop resets TauCreated per slot, so this restores it if any slot succeeded.
        if (find) {
            this.TauCreated = true;
        }
    }

    private boolean isACEdgeTriplebonded(int ti) {
        int a1 = this.tPath[ti][0];
        int a2 = this.tPath[ti][1];
        // Only tautomer type 1 can match.
        if (this.tautomerType == 1 && this.oMol.getBond(this.bHtab[a1][a2]).getType() == MolBond.TRIPLE) {
            return true;
        }
        return false;
    }

    private boolean isACEdgeKeteneLike(int ai) {
        int c = 0;
        // Counts double and triple bonds; two or more means cumulated or ketene-like, and other
        // tautomer types always give false.
        if (this.tautomerType == 1) {
            for (int i = 0; i < this.cHtab[ai].length; ++i) {
                int nb = this.cHtab[ai][i];
                if (nb >= this.atomCount) continue;
                int bt = this.oMol.getBond(this.bHtab[ai][nb]).getType();
                if (bt != 2 && bt != 3) continue;
                ++c;
            }
        }
        if (c >= 2) {
            return true;
        }
        return false;
    }

    private void CopyPath(int tnew, int texist) {
        // An existing path in the target row is kept, not overwritten.
        if (this.tPath[tnew] == null) {
            int L = this.tPath[texist].length;
            this.tPath[tnew] = new int[L];
            for (int i = 0; i < L; ++i) {
                this.tPath[tnew][i] = this.tPath[texist][i];
            }
        }
    }

    private void setSimpleTauCounter(int ti, int d, int a) {
        if (this.chargeFlag) {
            this.setBaseTauCharge(ti);
        }
        this.setBaseHCount(ti);
        this.setTauLPCount(ti);
        // Checks run in this order and each later one is skipped once falseTautomer is set; a
        // tautomer is counted only if none rejects it and it is not a duplicate.
        if (this.getResStructures && this.getMajorRestructures && !this.falseTautomer) {
            this.isLowEnergyLewisStructure(ti);
        }
        if (!this.getResStructures && this.protectRadicalCount) {
            this.isRadicalCountChanged(ti);
        }
        if (!this.falseTautomer && !this.getResStructures && this.protectAromacity) {
            int ac = this.getAromaticAtomCount(ti);
            // Fewer aromatic atoms than the parent structure means aromaticity was lost, so the
            // tautomer is rejected.
            if (this.araCount > ac) {
                this.falseTautomer = true;
            }
        }
        if (!(this.falseTautomer || this.getResStructures || !this.excludeAntiAromaticity)) {
            this.isAntiAromatic(ti);
        }
        if (!(this.falseTautomer || this.isTauExistYet(ti))) {
            ++this.tautomerCount;
            this.TauCreated = true;
        }
    }

    private void isLowEnergyLewisStructure(int ti) {
        int size = this.dCount + this.aCount;
        int i = 0;
        // A radical increase marks the structure false but does not return, so the charge and
        // radical decrease tests below still run.
        if (this.isRadicalCountIncreased(ti)) {
            this.falseTautomer = true;
        }
        // A structure with fewer charges (or, next, fewer radicals) than its parent returns here
        // and skips every per-atom rejection check below.
        if (this.isChgCountDecreased(ti)) {
            return;
        }
        if (this.isRadCountDecreased(ti)) {
            return;
        }
        if (!this.getResStructures && this.isAromationBreaked(ti)) {
            this.falseTautomer = true;
        }
        if (this.isMultiChargeFormed(ti)) {
            this.falseTautomer = true;
        }
        if (this.isRingKetenFormed(ti)) {
            this.falseTautomer = true;
        }
        // Per-atom checks over donor and acceptor indices stop as soon as one rejects the
        // structure.
        while (i < size && !this.falseTautomer) {
            if (!this.isRightShell(i, ti) && !this.isNO2Form(i, ti)) {
                this.falseTautomer = true;
            }
            if (this.isChargeRepulsionCouple(i, ti)) {
                this.falseTautomer = true;
            }
            if (this.isCarbonChegedBond(i, ti)) {
                this.falseTautomer = true;
            }
            if (this.tautomerType != 2 && this.isAllowedChargeFormation(i, ti)) {
                this.falseTautomer = true;
            }
            ++i;
        }
    }

    private boolean isChgCountDecreased(int ti) {
        int i;
        // Tautomer type 2 never counts as a charge decrease.
        if (this.tautomerType != 2) {
            int size = this.dCount + this.aCount;
            int pChgCount = 0;
            int cChgCount = 0;
            // Sums absolute charges over donor and acceptor atoms, e.g. parent +1 and -1 gives 2;
            // if the child has both neutral, 0 < 2 and this returns true.
            for (i = 0; i < size; ++i) {
                int a = this.getDonAccAtom(i);
                int c = this.getParentCharge(a);
                if (c < 0) {
                    pChgCount += -1 * c;
                } else {
                    pChgCount += c;
                }
                if ((c = this.getResonantCharge(a, ti)) < 0) {
                    cChgCount += -1 * c;
                    continue;
                }
                cChgCount += c;
            }
            if (cChgCount < pChgCount) {
                return true;
            }
        }
        return false;
    }

    private boolean isRadCountDecreased(int ti) {
        int i;
        if (this.tautomerType != 2) {
            int size = this.dCount + this.aCount;
            int pRCount = 0;
            int cRCount = 0;
            for (i = 0; i < size; ++i) {
                int a = this.getDonAccAtom(i);
                int c = this.getParentRCount(a);
                if (c < 0) {
                    pRCount += -1 * c;
                } else {
                    pRCount += c;
                }
                if ((c = this.getResonantRCount(a, ti)) < 0) {
                    cRCount += -1 * c;
                    continue;
                }
                cRCount += c;
            }
            if (cRCount < pRCount) {
                return true;
            }
        }
        return false;
    }

    private boolean isNO2Form(int ai, int ti) {
        int a = this.getDonAccAtom(ai);
        int bc = this.getBECount(a, ai, ti);
        return this.isNO2TypeForm(a, bc, ti);
    }

    private boolean isAromationBreaked(int ti) {
        int z = 0;
        int y = 0;
        // Only aromatic atoms that have a connection row in this tautomer are tested; atoms
        // without one are skipped.
        for (int i = 0; i < this.atomCount; ++i) {
            if (this.tCtab[ti][i] == null || !this.isArA(i)) continue;
            if (this.protonC[i] == 6) {
                boolean pe = false;
                if (this.isParentCarbonExocylic(i)) {
                    ++z;
                    pe = true;
                }
                boolean che = false;
                if (this.isChildCarbonExocylic(i, ti)) {
                    ++y;
                    che = true;
                }
                if (this.getResonantCharge(i, ti) != 0) {
                    boolean cond = false;
                } else if (this.isPzBondExist(i, ti)) {
                    boolean cond = false;
                } else if (this.isHiddenHole(i, ti)) {
                    boolean cond = false;
                } else {
                    // An aromatic carbon with no charge, no double bond to an aromatic neighbour,
                    // no hidden hole and no exocyclic C=C in either structure marks aromaticity as
                    // broken.
                    if (!pe && !che) {
                        return true;
                    }
                    boolean cond = false;
                }
            } else if (this.protonC[i] == 7) {
                if (this.getResonantLPCount(i, ti) != 0) {
                    boolean cond = false;
                } else if (this.getResonantCharge(i, ti) < 0) {
                    boolean cond = false;
                } else if (this.isPzBondExist(i, ti)) {
                    boolean cond = false;
                } else {
                    // An aromatic nitrogen without lone pair, negative charge or aromatic double
                    // bond must be a positively charged all-single-bonded nitrogen, otherwise
                    // aromaticity is broken.
                    if (!this.isNPlusHole(i, ti)) {
                        return true;
                    }
                    boolean cond = false;
                }
            }
        }
        // The number of exocyclic C=C carbons must be the same in parent and child; e.g. z = 1 and
        // y = 0 returns true.
        if (z == 0 && y == 0 || z == y) {
            return false;
        }
        return true;
    }

    private boolean isPzBondExist(int i, int ti) {
        // Assumes tCtab[ti][i] is not null; the caller checks it first.
        for (int j = 0; j < this.tCtab[ti][i].length; ++j) {
            int a2 = this.tCtab[ti][i][j];
            if (this.tBtab[ti][i][j] != 2 || !this.isArA(a2)) continue;
            return true;
        }
        return false;
    }

    private boolean isDoubleBondedAtom(int ai) {
        for (int i = 0; i < this.cHtab[ai].length; ++i) {
            int nb = this.cHtab[ai][i];
            if (nb >= this.atomCount) continue;
            int bt = this.oMol.getBond(this.bHtab[ai][nb]).getType();
            if (bt < 2) continue;
            return true;
        }
        return false;
    }

    private boolean isUnsaturatedBondExist(int i, int ti) {
        if (this.tCtab[ti][i] != null) {
            for (int j = 0; j < this.tCtab[ti][i].length; ++j) {
                if (this.tBtab[ti][i][j] < 2) continue;
                return true;
            }
        }
        return false;
    }

    private boolean isHiddenHole(int i, int ti) {
        // Decided by the first non-aromatic double-bonded neighbour that is more electronegative:
        // a hole only if that neighbour is not in a ring. Assumes tCtab[ti][i] is not null.
        for (int j = 0; j < this.tCtab[ti][i].length; ++j) {
            int a2 = this.tCtab[ti][i][j];
            if (this.tBtab[ti][i][j] != 2 || this.isArA(a2)) continue;
            MolAtom atom = this.atomArray[i];
            int en1 = MolAtom.electronegOf(this.protonC[i]);
            MolAtom atom1 = this.atomArray[a2];
            int en2 = MolAtom.electronegOf(this.protonC[a2]);
            if (en2 <= en1) continue;
            if (!this.HBDA.charge.isInRing[a2]) {
                return true;
            }
            return false;
        }
        return false;
    }

    private boolean isParentCarbonExocylic(int a) {
        for (int i = 0; i < this.cHtab[a].length; ++i) {
            int nb = this.cHtab[a][i];
            if (nb >= this.atomCount || this.isArA(nb) || this.protonC[nb] != 6) continue;
            int bt = this.getParentBType(nb, a);
            if (bt != 2) continue;
            // Side effect: AraOx keeps the last exocyclic carbon found, by either this method or
            // the child variant.
            this.AraOx = nb;
            return true;
        }
        return false;
    }

    private boolean isChildCarbonExocylic(int a, int tChild) {
        for (int i = 0; i < this.cHtab[a].length; ++i) {
            int nb = this.cHtab[a][i];
            if (nb >= this.atomCount || this.isArA(nb) || this.protonC[nb] != 6) continue;
            int bt = this.getResonantBondType(a, nb, tChild);
            if (bt != 2) continue;
            this.AraOx = nb;
            return true;
        }
        return false;
    }

    private boolean isNPlusHole(int a, int ti) {
        // True only if every neighbour is single bonded in this tautomer and the atom carries a
        // positive charge there.
        for (int i = 0; i < this.cHtab[a].length; ++i) {
            int nb = this.cHtab[a][i];
            if (nb >= this.atomCount) continue;
            int bt = this.getResonantBondType(a, nb, ti);
            if (bt == 1) continue;
            return false;
        }
        if (this.getResonantCharge(a, ti) > 0) {
            return true;
        }
        return false;
    }

    private boolean isMultiChargeFormed(int ti) {
        int size = this.dCount + this.aCount;
        for (int i = 0; i < size; ++i) {
            int ai = this.getDonAccAtom(i);
            // Only atoms with atomic number up to 10 are tested; any charge of magnitude 2 or more
            // rejects the structure.
            if (this.protonC[ai] > 10) continue;
            int chg = this.getResonantCharge(ai, ti);
            if (chg < 2 && chg > -2) continue;
            return true;
        }
        return false;
    }

    /**
     * The check is true if any ring donor/acceptor atom has two or more bonds of order 2 or more
     * to ring neighbours in tautomer ti. Neighbour indexes at or above atomCount are skipped.
     */
    private boolean isRingKetenFormed(int ti) {
        int size = dCount + aCount;
        for (int i = 0; i < size; i++) {
            int ai = getDonAccAtom(i);
            int c = 0;
            if (HBDA.charge.isInRing[ai] && tCtab[ti][ai] != null) {
                for (int j = 0; j < cHtab[ai].length; j++) {
                    int nb = cHtab[ai][j];
                    if (nb < atomCount && HBDA.charge.isInRing[nb]) {
                        int bt = getResonantBondType(ai, nb, ti);
                        if (bt >= 2) {
                            c++;
                        }
                    }
                }
                if (c >= 2) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Radicals summed over the donor/acceptor atoms (explicit plus implicit) are compared with the
     * input sum, e.g. 1 against 0 gives true. The check is only made when radicalExist is set.
     */
    private boolean isRadicalCountIncreased(int ti) {
        if (radicalExist) {
            int size = dCount + aCount;
            int rc = 0;
            int ac = 0;
            for (int i = 0; i < size; i++) {
                int a = getDonAccAtom(i);
                rc += getResonantRCount(a, ti) + implicitRCount[ti][i];
                ac += initRCount[a];
            }
            if (rc > ac) {
                return true;
            }
        }
        return false;
    }

    private boolean isChargeRepulsionCouple(int ai, int ti) {
        int a = getDonAccAtom(ai);
        int chg = getResonantCharge(a, ti);
        if (chg == 0) {
            return false;
        }
        for (int i = 0; i < cHtab[a].length; i++) {
            int nb = cHtab[a][i];
            if (nb < atomCount) {
                int chgNb = getResonantCharge(nb, ti);
                if (chg < 0 && chgNb < 0 || chg > 0 && chgNb > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The check is true when a charged carbon is bonded to a carbon with a different nonzero
     * charge.
     */
    private boolean isCarbonChegedBond(int ai, int ti) {
        int a = getDonAccAtom(ai);
        int chg = getResonantCharge(a, ti);
        if (chg == 0) {
            return false;
        }
        for (int i = 0; i < cHtab[a].length; i++) {
            int nb = cHtab[a][i];
            if (nb < atomCount) {
                int chgNb = getResonantCharge(nb, ti);
                if (chg != chgNb && chgNb != 0 && this.protonC[a] == 6 && this.protonC[a] == this.protonC[nb]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The check applies only when both path ends are charged and the donor/acceptor types are 2
     * and 3. It then allows the change when the acceptor's electronegativity is not above the
     * donor's.
     */
    private boolean isAllowedChargeFormation(int ai, int ti) {
        int L = this.tPath[ti].length;
        int don = this.tPath[ti][L - 1];
        int acc = this.tPath[ti][0];
        int donChg = getResonantCharge(don, ti);
        int accChg = getResonantCharge(acc, ti);
        if (donChg != 0 && accChg != 0 && this.ActDonorType == 2 && this.ActAcceptorType == 3) {
            MolAtom atom = this.atomArray[acc];
            int Enacc = MolAtom.electronegOf(this.protonC[acc]);
            MolAtom atom1 = this.atomArray[don];
            int Endon = MolAtom.electronegOf(this.protonC[don]);
            if (Enacc < Endon) {
                return true;
            }
            if (Enacc == Endon) {
                return true;
            }
        }
        return false;
    }

    /**
     * The reverse of each of the first ltc latent paths is appended unless it is already stored,
     * so each path can be used in both directions. Example: [3,5,7] adds [7,5,3]. Appending stops
     * once latentTauCount reaches aSize-2.
     */
    private void setReverseLPath(int ltc) {
        for (int i = 0; i < ltc && !this.latentTauStop; i++) {
            int L = this.latentPath[i].length;
            if (!isReverseLPathStoredYet(this.latentPath[i][L - 1], this.latentPath[i][0], i, ltc)) {
                this.latentPath[this.latentTauCount] = new int[L];
                for (int j = 0; j < L; j++) {
                    this.latentPath[this.latentTauCount][j] = this.latentPath[i][(L - 1) - j];
                }
                this.latentTauCount++;
                if (this.latentTauCount >= this.aSize - 2) {
                    this.latentTauStop = true;
                }
            }
        }
    }

    /**
     * Each round pairs every tautomer i with the tautomers j from p2 up. After the first round p2
     * moves to the first slot made in the previous round, so only new tautomers are paired again.
     * Example: slots 0-3 exist and the round adds 4 and 5, so the next round uses p2=4 and
     * actTCount=6. Rounds stop when one adds nothing or when tautomerCount passes aSize-2.
     */
    private void createCombinedTautomers() {
        if (this.resChgCalc) {
            return;
        }
        this.tautomerType = 2;
        if (this.tautomerCount != 0) {
            this.baseTautomer = false;
            int actTCount = this.tautomerCount;
            boolean search = true;
            int p2 = 0;
            while (search && !this.tauStop) {
                boolean find = false;
                for (int i = 0; i < actTCount && !this.tauStop; i++) {
                    for (int j = p2; j < actTCount && !this.tauStop; j++) {
                        if (i != j) {
                            this.parentT1 = i;
                            this.parentT2 = j;
                            if (isNewADCombination(i, j)) {
                                addTautomers(i, j);
                                if (!this.falseTautomer) {
                                    // The parents are recorded in the slot being filled.
                                    // tautomerCount only advances for an accepted candidate, so a
                                    // rejected one is reset and its slot is reused.
                                    this.tauCouples[this.tautomerCount][0] = this.parentT1;
                                    this.tauCouples[this.tautomerCount][1] = this.parentT2;
                                    this.tautomerCount++;
                                    if (this.tautomerCount > this.aSize - 2) {
                                        this.tauStop = true;
                                    }
                                    find = true;
                                } else {
                                    resetTa(this.tautomerCount);
                                }
                            }
                        }
                    }
                }
                if (!find) {
                    search = false;
                } else {
                    p2 = actTCount;
                    actTCount = this.tautomerCount;
                }
            }
        }
    }

    private void createLatentTautomers() {
        if (this.resChgCalc) {
            return;
        }
        this.latentTCreation = true;
        this.baseTautomer = true;
        this.tautomerType = 3;
        int actTCount = this.tautomerCount;
        this.itStep = true;
        if (this.tautomerCount == 0) {
            this.itStep = false;
        }
        while (this.itStep) {
            this.itStep = false;
            for (int i = 0; i < this.latentTauCount && !this.tauStop; i++) {
                makeLatentTau(i, this.tautomerCount);
            }
        }
    }

    /**
     * actTCount is the next free slot, and the path must be copied into it before every candidate.
     * The loop bound reads tautomerCount, which is only updated at the end, so tautomers added in
     * this call are not used as parents until the next itStep round.
     */
    private void makeLatentTau(int i, int actTCount) {
        int j = 0;
        setLatentPath(i, actTCount);
        for (; j < this.tautomerCount && !this.tauStop; j++) {
            boolean latentPTauAble = isLatentPathExist(i, j, actTCount);
            if (latentPTauAble) {
                for (int k = 0; k < this.actMultiplicity && !this.tauStop; k++) {
                    this.ActDonorType = this.donorType[k];
                    this.ActAcceptorType = this.acceptorType[k];
                    if (this.ActDonorType != -1) {
                        // copytCtab clears falseTautomer, so the rejections set by the later
                        // checks apply only to this candidate.
                        copytCtab(j, actTCount);
                        if (!this.falseTautomer) {
                            setEmptyTBtab(actTCount);
                            setNewTBtab(actTCount);
                            if (isTautomerRight(actTCount)) {
                                setLatentTauCounter(j, actTCount);
                                if (!this.falseTautomer && !isTauExistYet(actTCount)) {
                                    actTCount++;
                                    if (actTCount < this.aSize - 2) {
                                        // A second parent of -1 marks a latent tautomer made from
                                        // a single parent. The path is copied again into the new
                                        // free slot for the next candidate.
                                        this.tauCouples[actTCount - 1][0] = j;
                                        this.tauCouples[actTCount - 1][1] = -1;
                                        setLatentPath(i, actTCount);
                                        this.itStep = true;
                                    } else {
                                        this.itStep = false;
                                        this.tauStop = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The unused slot at actTCount is cleared before the count is published.
        resetTa(actTCount);
        this.tautomerCount = actTCount;
    }

    /**
     * This debug output goes to standard error.
     */
    private void printLPath(int lti) {
        System.err.print("  NO= " + lti + "    ");
        for (int u = 0; u < this.latentPath[lti].length; u++) {
            System.err.print(this.latentPath[lti][u] + " ");
        }
        System.err.println();
    }

    /**
     * Each check may set falseTautomer, and later checks are skipped or ignored once it is set.
     * The atoms are added only if every check passed. The aromatic check rejects a candidate with
     * fewer aromatic atoms than actAraCount.
     */
    private void setLatentTauCounter(int j, int actTCount) {
        if (this.chargeFlag) {
            setLTauCharge(j, actTCount);
        }
        setLTauHCount(j, actTCount);
        setTauLPCount(actTCount);
        if (this.getResStructures && this.getMajorRestructures && !this.falseTautomer) {
            isLowEnergyLewisStructure(actTCount);
        }
        if (!this.getResStructures && this.protectRadicalCount) {
            isRadicalCountChanged(actTCount);
        }
        if (!this.falseTautomer && !this.getResStructures && this.protectAromacity && this.actAraCount > getAromaticAtomCount(actTCount)) {
            this.falseTautomer = true;
        }
        if (!this.falseTautomer && !this.getResStructures && this.excludeAntiAromaticity) {
            isAntiAromatic(actTCount);
        }
        if (!this.falseTautomer) {
            addLTatoms(j, actTCount);
        }
    }

    /**
     * Two slots count as the same tautomer unless some atom differs in whether it has a bond
     * table, in table length, in H count, in charge (only when chargeFlag is set) or in radical
     * count (only when radicalExist is set). A differing bond order at the same position is
     * ignored when both ends are aromatic atoms, so alternate Kekulé forms of one ring match. A
     * child equal to the input molecule also counts as existing.
     */
    private boolean isTauExistYet(int child) {
        for (int parent = 0; parent < child; parent++) {
            boolean NextTau = false;
            for (int j = 0; j < this.atomCount && !NextTau; j++) {
                if (this.tBtab[child][j] != null) {
                    if (this.tBtab[parent][j] != null) {
                        int Lexist = this.tBtab[parent][j].length;
                        int Lnew = this.tBtab[child][j].length;
                        if (Lexist == Lnew) {
                            int k = 0;
                            if (this.chargeFlag && getResonantCharge(j, child) != getResonantCharge(j, parent)) {
                                NextTau = true;
                            }
                            if (getResonantHCount(j, child) != getResonantHCount(j, parent)) {
                                NextTau = true;
                            }
                            if (this.radicalExist && getResonantRCount(j, child) != getResonantRCount(j, parent)) {
                                NextTau = true;
                            }
                            for (; k < Lexist && !NextTau; k++) {
                                if (this.tBtab[parent][j][k] != this.tBtab[child][j][k]) {
                                    int x = this.tCtab[parent][j][k];
                                    if (!isArA(j) || !isArA(x)) {
                                        NextTau = true;
                                    }
                                }
                            }
                        }
                    } else {
                        NextTau = true;
                    }
                } else if (this.tBtab[parent][j] != null) {
                    NextTau = true;
                }
            }
            if (!NextTau) {
                return true;
            }
        }
        if (isOriginalMol(child)) {
            return true;
        }
        return false;
    }

    private boolean isOriginalMol(int tChild) {
        for (int i = 0; i < this.atomCount; i++) {
            if (this.tBtab[tChild][i] != null) {
                int L = this.initBonds[i].length;
                if (L != this.tBtab[tChild][i].length) {
                    return false;
                }
                int k = 0;
                if (this.initCharge[i] != getResonantCharge(i, tChild)) {
                    return false;
                }
                if (this.initHCount[i] != getResonantHCount(i, tChild)) {
                    return false;
                }
                if (this.initRCount[i] != getResonantRCount(i, tChild)) {
                    return false;
                }
                for (; k < L; k++) {
                    if (this.initBonds[i][k] != this.tBtab[tChild][i][k]) {
                        int x = this.tCtab[tChild][i][k];
                        if (!isArA(i) || !isArA(x)) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Combined tautomers always pass. Along the path, an inner aromatic atom with aromatic atoms
     * on both path sides must have different bond orders to them.
     */
    private boolean isAromaticPathAlternate(int ti) {
        if (this.tautomerType == 2) {
            return true;
        }
        for (int i = 1; i < this.tPath[ti].length - 1; i++) {
            int a = this.tPath[ti][i];
            if (isArA(a)) {
                int a1 = getPrevPathAtom(a, ti);
                int a2 = getNextPathAtom(a, ti);
                if (a1 != -1 && a2 != -1 && isArA(a1) && isArA(a2)) {
                    int t1 = getResonantBondType(a1, a, ti);
                    int t2 = getResonantBondType(a2, a, ti);
                    if (t1 == t2) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * This sets parentT1 as a side effect, and the getParent* methods read it. Slot 0 of a path is
     * the acceptor and the last slot is the donor. With pL=4, paths longer than 5 atoms are
     * rejected, except when building resonance structures.
     */
    private boolean isLatentPathExist(int lti, int texist, int tnew) {
        this.lAra = new int[this.atomCount];
        if (!this.getResStructures && this.applyPathLengthCriteria && this.latentPath[lti].length > this.pL + 1) {
            return false;
        }
        this.parentT1 = texist;
        int acc = this.tPath[tnew][0];
        int don = this.tPath[tnew][this.tPath[tnew].length - 1];
        // A carbon donates only while it has no double bond (the donor rule of Interaction, which
        // sees the input alone); a shift from a carbon the parent double bonded makes a cumulene.
        if (this.protonC[don] == 6) {
            for (int i = 0; i < this.cHtab[don].length; i++) {
                int nb = this.cHtab[don][i];
                if (nb < this.atomCount && getParentBType(nb, don) == 2) {
                    return false;
                }
            }
        }
        setLatentAromaticAtom(this.parentT1);
        setDonorType(don, tnew);
        setAcceptorType(acc, tnew);
        if (!isAllowedCouple(don, acc, tnew)) {
            return false;
        }
        // at least one acceptor type must remain usable
        int c = 0;
        for (int i = 0; i < this.actMultiplicity; i++) {
            if (this.acceptorType[i] != -1) {
                c++;
            }
        }
        if (c == 0) {
            return false;
        }
        int L = this.latentPath[lti].length;
        int k = 1;
        boolean available = true;
        return available;
    }

    /**
     * A path atom is an acceptor unless both of its path bonds are single. isPathDonorNow gives
     * the exact opposite.
     */
    private boolean isPathAcceptorNow(int a, int tnew) {
        int a1 = getPrevPathAtom(a, tnew);
        int a2 = getNextPathAtom(a, tnew);
        int bt1 = getBondType(a, a1);
        int bt2 = getBondType(a, a2);
        if (bt1 == 1 && bt2 == 1) {
            return false;
        }
        return true;
    }

    private boolean isPathDonorNow(int a, int tnew) {
        int a1 = getPrevPathAtom(a, tnew);
        int a2 = getNextPathAtom(a, tnew);
        int bt1 = getBondType(a, a1);
        int bt2 = getBondType(a, a2);
        if (bt1 == 1 && bt2 == 1) {
            return true;
        }
        return false;
    }

    /**
     * With charges, a negative atom is a donor and a positive one is not. A radical makes an atom
     * a donor. Otherwise an atom is a donor only if it has no multiple bond in the parent.
     */
    private boolean isParentDonorNow(int a, int texist) {
        if (this.chargeFlag) {
            if (getParentCharge(a) < 0) {
                return true;
            }
            if (getParentCharge(a) > 0) {
                return false;
            }
        }
        if (getParentRCount(a) > 0) {
            return true;
        }
        for (int i = 0; i < this.tCtab[texist][a].length; i++) {
            int nb = this.tCtab[texist][a][i];
            if (getBondType(nb, a) > 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * A positive charge or any multiple bond in the parent makes an atom an acceptor. Radicals are
     * not considered here.
     */
    private boolean isParentAcceptorNow(int a, int texist) {
        if (this.chargeFlag) {
            if (getParentCharge(a) < 0) {
                return false;
            }
            if (getParentCharge(a) > 0) {
                return true;
            }
        }
        for (int i = 0; i < this.tCtab[texist][a].length; i++) {
            int nb = this.tCtab[texist][a][i];
            if (getBondType(nb, a) > 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only donor/acceptor atoms get per-tautomer values. All other atoms keep their input values.
     */
    private int getResonantLPCount(int a, int texist) {
        int ai = getDonAccIndex(a);
        if (ai != -1) {
            return this.tLPCount[texist][ai];
        }
        return this.initLPCount[a];
    }

    private int getResonantRCount(int a, int texist) {
        if (!this.radicalExist) {
            return this.initRCount[a];
        }
        int ai = getDonAccIndex(a);
        if (ai != -1) {
            return this.tRCount[texist][ai];
        }
        return this.initRCount[a];
    }

    /**
     * tautomerType selects the source of parent values. 1 reads the input values, 3 reads the
     * single parent parentT1, and 2 reads the first of parentT1 and parentT2 that marks the atom
     * in tAtoms, preferring parentT1. Atoms marked in neither fall back to the input values.
     */
    private int getParentRCount(int a) {
        if (this.tautomerType == 1) {
            return this.initRCount[a];
        }
        if (this.tautomerType == 3) {
            return getResonantRCount(a, this.parentT1);
        }
        if (this.tautomerType == 2) {
            int ai = getDonAccIndex(a);
            if (ai != -1) {
                if (this.tAtoms[this.parentT1][ai] != 0) {
                    return getResonantRCount(a, this.parentT1);
                }
                if (this.tAtoms[this.parentT2][ai] != 0) {
                    return getResonantRCount(a, this.parentT2);
                }
            }
        }
        return this.initRCount[a];
    }

    /**
     * Without chargeFlag, charges never change from the input.
     */
    private int getResonantCharge(int a, int texist) {
        if (!this.chargeFlag) {
            return this.initCharge[a];
        }
        int ai = getDonAccIndex(a);
        if (ai != -1) {
            return this.tCharge[texist][ai];
        }
        return this.initCharge[a];
    }

    private int getParentCharge(int a) {
        if (this.tautomerType == 1) {
            return this.initCharge[a];
        }
        if (this.tautomerType == 3) {
            return getResonantCharge(a, this.parentT1);
        }
        if (this.tautomerType == 2) {
            int ai = getDonAccIndex(a);
            if (ai != -1) {
                if (this.tAtoms[this.parentT1][ai] != 0) {
                    return getResonantCharge(a, this.parentT1);
                }
                if (this.tAtoms[this.parentT2][ai] != 0) {
                    return getResonantCharge(a, this.parentT2);
                }
            }
        }
        return this.initCharge[a];
    }

    /**
     * When building resonance structures, H counts are fixed at the input values.
     */
    private int getResonantHCount(int a, int texist) {
        if (this.getResStructures) {
            return this.initHCount[a];
        }
        int ai = getDonAccIndex(a);
        if (ai != -1) {
            return this.tHCount[texist][ai];
        }
        return this.initHCount[a];
    }

    private int getParentHCount(int a) {
        if (this.getResStructures) {
            return this.initHCount[a];
        }
        if (this.tautomerType == 1) {
            return this.initHCount[a];
        }
        if (this.tautomerType == 3) {
            return getResonantHCount(a, this.parentT1);
        }
        if (this.tautomerType == 2) {
            int ai = getDonAccIndex(a);
            if (ai != -1) {
                if (this.tAtoms[this.parentT1][ai] != 0) {
                    return getResonantHCount(a, this.parentT1);
                }
                if (this.tAtoms[this.parentT2][ai] != 0) {
                    return getResonantHCount(a, this.parentT2);
                }
            }
        }
        return this.initHCount[a];
    }

    /**
     * The input electron count is halved, e.g. initECount 4 gives 2. tECount is indexed by atom
     * index, unlike the other per-tautomer counts, which use the donor/acceptor index.
     */
    private int getParentECount(int a) {
        if (this.tautomerType == 1) {
            int inc = this.initECount[a] / 2;
            return inc;
        }
        if (this.tautomerType == 3) {
            return this.tECount[this.parentT1][a];
        }
        if (this.tautomerType == 2) {
            int ai = getDonAccIndex(a);
            if (ai != -1) {
                if (this.tAtoms[this.parentT1][ai] != 0) {
                    return this.tECount[this.parentT1][a];
                }
                if (this.tAtoms[this.parentT2][ai] != 0) {
                    return this.tECount[this.parentT2][a];
                }
            }
        }
        return this.initECount[a] / 2;
    }

    private int getParentLPCount(int a) {
        int ai = getDonAccIndex(a);
        if (ai == -1) {
            return this.initLPCount[a];
        }
        if (this.tautomerType == 1) {
            int lpc = this.initLPCount[a];
            return lpc;
        }
        if (this.tautomerType == 3) {
            // Half the implicit radical count is added to the lone pairs, e.g. tLPCount 1 and
            // implicitRCount 2 give 2.
            int lpc2 = this.tLPCount[this.parentT1][ai] + (this.implicitRCount[this.parentT1][ai] / 2);
            return lpc2;
        }
        if (this.tautomerType == 2 && ai != -1) {
            if (this.tAtoms[this.parentT1][ai] != 0) {
                int lpc3 = this.tLPCount[this.parentT1][ai] + (this.implicitRCount[this.parentT1][ai] / 2);
                return lpc3;
            }
            if (this.tAtoms[this.parentT2][ai] != 0) {
                int lpc4 = this.tLPCount[this.parentT2][ai] + (this.implicitRCount[this.parentT2][ai] / 2);
                return lpc4;
            }
        }
        return this.initLPCount[a];
    }

    /**
     * The path is blocked when a1 has a double or triple bond to an atom off the path while its
     * bond to the previous path atom is single.
     */
    private boolean isPathAvailable(int a1, int tnew) {
        for (int j = 0; j < this.cHtab[a1].length; j++) {
            int nb = this.cHtab[a1][j];
            if (nb < this.atomCount && !isPathAtom(nb, tnew)) {
                int bt1 = getBondType(a1, nb);
                if (bt1 == 2 || bt1 == 3) {
                    int a2 = getPrevPathAtom(a1, tnew);
                    int bt2 = getBondType(a2, a1);
                    if (bt2 == 1) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * In tAtoms, 1 marks the acceptor, -1 marks the donor and 0 marks an atom outside the path.
     * Both path ends must be donor/acceptor atoms, because an index of -1 would fail here.
     */
    private void setLatentPath(int lti, int ti) {
        int L = this.latentPath[lti].length;
        int ai = getDonAccIndex(this.latentPath[lti][0]);
        int di = getDonAccIndex(this.latentPath[lti][L - 1]);
        this.tAtoms[ti][ai] = 1;
        this.tAtoms[ti][di] = -1;
        this.tPath[ti] = new int[this.latentPath[lti].length];
        for (int j = 0; j < this.latentPath[lti].length; j++) {
            this.tPath[ti][j] = this.latentPath[lti][j];
        }
    }

    /**
     * The neighbour lists are copied row by row, so edits to the child do not touch the parent.
     * The candidate is rejected unless both the acceptor and the donor have rows in the parent.
     */
    private void copytCtab(int parenT, int childT) {
        this.tCtab[childT] = new int[this.atomCount][];
        this.tBtab[childT] = new int[this.atomCount][];
        int acc = this.tPath[childT][0];
        int don = this.tPath[childT][this.tPath[childT].length - 1];
        int check = 0;
        this.falseTautomer = false;
        for (int i = 0; i < this.atomCount; i++) {
            if (this.tCtab[parenT][i] != null) {
                this.tCtab[childT][i] = new int[this.tCtab[parenT][i].length];
                for (int j = 0; j < this.tCtab[parenT][i].length; j++) {
                    this.tCtab[childT][i][j] = this.tCtab[parenT][i][j];
                }
                if (i == acc || i == don) {
                    check++;
                }
            }
        }
        if (check != 2) {
            this.falseTautomer = true;
        }
    }

    /**
     * The molecule is aromatized first so that double-bond and cis/trans tests see the aromatic
     * form. With protectExpH, molecule indexes are mapped to internal indexes.
     */
    private Molecule setWigglyBond(Molecule m) {
        m.aromatize(MoleculeGraph.AROM_GENERAL);
        int ac = m.getAtomCount();
        int[] used = new int[ac];
        for (int i = 0; i < ac; i++) {
            int adIndx;
            if (this.protectExpH) {
                adIndx = getExpAtomIdx(i);
            } else {
                adIndx = i;
            }
            if (isDonor(adIndx) || isAcceptor(adIndx) || isExcludedAtom(adIndx)) {
                MolAtom a = m.getAtom(i);
                int bc = a.getEdgeCount();
                for (int j = 0; j < bc; j++) {
                    MolBond mb = a.getBond(j);
                    if (mb.getType() == MolBond.DOUBLE && this.protectedDB[adIndx] != -1) {
                        MolAtom aa = mb.getOtherAtom(a);
                        int indx1 = m.indexOf(a);
                        int indx2 = m.indexOf(aa);
                        // A double bond is skipped only when both of its atoms already carry a
                        // wiggly bond. Atoms whose protectedDB entry is -1 are never changed.
                        if ((used[indx1] != -1 || used[indx2] != -1) && m.canBeCT(indx1, indx2)) {
                            MolAtom a1 = mb.getCTAtom1();
                            MolAtom a4 = mb.getCTAtom4();
                            mb.setStereo2Flags(a1, a4, 192);
                            used[indx1] = -1;
                            used[indx2] = -1;
                        }
                    }
                }
            }
        }
        CleanUtil.setCTWigglyBond(m);
        // The molecule is dearomatized before the small-ring cis fix so that fix works on explicit
        // single and double bonds.
        m.dearomatize();
        SmilesImport.fixCisInSmallRings(m);
        return m;
    }

    /****************************************************************************
     * Sets cis flags on double bonds in small aliphatic rings (up to 7 atoms)
     * at donor, acceptor or excluded atoms.
     * @return the modified molecule */
    private Molecule setCTforSmallRing(Molecule m) {
        int ac = m.getAtomCount();
        int[] used = new int[ac];
        for (int i = 0; i < ac; i++) {
            int adIndx;
            // With protectExpH the index in m is mapped through getExpAtomIdx for the donor,
            // acceptor and exclusion tests. The bond work below keeps m's own indices.
            if (protectExpH)
                adIndx = getExpAtomIdx(i);
            else
                adIndx = i;
            if (isDonor(adIndx) || isAcceptor(adIndx) || isExcludedAtom(adIndx)) {
                MolAtom a = m.getAtom(i);
                int bc = a.getEdgeCount();
                for (int j = 0; j < bc; j++) {
                    MolBond mb = a.getBond(j);
                    if (mb.getType() == MolBond.DOUBLE) {
                        MolAtom aa = mb.getOtherAtom(a);
                        int indx1 = m.indexOf(a);
                        int indx2 = m.indexOf(aa);
                        // A bond is skipped only when both ends are already marked. A bond
                        // touching one unmarked atom is still examined.
                        if (used[indx1] != -1 || used[indx2] != -1)
                            if (m.canBeCT(indx1, indx2)) {
                                int ridx = isAliphaticRingDB(indx1, indx2);
                                if (ridx != -1) {
                                    int size = HBDA.charge.nonAring[ridx].length;
                                    if (size <= 7) {
                                        MolAtom a1 = m.getAtom(getA1Indx(indx1, indx2, ridx));
                                        MolAtom a4 = m.getAtom(getA4Indx(indx1, indx2, ridx));
                                        mb.setStereo2Flags(a1, a4, 128);
                                        used[indx1] = -1;
                                        used[indx2] = -1;
                                    }
                                }
                            }
                    }
                }
            }
        }
        return m;
    }

    /********************************************************************************/
    private void deleteWedgeBond(int protectEnhancedStereo, boolean molAbsStereo) {
        int[] used = new int[atomCount];
        for (int i = 0; i < atomCount; i++) {
            if (isDonor(i) || isAcceptor(i) || isExcludedAtom(i)) {
                MolAtom a = oMol.getAtom(i);
                int enhance = 0;
                int L = cHtab[i].length;
                // enhance stays 0 in mode 3 and for atoms with fewer than four cHtab entries, and
                // only then is the parity of a wedged centre cleared. Mode 2 keeps such centres
                // only when the molecule is absolute or the atom belongs to a stereo group.
                if (protectEnhancedStereo == 1 && L >= 4)
                    enhance = 11;
                else if (protectEnhancedStereo == 2 && L >= 4) {
                    if (molAbsStereo)
                        enhance = 111;
                    else
                        enhance = a.getStereoGroupType();
                }


                int bc = a.getEdgeCount();
                int j = 0;

                int par = oMol.getLocalParity(i);
                // Parity is cleared for each wedge bond found, and stereoClean runs only after
                // every atom has been processed.
                if (par != 0 && enhance == 0) {
                    for (; j < bc; j++) {
                        MolBond mb = a.getBond(j);
                        if (mb.getStereo1(a) != 0) {
                            oMol.setParity(i, 0);
                            MolAtom aa = mb.getOtherAtom(a);
                            int indx1 = oMol.indexOf(a);
                            int indx2 = oMol.indexOf(aa);
                            if (used[indx1] != -1 || used[indx2] != -1) {
                                used[indx1] = -1;
                                used[indx2] = -1;
                            }
                        }
                    }
                }
            }
        }
        oMol.stereoClean();
    }

    /****************************************************************************/
    private void addCTinfo() {
        protectedDB = new int[atomCount];
        boolean ff = false;
        int nb;
        for (int i = 0; i < atomCount; i++) {
            if (isDonor(i) || isAcceptor(i)) {

                for (int j = 0; j < cHtab[i].length; j++) {
                    nb = cHtab[i][j];
                    if (nb < atomCount)
                        if (protectedDB[nb] != -1) {
                            // bHtab[nb][i] is the bond joining nb and i.
                            MolBond mb = oMol.getBond(bHtab[nb][i]);

                            if (mb.getType() == MolBond.DOUBLE) {
                                // A double bond that already carries cis/trans stereo is only
                                // protected, never re-flagged. An unflagged ring double bond is
                                // protected when protectCisTransinfo is set. In rings of up to
                                // seven atoms it gets the cis flag whether or not that option is
                                // set.
                                if (oMol.getStereo2(mb) != 0) {
                                    if (protectCisTransinfo) {
                                        ff = true;
                                        protectedDB[nb] = -1;
                                        protectedDB[i] = -1;
                                    }
                                } else {
                                    if (oMol.canBeCT(nb, i)) {
                                        int ridx = isAliphaticRingDB(nb, i);
                                        if (ridx != -1) {
                                            if (protectCisTransinfo) {
                                                ff = true;
                                                protectedDB[nb] = -1;
                                                protectedDB[i] = -1;
                                            }
                                            int size = HBDA.charge.nonAring[ridx].length;
                                            if (size <= 7) {
                                                MolAtom a1 = oMol.getAtom(getA1Indx(nb, i, ridx));
                                                MolAtom a4 = oMol.getAtom(getA4Indx(nb, i, ridx));
                                                mb.setStereo2Flags(a1, a4, 128);
                                            }
                                        }
                                    }

                                }
                            }
                        }

                }

            }

        }
        ///break the couple and delete wedgebonds

        int[] td = new int[atomCount];
        int[] ta = new int[atomCount];
        int nd = 0;
        int na = 0;
        boolean findD = false;
        boolean findA = false;
        //molecule  absolute stereochemistry.When a stereoisomer is written for a molecule,
        // and the atoms in that structure have absolute configuration and is not
        // composed of successive fragments and does not contain covalent
        // attachment points (used in Markush structures.).
        boolean molAbsStereo = false;
        // Atoms of protected double bonds leave the donor and acceptor lists and become
        // non-delocalizable. The lists are rebuilt before electron counts and bonds are
        // recomputed.
        if (ff) {
            for (int i = 0; i < atomCount; i++) {
                if (protectedDB[i] == -1)
                    delocAble[i] = -1;
                if (isDonor(i) && protectedDB[i] != -1) {
                    td[nd] = i;
                    nd++;
                }
                if (isAcceptor(i) && protectedDB[i] != -1) {
                    ta[na] = i;
                    na++;
                }
            }
            // new Donors & Acceptors
            dCount = nd;
            Donors = new int[dCount];
            for (int i = 0; i < dCount; i++)
                Donors[i] = td[i];

            aCount = na;
            Acceptors = new int[aCount];
            for (int i = 0; i < aCount; i++)
                Acceptors[i] = ta[i];
            setDonAccArray();

            setInitECount();
            setInitBonds();
        }

        // The scratch lists are reused for the chiral exclusion below.
        for (int i = 0; i < atomCount; i++) {
            ta[i] = 0;
            td[i] = 0;
        }
        nd = 0;
        na = 0;
        findD = false;
        findA = false;
        if (oMol.isAbsStereo())
            molAbsStereo = true;
        // Donors and acceptors with any local parity are dropped. In the strict branch only those
        // whose parity is backed by absolute stereo or a stereo group are dropped.
        if (excludeChiralCenters) {  //Donor no wedgebond
            for (int i = 0; i < atomCount; i++) {
                int par = oMol.getLocalParity(i);
                MolAtom ma = oMol.getAtom(i);
                if (isDonor(i)) {
                    if (par != 0) {
                        findD = true;
                        delocAble[i] = -1;
                    } else {
                        td[nd] = i;
                        nd++;
                    }
                } else if (isAcceptor(i)) {
                    if (par != 0) {
                        findA = true;
                        delocAble[i] = -1;
                    } else {
                        ta[na] = i;
                        na++;
                    }
                }
            }
            // This runs before Donors and Acceptors are replaced, so isDonor and isAcceptor still
            // include the excluded chiral atoms. Mode 1 keeps their parity when they have four or
            // more cHtab entries.
            deleteWedgeBond(1, molAbsStereo);
        } else if (excludeStrictChiralCenters) {
            for (int i = 0; i < atomCount; i++) {
                int par = oMol.getLocalParity(i);
                MolAtom ma = oMol.getAtom(i);
                int enhance;
                if (molAbsStereo)
                    enhance = 111;
                else
                    enhance = ma.getStereoGroupType();
                if (isDonor(i)) {
                    if (par != 0 && enhance != 0) {
                        findD = true;
                        delocAble[i] = -1;
                    } else {
                        td[nd] = i;
                        nd++;
                    }
                } else if (isAcceptor(i)) {
                    if (par != 0 && enhance != 0) {
                        findA = true;
                        delocAble[i] = -1;
                    } else {
                        ta[na] = i;
                        na++;
                    }
                }
            }
            deleteWedgeBond(2, molAbsStereo);
        } else {
            // Without exclusion, the stereo labels of donors and acceptors are removed instead.
            deleteChiralLabel();
            deleteWedgeBond(3, molAbsStereo);
        }


        // The lists are replaced only when an atom was excluded, and donors and acceptors are
        // replaced independently. Otherwise the counts gathered above go unused.
        if (findD) {
            dCount = nd;
            Donors = new int[dCount];
            for (int i = 0; i < dCount; i++)
                Donors[i] = td[i];
        }
        if (findA) {
            // new Donors & Acceptors
            aCount = na;
            Acceptors = new int[aCount];
            for (int i = 0; i < aCount; i++)
                Acceptors[i] = ta[i];
        }
        if (findA || findD) {
            setDonAccArray();
            setInitECount();
            setInitBonds();
        }
    }

    /********************************************************************************/
    private int isAliphaticRingDB(int nb, int i) {
        if (HBDA.charge.isInRing[nb] && HBDA.charge.isInRing[i]) {

            // Only the non-aromatic ring found for nb is tested, and i must lie in that same ring.
            int ri = HBDA.charge.getNonARingIndex(nb);
            int s = HBDA.charge.nonAring[ri].length;
            if (isTheSameAliphaticRing(ri, i)) {
                return ri;
            }
        }
        return -1;
    }

    /********************************************************************************/
    private int getA1Indx(int A2, int A3, int ridx) {
        // This returns the neighbour of A2, other than A3, that lies in ring ridx. With no such
        // neighbour it returns the last neighbour scanned, or 0 if A2 has none.
        int L = HBDA.charge.nonAring[ridx].length;
        int A1 = 0;
        for (int i = 0; i < cHtab[A2].length; i++) {
            A1 = cHtab[A2][i];
            if (A1 < atomCount)
                if (HBDA.charge.isInRing[A1] && A1 != A3)
                    if (isTheSameAliphaticRing(ridx, A1)) {
                        return A1;
                    }

        }
        return A1;

    }

    /********************************************************************************/
    private int getA4Indx(int A2, int A3, int ridx) {
        // Mirror of getA1Indx for the A3 end of the bond.
        int A4 = 0;
        for (int i = 0; i < cHtab[A3].length; i++) {
            A4 = cHtab[A3][i];
            if (A4 < atomCount)
                if (HBDA.charge.isInRing[A4] && A4 != A2)
                    if (isTheSameAliphaticRing(ridx, A4)) {
                        return A4;
                    }

        }
        return A4;
    }

    /********************************************************************************/
    private boolean isTheSameAliphaticRing(int ri, int ai) {
        // -1 means no ring, so nothing matches.
        if (ri == -1) return false;
        for (int i = 0; i < HBDA.charge.nonAring[ri].length; i++) {
            if (HBDA.charge.nonAring[ri][i] == ai)
                return true;
        }
        return false;
    }

    /********************************************************************************/
    private void deleteChiralLabel() {
        // An absolute-stereo molecule only loses its absolute flag, and atom stereo groups are
        // left untouched in that case.
        if (oMol.isAbsStereo()) {
            oMol.setAbsStereo(false);
            return;
        }
        int enhance = 0;
        for (int i = 0; i < atomCount; i++) {

            int par = oMol.getLocalParity(i);
            MolAtom ma = oMol.getAtom(i);

            enhance = ma.getStereoGroupType();
            if (isDonor(i)) {
                if (par != 0 && enhance != 0) {
                    ma.setStereoGroupType(0);
                }
            } else if (isAcceptor(i))
                if (par != 0 && enhance != 0) {
                    ma.setStereoGroupType(0);
                }
        }
    }

    /********************************************************************************/
    public void createDACouples() {
        calculateDACouples();
    }

    /****************************************************************************/
    private void calculateDACouples() {
        // initCalc runs before the counters are reset. A structure error marks the charge
        // calculation as critical and returns before any progress is reported.
        initCalc();
        tautomerCount = 0;
        latentTauCount = 0;
        tCount = 0;
        if (structError) {
            HBDA.charge.criticalError = true;
            return;
        }
        if (HBDA.charge.criticalError)
            return;

        if (isTauAble()) {
            initProgressMonitor();
            setProgressValue(10);


            setDACalcVariables();
            createSimpleTautomers();
            setProgressValue(35);
            createCombinedTautomers();
            if (latentTauCount == 0)
                setProgressValue(65);
            else
                setProgressValue(40);
            boolean LatCreation = true;
            // Latent tautomers are skipped only when both resonance flags are set and canReso
            // holds.
            if (getResStructures && getMajorRestructures)
                if (canReso)
                    LatCreation = false;
            if (LatCreation) {
                createLatentTautomers();
                tautomerType = -1; //type not fixed..
            }
            setProgressValue(70);
            // setSimpleTauCount runs after postFiltering. getSimpleTauBlocks and
            // getSimpleTautomers size their arrays from that count.
            if (allowSymmetryFiltering)
                postFiltering();
            setProgressValue(75);
            setSimpleTauCount();
        } else
            initProgressMonitor();
        setProgressValue(100);
        // This array is sized from oMol whether or not tautomerization ran.
        expHCount = new int[oMol.getAtomCount()];

        // A NaN pH means unset. Without dominantTauDistCalc, the distribution needs both dominant
        // tautomerization and an explicit pH.
        if (dominantTauDistCalc)
            calcTautomerDistr();
        else if (dominantTautomerization && !Double.isNaN(pH))
            calcTautomerDistr();
    }

    /****************************************************************************/
    private void setSimpleTauCount() {
        int s = 0;
        // Only indices below tautomerCount are counted.
        for (int i = 0; i < tautomerCount; i++) {
            if (isSimpleTau(i))
                s++;

        }
        simpleTauCount = s;
    }

    /****************************************************************************/
    private int[] getTauParents(int texist) {
        // Encoding of tauCouples: {0,0} marks a simple tautomer, for which tautomerCount is
        // returned as the only parent. Two non-negative entries name the two parents of a combined
        // tautomer. {-1, y} defers to entry y, followed recursively. Any other entry is latent,
        // with its parent in slot 0. The kind is left in tauCoupleType as a side effect.
        int[] tp = {-1, -1};
        if (tauCouples[texist][0] == 0 && tauCouples[texist][1] == 0) {
            tp[0] = tautomerCount;
            tauCoupleType = 1;
        } else if (tauCouples[texist][0] >= 0 && tauCouples[texist][1] >= 0) {
            tp[0] = tauCouples[texist][0];
            tp[1] = tauCouples[texist][1];
            tauCoupleType = 2;
        } else {
            if (tauCouples[texist][0] == -1) {
                int y = tauCouples[texist][1];
                return getTauParents(y);
            }
            tp[0] = tauCouples[texist][0];
            tauCoupleType = 3;
        }
        return tp;
    }

    /*****************************************************************************/
    private int[] getSimpleADCouple(int texist) {
        // The result is {acceptor, donor}. The donor is the first one carrying explicit H whose H
        // count in this tautomer differs from its starting count. The acceptor is the first one
        // whose count changed. The result is {-1,-1} when texist is negative or no donor
        // qualifies, and the acceptor slot can stay -1 on its own.
        int[] ac = {-1, -1};
        if (texist < 0) return ac;
        for (int i = 0; i < dCount; i++) {
            int ai = Donors[i];
            if (isExphExist(ai)) {
                int hc = getResonantHCount(ai, texist);
                int hp = initHCount[ai];
                if (hc != hp) {

                    ac[0] = getAccCoupleOfHDonor(texist);
                    ac[1] = ai;
                    return ac;
                }
            }
        }
        return ac;
    }

    /*****************************************************************************/
    private int[] getLatentADCouple(int parent, int child) {
        int[] ac = {-1, -1};
        if (parent < 0 || child < 0) return ac;

        // Slot 0 takes an atom that gains H from parent to child, and slot 1 one that loses H.
        // Later matches overwrite earlier ones, so acceptors, checked second, take precedence.
        for (int i = 0; i < dCount; i++) {
            int ai = Donors[i];
            int hc = getResonantHCount(ai, child);
            int hp = getResonantHCount(ai, parent);
            if (hc > hp)
                ac[0] = ai;
            else if (hp > hc)
                ac[1] = ai;
        }
        for (int i = 0; i < aCount; i++) {
            int ai = Acceptors[i];
            int hc = getResonantHCount(ai, child);
            int hp = getResonantHCount(ai, parent);
            if (hc < hp)
                ac[1] = ai;
            else if (hc > hp)
                ac[0] = ai;

        }
        return ac;
    }

    /*****************************************************************************/
    private int[] getSimpleTauBlocks(int aidx, int texist) {
        // The result always has 2*simpleTauCount entries, with -1 wherever no pair is found. Atoms
        // that are neither donor nor acceptor get all -1, and a simple tautomer fills only the
        // first pair.
        int[] ac = {-1, -1};
        int[] allAc = new int[simpleTauCount * 2];
        for (int i = 0; i < 2 * simpleTauCount; i++) {
            allAc[i] = -1;
        }
        if (isDonor(aidx) || isAcceptor(aidx)) {
            // This call sets tauCoupleType, which selects the branch below.
            int[] tp = getTauParents(texist);
            int[] simpleTau = new int[simpleTauCount];
            int y = 0;
            if (tauCoupleType == 1) {
                ac = getSimpleADCouple(texist);
                allAc[y] = ac[0];
                allAc[y + 1] = ac[1];
            } else if (tauCoupleType == 2) {
                simpleTau = getSimpleTautomers(tp);
                y = 0;
                for (int i = 0; i < simpleTauCount; i++) {
                    ac = getSimpleADCouple(simpleTau[i]);
                    allAc[y] = ac[0];
                    allAc[y + 1] = ac[1];
                    y += 2;
                }
            } else if (tauCoupleType == 3) {
                simpleTau = getSimpleTautomers(tp);
                y = 0;
                for (int i = 0; i < simpleTauCount; i++) {
                    ac = getLatentADCouple(simpleTau[i], texist);
                    allAc[y] = ac[0];
                    allAc[y + 1] = ac[1];
                    y += 2;
                }
            }

        }
        return allAc;
    }

    /*****************************************************************************/
    private boolean isSimpleTau(int texist) {
        if (texist < 0) return false;
        // Only one level of {-1, y} indirection is followed here, whereas getTauParents follows
        // the chain to its end.
        if (tauCouples[texist][0] == 0 && tauCouples[texist][1] == 0)
            return true;
        if (tauCouples[texist][0] == -1) {
            int y = tauCouples[texist][1];
            if (tauCouples[y][0] == 0 && tauCouples[y][1] == 0)
                return true;
        }
        return false;
    }

    /***************************************************************************/
    private boolean isLatentTau(int texist) {
        if (tauCouples[texist][0] >= 0 && tauCouples[texist][1] == -1)
            return true;
        return false;
    }

    /** *******************************************************************************/
    private boolean isCombTau(int texist) {
        // An entry of {0,0} also passes this test, so the simple case has to be checked first.
        if (tauCouples[texist][0] >= 0 && tauCouples[texist][1] >= 0)
            return true;
        return false;
    }

    /** *******************************************************************************/
    private int[] getSimpleTautomers(int[] tp) {

        int[] simpleTau = new int[simpleTauCount];
        for (int i = 0; i < simpleTauCount; i++)
            simpleTau[i] = -1;
        int k = 0;
        int j = 0;

        int L = tautomerCount;
        // With symmetry filtering the marker arrays are sized from tExist rather than from
        // tautomerCount.
        if (allowSymmetryFiltering)
            L = tExist.length - 1;
        int[] y = new int[L];
        int[] yid = new int[L];
        // y marks tautomers: -1 not seen, 1 waiting to be visited, -2 already visited. yid stacks
        // the waiting ones, so the most recently queued parent is visited next. Simple ancestors
        // are gathered into simpleTau.
        for (int i = 0; i < L; i++)
            y[i] = -1; // 1: parent to visit, -2: parent already visited
        boolean find;
        boolean stop = false;
        while (!stop) {

            for (int i = 0; i < 2; i++) {


                if (isSimpleTau(tp[i])) {
                    simpleTau[k] = tp[i];


                    k++;

                    if (y[tp[i]] == 1)
                        y[tp[i]] = -1;
                } else if (tp[i] != -1) {

                    if (y[tp[i]] == -1) { y[tp[i]] = 1;
                        yid[j] = tp[i];
                        j++;
                    }
                }
            }

            // find the next parent to visit
            if (j > 0) {
                find = false;
                for (int t = j; t >= 0 && !find; t--) {
                    if (y[yid[t]] == 1) {
                        tp = getTauParents(yid[t]);
                        y[yid[t]] = -2;
                        find = true;

                    }
                }
                if (!find) stop = true;
            } else stop = true;

        }
        return simpleTau;
    }

    /*****************************************************************************/
    private boolean isExphExist(int ai) {
        int oidx = getExpAtomIdx(ai);
        MolAtom a = mol.getAtom(oidx);
        if (a.getExplicitHcount() != 0) return true;
        return false;

    }

    /********************************************************************************/
    private int getAccCoupleOfHDonor(int texist) {
        for (int i = 0; i < aCount; i++) {
            int ai = Acceptors[i];
            int hc = getResonantHCount(ai, texist);
            int hp = initHCount[ai];
            if (hc != hp)
                return ai;
        }
        return -1;
    }

    /********************************************************************************/
    private boolean isTauAble() {
        if (dCount > 0 && aCount > 0) return true;
        // With both lists non-empty the method has already returned true, and with both empty it
        // always ends in false. With only donors or only acceptors it returns true when
        // chargeFlag, canTaur or radicalExist is set, or when that single list holds more than one
        // atom.
        if ((aCount <= 0 && dCount <= 0) || !chargeFlag) {
            if ((aCount <= 0 && dCount <= 0) || !canTaur) {
                if ((aCount <= 0 && dCount <= 0) || !radicalExist) {
                    if (dCount <= 1 && aCount <= 1) return false;
                    return true;
                }
            }
        }
        return true;
    }

    /*********************************************************************************/
    private void setDACalcVariables() {


        aSize = getSize(dCount, aCount);
        // For dominant-tautomer runs the buffer is held at 500 rows, or at Tmax if that is
        // smaller. Only tAtoms and tauCouples get full rows here; the other tables get only their
        // outer array.
        if (dominantTautomerization && aSize > 500) {
            aSize = 500;
            if (aSize > Tmax)
                aSize = Tmax;
        }
        int size = (dCount + aCount);

        // Each tAtoms row has one slot per donor and acceptor, and resetTa clears the same width.
        tAtoms = new int[aSize][size];
        latentPath = new int[aSize][];
        tPath = new int[aSize][];
        tCtab = new int[aSize][][];
        tBtab = new int[aSize][][];
        tCharge = new int[aSize][];
        tHCount = new int[aSize][];
        tExpHCount = new int[aSize][];
        tECount = new int[aSize][];
        tLPCount = new int[aSize][];
        tRCount = new int[aSize][];
        implicitRCount = new int[aSize][];
        sumTautomer = new int[size];
        tauCouples = new int[aSize][2];
    }

    /****************************************************************************/
    private int getSize(int dC, int aC) {
        // Worked numbers: dC=3, aC=2 gives 3^4=81. With chargeFlag set this becomes 3*3*2*3=54,
        // which is then tripled to 162. dC=aC=2 gives 2*2*2*2=16, which is then raised to 100.
        int s = 0;
        int dif = 0;
        if (dC > aC)
            dif = dC - aC;

        else if (aC > dC)
            dif = aC - dC;

        if (dif != 0) {
            if (dC > aC)
                s = dC * dC * dC * dC;

            else
                s = aC * aC * aC * aC;
        } else s = dC * aC * dC * aC;
        // When one side is empty, the fourth power of the other side replaces the value computed
        // above. The charged variant applies only when both sides are present.
        if (dC == 0)
            s = aC * aC * aC * aC;
        else if (aC == 0)
            s = dC * dC * dC * dC;
        else if (chargeFlag) {
            if (aC > dC)
                s = aC * aC * dC * aC;
            else if (dC > aC)
                s = dC * dC * aC * dC;
        }
        // Charges or radicals triple the estimate before it is capped at Tmax. A result under 60
        // is raised to 100, not to 60.
        if (chargeFlag || radicalExist)
            s = 3 * s;

        if (s > Tmax)
            s = Tmax;
        if (s < 60)
            s = 100;
        return s;
    }

    /********************************************************************************/
    private void initProgressMonitor() {
        if (progressMonitor != null) {
            // Each run replaces the monitor with a fresh instance. With no monitor, the status is
            // still tracked in calcStatus.
            progressMonitor = progressMonitor.newInstance();
            progressMonitor.initProgressMonitor("calculation in progress ...", 0, 100);
        }
        setProgressValue(0);
    }

    /**
     * @param value new status
     */
    private void setProgressValue(double value) {
        calcStatus = value;
        if (progressMonitor != null) {
            // A fractional status is truncated when passed to the monitor.
            progressMonitor.setProgressValue((int) calcStatus);
        }
    }

    /**
     * @param value status increment
     */
    private void incProgressValue(double value) {
        setProgressValue(calcStatus + value);
    }

    /**
     * @param ti tautomer index whose atom row is cleared
     */
    private void resetTa(int ti) {
        int size = dCount + aCount;
        for (int i = 0; i < size; i++)
            tAtoms[ti][i] = 0;
    }

    /****************************************************************************/
    private void setTautomer(int ti) {
        tCtab[ti] = new int[atomCount][];
        tBtab[ti] = new int[atomCount][];
        for (int i = 0; i < atomCount; i++) {
            // Only atoms with di[i][0]==1 get a row, listing their neighbours that also qualify,
            // and rows for other atoms stay null. Counting first sizes each row exactly.
            if (di[i][0] == 1) {
                int c = 0;
                for (int j = 0; j < cHtab[i].length; j++) {
                    int nb = cHtab[i][j];
                    if (nb < atomCount)
                        if (di[nb][0] == 1)
                            c++;

                }
                tCtab[ti][i] = new int[c];
                int k = 0;
                for (int j = 0; j < cHtab[i].length; j++) {
                    int nb = cHtab[i][j];
                    if (nb < atomCount)
                        if (di[nb][0] == 1) {
                            tCtab[ti][i][k] = nb;
                            k++;
                        }

                }
            }
        }
        // The bond table is emptied before the new one is filled.
        setEmptyTBtab(ti);
        setNewTBtab(ti);

    }

    /**
     * The path runs from the acceptor at index 0 to the donor at the last index. setTRestBonds
     * runs last because it fills only entries still at -100, so the earlier, more specific rules
     * take priority.
     */
    private void setNewTBtab(int tnew) {
        int acc = tPath[tnew][0];
        int a2 = tPath[tnew][1];
        //set accptor path bond
        int ind = getTCtabIndex(acc, a2, tnew);
        tBtab[tnew][acc][ind] = getAccBtype(acc, a2);
        ind = getTCtabIndex(a2, acc, tnew);
        tBtab[tnew][a2][ind] = getAccBtype(acc, a2);
        // With a two-atom path a2 is the donor and a3 the acceptor, so both steps write the same
        // bond and the donor rule wins.
        int L = tPath[tnew].length;
        int a3 = tPath[tnew][L - 2];
        int don = tPath[tnew][L - 1];
        //set donor path bond
        ind = getTCtabIndex(a3, don, tnew);
        tBtab[tnew][a3][ind] = getDonorBtype(a3, don);
        ind = getTCtabIndex(don, a3, tnew);
        tBtab[tnew][don][ind] = getDonorBtype(a3, don);
        setFixAbleDonors(tnew, don);
        setLatentFixablePAthBond(don, acc, tnew);
        setNotFixBonds(tnew);
        setTRestBonds(tnew);
    }

    /**
     * A direct donor-acceptor bond gets its parent type back, except when the donor is the
     * acceptor's neighbour on the path.
     */
    private void setFixableNbDACouple(int don, int acc, int tnew) {
        int accNb = tPath[tnew][1];
        for (int j = 0; j < tCtab[tnew][acc].length; j++) {
            int a2 = tCtab[tnew][acc][j];
            //donorNeighbour
            if (a2 == don) {
              //donorNeighbourNotAccNB
                if (a2 != accNb) {
                    //set new value in real bond
                    tBtab[tnew][acc][j] = getParentBType(acc, don);
                    int ind = getTCtabIndex(don, acc, tnew);
                    tBtab[tnew][don][ind] = tBtab[tnew][acc][j];
                }
            }
        }
    }

    /**
     * Restores parent bond types on chords, meaning bonds between two path atoms that are not
     * consecutive on the path. Neighbours come from cHtab, so each such neighbour must also be in
     * tCtab[tnew][ai]. The last path atom is never ai, but its chords are written from the other
     * end.
     */
    private void setLatentFixablePAthBond(int don, int acc, int tnew) {
        int L = tPath[tnew].length;
        int prev = -1;
        int next = -1;
        // prev keeps both path neighbours excluded; it is -1 for the first atom.
        for (int i = 0; i < L - 1; i++) {
            int ai = tPath[tnew][i];
            next = tPath[tnew][i + 1];
            for (int j = 0; j < cHtab[ai].length; j++) {
                int nb = cHtab[ai][j];
                //if neighbor is a path atom but not the previous or next one on the path
                if (isPathAtom(nb, tnew) && nb != next && nb != prev) {
                    int ind0 = getTCtabIndex(ai, nb, tnew);
                    tBtab[tnew][ai][ind0] = getParentBType(ai, nb);
                    int ind1 = getTCtabIndex(nb, ai, tnew);
                    tBtab[tnew][nb][ind1] = tBtab[tnew][ai][ind0];
                }
            }
            prev = ai;
        }
    }

    
    /**
     * With resonance structures requested, an ArA active donor of type 2 with protonC 6 or 14 gets
     * all bonds single. Each tautomerType then revisits ArA atoms; the else-if chains are ordered,
     * so the first matching test decides.
     */
    private void setFixAbleDonors(int tnew, int actDon) {
        if (getResStructures && isArA(actDon) && ActDonorType == 2) {
            int pc = protonC[actDon];
            if ((pc == 6) || (pc == 14)) {
                for (int j = 0; j < tCtab[tnew][actDon].length; j++) {
                    int a2 = tCtab[tnew][actDon][j];
                    tBtab[tnew][actDon][j] = 1;
                    int ind = getTCtabIndex(a2, actDon, tnew);
                    tBtab[tnew][a2][ind] = tBtab[tnew][actDon][j];
                }
            }
        }
        if (tautomerType == 1) {
            for (int a1 = 0; a1 < atomCount; a1++) {
                if (isArA(a1)) {
                    if (tCtab[tnew][a1] != null) {
                        boolean cond = false;
                        boolean cond2 = false; //for fixable ArA aliphatic
                        boolean sb = isSingleBonded(a1);
                        // An atom with some bond already set is only touched here when
                        // isFixableAraAliBond holds, and then only its bonds to ArA neighbours
                        // return to parent type.
                        if (!isEmptyBond(tnew, a1)) {
                            //fixableAraAliBond
                            if (isFixableAraAliBond(tnew, a1)) {
                                cond2 = true;
                            } else {
                                cond = false;
                            }
                        } else if (a1 == actDon) {
                            //actualDonor
                            cond = false;
                        } else if (isDonor(a1) && sb) {
                            cond = true;
                        } else if (getParentRCount(a1) > 0 && sb) {
                            cond = true;
                        } else if (nbCount[a1] == 2) {
                            if (sb) {
                                cond = true;
                            }
                        } else if (nbCount[a1] == 3 && sb && getParentCharge(a1) == 0) {
                            cond = true;
                        }
                        if (cond) {
                            for (int j = 0; j < tCtab[tnew][a1].length; j++) {
                                int a2 = tCtab[tnew][a1][j];
                                tBtab[tnew][a1][j] = getUnUsedBondType(a1, a2);
                                int ind = getTCtabIndex(a2, a1, tnew);
                                tBtab[tnew][a2][ind] = tBtab[tnew][a1][j];
                            }
                        } else if (cond2) {
                            for (int j = 0; j < tCtab[tnew][a1].length; j++) {
                                int a2 = tCtab[tnew][a1][j];
                                if (isArA(a2)) {
                                    tBtab[tnew][a1][j] = getParentBType(a1, a2);
                                    int ind = getTCtabIndex(a2, a1, tnew);
                                    tBtab[tnew][a2][ind] = tBtab[tnew][a1][j];

                                }
                            }
                        }
                    }
                }
            }
        } else if (tautomerType == 2) {
            for (int a1 = 0; a1 < atomCount; a1++) {
                if (isArA(a1)) {
                    if (tCtab[tnew][a1] != null) {
                        boolean cond = false;
                        boolean sb = isSingleBonded(a1);
                        if (!isEmptyBond(tnew, a1)) {
                            cond = false;
                        } else if (isDonor(a1) && sb) {
                            cond = true;
                        } else if (getParentRCount(a1) > 0 && sb) {
                            cond = true;
                        } else if (nbCount[a1] == 2) {
                            if (sb) {
                                cond = true;
                            }
                        } else if (nbCount[a1] == 3 && sb && getParentCharge(a1) == 0) {
                            cond = true;
                        }
                        if (cond) {
                            for (int j = 0; j < tCtab[tnew][a1].length; j++) {
                                int a2 = tCtab[tnew][a1][j];
                                tBtab[tnew][a1][j] = getUnUsedBondType(a1, a2);
                                int ind = getTCtabIndex(a2, a1, tnew);
                                tBtab[tnew][a2][ind] = tBtab[tnew][a1][j];
                            }
                        }
                    }
                }
            }

        } else if (tautomerType == 3) {
            for (int a1 = 0; a1 < atomCount; a1++) {
                if (isArA(a1)) {
                    if (tCtab[tnew][a1] != null) {
                        boolean cond = false;
                        boolean sb = isSingleBonded(a1);
                        if (!isEmptyBond(tnew, a1)) {
                            cond = false;
                        } else if (a1 == actDon) {
                            //actualDonor
                            cond = false;
                        } else if (isDonor(a1) && sb) {
                            if (isParentDonorNow(a1, parentT1)) {
                                cond = true;
                            }
                        } else if (getParentRCount(a1) > 0 && sb) {
                            cond = true;
                        } else if (nbCount[a1] == 2) {
                            if (sb) {
                                cond = true;
                            }
                        } else if (nbCount[a1] == 3 && sb && getParentCharge(a1) == 0) {
                            cond = true;
                        }
                        if (cond) {
                            for (int j = 0; j < tCtab[tnew][a1].length; j++) {
                                // Copies by position j, so the neighbour order of a1 in
                                // tCtab[tnew] must match its order in tCtab[parentT1].
                                tBtab[tnew][a1][j] = getParentBondType(a1, j, parentT1);
                                int a2 = tCtab[tnew][a1][j];
                                int ind = getTCtabIndex(a2, a1, tnew);
                                tBtab[tnew][a2][ind] = tBtab[tnew][a1][j];
                            }
                        }
                    }

                }
            }

        }

    }

    // -100 marks a bond whose type is not set yet
    private boolean isEmptyBond(int ti, int a1) {
        // An atom with no neighbours in this tautomer counts as empty.
        for (int j = 0; j < tCtab[ti][a1].length; j++) {
            if (tBtab[ti][a1][j] != -100) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only when the atom has at least one set bond, every set bond leads to a non-ArA atom,
     * and none of its unset bonds is a path bond.
     */
    private boolean isFixableAraAliBond(int ti, int a1) {
        boolean find = false;
        for (int j = 0; j < tCtab[ti][a1].length; j++) {
            int a2 = tCtab[ti][a1][j];
            if (tBtab[ti][a1][j] != -100) {
                if (isArA(a2)) {
                    return false;
                } else {
                    find = true;
                }
            } else if (isPathBond(a1, a2, ti)) {
                return false;
            }
        }
        return find;
    }

    /**
     * Neighbour indexes at or above atomCount are skipped. The parent type falls back to the
     * molecule bond when it is -1. An atom without neighbours counts as single-bonded.
     */
    private boolean isSingleBonded(int a) {
        for (int i = 0; i < cHtab[a].length; i++) {
            int nb = cHtab[a][i];
            if (nb < atomCount) {
                int bt = getParentBType(nb, a);
                if (bt == -1) {
                    bt = oMol.getBond(bHtab[nb][a]).getType();
                }
                if (bt != 1) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Types above 3 map to a fixed single or double bond. Lower types move by one order according
     * to ActDonorType, e.g. type 1 turns single into double. Unhandled donor types, including 7 on
     * a type above 3, yield -1.
     */
    private int getDonorBtype(int nbDon, int don) {
        int bt = getBondType(nbDon, don);
        if (bt > 3) {
            if (ActDonorType == 1) {
                return 2;
            } else if (ActDonorType == 2) {
                return 1;
            } else if (ActDonorType == 3) {
                return 2;
            } else if (ActDonorType == 6) {
                return 1;
            } else if (ActDonorType == 8) {
                return getParentBType(don, nbDon);
            }
        } else {
            if (ActDonorType == 1) {
                return bt + 1;
            } else if (ActDonorType == 2) {
                return bt - 1;
            } else if (ActDonorType == 3) {
                return bt + 1;
            } else if (ActDonorType == 6) {
                return bt - 1;
            } else if (ActDonorType == 8) {
                return bt;
            } else if (ActDonorType == 7) {
                return bt + 1;
            }
        }
        return -1;
    }

    /**
     * Same scheme for the acceptor end. Acceptor type 3 on an ArA atom always gives single.
     * Unhandled types, including 7 above 3, yield -1.
     */
    private int getAccBtype(int acc, int a2) {
        int bt = getBondType(acc, a2);
        if (bt > 3) {
            if (ActAcceptorType == 4) {
                return 2;
            } else if (ActAcceptorType == 5) {
                return 1;
            } else if (ActAcceptorType == 3) {
                return 1;
            } else if (ActAcceptorType == 6) {
                return 1;
            } else if (ActAcceptorType == 8) {
                return getParentBType(acc, a2);
            }
        } else {
            if (ActAcceptorType == 4) {
                return bt + 1;
            } else if (ActAcceptorType == 5) {
                return bt - 1;
            } else if (ActAcceptorType == 3) {
                if (isArA(acc)) {
                    return 1;
                } else {
                    return bt - 1;
                }
            } else if (ActAcceptorType == 6) {
                return bt - 1;
            } else if (ActAcceptorType == 8) {
                return bt;
            } else if (ActAcceptorType == 7) {
                return bt + 1;
            }
        }
        return -1;
    }

    private int getParentBondType(int a1, int a2i, int texist) {
        return tBtab[texist][a1][a2i];
    }

    /**
     * crossAtom becomes the end with more than two neighbours (a2 when both have), or -1 when
     * neither has; true only when both do.
     */
    private boolean isCrossBond(int a1, int a2, int ti) {
        int c = 0;
        crossAtom = -1;
        if (tCtab[ti][a1].length > 2) {
            c = c + 1;
            crossAtom = a1;
        }
        if (tCtab[ti][a2].length > 2) {
            c = c + 1;
            crossAtom = a2;
        }
        if (c == 2) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Example: nbCount 3, two neighbours in the tautomer table and one child H give 3 - 2 + 1 = 2.
     */
    private int getNbInc(int ai, int tnew) {
        return nbCount[ai] - tCtab[tnew][ai].length + getChildHcount(ai, tnew);
    }

    /**
     * Any set bond above single at either end makes it fixable at once. Otherwise each end counts
     * its set bonds, plus getNbInc when nonzero; the branching end (crossAtom) needs more than
     * one, the other end needs one.
     */
    private boolean isFixableBond(int a1, int a2, int ti) {
        int b1 = tBtab[ti][a1].length;
        int c1 = 0;
        int c2 = 0;
        for (int i = 0; i < b1; i++) {
            if (tBtab[ti][a1][i] != -100) {
                int a = tCtab[ti][a1][i];
                c1 = c1 + 1;
                if (tBtab[ti][a1][i] > 1) {
                    return true;
                }
            }
        }
        if (c1 != 0) {
            c1 = c1 + getNbInc(a1, ti);
        }
        b1 = tBtab[ti][a2].length;
        for (int i = 0; i < b1; i++) {
            if (tBtab[ti][a2][i] != -100) {
                int a = tCtab[ti][a2][i];
                c2 = c2 + 1;
                if (tBtab[ti][a2][i] > 1) {
                    return true;
                }
            }
        }
        if (c2 != 0) {
            c2 = c2 + getNbInc(a2, ti);
        }
        if (crossAtom == -1) {
            if ((c1 >= 1) || (c2 >= 1)) {
                return true;
            }
        } else {
            if (crossAtom == a1) {
                if ((c2 >= 1) || (c1 > 1)) {
                    return true;
                }
            } else if (crossAtom == a2) {
                if ((c1 >= 1) || (c2 > 1)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Any set bond above single makes it fixable. Otherwise false only when both ends still have
     * at least two unset bonds; e.g. three bonds with none set gives 0 < 2.
     */
    private boolean isFixAbleCrossBond(int a1, int a2, int ti) {
        int c1 = 0;
        int c2 = 0;
        int b1 = tBtab[ti][a1].length;
        for (int i = 0; i < b1; i++) {
            if (tBtab[ti][a1][i] != -100) {
                c1 = c1 + 1;
                if (tBtab[ti][a1][i] > 1) {
                    return true;
                }
            }
        }
        int b2 = tBtab[ti][a2].length;
        for (int i = 0; i < b2; i++) {
            if (tBtab[ti][a2][i] != -100) {
                c2 = c2 + 1;
                if (tBtab[ti][a2][i] > 1) {
                    return true;
                }
            }
        }
        if ((c2 < b2 - 1) && (c1 < b1 - 1)) {
            return false;
        } else {
            return true;
        }
    }

    private boolean isFixAbleCommonBond(int a1, int a2) {
        return true;
    }

    /**
     * After the mirror write the other end's entry is no longer -100 when the loop reaches it, so
     * each bond is filled once. Every filled bond touching an ArA reruns setNotFixBonds over the
     * whole tautomer.
     */
    private void setTRestBonds(int ti) {
        for (int i = 0; i < atomCount; i++) {
            if (tCtab[ti][i] != null) {
                for (int j = 0; j < tCtab[ti][i].length; j++) {
                    if (tBtab[ti][i][j] == -100) {
                        int a = getTCtabAtomIndex(i, j, ti);
                        tBtab[ti][i][j] = getUnUsedBondType(i, a);
                        int ind = getTCtabIndex(a, i, ti);
                        tBtab[ti][a][ind] = tBtab[ti][i][j];
                        if (isArA(i) || isArA(a)) {
                            setNotFixBonds(ti);
                        }
                    }
                }
            }
        }
    }

    /**
     * Any bond touching an ArA atom defaults to single.
     */
    private int getUnUsedBondType(int a, int b) {
        if (isArA(a) || isArA(b)) {
            return 1;
        } else {
            return getBondType(a, b);
        }
    }

    private void printTBtab(int ti) {
        System.err.println();
        int j;
        int a;
        for (int i = 0; i < atomCount; i++) {
            if (tBtab[ti][i] != null) {
                for (j = 0; j < tBtab[ti][i].length; j++) {
                    a = getTCtabAtomIndex(i, j, ti);
                    // Printed atom numbers are 1-based.
                    int x = i + 1, y = a + 1;
                    System.err.println("T =" + ti + "  a1=" + x + " a2=" + y + " btype = " + tBtab[ti][i][j]);
                }
            }
        }
        System.err.println();
    }

    /**
     * Scans all bonds of both atoms, not only the a1-a2 bond. A double bond, or a free single
     * where an end fails isDBondAble, forces 1 and beats 2. 2 needs free singles with both ends
     * passing isDBondAble; with neither case, -100.
     */
    private int getTBtabValue(int a1, int a2, int ti) {
        int type1 = 0;
        int type2 = 0;
        for (int i = 0; i < tBtab[ti][a1].length; i++) {
            if (tBtab[ti][a1][i] == 2) {
                type1 = 1;
            } else if (tBtab[ti][a1][i] == 1) {
                //free bond                
                if (isDBondAble(ti, a1) && isDBondAble(ti, a2)) {
                    type2 = 2;
                } else {
                    type1 = 1;
                }
            }
        }
        for (int i = 0; i < tBtab[ti][a2].length; i++) {
            if (tBtab[ti][a2][i] == 2) {
                type1 = 1;
            } else if (tBtab[ti][a2][i] == 1) {
                //free bond                
                if (isDBondAble(ti, a2) && isDBondAble(ti, a1)) {
                    type2 = 2;
                } else {
                    type1 = 1;
                }
            }
        }
        if (type1 != 0) {
            return 1;
        } else if (type2 != 0) {
            return 2;
        } else {
            return -100;
        }

    }

    /**
     * The order of the tests matters. isCorrectCombination fills sumTautomer, which
     * isTautomerCreatedYet then reads. isAllowedDelocalization runs last because it builds tables
     * in slot tautomerCount.
     */
    private boolean isNewADCombination(int t1i, int t2i) {
        if ((isCorrectCombination(t1i, t2i))
                && (!isCommonADExist(t1i, t2i))
                && (!isTautomerCreatedYet(sumTautomer))) {
            if (isAllowedDelocalization(t1i, t2i)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * True when some slot holds the same nonzero role in both tautomers; a slot set in only one
     * never matches.
     */
    private boolean isCommonADExist(int t1i, int t2i) {
        int size = dCount + aCount;
        for (int i = 0; i < size; i++) {
            if ((tAtoms[t1i][i] != 0) || (tAtoms[t2i][i] != 0)) {
                if ((tAtoms[t1i][i]) == (tAtoms[t2i][i])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each parent must differ from the merged set by as many donors as acceptors. Example: two
     * parents, each with one donor and one acceptor in distinct slots, merge to 2 and 2; both give
     * -1 and -1, so they pass.
     */
    private boolean isCorrectCombination(int t1, int t2) {
        int c1[] = getTautomerDACount(tAtoms[t1]);
        int c2[] = getTautomerDACount(tAtoms[t2]);
        setSumTautomer(t1, t2);
        int s[] = getTautomerDACount(sumTautomer); //0 index for d
        if ((((c1[0] - s[0]) == (c1[1] - s[1]))) && ((c2[0] - s[0]) == (c2[1] - s[1]))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Where both tautomers set a slot, t2 wins.
     */
    private void setSumTautomer(int t1, int t2) {
        int size = dCount + aCount;
        for (int i = 0; i < size; i++) {
            sumTautomer[i] = 0;
            if (tAtoms[t1][i] != 0) {
                sumTautomer[i] = tAtoms[t1][i];
            }
            if (tAtoms[t2][i] != 0) {
                sumTautomer[i] = tAtoms[t2][i];
            }
        }
    }

    /**
     * True only when some tautomer 0..tautomerCount-1 matches t in every slot; the inner loop
     * stops at the first mismatch.
     */
    private boolean isTautomerCreatedYet(int t[]) {
        int size = dCount + aCount;
        for (int i = 0; i < tautomerCount; i++) {
            int c = 0;
            boolean passed = false;
            for (int j = 0; j < size && (!passed); j++) {
                if (tAtoms[i][j] == t[j]) {
                    c = c + 1;
                } else {
                    passed = true;
                }
            }
            if (c == size) {
                return true;
            }
        }
        return false;
    }

    private int[] getTautomerDACount(int[] t) {
        int a[] = {0, 0};
        int size = dCount + aCount;
        for (int i = 0; i < size; i++) {
            if (t[i] == -1) {
                a[0]++;
            } else if (t[i] == 1) {
                a[1]++;
            }
        }
        return a;
    }

    /**
     * Writes into slot tautomerCount, which is not advanced here. falseTautomer is cleared before
     * the optional Lewis-structure check.
     */
    private void addTautomers(int t1, int t2) {
        addTAtoms(t1, t2, tautomerCount);
        addTPathes(t1, t2);
        addLPCount(t1, t2, tautomerCount);
        addRCounts(t1, t2, tautomerCount);
        if (chargeFlag || getResStructures) {
            addCharges(t1, t2, tautomerCount);
        }
        addHCounts(t1, t2, tautomerCount);
        falseTautomer = false;
        if ((getResStructures) && (getMajorRestructures)) {
            isLowEnergyLewisStructure(tautomerCount);
        }
    }

    /**
     * t2 wins on conflict. Slots that are zero in both keep whatever tnew held, so tnew must start
     * zeroed; unlike setSumTautomer, nothing is cleared.
     */
    private void addTAtoms(int t1, int t2, int tnew) {
        int size = dCount + aCount;
        for (int i = 0; i < size; i++) {
            if (tAtoms[t1][i] != 0) {
                tAtoms[tnew][i] = tAtoms[t1][i];
            }
            if (tAtoms[t2][i] != 0) {
                tAtoms[tnew][i] = tAtoms[t2][i];
            }
        }
    }

    /**
     * Merges texist into tnew, tnew winning on conflict. sumTautomer is scratch and is
     * overwritten.
     */
    private void addLTatoms(int texist, int tnew) {
        int size = dCount + aCount;
        for (int i = 0; i < size; i++) {
            sumTautomer[i] = 0;
            if (tAtoms[texist][i] != 0) {
                sumTautomer[i] = tAtoms[texist][i];
            }
            if (tAtoms[tnew][i] != 0) {
                sumTautomer[i] = tAtoms[tnew][i];
            }
        }
        for (int i = 0; i < size; i++) {
            tAtoms[tnew][i] = sumTautomer[i];
        }
    }

    /**
     * Puts tnew's path after texist's and replaces tPath[tnew]; e.g. lengths 3 and 4 give 7.
     * Shared atoms appear twice.
     */
    private void addLPathes(int texist, int tnew) {
        int L = tPath[texist].length + tPath[tnew].length;
        int temp[] = new int[L];
        int i, j, k;
        for (i = 0; i < tPath[texist].length; i++) {
            temp[i] = tPath[texist][i];
        }

        for (j = 0; j < tPath[tnew].length; j++) {
            temp[i] = tPath[tnew][j];
            i++;
        }
        tPath[tnew] = new int[L];
        //over write
        for (k = 0; k < L; k++) {
            tPath[tnew][k] = temp[k];
        }
    }

    /**
     * The new path is t1's path followed by t2's, with repeats kept.
     */
    private void addTPathes(int t1, int t2) {
        tPath[tautomerCount] = new int[tPath[t1].length + tPath[t2].length];
        int i, j;
        for (i = 0; i < tPath[t1].length; i++) {
            tPath[tautomerCount][i] = tPath[t1][i];
        }
        for (j = 0; j < tPath[t2].length; j++) {
            tPath[tautomerCount][i] = tPath[t2][j];
            i++;
        }
    }

    /**
     * Builds the tables of slot tautomerCount even when it returns false. With a common parent
     * atom the bonds are rebuilt from empty, and falseTautomer from setFixTBonds stops early;
     * otherwise the parents' bond types are copied.
     */
    private boolean isAllowedDelocalization(int t1i, int t2i) {
        tCtab[tautomerCount] = new int[atomCount][];
        tBtab[tautomerCount] = new int[atomCount][];
        setCombinedTCtab(t1i, t2i);
        if (commonParentAtom) {
            setEmptyTBtab(tautomerCount);
            setFixTBonds(t1i, t2i);
            if (falseTautomer) {
                return false;
            }
            setFixAbleDonors(tautomerCount, 0);
            setNotFixBonds(tautomerCount);
            setTRestBonds(tautomerCount);
        } else {
            addTBTabs(tautomerCount);
        }
        if (isTautomerRight(tautomerCount)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Uses the fields parentT1 and parentT2, not parameters; parentT1 takes precedence for atoms
     * present in both. All rows are allocated in the first loop because the mirror writes in the
     * second loop reach rows of atoms not yet visited.
     */
    private void addTBTabs(int t) {
        int t1i = parentT1;
        int t2i = parentT2;
        for (int i = 0; i < atomCount; i++) {
            if (tCtab[t1i][i] != null) {
                tBtab[t][i] = new int[tCtab[t1i][i].length];
            } else if (tCtab[t2i][i] != null) {
                tBtab[t][i] = new int[tCtab[t2i][i].length];
            }
        }
        int ind, a2;
        for (int i = 0; i < atomCount; i++) {
            if (tCtab[t1i][i] != null) {
                for (int j = 0; j < tCtab[t1i][i].length; j++) {
                    tBtab[t][i][j] = tBtab[t1i][i][j];
                    a2 = getTCtabAtomIndex(i, j, t);
                    ind = getTCtabIndex(a2, i, t);
                    tBtab[t][a2][ind] = tBtab[t1i][i][j];
                }
            } else if (tCtab[t2i][i] != null) {
                for (int j = 0; j < tCtab[t2i][i].length; j++) {
                    tBtab[t][i][j] = tBtab[t2i][i][j];
                    a2 = getTCtabAtomIndex(i, j, t);
                    ind = getTCtabIndex(a2, i, t);
                    tBtab[t][a2][ind] = tBtab[t2i][i][j];
                }
            }
        }
    }
    
    /* Compares the final tautomer "ti" electron count to the original
     * molecule's electron count.
     */
    private boolean isTautomerRight(int ti) {
        if (!isAromaticPathAlternate(ti)) { return false; }
        
        int ChildECount;
        int ParentECount;
        int hBalance;
        int ad;
        
        ChildECount = 0;
        ParentECount = 0;
        hBalance = 0;
        
        // One electron-count entry per atom is rebuilt on every call; atoms with no
        // connection-table row keep 0 and are skipped below.
        tECount[ti] = new int[atomCount];
        
        ad = 0;
        for (int i = 0; i < atomCount; i++) { // check all atoms
            if (tCtab[ti][i] != null) { 
                boolean find = false; // whether aromatic bond is in the valence shell
                int childInc;
                int parentInc;
                ad = 0;
                childInc = 0;
                for (int j = 0; j < tBtab[ti][i].length; j++) { // iterate over neighbours
                    int bt = tBtab[ti][i][j];
                    int aj = tCtab[ti][i][j];
                    // This also catches the -100 marker, so a tautomer with any bond still unset
                    // is rejected here.
                    if (bt <= 0) { return false; } // bond type not set
                    if (bt == 4) { // aromatic bond
                        if (!isArA(i) || !isArA(aj)) { return false; } // aromatic bond only between aromatic atoms
                        find = true;
                    }
                    else if (bt == 3) { // triple bond
                        if (isTenValencedNitrogen(i, aj)) { return false; }
                        ad += tBtab[ti][i][j];
                        childInc += tBtab[ti][i][j];
                    }
                    else { // single or double bond
                        ad += tBtab[ti][i][j];
                        childInc += tBtab[ti][i][j];
                    }
                }
                parentInc = getParentECount(i);
                ParentECount += parentInc;
                if (find) {
                    /* if aromatic bond found, add remaining electron number to childInc */
                    childInc += (parentInc - ad);
                }
                ChildECount += childInc;
                tECount[ti][i] = childInc;
                // Only donor/acceptor atoms of this tautomer (or its parents) may change count,
                // and never for type 2. getHCountChange clears falseTautomer on entry, so it must
                // be read right after each call.
                if (childInc != parentInc) {
                    if (!isADTauAtom(ti, i)) { return false; }
                    if (tautomerType == 2) { return false; }
                    hBalance += getHCountChange(i, ti, childInc, parentInc);
                    if (falseTautomer) { return false; }
                }
            }
        }
        /* correction depending on the actual donor/acceptor types */
        if (tautomerType == 1 || tautomerType == 3) {
            ChildECount -= getBondCorr();
        }
        if (ChildECount == ParentECount  && hBalance == 0) {
            return true;
        }
        return false;
    }
    
    /*
     * Checks whether a triple bond between i and aj is attached to a nitrogen
     * whose parent electron count is above 4.
     */
    private boolean isTenValencedNitrogen(int i, int aj) {
        if (protonC[i] == 7) { // if i is a Nitrogen, check the parent valence
            if (getParentECount(i) > 4) { return true; } // wrong structure
        }
        else if (protonC[aj] == 7) {
            if (getParentECount(aj) > 4) { return true; } // wrong structure
        }
        return false;
    }
    
    private boolean isExocyclicDBond(int ai, int aj, int bt) {
        if (isArA(ai) && !isArA(aj) && bt > 1) {
            return true;
        }
        if (isArA(aj) && !isArA(ai) && bt > 1) {
            return true;
        }
        if (HBDA.charge.isInRing[ai] && !HBDA.charge.isInRing[aj] && bt > 1) {
            return true;
        }
        if (HBDA.charge.isInRing[aj] && !HBDA.charge.isInRing[ai] && bt > 1) {
            return true;
        }
        return false;
    }
    
    /**
     * Electron count correction for the actual donor/acceptor type pair.
     */
    private int getBondCorr() {
        if (ActDonorType == 2 && ActAcceptorType == 5) {
            return -2;
        }
        else if (ActDonorType == 2 && ActAcceptorType == 3) {
            return -2;
        }
        else if (ActDonorType == 3 && ActAcceptorType == 4) {
            return 2;
        }
        else if (ActDonorType == 6 && ActAcceptorType == 6) {
            return -2;
        }
        else if (ActDonorType == 7 && ActAcceptorType == 7) {
            return 2;
        }
        return 0;
    }
    
    private int getHCountChange(int a, int ti, int cInc, int pInc) {
        // The path runs from the acceptor at index 0 to the donor at the last index.
        falseTautomer = false;
        int L = tPath[ti].length;
        int don = tPath[ti][L - 1];
        int acc = tPath[ti][0];
        // In this case the donor loses one H and the acceptor gains one, so hBalance sums to 0
        // only when both ends change. A change on any other atom rejects the tautomer.
        if (isHSender(don)) {
            if (a == don) {
                return -1;
            }
            else if (a == acc) {
                return 1;
            }
            else {
                falseTautomer = true;
                return 0;
            }
        }
        // A changed charge accounts for the changed electron count, so the atom is accepted with
        // no H change.
        if (chargeFlag) {
            int chiledChg = getChildCharge(a, ti);
            int parentChg = getParentCharge(a);
            if (chiledChg != parentChg) {
                return 0;
            }
        }
        // Without a charge change, a gain is only accepted as a lost radical and a loss only as a
        // new radical. Anything else marks the tautomer false.
        if (cInc > pInc) {
            if (isDeRadicalized(a, ti)) { return 0; }
            falseTautomer = true;
            return 0;
        }
        else if (cInc < pInc) {
            if (isRadicalized(a, ti)) { return 0; }
            falseTautomer = true;
            return 0;
        } else {
            falseTautomer = true;
            return 0;
        }
    }

    private boolean isRadicalized(int a, int tChild) {
        if (!radicalExist) { return false; }
        // Donor type 1 lets only the acceptor become a radical; type 6 lets either path end.
        if (ActDonorType == 1) {
            int acc = tPath[tChild][0];
            if (a == acc) {
                return true;
            }
        }
        if (ActDonorType == 6) {
            int don = tPath[tChild][tPath[tChild].length - 1];
            int acc = tPath[tChild][0];
            if (a == don || a == acc) {
                return true;
            }
        }
        return false;
    }

    private boolean isDeRadicalized(int a, int tChild) {
        if (!radicalExist) { return false; }
        if (ActDonorType == 1) {
            int don = tPath[tChild][tPath[tChild].length - 1];
            if (a == don) {
                return true;
            }
        }
        return false;
    }
    
    private int getResonantBondType(int a, int b, int texist) {
        int ind = 0;
        try {
            // An atom with no row in this tautomer throws on .length and falls back to the
            // molecule bond via bHtab. An atom that has a row but no neighbour b gives -1.
            while (ind < tCtab[texist][a].length) { // inside the tautomers bond table
                if (tCtab[texist][a][ind] == b) {
                    return tBtab[texist][a][ind];
                }
                ind += 1;
            }
            return -1;
        }
        /* no connection table for this atom: use the bond of the molecule */
        catch (NullPointerException e) {
            return oMol.getBond(bHtab[a][b]).getType();
        }
    }

    
    private int getParentBType(int a, int b) {
        if (tautomerType == 1) { // 1 tautomer
            return oMol.getBond(bHtab[a][b]).getType();
        }
        else if (tautomerType == 2) { // 2 tautomer
            int p = parentT1;
            // Type 2 looks in parentT1 first, then parentT2. A missing row in one parent is
            // ignored so the other is still searched.
            for (int i = 0; i < 2; i++) { // check both parents
                int ind = 0;
                try {
                    while (ind < tCtab[p][a].length) { // inside the tautomers bond table
                        if (tCtab[p][a][ind] == b) {
                            return tBtab[p][a][ind];
                        }
                        ind += 1;
                    }
                } catch (NullPointerException e) {}
                p = parentT2;
            }
            return -1;
        }
        else if (tautomerType == 3) { // 3 tautomer
            int ind = 0;
            try {
                while (ind < tCtab[parentT1][a].length) { // inside the tautomers bond table
                    if (tCtab[parentT1][a][ind] == b) {
                        return tBtab[parentT1][a][ind];
                    }
                    ind += 1;
                }
                return -1;
            } catch (NullPointerException e) {
                return -1;
            }
        }
        return -1;
    }
    
    /**
     * Returns with the bond type of (a,b) bond in the states of the "tChild" index
     * @param a    1st atom
     * @param b    2nd atom
     * @param tChild    index of the child substructure
     * @return     bond type of (a,b) bond in tautomer "tChild", -1 if not found
     */
    private int getChildBondType(int a, int b, int tChild) {
        int ind = 0;
        try {
            while (ind < tCtab[tChild][a].length) { // inside the child bond table
                if (tCtab[tChild][a][ind] == b) {
                    return tBtab[tChild][a][ind];
                }
                ind += 1;
            }
            return -1;
        } catch (NullPointerException e) {
            return -1;
        }
    }
    
    /**
     * Checks whether atom "a" is a donor/acceptor that takes part in
     * tautomer "ti" or in its parents.
     * @param ti tautomer index
     * @param a atom index
     */
    private boolean isADTauAtom(int ti, int a) {
        int ai = getDonAccIndex(a);
        if (ai == -1) { return false; }
        if (tautomerType == 1) {
            if (tAtoms[ti][ai] != 0) {
                return true;
            }
        } else if (tautomerType == 3) {
            if (tAtoms[parentT1][ai] != 0  || tAtoms[ti][ai] != 0) {
                return true;
            }
        } else if (tautomerType == 2) {
            if (tAtoms[parentT1][ai] != 0 || tAtoms[parentT2][ai] != 0) {
                return true;
            }
        }
        return false;
    }
    /**
     * Builds the neighbour rows of the new tautomer in slot tautomerCount. Rows of t1i are copied
     * first; t2i only fills atoms t1i lacks. For atoms both parents share, t1i's neighbour order
     * is kept and commonParentAtom is set.
     */
    private void setCombinedTCtab(int t1i, int t2i) {
        commonParentAtom = false;
        boolean cf = chargeFlag;
        boolean rf = allowPosResonance;
        for (int i = 0; i < atomCount; i++) {
            if (tCtab[t1i][i] != null) {
                tCtab[tautomerCount][i] = new int[tCtab[t1i][i].length];
                for (int j = 0; j < tCtab[t1i][i].length; j++) {
                    tCtab[tautomerCount][i][j] = tCtab[t1i][i][j];
                }
            }
        }
        for (int i = 0; i < atomCount; i++) {
            if (tCtab[t2i][i] != null) {
                if (tCtab[tautomerCount][i] == null) {
                    tCtab[tautomerCount][i] = new int[tCtab[t2i][i].length];
                    for (int j = 0; j < tCtab[t2i][i].length; j++) {
                        tCtab[tautomerCount][i][j] = tCtab[t2i][i][j];
                    }
                }
                else {
                    commonParentAtom = true;
                }
            }
        }
    }
        
    /**
     * -100 marks a bond not yet set. Rows match the tCtab rows in length, so tBtab[ti][i][j] is
     * the bond to tCtab[ti][i][j].
     */
    private void setEmptyTBtab(int ti) {
        /*
         * Mark all bonds of the tautomer as not yet set (-100)
         */
        for (int i = 0; i < atomCount; i++) {
            if (tCtab[ti][i] != null) {
                tBtab[ti][i] = new int[tCtab[ti][i].length];
                for (int j = 0; j < tCtab[ti][i].length; j++) {
                    tBtab[ti][i][j] = -100;
                }
            }
        }
    }
    /* Copies the fixed bonds of both parents 't1i' and 't2i' to the new tautomer */
    private void setFixTBonds(int t1i, int t2i) {
        int t = tautomerCount;
        int size = dCount + aCount;
        falseTautomer = false;
        try {
            // set fixations of 1st parent
            for (int i = 0; i < size; i++) {
                /* if the 'i' element of tAtoms is 1 or -1, the bonds of
                 * the donor or acceptor atom ai must be fixed
                */ 
                if (tAtoms[t1i][i] == 1 || tAtoms[t1i][i] == -1) {
                    // Each fixed bond is written from both ends so the two entries of a bond stay
                    // equal.
                    int ai = getDonAccAtom(i);
                    /* 
                     * modify j indexed bond types of ai donor or acceptor
                    */
                    for (int j = 0; j < tCtab[t1i][ai].length; j++) {
                        tBtab[t][ai][j] = tBtab[t1i][ai][j];
                        /* 
                         * set the other side of the bond as well
                        */
                        int a2 = getTCtabAtomIndex(ai, j, t);
                        int ind = getTCtabIndex(a2, ai, t);
                        tBtab[t][a2][ind] = tBtab[t1i][ai][j];    
                    }
                }
            }
        } catch (NullPointerException e) {
            falseTautomer = true;
            return;
        }
        try {
            // set fixations of 2nd parent and compare with previous
            for (int i = 0; i < size && !falseTautomer; i++) {
                if (tAtoms[t2i][i] == 1 || tAtoms[t2i][i] == -1) {
                    int ai = getDonAccAtom(i);
                    for (int j = 0; j < tCtab[t2i][ai].length; j++) {
                        int a2 = getTCtabAtomIndex(ai, j, t);
                        /* if the other atom of the bond is a donor/acceptor of the 1st parent,  
                         *  the new fixed bonds must be the same */
                        int adInd = getDonAccIndex(a2);
                        if (adInd != -1) {
                            // A bond already fixed by the 1st parent must get the same type from
                            // the 2nd. On a mismatch the row is still finished, then the outer
                            // loop stops.
                            if (tAtoms[t1i][adInd] != 0) {
                                if (tBtab[t2i][ai][j] != tBtab[t][ai][j]) {
                                    falseTautomer = true;
                                }
                            }
                        }
                        tBtab[t][ai][j] = tBtab[t2i][ai][j];
                        int ind = getTCtabIndex(a2, ai, t);
                        tBtab[t][a2][ind] = tBtab[t2i][ai][j];
                    }
                }
            }
        } catch (NullPointerException e) {
            falseTautomer = true;
            return;
        }
    }
    
    private void setNotFixBonds(int ti) {
        boolean ready = false;
        int e0 = 0;
        // Repeats passes until a pass attempts as many unset bonds as the one before. Each pass
        // can set bonds that depend on neighbours set earlier. Example: 10, then 4, then 4
        // attempts stop the loop with 4 bonds left at -100, which isTautomerRight then rejects. A
        // first pass with nothing unset ends at once.
        while (!ready) {
            int e = 0;
            for (int i = 0; i < atomCount; i++) {
                /* iterate over atoms */
                if (tCtab[ti][i] != null) {
                    for (int j = 0; j < tBtab[ti][i].length; j++) {
                        /* iterate over connections */
                        if (tBtab[ti][i][j] == -100) {
                            /* no bond-type generated yet */
                            int a2 = getTCtabAtomIndex(i, j, ti);
                            tBtab[ti][i][j] = getNotFixBondType(i, a2, ti);
                            int ind = getTCtabIndex(a2, i, ti);
                            // Mirror the value so the other end is not visited again as unset.
                            tBtab[ti][a2][ind] = tBtab[ti][i][j];
                            e++;
                        }
                    }
                }
            }
            if (e == e0) {
                ready = true;
            } else {
                e0 = e;
            }
        }                    
    }
    private int getNotFixBondType(int a1, int a2, int ti) {
        // fixBondType is an output of isChangeAbleBond. It is reset first so a value from an
        // earlier bond is not reused.
        fixBondType = -1;
        if (isChangeAbleBond(a1, a2, ti)) {
            if (fixBondType != -1) {
                return fixBondType;
            }
            return getTBtabValue(a1, a2, ti);
        } else {
            // Not changeable: the bond stays unset for a later pass.
            return -100;
        }
    }
    
    private int getTCtabIndex(int a1, int a2, int ti) {
        try {
            for (int i = 0; i < tCtab[ti][a1].length; i++) {
                if (tCtab[ti][a1][i] == a2) { return i; }
            }
            return -1;
        }
        catch (NullPointerException e) {
            return -1;
        }
    }
    
    private int getTCtabAtomIndex(int ai, int aai, int ti) {
        return tCtab[ti][ai][aai];
    }
    
    private boolean isChangeAbleBond(int a1, int a2, int ti) {
        /* if both atoms are aromatics */
        if (isArA(a1) && isArA(a2)) {
            /* allowed if one of the atoms is the first path atom of a base tautomer */
            if (baseTautomer && (tPath[ti][0] == a1 || tPath[ti][0] == a2)) {
                fixBondType = 1;
                return true;
            }
        }
        else {
            /* both atoms are on the path */
            if (isPathBond(a1, a2, ti)) {
                if (isCommonBond(a1, a2)) {
                    if (isFixAbleCommonBond(a1, a2)) {
                        return true;
                    }
                    return false;
                }
                // isSeparatorBond sets mainPath as a side effect, and isNbPathBondExist reads it
                // next, so this order must stay.
                if (isSeparatorBond(a1, a2, ti)) {
                    fixBondType = getBondType(a1, a2);
                    return true;
                }
                if (isNbPathBondExist(a1, a2, mainPath)) {
                    return true;
                }
                return false;
            }
            /* not both atoms are on the path */
            else if (isRestBond(a1, a2, ti)) {
                fixBondType = getBondType(a1, a2);
                return true;
            }
        }
        if (isCrossBond(a1, a2, ti)) {
            if (isFixAbleCrossBond(a1, a2, ti)) {
                return true;
            }
            return false;    
        }
        else {
            if (isFixableBond(a1, a2, ti)) {
                return true;
            }
            return false;
        }
    }
    
     
    private boolean isPathBond(int a1, int a2, int ti) {
        if (isPathAtom(a1, ti) && isPathAtom(a2, ti)) {
            return true;
        }
        return false;
    }
    
    private boolean isRestBond(int a1, int a2, int ti) {
        if (isPathAtom(a1, ti) && isPathAtom(a2, ti)) {
            return false;    
        }
        return true;
    }
    
    private boolean isSeparatorBond(int a1, int a2, int ti) {
        // For a base tautomer the main path is its own path.
        if (baseTautomer) { mainPath = ti; return false; } // not valid for base tauts
        int t = parentT1; // checked path
        int c = 0;
        int p1 = -1;
        int p2 = -1;
        for (int i = 0; i < 2; i++) {
            /* main atom of the bond */
            for (int j = 0; j < tPath[t].length; j++) {
                if (tPath[t][j] == a1) { 
                    c += 1;
                    p1 = t;
                    mainPath = p1;
                }
            }
            for (int j = 0; j < tPath[t].length; j++) {
                if (tPath[t][j] == a2) {
                    c += 1;
                    p2 = t;
                    mainPath = p2;
                }
            }
            t = parentT2;
        }
        // True only when each atom appears once, on different parent paths. mainPath is left at
        // the last parent in which either atom was found.
        if (c == 2 && p1 >= 0 && p2 >=0 && p1 != p2) {
            /* the two atoms are on different parent paths */
            return true;
        }
        return false;
    }
    
    private boolean isCommonBond(int a1, int a2) {
        if (baseTautomer) { return false; }
        if (isCombinedPathAtom(a1) && isCombinedPathAtom(a2)) {
            return true;
        }
        return false;
    }
    
    private boolean isCombinedPathAtom(int a) {
        int t = parentT1;
        int c = 0;
        for (int i = 0; i < 2; i++) { // check both parents
            for (int j = 0; j < tPath[t].length; j++) {
                if (tPath[t][j] == a) {
                    c += 1;
                }
            }
            t = parentT2;
        }
        // An atom on both parent paths counts 2 when it appears once in each.
        if (c == 2) {
            return true;
        }
        return false;
    }
    
    /**
     * Searches for an already set neighbouring bond of a1 or a2 on the main path
     * and fixes the (a1, a2) bond based on it.
     * @param a1 one side of the changeable bond
     * @param a2 other side of the changeable bond
     * @param mPath index of the main path
     * @return true if such a neighbouring bond was found
     */
    private boolean isNbPathBondExist(int a1, int a2, int mPath) {
        int a = a1;
        int aa = a2;
        int ti = mPath;
        for (int j = 0; j < 2; j++) {
            // Looks at a1's neighbours first, then a2's. The first neighbour on the main path
            // whose bond is already set decides this bond. Requires rows for both atoms in the
            // main-path tautomer.
            for (int i = 0; i < tCtab[mPath][a].length; i++) {
                int nb = tCtab[mPath][a][i];
                if (nb != aa) {
                    if (isMainPathAtom(nb, mPath)) {
                        if (isMainPathBond(a1, nb, mPath)) {
                            if (tBtab[ti][a][i] != -100) {
                                fixSinglePathBond(a, aa, i, ti);
                                return true;
                            }
                        }
                    }
                }
            }
            a = a2;
            aa = a1;
        }
        return false;
    }

    /**
     * Sets the bond between a and aa (a, aa) based on the fixed bond between a, b
     * @param a atom of the path
     * @param aa atom of the path fixed in bond with a
     * @param i CtabAtom index of a
     * @param ti tautomer state of a
     */
    private void fixSinglePathBond(int a, int aa, int i, int ti) {
        int bt = getBondType(aa, a); // a-b changeable bond type
        // Bonds along the path alternate: if the neighbouring bond went down, this one goes up;
        // otherwise it goes down, but not below single. Examples: bt 1 next to a decreased bond
        // gives 2; bt 2 next to a non-decreased one gives 1.
        if (isNbDecreased(a, i, ti)) { // if other a-b(fixed) bond is decreased
            fixBondType = bt + 1; // increase this one
        }
        else {
            if (bt > 1) {
                fixBondType = bt - 1; // otherwise decrease
            } else {
                fixBondType = bt; // except it's 1
            }
        } 
    }
    
    
    private boolean isNbDecreased(int a, int nbi, int ti) {
        int bt1;
        int bt2;
        int nb = tCtab[ti][a][nbi];
        bt1 = getBondType(a, nb);
        bt2 = tBtab[ti][a][nbi];
        // An aromatic original bond counts as decreased only when it is now single.
        if (bt1 > 3) {
            if (bt2 == 1) { return true; }
            return false;
        }
        if (bt1 > bt2) {
            return true;
        }
        return false;
    }  
    
    /**
     * Checks whether atom "ai" is the donor at the end of the path of
     * tautomer "ti" (only for tautomer types 1 and 3).
     * @param ti tautomer index
     * @param ai atom index
     */
    private boolean isSingleBondAllowed(int ti, int ai) {
        if (tautomerType == 1 || tautomerType == 3) {
            int don = tPath[ti][tPath[ti].length - 1];
            if (ai == don) { return true; }
        }
        return false;
    }
    
    private boolean isDBondAble(int tnew, int a) {
        int t = HBDA.charge.pg.carboxy[a];
        if (isArA(a)) {
            // Parses as (type not 2 and not 6) or not the path donor. So an aromatic atom is
            // refused only as the donor of type 2/6, or when isSingleBonded holds.
            if (ActDonorType != 2 && ActDonorType != 6 || !isSingleBondAllowed(tnew, a)) {
                if (!isSingleBonded(a)) {
                    return true;
                }
                return false;
            }
            return false;
        }
        // Atoms with carboxy codes 1000 or 1100 may take a double bond only when resonance
        // structures are requested. The array is read before the aromatic test, so it must cover
        // every atom index.
        if (t != 1000 && t != 1100) {
            return true;
        }
        if (getResStructures) {
            return true;
        }
        return false;
    }
    
    private boolean isPyrNoxide(int a) {
        if (HBDA.charge.pg.carboxy[a] == 1200) {
            return true;
        }
        return false;
    }
    
    private int getPrevPathAtom(int ai, int tIndex) {
        int aindex = getPathAtomIndex(ai, tIndex);
        // -1 for the first path atom or an atom not on the path.
        if (aindex != -1 && aindex != 0) {
            return tPath[tIndex][aindex - 1];
        }
        return -1;
    }
    
    private int getNextPathAtom(int ai, int tIndex) {
        int aindex = getPathAtomIndex(ai, tIndex);
        // Must not be called with the last path atom, which has no next entry.
        if (aindex != -1) {
            return tPath[tIndex][aindex + 1];
        }
        return -1;
    }
    
    private int getPathAtomIndex(int ai, int tIndex) {
        for (int i = 0; i < tPath[tIndex].length; i++) {
            if (tPath[tIndex][i] == ai) {
                return i;
            }
        }
        return -1;
    }
    
    protected boolean isAcceptor(int a) {
        for (int i = 0; i < aCount; i++) {
            if (Acceptors[i] == a) {
                return true;
            }
        }
        return false;
    }
    
    protected boolean isDonor(int a) {
        for (int i = 0; i < dCount; i++) {
            if (Donors[i] == a) {
                return true;
            }
        }
        return false;
    }
    
    private int getDonorIndex(int d) {
        for (int i = 0; i < dCount; i++) {
            if (Donors[i] == d) {
                return i;
            }
        }
        return -1;
    }
    
    private int getAcceptorIndex(int a) {
        for (int i = 0; i < aCount; i++) {
            if (Acceptors[i] == a) {
                return i;
            }
        }
        return -1;
    }
    
    private int getDonAccAtom(int DonAccIndex) {
        return DonAcc[DonAccIndex];
    }
    
    private int getDonAccIndex(int a) {
        // The position in DonAcc is the column index used in tAtoms.
        for (int i = 0; i < dCount + aCount; i++) {
            if (DonAcc[i] == a) {
                return i;
            }
        }
        return -1;
    }
    
    /* base tautomer: own path; otherwise the paths of both parents */
    private boolean isPathAtom(int a, int tIndex) {
        if (baseTautomer) {
            for (int i = 0; i < tPath[tIndex].length; i++) {
                if (tPath[tIndex][i] == a) {
                    return true;
                }
            }
        } else {
            int t = parentT1;
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < tPath[t].length; j++) {
                    if (tPath[t][j] == a) {
                        return true;
                    }
                }
                t = parentT2;
            }
        }
        return false;
    }
    
    private boolean isMainPathAtom(int a, int pi) {
        for (int i = 0; i < tPath[pi].length; i++) {
            if (tPath[pi][i] == a) {
                return true;
            }
        }
        return false;
    }
    
    /* checks whether nb is next to a1 on path pIndex */
    private boolean isMainPathBond(int a1, int nb, int pIndex) {
        int ind = 0;
        int L = tPath[pIndex].length;
        for (int i = 0; i < L; i++) {
            if (tPath[pIndex][i] == a1) {
                ind = i;
            }
        }
        if (ind - 1 >= 0 && tPath[pIndex][ind - 1] == nb) {
            return true;
        }
        if (ind + 1 < L && tPath[pIndex][ind + 1] == nb) {
            return true;
        }
        return false;
    }

    private boolean isAllowedCouple(int don, int acc, int ti) {
        int donChg, accChg, an1, an2;
        donChg = getParentCharge(don);
        accChg = getParentCharge(acc);

        if (getResStructures && methylDonor) {
            return false;
        }

        an1 = protonC[don];
        an2 = protonC[acc];

        if (dominantTautomerization) {
            int rdc = 0;
            if (radicalExist) {
                rdc = getParentRCount(don);
            }
            if (biasedDonor[don] == 1 && rdc == 0) {
                if (!isMicropKaCorrect(don)) return false;
            } else if (notSpontanDonor[don] == -1 &&
                       accChg == 0 && rdc == 0) {
                return false;
            }
            if (notSpontanAcceptor[acc] == -1) {
                return false;
            }
            if (isAraCAcc(acc)) {
                return false;
            }
        }

        if (!getResStructures && chargeFlag) {
            // A charged atom can donate a proton only
            // if there is another charged atom in the molecule
            if (accChg != 0 && donChg == 0) {
                return false;
            }
            if (accChg == 0 && donChg != 0) {
                return false;
            }
        }

        int donLPc = getParentLPCount(don);

        int rDon = getParentRCount(don);
        int rAcc = getParentRCount(acc);

        if (rDon > 0 || rAcc > 0) {
            return true;
        }

        // A negative donor with a positive acceptor is always allowed. Two like-charged partners
        // are never allowed.
        if (donChg < 0 && accChg > 0) {
            return true;
        } else if (donChg > 0 && accChg > 0) {
            return false;
        } else if (donChg < 0 && accChg < 0) { 
            return false;
        } else if (an1 == 6 && accChg > 0) {
            if (isArA(don)) {
                return true;
            } else if (isDBCarbon(don)) {
                return true;
            } else {
                return false;
            }
        } else if (!getResStructures && isArA(acc) && donChg == 0 && donLPc == 0
                   && rDon == 0 && getParentHCount(don) == 0) {
            return false;
        }

        // From here on the donor is neutral or positive and the acceptor neutral or negative.
        if (donChg >= 0 && accChg <= 0) {
            if (donChg > 0 && accChg == 0) {
                return true;
            }
            // A neutral carbon-to-carbon shift is allowed only for resonance structures.
            if (an1 == 6 && an2 == 6) {
                if (getResStructures) {
                    return true;
                }
                return false;
            }
            if (an1 == 6) {
                if (getResStructures) {
                    return true;
                }
                if (!isACEdgeCorrect(ti)) {
                    return false;
                }
                if (isRingEtenHdonor(don, donChg)) {
                    return false;
                }
                return true;
            } else if (an2 == 6 && isArA(acc)) {
                if (getResStructures) {
                    return true;
                }
                if (protectAromacity) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    private boolean isEtenEdonor(int cDon, int dChg) {
        if (protonC[cDon] != 6) {
            return false;
        }
        int n = nbCount[cDon] + getParentHCount(cDon);
        if (dChg < 0 && n == 2 && HBDA.charge.isInRing[cDon]) {
            return true;
        }
        return false;
    }

    /**
     * A neutral ring carbon that carries hydrogen and has fewer than four connections.
     */
    private boolean isRingEtenHdonor(int cDon, int dChg) {
        if (protonC[cDon] != 6) {
            return false;
        }
        int hc = getParentHCount(cDon);
        if (hc == 0) {
            return false;
        }
        int n = nbCount[cDon] + hc;
        if (dChg == 0 && n < 4 && HBDA.charge.isInRing[cDon]) {
            return true;
        }
        return false;
    }

    /**
     * True for a neutral carbon with fewer than four connections, or a negative carbon with
     * exactly two.
     */
    private boolean isDBCarbon(int don) {
        int n = nbCount[don] + getParentHCount(don);
        int chg = getParentCharge(don);
        int pc = protonC[don];
        if (pc == 6) {
            if (n < 4 && chg == 0) {
                return true;
            } else if (n == 2 && chg < 0) {
                return true;
            }
        }
        return false;
    }

    // Accepts a donor with four neighbours only if its microscopic pKa is at most 17
    private boolean isMicropKaCorrect(int don) {
        if (tautomerType == 3) {
            int n = nbCount[don] + getParentHCount(don);
            if (n == 4) {
                Molecule m;
                // protectExpH is switched off only to build the parent tautomer and is restored
                // before any return.
                boolean p = protectExpH;
                protectExpH = false;
                m = createTMolecule(parentT1, true);
                this.ionizer = new Ionizer();
                this.ionizer.setpKaPrefixType(1);
                m.dearomatize();
                m.aromatize(MoleculeGraph.AROM_BASIC);
                ionizer.setMolecule(m);
                ionizer.setLargeModelFlag(true);
                ionizer.setTautomerCalculationFlag(true);
                ionizer.micropKaCalc = true;
                ionizer.calculatepKa(0);
                ionizer.setLargeModelFlag(false);
                ionizer.setTautomerCalculationFlag(false);
                double apKa = ionizer.getpKa(don, -1);
                protectExpH = p;
                if (Double.isNaN(apKa)) {
                    return false;
                }
                if (apKa > 17.0) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * A carbon acceptor is rejected if it gains an aromatic bond once the parent tautomer is
     * aromatized. This applies only for tautomerType 3.
     */
    private boolean isAraCAcc(int acc) {
        if (tautomerType == 3) {
            if (protonC[acc] == 6) {
                Molecule m;
                boolean p = protectExpH;
                protectExpH = false;
                m = createTMolecule(parentT1, true);
                m.aromatize(MoleculeGraph.AROM_BASIC);
                MolAtom a = m.getAtom(acc);
                protectExpH = p;
                if (a.hasAromaticBond()) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isCommonNbExist(int a, int d) {
        // cHtab entries at or above atomCount are hidden atoms and are never matched. Filtering
        // only a's list is enough, because a hidden index can then never be equal.
        for (int i = 0; i < cHtab[a].length; i++) {
            if (cHtab[a][i] >= atomCount) continue; //hidden atom
            for (int j = 0; j < cHtab[d].length; j++) {
                if (cHtab[a][i] == cHtab[d][j]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True only for two atoms of the same element, each with one neighbour, with equal charge and
     * radical count, not an isotope pair, and sharing a neighbour.
     */
    private boolean isHiddenSymmetric(int a, int d) {
        if (protonC[a] !=  protonC[d]) {
            return false;
        }
        if (isIsotopeCouple(a, d)) { //unreal symmetry only
            return false;   
        }
        if (nbCount[a] != 1) { 
            return false;
        }
        if (nbCount[d] != 1) { 
            return false;
        }
        if (initCharge[a] != initCharge[d]) {
            return false;
        }
        if (initRCount[a] != initRCount[d]) {
            return false;
        }
        if (isCommonNbExist(a, d)) {
            return true;
        }
        return false;
    }

    private boolean isIsotopeCouple(int don, int acc) {
        if (protonC[don] == protonC[acc]) {
            if (mass[don] != mass[acc]) {
                return true;
            }
        }
        return false;
    }

    private boolean createDelocIsland(int donor, int acceptor) {
        if (donor == acceptor) {
            return false;
        }
        // A carbon-carbon couple is only considered when charges or radicals are present.
        if (!chargeFlag && !radicalExist) {
            if (protonC[donor] == 6 && protonC[acceptor] == 6) {
                return false;
            }
        }

        // Swapping a proton between two equivalent terminal atoms on one centre gives the same
        // structure, so such pairs are skipped.
        if (allowSymmetryFiltering) {
            if (isHiddenSymmetric(acceptor, donor)) {
                return false;
            }
        }

        boolean stop = false;
        int i = 0;
        int s = 0;
        int[] p = null;
        // t is the tautomer slot this pair writes into. It is refreshed after the adjacent-atom
        // step, because storing a neighbour couple may advance tautomerCount.
        int t = tautomerCount;
        int resA = -1;
        int resB = -1;
        int caseCount = 0;

        restrict = false;
        // For adjacent donor and acceptor, the direct two-atom couple is tried first. A non-ring,
        // non-aromatic neighbour pair stops here. Otherwise the search resumes with the direct
        // bond blocked.
        if (isNbAtoms(donor, acceptor)) {
            if (OpenChine && !chargeFlag && !radicalExist) {
                return false;
            }
            if (setResNeighBours(donor, acceptor)) {
                calcDelocPath(acceptor, resA, resB);
                if (isContiniousIsland(donor)) {
                    storeSimpleADorAAorDD(donor, acceptor, t);
                }
            }
            t = tautomerCount;
            if (OpenChine) {
                return true;
            }
            restrict = true;
            resA = donor;
            resB = acceptor;
        }

        // Retry loop. The first path found is saved in p. Each later pass blocks one bond of that
        // path (p[k+1] to p[k]) and searches again, so a different route between the same pair can
        // be tested. For example, a saved path of 5 atoms (s = 2) allows passes up to k = L - 2 =
        // 3. A path with s <= 0 gets only one retry, which blocks p[2] to p[1].
        int k = 0;
        int L = 0;
        while (!stop) {
            calcDelocPath(acceptor, resA, resB);
            if (isContiniousIsland(donor)){
                setResPath(donor, acceptor);
                if (isPathTauable(t, donor)) {
                    return true;
                }
                if (k == 0) {
                    p = new int[tPath[t].length];
                    for (int j = 0; j < tPath[t].length; j++) {
                        p[j] = tPath[t][j];
                    }
                    s = p.length - 3;
                    L = p.length;
                }
                if (s > 0) {
                    if (k <= L - 2) {
                        resA = p[k + 1];
                        resB = p[k];
                        restrict = true;
                    } else {
                        stop = true;
                    }
                } else {
                    if (k == 0) {
                        restrict = true;
                        resA = p[2];
                        resB = p[1];
                    } else {
                        stop = true;
                    }
                }
            } else {
                if (k == 0) {
                    stop = true;
                } else if (s > 0) {
                    if (k <= L - 2) {
                        resA = p[k + 1];
                        resB = p[k];
                        restrict = true;
                    } else {
                        stop = true;
                    }
                } else {
                    stop = true;
                }
            }
            k++;
        }
        return false;
    }

    /**
     * Tests the low bit, so negative odd values also return true.
     */
    protected boolean isOddNumber(int d) {
        int y = d & 1;
        if (y == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Resets OpenChine on every call. OpenChine is set only for adjacent atoms that are neither
     * both aromatic nor both in a ring.
     */
    private boolean isNbAtoms(int a1, int a2) {
        OpenChine = false;
        for (int i = 0; i < cHtab[a1].length; i++) {
            if (cHtab[a1][i] == a2) {
                if (isArA(a1) && isArA(a2)) {
                    return true;
                } else if (HBDA.charge.isInRing[a1]
                           && HBDA.charge.isInRing[a2]) {
                    return true;
                } else {
                    OpenChine = true;
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isContiniousIsland(int donor) {
        boolean find = false;
        for (int m = 0; m < sphereSize; m++) {
            if (!find) {
                if (sAtom[m] == donor) {
                    find = true;
                }
            }
        }
        if (!find) {
            return false;
        }
        return true;
    }

    /**
     * A direct two-atom path (acceptor, donor) is stored only if the bond is multiple, both atoms
     * are charged, or the donor has a lone pair or a radical.
     */
    private boolean setResNeighBours(int don, int acc) {
        boolean allowed = false;
        if (getBondType(don, acc) != 1) {
            allowed = true;
        } else if (getParentCharge(don) != 0 && getParentCharge(acc) != 0) {
            allowed = true;
        } else if (getParentLPCount(don) != 0) {
            allowed = true;
        } else if (getParentRCount(don) != 0) {
            allowed = true;
        }

        if (allowed) {
            tPath[tautomerCount] = new int[2];
            tPath[tautomerCount][0] = acc;
            tPath[tautomerCount][1] = don;
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the path by following the parent links in di from a distance-1 atom until the donor
     * is reached. endAtom marks atoms already walked as -1 so they are not re-entered. The stored
     * path runs from acceptor (index 0) to donor (last index).
     */
    private void setResPath(int donor, int acceptor) {
        int aStart;
        int aDest = donor;
        int pLe;
        int b;
        int root;
        int a;
        int[] endAtom = new int[atomCount];
        int[] path = new int[atomCount];
        boolean find;
        path[0] = acceptor;
        find = false;
        pLe = 0;
        for (int i = 0; i < sphereSize; i++) {
            if (!find) {
                aStart = sAtom[i];
                if (di[aStart][1] == 1) {
                    int j = 0;
                    pLe = 1;
                    path[pLe] = aStart;
                    while (j < sphereSize && !find) {
                        a = aStart;
                        pLe = 2;
                        for (int k = 0; k < sphereSize; k++) {
                            if (!find) {
                                b = sAtom[k];
                                if (b != a && endAtom[b] != -1) {
                                    root = di[b][2];
                                    if (root == a) {
                                        a = b;
                                        if (a == aDest) {
                                            find = true;
                                        }
                                        path[pLe] = b;
                                        pLe++;
                                    }
                                }
                            }
                        }
                        j++;
                        endAtom[a] = -1;
                    }
                }
            }
        }
        if (find) {
            tPath[tautomerCount] = new int[pLe];
            for (int f = 0; f < pLe; f++) {
                tPath[tautomerCount][f] = path[f];
            }
        }
    }

    /**
     * With pL = 4, a path of more than 5 atoms is rejected unless resonance structures are
     * requested. An odd donor distance is rejected unless a positive charge lies on the island. In
     * that case the path needs at least 3 atoms.
     */
    private boolean isPathTauable(int ti, int don) {
        boolean odd;
        int bt1;
        int bt2;
        int a1;
        int a2;
        int F;
        int L;
        int acc;

        odd = isOddNumber(di[don][1]);
        acc = tPath[ti][0];

        if (!getResStructures && applyPathLengthCriteria && tPath[ti].length > pL + 1) {
            return false;
        }

        if (allowPosResonance) {
            if (tPath[ti].length < 3) {
                return false;
            }
        } else {
            if (odd) {
                return false;
            }
        }
        F = 1;
        L = tPath[ti].length - 1;

        // Only inner path atoms are checked. If an off-path neighbour has a double or triple bond
        // while the bond from the previous path atom is single, the path is kept as latent and not
        // turned into a tautomer here.
        for (int i = F; i < L; i++) {
            a1 = tPath[ti][i];
            for (int j = 0; j < cHtab[a1].length; j++) {
                int nb = cHtab[a1][j];
                if (nb >= atomCount) continue; //hidden atom
                if (!isPathAtom(nb, ti)) {
                    bt1 = getBondType(a1, nb);
                    if (bt1 == 2 || bt1 == 3) {
                        a2 = getPrevPathAtom(a1, ti);
                        bt2 = getBondType(a2, a1);
                        if (bt2 == 1) {
                            latentTautomer = true;
                            storeLatentPath(don, acc, ti);
                            return false;
                        }
                    }
                }
            }
        }
        storeSimpleADorAAorDD(don, acc, ti);
        if (!TauCreated) return false;
        return true;
    }

    private boolean isRightDirection(int ti) {
        if (DDorAACouple) {
            return true;
        } else {
            return isACEdgeCorrect(ti);
        }
    }

    /**
     * An acceptor-side bond that is not single always passes. A single bond passes only via a
     * donor or acceptor neighbour (type 1), an aromatic acceptor (type 3), or a positive acceptor
     * when charges are present.
     */
    private boolean isACEdgeCorrect(int ti) {
        int a1 = tPath[ti][0];
        int a2 = tPath[ti][1];
        if (chargeFlag) {
            if (getParentCharge(a1) > 0) {
                return true;
            }
        }
        if (getBondType(a2, a1) == 1) {
            if (tautomerType == 1) {
                if (isDonor(a2) || isAcceptor(a2)) {
                    return true;
                }
            } else if (tautomerType == 3) {
                if (isArA(a1)) {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Two aromatic atoms always report type 4. In latent creation mode the bond is read from the
     * tables of tautomer parentT1. When that row is null, or b is not in it, the type comes from
     * the input molecule instead.
     */
    private int getBondType(int a, int b) {
        if (latentTCreation) {
            int ind = 0;
            try {
                while (ind < tCtab[parentT1][a].length) {
                    if (tCtab[parentT1][a][ind] == b) {
                        return tBtab[parentT1][a][ind];
                    }
                    ind++;
                }
            } catch (NullPointerException e) {
                if (isArA(a) && isArA(b)) {
                    return 4;
                }
                return oMol.getBond(bHtab[a][b]).getType();
            }
        } else {
            if (isArA(a) && isArA(b)) {
                return 4;
            } 
        }
        return oMol.getBond(bHtab[a][b]).getType();
    }

    /**
     * Reaching aSize - 2 stops further tautomer or latent storage. The two slots below aSize stay
     * free.
     */
    private void storeLatentPath(int don, int acc, int ti) {
        int L;
        if (tautomerCount >= aSize - 2) {
            tauStop = true;
        }
        if (latentTauCount >= aSize - 2) {
            latentTauStop = true;
        }

        // An identical path already stored as latent is not stored twice.
        if (isLatentPathStoredYet(don, acc, ti)) {
            latentTautomer = false;
            return;
        }

        if (latentTautomer) {
            if (!latentTauStop) {
                L = tPath[ti].length;
                latentPath[latentTauCount] = new int[L];
                for (int i = 0; i < L; i++) {
                    latentPath[latentTauCount][i] = tPath[ti][i];
                }
                latentTauCount++;
                latentTautomer = false;
                if (latentTauCount >= aSize - 2) {
                    latentTauStop = true;
                }
            }
        }
    }

    private boolean isLatentPathStoredYet(int don, int acc, int ti) {
        int L;
        int c = 0;
        L = tPath[ti].length;
        for (int i = 0; i < latentTauCount; i++) {
            if (latentPath[i].length == L && latentPath[i][0] == acc
                && latentPath[i][L - 1] == don) {
                c = 0;
                for (int j = 0; j < L; j++) {
                    if (latentPath[i][j] == tPath[ti][j]) {
                        c++;
                    }
                }
                if (c == L) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Looks for a different latent path among the first ltc that holds the same atoms in reverse
     * order, from donor to acceptor.
     */
    private boolean isReverseLPathStoredYet(int don, int acc, int ti, int ltc) {
        int L;
        int c = 0;
        L = latentPath[ti].length;
        for (int i = 0; i < ltc; i++) {
            boolean b;
            if (latentPath[i].length == L) {
                if (i != ti) {
                    b = latentPath[i][0] == don && latentPath[i][L - 1] == acc;
                    if (b) {
                        c = 0;
                        for (int j = 0; j < L; j++) {
                            if (latentPath[i][j] == latentPath[ti][L - 1 - j]) {
                                c++;
                            }
                        }
                        if (c == L) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private void setDelocAbleAtoms() {
        delocAble = new int[atomCount];
        for (int i = 0; i < atomCount; i++) {
            delocAble[i] = -1;
            if (isRightAtom(i)) {
                delocAble[i] = 1;
            }
        }
    }

    /**
     * Hydrogen is never delocalizable. Nitrogen with four connections counts only if neutral.
     * Carbon with four connections counts only if it is a donor or acceptor. In resonance mode
     * every other element counts; otherwise it needs a double bond, a hydrogen or a radical.
     */
    private boolean isRightAtom(int atom) {
        int protonCount;
        protonCount = protonC[atom];
        if (protonCount == 1) { // hydrogen
            return false;
        }
        if (protonCount == 7) {      // Nitrogen
            if (cHtab[atom].length != 4) {
                return true;
            } else if (cHtab[atom].length == 4) {
                if (atomArray[atom].getCharge() == 0) {
                    return true;
                } else {
                    return false;
                }
            }
            return false;
        }
        // carbon
        if (protonCount == 6) {
            if (cHtab[atom].length != 4) {
                return true;
            } else if (isAcceptor(atom) || isDonor(atom)) {
                return true;
            } else {
                return false;
            }
        }
        if (!getResStructures) {
            if (isDBonded(atom)) {
                return true;
            } else if (isHexist(atom)) {
                return true;
            } else if (isRadical(atom)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Any neighbour index at or above atomCount is treated as a hydrogen.
     */
    private boolean isHexist(int ai) {
        int nb;
        for (int i = 0; i < cHtab[ai].length; i++) { //search for H
            nb = cHtab[ai][i];
            if (nb >= atomCount) {
                return true;
            }
        }
        return false;
    }

    /**
     * Breadth-first search outward from the acceptor. For each reached atom, di[x][0] is the
     * visited flag, di[x][1] the bond distance and di[x][2] the parent atom. sAtom doubles as the
     * queue, in visit order. The acceptor never enters sAtom, and di[acc] is set only when at
     * least one atom was reached.
     */
    public void calcDelocPath(int acc, int resA, int resB) {
        boolean sChange;
        int distance;
        int pa, length, actAtom, i;
        int y;

        actAtom = acc;
        sphereSize = 0;
        allowPosResonance = false;
        di = new int[atomCount][3];
        for (int i2 = 0; i2 < atomCount; i2++) {
            sAtom[i2] = -1;
        }
        distance = 1;
        sChange = true;
        boolean jump = false;
        i = 0;

        y = atomCount + 1;

        while (distance < y & sChange) {
            sChange = false;
            length = cHtab[actAtom].length;
            for (int j = 0; j < length; j++) {
                pa = cHtab[actAtom][j];
                if (pa >= atomCount) continue; //hidden atoms
                if (restrict) {
                    jump = false;
                    // The blocked bond is skipped only from resB to resA. The reverse direction,
                    // resA to resB, can still be walked.
                    if (actAtom == resB && pa == resA) {
                        jump = true;
                    }
                }
                if (!jump && di[pa][0] != 1 && pa != acc
                    && delocAble[pa] == 1) {
                    if (!isBlocking(pa)) {
                        di[pa][0] = 1;
                        di[pa][1] = distance;
                        di[pa][2] = actAtom;
                        sAtom[sphereSize] = pa;
                        sphereSize++;
                        if (initCharge[pa] > 0) {
                            allowPosResonance = true;
                        }
                    }
                }
            }

            if (sAtom[i] != -1) {
                actAtom = sAtom[i];
                distance = di[actAtom][1] + 1;
                sChange = true;
            } else {
                sChange = false;
            }
            i++;
            if (i == atomCount) {
                sChange = false;
            }
        }

        if (sphereSize != 0) {
            di[acc][0] = 1;
            di[acc][1] = 0;

            if (initCharge[acc] > 0) {
                allowPosResonance = true;
            }
        }

        if (getResStructures) {
            allowPosResonance = true;
        }
    }

    /**
     * Atoms block the search only in tSearch mode, and then only if they are neither donor,
     * acceptor nor excluded.
     */
    private boolean isBlocking(int ai) {
         if (tSearch) {
             if (isDonor(ai)) {
                 return false;
             } else if (isAcceptor(ai)) {
                 return false;
             } else if (isExcludedAtom(ai)) {
                 return false;
             } else {
                 return true;
             }
        }
        return false;
    }

    /**
     * Indices at or above atomCount are hidden atoms and never aromatic. lAra is consulted only
     * for tautomerType 3.
     */
    private boolean isArA(int atom) {
        if (atom >= atomCount) return false; //hidden atom
        if (aAtom[atom] == 1) {
            return true;
        } else if (tautomerType == 3) {
            if (lAra[atom] == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first whitespace token of unique CXSMILES is the plain unique SMILES without the
     * extension block, so symmetric copies compare equal. Returns null if the format throws
     * IllegalArgumentException.
     */
    private String getSmiles(Molecule mol) {
        try {
            String cxsmiles = mol.toFormat("cxsmiles:u");
            StringTokenizer st = new StringTokenizer(cxsmiles);
            return st.nextToken();
        } catch (IllegalArgumentException e) {

        }
        return null;
    }

    /**
     * protectExpH is off during filtering and restored on both exits. If the input gives no
     * SMILES, the tautomer count becomes 0.
     */
    private void postFiltering() {
        Molecule m;
        String s;
        int indx;

        boolean pexpH = protectExpH;
        protectExpH = false;

        postFilterStep = true;
        setSimpleTauCount();
        tSmiles = new String[tautomerCount + 1];
        tExist = new int[tautomerCount + 1];
        
        for (int i = 0; i <= tautomerCount; i++) {
            tExist[i] = i;
        }

        m = oMol.cloneMoleculeWithDocument();
        setWigglyBond(m);
        s = getSmiles(m);
        if (s == null) {
            tautomerCount = 0;
            postFilterStep = false;
            protectExpH = pexpH;
            return;
        }

        // tCount starts at 1, so tExist[0..tCount-2] hold the indices of unique tautomers that
        // differ from the input. A repeat is recorded in tauCouples as {-1, earlier index}.
        int i = 0;
        tCount = 1;
        while (i < tautomerCount) {
            m = createTMolecule(i, true);
            tSmiles[i] = getSmiles(m);
            indx = isExistYet(tSmiles[i], i);
            if (indx == -1) { //new
                if (!s.equals(tSmiles[i])) {
                    tExist[tCount - 1] = i;
                    tCount++;
                }
            } else {
                tauCouples[i][0] = -1;
                tauCouples[i][1] = indx;
            }
            i++;
        }

        // The count now covers only unique tautomers that differ from the input.
        tautomerCount = tCount - 1;
        postFilterStep = false;
        protectExpH = pexpH;
    }
    
    /**
     * Maps a raw tautomer index to its position after filtering, following a duplicate to its
     * first copy. Returns -1 if no unique tautomer matches.
     */
    private int getSymFillteredTauIndx(int ti) {
        if (tauCouples[ti][0] == -1) {
            ti = tauCouples[ti][1];
        }
        for (int i = 0; i < tautomerCount; i++) {
            if (tExist[i] == ti) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Sums the absolute resonant charges over all donors and acceptors. It is 0 whenever there are
     * no charges and no radicals.
     */
    private int countChargedAtoms(int ti) {
        int cc = 0;
        int tc;
        if (chargeFlag || radicalExist) {
            int size = dCount + aCount;
            for (int i = 0; i < size; i++) {
                int ai = getDonAccAtom(i);
                tc = getResonantCharge(ai, ti);
                if (tc != 0) {
                    if (tc < 0) {
                        tc = -tc;
                    }
                    cc += tc;
                }
            }
        }
        return cc;
    }

    /**
     * Adds up radical counts, not radicalized atoms. It is 0 when neither chargeFlag nor
     * radicalExist is set.
     */
    private int countRadicalizedAtoms(int ti){
    	int c = 0;
    	if (chargeFlag||radicalExist) {
    		int size = dCount+aCount;
            for (int i=0;i<size;i++) {
            	int ai = getDonAccAtom(i);
            	int rc = getResonantRCount(ai,ti)+implicitRCount[ti][i];
            	c +=rc; 
            }
        }
    	return c;
    }
    
    /**
     * Sums protonC over positively charged donor/acceptor atoms of the tautomer. It is 0 when
     * neither flag is set.
     */
    private int protonCountOfPosChg(int ti){
    	int c = 0;
    	if (chargeFlag||radicalExist) {
    		int size = dCount+aCount;
            for (int i=0;i<size;i++) {
            	int ai = getDonAccAtom(i);
            	int tc = getResonantCharge(ai,ti);
            	if (tc>0){
                	c +=protonC[ai]; 
            	}
            }
        }
    	return c;
    }
    
    private int protonCountOfNegChg(int ti){
    	int c = 0;
    	if (chargeFlag||radicalExist) {
    		int size = dCount+aCount;
            for (int i=0;i<size;i++) {
            	int ai = getDonAccAtom(i);
            	int tc = getResonantCharge(ai,ti);
            	if (tc<0){
                	c +=protonC[ai]; 
            	}
            }
        }
    	return c;
    }
    
    /**
     * Sums the electronegativity of donor/acceptor atoms that have lone pairs and an unsaturated
     * bond in tautomer ti.
     */
    private double getActEnSum(int ti){
    	int size = dCount+aCount;
            double c = 0d;
            int lpc=0;
            for (int i=0;i<size;i++) {
            	lpc = tLPCount[ti][i];
            	if (lpc!=0){
            		int ai = getDonAccAtom(i);
            		if (isUnsaturatedBondExist(ai,ti)) {
            			MolAtom atom = atomArray[ai];
            			c += (double)MolAtom.electronegOf(protonC[ai]);
                	}
            	}
            }
    	return c;
    }    
    /*
     * this routine returns the index of an earlier tautomer with the same smiles
     * else returns -1
     */
    private int isExistYet(String smiles, int actInd) {
        for (int i = 0; i < actInd; i++) {
            if (tSmiles[i].equals(smiles)) {
                return i;
            }
        }
        return -1;
    }

    /*
     * Builds the molecule of the ti. tautomer, either on a clone (p) or by 
     * overwriting the input molecule 
     */
    private Molecule createTMolecule(int ti,boolean p) {
        Molecule m = null;
        if (p) {
        	m = oMol.cloneMoleculeWithDocument();
        } else {
        	m = oMol;
        }
        for (int i = 0; i < atomCount; i++) {
            // A null row means atom i has no bonds to rewrite in this tautomer. Each entry
            // replaces the whole flag word of the bond.
            if (tBtab[ti][i] != null) {
                for (int j = 0; j < tBtab[ti][i].length; j++) {
                    int bt = tBtab[ti][i][j];
                    int nb = getTCtabAtomIndex(i, j,ti);
                    MolBond actBond = m.getBond(bHtab[i][nb]);
                    actBond.setFlags(bt);
                }

            }
        }
        setTauCharge(m,ti);
        setTauRadical(m,ti);
        setTauH(m,ti);
        if (protectExpH){
        	setExplicitHydrogens(m,ti);
        }
        return setWigglyBond(m);
    }
    
    /**
     * m itself is aromatized, because mm is the same object. pH stays NaN unless it has been set.
     */
    private Molecule setDominantIonicForm(Molecule m,int ti){
    	ionizer = new Ionizer();
    	ionizer.setpKaPrefixType(1);
    	Molecule mm = m;
    	mm.aromatize(MoleculeGraph.AROM_BASIC);
    	m = ionizer.getMajorMicroSpecies(pH, mm);
    	m.dearomatize();
    	return m;
    }
    /*
     *  Sets the resonance charge of the i. tautomer on every donor/acceptor atom
     *  where it differs from the actual charge
     */
    private void setTauCharge(Molecule m,int ti) {
    	if (chargeFlag||radicalExist){
    		int size = dCount+aCount;
	    	for (int i=0;i<size;i++){
	    		int ai = getDonAccAtom(i);
	    		MolAtom a = m.getAtom(ai);
		        int actualCharge = a.getCharge();
	    		int tc = getResonantCharge(ai,ti); 
	            if (actualCharge!=tc){
	                a.setCharge(tc);
	            }
	    	}
    	}
    }

    private void setTauRadical(Molecule m,int ti) {
    	int size = dCount+aCount;
    	for (int i=0;i<size;i++){
    		int ai = getDonAccAtom(i);
    		MolAtom a = m.getAtom(ai);
    		int rc = getResonantRCount(ai,ti)+implicitRCount[ti][i]; 
            // Maps the resonant plus implicit radical count to a setRadical code. With 3, the code
            // depends on lone pairs. With 4 or 5, a positive resonant charge gives 6, and zero or
            // negative gives 0 or 1. 6 and above gives 3.
            switch (rc){
	            case 0 :a.setRadical(0);
	            break;
	            case 1 :a.setRadical(1);
	            break;
	            case 2 :a.setRadical(6);
	            break;
	            case 3 :
	            	if (tLPCount[ti][i]!=0){
	            		a.setRadical(1);
	            	} else {
	            		a.setRadical(3);
	            	}
	            break;
	            case 4 :
	            	int rchg = getResonantCharge(ai,ti);
	            	if (rchg!=0&&rchg>=0){
	            		if (rchg>0){
	                		a.setRadical(6);
	            		}
	            	} else {
	                    a.setRadical(0);
	            	}
                break;
	            case 5 :
	            	rchg = getResonantCharge(ai,ti);
	            	if (rchg!=0&&rchg>=0){
	            		if (rchg>0){
	                		a.setRadical(6);
	            		}
	            	} else {
	                    a.setRadical(1);
	            	}
                    break;
	            default:
	            		a.setRadical(3);
                break;	            	
			}
    		
    	}
    }

    private void setTauH(Molecule m,int ti) {
    	int size = dCount+aCount;
        for (int i = 0; i < size; i++) {
    		int ai = getDonAccAtom(i);
    		MolAtom a = m.getAtom(ai);
            int actualHCount = a.getImplicitHcount();
            int hc;
            if (getResStructures){
            	hc = initHCount[ai];
            } else {
                hc = tHCount[ti][i];
            }
            // Only writes when the count differs. With getResStructures the input hydrogen counts
            // are restored rather than the tautomer's.
            if (actualHCount!=hc) {
                a.setImplicitHcount(hc);
            }
            if (!getResStructures){
            	// The valence property is set only on atoms that keep hydrogens and whose protonC
            	// is not 6, 7 or 8.
            	if ((hc!=0)&&(protonC[ai]!=6)&&(protonC[ai]!=7)&&(protonC[ai]!=8)){
            		int vc = getBEC(ti,ai);
            		a.setValenceProp(vc);
            	}
            }
        }
    }

    /**
     * a is an atom index. Sums the tautomer electron count, the hydrogen count and the bond
     * orders, taken from oMol, to neighbours below atomCount whose delocAble entry is -1.
     */
    private int getBEC(int ti,int a) {
    	int ai = getDonAccIndex(a);
    	int be = tECount[ti][a];
		be+=tHCount[ti][ai];
		MolBond actBond;
		for (int i = 0; i < cHtab[a].length; i++) {
			int nb = cHtab[a][i];
			if(nb<atomCount&&delocAble[nb]==-1){
				actBond = oMol.getBond(bHtab[a][nb]);
				be+=actBond.getType();
			}
		}
    	return be;
    }

    private int[] getExplicitHydrogenType(int idx){
        int oidx = getExpAtomIdx(idx);
        MolAtom a = mol.getAtom(oidx);
        /*
         * 0 T
         * 1 D
         * 2 H
         * 3 1H
         * 4 2H
         * 5 3H
         * 6 4H
         * 7 5H
         * 8 6H
         */
        int[] htype = new int[]{0,0,0,0,0,0,0,0,0};
        // Counts neighbours by symbol and mass number. An H with a mass number above 6 falls in no
        // slot and is not counted.
        int bc = a.getEdgeCount();
        for (int j = 0;j<bc;j++){
        	MolBond b = a.getBond(j);
        	MolAtom aa = b.getOtherAtom(a);
    		if (aa.getSymbol().equals("H")){
    			int m = aa.getMassno();
    			switch (m){
    			case 0: htype[2]++;break;
    			case 1: htype[3]++;break;
    			case 2: htype[4]++;break;
    			case 3: htype[5]++;break;
    			case 4: htype[6]++;break;
    			case 5: htype[7]++;break;
    			case 6: htype[8]++;break;
				}
    		} else if (aa.getSymbol().equals("D")){
    			htype[1]++;
    		} else if (aa.getSymbol().equals("T")){
    			htype[0]++;
    		}
        }
        return htype;
    }
    public void setExplicitHydrogens(Molecule m,int ti){
    	addExplicitHydrogens(m,ti);
    }

    private int getExpHCount(int ai) {
        int oidx = getExpAtomIdx(ai);
        MolAtom a = mol.getAtom(oidx);
        int ohc = a.getExplicitHcount();
        return ohc;
    }

    /**
     * When protectExpH is set, ai must occur in atomIndexMap, or the search runs off the end and
     * throws. Without protectExpH it returns 0 without searching.
     */
    private int getExpAtomIdx(int ai){
    	int i=0;
    	if (protectExpH) {
    		for (;atomIndexMap[i]!=ai;i++){}
    	}
    	return i;
    }

    private void addExplicitHydrogens(Molecule m,int ti){
    	// The atom count is read once, before any hydrogen is added, so the hydrogens added here
    	// are never visited by this loop.
    	int ac = m.getAtomCount();
    	int y=0; //number of H atoms 
    	int[] htype = new int[9];
    	for (int i=0;i<ac;i++){
    		// ti == -1 means no tautomer, so every atom takes its input explicit hydrogens.
    		// Otherwise only donor/acceptor atoms take the tautomer's counts.
    		if (ti!=-1){
    			int indx = getDonAccIndex(i);
    			if (indx!=-1){
            		y = getExpHDTCount(tExpHCount[ti][indx]);
            		htype = getExpHDTCountTypes(tExpHCount[ti][indx]);
    			} else {
            		y = getExpHDTCount(initExpHCount[i]);
            		htype = getExpHDTCountTypes(initExpHCount[i]);
    			}
    		} else {
        		y = getExpHDTCount(initExpHCount[i]);
        		htype = getExpHDTCountTypes(initExpHCount[i]);
    		}
    		/*
    		 * 0 T
			 * 1 D
			 * 2 H
			 * 3 1H
			 * 4 2H
			 * 5 3H
			 * 6 4H
			 * 7 5H
			 * 8 6H 
			 */
    		int t=0;
    		MolAtom g = m.getAtom(i);
    		for (int j=0;j<y;j++){
    			MolAtom a = new MolAtom(1);
    			m.add(a);
    			MolBond b = new MolBond(a,g);
    			m.add(b);
    			boolean find=false;
    			String ht = "H";
    			while (!find&&t<9){
    				if (htype[t]!=0){
    		   			if (t==2){
    		   				ht = "H";
    		   				a.setForSpecIsotopeSymbol(ht);
    		   			} else if (t==3){
    		   				ht = "H";
    		   				a.setForSpecIsotopeSymbol(ht);
    		   				a.setMassno(1);
    		   			} else if (t==1){
    		   				ht = "D";
    		   				a.setForSpecIsotopeSymbol(ht);
    		   			} else if (t==0){
    		   				ht = "T";
    		   				a.setForSpecIsotopeSymbol(ht);
    		   			} else if (t==4){
    		   				ht = "H";
    		   				a.setForSpecIsotopeSymbol(ht);
    		   				a.setMassno(2);
    		   			} else if (t==5){
    		   				ht = "H";
    		   				a.setForSpecIsotopeSymbol(ht);
    		   				a.setMassno(3);
    		   			} else if (t==6){
    		   				ht = "H";
    		   				a.setForSpecIsotopeSymbol(ht);
    		   				a.setMassno(4);
    		   			} else if (t==7){
    		   				ht = "H";
    		   				a.setForSpecIsotopeSymbol(ht);
    		   				a.setMassno(5);
    		   			} else if (t==8){
    		   				ht = "H";
    		   				a.setForSpecIsotopeSymbol(ht);
    		   				a.setMassno(6);
    		   			}
    					htype[t]--;
    					find = true;
    				}else{
    					t++;
    				}
    			}
    			

    		}
    	}
    }
    
    /**
     * Decodes a packed count where the decimal digit at 10^i is the number of hydrogens of type i
     * (0 T, 1 D, 2 H, 3 1H, up to 8 6H). For example 120 gives one type-2 and two type-1
     * hydrogens, a sum of 3, or 2 in generic mode. Zero returns 0 at once.
     */
    private int getExpHDTCount(int hType){
      	if (hType == 0){
      		return 0;
      	}
      	int[] y = new int[9];
    	int m = 100000000;
    	int s = 0;
    	int sum=0;
 
    	for(int i=8; i>=0; i--){
    		y[i] = (hType-s)/m;
    		s += (y[i]*m);
    		m  = m/10;
    		sum+=y[i];
    	}
    	if (genericCalc){
    		sum=sum-y[2]-y[3];// types 2 and 3 are not counted in generic mode
    	}
    	return sum;
    }
    
    /**
     * Same digit decoding as getExpHDTCount, but returns the per-type counts. Zero gives an
     * all-zero array.
     */
    private int[] getExpHTypes(int hType){
    	int[] y = new int[9];
    	if (hType == 0){
    		return y;
    	}
    	int m = 100000000;
    	int s = 0;
    	for(int i=8; i>=0; i--){
    		y[i] = (hType-s)/m;
    		s += (y[i]*m);
    		m  = m/10;
    	}
    	return y;
    }

	public int[] getFixedAtomIndexesForPartialClean(){
		return CAtIndx;
	}
	
	/**
	 * Atoms outside the donor/acceptor set, or any atom when chargeFlag is off, keep the input
	 * charge. Type 1 builds on the input charges, type 2 merges two parents and type 3 builds on
	 * parentT1.
	 */
	private int getChildCharge(int a,int tnew){
		if (!chargeFlag){
			return initCharge[a];
		}
        int aind = getDonAccIndex(a);
        if (aind==-1){
        	return initCharge[a];
        }
        int don,acc;
        if ((ActDonorType==1)||(ActDonorType==6)){
        	return getParentCharge(a);
        }
        if (tautomerType == 1){
            don = tPath[tnew][tPath[tnew].length-1];
            acc = tPath[tnew][0];
            // if the molatom is a H sender we have to use different routine
            if (isHSender(don)){
            	return getParentCharge(a);
            }
            // The proton move changes charge only when the donor is negative or the acceptor is
            // positive, or always with getResStructures. The donor gains 1 and the acceptor loses
            // 1. For example, donor -1 and acceptor 0 become 0 and -1.
            if (initCharge[don]<0||initCharge[acc]>0){
            	int dchg = initCharge[don]+1;
            	int achg = initCharge[acc]-1;
                if (a==don){
                	return dchg;
                } else if (a==acc){
                	return achg;
                }
            }
    		if (getResStructures){
            	int dchg = initCharge[don]+1;
            	int achg = initCharge[acc]-1;
                if (a==don){
                	return dchg;
                } else if (a==acc){
                	return achg;
                }
    		}
        	return initCharge[a];
        } else if (tautomerType == 2){
            int a1 = tAtoms[parentT1][aind];
            int a2 = tAtoms[parentT2][aind];
            if (a1!=0){
            	return tCharge[parentT1][aind];
            } else if (a2!=0){
            	return tCharge[parentT2][aind];
            } else {
                if (tCharge[parentT1][aind]!=0){
                	return tCharge[parentT1][aind];
                } else if (tCharge[parentT2][aind]!=0){
                	return tCharge[parentT2][aind];
                }	
            }
        } else if (tautomerType == 3){
            don = tPath[tnew][tPath[tnew].length-1];
            acc = tPath[tnew][0];
            // if the molatom is a H sender we have to use different routine
            if (isHSender(don)){
            	return getParentCharge(a);
            }
            int di = getDonAccIndex(don);
            int ai = getDonAccIndex(acc);
            if (tCharge[parentT1][di]<0||tCharge[parentT1][ai]>0){
            	int dchg = tCharge[parentT1][di]+1;
            	int achg = tCharge[parentT1][ai]-1;
                if (a==don){
                	return dchg;
                } else if (a==acc){
                	return achg;
                }
            }
    		if (getResStructures){
            	int dchg = tCharge[parentT1][di]+1;
            	int achg = tCharge[parentT1][ai]-1;
                if (a==don){
                	return dchg;
                } else if (a==acc){
                	return achg;
                }
    		}
        	return tCharge[parentT1][aind];
        }
		// Reached by type 2 when neither parent holds the atom or a nonzero charge, and by any
		// other type.
		return initCharge[a];
	}

	private void setBaseTauCharge(int ti){
    	int size = dCount+aCount;
		tCharge[ti] = new int[size];
            for (int i=0;i<size;i++) {
    			tCharge[ti][i] = initCharge[getDonAccAtom(i)];
            }	
			boolean change = true;
			int don,acc;
			// tPath rows end with the donor and start with the acceptor.
			don = tPath[ti][tPath[ti].length-1];
			acc = tPath[ti][0];
			if ((ActDonorType==1) || (ActDonorType==6) || (ActDonorType==7)){
	    		change = false;
			}
			// A hydrogen-sending donor keeps its charges. Only the hydrogen counts move, see
			// setBaseHCount.
			if(isHSender(don)){
		    	change = false;
		    }
			if (change) {
				if (getResStructures){
		            int di = getDonAccIndex(don);
		            int ai = getDonAccIndex(acc);
	                tCharge[ti][ai] = initCharge[acc]-1;
	                tCharge[ti][di] = initCharge[don]+1;	
				} else {
					if (initCharge[don]<0||initCharge[acc]>0){
			            int di = getDonAccIndex(don);
			            int ai = getDonAccIndex(acc);
		                tCharge[ti][ai] = initCharge[acc]-1;
		                tCharge[ti][di] = initCharge[don]+1;
					}
				}
			}
	}

    /**
     * Copies the existing tautomer's charges and then applies the same proton move rule, measured
     * against that tautomer.
     */
    private void setLTauCharge(int texist,int tnew) {
		int size = dCount+aCount;
		tCharge[tnew] = new int[size];
		for (int i=0;i<size;i++){
			tCharge[tnew][i] = tCharge[texist][i];
				
		}
		boolean change = true;
		int don,acc;
		don = tPath[tnew][tPath[tnew].length-1];
		acc = tPath[tnew][0];
		if ((ActDonorType==1)||(ActDonorType==6)||(ActDonorType==7)){
    		change = false;
		}
    	if(isHSender(don)){
    		change = false;
    	}
		if (change) {
            int di = getDonAccIndex(don);
            int ai = getDonAccIndex(acc);
    		if (getResStructures){
	            tCharge[tnew][di] = tCharge[texist][di]+1;
	            tCharge[tnew][ai] = tCharge[texist][ai]-1;
    		} else {
				if (tCharge[texist][di]<0||tCharge[texist][ai]>0){
		            tCharge[tnew][di] = tCharge[texist][di]+1;
		            tCharge[tnew][ai] = tCharge[texist][ai]-1;
				}
    		}
		}
	}
	
	/**
	 * Each atom takes its charge from the parent whose tAtoms entry is nonzero, t1 first.
	 * Otherwise it takes the first nonzero parent charge, or 0.
	 */
	private void addCharges(int t1, int t2, int tnew) {
		int size = dCount+aCount;
		tCharge[tnew] = new int[size];
		for (int i=0;i<size;i++){
		    int a1=tAtoms[t1][i];
		    int a2=tAtoms[t2][i];
		    if (a1!=0){
		    	tCharge[tnew][i] = tCharge[t1][i];	
		    } else if (a2!=0){
		    	tCharge[tnew][i] = tCharge[t2][i];
		    } else {
		        if (tCharge[t1][i]!=0){
			        tCharge[tnew][i] = tCharge[t1][i];
		        } else if (tCharge[t2][i]!=0){
			        tCharge[tnew][i] = tCharge[t2][i];
			    }
		    }
		}
	}
	
	private void setBaseHCount(int ti){
    	int size = dCount+aCount;
		tHCount[ti] = new int[size];
		tExpHCount[ti] = new int[size];
		for (int i=0;i<size;i++){
	    	int indx = getDonAccAtom(i);
			tHCount[ti][i] = initHCount[indx];
			tExpHCount[ti][i]= initExpHCount[indx];
		}
		boolean Change = true;
		int don,acc;
		don = tPath[ti][tPath[ti].length-1];
		acc = tPath[ti][0];
		if (ActDonorType==1||
			ActDonorType==2||
			ActDonorType==6||
			ActDonorType==8||
			ActDonorType==7
		){
    		Change = false;
		}
		if(getResStructures){
    		Change = false;
		}
    	// Hydrogens move only for hydrogen-sending donors, the complement of the charge rule in
    	// setBaseTauCharge.
    	if(!isHSender(don)){
    		Change = false;
    	}
    	if (Change){
            int di = getDonAccIndex(don);
            int ai = getDonAccIndex(acc);
            // A hydrogen moves from donor to acceptor only when both are neutral, or when the
            // donor is neutral and methylDonor is set. Explicit hydrogen digits move only when the
            // donor has some.
            if (initCharge[don]==0&&initCharge[acc]==0){
	                tHCount[ti][ai] = initHCount[acc]+1;
	                tHCount[ti][di] = initHCount[don]-1;
		            if (initExpHCount[don]!=0){
		                tExpHCount[ti][di] = setExpHDTCount(initExpHCount[don],initExpHCount[acc],-1);
	                	tExpHCount[ti][ai] = setExpHDTCount(initExpHCount[don],initExpHCount[acc],1);
		            }
            } else if (initCharge[don]==0&&initCharge[acc]!=0&&methylDonor){
                tHCount[ti][ai] = initHCount[acc]+1;
                tHCount[ti][di] = initHCount[don]-1;
	            if (initExpHCount[don]!=0){
	                tExpHCount[ti][di] = setExpHDTCount(initExpHCount[don],initExpHCount[acc],-1);
                	tExpHCount[ti][ai] = setExpHDTCount(initExpHCount[don],initExpHCount[acc],1);
	            }
            }
    	}
	}

    private void setLTauHCount(int texist,int tnew) {
    	int size = dCount+aCount;
    	tHCount[tnew] = new int[size];
    	tExpHCount[tnew] = new int[size];
		for (int i=0;i<size;i++){
			tHCount[tnew][i] = tHCount[texist][i];
			tExpHCount[tnew][i] = tExpHCount[texist][i];
		}
		boolean Change = true;
		int don,acc;
		don = tPath[tnew][tPath[tnew].length-1];
		acc = tPath[tnew][0];
		if (ActDonorType==1||
			ActDonorType==2||
			ActDonorType==6||	
			ActDonorType==8||	
			ActDonorType==7){
    		Change = false;
		}
		if(getResStructures){
    		Change = false;
		}
    	if(!isHSender(don)){
    		Change = false;
    	}
    	if (Change) {
            int di = getDonAccIndex(don);
            int ai = getDonAccIndex(acc);
            int donChg = initCharge[don];
            int accChg = initCharge[acc];
    		// With chargeFlag the neutrality test uses the existing tautomer's charges instead of
    		// the input ones.
    		if (chargeFlag){
    			donChg = tCharge[texist][di];
    			accChg = tCharge[texist][ai];
    		}
	        if (donChg == 0 && accChg == 0){
		            tHCount[tnew][di] = tHCount[texist][di]-1;
		            tHCount[tnew][ai] = tHCount[texist][ai]+1;
		            if (tExpHCount[texist][di]!=0){
		            	tExpHCount[tnew][di] = setExpHDTCount(tExpHCount[texist][di],tExpHCount[texist][ai],-1);
		            	tExpHCount[tnew][ai] = setExpHDTCount(tExpHCount[texist][di],tExpHCount[texist][ai],1);
		            }
	        } else if (donChg == 0 && accChg !=0 && methylDonor){
	            tHCount[tnew][di] = tHCount[texist][di]-1;
	            tHCount[tnew][ai] = tHCount[texist][ai]+1;
	            if (tExpHCount[texist][di]!=0){
	            	tExpHCount[tnew][di] = setExpHDTCount(tExpHCount[texist][di],tExpHCount[texist][ai],-1);
	            	tExpHCount[tnew][ai] = setExpHDTCount(tExpHCount[texist][di],tExpHCount[texist][ai],1);
	            }
	        }
        }
	}
	
	/**
	 * Same merge rule as addCharges. Explicit counts always come from the same parent as the
	 * hydrogen count.
	 */
	private void addHCounts(int t1, int t2, int tnew) {
		int size = dCount+aCount;
		tHCount[tnew] = new int[size];
		tExpHCount[tnew] = new int[size];
		boolean Change = true;
		for (int i=0;i<size;i++){
		    int a1=tAtoms[t1][i];
		    int a2=tAtoms[t2][i];
		    if (a1!=0){
		    	tHCount[tnew][i] = tHCount[t1][i];
	            tExpHCount[tnew][i] = tExpHCount[t1][i];
		    } else if (a2!=0){
		    	tHCount[tnew][i] = tHCount[t2][i];
	            tExpHCount[tnew][i] = tExpHCount[t2][i];
		    } else {
		        if (tHCount[t1][i]!=0){
		        	tHCount[tnew][i] = tHCount[t1][i];
		            tExpHCount[tnew][i] = tExpHCount[t1][i];
		        } else if (tHCount[t2][i]!=0){
		        	tHCount[tnew][i] = tHCount[t2][i];
		            tExpHCount[tnew][i] = tExpHCount[t2][i];
		        }
		    }
		}
	}

/**
 * Packs the nine explicit-hydrogen type counts of each atom into one decimal code, digit j holding
 * type j. Example: h = {1,0,2,...} gives 201. This only holds while each count stays at most 9.
 */
private void setInitHDTCount(int exph){ // exph jelen van e egyaltalan
	int y = oMol.getAtomCount();
	initExpHCount = new int[y];
	int h[]= new int[9];
	if(exph != 0 &&protectExpH){
		for(int i=0;i<y;i++){
			h = getExplicitHydrogenType(i);
			int m = 1;
			for(int j=0;j<9;j++){
				initExpHCount[i]+=h[j]*m;
				m = 10*m;
			}
		}
	}
}

/**
 * The priority of digits 2, 3, 1, 0, then 4 to 8 is read from the donor code in both cases. lg -1
 * takes one hydrogen from the donor, lg 1 gives one to the acceptor, and any other lg returns -1.
 */
private int setExpHDTCount(int dHType, int aHType, int lg){
	int h[] = new int[9];
	h = getExpHTypes(dHType);
	switch(lg){
	case -1:
		if(h[2] != 0) dHType -=100;
		else if(h[3] != 0) dHType -=1000;
		else if(h[1] != 0) dHType -=10;
		else if(h[0] != 0) dHType -=1;
		else if(h[4] != 0) dHType -=10000;
		else if(h[5] != 0) dHType -=100000;
		else if(h[6] != 0) dHType -=1000000;
		else if(h[7] != 0) dHType -=10000000;
		else if(h[8] != 0) dHType -=100000000;
		return dHType;
	case 1:
		if(h[2] != 0) aHType +=100;
		else if(h[3] != 0) aHType +=1000;
		else if(h[1] != 0) aHType +=10;
		else if(h[0] != 0) aHType +=1;
		else if(h[4] != 0) aHType +=10000;
		else if(h[5] != 0) aHType +=100000;
		else if(h[6] != 0) aHType +=1000000;
		else if(h[7] != 0) aHType +=10000000;
		else if(h[8] != 0) aHType +=100000000;
		return aHType;
	default:
		return -1;
	}
}

private int[] getExpHDTCountTypes(int hType){
	int[] h = new int[9];
	if(hType == 0) return h;
	h = getExpHTypes(hType);
	// For generic calculation, types 2 and 3 are cleared.
	if(genericCalc){
		h[2] = 0;
		h[3] =0;
	}
	return h;
}


private int getChildHcount(int a, int tnew){
	if(getResStructures) return initHCount[a];
	if(ActDonorType == 1 ||
			ActDonorType == 6 ||
			ActDonorType == 8 ||
			ActDonorType == 2 ||
			ActDonorType == 7)
	return getParentHCount(a);

	int aind = getDonAccIndex(a);
	if(aind == -1) return initHCount[a];
	// Type 1 moves one hydrogen starting from the initial counts, type 3 starting from parentT1's
	// counts, and type 2 merges the two parents.
	if(tautomerType == 1){
		int don = tPath[tnew][tPath[tnew].length-1];
		int acc = tPath[tnew][0];
		if(!isHSender(don)) return getParentHCount(a);
		if(initCharge[don] == 0 && initCharge[acc] == 0){
			int dHc = initHCount[don]-1;
			int aHc = initHCount[acc]+1;
			if(a == don) return dHc;
			if(a == acc) return aHc;
		}
		else if(initCharge[don] == 0 && initCharge[acc]<0 && methylDonor){
			int dHc = initHCount[don]-1;
			int aHc = initHCount[acc]+1;
			if(a == don) return dHc;
			if(a == acc) return aHc;
		}
		return initHCount[a];
	}
	else if(tautomerType == 2){
		int a1, a2;
		a1 = tAtoms[parentT1][aind]; a2 = tAtoms[parentT2][aind];
		if(a1 !=0) return tHCount[parentT1][aind];
		else if(a2 !=0) return tHCount[parentT2][aind];
		else if(tHCount[parentT1][aind] != 0) return tHCount[parentT1][aind];
		else if(tHCount[parentT2][aind] != 0) return tHCount[parentT2][aind];
	}
	else if(tautomerType == 3){
		int don = tPath[tnew][tPath[tnew].length-1];
		int acc = tPath[tnew][0];
		if(!isHSender(don)) return getParentHCount(a);
		int di = getDonAccIndex(don); int ai = getDonAccIndex(acc);
		int donChg = initCharge[don];
		int accChg = initCharge[acc];

		if(chargeFlag){donChg = tCharge[parentT1][di]; accChg = tCharge[parentT1][ai];}

		if(donChg == 0 && accChg == 0){
			int dHc = tHCount[parentT1][di]-1;
			int aHc = tHCount[parentT1][ai]+1;
			if(a == don) return dHc;
			if(a == acc) return aHc;
		}
		else if(donChg == 0 && accChg<0 && methylDonor){
			int dHc = tHCount[parentT1][di]-1;
			int aHc = tHCount[parentT1][ai]+1;
			if(a == don) return dHc;
			if(a == acc) return aHc;
		}
		return tHCount[parentT1][aind];
	}
	// Type 2 reaches this line when neither parent has a nonzero count, so 0 is returned.
	return 0;
}		

private void addRCounts(int t1, int t2, int tnew){
	int size = dCount+aCount;
	tRCount[tnew] = new int[size];
	if(radicalExist) for(int i=0;i<size;i++){
		int a1, a2;
		a1 = tAtoms[t1][i]; a2 = tAtoms[t2][i];
		// Merge rule: take t1's value where t1 marks the atom, else t2's, else whichever value is
		// nonzero. Without radicals, the row stays all zero.
		if(a1 != 0) tRCount[tnew][i] = tRCount[t1][i];
		else if(a2 != 0) tRCount[tnew][i] = tRCount[t2][i];
		else if(tRCount[t1][i] != 0) tRCount[tnew][i] = tRCount[t1][i];
		else if(tRCount[t2][i] != 0) tRCount[tnew][i] = tRCount[t2][i];
	}
}

private void setTauLPCount(int tnew){
	falseTautomer = false;
	int size = dCount+aCount;
	// The path ends at the donor and starts at the acceptor. Only these two atoms are recomputed.
	// All others are copied, either from the initial state or from parentT1.
	int don = tPath[tnew][tPath[tnew].length-1];
	int acc = tPath[tnew][0];
	tLPCount[tnew] = new int[size]; tRCount[tnew] = new int[size]; implicitRCount[tnew] = new int[size];
	for(int i=0;i<size;i++){
		int ai = getDonAccAtom(i);
		if(ai != don && ai != acc){
			if(tautomerType == 1){
				tLPCount[tnew][i] = initLPCount[ai];
				tRCount[tnew][i] = initRCount[ai];
				implicitRCount[tnew][i] = 0;
			}
			else{
				tLPCount[tnew][i] = tLPCount[parentT1][i];
				tRCount[tnew][i] = tRCount[parentT1][i];
				implicitRCount[tnew][i] = implicitRCount[parentT1][i];
			}
		}
	}

	setShell(don, tnew);
	// The acceptor is skipped once the donor has already made the form false.
	if(!falseTautomer) setShell(acc, tnew);
}

private void addLPCount(int t1, int t2, int tnew){
	int size = dCount+aCount;
	tLPCount[tnew] = new int[size]; implicitRCount[tnew] = new int[size];
	for(int i=0;i<size;i++){
		int a1, a2;
		a1 = tAtoms[t1][i]; a2 = tAtoms[t2][i];
		if(a1 != 0) tLPCount[tnew][i] = tLPCount[t1][i];
		else if(a2 != 0) tLPCount[tnew][i] = tLPCount[t2][i];
		else if(tLPCount[t1][i] != 0) tLPCount[tnew][i] = tLPCount[t1][i];
		else if(tLPCount[t2][i] != 0) tLPCount[tnew][i] = tLPCount[t2][i];
	}
	if(chargeFlag || radicalExist) for(int i=0;i<size;i++){
		int a1, a2;
		a1 = tAtoms[t1][i]; a2 = tAtoms[t2][i];
		if(a1 != 0) implicitRCount[tnew][i] = implicitRCount[t1][i];
		else if(a2 != 0) implicitRCount[tnew][i] = implicitRCount[t2][i];
		else if(implicitRCount[t1][i] != 0) implicitRCount[tnew][i] = implicitRCount[t1][i];
		else if(implicitRCount[t2][i] != 0) implicitRCount[tnew][i] = implicitRCount[t2][i];
	}
}

private void setShell(int a, int ti){
	int ai = getDonAccIndex(a);
	int bc = getBECount(a, ai, ti);
	// Atoms with proton count above 10 retry with 5 and then 6 cells while the 4-cell octet fails.
	// Each setCells call resets falseTautomer.
	if(protonC[a] <= 10) setCells(4,a, ai, bc, ti);
	else if(protonC[a] > 10){
		setCells(4, a, ai, bc, ti);
		if(falseTautomer){
			setCells(5, a, ai, bc, ti);
			if(falseTautomer) setCells(6, a, ai, bc, ti);
		}
	}
}		

private boolean isNO2TypeForm(int a, int bc, int ti){
	if(protonC[a] == 7 && bc == 5){
		int chg = getResonantCharge(a, ti);
		if(chg == 0){
			boolean cond1 = false;
			boolean cond2 = false;
			boolean cond3 = false;
			for(int i=0;i<cHtab[a].length;i++){ 
				int nb = cHtab[a][i];
				if(nb < atomCount){
					int bt = getResonantBondType(nb, a, ti);
					if(bt == 2 && protonC[nb] == 8){
						if(cHtab[nb].length != 2) cond1 = true;
					}
					else if(bt == 3) cond2 = true;
					else if(bt == 2) cond3 = true;
				}
			}
			if(cond1) return true;
			if(cond2 && cond3) return true;
		}
	}
	return false;
}
			


// Spreads the valence electrons of atom a over cellCount cells and stores its lone pair and radical counts.
private void setCells(int cellCount, int a, int ai, int bc, int ti){
	int ck = cellCount;
	falseTautomer = false;
	int chg = getResonantCharge(a,ti);
	int chgC = chg;
	if(chg<0) chgC = -chgC;
	int pc = protonC[a];
	int i, rc, lp, k;
	rc = 0; lp = 0;
	int extraChg =0;
	int maxECount = gn[pc];
	if(maxECount==0) {falseTautomer = true; return;}
	int s[] = new int[ck];

	i=0; k=0;
	while(i<maxECount){ s[k]++; i++; k++; if(k==ck)k=0;}

	if(chg<0){
		i=0;
		// Negative charge first fills empty cells from the end, then pairs up single cells from
		// the start. Charge that cannot be placed marks the form false.
		for(k=ck-1; i<chgC && k>=0; k--){if(s[k]==0) {s[k]++; i++;} }
		if(i!=chgC) for(k=0; i<chgC && k<ck; k++){if(s[k]==1) {s[k]++; i++;} }
		if(i!=chgC) falseTautomer = true;
	}

	i=0; int sum = 0;
	for(; i<ck;i++) sum += s[i];
	// More than two electrons per cell cannot fit, so the form is false.
	if(sum>2*ck) falseTautomer = true;
	k=ck-1;
	while(s[k]==0) k--;
	i=0;
	// Each bond takes one electron from the last occupied cell, moving backwards. Taking from a
	// full pair counts one extra charge, which only a positive charge may absorb.
	while(i<bc){
		if(k>=0){
			if(s[k]==1){ s[k]--;}
			else if(s[k]==2){ s[k]-=2; extraChg++;}
		}
		else falseTautomer =true;
		i++; k--;
	}
	i=0; k=0;
	if(chg>0){
		if(extraChg > chg) falseTautomer =true;
		chgC-= extraChg;
		int c = 0;
		for(; i<chgC && k<ck; k++) if(s[k]==2){	s[k]--; i++; c++;}
		if(c!=chgC) {
			i=c-1; //i-t ne nulla ertekkel indtuk, hanem c -1-gyel !
			for(k=0; i<chgC && k<ck; k++) if(s[k]==1){ s[k]--; i++; c++;}
		}
		if(c!= chgC) falseTautomer = true;
	}
	else if(extraChg != 0) falseTautomer = true;
	i=0; rc = 0; lp = 0;
	for(; i<ck; i++) if(s[i]==1) rc++; else if(s[i] == 2) lp++;

	tLPCount[ti][ai] = lp;
	if(radicalExist) tRCount[ti][ai] = rc;
	else if(rc != 0) implicitRCount[ti][ai] = rc;
}

/**
 * Bonding electrons are the stored count plus hydrogens plus the orders of bonds to
 * non-delocalizable neighbours. tECount is indexed by atom, tHCount by donor/acceptor index.
 */
private int getBECount(int a, int ai, int ti){
	int be = tECount[ti][a];
	be+= tHCount[ti][ai];
	for(int i=0;i<cHtab[a].length;i++){ 
		int nb = cHtab[a][i];
		if(nb < atomCount) if(delocAble[nb] == -1) be+= oMol.getBond(bHtab[a][nb]).getType();
	}
	return be;
}

private Molecule getMajorTautomericForm(){
	if(majorTautomericFormAvailable) return getTMolecule(0);
	else return null;
}

private double getTauScore(Molecule m){
	canT = new CanonicTautomer();
	return canT.calcTautomerScore(m);
}

public Molecule calcMostStableTautomer(){
	
	mol = calcNeutralCanonicResonantRepresentator();
	mol.aromatize(MoleculeGraph.AROM_GENERAL);
	boolean pCt = canonicType;
	// canonicType is set only for this call and then restored.
	canonicType = true;
	Molecule m = createCanonicTautomer();
	canonicType = pCt;
	return m;
}

public Molecule calcMajorTautomer(Molecule m){
	// The work is done on a clone. With a single tautomer and no pH, the input molecule itself is
	// returned.
	Molecule mm = m.cloneMoleculeWithDocument();
	setMolecule(mm);
	calcDominantTautomerDistribution();
	int tc = getTCount();
	if(tc == 1){
		if(Double.isNaN(pH)) return m;
		getMajorTautomericForm();
	}
	return getMajorTautomericForm();
}

public double getTauDistribution(int ti){
	int shortInd;
	// A single tautomer holds 100 percent.
	if(getTCount() == 1) return 100;
	if(dominantTautomerization && !Double.isNaN(pH)) 
		if(pHTauDistAvailable){shortInd = shortTauIndex[ti];
		return tauDist[shortInd];}
		else return tauDist[ti];
	else{
		if(majorTautomericFormAvailable){shortInd = shortTauIndex[ti];
		return tauDist[shortInd];}
		else return tauDist[ti];
	}
}

private Molecule getTauDistMolecule(int ti){
	if(getTCount() == 1) return oMol;
	if(majorTautomericFormAvailable) return getTMolecule(ti);
	else return null;
}

private Molecule calcNeutralCanonicResonantRepresentator(){
	CanonicResonant cr = new CanonicResonant();
	cr.setMolecule(mol);
	cr.setParentOfCanonicalStructureConserved(true);
	cr.calcCanonicalResonant();
	Molecule r = cr.getCanonicResonant();
	neutralize(r);
	return r;
}


public void calcDominantTautomerDistribution(){
	
	mol = calcNeutralCanonicResonantRepresentator();
	mol.aromatize(MoleculeGraph.AROM_GENERAL);
	
	setTakeDominantTautomers(true);
	setSymmetryFiltering(true);
	dominantTauDistCalc = true;
	createDACouples();
	dominantTauDistCalc = false;
}

private void calcTautomerDistr(){
	// Explicit hydrogens are not protected while the distribution is computed.
	boolean pexpH, ready; pexpH = protectExpH; protectExpH = false; ready = false;
	majorTautomericFormAvailable = false; pHTauDistAvailable = false;
	// With no tautomers the form is already available, and without a pH there is nothing more to
	// compute.
	if((dominantTauDistCalc && tautomerCount == 0) || tautomerCount == 0){
		majorTautomericFormAvailable = true; 
		if(Double.isNaN(pH)) ready = true;
	}
	if(HBDA.charge.criticalError) return;
	if(!ready){
		int tc = getTCount();
		tauScore = new double[tc];
		scIndx = new int[tc];
		for(int i=0;i <tc; i++) {tauScore[i] = getTauScore(getTMolecule(i)); scIndx[i] = i;}
		sortTauScore(tc);
		calcTauDistr(); // @ tauDist tomb
		if(HBDA.charge.criticalError) return;
		if(!Double.isNaN(pH)){
			calTaupHDistribution(pH);
		}
		else setShortIndex(tautomerCount+1);
	}
	protectExpH = pexpH;
}

private void sortTauScore(int tc){
	int w1 = 0;
	// Selection sort by descending score that moves scIndx along with the scores. Among equal
	// scores, the later entry is picked.
	for(int i=0;i<tc;i++){
		int kk = i;
		double p = tauScore[i];
		for(int jj = i+1; jj<tc; jj++) 
			if(tauScore[jj] >= p){kk = jj; p = tauScore[jj]; w1 = scIndx[jj];}
		if(kk != i){
			tauScore[kk] = tauScore[i]; 
			tauScore[i] = p;
			scIndx[kk] = scIndx[i];
			scIndx[i] = w1;
		}
	}
}

private void calcTauDistr(){
	int tauCount = getTCount();	
	// One ratio per unordered pair, for example 4 tautomers give 6.
	int ratioCount = tauCount*(tauCount-1)/2;
	tauRatio = new double[ratioCount]; tauND = new int[ratioCount][2];
	int[] at = new int[3]; at[0] = -1; at[1] = -1; at[2] = -1;
	int acc = 0, don = 0;
	int y = 0, x = 0;
	boolean missingRatio = false;
	for(int i=0;i<tauCount;i++){
		int ii = scIndx[i];
		Molecule parentM = getTMolecule(ii);
		int pInd = ii;
		// The copies are taken before aromatize(MoleculeGraph.AROM_BASIC), so the couple search uses the forms before
		// that call.
		Molecule dpM = parentM.cloneMoleculeWithDocument();
		parentM.aromatize(MoleculeGraph.AROM_BASIC);
		for(int j=i+1;j<tauCount;j++){
			int jj = scIndx[j];
			Molecule childM = getTMolecule(jj);
			int cInd = jj; //indexek lesznek !!!
			Molecule dcM = childM.cloneMoleculeWithDocument();
			childM.aromatize(MoleculeGraph.AROM_BASIC);
			at = getActADCouple(dpM, dcM);
			// A pair with no donor-acceptor couple is stored with ratio 0 and ordered parent,
			// child, to be filled in after the loop.
			if(at == null){
				tauRatio[x] = 0;
				tauND[x][0] = pInd; tauND[x][1] = cInd; 
				x++; missingRatio = true;
			}
			else if(at[0] != -1 && at[1] != -1){
				acc = at[0]; don = at[1];
				double pka1, pka2;
			 	double R = 1.0;
			 	calcpKa(parentM, true, false, 20.0,-10.0);
				pka1 = ionizer.getpKa(don, -1);
				// When no pKa is found, 30 is used instead.
				if(Double.isNaN(pka1)) pka1 = 30.0;
				calcpKa(childM, true, false, 20.0,-10.0);
				pka2 = ionizer.getpKa(acc, -1);
				if(Double.isNaN(pka2)) pka2 = 30.0;
				double ka_enol, ka_keto;
				ka_enol = Math.pow(10, -pka1);
				ka_keto = Math.pow(10, -pka2);
				// R = 10^(pka2 - pka1). Example: pka1 = 10 and pka2 = 12 give R = 100. Entries
				// stored here are ordered child, parent.
				R = ka_enol/ka_keto;
				tauND[x][0] = cInd; tauND[x][1] = pInd;
				double corr = 1.0;
				int D1 = getDist(acc, don, tCount);
				if(D1 != 0){
					if(D1 >= 4){
						MolAtom a = childM.getAtom(acc);
						if(a.getCharge() == 0 && isCacc(acc)) corr = 0.0001;
					}
					else{
						// Example: D1 = 2 gives 1.0206*e^(-0.0632), about 0.96. D1 of 4 or more
						// only changes R for a neutral carbon acceptor, dividing it by 10^4.
						corr = 1.0206* Math.pow(2.718282, -0.0316*D1);
					}
				}
				R *= corr;
				tauRatio[x] = R;
				x++;
				y++;
			}
		}
	}
	tauDist = new double[tauCount]; tauDistOrder = new int[tauCount];
	if(missingRatio){
		boolean stop = false;
		int maxCycle = 10;
		for(int cc=0; !stop && cc<maxCycle; cc++){ // bounded number of passes to fill in the missing ratios
			sortTauRatio(ratioCount);
			setMissingTauRatio(ratioCount, y);
			y = getExistingTauRatioCount(ratioCount);
			if(y == ratioCount) stop = true;
		}
	}
	if(x != 0){
		sortTauRatio(ratioCount);
		for(int i=0;i<tauCount;i++) tauDistOrder[i] = getTauOrder(i, ratioCount);
		setTauOrder(tauCount, ratioCount);
		setTauDist(tauCount, ratioCount);
	}
	majorTautomericFormAvailable = true;
}

private boolean isCacc(int acc){ //@ csak szenre igaz
	if(protonC[acc] == 6) return true;
	else return false;
}

/**
 * Counts the pairs in which ti is first with a ratio below 1, or second with a ratio above 1. A
 * ratio of exactly 1 never counts.
 */
private int getTauOrder(int ti, int rc){
	int c = 0;
	for(int i=0; i < rc; i++){
		if(tauND[i][0] == ti){
			if(tauRatio[i] < 1.0) c++;
		}
		else if(tauND[i][1] == ti)
			if(tauRatio[i] > 1.0) c++;
	}
	return c;
}

private int getExistingTauRatioCount(int ratioCount){
	int c = 0;
	// A ratio of 0 marks a missing pair.
	for(int i=0;i<ratioCount;i++) if(tauRatio[i] != 0.0) c++;
	return c;
}

	/**
	 * Resolves equal order values in tauDistOrder using the pairwise tautomer ratios.
	 * @param tc tautomer count
	 */
	private void setTauOrder(int tc, int rc) {
		// Breaks ties in tauDistOrder, where 0 is the most abundant tautomer, by comparing the
		// pairwise ratio of each tied pair.
		int c = 0;
		boolean run = true;
		int maxCycle = 10;
		scaleTauIndex(tc);

		// At most 10 passes run, so some ties can remain if they have not settled by then.
		for (c = 0; (c < maxCycle) && run; c++) {
			run = false;
			for (int i = 0; i < tc; i++) {
				int w1 = tauDistOrder[i];
				int s = 0;
				boolean find = false;

				for (int j = 0; j < tc; j++) {
					int w2 = tauDistOrder[j];
					if (j == i)
						continue;
					if (w1 == w2) {
						// A ratio above 1 means tautomer i outweighs j, so j moves to a higher
						// order number or i to a lower one. An unknown pair gives 0.0 and takes
						// the other branch.
						if (getTauRatio(i, j, rc) > 1.0) {
							if (w2 <= tc - 1) {
								if (isPreviousTauOrderExist(w2, tc)) {
									tauDistOrder[j]++;
								} else {
									if (isPreviousTauOrderExist(w2, tc)) {
										tauDistOrder[j]++;
									} else if (w2 != 0) {
										tauDistOrder[i]--;
									} else {
										tauDistOrder[j]++;
									}
								}
							} else {
								tauDistOrder[i]--;
							}
							find = true;
							run = true;
						} else {
							if (w2 <= tc - 1) {
								if (isNextTauOrderExist(w2, tc)) {
									if (isPreviousTauOrderExist(w2, tc)) {
										tauDistOrder[i]++;
									} else if (w2 != 0) {
										tauDistOrder[j]--;
									} else {
										tauDistOrder[i]++;
									}
								} else {
									tauDistOrder[i]++;
								}
							} else {
								tauDistOrder[j]--;
							}
							find = true;
							run = true;
						}
					}
				}
			}
		}
	}

	/**
	 * Shifts each order value down by the number of unused smaller values (holes).
	 * @param tc tautomer count
	 */
	private void scaleTauIndex(int tc) {
		// Closes gaps so the order values become consecutive. For example {0,2,2,5} becomes
		// {0,1,1,2}: 2 has one distinct smaller value, so it drops by 1, and 5 has two, so it
		// drops by 3. Every value must be in 0..tc-1, because the values index the array a.
		if (tc == 1)
			return;
		int[] a = new int[tc];
		int[] h = new int[tc];

		for (int i = 0; i < tc; i++) {
			int b = tauDistOrder[i];
			int c = 0;
			for (int j = 0; j < tc; j++) {
				int n = tauDistOrder[j];
				if (n < b) {
					a[n] = 1;
				}
			}

			for (int j = 0; j < tc; j++) {
				if (a[j] == 1) {
					c++;
				}
			}

			int hole = b - c;
			// reset a
			for (int j = 0; j < tc; j++) {
				a[j] = 0;
			}
			h[i] = hole;
		}
		for (int i = 0; i < tc; i++) {
			tauDistOrder[i] = tauDistOrder[i] - h[i];
		}
	}

	private boolean isPreviousTauOrderExist(int j, int tc) {
		int z = j - 1;
		for (int i = 0; i < tc; i++) {
			if (tauDistOrder[i] == z)
				return true;
		}
		return false;
	}

	private boolean isNextTauOrderExist(int j, int tc) {
		int z = j + 1;
		for (int i = 0; i < tc; i++) {
			if (tauDistOrder[i] == z)
				return true;
		}
		return false;
	}

	/**
	 * calculates tautomer distribution for tautomerism
	 */
	private void setTauDist(int tc, int rc) {
		// Every tautomer with order 0 gets 100, and maxIndex keeps the last of them.
		int maxIndex = -1;
		// set the tautomer with the highest order
		for (int i = 0; i < tc; i++) {
			if (tauDistOrder[i] == 0) {
				tauDist[i] = 100.0;
				maxIndex = i;
			}
		}
		// setting the distribution by first row of ratio
		for (int i = 0; i < rc; i++) {
			// tauRatio[i] is share(tauND[i][0]) / share(tauND[i][1]). Only tautomers paired
			// directly with maxIndex get a nonzero share. Example: a ratio of 3 for (max, t) gives
			// t 33.3, which normalizes to 75% and 25%.
			if (tauND[i][0] == maxIndex) {
				int Ti = tauND[i][1];
				tauDist[Ti] = tauDist[maxIndex] / tauRatio[i];
			}
			if (tauND[i][1] == maxIndex) {
				int Ti = tauND[i][0];
				tauDist[Ti] = tauDist[maxIndex] * tauRatio[i];
			}
		}
		// Normalize to 100%
		double sum = 0;
		// If no tautomer has order 0, every share stays 0 and the sum is 0, so the division gives
		// NaN.
		for (int i = 0; i < tc; i++) {
			sum += tauDist[i];
		}
		for (int i = 0; i < tc; i++) {
			tauDist[i] = 100 * tauDist[i] / sum;
		}
	}

	/**
	 * Fills each zero ratio at index y or above with an estimate built only from the first y
	 * entries.
	 */
	private void setMissingTauRatio(int rc, int y) {
		for (int i = y; i < rc; i++) {
			if (tauRatio[i] == 0) {
				// get one missing ratio K/L, calculate the P, where P=K/L*M/K
				int p = tauND[i][0];
				int c = tauND[i][1];
				// pick up the maximum P
				tauRatio[i] = getMissingTauRatio(p, c, y);
			}
		}
	}

	/**
	 * get one missing ratio K/L, calculate the P, where P=K/L*M/K
	 */
	private double getMissingTauRatio(int p, int c, int y) {
		// pick up the maximum P
		return getLargestTauRatio(p, c, y);
	}

	/**
	 * Estimates p/c as (p/x)*(x/c) over every intermediate x that has known ratios to both p and
	 * c. An entry stored in reverse order is inverted. The largest product wins, and 0 is returned
	 * when no such x exists.
	 */
	private double getLargestTauRatio(int p, int c, int y) {
		int x = -1;
		double r1 = 0;
		double r2 = 0;
		double R = 0;
		double Rmax = 0;
		for (int i = 0; i < y; i++) {
			if (tauND[i][0] == p) {
				x = tauND[i][1];
				r1 = tauRatio[i];
				r2 = -1;
				for (int j = 0; j < y; j++) {
					if (tauND[j][0] == x && tauND[j][1] == c) {
						r2 = tauRatio[j];
						R = r1 * r2;
						if (R > Rmax)
							Rmax = R;
					} else if (tauND[j][0] == c && tauND[j][1] == x) {
						r2 = tauRatio[j];
						// The entry is (c,x), so its ratio is c/x. Example: p/x=2 and c/x=4 give
						// p/c = 2/4 = 0.5.
						R = r1 * (1 / r2);
						if (R > Rmax)
							Rmax = R;
					}
				}

			} else if (tauND[i][1] == p) {
				x = tauND[i][0];
				r1 = tauRatio[i];
				r2 = -1;
				for (int j = 0; j < y; j++) {
					if (tauND[j][0] == x && tauND[j][1] == c) {
						r2 = tauRatio[j];
						R = (1 / r1) * r2;
						if (R > Rmax)
							Rmax = R;
					} else if (tauND[j][0] == c && tauND[j][1] == x) {
						r2 = tauRatio[j];
						R = (1 / r1) * (1 / r2);
						if (R > Rmax)
							Rmax = R;
					}
				}
			}

		}
		return Rmax;
	}

	/**
	 * Looks only at the first rc entries. It returns the stored ratio, or its reciprocal when the
	 * pair is stored reversed, and 0.0 when the pair is absent.
	 */
	private double getTauRatio(int N, int D1, int rc) {
		// First the nominator index is equal with denominator index,
		// then that mean the ratio is 1
		if (N == D1) {
			return 1.0;
		}

		for (int i = 0; i < rc; i++) {
			int N_exist = tauND[i][0];
			int D_exist = tauND[i][1];
			if (N == N_exist && D1 == D_exist) {
				return tauRatio[i];
			}
			if (N == D_exist && D1 == N_exist) {
				return 1.0 / tauRatio[i];
			}

		}
		return 0.0;
	}

	/**
	 * sorts tautomer ratios
	 * @param ratioCount count of tautomeric ratio
	 */
	private void sortTauRatio(int ratioCount) {
		// Selection sort in descending order. Because the test is >=, the last of several equal
		// maxima is moved forward.
		int w1 = 0;
		int w2 = 0;
		for (int i = 0; i < ratioCount; i++) {
			int kk = i;
			double p = tauRatio[i]; // potential largest ratio value
			for (int jj = i + 1; jj < ratioCount; jj++) {
				if (tauRatio[jj] >= p) { // get the new maximum, if >=
					kk = jj;
					p = tauRatio[jj];
					w1 = tauND[jj][0];
					w2 = tauND[jj][1];
				}
			}
			// w1 and w2 are always set in this pass whenever kk differs from i.
			if (kk != i) {
				tauRatio[kk] = tauRatio[i];
				tauRatio[i] = p;
				tauND[kk][0] = tauND[i][0];
				tauND[kk][1] = tauND[i][1];
				tauND[i][0] = w1;
				tauND[i][1] = w2;
			}
		}
	}

	/**
	 * @return array: acceptor and donor atom of the active pair, and the charge-separation flag;
	 * null if more than two atoms changed or both atoms are carbon
	 */

	private int[] getActADCouple(Molecule p, Molecule c) {
		// AD[0]: acceptor, AD[1]: donor
		// AD[2]: 1 if the pair is charge-separated in p, 2 if charge-separated in c

		int[] AD = { -1, -1, -1 };
		int s = 0;

		// Only donor and acceptor atoms are compared. AD is filled only when exactly two atoms
		// changed their highest bond order; with a single change, {-1,-1,-1} is returned.
		int size = dCount + aCount;
		int k = 0;
		int acc = 0;
		int don = 0;

		for (int i = 0; i < size; i++) {
			int ai = getDonAccAtom(i);
			MolAtom a1 = p.getAtom(ai);
			MolAtom a2 = c.getAtom(ai);

			int pc = getTauBondType(a1);
			int cc = getTauBondType(a2);
			if (pc != cc) {
				if (pc > cc) {
					acc = ai;
				} else {
					don = ai;
				}
				k++;
				if (k == 2) {
					AD[0] = acc;
					AD[1] = don;
				} else if (k > 2) {
					return null;
				}
			}
		}

		// exclude the situation of [C-]...C
		if (AD[0] != -1 && AD[1] != -1) {
			if (protonC[AD[0]] == 6 && protonC[AD[1]] == 6) {
				return null;
			}

			MolAtom a1 = p.getAtom(AD[0]);
			MolAtom a2 = p.getAtom(AD[1]);

			int chg1 = a1.getCharge();
			int chg2 = a2.getCharge();

			// A negative product means the two atoms carry opposite charges. c is checked only
			// when p is not charge-separated.
			if (chg1 * chg2 < 0) {
				AD[2] = 1;
			} else {
				a1 = c.getAtom(AD[0]);
				a2 = c.getAtom(AD[1]);

				chg1 = a1.getCharge();
				chg2 = a2.getCharge();
				if (chg1 * chg2 < 0) {
					AD[2] = 2;
				}
			}
		}
		return AD;
	}

	/**
	 * @param a MolAtom
	 * @return highest bond type between single (1) and quadruple (4) of a MolAtom, 0 if none
	 */

	private int getTauBondType(MolAtom a) {
		int ne = a.getEdgeCount();
		MolBond b;
		int t;
		int max = 0;
		for (int i = 0; i < ne; i++) {
			b = a.getBond(i);
			t = b.getType();
			if (t >= 1 && t <= 4) {
				if (t > max) {
					max = t;
				}
			}
		}
		return max;

	}

	/**
	 * Returns the bond count along the first stored path whose ends are ac and don, in either
	 * order; for example, path [3,5,7] gives 2. A null path is skipped through the caught
	 * exception, and 0 means no path was found.
	 */
	private int getDist(int ac, int don, int tc) {
		int Lmin = 1000;
		boolean find = false;
		for (int i = 0; (!find) && i < tc; i++) {
			int ti = i;
			try {
				int L = tPath[ti].length;

				int a = tPath[ti][0];
				int d = tPath[ti][L - 1];

				if (((a == ac && d == don) || (d == ac && a == don))
						&& L < Lmin) {
					Lmin = L;
					find = true;
				}
			} catch (NullPointerException e) {
			}

		}
		if (!find)
			return 0;
		int dist = Lmin - 1;
		return dist;
	}

	private void calcpKa(Molecule m, boolean micpKa, boolean onlyMsp,
			double acutoff, double bcutoff) {

		// The molecule is dearomatized, then re-aromatized, before Ionizer gets it.
		m.dearomatize();
		m.aromatize(MoleculeGraph.AROM_BASIC);

		ionizer = new Ionizer();
		ionizer.setpKaPrefixType(1);
		ionizer.setBasicpKaLowerLimit(bcutoff);
		ionizer.setAcidicpKaUpperLimit(acutoff);

		ionizer.setMolecule(m);
		ionizer.micropKaCalc = micpKa;
		ionizer.setTautomerCalculationFlag(true);

		if (onlyMsp)
			ionizer.calcMicroSpecies();
		else
			ionizer.calculatepKa(0);
		// To exclude the problem of symmetrical degeneration
		if (ionizer.isSymmetric()) {
			molSymmetry = true;
		} else {
			molSymmetry = false;
		}
		// propagate the ionizer's critical error
		if (ionizer.getCriticalErrorFlag()) {
			// HBDA must be non-null whenever the ionizer reports a critical error.
			HBDA.charge.criticalError = true;
		}

	}

	private void calTaupHDistribution(double pH) {
		// A step size of 0 gives a single pH point. The range is reset to 0..14 with step 1
		// afterwards, not to the values it had before.
		pHStepSize = 0.0;
		pHLower = pH;
		pHUpper = pH;
		this.calTaupHDistribution();
		pHStepSize = 1.0;
		pHLower = 0.0;
		pHUpper = 14.0;
	}

	/**<li>if calculation is successfully executed, <code>pHTauDistAvailable=true</code>
	 */
	private void calTaupHDistribution() {
		int tauCount = getTCount();
		domTauCount = 0;
		sumMspCount = 0;
		for (int i = 0; i < tauCount; i++) {
			domTauCount++;
		}

		setpH();

		pHTauDistVal = new double[domTauCount][][];
		pHTauDistMol = new Molecule[domTauCount][];
		pHTauDistInfo = new int[domTauCount][3];

		int k = 0; //count of dominant tautomer
		int actDomy = 0;

		// Tmax is checked once per dominant tautomer, so one set can push sumMspCount past it.
		// Sets that are never reached keep null rows.
		while (actDomy < domTauCount && sumMspCount < Tmax) {
			Molecule m = getTauDistMolecule(actDomy);
			this.getTauDistribution(actDomy);
			this.calcpKa(m, false, true, pHLower + 4.0, pHLower - 4.0);
			this.setSymmetryInfo();
			int ionCount = ionizer.getIonizableAtomCount();

			if (ionCount != 0) {
				ionizer.calcMsDistribution(pHLower);
				m.dearomatize();
				this.setMolpHVaule(k, m);
				k++;
			} else {
				m.dearomatize();
				setSingleMolpHValue(k, m);
				k++;
			}
			actDomy++;
		}

		if (tautomerCount != 0) {
			// scale microspecies distributions by the tautomer distribution
			double sum = 0;
			for (int i = 0; i < actDomy; i++) {
				double f = tauDist[i];
				int g = pHTauDistInfo[i][2];

				double d = pHTauDistVal[i][g][0];
				// Scales each set so that its reference microspecies equals its tautomer's share.
				// Example: a share of 60 and a reference value of 80 give c=0.75, so 80 and 20
				// become 60 and 15.
				double c = f / d;
				int N = pHTauDistInfo[i][1] - pHTauDistInfo[i][0];
				// The start and end values in pHTauDistInfo are inclusive, so N+1 entries are
				// visited.
				for (int j = 0; j <= N; j++) {
					pHTauDistVal[i][j][0] = c * pHTauDistVal[i][j][0];
					sum += pHTauDistVal[i][j][0];
				}
			}
			//Normalize to 100%
			for (int i = 0; i < actDomy; i++) {
				int N = pHTauDistInfo[i][1] - pHTauDistInfo[i][0];
				for (int j = 0; j <= N; j++) {
					pHTauDistVal[i][j][0] = 100 * pHTauDistVal[i][j][0] / sum;
				}
			}
		}

		if (sumMspCount == 0) {
			tautomerCount = sumMspCount;
			pHTauDistAvailable = true;
			return;
		}

		// From here tauDist is indexed by microspecies, flattened in set order to match the start
		// indices.
		tauDist = new double[sumMspCount];

		int z = 0;
		for (int i = 0; i < actDomy; i++) {
			int N = pHTauDistInfo[i][1] - pHTauDistInfo[i][0];
			for (int j = 0; j <= N; j++) {
				tauDist[z] = pHTauDistVal[i][j][0];
				z++;
			}
		}

		tautomerCount = sumMspCount;
		setShortIndex(tautomerCount);

		pHTauDistAvailable = true;
	}

	private void setSingleMolpHValue(int domTauInd, Molecule dTau) {

		// With no ionizable atom, the tautomer is its own single microspecies at 100%.
		int maxDomMspCount = 1;
		pHTauDistVal[domTauInd] = new double[maxDomMspCount][3];
		pHTauDistMol[domTauInd] = new Molecule[maxDomMspCount];
		pHTauDistInfo[domTauInd][0] = sumMspCount;
		pHTauDistInfo[domTauInd][1] = sumMspCount + maxDomMspCount - 1;
		// one element value for degIndex=1
		pHTauDistMol[domTauInd][0] = dTau;
		pHTauDistVal[domTauInd][0][0] = 100;

		pHTauDistInfo[domTauInd][2] = 0;

		sumMspCount += maxDomMspCount;
	}

	private void setMolpHVaule(int domTauInd, Molecule dTau) {
		int msCount = ionizer.getMicroSpeciesCount();

		int maxDomMspCount = 0;
		int[] mspInd = new int[msCount];
		for (int i = 0; i < msCount; i++) {
			mspInd[i] = -1;
			// Microspecies 0 is never dropped for being scarce, but any microspecies with a
			// degeneracy index of 0 is dropped.
			if (getMspDegIndex(i) != 0 && (!isDeletAbleMsp(i))) {
				mspInd[i] = i;
				maxDomMspCount++;
			}
		}

		pHTauDistVal[domTauInd] = new double[maxDomMspCount][3];
		pHTauDistMol[domTauInd] = new Molecule[maxDomMspCount];

		int k = 0;
		pHTauDistInfo[domTauInd][0] = sumMspCount;
		pHTauDistInfo[domTauInd][1] = sumMspCount + maxDomMspCount - 1;
		pHTauDistInfo[domTauInd][2] = 0;//the first LM

		for (int i = 0; i < msCount; i++) {
			if (mspInd[i] != -1) {
				double d = ionizer.getMsDist(i);
				int deg = getMspDegIndex(i);
				if (deg != 0) {
					Molecule m = ionizer.getMicroSpecies(i);
					m.dearomatize();
					pHTauDistMol[domTauInd][k] = m;
					//avoid the duplication of molecules due to symmetry
					pHTauDistVal[domTauInd][k][0] = d * deg;
					k++;
				}
			}
		}
		sumMspCount += maxDomMspCount;
	}

	private boolean isDeletAbleMsp(int mspInd) {
		if (mspInd == 0) {
			return false;
		}
		double d = ionizer.getMsDist(mspInd);
		if (d >= tauMinValue) {
			return false;
		}
		return true;
	}

	private void setpH() {
		double dpH = pHUpper - pHLower;

		if (pHStepSize > dpH || pHStepSize == 0) {
			pHStepCount = 0;
		} else {
			// Example: the range 0..14 with step 1 gives 14 steps and 15 points. The step count is
			// rounded, so the last point can pass pHUpper; 0..14 with step 3 reaches 15.
			pHStepCount = (int) Math.round(dpH / pHStepSize);
		}

		pHPoints = new double[pHStepCount + 1];

		for (int i = 0; i <= pHStepCount; i++) {
			pHPoints[i] = pHLower + i * pHStepSize;
		}

	}

	/**
	 * <li>tautomeric ratios K/L of two specific tautomeric microspecies must be calculable even if
	 * the direct tautomerism between them are NOT allowed.
	 */

	private void setpHTauRatio(int domRc) {
		// sumTauRatioCount must be at least n(n-1)/2 for n = sumMspCount, because every pair i<j
		// is stored.
		double[] mspRatio = new double[sumTauRatioCount];
		int[][] mspTauRND = new int[sumTauRatioCount][2];

		int k = 0;
		for (int i = 0; i < sumMspCount; i++) {
			int parentDTauInd1 = getMainMspSet(i);
			//index of i in its main dominant tautomer set
			int indA = getMspIndex(parentDTauInd1, i);
			int indT0 = pHTauDistInfo[parentDTauInd1][2];

			double X = getMspRatio(parentDTauInd1, indA, indT0);
			for (int j = i + 1; j < sumMspCount; j++) {
				int parentDTauInd2 = getMainMspSet(j);

				int indB = getMspIndex(parentDTauInd2, j);
				int indTn = pHTauDistInfo[parentDTauInd2][2];

				double Y = getMspRatio(parentDTauInd2, indB, indTn);

				double tR = getParentTauRatio(parentDTauInd1, parentDTauInd2,
						domRc);

				// Each value is first divided by its own set's reference. Example: tR=2, X=0.5 and
				// Y=0.25 give 4. Two microspecies from the same set get tR = 1.
				mspRatio[k] = tR * (X / Y);
				mspTauRND[k][0] = i;
				mspTauRND[k][1] = j;

				k++;
			}
		}

		// The dominant-tautomer ratios are read by getParentTauRatio above, so they may be
		// replaced only after every pair has been computed.
		tauRatio = new double[sumTauRatioCount];
		tauND = new int[sumTauRatioCount][2];
		for (int i = 0; i < sumTauRatioCount; i++) {
			tauRatio[i] = mspRatio[i];
			tauND[i][0] = mspTauRND[i][0];
			tauND[i][1] = mspTauRND[i][1];
		}

		// set tauDist and tauDistOrder
		tauDist = new double[sumMspCount];
		tauDistOrder = new int[sumMspCount];
		for (int i = 0; i < sumMspCount; i++) {
			tauDistOrder[i] = getTauOrder(i, sumTauRatioCount);
		}

		setTauOrder(sumMspCount, sumTauRatioCount);
		setTauDist(sumMspCount, sumTauRatioCount);

		tautomerCount = sumMspCount;
		setShortIndex(tautomerCount);

		return;

	}

	private Molecule getpHTauMolecule(int ti) {
		int p = this.getMainMspSet(ti);
		int ind = this.getMspIndex(p, ti);
		if (protectExpH && Double.isNaN(pH)) {
			setExplicitHydrogens(pHTauDistMol[p][ind], ti);
		}
		return pHTauDistMol[p][ind];
	}

	private double getParentTauRatio(int t1, int t2, int domRc) {
		return this.getTauRatio(t1, t2, domRc);
	}

	private double getMspRatio(int parentDomT, int N, int D1) {
		double s1 = pHTauDistVal[parentDomT][N][0];
		double s2 = pHTauDistVal[parentDomT][D1][0];
		return s1 / s2;
	}

	private int getMainMspSet(int ind) {
		for (int i = 0; i < domTauCount; i++) {
			int begin = pHTauDistInfo[i][0];
			int end = pHTauDistInfo[i][1];
			if (ind <= end && ind >= begin) {
				return i;
			}
		}
		// -1 means the index lies in no set's inclusive range.
		return -1;
	}

	private int getMspIndex(int dTauInd, int ind) {
		return ind - pHTauDistInfo[dTauInd][0];
	}

	private void setShortIndex(int t) {
		shortTauIndex = new int[t];
		for (int i = 0; i < t; i++) {
			shortTauIndex[i] = i;
		}
		double[] x = new double[t];
		for (int i = 0; i < t; i++) {
			x[i] = tauDist[i];
		}

		boolean changed = true;
		// Exchange sort until no swap occurs. shortTauIndex[0] ends up as the index with the
		// largest tauDist.
		while (changed) {
			changed = false;
			for (int i = 0; i < t; i++) {
				for (int j = i + 1; j < t; j++) {
					if (x[j] > x[i]) {
						int a = shortTauIndex[i];
						shortTauIndex[i] = shortTauIndex[j];
						shortTauIndex[j] = a;
						double b = x[i];
						x[i] = x[j];
						x[j] = b;
						changed = true;
					}
				}
			}
		}
	}

	/**
	 * When the molSymmetry is true, <code>degIndex</code> are set by Ionizer.setDegIndex().
	 */
	private void setSymmetryInfo() {
		if (molSymmetry) {
			ionizer.setDegIndex();
		}
	}

	/**
	 * Get symmetry index for non-tautomeric microspecies
	 */
	private int getMspDegIndex(int mspInd) {
		if (molSymmetry) {
			return ionizer.getDegIndex(mspInd);
		} else {
			return 1;
		}
	}

	private void neutralize(Molecule m) {

		int atomCount = m.getAtomCount();
		structError = false;

		for (int atom = 0; atom < atomCount; atom++) {
			MolAtom a = m.getAtom(atom);
			int charge = a.getCharge();
			int pc = a.getAtno();

			if (pc == 8 || pc == 7 || pc == 16 || pc == 15
					|| (pc == 6 && charge == -1)) {
				if (charge != 0) {

					int implicitHCount = a.getImplicitHcount();

					if (charge < 0) {

						int absChg = -1 * charge;

						// A nitrogen whose bonds, hydrogens and added protons exceed 3 stops the
						// method. Atoms earlier in the loop stay neutralized.
						int v = a.getBondCount() + implicitHCount + absChg;
						if (pc == 7 && v > 3) {
							structError = true; // wrong file structure
							return;
						}

						a.setImplicitHcount(implicitHCount + absChg);
						a.setCharge(0);
					} else {
						// A cation is neutralized only when it has enough implicit hydrogens to
						// lose; otherwise it keeps its charge.
						if (implicitHCount > 0 && implicitHCount - charge >= 0) {

							a.setImplicitHcount(implicitHCount - charge);
							a.setCharge(0);

						}
					}
				}
			}
		}
	}

	/**
	 * Marks the tautomer as false if the radical count along its path differs from the parent.
	 * @param ti tautomer index
	 */
	private void isRadicalCountChanged(int ti) {
		if (!radicalExist) {
			return;
		}

		int c = 0; //the number of radicals in current molecule
		int p = 0; //the number of radicals in parent molecule

		int cr = 0;
		int pr = 0;

		// Only types 1 and 3 are checked. cr and pr are running totals along the path, and only
		// their final values are compared.
		if (tautomerType == 1
				|| tautomerType == 3) {
			for (int i = 0; i < tPath[ti].length; i++) {
				int ai = tPath[ti][i];
				cr += getResonantRCount(ai, ti);
				if (cr != 0) {
					c++;
				}
				pr += getParentRCount(ai);
				if (pr != 0) {
					p++;
				}
			}

			// This only ever sets falseTautomer to true and never clears it.
			if (cr != pr) {
				falseTautomer = true; // set to falseTautomer: the molecule cannot be tautomer
			}
		}
	}
    
    /*
	 * * * * * * AROMATICITY TEST  * * * * * * * * * * * * * * * * * * * * * * * *
	 */
	
	private void isAromaticityBreaked(int ti){
		//testing aromaticity of all atoms
		int crad=0;
		int prad=0;
		
		int cr=0;		//radical on child
		int pr=0;		//radical on parent
		
		int c=0;			//children aromaticity score
		int p=0;			//parent aromaticity score
		// For other tautomer types nothing is summed, so c, p, crad and prad all stay 0 and
		// falseTautomer is left unchanged.
		if(tautomerType==1 || tautomerType==3 ) {
			for(int i=0;i<tPath[ti].length;i++){
				int ai = tPath[ti][i];			//atomindex
				
				// When radicalExist is false, cr and pr stay 0, so the radical checks below and
				// the crad/prad comparison have no effect.
				if(radicalExist==true) {
					cr = getResonantRCount(ai,ti);
					pr = getParentRCount(ai);
					
					crad+=cr;
					prad+=pr;
				}
				
				
				if(isArA(ai)==true) {
					//a radical on an aromatic atom other than nitrogen
					if( protonC[ai] != 7 && cr!=0 ) {
						falseTautomer=true;
						return;
					}
					int chg = getResonantCharge(ai, ti);
					int L = nbCount[ai] + getResonantHCount(ai, ti);
					c += getPiECount(ai, chg, L, 0, ti, cr);
					
					chg = getParentCharge(ai);
					L = nbCount[ai] + getParentHCount(ai);
					p += getPiECount(ai, chg, L, 1, ti, pr);
					
				}
			}
		}
		
		// The tautomer is rejected when the summed pi electrons of its aromatic path atoms differ
		// from the parent's.
		if(c!=p) {
			falseTautomer=true;
		}
		// The tautomer is also rejected when the total radical count along the path differs.
		if(crad!=prad) falseTautomer=true;
	}
	
	/**
	 * Checks the first set of branches, then the second; a state matched by neither gives 0. L
	 * counts heavy neighbours plus hydrogens, and s selects parent (1) or child (0) bonds for the
	 * exocyclic test.
	 */
	private int getPiECount(int i,int chg,int L,int s,int ti,int radc) {
		
		//if s==1 then it is the parent's version
		//if s==0 then it is the child's version
		int pc = protonC[i];
		
		int piEcount=0;
		if(pc == 6 || pc == 14) {
			// Four connections on carbon or silicon leave no pi electrons.
			if(L==4) return piEcount;
			else if(chg==-1) {
				if(L==3) {
					if(getAraNbCount(i)==3) {
						piEcount=2;return piEcount;
					}
					else {
						piEcount=2;return piEcount;
					}
				}
			} else if(chg==1) {
				if(L==3) {
					if(getAraNbCount(i)==3) {
						piEcount=0; return piEcount;
					}
					else {
						piEcount=0;return piEcount;
					}
				}
			} else if(chg==0) {
				if(L==3) {
					// This call stores the double-bonded neighbour in AraOx, so it must run before
					// protonC[AraOx] is read on the next line.
					if(isArAOxideLike(i,s,ti)) {
						if(protonC[AraOx]==6) {piEcount=1;}
						else {piEcount=0;}
						int ac = getAraNbCount(i);
						if(ac==2) return piEcount;
						else return piEcount;
					}
				}
			}
		} else if(pc == 8) {
			if(chg==0) {
				if(L==2) {
					int ac = getAraNbCount(i);
					if(ac==2) {piEcount=2;return piEcount;}
					else {piEcount=0;return piEcount;}
				}
			}
		} else if(pc == 16) {
			if(chg==0) {
				if(L==2) {
					int ac = getAraNbCount(i);
					if(ac==2) {piEcount=2;return piEcount;}
					else {piEcount=0;return piEcount;}
				}
			}
		}else if(pc == 7) {
			if(chg==0) {
				if(L==3) {
					int ac = getAraNbCount(i);
					if(ac==3) {piEcount=2;return piEcount;}
					else if(!isArAOxideLike(i,s,ti)) {piEcount=2;return piEcount;}
				} else if(L==2) {
					if(radc!=0) { piEcount=2;return piEcount; }
				} else if(L==4) {
					int ac = getAraNbCount(i);
					if(ac==3) {piEcount=2;return piEcount;}
				}
			} else if(chg==-1) {
				if(L==2) {
					if(radc==0) {piEcount=2;return piEcount;}
				}
			} else if(chg==1) {
				if(isArAOxideLike(i,s,ti)) {
					piEcount=0;return piEcount;
				}
			}
		} else if(pc == 34 || pc == 52) {
			if(chg==0) {
				if(L==2) {
					int ac = getAraNbCount(i);
					if(ac==2) {piEcount=2;return piEcount;}
					else {piEcount=0;return piEcount;}
				}
				else if(L==4) {
					int ac = getAraNbCount(i);
					if(ac==3) {piEcount=2;return piEcount;}
					else if (ac==4) {piEcount=2;return piEcount;}
				}
			}
		}else if(pc == 5) {
			if(chg==0) {
				if(L==3) {
					int ac = getAraNbCount(i);
					if(ac==3) {
						piEcount=0;return piEcount;
					}
					else {
						piEcount=0;return piEcount;
						}
				}
			}
		} else if(pc == 15) {
			if(L==5) {
				piEcount=0;return piEcount;
			}
		}else if(pc == 33) {
			if(chg==0) {
				if(L==4) {
					int ac = getAraNbCount(i);
					if(ac==3) {piEcount=2;return piEcount;}
					else {piEcount=2;return piEcount;}
				}
			}
		}
			
		if(pc == 6 || pc == 14 || pc == 112 ) {
			if(chg==-1) {
				if(L==2) {
					piEcount=1;return piEcount;
				}
			} else if(chg==1) {
				if(L==2) {
					piEcount=1;return piEcount;
				}
			} else if(chg==0) {
				int ac = getAraNbCount(i);
				if(ac==3) {
					piEcount=1;return piEcount;
				} else if(ac==1) {
					if(isArAOxideLike(i,s,ti)) {piEcount=0;return piEcount;}
					else if(L==4) {
						piEcount=0;return piEcount;
					}  else {
						piEcount=1;return piEcount;
					}
				} else if(ac<3) {
					if(!isArAOxideLike(i,s,ti)) {
						piEcount=1;return piEcount;
					}
				}
			}
		} else if(pc == 16) {
			if(chg==1) {
				int ac = getAraNbCount(i);
				if(L==2) {
					piEcount=1;return piEcount;
				} else if(L==3 && ac==2) {
					piEcount=2;return piEcount;
				} else if(L==3 && ac==3) {
					piEcount=0;return piEcount;
				}
			} else if(chg==0) {
				int ac = getAraNbCount(i);
				if(ac==3) {
					piEcount=1;return piEcount;
				} else if(L==3 && isArAOxideLike(i,s,ti)) {
					piEcount=2;return piEcount;
				} else if(L==4 && isArAOxideLike(i,s,ti)) {
					piEcount=0;return piEcount;
				} else if(ac==2 && L==3) {
					piEcount=1;return piEcount;
				} else if(radc!=0 && ac==2 && L==2) {
					piEcount=1;return piEcount;
				}
			}
		} else if(pc == 8) {
			if(chg==1) {
				if(L==2) {
					piEcount=1;return piEcount;
				}
			}
		} else if(pc == 7) {
			if(chg==0) {
				if(L==2) {
					int ac = getAraNbCount(i);
					if(ac==1) {
						piEcount=1;return piEcount;
					} else {
						piEcount=1;return piEcount;
					}
				} else if(L==3) {
					if(isArAOxideLike(i,s,ti)) {
						piEcount=1;return piEcount;
					}
				} else if(L==4) {
					int ac = getAraNbCount(i);
					if(ac==3) {
						piEcount=1;return piEcount;
					}
					else if(ac<3) {
						piEcount=1;return piEcount;
					}
				}
			} else if(chg==1) {
				if(L==3) {
					int ac = getAraNbCount(i);
					if(ac==1) {
						piEcount=1;return piEcount;
					} else if(ac==3) {
						piEcount=1;return piEcount;
					} else {
						piEcount=1;return piEcount;
					}
				}
			} else if(chg==-1) {
				if(L==2) {
					if(radc!=0) {
						piEcount=1;return piEcount;
					}
				}
			}
		} else if(pc == 34 || pc == 52 ) {
			if(chg==1) {
				if(L==2) {
					piEcount=1;return piEcount;
				}
			} else if(chg==0) {
				if(L==3) {
					int ac = getAraNbCount(i);
					if(ac==3) {piEcount=1;return piEcount;}
					else {piEcount=1;return piEcount;}
				}
			}
		} else if(pc == 5) {
			if(chg==0) {
				if(L==2) {
					piEcount=1;return piEcount;
				}
			} else if(chg==-1) {
				if(L==3) {
					int ac = getAraNbCount(i);
					if(ac==3) {piEcount=1;return piEcount;}
					else {piEcount=1;return piEcount;}
				}
			}
		} else if(pc == 33) {
			if(chg==0) {
				if(L==2) {
					piEcount=1;return piEcount;
				}
			} else if(chg==1) {
				if(L==3) {
					int ac = getAraNbCount(i);
					if(ac==3) {piEcount=1;return piEcount;}
					else {piEcount=1;return piEcount;}
				}
			}
		} else if(pc == 15) {
			if(chg==0) {
				if(L==2) {
					piEcount=1;return piEcount;
				} else if(L==4) {
					piEcount=1;return piEcount;
				}
			}
		}
		return piEcount;
	}
	
	/**
	 * Counts only neighbours that are aromatic atoms and are joined to ai by an aromatic bond
	 * (type 4).
	 */
	private int getAraNbCount(int ai) {
		int c=0;
		for(int i=0;i<cHtab[ai].length;i++) {
			int nb = cHtab[ai][i];
			if(isArA(nb)) {
				int bt = mol.getBond(bHtab[ai][nb]).getType();
				if(bt == 4) c++;	//aromatic bond
			}
		}
		return c;
	}

	/**
	 * An exocyclic double bond counts only when the partner is carbon or is outside any ring.
	 */
	private boolean isArAOxideLike(int ai,int type, int ti) {
		if(type == 0) {	//child's state
			if(isChildExocylic(ai,ti)) {
				if(protonC[AraOx] == 6) return true;
				if(HBDA.charge.isInRing[AraOx]==false) return true;
			}
		} else if(type == 1) {	//parent's state
			if(isParentExocylic(ai)) {
				if(protonC[AraOx] == 6) return true;
				if(HBDA.charge.isInRing[AraOx]==false) return true;
			}
		}
		return false;
	}
	
	private boolean isRadical(int ai) {
		if(atomArray[ai].getRadical()!=0) return true;
		else return false;
	}
	
	private boolean isParentExocylic(int a) {
		for(int i=0;i<cHtab[a].length;i++) {
			int nb = cHtab[a][i];
			// Neighbours with an index of atomCount or above are skipped, and so are aromatic
			// neighbours; the first non-aromatic neighbour with a parent double bond wins.
			if(nb < atomCount && isArA(nb) == false) {
				int bt = getParentBType(nb,a);
				if(bt == 2) {AraOx=nb;return true;}
			}
		}
		return false;
	}
	
	private boolean isChildExocylic(int a,int tChild) {
		for(int i=0;i<cHtab[a].length;i++) {
			int nb = cHtab[a][i];
			if(nb < atomCount && isArA(nb) == false) {
				int bt = getResonantBondType(a, nb, tChild);
				if(bt == 2) {AraOx=nb;return true;}
			}
		}
		return false;
	}
	
	/*
	 * * * * * * ANTI-AROMATICITY TEST  * * * * * * * * * * * * * * * * * * * * * * * *
	 */
	
	private void isAntiAromatic(int ti) {
		
		//testing antiaromaticity of all atoms
		int c=0;			//children aromaticity score
		int p=0;			//parent aromaticity score
		
		int ac = tPath[ti].length;
		
		
		int[] w = new int[ac];	//ring indices already tested
		for(int i=0;i<ac;i++) w[i]=-1;
		
		if(tautomerType==1 || tautomerType==3 ) {
			for(int i=0;i<ac;i++){
				int ai = tPath[ti][i];			//atomindex
				if(isArA(ai)==false) {
					if(HBDA.charge.isInRing[ai]) {
						
						// actRInd must be set before getNonAraPieCount runs, because the
						// non-aromatic exocyclic tests skip neighbours in this same ring.
						actRInd=HBDA.charge.getNonARingIndex(ai);
						boolean stop=false;
						for(int k=0;k<ac;k++) {
							if(w[k] == actRInd) stop=true;
						}
						if(!stop) {
							// Scores are reset per ring, so c and p describe only the current
							// atom, not a running total.
							c=0;p=0;
							//child state
							int chg = getResonantCharge(ai, ti);
							int L = nbCount[ai] + getResonantHCount(ai, ti);
							
							c = getNonAraPieCount(ai, chg, L,ti,0);
							
							//parent state
							if(c!=-1) {
								chg = getParentCharge(ai);
								L = nbCount[ai] + getParentHCount(ai);
								p = getNonAraPieCount(ai, chg, L,ti,1);
								if(c!=p) {		//pi electron count changed
									int y=0;
									stop=false;
									int LL = HBDA.charge.nonAring[actRInd].length;
									// Sums the child-state pi electrons over the whole ring; any
									// atom returning -1 stops the sum, and the ring then skips the
									// 4n test.
									for(int j=0;j<LL&&!stop;j++) {
										int ri = HBDA.charge.nonAring[actRInd][j];
										//child state
										chg = getResonantCharge(ri, ti);
										L = nbCount[ri] + getResonantHCount(ri, ti);
										int z = getNonAraPieCount(ri, chg, L,ti,0);
										if(z==-1) stop=true;
										y+=z;
									}
									
									// The ring is marked as tested only when the pi count changed,
									// and only at position i of w.
									w[i] = actRInd;
									
									if(!stop) {
										if(isAntic(y)==true) { 
											falseTautomer = true; return; }
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * True only for a positive multiple of four: y=8 gives d=2, c=0, so true; y=6 leaves c=2, so
	 * false; y=0 is rejected by the y<4 check.
	 */
	private boolean isAntic(int y) {
		if(y<4) return false;
		int d = y/4;
		int c = y - (4*d);
		if(c==0) return true;
		else return false;
	}
	
	/**
	 * Returns -1 for any element, charge and connection count not listed, including a neutral
	 * four-connected carbon; callers treat -1 as "ring cannot be conjugated".
	 */
	private int getNonAraPieCount(int ai,int chg,int L,int ti,int type) {
		int pc = protonC[ai];
		
		if(pc == 6 || pc == 14) {
			if(chg==-1) {
				if(L==3) return 2;
				else if(L==2) return 1;
			} else if(chg==1) {
				if(L==3) return 0;
				else if(L==2) return 1;
			} else if(chg==0) {
				if(L==4) return -1;
				else if(L==3) {
					if(isExocyclic(ai,ti,type)) {
						if( protonC[AraOx] == 6 ) return 1;
						else return 0;
					} else {
						return 1;
					}
				} else if(L==2) return 1;
			}
		} else if(pc == 7) {
			if(chg==0) {
				if(L==3) return 2;
				else if(L==2) return 1;
			} else if(chg==1) {
				if(L==3) return 1;
				else if(L==4) return -1;
			} else if(chg==-1) {
				if(L==2) return 2;
			}
		} else if(pc == 8) {
			if(chg==0) {
				if(L==2) return 2;
			} else if(chg==1) {
				if(L==2) return 1;
				else if(L==3) return 2;
			}
		}
		
		if(pc == 16) {
			if(chg==0) {
				if(L==2) return 2;
				else if(L==3) return 1;
			} else if(chg==1) {
				if(L==2) return 1;
				else if(L==3) return 0;
			}
		}
		return -1;
	}
	
	
	private boolean isExocyclic(int ai,int ti,int type) {
		if(type == 0) {	//child's state
			if(isNonAraChildExocylic(ai,ti)) {
				if(protonC[AraOx] == 6) return true;
				if(HBDA.charge.isInRing[AraOx]==false) return true;
			}
		} else if(type == 1) {	//parent's state
			if(isNonAraParentExocylic(ai)) {
				if(protonC[AraOx] == 6) return true;
				if(HBDA.charge.isInRing[AraOx]==false) return true;
			}
		}
		return false;
	}
	
	private boolean isNonAraChildExocylic(int a,int tChild) {
		//not the same ring that the origine has
		for(int i=0;i<cHtab[a].length;i++) {
			int nb = cHtab[a][i];
			if(nb < atomCount && isArA(nb) == false) {
				// A ring partner counts only when it belongs to a different non-aromatic ring than
				// actRInd.
				if(HBDA.charge.isInRing[nb]==false) {
					int bt = getResonantBondType(a, nb, tChild);
					if(bt == 2) {AraOx=nb;return true;}
				} else if(HBDA.charge.isInRing[nb]==true) {
					int ri = HBDA.charge.getNonARingIndex(nb);
					if(ri!=actRInd) {
						int bt = getResonantBondType(a, nb, tChild);
						if(bt == 2) {AraOx=nb;return true;}
					}
				}
			}
		}
		return false;
	}
	
	private boolean isNonAraParentExocylic(int a) {
		for(int i=0;i<cHtab[a].length;i++) {
			int nb = cHtab[a][i];
			if(nb < atomCount && isArA(nb) == false) {
				if(HBDA.charge.isInRing[nb]==false) {
					int bt = getParentBType(nb,a);
					if(bt == 2) {AraOx=nb;return true;}
				}
				else if(HBDA.charge.isInRing[nb]==true) {
					int ri = HBDA.charge.getNonARingIndex(nb);
					if(ri!=actRInd) {
						int bt = getParentBType(nb,a);
						if(bt == 2) {AraOx=nb;return true;}
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Entries in lAra are only set to 1 here; marks from earlier calls are kept.
	 */
	private void setLatentAromaticAtom(int parent) {
		Molecule m = getLatentTMolecule(parent);
		m.aromatize(MoleculeGraph.AROM_GENERAL);
		actAraCount=0;
		for(int i=0;i<atomCount;i++) {
			MolAtom a = m.getAtom(i);
			if(a.hasAromaticBond()) {
				lAra[i]=1;
				actAraCount++;
			}
		}
	}
	
	/**
	 * Counts atoms that have an aromatic bond after the tautomer copy is aromatized.
	 */
	private int getAromaticAtomCount(int ti) {
		Molecule m = getLatentTMolecule(ti);
		m.aromatize(MoleculeGraph.AROM_GENERAL);
		int c=0;
		for(int i=0;i<atomCount;i++) {
			MolAtom a = m.getAtom(i);
			if(a.hasAromaticBond()) {
				c++;
			}
		}
		return c;
	}
	
	private boolean isLatentAraAtom(int ai) {
		if(lAra[ai]==1) return true;
		else return false;
	}
	
	/**
	 * Works on a clone of oMol, so the bond flags, charges, radicals and hydrogens set here leave
	 * oMol unchanged.
	 */
	private Molecule getLatentTMolecule(int ti) {
		Molecule m=null;
		m  = oMol.cloneMoleculeWithDocument();
		for(int i=0;i<atomCount;i++) {
			// Rows of tBtab that are null keep the bond types of the clone.
			if(tBtab[ti][i]!=null) {
				for(int j=0;j<tBtab[ti][i].length;j++) {
					int bt = tBtab[ti][i][j];
					int nb = getTCtabAtomIndex(i,j,ti);
					MolBond actBond = m.getBond(bHtab[i][nb]);
					actBond.setFlags(bt);
				}
			}
		}
		// Charges, radicals and hydrogens are applied only after all bond types have been set.
		setTauCharge(m,ti);
		setTauRadical(m,ti);
		setTauH(m,ti);
		return m;
	}
}

package beldetia.calculations;
import beldetia.marvin.modules.DearomatizePlus;
import beldetia.marvin.modules.LonePairCounter;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class Tautomerization {

    public static final String SGROUP_PROPERTY_NAME = "BEC";
    private MProgressMonitor progressMonitor = null;

    
    
    //Molecular Informations
    Molecule mol,oMol;
    MolAtom[] atomArray, oAtoms;
    int[] atomIndexMap;

    
    Interaction HBDA;
    Ionizer ionizer;
    LonePairCounter LPc;
    DearomatizePlus DP;
    CanonicTautomer canT;
    CanonicTautomer canonicTautomer;
    CanonicResonant canonicResonant;
    int[][] cHtab,ocHtab,bHtab;

    //H-BOND
    int[] Acceptors, Donors, DonAcc;
    int dCount,aCount;

    //Tautomer
    protected int[][] tAtoms,tPath,latentPath;

    int atomCount;
    int[] sumTautomer;
    int tautomerCount,latentTauCount;
    int sphereSize;
    int[][] di; //distance info
    int[] delocAble,sAtom, aAtom;
    int[][] tCharge,tHCount,tExpHCount,tECount,tLPCount,
        tRCount,implicitRCount,initBonds;
    String[] tSmiles;
    int[] tExist;

    
    //INFORMATIONS ABOUT THE MOLECULE BEFORE TRANSFORMATIONS
    int[] initCharge, initHCount, hydrogenType, initECount, initLPCount, initRCount, gn, nbCount, protonC;
    double[] mass;
    int[] donorType,acceptorType,notSpontanDonor,biasedDonor,notSpontanAcceptor;
    int[][][] tCtab, tBtab;
    int aSize;
    int actMultiplicity;
    /**
     * NaN means no pH was set; every pH-dependent branch tests this with Double.isNaN.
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
    int Tmax = 5000;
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
    boolean getResStructures = false;
    boolean getMajorRestructures = true;
    boolean storeAtomIndex = false;
    boolean dominantTautomerization = false;
    int fixBondType,crossAtom,mainPath,parentT1,parentT2,tautomerType,tCount;
    
    int[] IslandIndex;
    boolean CanonicalParentConserved = true;

    boolean canTaur;
    boolean canReso;

    //fizikai kemia
    double[] tauRatio;
    int[][] tauND;
    double[] tauDist;
    int[] tauDistOrder;
    boolean majorTautomericFormAvailable;
    boolean pHTauDistAvailable;
    boolean dominantTauDistCalc = false;
    double tauMinValue = 0.00001;
    double pHLower = 0, pHUpper = 14, pHStepSize = 1;
    double[] pHPoints = null;
    int pHStepCount;
    double[][][] pHTauDistVal;
    Molecule[][] pHTauDistMol;
    int[][] pHTauDistInfo;
    int[] shortTauIndex;
    int sumMspCount,sumTauRatioCount,domTauCount;
    boolean molSymmetry;
    int[] atomSymInfo,daSymInfo;

    //latent tautomer cutoff value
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
    int AraOx,actRInd;
    boolean tauError;
    boolean structError;
    int[] scIndx;
    double[] tauScore;
    boolean canonicParentProtected = true;
    boolean canonicType = false;

    int sMax = 15, combMax = 15, latMax = 15;
    boolean sTStop,cTStop,lTStop;
    int exclAra,araCount,exAra[],exclAli,exAli[],heteroD[],heteroA[],araIsland[],protectedDB[];
    boolean tSearch,insulatorAtom;
    int tauCoupleType;
    final int SIMPLE = 1;
    final int COMB = 2;
    final int LATENT = 3;
    int islandCount;
    boolean protectCisTransinfo = false;
    boolean excludeChiralCenters = false;
    boolean genericCalc;
    boolean excludeStrictChiralCenters = false;
    int[] lAra,CAtIndx,expHCount;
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
        // Uses the same aromatization method number as the aromatize(2) calls in initCalc.
        HBDA.aromType = 2;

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
            oMol.aromatize(2);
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
                    oMol.aromatize(2);
                }
            } else {
                oMol.dearomatize();
                implicitize(oMol);
                oMol.aromatize(2);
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
    
}

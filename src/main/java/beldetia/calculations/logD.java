package beldetia.calculations;

import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

/**
 * This class offers methods for calculating logD data of
 * <code>Molecule</code> objects.
 */
public class logD {

    private Molecule mol;
    private Molecule molCopy = null;
    private Tautomerization tautomer;

    private logP atomiclogP;

    public double pHLower=0.0;
    public double pHUpper=14.0;
    public double pHStepSize=1.0;

    private double[] pHPoints=null;
    private double ln10 = Math.log(10);

    public double[] pHlogD=null;
    public int pHStepCount;

    private boolean newCalc;
    private int ionCount;

   
    private double cAnion = 0.1;
    private double cKation = 0.1;

    boolean hValenceError;
    boolean aromaticAzaError;
    boolean covalentHydrationError;

    int[] io; //on the fly
    double[] bpKa = null; //on the fly
    double[] apKa = null; //on the fly

    boolean takeTautomers = false;

    int logPMethod = 5;
    double weightVG = 1.0/3.0;
    double weightKLOP = 1.0/3.0;
    double weightPHYS = 1.0/3.0;
    double weightUSER = 0.0;

    double[] msplogP ;
    boolean newMspSetDefined;

    /**
     * Class constructor.
     */
    public logD() {
    }

    /**
     * Class constructor.
     *
     * @param m the input molecule.
     */
    public logD(Molecule m){
	mol = m;
	newCalc =true;
	hValenceError = false;
    }


    /**
     * Sets the input molecule.
     *
     * @param m the input molecule.
     */
    public void setMolecule(Molecule m){
	mol = m;
	newCalc= true;
	hValenceError = false;
    }

    /**
     * Sets the method for logP count.
     *
     * @param lp method for logP count.
     */
    public void setlogPMethod(int lp){
        logPMethod = lp;
    }


    /**
     * Sets the weights of VG,KLOP,PHYS and USR method in calclogP(Microspecies).
     *
     * @param wVG weight of VG.
     * @param wKLOP weight of KLOP.
     * @param wPHYS weight of PHYS.
     * @param wUSER weight of total USR.
     */
    public void setWeightOflogPMethods(double wVG, double wKLOP, double wPHYS, double wUSER){
        weightVG = wVG;
        weightKLOP = wKLOP;
        weightPHYS = wPHYS;
        weightUSER = wUSER;
    }


    /**
     * Set up tautomerization - simulates the partition of tautomeric species
     * between a hydrophobic and a hydrophilic environment.
     *
     * @param logdTau True if tautomers are to be set.
     */
    public void setTakeTautomerizaiton(boolean logdTau){
        takeTautomers = logdTau;
    }


    /**
     * Critical errors in the ionization procedure.
     *
     * @return true if a critical error occurred in the ionization procedure.
     */
    public boolean getCriticalErrorFlag(){
        return atomiclogP.ionizer.pkalc.criticalError;
    }


    /**
     * Sets the chlorid ion concentration of the solution.
     *
     * @param anion Cl- ion concentration.
     */
    public void setCloridIonConcentration(double anion){
	cAnion = anion;
    }

    /**
     * Sets the sodium, potassium, etc. ion concentration of the solution.
     *
     * @param kation Na+, K+, ... ion concentration.
     */
    public void setNaKIonConcentration(double kation){
	cKation = kation;
    }



    /**
     * Returns the input molecule.
     *
     * @return the input molecule.
     */
    public Molecule getMolecule(){
	return mol;
    }


    /**
     * Sets the pH lower limit.
     *
     * @param pHL pH lower limit.
     */
    public void setpHLowerLimit(double pHL){
	pHLower=pHL;
    }

    /**
     * Sets the pH upper limit.
     *
     * @param pHU pH upper limit.
     */
    public void setpHUpperLimit(double pHU){
	pHUpper=pHU;
    }

    /**
     * Sets the pH step size.
     *
     * @param Step pH step size.
     */
    public void setpHStepSize(double Step){
	pHStepSize=Step;
    }

    /**
     * Returns the pH lower limit.
     *
     * @return pH lower limit.
     */
    public double getpHLowerLimit(){
	return pHLower;
    }

    /**
     * Returns the pH upper limit.
     *
     * @return pH upper limit.
     */
    public double getpHUpperLimit(){
        return pHUpper;
    }

    /**
     * Returns the pH step size.
     *
     * @return pH step size.
     */
    public double getpHStepSize(){
	return pHStepSize;
    }

    /**
     * Gets the number of pH steps.
     *
     * @return pH step count.
     */
    public int getpHStepCount()
    {
	return pHStepCount;
    }

    /**
     * Gets an array of pH steps.
     *
     * @return pH step array.
     */
    public double[] getpH()
    {
	return pHPoints;
    }

    /**
     * Calculating pH points from parameters
     */
    private void setpH(){
      	// The step count is rounded, so a step that does not divide the range evenly can leave the
      	// last point slightly above or below pHUpper; for 0..14 with step 3 the count is
      	// round(4.67)=5 and the last point is 15.
      	double dpH = pHUpper-pHLower;
        // A step larger than the range or equal to zero yields a single point at pHLower. A
        // negative step with an empty or reversed range passes this test and gives a negative
        // count, and the array allocation below then fails.
        if((pHStepSize > dpH) || (pHStepSize == 0.0)){
	    pHStepCount=0;
	}else{
	    pHStepCount=(int)Math.round(dpH/pHStepSize);
	}
	pHPoints = new double[pHStepCount+1];
	for(int i = 0; i <= pHStepCount ; i++){
	    pHPoints[i] = pHLower+(i*pHStepSize);
	}
    }

    /**
     * Returns an array of calculated log D values.
     *
     * @return An array of calculated logD values.
     */
    public double[] getlogD(){
	return pHlogD;
    }

    /**
     * Returns the aromatic aza error flag reported by the ionizer.
     * 
     * @return boolean aromaticAzaError
     */
    public boolean getAromaticAzaError(){
        return aromaticAzaError;
    }


    /**
     * Returns the covalent hydration flag reported by the ionizer.
     *
     * @return boolean covalentHydrationError
     */
    public boolean getCovalentHydrationError(){
        return covalentHydrationError;
    }

    /**
     * Calculates an array of calculated log D values at pH points.
     */
    public void calclogD(){
	// Recomputing the points on every call lets limit and step setters take effect without
	// resetting the molecule.
	setpH();
	pHlogD = new double[pHStepCount+1];

        // The tautomer path builds a fresh logP calculator at each pH and neither reads nor clears
        // newCalc.
        if(takeTautomers){
            for(int i = 0; i <= pHStepCount; i++){
                double tlD = (calcTautomericLogD(pHPoints[i]));
                pHlogD[i] = tlD;
            }
            return;
        }
        
	// The ionizer and its microspecies are built only once per molecule, on the first call after
	// the molecule is set. Later calls reuse them, so weights, method or ion concentrations
	// changed afterwards do not reach this calculator.
	if(newCalc){
	    atomiclogP = new logP();
            atomiclogP.setlogPMethod(logPMethod);
            atomiclogP.setWeightOfMethods(weightVG,weightKLOP,weightPHYS,weightUSER);
	    atomiclogP.ionizer = new Ionizer();
	    atomiclogP.ionizer.setpKaPrefixType(1);
	    // The ionizer works on a clone so that the caller's molecule is left unchanged.
	    molCopy = mol.cloneMoleculeWithDocument();
	    atomiclogP.ionizer.setMolecule(molCopy);
	    atomiclogP.ionizer.calcMicroSpecies();
	    ionCount = atomiclogP.ionizer.getIonizableAtomCount();
            
            aromaticAzaError = atomiclogP.ionizer.getAromaticAzaError();
            covalentHydrationError = atomiclogP.ionizer.getCovalentHydrationFlag();
            newCalc = false;
	    atomiclogP.setCloridIonConcentration(cAnion);
	    atomiclogP.setNaKIonConcentration(cKation);
            atomiclogP.setHBondCounter(atomiclogP.ionizer.getlogPHBondCount());
            atomiclogP.structureInfoAvailable = true;
	}else{
            atomiclogP.structureInfoAvailable = true;
        }
	// The first pH point always fills the microspecies logP cache. Later points refill it only
	// when calcNewMicroSpecSet rebuilt the microspecies set, because computelogD indexes msplogP
	// by microspecies.
	if(ionCount != 0){
	    atomiclogP.ionizer.setlogDFlag(true);
	    atomiclogP.ionizer.calcMsDistribution(pHLower);
            calcNewMicroSpecSet(pHLower);
            storeMslogP();
	    setpHlogDPoint(0);
	    for(int j = 1; j <= pHStepCount ;j++){
                calcNewMicroSpecSet(pHPoints[j]);
                if(newMspSetDefined){
                    storeMslogP();
                }
		atomiclogP.ionizer.recalcSpeciesOrder(pHPoints[j]);
		atomiclogP.ionizer.calcMsDistribution(pHPoints[j]);
		setpHlogDPoint(j);
	    }
            atomiclogP.ionizer.setDefaultMajpH();
	    atomiclogP.ionizer.setlogDFlag(false);
	}else if (ionCount == 0){
            atomiclogP.mol = molCopy;
            double logP = atomiclogP.calclogPMicro();
	    for(int j = 0; j <= pHStepCount; j++){
		pHlogD[j]= logP;
	    }
            if(atomiclogP.getHValenceError()){
                hValenceError = true;
	    }
	}
    }

    /**
     * Caches one logP per microspecies in ionizer order; computelogD relies on that same order and
     * count.
     */
    private void storeMslogP(){
        int msCount = atomiclogP.ionizer.getMicroSpeciesCount();
        msplogP = new double[msCount];
        for(int i = 0; i < msCount; i++){
            Molecule microSpecies = atomiclogP.ionizer.getMicroSpecies(i);
            atomiclogP.mol = microSpecies;
            double logP = atomiclogP.calclogPMicro();
            msplogP[i] = logP;
        }
    }

    /**
     * Calculates avarage log D values at given pH.
     *
     * @param pH the pH.
     * @return avarage log D values.
     */
    public double calclogDatFixpH(double pH){
 	double logD = 0;
        if(takeTautomers){
            logD = calcTautomericLogD(pH);
            return logD;
        }
	// On the first call pHLower is temporarily set to this pH, because isNewpKaCalc treats pHLower
	// as the start that triggers pKa setup; it is restored before returning.
	double pHLowerSaved = pHLower;
	if(newCalc){
	    pHLower = pH;
	    atomiclogP = new logP();
            atomiclogP.setlogPMethod(logPMethod);
            atomiclogP.setWeightOfMethods(weightVG,weightKLOP,weightPHYS,weightUSER);
	    atomiclogP.ionizer = new Ionizer();
	    atomiclogP.ionizer.setpKaPrefixType(1);
	    molCopy = mol.cloneMoleculeWithDocument();
	    atomiclogP.ionizer.setMolecule(molCopy);
	    atomiclogP.ionizer.calcMicroSpecies();
	    ionCount = atomiclogP.ionizer.getIonizableAtomCount();
            
            aromaticAzaError = atomiclogP.ionizer.getAromaticAzaError();
            covalentHydrationError = atomiclogP.ionizer.getCovalentHydrationFlag();
            newCalc = false;
	    atomiclogP.setCloridIonConcentration(cAnion);
	    atomiclogP.setNaKIonConcentration(cKation);
            atomiclogP.setHBondCounter(atomiclogP.ionizer.getlogPHBondCount());
            atomiclogP.structureInfoAvailable = true;
	}else{
            atomiclogP.structureInfoAvailable = true;
        }
	if(ionCount != 0){
	    atomiclogP.ionizer.setlogDFlag(true);
	    // The first distribution at this pH needs a full cache fill; later calls refill only when
	    // the microspecies set changed.
	    if(!atomiclogP.ionizer.speciesDistribution){
		atomiclogP.ionizer.calcMsDistribution(pH);
                calcNewMicroSpecSet(pH);
                storeMslogP();
	    }else {
                calcNewMicroSpecSet(pH);
                if(newMspSetDefined){
                    storeMslogP();
                }
		atomiclogP.ionizer.recalcSpeciesOrder(pH);
		atomiclogP.ionizer.calcMsDistribution(pH);
	    }
	    logD = this.computelogD();
	    atomiclogP.ionizer.setlogDFlag(false);
	} else if(ionCount == 0){
            atomiclogP.mol = molCopy;
	    logD = atomiclogP.calclogPMicro();
	    if(atomiclogP.getHValenceError()){
		hValenceError = true;
            }
 	}
        pHLower = pHLowerSaved;
        // Cleared on exit so that later logP calls on the shared calculator do not use this
        // structure information.
        atomiclogP.structureInfoAvailable = false;
	return logD;
    }

    private void setpHlogDPoint(int count){
	pHlogD[count] =  this.computelogD();
    }

    /**
     * Weighted logD = log10(sum(10^logP_i * w_i) / sum(w_i)). For two species with logP 2 and 0
     * and weights 0.5 each, this gives log10(50.5) ≈ 1.70. If all weights are zero the result is
     * NaN.
     */
    private double computelogD(){
        int msCount = atomiclogP.ionizer.getMicroSpeciesCount();
        double logP, N =0.0, D =0.0, P, msdist;
        for(int i = 0; i < msCount; i++){
            logP = msplogP[i];
            P = Math.pow(10, logP);
            msdist  = atomiclogP.ionizer.getMsDist(i);
            N += P * msdist;
            D += msdist;
        }
        double lD = Math.log(N/D);
        lD /= ln10;
        if(atomiclogP.getHValenceError()){
            hValenceError = true;
        }
	return lD;
    }


    /**
     * Returns the Hydrogen valence error flag.
     *
     * @return True if the Hydrogen valence error occured.
     */
    public boolean getHValenceError(){
	return hValenceError;
    }



    private boolean isNewpKaCalc(double actpH){

	// pKa arrays are set up only when the pH equals pHLower, so every scan has to start at
	// pHLower.
	if(actpH == pHLower){
	    io = new int[ionCount];
	    io = atomiclogP.ionizer.getIonizableAtoms();
	    // The NaN preset is overwritten immediately; the NaN check below then skips atoms for
	    // which getpKa returns NaN.
	    atomiclogP.ionizer.calcpKa(0.0);
	    atomiclogP.ionizer.recalcSpeciesOrder(actpH);
	    atomiclogP.ionizer.calcMsDistribution(actpH);
	    bpKa = new double[ionCount];
	    apKa = new double[ionCount];
	    for(int i = 0; i < ionCount; i++){
                bpKa[i] = Double.NaN;
                apKa[i] = Double.NaN;
		bpKa[i] = atomiclogP.ionizer.getpKa(io[i],1);
		apKa[i] = atomiclogP.ionizer.getpKa(io[i],-1);
	    }
	}
	for(int i = 0; i < ionCount; i++){
            if(Double.isNaN(bpKa[i]) || Double.isNaN(apKa[i])){
                continue;
            }
	    // d1 and d2 are each twice the distance of a pH from the midpoint of the atom's two pKa
	    // values. A sign change means that midpoint lies between this pH and majpH. For pKa values
	    // 4 and 10, the midpoint is 7, so moving from pH 6 to pH 8 triggers a rebuild.
	    double d1 = (2*actpH) - (bpKa[i] + apKa[i]);
	    double d2 = (2*atomiclogP.ionizer.majpH) - (bpKa[i] + apKa[i]);
	    // Pairs whose pKa values differ by 12 or more are ignored.
	    if(((d1*d2<0)) && (Math.abs(bpKa[i]-apKa[i])<12.0)){
		atomiclogP.ionizer.setMajorpH(actpH);
		return true;
	    }
	}
	return false;
    }

    private void calcNewMicroSpecSet(double pH){
        newMspSetDefined = false;
        if(isNewpKaCalc(pH)){
            // The microspecies are regenerated from a fresh clone of the input, not from the
            // previous microspecies.
            molCopy = mol.cloneMoleculeWithDocument();
            atomiclogP.ionizer.setMolecule(molCopy);
            atomiclogP.ionizer.calcMicroSpecies();
            atomiclogP.ionizer.calcMsDistribution(pH);
            newMspSetDefined = true;
        }
    }


    /*logD method for tautomers*/
    private double calcTautomericLogD(double ph){

        tautomer = new Tautomerization();
        
        this.molCopy = mol.cloneMoleculeWithDocument();
        // Dearomatizing and then aromatizing with mode 2 gives the tautomer generator a uniform
        // aromatic form.
        this.molCopy.dearomatize();
        this.molCopy.aromatize(MoleculeGraph.AROM_GENERAL);         

        tautomer.setMolecule(molCopy);
        tautomer.setTakeDominantTautomers(true);
        tautomer.setpH(ph);
        tautomer.calcDominantTautomerDistribution();

        int msCount = tautomer.getTCount();
        double logP =0.0, P =0.0, msdist;
        atomiclogP = new logP();
        atomiclogP.setlogPMethod(logPMethod);
        atomiclogP.setWeightOfMethods(weightVG,weightKLOP,weightPHYS,weightUSER);
        double N = 0.0, D = 0.0;
        double lD = Double.NaN;
        for(int i = 0; i < msCount; i++){
            Molecule msp =tautomer.getTMolecule(i);
            msdist  = tautomer.getTauDistribution(i);
            msp.aromatize(MoleculeGraph.AROM_BASIC);
            // Only tautomers with a share above 0.1 contribute. If none do, N/D is 0/0 and the
            // result is NaN.
            if(msdist > 0.1){
                atomiclogP.setMolecule(msp);
                logP = atomiclogP.calclogPMicro();
                P = Math.pow(10, logP);
                N += P * msdist;
                D += msdist;
            }
        }
        lD = Math.log(N/D);
        lD /= ln10;
        
        if(atomiclogP.getHValenceError()){
           hValenceError = true;
        }
        return lD;
    }

}

/*
 * Builds a smaller molecule out of selected atoms of a base molecule and runs force-field work on
 * coordinate arrays for it. Each coordinate array has one row of x, y and z per fragment atom. The
 * fragment molecule is built on first use, with anchor atoms turned into hydrogens, and is then
 * wrapped in a lazily created ForceField that the energy, gradient and optimizer calls all share.
 * Optimization copies the caller's coordinates in, runs either the GradientOptimization path or
 * the older Dreiding path chosen by CleanArgs.OPT_OPTIMIZERTOUSE, and writes the result back in
 * place. Stereo checks may reorder coordinate rows by an automorphism of the fragment. Steric
 * checks return OR-ed bit flags. Several helper objects are cached in fields after the first call
 * and reused by later calls.
 */
package beldetia.marvin.modelling.struc;

import beldetia.formats.MolExporter;
import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.TextUtils;
import beldetia.marvin.modelling.debug.ErrPrint;
import beldetia.marvin.modelling.debug.ForceFieldChecker;
import beldetia.marvin.modelling.debug.Printouts;
import beldetia.marvin.modelling.debug.Tracer;
import beldetia.marvin.modelling.debug.VerbosePrinter;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.diag.Instrumentation;
import beldetia.marvin.modelling.linalg.FunctionAdapter;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.linalg.JQuatFit;
import beldetia.marvin.modelling.linalg.M;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.md.MDException;
import beldetia.marvin.modelling.md.MolecularDynamics;
import beldetia.marvin.modelling.mm.ForceField;
import beldetia.marvin.modelling.util.Pinger;
import beldetia.marvin.modelling.util.U;
import beldetia.marvin.modules.Opt3D;
import beldetia.marvin.modules.Optimization;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;
import beldetia.util.IntVector;

import java.io.FileOutputStream;
import java.util.BitSet;

/**
 * Represents a fragment (substructure) of a molecule, given by a list of atoms of the base molecule.
 * Anchor atoms of the fragment are replaced by hydrogen atoms in the fragment molecule.
 * The fragment provides force field energy calculation, geometry optimization, molecular dynamics,
 * stereo checks and steric checks on coordinate sets of the fragment molecule.
 */
public class Fragment {

	/**
	 * The original molecule, from where the fragment is created.
	 */
	private myMolecule basemol = null;

	/** 
	 * Numbers of the fragment atoms in the "basemol".
	 */
	private int[] atomlist = null;

	/**
	 * Numbers of the anchor atoms in the "basemol".
	 */
	private int[] anchors = null;
	
	/**
	 * Cleansettings
	 */
	private CleanSettings cleanSettings = null;

	// Members that are not always used:
	
	/**
	 * This is the same molecule as the fragment molecule of this Fragment object
	 * but represented by the myMolecule class. Fragment object use this
	 * molecule to evaluate the force field. It is constructed automatically when
	 * it is needed by the Fragment class.
	 * This value may be null until it is not needed (call getFragMol()).
	 */
	myMolecule fragMol = null;

	/**
	 * Dreiding force field representation of the molecule fragment, used by the old optimizer.
	 */
	private Opt3D.Dreiding dreiding = null;
	
	/**
	 * fragMol represented as a ForceField
	 */
	private ForceField ff = null;
	
	/**
	 * The hydrogen bond powerterm should be taken into consideration?
	 */
	boolean useHBondsInDreiding = false;

	/**
	 * Optimization object
	 * Actually this is a MMOptimizaton object with function the dreiding
	 */
	Optimization opt = null;
	
	/**
	 * This is new version
	 */
	GradientOptimization gopt = null;

	/**
	 * List of 1,3 bonded atoms in fragment
	 */
	BitSet atom13position[] = null;
	
	/**
	 * List of 1,3 bonded atoms in four-member rings in fragment
	 */
	BitSet atom13positionInRing4[] = null;
	/**
	 * List of 1,3 positioned atoms in five-member rings in fragment
	 */
	BitSet atom13positionInRing5[] = null;
	
	/**
	 * SS search object used to find automorphism permutations in the stereo check
	 */
	Substructure3DSearch gSSS = null;

	/**
	 * SS search object used for check 3D coordinates
	 */
	Substructure3DSearch subs = null;

	/**
	 * Stereocriteria list
	 */
	StereoCriteriaList stereo = null;

	/**
	 * Stereo check:
	 * everything was OK, no correction was necessary
	 */
	public static final int STEREO_FLAG_OK         = 1;
	/**
	 * Stereo check:
	 * coordinates did not match the stereo criteria
	 */
	public static final int STEREO_FLAG_CTERROR    = 2;
	/**
	 * Stereo check:
	 * permutation error
	 */
	public static final int STEREO_FLAG_PERROR     = 4;
	/**
	 * Stereo check:
	 * Coordinates were permutated to a correct permutation.
	 */
	public static final int STEREO_FLAG_PERMUTATED = 8;
	/**
	 * Stereo check:
	 * General STEREO_FLAG_ERROR on permutation
	 */
	public static final int STEREO_FLAG_ERROR =
			STEREO_FLAG_CTERROR | STEREO_FLAG_PERROR;
	
	/**
	 * Steric check: stericty of the molecule is soft error
	 */
	public static final int STERIC_FLAG_PROXIMITY_SOFT = 1;
	/**
	 * Steric check: stericty of the molecule is hard error
	 */
	public static final int STERIC_FLAG_PROXIMITY_HARD = 2;
	/**
	 * Steric check: soft bondlength (bond stretch) error was detected
	 */
	public static final int STERIC_FLAG_BONDLENGTH_SOFT = 4;
	/**
	 * Steric check: hard bondlength (bond stretch) error was detected
	 */
	public static final int STERIC_FLAG_BONDLENGTH_HARD = 8;
	/**
	 * Steric check: Ring critical error was detected
	 */
	public static final int STERIC_FLAG_RINGCRITICAL = 16;
	/**
	 * Steric check: Floating point NaN or Inf was detected in the final molecule
	 */
	public static final int STERIC_FLAG_FLAWED = 32;
	/**
	 * Steric check: soft error flags
	 */
	public static final int STERIC_FLAG_SOFTERROR = 
			STERIC_FLAG_RINGCRITICAL + STERIC_FLAG_BONDLENGTH_SOFT + STERIC_FLAG_PROXIMITY_SOFT;
	/**
	 * Steric check: hard error flags
	 */
	public static final int STERIC_FLAG_HARDERROR =
			STERIC_FLAG_BONDLENGTH_HARD + STERIC_FLAG_PROXIMITY_HARD;
	
	/**
	 * Steric check: one or more SP3 centers are obviuosly in wrong neighborhood
	 */
	public static final int STERIC_FLAG_DEFORMEDSP3 = 64;

	/**
	 * Return cleansetting object
	 */
	public CleanSettings getCleanSettings(){
		return cleanSettings;
	}
	
	/**
	 * Return an array of atom lists indexed by an atom id, which contains the atoms
	 * in 1,3 relationship with the indexing atom.
	 * This method is also fill the arrays atom13positionInRing4[] and atom13positionInRing5[]
	 */
	public BitSet[] getAtom13position(){
		// The three tables are built together once, from whatever getFragMol returns at that
		// moment, and later calls return the cached arrays unchanged. Each BitSet is indexed by
		// fragment atom number and sized to the fragment atom count.
		if(atom13position==null){
			myMolecule m = getFragMol();
			atom13position  = new BitSet[m.a];
			atom13positionInRing4 = new BitSet[m.a];
			atom13positionInRing5 = new BitSet[m.a];
			for(int i=0; i<m.a; i++){
				atom13position[i] = new BitSet(m.a);
				atom13positionInRing4[i] = new BitSet(m.a);
				atom13positionInRing5[i] = new BitSet(m.a);
			}
			// For every centre atom i, each ordered pair (k, l) of its neighbours is marked as 1,3
			// related. The pair k == l is included, so any atom with a neighbour also gets its own
			// bit. checkSteric only asks about pairs with a2 > a1, so those diagonal bits are
			// never read there.
			for(int i=0; i<m.a; i++){
				for(int k=0; k<m.ctab[i].length; k++){
					for(int l=0; l<m.ctab[i].length; l++){
						int neighk = m.ctab[i][k];
						int neighl = m.ctab[i][l];
						// When a pair was already marked from another centre, the two atoms share
						// two common neighbours, which closes a four-membered cycle. For example,
						// in ring 0-1-2-3, atoms 0 and 2 are first met through centre 1 and again
						// through centre 3, which sets the Ring4 bit. For the same reason the
						// diagonal bit is also set for any atom with two or more neighbours.
						if(atom13position[neighk].get(neighl)){
							atom13positionInRing4[neighk].set(neighl);
						}
						atom13position[neighk].set(neighl);
					}
				}
			}
			// In each five-membered SSSR ring, member j and member (j+2) mod 5 are the two
			// non-adjacent ring atoms. For example, ring [4,7,9,2,5] gives the symmetric pairs
			// 4-9, 7-2, 9-5, 2-4 and 5-7. Rings of other sizes add nothing here, and a null SSSR
			// leaves every Ring5 set empty.
			if(m.SSSR!=null){
				for(int i=0; i<m.SSSR.length; i++){
					if(m.SSSR[i].length==5){
						for(int j=0; j<m.SSSR[i].length; j++){
							int a1 = m.SSSR[i][j];
							int a2 = m.SSSR[i][(j+2)%m.SSSR[i].length];
							atom13positionInRing5[a1].set(a2);
							atom13positionInRing5[a2].set(a1);
						}
					}
				}
			}
		}
		return atom13position;
	}

	public BitSet[] getAtom13positionInRing4(){
		// A null table means getAtom13position has not run yet; that call fills this array
		// together with the other two.
		if(atom13positionInRing4==null){
			getAtom13position();
		}
		return atom13positionInRing4;	
	}
	public BitSet[] getAtom13positionInRing5(){
		// Filled as a side effect of getAtom13position, the same way as the Ring4 table.
		if(atom13positionInRing5==null){
			getAtom13position();
		}
		return atom13positionInRing5;	
	}

    /**
     * Whole-molecule fragment: the base molecule itself is used as the fragment molecule, so
     * getFragMol returns it without building anything, and there are no anchors.
     */
    public Fragment(beldetia.struc.Molecule mol, CleanSettings settings) {
            this.basemol = new myMolecule(mol, settings);
            fragMol = basemol;
            this.atomlist = U.gen(basemol.a);
            this.anchors = null;
            this.stereo = null;
            this.cleanSettings = settings;
    }

    /**
     * The atomlist and anchors arrays hold atom numbers of basemol and are stored as given.
     * fragMol is left null, so the first getFragMol call builds the fragment by selection and
     * anchor substitution.
     */
    public Fragment(myMolecule basemol, int[] atomlist, int[] anchors, StereoCriteriaList stereo, CleanSettings settings) {
		this.basemol = basemol;
		this.atomlist = atomlist;
		this.anchors = anchors;
		this.stereo = stereo;
		this.cleanSettings = settings;
        }

    /**
     * Same as the Molecule constructor, but it reuses an existing myMolecule as both the base and
     * the fragment molecule. The stereo list stays null until setStereo is called.
     */
    public Fragment(myMolecule basemol, CleanSettings settings) {
        this.basemol = basemol;
        this.atomlist = U.gen(basemol.a);
        this.anchors = null;
        this.fragMol = basemol;
        this.cleanSettings = settings;
	}

    /**
     * Add stereocheck information to the fragment, for later use.
     */
    public void setStereo(StereoCriteriaList stereo) {
        // getGSSS reads this list only when it first builds its cached search object. A list set
        // after that does not change which atoms that search treats as high priority.
        this.stereo = stereo;
    }
    public StereoCriteriaList getStereo() {
        return stereo;
    }

    /**
     * Return the atomlist array
     */
    public int[] getAtomList() {
        return atomlist;
    }
    /**
     * Return the atom count in the fragment
     */
    public int getAtomCount() {
    	// Counts every entry of atomlist. Anchor atoms listed there appear as hydrogens in the
    	// fragment, so they are counted too.
    	return atomlist.length;
    }
    /**
     * Return the anchorlist array
     * This array may be NULL if the relevant Fragment constructor are used
     */
    public int[] getAnchors() {
        return anchors;
    }

    /**
     * Return the original molecule object
     */
    public myMolecule getBaseMol() {
        return basemol;
    }

    /**
     * Return the calculation dreiding object.
     */
    private Opt3D.Dreiding getDreiding() {
    	// Requests the cached Dreiding object without forcing a rebuild. When none is held, the
    	// two-argument overload throws UnsupportedOperationException.
    	return getDreiding(false,false);
    }

    /**
     * Return the molecule force field. Create if it is necessary.
     */
	public ForceField getForceField(){
		// Built once from the fragment molecule and the clean settings, then reused. Energy,
		// gradient and optimizer calls all write their coordinates into this one instance, so it
		// keeps the last coordinates loaded by any of them.
		if(ff==null){
			ff = getFragMol().getForceField(cleanSettings);
		}
		return ff;
	}

    /**
     * createNewDreiding drops the cached instance first. No object is constructed in this method,
     * so a null instance always ends in UnsupportedOperationException. createNewFragMol is not
     * read.
     */
    private Opt3D.Dreiding getDreiding(boolean createNewDreiding,
            boolean createNewFragMol) {
        if(createNewDreiding) { dreiding=null; }
        if(dreiding==null) { 
        	throw new UnsupportedOperationException();
        }
        return dreiding;
    }

    /**
     * Dreiding class contains the molecule representation of the fragment
     * This is used eg in Optimizer
     */
	public static myMolecule retrieveMolceuleFromDreiding(Opt3D.Dreiding d) {
		// The cast requires the Dreiding's molecule to be a myMolecule; any other Molecule type
		// raises ClassCastException.
		return (myMolecule) d.getMol();
	}

    /**
     * Calculate the force field energy of the coordinates c.
     */
    public double calcDreiding(double[][] c) {
        // Uses the instance switch set by setUseHBondsInDreiding instead of a caller-supplied
        // flag.
        return calcDreiding(c, useHBondsInDreiding);
    }

	private double calcDreiding_Opt3D_Dreiding(double[][] c, boolean useHBonds) {

    	// Energy through the older Dreiding object: it copies c row by row into that object's
    	// molecule coordinates, sets the hydrogen-bond term from useHBonds, and then evaluates.
    	Opt3D.Dreiding ffield = getDreiding();
    	ffield.clearCorrupted();
		ffield.setDisableHBond(!useHBonds);
		myMolecule fm = retrieveMolceuleFromDreiding(ffield);

		if(c==null) { System.err.println("c==null"); }
         if(fm==null) { System.err.println("fm==null"); }
         if(c.length!=fm.a) { System.err.println("Consystency error in calcDreiding()."); }
		for(int i=0; i<fm.a; i++) {
			for(int j=0; j<3; j++) {
				fm.coord[i][j] = c[i][j];
			}
		}

		// The tracer node id is taken before incDetail, so decDetail can return the tracer to that
		// same node after the evaluation.
		int tracerid = -1;
		if(CleanArgs.cltracer!=null) {
			tracerid = CleanArgs.cltracer.getNodeID();
			CleanArgs.cltracer.incDetail(Tracer.TIDS.DREIDINGENERGY);
		}
		debugPrintout debug = CleanArgs.getDebug();
		// Opt3D.dodebug is a static switch. It is saved here, turned on only while a debug
		// printout is active, and restored after the evaluation, so other callers see its earlier
		// value again.
		boolean Opt3D_dodebug = Opt3D.dodebug;
		Opt3D.dodebug = (debug!=null);

		if(debug!=null) { debug.incLevel("Invoke Dreiding energy"); }
		double e = ffield.getEnergy();
		if(debug!=null) { debug.decLevel(); }
		if(debug!=null) { debug.println("Energy: "+e); }
		Opt3D.dodebug = Opt3D_dodebug;
		if(CleanArgs.cltracer!=null) {
			CleanArgs.cltracer.decDetail(tracerid);
		}
        return e;
	}

	/**
	 * Calculate the gradient of the dreiding function
	 */
	public double[][] calcDreidingGrad_Opt3D_Dreiding(double[][] c, boolean useHBonds) {

    	// Same coordinate loading and debug handling as the energy variant. The gradient comes
    	// from the same evaluation: getDeriv is read right after getEnergy(true), and the energy
    	// itself is used only in the debug printout.
    	Opt3D.Dreiding ffield = getDreiding();
    	ffield.clearCorrupted();
		ffield.setDisableHBond(!useHBonds);
		myMolecule fm = retrieveMolceuleFromDreiding(ffield);

		if(c==null) { System.err.println("c==null"); }
         if(fm==null) { System.err.println("fm==null"); }
         if(c.length!=fm.a) { System.err.println("Consystency error in calcDreiding()."); }
		for(int i=0; i<fm.a; i++) {
			for(int j=0; j<3; j++) {
				fm.coord[i][j] = c[i][j];
			}
		}

		int tracerid = -1;
		if(CleanArgs.cltracer!=null) {
			tracerid = CleanArgs.cltracer.getNodeID();
			CleanArgs.cltracer.incDetail(Tracer.TIDS.DREIDINGENERGY);
		}
		debugPrintout debug = CleanArgs.getDebug();
		boolean Opt3D_dodebug = Opt3D.dodebug;
		Opt3D.dodebug = (debug!=null);

		if(debug!=null) { debug.incLevel("Invoke Dreiding energy"); }
		double e = ffield.getEnergy(true);
		double[][] grad = ffield.getDeriv();
		if(debug!=null) { debug.decLevel(); }
		if(debug!=null) { debug.println("Energy: "+e); }
		Opt3D.dodebug = Opt3D_dodebug;
		if(CleanArgs.cltracer!=null) {
			CleanArgs.cltracer.decDetail(tracerid);
		}
        return grad;
	}

	private double calcDreiding_MM(double[][] c, boolean useHBonds) {
		// Active energy path. c is flattened row by row into the force field's variable array as
		// x0, y0, z0, x1, and so on, so atom 2's z coordinate lands at index 2*3+2 = 8. setCrd
		// then applies the array before getEnergy runs. c must not have more rows than the
		// fragment has atoms, or the array index overflows. useHBonds is not read here.
		ForceField ffield = getForceField();
		double[] fv = ffield.getVariables();
		int k=0;
		for(int i=0; i<c.length; i++) {
			for(int j=0; j<3; j++) {
				fv[k++] = c[i][j];
			}
		}
		ffield.setCrd(fv);
		
		return ffield.getEnergy();
	}
	public double getEquilibriumBondLength(int a1, int a2){
		// a1 and a2 are fragment atom numbers. The value comes from the shared ForceField, which
		// is built on first use if needed.
		ForceField f = getForceField();
		return f.getEqulibriumBondLength(a1, a2);
	}

	/**
	 * Calculate the forcefield energy
	 */
	public double calcDreiding(double[][] c, boolean useHBonds) {
		// Every public energy overload ends here, so energies come from the MM ForceField and not
		// from the Dreiding object.
		return calcDreiding_MM(c, useHBonds);
	}

    public double[] calcDreidingGradient(double[][] c, boolean useHBonds){

		// Loads c into the shared force field exactly as calcDreiding_MM does, then returns its
		// analytic function gradient as one flat array.
		ForceField ffield = getForceField();
		double[] fv = ffield.getVariables();
		int k=0;
		for(int i=0; i<c.length; i++) {
			for(int j=0; j<3; j++) {
				fv[k++] = c[i][j];
			}
		}
		ffield.setCrd(fv);
    	double[] grad = ffield.getFunctionGradient();
    	return grad;
    }
    
    public double[] calcDreidingNumericGradient(double[][] c, double eps, boolean useHBonds){

		// Loads c the same way, then asks ForceFieldChecker for a finite-difference gradient with
		// step eps. The result can be set against calcDreidingGradient for the same c.
		ForceField ffield = getForceField();
		double[] fv = ffield.getVariables();
		int k=0;
		for(int i=0; i<c.length; i++) {
			for(int j=0; j<3; j++) {
				fv[k++] = c[i][j];
			}
		}
		ffield.setCrd(fv);
    	double[] ngrad = ForceFieldChecker.getNumericGradient(ffield, eps);
    	return ngrad;
    }
    
    /**
     * The same, but multiple coordinate sets given in a multiple array
     */
    public double[] calcDreiding(double[][][] c) {
        return calcDreiding(c, useHBondsInDreiding);
    }
    /**
     * The same, but multiple coordinate sets given in a multiple array
     */
    public double[] calcDreiding(double[][][] c, boolean useHBonds) {
        // One energy per coordinate set, in input order. Each call overwrites the shared force
        // field's coordinates, so afterwards it holds the last set, and an empty outer array gives
        // an empty result.
        double[] ret = new double[c.length];
        for(int i=0; i<c.length; i++) {
            ret[i] = calcDreiding(c[i],useHBonds);
        }
        return ret;
    }

    /**
     * These overloads reuse any cached optimizer and never force a rebuild.
     */
    private Optimization getOpt() { return getOpt(false,false,false); }
    private GradientOptimization getGOpt() { return getGOpt(false,false,false); } 

    private GradientOptimization getGOpt(boolean createNewOpt,
            boolean createNewDreiding, boolean createNewFragMol) {
        // Only createNewOpt is read: it discards the cached optimizer so a new one is built around
        // the shared ForceField. The other two flags have no effect here.
        if(createNewOpt) { gopt=null; }
         if(gopt==null) {
             debugPrintout debug = CleanArgs.getDebug();
             if(debug!=null) { debug.incLevel("Construct optimization"); }
                if(debug!=null) { debug.println("Aquire ForceField"); }
               ForceField f = getForceField();
               // The canceller from the clean settings is attached to the shared ForceField each
               // time an optimizer is built.
               f.setCanceller(cleanSettings.getCanceller());
               if(debug!=null) { debug.printBC("Construct GradientOptimization"); }
               // With gradient checking enabled, the force field is wrapped in a
               // ForceFieldChecker. SAVEFIRST passes it a copy of the original molecule, SAVEALL
               // does the same and also sets pall to true, and any other behaviour passes a null
               // molecule with pall false.
               if(cleanSettings.isOptionCheckGradientsGiven()) {
            	   Molecule fmol = null;
            	   boolean pall = false;
            	   switch(cleanSettings.getCheckGradientBehavior()) {
            	   case CleanSettings.CHECKGRADIENT_SAVEFIRST:
            		   fmol = (getFragMol().getOriginalMolCopy());
            		   break;
            	   case CleanSettings.CHECKGRADIENT_SAVEALL:
            		   fmol = (getFragMol().getOriginalMolCopy());
            		   pall = true;
            		   break;
            	   default: break;
            	   }
            		   gopt = new GradientOptimization(new ForceFieldChecker(f, fmol, 
            				   pall, cleanSettings.isCheckGradientSkipNum()));
               }
               else {
            	   gopt = new GradientOptimization(f);
               }
               if(debug!=null) { debug.decLevel(); }
         }
         return gopt;
    }
    
   /**
     * Construct a MMOptimization object to this fragment
     */
    private Optimization getOpt(boolean createNewOpt,
            boolean createNewDreiding, boolean createNewFragMol) {
        debugPrintout debug;

        // The previous optimizer is kept so that, when a rebuild is forced, the new object can be
        // compared with it and the old one kept.
        Optimization optB=opt;
        if(createNewOpt) { opt=null; }
        if(opt==null) {
// Printed to standard error every time an optimizer is constructed on this path.
System.err.println("Warning! Using isopt with old dreiding!");
            debug = CleanArgs.getDebug();
            if(debug!=null) { debug.incLevel("Construct optimization"); }
               if(debug!=null) { debug.printBC("Aquire Dreiding object"); }
               Opt3D.Dreiding d = getDreiding(createNewDreiding, createNewFragMol);
               if(debug!=null) { debug.printBC("Aquire fragMol"); }
               retrieveMolceuleFromDreiding(d);
               if(debug!=null) { debug.printBC("Invoke MMOptimization constructor"); }
               if(debug==null) { Opt3D.dodebug=false; }
               Opt3D.MMOptimization ff_mmopt = new Opt3D.MMOptimization(d, debug);
               if(debug!=null) { debug.printBC("Invoke Optimization constructor"); }
               opt = new Optimization(ff_mmopt, cleanSettings.getCanceller());
            if(debug!=null) { debug.decLevel(); }
        }

        // These checks verify that the newly generated objects are consistent with the old ones.
        if(!(optB==null || !createNewOpt)) {
            Opt3D.MMOptimization MMold = (Opt3D.MMOptimization)optB.getFunct();
            Opt3D.MMOptimization MMnew = (Opt3D.MMOptimization)opt .getFunct();
            Opt3D.Dreiding dold = MMold.MM;
            Opt3D.Dreiding dnew = MMnew.MM;
            if(!U.equals(dold.getAnum(),dnew.getAnum()))           { throw new UnsupportedOperationException(); }
            if(!U.equals(dold.getBAtom1(),dnew.getBAtom1()))       { throw new UnsupportedOperationException(); }
            if(!U.equals(dold.getBAtom2(),dnew.getBAtom2()))       { throw new UnsupportedOperationException(); }
            if(!U.equals(dold.getBList(),dnew.getBList()))         { throw new UnsupportedOperationException(); }
            if(!U.equals(dold.getBOList(),dnew.getBOList()))       { throw new UnsupportedOperationException(); }
            if(!U.equals(dold.getBondOrders(),dnew.getBondOrders())) { throw new UnsupportedOperationException(); }
            if(!U.equals(dold.getCTab(),dnew.getCTab()))           { throw new UnsupportedOperationException(); }
            opt = optB;
        }

        return opt;
    }
   
    /**
     * Run geometry optimization on the molecule coordinates c
     * with the default convergence limit.
     */
    public boolean optimizeDreiding(double[][] c) {
        // Default convergence limit: a gradient RMS of 0.001.
        return optimizeDreiding(c,0.001);
    }

    
    private boolean invokeNewOptim(double[][] c, double ftol,
            debugPrintout debug)
    {
    	VerbosePrinter vp=null;
        if(debug!=null) { vp = cleanSettings.getVerbosePrinter("Invoke new optim"); }

        if(vp!=null) { vp.print("invokeNewOptim()"); }

        if(vp!=null) { vp.print("call getGOpt()"); }
        // The optimizer is rebuilt on every call because createNewOpt is true, so each run starts
        // from a fresh GradientOptimization around the shared ForceField.
        GradientOptimization o =
            getGOpt(true, false, false);
        if(vp!=null) { vp.print("call o.getFunction"); }
        GradientOptimization.FunctionToMinimize func = o.getFunction();
        FunctionAdapter fad=null;
        ForceField ffi=null;
        // A gradient checker only wraps the real function, so the coordinates are loaded into the
        // function it wraps.
        if(func instanceof ForceFieldChecker) { func = ((ForceFieldChecker)func).getBase(); }
        // Two kinds of function are accepted. A FunctionAdapter gets the coordinates in its
        // myMolecule after being invalidated. A ForceField gets them flattened into its variable
        // array. Any other function type throws UnsupportedOperationException.
        if(func instanceof FunctionAdapter) {
            if(vp!=null) { vp.print("Fill FunctionAdapter coordinates"); }
            fad = (FunctionAdapter)func;
            myMolecule mol = fad.getMyMol();
            fad.invalidate();
            for (int i=0; i<c.length; i++){
                for(int j=0; j<3; j++) {
                    mol.coord[i][j] = c[i][j];
                }
            }
        }
        else if(func instanceof ForceField) {
        	if(vp!=null) { vp.print("Fill ForceField coordinates"); }
        	ffi = (ForceField)func;
        	double[] ffvar = ffi.getVariables();
        	// The variable array must hold exactly three values per coordinate row; for example,
        	// 12 atoms need 36 variables.
        	if(c.length*3!=ffvar.length) { throw new UnsupportedOperationException(); }
        	int k=0;
            for (int i=0; i<c.length; i++){
                for(int j=0; j<3; j++) {
                    ffvar[k++] = c[i][j];
                }
            }
            ffi.setCrd(ffvar);
        }
        else {
        	throw new UnsupportedOperationException();
        }

        double e = 0;
        boolean converged = false;
        boolean exception = false;
        try {
            int ovl = CleanArgs.getVerboseLevel();
            // An active debug printout forces verbose level 4, whatever level is set in CleanArgs.
            if(debug!=null) { ovl=4; }
            if(vp!=null) { vp.print("Set verbose level to: "+ovl); }
                        o.setVerboseLevel(ovl);
                        // ftol serves as both the running and the finishing gradient RMS limit.
                        o.setGradientRMSLimit(ftol);
                        o.setFinishGradientRMSLimit(ftol);

                        // Corruption markers are cleared on whichever function was filled before
                        // the run starts.
                        if(fad!=null) { fad.clearDreidingCorrupted(); }
                        if(ffi!=null) { ffi.clearForceFieldCorrupted(); }
                        
                        // With both debug and a verbose printer, optimizer messages are nested
                        // under a "Run optimization" detail of vp. Otherwise a default printer is
                        // installed only when the verbose level is nonzero and the optimizer has
                        // no printer yet.
                        if(debug!=null&&vp!=null) {
                            GradientOptimization.VerbosePrinterAdapter vpa =
                                new GradientOptimization.VerbosePrinterAdapter(
                                        vp.incDetail("Run optimization"));
                            o.setVerbosePrinter(vpa);
                        }
                        else {
                        	if(o.getVerboseLevel()!=0 && !o.isVerbosePrinterNotNull()) {
                        		o.setVerbosePrinter(new GradientOptimization.VerbosePrinterImplementation());
                        	}
                            if(vp!=null) { vp.print("Run optimization"); }
                        }
                        converged = o.run();
            if(vp!=null) { vp.print("Optimization returned. Converged="+converged); }
            // A run that does not converge is reported and flagged, not thrown. The caller gets
            // false, and c still receives whatever coordinates the optimizer reached.
            if(!converged) {
                CleanArgs.reportError("Optimizer not converged");
                if(cleanSettings.getInst()!=null) { 
                    cleanSettings.getInst().addFlag(new Instrumentation.OptimizerNotConvergedFlag());
                    System.err.println("Stack trace:");
                    Thread.dumpStack();
                }
                if(debug!=null) { debug.reportError("Optimizer not converged"); }
            }
            else if(CleanArgs.doVerbose()) {
                CleanArgs.verbose("Optimizer returned; converged");
            }
        }
        catch(Exception ex) {
            // Any exception from the run is caught, reported and flagged. converged stays false,
            // and the coordinates are still copied back below.
            exception = true;
            CleanArgs.reportException("Optimizer exception",
            ex);
            if(cleanSettings.getInst()!=null) {
                cleanSettings.getInst().addFlag(new Instrumentation.OptimizerExceptionFlag());
                cleanSettings.getInst().addFlag(new Instrumentation.ExceptionReported(ex));
            }
            ex.printStackTrace();
        }
       
        // The copy-back runs after a normal return and after a caught exception alike, and it
        // mirrors the branch that loaded the coordinates.
        if(fad!=null) {
        	myMolecule mol = fad.getMyMol();
            for(int i=0; i<c.length; i++) {
                for(int j=0; j<3; j++) {
                    c[i][j] = mol.coord[i][j];
                }
            }
        }
        else if(ffi!=null) {
        	double[] vars = ffi.getVariables();
        	int k=0;
            for(int i=0; i<c.length; i++) {
                for(int j=0; j<3; j++) {
                    c[i][j] = vars[k++];
                }
            }
        }
        else {
    		throw new UnsupportedOperationException();
        }
		return converged;
    }
    
    private boolean invokeOldOptim(double[][] c, double ftol, debugPrintout debug)
    {
		// Older path: it reuses the cached Optimization, loads c into the Dreiding molecule,
		// reinitializes the optimizer variables and runs GradOpt. The run counts as converged when
		// GradOpt returns a finite value.
		boolean converged=false;

                if(debug!=null) { debug.printBC("Aquire Optimization object"); }
                Optimization o = getOpt();
                if(debug!=null) { debug.printBC("Aquire myMolecule object"); }
                Opt3D.MMOptimization mm = (Opt3D.MMOptimization)o.getFunct();
                myMolecule mol = retrieveMolceuleFromDreiding(mm.MM);

                // The hydrogen-bond switch comes from the instance field, not from a parameter.
                mm.MM.setDisableHBond(!useHBondsInDreiding);
                
                if(debug!=null) { debug.printBC("update coordinates"); }
                // Precondition: c must have exactly one row per atom of the Dreiding molecule, or
                // an IndexOutOfBoundsException is thrown.
                if(c.length!=mol.a) { throw new IndexOutOfBoundsException("Coordinates size mismatch."); }
                for(int i=0; i<c.length; i++) {
                    for(int j=0; j<3; j++) {
                        mol.coord[i][j] = c[i][j];
                    }
                }
                // initVar is called after the new coordinates are written into the molecule and
                // before the optimization runs.
                mm.initVar();
                

                if(debug!=null) {
                    mol.place3DApplet("Before optimization", c);
                    Printouts.place3DApplet("Molecule from Dreiding",mm.MM.getTopologyMol(false));
                    Printouts.place3DApplet("Molecule from Dreiding Top",mm.MM.getTopologyMol(true));
                }
                ((Opt3D.MMOptimization)o.getFunct()).debug=debug;
                if(debug==null) { Opt3D.dodebug=false; }
                if(debug!=null) { debug.println("Invoke optimization"); }

                final Opt3D.Dreiding fd = mm.MM;
                // In debug mode, pingers show the molecule after each optimizer step and at each
                // function evaluation.
                if(debug!=null) {
                    Pinger p = new Pinger() { public void ping() {
                        Printouts.place3DApplet("After step",fd.getTopologyMol(true)); } };
                    Pinger q = new Pinger() { public void ping() {
                        Printouts.place3DApplet("Funct eval",fd.getTopologyMol(true)); } };
                    mm.setMolUpdatePing(p);
                    mm.setFunctEvalPing(q);
                }
				double e = 0;
				// converged is decided only by whether the returned value is finite, judged by
				// U.isDoubleOK.
				double ret = o.GradOpt(48,ftol);
		converged = U.isDoubleOK(ret);
				mm.setMolUpdatePing(null);
                if(debug!=null) { debug.println("Returned. Energy: "+e); }

                if(debug!=null) {
                    mol.place3DApplet("After optimization", mol.coord);
                    Printouts.place3DApplet("Molecule from Dreiding",mm.MM.getTopologyMol(false));
                    Printouts.place3DApplet("Molecule from Dreiding Top",mm.MM.getTopologyMol(true));
                }
        // The optimized coordinates are copied back into the caller's rows in place.
        for(int i=0; i<c.length; i++) {
            for(int j=0; j<3; j++) {
                c[i][j] = mol.coord[i][j];
            }
        }
        return converged;
    }
    
    /**
     * Run geometry optimization on the molecule coordinates c.
     * Optimized coordinates will be written to the parameter c.
     * Optimization will be run until the RMS of the geometry gradient goes lower than
     * a given threshold.
     */
    public boolean optimizeDreiding(double[][] c, double ftol) {

        // The optimization stopwatch, when the settings provide one, is started here and stopped
        // just before the return.
        if(cleanSettings!=null&&cleanSettings.OPT_stopper_Optimization!=null) { cleanSettings.OPT_stopper_Optimization.start(); }
		boolean converged = false;

            debugPrintout debug = CleanArgs.getDebug();
            // Coordinates with NaN or Inf are rejected before any work, with
            // UnsupportedOperationException.
            if(!U.isDoubleOK(c)) {
                if(CleanArgs.doVerbose()) { CleanArgs.verbose("Optimization invoked on flawed structure"); }
                if(debug!=null && debug.getWillPrint()) {
                    debug.println("Flawed structure before optimization: ");
                    U.toString(c);
                }
                throw new UnsupportedOperationException("Optimization invoked on flawed structure");
            }
            double e = 0;

            // Keep the input geometry to restore it if the optimization yields a flawed structure
            double[][] cbefore=null;
            cbefore = U.clone(c);
            long tbefore = 0;
            double ebefore = 0;
            int stericStateBefore = 0; // 0 means: not calculated

            int tracerid = -1;
            if(CleanArgs.cltracer!=null) {
                tracerid = CleanArgs.cltracer.getNodeID();
                CleanArgs.cltracer.incDetail(Tracer.TIDS.OPTIMIZATION);
            }
            debugPrintout optd = CleanArgs.getDebug();
			
            // Only the OPTIMIZER_ISOPT setting selects the older Dreiding path; every other value
            // runs the GradientOptimization path.
            if(CleanArgs.OPT_OPTIMIZERTOUSE==CleanArgs.OPTIMIZER_ISOPT) {
            	converged = invokeOldOptim(c, ftol, optd);
            } else {
            	converged = invokeNewOptim(c, ftol, optd);
            }

            if(CleanArgs.cltracer!=null) { CleanArgs.cltracer.decDetail(tracerid); }

            boolean flawedAfterE, flawedAfterC, flawedAfter;
            // Whichever path ran, the energy is recomputed with the MM force field. If that energy
            // or any coordinate is NaN or Inf, c is overwritten with the copy taken before the
            // run. The returned converged flag is left as the optimizer reported it.
            e = calcDreiding(c);
            flawedAfterE = !U.isDoubleOK(e);
            flawedAfterC = !U.isDoubleOK(c);
            flawedAfter = flawedAfterC || flawedAfterE;
            if(flawedAfter) {
                if(CleanArgs.doVerbose()) { CleanArgs.verbose("Flawed after optimization"); }
                if(cleanSettings!=null&&cleanSettings.getInst()!=null) { 
                    cleanSettings.getInst().addFlag(new Instrumentation.OptimizationFlawedFlag()); }
                U.copyTo(c,cbefore);
            }

            long tafter = 0;
            if(tbefore!=0) { tafter = System.currentTimeMillis(); }

			int stericStateAfter = 0; // 0: not calculated
			boolean stericStateAfterCalculated = false;
			

            // code for stat collection
            if(cleanSettings!=null&&cleanSettings.getInst()!=null) {
            	// The steric check runs only when instrumentation is active, with optimized set to
            	// true. Its result is used only to add the ring-critical and deformed-SP3 flags.
            	if(!stericStateAfterCalculated) {
            		stericStateAfter = checkSteric(c, true, debug);
            		stericStateAfterCalculated = true;
            	}
            	if((stericStateAfter & Fragment.STERIC_FLAG_RINGCRITICAL) != 0) { cleanSettings.getInst().addFlag(new Instrumentation.OptimizedToRC()); }
            	if((stericStateAfter & Fragment.STERIC_FLAG_DEFORMEDSP3) != 0) { cleanSettings.getInst().addFlag(new Instrumentation.OptimizedToDefSP3()); }
            }

        if(cleanSettings!=null&&cleanSettings.OPT_stopper_Optimization!=null) { cleanSettings.OPT_stopper_Optimization.stop(); }
		return converged;
    }

    /**
     * Append the structure before and/or after optimization to the given files.
     * With tripletsIn1, file 1 gets the before, the after and the overlapped before/after structures.
     * File 2 gets either the before or the after structure, as beforeIn2 tells.
     */
    public void appendToFileBeforeAfters(double[][] cBefore, double[][] cAfter, 
                     String filename1, String filename2, boolean tripletsIn1, 
                     boolean beforeIn2, String format, String[] commonProps, String idPropKey, 
                     String tstampPropKey, String origsmiPropKey, String addVerb, CleanSettings settings) {
        try {
            // File 1 is written only when both cBefore and filename1 are given, and file 2 only
            // when both cAfter and filename2 are given.
            boolean append1 = cBefore!=null&&filename1!=null;
            boolean append2 = cAfter!=null&&filename2!=null;
        
            // When neither file qualifies, the method returns without printing anything.
            if(!append1&&!append2) { return; }

            System.err.print("Appending molecule to ");
            if(append1) { System.err.print("\""+filename1+"\""); }
            if(append2) {
                if(append1) { System.err.print("/"); }
                System.err.print("\""+filename2+"\"");
            }
            if(addVerb!=null) { System.err.print(" "+addVerb); }
            System.err.println();

            FileOutputStream fo1 = null;
            FileOutputStream fo2 = null;
            MolExporter me1 = null;
            MolExporter me2 = null;
            if(append1) {
                // The second constructor argument opens the file in append mode, so earlier
                // records stay in place.
                fo1 = new FileOutputStream(filename1, true);  // true: append
                me1 = new MolExporter(fo1,format);
            }
            if(append2) {
                fo2 = new FileOutputStream(filename2, true);
                me2 = new MolExporter(fo2,format);
            }
            // Properties and coordinates go onto a clone of a copy of the fragment's original
            // molecule, so the fragment molecule itself is not changed.
            Molecule m = getFragMol().getOriginalMolCopy().cloneMolecule();

            // Set general molecule properties (key/value pairs):
            if(commonProps!=null) {
                // commonProps is a flat key/value list such as {k0, v0, k1, v1}; i steps by two
                // and reads i+1, so the array must have even length.
                for(int i=0; i<commonProps.length; i++,i++) {
                    m.setProperty(commonProps[i],commonProps[i+1]);
                }
            }

            String origsmi = null;
            // The source SMILES is looked up only when settings and a property key are both given;
            // a null SMILES sets no property.
            if(settings!=null&&origsmiPropKey!=null) {
                origsmi = settings.getSourceSmiles();
            }
            if(origsmi!=null) {
                m.setProperty(origsmiPropKey,origsmi);
            }

            // write time stamp:
            String tstamp = null;
            if(tstampPropKey!=null) {
                tstamp = System.currentTimeMillis()+"";
            }
            if(tstampPropKey!=null) {
                m.setProperty(tstampPropKey,tstamp);
            }
        
            // Triplet mode writes three records to file 1: the before structure, the after
            // structure, and an overlap record. In the overlap record, the after coordinates are
            // quaternion-fitted onto the before ones, and that clone's atoms and bonds are added
            // to the before molecule. A 10-atom fragment therefore gives a 20-atom third record.
            if(append1 && tripletsIn1) {
                // 2+1 coordinates
                Molecule mBA = m.cloneMolecule();
                if(idPropKey!=null) {
                    mBA.setProperty(idPropKey, "StructureBefore");
                }
                ConformersDescriptor.writeCoords(mBA, cBefore);
                me1.write(mBA);
                if(idPropKey!=null) {
                    mBA.setProperty(idPropKey, "StructureAfter");
                }
                ConformersDescriptor.writeCoords(mBA, cAfter);
                me1.write(mBA);
                ConformersDescriptor.writeCoords(mBA, cBefore);
                if(idPropKey!=null) {
                    mBA.setProperty(idPropKey, "StructureBeforeAfterOverlap");
                }

                // cAfter is cloned before the fit, so the fit works on the copy. The two index
                // lists given to quatfit are built the same way from the atom count.
                double[][] afterclone = U.clone(cAfter);
                JQuatFit qf = new JQuatFit(cBefore);
                qf.quatfit(afterclone, new int[][]{U.gen(cBefore.length), U.gen(cBefore.length)});

                Molecule mBA2 = mBA.cloneMolecule();
                ConformersDescriptor.writeCoords(mBA2, afterclone);
                for(int i=0; i<mBA2.getAtomCount(); i++) { mBA.add(mBA2.getAtom(i)); }
                for(int i=0; i<mBA2.getBondCount(); i++) { mBA.add(mBA2.getBond(i)); }
                me1.write(mBA);

            } else
            if(append1) {
                ConformersDescriptor.writeCoords(m, cBefore);
                me1.write(m);
            }
            // File 2 always gets the plain molecule m, carrying the before or the after
            // coordinates as beforeIn2 selects.
            if(append2) {
                if(beforeIn2) ConformersDescriptor.writeCoords(m, cBefore);
                else ConformersDescriptor.writeCoords(m, cAfter);
                me2.write(m);
            }

            // Each exporter is closed before its stream is flushed and closed. Any exception in
            // the method is only printed, so write failures never reach the caller.
            if(fo1 != null) {
                me1.close();
                fo1.flush();
                fo1.close();
            }
            if(fo2 != null) {
                me2.close();
                fo2.flush();
                fo2.close();
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Controlled MD method
     * No real support on error is provided
     */
    public void runControlledMD(double[][] c, CleanSettings settings) {
    	// Defaults: 300 steps, starting temperature 350.
    	runControlledMD(c, 300, 350, settings);
    }
    /**
     * Controlled MD method
     * No real support on error is provided
     */
    public void runControlledMD(double[][] c, int nStep, int startingTemperature, CleanSettings settings) {

        // The MD stopwatch, when set, brackets the run. The dynamics work on a copy of the
        // original fragment molecule that is first given the coordinates c.
        if(settings.OPT_stopper_MD!=null) { settings.OPT_stopper_MD.start(); }
        
        debugPrintout debug = CleanArgs.getDebug();
        if(debug!=null) { debug.incLevel("Invoke molecular dynamics"); }
        if(debug!=null) { debug.printBC("Aquire fragMol()"); }
        myMolecule myMol = getFragMol();

        Molecule mol = myMol.getOriginalMolCopy();
        ConformerEquivalenceUtils.setMolCoordinates(mol,c);
        
        if(debug!=null) { debug.printBC("Aquire MolecularDynamics object"); }
        try {
        	// All settings are applied before InitMD, and RunMD returns the molecule that holds
        	// the final coordinates.
        	MolecularDynamics md = new MolecularDynamics(mol);
        	md.setTimeStep("1");
        	md.setStepNo(nStep);
        	md.setDebugLevel(0, "-");
        	md.setTemperature(startingTemperature);
        	md.setIntegrator("stabilizedvelocityverlet");
        	md.InitMD();
        	mol = md.RunMD();
        } catch(MDException e) {
        	// An MDException is printed and not rethrown; mol then remains the copy that holds the
        	// input coordinates.
        	System.err.println("FATAL MD ERROR: "+e.getMessage());
        	e.printStackTrace();
        }
        if(debug!=null) { debug.printBC("Retreive coordinates"); }
        c = ConformerEquivalenceUtils.getMolCoordinates(mol,c);
        if(debug!=null) { debug.decLevel(); }

        if(settings.OPT_stopper_MD!=null) { settings.OPT_stopper_MD.stop(); }
    }

    /**
     * Place the underlying molecule to an applet
     */
    public void placeApplet(String btnlabel) {
        // Shows the fragment molecule, which is built first if needed.
        getFragMol().placeApplet(btnlabel);
    }
    public void placeApplet(String btnlabel, String sel) {
        // The sel string is passed unchanged to the fragment molecule's placeApplet.
        getFragMol().placeApplet(btnlabel,sel);
    }

    /**
     * Returns a myMolecule object which is the fragment implementation with all information
     * that the force field needs and also the precalculated information of the fragmentation process.
     */
    public myMolecule getFragMol() {
        return getFragMol(false);
    }
    /**
     * Return the molecule fragment, constructing it if necessary or requested.
     * A newly constructed fragment replacing an old one is checked to be identical to it.
     */
    public myMolecule getFragMol(boolean constructNew) {
        // The old fragment is kept so that, when constructNew forces a rebuild, the new molecule
        // can be compared with it. Unlike in getOpt, the new object stays in place afterwards.
        myMolecule fragMolBackup=fragMol;
        if(constructNew) { fragMol=null; }
        if(fragMol==null) {
            // debug is a local null here, so the debug branches in this method do not run.
            debugPrintout debug = null;

            if(debug!=null) { debug.printBC("Constructing fragment molecule"); }
            Molecule cm = new Molecule();
            int[] selAtoms = getAtomList();
            myMolecule origmol = getBaseMol();
            // atomToSel maps a base atom number to its fragment index, with -1 for atoms that are
            // not selected. For example, with selAtoms {4,7,9}, atomToSel[7] is 1.
            int[] atomToSel = U.genInverse(selAtoms, origmol.a);
            BitSet atomIsAnchor = U.createSets(getAnchors(),origmol.a);

            // Fill atoms:
            for(int i=0; i<selAtoms.length; i++) {
                // Fragment atom i is base atom selAtoms[i], so the fragment keeps the order of
                // atomlist.
                int aid = selAtoms[i];
                int anum = atomIsAnchor.get(aid)?1:origmol.anum[aid]; // anchor atoms are replaced with H
                MolAtom a = new MolAtom(anum);
                cm.add(a);
            }

            // Fill bonds:
            for(int i=0; i<origmol.bat[0].length; i++) {
                int oa1 = origmol.bat[0][i];
                int oa2 = origmol.bat[1][i];
                int fa1 = atomToSel[oa1];
                int fa2 = atomToSel[oa2];
                if(fa1!=-1 && fa2!=-1) {
                    if(atomIsAnchor.get(oa1) && atomIsAnchor.get(oa2)) {
                        // Don't create bond between two anchors.
                        continue;
                    }
                    MolAtom a1 = cm.getAtom(fa1);
                    MolAtom a2 = cm.getAtom(fa2);
                    // Maps the base bond order to the MolBond type: 3 gives 4, 4 gives 2, 6 gives
                    // 3, and every other value, including 1 and 2, gives 1.
                    int f=1;
                    switch(origmol.getBondOrder(i)){
                    case 3: f = 4; break;
                    case 4: f = 2; break;
                    case 6: f = 3; break;
                    default: break;
                    }
                    // A bond that is not type 1 and joins an anchor to a non-anchor atom is reset
                    // to type 1 when that non-anchor atom has more than four neighbours in the
                    // base molecule. For example, a type 2 bond from an anchor to an atom with
                    // five neighbours becomes type 1.
                    if(f!=1) {
                        boolean anch1 = atomIsAnchor.get(oa1);
                        boolean anch2 = atomIsAnchor.get(oa2);
                        boolean mlig1 = origmol.ctab[oa1].length>4;
                        boolean mlig2 = origmol.ctab[oa2].length>4;
                        if((anch1&&!anch2&&mlig2)||(!anch1&&anch2&&mlig1)) {
                        	f = 1;
                        	if(CleanArgs.doVerbose()) { CleanArgs.verbose("Anchor bond changed"); }
                        }
                    }
                    MolBond b = new MolBond(a1,a2,f);
                    cm.add(b);
                }
            }

            // The assembled Molecule is copied into a SelectionMolecule, which is then wrapped as
            // a myMolecule with the clean settings.
            SelectionMolecule sm = new SelectionMolecule();
            cm.clonecopy(sm);
            fragMol = new myMolecule(sm,debug,cleanSettings);

            if(debug!=null) {
                debug.incLevel("Molecule fragment constructed");
                fragMol.printout(debug);
                debug.decLevel();
                fragMol.placeApplet(
                        "Constructed molecule (anchors)",
                        U.sel(getAnchors()));
            }
        }
        
            // After a forced rebuild, atoms, bonds, flags and connection tables must all equal the
            // previous fragment. The first mismatch is named on standard error and throws
            // UnsupportedOperationException.
            if(fragMolBackup!=null&&constructNew) {
                if(!U.equals(fragMol.anum, fragMolBackup.anum))                 { System.err.println("anum"); ErrPrint.errPrint("Old anum", fragMolBackup.anum); ErrPrint.errPrint("New anum", fragMol.anum); throw new UnsupportedOperationException(); }
                if(!U.equals(fragMol.bat, fragMolBackup.bat))                             { System.err.println("bat"); throw new UnsupportedOperationException(); }
                if(!U.equals(fragMol.bdesc, fragMolBackup.bdesc))                   { System.err.println("bdesc"); throw new UnsupportedOperationException(); }
                if(!U.equals(fragMol.atomFlag, fragMolBackup.atomFlag))         { System.err.println("atomFlag"); throw new UnsupportedOperationException(); }
                if(!U.equals(fragMol.ctab, fragMolBackup.ctab))                   { System.err.println("ctab"); throw new UnsupportedOperationException(); }
                if(!U.equals(fragMol.getBAtom1(), fragMolBackup.getBAtom1()))                   { System.err.println("getBatom1"); throw new UnsupportedOperationException(); }
                if(!U.equals(fragMol.getBAtom2(), fragMolBackup.getBAtom2()))                   { System.err.println("getBatom2"); throw new UnsupportedOperationException(); }
                if(!U.equals(fragMol.getAtomNumbers(), fragMolBackup.getAtomNumbers()))         { System.err.println("getAtomNumbers"); throw new UnsupportedOperationException(); }
                if(!U.equals(fragMol.getBList(), fragMolBackup.getBList()))                  { System.err.println("getBlist"); throw new UnsupportedOperationException(); }
                if(!U.equals(fragMol.getBOlist(), fragMolBackup.getBOlist()))                { System.err.println("getBOlist"); throw new UnsupportedOperationException(); }
                if(!U.equals(fragMol.getBondOrders(), fragMolBackup.getBondOrders()))        { System.err.println("getBOlist"); throw new UnsupportedOperationException(); }
                if(!U.equals(fragMol.getCtab(), fragMolBackup.getCtab()))                { System.err.println("getCtab"); throw new UnsupportedOperationException(); }
            }
		return fragMol;
    }

    /**
     * Set the switch, that controls if H bond term should be evaluated in the Dreiding
     * force field calculations.
     */
    public void setUseHBondsInDreiding(boolean useHBondsInDreiding) {
        // Read by the calcDreiding overloads that take no flag and by the older optimizer path.
        // The MM energy path does not read it.
        this.useHBondsInDreiding = useHBondsInDreiding;
    }

    /**
     * Returns if molecule geometry c1 is equivalent with molecule geometry c2.
     * Equivalent means: that the local molecule fragment is the same, and all atom positions are fit within a given limit.
     */
    public boolean isEquivalent(double[][] c1, double[][] c2) {
        // Default geometric tolerance: 0.1.
        return isEquivalent(c1, c2, 0.1);
    }
    /**
     * Returns if molecule geometry c1 is equivalent with molecule geometry c2.
     * Equivalent means: that the local molecule fragment is the same, and all atom positions are fit within a given limit.
     * The limit can be set with tolerance.
     */
    public boolean isEquivalent(double[][] c1, double[][] c2, double tolerance) {
        // The search object is built once, over two copies of the fragment's original molecule.
        // Each call sets the tolerance, uses c1 as query coordinates and c2 as target coordinates,
        // and reports whether a first match exists.
        if(subs==null) {
            subs = new Substructure3DSearch();
            subs.setMolecules(getFragMol().getOriginalMolCopy(), getFragMol().getOriginalMolCopy());
            subs.setIgnoreExactMatching(false);
        }
        subs.setIgnoreGeometryMatching(false, tolerance);
        subs.setQueryCoordinates(c1);
        subs.setTargetCoordinates(c2);
        return subs.findFirst();
    }

    /**
     * Automorphism search: the fragment's molecule is matched onto itself with geometry
     * constraints on. The search object is built once and cached in gSSS.
     */
    private Substructure3DSearch getGSSS() {
        if(gSSS==null) {
            gSSS = new Substructure3DSearch();
            Molecule m = getFragMol().getOriginalMolCopy();
            gSSS.setMolecules(m,m);
            gSSS.setIgnoreExactMatching(false);
            gSSS.setIgnoreGeometryConstraints(false);

            // atoms involved in stereo criteria get high priority in the search
            BitSet b = new BitSet();
            // Every atom named by any stereo criterion is collected into one set. A null stereo
            // list leaves the set empty.
            if(stereo!=null) {
                int s = stereo.getSize();
                for(int i=0; i<s; i++) {
                    StereoCriteriaItem it = stereo.get(i);
                    int[] ia = it.getInvolvedAtoms();
                    for(int j=0; j<ia.length; j++) {
                        b.set(ia[j]);
                    }
                }
            }
            gSSS.setHighPriorityQueryAtoms(U.collectSets(b));
        }
        return gSSS;
    }

    /**
     * Returns the names of the four stereo bits that are set, separated by spaces, in fixed order.
     * For example, 9 gives "OK PERMUTATED" and STEREO_FLAG_ERROR (6) gives "CTERROR PERROR". When
     * none of the four bits is set, it returns null.
     */
    public static String stereoResultsToString(int s) {
		String res = null;
		if((s&Fragment.STEREO_FLAG_OK        )!=0) { res = res==null?"OK"        :res+" OK"; }
		if((s&Fragment.STEREO_FLAG_CTERROR   )!=0) { res = res==null?"CTERROR"   :res+" CTERROR"; }
		if((s&Fragment.STEREO_FLAG_PERROR    )!=0) { res = res==null?"PERROR"    :res+" PERROR"; }
		if((s&Fragment.STEREO_FLAG_PERMUTATED)!=0) { res = res==null?"PERMUTATED":res+" PERMUTATED"; }
        return res;
    }

    /**
     * Return if stereo critiera is defined on the molecule
     */
    public boolean isStereoSpecified() {
         // A null or empty list counts as unspecified, so checkStereo returns STEREO_FLAG_OK at
         // once.
         if(stereo==null || stereo.getSize()==0) { return false; }
        return true;
    }
    
    /**
     * Check whether molecule coordinate c match with required stereo criteria
     * If not match and allowPermutation is true, tries to permutate molecule
     * coordinate by automorphism map; a found permutation is applied to c in place.
     * If allowPermutation is true, returns STEREO_FLAG_OK, STEREO_FLAG_OK|STEREO_FLAG_PERMUTATED or STEREO_FLAG_ERROR
     * If allowPermutation is false, returns STEREO_FLAG_OK or STEREO_FLAG_ERROR
     */
    public int checkStereo(double[][] c, boolean allowPermutation, double tolerance, debugPrintout debug) {
        if(!isStereoSpecified()){ return STEREO_FLAG_OK; }
        
        if(!allowPermutation) {
            boolean stereoOK = stereo.checkStereo(c);
            if(CleanArgs.doVerbose()) { CleanArgs.verbose("checkStereo: no permutation, ok="+stereoOK); }
            // Without permutation, a failed check returns STEREO_FLAG_ERROR, which holds both the
            // CTERROR and the PERROR bit.
            return stereoOK?STEREO_FLAG_OK:STEREO_FLAG_ERROR;
        }

        // This array identifies that permutation is taking effect:
        final int[] permv = new int[getFragMol().a];
        permv[0] = -1;

        // The coordinateQuery:
        StereoCriteriaList.coordinateQuery q = new StereoCriteriaList.coordinateQuery() {
            public double[] get(int i) {
                int j = i;
                if(permv[0]!=-1) {
                    // Row i of the permuted view is row permv[i] of c, read live from the caller's
                    // array.
                    j = permv[i];
                }
                return c[j];
            }

            public boolean isPlaced(int i) {
                return true;
            }
        };

        // A subgraph search for auto mappping of the molecule
        Substructure3DSearch gSSSearch=null;

        boolean lasterr;
		// Each pass tests the current mapping. On failure it moves to the next automorphism. The
		// loop ends when a mapping passes or when the search runs out and resets permv[0] to -1.
		do{
        boolean invalidPermutation = false;
        if(permv[0]!=-1) {
            if(debug!=null) { debug.printB("Check permutation:"); debug.printVector(permv); }

            // Check invalid permutations (can destroy bonds, can fuse atoms)
            if(debug!=null) { debug.println("Check bonds"); }
            myMolecule m = getFragMol();
            // A mapping is rejected when any bond's squared length, in the units of c, changes by
            // more than 0.5. For example, a bond with squared length 2.25 whose mapped pair lies
            // at squared length 3.0 gives an error of 0.75 and is rejected.
            for(int j=0; j<m.b; j++) {
                int b1 = m.bat[0][j];
                int b2 = m.bat[1][j];
                double bl1 = V.vectLenSquare(c[b1], c[b2]);
                double bl2 = V.vectLenSquare(c[permv[b1]], c[permv[b2]]);
                double err = Math.abs(bl1-bl2);
                if(err>0.5) {
                    invalidPermutation = true;
                    if(CleanArgs.doVerbose()) { CleanArgs.verbose("Invalid for bond "+j+" ("+b1+"-"+b2+") "+"error="+err); }
                }
            }
            if(debug!=null) { debug.println("Check done"); }
        } // if permutation set

        // check:
        boolean stereoOK = stereo.checkStereo(q, debug);
        if(!allowPermutation && !stereoOK) {
        if(CleanArgs.doVerbose()) { CleanArgs.verbose("Permutations not allowed, stereo check failed, return with error"); }
            return STEREO_FLAG_ERROR;
        }
        lasterr = invalidPermutation || !stereoOK;
        if(lasterr) {
            if(CleanArgs.doVerbose()) { CleanArgs.verbose("Try to permutate"); }
            // On the first failure the automorphism search starts with c as the query coordinates.
            // If it finds no mapping at all, UnsupportedOperationException is thrown. Otherwise
            // permv receives the inverse of the found mapping.
            if(permv[0]==-1) { // and now initialize it
                gSSSearch = getGSSS();
                gSSSearch.setQueryCoordinates(c);
                if(!gSSSearch.findFirst()) {
                    System.err.println("ERROR in stereo check! No auto map found.");
                    throw new UnsupportedOperationException();
                }
                if(CleanArgs.verboseLevel>0) CleanArgs.verbose("Set first permutation");
                if(debug!=null) debug.printB("Set first permutation");
                U.copyTo(permv, U.genInverse(gSSSearch.getResult()));
            }
            else {
                // When the automorphisms are exhausted, the sentinel is restored, so the loop ends
                // with lasterr still true.
                if(gSSSearch.findNext()) { // if succeeds, set new permutation in the array
                    U.copyTo(permv, U.genInverse(gSSSearch.getResult()));
                    if(CleanArgs.verboseLevel>0) { CleanArgs.verbose("Set next permutation"); ErrPrint.errPrint("permutation", permv); }
                    if(debug!=null) { debug.printB("Set next permutation"); }
                }
                else {
                    permv[0] = -1;
                    if(debug!=null) { debug.printB("No next permutation"); }
                    if(CleanArgs.verboseLevel>0) CleanArgs.verbose("No next permutation");
                }
            }
        } // if lasterr
		} while(lasterr && permv[0]!=-1);
		
		// Three outcomes: the last check failed, giving ERROR; it passed with a mapping active,
		// giving OK together with PERMUTATED after c is reordered; or it passed with no mapping,
		// giving plain OK.
		if(lasterr) 
			return STEREO_FLAG_ERROR;  // permv[0]==-1
		else if(!lasterr && permv[0]!=-1 ) {
				// apply the found permutation to the coordinates
				double[][] permc = new double[c.length][];
				for(int j=0; j<permc.length; j++) {
					permc[j] = c[permv[j]];
				}
				for(int j=0; j<permc.length; j++) {
					c[j] = permc[j];
				}
				return STEREO_FLAG_OK | STEREO_FLAG_PERMUTATED;
			}
			else
				return STEREO_FLAG_OK;
    }
    
    private void reportFlawed(CleanSettings settings) {
    	// settings must not be null, because getInst is called on it.
    	if(CleanArgs.doVerbose()) { CleanArgs.verbose("Warning! Steric check invoked on flawed structure"); }
        if(settings.getInst()!=null) { settings.getInst().addFlag(new Instrumentation.StereocheckOnFlawed()); }
    }

    public int checkSteric(double[][] c, boolean optimized, debugPrintout debug) {

        int ret = 0;

			// These locals have the same names as the fields and point to the cached tables, which
			// are built here on first use.
			final BitSet[] atom13 = getAtom13position();
			final BitSet[] atom13positionInRing4 = getAtom13positionInRing4();
			final BitSet[] atom13positionInRing5 = getAtom13positionInRing5();

			IntVector selSoft=null;
			IntVector selHard=null;
			IntVector selDefSP3=null;
			
			myMolecule mol = getFragMol();
            if(debug!=null) {
                if(selHard!=null) selHard.clear();
                if(selSoft!=null) selSoft.clear();
                if(selDefSP3!=null) selDefSP3.clear();
            }
			
            // Check for local configuration problems (deformed Sp3 neighborhoods):
            for(int a1=0; a1<mol.a; a1++) {
				if(!mol.isHybSP3(a1) || mol.ctab[a1].length!=4) { continue; }
				int a1n = mol.anum[a1];
				if(a1n>18) { continue; }
				boolean deformed=false;
            	deformed =
                    V.isSP3Deformed(
                        c[a1],
                        c[mol.ctab[a1][0]],c[mol.ctab[a1][1]],c[mol.ctab[a1][2]],c[mol.ctab[a1][3]],
                        0.5, 3.0543261909900763, 0.4363323129985824);
            	if(deformed) {
            		ret |= STERIC_FLAG_DEFORMEDSP3;
            		if(debug!=null) {
            			debug.println("SP3 neighborhood deformed on "+a1);
                        if(selDefSP3==null) selDefSP3 = new IntVector(mol.a);
                        selDefSP3.add(a1);
            		}
            	}
            }
    		
			for(int a1=0; a1<mol.a; a1++) {
				boolean a1FCCand = mol.ctab[a1].length>6;
				
                // The first NaN or Inf coordinate returns STERIC_FLAG_FLAWED on its own, dropping
                // any flags found before it.
                for (int i = 0; i < 3; i++) {
                    if (!U.isDoubleOK(c[a1][i])) {
                        if (debug != null) {
                            debug.println("Atom coordinate = NaN/Inf");
                        }
                        reportFlawed(cleanSettings);
                        return STERIC_FLAG_FLAWED;
                    }
                }

				// Each unordered pair is visited once, with a2 > a1. An entry of -1 in the bonds
				// matrix marks a non-bonded pair.
				for(int a2 = a1+1; a2<mol.a; a2++) {
					boolean a2FCCand = mol.ctab[a2].length>6;
					boolean bonded = mol.bonds[a1][a2]!=-1;
					int s1hard=-1;
					int s2hard=-1;
					int s1soft=-1;
					int s2soft=-1;
					final double dsq = V.dot(V.minus(c[a1],c[a2]));
					final double d = Math.sqrt(dsq);
                    // A NaN or Inf distance also ends the check with STERIC_FLAG_FLAWED alone.
                    if (!U.isDoubleOK(d)) {
                        if (debug != null) {
                            debug.println("Atom-Atom distance = NaN/Inf");
                        }
                        reportFlawed(cleanSettings);
                        return STERIC_FLAG_FLAWED;
                    }

                    if (!bonded) {
						// Handle proximity errors:
                        if (d < 0.2) {
                            ret |= STERIC_FLAG_PROXIMITY_HARD;
                            s1hard = a1;
                            s2hard = a2;
                            if (debug != null) {
                                debug.println("Hard px: (" + a1 + "-" + a2 + ") d=" + d + " < 0.2");
                            }
                        }
						// The soft limit starts at 2 and is only ever lowered: 1.05 for H-H pairs,
						// 1.8 for any pair with an H or any 1,3 pair, 1.5 for a 1,3 pair across a
						// four- or five-membered ring, and 1.35 for a 1,3 pair with an H. For
						// example, a 1,3 C-H pair ends at 1.35, while a 1,3 H-H pair stays at
						// 1.05.
						double mlimit = 2;
						if(mol.anum[a1]==1&&mol.anum[a2]==1) { mlimit = 1.05; }
						if(mlimit>1.8&&(mol.anum[a1]==1||mol.anum[a2]==1)) { mlimit = 1.8; }
						if(mlimit>1.8&&atom13[a1].get(a2)) { mlimit = 1.8; }
						if(mlimit>1.5&&atom13positionInRing4[a1].get(a2)) { mlimit = 1.5; }
						if(mlimit>1.5&&atom13positionInRing5[a1].get(a2)) { mlimit = 1.5; }
						if(mlimit>1.35&&
							atom13[a1].get(a2)&&
							(mol.anum[a1]==1||mol.anum[a2]==1)) { mlimit = 1.35; }
						if(d<mlimit) {
							boolean anglesOK = false;
							// A close 1,3 pair is excused only when the angle V.angle gives at
							// every shared neighbour is above 60 degrees. A close pair that is not
							// in 1,3 relation always counts as a soft error.
							if(atom13[a1].get(a2)) {
								int[] centrals = U.and(mol.ctab[a1],mol.ctab[a2]);
								// A 1,3 pair must share at least one neighbour; if none is found,
								// UnsupportedOperationException is thrown.
								if(centrals==null||centrals.length==0) { throw new UnsupportedOperationException("Fragment consistency error"); }
								anglesOK = true;
								for(int i=0; i<centrals.length; i++) {
									final double angle = V.angle(c[a1],c[centrals[i]],c[a2],c[centrals[i]]);
                                    if (angle <= 1.0471975511965976) { // 60 degrees
										anglesOK = false;
									}
								}
								if(anglesOK) {
									if(debug!=null) { debug.println("ANGLES OK in 1,3: ("+a1+"-"+a2+") d="+d+" < "+mlimit); }
								}
							}
							if(!anglesOK) {
                                ret |= STERIC_FLAG_PROXIMITY_SOFT;
                                s1soft = a1;
                                s2soft = a2;
                                if (debug != null) {
                                    debug.println("Soft px: (" + a1 + "-" + a2 + ") d=" + d + " < " + mlimit);
                                }
                            }
						}
					}
					else {
						boolean blenerr = false;
						// A bonded pair is judged by its relative deviation (d - deser) / deser
						// from the desired length. Hard limits are above 4.0, below -0.75, or d
						// under 0.25; soft limits are above 0.35 or below -0.2. For example, with
						// deser 1.5, d = 2.1 gives 0.4, which is soft only, and d = 0.3 gives
						// -0.8, which is hard and soft, because the soft range contains the hard
						// ratio limits.
						double deser = mol.getBlen(a1, a2);
						double deserr = (d-deser)/deser;
                        if (deserr > 4.0 
                                || deserr < -0.75 || d < 0.25) {
                            ret |= STERIC_FLAG_BONDLENGTH_HARD;
                            s1hard = a1;
                            s2hard = a2;
							blenerr = true;
                            if (debug != null) {
                                debug.println("Hard bl: (" + a1 + "-" + a2 + ") d=" + d + " des=" + deser + " deserr=" + deserr);
                            }
						}
                        if (deserr > 0.35 
                                || deserr < -0.2)
                        {
                            ret |= STERIC_FLAG_BONDLENGTH_SOFT;
                            s1soft = a1;
                            s2soft = a2;
                            if (debug != null) {
                                double drlen = getEquilibriumBondLength(a1,a2);
                                debug.println("Soft bl: (" + a1 + "-" + a2 + ") d=" + d + " des=" + deser + " deserr=" + deserr + " drlen=" + drlen);
                            }
							blenerr = true;
						}
					}

                    // In debug mode, the soft and hard pair found in this iteration is added to
                    // the selection lists used for the display below.
                    if (debug != null) {
                        if (s1soft != -1) {
                            if (selSoft == null) {
                                selSoft = new IntVector(mol.a);
                            }
                            selSoft.add(s1soft);

                            if (s2soft != -1) {
                                selSoft.add(s2soft);
                            }
                        }
                        if (s1hard != -1) {
                            if (selHard == null) {
                                selHard = new IntVector(mol.a);
                            }
                            selHard.add(s1hard);

                            if (s2hard != -1) {
                                selHard.add(s2hard);
                            }
                        }
                    }
				}
			}

            double rcl = 0;
            /* Ring critical tests:
             * A ring critical error arises if an atom or a bond center outside a ring
             * lies closer to the ring center than a limit derived from the ring radius.
             */
            StringBuffer rcverb = null;
            if (debug != null) {
                rcverb = new StringBuffer();
            }
            // Ring-critical test. Rings with more than seven atoms are skipped. When optimized is
            // set, a ring is also skipped unless some bond stretches to at least 1.05 times its
            // equilibrium length. For example, equilibrium 1.40 with actual 1.46 gives about
            // 1.043, so the ring is skipped, while 1.48 gives about 1.057, so it is checked.
            if (mol.SSSR != null && mol.SSSR.length > 0) {
            	double[][] rcp = new double[mol.SSSR.length][];
            	double[] ramr = new double[mol.SSSR.length];
            	double[] rbmr = new double[mol.SSSR.length];
            	double[] raar = new double[mol.SSSR.length];
            	double[] rbar = new double[mol.SSSR.length];
            	for (int i = 0; i < mol.SSSR.length; i++) {
            		if(mol.SSSR[i].length>7) {
            			// Too big ring, not checked.
            			rcp[i] = null;
            			continue;
            		}
        			// Skip optimized rings without stretched bonds:
        			boolean nonstretched=false;
        			if(optimized) {
            			nonstretched = true;
                		for(int j=0; j<mol.SSSR[i].length; j++) {
                			int ra1 = mol.SSSR[i][j];
                			int ra2 = mol.SSSR[i][(j+1)%mol.SSSR[i].length];
                			double ebl = getEquilibriumBondLength(ra1, ra2);
                			double abl = V.vectLen(c[ra1], c[ra2]);
                			if(abl/ebl >= 1.05) {
                    			nonstretched = false;
                    			break;
                			}
                		}
                	}
            		if(nonstretched) {
            			rcp[i] = null;
            			continue;
            		}
					
                    // Calculate ring average position:
            		rcp[i] = V.avg(c, mol.SSSR[i]);

                    // Calculate ring radius:
                    ramr[i] = V.calcRadius(rcp[i], c, mol.SSSR[i], false, false);
                    rbmr[i] = V.calcRadius(rcp[i], c, mol.SSSR[i], false, true);
                    raar[i] = V.calcRadius(rcp[i], c, mol.SSSR[i], true, false);
                    rbar[i] = V.calcRadius(rcp[i], c, mol.SSSR[i], true, true);
                }
                // Midpoints of all bonds are computed once and shared by every ring.
                double[][] bcp = new double[mol.b][];
                for (int i = 0; i < mol.b; i++) {
                    bcp[i] = V.avg(c, mol.bat[0][i], mol.bat[1][i]);
                }

                for (int ri = 0; ri < rcp.length; ri++) {
                    if (rcp[ri] == null) {
                        // No ring center, because the ring is too big or not stretched
                        continue;
                    }

                    // Calculate ringcritical limit:
                    double ril = M.min(ramr[ri], rbmr[ri], raar[ri], rbar[ri]) * 0.72;

                    // Only atoms outside the ring are tested, and a hydrogen with exactly one
                    // neighbour is skipped.
                    for (int ai = 0; ai < mol.a; ai++) {
                        if (U.contains(mol.SSSR[ri], ai)) {
                            // See the other atoms only
                            continue;
                        }
                        if (mol.anum[ai] == 1 && mol.ctab[ai].length == 1) {
                            // terminal H atoms are not considered
                            continue;
                        }
                        double d = V.vectLen(rcp[ri], c[ai]);
                        if (d < ril) {
                            rcl = d;
                            ret |= STERIC_FLAG_RINGCRITICAL;
                            if (rcverb != null) {
                                rcverb.append(" d=" + TextUtils.formatNumber(d) + "<" + TextUtils.formatNumber(ril) + "R: " + U.sel(mol.SSSR[ri]) + " A " + ai + " raar: " + TextUtils.formatNumber(raar[ri]) + " rbar: " + TextUtils.formatNumber(rbar[ri]) + " ramr: " + TextUtils.formatNumber(ramr[ri]) + " rbmr: " + TextUtils.formatNumber(rbmr[ri]) + "\n");
                            }
                            if (debug != null) {
                                debug.println("Ring critical error: d=" + d + "<" + ril + " ring: " + U.sel(mol.SSSR[ri]) + " atom: " + ai);
                                if (selSoft == null) {
                                    selSoft = new IntVector(mol.a);
                                }
                                selSoft.add(ai);
                            }
                        }
                    }

                    // Only bond midpoints are tested whose bond neither belongs to this ring nor
                    // touches a ring atom, and that do not end in a one-neighbour hydrogen.
                    for (int bi = 0; bi < bcp.length; bi++) {
                        if (U.contains(mol.bondToRing[bi], ri)) {
                            // See the other bonds only
                            continue;
                        }
                        int bia1 = mol.bat[0][bi];

                        int bia2 = mol.bat[1][bi];
                        if (U.contains(mol.SSSR[ri], bia1) ||
                            U.contains(mol.SSSR[ri], bia2)) {
                            // Skip bonds touching the ring
                            continue;
                        }
                        if (mol.anum[bia1] == 1 && mol.ctab[bia1].length == 1 ||
                            mol.anum[bia2] == 1 && mol.ctab[bia2].length == 1) {
                            // bonds of terminal H atoms are not considered
                            continue;
                        }

                        double d = V.vectLen(rcp[ri], bcp[bi]);
                        if (d < ril) {
                            ret |= STERIC_FLAG_RINGCRITICAL;
                            rcl = d;
                            if (rcverb != null) {
                                rcverb.append(" d=" + TextUtils.formatNumber(d) + "<" + TextUtils.formatNumber(ril) + "R: " + U.sel(mol.SSSR[ri]) + " B: " + bia1 + "-" + bia2 + " raar: " + TextUtils.formatNumber(raar[ri]) + " rbar: " + TextUtils.formatNumber(rbar[ri]) + " ramr: " + TextUtils.formatNumber(ramr[ri]) + " rbmr: " + TextUtils.formatNumber(rbmr[ri]) + "\n");
                            }
                            if (debug != null) {
                                debug.println("Ring critical error: d=" + d + "<" + ril + " ring: " + U.sel(mol.SSSR[ri]) + " bond: " + mol.bat[0][bi] + "-" + mol.bat[1][bi]);
                                if (selSoft == null) {
                                    selSoft = new IntVector(mol.a);
                                }
                                selSoft.add(mol.bat[0][bi]);
                                selSoft.add(mol.bat[1][bi]);
                            }
                        }
                    }
                }
            }

            // The ring-critical detail text is collected only with a debug printout and printed
            // only in verbose mode, so both are needed for it to appear.
            if (CleanArgs.doVerbose()) {
                if ((ret & STERIC_FLAG_RINGCRITICAL)!=0 && rcverb != null) {
                    CleanArgs.verbose(rcverb.toString());
                }
            }

            String origsmi = null;

            // In debug mode the result is shown as a table row with three cells: the structure
            // with soft and hard selections marked, the soft error kinds, and the hard error
            // kinds, where "-" stands for a kind that is absent.
            if (debug != null) {
                debug.Tstart();
                debug.Trow();
                debug.TprintBC("Structure");
                debug.TprintBC("Soft errors");
                debug.TprintBC("Hard errors");
                debug.Trow();
                debug.print("<TD>");
                if (ret == 0) {
                    mol.place3DApplet("Structure", c);
                } else {
                    mol.place3DApplets("Structure (soft/hard)",
                        new double[][][]{c, c},
						new String[]{U.sel(selSoft==null?null:selSoft.toArray()), selHard==null?null:U.sel(selHard.toArray())}
                    );
                }
                debug.print("</TD>");
                String s = (ret & STERIC_FLAG_BONDLENGTH_SOFT)!=0?"BLEN ":"";
				s += (((ret & STERIC_FLAG_PROXIMITY_SOFT)!=0)?"PROXIMITY":"-");
				if((ret&STERIC_FLAG_DEFORMEDSP3)!=0) { s += " (+Deformed SP3)"; }
                debug.Tprint(s);
                s = (ret & STERIC_FLAG_BONDLENGTH_HARD)!=0?"BLEN ":"";
				s += (((ret & STERIC_FLAG_PROXIMITY_HARD)!=0)?"PROXIMITY":"-");
				s += (((ret & STERIC_FLAG_RINGCRITICAL)!=0)?"RINGCRITICAL":"-");
				debug.Tprint(s);
                debug.Tstop();
            }

		// When no NaN or Inf was found, the result is the OR of every flag raised above, and 0
		// means no problem was found.
		return ret;
    }

}

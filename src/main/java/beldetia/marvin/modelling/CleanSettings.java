/*
 * Holds the settings for one molecule's 3D clean run and parses the bracketed option string that
 * chooses them. A caller constructs it with the molecule and an optional progress monitor, then
 * passes the option string to tokenizeOptions. That method sends each recognized option to its
 * processOption handler and returns the options it did not consume. The clean code then reads the
 * results through getters and gets a lazily built timeout canceller. Finally it calls
 * storeProperties, which writes timing, memory and status properties onto the molecule. An invalid
 * option raises UnsupportedOperationException through reportOptionError, so parsing stops at the
 * first bad option.
 */
package beldetia.marvin.modelling;

import beldetia.marvin.modelling.debug.MMDiagnosticObserverImpl;
import beldetia.marvin.modelling.debug.VerbosePrinter;
import beldetia.marvin.modelling.diag.Instrumentation;
import beldetia.marvin.modelling.mm.MMDiagnosticObserver;
import beldetia.marvin.modelling.util.ProgressTools;
import beldetia.marvin.modelling.util.SimpleCanceller;
import beldetia.marvin.modelling.util.Stopper;
import beldetia.marvin.modelling.util.TimeoutCancellerImpl;
import beldetia.marvin.modelling.util.U;
import beldetia.marvin.modules.Clean3D;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.Molecule;

import java.util.BitSet;
import java.util.Vector;

/**
 * Instances are mutable and tied to one molecule: option handlers write fields while
 * tokenizeOptions runs, and the getters are meant to be read after that.
 */
public class CleanSettings {
	/**
	 * Created by processOptionV or processOptionVV on the first verbose option; the verbose
	 * methods check it for null before printing.
	 */
	private VerbosePrinter vp = null;
	
	/** Release switch for the production build. Debug-only switches below are disabled when it is set.
	 */
	public static final boolean RELEASE_MODE_SET = true;
	
	/**
	 * Because RELEASE_MODE_SET is true, this and every other switch written as false &&
	 * !RELEASE_MODE_SET evaluates to false; turning one on needs both the literal changed and
	 * release mode cleared.
	 */
	public static final boolean MODFUNC_DUMP_OPTIONSTRING = false && !RELEASE_MODE_SET;
	public static final boolean MODFUNC_FORCE_VERBOSE = false && !RELEASE_MODE_SET;
	
	/** Use original opt3d dreiding 
	 * */
	public static final int DREIDING_OLD_OPT3D_DREIDING = 1;
	/** Use new mm dreiding 
	 * */
	public static final int DREIDING_NEW_MM_DREIDING = 2;
	
	/** Select MM energy model to use 
	 * */
	public static final int FORCEFIELD_TO_USE = DREIDING_NEW_MM_DREIDING;
	
	/** Choose simple cosine term for modeling force field angle energy
	 * */
	public static final int FORCEFIELD_ANGLE_COSTERM = 1;
	/** Choose quadratic term for modeling force field angle energy
	 * */
	public static final int FORCEFIELD_ANGLE_QUADTERM = 2;
	/** Choose modified quadratic term for modeling force field angle energy
	 * */
	public static final int FORCEFIELD_ANGLE_MQUADTERM = 3;
	
	/** Angle term selection for normal, non-linear equilibrium bond angles 
	 * */
	private int forcefieldNonLinAngleMethod = FORCEFIELD_ANGLE_MQUADTERM;
	/** Angle term selection tor linear equilibrium bond angles 
	 * */
	private int forcefieldLinAngleMethod = FORCEFIELD_ANGLE_MQUADTERM;
	/** Forcefield angle df in deg. 
	 * */
	private double forcefieldNonLingAngleDF = 150.0;
	/** Value of the lower interval of the modified quadratic 
	 * */
	private double forcefieldAngleLowerInterval = 20.0;
	
	/**
	 * Dihedral downscale method codes start at 1 so they index FORCEFIELD_DIHEDRALDS_LABELS
	 * directly; [dihedralds] sets both the method and the angle limit in degrees.
	 */
	public static final int FORCEFIELD_DIHEDRAL_DOWNSCALE_NONE = 1;
	public static final int FORCEFIELD_DIHEDRAL_DOWNSCALE_QUAD = 2;
	private double forcefieldDihedralDownscaleAnglelimit = 160.0;
	private int forcefieldDihedralDonwnscaleMethod = FORCEFIELD_DIHEDRAL_DOWNSCALE_QUAD;
	
	/**
	 * Inversion downscale codes follow the same scheme and are set, with the angle limit in
	 * degrees, by [invds].
	 */
	public static final int FORCEFIELD_INVERSION_DOWNSCALE_NONE = 1;
	public static final int FORCEFIELD_INVERSION_DOWNSCALE_QUAD = 2;
	private double forcefieldInversionDownscaleAnglelimit = 160.0;
	private int forcefieldInversionDownscaleMethod = FORCEFIELD_INVERSION_DOWNSCALE_QUAD;
	
	/** Choose quadratic term for modeling force field inversion energy 
	 * */
	public static final int FORCEFIELD_INVERSION_QUADTERM = 1;
	/** Choose modified quadratic term for modeling force field inversion energy 
	 * */
	public static final int FORCEFIELD_INVERSION_MQUADTERM = 2;
	/** Force field inversion term to use 
	 * */
	private int forcefieldInversionMethod = FORCEFIELD_INVERSION_MQUADTERM;
	
	
	/**
	 * Label tables indexed by the matching constant codes; slot 0 is null because the codes start
	 * at 1, so a lookup index is the code itself, e.g. "mquad" is found at 3, which is
	 * FORCEFIELD_ANGLE_MQUADTERM.
	 */
	private static String[] FORCEFIELD_ANGLE_LABELS = new String[] {null, "cos", "quad", "mquad"}; 
	private static String[] FORCEFIELD_INVERSION_LABELS = new String[] {null, "quad", "mquad"};
	private static String[] FORCEFIELD_DIHEDRALDS_LABELS = new String[] {null, "none", "quad"};
	private static String[] FORCEFIELD_INVERSIONDS_LABELS = new String[] {null, "none", "quad"};

	/**
	 * Case-insensitive linear search that skips the null slot; returns the code, or -1 when
	 * nothing matches, including for a null label, since equalsIgnoreCase(null) is false.
	 */
	private static int lookupForcefieldAngleLabel(String label) {
		for (int i=0; i<FORCEFIELD_ANGLE_LABELS.length; i++) {
			if (FORCEFIELD_ANGLE_LABELS[i] != null &&
					FORCEFIELD_ANGLE_LABELS[i].equalsIgnoreCase(label)) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Same search over the inversion labels: "quad" gives 1, "mquad" gives 2, anything else -1.
	 */
	private static int lookupForcefieldInversionLabel(String label) {
		for (int i=0; i<FORCEFIELD_INVERSION_LABELS.length; i++) {
			if (FORCEFIELD_INVERSION_LABELS[i] != null &&
					FORCEFIELD_INVERSION_LABELS[i].equalsIgnoreCase(label)) {
				return i;
			}
		}
		return -1;		
	}
	
	/**
	 * Same search over the dihedral downscale labels: "none" gives 1, "quad" gives 2.
	 */
	private static int lookupForcefieldDihedralDSLabel(String label) {
		for (int i=0; i<FORCEFIELD_DIHEDRALDS_LABELS.length; i++) {
			if (FORCEFIELD_DIHEDRALDS_LABELS[i] != null &&
					FORCEFIELD_DIHEDRALDS_LABELS[i].equalsIgnoreCase(label)) {
				return i;
			}
		}
		return -1;		
	}
	
	/**
	 * Same search over the inversion downscale labels: "none" gives 1, "quad" gives 2.
	 */
	private static int lookupForcefieldInversionDSLabel(String label) {
		for (int i=0; i<FORCEFIELD_INVERSIONDS_LABELS.length; i++) {
			if (FORCEFIELD_INVERSIONDS_LABELS[i] != null &&
					FORCEFIELD_INVERSIONDS_LABELS[i].equalsIgnoreCase(label)) {
				return i;
			}
		}
		return -1;		
	}
	
	public int getForcefieldNonLinAngleMethod() {
		return forcefieldNonLinAngleMethod;
	}

	public int getForcefieldLinAngleMethod() {
		return forcefieldLinAngleMethod;
	}
	
	/**
	 * Returns the angle limit in degrees from the third argument of [angleterm], 150 by default.
	 */
	public double getForceFieldAngleDf() {
		return forcefieldNonLingAngleDF;
	}
	
	public double getForceFieldAngleLowerInterval() {
		return forcefieldAngleLowerInterval;
	}
	
	public int getForceFieldInversionMethod() {
		return forcefieldInversionMethod;
	}
	
	public int getForceFieldDihedralDSMethod() {
		return forcefieldDihedralDonwnscaleMethod;
	}
	
	public double getForceFieldDihedralDSAngle() {
		return forcefieldDihedralDownscaleAnglelimit;
	}

	public int getForceFieldInversionDSMethod() {
		return forcefieldInversionDownscaleMethod;
	}
	
	public double getForceFieldInversionDSAngle() {
		return forcefieldInversionDownscaleAnglelimit;
	}
	
	/** Debug switch for dumping hyperfine build data. Should be turned off for normal use.
	 * */
	public static final boolean BUILDCOMMAND_DUMPHYPERFINEDEBUG = false && !RELEASE_MODE_SET;
	
	public static final boolean MYMOLECULE_SKIPCTINSMALLRING  = true;
	
	public static final boolean MYMOLECULE_SKIPTRANSINSMALLRING  = true;
	
	/** This is only for debugging purpose.
	 * */
	public static final boolean MYMOLECULE_WRITESMILESINCTERROR = false && !RELEASE_MODE_SET;
	

	/** What should we do with ligand anchors. Place all neighbors at the same location or force a realistic coordinate for the anchor.
	 * */
	public static final boolean FRAGMENT_SINGLEBONDEDMULTILIGANDANCHOR  = true;
	
	/** If set, performs intramolecular proximity checks for angles too.
	 * */
	public static final boolean FRAGMENT_PROXIMITYCHECKSANGLE  = true;
	
	public static final boolean FRAGMENT_DUMPRINGCRITICALS  = false && !RELEASE_MODE_SET;
	/** Planar criterion limit as cross product fraction of the ring unit vectors.
	 */
	public static final double FRAGMENT_RINGCRITICALLIMIT = 0.72;
	
	/** Maximum sp3 bond angle after the bond angle downscaling: 175 deg in radians.
	 */
	public static final double FRAGMENT_DEFSP3MAXBONDANGLE = 3.0543261909900763;
	/** This set the lowest reachable bond angle with the fragment optimization process
	 * 25 deg in radians */
	public static final double FRAGMENT_DEFSP3MINOOPANGLE = 0.4363323129985824; 
	/** This set the lowest reachable sin of the angle off plane of the sp3 atom for accepting a continuous process. 
	 * */
	public static final double FRAGMENT_DEFSP3MINOPTLIMIT = 0.01;

	/** If true will generate output for every fragment optimization in the slow optimise situation.
	 * */
	public static final boolean FRAGMENT_DUMPSLOWOPTIMIZE = false && !RELEASE_MODE_SET;

	/** If true will generate output for every fragment optimization in the flawed precision situation. (Good delta but too high RMS)
	 * */
	public static final boolean FRAGMENT_DUMPFLAWEDOPTIMIZE = false && !RELEASE_MODE_SET;
	/** If true will generate output for every fragment optimization in the not converged situation.
	 * */
	public static final boolean FRAGMENT_DUMPNOTCONVERGEDOPTIMIZE = false && !RELEASE_MODE_SET;
	
	/** If true will send steric error of optimised fragment to std error output
	 * */
	public static final boolean FRAGMENT_DUMPSTERICERROROPTIMIZED = false && !RELEASE_MODE_SET;

	/** The time limit (ms) for the slow optimize dump
	 */
	public static final long FRAGMENT_DUMPSLOWOPTIMIZE_TIMELIMT = 5000;
	
	
	/** This set the limit on which the system declares separation.
	 * */
	public static final double FFFUSE_MINSEP = 0.2;
	
	/** if sets to true, this dumps for every method in ModFunc using OptionString the resolved stereocriteria for the given molecule
	 * */
	public static final boolean MODFUNC_DUMP_STEREOCRITERIA = false;
	public static final boolean MODFUNC_VERBOSE_STEREOCRITERIAPARSING = false;
	
	/** Format used when dumping failed structures
	 * */
	public static final String MODFUNC_DUMP_FAILED_FORMAT = "smiles";
		
	public static final int BUILDCOMMAND_MAXLIGHTBUILDCOUNT = 1;
	public static final double BUILDCOMMAND_DEFAULTRMSD = 0.1;
	public static final double BUILDCOMMAND_DENERGYLIMIT = 200.0;
	
	public static final boolean DIRECTFRAGMENTBUILDER_FALLBACKTOSFASTENABLED = false && !RELEASE_MODE_SET;
	
	public static final int BUILDCOMMAND_DEFAULTOPTCR = 0;
	
	
	// ---------- OPTIMIZATION LIMIT SETTINGS ----------------------------
	/**
	 * Option limit for the iterative structure cleaning procedure.
	 * See CleanArgs.OPT_LIMITS_VALUES for values of limits.
	 */
	public static final double BUILDCOMMAND_DEFAULTOPTLIMITVALUE = CleanArgs.OPT_LIMITS_VALUES[0];
	
	/**
	 * Defaults used unless [hyperfine] supplies an integer step count and temperature as its first
	 * and second arguments.
	 */
	private int hyperfineMDStepCount = 50;
	private int hyperfineMDTemperature = 250;
	
	public int getHyperfineMDSterpCount() { return hyperfineMDStepCount; }
	public int getHyperfineMDTemperature() { return hyperfineMDTemperature; }
	
	/** Optimization limit option applied at the end of the cleaning procedure (index into CleanArgs.OPT_LIMITS_VALUES).
	 */
	private int optLimitFinalopt = 1;
	/**
	 * Stores an index into CleanArgs.OPT_LIMITS_VALUES, not the limit itself; it is set by [L], by
	 * the third argument of [o] or by setOptLimitFinalopt.
	 */
	public int getOptLimitFinalopt() { return optLimitFinalopt; }	
	public void setOptLimitFinalopt(int l) { optLimitFinalopt = l; }
	/**
	 * Resolves the stored index to its limit value; setOptLimitFinalopt does not check the range,
	 * so callers must pass a valid index or this lookup throws ArrayIndexOutOfBoundsException.
	 */
	public double getOptLimitFinaloptValue() { return CleanArgs.OPT_LIMITS_VALUES[optLimitFinalopt]; }
	
	/** Diversity setting for post separation */
	private double finalRMSDLimit = 0.1;
	public double getFinalRMSDLimit() { return finalRMSDLimit; }
	/**
	 * Keeps 200 unless [diversity] raises the RMSD limit above 0.101, which sets it to -1.
	 */
	private double finalDEnergy = 200;
	public double getFinalDEnergy() { return finalDEnergy; }

	// ---------- END OF OPTIMIZATION LIMIT SETTINGS ---------------------
	private static String getDiagOptsHelpMessage() {
		// Built on the first request and cached in the static field; the tail adds every tune
		// short name reported by MMDiagnosticObserver, so the text reflects the tunes known at
		// that first call.
		if (diagOptsHelpMessage == null) {
			diagOptsHelpMessage = "Help on Clean3D diagnostic options\n\n"+
					"Note that using these diagnostic/fine tuning options are reserved for test and\n"+
					"debug purposes. Using these options can affect the performance and accuracy of\n" +
					"the results. Some of these options can alter the input/output structures, can\n" +
					"write diagnostic messages and/or files during execution.\n\n"+
					"GENERAL FORMAT:\n"+
					"   The diagnostic options are passed in the same option string using the same\n"+
					"   format as the standard options. (For details, see \"molconvert -H3D\")\n\n"+
					"DIAGNOSTIC OPTIONS:\n" +
					"   [help] Print detailed help                                 (case insensitive)\n"+
					"      When option [help] given the standard (print by molconvert -H3D) and this\n" +
					"      diagnostic help will be printed to the standard error.\n\n"+
					"   [diaginfo] Store diagnostic properties                     (case insensitive)\n"+
					"      When this option given Clean3D will store some time measurement info and\n"+
					"      flags into the given structure as SDF string properties.\n\n"+
					"   [checkgradients] Check numerical/analytical gradients      (case insensitive)\n"+
					"      Argument 1: save conformers with gradient mismatch\n"+
					"       {none}:            No structure will be saved\n"+
					"       {first}: (default) Only the first conformer will be saved for every\n" +
					"                          structure\n" +
					"       {all}:             Every conformer will be saved\n"+
					"      Argument 2: disable numeric gradient check\n"+
					"       {skipnum}          Skip numeric gradient check. In this case only NaN/Inf\n"+
					"                          gradient values will be checked\n" +
					"      Check analytical gradients against computated numerical gradients during\n" +
					"      optimization process at every gradient calculation. Note that using this\n" +
					"      options have significant impact on performance and due to the simple check\n" +
					"      used a reported mismatch does not necessary meens that the analytical\n"+
					"      gradienst are flawed.\n\n"+
					"   [angleterm] Parameters for force field angle energy term   (case insensitive)\n"+
					"      Argument 1: Energy term to use for non-linear equilibrium angles\n"+
					"      Argument 2: Energy term to use for linear equilibrium angles\n"+
					"        {mquad}:    Quadaratic component with zero slope at 180 deg\n"+
					"        {quad}:     Quadaratic component\n"+
					"        {cos}:      Sqare of cosine angle difference\n"+
					"      Argument 3: Angle limit where the modified quadratic angle component\n"+
					"                  starts to converge to zero slope (in degrees)\n\n"+					
					"   [dihedralds] Parameters for dihedral energy term downscale (case insensitive)\n"+
					"      Argument 1: Downscale method\n"+
					"        {none}:     Use unmodified (cosine) dihedral energy term\n"+
					"        {quad}:     Use quadratic slope to downscale when connected bond angle\n"+
					"                    Is near to linear.\n"+
					"      Argument 2: Connected bond angle limit where the downscale factor starts\n"+
					"                  to converge to zero (in degrees)\n\n"+
					"   [invterm] Parameters for force field inversion energy term (case insensitive)\n"+
					"      Argument 1: Energy term to use\n"+
					"        {quad}:     Quadratic term\n"+
					"        {mquad}:    Modified quadratic\n\n"+
					"   [invds] Parameters for inversion energy term downscale     (case insensitive)\n"+
					"      Argument 1: Downscale method\n"+
					"        {none}:     Do not downscale inversion energy term\n"+
					"        {quad}:     Use quadratic slope to downscale when any participant bond\n"+
					"                    angle is near to linear.\n"+
					"      Argument 2: Bond angle limit where the downscale factor starts to converge\n"+
					"                  to zero (in degrees)\n\n"+
					"   [disableffcomponent] Disable FF components                 (case insensitive)\n"+					
					"      Disable forcefield components for debug/diagnostic purpose.\n"+
					"      Possible argument values:\n"+
					"         {bond}:      Bond length\n"+
					"         {angle}:     Bond angle\n"+
					"         {dihedral}:  Dihedral\n"+
					"         {inversion}: Inversion\n"+
					"         {vdw}:       Longrange\n\n"+
					"    [disabletune] Disable specific FF tunes                   {case insensitive}\n"+
					"       Disable specific FF tune for debug/diagnostic purpose. Multiple\n" +
					"       [disabletune] options can be given.\n" +
					"       Argument 1: Tune short name to disable.\n";
					// Adds one line per tune, shaped as {name}: description (id); these names are
					// what [disabletune] passes to getTuneID.
					String[] tsn = MMDiagnosticObserver.getTuneShortNames();
					for (int i=0; i<tsn.length; i++) {
						int idi = MMDiagnosticObserver.getTuneID(tsn[i]);
						diagOptsHelpMessage += "         {"+tsn[i]+"}: "+MMDiagnosticObserver.getTuneDescription(idi)+" ("+idi+")\n"; 
					}
					
					
		}
		return diagOptsHelpMessage;
	}
	
	private static String diagOptsHelpMessage = null;

	/**
	 * Stopper instances which can be used in diag/debug mode to measure timing of clean phases.
	 */
	public Stopper OPT_stopper_equivalences = null;
	/**
	 * All six stay null unless [diaginfo] creates them, so timing code must test for null before
	 * using one.
	 */
	public Stopper OPT_stopper_Fusebuilder_makecoords = null;
	public Stopper OPT_stopper_Buildsequence_construct = null;
	public Stopper OPT_stopper_Fragclean_FFFaftercheck = null;
	public Stopper OPT_stopper_MD = null;
	public Stopper OPT_stopper_Optimization = null;

	/**
	 * These labels also serve as the molecule property names under which storeProperties writes
	 * each stopper's result.
	 */
	private final static String STOPPERLABEL_OPT_stopper_equivalences		= "CLEAN3D.EQTime";
	private final static String STOPPERLABEL_OPT_stopper_Fusebuilder_makecoords		= "CLEAN3D.FuseBuilder.Makecoords";
	private final static String STOPPERLABEL_OPT_stopper_Buildsequence_construct		= "CLEAN3D.Buildsequence.Construct";
	private final static String STOPPERLABEL_OPT_stopper_Fragclean_FFFaftercheck	= "CLEAN3D.FragClean.FFFAftercheck";
	private final static String STOPPERLABEL_OPT_stopper_MD			= "CLEAN3D.MD";
	private final static String STOPPERLABEL_OPT_stopper_Optimization				= "CLEAN3D.Optimization";
	
	/**
	 * Lists every stopper label so that storeProperties can pass null for all of them when
	 * diagnostics are off, even though no Stopper objects exist then.
	 */
	private final static String[] STOPPERLABELS = new String[] {
		STOPPERLABEL_OPT_stopper_equivalences,
		STOPPERLABEL_OPT_stopper_Fusebuilder_makecoords,
		STOPPERLABEL_OPT_stopper_Buildsequence_construct,
		STOPPERLABEL_OPT_stopper_Fragclean_FFFaftercheck,
		STOPPERLABEL_OPT_stopper_MD,
		STOPPERLABEL_OPT_stopper_Optimization
	};
	
	
	/**
	 * Holds the six Stopper objects in the order processOptionDiaginfo creates them; it is null
	 * until then, and storeProperties iterates it only when optionDiaginfoGiven is true.
	 */
	private Vector stoppers = null;


	
	/**
	 * Prints the cause to standard error, repeats it in the CleanArgs verbose log when that is on,
	 * then always throws UnsupportedOperationException. Code after a call to it in the handlers
	 * does not run, and tokenizeOptions stops at the first bad option, keeping the effects of the
	 * options already processed.
	 */
	private void reportOptionError(String cause) {
		System.err.println("ERROR IN OPTIONS: "+cause);
		if (CleanArgs.doVerbose()) {
			CleanArgs.verbose("ERROR IN OPTIONS: " +cause);
		}
		throw new UnsupportedOperationException(cause);
	}
	
	/**
	 * Needs exactly one float of at least 0.1. A limit above 0.101 also sets finalDEnergy to -1:
	 * {0.5} gives RMSD limit 0.5 and energy -1, while {0.1} keeps 200. The argument count is
	 * checked only after the value has been applied.
	 */
	private void processOptionDiversity(int ca, String arg1s) {
		if (ca == 0) {
			reportOptionError("No diversity limit given for option [diversity]. Use a float not smaller than " + 0.1);
			return;
		}
		try {
			double d = Double.parseDouble(arg1s);
			if (d < 0.1) {
				reportOptionError("Given diversity limit "+d+" is less than "+0.1 + ". Use a float not smaller than " + 0.1);
			}
			finalRMSDLimit = d;
			if (finalRMSDLimit > 0.101) {
				finalDEnergy = -1.0;
			}
			if (CleanArgs.doVerbose()) {
				CleanArgs.verbose("Diversity limit set to " + d);
			}
			
		} catch (Exception e) {
			reportOptionError("Unable to parse diversity limit \""+arg1s+"\"");
		}
		if (ca > 1) {
			reportOptionError("More than "+1+" argument given for option [diversity]. ");
		}
	}

	/** Sets properties of the given molecule */
	public void storeProperties(int cleanState) {
		// The end time is taken on the first call only, so repeated calls report the same end;
		// e.g. constructed at 1000 ms and first stored at 4500 ms gives CLEAN3D_time 3500.
		if (finalTimeStamp < 0) {
			finalTimeStamp = System.currentTimeMillis();
		}
		// [diaginfo] also sets this flag; without either option, null is passed for all three
		// timestamp properties.
		if (optionTimestampGiven) {
			orig.setProperty("TIMESTAMP_beforeclean", ""+constructTimeStamp);
			orig.setProperty("TIMESTAMP_afterclean", ""+finalTimeStamp);
			orig.setProperty("CLEAN3D_time", ""+(finalTimeStamp-constructTimeStamp));
		}
		else {
			orig.setProperty("TIMESTAMP_beforeclean", null);
			orig.setProperty("TIMESTAMP_afterclean", null);
			orig.setProperty("CLEAN3D_time", null);
		}
		// The observer exists after [diaginfo] or [disabletune]; it receives the molecule whether
		// or not diagnostics are on.
		if (mmdi != null) {
			mmdi.fillCollected(orig);
		}
		// The final memory figure is read here. Only stoppers whose start was invoked are written,
		// each under its own label.
		if (optionDiaginfoGiven) {
			memoryOnFinal = Runtime.getRuntime().totalMemory();
			for (int i=0; i<stoppers.size(); i++) {
				Stopper s = (Stopper)stoppers.get(i);
				if (s.isStartInvoked()) {
					orig.setProperty(s.getLabel(), s.toString());
				}
			}
			
			orig.setProperty("CLEAND3D_TotalMemory_before_clean", ""+memoryOnConstruct);
			orig.setProperty("CLEAND3D_TotalMemory_after_clean", ""+memoryOnFinal);
			orig.setProperty("CLEAND3D_TotalMemory_difference", ""+(memoryOnFinal - memoryOnConstruct));
			orig.setProperty("CLEAN3D_OPTIONSTRING", optionString);
			orig.setProperty("CLEAN3D_totalvdwcount", ""+Clean3D.OPT_counter_dreidingvdwcount);
			
			if (ins != null) {
				ins.storeFlags(orig);
			}

			// Status codes: 1 ok, 2 failed, 3 aborted; any other value throws, but only in
			// diagnostic mode, because the else branch ignores cleanState.
			switch (cleanState) {
			case 1:
				orig.setProperty("CLEAN3D_STATUS","CLEAN3D_OK");
				break;
			case 2:
				orig.setProperty("CLEAN3D_STATUS","CLEAN3D_FAILED");
				break;
			case 3:
				orig.setProperty("CLEAN3D_STATUS","CLEAN3D_ABORTED");
				break;
			default:
				throw new UnsupportedOperationException();
			}
		} else {
			// Passes null for the same property names that the diagnostic branch writes.
			for (int i=0; i<STOPPERLABELS.length; i++) {
				orig.setProperty(STOPPERLABELS[i],null);
			}
			orig.setProperty("CLEAND3D_TotalMemory_before_clean",null);
			orig.setProperty("CLEAND3D_TotalMemory_after_clean",null);
			orig.setProperty("CLEAND3D_TotalMemory_difference",null);
			orig.setProperty("CLEAN3D_OPTIONSTRING", null);
			orig.setProperty("CLEAN3D_totalvdwcount",null);
			orig.setProperty("CLEAN3D_STATUS", null);			
		}
	}
	
	public boolean isOptionEgiven() {
		return optionEgiven;
	}
	/**
	 * Set by [e], by a second argument {1} to [o] and by [diaginfo].
	 */
	private boolean optionEgiven = false;
	
	public boolean isOptionPrehydrogenizeGiven() {
		return optionPrehydrogenizeGiven;
	}
	
	private boolean optionTimestampGiven = false;  // Store timestamps and clean_time in molecule properties
	private boolean optionDiaginfoGiven = false;  // Measure timing (and other info), store into properties
	private boolean optionPrehydrogenizeGiven = false; // Force hydrogenization before cleaning approach
	private boolean optionCheckGradientsGiven = false; // Check numerical / analytical gradients
	/**
	 * Save policies chosen by the first argument of [checkgradients]: none/no gives 1, first/one
	 * gives 2 (the default), all gives 3.
	 */
	public static final int CHECKGRADIENT_ONLYSTDERR = 1;
	public static final int CHECKGRADIENT_SAVEFIRST = 2;
	public static final int CHECKGRADIENT_SAVEALL = 3;
	private int checkGradientBehavior = CHECKGRADIENT_SAVEFIRST;
	/**
	 * Set only by {skipnum} as the second argument of [checkgradients].
	 */
	private boolean checkGradientSkipNum = false;
	
	public boolean isOptionCheckGradientsGiven() {
		return optionCheckGradientsGiven;
	}
	
	public int getCheckGradientBehavior() {
		return checkGradientBehavior;
	}	
	
	public boolean isCheckGradientSkipNum() {
		return checkGradientSkipNum;
	}
	
	
	/**
	 * Cleaner codes are indexes into CLEANER_LABELS and CLEANER_DESCRIPTIONS, so [c] accepts
	 * either a label or its number; the label at code 3 is "default", which selects the new
	 * cleaner.
	 */
	public static final int CLEANER_TO_USE_FUSECLEANER = 0;
	public static final int CLEANER_TO_USE_MINKOWSKI = 1;
	public static final int CLEANER_TO_USE_NOCLEAN = 2;
	public static final int CLEANER_TO_USE_NEWCLEANER = 3;
	
	public static final int CLEANER_TO_USE_DEFAULT = CLEANER_TO_USE_NEWCLEANER;
	
	public static final String[] CLEANER_LABELS = new String[] {
		"simple",
		"minkowski",
		"no",
		"default"
	};
	
	public static final String[] CLEANER_DESCRIPTIONS = new String[] {
		"Simple cleaner",
		"Old cleaner (minkowski based build, not supported, not recommended)",
		"Do not generate 3D coordinates, no clean",
		"New cleaner"
	};
	
	/**
	 * A once-only flag shared by [c] and setCleanerToUse: whichever runs first wins, and any later
	 * attempt raises an option error.
	 */
	private  boolean optionCleanerToUseSet = false;
	private int optionCleanerToUse = CLEANER_TO_USE_DEFAULT;
	
	/**
	 * Chosen by the second argument of [c]: "0" selects FORCE_CLEAN_ALL and "1" selects
	 * FORCE_CLEAN_NON3DONLY.
	 */
	public static final int FORCE_CLEAN_ALL = 0;
	public static final int FORCE_CLEAN_NON3DONLY = 1;
	
	public int getOptionCleanerToUse() {
		return optionCleanerToUse;
	}
	
	public int getOptionCleanForce() {
		return optionCleanForce;
	}
	
	private int optionCleanForce = FORCE_CLEAN_ALL;

	private void processOptionTimestamp(int ca) {
		if (ca != 0) {
			reportOptionError("Option [Timestamp] (Store timestamps before/after clean in property) does not accept parameter(s).");
			return;
		}
		optionTimestampGiven = true;
	}

	/**
	 * [e] takes no arguments and only sets the flag; [o]{..}{1} and [diaginfo] set the same field.
	 */
	private void processOptionE(int ca) {
		if (ca != 0) {
			reportOptionError("Option [E] (Store energy in property) does not accept parameter(s).");
			return;
		}
		optionEgiven = true;
	}
	
	private void processOptionPrehydrogenize(int ca) {
		if (ca != 0) {
			reportOptionError("Option [prehydrogenize] (Add explicit hydrogenes) does not accept parameter(s).");
			return;
		}
		optionPrehydrogenizeGiven = true;
	}
	
	/**
	 * Programmatic counterpart of [c]; it does not check the value against the cleaner table.
	 */
	public void setCleanerToUse(int value) {
		if (optionCleanerToUseSet) {
			reportOptionError("Cleaner to use option already set.");
			return;
		}
		optionCleanerToUseSet = true;
		optionCleanerToUse = value;
	}

	
	/**
	 * Each label is compared with the argument as text and as its index rendered as a string, so
	 * {Minkowski} and {1} both select code 1, and either prints a warning. {default} or {3}
	 * selects the new cleaner. The argument count is checked last, after the first two arguments
	 * have been applied.
	 */
	private void processOptionC(int ca, String arg1s, String arg2s) {
		if (optionCleanerToUseSet) {
			reportOptionError("Cleaner to use option already set.");
			return;
		} else {
			optionCleanerToUseSet = true;
		}
		
		if (ca == 0) {
			reportOptionError("No argument given for option [c]. We recommend to use the default value "+CLEANER_TO_USE_DEFAULT+" or {"+CLEANER_LABELS[CLEANER_TO_USE_DEFAULT]+"}");
			return;			
		}
		if (ca > 0) {
			boolean found = false;
			for (int i=0; i<CLEANER_LABELS.length; i++) {
				if (arg1s.equalsIgnoreCase(CLEANER_LABELS[i]) || arg1s.equalsIgnoreCase(""+ i)) {
					found = true;
					optionCleanerToUse = i;
					break;
				}
			}
			if (!found) {
				// The error lists every accepted index and then every label, e.g. "Use one of 0 1
				// 2 3 or {simple} {minkowski} {no} {default}."
				StringBuffer msg = new StringBuffer(100);
				msg.append("First argument - cleaner selection - (");
				msg.append(arg1s);
				msg.append(") given for option [c] is invalid. Use one of");
				for (int i=0; i<CLEANER_LABELS.length; i++) {
					msg.append(" ");
					msg.append(i);
				}
				msg.append(" or");
				for (int i=0; i<CLEANER_LABELS.length; i++) {
					msg.append(" {");
					msg.append(CLEANER_LABELS[i]);
					msg.append("}");
				}
				msg.append(".");
				reportOptionError(msg.toString());
				return;
			}
			if (optionCleanerToUse == CleanSettings.CLEANER_TO_USE_MINKOWSKI) {
				System.err.println("WARNING! Using old cleaner not recommended.");
			}
		}
		if (ca>1) {
			if (arg2s.equalsIgnoreCase("0")) {
				optionCleanForce = FORCE_CLEAN_ALL;
			} else if (arg2s.equalsIgnoreCase("1")) {
				optionCleanForce = FORCE_CLEAN_NON3DONLY;				
			} else {
				reportOptionError("Second, optional argument - force clean 3D for already 3D structures - ("+arg2s+") given " +
						  "for option [c] is invalid. Use nothing or 1 or 2."); 
				return;
			}
		}
		if (ca > 2) {
			reportOptionError("Too many arguments ("+ca+") given for option [c]. " +
							  "Use 1 or 2 arguments.");
			return;
		}
	}

	private boolean optimizeResults = false;
	
	public boolean isOptimizeResultsRequired() {
		return optimizeResults;
	}
	
	/**
	 * Accepts an index from 0 to OPT_LIMITS_NAMES.length-1. Unlike most options here, extra
	 * arguments only print a warning and are ignored.
	 */
	private void processOptionL(int ca, String arg1s) {
		if (ca == 0) {
			reportOptionError("No optimization limit given for option [L]. Use an integer between 0 and " + (CleanArgs.OPT_LIMITS_NAMES.length-1));
			return;
		}
		if (ca == 1) {
			try {
				int j = Integer.parseInt(arg1s);
				if (j>=0 && j<CleanArgs.OPT_LIMITS_NAMES.length) {
					optLimitFinalopt = j;
				} else {
					reportOptionError("Invalid optimization limit. Use an integer between 0 and " + (CleanArgs.OPT_LIMITS_NAMES.length-1));
				}
			} catch (Exception e) {
				reportOptionError("Unable to parse optimization limit. Use an integer between 0 and " + (CleanArgs.OPT_LIMITS_NAMES.length-1));
				return;
			}
		}
		if (ca > 1) {
			System.err.println("More than 1 argument given for option [L]. Only the first will be processed.");
		}
	}
	
	/**
	 * Takes the arguments in the order {1|0} to force optimization of results, {1|0} to store
	 * energy, then a limit index. An unparsable third argument leaves li at -1, which falls into
	 * the range error. Setting a limit without {1} first only warns.
	 */
	private void processOptionO(int ca, String arg1s, String arg2s, String arg3s) {
		if (ca == 0) {
			reportOptionError("No argument given for option [o].");
			return;
		}
		if (arg1s.equalsIgnoreCase("1")) {
			optimizeResults = true;
		} else if (!arg1s.equalsIgnoreCase("0")) {
			reportOptionError("Invalid first argument given for option [o]. Use {1} to force optimization of resulting structures.");
			return;
		}
		if (ca > 1) {
			if (arg2s.equalsIgnoreCase("1")) {
				optionEgiven = true;
			} else if (!arg2s.equalsIgnoreCase("0")) {
				reportOptionError("Invalid second argument given for option [o]. Use {1} to store energy in property.");
				return;
			}
		}
		if (ca > 2) {
			int li = -1;
			try {
				li = Integer.parseInt(arg3s);
			} catch (Exception e) {
				
			}
			if (li >= 0 && li < CleanArgs.OPT_LIMITS_VALUES.length) {
				optLimitFinalopt = li;
				if (!optimizeResults) {
					System.err.println("WARNING! Optimization limit set by the third argument of option [o] but optimization of resulting structures is not forced. We recommend to use [o]{1}... to force optimization.");
				}
			} else {
				reportOptionError("Invalid third argument given for option [0]. Use an integer value between 0 and "+(CleanArgs.OPT_LIMITS_VALUES.length-1)+"to set optimization limit for results.");
				return;
			}
		}
		if (ca > 3) {
			reportOptionError("More than 3 arguments given for option [o].");
			return;
		}
	}
	
	/**
	 * With no arguments the default CHECKGRADIENT_SAVEFIRST stays. The option flag is set last, so
	 * it becomes true only after every argument has been accepted.
	 */
	private void processOptionCheckGradients(int ca, String arg1s, String arg2s) {
		if (ca > 0) {
			if (arg1s.equalsIgnoreCase("no") || arg1s.equalsIgnoreCase("none")) {
				checkGradientBehavior = CHECKGRADIENT_ONLYSTDERR;
			} else if (arg1s.equalsIgnoreCase("first") || arg1s.equalsIgnoreCase("one")) {
				checkGradientBehavior = CHECKGRADIENT_SAVEFIRST;
			} else if (arg1s.equalsIgnoreCase("all")) {
				checkGradientBehavior = CHECKGRADIENT_SAVEALL;
			} else {
				reportOptionError("Parameter for option [checkgradients] incorrect. Use no parameter or none/first/all.");
				return;
			}
		}
		if (ca > 1) {
			if (arg2s.equalsIgnoreCase("skipnum")) {
				checkGradientSkipNum = true;
			} else {
				reportOptionError("Second parameter for option [checkgradients] incorrect. Use {skipnum} or less than two parameters");
				return;
			}
		}
		if (ca > 2) {
			reportOptionError("Option [checkgradients] (Check numerical/analytical gradients) accepts 0,1 or 2 parameter (none/all/first)/(skipnum).");
			return;
		}
		optionCheckGradientsGiven = true;
	}
	

	private boolean optionHyperfineGiven = false;
	public boolean isOptionHyperfineGiven() {
		return optionHyperfineGiven;
	}
	
	/**
	 * The flag is set before parsing. Arguments are an integer step count and then an integer
	 * temperature; any that are omitted keep 50 and 250.
	 */
	private void processOptionHyperfine(int ca, String arg1s, String arg2s) {
		optionHyperfineGiven = true;
		if (ca > 0) {
			try {
				hyperfineMDStepCount = Integer.parseInt(arg1s);
			} catch (Exception e) {
				reportOptionError("ERROR: Cannot parse step count \""+arg1s+"\" for option [hyperfine] ");
				return;
			}
		}
		
		if (ca > 1) {
			try {
				hyperfineMDTemperature = Integer.parseInt(arg2s);
			} catch (Exception e) {
				reportOptionError("ERROR: Cannot parse temperature \""+arg2s+"\" for option [hyperfine] ");
				return;
			}
		}
		
		if (ca > 2) {
			reportOptionError("Option [hyperfine] accepts at most 2 parameters (MD step count, MD temperature).");
			return;
		}
	}

		
	/**
	 * Also turns on [e] and [timestamp], and creates one Stopper per label, collected for
	 * storeProperties. It takes the memory baseline here, at option parsing rather than at
	 * construction, and creates the Instrumentation. An observer created earlier by [disabletune]
	 * is reused, so tunes already disabled are kept.
	 */
	private void processOptionDiaginfo(int ca) {
		if (ca != 0) {
			reportOptionError("Option [diaginfo] (Store diagnostic info) does not accept parameter(s).");
			return;
		}
		optionEgiven = true;
		optionTimestampGiven = true;
		optionDiaginfoGiven = true;
		stoppers = new Vector();
		Stopper s = new Stopper(false, STOPPERLABEL_OPT_stopper_Buildsequence_construct);
		OPT_stopper_Buildsequence_construct = s;
		stoppers.add(s);
		s = new Stopper(false, STOPPERLABEL_OPT_stopper_Fragclean_FFFaftercheck);
		OPT_stopper_Fragclean_FFFaftercheck = s;
		stoppers.add(s);
		s = new Stopper(false, STOPPERLABEL_OPT_stopper_Fusebuilder_makecoords);
		OPT_stopper_Fusebuilder_makecoords = s;
		stoppers.add(s);
		s = new Stopper(false, STOPPERLABEL_OPT_stopper_MD);
		OPT_stopper_MD = s;
		stoppers.add(s);
		s = new Stopper(false, STOPPERLABEL_OPT_stopper_Optimization);
		OPT_stopper_Optimization = s;
		stoppers.add(s);
		s = new Stopper(false, STOPPERLABEL_OPT_stopper_equivalences);
		OPT_stopper_equivalences = s;
		stoppers.add(s);
			
		memoryOnConstruct = Runtime.getRuntime().totalMemory();
		ins = new Instrumentation();	
		
		if (mmdi == null) {
			mmdi = new MMDiagnosticObserverImpl();
		}
		mmdi.doCollectAssociatedTunes();
	}
	
	/**
	 * Null means no component is disabled; only [disableffcomponent] sets it.
	 */
	private BitSet forcefieldDisableComponents = null;
	
	public BitSet getForceFieldDisableComponent() { return forcefieldDisableComponents; }

	// Bits: 0 bond, 1 angle, 2 dihedral, 3 inversion, 4 longrange (vdw)
	private void processOptionDisableFFComponent(int ca,String arg1s,
			String arg2s, String arg3s, String arg4s, String arg5s) {
		if (ca == 0) {
			reportOptionError("ERROR: No component given to DisableFFComponent.");
			return;
		}
		String[] args = {arg1s, arg2s, arg3s, arg4s, arg5s};
		// A new BitSet is created for each occurrence, so a second [disableffcomponent] replaces
		// the first rather than adding to it; {angle}{vdw} sets bits 1 and 4.
		forcefieldDisableComponents = new BitSet();
		for (int i=0; i<ca; i++) {
			if (args[i].equalsIgnoreCase("bond")) {
				forcefieldDisableComponents.set(0);
			} else if (args[i].equalsIgnoreCase("angle")) {
				forcefieldDisableComponents.set(1);
			} else if (args[i].equalsIgnoreCase("dihedral")) {
				forcefieldDisableComponents.set(2);
			} else if (args[i].equalsIgnoreCase("inversion")) {
				forcefieldDisableComponents.set(3);
			} else if (args[i].equalsIgnoreCase("vdw")) {
				forcefieldDisableComponents.set(4);
			} else {
				reportOptionError("Unknown component to disable: "+args[i]);
				return;
			}
		}
	}
	
	/**
	 * Shared by [diaginfo] and [disabletune], whichever comes first creates it; it is null when
	 * neither option was given, and getMMDiagnosticObserver then returns null.
	 */
	MMDiagnosticObserverImpl mmdi = null;
	/**
	 * Needs exactly one tune name; repeat the option to disable several, each call adding to the
	 * same observer. An exception from the name lookup is printed with its stack trace before the
	 * option error.
	 */
	private void processOptionDisableTune(int ca, String arg1s) {
		if (ca != 1) {
			reportOptionError("ERROR: [disabletune] requires 1 argument.");
			return;
		}
		int tid = -1;
		try {
			 tid = MMDiagnosticObserver.getTuneID(arg1s);
		} catch (Exception e) {
			e.printStackTrace();
			reportOptionError("ERROR: ivalid argument for [disabletune]:"+arg1s);
			return;
		}
		if (mmdi == null) {
			mmdi = new MMDiagnosticObserverImpl();
		}
		mmdi.disableTune(tid);
	}
	
	public MMDiagnosticObserver getMMDiagnosticObserver() { return mmdi; }

	
	
	/**
	 * With defaults of 1 and 1, a single conformer is generated and reported unless [ca] or [S]{4}
	 * changes them.
	 */
	private boolean optionCAGiven = false;
	private int generatedConformerCount = 1;
	private int reportedConformerCount = 1;
	
	public boolean isOptionCAGiven() { return optionCAGiven; }
	public int getGeneratedConformerCount() { return generatedConformerCount; }
	public int getReportedConformerCount() { return reportedConformerCount; }
	/**
	 * Lowers only the reported count; the generated count is left as it was.
	 */
	public void setSingleReportedConformer() { reportedConformerCount = 1; }
	
	/**
	 * The first argument is the reported count and is copied into the generated count; below 1
	 * means all, stored as Integer.MAX_VALUE / 2 = 1073741823. The second argument sets the
	 * generated count but never below the reported one: {5}{20} reports 5 of 20 generated, while
	 * {5}{3} gives 5 and 5. With no argument it only warns and keeps the defaults.
	 */
	private void processOptionCA(int ca, String arg1s, String arg2s) {
		optionCAGiven = true;
		if (ca == 0) {
			System.err.println("Warning! Option [ca] (generate conformers and store them in property) is given without conformer count argument. Default conformer count ("+generatedConformerCount+") will be applied.");
			return;					
		}
		if (ca > 0) {
			try {
				reportedConformerCount = Integer.parseInt(arg1s);
				if (reportedConformerCount < 1) {
					reportedConformerCount = Integer.MAX_VALUE / 2; // Just to be safe and not confuse algorithms with MAX_VALUE
					System.err.println("Warning! Generate ALL conformers. This can run out of memory!");
				}
				generatedConformerCount = reportedConformerCount;
			} catch (Exception e) {
				reportOptionError("ERROR: Cannot parse reported conformer count \""+arg1s+"\" for option [ca] ");
				return;
			}
		}
		if (ca > 1) {
			try {
				generatedConformerCount = Integer.parseInt(arg2s);
				if (generatedConformerCount < reportedConformerCount) {
					System.err.println("Warning! The value of reported conformer count parameter for option [ca] is smaller than the value of generated conformer count. Value of "+reportedConformerCount+" will be used.");
					generatedConformerCount = reportedConformerCount;
				}
			} catch (Exception e) {
				reportOptionError("ERROR: Cannot parse expected conformer count \""+arg2s+"\" for option [ca] ");
				return;
			}
		}
		if (ca > 2) {
			reportOptionError("More than 2 arguments used for option [ca]");
			return;
		}
	}
	
	/**
	 * Raised by 1 for each [v] and by 2 for each [vv]; any non-zero value turns verbose output on.
	 */
	int verboseLevel = 0;
	public boolean doVerbose() {
		if (verboseLevel == 0) return false;
		return true;
	}
	/**
	 * Both overloads delegate to CleanArgs, so printers are shared across instances rather than
	 * owned here.
	 */
	public VerbosePrinter getVerbosePrinter(String title) { return CleanArgs.getVerbosePrinter(title); }
	public VerbosePrinter getVerbosePrinter(String title, boolean force) { return CleanArgs.getVerbosePrinter(title, force); }
	
	/**
	 * Prints only when the level is non-zero and a printer has been created.
	 */
	public void verbose(String s) {
		if (!doVerbose()) return;
		if (vp != null) {
			vp.print(s);
		}
	}
	public void verbose(String s, String detail) {
		if (!doVerbose()) return;
		if (vp != null) {
			vp.print(s, detail);
		}
	}
	
	/**
	 * Raises both this instance's level and the global CleanArgs level. The ca and arg1s
	 * parameters are not read, which lets tokenizeOptions call it with -1 and null.
	 */
	private void processOptionV(int ca, String arg1s) {
		verboseLevel++;
		CleanArgs.verboseLevel++;
		if (vp == null) {
			vp = getVerbosePrinter("root");
		}
	}

	private void processOptionVV(int ca, String arg1s) {
		verboseLevel+=2;
		CleanArgs.verboseLevel+=2;
		if (vp == null) {
			vp = getVerbosePrinter("root");
		}
	}
	

	/**
	 * Needs all three arguments, and the method codes come from the label lookup:
	 * {mquad}{cos}{150} gives 3, 1 and 150 degrees. The limit must lie in [130, 180); an
	 * out-of-range value is stored before the check rejects it.
	 */
	private void processOptionAngleTerm(int ca, String arg1s, String arg2s, String arg3s) {
		if (ca != 3) {
			reportOptionError("Error: Option [angleterm] requires three parameters: [angleterm]{ nonlineq: cos|quad|mquad }{ lineq: cos|quad|mquad }{ quadangleinterval }");
			return;
		}
		forcefieldNonLinAngleMethod = lookupForcefieldAngleLabel(arg1s);
		if (forcefieldNonLinAngleMethod == -1) {
			reportOptionError("Error: Unable to parse energy term specification for non-linear equilibrium bond angles. Use \"cos\" \"quad\" or \"mquad\".");
			return;
		}
		forcefieldLinAngleMethod = lookupForcefieldAngleLabel(arg2s);
		if (forcefieldLinAngleMethod == -1) {
			reportOptionError("Error: Unable to parse energy term specification for linear equilibrium bond angles. Use \"cos\" \"quad\" or \"mquad\".");
			return;
		}
		try {
			forcefieldNonLingAngleDF = Double.parseDouble(arg3s);
		} catch (Exception e) {
			reportOptionError("Unable to parse angle interval given: " + arg3s);
			return;
		}
		if (forcefieldNonLingAngleDF < 130.0 || forcefieldNonLingAngleDF >= 180.0) {
			reportOptionError("Angle interval " + forcefieldNonLingAngleDF +" is out of range. Use a value not smaller than 130 deg");
		}
	}
	
	/**
	 * Needs exactly one argument: {quad} gives 1 and {mquad} gives 2.
	 */
	private void processOptionInvTerm(int ca, String arg1s) {
		if (ca != 1) {
			reportOptionError("Error: Option [invterm] requires one parameter: [invterm]{ quad|mquad }");
			return;
		}
		forcefieldInversionMethod = lookupForcefieldInversionLabel(arg1s);
		if (forcefieldInversionMethod == -1) {
			reportOptionError("Error: Unable to parse energy term specification. Use \"quad\" or \"mquad\".");
			return;
		}
	}
	
	/**
	 * The method comes from the lookup (none gives 1, quad gives 2), and the angle limit is parsed
	 * as degrees without a range check. The verbose echo reads the label back from the table using
	 * the stored code.
	 */
	private void processOptionDihedralDS(int ca, String arg1s, String arg2s) {
		if (ca != 2) {
			reportOptionError("ERROR: Option [dihedralds] requires two arguments.");
			return;
		}
		forcefieldDihedralDonwnscaleMethod = lookupForcefieldDihedralDSLabel(arg1s);
		if (forcefieldDihedralDonwnscaleMethod < 0) {
			reportOptionError("ERROR: Unable to parse downscale method in option [dihedralds]: "+arg1s);
			return;
		}
		try {
			forcefieldDihedralDownscaleAnglelimit = Double.parseDouble(arg2s);
		} catch (Exception e) {
			reportOptionError("Unable to parse angle interval given: " + arg2s);
			return;
		}
		if (CleanArgs.doVerbose()) {
			CleanArgs.verbose("[dihedralds] Downscale method: {"+FORCEFIELD_DIHEDRALDS_LABELS[forcefieldDihedralDonwnscaleMethod]+"} with angle limit " +
					forcefieldDihedralDownscaleAnglelimit + " (in deg.) set." );
		}
	}

	/**
	 * Works like [dihedralds], but stores the inversion downscale method and its angle limit.
	 */
	private void processOptionInvDS(int ca, String arg1s, String arg2s) {
		if (ca != 2) {
			reportOptionError("ERROR: Option [invds]] requires two arguments.");
			return;
		}
		forcefieldInversionDownscaleMethod = lookupForcefieldInversionDSLabel(arg1s);
		if (forcefieldInversionDownscaleMethod < 0) {
			reportOptionError("ERROR: Unable to parse downscale method in option [invds]: "+arg1s);
			return;
		}
		try {
			forcefieldInversionDownscaleAnglelimit = Double.parseDouble(arg2s);
		} catch (Exception e) {
			reportOptionError("Unable to parse angle interval given: " + arg2s);
			return;
		}
		if (CleanArgs.doVerbose()) {
			CleanArgs.verbose("[invds] Downscale method: {"+FORCEFIELD_INVERSIONDS_LABELS[forcefieldInversionDownscaleMethod]+"} with angle limit " +
					forcefieldInversionDownscaleAnglelimit + " (in deg.) set." );
		}
	}

	/**
	 * Returns true, consuming the option, only for the strategy "4" or "conformers", compared
	 * case-sensitively; any other strategy returns false, so tokenizeOptions hands [S] back to the
	 * caller. The conformer strategy turns on conformer mode with 20 conformers unless [ca] came
	 * first; a later [ca] overwrites these counts.
	 */
	private boolean processOptionS(int ca, String arg1s) {
		if (ca == 0) {
			reportOptionError("ERROR: No clean strategy given for option [S]");
			return false;
		}
		if (ca > 1) {
			reportOptionError("ERROR: More than one argument used for option [S]");
			return false;
		}
		if (arg1s.equals("4") || arg1s.equals("conformers")) {
			if (!optionCAGiven) {
				optionCAGiven = true;
				reportedConformerCount = 20;
				generatedConformerCount = reportedConformerCount;
			}
			return true;
		}
		return false;
	}

	/**
	 * Held in milliseconds; with the flag set, 0 means no timeout is applied (see
	 * initCancellerProgress).
	 */
	private boolean optionTimelimitGiven = false;
	private long optionTimelimitValue = 0; // Millisecs given
	
	/**
	 * The value is read in seconds and rounded to milliseconds: 1.5 becomes 1500 and 0.0004
	 * becomes 0. Zero or negative input stores 0. processOption ignores the returned boolean.
	 */
	private boolean processOptionTimelimit(int ca, String arg1s) {
		if (ca == 0) {
			reportOptionError("ERROR: No time limit value given for option [timelimit].");
			return false;
		}
		if (ca > 1) {
			reportOptionError("ERROR: More than one argument used for option [timelimit]");
			return false;
		}
		try {
			double d = Double.parseDouble(arg1s);
			if (!U.isDoubleOK(d)) {
				reportOptionError("Error in timelimit value: "+arg1s);
				return false;
			}
			if (d > 0) {
				optionTimelimitValue = Math.round(d * 1000.0);
			} else {
				optionTimelimitValue = 0;
			}
			optionTimelimitGiven=true;
			return true;
		} catch (Exception e) {
			reportOptionError("Cannot read timelimit from "+arg1s);
			return false;
		}
	}

	
	/**
	 * Prints the standard help and then the diagnostic help to standard error; option processing
	 * goes on afterwards.
	 */
	private void processOptionHelp(int ca) {
		if (ca != 0) {
			reportOptionError("ERROR: Option [help] does not accept parameter(s).");
			return;
		}
		System.err.println("Standard and diagnostic help");
		System.err.println("============================");
		System.err.println();
		System.err.println("Note that the default Clean3D help is accessibble using"+
				"\"molconvert -H3D\"");
		System.err.println();
		System.err.println(CleanArgs.getDefaultHelpMessage());
		System.err.println(getDiagOptsHelpMessage());		
	}
	
	/**
	 * Splits the token array into a name and up to five arguments, with missing ones as empty
	 * strings so handlers need no null checks; ca is the argument count. Names match
	 * case-insensitively, some with alias spellings. Returns true when the option was consumed
	 * here and false to hand it back, except that [S] passes on its own result.
	 */
	private boolean processOption(String[] opt) {
		// An empty token array gives the name "" and a count of -1; that name matches no option,
		// so the array is returned unconsumed.
		String co = opt.length > 0? opt[0] : "";
		int ca = opt.length - 1;
		String arg1s = ca >= 1? opt[1] : "";
		String arg2s = ca >= 2? opt[2] : "";
		String arg3s = ca >= 3? opt[3] : "";
		String arg4s = ca >= 4? opt[4] : "";
		String arg5s = ca >= 5? opt[5] : "";
		
		if (vp != null) {
			vp.print("Processing option "+co, "ca="+ca+" {"+arg1s+"}{"+arg2s+"}{"+arg3s+"}{"+arg4s+"}{"+arg5s+"}");
		}
		
		if (co.equalsIgnoreCase("ca")) {
			processOptionCA(ca,arg1s,arg2s);
			return true;
		}
		else if (co.equalsIgnoreCase("l")) {
			processOptionL(ca,arg1s);
			return true;
		}
		else if (co.equalsIgnoreCase("diversity")) {
			processOptionDiversity(ca,arg1s);
			return true;
		}
		else if (co.equalsIgnoreCase("e")) {
			processOptionE(ca);
			return true;
		}	
		else if (co.equalsIgnoreCase("timestamp")) {
			processOptionTimestamp(ca);
			return true;
		}
		else if (co.equalsIgnoreCase("diaginfo")) { 
			processOptionDiaginfo(ca);
			return true;
		}
		else if (co.equalsIgnoreCase("checkgradients") || co.equalsIgnoreCase("checkgradient")) {
			processOptionCheckGradients(ca, arg1s, arg2s);
			return true;
		}
		else if (co.equalsIgnoreCase("prehydrogenize") || co.equalsIgnoreCase("hydrogenize")) {
			processOptionPrehydrogenize(ca);
			return true;
		}
		else if (co.equalsIgnoreCase("c")) {
			processOptionC(ca, arg1s, arg2s);
			return true;
		}
		else if (co.equalsIgnoreCase("o")) {
			processOptionO(ca,arg1s, arg2s, arg3s);
			return true;
		}
		else if (co.equalsIgnoreCase("s")) {
			return processOptionS(ca,arg1s);
		}
		else if (co.equalsIgnoreCase("v")) {
			processOptionV(ca,arg1s);
			return true;
		}
		else if (co.equalsIgnoreCase("vv")) {
			processOptionVV(ca,arg1s);
			return true;
		}
		else if (co.equalsIgnoreCase("timelimit")) {
			processOptionTimelimit(ca,arg1s);
			return true;
		}
		else if (co.equalsIgnoreCase("hyperfine") || co.equalsIgnoreCase("hiperfine")
				) {
				processOptionHyperfine(ca,arg1s, arg2s);
				return true;
			}
		else if (co.equalsIgnoreCase("help")) {
			processOptionHelp(ca);
			return true;
		}
		else if (co.equalsIgnoreCase("angleterm")) {
			processOptionAngleTerm(ca, arg1s, arg2s, arg3s);
			return true;
		}
		else if (co.equalsIgnoreCase("dihedralds")) {
			processOptionDihedralDS(ca, arg1s, arg2s);
			return true;
		}
		else if (co.equalsIgnoreCase("invterm")) {
			processOptionInvTerm(ca, arg1s);
			return true;
		}
		else if (co.equalsIgnoreCase("invds")) {
			processOptionInvDS(ca, arg1s, arg2s);
			return true;
		}
		else if (co.equalsIgnoreCase("disableffcomponent")) {
			processOptionDisableFFComponent(ca,arg1s, arg2s, arg3s, arg4s, arg5s);
			return true;
		}
		else if (co.equalsIgnoreCase("disabletune")) {
			processOptionDisableTune(ca, arg1s);
			return true;
		}
		else {
			if (vp != null) {
				vp.print("NOT FOUND");
			}
			return false;
		}		
	}
	
	/**
	 * Null input yields an empty array. The first pass copies the tokens and applies [v]/[vv] so
	 * that later dispatch can be traced. The second pass dispatches every option in order and
	 * keeps the unconsumed ones, in input order, as the result. The option string is kept for
	 * storeProperties only when [diaginfo] was among the options.
	 */
	public String[][] tokenizeOptions(String opts) {
		
		if (opts == null) {
			return new String[0][];
		}
		
		Vector optv = new Vector();
		String[][] opt = TextUtils.tokenizeOptions(opts, null);
		
		// Verbose options are applied first so the rest of the processing can be traced
		for (int i=0; i<opt.length; i++) {
			optv.add(opt[i]);
			
			if (opt[i][0].equalsIgnoreCase("v")) {
				processOptionV(-1,null);
			} else if (opt[i][0].equalsIgnoreCase("vv")) {
				processOptionVV(-1,null);
			} 
		}
		
		if (vp != null) {
			vp.print("Processing option string: "+opts);
		}
		
		Vector ret = new Vector();
		
		for (int i=0; i<optv.size(); i++) {
			String[] optvs = (String[])optv.get(i);
			if (!processOption(optvs)) {
				ret.add(optvs);
			}
		}
		
		String[][] rets = new String[ret.size()][];
		for (int i=0; i<ret.size(); i++) {
			rets[i] = (String[])ret.get(i);
		}
		
		if (optionDiaginfoGiven) {
			this.optionString = opts;
		}
		
		return rets;
	}
	
	/** Progress diag part */
	
	private MProgressMonitor pmon = null;
	/**
	 * Set only when a progress monitor was supplied; closeProgress closes it and does nothing
	 * otherwise.
	 */
	private ProgressTools.MProgressMonitorHolder pmonh = null;
	private SimpleCanceller canceller = null;
	/**
	 * Lets getCanceller run the initialization once; the canceller may still be null afterwards.
	 */
	private boolean cancellerInited = false;

	/**
	 * Creates the timeout canceller and, if a progress monitor is present, hooks progress reporting to it.
	 */
	private void initCancellerProgress() {
		// Default timeouts when [timelimit] is absent: 2 hours (7,200,000 ms) when
		// CleanArgs.cltracer is set, 5 minutes (300,000 ms) in conformer mode, otherwise 2 minutes
		// (120,000 ms). These read option state, so getCanceller must not be called before
		// tokenizeOptions.
		long timeoutInMs = optionTimelimitValue;
		if (!optionTimelimitGiven) {
			if (CleanArgs.cltracer != null) {
				timeoutInMs = 2 * 3600 * 1000;
			} else {
				if (optionCAGiven) {
					timeoutInMs = 5 * 60 * 1000;
				} else {
					timeoutInMs = 2 * 60 * 1000;
				}
			}
		}		
		
		// Only an explicit [timelimit] of 0 or less reaches this branch; without a monitor no
		// canceller is made, so getCanceller returns null and callers must handle that.
		if (timeoutInMs <=0 && pmon == null) { 
			cancellerInited = true;
			canceller = null;
			return;
		}
		final TimeoutCancellerImpl toc = new TimeoutCancellerImpl(timeoutInMs);
		if (pmon != null) {
			final ProgressTools.MProgressMonitorHolder pmh = new ProgressTools.MProgressMonitorHolder(pmon,"Clean3D progress",toc);
			this.pmonh  = pmh;
			// Registered through setPing100ms on the canceller. The first call starts the monitor
			// with a range of 10,000,000, and each later call moves 0.2% of the remaining gap:
			// 20000, then 39960. The bar keeps moving but never reaches the end on its own.
			CallbackIface cb = new CallbackIface() {
				boolean inited = false;
				double max = 1E7;
				double cur = 0;
				public Object callback(String method, Object arg) {
					if (!inited) {
						pmh.init((int)max);
						inited = true;
					} else {
						// Approach max asymptotically on every ping
						cur += (max-cur)*0.002;
						if (cur > max ) cur = max;
					}
					pmh.set((int)cur);
					return null;
				}};
				toc.setPing100ms(cb);
		}
		canceller = toc;
	}
	
	public void closeProgress() {
		if (pmonh != null) {
			pmonh.close();
		}
	}
	
	/**
	 * Initializes lazily on the first call; every later call returns the same object, or null.
	 */
	public SimpleCanceller getCanceller() {
		if (!cancellerInited) {
			initCancellerProgress();
			cancellerInited = true;
		}
		return canceller;
	}
	
	/** orig molecule reference */
	private Molecule orig = null;
	private String origInSmiles = null;
	
	/**
	 * The construction time is the start of the measured clean time; the memory fields stay -1
	 * until [diaginfo] and storeProperties fill them.
	 */
	private long constructTimeStamp = -1;
	private long finalTimeStamp = -1;
	private long memoryOnConstruct = -1;
	private long memoryOnFinal = -1;
	
	private String optionString = null;
	
	// ------------- diagnostic
	private Instrumentation ins = null;
	
	/**
	 * Records the start time and keeps the monitor, which may be null, in which case no progress
	 * is reported; no option is applied here.
	 */
	public CleanSettings(Molecule orig, MProgressMonitor progressMonitor) {
		this.orig = orig;
		constructTimeStamp = System.currentTimeMillis();
		this.pmon  = progressMonitor;
	}
	
	/**
	 * Converts with "smiles:-H" on the first call and caches the string; returns null when there
	 * is no molecule.
	 */
	public String getSourceSmiles() {
		if (orig == null) {
			return null;
		}
		if (origInSmiles == null) {
			origInSmiles = orig.toFormat("smiles:-H");
		}
		return origInSmiles;
	}
	
	/**
	 * Returns null unless [diaginfo] was given.
	 */
	public Instrumentation getInst() { return ins; }
}

/*
 * Generates 3D coordinates for a molecule as a pluggable module, and answers named callback
 * requests about conformers. modfunc unpacks the argument array and wraps the run in a multicenter
 * transform that is always undone. modfunc_0 parses the option string into static Clean3D and
 * CleanArgs switches and into a list of FuseBuilder.CleanParams sets. It then builds the molecule
 * with the selected builder, optionally optimizes it and computes its energy, stores the result
 * through a CxnMoleculeInput, and returns 0 on success or 1 on failure or abort. The nested
 * FragmentOptimizer turns one build step's atoms into fragment-local connection tables and reads
 * and writes their coordinates in a multiDim store.
 */
package beldetia.marvin.modules;

import beldetia.license.LicenseHandler;
import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.build.FragmentStore;
import beldetia.marvin.modelling.build.FuseBuilder;
import beldetia.marvin.modelling.debug.VerbosePrinter;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.diag.Instrumentation;
import beldetia.marvin.modelling.interfacing.CalculationAbortedException;
import beldetia.marvin.modelling.interfacing.CalculationFailedException;
import beldetia.marvin.modelling.interfacing.CxnMoleculeAdapter;
import beldetia.marvin.modelling.interfacing.CxnMoleculeInput;
import beldetia.marvin.modelling.interfacing.InvokeCalculation;
import beldetia.marvin.modelling.interfacing.InvokeFAFBuildCalculation;
import beldetia.marvin.modelling.interfacing.InvokeFFFBuildCalculation;
import beldetia.marvin.modelling.interfacing.InvokeMinkowskiCalculation;
import beldetia.marvin.modelling.interfacing.MultipleConformerResult;
import beldetia.marvin.modelling.interfacing.OptimizerCalculation;
import beldetia.marvin.modelling.interfacing.RandomCoordinatesCalculation;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.linalg.multiDim;
import beldetia.marvin.modelling.struc.ConformersDescriptor;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.myList;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MulticenterTransform;
import beldetia.struc.Molecule;

/**
 * Most tuning switches are static, so every instance and every call in the same class loader
 * shares them; only the fields cleared by reset() are restored at the start of each non-empty run.
 */
public class Clean3D extends MarvinModule implements CallbackIface {

    /**
     * Length threshold below which askLocalCoordinates leaves a basis vector unnormalized; also
     * the initial value of OPT_CP_EPS.
     */
    public static final double EPS = 0.0001;


    /**
     * Set back to zero by reset() at the start of each run on a non-empty molecule.
     */
    public static int OPT_counter_dreidingvdwcount = 0;

    /**
     * reset() does not restore the OPT_CP_* and OPT_DEBUG_* switches, so a value set by an option
     * such as [CPminmet] or [skipbuild] stays in force for later runs.
     */
    public static boolean OPT_killflags = true;
    public static double OPT_CP_MINMET = 2;
    public static double OPT_CP_MINORTHOCANDIDATE = 0.2;
    public static double OPT_CP_EPS = EPS;
    public static boolean OPT_CP_ONETORSION = true;
    public static boolean OPT_CP_SKIP_NONPLACED_WISHES = true;
    public static boolean OPT_CP_OPTIMIZEONLYTHELASTRINGCLOSE = false;
    /**
     * These three thresholds are package-private and no option parsed in this class changes them.
     */
    static double OPT_CP_RICT_MAX_DRMSD0 = 20.0;
    static double OPT_CP_RICT_MAX_DRMSD1 = 100.0;
    static double OPT_CP_OPTIM_MAX_DDENERGY = 10000.0;
    public  static boolean OPT_CP_NOTORSIONIFDETERMINED = true;
    public static boolean OPT_CP_RICTENABLED = true;
    public static boolean OPT_DEBUG_SKIPBUILD = false;

    /**
     * Set by the "skiponelicensecheck" callback; together with the Requested latch below it can be
     * set only once per class loader.
     */
    protected static boolean skipOneLicenseCheck = false;
    protected static boolean skipOneLicenseCheckRequested = false;

    boolean MERGETOBUILDMOL = false;

    /**
     * Called by modfunc before the options of a run are read: it zeroes the counter, lifts the
     * reentry block and lets CleanArgs restore its own defaults.
     */
    public static void reset() {
        OPT_counter_dreidingvdwcount = 0;
        noCleanReinvoke = false;

        CleanArgs.reset();
    }

    /**
     * modfunc calls this only when the option string lacks [reinvoked], so a reinvoked run keeps
     * the state its caller left in CleanArgs.
     */
    public static void resetReinvokeDependents() {
        CleanArgs.resetReinvokeDependents();
    }

    /**
     * Never returns normally: it prints the cause and throws UnsupportedOperationException, which
     * leaves modfunc_0 and passes through modfunc's finally block.
     */
    private void reportOptionError(String cause) {
        System.err.println("ERROR IN OPTIONS: " + cause);
        throw new UnsupportedOperationException(cause);
    }


    /**
     * ca counts the arguments after the option name, so exactly one argument, "1" or "2", is
     * accepted; for example ["fragsequence","2"] gives ca=1 and sets the sequence to 2, and a bare
     * ["fragsequence"] throws.
     */
    private void processOptionFragsequence(int ca, debugPrintout debug, String arg1s) {
        if (ca == 0) {
            reportOptionError("No argument given for option [fragsequence]. Use 1 for balanced or 2 for unbalanced");
        }
        if (ca > 1) {
            reportOptionError("Too many argument given for option [fragsequence]. Use 1 for balanced or 2 for unbalanced");
        }
        if (arg1s.equalsIgnoreCase("1")) {
            CleanArgs.OPT_FRAGSEQUENCE = 1;
        } else if (arg1s.equalsIgnoreCase("2")) {
            CleanArgs.OPT_FRAGSEQUENCE = 2;
        } else {
            reportOptionError("Invalid argument given for option [fragsequence]. Use 1 for balanced or 2 for unbalanced");
        }
    }

    /**
     * Takes no argument; any argument throws before the flag is set.
     */
    private void processOptionReinvoked(int ca, debugPrintout debug, String arg1s) {
        if (ca > 0) {
            reportOptionError("An argument passed for option [reinvoked].");
        }
        CleanArgs.CLEANER_REINVOKED = true;
    }

    /**
     * The user-facing value is shifted: "0" selects internal optimizer 1 and "1" selects 2. The
     * argument is checked before the count, so ["optimizer","1","x"] first sets 2 and then throws
     * for the extra argument.
     */
    private void processOptionOptimizer(int ca, debugPrintout debug, String arg1s) {
        if (ca == 0) {
            reportOptionError("No optimizer selection argument given for option [optimizer]. Use 0 or 1");
        }
        if (arg1s.equalsIgnoreCase("0")) {
            CleanArgs.OPT_OPTIMIZERTOUSE = 1; // IS
            System.err.println("Warning! Using IS optimizer not recommended.");
        } else if (arg1s.equalsIgnoreCase("1")) {
            CleanArgs.OPT_OPTIMIZERTOUSE = 2;
        } else {
            reportOptionError("Missing or invalid optimizer selection in option [optimizer]. Use 0 or 1");
        }
        if (ca > 1) {
            reportOptionError("More than 1 argument given for option [optimizer].");
        }

    }


    /**
     * Handles the options that have dedicated parsers and returns true when it consumed one; names
     * are matched case-insensitively. An empty array gives co="" and ca=-1, matches nothing and
     * returns false, so modfunc_0 falls back to its own option chain.
     */
    private boolean processOption(String[] opt, debugPrintout debug) {
        String co = opt.length > 0 ? opt[0] : "";
        int ca = opt.length - 1; // count arguments
        String arg1s = ca >= 1 ? opt[1] : "";
        String arg2s = ca >= 2 ? opt[2] : "";
        String arg3s = ca >= 3 ? opt[3] : "";
        String arg4s = ca >= 4 ? opt[4] : "";
        String arg5s = ca >= 5 ? opt[5] : "";

        if (co.equalsIgnoreCase("optimizer")) {
            processOptionOptimizer(ca,debug,arg1s);
            return true;

        }
        if (co.equalsIgnoreCase("fragsequence")) {
            processOptionFragsequence(ca,debug,arg1s);
            return true;
        }

        return false;
    }

    /**
     * Reentry latch shared by all instances: modfunc_0 sets it when debug printing is active, and
     * it is cleared at the end of modfunc_0, in modfunc's finally and in reset(), so the block
     * lasts only while a run is in progress.
     */
    public static boolean noCleanReinvoke = false;

    /**
     * Expects an Object[] holding the molecule at index 0, an optional option string at 1 and an
     * optional MProgressMonitor at 2; any other argument type fails with ClassCastException.
     */
    public Object modfunc(Object arg) {
        if (noCleanReinvoke) {
            throw new UnsupportedOperationException("Clean3D reentry disabled");
        }
        Object[] args = (Object[]) arg;
        Molecule orig = (Molecule) args[0];
        String opts = "";
        if (args.length > 1 && args[1] != null) {
            opts = (String) args[1];
        }

        // A null or atomless molecule returns 0, the success code, without touching any static
        // option; a non-null empty molecule is only marked three-dimensional.
        if (orig == null || orig.getAtomCount() == 0) {
	        if (orig != null) {
		        orig.setDim(3);
	        }
	        return new Integer(0);
        }

        // Static counters, the reentry latch and the CleanArgs option keys are brought back to
        // their defaults before this run's options are read.
        reset(); // jav: minden modellbol szarmazo opcioparaméter kulcs visszaallm. szukseges 
        CleanArgs.CLEANER_REINVOKED = false;
        // [reinvoked] is detected by a plain substring search on the raw option string, before any
        // tokenizing.
        if (opts.indexOf("[reinvoked]") >= 0) {
            CleanArgs.CLEANER_REINVOKED = true;
        }
        if (!CleanArgs.CLEANER_REINVOKED) {
            resetReinvokeDependents();
        }

        MProgressMonitor pmon = null;
        if (args.length > 2 && args[2] != null) {
            pmon =(MProgressMonitor) args[2] ;
        }

        // Multicenter transformation wraps the whole run and is undone afterwards; the restore
        // and the reentry unblock are reached on failed, aborted or throwing cleans as well.
        MulticenterTransform mct = new MulticenterTransform();
        // The transform is applied before building, and the finally block below restores it and
        // lifts the reentry latch even when modfunc_0 throws, for example from reportOptionError.
        mct.transformMulticenters(orig);

        Object ret;
        try {
            // modfunc_0 returns Integer 0 for success and Integer 1 for a failed or aborted clean.
            ret = modfunc_0(orig,opts,pmon);
        } finally {
            mct.restoreMulticenters(orig);
            noCleanReinvoke = false;
        }

        return ret;
    }

    /**
     * Parses the options, then runs up to three stages, each optional: build, optimize and energy.
     * Exceptions from the stages are caught and turned into status flags; option parsing happens
     * before the try block, so its exceptions propagate to modfunc.
     */
    private Object modfunc_0(Molecule orig,String opts,MProgressMonitor pmon) {

        CleanSettings cleanSettings = new CleanSettings(orig,pmon);
        // Each row is one option: its name at index 0 and its arguments after it, as the loop
        // below reads them.
        String[][] opt = cleanSettings.tokenizeOptions(opts);

        // vp may be null, so every progress print below is guarded.
        VerbosePrinter vp = cleanSettings.getVerbosePrinter("C3Dstart");


        CleanArgs.checkToPrintHelpMessage(opts);

        debugPrintout debug = CleanArgs.getDebug();

        // While debug output is being printed, a nested call to modfunc throws instead of running
        // a second clean.
        if (debug != null && debug.getWillPrint()) {
            System.err.println("WARNING: Clean reentry disabled");
            noCleanReinvoke = true;
        }

        // Records whether an [S] option chose a strategy; if none did and the cleaner is 0,
        // strategy 1 is applied after parsing.
        boolean cleanStrategySet = false;


        // lastParams is kept pointing at the tail of paramIters, and per-set options such as
        // [acceptfault] and [CPfragmulti] edit only that tail.
        FuseBuilder.CleanParams lastParams = new FuseBuilder.CleanParams();
        
        // The list starts with a single default parameter set, which strategies and [nextparamset]
        // extend.
        myList paramIters = new myList(10);
        paramIters.add(lastParams);

        if (vp != null) vp.print("Process remaining options");
        if (debug != null) debug.incLevel("Process options");
        for (int i = 0; i < opt.length; i++) {
            String co = opt[i].length > 0 ? opt[i][0] : "";
            int ca = opt[i].length - 1; // count arguments
            String arg1s = ca >= 1 ? opt[i][1] : "";
            String arg2s = ca >= 2 ? opt[i][2] : "";
            String arg3s = ca >= 3 ? opt[i][3] : "";
            String arg4s = ca >= 4 ? opt[i][4] : "";
            String arg5s = ca >= 5 ? opt[i][5] : "";


            // Options with dedicated parsers are consumed first; an empty block means nothing else
            // is done for them.
            if (processOption(opt[i],debug)) { }
            else if (co.equals("S")) {
                if (arg1s.equals("0")) {
                    cleanStrategySet = true;
                    setCleanStrategy(0, paramIters,debug,cleanSettings);
                } else if (arg1s.equals("1") || arg1s.equals("fast")) {
                    setCleanStrategy(1, paramIters, debug, cleanSettings);
                    cleanStrategySet = true;
                } else if (arg1s.equals("2") || arg1s.equals("nofaulty")) {
                    cleanStrategySet = true;
                    setCleanStrategy(2, paramIters, debug, cleanSettings);
                } else if (arg1s.equals("3") || arg1s.equals("fine")) {
                    setCleanStrategy(3, paramIters, debug, cleanSettings);
                    cleanStrategySet = true;
                } else if (arg1s.equals("5")) {
                    cleanStrategySet = true;
                    setCleanStrategy(5, paramIters, debug, cleanSettings);
                } else {
                    System.err.println("Invalid clean strategy: " + arg1s);
                    System.err.println("Default strategy will be used");
                }

                // setCleanStrategy appends clones to the list, so lastParams is re-synced to the
                // new tail; after "S 2" on a fresh list the list holds five sets (3, 9, 27, 81,
                // 243) and lastParams is the 243 set.
                lastParams = (FuseBuilder.CleanParams) paramIters.get(paramIters.size() - 1);



            } else if (co.equalsIgnoreCase("nolookup")) {
                // Recognized by name only; any argument is ignored.
                CleanArgs.OPT_CLEAN_SKIPDBLOOKUP = true;
            } else if (co.equalsIgnoreCase("debug")) {

            } else if (co.equalsIgnoreCase("trace")) {

            } else if (co.equalsIgnoreCase("skipbuild")) {
                // Static and not restored by reset(), so it stays on for later runs.
                OPT_DEBUG_SKIPBUILD = true;
                if (debug != null) {
                    debug.println("[skipbuild] Skip build steps.");
                }


            } else if (co.equals("CPminmet")) {
                // A missing argument arrives as "" and fails to parse, like any bad number; the
                // previous OPT_CP_MINMET value is then kept.
                try {
                    double d = Double.parseDouble(arg1s);
                    OPT_CP_MINMET = d;
                    if (debug != null) {
                        debug.println("[CPminmet] OPT_CP_MINMET=" + OPT_CP_MINMET);
                    }

                } catch (Exception e) {
                    if (debug != null) {
                        debug.println("[CPminmet] parse error.");
                    }
                    System.err.println("Bad [CPminmet] argumantum.");
                }

		    } else if (co.equals("CPeps")) {
				try {
                    double d = Double.parseDouble(arg1s);
                    OPT_CP_EPS = d;
		            if (debug != null) {
		                debug.println("[CPeps] OPT_CP_EPS=" + OPT_CP_EPS);
		            }
		
		        } catch (Exception e) {
		            if (debug != null) {
		                debug.println("[CPeps] parse error.");
		            }
		            System.err.println("Bad [CPeps] argumantum.");
		        }
            } else if (co.equals("CPonet")) {
                // Boolean.valueOf yields true only for "true" in any case, so a missing or
                // misspelled argument silently sets false.
                boolean b = Boolean.valueOf(arg1s);
                OPT_CP_ONETORSION = b;
                if (debug != null) {
                    debug.println("[CPonet] OPT_CP_ONETORSION=" + OPT_CP_ONETORSION);
                }

            } else if (co.equalsIgnoreCase("nextparamset") || co.equalsIgnoreCase("np")) {
                // Later per-set options edit only the appended clone, so earlier sets keep their
                // values; for example "fm 1; np; fm 9" gives one set with multiplier 1 and one
                // with multiplier 9.
                lastParams = (FuseBuilder.CleanParams) lastParams.clone();
                paramIters.add(lastParams);
                if (debug != null) {
                    debug.println("[nextparamset] Parameter list new item");
                }

            } else if (co.equalsIgnoreCase("acceptfault")) {
                // Affects only the current tail set, not sets created earlier.
                lastParams.ACCEPT_STEREO_NOK = true;
                if (debug != null) {
                    debug.println("[acceptfault] Accept any structure generated");
                }

            } else if (co.equals("CPfragmulti") || co.equalsIgnoreCase("fm")) {
                if (ca >= 1) {
                    int ii = Integer.parseInt(opt[i][1]);
                    lastParams.OPT_CP_FRAGMULTI_CHAIN = ii;
                    lastParams.OPT_CP_FRAGMULTI_RING = ii;
                    lastParams.OPT_CP_FRAGMULTI_RINGBEFORECLOSE = ii;
                }
                if (ca >= 2) {
                    int ii = Integer.parseInt(opt[i][2]);
                    lastParams.OPT_CP_FRAGMULTI_RING = ii;
                    lastParams.OPT_CP_FRAGMULTI_RINGBEFORECLOSE = ii;
                }
                if (ca >= 3) {
                    int ii = Integer.parseInt(opt[i][3]);
                    lastParams.OPT_CP_FRAGMULTI_RINGBEFORECLOSE = ii;
                }
                lastParams.OPT_CP_FRAGMULTI_MAX = Math.max(Math.max(lastParams.OPT_CP_FRAGMULTI_CHAIN,lastParams.OPT_CP_FRAGMULTI_RING),lastParams.OPT_CP_FRAGMULTI_RINGBEFORECLOSE);
                if (debug != null) {
                    debug.println("[CPfragmulti]");
                    debug.println("    OPT_CP_FRAGMULTI_CHAIN=" + lastParams.OPT_CP_FRAGMULTI_CHAIN);
                    debug.println("    OPT_CP_FRAGMULTI_RING=" + lastParams.OPT_CP_FRAGMULTI_RING);
                    debug.println("    OPT_CP_FRAGMULTI_RINGBEFORECLOSE=" + lastParams.OPT_CP_FRAGMULTI_RINGBEFORECLOSE);
                }

            } else {
                // An unknown option is only reported, and parsing continues with the next one.
                System.err.println("Unknown Clean3D option: " + co);
            }
        }
        if (debug != null) {
            debug.decLevel(); // Process options
        }

        // Strategy 1 is applied only when the fuse builder (cleaner 0) is selected; it appends its
        // sets after any sets that options already created.
        if (!cleanStrategySet && cleanSettings.getOptionCleanerToUse() == 0) {
            if (vp != null) vp.print("Clean strat not set, set.");
            setCleanStrategy(1,paramIters,debug,cleanSettings); // default
        }

        InvokeCalculation cleanbuilder = null;
        InvokeCalculation optimizer = null;
        InvokeCalculation forcefield = null;
        cleanbuilder = null;


        Molecule orig_clone = null;

        int addedHCount = 0;

        // The molecule is cloned before hydrogens are added, so a failure can print the structure
        // as given. addedHCount is the atom count after minus the count before; for example 10
        // atoms growing to 22 gives 12.
        if (cleanSettings.isOptionPrehydrogenizeGiven()) {
            if (vp != null) vp.print("Hydrogenize input structure");
            orig_clone = orig.cloneMolecule();
            addedHCount = -orig.getAtomCount();
            orig.hydrogenize(true);
            addedHCount += orig.getAtomCount();
            if (vp != null) vp.print("Added " + addedHCount + " explicit H atoms.");
        }

        // Results are written back into orig through this input wrapper.
        CxnMoleculeInput input = new CxnMoleculeInput(orig);

        boolean invokeClean = false;

        // Cleaner 2 skips building, but the optimization and energy stages below can still run on
        // the input structure.
        if (cleanSettings.getOptionCleanerToUse() == 2) {
            if (vp != null) vp.print("No clean3D will be invoked");
        } else {


            // Force mode 0 always builds, mode 1 builds only when the input is not already 3D, and
            // any other value leaves invokeClean false.
            switch (cleanSettings.getOptionCleanForce()) {
                case 0: invokeClean = true; if (vp != null) vp.print("Clean3D will be invoked");
                    break;
                case 1: invokeClean = ! input.isMolecule3D();
                    if (vp != null) vp.print("Clean only non 3D structures. Clean reqquired: "+invokeClean);
                    break;
                default:
            }
        }


        MultipleConformerResult res = null;

        boolean cleanFailedOrAborted = false;
        boolean cleanFailed = false;
        boolean cleanAborted = false;


        if (CleanArgs.getTracer() != null) {
            CleanArgs.getTracer().changeTaskID(2);
            // debug is fetched again after the task ID change, so later code uses whatever
            // CleanArgs now returns.
            debug = CleanArgs.getDebug();
        }


        boolean licensed = LicenseHandler.getInstance().isLicensed("Conformation Plugin Group");
        // The restriction applies only without a progress monitor, without a license, with a
        // reported conformer count other than 1 and with the CA option given; it then cuts the
        // output to a single conformer.
        if (pmon == null && !licensed && cleanSettings.getReportedConformerCount() != 1 && cleanSettings.isOptionCAGiven()) {
            System.err.println("Error! License not set for Conformers Plugin");
            System.err.println("Only the lowest energy found conformer will be given back.");
            cleanSettings.setSingleReportedConformer();
        }


        try {
            // cleanbuilder is always null at this point, so a builder is created fresh for each
            // call.
            if (invokeClean) {
                if (cleanbuilder == null) {
                    if (vp != null) vp.print("Construct builder");
                    InvokeCalculation clean = null;
                    // Cleaner 0 is the fuse builder, the only one that receives paramIters; 1 is
                    // Minkowski, 3 is FFF, and any other value falls back to random coordinates.
                    // Each is wrapped in a CxnMoleculeAdapter.
                    switch (cleanSettings.getOptionCleanerToUse()) {
                        case 0:
                            if (vp != null) vp.print("Construct fuse builder");
                            InvokeFAFBuildCalculation fc = new InvokeFAFBuildCalculation();
                            fc.setParams(paramIters);
                            fc.setSettings(cleanSettings);
                            clean = fc;
                            break;
                        case 1:
                            if (vp != null) vp.print("Construct Minkowski builder");
                            System.err.println("WARNING! Using old coordinate generator is not supported.");
                            InvokeMinkowskiCalculation fm = new InvokeMinkowskiCalculation();
                            fm.setSettings(cleanSettings);
                            clean = fm;
                            break;
                        case 3:
                            if (vp != null) vp.print("Construct FFF builder");
                            InvokeFFFBuildCalculation ff = new InvokeFFFBuildCalculation();
                            ff.setSettings(cleanSettings);
                            clean = ff;
                            break;
                        default:
                            clean = new RandomCoordinatesCalculation();
                            System.err.println("WARNING! Using random coordinate calculations");
                    }

                    if (vp != null) vp.print("Construct molecule adapter");
                    cleanbuilder = new CxnMoleculeAdapter(clean);
                }

                if (vp != null) vp.print("Invoke actual building process");
                res = (MultipleConformerResult) cleanbuilder.invoke(input);
                if (vp != null) vp.print("Building process returned");
            }


            // Optimization runs when nothing was built, in which case the input itself is
            // optimized, or when the result's opt limit is negative or above the final limit. For
            // example, with a final limit of 0.01, a result reporting 0.1 is optimized further and
            // one reporting 0.005 is kept as it is.
            if (cleanSettings.isOptimizeResultsRequired()) {
                if (vp != null) vp.print("Check for optimization");
                boolean invokeOpt = false;
                if (res == null) {
                    invokeOpt = true;
                } else if (res.getOptLimit() < 0 || res.getOptLimit() > cleanSettings.getOptLimitFinaloptValue()) {
                    invokeOpt = true;
                }
                if (invokeOpt) {
                    if (vp != null) vp.print("Optimization required");
                    if (optimizer == null) {
                        if (vp != null) vp.print("Construct optimizer");
                        // The same calculation class is constructed with 2 here and with 1 for the
                        // energy stage below.
                        OptimizerCalculation optc = new OptimizerCalculation(2);
                        optc.setOptLimit(cleanSettings.getOptLimitFinaloptValue());
                        optc.setCleanSettings(cleanSettings);

                        optimizer = new CxnMoleculeAdapter(optc);
                    }

                    if (res == null) {
                        if (vp != null) vp.print("Optimize input structure");
                        res = (MultipleConformerResult) optimizer.invoke(input,false);
                    } else {
                        if (vp != null) vp.print("Optimize (further) generated structure");
                        res = (MultipleConformerResult) optimizer.invoke(res,false);
                    }
                }
            }


            if (cleanSettings.isOptionEgiven()) {
                if (vp != null) vp.print("Check for additional energy calculation");
                // An energy already carried by the result is reused; otherwise a force field
                // evaluates the result, or the input when nothing was built. Only the energy of
                // entry 0 is stored.
                if (res != null && res.isEnergyAvailable()) {
                    if (vp != null) vp.print("Energy already calculated");
                    input.storeEnergy(res.getEnergy(0));
                } else {
                    if (vp != null) vp.print("Energy calculation required");
                    if (forcefield == null) {
                        if (vp != null) vp.print("Construct force field");
                        OptimizerCalculation ffc = new OptimizerCalculation(1);
                        ffc.setCleanSettings(cleanSettings);

                        forcefield = new CxnMoleculeAdapter(ffc);
                    }
                    if (res == null) {
                        if (vp != null) vp.print("Invoke energy calculation on input structure");
                        input.storeEnergy(((MultipleConformerResult) forcefield.invoke(input)).getEnergy(0));
                    } else {
                        if (vp != null) vp.print("Invoke energy calculation on generated/optimized structure");
                        input.storeEnergy(((MultipleConformerResult) forcefield.invoke(res)).getEnergy(0));
                    }
                }
            }

            if (res != null) {

                if (vp != null) vp.print("Store generated 3D coordinates");
                // The CA flag is passed on so that storeConformer can store several conformers
                // rather than one.
                input.storeConformer(res, cleanSettings.isOptionCAGiven());
            }

        } catch (CalculationFailedException cfe) {
            if (vp != null) vp.print("Clean failed.");
            cleanFailedOrAborted = true;
            cleanFailed = true;
            if (CleanArgs.getTracer() != null) {
                CleanArgs.getTracer().reportException(cfe);
            }

        } catch (CalculationAbortedException cae) {
            if (vp != null) vp.print("Clean aborted.");
            cleanFailedOrAborted = true;
            cleanAborted = true;
            if (CleanArgs.getTracer() != null) {
                CleanArgs.getTracer().reportException(cae);
            }
            System.err.println("Timelimit exceeded. Try to increase timelimit with option [timelimit]");


        } catch (Exception e) {
            cleanFailedOrAborted = true;
            cleanFailed = true;
            if (cleanSettings.getInst() != null) { cleanSettings.getInst().addFlag(new Instrumentation.ExceptionReported(e)); }
            System.err.print("Exception in Clean3D. Failed structure:");
            System.err.println(orig.toFormat("smiles:-H"));
            e.printStackTrace();
            if (CleanArgs.getTracer() != null) {
                CleanArgs.getTracer().reportException(e);
            }
        }


        // The E option receives an explicit failure marker instead of an energy, and the
        // pre-hydrogenation clone is printed when one exists.
        if (cleanFailed) {

            if (cleanSettings.isOptionEgiven()) {
                input.storeEnergyFailed();
            }

            System.err.println("Clean failed.");
            if ("smiles" != null) {
                try {

                    Molecule mp = orig_clone == null ? orig : orig_clone;

                    System.err.println(mp.toFormat("smiles"));
                } catch (Exception e) {
                    if (cleanSettings.getInst() != null) {
                        cleanSettings.getInst().addFlag(new Instrumentation.ExceptionReported(e));
                    }

                    System.err.println("Structure print failed.");
                    if (e.getMessage() != null) {
                        System.err.println("Exception: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        }
        if (cleanAborted && cleanSettings.isOptionEgiven()) {
            input.storeEnergyAborted();
        }

        // The last addedHCount atoms are removed from the end, so the hydrogens added earlier must
        // be the highest-indexed atoms; after a successful clean the added hydrogens stay in the
        // molecule.
        if (cleanFailedOrAborted && addedHCount > 0) {
            for (int i = 0; i < addedHCount; i++) {
                orig.removeNode(orig.getAtomCount() - 1);
            }
        }

        // 3: aborted, 2: failed, 1: success
        cleanSettings.storeProperties( (cleanAborted ? 3 :
                                        (
                                         cleanFailed ? 2
                                                          : 1
                                                          ))
                                       );
        // The status stored just above ranks aborted over failed; the progress monitor is closed
        // only after the properties are written.
        cleanSettings.closeProgress();

        // The reentry block is lifted here, and by modfunc when this method throws.
        noCleanReinvoke = false;

        // The tracer is closed on every path that reaches this point, whether the clean succeeded
        // or not.
        if (CleanArgs.cltracer != null) {
            CleanArgs.cltracer.close();
        }

        // Failed and aborted runs share the code 1; success returns 0, the same code as the
        // empty-molecule shortcut in modfunc.
        return cleanFailedOrAborted ? new Integer(1) : new Integer(0);

    }

    /**
     * Overwrites the current tail set of pi and appends clones to it. Strategy 0 changes nothing,
     * 4 throws, and an unlisted number does nothing; only strategy 1 also switches the cleaner to
     * the fuse builder.
     */
    public void setCleanStrategy(int sn, myList pi,debugPrintout debug,CleanSettings settings) {
        if (debug != null) {
            debug.println("Set clean strategy to "+sn);
        }
        FuseBuilder.CleanParams lastParam = (FuseBuilder.CleanParams) pi.get(pi.size()-1);
        switch (sn) {
            case 0:
                if (debug != null) { debug.println("0: No strategy."); }
                break;
            case 1: // 1-3-9-27-81-243, then 243 again accepting faulty structures
                if (debug != null) { debug.println("1 (fast): default strategy"); }

                settings.setCleanerToUse(0);
                // Tracing from a fresh list: i = 1, 3, 9, 27, 81, 243 each fill the tail and
                // append a clone, so after the loop the list holds seven sets, and the seventh, a
                // copy of the 243 set, is the one marked below as accepting faulty structures.
                for (int i=1;i<=243;i*=3) {
                    lastParam.OPT_CP_FRAGMULTI_CHAIN = i;
                    lastParam.OPT_CP_FRAGMULTI_RING = i;
                    lastParam.OPT_CP_FRAGMULTI_RINGBEFORECLOSE = i;
                    lastParam.OPT_CP_FRAGMULTI_MAX = i;
                    lastParam.ACCEPT_STEREO_NOK = false;
                    if (i != 729) { lastParam = (FuseBuilder.CleanParams)lastParam.clone(); pi.add(lastParam); }
                }
                lastParam.ACCEPT_STEREO_NOK = true;
                break;

            case 2: // 3-9-27-81-243
                if (debug != null) { debug.println("2 (nofaulty): default strategy with no acceptance of faulty structures"); }

                for (int i=3;i<=243;i*=3) {
                    lastParam.OPT_CP_FRAGMULTI_CHAIN = i;
                    lastParam.OPT_CP_FRAGMULTI_RING = i;
                    lastParam.OPT_CP_FRAGMULTI_RINGBEFORECLOSE = i;
                    lastParam.OPT_CP_FRAGMULTI_MAX = i;
                    lastParam.ACCEPT_STEREO_NOK = false;
                    if (i != 243) { lastParam = (FuseBuilder.CleanParams)lastParam.clone(); pi.add(lastParam); }
                }
                break;
            case 3: // 27-81-243
                if (debug != null) { debug.println("3 (fine): fine search: ifnd low energy conformer"); }

                // Gives three sets, 27, 81 and 243; no clone is appended after 243, so the 243 set
                // stays the tail.
                for (int i=27;i<=243;i*=3) {
                    lastParam.OPT_CP_FRAGMULTI_CHAIN = i;
                    lastParam.OPT_CP_FRAGMULTI_RING = i;
                    lastParam.OPT_CP_FRAGMULTI_RINGBEFORECLOSE = i;
                    lastParam.OPT_CP_FRAGMULTI_MAX = i;
                    lastParam.ACCEPT_STEREO_NOK = false;
                    if (i != 243) { lastParam = (FuseBuilder.CleanParams)lastParam.clone(); pi.add(lastParam); }
                }
                break;
            case 4:
                throw new UnsupportedOperationException();
            case 5:
                if (debug != null) { debug.println("5: Fast only generation with no acceptance of faulty structures"); }

                // A single set with every multiplier at 1 and no acceptance of faulty structures,
                // with nothing appended.
                lastParam.OPT_CP_FRAGMULTI_CHAIN = 1;
                lastParam.OPT_CP_FRAGMULTI_RING = 1;
                lastParam.OPT_CP_FRAGMULTI_RINGBEFORECLOSE = 1;
                lastParam.OPT_CP_FRAGMULTI_MAX = 1;
                lastParam.ACCEPT_STEREO_NOK = false;
                break;

        }
    }

    /**
     * Local atom i stands for global atom fragAtoms[i], and atomToFragAtom maps a global atom to
     * its local index or -1 when it lies outside the fragment. Coordinate methods do nothing until
     * setStoreMultiDim selects a store.
     */
    public static class FragmentOptimizer implements Opt3D.MolCT {
        FragmentStore frags = null;
        int step = 0;
        /**
         * Local index to global atom index.
         */
        int [] fragAtoms = null;
        /**
         * Indexed by global atom; -1 marks atoms outside the fragment.
         */
        int [] atomToFragAtom = null;
        int [] anum = null;
        int [] borders=null;
        /**
         * batom1, batom2 and borders are indexed by fragment bond number and hold local atom
         * indices and bond orders.
         */
        int [] batom1 = null;
        int [] batom2 = null;
        /**
         * ctab[i] lists the local neighbours of local atom i; blist and bolist have the same shape
         * and hold, for each neighbour slot, the fragment bond number and its order.
         */
        int [][] ctab = null;
        int [][] blist=null;
        int [][] bolist=null;

        /**
         * These scratch arrays are allocated lazily by their getters; the coordinate scratch is
         * sized from dim, so it must first be requested after setStoreMultiDim, or it stays at
         * length zero.
         */
        double [] atomCoordinateScratch = null;
        double [][] atomLocalCoordinateScratch = null;
        int [] atomNumberScratch = null;
        double [][] localDerivateScratch;

        public static final int COORD_MULTIDIM = 1;

        int coordType = -1;
        multiDim coord = null;
        /**
         * When true, local indices are translated through fragAtoms before the store is indexed,
         * so the store is addressed by global atom number.
         */
        boolean faProjNeed = false;
        int dim = 0;



        /**
         * Writes HTML tables to the debug output; all the arrays must already be filled by the
         * constructor.
         */
        public void printout(debugPrintout debug) {
            debug.println("fragmentAtoms:");
            debug.printVector(fragAtoms);
            debug.println("AtomTFragment proj:");
            debug.printVector(atomToFragAtom);

            debug.print("<CENTER><B>Atoms</B></CENTER>");
            debug.print("Atoms: "+fragAtoms.length+"");
            debug.print("<TABLE BORDER=1><TR><TD></TD><TD><B>No</B></TD></TR>");
            for (int i=0;i<fragAtoms.length;i++) {
                debug.print("<TR><TD><B>" + i +"</B></TD><TD>"+anum[i]+"</TD></TR>");
            }
            debug.print("</TABLE>");
            debug.print("<CENTER><B>BONDS</B></CENTER>");
            debug.print("Bonds: "+batom1.length+"");
            debug.print("<TABLE BORDER=1><TR><TD></TD><TD><B>A1</B></TD><TD><B>A2</B></TD><TD><B>Len</B></TD><TD><B>Type</B></TD><TD><B>Ring info</B></TD></TR>");
            for (int i=0;i<batom1.length;i++) {
                debug.print("<TR><TD><B>" + i +"</B></TD><TD>"+batom1[i]+"</TD><TD>"+batom2[i]+"</TD><TD>"+borders[i]+"</TD></TR>");

            }

            debug.print("</TABLE>");
            debug.print("<CENTER><B>CTAB and BLIST</B></CENTER>");
            debug.print("<TABLE BORDER=1><TR><TD><B>Atom</B></TD><TD><B>Connected atoms</B></TD><TD><B>Connected bonds</B></TD><TD><B>Connected bond orders</B></TD></TR>");
            for (int i=0;i<ctab.length;i++) {
                debug.print("<TR><TD><B>"+i+"</B></TD><TD>");
                    for (int j=0;j<ctab[i].length;j++) {
                        debug.print(ctab[i][j]+(j<ctab[i].length-1?", ":""));
                    }
                debug.print("</TD><TD>");
                    for (int j=0;j<blist[i].length;j++) {
                        debug.print(blist[i][j]+(j<blist[i].length-1?", ":""));
                    }
                debug.print("</TD><TD>");
                    for (int j=0;j<bolist[i].length;j++) {
                        debug.print(bolist[i][j]+(j<blist[i].length-1?", ":""));
                    }
                debug.print("</TD></TR>");
            }
            debug.print("</TABLE>");


        }

        /**
         * Must be called before any coordinate, metric or scratch-size dependent method, since
         * coordType starts at -1 and dim at 0.
         */
        public void setStoreMultiDim(multiDim md, boolean proj, int d) {

            coord = md;
            faProjNeed = proj;
            dim = d;
            coordType = COORD_MULTIDIM;
        }
        
        /**
         * Null fa or af are derived from frags.seq for step s. Bonds and neighbours are gathered
         * in two passes, one to count and one to fill, so the arrays are sized exactly to the
         * bonds whose two ends both lie inside the fragment.
         */
        public FragmentOptimizer(FragmentStore f, int s, int[] fa,int [] af) {

            frags = f;
            step = s;
            if (fa != null) {
                fragAtoms = fa;
            } else {
                fragAtoms = frags.seq.getAtomsForCommand(s);
            }

            if (af != null) {
                atomToFragAtom = af;
            } else {
                atomToFragAtom = frags.seq.getAtomsToFragAtomsTable(fragAtoms);
            }

            myMolecule m = frags.seq.mol;
            anum = new int[fragAtoms.length];
            for (int i=0;i<anum.length;i++) {
                anum[i] = m.anum[fragAtoms[i]];
            }

            // count the bonds having both ends inside the fragment
            int fb = 0;
            for (int i=0;i<m.b;i++) {
                if (atomToFragAtom[m.bat[0][i]] == -1 || atomToFragAtom[m.bat[1][i]] == -1) {
                } else {
                    fb++;
                }
            }
            borders = new int[fb];
            batom1 = new int[fb];
            batom2 = new int[fb];
            ctab = new int[fragAtoms.length][];
            blist = new int[fragAtoms.length][];
            bolist = new int[fragAtoms.length][];

            // The second pass visits bonds in the same order as the counting pass, so fbp ends
            // equal to fb.
            int fbp = 0;
            for (int i=0;i<m.b;i++) {
                if (atomToFragAtom[m.bat[0][i]] == -1 || atomToFragAtom[m.bat[1][i]] == -1) {
                } else {
                    borders[fbp] = m.getBondOrder(i);
                    batom1[fbp] = atomToFragAtom[m.bat[0][i]];
                    batom2[fbp] = atomToFragAtom[m.bat[1][i]];

                    fbp++;
                }
            }

            // Each atom's neighbour list keeps only in-fragment neighbours, in the molecule's
            // neighbour order; blist and bolist get the same length here and are filled by the
            // bond loop below.
            for (int i=0;i<fragAtoms.length;i++) {
                int ab = 0;
                for (int j=0;j<m.ctab[fragAtoms[i]].length;j++) {
                    if (atomToFragAtom[m.ctab[fragAtoms[i]][j]] == -1) {

                    } else {
                        ab++;
                    }
                }

                ctab[i] = new int[ab];
                blist[i] = new int[ab];
                bolist[i] = new int[ab];

                ab = 0;
                for (int j=0;j<m.ctab[fragAtoms[i]].length;j++) {
                    if (atomToFragAtom[m.ctab[fragAtoms[i]][j]] == -1) {

                    } else {
                        ctab[i][ab] = atomToFragAtom[m.ctab[fragAtoms[i]][j]];
                        ab++;
                    }
                }



            }

            // fill the bond lists of both end atoms of each fragment bond
            for (int i=0;i<fb;i++) {
                // Searches ctab[batom1[i]] for the slot holding batom2[i] and stops at the first
                // match or at the end of the list; the second loop does the same from the other
                // end, so each bond fills one slot at each of its two atoms.
                int j = 0;
                boolean ok = false;
                while (!ok) {
                    if (ctab[batom1[i]][j] == batom2[i]) {
                        blist[batom1[i]][j] = i;
                        bolist[batom1[i]][j] = borders[i];
                        ok = true;
                    } else {
                        j++;
                        if (j >= ctab[batom1[i]].length) { ok = true; }
                    }
                }

                ok = false;
                j = 0;
                while (!ok) {
                    if (ctab[batom2[i]][j] == batom1[i]) {
                    blist[batom2[i]][j] = i;
                    bolist[batom2[i]][j] = borders[i];
                    ok = true;
                } else {
                    j++;
                        if (j >= ctab[batom2[i]].length) { ok = true;}
                    }
                }
            }


        }

        /**
         * One metric component per dimension, read from the store; without a multiDim store it
         * returns dim zeros.
         */
        public double[] getMetric() {
            double [] ret = new double[dim];

            if (coordType == COORD_MULTIDIM) {
                for (int i=0;i<dim;i++) {
                    ret[i] = coord.getM(i);
                }
            }

            return ret;
        }

        /**
         * Copies dim components and zero-fills the rest, so c must be at least dim long; for
         * example with dim 2 and c of length 3, c[2] becomes 0.
         */
        public void askCoordinates(int n,double [] c) {
            if (coordType == COORD_MULTIDIM) {
                if (faProjNeed) {
                    n  = fragAtoms[n];
                }

                for (int i=0;i<dim;i++) {
                    c[i] = coord.getV(n,i);
                }
                for (int i=dim;i < c.length;i++) {
                    c[i] = 0;
                }
            }
        }


        /**
         * Writes atomCoordinateScratch into the store, so that array must first be allocated
         * through getAtomCoordinateScratch and filled by the caller.
         */
        public void setCoordinates(int n) {
            if (coordType == COORD_MULTIDIM) {
                if (faProjNeed) {
                    n = fragAtoms[n];
                }

                for (int i=0;i<dim;i++) {
                    coord.putV(n,i,atomCoordinateScratch[i]);
                }
            }
        }

        public void askCoordinates(int i) {
            askCoordinates(i,atomCoordinateScratch);
        }

        /**
         * For up to 3 dimensions it copies the first n atoms named in atomNumberScratch. Above 3
         * it expresses at most four atoms in a three-axis local frame: atom 0 sits at the origin
         * and the axes are built from the differences to atom 0 under the metric.
         */
        public void askLocalCoordinates(int n) {
            if (dim <= 3) {
                for (int i=0;i<n;i++) {
                    askCoordinates(atomNumberScratch[i],atomLocalCoordinateScratch[i]);
                }
            } else {
                for (int i=0;i<3;i++) {
                    atomLocalCoordinateScratch[0][i] = 0;
                }
                // n is capped at 4, giving at most three axes; with n of 0 or 1 only the origin
                // row is written.
                if (n > 1) {
                    if (n>4) {
                        n=4;
                    }
                    double [] m = getMetric();
                    double [][] c = new double[n][dim];
                    for (int i=0;i<n;i++) {
                        askCoordinates(atomNumberScratch[i],c[i]);
                    }
                    double [][] b = new double[n-1][];

                    for (int i=0;i<n-1;i++) {
                        b[i] =  V.minus(c[i+1],c[0]);
                        for (int j=0;j<i;j++) { // orto
                            // Removes from b[i] its metric component along each earlier axis b[j],
                            // so the axes are orthogonal under m.
                            V.minusWriteBackToa(b[i], V.dot(V.dotUsingMetric(b[i],b[j] ,m), b[j]) );
                        }
                        double l = V.dotUsingMetric(b[i],m);
                        // A near-zero vector, such as an atom lying on atom 0, is left
                        // unnormalized so that no division by a tiny length happens; the absolute
                        // value keeps the square root real when the metric yields a negative
                        // value.
                        if (Math.abs(l) > EPS) {
                            V.normalize(b[i], Math.sqrt(Math.abs(l)));
                        }


                    }
                    for (int i=0;i<n-1;i++) {
                        for (int j=0;j<3;j++) {
                            // Components past the number of axes are 0; for example with n=3 there
                            // are two axes, so every local point has a third component of 0.
                            atomLocalCoordinateScratch[i+1][j] = j < n-1 ? V.dotUsingMetric(V.minus(c[i+1],c[0]), b[j],m) : 0;
                        }
                    }

                }

            }
        }

        /**
         * No action is taken when derivatives are updated.
         */
        public void derivateUpdatedNotification() {
        }

        public double[] getAtomCoordinateScratch() {
            if (atomCoordinateScratch == null) {
                atomCoordinateScratch = new double[dim];
            }
            return atomCoordinateScratch;

        }

        public double [][] getAtomLocalCoordinateScratch() {
            if (atomLocalCoordinateScratch == null) {
                atomLocalCoordinateScratch = new double[4][3];
            }
            return atomLocalCoordinateScratch;
        }

        public int [] getAtomNumberScratch() {
            if (atomNumberScratch == null) {
                atomNumberScratch = new int[4];
            }
            return atomNumberScratch;
        }

        public int [] getAtomNumbers() {
            return anum;
        }

        public int [] getBAtom1() { return batom1; }

        public int [] getBAtom2() { return batom2; }

        public int [][] getBOlist() { return bolist; }

        /**
         * Linear search of a1's neighbour slots; it returns the fragment bond number, or -1 when
         * a1 and a2 are not bonded inside the fragment.
         */
        public int getBond(int a1, int a2) {
            int ret = -1;
            for (int i=0;i<ctab[a1].length && ret == -1;i++) {
                if (ctab[a1][i] == a2) {
                    ret = blist[a1][i];
                }
            }
            return ret;
        }

        public int [] getBondOrders() {
            return borders;
        }

        public int [][] getCtab() {
            return ctab;
        }

        public double[][] getLocalDerivateScratch() {
            if (localDerivateScratch == null) {
                localDerivateScratch = new double[4][3];
            }
            return localDerivateScratch;
        }

        public int [][] getBList() { return blist; }
    }



    private boolean restrictConformerCount = true;

    /**
     * Dispatches on exact, case-sensitive method names. The two check methods return Boolean true
     * or null; "skiponelicensecheck", unknown names and the fall-through all return null.
     */
    public Object callback(String method, Object arg) {

        if( method.equals("calcConformers") ) {
            return ConformersDescriptor.getConformers((Molecule)arg,false);
        } else if( method.equals("gethelpstring") ) {
            return CleanArgs.getDefaultHelpMessage();
        } else if( method.equals("checkStructure") ) {
            boolean ok = ConformersDescriptor.checkConformersDescriptor((Molecule)arg,false);
            if( ok ) { Boolean b = new Boolean(true);  return b; } else { return null; }
        } else if( method.equals("checkDescriptorPresence") ) {
            boolean ok = ConformersDescriptor.checkDescriptorPresence((Molecule)arg,false);
            if( ok ) { Boolean b = new Boolean(true);  return b; } else { return null; }
        } else if( method.equals("retrieveConformers") ) {
            return ConformersDescriptor.constructConformers((Molecule)arg);
        } else if( method.equals("skiponelicensecheck") ) {
            // The Requested latch makes this take effect only once; later requests do not set the
            // skip flag again.
            if( ! skipOneLicenseCheckRequested ) {
                skipOneLicenseCheckRequested = true;
                skipOneLicenseCheck          = true;
            }
        } else {
            System.err.println("Clean3D callback method not found: "+method);
        }

        return null;
    }
    
    
    
	/**
	 * Static method for calculating all conformers. 
	 * 
	 * @param   m  Molecule to calculate conformers for
	 * @return  Array of Molecule conformers.
	 */
	public static Molecule[] calcConformers(final Molecule m) {
		// Uses the same call and flag as the "calcConformers" callback, so both return the same
		// result for the same molecule.
		return ConformersDescriptor.getConformers(m, false);
	}

}

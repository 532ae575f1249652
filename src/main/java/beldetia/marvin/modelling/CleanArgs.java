/*
 * Holds process-wide clean options as mutable static fields, and routes diagnostic and help output
 * for the cleaning run. Callers read and write the OPT_* fields directly. reset() restores most of
 * them, and resetReinvokeDependents() zeroes the verbosity state and restarts the elapsed-time
 * clock. Messages from verbose, verboseInc and verboseDec go to System.err with the current
 * indent, and are mirrored to the tracer's debug printout whenever getDebug() returns one.
 * getVerbosePrinter hands out nested printers from a shared root, and the help builders assemble
 * option text from the OPT_LIMITS arrays, CleanSettings defaults and Clean3D constants.
 */
package beldetia.marvin.modelling;

import beldetia.marvin.modelling.build.FuseBuilder;
import beldetia.marvin.modelling.debug.StdErrVerbosePrinter;
import beldetia.marvin.modelling.debug.Tracer;
import beldetia.marvin.modelling.debug.VerbosePrinter;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modules.Clean3D;

/**
 * All members are static, so every caller in the process shares one set of options, one indent
 * counter, one tracer and one root verbose printer.
 */
public class CleanArgs {

    /**
     * Setting verboseLevel to 0 turns verbose output off, because doVerbose() needs a level above
     * 0. The clock restart makes getFormattedElapsedTime measure from this call; if it is never
     * called, startTimeInMillis stays 0 and the elapsed time counts from the epoch.
     */
    public static void resetReinvokeDependents() {
        verboseLevel = 0;
        verboseIndent = 0;
        startTimeInMillis = System.currentTimeMillis();
    }
    /**
     * Restores the option fields to their initial values and drops the tracer.
     * OPT_FUSEBUILD_DOHIN23HACK, CLEANER_REINVOKED and verboseLevel are left untouched.
     */
    public static void reset() {
        // Dropping the tracer makes getDebug() return null, so verbose output stops being mirrored
        // and reportError/reportException no longer forward to a tracer.
        cltracer = null;
        // Fusebuild related
        OPT_FUSEBUILD_DEFAULT_INIT_CONFCOUNT = 3;
        OPT_FUSEBUILD_DEFAULT_MAX_CONFCOUNT = 729;
        OPT_CLEAN_SKIPDBLOOKUP = true;//force internal clean3d fail!
        OPT_DEBUG_USEORIGCOORDINATES = true;
        // Index 1 selects OPT_LIMITS_VALUES[1] = 0.001, the "normal" limit, for all three
        // optimization stages.
        OPT_LIMITS_LASTOPT = 1;
        OPT_LIMITS_LASTOPTCA = 1;
        OPT_LIMITS_PREOPT = 1;
        OPT_DOPROGRESSBAR_HACK = false;
        OPT_OPTIMIZERTOUSE = OPTIMIZER_GRADOPT;
        OPT_FRAGSEQUENCE = FRAGSEQUENCE_ORIGINALBALANCEDFRAGS;
    }

    public static boolean OPT_DOPROGRESSBAR_HACK = false;
    //Handle trace and debug output
    public static Tracer cltracer = null;
    /**
     * Set only by resetReinvokeDependents; it is the reference point for getFormattedElapsedTime.
     */
    public static long startTimeInMillis = 0;
    /**
     * Performance feature to get measurement of cleaner absolute executional
     * time and relative executing time between the substeps of the cleaning
     * process
     * @return elapsed time formatted as minutes:seconds.milliseconds
     */
    public static String getFormattedElapsedTime() {
        // Splits the elapsed milliseconds into whole minutes, seconds and milliseconds. Example:
        // elapsed = 125042 gives dmin = 2, rest = 5042, dsec = 5 and dmsec = 42. Minutes are not
        // folded into hours, so long runs show large minute counts.
        long cur = System.currentTimeMillis();
        long elapsed = cur - startTimeInMillis;
        long dmin = elapsed / (1000 * 60);
        long rest = elapsed - (1000 * 60 * dmin);
        long dsec = rest / 1000;
        long dmsec = rest % 1000;
        // dsec is always below 60 and dmsec below 1000 for non-negative elapsed time, so the int
        // casts keep their values. They are passed to TextUtils.formatNumber with widths 2 and 3
        // and fill character '0'.
        String ret =  dmin + ":" + TextUtils.formatNumber((int)dsec,2,'0') +
                      "." + TextUtils.formatNumber((int)dmsec,3,'0');
        return ret;
    }
    
    //to print out verbose warning messages
    public static int verboseLevel = 0;
    /**
     * Number of spaces printed before each stderr message. It grows by 2 per verboseInc, shrinks
     * by 2 per verboseDec, and is zeroed by resetReinvokeDependents.
     */
    private static int verboseIndent = 0;
    public static int getVerboseLevel() { return verboseLevel; }
    private static void printIndents() {
        for (int i=0;i<verboseIndent;i++)
            System.err.print(" ");
    }
    /**
     * The title is printed before the indent grows, so it stands at the outer level and the
     * messages that follow are nested under it. Calls must be paired with verboseDec to keep later
     * output aligned.
     */
    public static void verboseInc(String title) {        
        printIndents();System.err.println(title);        
        verboseIndent+=2;
        debugPrintout d;
        if ((d=getDebug())!=null) {
            // The ">>> " and "<<< " prefixes mark where a nested section opens and closes in the
            // debug printout.
            d.println(">>> "+title,true);
        }
    }
    public static void verboseDec(String title) {
        // The indent shrinks before printing, so the closing title lines up with its opening
        // verboseInc title. An unpaired call is reported, and the indent is clamped at 0 so
        // printIndents never works with a negative count.
        verboseIndent-=2;
        if (verboseIndent<0) {
            System.err.println("too many verboseDec()");
            verboseIndent=0;
        }
        printIndents();System.err.println(title);
        debugPrintout d;
        if ((d=getDebug())!=null) {
            d.println("<<< "+title,true);
        }
    }
    public static void verbose(String msg) {
        verbose(msg,null);
    }
    /**
     * Prints unconditionally, whatever verboseLevel is, so callers that want level-controlled
     * output must check doVerbose first, as reportError does. A null detail prints msg alone;
     * otherwise detail follows after one space.
     */
    public static void verbose(String msg,String detail) {        
        printIndents();        
        if (detail==null) System.err.println(msg);
            else System.err.println(msg+" "+detail);
        debugPrintout d;
        if ((d=getDebug())!=null) 
            d.println(msg,true,detail);
    }
    /**
     * Root of the chain of verbose printers. Closed printers are replaced by their parent in
     * getVerbosePrinter, and setVP can replace the root directly.
     */
    static StdErrVerbosePrinter vp=null;
    public static VerbosePrinter getVerbosePrinter(String detail) {
        return getVerbosePrinter(detail,false);
    }
    public static void setVP(StdErrVerbosePrinter v) {vp=v;}
    /**
     * Walks up past closed printers to the nearest open ancestor. If none is left, it returns null
     * unless verbose output is on or forceStderr is true; otherwise it creates a new root that
     * writes to the current debug printout and prints the detail. The result is a child obtained
     * from vp.incDetail, and vp itself keeps pointing at the ancestor.
     */
    public static VerbosePrinter getVerbosePrinter(String detail,boolean forceStderr) {
        while (vp != null && vp.isClosed())
            vp=vp.getParent();

        if (vp==null) {
            if (!doVerbose() && !forceStderr) return null;
            vp = new StdErrVerbosePrinter(getDebug());
            vp.print(detail);           
        }
        StdErrVerbosePrinter ret = null;
        if (vp != null) {
            // nodebug tells incDetail whether a debug printout is active at this moment. The child
            // is then bound to the same printout, or to null when there is none.
            boolean nodebug=getDebug()==null;
            ret = (StdErrVerbosePrinter)vp.incDetail(detail,nodebug);
            ret.setDebugPrinter(getDebug());
        }

        return ret;
    }
    public static boolean doVerbose() { return verboseLevel>0; }
    /**
     * The threshold is inclusive, so doVerbose() is the same test as doVerbose(1). For example,
     * verboseLevel = 2 passes levels 1 and 2 but not 3.
     */
    public static boolean doVerbose(int myLevel) {return verboseLevel>=myLevel; } 
    public static boolean CLEANER_REINVOKED = false;
    //Optimization limit to use during clean
    public final static double[] OPT_LIMITS_VALUES = {0.01,0.001,0.0001,0.00001};
    /**
     * Each name is padded to 11 characters, so the help listings keep their columns aligned.
     */
    public final static String[] OPT_LIMITS_NAMES = {"very loose ","normal     ","strict     ","very strict"};
    public static int OPT_LIMITS_LASTOPT = 1;  //wich  Optlimit to use on the last optimization
    public static int OPT_LIMITS_LASTOPTCA = 1;  //wich  Optlimit to use on the last optimization for conformational analysis
    public static int OPT_LIMITS_PREOPT = 1;
    public static final double OPT_LIMIT_VALUE_VERYLOOSE = 0.01;
    public static final double OPT_LIMIT_VALUE_NORMAL = 0.001;
    public static final double OPT_LIMIT_VALUE_STRICT = 0.0001;
    public static final double OPT_LIMIT_VALUE_VERYSTRICT = 0.00001;
    public static final double OPT_LIMITS_LASTBUILDOPT = 1.0;
    public static boolean OPT_FUSEBUILD_DOHIN23HACK = true;
    /**
     * Reset to these same values by reset().
     */
    public static int OPT_FUSEBUILD_DEFAULT_INIT_CONFCOUNT = 3;
    public static int OPT_FUSEBUILD_DEFAULT_MAX_CONFCOUNT = 729;
    public static boolean OPT_CLEAN_SKIPDBLOOKUP=true;//force internal clean3d fail
    /**
     * The fragment-sequence and optimizer selectors are integer codes. OPT_FRAGSEQUENCE and
     * OPT_OPTIMIZERTOUSE hold one of these constants, not an index.
     */
    public final static int FRAGSEQUENCE_ORIGINALBALANCEDFRAGS = 1;
    public final static int FRAGSEQUENCE_ORIGINALUNBALANCEDFRAGS = 2;//not used by default
    public static int OPT_FRAGSEQUENCE = FRAGSEQUENCE_ORIGINALBALANCEDFRAGS;
    public final static int OPTIMIZER_ISOPT = 1;
    public final static int OPTIMIZER_GRADOPT = 2;
    public static int OPT_OPTIMIZERTOUSE = OPTIMIZER_GRADOPT;//which optimizer to use
    public static boolean OPT_DEBUG_USEORIGCOORDINATES = true;//use default coordinates given in molecultransform
    
    /**
     * Returns a printout only when a tracer is set, the tracer supplies one, and that printout
     * reports it will print. A non-null result therefore means debug mirroring is active, and
     * every caller in this class relies on that null check.
     */
    public static debugPrintout getDebug() {
        if (cltracer == null) return null;
        debugPrintout ret = cltracer.getDebug();
        if (ret == null) return null;
        if (ret.getWillPrint() )
            return ret;
        else return null;
    }    
    /**
     * The message goes to stderr only when verbose output is on, but it is always forwarded to a
     * tracer that is present, with code 0.
     */
    public static void reportError(String errMsg) {
        if (doVerbose()) verbose(errMsg);
        if (cltracer!=null) cltracer.reportError(0,errMsg);
    }
    /**
     * Unlike reportError, this always prints to stderr (message and stack trace), whatever
     * verboseLevel is, before forwarding the exception to the tracer.
     */
    public static void reportException(String info,Exception e) {
        verbose(info+": "+e.getMessage());
        e.printStackTrace();
        if (cltracer!=null) cltracer.reportException(e);
    }
    public static Tracer getTracer() { return cltracer; }
    //Check option string and print help message if requested
    public static void checkToPrintHelpMessage(String options) {
        // An empty string never triggers help, and a null string throws NullPointerException at
        // length(). Example: "h" and "c31?" both print help, while "c31" does not.
        if (options.length()>0)
        if ((options.charAt(0)=='h')||(options.indexOf('?')>=0)) {
            System.err.println(getDefaultHelpMessage());
        }
    }
    public static String getDefaultHelpMessage() {
        // Built with null arguments only to read the default final optimization limit, which marks
        // the "(default)" entry in the last listing.
        CleanSettings defaultSettings = new CleanSettings(null,null);
        String s = "Clean 3D options:\n\n"+
                   "HELP:\n"+
                   "   Help shown if option string contains character ? or starts with character h\n"+
                   "\n"+
                   "GENERAL FORMAT:\n"+
                   "   Option string contains OPTIONS which may have mandatory or optional ARGUMENTS.\n"+
                   "   OPTIONS given between [ ]. ARGUMENTS for options given between { }.\n"+
                   "   For one-character length options or one-digit length option arguments brackets\n"+
                   "   can be omitted. (e.g. ...[c]{1}{1}... and ...c11... will be equivalent)\n"+
                   "\n"+
                   "BASIC OPTIONS:\n"+
                   "\n"+
                   "   [c]           Cleaner to use in STEP 5                    (case insensitive)\n"+
                   "      Argument 1: cleaning method to use\n"+
                   "       {0}:           Simple cleaner\n"+
                   "       {1}:           Old cleaner (not supported, not recomended)\n"+
                   "       {2}:           Do not generate 3D coordinates, no clean \n"+
                   "       {3}: (default) New cleaner\n"+
                   "      Argument 2: skip clean for 3D molecules\n"+
                   "       {0}: (default) Force clean for every molecule\n"+
                   "       {1}:           Skip clean for 3D molecules. Only molecules with\n"+
                   "                      3D geometry will be skipped.\n"+
                   "      Example:          ...c31...  Run new cleaner only for non-3D molecules\n"+
                   "                        ...c0...   Run simple cleaner only for all molecules\n"+
                   "                        ...c01...  Run simple cleaner only for non-3D molecules\n"+
                   "\n"+
                   "   [L]           Set optimization criteria                   (case insensitive)\n"+
                   "      The given limit is used when optimizing the generated/given structures.\n"+
                   "      Note that giving option [L] itself does not necessary invokes optimization.\n"+
                   "      Possible optimization limit values:\n";
         // The limit list is generated from OPT_LIMITS_NAMES and OPT_LIMITS_VALUES, so the text
         // follows any change to those arrays. The values use Java's double-to-string conversion:
         // 0.001 appears as 0.001, but 0.0001 appears as 1.0E-4 and 0.00001 as 1.0E-5.
         for (int i=0;i<OPT_LIMITS_NAMES.length;i++) {
             s = s + "       {"+i+"}:           "+OPT_LIMITS_NAMES[i]+"          (limit="+OPT_LIMITS_VALUES[i]+")\n";
         }
         s = s+
                   "      Argument 1:   Final optimization limit                (default: 1)\n"+
                   "\n"+
                   "   [E]           Store Dreiding energy in SDF properties     (case insensitive)\n"+
                   "      If no clean3D error occured the Dreiding energy for each fragment will be\n"+
                   "      calculated in STEP8 and their sum will be placed to the sdf property with\n"+
                   "      ID \"Energy\" of molecule.\n"+
                   "      If clean3D with new cleaner invoked and failed, store \"CLEAN3D_FAILED\"\n"+
                   "      instead.\n"+
                   "      If clean3D execution aborted (for example because of time limit) then\n"+
                   "      store \"CLEAN3D_ABORTED\".\n"+
                   "\n"+
                   "   [timelimit]   Modify default time limit for cleaning      (case insensitive)\n"+
                   "      Argument 1: time limit for cleaning in sec. Use 0 for no timelimit.\n"+
                   "      Example:         [timelimit]{600} cleaner will give up after 10 minutes\n"+
                   "                       [timelimit]0     cleaner will not give up due to timeout\n"+
                   "      Default values:\n"+
                   "           2 minutes for normal clean process\n"+
                   "           5 minutes for conformational analysis\n"+
                   "\n"+
                   "   [timestamp]   Store time stamps into SDF propety strings. (case insensitive)\n"+
                   "      Timestamps and relative time measurement info will be stored into SDF\n"+
                   "      property strings.\n"+
                   "      Stored absolute time stamps:\n"+
                   "       ID=\"TIMESTAMP_beforeclean\" absolute time (see later) before cleaning\n"+
                   "                                  process\n"+
                   "       ID=\"TIMESTAMP_afterclean\"  absolute time (see later) after cleaning\n"+
                   "                                  process\n"+
                   "       Timestamps represents the time in millisecunds elapsed since\n"+
                   "       midnight, January 1, 1970 UTC (see java.lang.System.currentTimeMillis())\n"+
                   "      Stored relative time measurements:\n"+
                   "       ID=\"CLEAN3D_time\"          length of the cleaning process (in ms)\n"+
                   "                                    This is the difference of the two stored\n"+
                   "                                    timestamps.\n"+
                   "      Note that these values are based on system time, so actual cpu (process)\n"+
                   "      time may differ significantly.\n"+
                   "\n"+
                   "   [ca]          Conformational analysis                     (case insensitive)\n"+
                   "         Fill a specific molecule property with conformers found.\n"+
                   "         For compatibility reasons, [ca] option will invoke Cleaner strategy 5.\n"+
                   "      Argument 1: Reported conformer count\n"+
                   "                  When using cleaner 3 at most this many conformers will be\n"+
                   "                  stored. Use -1 for request all of the generated conformers.\n"+
                   "                  Note that if invoked without valid license this parameter\n"+
                   "                  is forced to value 1.\n"+
                   "      Argument 2: Generated conformer count\n"+
                   "                  When using cleaner 3 try to generate at least this many\n"+
                   "                  conformers. Use -1 to generate all possible conformers\n"+
                   "                  WARNING! Using -1 easily can lead to run out of memory for\n"+
                   "                  most structures.\n"+
                   "\n"+
                   "   [hyperfine]   Use sophisticated low-energy conformer prediction\n"+
                   "                  When using cleaner 3 at each build step several MD\n"+
                   "                  calculations followed by tight geometry optimization\n"+
                   "                  processes will be invoked on all the generated structures\n"+
                   "                  WARRNING! Using this feature the generation time can be\n"+
                   "                  extremly high.\n"+
                   "\n"+
                   "   [diversity]   Use custom diversity criterion\n"+
                   "      Argument 1: Diversity limit for conformer equivalence check\n"+
                   "                  The diversity limit will be used as minimal RMSD between\n"+
                   "                  valid conformers. The default value is 0.1 (Angstrom)\n"+
                   "\n"+
                   "   [prehydrogenize] Hydrogenize                              (case insensitive)\n"+
                   "       Add explicit hydrogenes to molecule before cleaning.\n"+
                   "\n"+
                   "   [o]           Optimization in STEP 7                      (case insensitive)\n"+
                   "      Argument 1: Optimization\n"+
                   "       {0}: (default) No optimization in STEP 7\n"+
                   "       {1}:           Use Dreiding in STEP 7\n"+
                   "      Argument 2: Write Dreiding energy \n"+
                   "       {0}: (default) No energy calculation STEP 8\n"+
                   "       {1}:           Write Dreiding energy in STEP 8\n"+
                   "      Argument 3: Optimization criteria\n"+
                   "";
         // The entry whose index equals the default gets "(default)", and every other entry gets
         // nine spaces of the same width. Example: with a default of 1, only the "normal" line is
         // marked.
         for (int i=0;i<OPT_LIMITS_NAMES.length;i++)
             s = s+"       {"+i+"}: "+(i==defaultSettings.getOptLimitFinalopt()?"(default)":"         ")+" "+OPT_LIMITS_NAMES[i]+"\n";
         //final result
         return s;
    }
    
    public static String getHelpMessage(FuseBuilder.CleanParams defParams,int sect) {
        return null;
    }
    /**
     * defParams must not be null, because its OPT_CP_FRAGMULTI_* fields are read into the text.
     * The Clean3D values are shown as "default value", while the defParams fields are labelled
     * "current value", reflecting whatever they hold at call time.
     */
    public static String getHelpMessage(FuseBuilder.CleanParams defParams) {
        CleanSettings defaultSettings = new CleanSettings(null,null);
        String s= "Clean 3D options:\n\n"+
                  "HELP:\n"+
                  "   help shown if option string contains character ? or starts with character h\n"+
                  "\n"+
                  "STRUCTURED OPTION EVALUATION:\n"+
                  "   - Option string interpreted as a set of OPTIONS. Each option can have zero or\n"+
                  "     more ARGUMENTS.   \n"+
                  "   - An alphabetic character or an alphanumeric string between [ ] pairs\n"+
                  "     interpreted as OPTION. \n"+
                  "   - A numeric character or an alphanumeric string between { } pairs interpreted\n"+
                  "     as ARGUMENT (belonging to the last OPTION)\n"+
                  "\n"+
                  "   In a formal way:\n"+
                  "          OPTION_STRING = ( OPTIONS (ARGUMENTS)* )*\n"+
                  "          OPTION        = [ a-z | A-Z ] | '[' [ a-z | A-Z | 0-9 ]* ']'\n"+
                  "          ARGUMENT      = [ 0-9 ] | '{' [ a-z | A-Z | 0-9 | +-_ ]* '}'\n"+
                  "\n"+
                  "CLEAN3D EXECUTION\n"+
                  "   STEP 1: Optional show of this help\n"+
                  "   STEP 2: Test for debug/trace printout switch [trace]. If found, evaluate\n"+
                  "           its optional arguments.\n"+
                  "   STEP 3: Evaluate option string\n"+
                  "           After evalution, if no clean strategy was specified in the option\n"+
                  "           string, set the default one. (See option [S]). This is equivalent\n"+
                  "           the append of [S]{1} or S1 to the end of the option string.\n"+
                  "   STEP 4  Hydrogenize molecule (if required, see later)\n"+
                  "   STEP 5: Run cleaner (if required, see later)\n"+
                  "   STEP 6: Hydrogenize molecule (if required, see later)\n"+
                  "   STEP 7: Run Dreiding optimization (if required, see later)\n"+
                  "   STEP 8: Calculate Dreiding energy for each fragment, if required. Write to\n"+
                  "           STDERR and/or place their sum into SDF property.\n"+
                  "\n"+
                  "OPTIONS AND THEIR ARGUMENTS:\n"+
                  "   note: brackets ('[',']','{','}') can be ignored if one character option name\n"+
                  "         or one digit option parameter is enclosed by them.\n"+
                  "         example:  ...ab1[c]{2}d34e... is equivalent with ...ab1c2d34e...\n"+
                  "\n"+
                  "   [S]           Set clean strategy                            (case sensitive)\n"+
                  "      Set parameters for specific clean strategies. The parameters are set at\n"+
                  "      the evalution of S option.\n"+
                  "      Argument 1: Strategy ID\n"+
                  "       {0}:           No strategy, leave parameters on default values\n"+
                  "                      After the evalution process, do not set default strategy.\n"+
                  "       {fast}:\n"+
                  "       {1}: (default) Default clean.\n"+
                  "                      Used for fast 3D generation. Tries fast generation, if\n"+
                  "                      fails, uses higher thresolds. Accept any structure.\n"+
                  "                      The default strategy is set after the option string\n"+
                  "                      evalution when it no contains any  S option.\n"+
                  "       {nofaulty}:\n"+
                  "       {2}:           Same as {fast} with no acceptance of faulty structures.\n"+
                  "                       Fragments failed left intact.\n"+
                  "       {fine}:\n"+
                  "       {3}:           Fine generation, finds low energy conformer\n"+
                  "       {conformers}:\n"+
                  "       {4}:           Conformational analysis, fill conformer info field\n"+
                  "       {5}:           Fast only generation, return if fails\n";
            s = s+  
                  "\n"+
                  "   [P]           Print clean failed structures to std. err.    (case sensitive)\n"+
                  "                 Disable print feature or change format\n"+
                  "      Argument 1: Print format (beldetia.struc.Molecule.toFormat argument)\n"+
                  "                  If argument not given, disable print feature\n"+
                  "       {smiles}   (default) Use smiles format\n"+
                  "       {mol}                Use mol format\n"+
                  "\n"+
                  "\n"+
                  "   [o]           Optimization in STEP 7                      (case insensitive)\n"+
                  "      Argument 1: Optimization\n"+
                  "       {0}: (default) No optimization in STEP 7\n"+
                  "       {1}:           Use Dreiding in STEP 7\n"+
                  "      Argument 2: Write Dreiding energy \n"+
                  "       {0}: (default) No energy calculation STEP 8\n"+
                  "       {1}:           Write Dreiding energy in STEP 8\n"+
                  "      Argument 3: Optimization criteria\n"+
                  "";
        // Same default-marking loop as in getDefaultHelpMessage, using a freshly built
        // CleanSettings, so both texts mark the same default limit.
        for (int i=0;i<OPT_LIMITS_NAMES.length;i++)
            s = s+"       {"+i+"}: "+(i==defaultSettings.getOptLimitFinalopt()?"(default)":"         ")+" "+OPT_LIMITS_NAMES[i]+"\n";
        s = s+"       This optimization criteria also can be set with option [L].\n"+
                  "\n"+
                  "   [compatible]  Run compatible option string evaluation     (case insensitive)\n"+
                  "         Compatible option string evaluation will be executed to first argument\n";
        s= s+   "\n"+
                "  DEBUG RELATED OPTIONS:\n"+
                "\n"+
                "   [trace]       Switch on code trace/debug printouts        (case insensitive)\n"+
                "\n"+
                "   [skipbuild]   Skip structure build                        (case insensitive)\n"+
                "       The build cycle will be skipped.\n"+
                "\n"+
                "   The following low level cleaner parameters can be set:\n"+
                "\n"+
                "   [CPminmet]    Minimal required metrid at proximity check    (case sensitive)\n"+
                "       { <double value for OPT_CP_MINMET> }\n"+
                "       default value: "+Clean3D.OPT_CP_MINMET+"\n"+
                "\n"+
                "   [CPeps]       EPS value for floating point operations       (case sensitive)\n"+
                "       { <double value for OPT_CP_EPS> }\n"+
                "       default value: "+Clean3D.OPT_CP_EPS+"\n"+
                "\n"+
                "   [CPonet]      Stop placement after one processed torsion    (case sensitive)\n"+
                "       { <boolean value for OPT_CP_ONETORSION> }\n"+
                "       default value: "+Clean3D.OPT_CP_ONETORSION+"\n"+
                "\n"+
                "   Iterative low-level parameters\n"+
                "   The cleaner can try iterative parameter refinement in case no structure can\n"+
                "   be generated with a given set of parameters.\n"+
                "\n"+
                "   [nextparamset]                                            (case insensitive)\n"+
                "   [np]                                                      (case insensitive)\n"+
                "       Copy the last state of paramset. The following paramset related options\n"+
                "       will apply to the next level of paramsets.\n"+
                "\n"+
                "   [acceptfault]                                             (case insensitive)\n"+
                "       Accept any generated structure.\n"+
                "\n"+
                "   [CPfargmulti] Default fragment multiplicity                 (case sensitive)\n"+
                "   [fm]                                                      (case insensitive)\n"+
                "       Note that setting cleaner strategy will overwrite these settings.\n"+
                "       { <integer value for OPT_CP_FRAGMULTI_CHAIN> }\n"+
                "             current value: "+defParams.OPT_CP_FRAGMULTI_CHAIN+"\n"+
                "       { <integer value for OPT_CP_FRAGMULTI_RING> }\n"+
                "             current value: "+defParams.OPT_CP_FRAGMULTI_RING+"\n"+
                "       { <integer value for OPT_CP_FRAGMULTI_RINGBEFORECLOSE> }\n"+
                "             current value: "+defParams.OPT_CP_FRAGMULTI_RINGBEFORECLOSE+"\n\n"+
                "";

        return s;
    }    
    /**
     * Bridges the gradient optimizer's printer interface onto this class's verbose output. Only
     * print(String) and print(int) reach verbose, and each call becomes its own indented stderr
     * line; the other overloads produce no output.
     */
    public static class VerboseAdapter implements GradientOptimization.VerbosePrinter{
        public void print(String msg) { verbose(msg);}
        /**
         * The empty-string concatenation turns the int into its decimal text before it is passed
         * to verbose.
         */
        public void print(int msg) { verbose(""+msg); }
        public void print(double msg){}
        public void print(boolean msg){}
        public void println(){}
        public void println(String msg){}
        public void println(int msg){}
        public void println(double msg){}
        public void println(boolean msg) {}
    }
}

/*
 * Builds conformers for one molecular fragment and accumulates them over repeated build calls.
 * Subclasses generate coordinates in invokeBuild or fetchCoordinates and hand them in through
 * registerCoordinates, registerEnergies or registerConformer. callInvokeBuild then moves them into
 * a raw pool, removes duplicates and runs a steric filter that fills the filtered pool.
 * reportFilteredConformers appends the lowest-energy filtered conformers to the stored
 * coordinates. If a build fails before any structure exists, a direct fragment build command can
 * be created as a fallback, and every later build is delegated to it; doHyperfine refines the
 * stored set, and progress and cancel hooks are passed down a tree of subtree commands.
 */
package beldetia.marvin.modelling.build;

import beldetia.formats.MolExporter;
import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.debug.VerbosePrinter;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.diag.Instrumentation;
import beldetia.marvin.modelling.struc.ConformersDescriptor;
import beldetia.marvin.modelling.struc.Fragment;
import beldetia.marvin.modelling.struc.FragmentConformer;
import beldetia.marvin.modelling.struc.FragmentPool;
import beldetia.marvin.modelling.struc.Multiconformer;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.IntSet;
import beldetia.marvin.modelling.util.ProgressMonitor;
import beldetia.marvin.modelling.util.ProgressTools;
import beldetia.marvin.modelling.util.SimpleCanceller;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.Molecule;

import java.io.FileOutputStream;
import java.util.Vector;

/**
 * Only the read side of the conformer container is implemented: the getters return the accumulated
 * arrays, and the Multiconformer mutators throw UnsupportedOperationException, so the stored
 * arrays change only through reportFilteredConformers, build's fallback copy and doHyperfine.
 */
public abstract class BuildCommandBase implements Multiconformer {

    /**
     * The canceller is taken from the settings here; setCanceller can later replace it and pass
     * the new one to every subtree.
     */
    public BuildCommandBase(CleanSettings settings) {
        cleanSettings = settings;
        canceller = settings.getCanceller();
    }

    // ========================================================
    // Container interface
    public double[][][] getCoordinates() {
        // Returns the internal array itself, which stays null until the first report or
        // doHyperfine run.
        return coordinates;
    }

    public double[] getEnergies() {
        return energies;
    }
    public int getAtomCount() {
        throw new UnsupportedOperationException();
    }
    public int getConfCount() {
        // A null array means nothing has been reported yet and counts as zero conformers.
        if (coordinates == null) return 0;
        return coordinates.length;
    }
    public double[][] getCoordinates(int confid) {
        // Throws NullPointerException while nothing is stored, and ArrayIndexOutOfBoundsException
        // for an index outside 0 to getConfCount()-1.
        return coordinates[confid];
    }
    public void applyConfPerm(int[] confperm) {
        throw new UnsupportedOperationException();
    }
    public void setCoordinates(double[][][] coordinates) {
        throw new UnsupportedOperationException();
    }
    public void setEnergies(double[] energies) {
        throw new UnsupportedOperationException();
    }
    public void removeConformer(int confid) {
        throw new UnsupportedOperationException();
    }


    // Last reported coordinates. These coordinates contains too many multiplicates,
    // will be filtered generating new scheme
    private double[][][] lastCoordinates, lastReportedCoordinates = null;
    /**
     * lastCoordinates and lastEnergies hold only the conformers added by the latest report.
     * setState clears them on FAIL or CANCEL, and build sets FAIL first, so a later failing build
     * leaves them null.
     */
    private double[] lastEnergies;

    /**
     * lastReportedCoordinates and lastReportedEnergies are a one-shot hand-off from invokeBuild to
     * fillRawPool, which reads them into a pool and resets both to null.
     */
    private double[] lastReportedEnergies = null;

    /**
     * Accepts one coordinate set per invokeBuild. A second call before fillRawPool has consumed
     * the first throws, so a subclass must register all conformers of one run in a single array.
     */
    protected void registerCoordinates(double[][][] coords) {
        if (lastReportedCoordinates != null) {
            System.err.println("WARNING: Multiple invocation of registerCoordinates()");
            throw new UnsupportedOperationException();
        }
        lastReportedCoordinates = coords;
    }
    /**
     * The same one-shot rule as registerCoordinates applies. When coordinates are already
     * registered the lengths must match, because fillRawPool pairs energy i with coordinate set i.
     */
    protected void registerEnergies(double[] e) {
        if (lastReportedEnergies != null) {
            System.err.println("WARNING: Multiple invocation of registerEnergies()");
            throw new UnsupportedOperationException();
        }
        lastReportedEnergies = e;
        if (lastReportedCoordinates != null && lastReportedCoordinates.length != lastReportedEnergies.length) {
            System.err.println("WARNING: Reported coordinate and energy count and mismatch.");
            throw new UnsupportedOperationException();
        }
    }
    /**
     * Returns only the conformers appended by the latest build, while getCoordinates holds all of
     * them. Returns null unless the state is SUCCES, and getState throws while a build is running.
     */
    public double[][][] getMoreCoordinates() {
        if (getState() != STATE_SUCCES) return null;
        return lastCoordinates;
    }
    public double[] getMoreEnergies() {
        if (getState() != STATE_SUCCES) return null;
        return lastEnergies;
    }
    /**
     * Sorts the filtered pool by energy and removes its first news conformers, so a later build
     * does not report them again. They are appended behind the stored ones. Example: with 3 stored
     * and news=2, the new arrays hold 5 entries (0 to 2 old, 3 to 4 new), and lastCoordinates
     * holds just the 2. build caps news at the pool size.
     */
    protected void reportFilteredConformers(int news) {
        debugPrintout debug = CleanArgs.getDebug();
        lastCoordinates = new double[news][][];
        lastEnergies = new double[news];
        poolFilteredConformers.sortByEnergy();
        for (int i=0;i<news;i++) {
            FragmentConformer fc = poolFilteredConformers.remove(0);
            lastCoordinates[i] = fc.getCoordinates();
            lastEnergies[i] = fc.getEnergy();
        }
        // On the first report the fresh arrays become the stored ones directly, so coordinates and
        // lastCoordinates share one array until a later merge.
        if (coordinates == null) {
            if (debug != null) {
                debug.println("coordinates = lastCoordinates");
            }
            coordinates = lastCoordinates;
            energies = lastEnergies;
        } else {
            if (debug != null) {
                debug.println("merge lasts");
            }
            // Only a warning is printed here. The merge below copies energies[i] for each
            // coordinate index i, so both arrays are expected to have equal length.
            if (coordinates.length != energies.length) {
                System.err.println("WARNING! coordinates-energy size inconsistency!");
            }
            double[][][] newCoordinates = new double[coordinates.length + news][][];
            double[] newEnergies = new double[energies.length + news];
            int i,j;
            j = 0;
            for (i=0;i<coordinates.length;i++) {
                newCoordinates[j] = coordinates[i];
                newEnergies[j++] = energies[i];
            }
            for (i=0;i<lastCoordinates.length;i++) {
                newCoordinates[j] = lastCoordinates[i];
                newEnergies[j++] = lastEnergies[i];
            }
            coordinates = newCoordinates;
            energies = newEnergies;
        }
    }


    // Externally generated conformers can be registered by this way.
    // They will processed like normal generated conformers
    Vector registeredConformers = null;
    /**
     * Conformers added here wait until the next callInvokeBuild. There fillRawPool adds them to
     * the same pool as the ones registered by invokeBuild and then empties the list.
     */
    public void registerConformer(FragmentConformer fc) {
        if (registeredConformers == null) registeredConformers = new Vector();
        registeredConformers.add(fc);
    }


    /**
     * Builds FragmentConformer objects from the registered coordinates, with energies when those
     * were registered. It adds them and the externally registered conformers to pool and returns
     * how many were added. Example: 5 reported sets plus 2 registered conformers give 7. Returns 0
     * when neither source has anything, which callInvokeBuild treats as failure.
     */
    private int fillRawPool(FragmentPool pool) {
        debugPrintout debug = CleanArgs.getDebug();
        if (debug != null) {
            debug.printB("fillRawPool(). Size before: " + pool.size());
        }
        if (lastReportedCoordinates == null && registeredConformers == null) {
            if (debug != null) {
                debug.println("no last reported");
            }
            return 0;
        }
        int ret = 0;
        if (lastReportedCoordinates != null) {
            ret += lastReportedCoordinates.length;
            for (int i=0;i<lastReportedCoordinates.length;i++) {
                FragmentConformer fc = null;
                // Without registered energies these conformers carry no energy value at this
                // point.
                if (lastReportedEnergies == null) {
                    fc = new FragmentConformer(getFragment(),lastReportedCoordinates[i]);
                } else {
                    fc = new FragmentConformer(getFragment(),lastReportedCoordinates[i], lastReportedEnergies[i]);
                }
                pool.addConformer(fc);
            }
        }
        if (registeredConformers != null) {
            for (int i=0;i<registeredConformers.size();i++) {
                pool.addConformer((FragmentConformer)registeredConformers.get(i));
            }
            ret += registeredConformers.size();
            registeredConformers.removeAllElements();
            if (CleanArgs.doVerbose()) CleanArgs.verbose("Additional registered conformers added");
        }
        if (debug != null) {
            pool.printout("Last repored coordinates (" + pool.size() + ")", debug);
        }
        // Resetting the hand-off fields lets the next invokeBuild register again without tripping
        // the one-shot checks.
        lastReportedCoordinates = null;
        lastReportedEnergies = null;
        return ret;
    }

    /**
     * The outcome and effort of the last invokeBuild are kept so that callInvokeBuild can refuse
     * to repeat a failed run with an effort that adds nothing new.
     */
    private int stateLastInvokeBuild = STATE_CREATED;
    private BuildEffort lastInvokeBuildEffort = null;
    protected int getStateLastInvokeBuild() {
        return stateLastInvokeBuild;
    }

    /**
     * Runs invokeBuild once and pipes its output through the pools. It returns the number of new
     * raw conformers, or 0 when nothing usable came out or the run was refused. In normal mode the
     * raw pool is deduplicated with the energy window and minimum RMSD, sorted, and passed through
     * filterSteric, which fills the filtered pool and the soft, hard and stereo error pools. With
     * checks skipped, the raw output goes straight to the filtered pool.
     */
    protected int callInvokeBuild(int expectedConformers, BuildEffort effort, boolean reportAll) {
        debugPrintout debug = CleanArgs.getDebug();
        if (debug != null) debug.printB("callInvokeBuild( " + expectedConformers + "," + effort.toString() + ")");
        // Once a run has been cancelled, every later call also returns 0 here without invoking a
        // build, because stateLastInvokeBuild keeps CANCEL and is only reassigned below.
        if (stateLastInvokeBuild != STATE_CANCEL && !effort.isCancelled()) {
            // A previous failure blocks a retry unless the new effort allows at least one
            // capability the failed one lacked. Example: a run failed with LIGHTEST and is retried
            // with optimization allowed, so the retry proceeds; a further retry with LIGHTEST
            // returns 0 without a run.
            if (stateLastInvokeBuild == STATE_FAIL && !lastInvokeBuildEffort.isNarrowerThan(effort)) {
                if (debug != null) debug.println("return fail. previous failed on " + lastInvokeBuildEffort.toString());
                return 0;
            } else {
                if (CleanArgs.doVerbose()) {
                    CleanArgs.verbose("Pools state", poolStateToString());
                }
                stateLastInvokeBuild = invokeBuild(expectedConformers, effort);
                lastInvokeBuildEffort = effort;
                // Cancellation is checked again after the run, since the canceller can fire while
                // invokeBuild is working.
                if (stateLastInvokeBuild != STATE_CANCEL && !effort.isCancelled()) {
                    int n = 0;
                    if (skipProxBlenEqCheck) {
                        n = fillRawPool(poolFilteredConformers);
                    } else {
                        n = fillRawPool(poolRawGeneratedConformers);
                    }
                    // A FAIL state discards the result even when conformers were registered: they
                    // are already in the pool, but 0 is returned.
                    if (stateLastInvokeBuild != STATE_FAIL && n != 0) {
                        if (skipProxBlenEqCheck) return n;
                        // Duplicates are removed before sorting, so the steric filter works only
                        // on the deduplicated pool.
                        int r = poolRawGeneratedConformers.removeDuplicates(this, null, getDenergyLimit(), getMinRMSD(), cleanSettings);
                        if (CleanArgs.doVerbose()) CleanArgs.verbose("Removed " + r + " duplicates from raw pool");
                        poolRawGeneratedConformers.sortByEnergy();
                        // The numeric argument before cleanSettings is expectedConformers only
                        // when reportAll is false and the filtered pool optimizes on addon; in
                        // every other case -1 is passed.
                        poolRawGeneratedConformers.filterSteric(poolFilteredConformers,
                                poolSoftErrorBeforeOptimization,
                                poolHardError,
                                poolStereoError,
                                effort.canceller,
                                reportAll ? -1 :
                                poolFilteredConformers.getOptimizeOnAddon() ? expectedConformers : -1,
                                cleanSettings
                                );
                        if (CleanArgs.doVerbose()) {
                            CleanArgs.verbose("Pools state", poolStateToString());
                        }
                        return n;
                    } else {
                        if (debug != null) {
                            debug.println("Fail: state=" + stateLastInvokeBuild + " n=" + n);
                        }
                        return 0;
                    }
                } else {
                    if (debug != null) debug.println("Cancelled");
                    return STATE_CANCEL;
                }
            }
        } else {
            if (debug != null) debug.println("return state cancelled");
            return 0;
        }
    }



    // ================================================
    // Fragments
    abstract myMolecule getOrigMol();
    abstract BuildSequence.Build getCommand();
    /**
     * The fragment is built lazily on the first getFragment call from the original molecule and
     * the command's atoms, anchor atoms and stereo. The pools and doHyperfine all share this one
     * instance.
     */
    Fragment fragment = null;
    public Fragment getFragment() {
        if (fragment == null) {
            fragment = new Fragment(getOrigMol(),
                    getCommand().getAtoms(),
                    getCommand().getAnchAtoms(),
                    getCommand().getFragmentStereo(cleanSettings),
                    cleanSettings);
            // The H-bond flag is read only here, so setUseHBonds takes effect only before the
            // first getFragment call.
            fragment.setUseHBondsInDreiding(useHBonds);
        }
        return fragment;
    }
    public int[] getAtomList() {
        return getCommand().getAtoms();
    }

    private boolean useHBonds = false;
    public void setUseHBonds(boolean b) {
        useHBonds = b;
    }

    //=============================================================
    // Other settings
    private double minrmsd = 0.1;
    /**
     * minrmsd (default 0.1) is the RMSD threshold for duplicates. callInvokeBuild passes it to
     * removeDuplicates, the filtered pool receives it when created, and doHyperfine uses it in
     * isEquivalent.
     */
    public void setMinRMSD(double d) { minrmsd = d; }
    public double getMinRMSD() { return minrmsd; }

    /**
     * optLimit reaches only the filtered pool constructor, which runs on the first build. A later
     * setOptLimit call does not change an existing pool.
     */
    private double optLimit = beldetia.marvin.modelling.CleanSettings.BUILDCOMMAND_DEFAULTOPTLIMITVALUE;
    public double getOptLimit() { return optLimit; }
    public void setOptLimit(double v) { optLimit = v;}

    /**
     * denergylimit (default 200.0) is the energy window given to the filtered pool at creation and
     * to removeDuplicates on every callInvokeBuild.
     */
    private double denergylimit = 200.0;
    public void setDenergyLimit(double d) { denergylimit = d; }
    public double getDenergyLimit() { return denergylimit; }

    /**
     * Once set, callInvokeBuild sends raw conformers directly to the filtered pool with no
     * deduplication or steric filtering, and build calls callInvokeBuild instead of
     * fetchCoordinates. A filtered pool created afterwards also gets its optimization flags off.
     * Nothing here clears the flag again.
     */
    private boolean skipProxBlenEqCheck = false;
    public boolean getSkipProxBlenEqCheck() { return skipProxBlenEqCheck; }
    public void doSkipProxBlenEqCheck() {
        skipProxBlenEqCheck = true;
        debugPrintout debug = CleanArgs.getDebug();
        if (debug != null) {
            debug.printB("Set doSkipProx....");
        }
    }

    // ===================================
    // State and timer
    private int state = STATE_CREATED;
    /**
     * Entering CANCEL or FAIL drops the conformers of the latest report, so getMoreCoordinates
     * returns null afterwards; the stored coordinates are kept.
     */
    private void setState(int state) {
        if (state == STATE_CANCEL || state == STATE_FAIL) {
            lastCoordinates = null;
            lastEnergies = null;
        }
        this.state = state;
    }
    /**
     * Guarded by buildInProgress. Each return path of build clears the flag before reading the
     * state, so callers must not query the state from inside a running build.
     */
    public int getState() {
        if (buildInProgress) throw new UnsupportedOperationException("Build in progress");
        return state;
    }
    /**
     * These codes are returned by build and doHyperfine, and they are compared against the results
     * of invokeBuild and fetchCoordinates.
     */
    public static final int STATE_CREATED = 0;
    public static final int STATE_SUCCES = 1;
    public static final int STATE_FAIL = 2;
    public static final int STATE_CANCEL = 3;

    public String getStateString() { return getStateString(getState()); }
    /**
     * An unknown code gets a readable text instead of an exception, so any int can be passed.
     */
    public static String getStateString(int s) {
        switch (s) {
            case STATE_CREATED: return "CREATED";
            case STATE_SUCCES: return "SUCCES";
            case STATE_FAIL: return "FAIL";
            case STATE_CANCEL: return "CANCEL";
        }
        return "ERROR: nuknown state " + s;
    }

    //============================================
    // Structure data
    private double[][][] coordinates = null;
    private double[] energies;

    CleanSettings cleanSettings = null;

    FragmentPool poolRawGeneratedConformers = null;
    FragmentPool poolFilteredConformers = null;
    FragmentPool poolSoftErrorBeforeOptimization = null;
    FragmentPool poolSoftErrorAfterOptimization = null;
    FragmentPool poolHardError = null;
    FragmentPool poolStereoError = null;

    // ====================================================
    // Fallback mechanism

    private boolean fallbackEnabled = true;
    /**
     * Once created, the fallback command handles every later build. Its coordinates, energies and
     * state are copied back into this object after each call.
     */
    private BuildCommandBase fallbackCommand = null;

    /**
     * Set by build after a failure before any structure exists, and cleared when creation of the
     * fallback command is attempted.
     */
    boolean requestFallback = false;
    /**
     * A negative value means no limit. Otherwise each build decrements it, and a build that finds
     * it at 0 fails at once and adds a MaxBuildCounterReachedFlag when instrumentation is present.
     * Example: 2 allows two builds, and the third fails.
     */
    private int maxBuildCounter = -1;

    /**
     * Called on each fallback command so that it cannot create a fallback of its own.
     */
    public void disableFallback() {
        if (  CleanArgs.verboseLevel > 0) CleanArgs.verbose("Disable fallback.");
        fallbackEnabled = false;
    }

    /**
     * Reports the size of each of the six pools, with NULL for those not yet created. The parts
     * are joined with <BR> for the verbose output.
     */
    public String poolStateToString() {
        return
        "poolFiltered: " + (poolFilteredConformers==null?"NULL":(poolFilteredConformers.size() + " conf")) + "<BR>" +
        "poolRawGenerated: " + (poolRawGeneratedConformers==null?"NULL":(poolRawGeneratedConformers.size() + " conf")) + "<BR>" +
        "poolSoftEBefore:  " + (poolSoftErrorBeforeOptimization==null?"NULL":(poolSoftErrorBeforeOptimization.size() + " conf")) + "<BR>" +
        "poolSoftEAfter:   " + (poolSoftErrorAfterOptimization==null?"NULL":(poolSoftErrorAfterOptimization.size() + " conf")) + "<BR>" +
        "poolHardE:        " + (poolHardError==null?"NULL":(poolHardError.size() + " conf")) + "<BR>" +
        "poolStereoE:      " + (poolStereoError==null?"NULL":(poolStereoError.size() + " conf"));

    }
    abstract boolean hasDirectBuildChildFailed();
    /**
     * Follows the fallback chain down, so the answer comes from the command that actually builds.
     */
    protected boolean hasDirectFragmentBuildChildFailed_0() {
        if (fallbackCommand != null) return fallbackCommand.hasDirectFragmentBuildChildFailed_0();
        return hasDirectBuildChildFailed();
    }
    /**
     * The normal-mode generator, called by build when checks are not skipped. It must return a
     * state code. On SUCCES build reports from poolFilteredConformers, so the results are expected
     * to be in that pool.
     */
    protected abstract int fetchCoordinates(int expectedConformers, boolean reportAll, boolean flushPreselect, boolean optimizeAll, debugPrintout debug, BuildEffort effort);

    // According to the required effort
    // Build method should care about following conditions:
    // - build is successfully finished if it has generated conformers after geometric filters
    //
    // Subcommands should report which condition they have fulfilled.
    //
    // Beware that a cancel can occur at any time,
    // and the currently running build tasks should request canceller of effort, and
    // a cancelled effort should result in report cancelled to caller

    abstract int invokeBuild(int expectedConformers, BuildEffort effort);
    /**
     * Shortcut with reportAll, flushPreselect and optimizeAll all false.
     */
    public int build(int expectedConformers, BuildEffort effort) {
        return build(expectedConformers, false, false, false, effort);
    }

    private boolean buildInProgress = false;
    /**
     * Returns the resulting state code. On SUCCES the lowest-energy filtered conformers are
     * appended to the stored coordinates, at most expectedConformers of them unless reportAll is
     * set. Repeated calls accumulate.
     */
    public int build(int expectedConformers, boolean reportAll, boolean flushPreselect, boolean optimizeAll, BuildEffort effort) {
        buildInProgress = true;
        if (CleanArgs.doVerbose()) {
            CleanArgs.verbose(
                    "build( " + expectedConformers + ", ... )",
                    "expectedConformers=" + expectedConformers + "<BR>" +
                    "reportAll=" + reportAll + "<BR>" +
                    "flushPreselect=" + flushPreselect + "<BR>" +
                    "optimizeAll=" + optimizeAll + "<BR>" +
                    "effort=" + effort.toString()
                    );
        }
        debugPrintout debug = CleanArgs.getDebug();
        // Starting from FAIL means an exit without an explicit success reports failure and drops
        // the previous lastCoordinates.
        setState(STATE_FAIL);
        if (canceller != null && canceller.isCancelled()) {
            setState(STATE_CANCEL);
            buildInProgress = false;
            return getState();
        }
        if (maxBuildCounter >= 0) {
            if (maxBuildCounter == 0) {
                if (debug != null) debug.println("MAXBUILDCOUNTER=0, report fail");
                if (cleanSettings.getInst() != null) {
                    cleanSettings.getInst().addFlag(new Instrumentation.MaxBuildCounterReachedFlag());
                }
                setState(STATE_FAIL);
                buildInProgress = false;
                return getState();
            }
            maxBuildCounter--;
            if (debug != null) debug.println("MAXBUILDCOUNTER=" + maxBuildCounter);
        }

        int g = 0;
        long starttime = 0l;
        if (debug != null) {
            g = debug.beginGroup();
            String name=null;
            name = U.calcClassShortName(this);
            debug.incLevel(name);
            starttime = System.currentTimeMillis();
        }
        int fcState;
        if (fallbackCommand == null) {
            // The pools are created on the first build only and reused afterwards. optimizeAll and
            // the limits read here therefore apply as they stood at that first call.
            if (poolFilteredConformers==null) {
                poolFilteredConformers = new FragmentPool(
                    getFragment(),
                    optimizeAll && !getSkipProxBlenEqCheck(),
                    getOptLimit(),
                    optimizeAll && !getSkipProxBlenEqCheck(),
                    getDenergyLimit(),
                    getMinRMSD(),
                    true);
            }
            if (poolRawGeneratedConformers==null) {
                poolRawGeneratedConformers = new FragmentPool(getFragment());
            }
            // The stereo-error pool exists only for fragments with specified stereo; otherwise
            // filterSteric receives null for it.
            if (getFragment().isStereoSpecified()) {
                if (poolStereoError==null) {
                    poolStereoError = new FragmentPool(getFragment());
                }
            }
            if (getSkipProxBlenEqCheck()) {
                if (CleanArgs.doVerbose()) CleanArgs.verbose("Skip checks, call invoke build directly");
                // With the checks skipped, raw conformers go straight into the filtered pool.
                // Success means callInvokeBuild returned a positive count and no cancel occurred.
                int confct = callInvokeBuild(expectedConformers, effort, reportAll);
                // Cancellation is read from both the effort and the last invokeBuild state, so the
                // returned count is not needed to detect it.
                if (effort.isCancelled() || stateLastInvokeBuild == STATE_CANCEL) {
                    fcState = STATE_CANCEL;
                } else if (confct > 0) {
                    fcState = STATE_SUCCES;
                } else {
                    fcState = STATE_FAIL;
                }
            } else {
                fcState = fetchCoordinates(expectedConformers, reportAll, flushPreselect, optimizeAll, debug, effort);
            }
            setState(fcState);
            if (fcState == STATE_SUCCES) {
                // Example: with 12 conformers in the filtered pool, expectedConformers 5 and
                // reportAll false, 5 are reported and the other 7 stay in the pool for a later
                // build. With reportAll, all 12 are reported.
                int news = poolFilteredConformers.size();
                poolFilteredConformers.sortByEnergy();
                if (!reportAll) {
                    if (news > expectedConformers) news= expectedConformers;
                }
                if (CleanArgs.doVerbose()) {
                    CleanArgs.verbose("Report filtered conformers " + news);
                }
                reportFilteredConformers(news);
            }
            // A fallback is requested only when nothing has been stored yet. A failure after
            // earlier successes keeps the existing conformers and requests nothing.
            if (fcState == STATE_FAIL && (getCoordinates() == null || getCoordinates().length == 0)) {
                if (CleanArgs.doVerbose()) {
                    CleanArgs.verbose("Fail before any valid structure");
                }
                if (effort.isAllowFusebuildFB()) {
                    if (CleanArgs.doVerbose()) {
                        CleanArgs.verbose("Effort enables fallback, sign require. FallbackEnabled=" + fallbackEnabled);
                    }
                    requestFallback = true;
                } else {
                    if (CleanArgs.doVerbose()) {
                        CleanArgs.verbose("Effort disables fallback.");
                    }
                }
            }
        } else {
            if (CleanArgs.doVerbose()) CleanArgs.verbose("Fallback required, skip fetchCoordinates");
        }
        // Here comes the fallback stuff
        if (canceller != null && canceller.isCancelled()) {
            setState(STATE_CANCEL);
            buildInProgress = false;
            return getState();
        }
        if (requestFallback && fallbackEnabled) {
            if (CleanArgs.verboseLevel > 0) {
                CleanArgs.verbose("Processing fallback request.");
            }
            // When a direct fragment build child has already failed, no fallback command is made.
            // requestFallback then stays set for the next build.
            if (!hasDirectFragmentBuildChildFailed_0()) {
                if (CleanArgs.verboseLevel > 0) {
                    CleanArgs.verbose("Fallback situation in structure: ");
                    try {
                        CleanArgs.verbose(getOrigMol().getOriginalMolCopy().toFormat("smiles"));
                    } catch (Exception e) {
                        System.err.println("Structure print failed.");
                        if (e.getMessage() != null) System.err.println("Exception: " + e.getMessage());
                        e.printStackTrace();
                    }

                    CleanArgs.verbose("Actual fragment: ");
                    try {
                        CleanArgs.verbose(getFragment().getFragMol().getOriginalMolCopy().toFormat("smiles"));
                    } catch (Exception e) {
                        System.err.println("Structure print failed.");
                        if (e.getMessage() != null) System.err.println("Exception: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
                requestFallback = false;
                if (debug != null) debug.printBC("Create fallback command");

                // The fallback command covers the same atoms, anchor atoms, non-anchor atoms,
                // molecule and whole stereo as this command.
                BuildSequence.BuildFrag newcmd = new BuildSequence.BuildFrag((new IntSet(getCommand().getAtoms())),
                                                                             (new IntSet(getCommand().getAnchAtoms())),
                                                                             (new IntSet(getCommand().getNonAnchAtoms())),
                                                                             getCommand().getMol(),
                                                                             getCommand().getWholeStereo()
                                                                             );
                if (debug != null) debug.printBC("Create build command");
                fallbackCommand = FragClean.createDirectBuildCommand(
                        null,
                        cleanSettings,
                        newcmd,
                        getCommand().getMol(),
                        debug);
                // If no command could be created, the build fails and fallbackCommand stays null.
                // A later build that fails before any structure can then request and try creation
                // again.
                if (fallbackCommand == null) {
                    if (CleanArgs.verboseLevel > 0) {
                        CleanArgs.verbose("Fallback command not created.");
                    }
                    setState(STATE_FAIL);
                    buildInProgress = false;
                    return getState();
                }
                fallbackCommand.disableFallback();
            } else {
                if (CleanArgs.verboseLevel > 0) {
                    CleanArgs.verbose("Will not fall back to direct build: direct fragment build child failed");
                }
                if (debug != null) {
                    debug.printBC("No fall back to direct build");
                }
            }
        }
        if (fallbackCommand != null) {
            // The fallback runs with the same arguments. Its full and latest arrays replace this
            // command's own, so callers see its results as if this command had built them.
            int fbState = fallbackCommand.build(expectedConformers, reportAll, flushPreselect, optimizeAll, effort);
            coordinates = fallbackCommand.getCoordinates();
            energies = fallbackCommand.getEnergies();

            lastCoordinates = fallbackCommand.getMoreCoordinates();
            lastEnergies = fallbackCommand.getMoreEnergies();
            setState(fbState);
        }

        buildInProgress = false;

        if (debug != null) {
            debug.decLevel();
            debug.println("<B>"+getStateString() + "</B> in <B>" + (System.currentTimeMillis() - starttime) + "</B> ms");
            if (getState() == STATE_SUCCES) {
                getFragment().getFragMol().place3DApplets("All coordinates", getCoordinates(), null);
                // getMoreCoordinates is non-null here because the state is SUCCES. A differing
                // length shows that earlier builds had already stored conformers.
                if (getCoordinates().length != getMoreCoordinates().length) {
                    getFragment().getFragMol().place3DApplets("More coordinates", getMoreCoordinates(),null);
                }
            }
            debug.endGroup(g);
        }

        return getState();
    }

    /**
     * Describes, with four flags, which kinds of work a build may do, and carries the canceller
     * consulted by isCancelled. equals and hashCode use only the flags, so toString marks an
     * effort LIGHTEST or HEAVYEST by matching flags, not by identity.
     */
    public static class BuildEffort implements SimpleCanceller {
        private boolean allowNewBuildRun = false;
        private boolean allowOptimization = false;
        private boolean allowMD = false;
        private boolean allowFusebuildFB = false;
        private SimpleCanceller canceller = null;
        public BuildEffort LIGHTEST;
        public BuildEffort HEAVYEST;
        public BuildEffort(boolean newBuildRun,
                         boolean optimization,
                         boolean md,
                         boolean fusefb,
                         SimpleCanceller c
                ) {
            // The public constructor also builds two preset efforts, one with all flags off and
            // one with all flags on. They share this canceller and point at each other, so each
            // effort can reach presets tied to the same cancel source.
            this(newBuildRun,
                 optimization,
                 md,
                 fusefb,
                 c,
                 null, null);
            LIGHTEST = new BuildEffort(false,false,false,false,c,null,null);
            HEAVYEST = new BuildEffort(true,true,true,true,c,null,null);
            LIGHTEST.LIGHTEST = LIGHTEST;
            LIGHTEST.HEAVYEST = HEAVYEST;
            HEAVYEST.LIGHTEST = LIGHTEST;
            HEAVYEST.HEAVYEST = HEAVYEST;
        }
        /**
         * This constructor takes the preset references as given and creates none, which keeps the
         * public constructor from recursing.
         */
        protected BuildEffort(boolean newBuildRun,
                         boolean optimization,
                         boolean md,
                         boolean fusebfb,
                         SimpleCanceller c,
                         BuildEffort li,
                         BuildEffort he
            ) {
            allowMD = md;
            allowNewBuildRun = newBuildRun;
            allowOptimization = optimization;
            allowFusebuildFB = false;
            canceller = c;
            LIGHTEST = li;
            HEAVYEST = he;
        }
        public boolean isAllowReThrow() { return true; }
        public boolean isAllowMD() { return allowMD; }
        public boolean isAllowNewBuildRun() { return allowNewBuildRun; }
        public boolean isAllowOptimization() { return allowOptimization; }
        public boolean isAllowFusebuildFB() { return allowFusebuildFB; }
        public String toString() {
            String ret = "";
            if (equals(HEAVYEST)) ret += "HEAVYEST: ";
            if (equals(LIGHTEST)) ret += "LIGHTEST: ";
            if (isAllowOptimization()) ret = ret + "+optimization ";
            if (isAllowMD()) ret = ret + "+MD ";
            if (isAllowFusebuildFB()) ret = ret + "+FusebuildFB ";
            if (isAllowNewBuildRun()) ret = ret + "+NewBuildRun ";
            return ret;
        }

        /**
         * True when e allows at least one of the four capabilities this effort lacks. Example:
         * this allows only optimization and e allows MD, so the result is true; reversed, an
         * effort allowing only optimization tested against one allowing it and MD gives false. Two
         * efforts can each be narrower than the other.
         */
        public boolean isNarrowerThan(BuildEffort e) {
            if (!isAllowMD() && e.isAllowMD()) return true;
            if (!isAllowNewBuildRun() && e.isAllowNewBuildRun()) return true;
            if (!isAllowOptimization() && e.isAllowOptimization()) return true;
            if (!isAllowFusebuildFB() && e.isAllowFusebuildFB()) return true;
            return false;
        }

        /**
         * Hashes the same four flags that equals compares, so equal efforts get equal hashes.
         */
        public int hashCode() {
            int hash = 7;
            hash = 79 * hash + (this.allowNewBuildRun ? 1 : 0);
            hash = 79 * hash + (this.allowOptimization ? 1 : 0);
            hash = 79 * hash + (this.allowMD ? 1 : 0);
            hash = 79 * hash + (this.allowFusebuildFB ? 1 : 0);
            return hash;
        }

        public boolean equals(Object obj) {
            if (!(obj instanceof BuildEffort)) return false;
            BuildEffort e = (BuildEffort)obj;
            if (isAllowMD() != e.isAllowMD()) return false;
            if (isAllowNewBuildRun() != e.isAllowNewBuildRun()) return false;
            if (isAllowOptimization() != e.isAllowOptimization()) return false;
            if (isAllowFusebuildFB() != e.isAllowFusebuildFB()) return false;
            return true;
        }

        /**
         * An effort without a canceller counts as not cancelled.
         */
        public boolean isCancelled() {
            if (canceller == null) return false;
            return canceller.isCancelled();
        }

    }

    //=============================================================================================
    // Hyperfine
    public int doHyperfine() {
        // Refines every stored conformer with repeated controlled MD from its input geometry, each
        // run followed by Dreiding optimization. A converged result is kept unless it is
        // equivalent within minrmsd to one already kept, in which case the one with lower energy
        // stays. The stored coordinates are then replaced by the collected set, with energies
        // recomputed.
        VerbosePrinter vp = cleanSettings.getVerbosePrinter("Hyperfine",false);
        FileOutputStream fo = null;
        MolExporter me = null;
        // The latest-report arrays are cleared because the result replaces the whole stored set.
        lastCoordinates = null;
        lastEnergies = null;
        Fragment f = getFragment();
        myMolecule m = f.getFragMol();
        debugPrintout debug = CleanArgs.getDebug();
        Vector newc = new Vector();
        Vector newe = new Vector();
        double[][][] c = getCoordinates();
        if (vp != null) {
            vp.print("Entering hyperfine with " + c.length + " conformers");
        }
        double[] e = f.calcDreiding(c);
        for (int i=0;i<c.length;i++) {
            VerbosePrinter vps = null;
            if (vp != null) {
                vps = vp.incDetail("Process conformer " + i + " E=" + e[i]);
            }
            if (debug != null) m.place3DApplet("Conformer " + i + " E=" + e[i], c[i]);
            if (me != null) {
                Molecule mm = m.getOriginalMolCopy().cloneMolecule();
                mm.setProperty("CLEAN3D.HYPERFINE","Original conformer " + i  + " with energy " + e[i]);
                ConformersDescriptor.writeCoords(mm,c[i]);
                try {
                    me.write(mm);
                } catch (Exception ex) {
                    System.err.println("Unable to append to file");
                }
            }

            boolean newloop = false;
            int mdc = 0;
            // Runs until four attempts in a row produce nothing new, because each new conformer
            // resets mdc to 0. Example: attempts 1 and 2 give duplicates and attempt 3 a new one,
            // so counting restarts and four more attempts follow. A non-converged optimization
            // also counts as an attempt.
            while (newloop || mdc < 4) {
                // Conformer processing loop

                mdc++;
                // MD works on a copy, so the input conformer stays untouched and every attempt
                // starts from the same geometry.
                double[][] cc = U.clone(c[i]);
                if (vps != null) vps.print("Run MD #" + mdc);
                f.runControlledMD(cc, cleanSettings.getHyperfineMDSterpCount(), cleanSettings.getHyperfineMDTemperature(), cleanSettings);
                if (me != null) {
                    Molecule mm = m.getOriginalMolCopy().cloneMolecule();
                    mm.setProperty("CLEAN3D.HYPERFINE","After MM returnerd");
                    ConformersDescriptor.writeCoords(mm,cc);
                    try {
                        me.write(mm);
                    } catch (Exception ex) {
                        System.err.println("Unable to append to file");
                    }
                }
                if (vps != null) { vps.print("MD returned. E=" + f.calcDreiding(cc)); }
                // The optimizer limit is the smaller of 0.0001 and the configured
                // final-optimization limit. Example: a configured 0.001 gives 0.0001, while
                // 0.00001 gives 0.00001.
                double limit = 0.0001;
                double l2 = CleanArgs.OPT_LIMITS_VALUES[cleanSettings.getOptLimitFinalopt()];
                if (l2 < limit) limit = l2;
                if (vps != null) vps.print("Optimize with limit=" + limit);
                boolean converged = f.optimizeDreiding(cc, limit);
                if (!converged) {
                    if (vps != null) vps.print("Optimizer not converged.");
                    newloop = false;
                    continue;
                }
                if (me != null) {
                    Molecule mm = m.getOriginalMolCopy().cloneMolecule();
                    mm.setProperty("CLEAN3D.HYPERFINE","After optimized. Converged=" + converged);
                    ConformersDescriptor.writeCoords(mm,cc);
                    try {
                        me.write(mm);
                    } catch (Exception ex) {
                        System.err.println("Unable to append to file");
                    }
                }
                double opte = f.calcDreiding(cc);
                if (vps != null) vps.print("Optimized. E=" + opte);
                if (debug != null) m.place3DApplet("After OPT E=" + opte, cc);

                // Cancellation is checked once per attempt, after optimization. The conformers
                // collected so far are dropped and the stored coordinates stay as they were.
                if (canceller != null && canceller.isCancelled()) {
                    if (vp != null) vp.print("CANCEL, return");
                    if (me != null) {
                        try { me.close(); } catch (Exception ex) { System.err.println("Unable to close MolExproter."); }
                    }
                    setState(STATE_CANCEL); return getState();
                }
                // check for equivalences
                if (vps != null) vps.print("Check for equivalences");

                // newloop starts true and is cleared when an equivalent is found, so only a result
                // unlike every kept conformer is added.
                newloop = true;
                for (int j=0;j<newc.size();j++) {
                    double[][] cs = (double[][])newc.get(j);
                    boolean equivalents = f.isEquivalent(cc, cs, minrmsd);
                    if (equivalents) {
                        double storede = ((Double)newe.get(j)).doubleValue();
                        boolean replace = false;
                        if (vps != null) {
                            vps.print("Equivalent with previously found #" + j + " previous E=" + storede + " new E=" + opte);
                        }
                        newloop = false;
                        // Only a strictly lower energy replaces the kept geometry; an equal energy
                        // keeps the earlier one.
                        if (storede > opte) {
                            replace = true;
                            newc.set(j, cc);
                            newe.set(j, new Double(opte));
                            if (vps != null) vps.print("Overwritten previous with smaller energy new");
                        }
                        break;
                    }
                }
                if (newloop) {
                    newc.add(cc);
                    newe.add(new Double(opte));
                    mdc = 0;
                    if (vps != null) vps.print("New conformer; add as " + newc.size());
                }

                // conformer processing loop end
            }
        }
        coordinates = new double[newc.size()][][];
        for (int i=0;i<newc.size();i++) {
            coordinates[i] = (double[][])newc.get(i);
        }
        // Energies are recomputed for the final set instead of being reused from the loop, so each
        // value belongs to the stored geometry.
        energies = f.calcDreiding(coordinates);
        if (debug != null) {
            debug.decLevel();
            f.getFragMol().place3DApplets("Results", coordinates, null);
        }
        if (vp != null) vp.print("Hyperfine done. Generated " + newc.size() + " coordinates");
        if (me != null) {
            try {
                me.close();
            } catch (Exception ex) {
                System.err.println("Unable to close MolExproter.");
            }
        }
        // The state is returned unchanged here, since only a cancel changes it in this method;
        // getConfCount gives the number of results.
        return getState();
    }

    //=============================
    // Progress and cancellation
    abstract void initProgressMonitor();

    //Progress monitor, summing weight
    private ProgressMonitor pm = null;
    /**
     * pm is the monitor handed in. ownpm is the share forked off for this command's own work and
     * is set only by setProgressMonitor.
     */
    private ProgressMonitor ownpm = null;
    /**
     * Must hold one Double per entry of subtrees, in the same order, when setProgressMonitor runs.
     */
    private Vector subtreeWeights = new Vector();
    private double ownWeight;
    private SimpleCanceller canceller = null;

    /**
     * Calls initProgressMonitor first, then splits pm by weight: slot i goes to subtree i and the
     * last slot to this command. Example: subtree weights 1.0 and 3.0 with ownWeight 2.0 give the
     * array [1.0, 3.0, 2.0] and three forked monitors. Each subtree must be a BuildCommand.
     */
    public void setProgressMonitor(ProgressMonitor pm) {
        this.pm = pm;
        initProgressMonitor();
        if (subtrees != null) {
            int n = 1 + subtrees.size();
            double weights[] = new double[n];
            weights[n-1] = ownWeight;
            for (int i=0;i<(n-1);i++) weights[i] = ((Double)subtreeWeights.get(i)).doubleValue();
            ProgressMonitor pms[] = ProgressTools.forkPM(pm, weights, null);
            ownpm = pms[n-1];
            for (int i=0;i<(n-1);i++) {
                ((BuildCommand)subtrees.get(i)).setProgressMonitor(pms[i]);
            }
        }
    }

    /**
     * Installs the canceller here and on every subtree, so a cancel reaches the whole build tree.
     * The efforts passed to build carry their own cancellers.
     */
    public void setCanceller(SimpleCanceller c) {
        canceller = c;
        if (subtrees != null) {
            for (int i=0;i<subtrees.size();i++) {
                ((BuildCommand)subtrees.get(i)).setCanceller(canceller);
            }
        }
    }

    /**
     * Besides answering, a detected cancel switches the state to CANCEL, which clears the
     * latest-report arrays.
     */
    public boolean isCancelled() {
        if (canceller!=null && canceller.isCancelled()) {
            if (CleanArgs.verboseLevel > 0) {
                CleanArgs.verbose("Cancelled");
            }
            setState(STATE_CANCEL);
            return true;
        } else {
            return false;
        }
    }

    public SimpleCanceller getCanceller() { return canceller; }

    // Building hierarchy
    Vector subtrees = new Vector();
    private BuildCommand parentCommand = null;
    /**
     * A second call prints an error but still replaces the parent.
     */
    protected void setParentCommand(BuildCommand parent) {
        if (parentCommand != null) {
            System.err.println("ERROR! Reinvoking setParentCommand()");
        }
        parentCommand = parent;
    }
    public BuildCommand getParentCommand() {
        return parentCommand;
    }
    /**
     * Children added here later receive their progress monitor share and the canceller through
     * setProgressMonitor and setCanceller.
     */
    protected void addSubtree(BuildCommand subtree) {
        subtrees.add(subtree);
    }
}

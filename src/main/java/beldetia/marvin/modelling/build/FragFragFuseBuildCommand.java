/*
 * Fuses the conformers of two separately built child fragments into conformers of their union and
 * registers each fused geometry. The constructor creates one child build command per side.
 * invokeBuild calls invokeFuse, which asks nextConformer for the next pair of child conformers,
 * building a child when needed. On first use, initDescriptors fills the mapping, pair and index
 * tables. fuseConformers then tries the HP symmetry permutations and the anchor group choices of
 * the inner pair classes, aligns each candidate with JQuatFit and merges the two coordinate sets.
 * The pairing counters, lastInvokedSubtree and the descriptor tables persist between calls, so
 * each call continues where the previous one stopped.
 */
package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.debug.Drawer;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.geom.MultiAtomMapping;
import beldetia.marvin.modelling.geom.MultiatomEquivalences;
import beldetia.marvin.modelling.geom.Tetrahedron;
import beldetia.marvin.modelling.linalg.JQuatFit;
import beldetia.marvin.modelling.linalg.M;
import beldetia.marvin.modelling.linalg.PrincipalAxes;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.struc.Fragment;
import beldetia.marvin.modelling.struc.FragmentConformer;
import beldetia.marvin.modelling.struc.Substructure3DSearch;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.SimpleCanceller;
import beldetia.marvin.modelling.util.U;
import beldetia.util.IntVector;

import java.util.BitSet;
import java.util.Vector;

/**
 * Child commands builder1 and builder2 are created in the constructor from the fuse command's left
 * and right fragments. The rest of the class treats builder1 as the side of getFrag1 and getAnc1,
 * and builder2 as the side of getFrag2 and getAnc2. Arrays with an In1 or In2 suffix hold the same
 * atoms as their unsuffixed partner, converted into that child's own numbering by getAtomsInv.
 * They are parallel to the partner element by element.
 */
class FragFragFuseBuildCommand extends BuildCommand {

    /**
     * Fuse strategies: one step fuse, or two step fuse based on the best overlaps
     * of the independent pairs
     */
    public static final int FUSESTRATEGY_ONESTEP = 1;
    public static final int FUSESTRATEGY_TWOSTEPFUSINGONLY = 2;

    private static final int FUSERTYPE_ODONFUSER = FUSESTRATEGY_ONESTEP;

    private static final int FUSERTYPE_CONFUSER = FUSESTRATEGY_TWOSTEPFUSINGONLY;

    private static final int FUSERTOUSE = FUSERTYPE_CONFUSER;

    /**
     * The molecule we try to build.
     */
    myMolecule mol = null;

    /**
     * Inverse array of atom mapping in subfragment
     */
    int[] fragatomsInv = null;

    /**
     * build commands for the two subcommands
     */
    BuildCommand builder1 = null;
    BuildCommand builder2 = null;

    /**
     * allplanar report
     */
    Vector allPlanar = null;

    /**
     * Atoms involved in the atoms of any of the fused part
     */
    int[] fuseInvolvedAtoms = null;

    /**
     * The fuse build command
     */
    BuildSequence.BuildFuse fcmd = null;

    /**
     * List of autoisomorphs
     */
    MultiatomEquivalences maeq1 = null;
    MultiatomEquivalences maeq2 = null;
    /**
     * List of multiatom mappings that should keep their geometry
     */
    MultiAtomMapping mam1 = null;
    /**
     * mam1 and mam2 are created by initMAMs. invokeFuse treats mam1 == null as the sign that
     * initDescriptors has not run yet, so mam1 must stay null until then.
     */
    MultiAtomMapping mam2 = null;
    /**
     * Set after the first debug printout of the fuse command, so repeated invokeBuild calls on the
     * same instance print it only once.
     */
    boolean commandPrinted = false;

    /**
     * a1ad2 holds, in the shared numbering, the anchor atoms of command 1 that are not anchors of
     * command 2 but are atoms of command 2; a2ad1 is the mirror image. Both are filled by
     * initTopologicalDescriptors and are read by stretchAnchors, mergeAligneds and
     * reportAllPlanars.
     */
    int[] a1ad2 = null;
    int[] a2ad1 = null;
    int[] a1ad2in1 = null;
    int[] a1ad2in2 = null;
    int[] a2ad1in1 = null;
    int[] a2ad1in2 = null;
    /**
     * a1ad2ab holds the anchor base that builder1's command returns for each a1ad2 entry, at the
     * same position. stretchAnchors measures distances between these parallel entries.
     */
    int[] a1ad2ab = null;
    int[] a1ad2abIn1 = null;
    int[] a1ad2abIn2 = null;
    int[] a2ad1ab = null;
    int[] a2ad1abIn1 = null;
    int[] a2ad1abIn2 = null;
    /**
     * Atoms present in both child commands. commonsIn1 and commonsIn2 are parallel, so entry k of
     * each names the same atom in its own child; this is what lets them serve as fit pairs.
     */
    int[] commons = null;
    int[] commonsIn1 = null;
    int[] commonsIn2 = null;
    /**
     * The fuse atoms in four numberings: fuseAtoms as returned by the fuse command, fuseAtomsIn1
     * and fuseAtomsIn2 in the children, and fuseAtomsInFused in this command's numbering, as used
     * for the principal axes of the planar check.
     */
    int[] fuseAtomsInFused = null;
    int[] fuseAtoms = null;
    int[] fuseAtomsIn1 = null;
    int[] fuseAtomsIn2 = null;
    /**
     * Two-row pair list {commonsIn1, commonsIn2} handed to the weighted quaternion fit in
     * fuseConformers. The weight array selw there is indexed by the same column.
     */
    int[][] selpairs = null;
    /**
     * frag1inFused[i] is the fused-command position of atom i of child 1, and frag2inFused does
     * the same for child 2. mergeAligneds uses them to scatter the child coordinates into one
     * array.
     */
    int[] frag1inFused = null;
    int[] frag2inFused = null;

	@Override
	boolean hasDirectBuildChildFailed() {
		// True when either child reports a failed direct fragment build child. The second child is
		// not asked once the first answers true, because || short-circuits.
		return builder1.hasDirectFragmentBuildChildFailed_0() || builder2.hasDirectFragmentBuildChildFailed_0();
	}

	@Override
	void initProgressMonitor() {
		
	}

	@Override
	myMolecule getOrigMol() {
		return mol;
	}

	FragFragFuser fffuser = null;

    @Override
    int invokeBuild(int expConfCt, BuildCommandBase.BuildEffort effort) {
        // The command printout goes to the debug stream at most once per instance, guarded by
        // commandPrinted.
        debugPrintout debug = CleanArgs.getDebug();
        if (debug != null && !commandPrinted) {
            debug.incLevel("Command");
            getCommand().printout(debug, getCommand().getMol());
            debug.decLevel();
            commandPrinted = true;
        }
        // Any exception from invokeFuse is reported and turned into the return value 2, which the
        // printed message calls FAIL. When the effort allows rethrowing, a new
        // UnsupportedOperationException is thrown instead, carrying only the original message, so
        // the original stack trace appears only in the printouts made before it.
        try {
            int state = invokeFuse(expConfCt, effort);
            return state;
        } catch (Exception e) {
            System.err.println("ERROR! Exception: " + e.getMessage());
            System.err.println("This build will report FAIL, exception not thrown.");
            e.printStackTrace();
            if (debug != null) {
                debug.reportError("Exception in FragFragFuser " + e.getMessage());
                debug.println("Exception:");
                e.printStackTrace(debug.getPrintWriter());
            }
            if (effort.isAllowReThrow()) {
                if (CleanArgs.doVerbose()) {
                    CleanArgs.verbose("ReThrow exception");
                }
                throw new UnsupportedOperationException("Rethrow " + e.getMessage());
            }
            return 2;
        }
    }

    @Override
    BuildSequence.Build getCommand() {
		// Returns the fuse command passed to the constructor. initTopologicalDescriptors,
		// mergeAligneds and invokeFuse read the fused atom numbering from it.
		return fcmd;
    }

    /**
     * Constructor, creates the build commands of the two fragments
     */
    public FragFragFuseBuildCommand(BuildCommand parent, CleanSettings settings, BuildSequence.BuildFuse command, myMolecule mol, debugPrintout debug) {
    	// The parent is set before the children are created. The two children are built left
    	// first, then right; each receives this command as parent and is registered with
    	// addSubtree. builder1 is always built from getFrag1 and builder2 from getFrag2, and the
    	// descriptor code depends on that assignment.
    	super(settings);
        if (debug != null) {
            debug.println("Frag-Frag fuse command init");
            debug.incLevel("Command");
            command.printout(debug, command.getMol());
            debug.decLevel();
            debug.print("<UL>");
        }
        fcmd = command;
        this.mol = mol;
        BuildSequence.Build f1 = command.getFrag1();
        BuildSequence.Build f2 = command.getFrag2();
        setParentCommand(parent);
        if (debug != null) {
            getFragment().getFragMol().placeApplet("Fragment");
            debug.print("<LI>Create build command for left fragment<BR>");
        }
        builder1 = FragClean.createBuildCommand(this, settings, f1, mol, debug);
        addSubtree(builder1);
        if (debug != null) {
            debug.print("</LI><LI>Create build command for right fragment<BR>");
        }
        builder2 = FragClean.createBuildCommand(this, settings, f2, mol, debug);
        addSubtree(builder2);
        if (debug != null) {
            debug.print("</LI></UL>");
        }
    }

    /**
     * Last known failed effort
     */
    BuildCommandBase.BuildEffort failed1effort = null;
    /**
     * failed1effort and failed2effort keep the effort under which a child last failed.
     * nextConformer does not call that child again unless the stored effort isNarrowerThan the
     * current one, and clears the field once the child succeeds. A repeated request that does not
     * widen the effort therefore fails without a rebuild.
     */
    BuildCommandBase.BuildEffort failed2effort = null;

    /**
     * Selects the next conformer pair into c1[0] and c2[0].
     * @return false if no further conformer pair is available
     */
    boolean nextConformer(double[][][] c1, double[][][] c2, BuildCommandBase.BuildEffort effort) {
        // Each pass looks at both children. A child without any conformer must be built first; if
        // that build does not succeed, false is returned. If either child has conformers not yet
        // paired, the next unvisited pair is written to c1[0] and c2[0] and true is returned.
        // Otherwise one child is asked for one more conformer, alternating between the children
        // through lastInvokedSubtree. False also comes back on cancel, or when both children fail
        // in the alternating mode. A fourth pass that ends without returning throws.
        debugPrintout debug = CleanArgs.getDebug();
        if (CleanArgs.doVerbose()) {
            CleanArgs.verbose("nextConformer()", "Effort: " + effort);
        }
        boolean invoke1failed = false;
        boolean invoke2failed = false;
        int loopct = 0;
        while (true) {
            if (CleanArgs.doVerbose()) {
                CleanArgs.verbose("New loop");
            }
            loopct++;
            boolean invoke1 = false;
            boolean invoke2 = false;
            boolean invoke1or2 = false;
            // Mandatory builds come first: child 1 until it has a conformer, then child 2. The
            // pairing logic runs only when both have some.
            if (builder1.getCoordinates() == null || builder1.getCoordinates().length == 0) {
                invoke1 = true;
            } else {
                if (builder2.getCoordinates() == null || builder2.getCoordinates().length == 0) {
                    invoke2 = true;
                } else {
                    // procALL counts how many conformers of a child have already been paired with
                    // everything processed on the other side. A conformer count above it means
                    // there is new material to pair.
                    if (builder1.getCoordinates().length > frag1procALL
                            || builder2.getCoordinates().length > frag2procALL) {
                        if (CleanArgs.doVerbose()) {
                            CleanArgs.verbose("Start conformer selection", "State:<BR>"
                                    + "+builder1 conformers: "
                                    + (builder1.getCoordinates() == null ? "NULL" : ""
                                            + builder1.getCoordinates().length) + "<BR>" + "frag1procALL="
                                    + frag1procALL + "<BR>" + "frag1procADDITIONAL=" + frag1procADDITIONAL + "<BR>"
                                    + "builder2 conformers: "
                                    + (builder2.getCoordinates() == null ? "NULL" : ""
                                            + builder2.getCoordinates().length) + "<BR>" + "frag2procALL="
                                    + frag2procALL + "<BR>" + "frag2procADDITIONAL=" + frag2procADDITIONAL);
                        }
                        int ci1 = -1;
                        int ci2 = -1;
                        if (frag1procALL == 0 && frag2procALL == 0 && frag1procADDITIONAL == 0
                                && frag2procADDITIONAL == 0) {
                            // This is the first pair ever: conformer 0 with conformer 0, and each
                            // child now counts one conformer as processed.
                            ci1 = 0;
                            ci2 = 0;
                            frag1procALL = 1;
                            frag2procALL = 1;
                        } else if (frag1procADDITIONAL == 0 && frag2procADDITIONAL > 0
                                && frag2procADDITIONAL < frag2procALL) {
                            // Continues a sweep: the newest conformer of child 1 (index
                            // frag1procALL) is paired with the next already processed conformer of
                            // child 2. When the sweep reaches frag2procALL, the new conformer
                            // counts as processed and both sweep counters reset. Example:
                            // frag1procALL=1, frag2procALL=3 and frag2procADDITIONAL=1 give pair
                            // (1,1), then (1,2). After that frag2procADDITIONAL equals 3, so
                            // frag1procALL becomes 2 and both sweep counters return to 0.
                            ci1 = frag1procALL;
                            ci2 = frag2procADDITIONAL++;
                            if (frag2procADDITIONAL == frag2procALL) {
                                frag1procALL++;
                                frag1procADDITIONAL = frag2procADDITIONAL = 0;
                            }
                        } else if (frag1procADDITIONAL > 0 && frag2procADDITIONAL == 0
                                && frag1procADDITIONAL < frag1procALL) {
                            // Mirror case: the newest conformer of child 2 is swept against the
                            // processed conformers of child 1.
                            ci1 = frag1procADDITIONAL++;
                            ci2 = frag2procALL;
                            if (frag1procADDITIONAL == frag1procALL) {
                                frag2procALL++;
                                frag1procADDITIONAL = frag2procADDITIONAL = 0;
                            }
                        } else if (frag1procALL < builder1.getCoordinates().length && frag1procADDITIONAL == 0
                                && frag2procADDITIONAL == 0
                                && (frag2procALL >= builder2.getCoordinates().length || frag1procALL < frag2procALL)) {
                            // Starts a sweep for a new conformer of child 1, paired first with
                            // conformer 0 of child 2. Child 1 is chosen when child 2 has nothing
                            // new or has more processed conformers. If child 2 has only one
                            // processed conformer, the sweep completes at once: with
                            // frag2procALL=1, frag2procADDITIONAL becomes 1, so frag1procALL is
                            // incremented and both sweep counters reset in the same call.
                            ci1 = frag1procALL;
                            ci2 = 0;
                            frag1procADDITIONAL = 0;
                            frag2procADDITIONAL = 1;
                            if (frag2procADDITIONAL == frag2procALL) {
                                frag1procALL++;
                                frag1procADDITIONAL = frag2procADDITIONAL = 0;
                            }
                        } else if (frag2procALL < builder2.getCoordinates().length && frag1procADDITIONAL == 0
                                && frag2procADDITIONAL == 0) {
                            // Starts a sweep for a new conformer of child 2 against conformer 0 of
                            // child 1. It completes at once in the same way when child 1 has a
                            // single processed conformer.
                            ci1 = 0;
                            ci2 = frag2procALL;
                            frag1procADDITIONAL = 1;
                            frag2procADDITIONAL = 0;
                            if (frag1procADDITIONAL == frag1procALL) {
                                frag2procALL++;
                                frag1procADDITIONAL = frag2procADDITIONAL = 0;
                            }
                        } else {
                            throw new UnsupportedOperationException("Invalid state in "
                                    + "FragFragFuseBuildCommand.nextConformer()");
                        }
                        if (CleanArgs.doVerbose()) {
                            CleanArgs.verbose("Select conformers " + ci1 + "," + ci2, "State:<BR>"
                                    + "+builder1 conformers: "
                                    + (builder1.getCoordinates() == null ? "NULL" : ""
                                            + builder1.getCoordinates().length) + "<BR>" + "frag1proc1="
                                    + frag1procALL + "<BR>" + "frag1proc2=" + frag1procADDITIONAL + "<BR>"
                                    + "builder2 conformers: "
                                    + (builder2.getCoordinates() == null ? "NULL" : ""
                                            + builder2.getCoordinates().length) + "<BR>" + "frag2proc1="
                                    + frag2procALL + "<BR>" + "frag2proc2=" + frag2procADDITIONAL);
                        }
                        // c1[0] and c2[0] receive references to the children's stored conformer
                        // arrays, not copies.
                        c1[0] = builder1.getCoordinates()[ci1];
                        c2[0] = builder2.getCoordinates()[ci2];
                        return true;
                    }
                    // Both children are fully paired, so one of them is asked for a new conformer:
                    // the one not asked last time.
                    invoke1or2 = true;
                }
            }
            if (CleanArgs.doVerbose()) {
                CleanArgs.verbose("Internal status", "Invoke 1,2,1||2: " + invoke1 + "," + invoke2 + "," + invoke1or2
                        + "<BR>" + "builder1 conformers: "
                        + (builder1.getCoordinates() == null ? "NULL" : "" + builder1.getCoordinates().length) + "<BR>"
                        + "frag1proc1=" + frag1procALL + "<BR>" + "frag1proc2=" + frag1procADDITIONAL + "<BR>"
                        + "builder2 conformers: "
                        + (builder2.getCoordinates() == null ? "NULL" : "" + builder2.getCoordinates().length) + "<BR>"
                        + "frag2proc1=" + frag2procALL + "<BR>" + "frag2proc2=" + frag2procADDITIONAL);
            }
            // && binds tighter than ||, so child 1 is built when it has no conformer at all, or
            // when it is child 1's turn in the alternating mode. lastInvokedSubtree is updated
            // before the build, so a failure here lets the block below try child 2 in the same
            // pass.
            if (invoke1 || invoke1or2 && lastInvokedSubtree == 2) {
                int state = 0;
                lastInvokedSubtree = 1;
                // Skipping the build leaves state at STATE_FAIL, which is then handled exactly
                // like a real build failure.
                if (failed1effort != null && !failed1effort.isNarrowerThan(effort)) {
                    state = STATE_FAIL;
                } else {
                    if (CleanArgs.doVerbose()) {
                        CleanArgs.verbose("Invoke build #1", "confct=1 effort=" + effort);
                    }
                    state = builder1.build(1, effort);
                    if (CleanArgs.doVerbose()) {
                        CleanArgs.verbose("Returned: " + getStateString(state));
                    }
                    // Cancellation ends the search at once, without trying the other child.
                    if (state == STATE_CANCEL) {
                        return false;
                    }
                    if (state == STATE_FAIL) {
                        failed1effort = effort;
                    }
                    if (state == STATE_SUCCES) {
                        failed1effort = null;
                    }
                }
                // A mandatory build that does not succeed ends the search with false, since no
                // pair can be formed without a conformer of child 1. In the alternating mode a
                // failure is only recorded. A success clears both flags so that the next pass
                // pairs the new conformer.
                if (state == STATE_SUCCES || !invoke1) {
                    if (state == STATE_FAIL) {
                        invoke1failed = true;
                    }
                    if (state == STATE_SUCCES) {
                        invoke1 = invoke1or2 = false;
                    }
                } else {
                    return false;
                }
            }
            // Child 2 is built when it has no conformer, or in the alternating mode when child 1
            // was the last child asked. That covers both an earlier call and a failure of child 1
            // just now, since a success would have cleared invoke1or2.
            if (invoke2 || invoke1or2 && lastInvokedSubtree == 1) {
                int state = 0;
                lastInvokedSubtree = 2;
                if (failed2effort != null && !failed2effort.isNarrowerThan(effort)) {
                    state = STATE_FAIL;
                } else {
                    if (CleanArgs.doVerbose()) {
                        CleanArgs.verbose("Invoke build #2", "confct=1 effort=" + effort);
                    }
                    state = builder2.build(1, effort);
                    if (CleanArgs.doVerbose()) {
                        CleanArgs.verbose("Returned: " + getStateString(state));
                    }
                    if (state == STATE_CANCEL) {
                        return false;
                    }
                    if (state == STATE_FAIL) {
                        failed2effort = effort;
                    }
                    if (state == STATE_SUCCES) {
                        failed2effort = null;
                    }
                }
                if (state == STATE_SUCCES || !invoke2) {
                    if (state == STATE_FAIL) {
                        invoke2failed = true;
                    }
                    if (state == STATE_SUCCES) {
                        invoke2 = invoke1or2 = false;
                    }
                } else {
                    return false;
                }
            }
            // Both children failed to deliver anything new, so no unvisited pair is left.
            if (invoke1or2 && invoke1failed && invoke2failed) {
                return false;
            }
            // Bounds the loop: a fourth pass that reaches this point throws instead of looping
            // again.
            if (loopct > 3) {
                throw new UnsupportedOperationException("Invalid state in "
                        + "FragFragFuseBuildCommand.nextConformer()");
            }
        }
    }

    /**
     * Counters of the processed conformers of builder1 and builder2
     */
    int frag1procALL = 0;
    int frag2procALL = 0;
    /**
     * While a new conformer of one child is being swept, the ADDITIONAL counter of the other child
     * holds the index of its next partner. Both ADDITIONAL counters are zero between sweeps, and
     * at most one of them is non-zero after any call.
     */
    int frag1procADDITIONAL = 0;
    int frag2procADDITIONAL = 0;

    /**
     * Indicator if last invoked subtree is the first or the second one.
     */
    int lastInvokedSubtree = 0;

    /**
     * Index of fuse atom list
     */
    public static final int FUSEATOMLIST = 0;

    /**
     * Index of anchor list
     */
    public static final int ANCHORLIST = 1;

    /**
     * Index of anchor director list
     */
    public static final int ADIRECTORLIST = 2;

    /**
     * Vector of PermutationPair instances, these are the different permutations
     * of a given indexed frag1-frag2 pair as the HP fragments are overlapped symmetrically
     */
    Vector permutationPairs = null;

    /**
     * The independent pairs of anchor groups
     */
    Vector independentPairs = null;

    /**
     * Independent pairs whose permutations are only partially enumerated
     */
    Vector partialIndependentPairs = null;

    /**
     * Initialize MultiAtomMapping instances in this fragment fragment
     */
    private void initMAMs() {
        // Builds one MultiAtomMapping per child, in that child's numbering. Child 1 uses getAnc1
        // as anchors and getAnc2 as directors; child 2 uses them the other way round. Anchors are
        // removed from each director list so that no atom is both. Every later initialisation step
        // reads mam1 and mam2, so this runs first in initDescriptors.
        int[] fuselist1 = builder1.getCommand().getAtomsInv(fcmd.getFuseAtoms());
        int[] anchlist1 = builder1.getCommand().getAtomsInv(fcmd.getAnc1());
        int[] adirlist1 = builder1.getCommand().getAtomsInv(fcmd.getAnc2());
        // throw away atoms already in anchlist1
        adirlist1 = U.remove(adirlist1, anchlist1);
        myMolecule fragmol1 = builder1.getFragment().getFragMol();
        mam1 = new MultiAtomMapping(fragmol1, fuselist1, anchlist1, adirlist1);
        int[] fuselist2 = builder2.getCommand().getAtomsInv(fcmd.getFuseAtoms());
        int[] anchlist2 = builder2.getCommand().getAtomsInv(fcmd.getAnc2());
        int[] adirlist2 = builder2.getCommand().getAtomsInv(fcmd.getAnc1());
        // throw away atoms already in anchlist2
        adirlist2 = U.remove(adirlist2, anchlist2);
        myMolecule fragmol2 = builder2.getFragment().getFragMol();
        mam2 = new MultiAtomMapping(fragmol2, fuselist2, anchlist2, adirlist2);
    }

    /**
     * Initialize independent group pairs in this fragment fragment
     */
    private void initIndependentPairs() {
        // Pairs every independent group of child 1 with a group of child 2, then adds pairs for
        // the groups of child 2 left over. alloc2 collects the child 2 atom indices of groups
        // already paired, so a group counts as taken when all its atoms are set. IPDimension
        // classifies each pair: partial pairs go to partialIndependentPairs, and the rest become
        // IndependentPair instances, whose constructor already enumerates their choices.
        debugPrintout debug = CleanArgs.getDebug();
        if (debug != null) {
            debug.incLevel("Identify independent pairs");
        }
        if (CleanArgs.doVerbose()) {
            CleanArgs.verbose("Identify independent pairs");
        }
        independentPairs = new Vector();
        partialIndependentPairs = new Vector();
        // logical 1 shows allocated 2-groups
        BitSet alloc2 = new BitSet(mam2.getIndepgroupCount());
        if (CleanArgs.doVerbose()) {
            CleanArgs.verbose("Process indep groups in 1");
        }
        for (int i = 0; i < mam1.getIndepgroupCount(); i++) {
            int[] ag1 = mam1.getIndepGroup(i);
            // The group is mapped into child 2 numbering through the shared numbering, so that
            // mam2 can look for a group sharing atoms with it.
            int[] ag1In2 = builder2.getCommand().getAtomsInv(builder1.getCommand().getAtoms(ag1));
            if (CleanArgs.doVerbose()) {
                CleanArgs.verbose("AG1 #" + i + ": " + U.sel(ag1) + " AG1IN2: " + U.sel(ag1In2));
            }
            int[] ag2 = mam2.getOverlappingAnchorGroup(ag1In2);
            if (ag2 == null || ag2.length == 0) {
                /* No overlapping group in 2: take the largest unallocated group
                 * of 2 with the same anchor base which does not overlap
                 * any anchor group of 1
                 */
                if (CleanArgs.doVerbose()) {
                    CleanArgs.verbose("Find other half");
                }
                int anchbasei = builder1.getCommand().getAnchorBase(builder1.getCommand().getAtoms(ag1[0]));
                if (CleanArgs.doVerbose()) {
                    CleanArgs.verbose("Anchbasei=" + anchbasei);
                }
                int bests = -1, besti = -1;
                for (int j = 0; j < mam2.getIndepgroupCount(); j++) {
                    int[] gj = mam2.getIndepGroup(j);
                    // A group with all atoms allocated was taken earlier. A group with only some
                    // of its atoms allocated is treated as an error.
                    if (U.isAllSet(alloc2, gj)) {
                        continue;
                    }
                    if (U.isAnySet(alloc2, gj)) {
                        throw new UnsupportedOperationException("Partial anchor group allocated");
                    }
                    int anchbasej = builder2.getCommand().getAnchorBase(builder2.getCommand().getAtoms(gj[0]));
                    if (CleanArgs.doVerbose()) {
                        CleanArgs.verbose("G2 j=" + j + " anchbasej=" + anchbasej);
                    }
                    if (anchbasei != anchbasej) {
                        if (CleanArgs.doVerbose()) {
                            CleanArgs.verbose("Anchor base mismatch");
                        }
                        continue;
                    }
                    int[] gjIn1 = builder1.getCommand().getAtomsInv(builder2.getCommand().getAtoms(gj));
                    if (CleanArgs.doVerbose()) {
                        CleanArgs.verbose("gjIn1: " + U.sel(gjIn1));
                    }
                    // cross-overlapping groups should be skipped
                    int[] gjOAG = mam1.getOverlappingAnchorGroup(gjIn1);
                    if (gjOAG != null && gjOAG.length != 0) {
                        if (CleanArgs.doVerbose()) {
                            CleanArgs.verbose("Has overlapping group, new loop");
                        }
                        continue;
                    }
                    // Only a strictly longer group replaces the current best, so among equal
                    // lengths the lowest index wins. With candidate lengths 2, 3 and 3, the group
                    // at j=1 is chosen.
                    if (bests < 0 || bests < gj.length) {
                        bests = gj.length;
                        besti = j;
                    }
                }
                // When no candidate qualifies, ag2 keeps the value that getOverlappingAnchorGroup
                // returned.
                if (bests > 0) {
                    ag2 = mam2.getIndepGroup(besti);
                    if (CleanArgs.doVerbose()) {
                        CleanArgs.verbose("New anchor group2: " + U.sel(ag2));
                    }
                }
            }
            int[] ag2In1 = builder1.getCommand().getAtomsInv(builder2.getCommand().getAtoms(ag2));
            if (CleanArgs.doVerbose()) {
                CleanArgs.verbose("AG2: " + U.sel(ag2) + " AG2IN1: " + U.sel(ag2In1));
            }
            // Directors are taken across the pair. The directors on side 2 are found from group 1
            // expressed in child 2, and those on side 1 from group 2 expressed in child 1.
            int[] ad2 = mam2.getAnchorDirectors(ag1In2);
            int[] ad1 = mam1.getAnchorDirectors(ag2In1);
            if (CleanArgs.doVerbose()) {
                CleanArgs.verbose(
                        "Group " + i,
                        "Anchors in 1: " + U.sel(ag1) + "<BR>In 2:" + U.sel(ag1In2) + "<BR>Anchors in 2: "
                                + U.sel(ag2) + "<BR>In 1:" + U.sel(ag2In1) + "<BR>Anchor directors in 1: "
                                + U.sel(ad1) + "<BR>Anchor directors in 2: " + U.sel(ad2));
            }
            // The chosen group of child 2 is marked before classification, so the second loop
            // below skips it.
            U.set(alloc2, ag2);
            if (new IPDimension(ag1, ag2, ad1, ad2).isPartial()) {
                PartialIndependentPair n = new PartialIndependentPair(ag1, ag2, ad1, ad2);
                if (partialIndependentPairs == null) {
                    partialIndependentPairs = new Vector();
                }
                partialIndependentPairs.add(n);
            } else {
                IndependentPair n = new IndependentPair(ag1, ag2, ad1, ad2);
                independentPairs.add(n);
                if (debug != null) {
                    n.printout(debug);
                }
            }
        }
        // process remaining unprocessed anchor groups in 2
        if (CleanArgs.doVerbose()) {
            CleanArgs.verbose("Process remaining groups in 2");
        }
        // Second pass over child 2. A group untouched by the first loop takes as partner the group
        // of child 1 that mam1 finds overlapping its atoms, then gets the same director lookup and
        // classification.
        for (int i = 0; i < mam2.getIndepgroupCount(); i++) {
            int[] ag2 = mam2.getIndepGroup(i);
            if (CleanArgs.doVerbose()) {
                CleanArgs.verbose("G2 #" + i + ": " + U.sel(ag2));
            }
            //  This group is already processed from opposite side
            if (U.hasCommon(alloc2, ag2)) {
                // A group sharing any atom with the allocated set must be allocated completely;
                // otherwise the method throws.
                if (!U.containsAllFromA(alloc2, ag2)) {
                    throw new UnsupportedOperationException("Independent anchor group error");
                }
                if (CleanArgs.doVerbose()) {
                    CleanArgs.verbose("Group " + i + " processed", "Items: " + U.sel(ag2));
                }
                continue;
            }
            // Process and add anchor group
            int[] ag2In1 = builder1.getCommand().getAtomsInv(builder2.getCommand().getAtoms(ag2));
            int[] ag1 = mam1.getOverlappingAnchorGroup(ag2In1);
            int[] ad1 = mam1.getAnchorDirectors(ag2In1);
            int[] ag1In2 = builder2.getCommand().getAtomsInv(builder1.getCommand().getAtoms(ag1));
            int[] ad2 = mam2.getAnchorDirectors(ag1In2);
            if (CleanArgs.doVerbose()) {
                CleanArgs.verbose(
                        "Group " + i,
                        "Anchors in 1: " + U.sel(ag1) + "<BR>In 2:" + U.sel(ag1In2) + "<BR>Anchors in 2: "
                                + U.sel(ag2) + "<BR>In 1:" + U.sel(ag2In1) + "<BR>Anchor directors in 1: "
                                + U.sel(ad1) + "<BR>Anchor directors in 2: " + U.sel(ad2));
            }
            U.set(alloc2, ag2);
            if (new IPDimension(ag1, ag2, ad1, ad2).isPartial()) {
                PartialIndependentPair n = new PartialIndependentPair(ag1, ag2, ad1, ad2);
                if (partialIndependentPairs == null) {
                    partialIndependentPairs = new Vector();
                }
                partialIndependentPairs.add(n);
            } else {
                IndependentPair n = new IndependentPair(ag1, ag2, ad1, ad2);
                independentPairs.add(n);
                if (debug != null) {
                    n.printout(debug);
                }
            }

        }
        if (debug != null) {
            debug.decLevel();
        }
    }

    /**
     * Initialize permutation pairs in this fragment fragment
     */
    private void initPermutationPairs() {
        // Forms every combination of a child 1 HP permutation with a child 2 HP permutation. A
        // combination is kept only if its mapping of the common HP atoms differs from every pair
        // kept so far. Two permutations per child give at most four pairs. A candidate is dropped
        // when each position pair it produces for the common HP atoms already appears in an
        // earlier kept pair. The work grows with the square of the kept count, because foundSame
        // scans the whole list.
        debugPrintout debug = CleanArgs.getDebug();
        if (debug != null) {
            debug.incLevel("Process permutation pairs");
        }
        if (CleanArgs.doVerbose()) {
            CleanArgs.verbose("Create permutation pairs");
        }
        permutationPairs = new Vector();
        for (int i = 0; i < mam1.getHPPermCount(); i++) {
            int[] p1 = mam1.getHPPerm(i);
            for (int j = 0; j < mam2.getHPPermCount(); j++) {
                int[] p2 = mam2.getHPPerm(j);
                PermutationPair pp = new PermutationPair(p1, p2, i, j);
                if (CleanArgs.doVerbose()) {
                    CleanArgs.verbose("Check " + i + "-" + j, pp.toString());
                }
                if (!pp.foundSame(permutationPairs)) {
                    if (CleanArgs.doVerbose()) {
                        CleanArgs.verbose("New, add");
                    }
                    if (debug != null) {
                        pp.printout(debug);
                    }
                    permutationPairs.add(pp);
                } else if (CleanArgs.doVerbose()) {
                    CleanArgs.verbose("Found same");
                }
            }
        }
        if (debug != null) {
            debug.decLevel();
        }

    }

    /**
     * Initialize topological descriptors in this fragment fragment
     */
    private void initTopologicalDescriptors() {
        // Fills the index tables read by stretchAnchors, mergeAligneds, fuseConformers and
        // reportAllPlanars. Each list is formed in the shared numbering and then converted into
        // child 1 and child 2 numbering, keeping positions parallel. Index j in a1ad2, a1ad2in1,
        // a1ad2in2, a1ad2abIn1 and a1ad2abIn2 therefore refers to the same anchor and its base.
        debugPrintout debug = CleanArgs.getDebug();
        if (debug != null) {
            debug.incLevel("Init topological descriptors");
        }
        if (CleanArgs.doVerbose()) {
            CleanArgs.verbose("Anch1: " + U.sel(builder1.getCommand().getAnchAtoms()));
            CleanArgs.verbose("Anch2: " + U.sel(builder2.getCommand().getAnchAtoms()));
        }
        fuseAtoms = fcmd.getFuseAtoms();
        fuseAtomsIn1 = builder1.getCommand().getAtomsInv(fuseAtoms);
        fuseAtomsIn2 = builder2.getCommand().getAtomsInv(fuseAtoms);
        fuseAtomsInFused = fcmd.getAtomsInv(fuseAtoms);
        // Anchors of child 1 that are not anchors of child 2 but are atoms of child 2.
        // stretchAnchors gives them the distance from their base measured in child 2.
        a1ad2 = U.and(
                U.remove(builder1.getCommand().getAnchAtoms(), builder2.getCommand().getAnchAtoms()),
                builder2.getCommand().getAtoms());
        a2ad1 = U.and(
                U.remove(builder2.getCommand().getAnchAtoms(), builder1.getCommand().getAnchAtoms()),
                builder1.getCommand().getAtoms());
        a1ad2in1 = builder1.getCommand().getAtomsInv(a1ad2);
        a1ad2in2 = builder2.getCommand().getAtomsInv(a1ad2);
        a2ad1in1 = builder1.getCommand().getAtomsInv(a2ad1);
        a2ad1in2 = builder2.getCommand().getAtomsInv(a2ad1);
        a1ad2ab = builder1.getCommand().getAnchorBase(a1ad2);
        a1ad2abIn1 = builder1.getCommand().getAtomsInv(a1ad2ab);
        a1ad2abIn2 = builder2.getCommand().getAtomsInv(a1ad2ab);
        a2ad1ab = builder2.getCommand().getAnchorBase(a2ad1);
        a2ad1abIn1 = builder1.getCommand().getAtomsInv(a2ad1ab);
        a2ad1abIn2 = builder2.getCommand().getAtomsInv(a2ad1ab);
        commons = U.and(builder1.getCommand().getAtoms(), builder2.getCommand().getAtoms());
        commonsIn1 = builder1.getCommand().getAtomsInv(commons);
        commonsIn2 = builder2.getCommand().getAtomsInv(commons);
        // The fit pairs are all shared atoms, in child numbering.
        selpairs = new int[][]{ commonsIn1, commonsIn2 };
        // Positions of each child's atoms in the fused command; getCommand() returns fcmd here.
        frag1inFused = getCommand().getAtomsInv(builder1.getCommand().getAtoms());
        frag2inFused = getCommand().getAtomsInv(builder2.getCommand().getAtoms());

        if (CleanArgs.doVerbose()) {
            CleanArgs.verbose("fuseAtoms: " + U.sel(fuseAtoms));
            CleanArgs.verbose("fuseAtomsIn1: " + U.sel(fuseAtomsIn1));
            CleanArgs.verbose("fuseAtomsIn2: " + U.sel(fuseAtomsIn2));
            CleanArgs.verbose("fuseAtomsInFused: " + U.sel(fuseAtomsInFused));
            CleanArgs.verbose("a1ad2: " + U.sel(a1ad2));
            CleanArgs.verbose("a1ad2in1: " + U.sel(a1ad2in1));
            CleanArgs.verbose("a1ad2in2: " + U.sel(a1ad2in2));
            CleanArgs.verbose("a2ad1: " + U.sel(a2ad1));
            CleanArgs.verbose("a2ad1in1: " + U.sel(a2ad1in1));
            CleanArgs.verbose("a2ad1in2: " + U.sel(a2ad1in2));
            CleanArgs.verbose("a1ad2ab: " + U.sel(a1ad2ab));
            CleanArgs.verbose("a1ad2abIn1: " + U.sel(a1ad2abIn1));
            CleanArgs.verbose("a1ad2abIn2: " + U.sel(a1ad2abIn2));
            CleanArgs.verbose("a2ad1ab: " + U.sel(a2ad1ab));
            CleanArgs.verbose("a2ad1abIn1: " + U.sel(a2ad1abIn1));
            CleanArgs.verbose("a2ad1abIn2: " + U.sel(a2ad1abIn2));
            CleanArgs.verbose("commons: " + U.sel(commons));
            CleanArgs.verbose("commonsIn1: " + U.sel(commonsIn1));
            CleanArgs.verbose("commonsIn2: " + U.sel(commonsIn2));
            CleanArgs.verbose("frag1inFused: " + U.sel(frag1inFused));
            CleanArgs.verbose("frag2inFused: " + U.sel(frag2inFused));
        }
        if (debug != null) {
            debug.decLevel();
        }
    }

    /**
     * Initialize descriptor classes used in this fragment fragment
     */
    private void initDescriptors() {
        // Order matters. initMAMs creates mam1 and mam2, which initIndependentPairs reads, both
        // directly and through getHp1and2 in the IndependentPair constructor; initPermutationPairs
        // reads them too. initTopologicalDescriptors depends only on the child commands.
        // invokeFuse calls this once, while mam1 is still null, after nextConformer has produced a
        // first pair.
        debugPrintout debug = CleanArgs.getDebug();
        if (debug != null) {
            debug.incLevel("Init descriptors");
        }
        initMAMs();
        initIndependentPairs();
        initPermutationPairs();
        initTopologicalDescriptors();
        if (debug != null) {
            debug.decLevel();
        }
    }

    /**
     * Partial Independent Pair for permutation resolution.
     * This class has no parity calculation capabilities.
     */
    public class PartialIndependentPair {
        /**
         * Atom indices: ab = anchor base, abIn1/abIn2 its index in 1 and 2, ad1 in 1 and 2, ag1 in 1 etc.
         */
        int ab;
        /**
         * The constructor converts its child-local parameters into the shared numbering. ab, ad1,
         * ad2, aa, ag1 and ag2 are therefore shared atom numbers, and the In1/In2 arrays are their
         * positions in child 1 and child 2. aa is ag1 without ad2. Each agperm entry is an
         * int[3][]. Row 0 picks an ag2 item for each of the first ad1MapCount directors of side 1.
         * Row 1 picks an ag1 item for each of the first ad2MapCount directors of side 2. Row 2
         * picks an ag2 item for each of the first aaMapCount overlapping anchors.
         */
        int abIn1;
        int abIn2;
        int[] ad1;
        int[] ad1In1;
        int[] ad1In2;
        int[] ad2;
        int[] ad2In2;
        int[] ad2In1;
        int[] aa;
        int[] aaIn1;
        int[] aaIn2;
        int[] ag1;
        int[] ag1In1;
        int[] ag2;
        int[] ag2In2;
        Vector agperm;
        IPDimension dim;

        /**
         * Get non-redundant choices of this partial pair, given that
         * all the others are set.
         */
        public int[] getNonRedundantChoices(Fragment frag1, Fragment frag2, double[][] fc1, double[][] fc2, int[] hpperm1, int[] hpperm2) {
            // Keeps a bit per choice and compares each surviving choice i with every earlier
            // surviving choice j. In child 1 only row 1 matters. A frozen self-match fixes the
            // common HP atoms and the first aaMapCount overlapping anchors in place, and maps the
            // ag1 items chosen by i onto those chosen by j. If Substructure3DSearch finds that
            // match within the 0.1 geometry tolerance, i is redundant. Child 2 is then compared
            // the same way using rows 0 and 2. Choice 0 is never cleared, since only i ≥ 1 and
            // later indices are cleared.
            debugPrintout debug = CleanArgs.getDebug();
            if (debug != null) {
                debug.incLevel("getNonRedundantChoices");
            }
            Substructure3DSearch ss1 = new Substructure3DSearch();
            ss1.setQuery(frag1.getFragMol().getOriginalMolCopy());
            ss1.setTarget(frag1.getFragMol().getOriginalMolCopy());
            Substructure3DSearch ss2 = new Substructure3DSearch();
            ss2.setQuery(frag2.getFragMol().getOriginalMolCopy());
            ss2.setTarget(frag2.getFragMol().getOriginalMolCopy());
            if (CleanArgs.doVerbose()) {
                CleanArgs.verbose("getNonRedundantChoices()");
            }
            // Every choice starts as non-redundant.
            BitSet nr = new BitSet(getChoicesSize());
            for (int i = 0; i < getChoicesSize(); i++) {
                nr.set(i);
            }
            for (int i = 1; i < getChoicesSize(); i++) {
                if (!nr.get(i)) {
                    continue;
                }
                int[][] pi = (int[][]) agperm.get(i);
                if (CleanArgs.doVerbose()) {
                    CleanArgs.verbose("Permutation i=" + i + ": " + U.toString(pi));
                }
                for (int j = 0; j < i; j++) {
                    if (!nr.get(j)) {
                        continue;
                    }
                    int[][] pj = (int[][]) agperm.get(j);
                    if (CleanArgs.doVerbose()) {
                        CleanArgs.verbose("Compare to j=" + j + ": " + U.toString(pj));
                    }
                    // compare in fragment 1
                    boolean same1 = U.equals(pi[1], pj[1]);
                    if (same1) {
                        if (CleanArgs.doVerbose()) {
                            CleanArgs.verbose("frag1 same, skip check");
                        }
                    } else {
                        ss1.setIgnoreGeometryMatching(false, 0.1);
                        ss1.setQueryCoordinates(fc1);
                        ss1.setTargetCoordinates(fc1);
                        int[] fm1 = new int[fc1.length];
                        U.fill(fm1, -1);
                        // hp1and2In1 is read directly from the outer field, which invokeFuse fills
                        // through getHp1and2In1 before fuseConformers runs. Every index passes
                        // through hpperm1, so the match works on HP-permuted atom positions.
                        for (int k = 0; k < hp1and2In1.length; k++) {
                            fm1[hpperm1[hp1and2In1[k]]] = hpperm1[hp1and2In1[k]];
                        }
                        for (int k = 0; k < dim.aaMapCount; k++) {
                            fm1[hpperm1[aaIn1[k]]] = hpperm1[aaIn1[k]];
                        }
                        for (int k = 0; k < dim.ad2MapCount; k++) {
                            fm1[hpperm1[ag1In1[pi[1][k]]]] = hpperm1[ag1In1[pj[1][k]]];
                        }
                        ss1.setFrozenMatch(fm1);
                        if (ss1.findFirst()) {
                            if (CleanArgs.doVerbose()) {
                                CleanArgs.verbose("MATCH! Kill later equivalents");
                            }
                            // Every later choice with the same row 1 would give the same match, so
                            // each one is cleared together with i without a search of its own.
                            nr.clear(i);
                            for (int k = i + 1; k < getChoicesSize(); k++) {
                                if (nr.get(k)) {
                                    int[][] pk = (int[][]) agperm.get(k);
                                    // here's the check for the same setting
                                    if (U.equals(pi[1], pk[1])) {
                                        nr.clear(k);
                                    }
                                }
                            }
                        }
                    }// check for fragment 1
                    // Fragment 2 is checked only if the fragment 1 check did not already remove i.
                    if (nr.get(i)) {
                        // compare in fragment 2
                        boolean same2 = U.equals(pi[0], pj[0]) && U.equals(pi[2], pj[2]);
                        if (same2) {
                            if (CleanArgs.doVerbose()) {
                                CleanArgs.verbose("frag2 same, skip check");
                            }
                        } else {
                            ss2.setIgnoreGeometryMatching(false, 0.1);
                            ss2.setQueryCoordinates(fc2);
                            ss2.setTargetCoordinates(fc2);
                            int[] fm2 = new int[fc2.length];
                            U.fill(fm2, -1);
                            for (int k = 0; k < hp1and2In2.length; k++) {
                                fm2[hpperm2[hp1and2In2[k]]] = hpperm2[hp1and2In2[k]];
                            }
                            for (int k = 0; k < dim.aaMapCount; k++) {
                                fm2[hpperm2[ag2In2[pi[2][k]]]] = hpperm2[ag2In2[pj[2][k]]];
                            }
                            for (int k = 0; k < dim.ad1MapCount; k++) {
                                fm2[hpperm2[ag2In2[pi[0][k]]]] = hpperm2[ag2In2[pj[0][k]]];
                            }
                            ss2.setFrozenMatch(fm2);
                            if (ss2.findFirst()) {
                                if (CleanArgs.doVerbose()) {
                                    CleanArgs.verbose("MATCH! Kill later equivalents");
                                }
                                // As in fragment 1, later choices with equal rows 0 and 2 are
                                // cleared together with i.
                                nr.clear(i);
                                for (int k = i + 1; k < getChoicesSize(); k++) {
                                    if (nr.get(k)) {
                                        int[][] pk = (int[][]) agperm.get(k);
                                        if (U.equals(pi[0], pk[0]) && U.equals(pi[2], pk[2])) {
                                            nr.clear(k);
                                        }
                                    }
                                }
                            }
                        }// check for fragment 2
                    }// if not killed by the check for fragment 1
                }// for j
            }// for i
            if (debug != null) {
                debug.decLevel();
            }
            if (CleanArgs.doVerbose()) {
                CleanArgs.verbose("Return: " + U.sel(U.collectSets(nr)));
            }
            return U.collectSets(nr);
        }

        public int getChoicesSize() {
            return agperm.size();
        }

        /**
         * Complete atom assignments after permutate(), which determines only the anchor links.
         * ONLY the UNDETERMINED permutations are filled.
         */
        public void permutateFinal(double[][] ac1, double[][] ac2, int[] srcPermA, int[] srcPermB, int[] targPermA,
                int[] targPermB) {
            // Runs after permutate, on coordinates that fuseConformers has prealigned, and fills
            // only entries of targPermA and targPermB that are still negative. Remaining side 1
            // directors are matched one by one to the free ag2 anchor with the smallest squared
            // V.angle between the director about b1 and the anchor about b2. Remaining side 2
            // directors are then matched to free ag1 anchors. Last, each remaining overlapping
            // anchor takes the lowest free ag1 item and the best free ag2 item. The choice is
            // greedy: earlier atoms pick first and are never revisited.
            if (CleanArgs.doVerbose()) {
                CleanArgs.verbose("<B>permutateFinal()</B>");
            }
            double[] b1 = ac1[targPermA[abIn1]];
            double[] b2 = ac2[targPermB[abIn2]];
            // collect already assigned anchors
            BitSet ag1assigned = new BitSet(ag1.length);
            // An anchor item counts as taken when its source position already appears anywhere
            // among the target values. This is how the assignments made by permutate are detected.
            for (int i = 0; i < ag1In1.length; i++) {
                if (U.contains(targPermA, srcPermA[ag1In1[i]])) {
                    ag1assigned.set(i);
                }
            }
            BitSet ag2assigned = new BitSet(ag2.length);
            for (int i = 0; i < ag2In2.length; i++) {
                if (U.contains(targPermB, srcPermB[ag2In2[i]])) {
                    ag2assigned.set(i);
                }
            }
            if (CleanArgs.doVerbose()) {
                CleanArgs.verbose("ag1assigned: " + U.sel(U.collectSets(ag1assigned)) + " ag2assigned: "
                        + U.sel(U.collectSets(ag2assigned)));
                CleanArgs.verbose("ad1MapCount=" + dim.ad1MapCount + " ad1.length=" + ad1.length + " ag1.length="
                        + ag1.length);
                CleanArgs.verbose("ad2MapCount=" + dim.ad2MapCount + " ad2.length=" + ad2.length + " ag2.length="
                        + ag2.length);
                CleanArgs.verbose("aaMapCount=" + dim.aaMapCount + " aa.length=" + aa.length);
            }
            /*
             * Assign remaining ad1's to the unassigned anchors of 2 by best angle
             */
            if (CleanArgs.doVerbose()) {
                CleanArgs.verbose("Assign ad1 remaining");
            }
            for (int i = 0; i < ad1.length; i++) {
                if (CleanArgs.doVerbose()) {
                    CleanArgs.verbose("AD1#" + i + "=" + ad1In1[i] + " ag1assigned: " + U.sel(ag1assigned)
                            + " ag2assigned: " + U.sel(ag2assigned));
                }
                // A director and its partner in the other child are always assigned together. One
                // side set without the other means the tables disagree, and the method throws.
                boolean adp = targPermA[ad1In1[i]] >= 0;
                boolean aap = targPermB[ad1In2[i]] >= 0;
                if (adp && aap) {
                    if (CleanArgs.doVerbose()) {
                        CleanArgs.verbose("Permutation assigned");
                    }
                    continue;
                }
                if (adp != aap) {
                    throw new UnsupportedOperationException("Consistency error");
                }
                double[] ad1i = ac1[srcPermA[ad1In1[i]]];
                int fbest = -1;
                double fmin = -1;
                for (int j = 0; j < ag2In2.length; j++) {
                    if (ag2assigned.get(j)) {
                        continue;
                    }
                    double[] ag2j = ac2[srcPermB[ag2In2[j]]];
                    double f = M.sqr(V.angle(ad1i, b1, ag2j, b2));
                    if (fmin < 0 || f < fmin) {
                        fmin = f;
                        fbest = j;
                    }
                    if (CleanArgs.doVerbose()) {
                        CleanArgs.verbose("anchor " + j + " f: " + f);
                    }
                }
                if (targPermA[ad1In1[i]] >= 0) {
                    throw new UnsupportedOperationException("Permutation overwriten");
                }
                if (targPermB[ad1In2[i]] >= 0) {
                    throw new UnsupportedOperationException("Permutation overwriten");
                }
                ag2assigned.set(fbest);
                // The director keeps its own position in child 1 and takes the position of the
                // chosen ag2 anchor in child 2, as permutate does for the first ad1MapCount
                // directors.
                targPermA[ad1In1[i]] = srcPermA[ad1In1[i]];
                targPermB[ad1In2[i]] = srcPermB[ag2In2[fbest]];
            } // loop though ad1
            /*
             * Assign remaining ad2's to the unassigned anchors of 1 by best angle
             */
            if (CleanArgs.doVerbose()) {
                CleanArgs.verbose("Assign ad2 remaining");
            }
            for (int i = 0; i < ad2.length; i++) {
                if (CleanArgs.doVerbose()) {
                    CleanArgs.verbose("AD2#" + i + "=" + ad2In2[i] + " ag1assigned: " + U.sel(ag1assigned)
                            + " ag2assigned: " + U.sel(ag2assigned));
                }
                boolean adp = targPermB[ad2In2[i]] >= 0;
                boolean aap = targPermA[ad2In1[i]] >= 0;
                if (adp && aap) {
                    if (CleanArgs.doVerbose()) {
                        CleanArgs.verbose("Permutation assigned");
                    }
                    continue;
                }
                if (adp != aap) {
                    throw new UnsupportedOperationException("Consistency error");
                }
                double[] ad2i = ac2[srcPermB[ad2In2[i]]];
                int fbest = -1;
                double fmin = -1;
                for (int j = 0; j < ag1In1.length; j++) {
                    if (ag1assigned.get(j)) {
                        continue;
                    }
                    double[] ag1j = ac1[srcPermA[ag1In1[j]]];
                    double f = M.sqr(V.angle(ad2i, b2, ag1j, b1));
                    if (fmin < 0 || f < fmin) {
                        fmin = f;
                        fbest = j;
                    }
                    if (CleanArgs.doVerbose()) {
                        CleanArgs.verbose("anchor " + j + " f: " + f);
                    }
                }
                if (targPermB[ad2In2[i]] >= 0) {
                    throw new UnsupportedOperationException("Permutation overwriten");
                }
                if (targPermA[ad2In1[i]] >= 0) {
                    throw new UnsupportedOperationException("Permutation overwriten");
                }
                ag1assigned.set(fbest);
                // Mirror of the ad1 step: the ad2 director keeps its child 2 position and takes
                // the chosen ag1 anchor's position in child 1.
                targPermB[ad2In2[i]] = srcPermB[ad2In2[i]];
                targPermA[ad2In1[i]] = srcPermA[ag1In1[fbest]];
            } // loop though ad2
            /*
             * Assign remaining overlapping anchors
             */
            for (int i = 0; i < aa.length; i++) {
                int agitemIn1 = U.indexOf(ag1In1, aaIn1[i]);
                int agitemIn2 = U.indexOf(ag2In2, aaIn2[i]);
                boolean a1m = targPermA[ag1In1[agitemIn1]] >= 0;
                boolean a2m = targPermB[ag2In2[agitemIn2]] >= 0;
                if (a1m && a2m) {
                    if (CleanArgs.doVerbose()) {
                        CleanArgs.verbose("Permutation assigned");
                    }
                    continue;
                }
                if (a1m != a2m) {
                    throw new UnsupportedOperationException("Consistency error");
                }
                // The child 1 side is not chosen by angle. The lowest ag1 item not yet taken is
                // used, and only its partner in child 2 is searched.
                int a1i = ag1assigned.nextClearBit(0);
                double[] a1c = ac1[srcPermA[ag1In1[a1i]]];
                if (CleanArgs.doVerbose()) {
                    CleanArgs.verbose("AAmap i=" + i + " agitemIn1=" + agitemIn1
                            + " agitemIn2=" + agitemIn2 + " a1i=" + a1i,
                            "ag1assigned: " + U.sel(ag1assigned) + " ag2assigned: " + U.sel(ag2assigned));
                }
                double fmin = -1;
                int fbest = -1;
                for (int j = 0; j < ag2.length; j++) {
                    if (ag2assigned.get(j)) {
                        continue;
                    }
                    double[] ag2j = ac2[srcPermB[ag2In2[j]]];
                    double f = M.sqr(V.angle(a1c, b1, ag2j, b2));
                    if (fmin < 0 || f < fmin) {
                        fmin = f;
                        fbest = j;
                    }
                    if (CleanArgs.doVerbose()) {
                        CleanArgs.verbose("anchor " + j + " f: " + f);
                    }
                }
                ag1assigned.set(a1i);
                ag2assigned.set(fbest);
                if (targPermA[ag1In1[agitemIn1]] >= 0) {
                    throw new UnsupportedOperationException("Permutation overwriten");
                }
                if (targPermB[ag2In2[agitemIn2]] >= 0) {
                    throw new UnsupportedOperationException("Permutation overwriten");
                }
                targPermA[ag1In1[agitemIn1]] = srcPermA[ag1In1[a1i]];
                targPermB[ag2In2[agitemIn2]] = srcPermB[ag2In2[fbest]];
            }
        }

        /**
         * Do permutation; ONLY the ANCHOR links are assigned, the remaining ones
         * are determined later by permutateFinal()
         * @param choice index of permutation
         */
        public void permutate(int choice, int[] srcPermA, int[] srcPermB, int[] targPermA, int[] targPermB) {

            // Assigns only the first ad1MapCount, ad2MapCount and aaMapCount links given by the
            // choice; every other entry stays negative for permutateFinal. The target slots must
            // be negative on entry. fuseConformers ensures this by filling them with -1 and
            // setting only the common HP atoms before the pairs are applied. Example: with row 0 =
            // {1, 0}, director 0 of side 1 keeps its child 1 position and takes ag2 item 1's
            // position in child 2, while director 1 takes ag2 item 0's.
            int[][] p = (int[][]) agperm.get(choice);

            for (int i = 0; i < dim.ad1MapCount; i++) {
                if (targPermB[ad1In2[i]] >= 0) {
                    throw new IndexOutOfBoundsException("Target permutation overwritten.");
                }
                if (targPermA[ad1In1[i]] >= 0) {
                    throw new IndexOutOfBoundsException("Target permutation overwritten.");
                }
                targPermA[ad1In1[i]] = srcPermA[ad1In1[i]];
                targPermB[ad1In2[i]] = srcPermB[ag2In2[p[0][i]]];
            }
            for (int i = 0; i < dim.ad2MapCount; i++) {
                if (targPermB[ad2In2[i]] >= 0) {
                    throw new IndexOutOfBoundsException("Target permutation overwritten.");
                }
                if (targPermA[ad2In1[i]] >= 0) {
                    throw new IndexOutOfBoundsException("Target permutation overwritten.");
                }
                targPermA[ad2In1[i]] = srcPermA[ag1In1[p[1][i]]];
                targPermB[ad2In2[i]] = srcPermB[ad2In2[i]];
            }
            for (int i = 0; i < dim.aaMapCount; i++) {
                if (targPermA[aaIn1[i]] >= 0) {
                    throw new IndexOutOfBoundsException("Target permutation overwritten.");
                }
                if (targPermB[aaIn2[i]] >= 0) {
                    throw new IndexOutOfBoundsException("Target permutation overwritten.");
                }
                targPermA[aaIn1[i]] = srcPermA[aaIn1[i]];
                targPermB[aaIn2[i]] = srcPermB[ag2In2[p[2][i]]];

            }
        }

        /**
         * Stores the capped dimension and converts the parameter groups into shared and child
         * numbering. The anchor base comes from the first ag1 atom, or from the first ag2 atom
         * when ag1 is empty. It then fills agperm by depth-first backtracking over the three map
         * rows in order, skipping empty rows. Each entry runs from 0 up to its maplengths bound,
         * values may not repeat within a row, and row 2 may not reuse a row 0 value. Every
         * complete assignment is cloned into agperm.
         */
        public PartialIndependentPair(int[] ag1, int[] ag2, int[] ad1, int[] ad2) {
            dim = new IPDimension(ag1, ag2, ad1, ad2);
            this.ad1 = builder1.getCommand().getAtoms(ad1);
            ad1In1 = builder1.getCommand().getAtomsInv(this.ad1);
            ad1In2 = builder2.getCommand().getAtomsInv(this.ad1);
            this.ad2 = builder2.getCommand().getAtoms(ad2);
            ad2In1 = builder1.getCommand().getAtomsInv(this.ad2);
            ad2In2 = builder2.getCommand().getAtomsInv(this.ad2);
            this.ag1 = builder1.getCommand().getAtoms(ag1);
            ag1In1 = builder1.getCommand().getAtomsInv(this.ag1);
            this.ag2 = builder2.getCommand().getAtoms(ag2);
            ag2In2 = builder2.getCommand().getAtomsInv(this.ag2);
            aa = U.remove(this.ag1, this.ad2);
            aaIn1 = builder1.getCommand().getAtomsInv(aa);
            aaIn2 = builder2.getCommand().getAtomsInv(aa);
            if (ag1In1.length > 0) {
                ab = builder1.getCommand().getAnchorBase(this.ag1[0]);
            } else {
                ab = builder2.getCommand().getAnchorBase(this.ag2[0]);
            }
            abIn1 = builder1.getCommand().getAtomsInv(ab);
            abIn2 = builder2.getCommand().getAtomsInv(ab);
            if (CleanArgs.doVerbose()) {
                CleanArgs.verbose("new ParitalIndependentPair()",
                        "ag1param: " + U.sel(ag1) + "<BR>" + "ag2param: " + U.sel(ag2) + "<BR>"
                                + "ad1param: " + U.sel(ad1) + "<BR>" + "ad2param: " + U.sel(ad2) + "<BR>"
                                + "ad1:      " + U.sel(this.ad1) + "<BR>" + "ad1In1:   " + U.sel(ad1In1) + "<BR>"
                                + "ad1In2:   " + U.sel(ad1In2) + "<BR>" + "ad2:      " + U.sel(this.ad2) + "<BR>"
                                + "ad2In1:   " + U.sel(ad2In1) + "<BR>" + "ad2In2:   " + U.sel(ad2In2) + "<BR>"
                                + "ag1:      " + U.sel(this.ag1) + "<BR>" + "ag1In1:   " + U.sel(ag1In1) + "<BR>"
                                + "ag2:      " + U.sel(this.ag2) + "<BR>" + "ag2In2:   " + U.sel(ag2In2) + "<BR>"
                                + "aa:       " + U.sel(aa) + "<BR>" + "aaIn1:    " + U.sel(aaIn1) + "<BR>"
                                + "aaIn2:    " + U.sel(aaIn2) + "<BR>" + "ab:       " + ab + "<BR>"
                                + "abIn1:    " + abIn1 + "<BR>" + "abIn2:    " + abIn2);
            }
            if (CleanArgs.doVerbose()) {
                CleanArgs.verbose("aaMapCount: " + dim.getAaMapCount() + "<BR>" + "ad1MapCount: "
                        + dim.getAd1MapCount() + "<BR>" + "ad2MapCount: " + dim.getAd2MapCount() + "<BR>");
            }
            int[] ad1map = new int[dim.getAd1MapCount()];
            int[] ad2map = new int[dim.getAd2MapCount()];
            int[] aamap = new int[dim.getAaMapCount()];
            int[][] maps = {ad1map, ad2map, aamap};
            // Upper bounds for the row 0, row 1 and row 2 values, in that order. Example:
            // ad1MapCount=2, the other counts 0 and ag2.length=2. Row 0 then runs through {0,1}
            // and {1,0}, while repeats such as {0,0} are rejected, so agperm gets two entries.
            int[] maplengths = {ag2.length, ag1.length, aa.length};
            int arrp = 0;
            int itemp = 0;
            // Starts at the first non-empty row.
            for (; maps[arrp].length == 0; arrp++) {
            }
            agperm = new Vector();
            if (CleanArgs.doVerbose()) {
                CleanArgs.verbose("Fill permutations");
            }
            boolean detailedVerbose = false;
            // enumerate all valid mappings by backtracking over the three map arrays
            while (true) {
                if (CleanArgs.doVerbose() && detailedVerbose) {
                    CleanArgs.verbose("Loop start arrp: " + arrp + " itemp: " + itemp,
                            "maps: " + U.toString(maps) + "<BR>" + "maplengths: " + U.sel(maplengths));
                }
                boolean valid = true;
                boolean stepBack = false;
                boolean increment = false;
                // An entry past its bound means every value at this position has been tried. The
                // search steps back to the previous position, or to the last position of the
                // previous non-empty row, and advances it. Running out of positions ends the
                // enumeration.
                if (maps[arrp][itemp] >= maplengths[arrp]) {
                    stepBack = true;
                    increment = true;
                    valid = false;
                } else {
                    // A value already used earlier in the same row would map two items onto one
                    // anchor.
                    for (int i = 0; i < itemp; i++) {
                        if (maps[arrp][i] == maps[arrp][itemp]) {
                            increment = true;
                            valid = false;
                        }
                    }
                    // anchor-anchor maps must not use the targets of the ad1 maps
                    if (arrp == 2) {
                        for (int i = 0; i < maps[0].length; i++) {
                            if (maps[0][i] == maps[arrp][itemp]) {
                                increment = true;
                                valid = false;
                            }
                        }
                    }
                }
                if (CleanArgs.doVerbose() && detailedVerbose) {
                    CleanArgs.verbose("arrp:itemp=" + arrp + ":" + itemp + " incr: " + increment + " stepb: " + stepBack
                            + " valid: " + valid + " maps: " + U.toString(maps) + " maplens: " + U.sel(maplengths));
                }
                if (stepBack) {
                    if (--itemp < 0) {
                        while (--arrp >= 0 && maps[arrp].length == 0) {
                        }
                        if (arrp >= 0) {
                            itemp = maps[arrp].length - 1;
                        }
                    }
                    if (arrp < 0) {
                        return;
                    }
                }
                if (increment) {
                    maps[arrp][itemp]++;
                    continue;
                }
                if (!valid) {
                    throw new UnsupportedOperationException("Error filling permutation vector");
                }
                // The current entry is accepted. The search moves to the next position, or to the
                // first position of the next non-empty row, starting it at 0.
                itemp++;
                if (itemp >= maps[arrp].length) {
                    do {
                        arrp++;
                    } while (arrp < maps.length && maps[arrp].length == 0);
                    if (arrp < maps.length) {
                        itemp = 0;
                        maps[arrp][itemp] = 0;
                    }
                } else {
                    maps[arrp][itemp] = 0;
                }
                // Rows remain to be filled; otherwise the assignment is complete.
                if (arrp < maps.length) {
                    continue;
                }
                if (CleanArgs.doVerbose()) {
                    CleanArgs.verbose("Valid permutation: " + U.toString(maps));
                }
                // A clone is stored because maps keeps changing. Then the last position of the
                // last non-empty row is advanced to look for the next assignment.
                agperm.add(U.clone(maps));
                arrp = maps.length;
                while (--arrp > 0 && maps[arrp].length == 0) {
                }
                itemp = maps[arrp].length - 1;
                maps[arrp][itemp]++;
                if (CleanArgs.doVerbose() && detailedVerbose) {
                    CleanArgs.verbose("incremented");
                }
            }
        }
    }

    /**
     * Dimension info of a partial independent group
     */
    public static final class IPDimension {
        /**
         * How many atoms to map from and to.
         */
        private int aaMapCount;
        /**
         * How many atoms to map from and to.
         */
        private int ad1MapCount;
        /**
         * How many atoms to map from and to.
         */
        private int ad2MapCount;

        /**
         * partial is set only by the director rules in the constructor. A pair with at most one
         * director in total but more than two overlapping anchors gets aaMapCount capped at 2 and
         * stays non-partial, so it is still handled as an IndependentPair.
         */
        private boolean partial;

        public int getAaMapCount() {
            return aaMapCount;
        }

        public int getAd1MapCount() {
            return ad1MapCount;
        }

        public int getAd2MapCount() {
            return ad2MapCount;
        }

        public boolean isPartial() {
            return partial;
        }

        /**
         * Calculates the dimension of this partial permutation group
         */
        public IPDimension(int[] ag1, int[] ag2, int[] ad1, int[] ad2) {
            // aaMapCount starts as ag1.length minus ad2.length. Example: ag1 of 3 atoms, ad1 of 2
            // and ad2 empty give counts 2, 0 and 3. ad1 exceeds 1, so the early return is skipped.
            // The two directors drop the anchor-anchor maps to 0, and ad1MapCount stays 2 with
            // ad2MapCount forced to 0, so the pair is partial.
            ad1MapCount = ad1.length;
            ad2MapCount = ad2.length;
            aaMapCount = ag1.length - ad2.length;
            partial = false;
            // no modification with normal size
            if (ad1MapCount <= 1 && ad2MapCount <= 1 && aaMapCount <= 2) {
                return;
            }
            // with two or more directors, anchor-anchor maps are dropped
            if (ad1MapCount + ad2MapCount >= 2) {
                aaMapCount = 0;
                partial = true;
            }
            // Only one side keeps directors. When side 1 has two or more, it keeps two and side 2
            // keeps none; otherwise side 2 is capped the same way. Example: ad1=1 and ad2=3 become
            // 0 and 2.
            if (ad1MapCount >= 2) {
                ad1MapCount = 2;
                ad2MapCount = 0;
                partial = true;
            } else if (ad2MapCount >= 2) {
                ad1MapCount = 0;
                ad2MapCount = 2;
                partial = true;
            }
            // keep at most 2 anchor-anchor maps
            if (aaMapCount >= 3) {
                aaMapCount = 2;
            }

        }
    }

    /**
     * Independent pair of anchor groups
     */
    public class IndependentPair {

        /**
         * Anchor base atom
         */
        int ab;
        
        /**
         * Anchor base atom index in fragment 1
         */
        int ab1;

        /**
         * Anchor base atom index in fragment 2
         */
        int ab2;
        
        /**
         * Anchor group in fragment 1
         */
        int[] ag1;

        /**
         * Anchor group 1 atom indices in fragment 2
         */
        int[] ag1in2;

        /**
         * Involved atoms (ag1 and ad1) in fragment 1
         */
        int[] involved1;

        /**
         * Anchor group in fragment 2
         */
        int[] ag2;

        /**
         * Additional atoms for type 2 only
         */
        int[] aa;

        /**
         * Additional atom indices in fragment 1 for type 2 only
         */
        int[] aa1;

        /**
         * Additional atom indices in fragment 2 for type 2 only
         */
        int[] aa2;

        /**
         * Anchor group 2 atom indices in fragment 1
         */
        int[] ag2in1;

        /**
         * Involved atom indices in fragment 2
         */
        int[] involved2;

        /**
         * Anchor directors in fragment 1
         */
        int[] ad1;

        /**
         * Anchor directors in fragment 2
         */
        int[] ad2;

        /**
         * Anchor director 1 atom indices in fragment 2
         */
        int[] ad1in2;

        /**
         * Anchor director 2 atom indices in fragment 1
         */
        int[] ad2in1;

        /**
         * Number of overlapping anchor atoms without overlapping directors count
         */
        int aamapcount;
        
        /**
         * Flags the ag1 items that are also in ag2
         */
        BitSet ag1a2;

        /**
         * Flags the ag2 items that are also in ag1
         */
        BitSet ag2a1;
        /**
         * Each entry is an int[4][] built by fillPermV. Row 0 is a reordering of the ag1 positions
         * and row 1 of the ag2 positions. Rows 2 and 3 are involved1 and involved2 with each
         * anchor replaced according to rows 0 and 1. All indices are in child numbering, because
         * the constructor stores its child-local parameters as given.
         */
        Vector agperm;

        /* Typing of this independent pair
         * Independent pair that has exactly 4 ligands
         * This type needs only neighbor chirality checking
         */
        public static final int TYPE_FOURLIGANDS = 1;

        /**
         * Independent pair of the anchors that has less than 4 items + additional
         * ligands so that in total 4 are linked to the anchor base.
         */
        public static final int TYPE_FOURWITHADDITIONAL = 2;

        /**
         * Stays -1 unless the constructor finds exactly four involved atoms, or fewer plus enough
         * common HP neighbours of the anchor base. checkChirality4 returns null for -1.
         */
        int type = -1;

        /**
         * check chirality for the four ligands
         * 
         * @param c1 coordinates in 1
         * @param c2 coordinates in 2
         * @param perm1 permutation in 1
         * @param perm2 permutation in 2
         * @return the choices with matching chirality, or null
         */
        public BitSet checkChirality4(double[][] c1, double[][] c2, int[] perm1, int[] perm2,
                int[] nripc) {
            // For each choice (all of them, or only those listed in nripc) it reorders the
            // involved atoms by rows 2 and 3. It then classifies the four ligands around the
            // anchor base in each child through the HP permutations, and keeps the choice when
            // both children give the same Tetrahedron result. A mismatch where one side has no
            // parity throws. Null is returned for an untyped pair, when the unpermuted arrangement
            // has no parity on at least one side, or when nothing matches. The bits are choice
            // indices, not positions in nripc.
            if (CleanArgs.doVerbose()) {
                CleanArgs.verbose("CheckChirality4");
            }
            if (!(type == IndependentPair.TYPE_FOURLIGANDS || type == IndependentPair.TYPE_FOURWITHADDITIONAL)) {
                if (CleanArgs.doVerbose()) {
                    CleanArgs.verbose("Type can not be checked for chirality4");
                }
                return null;
            }
            // 4 atoms forced
            int[] iv1 = involved1, iv2 = involved2;
            // For the type with additional ligands, the involved atoms are followed by aa atoms.
            // The constructor sets this type only when involved1.length plus aa.length reaches 4,
            // so the padding has enough atoms.
            if (type == IndependentPair.TYPE_FOURWITHADDITIONAL) {
                iv1 = new int[4];
                iv2 = new int[4];
                for (int i = 0; i < involved1.length; i++) {
                    iv1[i] = involved1[i];
                    iv2[i] = involved2[i];
                }
                for (int i = involved1.length; i < 4; i++) {
                    iv1[i] = aa1[i - involved1.length];
                    iv2[i] = aa2[i - involved2.length];
                }
            }
            // first chirality check is carried out
            int ct1 = Tetrahedron.checkConfiguration(
                    c1[perm1[iv1[0]]], c1[perm1[iv1[1]]], c1[perm1[iv1[2]]],
                    c1[perm1[iv1[3]]], c1[perm1[ab1]]);
            int ct2 = Tetrahedron.checkConfiguration(
                    c2[perm2[iv2[0]]], c2[perm2[iv2[1]]], c2[perm2[iv2[2]]],
                    c2[perm2[iv2[3]]], c2[perm2[ab2]]);
            if (CleanArgs.doVerbose()) {
                CleanArgs.verbose("ct1=" + ct1 + " ct2=" + ct2);
            }
            // check if parity is irrepairable
            if (ct1 == Tetrahedron.TYPE_NOPARITY || ct2 == Tetrahedron.TYPE_NOPARITY) {
                return null;
            }
            // now parity can be repaired with reordering
            BitSet parb1 = new BitSet(getChoicesSize());
            BitSet parb2 = new BitSet(getChoicesSize());
            // ret contains all permutations which results in an appropriate chirality
            BitSet ret = new BitSet(getChoicesSize());
            // scan all of the reordered permutations
            for (int i = 0; i < (nripc == null ? getChoicesSize() : nripc.length); i++) {
                int[][] p = (int[][]) agperm.get(nripc == null ? i : nripc[i]);
                // load 4 atom permutations to iv1/iv2
                if (type == IndependentPair.TYPE_FOURLIGANDS) {
                    iv1 = p[2];
                    iv2 = p[3];
                } else {
                    for (int j = 0; j < involved1.length; j++) {
                        iv1[j] = p[2][j];
                        iv2[j] = p[3][j];
                    }
                }
                int t1 = Tetrahedron.checkConfiguration(
                        c1[perm1[iv1[0]]], c1[perm1[iv1[1]]], c1[perm1[iv1[2]]],
                        c1[perm1[iv1[3]]], c1[perm1[ab1]]);
                int t2 = Tetrahedron.checkConfiguration(
                        c2[perm2[iv2[0]]], c2[perm2[iv2[1]]], c2[perm2[iv2[2]]],
                        c2[perm2[iv2[3]]], c2[perm2[ab2]]);
                if (t1 == Tetrahedron.TYPE_PARITYB) {
                    parb1.set(i);
                }
                if (t2 == Tetrahedron.TYPE_PARITYB) {
                    parb2.set(i);
                }
                if (t1 == t2) {
                    // same parity, just set it and step on
                    ret.set(nripc == null ? i : nripc[i]);
                } else {
                    // different parities where one has no parity can't be
                    if (t1 == Tetrahedron.TYPE_NOPARITY || t2 == Tetrahedron.TYPE_NOPARITY) {
                        throw new UnsupportedOperationException("Chirality mismatch");
                    }
                }
                if (CleanArgs.doVerbose()) {
                    CleanArgs.verbose("C#" + i + " t1=" + t1 + " t2=" + t2);
                }
            } // for scan through permutations
            if (ret.isEmpty()) {
                return null;
            } else {
                return ret;
            }
        }

        public int getChoicesSize() {
            return agperm.size();
        }

        /**
         * Permutate srcPerm by the p permutation (corresponding to choice of the given instance)
         * SrcPermutation should be all non-negative integers, the targPerm should be all -1's
         * 
         * @param choice index of permutation
         */
        public void permutate(int choice, int[] srcPermA, int[] srcPermB, int[] targPermA, int[] targPermB) {
            // For every ag1 item, writes the source position of the item chosen by row 0; for
            // every ag2 item, the one chosen by row 1. The partner of a non-overlapping item in
            // the other child is pinned to its own source position. Overlapping items are skipped
            // there because the other loop writes that slot, and writing it twice would trip the
            // overwrite check. Target slots must be negative on entry.
            int[][] p = (int[][]) agperm.get(choice);
            if (CleanArgs.doVerbose()) {
                CleanArgs.verbose(
                        "Permutate independent group",
                        "choice    #" + choice + "<BR>" + "p:         " + U.toString(p) + "<BR>" + "ag1:       "
                                + U.sel(ag1) + "<BR>" + "ag1in2:    " + U.sel(ag1in2) + "<BR>" + "ag1a2:     "
                                + U.sel(ag1a2) + "<BR>" + "ag2:       " + U.sel(ag2) + "<BR>" + "ag2in1:    "
                                + U.sel(ag2in1) + "<BR>" + "ag2a1:     " + U.sel(ag2a1) + "<BR>" + "srcPermA:  "
                                + U.sel(srcPermA) + "<BR>" + "targPermA: " + U.sel(targPermA) + "<BR>"
                                + "srcPermB:  " + U.sel(srcPermB) + "<BR>" + "targPermB: " + U.sel(targPermB));
            }
            for (int i = 0; i < ag1.length; i++) {
                if (targPermA[ag1[i]] >= 0) {
                    throw new IndexOutOfBoundsException("Target permutation overwritten.");
                }
                targPermA[ag1[i]] = srcPermA[ag1[p[0][i]]];
                // only the not overlapping items of ag1 are used!!
                if (!ag1a2.get(i)) {
                    if (targPermB[ag1in2[i]] >= 0) {
                        throw new IndexOutOfBoundsException("Target permutation overwritten.");
                    }
                    targPermB[ag1in2[i]] = srcPermB[ag1in2[i]];
                }
            }
            for (int i = 0; i < ag2.length; i++) {
                if (targPermB[ag2[i]] >= 0) {
                    throw new IndexOutOfBoundsException("Target permutation overwritten.");
                }
                targPermB[ag2[i]] = srcPermB[ag2[p[1][i]]];
                if (!ag2a1.get(i)) {
                    if (targPermA[ag2in1[i]] >= 0) {
                        throw new IndexOutOfBoundsException("Target permutation overwritten.");
                    }
                    targPermA[ag2in1[i]] = srcPermA[ag2in1[i]];
                }
            }
        }

        /**
         * Sum of the normalized distance errors of the anchors and directors for a choice
         * 
         * @param ac1 coords in 1
         * @param ac2 coords in 2
         * @param ch choice index
         */
        private double getOverlapError(double[][] ac1, double[][] ac2, int ch) {
            // set permutation arrays
            int[][] perm = (int[][]) agperm.get(ch);
            // Builds identity position maps in which only the anchor group items are permuted by
            // the choice. It then sums V.normDistSq over every ag1 anchor and every ad1 director,
            // comparing each one's place relative to the anchor base in child 1 with its partner's
            // place relative to the base in child 2. ag2 items enter the sum only through those
            // ag1in2 partners that lie in ag2. Callers treat the smallest sum as the best choice.
            int[] f1p = U.gen(ac1.length);
            int[] f2p = U.gen(ac2.length);
            for (int j = 0; j < ag1.length; j++) {
                f1p[ag1[j]] = ag1[perm[0][j]];
            }
            for (int j = 0; j < ag2.length; j++) {
                f2p[ag2[j]] = ag2[perm[1][j]];
            }
            double err = 0;
            for (int j = 0; j < ag1.length; j++) {
                err += V.normDistSq(
                        ac1[f1p[ag1[j]]], ac1[f1p[ab1]],
                        ac2[f2p[ag1in2[j]]], ac2[f2p[ab2]]);
            }
            for (int j = 0; j < ad1.length; j++) {
                err += V.normDistSq(
                        ac1[f1p[ad1[j]]], ac1[f1p[ab1]],
                        ac2[f2p[ad1in2[j]]], ac2[f2p[ab2]]);
            }
            return err;
        }

        /**
         * Do permutation for ac1 and ac2 3-dimensional coordinates of the IPC
         */
        public void permutate(double[][] ac1, double[][] ac2, int ch) {
            // set permutation arrays
            int[][] perm = (int[][]) agperm.get(ch);
            // Reorders the row references of ac1 and ac2 in place by the choice's position maps.
            // The row arrays themselves are moved, not copied, so the caller's arrays end up in
            // the permuted order.
            int[] f1p = U.gen(ac1.length);
            int[] f2p = U.gen(ac2.length);
            for (int j = 0; j < ag1.length; j++) {
                f1p[ag1[j]] = ag1[perm[0][j]];
            }
            for (int j = 0; j < ag2.length; j++) {
                f2p[ag2[j]] = ag2[perm[1][j]];
            }
            // The snapshot is needed because rows are read from positions that the loop below
            // overwrites.
            double[][] tmp1 = new double[ac1.length][];
            for (int i = 0; i < tmp1.length; i++) {
                tmp1[i] = ac1[i];
            }
            for (int i = 0; i < tmp1.length; i++) {
                ac1[i] = tmp1[f1p[i]];
            }
            double[][] tmp2 = new double[ac2.length][];
            for (int i = 0; i < tmp2.length; i++) {
                tmp2[i] = ac2[i];
            }
            for (int i = 0; i < tmp2.length; i++) {
                ac2[i] = tmp2[f2p[i]];
            }
        }

        /**
         * Get the overlap error for each of the permutations and return the choices
         * close to the minimal one
         */
        public int[] findBestOverlaps(double[][] ac1, double[][] ac2) {
            // Returns every choice whose error is at most 1.1 times the smallest error plus 0.5.
            // Example: errors 0.2, 0.8 and 2.0 give a limit of 0.72, so only choice 0 is kept;
            // errors 1.0 and 1.5 give 1.6 and keep both. Through getIndepBestOverlaps,
            // fuseConformers uses this list as the candidate choices of the two-step strategy.
            if (CleanArgs.doVerbose()) {
                CleanArgs.verbose("Find best overlap permutations");
            }
            double[] errs = new double[getChoicesSize()];
            double besterr = -1;
            for (int i = 0; i < getChoicesSize(); i++) {
                double err = getOverlapError(ac1, ac2, i);
                errs[i] = err;
                if (i == 0 || err < besterr) {
                    besterr = err;
                }
                if (CleanArgs.doVerbose()) {
                    CleanArgs.verbose("Err #" + i + ": " + err);
                }
            }
            besterr = besterr * 1.1 + 0.5;
            IntVector ret = new IntVector();
            for (int i = 0; i < errs.length; i++) {
                if (errs[i] <= besterr) {
                    ret.add(i);
                }
            }
            if (CleanArgs.doVerbose()) {
                CleanArgs.verbose("Besterr: " + besterr + " ret: " + U.sel(ret.toArray()));
            }
            return ret.toArray();
        }

        /**
         * Permutate the coordinates by the choice with the best overlap
         * (sum distance diff of paired anchors)
         * 
         * @param ac1 the coordinates in 1
         * @param ac2 the coordinates in 2
         */
        public void findBestOverlap(double[][] ac1, double[][] ac2) {
            // Evaluates every choice and applies the first one with the smallest error to ac1 and
            // ac2 in place. Later choices with an equal error do not replace it.
            if (CleanArgs.doVerbose()) {
                CleanArgs.verbose("Find best overlap");
            }
            int[] bestp1 = new int[ac1.length];
            int[] bestp2 = new int[ac2.length];
            // store the smallest error
            double besterr = -1;
            int bestch = -1; // choice index of smallest error
            for (int i = 0; i < getChoicesSize(); i++) {
                double err = getOverlapError(ac1, ac2, i);
                if (besterr < 0 || (besterr > err)) {
                    besterr = err;
                    bestch = i;
                }
                if (CleanArgs.doVerbose()) {
                    CleanArgs.verbose("Check choice " + i + " err=" + err);
                }

            } // for all permutations
            this.permutate(ac1, ac2, bestch);
        }

        /**
         * get the non-isomorphic choices of this pair
         */
        public int[] findNonRedundants(double[][] c1, double[][] c2, int[] perm1, int[] perm2,
                SimpleCanceller c) {
            // Joins the choices found redundant in child 1 and in child 2 and returns the
            // remaining choice indices. A choice is dropped when either child shows it equivalent
            // to an earlier one.
            debugPrintout debug = CleanArgs.getDebug();
            if (debug != null) {
                debug.incLevel("Find redundant IPC choices");
            }
            BitSet r1 = findAutoisomorphs(0, builder1.getFragment().getFragMol(), c1, mam1
                    .getHPAtoms(), perm1, c);
            BitSet r2 = findAutoisomorphs(1, builder2.getFragment().getFragMol(), c2, mam2
                    .getHPAtoms(), perm2, c);
            if (debug != null) {
                debug.decLevel();
            }
            r1.or(r2);
            int[] ret = U.remove(U.gen(getChoicesSize()), U.collectSets(r1));

            if (CleanArgs.doVerbose()) {
                CleanArgs.verbose("IpcRedundant frag 1: " + (r1 == null ? "NULL" : U.sel(U.collectSets(r1))));
                CleanArgs.verbose("IpcRedundant frag 2: " + (r2 == null ? "NULL" : U.sel(U.collectSets(r2))));
                CleanArgs.verbose("ret: " + U.sel(ret));
            }
            return ret;
        }

        /**
         * For a given fragment (f = 0 or 1) with given hp permutation indicate the isomorphic
         * configurations corresponding to the anchor choices.
         */
        public BitSet findAutoisomorphs(int f, myMolecule frag, double[][] fc, int[] hpatoms, int[] hpperm,
                SimpleCanceller c) {
            debugPrintout debug = CleanArgs.getDebug();

            // Only the row for child f is compared. A choice whose row equals an earlier choice's
            // row inherits that result without a search. Otherwise the target coordinates put the
            // anchors in the order of choice i on top of the HP-permuted coordinates, and the
            // query coordinates do the same for each earlier distinct choice j. A frozen 3D
            // self-match (HP atoms and anchors fixed, 0.1 tolerance) that succeeds marks i
            // redundant. Fewer than two anchors allow no reordering, so an empty set is returned;
            // cancellation also returns an empty set.
            int[] ag = f == 0 ? ag1 : ag2;
            if (CleanArgs.doVerbose()) {
                CleanArgs.verbose("Find autoisomorphs, ag=" + U.sel(ag));
                CleanArgs.verbose("HP atoms=" + U.sel(hpatoms));
                CleanArgs.verbose("HPperm=" + U.sel(hpperm));
            }
            BitSet ret = new BitSet();
            if (ag.length < 2) {
                if (CleanArgs.doVerbose()) {
                    CleanArgs.verbose("ag.length=" + ag.length + ", return null");
                }

                return ret;
            }

            Substructure3DSearch ss = new Substructure3DSearch();
            ss.setQuery(frag.getOriginalMolCopy());
            ss.setTarget(frag.getOriginalMolCopy());
            // set frozen hp match
            int[] fm = new int[fc.length];
            U.fill(fm, -1);
            for (int i = 0; i < hpatoms.length; i++) {
                fm[hpatoms[i]] = hpatoms[i];
            }
            for (int i = 0; i < ag.length; i++) {
                fm[hpperm[ag[i]]] = hpperm[ag[i]];
            }
            ss.setFrozenMatch(fm);
            if (CleanArgs.doVerbose()) {
                CleanArgs.verbose("FM: " + U.sel(fm));
            }
            // match geometry with 0.1 tolerance
            ss.setIgnoreGeometryMatching(false, 0.1);
            double[][] qc = new double[fc.length][3];
            double[][] tc = new double[fc.length][3];
            // permutate coordinates by the hp permutation
            U.copyTo(fc, qc, hpperm);
            U.copyTo(fc, tc, hpperm);
            // Choice 0 serves only as a query and is never marked, so findNonRedundants always
            // keeps it.
            for (int i = 1; i < getChoicesSize(); i++) {
                if (c != null && c.isCancelled()) {
                    return new BitSet();
                }
        		// get permutation choice for target
                int[] pi = ((int[][]) agperm.get(i))[f];
                // check if it is already checked
                boolean pichecked = false;
                // A row shared with an earlier choice would repeat the same search.
                for (int j = 0; j < i; j++) {
                    if (U.equals(pi, ((int[][]) agperm.get(j))[f])) {
                        pichecked = true;
                        if (ret.get(j)) {
                            ret.set(i);
                        }
                        break;
                    }
                }
                if (pichecked) {
                    continue;
                }
                if (CleanArgs.doVerbose()) {
                    CleanArgs.verbose("Check ch i=" + i + ": " + U.sel(pi));
                }
                // load target
                U.copyTo(fc, tc, hpperm);
                for (int j = 0; j < ag.length; j++) {
                    // copy coordinates from the hp permutated molecule
                    // but we use the 'pi'th permutation of the query
                    U.copyTo(tc[hpperm[ag[j]]], fc[ag[pi[j]]]);
                }
                ss.setTargetCoordinates(tc);
                for (int j = 0; j < i; j++) {
                    // get query permutation
                    int[] pj = ((int[][]) agperm.get(j))[f];
                    if (U.equals(pi, pj)) {
                        continue;
                    }
                    // Only the first choice with a given row is used as a query; later copies
                    // would give the same answer.
                    boolean pjchecked = false;
                    for (int k = 0; k < j; k++) {
                        if (U.equals(pj, ((int[][]) agperm.get(k))[f])) {
                            pjchecked = true;
                            break;
                        }
                    }
                    if (pjchecked) {
                        continue;
                    }
                    if (CleanArgs.doVerbose()) {
                        CleanArgs.verbose("Check ch j=" + j + ": " + U.sel(pj));
                    }
                    // load query
                    U.copyTo(fc, qc, hpperm);
                    for (int k = 0; k < ag.length; k++) {
                        U.copyTo(qc[hpperm[ag[k]]], fc[ag[pj[k]]]);
                    }
                    ss.setQueryCoordinates(qc);
                    if (debug != null) {
                        frag.place3DApplet("Q", qc);
                        frag.place3DApplet("T", tc);
                    }
                    if (ss.findFirst()) {
                        ret.set(i);
                        if (CleanArgs.doVerbose()) {
                            CleanArgs.verbose("MATCH");
                        }
                        break;
                    }
                }
            }

            return ret;
        }

        /**
         * Enumerates rows 0 and 1 together, odometer style, as one sequence of positions with row
         * 1 varying fastest. Row 0 runs through every ordering of the ag1 positions. Row 1 runs
         * through the orderings of the ag2 positions in which the items overlapping ag1 keep their
         * original relative order. Example: two ag1 items, and two ag2 items that both overlap,
         * give {0,1} and {1,0} for row 0 but only {0,1} for row 1, so two entries. Rows 2 and 3
         * are derived from each finished combination.
         */
        void fillPermV() {
            agperm = new Vector();
            if (CleanArgs.doVerbose()) {
                CleanArgs.verbose("fillPermV()");
            }
            int[][] newp = new int[4][];
            newp[0] = new int[ag1.length];
            newp[1] = new int[ag2.length];
            int currp = 0;
            int currf = 0;
            if (newp[0].length == 0) {
                currf = 1;
            }
            // previous overlapping item index for each overlapping ag2 item
            int[] prevAg2a1 = new int[ag2.length];
            // Stays -1 for items that do not overlap, or that have no overlapping item before
            // them.
            for (int i = 0; i < prevAg2a1.length; i++) {
                prevAg2a1[i] = -1;
                if (ag2a1.get(i)) {
                    for (int j = i - 1; j >= 0; j--) {
                        if (ag2a1.get(j)) {
                            prevAg2a1[i] = j;
                            break;
                        }
                    }
                }
            }
            while (true) {
                boolean valid = false;
                while (true) {
                    if (newp[currf][currp] < newp[currf].length) {
                        // check for validity here
                        valid = true;
                        for (int i = 0; i < currp; i++) {
                            if (newp[currf][currp] == newp[currf][i]) {
                                valid = false;
                            }
                        }
                        // overlapping items of ag2 must keep their order
                        if (currf == 1 && prevAg2a1[currp] >= 0 && newp[1][prevAg2a1[currp]] > newp[1][currp]) {
                            valid = false;
                        }
                        if (valid) {
                            currp++;
                            if (currp >= newp[currf].length) {
                                currf++;
                                currp = 0;
                                // loop if an empty permutation line occurs
                                while (currf < 2 && newp[currf].length == 0) {
                                    currf++;
                                }
                            }
                            if (currf >= 2) {
                                valid = true;
                                break;
                            }
                            newp[currf][currp] = 0;
                        } else { // not valid
                            newp[currf][currp]++;
                        }
                    } else { // >= newp[currf].length)
                        // Every value at this position has been tried, so the search backs up one
                        // position, crossing from row 1 into the last position of row 0. Backing
                        // up out of row 0, or out of row 1 when row 0 is empty, ends the
                        // enumeration.
                        if (--currp < 0) {
                            if (currf == 0 || newp[0].length == 0) {
                                valid = false;
                                break;
                            }
                            currf--;
                            currp = newp[currf].length - 1;
                        }
                        newp[currf][currp]++;
                    } // end else
                } // inner loop
                if (valid) {
                    if (CleanArgs.doVerbose()) {
                        CleanArgs.verbose("Valid: ", U.toString(newp));
                    }
                    // Rows 2 and 3 start from the unpermuted involved lists, and each anchor is
                    // replaced by the anchor the permutation puts in its place.
                    newp[2] = U.clone(involved1);
                    newp[3] = U.clone(involved2);
                    // reorder involved atoms according to permutation
                    for (int i = 0; i < newp[2].length; i++) {
                        for (int j = 0; j < ag1.length; j++) {
                            if (newp[2][i] == ag1[j]) {
                                newp[2][i] = ag1[newp[0][j]];
                                break;
                            }
                        }
                        for (int j = 0; j < ag2.length; j++) {
                            if (newp[3][i] == ag2[j]) {
                                newp[3][i] = ag2[newp[1][j]];
                                break;
                            }
                        }
                    }
                    agperm.add(U.clone(newp));
                    // Advances the last position of the last non-empty row to search for the next
                    // combination.
                    currf = 1;
                    while (currf > 0 && newp[currf].length == 0) {
                        currf--;
                    }
                    currp = newp[currf].length - 1;
                    newp[currf][currp]++;
                } else {
                    if (CleanArgs.doVerbose()) {
                        CleanArgs.verbose("Not valid, exit loop");
                    }
                    break;
                } // not valid
            }
        }

        public void printout(debugPrintout debug) {
            debug.printB("Independent pair");
            debug.println("aamapcount: " + aamapcount);
            debug.println("ab1: " + ab1);
            debug.println("ab2: " + ab2);
            debug.println("type: " + type);
            debug.Tstart();
            debug.Trow();
            debug.TprintBC("Involved1:");
            for (int i = 0; i < involved1.length; i++) {
                debug.Tprint("" + involved1[i]);
            }
            debug.Trow();
            debug.TprintBC("Involved2:");
            for (int i = 0; i < involved2.length; i++) {
                debug.Tprint("" + involved2[i]);
            }
            if (aa != null) {
                debug.Trow();
                debug.TprintBC("aa:");
                for (int i = 0; i < aa.length; i++) {
                    debug.Tprint("" + aa[i]);
                }
                debug.Trow();
                debug.TprintBC("aa1:");
                for (int i = 0; i < aa.length; i++) {
                    debug.Tprint("" + aa1[i]);
                }
                debug.Trow();
                debug.TprintBC("aa2:");
                for (int i = 0; i < aa.length; i++) {
                    debug.Tprint("" + aa2[i]);
                }
            } else {
                debug.Trow();
                debug.TprintBC("aa/aa1/aa2:");
                debug.Tprint("null");
            }
            debug.Trow();
            debug.TprintBC("ag1:");
            for (int i = 0; i < ag1.length; i++) {
                debug.Tprint("" + ag1[i]);
            }
            debug.Trow();
            debug.TprintBC("ag1a2:");
            for (int i = 0; i < ag1.length; i++) {
                debug.Tprint(ag1a2.get(i) ? "+" : ".");
            }
            debug.Trow();
            debug.TprintBC("ag1in2:");
            for (int i = 0; i < ag1.length; i++) {
                debug.Tprint("" + ag1in2[i]);
            }
            debug.Trow();
            debug.TprintBC("ag2:");
            for (int i = 0; i < ag2.length; i++) {
                debug.Tprint("" + ag2[i]);
            }
            debug.Trow();
            debug.TprintBC("ag2a1:");
            for (int i = 0; i < ag2.length; i++) {
                debug.Tprint(ag2a1.get(i) ? "+" : ".");
            }
            debug.Trow();
            debug.TprintBC("ag2in1:");
            for (int i = 0; i < ag2.length; i++) {
                debug.Tprint("" + ag2in1[i]);
            }
            debug.Trow();
            debug.TprintBC("ad1:");
            for (int i = 0; i < ad1.length; i++) {
                debug.Tprint("" + ad1[i]);
            }
            debug.Trow();
            debug.TprintBC("ad1in2:");
            for (int i = 0; i < ad1in2.length; i++) {
                debug.Tprint("" + ad1in2[i]);
            }
            debug.Trow();
            debug.TprintBC("ad2:");
            for (int i = 0; i < ad2.length; i++) {
                debug.Tprint("" + ad2[i]);
            }
            debug.Trow();
            debug.TprintBC("ad2in1:");
            for (int i = 0; i < ad2.length; i++) {
                debug.Tprint("" + ad2in1[i]);
            }
            debug.Tstop();
            debug.printB("Anchor group permutations");
            debug.Tstart();
            debug.Trow();
            debug.TprintBC(ag1.length, "AG 1");
            debug.TprintBC(ag2.length, "AG 2");
            debug.TprintBC(involved1.length, "Involved1 p");
            debug.TprintBC(involved1.length, "Involved2 p");
            debug.Trow();
            for (int i = 0; i < ag1.length; i++) {
                debug.TprintBC("" + i);
            }
            for (int i = 0; i < ag2.length; i++) {
                debug.TprintBC("" + i);
            }
            for (int i = 0; i < agperm.size(); i++) {
                debug.Trow();
                int[][] p = (int[][]) agperm.get(i);
                for (int j = 0; j < 4; j++) {
                    for (int k = 0; k < p[j].length; k++) {
                        debug.Tprint("" + p[j][k]);
                    }
                }
            }
            debug.Tstop();
            builder1.getFragment().getFragMol().placeApplets("Frag1", new String[]{
                U.sel(ag1), U.sel(ad1)},
                    new String[]{"ag1", "ad1"});
            builder2.getFragment().getFragMol().placeApplets("Frag2", new String[]{
                U.sel(ag2), U.sel(ad2)},
                    new String[]{"ag2", "ad2"});

        }

        /**
         * Parameters are in child numbering and are stored as given. The anchor base comes from
         * the first ag1 atom, or from the first ag2 atom when ag1 is empty, and must be the same
         * shared atom in both children. The pair is typed for the chirality check and then
         * validated. The overlap flags are set before fillPermV, which reads them together with
         * involved1 and involved2.
         */
        public IndependentPair(int[] ag1, int[] ag2, int[] ad1, int[] ad2) {
            if (CleanArgs.doVerbose()) {
                CleanArgs.verbose("<B>new IndependentPair()</B>",
                        "ag1: " + U.sel(ag1) + "<BR>" +
                        "ag2: " + U.sel(ag2) + "<BR>" +
                        "ad1: " + U.sel(ad1) + "<BR>" +
                                "ad2: " + U.sel(ad2));
            }
            // store groups
            this.ad1 = ad1;
            this.ad2 = ad2;
            this.ag1 = ag1;
            this.ag2 = ag2;
            // Counts the overlapping anchors from side 1; the check below requires the same count
            // from side 2.
            aamapcount = ag1.length - ad2.length;
            // set indexes in overlapped membership
            ag1in2 = builder2.getCommand().getAtomsInv(builder1.getCommand().getAtoms(ag1));
            ag2in1 = builder1.getCommand().getAtomsInv(builder2.getCommand().getAtoms(ag2));
            ad1in2 = builder2.getCommand().getAtomsInv(builder1.getCommand().getAtoms(ad1));
            ad2in1 = builder1.getCommand().getAtomsInv(builder2.getCommand().getAtoms(ad2));
            // codify involved atom lists
            involved1 = U.append(ag1, ad1);
            involved2 = builder2.getCommand().getAtomsInv(builder1.getCommand().getAtoms(involved1));
            // bind anchor bases
            if (ag1.length > 0) {
                int b = builder1.getCommand().getAnchorBase(builder1.getCommand().getAtoms(ag1[0]));
                ab1 = builder1.getCommand().getAtomsInv(b);
                ab2 = builder2.getCommand().getAtomsInv(b);
            } else {
                int b = builder2.getCommand().getAnchorBase(builder2.getCommand().getAtoms(ag2[0]));
                ab1 = builder1.getCommand().getAtomsInv(b);
                ab2 = builder2.getCommand().getAtomsInv(b);
            }
            ab = builder1.getCommand().getAtoms(ab1);
            if (ab != builder2.getCommand().getAtoms(ab2)) {
                throw new UnsupportedOperationException("Anchor base mismatch");
            }
            // for 4-ligand there is automatically no additional atoms
            if (involved1.length == 4) {
                type = TYPE_FOURLIGANDS;
                if (CleanArgs.doVerbose()) {
                    CleanArgs.verbose("Type=4ligands");
                }
            } // < 4 ligands: look for additional HP neighbors of the anchor base
            else if (involved1.length < 4) {
                if (CleanArgs.doVerbose()) {
                    CleanArgs.verbose("Check for additionals");
                }
                IntVector additionalCandidates = new IntVector(10);
                myMolecule basemol = builder1.getOrigMol();
                // getHp1and2 reads mam1 and mam2, which initMAMs has created before any pair is
                // built.
                getHp1and2();
                // Candidate extra ligands are neighbours of the anchor base, in builder1's
                // original molecule, that belong to both children and to the common HP atoms.
                // Neighbours found in only one child are not counted.
                for (int i = 0; i < basemol.ctab[ab].length; i++) {
                    int nc = basemol.ctab[ab][i];
                    int nc1 = builder1.getCommand().getAtomsInv(nc);
                    int nc2 = builder2.getCommand().getAtomsInv(nc);
                    if (CleanArgs.doVerbose()) {
                        CleanArgs.verbose("Check #" + i + " nc=" + nc + " nc1=" + nc1 + " nc2=" + nc2);
                    }
                    if (nc1 < 0 && nc2 < 0) {
                        if (CleanArgs.doVerbose()) {
                            CleanArgs.verbose("Out of fragments");
                        }
                        continue;
                    }
                    if (nc1 >= 0 && nc2 >= 0) {
                        if (CleanArgs.doVerbose()) {
                            CleanArgs.verbose("Involved in both fragments");
                        }
                        if (U.contains(hp1and2, nc)) {
                            if (CleanArgs.doVerbose()) {
                                CleanArgs.verbose("HP candidate");
                            }
                            additionalCandidates.add(nc);
                        }
                        continue;
                    }
                    // involved in only one
                    if (CleanArgs.doVerbose()) {
                        CleanArgs.verbose("Involved in one of the fragments");
                    }
                } // for fill additional candidates from neighbors
                if (CleanArgs.doVerbose()) {
                    CleanArgs.verbose(additionalCandidates.size() + " candidates found");
                }
                if (involved1.length + additionalCandidates.size() >= 4) {
                    type = TYPE_FOURWITHADDITIONAL;
                    aa = additionalCandidates.toArray();
                    aa1 = builder1.getCommand().getAtomsInv(aa);
                    aa2 = builder2.getCommand().getAtomsInv(aa);
                    if (CleanArgs.doVerbose()) {
                        CleanArgs.verbose("aa: " + U.sel(aa) + " aa1: " + U.sel(aa1) + " aa2: " + U.sel(aa2));
                    }
                }
            } // if < 4 ligands
            if (ag1.length < 1 && ag2.length < 1) {
                throw new UnsupportedOperationException("Anchor group1 length=" + ag1.length +
                        " group2 length=" + ag2.length);
            }
            // Each side's anchors minus the other side's directors are the overlapping anchors, so
            // the two counts must agree. Example: ag1 of 3 atoms with ad2 of 1 leaves 2
            // overlapping anchors, so ag2 must have ad1.length + 2 atoms.
            if (ag1.length - ad2.length != ag2.length - ad1.length) {
                throw new UnsupportedOperationException("Anchor-anchor overlap count mismatch.");
            }
            // check if something is duplicated
            if (U.hasCommon(ag1) || U.hasCommon(ag2) || U.hasCommon(ad1) || U.hasCommon(ad2)) {
                throw new UnsupportedOperationException("Duplicate item(s) in groups");
            }
            if (U.hasCommon(ag1, ad1) || U.hasCommon(ag2, ad2)) {
                throw new UnsupportedOperationException("Common items in anchor/director groups");
            }
            // flag the anchors present in both groups
            ag1a2 = new BitSet();
            ag2a1 = new BitSet();
            for (int i = 0; i < ag1.length; i++) {
                int a1 = ag1[i];
                int a1in2 = ag1in2[i];
                if (U.contains(ag2, a1in2)) {
                    ag1a2.set(i);
                    ag2a1.set(U.indexOf(ag2, a1in2));
                }
            }
            // Must come last, because the enumeration reads the flags and the involved lists set
            // above.
            fillPermV();
        }// constructor

    } // independentPair

    /**
     * HP permutation pair of the two fragments
     */
    public class PermutationPair {

        /**
         * HP permutation of fragment 1
         */
        int[] perm1;

        /**
         * HP permutation of fragment 2
         */
        int[] perm2;

        /**
         * Indices of the stored permutations in mam1 and mam2
         */
        int perm1index = -1;
        /**
         * perm1index and perm2index are the permutation indices in mam1 and mam2. fuseConformers
         * checks them against the autoisomorph sets redP1 and redP2.
         */
        int perm2index = -1;

        /**
         * For each common HP atom, the pair of permutated atom indices in 1 and 2.
         */
        int[][] hpMapPairs = null;

        /**
         * Built on first use. For each common HP atom it holds the HP-permuted position in child 1
         * and in child 2. getHp1and2 is called first so that hp1and2 is filled before the In1/In2
         * caches read that field.
         */
        int[][] getHpMapPairs() {
            if (hpMapPairs == null) {
                int[] hp12 = getHp1and2();
                int[] hp1 = getHp1and2In1();
                int[] hp2 = getHp1and2In2();
                hpMapPairs = new int[hp12.length][2];
                for (int i = 0; i < hpMapPairs.length; i++) {
                    hpMapPairs[i][0] = perm1[hp1[i]];
                    hpMapPairs[i][1] = perm2[hp2[i]];
                }
            }
            return hpMapPairs;
        }

        public PermutationPair(int[] perm1, int[] perm2, int perm1i, int perm2i) {
            this.perm1 = perm1;
            this.perm2 = perm2;
            perm1index = perm1i;
            perm2index = perm2i;
        }

        /**
         * Checks that every map pair of this instance also occurs among the other instance's
         * pairs, in any order. Both lists are built from the same common HP atom set, so they have
         * the same length.
         */
        public boolean sameMatch(PermutationPair o) {
            int[][] hpp1 = getHpMapPairs();
            int[][] hpp2 = o.getHpMapPairs();
            for (int i = 0; i < hpp1.length; i++) {
                boolean found = false;
                for (int j = 0; j < hpp2.length; j++) {
                    if (hpp1[i][0] == hpp2[j][0] && hpp1[i][1] == hpp2[j][1]) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Linear scan; initPermutationPairs calls it once per candidate combination.
         */
        public boolean foundSame(Vector v) {
            for (int i = 0; i < v.size(); i++) {
                if (sameMatch((PermutationPair) v.get(i))) {
                    return true;
                }
            }
            return false;
        }

        public String toString() {
            return perm1index + ": { " + U.sel(perm1) + "}; " + perm2index + ": {" + U.sel(perm2) + "}";
        }

        public void printout(debugPrintout w) {
            w.Tstart();
            w.Trow();
            w.TprintBC(perm1.length + 1, "Fragment 1 permutation (" + perm1index + ")");
            w.Trow();
            w.TprintBC("From");
            for (int i = 0; i < perm1.length; i++) {
                w.TprintC("" + i);
            }
            w.Trow();
            w.TprintBC("To");
            for (int i = 0; i < perm1.length; i++) {
                w.TprintC("" + perm1[i]);
            }
            w.Trow();
            w.TprintBC(perm2.length + 1, "Fragment 2 permutation (" + perm2index + ")");
            w.Trow();
            w.TprintBC("From");
            for (int i = 0; i < perm2.length; i++) {
                w.TprintC("" + i);
            }
            w.Trow();
            w.TprintBC("To");
            for (int i = 0; i < perm2.length; i++) {
                w.TprintC("" + perm2[i]);
            }
            getHpMapPairs();
            w.Trow();
            w.TprintBC(hpMapPairs.length, "HP map pairs");
            w.Trow();
            for (int i = 0; i < hpMapPairs.length; i++) {
                w.TprintC("" + hpMapPairs[i][0]);
            }
            w.Trow();
            for (int i = 0; i < hpMapPairs.length; i++) {
                w.TprintC("" + hpMapPairs[i][1]);
            }
            w.Tstop();
        }
    }

    /**
     * HP atoms of fragment 1
     */
    int[] hp1 = null;

    /**
     * HP atoms of fragment 2
     */
    int[] hp2 = null;

    /**
     * Atoms involved in the HP atoms of both fragments
     */
    int[] hp1and2 = null;

    /**
     * hp1and2 atoms in fragment 1
     */
    int[] hp1and2In1 = null;

    /**
     * hp1and2 atoms in fragment 2
     */
    int[] hp1and2In2 = null;
    int[][] anchorsIn1forAG2 = null;

    int[][] adirectorsIn1forAG2 = null;

    int[][] anchorsIn2forAG1 = null;

    int[][] adirectorsIn2forAG1 = null;

    /**
     * The HP caches read mam1 and mam2, so they can be used only after initMAMs.
     */
    int[] getHp1() {
        if (hp1 == null) {
            hp1 = mam1.getHPAtoms();
        }
        return hp1;
    }

    int[] getHp2() {
        if (hp2 == null) {
            hp2 = mam2.getHPAtoms();
        }
        return hp2;
    }

    int[] getHp1and2() {
        if (hp1and2 == null) {
            int[] hp1f = builder1.getCommand().getAtoms(getHp1());
            int[] hp2f = builder2.getCommand().getAtoms(getHp2());
            hp1and2 = U.and(hp1f, hp2f);
        }
        return hp1and2;
    }

    /**
     * Reads the hp1and2 field directly, so getHp1and2 must have run first. invokeFuse and
     * getHpMapPairs call it before this one.
     */
    int[] getHp1and2In1() {
        if (hp1and2In1 == null) {
            hp1and2In1 = builder1.getCommand().getAtomsInv(hp1and2);
        }
        return hp1and2In1;
    }

    int[] getHp1and2In2() {
        if (hp1and2In2 == null) {
            hp1and2In2 = builder2.getCommand().getAtomsInv(hp1and2);
        }
        return hp1and2In2;
    }

    /**
     * Puts both conformers into HP-permuted order, aligns the copies with JQuatFit over the common
     * HP atoms, and asks every independent pair for its near-best choices on these aligned copies.
     * Row j of the result lists candidate choice indices for entry j of independentPairs.
     */
    int[][] getIndepBestOverlaps(PermutationPair p, double[][] c1, double[][] c2) {
        debugPrintout debug = CleanArgs.getDebug();
        if (CleanArgs.doVerbose()) {
            CleanArgs.verbose("<B>Check for best overlaps</B>");
        }
        // best fit the coordinates according to the hp permutation
        double[][] permc1 = new double[c1.length][3];
        double[][] permc2 = new double[c2.length][3];
        U.copyTo(c1, permc1, p.perm1);
        U.copyTo(c2, permc2, p.perm2);
        if (debug != null) {
            builder1.getFragment().getFragMol().place3DApplet("Permutated c1", permc1);
            builder2.getFragment().getFragMol().place3DApplet("Permutated c2", permc2);
        }
        if (CleanArgs.doVerbose()) {
            CleanArgs.verbose("Initial alignment");
        }
        JQuatFit jq1 = new JQuatFit(permc1);
        double d = jq1.quatfit(permc2, new int[][]{
                hp1and2In1, hp1and2In2});
        if (CleanArgs.doVerbose()) {
            CleanArgs.verbose("HP alignment d: " + d);
        }
        if (debug != null) {
            builder1.getFragment().getFragMol().place3DApplets(
                    "Initial aligns", permc1, null,
                    builder2.getFragment().getFragMol(), permc2);
        }
        int[][] ret = new int[independentPairs.size()][];
        for (int j = 0; j < ret.length; j++) {
            IndependentPair ip = (IndependentPair) independentPairs.get(j);
            ret[j] = ip.findBestOverlaps(permc1, permc2);
        }
        return ret;
    }

    /**
     * Stretch anchors to the anchor-base - anchor distance of the other fragment
     * 
     * @param permc1
     * @param permc2
     * @param permv1 permutation for permc1, use null if permc1,... are already permutated.
     * @param permv2
     */
    void stretchAnchors(double[][] permc1, double[][] permc2, int[] permv1, int[] permv2) {
        // Moves each a1ad2 atom of child 1 along the line from its anchor base, so that its
        // distance from the base equals the same pair's distance in child 2. The same is then done
        // for the a2ad1 atoms of child 2, using child 1 lengths. Example: 1.5 from the base in
        // child 1 and 1.4 in child 2 puts the anchor 1.4 from the base, in the same direction.
        // Rows are overwritten in place. With permv1/permv2 given, positions go through them and
        // only atoms assigned on at least one side move; both must be given or both null.
        if (permv1 == null && permv2 != null || permv1 != null && permv2 == null) {
            throw new UnsupportedOperationException("permutation vector mismatch");
        }
        debugPrintout debug = CleanArgs.getDebug();
        for (int j = 0; j < a1ad2in1.length; j++) {
            if (permv1 == null || (permv1[a1ad2in1[j]] >= 0 || permv2[a1ad2in2[j]] >= 0)) {
                double[] anch = permc1[permv1 == null ? a1ad2in1[j] : permv1[a1ad2in1[j]]];
                double[] abase = permc1[permv1 == null ? a1ad2abIn1[j] : permv1[a1ad2abIn1[j]]];
                // length is from frag2
                double[] anch2 = permc2[permv2 == null ? a1ad2in2[j] : permv2[a1ad2in2[j]]];
                double[] abase2 = permc2[permv2 == null ? a1ad2abIn2[j] : permv2[a1ad2abIn2[j]]];
                double bl = Math.sqrt(V.vectLenSquare(anch2, abase2));
                double[] av = V.minus(anch, abase);
                V.normalize(av);
                av = V.dot(bl, av);
                av = V.plus(abase, av);
                U.copyTo(anch, av);
            }
        }
        for (int j = 0; j < a2ad1in2.length; j++) {
            if (permv1 == null || (permv1[a2ad1in1[j]] >= 0 || permv2[a2ad1in2[j]] >= 0)) {
                double[] anch = permc2[permv2 == null ? a2ad1in2[j] : permv2[a2ad1in2[j]]];
                double[] abase = permc2[permv2 == null ? a2ad1abIn2[j] : permv2[a2ad1abIn2[j]]];
                double[] anch2 = permc1[permv1 == null ? a2ad1in1[j] : permv1[a2ad1in1[j]]];
                double[] abase2 = permc1[permv1 == null ? a2ad1abIn1[j] : permv1[a2ad1abIn1[j]]];
                // length is from frag1 here
                double bl = Math.sqrt(V.vectLenSquare(anch2, abase2));
                double[] av = V.minus(anch, abase);
                V.normalize(av);
                av = V.dot(bl, av);
                av = V.plus(abase, av);
                U.copyTo(anch, av);
            }
        }
        if (debug != null) {
            builder1.getFragment().getFragMol().place3DApplet("Pc1-SA", permc1);
            builder2.getFragment().getFragMol().place3DApplet("Pc2-SA", permc2);
        }

    }

    /**
     * Calculate the merged coordinates of the aligned fragments, common atoms are averaged
     * and anchors are combined with the given weight
     * 
     * @param c1 is coordinate array in 1
     * @param c2 coordinate array in 2
     * @param anchorWeight weight of the anchor positions
     */
    double[][] mergeAligneds(double[][] c1, double[][] c2, double anchorWeight) {
        // Writes child 1 coordinates, then child 2 coordinates, into their fused positions. A
        // shared atom's slot then holds the child 2 value, which is averaged with the child 1
        // value. Unless anchorWeight is 0.5, each a1ad2 atom is then set from its child 1 and
        // child 2 positions by V.linComb with anchorWeight, and each a2ad1 atom from its child 2
        // and child 1 positions, overwriting their average. fuseConformers passes 0.1.
        double[][] c = new double[getCommand().getAtomCount()][3];
        for (int j = 0; j < frag1inFused.length; j++) {
            U.copyTo(c[frag1inFused[j]], c1[j]);
        }
        for (int j = 0; j < frag2inFused.length; j++) {
            U.copyTo(c[frag2inFused[j]], c2[j]);
        }
        for (int j = 0; j < commons.length; j++) {
            V.avgWriteBackToA(c[frag2inFused[commonsIn2[j]]], c1[commonsIn1[j]]);
        }
        // balance anchoring groups
        if (anchorWeight != 0.5) {
            for (int j = 0; j < a1ad2.length; j++) {
                double[] a1 = c1[a1ad2in1[j]];
                double[] ad2 = c2[a1ad2in2[j]];
                double[] res = c[frag1inFused[a1ad2in1[j]]];
                V.linComb(res, a1, ad2, anchorWeight);
            }
            for (int j = 0; j < a2ad1.length; j++) {
                double[] ad1 = c1[a2ad1in1[j]];
                double[] a2 = c2[a2ad1in2[j]];
                double[] res = c[frag2inFused[a2ad1in2[j]]];
                V.linComb(res, a2, ad1, anchorWeight);
            }
        }
        return c;
    }

    /**
     * Get the fused list of coordinates
     * finalc is a vector of double[][], these are the final coordinates
     * 
     * @param c1
     * @param c2
     * @param finalc vector of double[][] of the final coordinates
     * @return the build state
     */
    int fuseConformers(double[][] c1, double[][] c2, Vector finalc, BitSet redP1, BitSet redP2,
            int fusestrategy, boolean flipfr, double faweight, BuildCommandBase.BuildEffort effort) {
        // Loops over each kept HP permutation pair whose permutations are not
        // autoisomorph-redundant and, with flipfr, each of four bend variants. It picks candidate
        // choices for every independent and partial pair and walks every combination. For each one
        // it builds permv1/permv2 (common HP atoms, pair choices, then the angle-based rest of
        // partial pairs), fills the rest from the HP permutation, permutes the coordinates,
        // stretches anchors, aligns by weighted JQuatFit over all common atoms and adds the merged
        // result to finalc. It returns 3 on cancel, otherwise 1.
        debugPrintout debug = CleanArgs.getDebug();
        // fuse atom weights for SEL matching, faweight if
        // the atom is fused
        double[] selw = new double[selpairs[0].length];
        int[] faIn1 = builder1.getCommand().getAtomsInv(fcmd.getFuseAtoms());
        int[] faIn2 = builder2.getCommand().getAtomsInv(fcmd.getFuseAtoms());
        // Example: with faweight 100, which invokeFuse passes when there is one fuse atom, the
        // fuse atom pair weighs 100 against 1 for every other common pair.
        for (int i = 0; i < selw.length; i++) {
            selw[i] = 1;
            if (U.contains(faIn1, selpairs[0][i]) && U.contains(faIn2, selpairs[1][i])) {
                selw[i] = faweight;
            }
        }
        if (CleanArgs.doVerbose()) {
            CleanArgs.verbose("selw: " + U.sel(selw));
        }
        int[] permv1 = new int[builder1.getCommand().getAtomCount()];
        int[] permv2 = new int[builder2.getCommand().getAtomCount()];
        double[][] permc1 = new double[builder1.getCommand().getAtomCount()][3];
        double[][] permc2 = new double[builder2.getCommand().getAtomCount()][3];
        // Keeps the unbent inputs, so each bend variant starts from the original conformers rather
        // than from the previous variant.
        double[][] c1orig = c1, c2orig = c2;
        for (int i = 0; i < permutationPairs.size(); i++) {
            for (int flipct = 0; flipct < (flipfr ? 4 : 1); flipct++) {
                if (effort.isCancelled()) {
                    if (CleanArgs.doVerbose()) {
                        CleanArgs.verbose("CANCELLED");
                    }
                    return 3;
                }
                if (CleanArgs.doVerbose()) {
                    CleanArgs.verbose("Fusing ppair#" + i + " flipct=" + flipct);
                }
                PermutationPair p = (PermutationPair) permutationPairs.get(i);
                // skip permutations that are autoisomorphic to another one
                if (redP1.get(p.perm1index) || redP2.get(p.perm2index)) {
                    if (CleanArgs.doVerbose()) {
                        CleanArgs.verbose("REDUNDANT");
                    }
                    continue;
                }
                // bend the fuse regions
                if (flipfr) {
                    if (CleanArgs.doVerbose()) {
                        CleanArgs.verbose("Flip fuse region");
                    }
                    // Bit 1 of flipct gives the sign for child 1 and bit 0 the sign for child 2.
                    // flipct 0 to 3 give (+30,+30), (+30,-30), (-30,+30) and (-30,-30) degrees.
                    double f1f = 30 * ((flipct & 2) == 0 ? 1 : -1) * Math.PI / 180;
                    double f2f = 30 * ((flipct & 1) == 0 ? 1 : -1) * Math.PI / 180;
                    if (CleanArgs.doVerbose()) {
                        CleanArgs.verbose("Flip F1", "fuseAtomsIn1: " + U.sel(fuseAtomsIn1) + "<BR>"
                                + "p.perm1: " + U.sel(p.perm1) + "<BR>" + "permutated: "
                                + U.sel(U.permutate(fuseAtomsIn1, p.perm1)));
                    }
                    c1 = U.clone(c1orig);
                    PrincipalAxes pa1 = new PrincipalAxes(c1, U.permutate(fuseAtomsIn1, p.perm1));
                    if (debug != null) {
                        pa1.printout(debug, "pa1");
                    }
                    // The bent atoms are the fuse atoms plus their neighbours that have only one
                    // connection, so terminal atoms on the fuse region move with it. The axes come
                    // from the fuse atoms at their HP-permuted positions.
                    BitSet sel1 = new BitSet();
                    U.set(sel1, fuseAtomsIn1);
                    int[][] ctab1 = builder1.getFragment().getFragMol().ctab;
                    for (int j = 0; j < fuseAtomsIn1.length; j++) {
                        int aj = fuseAtomsIn1[j];
                        for (int k = 0; k < ctab1[aj].length; k++) {
                            int ak = ctab1[aj][k];
                            if (ctab1[ak].length == 1) {
                                sel1.set(ak);
                            }
                        }
                    }
                    pa1.bend(c1, U.collectSets(sel1), f1f, null);
                    if (debug != null) {
                        builder1.getFragment().getFragMol().place3DApplet("#1 bent", c1);
                    }
                    if (CleanArgs.doVerbose()) {
                        CleanArgs.verbose("Flip F2", "fuseAtomsIn2: " + U.sel(fuseAtomsIn2) + "<BR>"
                                + "p.perm2: " + U.sel(p.perm2) + "<BR>" + "permutated: "
                                + U.sel(U.permutate(fuseAtomsIn2, p.perm2)));
                    }
                    c2 = U.clone(c2orig);
                    PrincipalAxes pa2 = new PrincipalAxes(c2, U.permutate(fuseAtomsIn2, p.perm2));
                    if (debug != null) {
                        pa2.printout(debug, "pa2");
                    }
                    BitSet sel2 = new BitSet();
                    U.set(sel2, fuseAtomsIn2);
                    int[][] ctab2 = builder2.getFragment().getFragMol().ctab;
                    for (int j = 0; j < fuseAtomsIn2.length; j++) {
                        int aj = fuseAtomsIn2[j];
                        for (int k = 0; k < ctab2[aj].length; k++) {
                            int ak = ctab2[aj][k];
                            if (ctab2[ak].length == 1) {
                                sel2.set(ak);
                            }
                        }
                    }
                    pa2.bend(c2, U.collectSets(sel2), f2f, null);
                    if (debug != null) {
                        builder2.getFragment().getFragMol().place3DApplet("#2 bent", c2);
                    }
                }// if flippedfuse (bending with +-30 deg)
                // One position per pair, each starting at 0 for every HP pair and bend variant.
                int[] pipc = new int[partialIndependentPairs.size()];
                int[] ipc = new int[independentPairs.size()];
                int[][] nripcGeom = null, nrpipcGeom = null;
                int[][] nripcChir4 = null, nripcBestOL = null, nrpipcBestOL = null;
                int[][] nripc = null, nrpipc = null;
                // One-step strategy: independent pair choices are those that are geometrically
                // non-redundant in both children, further restricted to the chirality-consistent
                // ones when checkChirality4 gives a result. Partial pairs contribute their own
                // non-redundant choices.
                if (fusestrategy == FUSESTRATEGY_ONESTEP) {
                    if (nripcGeom == null) {
                        if (CleanArgs.doVerbose()) {
                            CleanArgs.verbose("Identify geometric IPC redundancy");
                        }
                        nripcGeom = new int[independentPairs.size()][];
                        for (int j = 0; j < ipc.length; j++) {
                            IndependentPair ip = (IndependentPair) independentPairs.get(j);
                            nripcGeom[j] = ip.findNonRedundants(c1, c2, p.perm1, p.perm2, effort);
                        }
                        if (CleanArgs.doVerbose()) {
                            CleanArgs.verbose("nripcGeom: " + U.toString(nripcGeom));
                        }

                    }
                    if (nripcChir4 == null) {
                        if (CleanArgs.doVerbose()) {
                            CleanArgs.verbose("Identify chirality4 based IPC redundancy");
                        }
                        nripcChir4 = new int[independentPairs.size()][];
                        for (int j = 0; j < ipc.length; j++) {
                            IndependentPair ip = (IndependentPair) independentPairs.get(j);
                            // Passing nripcGeom[j] limits the chirality scan to geometrically
                            // distinct choices; a null result leaves the list unchanged.
                            BitSet chr = ip.checkChirality4(c1, c2, p.perm1, p.perm2, nripcGeom[j]);
                            if (chr == null) {
                                nripcChir4[j] = nripcGeom[j];
                                if (CleanArgs.doVerbose()) {
                                    CleanArgs.verbose("chr[" + j + "]: null");
                                }
                            } else {
                                nripcChir4[j] = U.and(nripcGeom[j], U.collectSets(chr));
                                if (CleanArgs.doVerbose()) {
                                    CleanArgs.verbose("chr[ " + j + " ]: " + U.sel(U.collectSets(chr)));
                                }
                            }
                        }
                        if (CleanArgs.doVerbose()) {
                            CleanArgs.verbose("nripcChir4: " + U.toString(nripcChir4));
                        }
                    } // if nripc
                    nripc = nripcChir4;
                    if (nrpipcGeom == null) {
                        nrpipcGeom = new int[partialIndependentPairs.size()][];
                        for (int j = 0; j < nrpipcGeom.length; j++) {
                            nrpipcGeom[j] = ((PartialIndependentPair) partialIndependentPairs.get(j)).getNonRedundantChoices(
                                    builder1.getFragment(), builder2.getFragment(), c1, c2, p.perm1, p.perm2);
                            if (CleanArgs.doVerbose()) {
                                CleanArgs.verbose("nrpipcGeom[ " + j + " ]=" + U.sel(nrpipcGeom[j]));
                            }
                        }
                    } // if nrpipcGeom == null
                    // for onestep fuse only geometric permutation redundancy can be used!
                    nrpipc = nrpipcGeom;
                } else {
                    // twostep fuse implies best overlap
                    if (nripcBestOL == null) {
                        // Two-step strategy: each independent pair tries only the choices near its
                        // best overlap after HP alignment. Partial pairs get no enumerated choices
                        // and are resolved entirely by permutateFinal.
                        nripcBestOL = getIndepBestOverlaps(p, c1, c2);
                    }
                    nripc = nripcBestOL;
                    // for twostep fusion the partial independent pairs are not permutated
                    nrpipc = null;
                }
                // scan through the appropriate IPC and nrIPC list
                boolean hasmoreipc = true;
                // ipc and pipc are odometers of positions into nripc and nrpipc, with pipc as the
                // faster digit. Example: one independent pair with choices {0,2} and one partial
                // pair with choices {0,1,3} give six combinations: (0,0), (0,1), (0,3), (2,0),
                // (2,1), (2,3).
                while (hasmoreipc) {
                    if (CleanArgs.doVerbose()) {
                        CleanArgs.verbose("IPC: " + U.sel(ipc), "nripc: " + U.toString(nripc));
                        CleanArgs.verbose("PIPC: " + U.sel(pipc), "nrpipc: " + U.toString(nrpipc));
                    }
                    // start the permutations with the HP info
                    U.fill(permv1, -1);
                    U.fill(permv2, -1);
                    for (int j = 0; j < hp1and2.length; j++) {
                        permv1[hp1and2In1[j]] = p.perm1[hp1and2In1[j]];
                        permv2[hp1and2In2[j]] = p.perm2[hp1and2In2[j]];
                    }
                    if (CleanArgs.doVerbose()) {
                        CleanArgs.verbose(
                                "Filled HPHP map perm: " + U.sel(permv1) + "/" + U.sel(permv2),
                                "hp1and2: " + U.sel(hp1and2) + "<BR>" +
                                 "hp1and2in1: " + U.sel(hp1and2In1) + "<BR>" +
                                 "hp1and2in2: " + U.sel(hp1and2In2));
                    }
                    // permutate independent groups
                    for (int j = 0; j < ipc.length; j++) {
                        if (CleanArgs.doVerbose()) {
                            CleanArgs.verbose(
                                    "Permutate ip#" + j,
                                    "nripc: " + U.toString(nripc) + "<BR>" + "ipc:   " + U.sel(ipc));
                        }
                        IndependentPair ip = (IndependentPair) independentPairs.get(j);
                        // nripc[j][ipc[j]] turns the odometer position into an actual choice index
                        // of pair j.
                        ip.permutate(nripc[j][ipc[j]], p.perm1, p.perm2, permv1, permv2);
                    }
                    if (CleanArgs.doVerbose()) {
                        CleanArgs.verbose("Permutate indeps: " + U.sel(permv1) + "/" + U.sel(permv2));
                    }
                    // permutate directional ligands in the partial pair
                    if (nrpipc != null) {
                        for (int j = 0; j < pipc.length; j++) {
                            PartialIndependentPair pip = (PartialIndependentPair) partialIndependentPairs.get(j);
                            pip.permutate(nrpipc[j][pipc[j]], p.perm1, p.perm2, permv1, permv2);
                        } // for partial
                        if (CleanArgs.doVerbose()) {
                            CleanArgs.verbose("Permutated partials: " + U.sel(permv1) + "/" + U.sel(permv2));
                        }
                    } // if partial handling

                    // determine the remaining permutations of the partial pairs on prealigned coordinates
                    if (pipc.length > 0) {
                        if (CleanArgs.doVerbose()) {
                            CleanArgs.verbose("Identify remaining undetermined permutations");
                        }
                        // get number of determined atoms
                        int ct1 = U.countDifferent(permv1, -1);
                        int ct2 = U.countDifferent(permv2, -1);
                        // Each assignment writes one slot in each child, so the two counts must
                        // match; they also size pipmap.
                        if (ct1 != ct2) {
                            throw new UnsupportedOperationException("Atom map count mismatch");
                        }
                        int[][] pipmap = new int[2][ct1];
                        int j = 0;
                        // Walking the common atoms keeps the columns of pipmap paired: column j
                        // holds one atom's permuted position in child 1 and in child 2.
                        for (int k = 0; k < commons.length; k++) {
                            boolean d1 = permv1[commonsIn1[k]] >= 0;
                            boolean d2 = permv2[commonsIn2[k]] >= 0;
                            if (d1 != d2) {
                                throw new UnsupportedOperationException("Mapped atom mismatvh");
                            }
                            if (d1) {
                                pipmap[0][j] = permv1[commonsIn1[k]];
                                pipmap[1][j] = permv2[commonsIn2[k]];
                                j++;
                            }
                        }
                        if (CleanArgs.doVerbose()) {
                            CleanArgs.verbose("pipmap: " + U.toString(pipmap));
                        }
                        double[][] c1clone = U.clone(c1);
                        double[][] c2clone = U.clone(c2);
                        stretchAnchors(c1clone, c2clone, permv1, permv2);
                        JQuatFit jq = new JQuatFit(c1clone);
                        double d = jq.quatfit(c2clone, pipmap);
                        if (CleanArgs.doVerbose()) {
                            CleanArgs.verbose("Fit d=" + d);
                        }
                        if (debug != null) {
                            builder1.getFragment().getFragMol().place3DApplets(
                                    "PreAligns", c1clone, null,
                                    builder2.getFragment().getFragMol(), c2clone);
                        }
                        for (int k = 0; k < partialIndependentPairs.size(); k++) {
                            if (CleanArgs.doVerbose()) {
                                CleanArgs.verbose("Permutate final #" + k);
                            }
                            PartialIndependentPair pip = (PartialIndependentPair) partialIndependentPairs.get(k);
                            pip.permutateFinal(c1clone, c2clone, p.perm1, p.perm2, permv1, permv2);
                        }
                    } // if partial handling

                    // put back old permutations instead of -1 in permv's
                    for (int j = 0; j < permv1.length; j++) {
                        if (permv1[j] < 0) {
                            permv1[j] = p.perm1[j];
                        }
                    }
                    for (int j = 0; j < permv2.length; j++) {
                        if (permv2[j] < 0) {
                            permv2[j] = p.perm2[j];
                        }
                    }

                    if (CleanArgs.doVerbose()) {
                        CleanArgs.verbose("Permutation: " + U.sel(permv1) + "/" + U.sel(permv2));
                    }
                    U.copyTo(c1, permc1, permv1);
                    U.copyTo(c2, permc2, permv2);
                    if (debug != null) {
                        builder1.getFragment().getFragMol().place3DApplet("Pc1", permc1);
                        builder2.getFragment().getFragMol().place3DApplet("Pc2", permc2);
                    }
                    if (CleanArgs.doVerbose()) {
                        CleanArgs.verbose("Stretch anchors");
                    }
                    // permc1 and permc2 are already in permuted order, so no position maps are
                    // passed.
                    stretchAnchors(permc1, permc2, null, null);
                    if (CleanArgs.doVerbose()) {
                        CleanArgs.verbose("SelPairs: " + U.toString(selpairs));
                    }
                    JQuatFit jq = new JQuatFit(permc1);
                    // Weighted fit over all common atom pairs using selw; the fuse atoms dominate
                    // when faweight is large.
                    double d = jq.quatfit(permc2, selw, selpairs);
                    if (CleanArgs.doVerbose()) {
                        CleanArgs.verbose("d=" + d);
                    }
                    if (debug != null) {
                        builder1.getFragment().getFragMol().place3DApplet("Pc1-SAF", permc1);
                        builder2.getFragment().getFragMol().place3DApplet("Pc2-SAF", permc2);
                        builder1.getFragment().getFragMol().place3DApplets(
                                "Aligns", permc1, null,
                                builder2.getFragment().getFragMol(), permc2);
                    }
                    // An anchor weight of 0.1 makes mergeAligneds combine the anchor positions
                    // unevenly instead of keeping the plain average.
                    double[][] c = mergeAligneds(permc1, permc2, 0.1);
                    if (debug != null) {
                        getFragment().getFragMol().place3DApplet("fused", c);
                    }

                    finalc.add(c);
                    if (effort.isCancelled()) {
                        return 3;
                    }

                    if (CleanArgs.doVerbose()) {
                        CleanArgs.verbose("Add +1 to PIPC");
                    }
                    // The partial-pair odometer advances first; the independent-pair odometer
                    // moves only when it wraps back to all zeros. In two-step mode nrpipc is null,
                    // so only ipc advances.
                    if (nrpipc != null) {
                        boolean hasmorepipc = true;
                        if (pipc.length > 0) {
                            int pos = pipc.length - 1;
                            pipc[pos]++;
                            while (pipc[pos] >= nrpipc[pos].length) {
                                pipc[pos] = 0;
                                if (--pos < 0) {
                                    hasmorepipc = false;
                                    break;
                                }
                                pipc[pos]++;
                            }
                        } else {
                            hasmorepipc = false;
                        }
                        if (hasmorepipc) {
                            if (CleanArgs.doVerbose()) {
                                CleanArgs.verbose("PIPC incremented, skip IPC increment");
                            }
                            continue;
                        }
                    }
                    if (CleanArgs.doVerbose()) {
                        CleanArgs.verbose("Add +1 to IPC");
                    }
                    // When the first ipc digit wraps, every combination for this HP pair and bend
                    // variant has been produced.
                    if (ipc.length > 0) {
                        int pos = ipc.length - 1;
                        ipc[pos]++;
                        while (ipc[pos] >= nripc[pos].length) {
                            ipc[pos] = 0;
                            if (--pos < 0) {
                                hasmoreipc = false;
                                break;
                            }
                            ipc[pos]++;
                        }
                    } else {
                        hasmoreipc = false;
                    }

                } //scan though IPC's
            } // end for flippedfuse
        } //  for scan through permutation pairs
        // Returns 1 after all pairs and variants have been tried, whether or not any coordinates
        // were added.
        return 1;
    }

    /**
     * Do the fragment-fragment fusion, return a build state
     * @param confCt
     * @param effort
     */
    int invokeFuse(int confCt, BuildCommandBase.BuildEffort effort) {
        // Produces fused conformers for the next child pair and registers them. It returns 2 when
        // nextConformer yields no pair and 3 when fuseConformers reports cancellation. Otherwise
        // it returns 1, including when pending planar results are reported instead of fusing.
        // Descriptors are initialised only after the first pair exists, so by then both children
        // have been built at least once.
        if (CleanArgs.doVerbose()) {
            CleanArgs.verbose("invokeFuse()");
        }
        // if there are allplanars, then report them
        if (allPlanar != null && allPlanar.size() > 0) {
            if (CleanArgs.doVerbose()) {
                CleanArgs.verbose("Report allplanars");
            }
            reportAllPlanars();
            return 1;
        }
        debugPrintout debug = CleanArgs.getDebug();
        if (debug != null) {
            debug.incLevel("invokeFuse()");
        }
        double[][][] c1 = new double[1][][];
        double[][][] c2 = new double[1][][];
        if (debug != null) {
            debug.println("Invoke nextConformer()");
        }
        boolean ret = nextConformer(c1, c2, effort);
        if (!ret) {
            if (CleanArgs.doVerbose()) {
                CleanArgs.verbose("nextConformer() failed", "return from invokeFuse() with " + "FAIL state");
            }
            if (debug != null) {
                debug.decLevel();
            }

            return 2;
        }
        if (CleanArgs.doVerbose()) {
            CleanArgs.verbose("nextConformer() returned");
        }
        if (debug != null) {
            builder1.getFragment().getFragMol().place3DApplet("c1", c1[0]);
            builder2.getFragment().getFragMol().place3DApplet("c2", c2[0]);
        }

        // get fuse ligands
        if (fuseInvolvedAtoms == null || fcmd == null) {
            fcmd = (BuildSequence.BuildFuse) getCommand();
            fuseInvolvedAtoms = fcmd.getFuseInvolvedAtoms();
        }
        if (mam1 == null) {
            initDescriptors();
        }
        if (CleanArgs.doVerbose()) {
            CleanArgs.verbose("Look fo HP autoisomorphs");
        }
        BitSet redP1 = mam1.findAutoisomorphs(builder1.getFragment().getFragMol(), c1[0]);
        BitSet redP2 = mam2.findAutoisomorphs(builder2.getFragment().getFragMol(), c2[0]);
        if (CleanArgs.doVerbose()) {
            CleanArgs.verbose("Autoisomorphs in 1: " + U.sel(U.collectSets(redP1)));
            CleanArgs.verbose("Autoisomorphs in 2: " + U.sel(U.collectSets(redP2)));
        }
        // Two-step is used when more than two HP atoms are common to both children. The hp1and2
        // caches are filled here because fuseConformers and the pair classes read those fields
        // directly.
        int fusestrategy = FUSESTRATEGY_ONESTEP;
        int[] hp12 = getHp1and2();
        getHp1and2In1();
        getHp1and2In2();
        if (hp12.length > 2) {
            if (CleanArgs.doVerbose()) {
                CleanArgs.verbose("Use two step fuse strategy");
            }
            fusestrategy = FUSESTRATEGY_TWOSTEPFUSINGONLY;
        }
        // if only one fuse atom then increase its weight
        double faw = 1;
        // A single fuse atom would otherwise weigh the same as every other common atom in the fit.
        if (fcmd.getFuseAtoms().length == 1) {
            if (CleanArgs.doVerbose()) {
                CleanArgs.verbose("1 fuse atom");
            }
            faw = 100;
        }
        // try fuse for the first time
        Vector finalc = new Vector(), finalcOptReq = null;
        if (CleanArgs.doVerbose()) {
            CleanArgs.verbose("Invoke fuseConformers, strat=" + fusestrategy);
        }
        if (fuseConformers(c1[0], c2[0], finalc, redP1, redP2, fusestrategy, false, faw, effort) == 3) {
            if (debug != null) {
                debug.decLevel();
            }
            return 3;
        }
        // The results are accepted when V.hasMinSep reports a minimum separation of 0.2 among
        // them. Otherwise the two-step results are discarded and the one-step strategy is tried.
        boolean hasok = V.hasMinSep(finalc, 0.2);
        if (CleanArgs.doVerbose()) {
            CleanArgs.verbose("Returned. HasMinSep: " + hasok);
        }
        if (fusestrategy != FUSESTRATEGY_ONESTEP && !hasok) {
            // go to one step fuse
            fusestrategy = FUSESTRATEGY_ONESTEP;
            finalc.removeAllElements();
            if (CleanArgs.doVerbose()) {
                CleanArgs.verbose("New invoke using ONESTEP");
            }
            if (fuseConformers(c1[0], c2[0], finalc, redP1, redP2, fusestrategy, false, faw, effort) == 3) {
                if (debug != null) {
                    debug.decLevel();
                }
                return 3;
            }
            hasok = V.hasMinSep(finalc, 0.2);
            if (CleanArgs.doVerbose()) {
                CleanArgs.verbose("Returned. HasMinSep: " + hasok);
            }
        }
        // As a last resort the same strategy is rerun with bent fuse regions. These conformers go
        // to finalcOptReq and are registered with the optimization-required flag.
        if (!hasok) {
            if (CleanArgs.doVerbose()) {
                CleanArgs.verbose("Invoke onestep with fr bending");
            }
            if (finalcOptReq == null) {
                finalcOptReq = new Vector();
            }
            if (fuseConformers(c1[0], c2[0], finalcOptReq, redP1, redP2, fusestrategy, true, faw, effort) == 3) {
                if (debug != null) {
                    debug.decLevel();
                }
                return 3;
            }
            hasok = V.hasMinSep(finalc, 0.2);
            if (CleanArgs.doVerbose()) {
                CleanArgs.verbose("Returned. HasMinSep: " + hasok);
            }

        }
        // planar hack: if all fused conformers are planar, report twisted ones as well
        if (CleanArgs.doVerbose()) {
            CleanArgs.verbose("Check for planar fuse regions");
        }
        BuildSequence.BuildFuse cmd = (BuildSequence.BuildFuse) getCommand();
        // there needs to be at least 2 fuse atoms
        if (cmd.getFuseAtoms().length < 2) {
            if (CleanArgs.doVerbose()) {
                CleanArgs.verbose("<2 fuse atoms, no planar hack");
            }
        } else {
            // pv collects principal axes only while every fused conformer is planar within 0.3
            // over the common atoms. The first non-planar conformer discards the list, and an
            // empty finalc leaves pv null, so twisted variants are added only when all results are
            // planar.
            Vector pv = null;
            int[] commonsInFused = getCommand().getAtomsInv(commons);
            if (CleanArgs.doVerbose()) {
                CleanArgs.verbose("CommonsInFused: " + U.sel(commonsInFused));
            }
            for (int i = 0; i < finalc.size(); i++) {
                StringBuffer vb = CleanArgs.doVerbose() ? new StringBuffer() : null;
                Drawer d = debug == null ? null : new Drawer();
                boolean planar = V.isPlanar(0.3, (double[][]) finalc.get(i), commonsInFused, vb, d);
                if (vb != null) {
                    CleanArgs.verbose("planar: " + planar, vb.toString());
                }
                if (d != null) {
                    d.placeApplet(debug, "Planar check");
                }
                if (!planar) {
                    if (CleanArgs.doVerbose()) {
                        CleanArgs.verbose("Not all planar");
                    }
                    pv = null;
                    break;
                }// if not planar
                // add planar info
                PrincipalAxes pa = new PrincipalAxes((double[][]) finalc.get(i), fuseAtomsInFused);
                if (debug != null) {
                    pa.printout(debug, "PA for planar hack ");
                }
                if (pv == null) {
                    pv = new Vector();
                }
                pv.add(pa);
            }
            // The planar axes are queued and reported at once; reportAllPlanars empties allPlanar
            // afterwards.
            if (pv != null) {
                if (allPlanar == null) {
                    allPlanar = new Vector();
                }
                for (int i = 0; i < pv.size(); i++) {
    		        allPlanar.add(pv.get(i));
                }
                reportAllPlanars();
            }
        }
        // register conformer(s)
        if (finalc != null) {
            // Plain fused conformers are registered as they are; the bent ones follow with the
            // optimization-required flag.
            for (int i = 0; i < finalc.size(); i++) {
                double[][] c = (double[][]) finalc.get(i);
                FragmentConformer fc = new FragmentConformer(getFragment(), c);
		        registerConformer(fc);
            }
        }
        if (finalcOptReq != null) {
            for (int i = 0; i < finalcOptReq.size(); i++) {
                double[][] c = (double[][]) finalcOptReq.get(i);
                FragmentConformer fc = new FragmentConformer(getFragment(), c);
                fc.setOptimizationRequired();
                registerConformer(fc);
            }
        }
        if (debug != null) {
            debug.decLevel();
        }
        return 1;
    }

    /**
     * Report twisted variants of the planar conformers, with the optimization required flag.
     */
    void reportAllPlanars() {
        // For every queued PrincipalAxes it registers two twisted copies of the planar fused
        // coordinates. In the first, child 1's own atoms (neither fuse atoms nor a1ad2) turn by f
        // one way and child 2's own atoms turn the other way; the second uses the opposite signs.
        // Every copy is flagged as requiring optimization, and the queue is cleared so each planar
        // result is reported once.
        debugPrintout debug = CleanArgs.getDebug();
        int[] f1nc = U.remove(builder1.getCommand().getAtoms(), fuseAtoms);
        f1nc = U.remove(f1nc, a1ad2);
        f1nc = getCommand().getAtomsInv(f1nc);
        int[] f2nc = U.remove(builder2.getCommand().getAtoms(), fuseAtoms);
        f2nc = U.remove(f2nc, a2ad1);
        f2nc = getCommand().getAtomsInv(f2nc);
        if (CleanArgs.doVerbose()) {
            CleanArgs.verbose(
                    "f1nc: " + U.sel(f1nc) + " f2nc: " + U.sel(f2nc) + " hp1and2: " + U.sel(hp1and2) + " fuseAtoms: "
                            + U.sel(fuseAtoms));
        }
        // 15 degrees in radians
        double f = 0.2617993877991494;
        for (int i = 0; i < allPlanar.size(); i++) {
            PrincipalAxes pa = (PrincipalAxes) allPlanar.get(i);
            double[][] c = pa.getAllC();
            // twist the two fragments in opposite directions, both ways
            for (int j = 2; j < 4; j++) {
                double[][] cc = U.clone(c);
                Drawer d = null;
                switch (j) {
                    case 0:
                        throw new UnsupportedOperationException();

                    case 1:
                        throw new UnsupportedOperationException();

                    case 2:
                        if (debug != null) {
                            d = new Drawer();
                        }
                        pa.twist(cc, f1nc, f, d);
                        if (debug != null) {
                            d.placeApplet(debug, "twist1");
                        }
                        if (debug != null) {
                            d = new Drawer();
                        }
                        pa.twist(cc, f2nc, -f, d);
                        if (debug != null) {
                            d.placeApplet(debug, "twist2");
                        }
                        break;
                    case 3:
                        if (debug != null) {
                            d = new Drawer();
                        }
                        pa.twist(cc, f1nc, -f, d);
                        if (debug != null) {
                            d.placeApplet(debug, "twist3");
                        }
                        if (debug != null) {
                            d = new Drawer();
                        }
                        pa.twist(cc, f2nc, f, d);
                        if (debug != null) {
                            d.placeApplet(debug, "twist4");
                        }
                        break;
                } // switch for twists
                if (debug != null) {
                    getFragment().getFragMol().place3DApplet("Transformed", cc);
                }
                FragmentConformer fc = new FragmentConformer(getFragment(), cc);
                fc.setOptimizationRequired();
		        registerConformer(fc);
            }
        }
        // Clearing the queue keeps the shortcut at the start of invokeFuse from reporting the same
        // planar results again.
        allPlanar.removeAllElements();
    }
}

package beldetia.marvin.alignment;

import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.Molecule;

import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is the main class for flexible alignment.
 * Usage:
 * add more molecules and link them with constraints,
 * findFirst to set up all the necessary stuffs
 * findNext to optimize them
 *
 */
class FlexibleAlignmentBase<INT extends InternalLikeConstraint, EXT extends ExternalLikeConstraint, MOL extends AlignmentMolecule> {

    /**
     * The alignment is finished at this gradient rms.
     */
    public static final double NORMAL_LIMIT = 0.001;
    /**
     * The alignment is finished at this gradient rms length multiplied by rms function value.
     */
    public static final double DF6LIMIT = 0.000010;
    
    public static final double EXACT_MATCH = 0.010;
    
    public static final double USER_CONSTRAINT_MATCH = 0.010;
    
    /**
     * no proximity is used at all for computation
     */
    public static final int NO_PROXIMITY = 0;
    /**
     * every molecule is aligned on the free atoms of the others
     */
    public static final int PROXIMITY_FROM_THE_BEGINNING = 1;
    /**
     * identical molecules are not aligned against each others free atoms, but rigid ones are
     */
    public static final int PROXIMITY_IF_NEEDED = 2;
    /**
     * The position of the free atoms are recalculated at every step
     */
    public static final int PROXIMITY_FORCED_AFTER = 3;
    /**
     * The simplest but the quickest alignment.
     */
    public static final int DIHEDRALS_ONLY = 1;
    /**
     * dihedrals optimized together with a quaternion fit
     */
    public static final int DIHEDRALS_WITH_QUATFIT = 2;
    /**
     * every atom could be aligned against each others even if they are rigid
     * without this there is no determined position for them.
     */
    public static final int DIHEDRALS_WITH_6DF = 3;
    /**
     * Default limit of the rotatable bond count in rings.
     */
    public static final int ROTATABLE_BONDS_IN_RINGS = 4;

    public static final int ROTATABLE_RING_SIZE = 8;
    /**
     * simple comparisons are made between atoms
     */
    public static final int PROX_POT_SIMPLE = 0;
    /**
     * the Esolve Script is used
     */
    public static final int PROX_POT_COMPLICATED = 1;


    /**
     * Quadratic potential is used for g score. The created force has the maximum equal to 2.
     */
    public static final int QUADRATIC_POT = 0;
    /**
     * Bowl potential is used for g score.
     */
    public static final int BOWL_POT = 1;
    /**
     * Gaussian potential is used for g score.
     */
    public static final int GAUSSIAN_POT = 2;
    /**
     * Gaussian' potential is used for g score.
     */
    public static final int GAUSSIAN_D_POT = 3;
    /**
     * Exponential potential is used for g score.
     */
    public static final int EXP_POT = 4;
    /**
     * If it is true the molecule is flexible if it is not in cycle or the next bond count is less
     * then rotatableBondsInRings.
     */
    boolean treatRingAsFlexible = false;
    /**
     * if the rotatable bond count is no more then rotatableBondsInRings
     */
    int rotatableBondsInRings = ROTATABLE_BONDS_IN_RINGS;
    /**
     * the maximal size of ring with flexible bond
     */
    int rotatableRingSize = ROTATABLE_RING_SIZE;
    private long startTime;
    /**
     * If the molecule is flexible and randomize == true dihedral values
     * get some random generated values 0 to 2 Pi. 
     */
    private boolean randomize = false;
    /**
     * The proximities of free atoms of molecules can be:
     * NO_PROXIMITY,
     * PROXIMITY_FROM_THE_BEGINNING,
     * PROXIMITY_IF_NEEDED,
     * PROXIMITY_FORCED_AFTER
     */
    private int proximityScheme = PROXIMITY_IF_NEEDED;
    /**
     * DIHEDRALS_ONLY, DIHEDRALS_WITH_QUATFIT or DIHEDRALS_WITH_6DF
     */
    private int alignmentScheme = DIHEDRALS_WITH_QUATFIT;
    /**
     * find first can only be used once. After this we should use find next.
     */
    boolean canFindFirstRun = true;
    private int stepLimit = -1;
    private int timeLimit = -1;
    private boolean wishCancel = true;
    Visualizer vis = null;
    /**
     * the molecules comprising this alignment job
     */
    MoleculeList<MOL> molecules;
    /**
     * the list of internal constraints
     */
    AssignedConstraintList<INT> internals;
    /**
     * the list of external constraints
     */
    AssignedConstraintList<EXT> externals;
    /**
     * the objective function
     */
    AlignmentFunction<INT, EXT> opt;
    Vector<Dihedral> allDihedrals;
    StatusOpt statusOpt;
    private int optCountLimit = 4;
    //type specific references to opt
    private DihedralFunctionWithQuatFit<INT, EXT> q;
    private DihedralFunctionWith6DF<INT, EXT> df6;
    /**
     * the potential type used for the g score, one of the *_POT constants
     */
    int potType = QUADRATIC_POT;
    /**
     * The alignment is finished at this gradient rms.
     */
    double convergenceLimit = NORMAL_LIMIT;
    /**
     * The proximity of free atom is checked if the two molecule is not matched well or
     * if it is needed to force to do at every step.
     * Can be PROX_POT_SIMPLE and PROX_POT_COMPLICATED
     */
    int proximityPotType = PROX_POT_SIMPLE;
    MProgressMonitor progressMonitor;
    private int counterStart;

    /**
     * The molecule list is created as a raw type and assigned to the typed field.
     */
    public FlexibleAlignmentBase() {
        molecules = new MoleculeList();
        internals = new AssignedConstraintList<INT>();
        externals = new AssignedConstraintList<EXT>();
    }

    /**
     * Makes the objective function according to the alignment scheme
     * and sets up the progressMonitor.
     */
    void setUpAlignmentFunction() {
        // The typed references q and df6 are set only for their own scheme; startOpt and optimize
        // use them only under that same scheme.
        if (alignmentScheme == DIHEDRALS_ONLY) {
            opt = new DihedralFunction<INT, EXT>(molecules, internals, externals, wishCancel, stepLimit, timeLimit);
        } else if (alignmentScheme == DIHEDRALS_WITH_QUATFIT) {
            q = new DihedralFunctionWithQuatFit<INT, EXT>(molecules, internals, externals, wishCancel, stepLimit, timeLimit);
            opt = q;
        } else if (alignmentScheme == DIHEDRALS_WITH_6DF) {
            df6 = new DihedralFunctionWith6DF<INT, EXT>(molecules, internals, externals, wishCancel, stepLimit, timeLimit);
            opt = df6;
        } else {
            throw new UnsupportedOperationException("invalid alignmentScheme");
        }
        // counterStart carries the progress counter on from the previous run, so the bar keeps
        // counting across findFirst and findNext.
        if (progressMonitor != null) {
            opt.setProgressMonitor(progressMonitor, counterStart);
        }
        statusOpt = opt.getStatusOpt();
    }

    public void setWishCancel(boolean wishCancel) {
        this.wishCancel = wishCancel;
    }

    void setVisualizer(Visualizer v) {
        vis = v;
    }

    /**
     * This is the main routine.
     * @throws AlignmentException if it is not constrained properly or has been run before
     */
    public void findFirst() throws AlignmentException {
        // Status 8 is set before throwing when statusOpt already exists from an earlier setup
        // and no constraints are present.
        if (internals.size() == 0 && externals.size() == 0) {
            if (statusOpt != null) {
                statusOpt.setStatus(StatusOpt.NO_CONSTRAINTS);
            }
            throw new AlignmentException("No constraints are added between molecules. Cannot align.");
        }
        if (!internals.isAssigned() || !externals.isAssigned()) {
            throw new AlignmentException("Not all constraints are mapped. ");
        }
        // The order of checks means a run with missing or unmapped constraints fails first, before
        // the run-once rule is checked.
        if (!canFindFirstRun) {
            throw new AlignmentException("findFirst can only be applied once, then use findNext.");
        }
        internals.setDisabledByRing(false);
        startTime = System.currentTimeMillis();
        molecules.setUpFindFirst(proximityScheme, proximityPotType, internals, externals);
        startOpt();
        canFindFirstRun = false;
    }

    /**
     * This is the main routine.
     * @param modifyRings If true it switch on/off ring disabling
     * @throws AlignmentException if findFirst has not been run before
     */
    void findNextBase(boolean modifyRings) throws AlignmentException {
        if (canFindFirstRun) {
            throw new AlignmentException("findFirst can only be applied once, use findNext.");
        }
        startTime = System.currentTimeMillis();
        // With nothing to optimize, the status is reset and marked with 8 and no optimization
        // runs.
        if (getNumberOfEnabled() == 0) {
            statusOpt.resetForFindNext();
            statusOpt.setStatus(StatusOpt.NO_CONSTRAINTS);
            return;
        }
        molecules.setUpFindNext(proximityScheme, modifyRings, internals, externals);
        startOpt();
    }

    
    /**
     * Sets the molecule - molecule proximity scheme;
     * the options are: NO_PROXIMITY, PROXIMITY_FROM_THE_BEGINNING, PROXIMITY_IF_NEEDED,
     * PROXIMITY_FORCED_AFTER
     * @param proximityScheme proximity scheme constant
     */
    public void setProximityScheme(int proximityScheme) {
        this.proximityScheme = proximityScheme;
    }

    /**
     * Sets the alignment scheme;
     * the options are: DIHEDRALS_ONLY, DIHEDRALS_WITH_QUATFIT, DIHEDRALS_WITH_6DF
     */
    public void setAlignmentScheme(int alignmentScheme) {
        this.alignmentScheme = alignmentScheme;
    }

    public int getProximityScheme() {
        return proximityScheme;
    }

    public int getAlignmentScheme() {
        return alignmentScheme;
    }

    public int getStepLimit() {
        return stepLimit;
    }

    public void setStepLimit(int stepLimit) {
        this.stepLimit = stepLimit;
    }

    public int getTimeLimit() {
        return timeLimit;
    }

    public void setTimeLimit(int timeLimit) {
        this.timeLimit = timeLimit;
    }

    /**
     * Sets the ring flexibility limits of the molecule at molSeq.
     */
    public void setRingFlexibilityProperties(int rotBond, int ringSize, int molSeq) {
        molecules.setRingFlexibilityProperties(rotBond, ringSize,molSeq);
    }

    public void setRandomize(boolean randomize) {
        this.randomize = randomize;
    }

    /**
     * If at the beginning the atoms are in overlap the opt can get into
     * upper saddle point or any local min.
     * If it is detected that gradient is too low the optimization starts
     * with other random conformation to avoid that.
     */
    private boolean mayBeTS(GradientOptimization grad) {
        // A restart is only possible when dihedrals can move. A gradient already under the stop
        // limit after a single step suggests a start on a saddle point, so the dihedrals are
        // randomized and the cancel flag is cleared.
        if (opt.getRotatableDiheds().size() > 0) {
            if (JLinAlg.VectMaxComponent(opt.getFunctionGradient(), true) <= grad.getStopAtGradientMax()
                    && opt.getStepCount() == 1) {
                molecules.randomizeDihedrals();
                opt.resetCancel();
                return true;
            }
        }
        return false;
    }

    /**
     * If the optimization is not cancelled and not converged, numeric derivatives
     * are switched on and a rerun is requested when a triple bond is present.
     */
    private boolean redoNotConverged(GradientOptimization grad) throws GradientOptimization.GradientOptimizationException {
        if (!opt.wasCancelled()) {
            if (!grad.isOptimizationConverged()) {
                // With a triple bond present, an unconverged run is retried with numeric
                // derivatives; otherwise status 1024 is recorded and printed.
                if (molecules.isTripleBondPresent()) {
                    opt.setUseNumeric(true);
                    return true;
                }
                statusOpt.setStatus(StatusOpt.OPTIMIZATION_NOT_CONVERGED);
                System.err.println(statusOpt);
            }
        }
        return false;
    }

    /**
     * Optimisation is done by this method.
     * This is a class shared between all type of optimalization
     * so we have to write some special code for them if it is neccessary.
     */
    private void startOpt() {

        setUpAlignmentFunction();
        opt.initVariables();

        statusOpt.setStepCount(0);
        statusOpt.setConstraintCount(internals.size() + externals.size());


        if (vis != null) {
            opt.setVis(vis);
            vis.init(molecules, internals, externals);
        }
        boolean wasRandomized = false;
        // Every run after findFirst starts from random dihedrals; findFirst does so only when
        // randomize is set.
        if (!canFindFirstRun || randomize) {
            wasRandomized = true;
            molecules.randomizeDihedrals();
            if (vis != null) {
                vis.showSteps();

            }
        }

        molecules.resetMyDist();
        internals.resetDist();
        externals.resetDist();
        // After randomizing with proximity on, a failed conformation check goes straight to
        // optimization without testing the current match.
        if (wasRandomized && proximityScheme != NO_PROXIMITY && !molecules.checkConf()) {
            optimize();
        } else {
            opt.calcMatch();
            if (!statusOpt.isMatch()) {
                // If nothing is rotatable and externals exist, the quaternion fit alone can place
                // a rigid molecule under the quaternion-fit scheme.
                if (opt.getRotatableDiheds().size() > 0) {
                    optimize();
                } else if (opt.getExternals().size() > 0) {
                    if (alignmentScheme == DIHEDRALS_WITH_QUATFIT) {
                        //call the quaternion fit since there is no dihedral to optmize
                        ((DihedralFunctionWithQuatFit) opt).quatFit();

                        if (vis != null) {
                            vis.showSteps();
                        }
                    } else {
                        optimize();
                    }
                }
            }
        }
        statusOpt.setEnergy(opt.getFunctionValue());
        for (AlignmentMolecule a : molecules) {
            statusOpt.addStMol(a.getStatus());
        }
        calcMSD();
        // Saves the progress counter so the next run resumes from it.
        counterStart = opt.progressBarCounter;
    }

    void keepRigid(int molSeq, boolean keepRigid) {
        AlignmentMolecule<INT, EXT> am = molecules.get(molSeq);
        for (Dihedral d : am.getRotatableDiheds()) {
            d.setKeepRigid(keepRigid);
        }
    }

    /**
     * Sets back the coordinate which are calculated by geometry transformation instead
     * of optimization.
     */
    void resetCoordinates() {
        molecules.resetCoordinates();
    }

    /**
     * Scans dihedral 1 across 100 steps over the full circle, printing analytic and numeric
     * gradients, then ends the process with System.exit.
     */
    private void rotateby() {
        try {
            System.err.println("rotateby");
            int steps = 100;
            double a = -Math.PI;
            double d = 2 * Math.PI / steps;
            int dihedPos = 1;
            Dihedral r2 = opt.rotatableDiheds.get(dihedPos);
            System.err.println("Cycle start");
            for (int i = 0; i < steps; i++) {
                a += d;
                opt.variables[dihedPos] = a;
                opt.setVariables(opt.variables);
                System.err.println(opt.variables[dihedPos] + " " + opt.getFunctionValue() + " " +
                        opt.getFunctionGradient()[dihedPos] + " " + opt.getNumericDerivate()[dihedPos] +
                        " " + (opt.getFunctionGradient()[dihedPos] - opt.getNumericDerivate()[dihedPos]));
            }
        } catch (Exception ex) {
            Logger.getLogger(FlexibleAlignmentBase.class.getName()).log(Level.SEVERE, null, ex);
        }
        System.exit(0);
    }

    /**
     * We optimize the objective here.
     */
    void optimize() {
        boolean cont = false;
        do {
            opt.setStepCount(0);
            opt.resetCancel();
            opt.initVariables();
            GradientOptimization grad = new GradientOptimization(opt);
            grad.setGradientRMSLimit(convergenceLimit);
            if (alignmentScheme == DIHEDRALS_WITH_6DF) {
                df6.setGr(grad);
            }
            try {
                int tryCount = 0;
                // Retries at most optCountLimit (4) times while a retry condition holds. The redo
                // check runs first, so numeric mode may already be switched on before the
                // saddle-point check.
                do {
                    tryCount++;
                    grad.run();
                    statusOpt.setStepCount(statusOpt.getStepCount() + opt.getStepCount());
                } while ((redoNotConverged(grad) ||
                        mayBeTS(grad) || molecules.isRingViolation()) && tryCount < optCountLimit);
                // tryCount is always at least 1 here, so numeric derivatives are always switched
                // off and ring weights restored after the retries.
                if (tryCount > 0) {
                    opt.setUseNumeric(false);
                    molecules.restoreRingWeights();
                }
            } catch (GradientOptimization.GradientOptimizationException ex) {
                statusOpt.setStatus(StatusOpt.BUG);
                // This stores the array's identity string, not the stack frames.
                statusOpt.setStacktrace(ex.getStackTrace().toString());
            }
            opt.calcMatch();
            // A rebuild of proximities that reports a change restarts the whole optimization loop
            // from fresh variables.
            if (proximityScheme == PROXIMITY_FORCED_AFTER ||
                    (proximityScheme == PROXIMITY_IF_NEEDED && statusOpt.isMatch())) {
                cont = molecules.rebuildProximities(internals, externals, proximityScheme);
                if (cont) {
                    opt.initVariables();
                }
            }
        } while (cont);
        statusOpt.setTime((int) (System.currentTimeMillis() - startTime));
    }

    /**
     * It calculates the mean square deviations of the paired constraints. Useful for user.
     */
    public void calcMSD() {
        double m = 0;
        int im = 0;
        for (Iterator<INT> it = internals.iterator(); it.hasNext();) {
            InternalLikeConstraint ic = it.next();
            m += ic.getMSDComponent();
            im++;
        }
        for (Iterator<EXT> it = externals.iterator(); it.hasNext();) {
            ExternalLikeConstraint ec = it.next();
            m += ec.getMSDComponent();
            im++;
        }
        // With no constraints im is 0 and the score becomes NaN.
        m = m / im;
        statusOpt.setScore(m);
    }
    
    /**
     * Counts every internal and external constraint; no enabled flag is consulted.
     */
    public int getNumberOfEnabled() {
        int m = 0;
        for (Iterator<INT> it = internals.iterator(); it.hasNext();) {
            InternalLikeConstraint ic = it.next();
            m ++;
        }
        for (Iterator<EXT> it = externals.iterator(); it.hasNext();) {
            ExternalLikeConstraint ec = it.next();
            m ++;
        }
        return m;
    }

    public void removeAllMolecules() {
        molecules.removeAllElements();
        opt = null;
    }

    public void removeAllConstraints() {
        internals.removeAllElements();
        externals.removeAllElements();
        resetMolecules();
    }

    public void resetMap() {
        internals.resetDist();
        externals.resetDist();
        resetMolecules();
    }

    /**
     * Clears per-molecule constraints and dihedrals and allows findFirst again, so the constraints
     * must be mapped again first.
     */
    void resetMolecules() {
        molecules.removeMyConstraints();
        molecules.removeAllDihedrals();
        molecules.resetForNewMap();
        canFindFirstRun = true;
    }

    public AlignmentMolecule getMolecule(int seq) {
        return molecules.get(seq);
    }

    public StatusOpt getStatusOpt() {
        return statusOpt;
    }

    public void setTreatRingAsFlexible(boolean treatRingAsFlexible) {
        this.treatRingAsFlexible = treatRingAsFlexible;
    }

    void setRingFlexibilityProperties(int rotBond, int ringSize) {
        this.rotatableBondsInRings = rotBond;
        this.rotatableRingSize = ringSize;
    }

    public StatusMol getStatusMol(int molSeq) {
        return molecules.get(molSeq).getStatus();
    }
    
    public void findNext() throws AlignmentException {
       findNextBase(true); 
    }

    MOL createAlignmentMol(Molecule m, boolean treatRigid) {
        // -1 switches off flexible ring bonds; it overwrites the field, so it stays in effect for
        // later molecules.
        if (!treatRingAsFlexible) {
            rotatableBondsInRings = -1;
        }
        MOL am = (MOL)new AlignmentMolecule(molecules.size(), m, rotatableBondsInRings, rotatableRingSize, treatRigid);
        return am;
    }

    StatusMol addMol(Molecule m, boolean treatRigid) throws AlignmentException {
        MOL am = createAlignmentMol(m, treatRigid);
        if (am.getStatus().isError()) {
            throw new AlignmentException(am.getStatus().toString());
        }
        molecules.add(am);
        // Adding a molecule requires a new findFirst.
        canFindFirstRun = true;
        return am.getStatus();
    }

    /**
     * Gets the potType internal parameter.
     * @return value of potType internal parameter where
     * 0     -   Quadratic
     * 1     -   Bowl
     * 2     -   Gaussian 
     * 3     -   Gaussian 's derivative
     * 4     -   Exp
     * 
     */
    public int getPotType() {
        return potType;
    }

    /**
     * Sets the potType internal parameter (default: QUADRATIC_POT)
     * @param potType
     * where
     * 0     -   Quadratic
     * 1     -   Bowl
     * 2     -   Gaussian 
     * 3     -   Gaussian 's derivative
     * 4     -   Exp
     * 
     */
    public void setPotType(int potType) {
        this.potType = potType;
    }

    /**
     * Gets the convergence limit.
     * @return The optimization is stopped if the gradients' rms is less than this value.
     */
    public double getConvergenceLimit() {
        return convergenceLimit;
    }

    /**
     * Sets the convergence limit.
     * @param convergenceLimit is the value under which the optimization is stopped
     * if its gradients' rms is less than this value.
     */
    public void setConvergenceLimit(double convergenceLimit) {
        this.convergenceLimit = convergenceLimit;
    }

    /**
     * Gets the PROX_POT internal parameter.
     * @return The proximity of free atom is checked if the two molecule is not matched well or
     * if it is needed to force to do at every step.
     * Can be PROX_POT_SIMPLE and PROX_POT_COMPLICATED.
     */
    public int getProximityPotType() {
        return proximityPotType;
    }

    /**
     * Sets the PROX_POT internal parameter.
     * @param proximityPotType
     * The proximity of free atom is checked if the two molecule is not matched well or
     * if it is needed to force to do at every step.
     * Can be PROX_POT_SIMPLE and PROX_POT_COMPLICATED.
     */
    public void setProximityPotType(int proximityPotType) {
        this.proximityPotType = proximityPotType;
    }

    public void setProgressMonitor(MProgressMonitor progressMonitor) {
        this.progressMonitor = progressMonitor;
    }
 
    /**
     * set the internal progress counter to the given value when a new optimization begins
     * @param counterStart 
     */
    public void setCounterStart(int counterStart) {
        this.counterStart = counterStart;
    }
    
}

/*
 * Turns the torsion angles of rotatable dihedrals into the variables of a gradient minimisation.
 * The constructor notes which molecules any internal or external constraint touches, and
 * initVariables then gathers, from the non-rigid molecules among them, the dihedrals plus the
 * proximity and ring constraints. initVariables must run before calcAngles, setVariables or any
 * energy call, since those read rotatableDiheds and the constraint lists it fills; variables and
 * gradient must already be sized to the dihedral count. The optimiser writes angles through
 * setVariables, which rotates atoms and clears cached distances, and then reads the summed energy
 * and its gradient. It polls isCancelled, which stops the run and records why in statusOpt.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.calculations.AlignmentPlugin;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.marvin.util.MProgressMonitor;

import java.util.BitSet;
import java.util.Vector;

abstract class AlignmentFunction <INT extends InternalLikeConstraint, EXT extends ExternalLikeConstraint>
implements GradientOptimization.FunctionToMinimize {

    /**
     * Holds one angle per entry of rotatableDiheds, in the same index order; gradient runs
     * parallel to it.
     */
    double[] variables;
    double[] gradient;
    MoleculeList<AlignmentMolecule> molecules;
    Visualizer vis;
    int stepCount = 0;
    boolean useNumeric = false;
    boolean use180atRandomize;
    boolean wishCancel;
    private boolean cancelled = false;
    /**
     * A stepLimit of -1 never triggers, because a non-negative stepCount cannot equal -1;
     * timeLimit is in milliseconds, and -1 disables it.
     */
    int stepLimit;
    long startTime;
    double runTime;
    private int timeLimit;
    
    AssignedConstraintList<INT> internals;
    AssignedConstraintList<EXT> externals;
    
    StatusOpt statusOpt;
    Vector<Dihedral> rotatableDiheds;
    ConstraintList<RingConstraint> ringConstraints;
    ConstraintList<ProximityConstraint> proximityConstraints;
    boolean cancelForced = false;
    /**
     * Holds the IDs of molecules named by at least one constraint; only these may contribute
     * dihedrals, and, when there are several molecules, proximity and ring constraints.
     */
    BitSet affectedMolecules;
    private MProgressMonitor progressMonitor;
    /**
     * Starts at countStart and, in isCancelled, rises by one per poll up to countStart +
     * STEP_DEFAULT.
     */
    int progressBarCounter;
    private int countStart;

    AlignmentFunction(MoleculeList<AlignmentMolecule> molecules,
                      AssignedConstraintList<INT> internals,
                      AssignedConstraintList<EXT> externals,
                      boolean wishCancel, 
                      int stepLimit,
                      int timeLimit) {
        this.molecules = molecules;
        this.wishCancel = wishCancel;
        this.stepLimit = stepLimit;
        this.timeLimit = timeLimit;
        this.internals = internals;
        this.externals = externals;
        statusOpt = new StatusOpt();

        affectedMolecules = new BitSet();
        for (InternalLikeConstraint in : internals) {
            affectedMolecules.set(in.getMolID());
        }
        for (ExternalLikeConstraint ex : externals) {
            affectedMolecules.set(ex.getMolID());
            // A molecular constraint links two molecules, so the second one counts as affected
            // too.
            if (ex instanceof ExternalMolecularConstraint) {
                affectedMolecules.set(((ExternalMolecularConstraint)ex).getMolID2());
            }
        }

    }

    /**
     * Rotates each dihedral to the angle at its own index, so angles must be at least as long as
     * rotatableDiheds; a linear bond angle marks the status as BUG and becomes an unchecked
     * exception.
     */
    public boolean setVariables(double[] angles) {
        Dihedral r;
        int i = 0;
        while (i < rotatableDiheds.size()) {
            r = rotatableDiheds.get(i);
            try {
                r.rotateTo(angles[i]);
                i++;
            } catch (MolGeom.LinearBondAngleException ex) {
                System.err.println(r);
                statusOpt.setStatus(StatusOpt.BUG);
                throw new UnsupportedOperationException(ex.getMessage());
            }
        }
        // Cached distances go stale once atoms move, so they are cleared before any energy is
        // read.
        resetDist();
        return true;
    }

    void initVariables() {

        // A lone molecule shares its own constraint lists whatever its rigidity or constraint use;
        // with several, fresh lists merge only those of affected, non-rigid molecules; an empty
        // list is rejected.
        if (molecules.size() == 1) {

            //all of the proximity and ring constraints belong to this molecule
            proximityConstraints = molecules.get(0).getProximityConstraints();
            ringConstraints = molecules.get(0).getRingConstraints();

        } else if (molecules.size() > 1) {

            proximityConstraints = new ConstraintList<ProximityConstraint>();
            ringConstraints = new ConstraintList<RingConstraint>();

            for (AlignmentMolecule a : molecules) {
                if (!a.isRigidMol() && affectedMolecules.get(a.getMolID())) {
                    proximityConstraints.addAll(a.getProximityConstraints());
                    ringConstraints.addAll(a.getRingConstraints());
                }
            }

        } else {
            throw new UnsupportedOperationException();
        }

        rotatableDiheds = new Vector<Dihedral>();

        for (AlignmentMolecule<INT,EXT> a : molecules) {
            if ( !a.isRigidMol() && affectedMolecules.get(a.getMolID())) {
                for (Dihedral d : a.getRotatableDiheds() ) {
                    // Dihedrals flagged to stay rigid get no variable, so the optimiser never
                    // turns them.
                    if (d.isKeepRigid()) {continue;}
                    rotatableDiheds.add(d);
                }
            }
        }
    }

    /**
     * Copies the current geometry's angles into variables, giving the start point for the
     * minimisation.
     */
    void calcAngles() {
        Dihedral r;
        int i = 0;
        while ( i < rotatableDiheds.size() ) {
            r = rotatableDiheds.get(i);
            try {
                variables[i] = r.getAngle();
                i++;
            } catch (MolGeom.LinearBondAngleException ex) {
                statusOpt.setStatus(StatusOpt.BUG);
                throw new UnsupportedOperationException(ex.getMessage());
            }
        }
    }
    
    private double getEnergyExternal() {
        return externals.getEnergy();
    }

    /**
     * Proximity and ring terms count as internal energy, which is why initVariables must have set
     * both lists first.
     */
    private double getEnergyInternal() {

        double q = internals.getEnergy()
                + proximityConstraints.getEnergy()
                + ringConstraints.getEnergy();
        
        return q;
    }

    double[] getNumericDerivate() {
        return getNumericDerivate(new double[variables.length]);
    }

    /**
     * Takes a central difference with step h = 1e-5, (E(x+h) − E(x−h)) / 2h, then restores the
     * variable and the geometry. For E = x² at x = 1 this gives (1.0000200001 − 0.9999800001) /
     * 0.00002 = 2. Each variable costs three setVariables calls.
     */
    double[] getNumericDerivate(double[] ret) {
        double small = 0.00001;
        double c, e1, e2;

        for (int i = 0 ; i < rotatableDiheds.size() ; i++ ) {
            c = variables[i];
            variables[i] += small;
            setVariables(variables);
            e1 = getFunctionValue();

            variables[i] -= 2*small;
            setVariables(variables);
            e2 = getFunctionValue();

            ret[i] = (e1 - e2) / (2 * small);

            variables[i] = c;
            setVariables(variables);
        }

        return ret;
    }

    private double[][] getHessian() {

        double small = 0.0000001;

        double[][] h = new double[variables.length][variables.length];

        return h;
    }

    public double getFunctionValue() {
        double q = this.getEnergyExternal() + this.getEnergyInternal();

        return q;
    }

    /**
     * Each call advances stepCount by one, and that count is what isCancelled compares with
     * stepLimit; the vector is written into the existing gradient array.
     */
    public double[] getFunctionGradient() {
        Dihedral r;
        stepCount++;

        if (vis != null) {
            vis.showSteps();
        }

        if (useNumeric == true) {
            gradient = this.getNumericDerivate(gradient);
        } else {
            for (int i = 0 ; i < rotatableDiheds.size() ; i++ ) {
                r = rotatableDiheds.get(i);
                gradient[i] = r.calcDerivate();
            }
        }

        return gradient;
    }

    AssignedConstraintList<EXT> getExternals() {
        return externals;
    }

    AssignedConstraintList<INT> getInternals() {
        return internals;
    }

    ConstraintList<ProximityConstraint> getProximityConstraints() {
        return proximityConstraints;
    }

    ConstraintList<RingConstraint> getRingConstraints() {
        return ringConstraints;
    }

    Vector<Dihedral> getRotatableDiheds() {
        return rotatableDiheds;
    }

    public void print(String msg) {
    }

    int getStepCount() {
        return stepCount;
    }

    void setStepCount(int stepCount) {
        this.stepCount = stepCount;
    }

    void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    double getRunTime() {
        return runTime;
    }

    void setVis(Visualizer vis) {
        this.vis = vis;
    }

    public void print() {
    }

    public double[] getVariables() {
        return variables;
    }

    /**
     * Clears cached distances in the molecules and in both assigned constraint lists.
     */
    void resetDist() {
        molecules.resetMyDist();

        internals.resetDist();
        externals.resetDist();
    }
    
    /**
     * Needs a square matrix. For i < j the final write comes at (j, i), so both ret[i][j] and
     * ret[j][i] hold h[j][i] − h[i][j]; for example h = [[0,1],[3,0]] yields 2 off the diagonal.
     * An all-zero result means h is symmetric.
     */
    static double[][] checkHessian(double[][] h) {
        
        double[][] ret = new double[h.length][h.length];
        
        for ( int i = 0 ; i < h.length; i++) {
            for ( int j = 0 ; j < h[i].length ; j++ ) {
                double d = h[i][j] - h[j][i] ;
                ret[i][j] = d;
                ret[j][i] = d;
            }
        }
        
        return ret;
        
    }

    /**
     * Assumes a match, then clears it at the first internal or external constraint that is not
     * matched; isCancelled checks ring and proximity matches separately.
     */
    void calcMatch() {
        statusOpt.setStatus(StatusOpt.MATCH);

        for (AssignedConstraint ac : internals) {
            if (!ac.isMatch()) {
                statusOpt.cleanMatch();
                return;
            }
        }

        for (AssignedConstraint ac : externals) {
            if (!ac.isMatch()) {
                statusOpt.cleanMatch();
                return;
            }
        }

    }

    StatusOpt getStatusOpt() {
        return statusOpt;
    }

    /**
     * Checks run in a fixed order: monitor cancel, full match (only when wishCancel is set), step
     * limit, then time limit. A forced cancel stays in cancelForced, so later polls keep returning
     * true until resetCancel.
     */
    public boolean isCancelled() {
        
        if (progressMonitor != null) {
            progressBarCounter++;
            if (progressBarCounter > countStart + AlignmentPlugin.STEP_DEFAULT) {
                progressBarCounter = countStart + AlignmentPlugin.STEP_DEFAULT;
            }
            progressMonitor.setProgressValue(progressBarCounter);   
            
            if (progressMonitor.isCanceled()) {
                cancelled = true;
                cancelForced = true;
                return cancelled;
            }
        }

        if (wishCancel) {
            calcMatch();
            if (statusOpt.isMatch() && ringConstraints.isMatch() && proximityConstraints.isMatch()) {
                cancelled = true;
                return true;
            }
        }

        // Exact equality works because the step count rises by one per gradient call; stepCount >
        // -1 rules out a match with a -1 limit.
        if (stepCount > -1 && stepCount == stepLimit) {
            statusOpt.setStatus(StatusOpt.STEPCOUNT_LIMIT_REACHED);
            cancelled = true;
            return true;
        }

        // Measures elapsed milliseconds from startTime, which setStartTime must have set for this
        // figure to mean anything.
        runTime = System.currentTimeMillis() - startTime;
        if ( timeLimit > -1 &&  runTime > timeLimit) {
            statusOpt.setStatus(StatusOpt.RUNTIME_LIMIT_REACHED);
            cancelled = true;
            return true;
        }
        cancelled = cancelForced;

        return cancelled;
    }

    /**
     * Clears both cancel flags and the cached distances, so the same function can start a new run.
     */
    void resetCancel() {
        cancelled = false;
        cancelForced = false;
        resetDist();
    }

    boolean wasCancelled() {
        return cancelled;
    }

    void setUseNumeric(boolean b) {
        useNumeric = b;
    }

    public void setProgressMonitor(MProgressMonitor progressMonitor, int countStart) {
        this.progressMonitor = progressMonitor;
        this.countStart = countStart;
        this.progressBarCounter = countStart;
    }


}

package beldetia.marvin.alignment;

/**
 * Optimises the rotatable dihedral angles; after every change of the angles each molecule that
 * holds the d side of external constraints is put by a quaternion fit where its d points best
 * superpose the e points, so the rigid-body position needs no variables.
 */
class DihedralFunctionWithQuatFit<INT extends InternalLikeConstraint, EXT extends ExternalLikeConstraint> extends AlignmentFunction<INT, EXT> {

    QuaternionAlign<EXT> qa = new QuaternionAlign<EXT>();

    public DihedralFunctionWithQuatFit(MoleculeList molecules, AssignedConstraintList<INT> internals, AssignedConstraintList<EXT> externals, boolean wishCancel, int stepLimit, int timeLimit) {
        super(molecules, internals, externals, wishCancel, stepLimit, timeLimit);
    }

    void initVariables() {
        super.initVariables();
        variables = new double[rotatableDiheds.size()];
        gradient = new double[rotatableDiheds.size()];
        // The fit places the molecules, so both sides of a dihedral may move.
        molecules.setOneSideRotation(false, externals);
        calcAngles();
        quatFit();
    }

    public boolean setVariables(double[] angles) {
        super.setVariables(angles);
        quatFit();
        return true;
    }

    /**
     * Moves each molecule as a rigid body so that the d points of the external constraints lying
     * on it fit their e points.
     */
    void quatFit() {
        for (AlignmentMolecule a : molecules) {
            int molID = a.getMolID();
            AssignedConstraintList<EXT> own = new AssignedConstraintList<EXT>();
            for (EXT ext : externals) {
                if (ext.getD() != null && ext.getE() != null && ext.assignedCrd(molID) == ext.getD()) {
                    own.add(ext);
                }
            }
            if (own.size() == 0) {
                continue;
            }
            try {
                qa.align(own, a.getCrd());
            } catch (AlignmentException ex) {
                // align only rejects an empty list, which is skipped above
                throw new IllegalStateException(ex.getMessage());
            }
        }
        resetDist();
    }
}

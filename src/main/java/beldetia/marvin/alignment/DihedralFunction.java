/*
 * Restricts the alignment to torsion angles. There is one variable and one gradient entry per
 * rotatable dihedral; the current angles are read in, then one-sided rotation is switched on for
 * the molecules.
 */
package beldetia.marvin.alignment;

class DihedralFunction<INT extends InternalLikeConstraint, EXT extends ExternalLikeConstraint> extends AlignmentFunction<INT, EXT> {
    public DihedralFunction(MoleculeList molecules,AssignedConstraintList<INT> internals, AssignedConstraintList<EXT> externals, boolean wishCancel,int stepLimit,int timeLimit) {
        super(molecules,internals,externals,wishCancel,stepLimit,timeLimit);
    }


    void initVariables() {
        super.initVariables();
        //only rotation around the dihedrals is allowed
        variables = new double[rotatableDiheds.size()];
        gradient = new double[rotatableDiheds.size()];
        calcAngles();
        molecules.setOneSideRotation(true,externals);
    }
}

/*
 * Optimizes torsion angles together with six rigid-body variables per affected molecule. Each
 * molecule's six variables are handled by a TransRot that is given the same variable and gradient
 * arrays. initVariables must run first, because it builds the TransRot objects that the other
 * methods loop over.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.linalg.GradientOptimization;

class DihedralFunctionWith6DF<INT extends InternalLikeConstraint, EXT extends ExternalLikeConstraint> extends AlignmentFunction<INT, EXT> {

    TransRot[] t;
    boolean keepOneMolFreezed = false;

    public DihedralFunctionWith6DF(MoleculeList molecules,AssignedConstraintList<INT> internals, AssignedConstraintList<EXT> externals, boolean wishCancel,int stepLimit,int timeLimit) {
        super(molecules,internals,externals,wishCancel,stepLimit,timeLimit);
    }

    void initVariables() {
        super.initVariables();
        int s=affectedMolecules.cardinality();
        if (keepOneMolFreezed) s--;
        int transRotDFSize=6*s;
        this.variables = new double[rotatableDiheds.size() + transRotDFSize];
        this.gradient = new double[variables.length];
        t = new TransRot[s];
        int pos = rotatableDiheds.size();
        int c=0;
        boolean wasFreezed=false;
        for (int i=0;i< molecules.size();i++) {
            // The frozen molecule is the first affected one after index 0, so molecule 0 gets a
            // TransRot whenever it is affected. Example with n torsions and affected molecules 0,
            // 1 and 2: molecule 0 takes slots n to n+5, molecule 1 is frozen, and molecule 2 takes
            // n+6 to n+11.
            if (i>0 && keepOneMolFreezed && affectedMolecules.get(i) && !wasFreezed) {
                wasFreezed=true;
            } else {
                if (affectedMolecules.get(i)) {
                    t[c++] = new TransRot(molecules.get(i), variables, gradient, externals, pos);
                    pos += 6;
                }
            }
        }
        molecules.setOneSideRotation(false,externals);
        calcAngles();
    }

    public boolean setVariables(double[] vars) {
        for (TransRot transRot : t) {
            transRot.setVariables(vars);
        }
        super.setVariables(vars);
        return true;
    }

    public double[] getFunctionGradient() {
        // The base class fills the torsion entries first; then each TransRot handles its six
        // entries of the shared gradient.
        super.getFunctionGradient();
        for (TransRot transRot : t) {
            transRot.getFunctionGradient();
        }
        return gradient;
    }

    double[] getNumericDerivate() {
        // Clears the whole gradient and switches the TransRot objects to numeric mode for this
        // pass only, then switches them back.
        for (int i = 0; i < gradient.length; i++) {
            gradient[i] = 0;
        }
        for (TransRot transRot : t) {
            transRot.setUseNumericDerivates(true);
        }
        super.getNumericDerivate(this.gradient);
        for (TransRot transRot : t) {
            transRot.getNumericDerivate();
        }
        for (TransRot transRot : t) {
            transRot.setUseNumericDerivates(false);
        }
        return gradient;
    }

    public void setGr(GradientOptimization gr) {
        for (TransRot transRot : t) {
            transRot.setGr(gr);
        }
    }
}

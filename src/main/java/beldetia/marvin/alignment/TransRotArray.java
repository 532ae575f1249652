/*
 * Combines one TransRot per molecule into a single function for GradientOptimization, with
 * molecule i owning slots i*6 to i*6+5 of one shared variables and gradient array. Energy comes
 * from the shared constraint list for all molecules at once, while gradient and setVariables pass
 * to each TransRot in order, each writing only its own slots. setGr must be called before the
 * optimizer calls setVariables.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.linalg.GradientOptimization;

class TransRotArray <T extends ExternalLikeConstraint> implements GradientOptimization.FunctionToMinimize{

    TransRot[] t;
    double[] variables,gradient;
    Visualizer vis;
    MoleculeList mols;
    AssignedConstraintList<T> usr;

    public TransRotArray(MoleculeList mols,AssignedConstraintList<T> usr) {
        this.mols=mols;
        this.usr=usr;
        t=new TransRot[mols.size()];
        // Six variables per molecule, so three molecules give 18 slots.
        double[] variablesAtLineSrchBegin= new double[mols.size()*TransRot.DF];
        variables=new double[variablesAtLineSrchBegin.length];
        gradient= new double[variablesAtLineSrchBegin.length];
        double[][] tmp=new double[4][3];
        for (int i = 0; i < mols.size(); i++){
            // Passing the same arrays to every TransRot lets each fill its own slice in place.
            t[i]=new TransRot<T>(mols.get(i),variables,gradient,usr,i*TransRot.DF);
        }
    }

    void showSteps(){
        if(vis!=null)
            vis.showSteps();
    }
    public boolean isCancelled() {
        for (int i = 0; i < t.length; i++) {
            TransRot transRot = t[i];
            // Optimization stops only when every molecule matches; the loop ends at the first
            // mismatch, so later TransRot instances keep their earlier cached match.
            if (!transRot.isCancelled()){ 
                return  false;
            }
        }
        return true;
    }

    public double[] getVariables() {
        return variables;
    }

    public double getFunctionValue() {
        return usr.getEnergy();
    }

    public double[] getFunctionGradient() {
        showSteps();
        for (int m = 0; m < t.length; m++) {
            TransRot mol = t[m];
            mol.getFunctionGradient();
        }
        return gradient;
    }

    public boolean setVariables(double[] vars) {
        for (int i = 0; i < t.length; i++) {
            TransRot transRot = t[i];
            transRot.setVariables(vars);
        }
        return true;
    }

    public int getStepCount(){
        // Each TransRot counts one step per gradient call and all are called together, so the
        // first one's count stands for all.
        return t[0].stepCount;
    }

    public void print() {
    }

    public void print(String comment) {
    }

    public void setGr(GradientOptimization gr) {
        for (int i = 0; i < t.length; i++) {
            TransRot transRot = t[i];
            transRot.setGr(gr);
        }
    }

    public void setVis(Visualizer vis) {
        this.vis=vis;
    }
}

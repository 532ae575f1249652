/*
 * Treats one molecule as a rigid body with six optimizer variables, three for a center point and
 * three rotation angles, held at offset position in a variables array and gradient array shared
 * with other molecules. The center starts as the mean of the atoms that constraints assign to this
 * molecule. setVariables moves the molecule's coordinate array in place by the difference between
 * requested and current variables and then resets constraint distances, so getFunctionValue and
 * getFunctionGradient read the new geometry from the shared AssignedConstraintList. setGr must be
 * called before setVariables, because setVariables reads the optimizer's inner step count.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.struc.MolGeom;

class TransRot <T extends ExternalLikeConstraint> implements GradientOptimization.FunctionToMinimize{



    private AlignmentMolecule al;
    private double[][] crd;
    //TMPs
    private int position=0; // the position of translate rot of this mol in the gradient and variables array
    /**
     * Snapshot of the coordinates at the start of the current line search; restored before each
     * inner step.
     */
    private double[][] crdLine;
    private double[] variablesAtLineSrchBegin,variablesForOptimizer,variablesCurrent; //for linesearch
    /**
     * Four 3-vectors of scratch space reused by getFunctionGradient on every call.
     */
    private double[][] tmp;
    private GradientOptimization gr;
    private double[] gradient;
    private AssignedConstraintList<T> constraints;
    private Visualizer vis;
    private boolean match;
    /**
     * Slots position to position+2 hold the center, position+3 to position+5 the rotation angles
     * about x, y and z.
     */
    public static final int DF=6;
    /**
     * True by default, so isCancelled reports whether the constraints already match.
     */
    private boolean wishCancel=true;
    /**
     * Incremented once per getFunctionGradient call.
     */
    int stepCount=0;
    private boolean useNumericDerivates=false;

    public TransRot(AlignmentMolecule al,double[] variables,double[] gradient, AssignedConstraintList<T> constraints, int position) {
        this.al=al;
        this.crd=al.getCrd();
        this.variablesAtLineSrchBegin= new double[DF];
        this.variablesCurrent= new double[DF];
        this.tmp=new double[4][3];
        this.gradient=gradient;
        this.constraints=constraints;
        this.position=position;
        // calcCenter fills variablesCurrent from constraints and crd, so both must be set first;
        // the rotation slots of the optimizer array are not written here and variablesCurrent
        // rotation stays at zero.
        calcCenter();
        this.variablesForOptimizer=variables;
        this.variablesForOptimizer[position]=this.variablesCurrent[0];
        this.variablesForOptimizer[position+1]=this.variablesCurrent[1];
        this.variablesForOptimizer[position+2]=this.variablesCurrent[2];
        this.crdLine= MolGeom.arrayCopy(this.crd);
    }

    public AlignmentMolecule getAl() {
        return al;
    }

    public void setGr(GradientOptimization gr) {
        this.gr=gr;
    }

    public double[] getVariables() {
        return variablesForOptimizer;
    }

    public double getFunctionValue() {
        return constraints.getEnergy();
    }

    void setVis(Visualizer vis) {
        this.vis = vis;
    }

    private void resetDist() {
        constraints.resetDist();
    }

    /**
     * Central differences with step 1e-4 on each of this molecule's six slots, restoring the value
     * afterwards; e.g. energies 2.0002 and 1.9998 give (0.0004)/(0.0002) = 2. Results go into the
     * shared gradient array.
     */
    public double[] getNumericDerivate() {
        double[] ret=gradient;
        double small=0.0001;
        for (int i=position;i<(position+DF);i++){
            ret[i]=0;
            double c=this.variablesForOptimizer[i];
            this.variablesForOptimizer[i]+=small;
            this.setVariables(this.variablesForOptimizer);
            double e1=this.getFunctionValue();
            this.variablesForOptimizer[i]=c-small;
            this.setVariables(this.variablesForOptimizer);
            double e2=this.getFunctionValue();
            ret[i]+=(e1-e2)/(2*small);
            this.variablesForOptimizer[i]=c;
            // Re-applying the unperturbed value returns the coordinates to their starting state
            // before the next slot is probed.
            this.setVariables(this.variablesForOptimizer);
        }
        return ret;
    }

    void showSteps(){
        if (vis!=null)
            vis.showSteps();
    }

    public double[] getFunctionGradient() {
        showSteps();
        stepCount++;
        double []eVec = tmp[0];
        double [] ev=tmp[1];
        double [] vec=tmp[2];
        double[] evXvec = tmp[3];

        // Only this molecule's six slots are zeroed, because the array is shared and other
        // TransRot instances own the rest.
        for (int i = position; i < (position+DF); i++) {
            gradient[i]=0;
        }

        for (int i = 0; i < constraints.size(); i++) {
            ExternalLikeConstraint e = constraints.get(i); 
            if (e.isAssignedToMolID(al.getMolID())){
                double de = e.getEnergyDerivate();
                // eVec becomes the vector from the partner's assigned point to this molecule's
                // assigned point.
                MolGeom.arrayCopy(e.assignedCrd(al.getMolID()),eVec); // dist is known as current
                MolGeom.substr(eVec,e.assignedCrdToOther(al.getMolID()));
                double l = e.getDist();
                // A pair closer than 1e-10 has no usable direction and dividing by its length
                // would blow up, so it adds nothing to the gradient.
                if (l>1e-10){
                    MolGeom.mul(eVec,1./l);
                }else{
                    continue;
                }
                gradient[position]+=eVec[0]*de;
                gradient[position+1]+=eVec[1]*de;
                gradient[position+2]+=eVec[2]*de;
                // Lever from the current center, the same point setVariables rotates about, to the
                // constraint point returned by getD.
                vec[0]=e.getD()[0]-variablesCurrent[0];
                vec[1]=e.getD()[1]-variablesCurrent[1];
                vec[2]=e.getD()[2]-variablesCurrent[2];
                // Unit axes x, y, z are taken in turn, each feeding slots position+3, +4 and +5
                // through MolGeom.getVector3D and a dot product with eVec.
                ev[0]=1.0; ev[1]=0.0; ev[2]=0.0;
                MolGeom.getVector3D(ev,vec,evXvec);
                gradient[position+3]+=V.dot(eVec,evXvec)*de;

                ev[0]=0.0; ev[1]=1.0; ev[2]=0.0;
                MolGeom.getVector3D(ev,vec,evXvec);
                gradient[position+4]+=V.dot(eVec,evXvec)*de;

                ev[0]=0.0; ev[1]=0.0; ev[2]=1.0;
                MolGeom.getVector3D(ev,vec,evXvec);
                gradient[position+5]+=V.dot(eVec,evXvec)*de;
            }
        }
        return gradient;
    }

    public void setUseNumericDerivates(boolean useNumericDerivates) {
        this.useNumericDerivates = useNumericDerivates;
    }

    public boolean setVariables(double[] vars) {
        // On the first step of a line search, or with numeric derivatives, the present geometry
        // becomes the new start; on later inner steps the coordinates and variables are rewound to
        // that start, so trial points do not pile up.
        if (gr.getNumberOfInnerSteps()==0 ||useNumericDerivates){
            MolGeom.arrayCopy(crd,crdLine);
            for (int i = 0; i < 6; i++)
                variablesAtLineSrchBegin[i]= variablesCurrent[i];
        }else{
            for (int i = 0; i < 6; i++)
                variablesCurrent[i]= variablesAtLineSrchBegin[i];
            MolGeom.arrayCopy(crdLine,crd);
        }
        // Translation by the difference: with center x at 1.0 and vars x at 1.5, every atom moves
        // 0.5 in x and the center becomes 1.5.
        double dx=vars[position]-variablesCurrent[0];
        double dy=vars[position+1]-variablesCurrent[1];
        double dz=vars[position+2]-variablesCurrent[2];
        for (int i = 0; i < crd.length; i++) {
            crd[i][0]+=dx;
            crd[i][1]+=dy;
            crd[i][2]+=dz;
        }
        variablesCurrent[0]=vars[position];
        variablesCurrent[1]=vars[position+1];
        variablesCurrent[2]=vars[position+2];
        //rotation around center
        double ax=vars[position+3]-variablesCurrent[3];
        double ay=vars[position+4]-variablesCurrent[4];
        double az=vars[position+5]-variablesCurrent[5];
        // Rotation runs after the translation so it turns about the updated center, by the change
        // in each angle only.
        MolGeom.rot(crd,ax,ay,az,variablesCurrent[0],variablesCurrent[1],variablesCurrent[2]);
        variablesCurrent[3]=vars[position+3];
        variablesCurrent[4]=vars[position+4];
        variablesCurrent[5]=vars[position+5];
        // Constraint distances must be recomputed after the coordinates move, otherwise energy and
        // gradient would use the old geometry.
        resetDist();
        return true;
    }

    /**
     * An atom is counted once for each constraint that assigns it, so atoms in several constraints
     * weigh more in the mean; with no assigned atom count stays 0 and the center becomes NaN.
     */
    void calcCenter() {
        variablesCurrent[0]=0;
        variablesCurrent[1]=0;
        variablesCurrent[2]=0;
        int count=0;
        for (int i = 0; i < constraints.size(); i++) {
            ExternalLikeConstraint e = constraints.get(i);
            int atomSeq = e.getAssignedAtomSeq(al.getMolID());
            if (atomSeq!=-1){
                variablesCurrent[0]+=crd[atomSeq][0];
                variablesCurrent[1]+=crd[atomSeq][1];
                variablesCurrent[2]+=crd[atomSeq][2];
                count++;
            }
        }
        variablesCurrent[0]=variablesCurrent[0]/count;
        variablesCurrent[1]=variablesCurrent[1]/count;
        variablesCurrent[2]=variablesCurrent[2]/count;

    }
    public void print(){
    }

    public void print(String comment) {
    }

    /**
     * Second derivatives by central differences of getNumericDerivate with step 1e-5 over the
     * whole variables array: h[i][j] = (d1[j] - d2[j]) / (2 * 1e-5).
     */
    private double[][] getHessian() {
        double small=0.00001;
        double[][] h = new double[variablesForOptimizer.length][variablesForOptimizer.length];
        double[] d1=new double[variablesForOptimizer.length];;
        double[] d2=new double[variablesForOptimizer.length];
        calcCenter();
        MolGeom.arrayCopy(crd);
        for (int i = 0; i < variablesForOptimizer.length; i++) {
            double c=variablesForOptimizer[i];
            variablesForOptimizer[i]+=small;
            this.setVariables(variablesForOptimizer);
            MolGeom.arrayCopy(getNumericDerivate(),d1);
            variablesForOptimizer[i]=c-small;
            this.setVariables(variablesForOptimizer);
            MolGeom.arrayCopy(getNumericDerivate(),d2);
            variablesForOptimizer[i]=c;
            this.setVariables(variablesForOptimizer);
            for (int j = 0; j < h.length; j++) {
                h[i][j]=(d1[j]-d2[j])/(2*small);
            }
        }
        return h;
    }

    public boolean isCancelled() {
        // The match result is cached in match, and isMatch returns the value from the last call
        // here.
        if (wishCancel){
            match=constraints.isMatch();
            return match;
        }
        
        return false;
    }

    public boolean isMatch() {
        return match;
    }

    public void setWishCancel(boolean wishCancel){
        this.wishCancel=wishCancel;
    }



}

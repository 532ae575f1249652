/*
 * Aligns molecule 0 to the user points by gradient optimization over six variables evaluated by
 * TransRot. Non-convergence is reported in the status, and optimizer failures are rethrown as
 * AlignmentException.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.linalg.GradientOptimization;

/**
 * 
 * Rigid alignment of a molecule to user constraints by gradient optimization.
 *
 */
class RigidMolConstrOpt extends RigidMolConstr{
	
  private double[] variableLine = new double[6];
  private double[] variableSafe = new double[6];
  private double[] variables = new double[6];
  private double[] gradient = new double[6];
  private double gradientRMSlimit = 0.00001;
  private Visualizer vis;
  private boolean wishCancel = false;
	
  public RigidMolConstrOpt() {
    super();
  }
	

  void doAlign() throws AlignmentException{
    // Reset so each doAlign starts from zero variables rather than from the previous run's result.
    for (int i=0;i<6;++i){
      variables[i]=0;
      variableSafe[i] = 0;
      variableLine[i] = 0;
      gradient[i] = 0;
    }
    TransRot tr = new TransRot(getMolecule(0), variables, gradient, usr, 0);
    if (vis!=null) tr.setVis(vis);
    // The cancel flag is copied by value at start; a later setWishCancel call takes effect only on
    // the next doAlign.
    tr.setWishCancel(wishCancel);
    GradientOptimization gr = new GradientOptimization(tr);
    gr.setGradientRMSLimit(gradientRMSlimit);
    // PI/6 is about 0.52 rad, the cap on any single step component.
    gr.setMaxStepComponent((Math.PI)/6); //maximal rotational angle in radian
    gr.setUseStepCriteria(false);
    tr.setGr(gr);
    try {
      gr.run();
      // A cancelled run is not reported as non-converged.
      if (!tr.isCancelled() && !gr.isOptimizationConverged()) statusOpt.setStatus(StatusOpt.OPTIMIZATION_NOT_CONVERGED);
    } catch (GradientOptimization.GradientOptimizationException ex) {
      throw new AlignmentException(ex.getMessage());
    }
  }
  void setVis(Visualizer vis) {
    this.vis = vis;
  }
  public void setWishCancel(boolean wishCancel){
    this.wishCancel=wishCancel;
  }
}

package beldetia.marvin.alignment;

import beldetia.marvin.modelling.linalg.GradientOptimization;

/**
 * This class aligns molecules, no scoring is used
 *
 */
class RigidMolMulti extends Rigid<ExternalMolecularConstraint> implements AlignmentOnMols {
	
  private double gradientRMSlimit = 0.00001;
  Visualizer vis;
	

  /**
   * Shared molecule ids are not renumbered after a removal. i-- keeps the loop from skipping the
   * constraint that shifts into the removed slot.
   */
  public void removeMolcule(int molID) {
    for(int i=0; i<molecules.size();++i) {
      AlignmentMolecule m = molecules.get(i);
      // There is no i-- here, so an element that shifts down right after a removal is not checked.
      if (m.getMolID()==molID) molecules.remove(i);
    }
    for (int i=0; i<usr.size();++i) {
      ExternalMolecularConstraint e = usr.get(i);
      if(e.getMolID()==molID || e.getMolID2()==molID) usr.remove(i--);
    }
  }
	
  /**
   * This method creates a MolecularConstraint based on molecule numbers and atom sequence numbers in molecules
   * if the same MolecularConstraint is intended to be added to more RigidMolMulti, createConstraint can be used 
   * than creating them anew.
   * @param mol0
   * @param atom0
   * @param mol1
   * @param atom1
   * @param weight
   * @param tolerance
   * @return
   * @throws AlignmentException
   */
  public ExternalMolecularConstraint createConstraint(int mol0, int atom0, 
      int mol1, int atom1, double weight, double tolerance) throws AlignmentException {
    // mol0 and mol1 are list indices, not molecule ids; an index out of range is raised by the
    // list.
    if (molecules.size()==0) throw new AlignmentException("No molecule is added.");
    double[][] crd0 = molecules.get(mol0).getCrd();
    double[][] crd1 = molecules.get(mol1).getCrd();
    if (atom0<0 || atom0>=crd0.length) {
      System.err.println("at: " + atom0 + " " + crd0.length);
      throw new AlignmentException("Atom sequence number is not valid for this molecule.");
    }
    if (atom1<0 || atom1>=crd1.length) throw new AlignmentException("Atom sequence number is not valid for this molecule.");
    ExternalMolecularConstraint ext = new ExternalMolecularConstraint(mol0,mol1, weight, tolerance,potType);
    // The constraint takes the coordinate arrays of the atoms, so later moves of the molecules
    // show up in it.
    ext.setE(mol0, atom0, crd0[atom0]);
    ext.setD(mol1,atom1,crd1[atom1]);
    return ext;
  }
	
  public void addConstraint(int mol0, int atom0, int mol1, int atom1, 
          double weight, double tolerance) throws AlignmentException {
    usr.add(createConstraint(mol0, atom0, mol1, atom1, weight, tolerance));
  }

  /**
   * Lets one prebuilt constraint be shared among several RigidMolMulti instances.
   */
  public void addConstraint(ExternalMolecularConstraint ext){
    usr.add(ext); 
  }

  void doAlign() throws AlignmentException{
    if (molecules.size()<2) throw new AlignmentException("Molecule count must be bigger than 1");
    TransRotArray tr = new TransRotArray(molecules ,usr );
    GradientOptimization gr = new GradientOptimization(tr);
    gr.setGradientRMSLimit(gradientRMSlimit);
    gr.setMaxStepComponent((Math.PI)/6); //maximal rotational angle in radian
    gr.setUseStepCriteria(false);
    tr.setGr(gr);
    if (vis!=null) tr.setVis(vis);
    try {
      gr.run();
      if (!tr.isCancelled() && !gr.isOptimizationConverged()) statusOpt.setStatus(StatusOpt.OPTIMIZATION_NOT_CONVERGED);
    } catch (GradientOptimization.GradientOptimizationException ex) {
      throw new AlignmentException(ex.getMessage());
    }
    // Energy is recorded even when the run did not converge.
    statusOpt.setEnergy(tr.getFunctionValue());
  }
  void setVis(Visualizer vis) {
    this.vis = vis;
  }

  public void removeConstraintAt(int seq) {
    usr.remove(seq);
  }
  public StatusMol addMol(AlignmentMolecule alm) throws AlignmentException {
    molecules.add(alm);
    return alm.getStatus();
  }
  public int getExternalConstraintCount(){
    return usr.size();
  }
}

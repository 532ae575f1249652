/*
 * Base for rigid alignments: it holds the molecules, the constraint list and the optimization
 * status. findFirst validates the constraints, runs the subclass's doAlign, then records whether
 * the constraints match and their mean squared deviation as the score.
 */
package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

abstract class Rigid <T extends ExternalLikeConstraint>{
  AssignedConstraintList<T> usr ;
  StatusOpt statusOpt;
  /**
   * Defaults to the quadratic potential; constraints read potType when they are created, so set it
   * before adding them.
   */
  int potType = FlexibleAlignmentBase.QUADRATIC_POT; 
	
  MoleculeList<AlignmentMolecule> molecules;
		
  public Rigid(){
    statusOpt = new StatusOpt();
    usr = new AssignedConstraintList<T>();
    molecules = new MoleculeList<AlignmentMolecule>();
  }
	
  public StatusMol addMol(Molecule m) throws AlignmentException{
    // The new molecule's id is one more than the largest id in use.
    int newID = 0;
    // E.g. with ids 0 and 3 in use the new id is 4; with no molecules it is 0.
    for (AlignmentMolecule mol : molecules){
      if (mol.getMolID() >= newID) newID = mol.getMolID() + 1;
    }
    AlignmentMolecule am = new AlignmentMolecule<>(newID, m, true);
    // A molecule whose status reports an error is never added.
    if (am.getStatus().isError()) throw new AlignmentException(am.getStatus().toString());
    molecules.add(am);
    return am.getStatus();
  }
  public void removeAllMolecules(){
    molecules.removeAllElements();
  }
  double[][] getCrd(int molID){
    for (AlignmentMolecule m : molecules){
      if (m.getMolID()==molID) return m.getCrd();
    }
    return null;
  }
  /**
   * Empty or not fully mapped constraint lists are rejected before doAlign; afterwards the match
   * flag is cleared and set again only when usr.isMatch holds.
   */
  public void findFirst() throws AlignmentException{
    if (usr.size()==0) throw new AlignmentException("No constraints added.");
    if (!usr.isAssigned()) throw new AlignmentException("Not all constraints are mapped. ");
    doAlign();
    statusOpt.cleanMatch();
    if (usr.isMatch()) statusOpt.setStatus(StatusOpt.MATCH);
    statusOpt.setScore(usr.getMSD());
  }
	
  abstract void doAlign() throws AlignmentException;

  public void removeAllConstraints(){
    usr.removeAllElements();
  }

  public int getPotType() {
    return potType;
  }

  public void setPotType(int potType) {
    this.potType = potType;
  }

  public StatusOpt getStatusOpt(){
    return statusOpt;
  }
  /**
   * Indexes by position in the list, not by molecule id.
   */
  public AlignmentMolecule getMolecule(int seq){
    return molecules.get(seq);
  }	
}

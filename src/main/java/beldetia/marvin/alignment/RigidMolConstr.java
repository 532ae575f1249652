/*
 * Rigid alignment of one molecule onto user-given points: addConstraint stores points under ids,
 * map links an atom of the first molecule to a point id through the checker, and subclasses supply
 * doAlign.
 */
package beldetia.marvin.alignment;

abstract class RigidMolConstr extends Rigid<ExternalUserConstraint>{
  /**
   * Field initializers run after super(), so usr already exists when the checker is built around
   * it.
   */
  UsrConstraintChecker chck = new UsrConstraintChecker(usr);
  public RigidMolConstr(){
    super();
  }
  public void resetMap(){
    chck.resetMap();
  }

  public void map(int atomSeq, int pointID) throws AlignmentException{
    AlignmentMolecule molRot = molecules.get(0);
    if(molRot.getCrd()==null) throw new AlignmentException("First define molecule, than add map.");
    if(atomSeq<0 || atomSeq>=molRot.getCrd().length) throw new AlignmentException("Atom sequence number is not valid for this molecule.");
    if (!chck.map(atomSeq, molRot.getCrd()[atomSeq], pointID)) throw new AlignmentException("No such ID was found: " + pointID);
  }

  public void addConstraint(int id, double[] crd, double weight, double tolerance) throws AlignmentException{
    // Duplicate ids are rejected and exactly one molecule must be present; each constraint keeps
    // the potType current when it is created.
    if (chck.couldFind(id,id)) throw new AlignmentException("Constraint with this id has already been added.");
    if (molecules.size()!=1) throw new AlignmentException("Molecule count must be exactly 1");
    ExternalUserConstraint ext = new ExternalUserConstraint(0, id, crd, weight, tolerance, potType);
    usr.add(ext);
  }
}

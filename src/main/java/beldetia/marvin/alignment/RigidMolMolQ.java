/*
 * Quaternion alignment of exactly two molecules under the quadratic potential; only the molecule
 * at index 1 moves, onto the E points taken from the other molecule.
 */
package beldetia.marvin.alignment;

class RigidMolMolQ extends RigidMolMulti{

  QuaternionAlign qa = new QuaternionAlign();
  
  @Override
  void doAlign() throws AlignmentException {
    if (molecules.size()!=2) throw new AlignmentException("Molecule count must be exactly 2");
    if (potType!=FlexibleAlignmentBase.QUADRATIC_POT) throw new AlignmentException("Only quadratic potential can be used at quaternion alignment");
    qa.align(usr, molecules.get(1).getCrd());
  }

  public RigidMolMolQ(){
    super();
  }
}

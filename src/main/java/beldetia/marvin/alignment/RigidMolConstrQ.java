/*
 * Aligns the first molecule's coordinates in place onto the user points with the quaternion fit,
 * without iteration.
 */
package beldetia.marvin.alignment;

class RigidMolConstrQ extends RigidMolConstr {

  QuaternionAlign qa = new QuaternionAlign();
  public RigidMolConstrQ() {
    super();
  }

  void doAlign() throws AlignmentException {
    qa.align(usr, getMolecule(0).getCrd());
  }

}

/*
 * Aligns all added molecules under a Gaussian potential. It links every atom of each molecule to
 * every atom of each later molecule, with weight 1 and tolerance 1, then runs the gradient-based
 * RigidMolMulti alignment.
 */
package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

/**
 * This class aligns multiple molecules using constraints between all atom pairs
 * of all molecule pairs.
 *
 */
class RigidMolMultiG {
	
  RigidMolMulti r;
  double weight=1;
  double tolerance=1;

  public RigidMolMultiG(){
    r = new RigidMolMulti();
    r.setPotType(FlexibleAlignmentBase.GAUSSIAN_POT);
  }

  public StatusMol addMol(Molecule m) throws AlignmentException{
    return r.addMol(m);
  }

  public void align() throws AlignmentException{
    // Cleared first so repeated align calls do not stack constraints; the count is the sum of
    // atom-count products over molecule pairs, e.g. 3 and 4 atoms give 12.
    r.removeAllConstraints();
    for (int i=0; i<r.molecules.size()-1; ++i) {
      Molecule m1 = r.molecules.get(i).getM();
      for(int j = i+1; j<r.molecules.size(); ++j) {
        Molecule m2 = r.molecules.get(j).getM();
        for (int k = 0; k<m1.getAtomCount(); ++k) {
          for (int l = 0; l<m2.getAtomCount(); ++l) {
            System.err.println("m1: " + i + " m2:" +j + " a1: " + k + " a2: " +l);
            r.addConstraint(i, k, j, l, weight, tolerance);
          }
        }
      }
    }
    // Calls doAlign directly rather than findFirst, so no match flag or MSD score is set in the
    // status.
    r.doAlign();

  }

  StatusOpt getStatusOpt(){
    return r.getStatusOpt();
  }
  void removeAllMolecules(){
    r.removeAllMolecules();
  }
}

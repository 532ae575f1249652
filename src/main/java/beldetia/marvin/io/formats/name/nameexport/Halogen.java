/*
 * Names a halogen from its element prefix with 'a' replaced by 'o', and gives it the largest
 * possible parent seniority.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;

public class Halogen extends Part
{
  MolAtom atom;
  
  Halogen(MolAtom root, MolAtom atom)
  {
    super(root);
    this.atom = atom;
  }

  String getName()
  {  
    return Chem.aPrefixForAtom(atom.getAtno()).replace('a', 'o');
  }     
  
  int parentSeniority()
  {
    return Integer.MAX_VALUE;
  }
}

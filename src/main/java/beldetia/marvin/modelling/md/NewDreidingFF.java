/*
 * Adapts the Dreiding force field from the mm package to the md ForceField contract. The
 * constructor accepts only a non-empty, single-fragment molecule and wraps it in a Dreiding
 * instance; CalcEnergy and CalcForce each load the given coordinates with setCrd before reading
 * the value or gradient, store the energy in lastEnergy and turn any failure into an MDException.
 */
package beldetia.marvin.modelling.md;

import beldetia.marvin.modelling.mm.Dreiding;
import beldetia.struc.Molecule;

public class NewDreidingFF extends ForceField {
  beldetia.marvin.modelling.mm.ForceField ff = null;
  final static double scale = 627.51;

  public NewDreidingFF(Molecule mol) throws MDException {
    if (mol == null || mol.isEmpty())
      throw new MDException("Molecule is empty.");
    if ((Debug.debuglevel & 8) > 0)
      Debug.debugstream.println("New Dreiding called");

    // Molecules with more than one fragment are rejected before Dreiding is built.
    if (mol.getFragCount() > 1) {
      if ((Debug.debuglevel & 8) > 0)
        Debug.debugstream.println("FATAL: Multiple fragments!!!");
      throw new MDException("Can't handle multiple fragment molecule.");
    }

    try {
      ff = new Dreiding(mol);
    } catch (Exception e) {
      throw new MDException("Dreiding initialization failed.");
    }
  }

  @Override
  protected double CalcEnergy(double[] coords) throws MDException {
    try {
      ff.setCrd(coords);
      double energy = ff.getFunctionValue();
      if ((Debug.debuglevel & 4) > 0)
        Debug.debugstream.println("Dreiding.Energy:" + energy);

      lastEnergy = energy;
      return energy;
    } catch (Exception e) {
      throw new MDException("Error in Dreiding energy calculation.");
    }
  }

  @Override
  protected double[] CalcForce(double[] coords) throws MDException {
    try {
      ff.setCrd(coords);
      double[] grad = ff.getFunctionGradient();
      // Energy is read from the same coordinates as the gradient, so lastEnergy matches the
      // returned array, which is the gradient without negation.
      lastEnergy = ff.getFunctionValue();
      if ((Debug.debuglevel & 4) > 0) {
        int j = 1;
        Debug.debugstream.println("Dreiding.Gradients:");
        for (int i = 0; i < grad.length; i += 3) {
          Debug.debugstream.println(j + ". " + grad[i] + "\t" + grad[i + 1]
              + "\t" + grad[i + 2]);
          j++;
        }
        Debug.debugstream.println();
      }

      return grad;
    } catch (Exception e) {
      throw new MDException("Error in Dreiding force calculation.");
    }
  }

}

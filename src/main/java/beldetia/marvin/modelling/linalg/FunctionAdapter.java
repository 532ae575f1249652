/*
 * Presents a molecule's atom coordinates as one flat variable vector, and its Dreiding energy and
 * derivatives as a scaled function value and gradient, for a gradient-based minimizer.
 * setVariables writes the vector into myMol.coord and clears both cache flags. getFunctionValue
 * and getFunctionGradient then recompute lazily from the Dreiding object, and the gradient always
 * evaluates the energy first. updateMolecule copies the current coordinates back into a Molecule,
 * and print appends a snapshot to a debug SDF file.
 */
package beldetia.marvin.modelling.linalg;

import beldetia.formats.MolExporter;
import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.SimpleCanceller;
import beldetia.marvin.modules.Opt3D;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;

import java.io.FileOutputStream;

///////////////////////////////////////////////////////////////////////////////////////////////////
/// Adapts the atomic coordinates and the Dreiding energy of a molecule to the interface        ///
///   GradientOptimization.FunctionToMinimize                                                    ///
/// so that the structure can be optimized using the gradient information.                      ///
/// Energy and gradient values are scaled during data communication.                            ///
///////////////////////////////////////////////////////////////////////////////////////////////////

public class FunctionAdapter implements GradientOptimization.FunctionToMinimize {


  /**
   * Shared by all instances; it is null between print calls because each call closes and clears it
   * after writing.
   */
  private static FileOutputStream molOut = null;
  private static MolExporter      mExporter = null;

  myMolecule myMol = null;
  Molecule   mol = null;
  Opt3D.Dreiding dr = null;
  boolean energyValid   = false;
  boolean gradientValid = false;
  /**
   * Applied to both the energy and every gradient component, so value and gradient stay consistent
   * for the minimizer.
   */
  double scale = 0.0015936001019904065;
  /**
   * Reused buffer: the array returned by getVariables is overwritten by the next call.
   */
  double v[] = null;
  double g[] = null;
  double e = 0.0;
  int varsize;
  SimpleCanceller canceller = null;

  public boolean isCancelled() {
    // A corrupted Dreiding state counts as cancellation and is checked before the canceller; only
    // clearDreidingCorrupted resets it.
    if (dr.getCorrupted()) {
      return true;
    }
    if (null == canceller) {
      return false;
    }
    return canceller.isCancelled();
  }

  public void setCanceller(SimpleCanceller c) {
    canceller = c;
  }

  public Molecule updateMolecule() {
    // With the myMolecule constructor this copy is made once and reused; with the Molecule
    // constructor the caller's own molecule is moved in place.
    if (null == mol) {
      mol = myMol.getOriginalMolCopy();
    }
    mol.setDim(3);
    for (int i = 0 ; i < myMol.a ; ++i){
      MolAtom a = mol.getAtom(i);
      a.setXYZ(myMol.coord[i][0], myMol.coord[i][1], myMol.coord[i][2]);
    }
    return mol;
  }

  public myMolecule getMyMol() {
    return myMol;
  }

  public void invalidate() {
    energyValid   = false;
    gradientValid = false;
  }


  public FunctionAdapter(myMolecule m) {
    this.myMol = m;
    // Three variables per atom, e.g. 10 atoms give 30; setVariables rejects any other length.
    varsize = myMol.a*3;
    dr = new Opt3D.Dreiding(myMol, null);
    g = new double[varsize];
    v = new double[varsize];
  }


  public FunctionAdapter(Molecule m) {
    this.mol = m;
    SelectionMolecule sm = new SelectionMolecule();
    // Dreiding works on a clone, so the passed molecule keeps its coordinates until updateMolecule
    // is called.
    m.clonecopy(sm);
    myMol = new myMolecule(sm, null, null);
    varsize = myMol.a*3;
    dr = new Opt3D.Dreiding(myMol, null);
    g = new double[varsize];
    v = new double[varsize];
  }


  public double[] getVariables() {
    int j=0;
    for (int i=0; i < myMol.a; i++) {
      for (int k=0; k<3; k++) {
        // Atom i, axis k maps to index 3*i+k, the same layout the gradient uses.
        v[j++] = myMol.coord[i][k];
      }
    }
    return v;
  }


  public double getFunctionValue() {
    if (!energyValid) {
      e = dr.getEnergy(true);
      energyValid = true;
    }
    return e*scale;
  }


  public double[] getFunctionGradient() {
    if (!gradientValid) {
      // Derivatives are read from dr only after the energy has been evaluated for the current
      // coordinates.
      getFunctionValue();
      for(int il=0; il < myMol.a ; il++) {
        for(int jl=0; jl < 3; jl++) {
          int k = il*3+jl;
          double[][] drd = dr.getDeriv();
          g[k] = drd[il][jl]*scale;
        }
      }
      gradientValid = true;
    }
    return g;
  }


  public void clearDreidingCorrupted() {
    dr.clearCorrupted();
  }


  public boolean setVariables(double[] var) {
    if(var.length != varsize) {
      throw new IndexOutOfBoundsException("Variable size mismatch");
    }
    energyValid   = false;
    gradientValid = false;
    int j=0;
    for (int i=0; i < myMol.a; i++) {
      for (int k=0; k<3; k++) {
        myMol.coord[i][k] = var[j++];
      }
    }
    return true;
  }

  public void print() {
    print(null);
  }
  
  public void print(String msg) {
    String fileName = "optimizationDebug.sdf";
    System.err.println("Appending molecule to \"" + fileName + "\".");
    try {
      if (null == molOut) {
        // Opened in append mode, so every call adds one SDF record to the same file.
        molOut = new FileOutputStream(fileName, true);
        mExporter = new MolExporter(molOut, "sdf");
      }
      Molecule mol = myMolecule.constructMolecule(myMol);
      mol.setProperty("CLEAN3D.TIMESTAMP", CleanArgs.getFormattedElapsedTime());
      if (null != msg) {
        mol.setProperty("CLEAN3D.OPTMSG", msg);
      }
      mExporter.write(mol);
      molOut.close();
      molOut = null;
    } catch (Exception e) {
      // Write failures are only printed, so the optimization itself goes on.
      e.printStackTrace();
    }
  }

}

/*
 * Colors a grid by polymer chain instead of by element, reusing the parent's grid setup, template
 * building and sphere placement. The constructor builds 22 templates of radius 2 plus the optional
 * probe radius, one per chain color, and then stamps the template for a molecule's chain number at
 * each of its atoms. Its molecules are cast to PolymerVisualizer, and the chain number indexes the
 * 22 templates. Only molecules whose atom iterator is a polymer atom iterator are placed.
 */
package beldetia.marvin.space.grid;

import beldetia.marvin.space.Colors;
import beldetia.marvin.space.PolymerVisualizer;
import beldetia.marvin.util.GeomCalc;
import beldetia.struc.MacroMolecule;
import beldetia.struc.MoleculeIterators;

import java.util.ArrayList;
import java.util.Iterator;

public class ChainTypeColorGrid extends AtomTypeColorGrid{

  private float[][][] chainSpheres = null;

  /**
   * The parent's no-argument constructor runs first, so the element templates and element index
   * map stay empty here; only chainSpheres is used.
   */
  public ChainTypeColorGrid(ArrayList molecules, AtomGrid grid, String surfaceType){
    this.atomGrid = grid;
    this.step = atomGrid.getStepX();
    this.start = GeomCalc.newVector(atomGrid.getStartX(), atomGrid.getStartY(), atomGrid.getStartZ());
    this.setSize(atomGrid.getSizeX(), atomGrid.getSizeY(), atomGrid.getSizeZ());

    if (surfaceType.equals("Solvent-accessible") || surfaceType.equals("Gaussian Cube")){
      sas = atomGrid.getProbeRadius();
    }


    chainSpheres = new float[22][][];
    for (int i = 0; i < 22; i++){
      byte[] cc = Colors.getChainColor(i);
      float[] cfc = new float[3];
      // Chain colors come as bytes and are divided by 127 to fit the grid's float range, e.g. 64
      // becomes about 0.504.
      cfc[0] = ((float)cc[0])/127f;
      cfc[1] = ((float)cc[1])/127f;
      cfc[2] = ((float)cc[2])/127f;
      chainSpheres[i] = createSphere(2 + sas, cfc);
    }

    Iterator moleculeIterator = molecules.iterator();
    while (moleculeIterator.hasNext()){
      mc = (MoleculeIterators.MoleculeInterface)moleculeIterator.next();
      placeSpheres();
    }
  }

  public void finalize(){

  }


  /**
   * Being private, this method, not the parent's, is the one this class's constructor calls; the
   * radius 2 + sas matches the one used to build chainSpheres, so placement reads the template
   * with the right size.
   */
  private void placeSpheres(){
    int index = ((PolymerVisualizer)mc).getChainNumber();
    MoleculeIterators.AtomIteratorInterface ai = mc.getAtomIterator(true);
    if (!(ai instanceof MacroMolecule.Polymer.AtomIterator)){
      return;
    }
    MacroMolecule.Polymer.AtomIterator atomIterator = (MacroMolecule.Polymer.AtomIterator)ai;
    atomIterator.reset();
    while(atomIterator.hasNext()){
      placeSphere(atomIterator.getX(), atomIterator.getY(), atomIterator.getZ(), chainSpheres[index], 2 + sas);
      atomIterator.next();
    }
  }

}

/*
 * Fills a color grid with the same size and position as an AtomGrid. For every atom of each
 * polymer molecule, it stamps a colored sphere chosen by the atom's residue type. The sphere for
 * each residue type is built once, before any molecule is placed.
 */
package beldetia.marvin.space.grid;

import beldetia.marvin.space.Colors;
import beldetia.marvin.util.GeomCalc;
import beldetia.struc.MacroMolecule;
import beldetia.struc.MoleculeIterators;

import java.util.ArrayList;
import java.util.Iterator;

public class ResidueTypeColorGrid extends AtomTypeColorGrid {

	private float[][][] residueSpheres = null;

	public ResidueTypeColorGrid(ArrayList molecules, AtomGrid ag, String surfaceType) {
		atomGrid = ag;
		step = atomGrid.getStepX();
		start = GeomCalc.newVector(atomGrid.getStartX(), atomGrid.getStartY(), atomGrid.getStartZ());

		setSize(atomGrid.getSizeX(), atomGrid.getSizeY(), atomGrid.getSizeZ());

		// Only these two surface types widen each sphere by the probe radius; otherwise sas is
		// left unchanged.
		if (surfaceType.equals("Solvent-accessible") || surfaceType.equals("Gaussian Cube")) {
			sas = atomGrid.getProbeRadius();
		}

		residueSpheres = new float[29][][];
		for (int i = 0; i < 29; i++) {
			residueSpheres[i] = createSphere(2 + sas, Colors.getResidueColor(i));
		}

		for (Iterator moleculeIterator = molecules.iterator(); moleculeIterator.hasNext();) {
			mc = (MoleculeIterators.MoleculeInterface) moleculeIterator.next();

			placeSpheres();
		}
	}

	public void finalize() {
	}

	/***************** Volumetric data putting ****************************/
	private void placeSpheres() {
		MacroMolecule.Polymer.AtomIterator rai;
		MoleculeIterators.AtomIteratorInterface ai = mc.getAtomIterator(true);

		// A molecule whose iterator does not report residue types is skipped entirely.
		if (!(ai instanceof MacroMolecule.Polymer.AtomIterator)) return;

		rai = (MacroMolecule.Polymer.AtomIterator) ai;

		rai.reset();
		int index;				// residue type
		while (rai.hasNext()) {
			// Used directly as an array index, so it must lie in 0 to 28.
			index = rai.getResidueType();
			placeSphere(rai.getX(), rai.getY(), rai.getZ(), residueSpheres[index], 2 + sas);
			rai.next();
		}
	}
}

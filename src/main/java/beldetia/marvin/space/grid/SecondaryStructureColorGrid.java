/*
 * Builds a colour grid with the geometry of a given atom grid, then paints it with coloured
 * spheres centred on the C-alpha atoms of protein secondary structure elements. The constructor
 * copies step, origin and size and picks the sphere radius. It prepares one sphere per structure
 * kind, then sets the shared field mc to each molecule in turn and calls placeSpheres, which reads
 * mc.
 */
package beldetia.marvin.space.grid;

import beldetia.marvin.space.Colors;
import beldetia.marvin.space.PolymerVisualizer;
import beldetia.marvin.util.GeomCalc;
import beldetia.struc.MacroMolecule;
import beldetia.struc.MoleculeIterators;

import java.util.ArrayList;
import java.util.Iterator;

public class SecondaryStructureColorGrid extends AtomTypeColorGrid{

    private float [][][] ssSpheres=null;
    

    public SecondaryStructureColorGrid(ArrayList molecules,
				 AtomGrid grid,
				 String surfaceType) {
	
	atomGrid=grid;
	step=atomGrid.getStepX();
	start=GeomCalc.newVector(atomGrid.getStartX(),
				 atomGrid.getStartY(),
				 atomGrid.getStartZ());
	setSize(atomGrid.getSizeX(),atomGrid.getSizeY(),atomGrid.getSizeZ());
	// Only these two surface types widen the spheres by the probe radius; for any other type sas
	// keeps its inherited value.
	if(surfaceType.equals("Solvent-accessible") ||
	   surfaceType.equals("Gaussian Cube")) {
	    sas=atomGrid.getProbeRadius();
	}

	// Every sphere is built with radius sas+2.0, the same radius later passed to placeSphere for
	// each atom.
	ssSpheres=new float[4][][];
	ssSpheres[0]=createSphere(sas+2.0, Colors.cyanF);//turn
	ssSpheres[1]=createSphere(sas+2.0, Colors.redF);//alpha
	ssSpheres[2]=createSphere(sas+2.0, Colors.greenF);//sheet
	ssSpheres[3]=createSphere(sas+2.0, Colors.yellowF);

	
	Iterator mi=molecules.iterator();
	while(mi.hasNext()) {
	    mc=(MoleculeIterators.MoleculeInterface)mi.next();
	    placeSpheres();
	    
	}
    }

    public void finalize() {
    }

    private void placeSpheres() {
	// Molecules that are not polymer visualizers get no spheres. Each element's C-alpha iterator
	// is reset and then read before it is advanced, so the first atom of every turn, helix and
	// sheet is included.
	if(mc instanceof PolymerVisualizer) {
	    MacroMolecule.Protein.TurnIterator ti=((PolymerVisualizer)mc).getTurnIterator();
	    while(ti.hasNext()) {
		MacroMolecule.Protein.Turn t=ti.next();
		MacroMolecule.Protein.CAlphaAtomIterator ci=t.getCAlphaAtomIterator();
		ci.reset();
		while(ci.hasNext()) {
		    placeSphere(ci.getX(),ci.getY(),ci.getZ(),ssSpheres[0],sas+2.0);
		    ci.next();
		}
	    }
	    MacroMolecule.Protein.HelixIterator hi=((PolymerVisualizer)mc).getHelixIterator();
	    while(hi.hasNext()) {
		MacroMolecule.Protein.Helix h=hi.next();
		MacroMolecule.Protein.CAlphaAtomIterator ci=h.getCAlphaAtomIterator();
		ci.reset();
	        while(ci.hasNext()) {
		    placeSphere(ci.getX(),ci.getY(),ci.getZ(),ssSpheres[1],sas+2.0);
		    ci.next();
		}
	    }
	    MacroMolecule.Protein.SheetIterator si=((PolymerVisualizer)mc).getSheetIterator();
	    while(si.hasNext()) {
		MacroMolecule.Protein.Sheet s=si.next();
		MacroMolecule.Protein.CAlphaAtomIterator ci=s.getCAlphaAtomIterator();
		ci.reset();
		while(ci.hasNext()) {
		    placeSphere(ci.getX(),ci.getY(),ci.getZ(),ssSpheres[2],sas+2.0);
		    ci.next();
		}
	    }
	}
	
    }
}

package beldetia.drugdesign.fragment;

import beldetia.drugdesign.search.StartingMoleculeBuilder;
import beldetia.struc.Molecule;

import java.util.Vector;

/**
 * Starting molecule builder for known molecules; generation is not implemented.
 */
public class KnownStartingMoleculeBuilder extends StartingMoleculeBuilder implements FragmentBasedStrategyObject{

	private Molecule[] molecules;
	private String[] moleculeFiles;
	
	/**
	 * Creates a new KnownStartingMoleculeBuilder instance.
	 */
	public KnownStartingMoleculeBuilder() {
	}

	/**
	 * Leaves the vector unchanged, and the molecules and moleculeFiles fields are never read here.
	 */
	public void generate(Vector molecules) {

	}

}

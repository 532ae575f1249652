package beldetia.drugdesign.fragment;

import beldetia.drugdesign.search.MoleculeModifier;

import java.util.Vector;

/**
 * Recombination modifier; both flags are unused in the shown code.
 */
public class RecombinationModifier extends MoleculeModifier implements
		FragmentBasedStrategyObject {

	private boolean incompatibleParentReplaceable = false;

	private boolean twoPointCrossoverAllowed = false;

	/**
	 * Creates a new RecombinationModifier instance.
	 */
	public RecombinationModifier() {
	}

	//
	// method from the super class
	//

	/**
	 * Generates offspring of the given parents. Not implemented; always returns 0.
	 * 
	 * @param parents
	 *            Parent molecules.
	 * @param offspring
	 *            Offspring molecules (return value).
	 * @see MoleculeModifier#generateOffspring(java.util.Vector, java.util.Vector)
	 */
	public int generateOffspring(Vector parents, Vector offspring) {
		// No offspring are added; the return value is 0.
		return 0;
	}
}

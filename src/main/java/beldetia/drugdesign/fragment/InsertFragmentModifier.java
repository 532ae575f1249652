package beldetia.drugdesign.fragment;

import beldetia.drugdesign.search.MoleculeModifier;

import java.util.Vector;

/**
 * Fragment-insertion modifier; offspring generation returns 0 and the fields below are not read by
 * the shown code.
 */
public class InsertFragmentModifier extends MoleculeModifier implements FragmentBasedStrategyObject {

	private int newPartCount = 10;
	private int maxMissingConnections = 0;
	private int maxExtraConnections = 0;
	private int maxInsertedFragments = 2;

	/**
	 * Creates a new InsertFragmentModifier instance.
	 */
	public InsertFragmentModifier() {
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

package beldetia.drugdesign.fragment;

import beldetia.descriptors.MDParameters;
import beldetia.drugdesign.search.MoleculeModifier;

import java.util.Vector;

/**
 * TOPological Analogs of Structures.
 * 
 * The Molecule modifier tool to generate topological analogs of a molecule set using the TOPAS
 * algorithm.
 */
public class TOPASModifier extends MoleculeModifier implements FragmentBasedStrategyObject {

	/**
	 * These settings, including the metric and variance name, are not read by the shown code.
	 */
	private int offspringCount = 1;

	private int analogCount = 100;

	private boolean twoSideUsed = false;

	private int randAttachmentCount = 1;

	/**
	 * The distance metric used to measure the distance between molecule and its neighbors.
	 */
	private int dissimilarityMetric;

	private MDParameters dissimilarityFP = null;

	/**
	 * Name of the variance of the inter-molecular distances.
	 */
	private String varianceName = null;

	private int maxExtraConnections = 10;

	/**
	 * Creates a new TOPASModifier instance.
	 */
	public TOPASModifier() {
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
		// No offspring are added, so callers always get 0.
		return 0;
	}
}

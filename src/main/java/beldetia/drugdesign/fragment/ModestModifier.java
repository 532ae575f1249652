package beldetia.drugdesign.fragment;

import beldetia.descriptors.MDParameters;
import beldetia.drugdesign.search.MoleculeModifier;

import java.util.Vector;

/**
 * A MODular Engine of STructure Transformation.
 */
public class ModestModifier extends MoleculeModifier implements FragmentBasedStrategyObject {

	/**
	 * Work mode to screen for analogs between two sets of molecules.
	 */
	public static int SCREEN_MODE = 1;

	/**
	 * Work mode to generate randomly molecules from one set of molecules.
	 */
	public static int RANDOM_MODE = 2;

	/**
	 * The work-mode fields and fingerprint parameters below are not read by the shown code.
	 */
	private int offspringCount = 1;

	private boolean twoSideUsed = true;

	private int similarityMetric;
	private MDParameters similarityFP;
	
	private int dissimilarityMetric;
	private MDParameters dissimilarityFP;

	private String dissimilarityThresholdParameterName = null;

	/**
	 * Dissimilarity threshold value.
	 */
	private double dissimilarityThreshold = 0;

	/**
	 * The default mode is screening; SCREEN_MODE and RANDOM_MODE are public static fields that are
	 * not final, so they can be reassigned.
	 */
	private int mode = SCREEN_MODE;

	private int analogCount = 100;

	private int randAttachmentCount = 1;

	private int maxExtraConnections = 10;

	/**
	 * Creates a new ModestModifier instance.
	 */
	public ModestModifier() {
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

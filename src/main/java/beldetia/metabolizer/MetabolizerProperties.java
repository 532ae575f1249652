package beldetia.metabolizer;

/**
 * The property objects which the metabolizer working with.
 */
public class MetabolizerProperties{

	/**
	 * Constructor of the metabolizer properties.
	 */
	private MetabolizerProperties() {}
	
	/** The key of the exact mass calculated during a biopath tree. */
	public static final String PROPERTY_METABOLIZER_EXACTMASS = "EXACT_MASS";
	/** The key of the synthesis code calculator by number of unambiguous metabolites within each level used to model the step to the molecule. */
	public static final String PROPERTY_METABOLIZER_SYNTHESISCODE = "SYNTHESIS_CODE";
	/** The speed category of the metabolite. */
	public static final String PROPERTY_METABOLIZER_SPEED_CATEGORY = "SPEED_CATEGORY";
	/** This shows the highest and cumulative converted amounts of the metabolite after the absorption treshhold. */
	public static final String PROPERTY_METABOLIZER_PRODUCTION = "PRODUCTION";
	/** This shows the released amount of the metabolite if the incidental dose is 1.0. */
	public static final String PROPERTY_METABOLIZER_ACCUMULATION = "ACCUMULATION";
	/** This shows the parents of the metabolite. */
	public static final String PARENTS = "PARENTS";
	/**
	 * This shows the bioavailability of the metabolite.
	 * The query property identifier is 'TRANSMISSIVITY'
	 */
	public static final String PROPERTY_METABOLIZER_TRANSMISSIVITY = "TRANSMISSIVITY";

	/**
	 * This shows the metabolic stability of the metabolite.
	 */
	public static final String PROPERTY_METABOLIZER_METABOLIC_STABILITY = "STABILITY";

	/**
	 * This shows the synthesis code of the local parent.
	 */
	public static final String PROPERTY_METABOLIZER_PARENTSYNTHESISCODE = "METABOLIZER_PARENTSYNTHESISCODE";
	
	/**
	 * This shows the synthesis level of the biopath tree.
	 */
	public static final String PROPERTY_METABOLIZER_SYNTHESISLEVEL = "METABOLIZER_SYNTHESISLEVEL";

	/**
	 * This shows the child depth of the specific molecule until the biopath root.
	 */
	public static final String PROPERTY_METABOLIZER_CHILDDEPTH = "CHILDDEPTH";
	
	/** This shows if the molecule ignored during the tree calculation. */
	public static final String PROPERTY_METABOLIZER_IGNORED = "IGNORED";

	/** This shows the biopath root's synthesis code of the tree. */
	public static final String PROPERTY_METABOLIZER_TREE_ROOT_SYNTHESIS_CODE = "METABOLIC_TREE_COUNT";

	/** This shows the format of a smiles output with dominance calculator. */
	public static final String METABOLIZER_SMILES_OUTPUT_FILEFORMAT_WITH_DOMINANCE = "smiles"
			+ ":qT" + PROPERTY_METABOLIZER_SYNTHESISCODE
			+ ":" + PROPERTY_METABOLIZER_SYNTHESISLEVEL
			+ ":" + PROPERTY_METABOLIZER_PARENTSYNTHESISCODE
			+ ":" + PROPERTY_METABOLIZER_SPEED_CATEGORY 
			+ ":" + PROPERTY_METABOLIZER_CHILDDEPTH 
			+ ":" + PROPERTY_METABOLIZER_PRODUCTION 
			+ ":" + PROPERTY_METABOLIZER_ACCUMULATION 
			+ ":" + PROPERTY_METABOLIZER_TRANSMISSIVITY
			+ ":" + PROPERTY_METABOLIZER_METABOLIC_STABILITY
			+ ":" + PARENTS
			+ ":" + PROPERTY_METABOLIZER_TREE_ROOT_SYNTHESIS_CODE;

	/** This shows the format of a smiles output used by the file storage, including the ignored flag. */
	public static final String METABOLIZER_FILE_STORAGE_SMILES_OUTPUT_FILEFORMAT
			= METABOLIZER_SMILES_OUTPUT_FILEFORMAT_WITH_DOMINANCE 
				+ ":" + PROPERTY_METABOLIZER_IGNORED;

	/** The file name of the external storage option */
	public static final String METABOLIZER_OUT_TEMP_FILE_NAME = "metabolizer_out";
}

package beldetia.sss;

/**
 * Contains all the constants used by the search algorithm
 * at public interface level.
 *
 */
public interface SearchConstants {

    /// Search types

    final static public int NO_SCREEN        = 0;
    /**
     * Several names share one value, for example SIMILARITY and DISSIMILARITY (3), EXACT and FULL
     * (4), and PERFECT and DUPLICATE (5). They are aliases and cannot be told apart at run time.
     */
    final static public int NO_ABAS          = 1;
    final static public int SUBSTRUCTURE     = 2;
    final static public int DISSIMILARITY    = 3;
    final static public int SIMILARITY       = 3;
    final static public int EXACT            = 4;
    final static public int FULL             = 4;
    final static public int PERFECT          = 5;
    final static public int DUPLICATE        = 5;
    final static public int SUPERSTRUCTURE   = 6;
    final static public int EXACT_FRAGMENT   = 7;
    final static public int FULL_FRAGMENT    = 7;

    /// Stereo matching types
    final static public int STEREO_SPECIFIC      = 0;
    final static public int STEREO_IGNORE        = 1;
    final static public int STEREO_EXACT         = 2;
    final static public int STEREO_DIASTEREOMER  = 3;


    /**
     * Indexed by search type value 0 to 7, with one name for each shared value, so it names only
     * one alias of each pair.
     */
    final static public String[] SEARCH_MODE_NAMES =
        { "NO_SCREEN", "NO_ABAS", "SUBSTRUCTURE", "SIMILARITY", "FULL", "DUPLICATE", "SUPERSTRUCTURE", "FULL_FRAGMENT" };

    /// Default threshold value for similarity.
    final static public float DEFAULT_SIMILARITY_THRESHOLD      = 0.7f;

    /// Default threshold value for dissimilarity.
    final static public float DEFAULT_DISSIMILARITY_THRESHOLD   = 0.3f;

    final static public int HCOUNT_MATCHING_AUTO                = 0;
    final static public int HCOUNT_MATCHING_EQUAL               = 1;
    final static public int HCOUNT_MATCHING_GREATER_OR_EQUAL    = 2;

    /// Defines the absolute stereo matching option number in mol search
    final static public int ABS_STEREO_TABLE_OPTION       = 0;

    /// Defines whether the absolute stereo matching is enabled in the
    /// binary chiral flag or not.
    final static public int ABS_STEREO_CHIRAL_FLAG        = 1;

    /// Determines if absolute stereo matching will always be applied.
    final static public int ABS_STEREO_ALWAYS_ON          = 2;

    /// Defines the length of the search options array.
    final static public int SEARCH_OPTIONS_LENGTH         = 13;

    /// The option number for setting atom order.
    final static public int OPTION_KEEP_QUERY_ORDER       = 0;
    final static public int REARRANGE_QUERY               = 0;
    final static public int KEEP_QUERY_ORDER              = 1;

    /// The option number for setting exact fragment matching.
    final static public int OPTION_EXACT_FRAGMENT         = 1;
    final static public int EXACT_FRAGMENT_OFF            = 0;
    final static public int EXACT_FRAGMENT_ON             = 1;

    /// The option number whether the original hits or the inner hits
    /// should be found in a Markush query.
    final static public int OPTION_MARKUSH_HIT            = 2;
    final static public int MARKUSH_HIT_ORIGINAL          = 0;
    final static public int MARKUSH_HIT_INNER             = 1;

    /// The option number of the tautomer search option.
    final static public int OPTION_TAUTOMER_SEARCH        = 3;
    final static public int TAUTOMER_SEARCH_OFF           = 0;
    final static public int TAUTOMER_SEARCH_ON            = 1;

    /// The option number of the mass matching option.
    final static public int OPTION_ISOTOPE_MATCHING       = 4;
    final static public int ISOTOPE_MATCHING_DEFAULT      = 0;
    final static public int ISOTOPE_MATCHING_EXACT        = 1;
    final static public int ISOTOPE_MATCHING_IGNORE       = 2;

    /// The option number of the charge matching option.
    final static public int OPTION_CHARGE_MATCHING        = 5;
    final static public int CHARGE_MATCHING_DEFAULT       = 0;
    final static public int CHARGE_MATCHING_EXACT         = 1;
    final static public int CHARGE_MATCHING_IGNORE        = 2;

    /// The option number of the valence matching option.
    final static public int OPTION_VALENCE_MATCHING       = 6;
    final static public int VALENCE_MATCHING_ON           = 0;
    final static public int VALENCE_MATCHING_IGNORE       = 1;

    /// The option number of the radical matching option.
    final static public int OPTION_RADICAL_MATCHING       = 7;
    final static public int RADICAL_MATCHING_DEFAULT      = 0;
    final static public int RADICAL_MATCHING_EXACT        = 1;
    final static public int RADICAL_MATCHING_IGNORE       = 2;

    /// The option number wether R group nodes in molecule structures
    /// should be interpreted as query or non-query atoms.
    final static public int OPTION_MARKUSH_ENABLED        = 8;
    final static public int MARKUSH_ENABLED               = 1;
    final static public int MARKUSH_DISABLED              = 0;

    /// The option number for the vague bond level matching option.
    final static public int OPTION_VAGUE_BOND = 9;
    /**
     * Here the OFF value is 1 and LEVEL1 is 0, which is the default, so 0 does not mean off for
     * this option.
     */
    final static public int VAGUE_BOND_OFF = 1;
    final static public int VAGUE_BOND_LEVEL1 = 0;
    final static public int VAGUE_BOND_DEFAULT = VAGUE_BOND_LEVEL1;
    final static public int VAGUE_BOND_LEVEL2 = 2;
    final static public int VAGUE_BOND_LEVEL3 = 3;
    final static public int VAGUE_BOND_LEVEL4 = 4;

    /// The option number for the Markush aromaticity normalization option.
    final static public int OPTION_MARKUSH_AROM = 10;
    // 0 : Before the atom comparisons executes the aromaticity normalization, and makes the final checks
    //     on the fixed ring bonds.
    // 1 : This option executes the aromaticity normalization, but makes no further checks on the fixed
    //     ring bonds.
    // 2 : This option does NOT execute the aromaticity normalization, and makes NO further checks on the
    //     fixed ring bonds.
    final static public int MARKUSH_AROM_FINAL_CHECK = 0;
    final static public int MARKUSH_AROM_NO_FINAL_CHECK = 1;
    final static public int MARKUSH_AROM_OFF = 2;

    /// The option number whether SGroups should not be matched
    /// along with common features or not.
    final static public int OPTION_MIX_SGROUP_MATCHING    = 11;
    final static public int MIX_SGROUP_MATCHING_ON        = 0;
    final static public int MIX_SGROUP_MATCHING_OFF       = 1;

    /// The option number of the stereo model option.
    final static public int OPTION_STEREO_MODEL     = 12;
    /**
     * This refers to a constant declared below it, which is allowed because both are compile-time
     * constants.
     */
    final static public int STEREO_MODEL_DEFAULT        = SearchConstants.STEREO_MODEL_LOCAL;
    final static public int STEREO_MODEL_LOCAL          = 0;
    final static public int STEREO_MODEL_COMPREHENSIVE  = 1;
    final static public int STEREO_MODEL_GLOBAL         = 2;

    /// Implicit hydrogen count matching options.
    final static public int IMPLICIT_H_MATCHING_DEFAULT           = 0;
    final static public int IMPLICIT_H_MATCHING_ENABLED           = 1;
    final static public int IMPLICIT_H_MATCHING_DISABLED          = 2;

    /// Program intern valuies.
    final static public int R_NODE_PLACEHOLDER            = Integer.MIN_VALUE + 1;

    /// Preferences for handling multiple generations of a PrimeSearcher.
    final static public int MATCH_COUNT_BETWEEN           = 0;
    final static public int MATCH_COUNT_RELATION          = 1;

    /// Undefined R match modes.
    final static public int UNDEF_R_MATCHING_ALL          = 0;
    final static public int UNDEF_R_MATCHING_UNDEF_R      = 1;
    final static public int UNDEF_R_MATCHING_GROUP        = 2;

    /// Atached data match modes.
    final static public int ATTACHED_DATA_MATCH_IGNORE    = 0;
    final static public int ATTACHED_DATA_MATCH_GENERAL   = 1;
    final static public int ATTACHED_DATA_MATCH_EXACT     = 2;

}

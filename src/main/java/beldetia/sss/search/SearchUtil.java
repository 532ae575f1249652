package beldetia.sss.search;

/**
 * Enumeration codes of the search options (see beldetia.enumeration.EnumeratorFactory): the
 * query features that the searches do not match directly are enumerated before searching.
 */
public class SearchUtil {

    /** Link nodes: the searches match all other Markush features of a query directly. */
    public static final int DEFAULT_ENUMERATION = 1;

    private static final int TAUTOMERS = 2;
    private static final int QUERY = 512;
    /** Vague bond levels 2, 3 and 4: ring bonds to or-aromatic, all bonds to or-aromatic, all bonds to any. */
    private static final int[] VAGUE_BONDS = {0, 0, 64, 192, 320};

    /**
     * Returns the enumeration code of the options. With exact query atom or bond matching the
     * query is searched as it is, so only tautomers are enumerated.
     */
    public static int getEnumerationOption(boolean exactQueryAtomMatching, boolean exactBondMatching,
            boolean tautomerSearch, int vagueBondLevel) {
        int features = tautomerSearch ? TAUTOMERS : 0;
        if (!exactQueryAtomMatching && !exactBondMatching) {
            features |= DEFAULT_ENUMERATION | VAGUE_BONDS[vagueBondLevel];
        }
        return features;
    }

    /**
     * Returns the enumeration code of the options; optimized queries are also enumerated into
     * specific queries.
     */
    public static int getEnumerationOption(boolean exactQueryAtomMatching, boolean exactBondMatching,
            boolean tautomerSearch, int vagueBondLevel, boolean optimizeQueries) {
        int features = getEnumerationOption(exactQueryAtomMatching, exactBondMatching, tautomerSearch, vagueBondLevel);
        return optimizeQueries && !exactQueryAtomMatching && !exactBondMatching ? features | QUERY : features;
    }
}

package beldetia.util;

/**
 * Settings of a structure search used by reactions and search expressions.
 */
public class SearchAttributes implements java.io.Serializable {

    private boolean subgraphSearch = true;

    /**
     * Whether stereo features are compared; true.
     */
    public boolean isStereoSearch() {
        return true;
    }

    /**
     * The double bond stereo matching mode of the search options; 1, the
     * default of the search options.
     */
    public int getDoubleBondStereoMatchingMode() {
        return 1;
    }

    /**
     * Whether the query is searched as a subgraph (substructure) of the
     * target; true by default, false for an exact (whole graph) match.
     */
    public boolean isSubgraphSearch() {
        return subgraphSearch;
    }

    public void setSubgraphSearch(boolean subgraphSearch) {
        this.subgraphSearch = subgraphSearch;
    }

    /**
     * Whether charges, isotopes and radicals must match exactly; false.
     */
    public boolean isExactAtomMatching() {
        return false;
    }

    /**
     * Whether stereo features must match exactly; false.
     */
    public boolean isExactStereoMatching() {
        return false;
    }

    /**
     * Whether the order of the query fragments matters; false.
     */
    public boolean isOrderSensitiveSearch() {
        return false;
    }
}

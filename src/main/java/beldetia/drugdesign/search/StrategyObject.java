package beldetia.drugdesign.search;

/**
 * Superclass of the objects taking part in the life of the search evolution. All
 * strategy objects need to derive from this class. 
 */
public class StrategyObject {

    /**
     * Parent object.
     */
    protected EvolutionarySearch search = null;

    /**
     * All hooks do nothing by default, and subclasses override only what they need.
     */
    public void startSearch() {
    }

    public void finishSearch() {
    }

    public void startGeneration() {
    }

    public void finishGeneration() {
    }

    /**
     * Get parent object.
     * @return the search this object belongs to
     */
    public EvolutionarySearch getSearch() {
        // This is null until the object is added to a search.
        return search;
    }

    /**
     * Set parent object.
     * @param search the search this object belongs to
     */
    public void setSearch(EvolutionarySearch search) {
        this.search = search;
    }

}

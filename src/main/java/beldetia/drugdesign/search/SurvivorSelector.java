package beldetia.drugdesign.search;

import java.util.Vector;

/**
 * Selection criterion of elements from the parent population and offspring.
 * If search type is elitist (not steady state), then usually this system is
 * responsible for the deterministic selection, while mating and parent selection is
 * where the probability-directed selection occurs.
 * 
 * This selection type is applied only in the selection-of-survivors period.  
 */
public abstract class SurvivorSelector extends StrategyObject {

    /**
     * This selector is only working on the previous output of the preceeding selector. 
     * If that is <code>true</code>, then the selector works on the members that were 
     * annotated as selected in the previous step.
     * The <code>previous</code> members can be of offspring or parents, depending on the
     * preceding selector objects.
     */
    private boolean filteringPrevious;

    /**
     * Number of survivors
     */
    private int survivorCount;

    /**
     * Selection based on some goal function.
     *    
     * @param allMolecules Molecules from which the selection is done. This is either the whole
     *                     parent-offspring population or the output of the preceding selector.
     *                     The molecules contained here are not necessarily offspring. Parents can be 
     *                     contained as well. Only the selector knows the identity of the molecules 
     *                     here.
     * @param selected Vector where the selected molecules should get stored. It is cleared
     *                 by the search before the call.
     */
    public abstract void select(Vector allMolecules, Vector selected);

    //
    //GETTERS AND SETTERS
    //

    /**
     * This selector filters the previous selections. 
     * When <code>filteringPrevious</code> is set to true, then 
     * the selector is working on the output of the preceding selector instead
     * of the whole population of molecules.
     * @return Whether the selector is filtering the previous selector output.
     */
    public boolean isFilteringPrevious() {
        // When this is true but the selector runs first, it still gets the whole parent-offspring
        // pool.
        return filteringPrevious;
    }

    public void setFilteringPrevious(boolean filteringPrevious) {
        this.filteringPrevious = filteringPrevious;
    }

}

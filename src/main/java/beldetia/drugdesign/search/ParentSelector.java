package beldetia.drugdesign.search;

import beldetia.struc.Molecule;

/**
 * Selects a parent for a (basic) mating strategy object. 
 * This may be a random selection, or some kind of weighted selection.
 */
public abstract class ParentSelector extends StrategyObject {

    /**
     * Selects the first parent for a mating from the parent population.
     * @return molecule to mate with
     */
    public abstract Molecule selectFirst();

    /**
     * Selects the next parent for a mating from the parent population.
     * @return molecule to mate with
     */
    public abstract Molecule selectNext();


}

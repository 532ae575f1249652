package beldetia.drugdesign.search;

import beldetia.struc.Molecule;

import java.util.Random;

/**
 * Selection the parents for offspring randomly. 
 *
 */
public class RandomParentSelector extends ParentSelector {
    
    /**
     * Random number generator, non-thread-save
     */
    private Random rg = new Random();
    
    /**
     * Number of eligible parents.
     */
    private int noParents = 0;
    
    /**
     * Query the parent pool for the new random parents.
     */
    public void startGeneration() {
        // The size is captured at the start of the generation. Changes to the pool during the
        // generation do not affect the range drawn from.
        noParents = search.parentPool.size();
    }

    /**
     * Pick one of the parent pool members with uniform probability.
     * @return Parent1, or <code>null</code> if the parent pool is empty
     */
    public Molecule selectFirst() {
        //no members: no parent
        if (noParents == 0) return null;
        
        //choose one randomly
        return (Molecule)search.parentPool.elementAt(rg.nextInt(noParents));
    }

    /**
     * Pick one of the parent pool members with uniform probability.
     * @return one parent molecule.
     */
    public Molecule selectNext() {
        // Draws independently, so one mating can get the same parent more than once.
        return selectFirst();
    }
}

package beldetia.drugdesign.search;

import java.util.Random;

/**
 * Selects a random strategy.  
 */
public class RandomOperatorSelector extends OperatorSelector {

    /**
     * Random number generator, non-thread-save
     */
    private Random rg = new Random();
    
    /**
     * Number of eligible operations.
     */
    private int noOperations = 0;
    /**
     * Query the number of molecule modifiers; at least one is assumed.
     */
    public void startGeneration() {
        // The count is captured once per generation, so modifiers added later are not picked until
        // the next generation.
        noOperations = search.moleculeModifiers.size();
        // Clamped to 1 because Random.nextInt(0) throws IllegalArgumentException.
        if (noOperations == 0) noOperations = 1;
    }

    /**
     * Pick one of the operators with uniform probability.
     * @return The number of the chosen operator.
     */
    public int selectOperator() {
        //choose one randomly
        return rg.nextInt(noOperations);
    }
}

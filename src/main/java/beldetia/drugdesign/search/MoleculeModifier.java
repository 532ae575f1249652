package beldetia.drugdesign.search;

import java.util.Vector;

/**
 * A mating strategy to mate one or more molecules. 
 */
public abstract class MoleculeModifier extends StrategyObject {

    /**
     * Query the number of needed parents for one offspring.
     * This basic method simply returns 1 (asexual reproduction).
     * @return number of parents needed for one offspring
     */
    public int parentCount() {
        // Subclasses that need more parents override this, and selectParents asks that many times.
        return 1;
    }
    
    /**
     * Offspring generation.
     * @param parents Vector of parent molecules.
     * @param newOffspring Vector where the offspring is stored to.
     * @return Number of newly generated offspring molecule objects.
     */
    public abstract int generateOffspring(Vector parents, Vector newOffspring);
}

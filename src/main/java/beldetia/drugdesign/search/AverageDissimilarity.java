package beldetia.drugdesign.search;

import beldetia.struc.Molecule;

/**
 * Calculates average dissimilarity from all the parents.
 * Good parents for crossover must be dissimilar. This parameter
 * shows how different are the parents in average.
 */
public class AverageDissimilarity extends Parameter {

    /**
     * Called only for accepted offspring, with the best of the chosen parents and the index of the
     * modifier that produced the offspring.
     */
    public void statistics(Molecule parent, double parentScore, Molecule offspring, double offspringScore, int modifierIdx) {
        
    }
}

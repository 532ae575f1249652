package beldetia.drugdesign.search;

import beldetia.struc.Molecule;

/**
 * Calculates average amount of score value improvement from the
 * immediate parent.
 */
public class AverageScoreImprovement extends Parameter {

   /**
    * Tells whether the amount of score decrease is also counted.
    */
    private boolean isDecreaseCounted = false;

    /**
     * The parent score passed in belongs to the best of the parents, so any improvement is
     * measured against that parent and not against every parent.
     */
    public void statistics(Molecule parent, double parentScore, Molecule offspring, double offspringScore, int modifierIdx) {
        
    }
}

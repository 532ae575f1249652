package beldetia.drugdesign.search;

import beldetia.struc.Molecule;

/**
 * Count of successive generations without improvement in score.
 */
public class GenerationWithoutImprovementCount extends Parameter {

    public void statistics(Molecule parent, double parentScore, Molecule offspring, double offspringScore, int modifierIdx) {
        
    }
}

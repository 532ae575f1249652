package beldetia.drugdesign.search;

import beldetia.struc.Molecule;

/**
 * Constant parameter, that will not change during search.
 * This way there are two ways of adding parameters, this is the static way.
 */
public class ConstantParameter extends Parameter {
    
    
    /**
     * The value is seeded into the search properties when the parameter is added, and this object
     * never updates it.
     */
    public void statistics(Molecule parent, double parentScore, Molecule offspring, double offspringScore, int modifierIdx) {
        
    }
}

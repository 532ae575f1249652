package beldetia.drugdesign.search;

import beldetia.struc.Molecule;

/**
 * Parameter that randomly changes its value during the search.
 */
public class RandomParameter extends Parameter {

    /**
     * The extent of change.
     */
    private double changeMagnitude;

    
    /**
     * Receives statistics only when its modifier index matches.
     */
    public void statistics(Molecule parent, double parentScore, Molecule offspring, double offspringScore, int modifierIdx) {
        
    }
}

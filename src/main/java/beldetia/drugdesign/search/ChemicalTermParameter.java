package beldetia.drugdesign.search;

import beldetia.struc.Molecule;

/**
 * This parameter uses a chemical term. 
 *
 */
public class ChemicalTermParameter extends Parameter {
    /**
     * The formula of the chemical term.
     */
    private String formula;

    /**
     * Receives the same parent and offspring data as every other parameter whose modifier index
     * matches.
     */
    public void statistics(Molecule parent, double parentScore, Molecule offspring, double offspringScore, int modifierIdx) {
    }
}

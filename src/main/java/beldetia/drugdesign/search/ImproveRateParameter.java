package beldetia.drugdesign.search;

import beldetia.struc.Molecule;

/**
 * This parameter is watching the improvement rate (ratio of improved ones among 
 * all). It is maintained close to a specified goal value. E.g. raising temp. or slowing
 * decrease if needed.
 */
public class ImproveRateParameter extends Parameter {

    private double goalImproveRate = 0.2;
    
    private double increaseFactor = 2;
    
    private double decreaseFactor = 0.5;
    
    private int allGeneratedCount = 0;
    private int improvedCount = 0;

    public void statistics(Molecule parent, double parentScore, Molecule offspring, double offspringScore, int modifierIdx) {
        
    }
}

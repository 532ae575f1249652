package beldetia.drugdesign.search;

import beldetia.struc.Molecule;

/**
 * Parameter updating the probabilities of the modifiers in context-free selection.
 */
public class ModifierProbability extends Parameter {
    
    /**
     * Defines the desired ratio of improved ones among all molecules   
     * generated with this modifier. 
     */
    private double goalImproveRate = 0.2;  //hardcoded factor
    
    /**
     * If this parent-offspring pair represents improvement, then this factor 
     * is added to the current probability of the modifier. In short, if the desired 
     * ratio of improvement was greater, then this factor is increased for the next iterations.  
     */
    private double increaseFactor = 2;
    
    /**
     * If this parent-offspring pair does not represent improvement, then this factor 
     * is added to the current probability of the modifier. In short, if the desired 
     * ratio of improvement was lower, then this factor is decremented for the next iterations.
     */
    private double decreaseFactor = 0.5;
    
    /**
     * Counter for all molecule pairs, this value is valid only during 
     * one decision period of the selector.
     */
    private int allGeneratedCount = 0;
    
    /**
     * Array of modifier probabilities stored for each modifier in the beginning of
     * the decision period. 
     */
    private double[] startingProbabilities;
    
    public void statistics(Molecule parent, double parentScore, Molecule offspring, double offspringScore, int modifierIdx) {
        
    }
}

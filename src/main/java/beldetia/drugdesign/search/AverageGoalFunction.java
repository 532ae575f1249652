package beldetia.drugdesign.search;

import beldetia.struc.Molecule;

/**
 * Calculates average value of the goal function.
 * This can serve as basis of the termination criterion.
 * 
 * The goal function value is saved for every accepted offspring
 * molecule during the generation.
 */
public class AverageGoalFunction extends Parameter {

    /**
     * Flag indicating whether the parents are also (statistically) 
     * taken into account in calculating the parameter value. Default true. 
     */
    private boolean areParentsIncluded = true;
    
    /**
     * Flag indicating whether the offspring are also (statistically) 
     * taken into account in calculating the parameter value. Default true. 
     */
    private boolean areOffspringIncluded = true;
    
    
    
    /**
     * Both flags start true, so parents and offspring are counted unless they are switched off.
     */
    public AverageGoalFunction() { 
    	
    }
    
    

    /**
     * Called once per accepted offspring, so only molecules that passed the allowed score decrease
     * reach this parameter.
     */
    public void statistics(Molecule parent, double parentScore, Molecule offspring, double offspringScore, int modifierIdx) {
           
    }
}

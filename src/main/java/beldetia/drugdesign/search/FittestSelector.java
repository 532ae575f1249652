package beldetia.drugdesign.search;

import java.util.Vector;

/**
 * Selects the molecule with the best fitness. 
 */
public class FittestSelector extends SurvivorSelector {

    /**
     * Goal function used to decide the best score for a molecule. Actually 
     * this is a name identifier, it tells where to find the molecule score. 
     */
    private String goalFunction = null;
    
    
    public void select(Vector allMolecules, Vector selected) {
        
    }

}

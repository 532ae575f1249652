package beldetia.drugdesign.search;

import java.util.Vector;

/**
 * Selects from a group of mostly near-identical molecules. 
 */
public class ClusterSelector extends SurvivorSelector {

    /**
     * Jarvis-Patrick clustering
     */
    public static final int JARP = 1;
    
    /**
     * Ward clustering
     */
    public static final int WARD = 2;
    
    /**
     * Type of clustering. E.g. a constant like JARP
     * or WARD
     */
    private int clustering;

    /**
     * Name of the goal function. 
     */
    private String goalFunction = null;   
    
    /**
     * The search clears selected before this call, and allMolecules may hold parents as well as
     * offspring.
     */
    public void select(Vector allMolecules, Vector selected) {
        
    }



}

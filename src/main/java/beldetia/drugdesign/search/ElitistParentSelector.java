package beldetia.drugdesign.search;

import beldetia.struc.Molecule;

/**
 * Parent selector with elitist strategy. This means, that a certain amount
 * of the best parents in the parent set is passed unchanged to the next
 * generation. 
 */
public class ElitistParentSelector extends ParentSelector {
    /**
     * Only the best member is elite.
     */
    public static final int ELITISM_NO1 = 1;
    
    /**
     * Mode value that callers pass in through elitismMode.
     */
    public static final int ELITISM_GROUP = 2;

    /**
     * Mode value that callers pass in through elitismMode.
     */
    public static final int ELITISM_PROBABILITY = 3;

    /**
     * Name of goal function used to decide the superiority of a parent. 
     */
    private String score;
    
    
    /**
     * If this flag is set to true, the best members (Parents) 
     * found so far are always used in selection, until it is reproduced. 
     * Then the next best member will be selected. 
     */
    private boolean exclusiveElitism = false;
    
    /**
     * Mode of elitism, can be one of
     * <ul>
     * <li> - ELITISM_NO1: only the best is accepted
     * </ul>
     */
    private int elitismMode;


    /**
     * The search calls this once per mating, before any selectNext call.
     */
    public Molecule selectFirst() {
       return null;
    }
    
    
    /**
     * Called parentCount() - 1 times after selectFirst for each mating.
     */
    public Molecule selectNext() {
        return null;
    }

}

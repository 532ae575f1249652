package beldetia.drugdesign.search;

import java.util.Vector;

/**
 * This strategy object generates starting molecule population. 
 * The very purpose of this strategy object is to give way to
 * fill the starting parent pool according to our needs. 
 */
public abstract class StartingMoleculeBuilder extends StrategyObject {

    /**
     * Generates starting population for this strategy object.
     * The vector is not to be cleared. 
     * @param molecules Fill in this Vector with molecule objects. 
     */
    public abstract void generate(Vector molecules);

    
}

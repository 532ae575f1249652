package beldetia.drugdesign.search;

import beldetia.struc.Molecule;

/**
 * A parameter for the search. It may become one of the tuned attributes such as
 * a goal limit or SA-temperature etc.
 * The parameter may pop up to the surface (ie. published as one of the output
 * data to a user), or it may remain a local adjustment value that sets up stuff
 * for the search process.
 */
public abstract class Parameter extends StrategyObject {

    /**
     * The parameter is to maintain statistics for all modifiers or during a parent selection pocedure.
     */
    public static final int ALL_MODIFIERS = -1;

    /**
     * The parameter is to maintain statistics for none of the modifiers.
     */
    public static final int NO_MODIFIERS = -2;

    /**
     * Name of parameter. Used as key in the hash storing the properties.
     */
    private String name;

    /**
     * Value of the parameter. 
     */
    private double value;

    /**
     * Position of the modifier in the list of genetic modifiers.
     * This is important when more than one modifier is used, and the
     * operator selector strategy object requires statistical data on which
     * ones serve as parents for one selected modifier.
     * If this takes the value <code>ALL_MODIFIERS</code>, then minimum, maximum, 
     * average statistics are taken for all the modifiers.
     * This might make sense in combination with a parent selector that 
     * does statistics among the parents before selecting them. This information
     * should be used by the parent selector attached.
     * If this takes the value <code>NO_MODIFIERS</code>, then no statistics
     * are passed to the parameter by the search.
     */
    private int modifierIdx;

    /**
     * Tells whether statistics is needed printed on the basis of offspring. 
     * Else they are printed on the basis of the parents.  
     */
    private boolean statisticsForOffspring;

    /**
     * The name of the flat file that collects parameter data.
     * The name should be unique, even though the uniqueness of these 
     * names cannot be checked. If omitted, then the name of the 
     * parameter shall serve as the file name. Beware that it has to contain 
     * only valid filename characters.
     */
    private String logFileName;

    /**
     * Gets the value of the parameter as it is valid for the generation.
     * 
     * @return value for the parameter from the previous generation.
     */
    public double getValue() {
        // The value is read once into the search properties when the parameter is added.
        return value;
    }

    /**
     * Add some observations for the statistics obtained from steps with the given
     * modifier.
     * 
     * @param parent Parent molecule picked as best, either the single parent or the best of the parents.
     * @param parentScore Goal function value of the parent.
     * @param offspring Offspring molecule.
     * @param offspringScore Goal function value of the offspring.
     * @param modifierIdx Id of the modifier.
     *            
     */
    public abstract void statistics(Molecule parent, double parentScore, Molecule offspring, double offspringScore, int modifierIdx);

    /**
     * @return Returns the modifierIdx.
     */
    public int getModifierIdx() {
        // The default is 0, the first modifier, unless this is set to ALL_MODIFIERS or
        // NO_MODIFIERS.
        return modifierIdx;
    }

    /**
     * @param modifierIdx The modifierIdx to set.
     */
    public void setModifierIdx(int modifierIdx) {
        this.modifierIdx = modifierIdx;
    }

    /**
     * @return Returns the name.
     */
    public String getName() {
        return name;
    }

    /**
     * @param name The name to set.
     */
    public void setName(String name) {
        this.name = name;
    }

}

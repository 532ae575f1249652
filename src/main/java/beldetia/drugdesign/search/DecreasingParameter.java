package beldetia.drugdesign.search;

import beldetia.struc.Molecule;

/**
 * A parameter that strictly decreases in value. E.g. temperature, influencing
 * the probability of allowing a decrease in score value.
 *
 */
public class DecreasingParameter extends Parameter {
    /**
     * Geometric decrease.
     */
    public static final int GEOMETRIC = 0;

    /**
     * Arithmetic decrease.
     */
    public static final int ARITHMETIC = 1;

    /**
     * Type of decrease.
     */
    private int type = ARITHMETIC;

    /**
     * The parameter specifying the rate of decrease.
     */
    private double alpha;

    /**
     * Called once per accepted offspring whose modifier matches this parameter's modifier index.
     */
    public void statistics(Molecule parent, double parentScore, Molecule offspring, double offspringScore,
                           int modifierIdx) {
    }
}

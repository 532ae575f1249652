package beldetia.jep;

import beldetia.struc.Molecule;

/**
 * A condition on a molecule, for example one that decides if a molecule may take part in a
 * synthesis step. Implementations named in a configuration are created by their no-argument
 * constructor and then get their parameter string.
 */
public interface MolCondition {

    /**
     * Takes the parameters of the condition, null if none were given.
     */
    void setParameters(String params) throws ConditionException;

    /**
     * Tells if the molecule satisfies the condition.
     */
    boolean check(Molecule mol) throws ConditionException;
}

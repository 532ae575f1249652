package beldetia.marvin.alignment;

/**
 * A distance constraint between two atoms on the same molecule
 */
abstract class InternalLikeConstraint extends AssignedConstraint {
    int atomE = -1;
    int atomD = -1;

    /**
     * Constructs an internal constraint between two atoms.
     *
     * @param molID ID of the molecule on which the constraint is imposed
     */

    public InternalLikeConstraint(int molID) {
        super(molID);
    }


    public int getAtomD() {
        return atomD;
    }


    public int getAtomE() {
        return atomE;
    }


    /**
     * -1 means unmapped; both atoms must be set for the constraint to count as mapped.
     */
    public boolean isMapped() {
        return atomD != -1 && atomE != -1;
    }


    /**
     * Clears the coordinate references too, so d and e never point to an old atom after a reset.
     */
    public void resetMap() {
        atomE = -1;
        atomD = -1;
        d = null;
        e = null;
    }


    public boolean isAssignedToAtom() {
        return atomD != -1 && atomE != -1;
    }

    public String toString() {
        // Atom indexes are printed 1-based.
        int one = 1;
        String s = "Constraint between atoms: "
                + (atomD + one) + " " + (atomE + one)
                + "\t" + super.toString() + " Disabled:"
                + disabledByRing;
        return s;
    }
}

package beldetia.checkers;

/**
 * Checker that tests individual atoms for certain structural anomalies.
 */
public abstract class AtomChecker extends StructureChecker {

    /**
     * Ckecks the condition for all atoms.
     * 
     * @see beldetia.checkers.StructureChecker#check()
     */
    @Override
    public boolean check() {
        // Stops at the first failing atom, so atomStatus after this call is only filled up to that
        // atom.
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (!checkAtom(i)) return false;
        }
        return true;
    }

    /**
     * Checks if an atom meets the given criterions.
     * 
     * @param atom Index of the atom.
     * @return <code>true</code> if the atom meets all condtitions,
     * <code>false</code> otherwise.
     */
    public abstract boolean checkAtom(int atom);

    /**
     * Repairs all atoms for the condition.
     * 
     * @see beldetia.checkers.StructureChecker#repair()
     */
    @Override
    public boolean repair() {
        boolean result = true;
        // Runs from the last atom down so that a repair which removes atoms does not shift the
        // indices still to be visited.
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            if (!repairAtom(i)) result = false;
        }
        return result;
    }

    /**
     * Repairs the atom for the condition.
     * 
     * @param atom Index of the atom.
     * @return <code>true</code> if the atom meets the condition after
     * the reparation is done, <code>false</code> otherwise.
     */
    public abstract boolean repairAtom(int atom);

}

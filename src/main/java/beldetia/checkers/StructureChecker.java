package beldetia.checkers;

import beldetia.struc.MoleculeGraph;

import java.util.Arrays;

/**
 * An API based on the Strategy Design Pattern for automatic detection and reparation
 * of certain issues with structures (like molecules or reactions).
 */
public abstract class StructureChecker {

    /**
     * Set only through setMolecule; the checks assume it is not null.
     */
    protected MoleculeGraph mol;

    /**
     * Per atom: 0 not checked, 1 fails the condition, -1 passes it; its length is fixed at
     * setMolecule.
     */
    protected int[] atomStatus;

    /**
     * Returns the molecule or reaction of the current check.
     * @return The molecule.
     */
    public MoleculeGraph getMolecule() {
        return mol;
    }

    /**
     * Returns the array of indices of that atoms of the molecule
     * that affect it's condition of this checker.
     * 
     * @return The array of indices or <code>null</code>
     * if no atoms affect the condition.
     */
    public int[] affectedAtoms() {
        int c = 0;
        for(int i = 0; i < atomStatus.length; i++) {
            if (atomStatus[i] > 0) c++;
        }
        if (c == 0) return null;
        int[] result = new int[c];
        int n = 0;
        for(int i = 0; i < atomStatus.length; i++) {
            if (atomStatus[i] > 0) result[n++] = i;
        }
        return result;
    }

    /**
     * Checks if the whole molecule meets the given criterions.
     * 
     * @return <code>true</code> if the molecule meets all condtitions,
     * <code>false</code> otherwise.
     */
    public abstract boolean check();

    /**
     * Returns a textual description of the issues detected with the check.
     * 
     * @return The description as a String.
     */
    public abstract String description();

    /**
     * Tries to repair all issues of the molecule.
     * 
     * @return <code>true</code> if the molecule meets all condtitions,
     * <code>false</code> otherwise.
     */
    public abstract boolean repair();

    /**
     * Reset the status of the atoms.
     */
    protected void reset() {
        // Clears earlier results so the next check starts from the not-checked state.
        Arrays.fill(atomStatus, 0);
    }

    /**
     * Sets the molecule or reaction to be checked.
     * 
     * @param mol The molecule or reaction.
     * @throws IllegalArgumentException If the used implementation cannot handle the given
     * object.
     */
    public void setMolecule(MoleculeGraph mol) {
        this.mol = mol;
        // A new status array is created each time a molecule is set, so statuses never carry over
        // from the previous molecule.
        atomStatus = new int[mol.getAtomCount()];
    }

}

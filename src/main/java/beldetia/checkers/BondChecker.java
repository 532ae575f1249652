package beldetia.checkers;

import beldetia.struc.MoleculeGraph;

/**
 * Checker that tests bonds for certain structural properties.
 */
public abstract class BondChecker extends AtomChecker {

    /**
     * Per bond: 0 not checked, 1 fails the condition, -1 passes it.
     */
    protected int[] bondStatus;
    /**
     * The row for an atom holds the indices of the bonds that touch it; entries below zero are
     * skipped.
     */
    protected int[][] btab;

    /**
     * Returns the array of indices of the bonds
     * that affect the molecule's condition of this checker.
     * 
     * @return The array of indices or <code>null</code>
     * if no bonds affect the condition.
     */
    public int[] affectedBonds() {
        int c = 0;
        for (int i = 0; i < bondStatus.length; i++) {
            if (bondStatus[i] > 0) c++;
        }
        if (c == 0) return null;
        int[] result = new int[c];
        int n = 0;
        for (int i = 0; i < bondStatus.length; i++) {
            if (bondStatus[i] > 0) result[n++] = i;
        }
        return result;
    }

    /**
     * Ckecks the condition for all bonds connected to the atom.
     * 
     * @see beldetia.checkers.AtomChecker#checkAtom(int)
     */
    @Override
    public boolean checkAtom(int atom) {
        boolean result = true;
        for (int j = 0; j < btab[atom].length; j++) {
            if (btab[atom][j] < 0) continue;
            // One failing bond is enough to mark the whole atom as failing, but every bond is
            // still visited so bondStatus stays complete.
            if (checkBond(btab[atom][j])) bondStatus[btab[atom][j]] = -1;
            else {
                bondStatus[btab[atom][j]] = 1;
                result = false;
            }
        }
        atomStatus[atom] = result?(-1):(1);
        return result;
    }

    /**
     * Ckecks the condition for all bonds of the molecule.
     * 
     * @see beldetia.checkers.AtomChecker#check()
     */
    @Override
    public boolean check() {
        // Checks bonds directly, so atomStatus is not updated here, and it stops at the first
        // failing bond.
        for (int i = 0; i < mol.getBondCount(); i++) {
            if (!checkBond(i)) return false;
        }
        return true;
    }

    /**
     * Checks if a bond meets the given criterions.
     * 
     * @param bond Index of the bond.
     * @return <code>true</code> if the atom meets the condtition,
     * <code>false</code> otherwise.
     */
    public abstract boolean checkBond(int bond);

    /**
     * Repairs all bonds.
     * 
     * @see beldetia.checkers.AtomChecker#repair()
     */
    @Override
    public boolean repair() {
        boolean result = true;
        // Runs from the last bond down so that repairs which remove bonds leave the lower indices
        // valid.
        for (int i = mol.getBondCount() - 1; i >= 0; i--) {
            if (!repairBond(i)) result = false;
        }
        return result;
    }

    /**
     * Repairs all bonds connected to the given atom.
     * 
     * @see beldetia.checkers.AtomChecker#repairAtom(int)
     */
    @Override
    public boolean repairAtom(int atom) {
        // An atom that has not been checked yet is checked first, so that its bond statuses exist
        // before the repair.
        if (atomStatus[atom] == 0) this.checkAtom(atom);
        if (atomStatus[atom] < 0) return true;
        boolean result = true;
        for (int j = 0; j < btab[atom].length; j++) {
            if (btab[atom][j] < 0) continue;
            if (repairBond(btab[atom][j])) bondStatus[btab[atom][j]] = -1;
            else {
                result = false;
            }
        }
        if (result) this.atomStatus[atom] = -1;
        return result;
    }

    /**
     * Repairs a bond for the condition.
     * 
     * @param bond Index of the bond.
     * @return <code>true</code> if the bonds meets the condition after
     * the reparation is done, <code>false</code> otherwise.
     */
    public abstract boolean repairBond(int bond);

    @Override
    public void setMolecule(MoleculeGraph mol) {
        super.setMolecule(mol);
        bondStatus = new int[mol.getBondCount()];
        // The bond table is taken once here, so it reflects the molecule as it was when it was
        // set.
        btab = mol.getBtab();
    }

}

package beldetia.marvin.alignment;

/**
 * A constraint between an atom of one molecule and an atom of another molecule.
 */
class ExternalMolecularConstraint extends ExternalLikeConstraint {

    int molID2;
    int molE = -1;
    int molD = -1;
    int atomE = -1;
    int atomD = -1;

    /**
     * @param molID the first molecule
     * @param molID2 the second molecule
     */
    public ExternalMolecularConstraint(int molID, int molID2, double weight, double tolerance, int potType) {
        super(molID, weight, tolerance, potType);
        this.molID2 = molID2;
    }

    public int getMolID2() {
        return molID2;
    }

    /**
     * Stores the array reference, so later moves of the atom show through this constraint.
     */
    public void setE(int molID, int atomSeq, double[] crd) {
        molE = molID;
        atomE = atomSeq;
        e = crd;
        resetDist();
    }

    public void setD(int molID, int atomSeq, double[] crd) {
        molD = molID;
        atomD = atomSeq;
        d = crd;
        resetDist();
    }

    @Override
    public boolean isAssignedToMolID(int id) {
        return id == molID || id == molID2;
    }

    @Override
    public boolean isAssignedToAtom() {
        return atomE != -1 && atomD != -1;
    }

    @Override
    public double[] assignedCrd(int molID) {
        if (molID == molD) return d;
        if (molID == molE) return e;
        return null;
    }

    @Override
    public double[] assignedCrdToOther(int molID) {
        if (molID == molD) return e;
        if (molID == molE) return d;
        return null;
    }

    @Override
    int getAssignedAtomSeq(int molID) {
        if (molID == molD) return atomD;
        if (molID == molE) return atomE;
        return -1;
    }

    public String toString() {
        // Atoms are printed one-based.
        return "ExternalMolecularConstraint mol " + molD + " atom " + (atomD + 1) + " - mol " + molE
                + " atom " + (atomE + 1) + " " + super.toString();
    }
}

package beldetia.marvin.alignment;

/**
 * This class stores the user defined constraints. The position is given by the stored
 * coordinates.
 */
class ExternalUserConstraint extends ExternalLikeConstraint implements Mappable {
    
    int assignedAtom = -1;
    int id;

    /**
     * The position is fixed by crd, which is kept as the e side of the pair; anything other than
     * exactly three values is rejected before use.
     */
    public ExternalUserConstraint(int molID, int id, double[] crd, double weight, double tolerance,
            int potType) throws AlignmentException {
        super(molID, weight, tolerance, potType);
        if (crd.length != 3) {
            throw new AlignmentException("There must be x,y,z coordinates in crd.");
        }
        e = crd;
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public int getAssignedAtomSeq() {
        return assignedAtom;
    }

    public void setAssignedAtomSeq(int atomSeq) {
        assignedAtom = atomSeq;
    }

    @Override
    public String toString() {
        // The atom is printed one-based, so an unassigned constraint shows atom 0.
        String s = "ExternalUserConstraint ID: " + id + " tolerance: " + getTolerance() +  
                " Assigned to atom: " + (assignedAtom + 1) + " ";
        s += super.toString();
        return s;
    }

    /**
     * This method gives back the coordinates of the atom it is paired.
     * @param molID the ID of the molecule where query the coordinates
     * @return the coordinates of the atom which is paired stored on d or null if it is not matched
     */
    @Override
    public double[] assignedCrd(int molID) {
        if (isAssignedToMolID(molID)) {
            return d;
        } else {
            return null;
        }
    }

    /**
     * Clears the atom, its coordinates and the stored distance together so the constraint can be
     * mapped again.
     */
    public void resetMap() {
        setAssignedAtomSeq(-1);
        d = null;
        resetDist();
    }

    /**
     * Maps only when pID equals this constraint's id; on a match the atom sequence and its
     * coordinates become the d side of the pair.
     */
    public boolean tryToMap(int atomsSeq, double[] aCrd, int pID) {
        if (id == pID) {
            assignedAtom = atomsSeq;
            d = aCrd;
            return true;
        } else {
            return false;
        }
    }

    /**
     * True if either id matches this constraint's id, in either order.
     */
    public boolean couldFind(int id1, int id2) {
        return id1 == id || id2 == id;
    }

    @Override
    int getAssignedAtomSeq(int molID) {
        // The parameter shadows the inherited field, so the field is reached through this and
        // the assigned atom is returned only for this constraint's molecule.
        if (this.molID == molID) {
            return assignedAtom;
        } else {
            return -1;
        }
    }

    /**
     * This method gives back the coordinates of itself.
     * @param molID the ID of the molecule
     * @return the coordinates stored on e or null if it is not matched
     */
    @Override
    public double[] assignedCrdToOther(int molID) {
        if (isAssignedToMolID(molID)) {
            return e;
        } else {
            return null;
        }
    }

    @Override
    public boolean isAssignedToAtom() {
        // -1 is the unassigned marker set at construction and by resetMap.
        return assignedAtom != -1;
    }
}

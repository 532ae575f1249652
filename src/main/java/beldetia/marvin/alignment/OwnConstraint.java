/*
 * Two-point constraint whose ends are set as a coordinate row plus an atom index through setD and
 * setE; -1 marks an unset end, and resetMap restores that state.
 */
package beldetia.marvin.alignment;

/**
 * Constraint with two atoms
 */
abstract class OwnConstraint extends Constraint {
    int atomE = -1;
    int atomD = -1;

    public int getAtomD() {
        return atomD;
    }

    public int getAtomE() {
        return atomE;
    }

    public void setE(double[] e, int atomSeq) {
        this.e = e;
        atomE = atomSeq;
    }

    public void setD(double[] d, int atomSeq) {
        this.d = d;
        atomD = atomSeq;
    }

    public String toString() {
        // Indices print one-based, so an unset end shows as 0.
        int one = 1;
        String s = "";
        s = "Constraint between atoms: " +
                (atomD + one) + " " + (atomE + one) + "\t" + super.toString();
        return s;
    }

    public void resetMap() {
        atomE = -1;
        atomD = -1;
        d = null;
        e = null;
    }
}

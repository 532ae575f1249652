/*
 * Extends AlignmentMolecule with a DistanceRangeSet and a BitSet that flags atom indices as
 * assigned. The set starts empty, so every index reads unassigned until setAssigned marks it;
 * clearAssigned unmarks them all.
 */
package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

import java.util.BitSet;

class AlignmentMoleculeAutoMap <INT extends InternalLikeConstraint, EXT extends ExternalLikeConstraint> extends AlignmentMolecule<INT, EXT> {

    /**
     * Stays null until setDrs is called.
     */
    DistanceRangeSet drs;
    BitSet assigned;

    AlignmentMoleculeAutoMap(int molID, Molecule m, int rotatableBondsInRings, int rotatableRingSize, boolean treatRigid) {
        super(molID, m, rotatableBondsInRings, rotatableRingSize, treatRigid);
        assigned = new BitSet();
    }

    DistanceRangeSet getDrs() {
        return drs;
    }

    void setDrs(DistanceRangeSet drs) {
        this.drs = drs;
    }

    public void setAssigned(int i,boolean b) {
        assigned.set(i,b);
    }

    boolean isAssigned(int i) {
        return assigned.get(i);
    }

    public void clearAssigned() {
        assigned.clear();
    }

}

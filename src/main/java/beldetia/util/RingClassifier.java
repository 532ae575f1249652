package beldetia.util;

import beldetia.struc.Molecule;

/**
 * Tells which atoms and bonds of a molecule are in rings.
 */
public interface RingClassifier {

    /**
     * Classifies the atoms and bonds of the molecule; the other methods
     * answer about the molecule classified last.
     */
    void classify(Molecule m);

    /**
     * Whether the atom of the given index is in a ring.
     */
    boolean isRingAtom(int atom);

    /**
     * Whether the bond between the atoms of the given indexes is in a ring.
     */
    boolean isRingBond(int atom1, int atom2);
}

package beldetia.util;

import beldetia.struc.Molecule;

import java.util.HashSet;
import java.util.Vector;

/**
 * Utilities for vectors of molecules. A molecule pool is indexed once with
 * {@link #assignIndices(Vector)}; vectors selected from it are then merged by those indices, so
 * a molecule selected twice is kept once.
 */
public class VectorUtil {

    /** Molecule property holding the position of the molecule in its indexed pool. */
    private static final String INDEX_KEY = "VectorUtil.index";

    /**
     * Stores in each molecule of the vector its position in the vector.
     */
    public static void assignIndices(Vector mols) {
        for (int i = 0; i < mols.size(); i++) {
            ((Molecule) mols.elementAt(i)).setPropertyObject(INDEX_KEY, new Integer(i));
        }
    }

    /**
     * Adds to <code>dest</code> the molecules of <code>src</code> that it does not hold yet.
     * Molecules are the same if they have the same pool index, or, without an index, if they are
     * the same object.
     */
    public static void mergeMoleculeVectors(Vector dest, Vector src) {
        HashSet held = new HashSet();
        for (int i = 0; i < dest.size(); i++) {
            held.add(key((Molecule) dest.elementAt(i)));
        }
        for (int i = 0; i < src.size(); i++) {
            Molecule mol = (Molecule) src.elementAt(i);
            if (held.add(key(mol))) {
                dest.addElement(mol);
            }
        }
    }

    private static Object key(Molecule mol) {
        Object index = mol.getPropertyObject(INDEX_KEY);
        return index != null ? index : new IdentityKey(mol);
    }

    private static final class IdentityKey {
        private final Object o;

        IdentityKey(Object o) {
            this.o = o;
        }

        public boolean equals(Object other) {
            return other instanceof IdentityKey && ((IdentityKey) other).o == o;
        }

        public int hashCode() {
            return System.identityHashCode(o);
        }
    }
}

package beldetia.marvin.common;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.BitSet;

/**
 * The atoms selected in a molecule cell (by index), kept apart from the
 * molecule so that the selection survives reloading it.
 */
public class AtomSelectionHandler {

    private final BitSet selected = new BitSet();

    /**
     * Selects or unselects an atom.
     * @param atom the atom index
     * @param v {@code true} to select
     */
    public void selectAtom(int atom, boolean v) {
        selected.set(atom, v);
    }

    /**
     * Sets the selection flags of the atoms of a molecule.
     * @param mol the molecule
     */
    public void apply(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            a.setSelected(selected.get(i));
        }
    }
}

package beldetia.marvin.common.swing;

import beldetia.struc.Molecule;

/**
 * Hands molecules (e.g. the cells of a table) to a sketcher for editing, and
 * takes the edited ones back.
 */
public interface MoleculeProvider {

    /**
     * The molecule at an index.
     * @param index the index
     * @return the molecule
     */
    Molecule getMolecule(int index);

    /**
     * Takes an edited molecule back.
     * @param index the index
     * @param mol the molecule, or {@code null} if the editing was canceled
     * @param changed whether the molecule was changed in the sketcher
     */
    void setMolecule(int index, Molecule mol, boolean changed);
}

package beldetia.struc;

import beldetia.struc.graphics.MChemicalStruct;

/**
 * A document of a selection: its main molecule graph (often a {@link SelectionMolecule}) and
 * objects belong to another document, so the molecule is not made to refer to this document.
 */
public class MSelectionDocument extends MDocument {
    private static final long serialVersionUID = -6480365380985713620L;

    public MSelectionDocument(MoleculeGraph m) {
        super(m);
    }

    /**
     * Removes the atom (and its bonds) from the molecule graphs of the document; the atom itself
     * is not changed.
     */
    public void removeNodeFromGraphs(MolAtom a) {
        for (int i = 0; i < getObjectCount(); i++) {
            MObject o = getObject(i);
            if (o instanceof MChemicalStruct) {
                MoleculeGraph g = ((MChemicalStruct) o).getMoleculeGraph();
                if (g.indexOf(a) >= 0) {
                    g.removeNode(a, CGraph.RMCLEANUP_NONE);
                }
            }
        }
    }

    boolean ownsMolecules() {
        return false;
    }

    MDocument newInstance() {
        return new MSelectionDocument((MoleculeGraph) null);
    }
}

package beldetia.marvin.view.swing;

import beldetia.marvin.common.swing.MoleculeProvider;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

/**
 * Hands the molecules of the cells of a viewer panel to a sketcher, and
 * takes the edited ones back into the cells.
 */
class DefaultSketchMoleculeProvider implements MoleculeProvider {

    private final ViewPanel viewPanel;

    DefaultSketchMoleculeProvider(ViewPanel vpan) {
        viewPanel = vpan;
    }

    public Molecule getMolecule(int index) {
        return (Molecule)viewPanel.callback("getMol", Integer.valueOf(index));
    }

    public void setMolecule(int index, Molecule mol, boolean changed) {
        MDocument doc = mol != null ? mol.getDocument() : null;
        if (mol != null && doc == null) {
            doc = new MDocument(mol);
        }
        viewPanel.callback("setMol", new Object[] {doc, Integer.valueOf(index),
                                                   Boolean.valueOf(changed && mol != null)});
    }
}

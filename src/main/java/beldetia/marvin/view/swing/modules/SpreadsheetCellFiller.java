package beldetia.marvin.view.swing.modules;

import beldetia.marvin.view.swing.CellFiller;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

/**
 * Fills a row of the spreadsheet with a record read: its atoms are colored
 * by the SDF coloring, then its molecule is handed to the panel as in the
 * grid view, which cleans it (in 2D if it has no coordinates), gives it a
 * painter and updates the row.
 */
class SpreadsheetCellFiller extends CellFiller {

    private final ViewPanel vpan;

    SpreadsheetCellFiller(ViewPanel vp) {
        vpan = vp;
    }

    public void fillCellInViewApp(int i, MDocument doc, String label, int n) {
        if (doc != null && getSDFColoring() != null) {
            getSDFColoring().perform(doc);
        }
        Molecule m = doc != null ? (Molecule)doc.getMainMoleculeGraph() : null;
        synchronized (vpan.getViewHandler().getStorage()) {
            vpan.setM(i, m);
        }
    }
}

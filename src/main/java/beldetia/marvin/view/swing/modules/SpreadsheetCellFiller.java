package beldetia.marvin.view.swing.modules;

import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.swing.CellFiller;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;

/**
 * Fills a row of the spreadsheet with a record read: its atoms are colored
 * by the SDF coloring, its molecule gets a painter if it has none, then the
 * row is updated from the storage.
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
        SpreadsheetView view = (SpreadsheetView)vpan.getViewHandler();
        MDocStorage ds = view.getStorage();
        if (doc != null && ds.getMolPainter(i, null) == null) {
            ds.setMolPainter(i, null, vpan.createMolPainter(doc));
        }
        view.updateRecord(i);
    }
}

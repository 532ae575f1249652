package beldetia.marvin.modules.print;

import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewPanel;

import java.io.File;

/**
 * Creates the print provider of a viewer for the print mode: 0 the selected cell, 1 the visible
 * table, 2 the whole table (from the file the table was serialized to).
 */
public class PrintFactory {
    private final ViewPanel viewPanel;
    private final File tableFile;
    private final int molCount;

    public PrintFactory(ViewPanel viewPanel) {
        this(viewPanel, null, 0);
    }

    public PrintFactory(ViewPanel viewPanel, File tableFile, int molCount) {
        this.viewPanel = viewPanel;
        this.tableFile = tableFile;
        this.molCount = molCount;
    }

    public PrintProvider createPrintProvider(int type) throws InstantiationException {
        switch (type) {
        case 0:
            int i = viewPanel.getVisibleSelectedCellIndex();
            ViewCanvas c = i >= 0 ? viewPanel.getCanvas(i) : null;
            if (c == null) {
                throw new InstantiationException("No cell is selected for printing.");
            }
            return new SimpleCellPanel(c, viewPanel.getMolbg());
        case 1:
            return new SinglePageTable(viewPanel);
        case 2:
            if (tableFile == null) {
                throw new InstantiationException("The table has not been saved for printing.");
            }
            if (viewPanel.getViewHandler().getNameAndArgs().startsWith("SpreadsheetView")) {
                return new SpreadsheetMPageTable(viewPanel, tableFile, new Integer(molCount));
            }
            return new GridBagMPageTable(viewPanel, tableFile, new Integer(molCount));
        default:
            throw new InstantiationException("Unknown print mode: " + type);
        }
    }
}

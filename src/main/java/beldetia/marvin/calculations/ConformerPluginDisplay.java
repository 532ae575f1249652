/*
 * Sets the inherited multiple-molecule display to three dimensions and creates a dialog progress
 * monitor titled with the display's title, with both popup timings set to 5.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.marvin.util.MProgressMonitor;

import java.awt.Component;

public class ConformerPluginDisplay extends MultipleMoleculeDisplay {
    
    @Override
    protected int getViewDim() {
        return 3;
    }

    @Override
    public MProgressMonitor getProgressMonitor(Component parent) {
        MDialogProgressMonitor pm = new MDialogProgressMonitor(parent, getTitle());
        pm.setMillisToDecideToPopup(5);
        pm.setMillisToPopup(5);
        return pm;
    }
}

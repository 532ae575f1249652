package beldetia.marvin.calculations;

import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.marvin.util.MProgressMonitor;

import java.awt.Component;
import java.util.Properties;

/**
 * Shows the resulting frames of a molecular dynamics calculation.
 */
public class MolecularDynamicsPluginDisplay extends MultipleMoleculeDisplay {

    /**
     * Any value other than "animation" turns off the animated view and the progress monitor.
     */
    private String display = "animation";

    /**
     * Returns true if display is a sequence of molecules (animated)
     */
    protected boolean isAnimated() {
        return display.equals("animation");
    }

    /**
     * Returns the dimension in which results are displayed.
     */
    protected int getViewDim() {
        return 3;
    }
    
    public MProgressMonitor getProgressMonitor(Component parent) {
        // Only the animated display gets a progress monitor. Other modes get null.
        if(!isAnimated()) 
            return null; 
        MDialogProgressMonitor pm = new MDialogProgressMonitor(parent, getTitle());
        // The 5 ms delays make the dialog appear almost at once.
        pm.setMillisToDecideToPopup(5);
        pm.setMillisToPopup(5);
        return pm;
    }    

    public void setParameters(Properties params) {
        display = params.getProperty("display", display);
    }
}

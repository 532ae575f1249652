/*
 * Shows tautomerization results: when parameters are set, it has the plug-in clean each result
 * structure before display, and it builds a dialog progress monitor titled from the plug-in's own
 * result title. Both casts assume getPlugin() returns a TautomerizationPlugin.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.marvin.util.MProgressMonitor;

import java.awt.Component;
import java.util.Properties;

public class TautomerizationPluginDisplay extends MultipleMoleculeDisplay {
    
    public void setParameters(Properties params) {
        super.setParameters(params);

        // clean the result structures before they are shown
        ((TautomerizationPlugin) getPlugin()).setCleanResultStructures(true);
    }
    

    public MProgressMonitor getProgressMonitor(Component parent) {
        MDialogProgressMonitor pm = new MDialogProgressMonitor(parent, getTitle());
        pm.setMillisToDecideToPopup(5);
        pm.setMillisToPopup(5);
        return pm;
    }
    
    
    public String getTitle() {
        // The plug-in's title follows its calculation mode flags and the critical error of the
        // last run, so it can change after setParameters or run.
        return ((TautomerizationPlugin) getPlugin()).getTitle();
    }

}

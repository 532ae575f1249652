/*
 * Exports tree data by handing the tree view the exporter the application returns for this
 * action's ID. The three export actions differ only in that ID, so the ID alone selects the export
 * format.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ExportMajorMetabolitesAction extends AbstractAction implements
    AlchemistAction {
    private static final long serialVersionUID = -7369574619798437335L;

    public static final String ACTION_ID = "exportMajorMetabolites";

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        MetabolizerAlchemist app = (MetabolizerAlchemist)
            getValue("AlchemistApplication_AppInstance");
        // The exporter is fetched on every click, keyed by ACTION_ID, and exportTreeData then does
        // the writing.
        app.getTreeView().exportTreeData(
            app.getExporter(ACTION_ID));
    }
}

/*
 * Hands the tree view the exporter the application maps to this action's ID, and the tree view
 * performs the export. Only the ID distinguishes it from the other export actions.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ExportTreePathAction extends AbstractAction implements
    AlchemistAction {
    private static final long serialVersionUID = 5745734902350299734L;

    public static final String ACTION_ID = "exportTreePath";

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        MetabolizerAlchemist app = (MetabolizerAlchemist)
            getValue("AlchemistApplication_AppInstance");
        // The exporter is looked up on each click rather than cached, so a later change to the
        // application's mapping takes effect.
        app.getTreeView().exportTreeData(
            app.getExporter(ACTION_ID));
    }
}

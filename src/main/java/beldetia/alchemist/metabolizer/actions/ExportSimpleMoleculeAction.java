/*
 * Exports tree data using the exporter registered under this action's ID. The tree view does the
 * work, and the ID is what tells this export apart from the other two.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ExportSimpleMoleculeAction extends AbstractAction implements
    AlchemistAction {
    private static final long serialVersionUID = 7926574596529648289L;

    public static final String ACTION_ID = "exportSimpleMolecule";

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        MetabolizerAlchemist app = (MetabolizerAlchemist)
            getValue("AlchemistApplication_AppInstance");
        // ACTION_ID is the lookup key, so changing its string changes which exporter getExporter
        // returns.
        app.getTreeView().exportTreeData(
            app.getExporter(ACTION_ID));
    }
}

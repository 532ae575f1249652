/*
 * Action that calls the tree view's excludeSelectedMolecules, so it works on whatever molecules
 * are selected when it fires. IncludeNodesAction is the opposite operation.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ExcludeNodesAction extends AbstractAction implements AlchemistAction {

    private static final long serialVersionUID = 4708455523241991896L;

    public static final String ACTION_ID = "excludeNodes";

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        // The application instance comes from the action's value map and must be present, or a
        // NullPointerException follows.
        MetabolizerAlchemist app = (MetabolizerAlchemist)
            getValue("AlchemistApplication_AppInstance");
        app.getTreeView().excludeSelectedMolecules();
    }
}

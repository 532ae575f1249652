/*
 * Action that calls the tree view's includeSelectedMolecules, so it acts on the current selection.
 * ExcludeNodesAction performs the opposite operation.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class IncludeNodesAction extends AbstractAction implements AlchemistAction {
    
    private static final long serialVersionUID = 4139798288926904809L;

    public static final String ACTION_ID = "includeNodes";

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        // The application instance must be stored under this key first; a null result would make
        // the next line throw.
        MetabolizerAlchemist app = (MetabolizerAlchemist)
            getValue("AlchemistApplication_AppInstance");
        app.getTreeView().includeSelectedMolecules();
    }
    
}

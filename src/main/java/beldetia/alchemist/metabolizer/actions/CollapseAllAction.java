/*
 * Action that collapses the tree view through its collapseAll method. ExpandAllAction is the
 * matching counterpart, and neither keeps state.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class CollapseAllAction extends AbstractAction implements AlchemistAction {

    private static final long serialVersionUID = 2581971971937439201L;

    public static final String ACTION_ID = "collapseAll";

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        // A missing application value makes the cast return null, so the next line would throw
        // NullPointerException.
        MetabolizerAlchemist app = (MetabolizerAlchemist)
            getValue("AlchemistApplication_AppInstance");
        app.getTreeView().collapseAll();
    }
    
}

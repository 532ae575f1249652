/*
 * Action that expands the tree view through its expandAll method. It mirrors CollapseAllAction and
 * keeps no state.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ExpandAllAction extends AbstractAction implements AlchemistAction {

    private static final long serialVersionUID = 1953826444052366390L;

    public static final String ACTION_ID = "expandAll";

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        // The application must already be stored under this key, or dereferencing the null result
        // throws.
        MetabolizerAlchemist app = (MetabolizerAlchemist)
            getValue("AlchemistApplication_AppInstance");
        app.getTreeView().expandAll();
    }
}

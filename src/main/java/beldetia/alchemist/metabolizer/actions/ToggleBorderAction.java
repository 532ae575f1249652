/*
 * Checkbox-style action mirroring whether node borders are shown in the tree view.
 * initializeListener copies the current visibility into the selected state and then registers this
 * action for ShowBorder changes. The inherited propertyChange does the handling. A click only
 * toggles the tree view, and the checkbox follows through that change event.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistToggleAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class ToggleBorderAction extends AlchemistToggleAction {
    
    private static final long serialVersionUID = 1389236697168206948L;
    
    public static final String ACTION_ID = "toggleBorder";

    /* (non-Javadoc)
     * @see beldetia.alchemist.utils.menu.AlchemistToggleAction#getPropertyName()
     */
    @Override
    protected String getPropertyName() {
        return "AlchemistTreeView_ShowBorder";
    }

    /* (non-Javadoc)
     * @see beldetia.alchemist.utils.menu.AlchemistAction#initializeListener()
     */
    @Override
    public void initializeListener() {
        MetabolizerAlchemist app = (MetabolizerAlchemist)
            getValue("AlchemistApplication_AppInstance");
        // The initial state is read before the listener is added, since no event reports the state
        // as it already is.
        AbstractExtendedAction.setSelected(this, 
            app.getTreeView().isNodeBorderVisible());
        // Registers this action itself, so the inherited handler keeps the checkbox in step with
        // later changes.
        app.getTreeView().addPropertyChangeListener(getPropertyName(), this);
    }

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        MetabolizerAlchemist app = (MetabolizerAlchemist)
            getValue("AlchemistApplication_AppInstance");
        // Selection is not set here; it changes only when the tree view reports the new
        // visibility.
        app.getTreeView().toggleNodeBorderVisible();
    }

    

}

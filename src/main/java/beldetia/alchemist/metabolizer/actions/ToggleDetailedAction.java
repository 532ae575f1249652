/*
 * Checkbox-style action reflecting the tree view's detailed mode. initializeListener copies the
 * mode into the selected state, then registers this action for DetailedMode changes handled by the
 * inherited propertyChange. A click calls toggleDetailedMode and does not touch the checkbox
 * directly.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistToggleAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class ToggleDetailedAction extends AlchemistToggleAction {
       
    
    private static final long serialVersionUID = 707884200456305921L;

    public static final String ACTION_ID = "toggleDetailed";

    /* (non-Javadoc)
     * @see beldetia.alchemist.utils.menu.AlchemistToggleAction#getPropertyName()
     */
    @Override
    protected String getPropertyName() {
        return "AlchemistTreeView_DetailedMode";
    }

    /* (non-Javadoc)
     * @see beldetia.alchemist.utils.menu.AlchemistAction#initializeListener()
     */
    @Override
    public void initializeListener() {
        MetabolizerAlchemist app = (MetabolizerAlchemist)
            getValue("AlchemistApplication_AppInstance");
        // Syncs the checkbox with the current mode first, because registering the listener reports
        // nothing about the existing state.
        AbstractExtendedAction.setSelected(this, 
            app.getTreeView().isDetailedMode());
        // This action is its own listener; the handling comes from AlchemistToggleAction.
        app.getTreeView().addPropertyChangeListener(getPropertyName(), this);
    }

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        MetabolizerAlchemist app = (MetabolizerAlchemist)
            getValue("AlchemistApplication_AppInstance");
        // The checkbox updates afterwards through the property change event, not on this line.
        app.getTreeView().toggleDetailedMode();
    }
    
}

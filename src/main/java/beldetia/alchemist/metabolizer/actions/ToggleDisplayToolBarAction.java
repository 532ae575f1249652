/*
 * Checkbox-style action that shows or hides the toolbar named displayToolbar. Unlike the tree-view
 * toggles, it listens on the application itself, under the displayToolbarVisible property.
 * Selection is copied once at initialisation, and later changes reach it through the inherited
 * propertyChange.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistToggleAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class ToggleDisplayToolBarAction extends AlchemistToggleAction {

    private static final long serialVersionUID = 7053472456583999400L;
    
    public static final String ACTION_ID = "toggleDisplayToolbar";

    /* (non-Javadoc)
     * @see beldetia.alchemist.utils.menu.AlchemistToggleAction#getPropertyName()
     */
    @Override
    protected String getPropertyName() {
        return "MetabolizerAlchemist_displayToolbarVisible";
    }
    
    /* (non-Javadoc)
     * @see beldetia.alchemist.utils.menu.AlchemistAction#initializeListener()
     */
    @Override
    public void initializeListener() {
        MetabolizerAlchemist app = (MetabolizerAlchemist)
            getValue("AlchemistApplication_AppInstance");
        
        // Reads the toolbar's current visibility before subscribing, so the checkbox starts
        // correct.
        AbstractExtendedAction.setSelected(this, 
            app.isToolbarVisible("displayToolbar"));
        // Registered on the application rather than the tree view, because the application owns
        // toolbar visibility.
        app.addPropertyChangeListener(getPropertyName(), this);
    }

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        MetabolizerAlchemist app = (MetabolizerAlchemist)
            getValue("AlchemistApplication_AppInstance");
        // Flips the state by writing the negation of the current value. Example: a visible toolbar
        // gives setToolbarVisible with false, and the checkbox clears when the change event
        // arrives.
        app.setToolbarVisible("displayToolbar", !app.isToolbarVisible("displayToolbar"));
    }

}

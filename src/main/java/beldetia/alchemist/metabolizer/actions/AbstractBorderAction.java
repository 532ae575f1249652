/*
 * Drives a radio-style menu item for one node border type in the metabolism tree view. Choosing
 * the item's own type again hides the borders. Each subclass fixes one type, and the selected
 * state is always recomputed from the tree view instead of being stored. Every method reads the
 * tree view through the application instance stored under AlchemistApplication_AppInstance, so
 * that value must be set before initializeListener runs.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.metabolizer.moleculetree.AlchemistTreeView;
import beldetia.alchemist.utils.menu.AlchemistToggleAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;

public abstract class AbstractBorderAction extends AlchemistToggleAction {

    private static final long serialVersionUID = 4424550397925424064L;

    /**
     * Border type this item stands for; it is compared by identity with the tree view's current
     * type.
     */
    private final AlchemistTreeView.BorderType type;

    protected AbstractBorderAction(AlchemistTreeView.BorderType type) {
        this.type = type;
    }

    @Override
    public void initializeListener() {
        MetabolizerAlchemist app = (MetabolizerAlchemist)getValue("AlchemistApplication_AppInstance");
        // Both properties are watched because a change to either the type or the visibility can
        // flip this item's selection.
        app.getTreeView().addPropertyChangeListener(getPropertyName(), this);
        app.getTreeView().addPropertyChangeListener("AlchemistTreeView_ShowBorder", this);
        // Sets the initial selection, since no change event has arrived yet.
        update();
    }

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent event) {
        MetabolizerAlchemist app = (MetabolizerAlchemist)getValue("AlchemistApplication_AppInstance");
        // choosing the active border type again hides the border
        if(isSelected()) {
            app.getTreeView().setNodeBorderVisible(false);
        }
        else{
            app.getTreeView().setNodeBorderVisible(true);
            // Example: borders are hidden with type A and this item is B. After the click the
            // borders show and the type is B, and item A deselects once its listener sees the
            // change.
            app.getTreeView().setBorderType(type);
        }
    }

    private boolean isSelected() {
        MetabolizerAlchemist app = (MetabolizerAlchemist)getValue("AlchemistApplication_AppInstance");
        // The item is selected only when borders are visible and the type matches, so hidden
        // borders leave every border item unselected.
        return app.getTreeView().isNodeBorderVisible() && type == app.getTreeView().getBorderType();

    }

    /* (non-Javadoc)
     * @see beldetia.marvin.uif.action.support.AbstractExtendedAction#isRadio()
     */
    @Override
    public boolean isRadio() {
        return true;
    }

    /* (non-Javadoc)
     * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
     */
    @Override
    public void propertyChange(PropertyChangeEvent e) {
        update();
    }

    protected void update() {
        // Selection is pushed to the action framework rather than kept in a field, so the item
        // cannot drift from the tree view's state.
        AbstractExtendedAction.setSelected(this, isSelected());
    }

    /* (non-Javadoc)
     * @see beldetia.alchemist.utils.menu.AlchemistToggleAction#getPropertyName()
     */
    @Override
    protected String getPropertyName() {
        return "AlchemistTreeView_BorderType";
    }
}

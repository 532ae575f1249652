/*
 * Drives a radio-style menu item that picks which data the tree view shows as node captions.
 * Choosing the item's current type again hides the captions. Each instance holds one caption type,
 * and its selected state is recomputed from the tree view whenever the caption type or caption
 * visibility changes. The application instance must already be stored under
 * AlchemistApplication_AppInstance before initializeListener or actionPerformed runs, because both
 * cast and dereference it.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.metabolizer.moleculetree.AlchemistTreeView;
import beldetia.alchemist.utils.menu.AlchemistToggleAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;

/**
 * Action for showing different node caption data in the metabolism browser
 */
public class AbstractNodeCaptionDataAction extends AlchemistToggleAction {
       
    private static final long serialVersionUID = -5101942047360444308L;
    
    /**
     * Caption type this instance represents; it is matched by identity against the tree view's
     * current type.
     */
    private final AlchemistTreeView.NodeCaptionDataType type;

    /**Creates a new instance of this action with the given node caption type*/
    protected AbstractNodeCaptionDataAction(AlchemistTreeView.NodeCaptionDataType type) {        
        this.type = type;
    }

    /* (non-Javadoc)
     * @see beldetia.alchemist.utils.menu.AlchemistToggleAction#getPropertyName()
     */
    @Override
    protected String getPropertyName() {
        return "AlchemistTreeView_NodeCaptionData";
    }

    /* (non-Javadoc)
     * @see beldetia.alchemist.utils.menu.AlchemistAction#initializeListener()
     */
    @Override
    public void initializeListener() {
        MetabolizerAlchemist app = (MetabolizerAlchemist)getValue("AlchemistApplication_AppInstance");
        app.getTreeView().addPropertyChangeListener(getPropertyName(), this);
        // Caption visibility is also watched, because hiding captions must deselect this item even
        // though the type is unchanged.
        app.getTreeView().addPropertyChangeListener("AlchemistTreeView_ShowNodeCaption", this);
        // Takes the initial selection from the tree view before any event fires.
        update();
    }
    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent event) {
        MetabolizerAlchemist app = (MetabolizerAlchemist)getValue("AlchemistApplication_AppInstance");
        // A click on the item that is already active hides the captions instead of reselecting it.
        if(isSelected()) {
            app.getTreeView().setNodeCaptionVisible(false);
        }
        else{
            app.getTreeView().setNodeCaptionVisible(true);
            // Visibility is switched on before the type is set. Example: captions are hidden with
            // type X and this item is Y; afterwards captions show type Y, and item X deselects
            // through its listener.
            app.getTreeView().setNodeCaptionDataType(type);            
        }
    }
    
    private boolean isSelected() {
        MetabolizerAlchemist app = (MetabolizerAlchemist)getValue("AlchemistApplication_AppInstance");
        // Both conditions must hold, so while captions are hidden no caption item is selected,
        // whatever type is stored.
        return app.getTreeView().isNodeCaptionVisible() &&
                type == app.getTreeView().getNodeCaptionDataType();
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
    public void propertyChange(PropertyChangeEvent evt) {        
        // Any watched property change just re-derives selection; the event's values are not read.
        update();
    }

    protected void update() {
        AbstractExtendedAction.setSelected(this, isSelected());
    }
}

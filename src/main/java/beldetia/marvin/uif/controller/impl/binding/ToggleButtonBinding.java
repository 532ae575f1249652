package beldetia.marvin.uif.controller.impl.binding;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.action.StateAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;
import beldetia.marvin.uif.model.DisplayProperties;
import beldetia.marvin.uif.util.listener.WeakItemListener;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;

import javax.swing.AbstractButton;
import javax.swing.Action;

/**
 * <p>Controller that synchronises an action with a tool bar toggle button. This class
 * uses weak references to listen to the action and button, so the object can only be
 * garbage collected if a call to {@link #release()} was performed before the last
 * strong reference is cleared. This is more suitable for short living objects.</p>
 */
class ToggleButtonBinding extends ButtonBinding {
    
    /**
     * Listens to the item state changes to synchronize the
     * selection state of the action.
     */
    private ItemListener itemChangeListener;
    
    public ToggleButtonBinding(AbstractButton button,
            Action action, ActionProperties face,
            DisplayProperties faceSelection,
            Configurer configurer) {
        this(button, action, face, faceSelection, configurer, null);
    }

    public ToggleButtonBinding(AbstractButton button,
            Action action, ActionProperties face,
            DisplayProperties faceSelection, Configurer configurer,
            ConfigurationContext initialContext) {
        super(button, action, face, faceSelection, configurer, initialContext);
        // Registering the item listener after the superclass constructor has bound the button lets
        // init use getButton and getAction.
        init();
    }
    
    /**
     * Performs initialisation tasks, connects to the button.
     */
    private void init() {
        // The button is set from the action before the listener is added, so this first sync does
        // not write back into the action.
        updateButtonSelection();
        itemChangeListener = new ItemChangeHandler(this, getButton());
        getButton().addItemListener(itemChangeListener);
    }
    
    /**
     * Removes references to the button.
     */
    public void release() {
        // Guards against a second release and against a button already cleared, so release can be
        // called more than once.
        if (itemChangeListener != null && getButton() != null) {
            // Removing the listener before the superclass releases the button keeps getButton
            // usable for this call.
            getButton().removeItemListener(itemChangeListener);
            itemChangeListener = null;
        }
        super.release();
    }
    
    /**
     * Check the property name. Calls updateButtonSelection
     * if the property name equals to the name of the
     * selected property. Calls the superclass method
     * override otherwise.
     * 
     * @param e property change event
     */
    protected void actionPropertyChanged(PropertyChangeEvent e) {
        // The selection state is handled here; every other property is left to the superclass.
        if ("Selected".equals(e.getPropertyName())) {
            updateButtonSelection();
        } else {
            super.actionPropertyChanged(e);
        }
    }

    protected void reconfigureButton() {
        super.reconfigureButton();
        // Reconfiguring can replace the face, so the selection is reapplied afterwards to keep the
        // button in step with the action.
        updateButtonSelection();
    }

    /**
     * Updates the toggle button's selection state from the action's.
     * Safe to call if the button is actually not a toggle button.
     */
    private void updateButtonSelection() {
        boolean selected = AbstractExtendedAction.isSelected(getAction());
        // Setting only on a difference avoids firing an item event that would call back into
        // updateActionSelection.
        if (selected != getButton().isSelected()) {
            getButton().setSelected(selected);
        }
    }

    /**
     * Updates the action's selection state from the button's.
     * If the action is a StateAction, the action is left unchanged
     * and the button is reset from the action's state instead.
     */
    private void updateActionSelection() {
        boolean selected = getButton().isSelected();
        // A StateAction keeps its own state, so a click is undone on the button rather than
        // written into the action.
        if (getAction() instanceof StateAction) {
            updateButtonSelection();
            return;
        }
        boolean isActionSelected = AbstractExtendedAction.isSelected(getAction());
        // Writing only on a difference stops a property change from bouncing back through
        // actionPropertyChanged.
        if (selected != isActionSelected) {
            getAction().putValue("Selected",
                    selected ? Boolean.TRUE: Boolean.FALSE);
        }
    }

    /**
     * Listens to changes in the toggle button's selection state.
     */
    private static class ItemChangeHandler extends WeakItemListener {

        private static final long serialVersionUID = -6833491124336885257L;

        public ItemChangeHandler(ToggleButtonBinding target, Object source) {
            // The handler holds the binding weakly, so the button listener alone does not keep the
            // binding alive.
            super(target, source);
        }

        protected void itemStateChanged(Object target, Object source, ItemEvent evt) {
            ((ToggleButtonBinding)target).updateActionSelection();
        }
        
    }
    
}

/*
 * Shows an action group on a tool bar as a split toggle button bound to the group's default
 * action, or to the group itself when there is none. The button gets its drop-down popup on its
 * first resize. Each time the popup is about to show, it is refilled from menu item controllers,
 * one per group action, which are created on first need and kept. A listener on the group rebinds
 * the button when the default action changes and drops the controllers when the action list
 * changes, so the next showing rebuilds them.
 */
package beldetia.marvin.uif.controller.impl.item;

import beldetia.marvin.uif.action.ActionGroup;
import beldetia.marvin.uif.controller.impl.binding.BindingProvider;
import beldetia.marvin.uif.controller.support.AbstractGroupController;
import beldetia.marvin.uif.controller.support.MenuItemController;
import beldetia.marvin.uif.util.listener.ActionPropertyChangeListener;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * <p>Controller that can map ActionGroup to a toolbar button.</p>
 * 
 */
public class ActionGroupToolbarController extends AbstractToolBarItemController {
    
    /**
     * The handled action group.
     */
    private ActionGroup group;
    
    /**
     * Creates sub-item controllers.
     */
    private ItemFactory factory;

    /**
     * The pop-up menu that appears using drop-down toggle button.
     */
    private JPopupMenu popup;

    /**
     * The property change listener that listens to the default action
     * and action list changes of this group.
     */
    private PropertyChangeListener listener;
    
    /**
     * The lazily created controllers.
     */
    private MenuItemController[] controllers;
    
    public ActionGroupToolbarController(BindingProvider bindingProvider,
            ActionGroup group, ItemFactory factory) {
        super(bindingProvider);
        this.group = group;
        this.factory = factory;
        // The handler gets this controller as its target and forwards only defaultAction and
        // actions changes to it.
        listener = new DefaultActionHandler(this, group);
        group.addPropertyChangeListener(listener);
    }
    
    public void dispose() {
        // The listener is detached first, so no group change can rebind or reset controllers while
        // this controller is being torn down.
        group.removePropertyChangeListener(listener);
        if (hasComponent()) {
            popup = null;
            // Controllers are only created while filling the popup, which needs the button, so
            // without a component there are none to dispose.
            disposeControllers();
        }
        super.dispose();
    }
    
    private void disposeControllers() {
        if (controllers == null) return;
        for (int i = 0; i < controllers.length; i++) {
            controllers[i].dispose();
        }
        controllers = null;
    }

    private Action getDefaultAction() {
        return group.getDefaultAction() != null ? group.getDefaultAction() : group;
    }
    
    private void defaultChanged() {
        if (hasComponent()) {
            // hasComponent is checked first so that getComponent returns the existing button
            // instead of creating one just to release it.
            getProvider().release(getComponent());
        }
        
        // The new provider wraps the current default action, and the same button is then bound to
        // it.
        setProvider(factory.createProvider(getDefaultAction()));
        if (hasComponent()) {
            getProvider().bind((JToggleButton)getComponent());
        }
    }

    private void fill() {
        ensureHasControllers();
        for (int j = 0; j < controllers.length; j++) {
            controllers[j].fill(popup);
        }
        AbstractGroupController.updateSeparators(popup);
    }
    
    public void updateUI() {
        super.updateUI();
        if (controllers == null) {
            return;
        }
        for (int i = 0; i < controllers.length; i++) {
            controllers[i].updateUI();
        }
    }
    
    protected JComponent createAndBindItem() {
        final JToggleButton button = getButtonFactory().createSplitToggleButton(null);
        button.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                // The popup is made once: the listener removes itself after the first resize, and
                // this check covers a resize event that arrives before removal.
                if (button.getClientProperty("dropDownMenu") != null) {
                    return;
                }
                popup = getMenuFactory().createPopupMenu();
                popup.addPopupMenuListener(new PopupHandler());
                button.putClientProperty("dropDownMenu", popup);
                button.removeComponentListener(this);
            }
        });
        getProvider().bind(button);
        return button;
    }

    private void ensureHasControllers() {
        if (controllers == null) {
            controllers = createControllers();
        }
    }

    /**
     * One controller per group action, using the toolpopup face; a null action gives a separator,
     * so actions [A, null, B] give item, separator, item.
     */
    private MenuItemController[] createControllers() {
        Action[] actions = group.getActions();
        MenuItemController[] result = new MenuItemController[actions.length];
        for (int i = 0; i < actions.length; i++) {
            result[i] = factory.createController(actions[i],
                    "toolpopup");
        }
        return result;
    }
    
    /**
     * Handles changes in the action group.
     */
    private static class DefaultActionHandler extends ActionPropertyChangeListener {
        
        public DefaultActionHandler(ActionGroupToolbarController controller,
                Action action) {
            super(controller, action);
        }
        
        protected void actionPropertyChanged(Object target,
                Action action, PropertyChangeEvent e) {
            // Other property names are ignored.
            if ("defaultAction".equals(e.getPropertyName())) {
                ((ActionGroupToolbarController)target).defaultChanged();
            } else if ("actions".equals(e.getPropertyName())) {
                ((ActionGroupToolbarController)target).disposeControllers();
            }
        }
        
    }

    private class PopupHandler implements PopupMenuListener {

        public void popupMenuCanceled(PopupMenuEvent e) {
        }

        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            // Only the items are removed; the controllers are kept and reused on the next showing.
            popup.removeAll();
        }

        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            // Leftover items are cleared so every group action appears exactly once after fill.
            popup.removeAll();
            fill();
            popup.invalidate();
            popup.repaint();
        }
        
    }

}

/*
 * Drives a top-level popup menu for an item group, filling it through the menu item controllers of
 * its children. The popup is created by the menu factory with a listener attached. Each time it is
 * about to appear, its content is refreshed if a dynamic item is visible. When disposeOnClose is
 * set, closing the popup schedules disposal of the whole controller, which makes the popup
 * single-use.
 */
package beldetia.marvin.uif.controller.impl;

import beldetia.marvin.uif.controller.impl.binding.BindingManager;
import beldetia.marvin.uif.controller.support.ItemController;
import beldetia.marvin.uif.controller.support.ItemControllerFactory;
import beldetia.marvin.uif.controller.support.MenuItemController;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class PopupControllerImpl extends AbstractTopLevelController<JPopupMenu> {
        
    private PopupMenuListener listener = new PopupHandler();
    /**
     * When true, every close of the popup leads to dispose, so the controller cannot be shown
     * again afterwards.
     */
    private boolean disposeOnClose;

    public PopupControllerImpl(ItemGroup group, BindingManager manager, ItemControllerFactory factory, boolean disposeOnClose) {
        super(group, factory, manager);
		this.disposeOnClose = disposeOnClose;
        updateBindings();
    }

    public JPopupMenu getComponent() {
        return (JPopupMenu)getContainer();
    }
    
    protected JComponent createContainer() {
        JPopupMenu result = getMenuFactory().createPopupMenu();
        // The listener is attached here, at creation, so dispose must detach it from this same
        // instance.
        result.addPopupMenuListener(listener);
        return result;
	}
        
    @Override
    protected void fillContainer(ItemController controller) {
        ((MenuItemController)controller).fill(getComponent());
    }    
    
    @Override
    protected ItemController createController(Item command) {
        return createMenuController(command);
    }    
        
    private boolean needUpdate() {
        return hasVisibleDynamicItem();
    }    
    
    @Override
    public void dispose() {
        // The listener is removed before the superclass disposes the container, while getComponent
        // still returns the popup.
        if(hasComponent()) {
            getComponent().removePopupMenuListener(listener);        
        }
        super.dispose();
    }
    
    private class PopupHandler implements PopupMenuListener {
		public void popupMenuCanceled(PopupMenuEvent e) {
		}

		public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			if(disposeOnClose) {
				// Deferred through the event queue, so disposal runs after the close notification
				// has finished instead of during it.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						dispose();
					}
				});
			}			
		}

		public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
			// Only dynamic items trigger a refresh before display; static content is rebuilt
			// through the normal change path.
			if(needUpdate()) {
	            contentChanged();
			}
		}    	
    }
}

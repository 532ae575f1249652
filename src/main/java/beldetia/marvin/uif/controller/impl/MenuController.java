/*
 * Presents an item group as a Swing submenu that can be added to a parent menu, a menu bar or a
 * popup. The menu is created and bound through the binding provider on its first fill. When it is
 * rebuilt, each child controller fills it in turn. With lazy update, which is the default, a
 * content change only empties the menu and marks it dirty. The rebuild then happens when the user
 * selects the menu, and on every selection while a dynamic item is visible. dispose detaches the
 * menu listener, releases the binding and forgets the menu so a later fill builds a new one.
 */
package beldetia.marvin.uif.controller.impl;

import beldetia.marvin.uif.component.MenuFactory;
import beldetia.marvin.uif.controller.impl.binding.BindingProvider;
import beldetia.marvin.uif.controller.support.AbstractGroupController;
import beldetia.marvin.uif.controller.support.ItemController;
import beldetia.marvin.uif.controller.support.ItemControllerFactory;
import beldetia.marvin.uif.controller.support.MenuItemController;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;

import java.util.Iterator;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

class MenuController extends AbstractGroupController implements MenuItemController {
	
	private MenuFactory menuFactory;
	private JMenu menu;

	private final BindingProvider provider;
	private MenuHandler menuHandler;
	/**
	 * True while the menu's children no longer match the group; only a completed update clears it.
	 */
	private boolean dirty;
	
	private boolean lazyUpdate = true;	
	
    public MenuController(ItemGroup group, ItemControllerFactory factory, BindingProvider provider, MenuFactory menuFactory) {
        super(group, factory);
        this.provider = provider;
        this.menuFactory = menuFactory;
        this.menuHandler = new MenuHandler();
    }

    /**
     * Creates the menu at most once per lifetime. With eager update the menu is filled before the
     * selection listener is attached, so it is never empty on first display.
     */
    private JMenu getComponent() {
    	if(menu == null) {
    		menu = menuFactory.createMenu();
    		provider.bind(menu);
    		
    		dirty = true;
    		if(!isLazyUpdate()) {
    			update();
    		}

    		menu.addMenuListener(menuHandler);
    	}
        return menu;
    }

    private boolean hasComponent() {
    	return menu != null;
    }

    @Override
    protected void contentChanged() {
        // In lazy mode the menu is left empty here and is refilled by the next menuSelected call,
        // because dirty makes needUpdate true.
        if(hasComponent()) menu.removeAll();
        dirty = true;
        if(isLazyUpdate()) return;
        
        update();
    }
    
    private void update() {
        // Before the first fill there is no menu, so a change recorded through dirty waits until
        // getComponent creates one.
        if(!hasComponent()) return;
        
    	menu.removeAll();
        Iterator it = getNormalizedControllerList().iterator();
		while (it.hasNext()) {
            MenuItemController controller = (MenuItemController) it.next();
            controller.fill(menu);
        }        

		updateSeparators(menu.getPopupMenu());

		menu.revalidate();
        menu.repaint();
        // A menu whose children are all hidden, with no visible dynamic item, is hidden itself
        // instead of showing an empty drop-down.
        menu.setVisible(hasVisibleMenuComponent() || hasVisibleDynamicItem()); // hide empty menu
        dirty = false;
    }
    private boolean hasVisibleMenuComponent() {
		for (int i = 0; i < menu.getMenuComponentCount(); i++) {
			if(menu.getMenuComponent(i).isVisible()) return true;
		}
    	
		return false;
	}    
    
    public void fill(JMenu parent) {
        parent.add(getComponent());
    }

    public void fill(JMenuBar menuBar) {
        menuBar.add(getComponent());
    }

    public void fill(JPopupMenu popup) {
        popup.add(getComponent());
    }

    public boolean isDynamic() {
        return false;
    }    
        
    /**
     * Dynamic items force a rebuild on every selection, even when nothing in the group changed.
     */
    private boolean needUpdate() {
    	return hasVisibleDynamicItem() || dirty;
    }    
	    
    public void dispose() {
        super.dispose();
        if(hasComponent()) {
        	menu.removeMenuListener(menuHandler);        
        	provider.release(menu);
        	// Clearing the field lets hasComponent report false, so update becomes a no-op until
        	// fill creates a new menu.
        	menu = null;        	
        }
    }           
       
    private class MenuHandler implements MenuListener {
		public void menuCanceled(MenuEvent e) {
		}

		public void menuDeselected(MenuEvent e) {
		}

		/**
		 * Runs as the menu is selected, so the rebuild completes before its items are shown.
		 */
		public void menuSelected(MenuEvent e) {
			if(needUpdate()) {
				update();
			}
		}    	
    }

    @Override
    protected ItemController createController(Item command) {
        return createMenuController(command);
    }    
    
    void setMenuFactory(MenuFactory menuFactory) {
        this.menuFactory = menuFactory;
    }

    MenuFactory getMenuFactory() {
        return menuFactory;
    }
    
    void setLazyUpdate(boolean lazyUpdate) {
		this.lazyUpdate = lazyUpdate;
	}
    boolean isLazyUpdate() {
		return lazyUpdate;
	}
}

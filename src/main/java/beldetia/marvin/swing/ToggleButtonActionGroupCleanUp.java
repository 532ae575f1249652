/*
 * Detaches a group's radio menu items from their actions once their menu goes away, calling
 * removeFromAction on each. For a menu inside a menu bar it waits for the top-level menu to be
 * removed from the bar or from the menu's parent; otherwise it waits for the outermost popup to
 * close. addTo creates it with flag 4, and it registers itself in the constructor.
 */
package beldetia.marvin.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class ToggleButtonActionGroupCleanUp implements PopupMenuListener,
        ContainerListener {
    private JMenu menu;
    private JPopupMenu topPopup = null;
    private JMenu topMenu = null;
    private Container menuParent = null;
    private Container menuBar = null;
    private ActionRadioButtonMenuItem[] menuItems;
    private ToggleButtonActionGroup actionGroup;
    
    
    public ToggleButtonActionGroupCleanUp(JMenu menu,
            ActionRadioButtonMenuItem[] mis, ToggleButtonActionGroup tbag) {
        this.menu = menu;
        menuItems = mis;
        actionGroup = tbag;
        
        // find topMenu
        Component p = menu;
        JMenu parent = null;
        // Climbs from the menu through popups (via their invokers) and parent menus. The walk
        // starts at a JMenu, so topPopup is set on the first step and is never null below.
        // Reaching a menu bar records the last JMenu seen as topMenu.
        while(p != null) {
            if(p instanceof JPopupMenu) {
                topPopup = (JPopupMenu)p;
                p = topPopup.getInvoker();
                if(p instanceof JMenu) {
                    parent = (JMenu)p;
                }
            } else if(p instanceof JMenu) {
                parent = (JMenu)p;
                topPopup = parent.getPopupMenu();
                p = p.getParent();
            } else if(p instanceof JMenuBar) {
                menuBar = (JMenuBar)p;
                topMenu = parent;
                
                if((menuParent = menu.getParent()) != null) {
                    menuParent.addContainerListener(this);
                }
                menuBar.addContainerListener(this);
                return;
            } else {
                break;
            }
        }
        topPopup.addPopupMenuListener(this);
    }
    public void componentAdded(ContainerEvent ev) {
    }
    /**
     * Events from both the bar and the menu's parent arrive here, but only the removal of topMenu
     * triggers cleanup and unregisters both listeners.
     */
    public void componentRemoved(ContainerEvent ev) {
        if(ev.getChild() == topMenu) {
            cleanup();
            if(menuParent != null) {
                menuParent.removeContainerListener(this);
            }
            if(menuBar != null) {
                menuBar.removeContainerListener(this);
            }
        }
    }

    public void popupMenuWillBecomeVisible(PopupMenuEvent ev) {
    }

    /**
     * Runs once: the items are detached and the listener is removed as soon as the outer popup
     * hides.
     */
    public void popupMenuWillBecomeInvisible(PopupMenuEvent ev) {
        cleanup();
        topPopup.removePopupMenuListener(this);
    }

    public void popupMenuCanceled(PopupMenuEvent ev) {
    }
    
    private void cleanup() {
        for(int i=0; i<menuItems.length; i++) {
            menuItems[i].removeFromAction();
        }
    }
}

/*
 * Unsubscribes a menu component from its action once its menu goes away. The constructor walks up
 * from the given container through popup menus, their invoking menus and the menus' parents. If it
 * reaches a JMenuBar, it listens for the top menu being removed from the bar (and from the
 * container's parent); otherwise it listens for the top popup closing. Either event calls
 * removeFromAction on the component and then removes these listeners.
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

class ActionMenuItemCleanUp
implements PopupMenuListener, ContainerListener {

	private Container menu;
	private JPopupMenu topPopup = null;
	private JMenu topMenu = null;
	private Container menuParent = null;
	private Container menuBar = null;

	private MActionComponent menuItem;

	public ActionMenuItemCleanUp(Container menu, MActionComponent mi) {
		this.menu = menu;
		menuItem = mi;
		// Scans the component hierarchy and registers the cleanup listener
		// at the menu bar if one is found, otherwise at the top popup menu.
		Component p = menu;
		Component parent = null;
		while (p != null) {
			if (p instanceof JPopupMenu) {
				topPopup = (JPopupMenu)p;
				p = topPopup.getInvoker();
				// A popup whose invoker is a JMenu makes that menu the current top-menu candidate;
				// another invoker ends the walk at the next step unless it is a menu bar.
				if (p instanceof JMenu)
					parent = p;
			} else if (p instanceof JMenu) {
				parent = p;
				topPopup = ((JMenu)parent).getPopupMenu();
				p = p.getParent();
			} else if (p instanceof JMenuBar) {
				menuBar = (JMenuBar)p;
				// parent holds the highest JMenu seen below the bar, which is the child that a
				// removal from the bar reports.
				topMenu = (JMenu)parent;
				if ((menuParent = menu.getParent()) != null)
					menuParent.addContainerListener(this);
				menuBar.addContainerListener(this);
				return;
			} else
				p = null;
		}
		// This is reached only when no menu bar was found, and topPopup is then the highest popup
		// visited.
		topPopup.addPopupMenuListener(this);
	}

	// ContainerListener events:

	@Override
	public void componentAdded(ContainerEvent ev) {}

	@Override
	public void componentRemoved(ContainerEvent ev) {
		Component child = ev.getChild();
		// Removals of other children are ignored; only the recorded top menu triggers cleanup and
		// detaches both container listeners.
		if (child == topMenu) {
			cleanup();
			if (menuParent != null)
				menuParent.removeContainerListener(this);
			if (menuBar != null)
				menuBar.removeContainerListener(this);
		}
	}

	// PopupMenuListener events:
	@Override
	public void popupMenuWillBecomeVisible(PopupMenuEvent ev) {}

	@Override
	public void popupMenuWillBecomeInvisible(PopupMenuEvent ev) {
		cleanup();
		topPopup.removePopupMenuListener(this);
	}

	private void cleanup() {
		menuItem.removeFromAction();
	}

	@Override
	public void popupMenuCanceled(PopupMenuEvent ev) {}
}

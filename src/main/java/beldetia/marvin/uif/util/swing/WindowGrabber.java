/*
 * Closes a popup when anything outside it disturbs its window. It cancels on a resize, move, show,
 * hide, close or deactivation of the target window, and on a mouse press, release, drag or wheel
 * event outside the popup. The constructor starts listening at once. It prefers a global
 * AWTEventListener; if the Toolkit throws SecurityException, it adds mouse listeners to every
 * visible component in the target's tree and keeps them in a list for removal. Every trigger goes
 * through handleStateChange, which detaches all listeners before calling the subclass's
 * cancelPopup.
 */
package beldetia.marvin.uif.util.swing;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/**
 * Listens to various events on a {@link java.awt.Window} to detect when
 * a popup should be hidden.
 *
 */
abstract class WindowGrabber extends WindowAdapter implements ComponentListener, AWTEventListener, MouseListener, MouseWheelListener, MouseMotionListener {
	private Window target;
    /**
     * Root pane holding the popup; its subtree gets no fallback listeners and counts as inside the
     * popup. It is null if the popup has no JRootPane ancestor.
     */
    private JRootPane popupWindow;
	private Container popup;
	/**
	 * Components given fallback mouse listeners, kept so removeMouseListeners can detach exactly
	 * those.
	 */
	private List components;
    /**
     * Records which listening mode grabWindow used, so ungrabWindow undoes the matching one.
     */
    private boolean globalListener;

    public WindowGrabber(Window target, Container popup) {
        this.target = target;
        this.popup = popup;
        this.components = new ArrayList(3);
        popupWindow = (JRootPane)SwingUtilities.getAncestorOfClass(JRootPane.class, popup);
        grabWindow();
    }

    public void grabWindow() {
        // Ungrabbing first means calling this again does not register the same listeners twice.
        ungrabWindow();
        target.addWindowListener(this);
        target.addComponentListener(this);
        target.addWindowFocusListener(this);
        target.addMouseListener(this);
        try {
            Toolkit.getDefaultToolkit().addAWTEventListener(
                    this,
                    AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK
                    | AWTEvent.MOUSE_WHEEL_EVENT_MASK | AWTEvent.WINDOW_EVENT_MASK);
            globalListener = true;
        } catch (SecurityException e) {
            globalListener = false;
            installMouseListeners(target);
        }
    }

    public void ungrabWindow() {
        target.removeWindowListener(this);
        target.removeComponentListener(this);
        target.removeWindowFocusListener(this);
        target.removeMouseListener(this);
        if (globalListener) {
            try {
                Toolkit.getDefaultToolkit().removeAWTEventListener(this);
            } catch (SecurityException e) {
            }
        } else {
            removeMouseListeners();
        }
    }
    
    /**
     * Walks the tree recursively under the tree lock. Invisible components and their children are
     * skipped, and so is the popup's root pane. A root pane's glass pane gets no listener only
     * while it has none of its own; once it has any, it is treated like any other component.
     */
    private void installMouseListeners(Container c) {
        Component ignore = null;
        if (c == popupWindow) {
            return;
        }
        if (c instanceof JRootPane) {
            ignore = ((JRootPane) c).getGlassPane();
            if (ignore.getMouseListeners().length > 0 ||
                    ignore.getMouseMotionListeners().length > 0 ||
                    ignore.getMouseWheelListeners().length > 0) {
                ignore = null;
            }
        }
        synchronized (c.getTreeLock()) {
            int ncomponents = c.getComponentCount();
            Component component[] = c.getComponents();
            for (int i = 0; i < ncomponents; i++) {
                Component comp = component[i];
                if (comp.isVisible()) {
                    if (comp != ignore) {
                        comp.addMouseListener(this);
                        comp.addMouseMotionListener(this);
                        comp.addMouseWheelListener(this);
                        components.add(comp);
                    }
                    if (comp instanceof Container) {
                        Container cont = (Container) comp;
                        installMouseListeners(cont);
                    }
                }
            }
        }
    }
    
    /**
     * Detaches the fallback listeners from every recorded component and starts a new list; with
     * nothing recorded it returns at once.
     */
    private void removeMouseListeners() {
        if (components.isEmpty()) {
            return;
        }
        for (Iterator it = components.iterator(); it.hasNext(); ) {
            Component component = (Component) it.next();
            component.removeMouseListener(this);
            component.removeMouseMotionListener(this);
            component.removeMouseWheelListener(this);
        }
        components.clear();
        components = new ArrayList();
    }

    protected abstract void cancelPopup();

    /**
     * Listeners are detached before the subclass cancels, so no further event reaches this grabber
     * while or after the popup closes.
     */
    private void handleStateChange() {
        ungrabWindow();
        cancelPopup();
    }

	public void componentResized(ComponentEvent e) {
        handleStateChange();
	}

	public void componentMoved(ComponentEvent e) {
        handleStateChange();
	}

	public void componentShown(ComponentEvent e) {
        handleStateChange();
	}

	public void componentHidden(ComponentEvent e) {
        handleStateChange();
	}

	public void windowClosing(WindowEvent e) {
        handleStateChange();
	}

    public void windowClosed(WindowEvent e) {
        handleStateChange();
    }

    /**
     * Iconifying, and gaining or losing focus, do not close the popup; only the listed window and
     * component changes do.
     */
    public void windowIconified(WindowEvent e) {
	}

	public void windowDeactivated(WindowEvent e) {
        handleStateChange();
	}

	public void windowGainedFocus(WindowEvent e) {
	}

	public void windowLostFocus(WindowEvent e) {
	}

    public void mousePressed(MouseEvent e) {
        handleMouseEvent(e);
    }

    /**
     * Used in fallback mode; an event on the popup's root pane itself is ignored, and an event on
     * any other listened component closes the popup.
     */
    private void handleMouseEvent(MouseEvent e) {
        if (e.getComponent() != popupWindow) {
            handleStateChange();
        }
    }

    /**
     * Only press, release, drag and wheel events can close the popup, and only when their source
     * is outside it; moves, clicks and window events seen here have no effect.
     */
    public void eventDispatched(AWTEvent ev) {
        switch (ev.getID()) {
        case MouseEvent.MOUSE_PRESSED:
        case MouseEvent.MOUSE_RELEASED:
        case MouseEvent.MOUSE_DRAGGED:
        case MouseEvent.MOUSE_WHEEL:
            Component src = (Component)ev.getSource();
            if (isInPopup(src)) {
                return;
            }
            handleStateChange();
        }

    }

    public void mouseClicked(MouseEvent e) {
        // Do nothing.
    }

    public void mouseEntered(MouseEvent e) {
        // Do nothing.
    }

    public void mouseExited(MouseEvent e) {
        // Do nothing.
    }

    public void mouseReleased(MouseEvent e) {
        handleMouseEvent(e);
    }

    public void mouseWheelMoved(MouseWheelEvent e) {
        handleMouseEvent(e);
    }

    public void mouseDragged(MouseEvent e) {
        handleMouseEvent(e);
    }

    public void mouseMoved(MouseEvent e) {
        // Do nothing.
    }

    /**
     * Walks up from the parent of c. When it reaches a JPopupMenu it jumps to the menu's invoker,
     * so a menu opened from inside the popup counts as inside. A null component, or one with no
     * parent, counts as outside.
     */
    private boolean isInPopup(Component c) {
        if (c == null) {
            return false;
        }
        Component p = c.getParent();
        if (p == null) {
            return false;
        }
        while (p != null) {
            if (p == popupWindow) {
                return true;
            } else if (p instanceof JPopupMenu) {
                p = ((JPopupMenu)p).getInvoker();
            } else {
                p = p.getParent();
            }
        }
        return false;
    }
}

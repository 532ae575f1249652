/*
 * Extends JToolBar so that components the toolbar holds as invisible can be shown in a popup
 * opened from a "more" button, which is always kept as the last child. The constructor installs a
 * ToolBarLayout through super.setLayout, and addImpl and removeAll keep the more button in place.
 * Pressing the default arrow button runs PopupAction: it moves each invisible child into a new
 * popup toolbar, leaves a same-sized PlaceHolder in its slot, and shows the popup near the button.
 * A PopupHandler then watches the button's window and calls cancelPopup, which hides the popup and
 * returns the components, hidden again, to the toolbar.
 */
package beldetia.marvin.uif.util.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;

public class ExtendedToolBar extends JToolBar {
    /**
     * Layout shared with the inner classes; it holds the more button, and because setLayout is
     * ignored it stays the layout manager for the toolbar's whole life.
     */
    ToolBarLayout layout;

    public ExtendedToolBar() {
        this(HORIZONTAL);
    }

    public ExtendedToolBar(int orientation) {
        this(null, orientation);
    }

    public ExtendedToolBar(String name, int orientation) {
        super(name, orientation);
        // The layout is built with no button, so its constructor adds nothing; the button is then
        // registered and added here, which lets addImpl move it to the last slot.
        layout = new ToolBarLayout(this, null, orientation);
        JButton arrowButton = new DefaultArrowButton();
        layout.setMoreButton(arrowButton);
        add(arrowButton);
        super.setLayout(layout);
    }

    public JComponent getMoreComponent() {
        return layout.getMoreButton();
    }

    /**
     * The old more component is removed first so only one stays a child; the layout is told about
     * the new one before it is added, so addImpl keeps the new one last and not the old one.
     */
    public void setMoreComponent(JButton button) {
        JComponent more = getMoreComponent();
        if (more != null) {
            remove(more);
        }
        layout.setMoreButton(button);
        add(button);
    }

    /**
     * Ignored so no caller can replace the ToolBarLayout that the more button and popup depend on;
     * the constructor bypasses it with super.setLayout.
     */
    public void setLayout(LayoutManager mgr) {
    }

    public ExtendedToolBar(String name) {
        this(name, HORIZONTAL);
    }

    /**
     * Clearing every child also drops the more button, so it is added back as the only child.
     */
    public void removeAll() {
        super.removeAll();
        if (layout.getMoreButton() != null) {
            add(layout.getMoreButton());
        }
    }

    /**
     * Re-adding the more button, which is already a child, removes it and inserts it at the old
     * count minus one, which is the end. Example: with A, B, More, adding C gives A, B, More, C,
     * then More is moved to index 3, giving A, B, C, More.
     */
    protected void addImpl(Component comp, Object constraints, int index) {
        super.addImpl(comp, constraints, index);
        if (layout.getMoreButton() != null) {
            super.addImpl(layout.getMoreButton(), null, getComponentCount() - 1);
        }
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The more component follows the toolbar's enabled state so the popup cannot be opened
        // from a disabled toolbar.
        getMoreComponent().setEnabled(enabled);
    }

    /**
     * Default more button, not focusable, whose icon follows the toolbar's orientation; it listens
     * for property changes on the outer toolbar and rebuilds its icon whenever "orientation"
     * changes.
     */
    private class DefaultArrowButton extends JButton implements PropertyChangeListener {
        public DefaultArrowButton() {
            updateIcon();
            setFocusable(false);
            ExtendedToolBar.this.addPropertyChangeListener(this);
            addActionListener(new PopupAction());
        }

        private void updateIcon() {
            setIcon(createIcon());
        }

        /**
         * A horizontal toolbar gets one arrow variant and any other orientation gets the other.
         */
        private Icon createIcon() {
            if (getOrientation() == HORIZONTAL) {
                return new ArrowIcon(0);
            } else {
                return new ArrowIcon(1);
            }
        }

        public void propertyChange(PropertyChangeEvent evt) {
            String name = evt.getPropertyName();
            if (name.equals("orientation")) {
                updateIcon();
            }
        }
    }

    /**
     * Opens and closes the overflow popup; popup is non-null only while a popup is shown, and
     * container is the popup toolbar that cancelPopup empties back into the toolbar.
     */
    private class PopupAction implements ActionListener {
        private Popup popup;
        private JComponent container;

        public void actionPerformed(ActionEvent e) {
            // A click while a popup is already open does nothing; closing is left to the
            // PopupHandler.
            if (popup != null) {
                return;
            }
            container = createContainer();
            // With no invisible components there is nothing to show, so no popup is created.
            if (container.getComponentCount() == 0) {
                return;
            }

            showPopup();
        }

        /**
         * Collects the hidden children, sets the layout's always-visible flag (cleared again in
         * cancelPopup), and moves the children into a non-floatable horizontal JToolBar.
         */
        private JComponent createContainer() {
            List items = null;
            items = getInvisibleComponents();
            layout.setMoreAlwaysVisible(true);
            JToolBar result = new JToolBar();
            result.setFloatable(false);
            result.setLayout(new BoxLayout(result, BoxLayout.X_AXIS));
            addItems(items, result);
            return result;
        }

        /**
         * Each item is swapped for a PlaceHolder in this toolbar before it is made visible and
         * added to the popup toolbar, so the toolbar keeps one slot per moved component.
         */
        private void addItems(List items, JComponent result) {
            for (Iterator it = items.iterator(); it.hasNext(); ) {
                Component component = (Component) it.next();
                replace((JComponent) component);
                component.setVisible(true);
                result.add(component);
            }
            invalidate();
            repaint();
        }

        /**
         * Children are taken in toolbar order, and the more component is skipped even if it is
         * invisible.
         */
        private List getInvisibleComponents() {
            List items = new ArrayList(3);
            Component[] comps = getComponents();
            for (int i = 0; i < comps.length; i++) {
                // No point adding the "More Toolbars" button to the popup.
                if (!comps[i].isVisible() && comps[i] != getMoreComponent()) {
                    items.add(comps[i]);
                }
            }
            return items;
        }

        /**
         * The index is read before removal; removing shifts later children down by one, so
         * inserting at the same index puts the placeholder in the original slot. Copying the
         * sizes, border and alignment keeps the space the component took.
         */
        private void replace(JComponent component) {
            int i = getComponentIndex(component);
            PlaceHolder placeHolder = new PlaceHolder(component.getMinimumSize(),
                    component.getPreferredSize(),
                    component.getMaximumSize());
            placeHolder.setBorder(component.getBorder());
            placeHolder.setAlignmentX(component.getAlignmentX());
            placeHolder.setAlignmentY(component.getAlignmentY());
            remove(component);
            add(placeHolder, i);
        }

        /**
         * Puts the popup just below the more button on a horizontal toolbar, or just right of it
         * on a vertical one, and then moves it to fit on the screen.
         */
        private void showPopup() {
            Point pos = getMoreComponent().getLocationOnScreen();
            if (getOrientation() == HORIZONTAL) {
                pos.translate(0, getMoreComponent().getHeight());
            } else {
                pos.translate(getMoreComponent().getWidth(), 0);
            }

            pos = adjustPopupLocationToFitScreen(container, getMoreComponent(),
                    pos.x, pos.y);
            popup = PopupFactory.getSharedInstance().getPopup(
                    ExtendedToolBar.this, container, pos.x, pos.y);
            popup.show();
            SwingUtilities.getWindowAncestor(container).setFocusableWindowState(
                    true);

            // The PopupHandler starts listening as soon as it is built, so no reference to it
            // needs to be kept; it watches the window that holds the more button.
            new PopupHandler(this, SwingUtilities
                    .getWindowAncestor(getMoreComponent()), container);
        }

        /**
         * Runs only while a popup is open. It clears the always-visible flag, hides the popup and
         * moves the components back, then resets popup to null so the next click can open a new
         * one.
         */
        private void cancelPopup() {
            if (popup != null) {
                layout.setMoreAlwaysVisible(false);
                popup.hide();
                empty();
                popup = null;
            }
        }

        private void empty() {
            // Placeholders are removed from the last index down so removing one does not shift the
            // indices still to be checked.
            for (int i = getComponentCount() - 1; i >= 0; i--) {
                if (getComponent(i) instanceof PlaceHolder) {
                    remove(i);
                }
            }
            // The components are added back hidden, appended in the popup's order; addImpl keeps
            // them before the more button.
            Component[] components = container.getComponents();
            for (int i = 0; i < components.length; i++) {
                components[i].setVisible(false);
                add(components[i]);
            }
            revalidate();
            repaint();
        }
    }

    /**
     * Clamps a popup origin so a popup of the container's preferred size stays on one screen. In
     * headless mode the point is returned unchanged. The screen used is the first raster screen
     * whose bounds contain the point, else the invoker's, else the default screen size with no
     * insets. Example: with a 1920-wide screen, no insets, and a 300-wide popup at x 1800, the
     * right edge would be 2100, so x becomes 1620; a 2000-wide popup would give x -80, which is
     * then clamped to 0.
     */
    static Point adjustPopupLocationToFitScreen(Component container,
                                                Component invoker, int xposition, int yposition) {
        Point p = new Point(xposition, yposition);
        if (GraphicsEnvironment.isHeadless()) {
            return p;
        }
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        GraphicsConfiguration gc = null;
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] gd = ge.getScreenDevices();

        // Try to find a GraphicsConfiguration
        for (int i = 0; i < gd.length; i++) {
            if (gd[i].getType() == GraphicsDevice.TYPE_RASTER_SCREEN) {
                GraphicsConfiguration dgc = gd[i].getDefaultConfiguration();
                if (dgc.getBounds().contains(p)) {
                    gc = dgc;
                    break;
                }
            }
        }
        // If we didn't succeed, but we have an invoker,
        // use the invoker's GraphicsConfiguration.

        if (gc == null) {
            if (invoker != null) {
                gc = invoker.getGraphicsConfiguration();
            }
        }

        Insets screenInsets;
        Rectangle screenBounds;
        if (gc != null) {
            screenInsets = toolkit.getScreenInsets(gc);
            screenBounds = gc.getBounds();
        } else {
            screenInsets = new Insets(0, 0, 0, 0);
            screenBounds = new Rectangle(toolkit.getScreenSize());
        }
        int scrWidth = screenBounds.width - Math.abs(screenInsets.left
                + screenInsets.right);
        int scrHeight = screenBounds.height - Math.abs(screenInsets.top
                + screenInsets.bottom);

        Dimension size = container.getPreferredSize();

        // Compute the max dimensions on the screen. We have to be
        // careful do deal with huge dimensions (>Integer.MAX_VALUE).
        long pw, ph;
        // The sums are taken as long so that a very large preferred size cannot overflow int
        // before it is compared.
        pw = (long) p.x + (long) size.width;
        ph = (long) p.y + (long) size.height;
        if (pw > screenBounds.x + scrWidth) {
            p.x = screenBounds.x + scrWidth - size.width;
        }
        if (ph > screenBounds.y + scrHeight) {
            p.y = screenBounds.y +
                    scrHeight - size.height;
        }
        if (p.x < screenBounds.x) {
            p.x = screenBounds.x;
        }
        if (p.y < screenBounds.y) {
            p.y = screenBounds.y;
        }
        return p;
    }

    /**
     * Links the window watcher to a PopupAction: any event that should close the popup calls that
     * action's cancelPopup.
     */
    private static class PopupHandler extends WindowGrabber {
        private PopupAction action;

        public PopupHandler(PopupAction action, Window target,
                            Container popup) {
            super(target, popup);
            this.action = action;
        }

        protected void cancelPopup() {
            action.cancelPopup();
        }
    }

    /**
     * Filler that holds a moved component's sizes and always reports itself invisible; empty()
     * finds these by type and removes them.
     */
    private static class PlaceHolder extends Box.Filler {
        public PlaceHolder(Dimension min, Dimension pref, Dimension max) {
            super(min, pref, max);
        }

        public boolean isVisible() {
            return false;
        }
    }
}

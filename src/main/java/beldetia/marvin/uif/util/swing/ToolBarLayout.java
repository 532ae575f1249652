/*
 * Lays out a JToolBar by forwarding every LayoutManager2 call to a ToolBarBoxLayout delegate built
 * for the toolbar's axis. It listens to the toolbar, and when "orientation" changes it replaces
 * the delegate with one for the new axis, passing on the more button and the always-visible flag.
 * The more button is also stored here, so each new delegate gets the current one.
 */
package beldetia.marvin.uif.util.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JToolBar;

class ToolBarLayout implements LayoutManager2, PropertyChangeListener {
    private JToolBar toolBar;
    private ToolBarBoxLayout delegate;
    private JComponent moreButton;

    /**
     * Adds the more button to the toolbar only if one is given and it is not already a child. The
     * toolbar and button fields are set before createDelegate because it reads both.
     */
    public ToolBarLayout(JToolBar toolBar, JComponent moreButton,
            int axis) {
        if (moreButton != null
                && toolBar.getComponentIndex(moreButton) == -1) {
            toolBar.add(moreButton);
        }
        this.toolBar = toolBar;
        this.moreButton = moreButton;
        this.delegate = createDelegate(axis);
        toolBar.addPropertyChangeListener(this);
    }

    public void addLayoutComponent(Component comp, Object constraints) {
        delegate.addLayoutComponent(comp, constraints);
    }

    public void addLayoutComponent(String name, Component comp) {
        delegate.addLayoutComponent(name, comp);
    }

    public float getLayoutAlignmentX(Container target) {
        return delegate.getLayoutAlignmentX(target);
    }

    public float getLayoutAlignmentY(Container target) {
        return delegate.getLayoutAlignmentY(target);
    }

    public void invalidateLayout(Container target) {
        delegate.invalidateLayout(target);
    }

    public void layoutContainer(Container parent) {
        delegate.layoutContainer(parent);
    }

    public Dimension maximumLayoutSize(Container target) {
        return delegate.maximumLayoutSize(target);
    }

    public Dimension minimumLayoutSize(Container parent) {
        return delegate.minimumLayoutSize(parent);
    }

    public Dimension preferredLayoutSize(Container parent) {
        return delegate.preferredLayoutSize(parent);
    }

    public void removeLayoutComponent(Component comp) {
        delegate.removeLayoutComponent(comp);
    }

    public void propertyChange(PropertyChangeEvent e) {
        String name = e.getPropertyName();
        if (name.equals("orientation")) {
            // JToolBar reports orientation as an Integer, so the cast holds for that property.
            int newOrientation = ((Integer) e.getNewValue()).intValue();
            // The new delegate gets the current more button through createDelegate, and the
            // always-visible flag is copied from the old delegate.
            boolean moreAlwaysVisible = delegate.isMoreAlwaysVisible();
            delegate = createDelegate(newOrientation);
            delegate.setMoreAlwaysVisible(moreAlwaysVisible);
        }
    }

    public JComponent getMoreButton() {
        return moreButton;
    }

    /**
     * Keeps the field and the current delegate in step; the field is what createDelegate gives to
     * any later delegate.
     */
    public void setMoreButton(JComponent moreButton) {
        this.moreButton = moreButton;
        delegate.setMoreButton(moreButton);
    }

    public boolean isMoreAlwaysVisible() {
        return delegate.isMoreAlwaysVisible();
    }

    public void setMoreAlwaysVisible(boolean moreAlwaysVisible) {
        delegate.setMoreAlwaysVisible(moreAlwaysVisible);
    }

    /**
     * VERTICAL maps to a Y_AXIS box layout, and every other value to X_AXIS.
     */
    private ToolBarBoxLayout createDelegate(int orientation) {
        ToolBarBoxLayout result;
        if (orientation == JToolBar.VERTICAL) {
            result = new ToolBarBoxLayout(toolBar, BoxLayout.Y_AXIS);
        } else {
            result = new ToolBarBoxLayout(toolBar, BoxLayout.X_AXIS);
        }
        result.setMoreButton(moreButton);
        return result;
    }
}

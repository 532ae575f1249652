package beldetia.marvin.uif.util.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JToolBar;

/**
 * Lays out the components of a toolbar in a row (or column) like a box layout. The components
 * that do not fit are hidden and the "more" button is shown at the end instead, so they can be
 * reached from its popup. While {@link #isMoreAlwaysVisible()} (the popup is open) the
 * visibility of the components is left as it is.
 */
class ToolBarBoxLayout implements LayoutManager2 {

    private final JToolBar toolBar;

    private final int axis;

    private JComponent moreButton;

    private boolean moreAlwaysVisible;

    public ToolBarBoxLayout(JToolBar toolBar, int axis) {
        this.toolBar = toolBar;
        this.axis = axis;
    }

    public void setMoreButton(JComponent moreButton) {
        this.moreButton = moreButton;
    }

    public boolean isMoreAlwaysVisible() {
        return moreAlwaysVisible;
    }

    public void setMoreAlwaysVisible(boolean moreAlwaysVisible) {
        this.moreAlwaysVisible = moreAlwaysVisible;
        toolBar.revalidate();
    }

    private boolean isHorizontal() {
        return axis != BoxLayout.Y_AXIS && axis != BoxLayout.PAGE_AXIS;
    }

    private int length(Dimension d) {
        return isHorizontal() ? d.width : d.height;
    }

    private int breadth(Dimension d) {
        return isHorizontal() ? d.height : d.width;
    }

    private Dimension dimension(int length, int breadth) {
        return isHorizontal() ? new Dimension(length, breadth) : new Dimension(breadth, length);
    }

    public void addLayoutComponent(Component comp, Object constraints) {
    }

    public void addLayoutComponent(String name, Component comp) {
    }

    public void removeLayoutComponent(Component comp) {
    }

    public void invalidateLayout(Container target) {
    }

    public float getLayoutAlignmentX(Container target) {
        return 0f;
    }

    public float getLayoutAlignmentY(Container target) {
        return 0f;
    }

    /**
     * The length of all components but the more button, in one row.
     */
    public Dimension preferredLayoutSize(Container parent) {
        int length = 0;
        int breadth = 0;
        Component[] components = parent.getComponents();
        for (int i = 0; i < components.length; i++) {
            if (components[i] == moreButton) {
                continue;
            }
            Dimension size = components[i].getPreferredSize();
            length += length(size);
            breadth = Math.max(breadth, breadth(size));
        }
        if (moreButton != null) {
            breadth = Math.max(breadth, breadth(moreButton.getPreferredSize()));
        }
        return addInsets(parent, dimension(length, breadth));
    }

    /**
     * Only the more button needs to fit.
     */
    public Dimension minimumLayoutSize(Container parent) {
        Dimension size = (moreButton != null) ? moreButton.getPreferredSize() : new Dimension(0, 0);
        return addInsets(parent, size);
    }

    public Dimension maximumLayoutSize(Container target) {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    private static Dimension addInsets(Container parent, Dimension size) {
        Insets insets = parent.getInsets();
        return new Dimension(size.width + insets.left + insets.right,
                size.height + insets.top + insets.bottom);
    }

    public void layoutContainer(Container parent) {
        Insets insets = parent.getInsets();
        Dimension inner = new Dimension(parent.getWidth() - insets.left - insets.right,
                parent.getHeight() - insets.top - insets.bottom);
        int available = length(inner);
        int breadth = breadth(inner);
        Component[] components = parent.getComponents();
        if (!moreAlwaysVisible) {
            int total = 0;
            for (int i = 0; i < components.length; i++) {
                if (components[i] != moreButton) {
                    total += length(components[i].getPreferredSize());
                }
            }
            boolean overflow = total > available;
            int room = available - ((overflow && moreButton != null) ? length(moreButton.getPreferredSize()) : 0);
            int used = 0;
            boolean fits = true;
            for (int i = 0; i < components.length; i++) {
                if (components[i] == moreButton) {
                    continue;
                }
                int size = length(components[i].getPreferredSize());
                fits = fits && (!overflow || used + size <= room);
                if (fits) {
                    used += size;
                }
                if (components[i].isVisible() != fits) {
                    components[i].setVisible(fits);
                }
            }
            if (moreButton != null && moreButton.isVisible() != overflow) {
                moreButton.setVisible(overflow);
            }
        } else if (moreButton != null && !moreButton.isVisible()) {
            moreButton.setVisible(true);
        }
        int position = 0;
        for (int i = 0; i < components.length; i++) {
            if (components[i] == moreButton || !components[i].isVisible()) {
                continue;
            }
            int size = length(components[i].getPreferredSize());
            place(components[i], insets, position, size, breadth);
            position += size;
        }
        if (moreButton != null && moreButton.isVisible()) {
            int size = length(moreButton.getPreferredSize());
            place(moreButton, insets, Math.max(position, available - size), size, breadth);
        }
    }

    private void place(Component component, Insets insets, int position, int length, int breadth) {
        if (isHorizontal()) {
            component.setBounds(insets.left + position, insets.top, length, breadth);
        } else {
            component.setBounds(insets.left, insets.top + position, breadth, length);
        }
    }
}

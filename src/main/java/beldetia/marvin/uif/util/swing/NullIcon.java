package beldetia.marvin.uif.util.swing;

import java.awt.Component;
import java.awt.Graphics;
import java.io.Serializable;

import javax.swing.Icon;

/**
 * A do-nothing icon. It may have a defined size and is completely transparent.
 *
 */
public class NullIcon implements Icon, Serializable {
	/**
	 * Shared zero-sized instance.
	 */
	public static final Icon NULL_ICON = new NullIcon();
    private int width;
    private int height;

    /**
     * Creates a square null icon with the specified size.
     * @param dimension the length of a size of the square.
     */
    public NullIcon(int dimension) {
        // Sizes are not checked; negative values are returned as given.
        this(dimension, dimension);
    }

    /**
     * Creates a null icon with the specified dimensions.
     * @param width the width of the created icon.
     * @param height the height of the created icon.
     */
    public NullIcon(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Creates a null icon with no size (empty).
     */
    public NullIcon() {
        // A 0 by 0 icon takes no space.
        this(0, 0);
    }

    public int getIconHeight() {
        return height;
    }

    public int getIconWidth() {
        return width;
    }

    public void paintIcon(Component component, Graphics g, int x, int y) {
        // Do nothing.
    }
}

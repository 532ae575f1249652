package beldetia.marvin.uif.resource;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * An icon that reads its image only when it is first measured or painted. An image that
 * cannot be found is shown as a blank placeholder of the default size.
 */
public class LazyIcon implements Icon {

    private static final int DEFAULT_SIZE = 16;

    private final String path;

    private Icon icon;

    private boolean loaded;

    public LazyIcon(String path) {
        this.path = path;
    }

    /**
     * Returns a lazy icon for the path, or null for a null path.
     */
    public static Icon createIcon(String path) {
        return (path == null) ? null : new LazyIcon(path);
    }

    private synchronized Icon getIcon() {
        if (!loaded) {
            icon = IconRepository.getIcon(path);
            loaded = true;
        }
        return icon;
    }

    public int getIconWidth() {
        Icon i = getIcon();
        return (i != null) ? i.getIconWidth() : DEFAULT_SIZE;
    }

    public int getIconHeight() {
        Icon i = getIcon();
        return (i != null) ? i.getIconHeight() : DEFAULT_SIZE;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        Icon i = getIcon();
        if (i != null) {
            i.paintIcon(c, g, x, y);
        }
    }
}

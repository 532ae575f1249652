package beldetia.marvin.uif.resource;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Loads icons by path and keeps them, so each image is read once. A path is looked up as a
 * class path resource (a leading '/' is ignored) and then as a URL.
 */
public final class IconRepository {

    private static final Map ICONS = new HashMap();

    private IconRepository() {
    }

    /**
     * Returns the icon of the path, or null if the path is null or names no readable image.
     */
    public static synchronized Icon getIcon(String path) {
        if (path == null) {
            return null;
        }
        if (ICONS.containsKey(path)) {
            return (Icon) ICONS.get(path);
        }
        Icon result = null;
        URL url = findResource(path);
        if (url != null) {
            ImageIcon icon = new ImageIcon(url);
            if (icon.getIconWidth() > 0 && icon.getIconHeight() > 0) {
                result = icon;
            }
        }
        if (result == null) {
            System.err.println("Missing icon: " + path);
        }
        ICONS.put(path, result);
        return result;
    }

    private static URL findResource(String path) {
        String resource = path.startsWith("/") ? path.substring(1) : path;
        ClassLoader loader = IconRepository.class.getClassLoader();
        URL url = (loader != null) ? loader.getResource(resource)
                : ClassLoader.getSystemResource(resource);
        if (url != null) {
            return url;
        }
        try {
            return new URL(path);
        } catch (MalformedURLException e) {
            return null;
        }
    }
}

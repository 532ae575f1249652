package beldetia.marvin.uif.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.LookAndFeel;
import javax.swing.UIManager;

/**
 * Small helpers shared by the GUI framework.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * Null-safe equality.
     */
    public static boolean equals(Object o1, Object o2) {
        return (o1 == null) ? o2 == null : o1.equals(o2);
    }

    /**
     * Closes the stream, ignoring null and any I/O error.
     */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Returns the bundle string of the key, or the default when the bundle or the key is missing.
     */
    public static String getString(ResourceBundle bundle, String key, String defaultValue) {
        if (bundle == null || key == null) {
            return defaultValue;
        }
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return defaultValue;
        }
    }

    /**
     * Returns the bundle string of the key {@code prefix.name.suffix}; a null suffix is left out.
     */
    public static String getString(ResourceBundle bundle, String prefix, String name,
                                   String suffix, String defaultValue) {
        StringBuffer key = new StringBuffer();
        if (prefix != null) {
            key.append(prefix).append('.');
        }
        key.append(name);
        if (suffix != null) {
            key.append('.').append(suffix);
        }
        return getString(bundle, key.toString(), defaultValue);
    }

    /**
     * Copies the map (keeping insertion order for linked maps); values that can be cloned are
     * cloned, so the copy can be changed without touching the original.
     */
    public static Map clone(Map map) {
        Map result = (map instanceof LinkedHashMap) ? new LinkedHashMap(map.size())
                : new HashMap(map.size());
        for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            Object value = entry.getValue();
            if (value instanceof PublicCloneable) {
                try {
                    value = ((PublicCloneable) value).clone();
                } catch (CloneNotSupportedException e) {
                    throw new IllegalStateException(e);
                }
            }
            result.put(entry.getKey(), value);
        }
        return result;
    }

    public static Set newSetFromMap(Map map) {
        return Collections.newSetFromMap(map);
    }

    /**
     * Returns the first {@code prefix + n} (n = 0, 1, ...) that is not among the given ids.
     */
    public static String createUniqueID(String prefix, Collection ids) {
        int i = 0;
        String result;
        do {
            result = prefix + i++;
        } while (ids.contains(result));
        return result;
    }

    /**
     * Opens the URL, or returns null when it is malformed or cannot be read.
     */
    public static InputStream getInputStream(String url) {
        try {
            return new URL(url).openStream();
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean isLafAqua() {
        LookAndFeel laf = UIManager.getLookAndFeel();
        return laf != null && "Aqua".equals(laf.getID());
    }
}

package beldetia.marvin.uif.resource;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Loads resource bundles for the default locale.
 */
public final class BundleUtil {

    private BundleUtil() {
    }

    /**
     * Loads the bundle with the class loader of this framework.
     *
     * @throws java.util.MissingResourceException if the bundle is not found
     */
    public static ResourceBundle getBundle(String baseName) {
        return getBundle(baseName, BundleUtil.class);
    }

    /**
     * Loads the bundle with the class loader of the given class.
     *
     * @throws java.util.MissingResourceException if the bundle is not found
     */
    public static ResourceBundle getBundle(String baseName, Class clazz) {
        ClassLoader loader = (clazz != null) ? clazz.getClassLoader() : null;
        if (loader == null) {
            loader = ClassLoader.getSystemClassLoader();
        }
        return ResourceBundle.getBundle(baseName, Locale.getDefault(), loader);
    }
}

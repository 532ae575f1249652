/*
 * Fills an ActionProperties object from a ResourceBundle. loadFromBundle reads entries for an
 * action ID and context through Utils.getString, one per key constant declared here, into a fresh
 * DefaultActionProperties. configure then copies that result into the caller's properties with
 * PropertiesUtil.copy.
 */
package beldetia.marvin.uif.action.support;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.action.PropertiesConfigurer;
import beldetia.marvin.uif.resource.LazyIcon;
import beldetia.marvin.uif.util.Utils;

import java.util.ResourceBundle;

import javax.swing.KeyStroke;

public class BundleBasedConfigurer implements PropertiesConfigurer {

    public static final String NAME = "name";

    public static final String ICON = "icon";

    public static final String LARGE_ICON = "largeicon";

    public static final String SHORT_DESCRIPTION = "tooltip";

    public static final String LONG_DESCTIPTION = "helptext";

    public static final String ACCELERATOR = "accelerator";

    public static final String NAME_PATTERN = "namepattern";

    private final ResourceBundle bundle;
    
    public BundleBasedConfigurer(final ResourceBundle bundle) {
        this.bundle = bundle;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see beldetia.marvin.uif.action.PropertiesConfigurer#configure(java.lang.String,
     *      java.lang.String, beldetia.marvin.uif.action.ActionProperties)
     */
    public void configure(final String id, final String context, final ActionProperties properties) {
        final DefaultActionProperties loaded = loadFromBundle(bundle, id, context);
        PropertiesUtil.copy(loaded, properties);
    }

    public static DefaultActionProperties loadFromBundle(final ResourceBundle bundle, final String prefix, final String suffix) {
        final DefaultActionProperties result = new DefaultActionProperties();
        // A null bundle yields empty properties, so configure then copies an object whose fields
        // are all null.
        if (bundle == null) {
            return result;
        }
        final String nameStr = Utils.getString(bundle, prefix, NAME, suffix, null);
        // The name is set first because the tooltip and help text below fall back to it when their
        // own entries are absent.
        PropertiesUtil.configure(result, nameStr);

        result.setNamePattern(Utils.getString(bundle, prefix, NAME_PATTERN, suffix, null));
        // Example: if the configured name is "Open" and the bundle has no tooltip entry, the short
        // description becomes "Open".
        result.setShortDescription(Utils.getString(bundle, prefix, SHORT_DESCRIPTION, suffix, result.getName()));
        result.setLongDescription(Utils.getString(bundle, prefix, LONG_DESCTIPTION, suffix, result.getName()));
        result.setSmallIcon(LazyIcon.createIcon(Utils.getString(bundle, prefix, ICON, suffix, null)));
        result.setLargeIcon(LazyIcon.createIcon(Utils.getString(bundle, prefix, LARGE_ICON, suffix, null)));
        result.setAccelerator(getAccelerator(Utils.getString(bundle, prefix, ACCELERATOR, suffix, null)));
        return result;
    }

    private static KeyStroke getAccelerator(final String acceleratorString) {
        if (acceleratorString == null) {
            return null;
        }

        // KeyStroke.getKeyStroke(String) parses text such as "ctrl S" and returns null when the
        // text cannot be parsed, so a bad entry leaves no accelerator.
        return KeyStroke.getKeyStroke(acceleratorString);
    }
}

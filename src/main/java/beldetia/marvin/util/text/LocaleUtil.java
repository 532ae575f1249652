package beldetia.marvin.util.text;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * provides utility methods for text localization.
 */
public class LocaleUtil {

    /**
     * Retrieve a resource bundle using the specified base name, the default locale,
     * and the caller's class loader.
     * <p>The parameter 'locales' is a comma-separated list of locales; a
     * LOCALES entry in the base bundle overrides it. If no list is available
     * or none of its entries matches the default locale, the base bundle is returned.
     * @param name the base name of the resource bundle, a fully qualified class name.
     * @param locales list of strings denoting Locales.
     * @return a resource bundle for the given base name and the default locale.
     */
    public static ResourceBundle getResourceBundle(String name, String locales) {
        //base bundle
        ResourceBundle rc = null;
        try {
            // The root locale is forced so the base properties file is loaded whatever the default
            // locale is.
            rc = ResourceBundle.getBundle(name, new Locale("", ""));
        }
        catch (MissingResourceException ex) {
            System.err.println(name + ".properties not found");
            // A missing base bundle ends the whole JVM rather than throwing.
            System.exit(1);
        }

        //the bundle's LOCALES entry overrides the parameter
        try {
            locales = rc.getString("LOCALES");
        }
        catch (MissingResourceException ignore) {}

        if (locales != null) {
            //will hold: language, country, and variant string of the
            //default locale
            String[] desc = new String[3];

            Locale l = Locale.getDefault();

            desc[0] = l.getLanguage();
            desc[1] = l.getCountry();
            desc[2] = l.getVariant();

            // Each entry, such as "en_US", matches when its leading parts equal the language,
            // country and variant of the default locale.
            StringTokenizer st = new StringTokenizer(locales, ",");

            while (st.hasMoreTokens()) {
                String l2 = st.nextToken();
                StringTokenizer st2 = new StringTokenizer(l2, "_");

                boolean eq = true;
                //check if this locale defined in locales matches the default locale
                int i = 0;
                while (st2.hasMoreTokens()) {
                    String s = st2.nextToken();
                    // An entry with more than three parts runs past desc and throws
                    // ArrayIndexOutOfBoundsException.
                    eq &= s.equals(desc[i]);
                    i++;
                }
                // The first entry that matches wins; parts not given are left empty, so "en" loads
                // the bundle for language only.
                if (eq) {
                    //if not defined, set to just "" (String)
                    while (i < 3) { desc[i++] = ""; }

                    l = new Locale(desc[0], desc[1], desc[2]);
                    return ResourceBundle.getBundle(name, l);
                }
            }
            //if none of the "locales" equals to the default locale
            //then the base resource will be returned
        }
	return rc;
    }

}

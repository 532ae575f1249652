package beldetia.jchem;

import java.io.InputStream;
import java.util.Properties;

/**
 * Version of the JChem classes and of the structure tables they create, read from
 * /beldetia/jchem/version.properties.
 */
public class VersionInfo {

    private static final String versionFileName = "/beldetia/jchem/version.properties";

    /** "unknown" when the resource or its key is missing. */
    public static String JCHEM_VERSION;

    /** Version of the structure table layout; -1 when the resource or its key is missing. */
    public static int JCHEM_TABLE_VERSION;

    static {
        String ver = null;
        String tver = null;
        try {
            InputStream is = VersionInfo.class.getResourceAsStream(versionFileName);
            try {
                Properties p = new Properties();
                p.load(is);
                ver = p.getProperty("VERSION");
                tver = p.getProperty("TABLE_VERSION");
            } finally {
                is.close();
            }
        } catch (Throwable thw) {
            // ignored, falls back to "unknown"
        }
        JCHEM_VERSION = (ver == null) ? "unknown" : ver;
        int tv = -1;
        try {
            tv = Integer.parseInt(tver.trim());
        } catch (Throwable thw) {
            // ignored, falls back to -1
        }
        JCHEM_TABLE_VERSION = tv;
    }
}

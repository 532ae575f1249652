package beldetia.license;

import java.util.ArrayList;

import javax.swing.JPanel;

/**
 * Responsible for license management of various modules and
 * applications.<br><br>
 * <p/>
 * The license checking concept and the basic toolset is provided by {@link LicenseHandler}.
 */

public class LicenseManager {

    /**
     * These values must equal the LicenseHandler strings exactly, because licenses are matched by
     * string equality.
     */
    public static final String MARVIN_APPLETS = "Marvin Applets";
    public static final String MARVIN_BEANS = "Marvin Beans";
    public static final String INSTANT_JCHEM = "Instant JChem";
    public static final String JCHEM = "JChem Base";
    public static final String CARTRIDGE = "JChem Cartridge";
    public static final String STANDARDIZER = "Standardizer";
    public static final String SCREEN = "Screen";
    public static final String REACTOR = "Reactor";
    public static final String FRAGMENTER = "Fragmenter";
    public static final String JKLUSTOR = "JKlustor";
    public static final String METABOLIZER = "Metabolizer";
    public static final String IQSAR = "IQSAR";
    public static final String QSAR = "3D QSAR";
    public static final String MARKUSH_SEARCH = "Markush Search";
    public static final String NAME_TO_STRUCTURE = "Name to Structure";
    public static final String STRUCTURE_TO_NAME = "Structure to Name";
    public static final String JCHEM_FOR_EXCEL = "JChem for Excel";
    /**
     * Has the same value as CONFORMATION_PLUGIN_GROUP, so checks through either name are
     * interchangeable.
     */
    public static final String ALIGNMENT = "Conformation Plugin Group";
    public static final String CALCULATIONS_PACK = "Calculations Pack";
    public static final String WEB_SERVICES_SERVER = "Web Services Server";

    /**
     * Protonation plugin group license
     */
    public static final String PROTONATION_PLUGIN_GROUP = "Protonation Plugin Group";

    /**
     * Partitioning plugin group license
     */
    public static final String PARTITIONING_PLUGIN_GROUP = "Partitioning Plugin Group";

    /**
     * Charge plugin group license
     */
    public static final String CHARGE_PLUGIN_GROUP = "Charge Plugin Group";

    /**
     * Isomers plugin group license
     */
    public static final String ISOMERS_PLUGIN_GROUP = "Isomers Plugin Group";

    /**
     * Conformation plugin group license
     */
    public static final String CONFORMATION_PLUGIN_GROUP = "Conformation Plugin Group";

    /**
     * Geometry plugin group license
     */
    public static final String GEOMETRY_PLUGIN_GROUP = "Geometry Plugin Group";

    /**
     * Huckel analysis plugin license
     */
    public static final String HUCKEL_ANALYSIS_PLUGIN = "Huckel Analysis Plugin";

    /**
     * Refractivity plugin license
     */
    public static final String REFRACTIVITY_PLUGIN = "Refractivity Plugin";

    /**
     * HBDA plugin license
     */
    public static final String HBDA_PLUGIN = "HBDA Plugin";

    /**
     * Markush enumeration plugin license
     */
    public static final String MARKUSH_ENUM_PLUGIN = "Markush Enumeration Plugin";

    /**
     * Solubility plugin license
     */
    public static final String SOLUBILITY_PLUGIN = "Solubility Plugin";

    /**
     * IUPAC Naming plugin license
     */
    public static final String IUPAC_NAMING_PLUGIN = "IUPAC Naming Plugin";

    /**
     * Structural frameworks plugin license
     */
    public static final String STRUCTURAL_FRAMEWORKS_PLUGIN = "Structural Frameworks Plugin";
    
    //----------------------------------------------------------------------------


    /**
     * Enables the access to supported products and plugins.
     * Returns a merged ArrayList of the most commonly used product names and plugin names.
     *
     * @param includePlugins If true, then plugin names will be appended to the list
     * @return A string ArrayList containing product names
     * (e.g. for product list display in <code>JComboBox</code>)
     */
    public static ArrayList<String> getProductList(boolean includePlugins) {
        // With false, this returns the handler's shared list, not a copy.
        return LicenseHandler.getInstance().getProductList(includePlugins);
    }

    /**
     * Plugin names available
     *
     * @return A string ArrayList containing plugin names
     * (e.g. for product list display in <code>JComboBox</code>)
     */
    public static ArrayList<String> getPluginList() {
        // Returns the handler's shared plugin list, not a copy.
        return LicenseHandler.getInstance().getPluginList();
    }

    /**
     * Returns the default message of the last occurred license problem
     *
     * @return The processed message
     */
    public static String getLicenseExceptionMessage() {
        return LicenseHandler.getInstance().getLicenseExceptionMessage();
    }

    /**
     * Enables viewing additional information for a given product.
     * 
     * @param product The product must be listed in the product list received by
     * the getProductList or getPluginList methods
     * @return a <code>JPanel</code> object
     * @see LicenseManagerGUI#getLicenseExceptionPanel(String)
     */
    public static JPanel getLicenseExceptionPanel(String product) {
        // Delegates to LicenseManagerGUI; the product should be one of the listed names.
        return LicenseManagerGUI.getLicenseExceptionPanel(product);
    }

    /**
     * Enables viewing additional information for a given LicenseException object.
     * @param exc a thrown LicenseException object
     * @return a <code>JPanel</code> object
     * @see #getLicenseExceptionPanel(String) 
     */
    public static JPanel getLicenseExceptionPanel(LicenseException exc) {
        // Builds the panel from an exception already thrown, such as one from checkLicense.
        return LicenseManagerGUI.getLicenseExceptionPanel(exc);
    }

    /**
     * Returns a management interface.
     */
    public static JPanel createLicenseManagerPanel() {
        // Delegates to LicenseManagerGUI.
        return LicenseManagerGUI.createLicenseManagerPanel();
    }

    /**
     * Forces to setup license file.
     * Throws LicenseProcessingException if setting license file(s) failed.
     * @param licensePath license file path
     */
    public static void setLicenseFile(String licensePath) throws LicenseProcessingException {
        // Reads the file and then processes it. A LicenseProcessingException from either step
        // reaches the caller.
        LicenseHandler.getInstance().setLicenseFile(licensePath);
    }

    /**
     * Sets a single license.
     * Throws LicenseProcessingException if license setup failed.
     *
     * @param s license string
     */
    public static void setLicense(String s) throws LicenseProcessingException {
        // Reads the string and processes it immediately. A failure reaches the caller.
        LicenseHandler.getInstance().setLicense(s);
    }

    //================= wrappers ==================

    /**
     * @see LicenseHandler#refresh()
     */
    public static void refresh() {
        LicenseHandler.getInstance().refresh();
    }

    /**
     * @see beldetia.license.LicenseHandler#isLicensed(String)
     */
    public static boolean isLicensed(String product) {
        // Checks with the empty environment.
        return LicenseHandler.getInstance().isLicensed(product);
    }

}

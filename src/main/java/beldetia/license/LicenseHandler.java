package beldetia.license;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A central module for license management.
 * Responsible for managing, loading and reading various types of
 * installation licenses.
 */

public class LicenseHandler {

    /**
     * Product constants
     */
    public static final String JCHEM = "JChem Base";
    public static final String INSTANT_JCHEM = "Instant JChem";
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
    public static final String CALCULATIONS_PACK = "Calculations Pack";
    public static final String SOAP = "Web Services Server";

    /**
     * Plugin constants
     */
    public static final String PROTONATION_PLUGIN_GROUP = "Protonation Plugin Group";
    public static final String PARTITIONING_PLUGIN_GROUP = "Partitioning Plugin Group";
    public static final String CHARGE_PLUGIN_GROUP = "Charge Plugin Group";
    public static final String ISOMERS_PLUGIN_GROUP = "Isomers Plugin Group";
    public static final String CONFORMATION_PLUGIN_GROUP = "Conformation Plugin Group";
    public static final String GEOMETRY_PLUGIN_GROUP = "Geometry Plugin Group";
    public static final String HUCKEL_ANALYSIS_PLUGIN = "Huckel Analysis Plugin";
    public static final String REFRACTIVITY_PLUGIN = "Refractivity Plugin";
    public static final String HBDA_PLUGIN = "HBDA Plugin";
    public static final String MARKUSH_ENUM_PLUGIN = "Markush Enumeration Plugin";
    public static final String SOLUBILITY_PLUGIN = "Solubility Plugin";
    public static final String IUPAC_NAMING_PLUGIN = "IUPAC Naming Plugin";
    public static final String STRUCTURAL_FRAMEWORKS = "Structural Frameworks Plugin";
    public static final String MOLECULAR_DESCRIPTORS = "Molecular Descriptors";
    public static final String PHARMACOPHORE_RECOGNITION = "Pharmacophore Recognition";
    public static final String SYNTHESIZER = "Synthesizer";
    public static final String RGROUP_DECOMPOSITION = "R-Group Decomposition";
    public static final String OPTIMIZE_METRICS = "Optimize Metrics";
    public static final String LIBRARY_MCS = "Library MCS";

    public static final String MOLSEARCH = "Structure search";

    static final String LICENSE_PROBLEM = "No valid license has been found";
    static final String LICENSE_CONTACT = "Please contact sales@vendor.example to obtain the corresponding license.\n" +
            "Students and academic researchers are entitled of free use\nthrough our Academic Package, for more information\n" +
            "please visit: http://www.vendor.example/acpack_conditions.html";

    static final String LICENSE_CONTACT_HTML = "Please contact <a href=\"mailto:sales@vendor.example\">sales@vendor.example</a> " +
            "to obtain the corresponding license.<br>\n" +
            "Students and academic researchers are entitled of free use through our Academic Package, for more information\n" +
            "please visit: <a href=\"http://www.vendor.example/acpack_conditions.html\">http://www.vendor.example/acpack_conditions.html</a>\n";

    /**
     * Copied into mutable lists so they are independent of the LicenseConverter arrays.
     * getProductList(false) and getPluginList hand out these same instances, so a caller who
     * modifies the result changes them for every later caller.
     */
    private static ArrayList<String> productList = new ArrayList<String>(Arrays.asList(LicenseConverter.products));
    private static ArrayList<String> pluginList = new ArrayList<String>(Arrays.asList(LicenseConverter.plugins));


    //----------------------------------------------------------------------------

    private boolean processed = false;

    /**
     * Built-in entries come first and read licenses are appended after them. isLicensed scans this
     * list in order and stops at the first unexpired match.
     */
    private ArrayList<TechnicalLicense> technicalLicenses = new ArrayList<TechnicalLicense>();

    /**
     * Package-visible switch. While it is true, isLicensed(String, String) returns false without
     * reading or processing anything.
     */
    boolean ignoreReadLicenses = false;

    /**
     * Static, so the lock is shared by every caller of isLicensed. isLicensed takes the instance
     * monitor first and then this lock.
     */
    private static Object isLicensedLock = new Object();


    /**
     * Set only through setLicenseEnvironment, which maps null to "", so this field never holds
     * null.
     */
    String licenseEnvironment = "";

    private static Logger installLogger = Logger.getLogger("cxl.license.install");
    private static Logger verifyLogger = Logger.getLogger("cxl.license.verify");


    //----------------------------------------------------------------------------

    /**
     * Constructor of LicenseHandler used by {@link SingletonHolder}
     * for singleton instance implementation.
     */
    protected LicenseHandler() {
        // Loggers are configured before the reader receives them, so the verbose levels already
        // apply to the reader's own logging.
        initLoggers();
        LicenseReader.getInstance().setLoggers(installLogger, verifyLogger);
        // Built-ins are added before reading, so they stay valid even when no license file can be
        // read.
        addBuiltInLicenses();
        
        // Only reads here. Conversion to technical licenses waits until the first init() call.
        LicenseReader.getInstance().read();
    }

    /**
     * Holder idiom: the JVM initialises this class on first access to INSTANCE, which makes
     * construction lazy and thread safe without explicit locking.
     */
    private static class SingletonHolder {
        private final static LicenseHandler INSTANCE = new LicenseHandler();
    }

    /**
     * Returns thread safe singleton instance of LicenseHandler.
     * @return The singleton instance.
     */
    public static LicenseHandler getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Processes the read licenses once.
     */
    public synchronized void init() {
        // processed is set even when processing fails, so a bad license file is reported once and
        // not retried by init. Only refresh reads it again.
        if (!processed) {
            try {
                process();
            } catch (LicenseProcessingException e) {
                installLogger.warning("Problem reading license file: " + LicenseReader.getInstance().getLastLicensePath());
            }
            processed = true;
        }
    }

    /**
     * technicalLicenses is not cleared here. Each call appends the conversion of the reader's
     * current license set.
     */
    public synchronized void process() throws LicenseProcessingException {
        LicenseReader.getInstance().fetch();
        convertToTechnicalLicense(LicenseReader.getInstance().getReadLicenses());
    }

    /**
     * Re-reads the license source and processes it again without touching the processed flag. A
     * processing failure is logged, not thrown.
     */
    public synchronized void refresh() {
        LicenseReader.getInstance().read();
        try {
            process();
        } catch (LicenseProcessingException lpe) {
            installLogger.warning("Problem reading license file: " + LicenseReader.getInstance().getLastLicensePath());
        }
    }

    /**
     * Not synchronized itself; only the process() step holds the instance lock.
     */
    public void setLicenseFile(String licensePath) throws LicenseProcessingException {
        LicenseReader.getInstance().setLicenseFile(licensePath);
        process();
    }

    /**
     * Same flow as setLicenseFile, with a license string instead of a path. A processing failure
     * propagates to the caller.
     */
    public void setLicense(String s) throws LicenseProcessingException {
        LicenseReader.getInstance().setLicense(s);
        process();
    }

    /**
     * Local Method
     * For licensing built-in features
     */
    private synchronized void addBuiltInLicenses() {
        // Each built-in grants one product for one named environment only. A check matches one of
        // these only when TechnicalLicense.substitute accepts it.
        technicalLicenses.add(new TechnicalLicense(CHARGE_PLUGIN_GROUP, "MarvinSpace", Long.MAX_VALUE));
        technicalLicenses.add(new TechnicalLicense(ISOMERS_PLUGIN_GROUP, "LicenseEnvironmentForFreeIsomersInternalUsage", Long.MAX_VALUE));
        technicalLicenses.add(new TechnicalLicense(STRUCTURE_TO_NAME, "SingleModeLicenseEnvironment", Long.MAX_VALUE));
        technicalLicenses.add(new TechnicalLicense(NAME_TO_STRUCTURE, "SingleModeLicenseEnvironment", Long.MAX_VALUE));
        technicalLicenses.add(new TechnicalLicense(MARKUSH_ENUM_PLUGIN, "FreeMarkushEnumerationForInternalUseLicenseEnvironment", Long.MAX_VALUE));
        technicalLicenses.add(new TechnicalLicense(MOLSEARCH, "StructureSearchForInternalMolSearchLicenseEnvironment", Long.MAX_VALUE));
    }

    private synchronized void initLoggers() {
        try {
            // Only the presence of the property is tested, so any value, even an empty one, turns
            // on FINER logging.
            if (System.getProperty("beldetia.license.install.verbose") != null) {
                installLogger.setLevel(Level.FINER);
                setFinerLevel(installLogger, installLogger.getHandlers());
            }
            if (System.getProperty("beldetia.license.verify.verbose") != null) {
                verifyLogger.setLevel(Level.FINER);
                setFinerLevel(verifyLogger, verifyLogger.getHandlers());
            }
        } catch (SecurityException se) {
            //ignore
        }
    }

    /**
     * With no handlers, one FINER ConsoleHandler is added. Otherwise only existing ConsoleHandlers
     * are lowered. The logger's own level must also be FINER, which the caller sets first.
     */
    private void setFinerLevel(Logger logger, Handler[] handlers) {
        if (handlers.length == 0) {
            Handler h = new ConsoleHandler();
            h.setLevel(Level.FINER);
            try {
                logger.addHandler(h);
            } catch (SecurityException se) {
                //ignore
            }
        }
        for (int i = 0; i < handlers.length; i++) {
            if (handlers[i] instanceof ConsoleHandler) {
                handlers[i].setLevel(Level.FINER);
            }
        }
    }

    /**
     * Return the product licensing list
     *
     * @param includePlugins if true, then plugin names will be appended to the list
     * @return ArrayList
     */
    public synchronized ArrayList<String> getProductList(boolean includePlugins) {
        // Works on a copy, so appending the plugins leaves productList unchanged.
        if (includePlugins) {
            ArrayList<String> list = new ArrayList<String>(productList);
            list.addAll(pluginList);
            return list;
        }
        return productList;
    }

    /**
     * @return ArrayList
     */
    public synchronized ArrayList<String> getPluginList() {
        return pluginList;
    }

    public String getLicenseExceptionMessage() {
        return LicenseExceptionHandler.getInstance().getLicenseExceptionMessage();
    }

    public String getLicenseExceptionMessage(String product) {
        return LicenseExceptionHandler.getInstance().getLicenseExceptionMessage(product);
    }

    public String getLastLicensePath() {
        return LicenseReader.getInstance().getLastLicensePath();
    }

    /**
     * Built-ins are re-added after clearing, so they survive a removal of all read licenses.
     */
    synchronized void removeAllReadLicenses() {
        LicenseReader.getInstance().clear();
        technicalLicenses.clear();
        addBuiltInLicenses();
    }

    /**
     * Check, if there is minimum one valid License
     * for the given <code>product</code>
     *
     * @param product product name
     * @return true, if it has a valid license
     */
    public synchronized boolean isLicensed(String product) {
        // Uses the empty environment.
        return isLicensed(product, "");
    }

    /**
     * Check, if there is minimum one valid License
     * for the given <code>product</code> and <code>environment</code>
     * In case of {@link LicenseHandler#REACTOR Reactor} check JChem Cartridge environment
     *
     * @param product product name
     * @param env     license environment
     * @return true, if it has a valid license
     */


    public synchronized boolean isLicensed(String product, String env) {
        synchronized (getIsLicensedLock()) {
            // Tested before init(), so when set, no license reading or processing happens.
            if (ignoreReadLicenses) {
                return false;
            }

            init();
            // The expiry flag is reset on every check so that a previous product's state does not
            // leak into this result.
            LicenseExceptionHandler.getInstance().setLicenseExpired(false);

            TechnicalLicense techLicense = new TechnicalLicense(product, env);
            verifyLogger.fine("License checking of " + techLicense.toString());

            // Reactor skips the generic scan, but only after init and the flag reset have run.
            if (product.equals(REACTOR)) {
                return isReactorLicensed(env);
            }

            long time = System.currentTimeMillis();
            boolean expired = false;
            Iterator i = technicalLicenses.iterator();
            while (i.hasNext()) {
                TechnicalLicense tlic = (TechnicalLicense) i.next();

                // An expired match is only remembered and the scan goes on. The first unexpired
                // match returns true at once.
                if (tlic.substitute(techLicense)) {
                    if (LicenseStateChecker.isExpired(tlic, time)) {
                        expired = true;
                    } else {
                        if (LicenseStateChecker.isAboutToExpire(tlic, time)) {
                            verifyLogger.warning("    License for " + product + " is about to expire.");
                        }
                        verifyLogger.fine("    Valid license found.");
                        return true;
                    }
                }
            }
            if (expired) {
                LicenseExceptionHandler.getInstance().setLicenseExpired(true);
                verifyLogger.fine("    License is expired.");
            } else {
                verifyLogger.fine("    License not found.");
            }

            // Structure to Name is also licensed by an IUPAC Naming Plugin license
            return(STRUCTURE_TO_NAME.equals(product) && isLicensed(IUPAC_NAMING_PLUGIN, env));
        }
    }

    private synchronized boolean isReactorLicensed(String env) {
        // A null environment counts as "not Cartridge", so a plain Reactor license is then enough.
        boolean proRequired = (env != null && env.equals(CARTRIDGE));
        for (TechnicalLicense tlic : technicalLicenses) {
            // Uses the single-argument isExpired, not the shared timestamp taken by the main scan.
            if (tlic.getProduct().equals(REACTOR) && !LicenseStateChecker.isExpired(tlic)) {
                // For example, env "" or any environment other than CARTRIDGE accepts a Reactor
                // license with an empty environment. env equal to CARTRIDGE accepts only a license
                // whose environment is exactly CARTRIDGE.
                if ((!proRequired && tlic.getEnvironment().equals("")) || tlic.getEnvironment().equals(env)) {
                    verifyLogger.fine("    Valid license found.");
                    return true;
                }
            }
        }
        verifyLogger.fine("    License not found.");
        return false;
    }

    /**
     * Returns the strongest license of the given product.
     *
     * @param product The requested product
     * @return The strongest valid license
     */
    public synchronized License getStrongestLicense(String product) {
        init();
        return LicenseReader.getInstance().getStrongestLicense(product);
    }

    /**
     * Returns the number of allowed cartridge searches per minute
     *
     * @return The maximum of the allowed searches per minute defined in the license file.
     */
    public synchronized int getJChemSearchPerMin() {
        init();
        return LicenseReader.getInstance().getJChemSearchPerMin();
    }

    /**
     * Returns the number of allowed cartridge searches per minute,
     * unlimited for the Instant JChem environment.
     *
     * @param env The LICENSE-ENVIRONMENT to check JChem Searches per minute against
     * @return The maximum of the allowed searches per minute defined in the license file.
     */
    public synchronized int getJChemSearchPerMin(String env) {
        init();
        // Requires an exact, case-sensitive match. Any other environment falls back to the
        // reader's limit.
        return ("InstantJChemLicenseEnvironment".equals(env)) ? Integer.MAX_VALUE : LicenseReader.getInstance().getJChemSearchPerMin();
    }

    /**
     * Check whether the <code>product</code> is licensed or not
     *
     * @param product name of the product to check license status of
     * @throws LicenseException if there is no valid license for the <code>product</code>
     */
    public synchronized void checkLicense(String product) throws LicenseException {
        // One refresh and one retry. If the second check also fails, the exception is thrown.
        if (!isLicensed(product)) {
            refresh();
            if (!isLicensed(product)) {
                throw new LicenseException(product, "");
            }
        }
    }

    /**
     * Check whether the <code>product</code> and <code>environment</code> is licensed or not
     * In case of {@link LicenseHandler#REACTOR Reactor} + {@link LicenseHandler#CARTRIDGE Cartridge}
     * check for Reactor Cartridge Professional license
     *
     * @param product name of the product to check license status of
     * @throws LicenseException if there is no valid license for the <code>product</code>
     */
    public synchronized void checkLicense(String product, String env) throws LicenseException {
        if (!isLicensed(product, env)) {
            refresh();
            if (!isLicensed(product, env)) {
                // For example, Reactor with the Cartridge environment reports the product as
                // "Reactor Professional".
                if (product.equals(REACTOR) && env != null && env.equals(CARTRIDGE)) {
                    throw new LicenseException(product + " " + "Professional", env);
                }
                throw new LicenseException(product, env);
            }
        }
    }

    /**
     * @param product
     * @param term
     * @return ArrayList Contains License object
     */
    public synchronized ArrayList<License> getLicenses(String product, String term) {
        init();
        return LicenseReader.getInstance().getLicenses(product, term);
    }

    /**
     * @return debug String
     */
    public synchronized String report() {
        init();
        return LicenseReader.getInstance().report();
    }

    /**
     * @param product Return in report only this product
     * @param term    Return in report only this term
     * @return debug String
     */
    public synchronized String report(String product, String term) {
        init();
        // Static call on LicenseReader, unlike the other report overloads, which use the instance.
        return LicenseReader.report(product, term);
    }

    /**
     * @param product Return in report only this product
     * @param term    Return in report only this term
     * @param expired show only expired licenses
     * @return debug String
     */
    public synchronized String report(String product, String term, boolean expired) {
        init();
        return LicenseReader.getInstance().report(product, term, expired);
    }

    /**
     * @return debug String
     */
    public synchronized String techreport() {
        init();
        String s = "";
        for (TechnicalLicense tlic : technicalLicenses) {
            // One technical license per line, in list order: built-ins first.
            s += tlic.toString() + "\n";
        }
        return s;
    }

    /**
     * Check whether the <code>product</code> is expired or not
     *
     * @param product name of the product to check expiration of
     * @return true if the license has expired
     */
    public synchronized boolean isExpired(String product) {
        init();
        return LicenseReader.getInstance().isExpired(product);
    }

    /**
     * Check whether the <code>product</code> is about_to_expire
     *
     * @param product name of the product to check about_to_expire of
     * @return true if the license has about_to_expired
     */
    public synchronized boolean isAboutToExpire(String product) {
        init();
        return LicenseReader.getInstance().isAboutToExpire(product);
    }


    /**
     * If set, {@link #isLicensed(String, String)} returns false
     * without checking the read licenses.
     *
     * @param b
     */
    public void ignoreReadLicenses(boolean b) {
        // Not synchronized. The flag is read inside isLicensed while that method holds its locks.
        ignoreReadLicenses = b;

    }

    /**
     * Returns the lock object used to synchronize isLicense processes in LicenseHandler.
     * @return Lock object.
     */
    public Object getIsLicensedLock() {
        return isLicensedLock;
    }


    public void setLicenseEnvironment(String s) {
        // null is normalised to "".
        licenseEnvironment = (s == null) ? "" : s;
    }


    private void convertToTechnicalLicense(ArrayList<License> readLicenses) {
        for (License license : readLicenses) {
            technicalLicenses.addAll(LicenseConverter.convert(license));
        }
    }

    /**
     * Reads the given license file and logs the license reports.
     *
     * @param args Arg[0]: license file path
     */
    public static void main(String[] args) {
        try {
            // A missing args[0] throws inside the try block and is only printed as a stack trace.
            // The handler is made first: it hands the reader its loggers, and it reads and
            // verifies the file.
            LicenseHandler.getInstance().setLicenseFile(args[0]);

            // These reports appear only when the install logger is at FINER, for example with the
            // install verbose property set.
            installLogger.finer(LicenseHandler.getInstance().report());
            installLogger.finer("----------");
            installLogger.finer(LicenseHandler.getInstance().techreport());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

/*
 * Gathers license file texts from several sources, verifies them, and keeps the accepted licenses
 * for product queries and reports. read() or the setLicense methods only collect raw texts into
 * cxlFileContents, and fetch() must follow to verify each text and move the resulting License
 * objects into the licenses list. Every field is static, so the singleton instance and the static
 * report method all share one set of texts, licenses, loggers and flags. The urlPathGiven flag is
 * set by whichever stream was opened last and later decides during verification whether licenses
 * restricted from server use are dropped. setLoggers must be called first, because most reading
 * paths log through installLogger without a null check.
 */
package beldetia.license;

import beldetia.marvin.util.Environment;
import beldetia.util.DotfileUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.logging.Logger;

public class LicenseReader {
    /**
     * Raw text of each license file read so far, one entry per file; verification happens only
     * later in fetch().
     */
    private static ArrayList<String> cxlFileContents = new ArrayList<String>();

    final static String DEFAULT_LICENSE_FILE = "license.cxl";

    /**
     * Licenses that passed verification, with no duplicates by License.equals; all queries and
     * reports read this list.
     */
    private static ArrayList<License> licenses = new ArrayList<License>();

    /**
     * Created lazily on the first verification and then reused for every later file.
     */
    private static XMLVerifier verifier = null;

    /**
     * True when the last stream came from a URL or a classpath resource, or was passed in as a
     * string; verifyCXLContents reads it to skip licenses marked "Server Use" "Not Allowed".
     */
    private static boolean urlPathGiven = false;

    /**
     * Text of the last location tried; also used in error messages when a later verification
     * fails.
     */
    private static String licensePath = "";
    
    /**
     * Stays 0 until setJChemSearchPerMin is called; it only ever grows.
     */
    private static int maximumSearchPerMin = 0;    

    /**
     * Both stay null until setLoggers is called.
     */
    private static Logger installLogger = null;
    private static Logger verifyLogger = null;
    
    private LicenseReader() {
    }
    
    private static class SingletonHolder {
        private static final LicenseReader INSTANCE = new LicenseReader();
    }
 
    public static LicenseReader getInstance() {
        return SingletonHolder.INSTANCE;
    }
    
    /**
     * installLogger is used while reading and verifying, and verifyLogger is handed to the XML
     * verifier.
     */
    public void setLoggers(Logger il, Logger vl) {
        installLogger = il;
        verifyLogger  = vl;
    }
   
    /**
     * Drops both the raw texts and the verified licenses, so read() and fetch() must run again
     * before queries return anything.
     */
    public void clear() {
        licenses.clear();
        cxlFileContents.clear();
        LicenseExceptionHandler.getInstance().setLicenseRead(false);
    }    

    /**
     * Tries the system property first and the environment variable only if that fails; when
     * neither gives a readable source, both the built-in resource and the user-home file are read,
     * so those two can add two texts.
     */
    public void read() {
        boolean found = readSystemProperty();
        if (!found) {
            found = readEnvironmentVariable();
        }
        if (!found) {            
            readBuiltIn();
            readUserHome();
        }
    }
    
    /**
     * Verifies every collected text, including ones from earlier calls; texts verified twice add
     * nothing new because duplicates are skipped. A failure on one text stops the loop and leaves
     * licenses from earlier texts in place.
     */
    public void fetch() throws LicenseProcessingException {
        for (String license : cxlFileContents) {
            verifyCXLContents(new ByteArrayInputStream(license.getBytes()), licenses);
        }    
    }
    
    public synchronized int getJChemSearchPerMin() {
        return maximumSearchPerMin;
    }

    /**
     * "Unlimited" maps to Integer.MAX_VALUE; a number replaces the value only when larger, so
     * "100" followed by "50" keeps 100; text that does not parse is ignored.
     */
    void setJChemSearchPerMin(String spm) {
        if (spm.equals("Unlimited")) {
            maximumSearchPerMin = Integer.MAX_VALUE;
        } else {
            try {
                int s = Integer.parseInt(spm);
                if (s > maximumSearchPerMin) {
                    maximumSearchPerMin = s;
                }
            } catch (NumberFormatException nfe) {
                // do nothing
            }
        }
    }
    
    /**
     * Marks the source as URL-like, so server-restricted licenses in this text are skipped when
     * fetch() verifies it.
     */
    public synchronized void setLicense(String s) {
        urlPathGiven = true;
        cxlFileContents.add(s);
    }

    /**
     * Records the path before opening it, so error messages name it even when opening fails; the
     * content joins cxlFileContents and is not verified until fetch().
     */
    public synchronized void setLicenseFile(String licensePath) throws LicenseProcessingException {
        setLastLicensePath(licensePath);
        installLogger.config("Setting license file: " + licensePath);        
        // Tries a file, then a classpath resource, then a URL; returns null when none can be
        // opened.
        InputStream is = getInputStream(licensePath);

        if (is == null) {
            installLogger.warning("License file not found: " + licensePath);
            throw new LicenseProcessingException(LicenseProcessingException.BAD_LOCATION_EXCEPTION, null, licensePath);
        }

        try {
            addLicenseFileContent(is, cxlFileContents);
            is.close();
        } catch (IOException ioex) {
            installLogger.warning("Problem reading license file: " + licensePath);
            throw new LicenseProcessingException(LicenseProcessingException.IO_EXCEPTION, ioex, licensePath);
        }
    }

    /**
     * Uses local lists only, so the shared texts and licenses stay unchanged; a path that cannot
     * be opened gives an empty list rather than an error. Any failure, including a verification
     * error, is rethrown as IO_EXCEPTION.
     */
    public synchronized ArrayList<License> readLicensesFromFile(String path) throws LicenseProcessingException {
        ArrayList<String> contents = new ArrayList<String>();
        ArrayList<License> licenses = new ArrayList<License>();
        InputStream is = getInputStream(path);
        if (is == null) {
            return licenses;
        }
        try {
            addLicenseFileContent(is, contents);
            for (String license : contents) {
                verifyCXLContents(new ByteArrayInputStream(license.getBytes()), licenses);
            }
            is.close();
        } catch (Exception e) {
            installLogger.warning("Problem reading license file: " + path);
            throw new LicenseProcessingException(LicenseProcessingException.IO_EXCEPTION, e, path);
        }
        return licenses;
    }

    /**
     * Also passes the path to LicenseExceptionHandler so that its messages name the same location.
     */
    public void setLastLicensePath(String path) {
        licensePath = path;
        LicenseExceptionHandler.getInstance().setLicensePath(path);
    }

    public String getLastLicensePath() {
        return licensePath;
    }

    /**
     * Returns a new list, so callers can add or remove entries without changing the stored
     * licenses.
     */
    public synchronized ArrayList<License> getReadLicenses() {
        ArrayList<License> list = new ArrayList();
        list.addAll(licenses);
        return list;
    }

    /**
     * Copies licensee, term, software and expiration date from the first license in list order
     * that matches the product and has not expired; later matches do not change the result. With
     * no match it returns a License built with the no-argument constructor.
     */
    public synchronized License getStrongestLicense(String product) {
        License license = new License();
        int strongest = -1;
        for (int i = 0; i < licenses.size(); i++) {
            License lic = licenses.get(i);
            if (lic.getSoftware().equals(product) && !LicenseStateChecker.isExpired(lic)) {
                if (strongest == -1) {
                    strongest = i;
                    license.setLicensee(lic.getLicensee());
                    license.setLicenseTerm(lic.getLicenseTerm());
                    license.setSoftware(lic.getSoftware());
                    license.setExpirationDate(lic.getExpirationDate());
                }
            }

        }
        return license;
    }

    /**
     * A null product or term matches any value; each match is added as a clone, and if cloning
     * fails the matches collected so far are returned.
     */
    public synchronized ArrayList<License> getLicenses(String product, String term) {
        ArrayList<License> retlic = new ArrayList<License>();
        for (License lic : licenses) {
            if (product != null && !lic.getSoftware().equals(product)) {
                        continue;
                    }
            if (term != null && !lic.getLicenseTerm().equals(term)) {
                        continue;
                    }
            try {
                retlic.add(lic.clone());
            } catch (CloneNotSupportedException cne) {
                return retlic;
            }
        }
        return retlic;
    }

    /**
     * Returns true only when the property is set and its target was read; a property that is set
     * but cannot be opened still changes the last license path.
     */
    private boolean readSystemProperty() {
        String licPath = null;
        installLogger.config("Searching for license file given with Java system property: beldetia.license.url");        
        try {
            licPath = System.getProperty("beldetia.license.url");
            if (licPath == null) {
                return false;
            } else {
                setLastLicensePath("Java system property: beldetia.license.url = " + licPath);
                installLogger.config("License file found at: " + licPath);                        
            }
            // Tries the value as a URL first and falls back to a file path.
            InputStream is = getInputStreamFromVariable(licPath);
            if (is == null) {
                return false;
            }
            addLicenseFileContent(is, cxlFileContents);
            return true;
        } catch (SecurityException se) {
            installLogger.warning("Reading Java system property is not allowed: " + licPath);
            return false;
        } catch (IOException ioe) {
            installLogger.warning("Reading file given as Java system property failed.");
            return false;
        }
    }

    /**
     * Same steps as readSystemProperty, but with the BELDETIA_LICENSE_URL environment variable.
     */
    private boolean readEnvironmentVariable() {
        String licPath = null;
        try {
            installLogger.config("Searching for license file given with environment variable: BELDETIA_LICENSE_URL");            
            licPath = System.getenv("BELDETIA_LICENSE_URL");
            if (licPath == null) {
                return false;
            } else {
                setLastLicensePath("Environment variable: BELDETIA_LICENSE_URL = " + licPath);
                installLogger.config("License file found at: " + licPath);                                    
            }
            InputStream is = getInputStreamFromVariable(licPath);
            if (is == null) {
                return false;
            }
            addLicenseFileContent(is, cxlFileContents);
            return true;
        } catch (SecurityException se) {
            installLogger.warning("Reading environment variable is not allowed: " + licPath);            
            return false;
        } catch (IOException ioe) {
            installLogger.warning("Reading file given as environment variable failed.");                        
            return false;
        }
    }


    /**
     * Reads the license resource bundled on the classpath next to LicenseHandler; a missing
     * resource gives false without a log entry.
     */
    private boolean readBuiltIn() {
        try {
            String path = "/beldetia/license.cxl";
            InputStream is = Environment.getResourceAsStream(LicenseHandler.class, path);
            if (is == null) {
                return false;
            }
            installLogger.fine("Reading built-in license.cxl");            
            addLicenseFileContent(is, cxlFileContents);
            return true;
        } catch (IOException ioe) {
            return false;
        }
    }

    /**
     * The last license path is set to the user-home location before opening, so later messages
     * refer to it even when the file is absent.
     */
    private boolean readUserHome() {
        installLogger.config("Reading license.cxl file from user home");
        try {
            setLastLicensePath(DotfileUtil.getDotDir() + File.separator + DEFAULT_LICENSE_FILE);
            InputStream is = DotfileUtil.open(DEFAULT_LICENSE_FILE);
            if (is == null) {
                return false;
            }
            addLicenseFileContent(is, cxlFileContents);
            return true;
        } catch (SecurityException se) {
            installLogger.warning("Reading license.cxl file from user home is not allowed: " + licensePath);
            return false;
        } catch (IOException ie) {
            installLogger.config("Reading license.cxl file from user home failed.");
            return false;
        }
    }

    /**
     * Marks the license as read in LicenseExceptionHandler before reading, so the mark stays even
     * when the read fails. Each line is stored with a trailing newline, the whole file becomes one
     * list entry, and both streams are closed.
     */
    private void addLicenseFileContent(InputStream is, ArrayList<String> licenseFileContents) throws IOException {
            LicenseExceptionHandler.getInstance().setLicenseRead(true);
            String fileContent = "";
            BufferedReader br = new BufferedReader(
                new InputStreamReader(is));

                String line;
                while ((line = br.readLine()) != null) {
                    fileContent += line + '\n';
                }
                licenseFileContents.add(fileContent);
                br.close();
            is.close();
    }

    /**
     * A missing file or a directory raises FileNotFoundException, which moves on to the resource
     * and then the URL lookups; a SecurityException from the file attempt gives null.
     */
    private InputStream getInputStream(String path) {
        // Reset first so that only a resource or URL stream leaves the flag true.
        urlPathGiven = false;
        try {

            File f = new File(path);
            FileInputStream fis = new FileInputStream(f);
            installLogger.fine("Creating FileInputStream from " + path);
            return fis;

        } catch (FileNotFoundException fnf) { //this throwed by a directory too

            InputStream is = Environment.getResourceAsStream(LicenseHandler.class, path);
            if (is != null) {
                urlPathGiven = true;
                installLogger.fine("Creating ResourceStream from " + path);
                return is;
            }

            installLogger.fine("Creating URLStream from " + path);            
            return getURLStream(path);

        } catch (SecurityException se) {
            return null;
        }
    }

    /**
     * URL first, then a plain file; null when both fail.
     */
    private InputStream getInputStreamFromVariable(String licPath) {
        InputStream is = getURLStream(licPath);
        if (is != null) {
            return is;
        } else {
            try {
                return new FileInputStream(licPath);

            } catch (FileNotFoundException fne) {
                installLogger.config("FileInputStream could not created from " + licPath);
                return null;
            }
        }
    }

    /**
     * The flag is set once the URL parses, before the connection opens, so it stays true even when
     * opening then fails; any exception gives null.
     */
    private InputStream getURLStream(String path) {
        try {
            URL url = new URL(path);
            urlPathGiven = true;
            return url.openConnection().getInputStream();
        } catch (Exception ex) {
            installLogger.config("InputStream could not be created from " + path);
            return null;
        }
    }

    /**
     * Appends each verified license to the given list unless an equal one is already present. When
     * no verifier can be built, it logs and returns without adding anything or throwing.
     */
    private synchronized void verifyCXLContents(InputStream licenseInputStream, ArrayList<License> licenses) throws LicenseProcessingException {
        if (verifier == null) {
            try {
                verifier = new XMLVerifier();
            } catch (NoSuchAlgorithmException e) {
                installLogger.severe("Fatal error - required java cryptography algorithm is not available.");                                        
                return;
            }
        }
        ArrayList<License> readLicenses = null;
        try {
            // Any verification error becomes XML_FORMING_EXCEPTION and names the last license
            // path, which may not be the source of this text.
            readLicenses = verifier.verifyXML(licenseInputStream, verifyLogger);
        } catch (Exception e) {
            installLogger.warning("Problem reading license file: " + licensePath);
            throw new LicenseProcessingException(LicenseProcessingException.XML_FORMING_EXCEPTION, e, licensePath);
        }
        for (int i = 0; i < readLicenses.size(); i++) {
            License lic = readLicenses.get(i);
            if (licenses.contains(lic)) {
                continue;
            }
            // licenses not allowed for server use are skipped when read from a URL or resource
            if (urlPathGiven && lic.getRestriction("Server Use").equals("Not Allowed")){
                continue;
            }
            // Marks the license as verified; LicenseStateChecker reads this flag to choose between
            // state codes 1 and 2.
            lic.validated = true;
            licenses.add(lic);
        }
    }

    /**
     * One line of license data per stored license; an empty string when none are stored.
     */
    public synchronized String report() {
        String s = "";
        for (int i = 0; i < licenses.size(); i++) {
            s += licenses.get(i).getLicenseData() + '\n';
        }
        return s;
    }

    /**
     * Static, but reads the same shared list; a null product or term matches anything, and an
     * empty result is replaced by a fixed message.
     */
    public static synchronized String report(String product, String term) {
        String reportString = "";
        for (License lic : licenses) {
            if (product != null 
                    && !lic.getSoftware().equals(product)) {
                        continue;
                    } else if (term != null 
                    && !lic.getLicenseTerm().equals(term)) {
                        continue;
                    }
            reportString += lic.toString() + '\n';
        }
        if (reportString.equals("")) {
            reportString = "License is not found with the given condition.";
        }
        return reportString;
    }

    /**
     * The expired test uses isExpired on the license's software, so a license is listed according
     * to whether all licenses for that product have expired, not by its own dates.
     */
    public synchronized String report(String product, String term, boolean expired) {
        String reportString = "";
        for (License lic : licenses) {
            if (product != null 
                    && !lic.getSoftware().equals(product)) {
                        continue;
                    } else if (term != null 
                    && !lic.getLicenseTerm().equals(term)) {
                        continue;
                    } else if (isExpired(lic.getSoftware()) != expired) {
                continue;
            }
            reportString += lic.toString() + '\n';
        }
        if (reportString.equals("")) {
            reportString = "License is not found with the given condition.";
        }
        return reportString;
    }

    /**
     * Returns false as soon as any matching license is neither expired nor in its grace period; so
     * the result is true only when at least one matching license is in the grace period and none
     * is fully valid.
     */
    public synchronized boolean isAboutToExpire(String product) {
        boolean expires = false;

        for (License lic : licenses) {
            if (lic.getSoftware().equals(product)) {
                if (LicenseStateChecker.isExpired(lic))
                    {
                    continue;
                } else if (LicenseStateChecker.isAboutToExpire(lic)) {
                    expires = true;
                } else {
                    return false;
                }
            }
        }
        return expires;
    }

    /**
     * The time is taken once so every license is checked against the same instant; with no license
     * for the product the result is true.
     */
    public synchronized boolean isExpired(String product) {
        long time = System.currentTimeMillis();
        for (License lic : licenses) {
            if (lic.getSoftware().equals(product)) {
                if (!LicenseStateChecker.isExpired(lic, time)) return false;

            }
        }
        return true;
    }

    public String getValidationState(License lic) {
        return getValidationState(lic, System.currentTimeMillis());
    }

    /**
     * A time stamp of 0 means the current time.
     */
    public String getValidationState(License lic, long timeStamp) {
        if (timeStamp == 0) {
            return getValidationState(lic, System.currentTimeMillis());
        }

        if (LicenseStateChecker.isExpired(lic, timeStamp)) {
            return "Expired";
        } else if (LicenseStateChecker.isAboutToExpire(lic, timeStamp)) {
            return "About to Expire";
        } else if (!licenses.contains(lic)) {
            return "Invalid";
        } else {
            return "Valid";
        }
    }

}

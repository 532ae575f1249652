package beldetia.license;

/**
 * Keeps the state of the last license check (was a license read, did it expire, where was it read
 * from) and builds the license problem messages from it.
 */
public class LicenseExceptionHandler {

    private boolean licenseRead = false;
    private boolean licenseExpired = false;
    private String licensePath = "";

    private static final LicenseExceptionHandler INSTANCE = new LicenseExceptionHandler();

    private LicenseExceptionHandler() {
    }

    public static LicenseExceptionHandler getInstance() {
        return INSTANCE;
    }

    public synchronized void setLicenseRead(boolean b) {
        licenseRead = b;
    }

    public synchronized void setLicenseExpired(boolean b) {
        licenseExpired = b;
    }

    public synchronized void setLicensePath(String path) {
        licensePath = path;
    }

    /**
     * @return the problem found by the last check, e.g. "No valid license has been found"
     */
    public synchronized String getProblemMessage() {
        if (licenseExpired) {
            return "License has expired";
        } else if (!licenseRead) {
            return "No license file has been found";
        }
        return LicenseHandler.LICENSE_PROBLEM;
    }

    /**
     * @return the problem, the license path and the contact information
     */
    public synchronized String getLicenseExceptionMessage() {
        return getProblemMessage() + ".\nLicense path: " + licensePath + "\n" + LicenseHandler.LICENSE_CONTACT;
    }

    /**
     * @param product product name
     * @return the problem for the product, the license path and the contact information
     */
    public synchronized String getLicenseExceptionMessage(String product) {
        return getProblemMessage() + " for " + product + ".\nLicense path: " + licensePath + "\n"
                + LicenseHandler.LICENSE_CONTACT;
    }
}

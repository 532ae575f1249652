package beldetia.clustering;

/**
 * Class for exceptions thrown when loading invalid license keys.
 */
public class InvalidLicenseKeyException extends Exception {
    /**
     * Initializes exception object.
     */
    public InvalidLicenseKeyException() {
        // Fixed message used when no detail message is supplied.
        super("License key for JKlustor is not valid or doesn't exist");
    }//constructor()
    
    /**
     * Initializes exception object.
     * @param msg the detail message
     */
    public InvalidLicenseKeyException(String msg) {
        super(msg);
    }
}//InvalidLicenseKeyException

package beldetia.marvin.util;

/**
 * Thrown when printing is cancelled, for example by the user.
 */
public class CancelPrintException extends Exception {

    public CancelPrintException(String message) {
        super(message);
    }
}

package beldetia.marvin.modules.smarts;

/**
 * Thrown for a SMARTS expression that cannot be parsed.
 */
public class ParseException extends Exception {
    private static final long serialVersionUID = 1L;

    public ParseException(String message) {
        super(message);
    }
}

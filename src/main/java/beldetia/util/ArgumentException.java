package beldetia.util;

/**
 * Thrown when command line arguments are missing or wrong.
 */
public class ArgumentException extends Exception {

    public ArgumentException(String message) {
        super(message);
    }
}

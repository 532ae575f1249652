package beldetia.util;

/**
 * Base class of the checked exceptions of the toolkits.
 */
public class BeldetiaException extends Exception {

    public BeldetiaException() {
        super();
    }

    public BeldetiaException(String message) {
        super(message);
    }

    public BeldetiaException(Throwable cause) {
        super(cause);
    }

    public BeldetiaException(String message, Throwable cause) {
        super(message, cause);
    }
}

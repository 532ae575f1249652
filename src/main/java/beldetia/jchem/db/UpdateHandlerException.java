package beldetia.jchem.db;

/**
 * Signals that a structure table could not be updated (insert, update, delete or regeneration).
 */
public class UpdateHandlerException extends Exception {

    public UpdateHandlerException() {
    }

    public UpdateHandlerException(String message) {
        super(message);
    }

    public UpdateHandlerException(String message, Throwable cause) {
        super(message, cause);
    }

    public UpdateHandlerException(Throwable cause) {
        super(cause);
    }
}

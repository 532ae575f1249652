package beldetia.jchem.db;

/**
 * Signals that a search in a structure table could not be carried out.
 */
public class DatabaseSearchException extends Exception {

    public DatabaseSearchException(String message) {
        super(message);
    }

    public DatabaseSearchException(String message, Throwable cause) {
        super(message, cause);
    }

    public DatabaseSearchException(Throwable cause) {
        super(cause);
    }
}

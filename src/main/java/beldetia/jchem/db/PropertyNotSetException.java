package beldetia.jchem.db;

/**
 * Signals that a property needed for the operation (e.g. the structure table name) was not set.
 */
public class PropertyNotSetException extends Exception {

    public PropertyNotSetException(String message) {
        super(message);
    }
}

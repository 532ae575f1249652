package beldetia.enumeration;

/**
 * Thrown when a Markush structure cannot be expanded, for example on a circular
 * dependency between link nodes, R-groups and repeating units.
 */
public class ExpansionException extends Exception {

    public ExpansionException(String message) {
        super(message);
    }
}

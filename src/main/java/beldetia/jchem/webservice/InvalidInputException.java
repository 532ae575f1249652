package beldetia.jchem.webservice;

/**
 * Thrown when a client passes an argument out of its allowed range.
 */
public class InvalidInputException extends Exception {

    public InvalidInputException(String message) {
        super(message);
    }
}

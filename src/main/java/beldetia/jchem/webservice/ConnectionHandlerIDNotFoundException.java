package beldetia.jchem.webservice;

/**
 * Thrown when no open connection has the connection handler id a client passed.
 */
public class ConnectionHandlerIDNotFoundException extends Exception {

    public ConnectionHandlerIDNotFoundException(String message) {
        super(message);
    }
}

package beldetia.jchem.webservice;

/**
 * Thrown when no running search has the search id a client passed.
 */
public class SearchIDNotFoundException extends Exception {

    public SearchIDNotFoundException(String message) {
        super(message);
    }
}

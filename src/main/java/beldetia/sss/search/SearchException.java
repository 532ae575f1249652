package beldetia.sss.search;

/**
 * Thrown when a structure search cannot be done, for example when a query
 * expression cannot be parsed or the search is set up wrongly.
 */
public class SearchException extends Exception {

    public SearchException(String message) {
        super(message);
    }

    public SearchException(Throwable cause) {
        super(cause);
    }

    public SearchException(String message, Throwable cause) {
        super(message, cause);
    }
}

package beldetia.reaction;

import beldetia.sss.search.SearchException;

/**
 * Base of the errors of the reaction tools that occur while structures are processed, so they
 * pass where a search error is expected.
 */
public class RxnException extends SearchException {

    public RxnException() {
        super((String)null);
    }

    public RxnException(String message) {
        super(message);
    }

    public RxnException(String message, Throwable cause) {
        super(message, cause);
    }

    public RxnException(Throwable cause) {
        super(cause);
    }
}

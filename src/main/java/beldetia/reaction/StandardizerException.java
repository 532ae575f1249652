/*
 * Signals standardizer errors, such as an unknown action string, and its constructors only pass
 * message and cause to RxnException.
 */
package beldetia.reaction;

public class StandardizerException extends RxnException {

    public StandardizerException() {
        super();
    }

    public StandardizerException(String message) {
        super(message);
    }

    public StandardizerException(String message, Throwable cause) {
        super(message, cause);
    }

    public StandardizerException(Throwable cause) {
        super(cause);
    }

}

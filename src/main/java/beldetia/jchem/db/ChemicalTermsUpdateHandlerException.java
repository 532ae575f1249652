package beldetia.jchem.db;

/**
 * Exception occurred during updating chemical terms in the JChem database.
 * <BR>CLASS: <b>ChemicalTermsUpdateHandlerException</b>, extends UpdateHandlerException,
 * <br>functionality: exceptional situation occurred during updating chemical terms in the JChem database.
 */
public class ChemicalTermsUpdateHandlerException extends UpdateHandlerException {

    /**
     * Creates an instance of this class.
     */
    public ChemicalTermsUpdateHandlerException() {
    }


    /**
     * Creates an instance of this class.
     * @param message message
     */
    public ChemicalTermsUpdateHandlerException(String message) {
        // Passes the message to UpdateHandlerException; the cause stays unset.
        super(message);
    }


    /**
     * Creates an instance of this class.
     * @param message message
     * @param cause cause of the exceptional situation
     */
    public ChemicalTermsUpdateHandlerException(String message, Throwable cause) {
        // Keeps both the message and the underlying cause, so the original stack trace travels
        // with this exception.
        super(message, cause);
    }


    /**
     * Creates an instance of this class.
     * @param cause cause of the exceptional situation
     */
    public ChemicalTermsUpdateHandlerException(Throwable cause) {
        // Wraps a cause only; the message comes from the superclass constructor.
        super(cause);
    }
    
}

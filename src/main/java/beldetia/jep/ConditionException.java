package beldetia.jep;

/**
 * Error while a molecule condition is set up or checked.
 */
public class ConditionException extends Exception {

    public ConditionException(Throwable cause) {
        super(cause);
    }
}

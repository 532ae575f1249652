package beldetia.descriptors;

/**
 * Thrown when a descriptor configuration cannot be read or holds an invalid value.
 */
public class MDParametersException extends RuntimeException {
    public MDParametersException(String msg) {
        super(msg);
    }
}

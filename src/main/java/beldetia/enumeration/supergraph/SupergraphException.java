package beldetia.enumeration.supergraph;

/**
 * Thrown when the supergraph of a Markush structure cannot be built or loaded.
 */
public class SupergraphException extends Exception {

    public SupergraphException(String message) {
        super(message);
    }

    public SupergraphException(Throwable cause) {
        super(cause);
    }
}

package beldetia.clustering;

/**
 * Signals an invalid clustering input or state.
 */
public class ClusteringException extends Exception {
    public ClusteringException(String msg) {
        super(msg);
    }
}

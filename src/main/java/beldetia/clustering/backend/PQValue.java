package beldetia.clustering.backend;

/**
 * A property query: a property value that other values are matched against.
 */
public interface PQValue extends EPropValue {
    /**
     * @return true if v holds the same value as this query
     */
    public boolean match(EPropValue v);
}

package beldetia.marvin.modelling.util;

/**
 * Asked by long runs whether they should stop.
 */
public interface SimpleCanceller {
    public boolean isCancelled();
}

package beldetia.marvin.modelling.util;

/**
 * Callback invoked at given points of a run.
 */
public interface Pinger {
    public void ping();
}

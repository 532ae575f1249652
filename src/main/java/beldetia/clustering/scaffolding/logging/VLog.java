package beldetia.clustering.scaffolding.logging;

/**
 * In scaffold framework, if verbose mode is required, aggregated verbose
 * state is required to transfer to multiple class. Result of 3 boolean
 * methods is propagated to lower levels by object of this interface.
 * Methods of instances implementing this interface takes care of conditional
 * message producing and forwarding to underlying logging facility.
 */

public interface VLog {
    /**
     * Levels are meant to nest: vverbose implies verbose, vvverbose implies both.
     */
    public boolean isVerboseEnabled();
    public void verbose(Object s);
    public void verbose(Object message, Throwable throwable);

    public boolean isVVerboseEnabled();
    public void vverbose(Object s);
    public void vverbose(Object message, Throwable throwable);

    public boolean isVVVerboseEnabled();
    public void vvverbose(Object s);
    public void vvverbose(Object message, Throwable throwable);
}

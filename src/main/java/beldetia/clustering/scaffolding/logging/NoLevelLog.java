package beldetia.clustering.scaffolding.logging;

/**
 * A log without levels: the adapter decides the level its messages go to.
 */
public interface NoLevelLog {
    public boolean isEnabled();
    public void log(Object message);
    public void log(Object message, Throwable throwable);
}

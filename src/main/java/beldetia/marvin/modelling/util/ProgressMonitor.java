package beldetia.marvin.modelling.util;

/**
 * Progress of a job: init with the maximum, set values up to it, close when done.
 */
public interface ProgressMonitor {
    public void init(int max);
    public void set(int value);
    public void close();
}

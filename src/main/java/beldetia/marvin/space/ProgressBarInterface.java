package beldetia.marvin.space;

/**
 * Progress display of long operations (surface and grid computation, rendering set-up).
 */
public interface ProgressBarInterface {

    public void start();

    public void stop();

    public void setProgress(int progress);

    public void setMessage(String message);
}

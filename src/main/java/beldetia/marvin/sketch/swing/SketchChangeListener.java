package beldetia.marvin.sketch.swing;

import java.util.EventListener;

/**
 * Listener of the changes of a {@link SketchPanel}.
 */
public interface SketchChangeListener extends EventListener {

    /**
     * Called when the sketch panel changed.
     * @param e the change event
     */
    void stateChanged(SketchChangeEvent e);
}

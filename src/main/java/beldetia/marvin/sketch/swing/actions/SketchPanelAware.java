package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

/**
 * An object (an action or an action factory) that works on a {@link SketchPanel}.
 */
public interface SketchPanelAware {

    /**
     * Sets the sketch panel to work on.
     * @param panel the panel, or {@code null}
     */
    void setSketchPanel(SketchPanel panel);
}

package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.module.ActionConfigurer;
import beldetia.marvin.uif.module.ActionFactory;

import javax.swing.Action;

/**
 * Hands the sketch panel to each {@link SketchPanelAware} action and action
 * factory that the GUI module creates.
 */
public class SketchPanelSetter implements ActionConfigurer {

    private final SketchPanel panel;

    public SketchPanelSetter(SketchPanel panel) {
        this.panel = panel;
    }

    public void configure(Action action) {
        if (action instanceof SketchPanelAware) {
            ((SketchPanelAware)action).setSketchPanel(panel);
        }
    }

    public void configure(ActionFactory target) {
        if (target instanceof SketchPanelAware) {
            ((SketchPanelAware)target).setSketchPanel(panel);
        }
    }
}

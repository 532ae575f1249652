/*
 * Toolbar action that zooms the panel out one ladder step. It is enabled only while the current
 * scale is above the lowest step, and this state is recomputed whenever the panel's "scale"
 * property changes.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

/**
 * Action that decreases the zoom factor.
 */
public class ZoomOutAction extends AbstractPropertyAction {
    private ZoomModel model;

    public ZoomOutAction() {
        super("scale");
    }

    public ZoomOutAction(SketchPanel panel) {
        super(panel, "scale");
        // Sets the enabled state immediately so it matches the panel's scale at construction.
        propertyChanged();
    }

    /**
     * The model is created on first use with the action's current panel.
     */
    private ZoomModel getModel() {
        if (model == null) {
            model = new ZoomModel(getPanel());
        }
        return model;
    }

    @Override
    protected void propertyChanged() {
        setEnabled(getModel().canZoomOut());
    }

    public void actionPerformed(ActionEvent e) {
        getModel().zoomOut();
    }
}

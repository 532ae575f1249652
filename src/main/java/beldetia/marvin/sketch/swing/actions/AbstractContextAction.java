package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchChangeListener;
import beldetia.marvin.sketch.swing.SketchPanel;

/**
 * An action which follows the changes of its {@link SketchPanel} (selection,
 * pages, sketch mode) through {@link #stateChanged(SketchChangeEvent)}.
 */
public abstract class AbstractContextAction
    extends AbstractSketchAction
    implements SketchChangeListener
{
    /**
     * Creates an action bound to no panel.
     */
    public AbstractContextAction() {
    }

    /**
     * Creates an action bound to a panel.
     * @param panel the panel
     */
    public AbstractContextAction(SketchPanel panel) {
        super(panel);
        if (panel != null) {
            panel.addSketchChangeListener(this);
        }
    }

    // overrides AbstractSketchAction
    @Override
    public void setSketchPanel(SketchPanel panel) {
        if (getPanel() != null) {
            getPanel().removeSketchChangeListener(this);
        }
        super.setSketchPanel(panel);
        if (panel != null) {
            panel.addSketchChangeListener(this);
            stateChanged();
        }
    }

    /**
     * Updates the state as on a global change of the panel.
     */
    protected void stateChanged() {
        if (getPanel() != null) {
            stateChanged(new SketchChangeEvent(getPanel()));
        }
    }
}

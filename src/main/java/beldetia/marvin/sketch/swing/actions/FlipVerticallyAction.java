package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * An action which flips the document content vertically within the sketch
 * panel.
 * <h2>Properties</h2>
 * <ul>
 *  <li>{@link SketchPanelAware#getSketchPanel() sketchPanel}: the SketchPanel
 *  the action was created for, or {@code null}</li>
 *  <li>{@link SketchPanel#getEditor() MolEditor}: <i>canFlipSelection</i> property
 *      doesn't have any effect</li>
 * </ul>
 */
public class FlipVerticallyAction
    extends AbstractContextAction
    implements PopupActionProvider
{

    /**
     * Creates an uninitialized FlipVerticallyAction.
     */
    public FlipVerticallyAction() {
    }

    /**
     * Creates a FlipVeritalllyAction for a sketch panel.
     * @param panel the sketch panel to create the action for
     */
    public FlipVerticallyAction(SketchPanel panel) {
        super(panel);
        stateChanged();
    }

    private void update() {
        // The same rule as the horizontal flip: enabled whenever the molecule is non-empty.
        setEnabled(getEditor().getMol() != null
               && !getEditor().getMol().isEmpty());
    }

    public void stateChanged(SketchChangeEvent e) {
        // Only type 0 events trigger a re-check; other event types leave the state unchanged.
        if (e.getType() == 0) {
            update();
        }
    }

    /**
     * Flips vertically the molecule displayed in the sketch panel.
     */
    public void actionPerformed(ActionEvent e) {
        getPanel().doVflip();
    }

    public Action createLocalInstance(Context context) {
        // Returns this shared action instead of a copy; null leaves it out of the popup when
        // nothing is selected.
        return getEditor().hasSelection() ? this : null;
    }
}

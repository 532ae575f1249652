package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * An action which flips the document content horizontally within the sketch
 * panel.
 * <h2>Properties</h2>
 * <ul>
 *  <li>{@link SketchPanelAware#getSketchPanel() sketchPanel}: the SketchPanel
 *  the action was created for, or {@code null}</li>
 *  <li>{@link SketchPanel#getEditor() MolEditor}: <i>canFlipSelection</i> property
 *      doesn't have any effect</li>
 * </ul>
 */
public class FlipHorizontallyAction
    extends AbstractContextAction
    implements PopupActionProvider
{
    /**
     * Creates an uninitialized action.
     */
    public FlipHorizontallyAction() {
    }

    /**
     * Creates an action for a sketch panel.
     * @param panel the sketch panel to create the action for
     */
    public FlipHorizontallyAction(SketchPanel panel) {
        super(panel);
        stateChanged();
    }

    private void update() {
        // Enabled for any non-empty molecule, selected or not.
        setEnabled(getEditor().getMol() != null
               && !getEditor().getMol().isEmpty());
    }

    public void stateChanged(SketchChangeEvent e) {
        // Type 0 events re-check whether there is a molecule to flip.
        if (e.getType() == 0) {
            update();
        }
    }

    /**
     * Flips horizontally the molecule displayed in the sketch panel.
     */
    public void actionPerformed(ActionEvent e) {
        getPanel().doHflip();
    }

    public Action createLocalInstance(Context context) {
        // The popup offers the shared instance itself, and only while something is selected.
        return getEditor().hasSelection() ? this : null;
    }

}

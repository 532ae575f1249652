package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

/**
 * An action to redo the last undone edit of a sketch panel; enabled while the
 * panel's history has an undone step to redo.
 */
public class RedoAction
    extends AbstractContextAction
{

	/**
	 * Creates a RedoAction not attached to a sketch panel.
	 */
	public RedoAction() {
	}

	/**
	 * Creates a RedoAction for a sketch panel.
	 * @param panel the sketch panel to create the action for
	 */
	public RedoAction(SketchPanel panel) {
	    super(panel);
	    stateChanged();
	}

	public void stateChanged(SketchChangeEvent e) {
		if (e.getType() == SketchChangeEvent.GLOBAL) {
			setEnabled(getEditor().isRedoEnabled());
		}
	}

	/**
	 * Redoes the last undone edit.
	 */
	public void actionPerformed(ActionEvent e) {
		if (getPanel() != null) {
			getPanel().doRedo();
		}
	}

}

package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

/**
 * An action to undo the last edit of a sketch panel; enabled while the
 * panel's history has a step to undo.
 */
public class UndoAction
    extends AbstractContextAction
{

	/**
	 * Creates an UndoAction not attached to a sketch panel.
	 */
	public UndoAction() {
	}

	/**
	 * Creates an UndoAction for a sketch panel.
	 * @param panel the sketch panel to create the action for
	 */
	public UndoAction(SketchPanel panel) {
	    super(panel);
	    stateChanged();
	}

	public void stateChanged(SketchChangeEvent e) {
		if (e.getType() == SketchChangeEvent.GLOBAL) {
			setEnabled(getEditor().isUndoEnabled());
		}
	}

	/**
	 * Undoes the last edit.
	 */
	public void actionPerformed(ActionEvent e) {
		if (getPanel() != null) {
			getPanel().doUndo();
		}
	}

}

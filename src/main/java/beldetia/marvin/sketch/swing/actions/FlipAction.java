/*
 * Flips the sketch panel's selection only when the editor allows flipping it, and enables the
 * action only while a selection exists.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchChangeEvent;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

/**
 * Flips the content of a sketch panel.
 */
public class FlipAction
    extends AbstractContextAction
{

	public void stateChanged(SketchChangeEvent e) {
		// Only events of type 0 recompute the enabled state; other event types leave it unchanged.
		if (e.getType() == 0) {
			setEnabled(getEditor().hasSelection());
		}
	}

	public void actionPerformed(ActionEvent e) {
		// When the editor refuses the flip, a message dialog is shown and the content is left
		// unchanged.
		if (!(getEditor()).canFlipSelection()) {
			JOptionPane.showMessageDialog(
			    getPanel(),
			    "Invalid selection:\n" +
			    "Selecting disjunctive structures or part(s) of structure connected with more\n" +
			    "than one bond (of any type) to the rest of the molecule is not permitted."
			);
		} else {
			getPanel().doFlip();
		}
	}

}

package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

/**
 * An action which copies a SMILES string to clipboard starting from the current
 * SketchPanel selection.
 */
public class CopyAsSmilesAction
    extends AbstractClipboardAction
{

	/**
	 * Creates an action not attached to any sketch panels.
	 */
	public CopyAsSmilesAction() {
	}

	/**
	 * Creates an action for a sketch panel.
	 * @param panel the panel this action to be created for
	 */
	public CopyAsSmilesAction(SketchPanel panel) {
		super(panel);
	}

	/**
	 * Converts the current selection to SMILES and copies it to clipboard.
	 */
	public void actionPerformed(ActionEvent e) {
		if (getPanel() != null) {
			getPanel().doCopySMILES();
		}
	}

}

package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

/**
 * An action to copy the current selection to clipboard.
 */
public class CopyAction
    extends AbstractClipboardAction
{

	/**
	 * Creates a CopyAction not attached to a sketch panel.
	 */
	public CopyAction() {
	}

	/**
	 * Creates a CopyAction for a sketch panel.
	 * @param panel the sketch panel to create the action for
	 */
	public CopyAction(SketchPanel panel) {
	    super(panel);
	}

	/**
	 * Copies the current selection to clipboard.
	 */
	public void actionPerformed(ActionEvent e) {
		if (getPanel() != null) {
			getPanel().doCopy();
		}
	}

}

package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

/**
 * Action to copy the current selection in the sketch canvas to various formats.
 */
public class CopyAsAction
    extends AbstractClipboardAction
{

	/**
	 * Creates a CopyAsAction not attached to any sketch panels.
	 */
	public CopyAsAction() {
	}

	/**
	 * Creates a CopyAsAction for a sketch panel.
	 * @param panel the panel to create the action for
	 */
	public CopyAsAction(SketchPanel panel) {
		super(panel);
	}

	/**
	 * Shows a "Copy as format..." dialog.
	 */
	public void actionPerformed(ActionEvent e) {
		if (getPanel() != null) {
			getPanel().doCopyAs();
		}
	}

}

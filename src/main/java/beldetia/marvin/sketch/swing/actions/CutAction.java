package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

/**
 * An action which cuts the current selection of a sketch panel, so it copies
 * the selection to clipboard and removes it from the canvas.
 */
public class CutAction
    extends AbstractClipboardAction
{

	/**
	 * Creates a CutAction not attached to any sketch panels.
	 */
	public CutAction() {
	}

	/**
	 * Creates a CutAction for a sketch panel.
	 * @param panel the sketch panel to create the action for
	 */
	public CutAction(SketchPanel panel) {
	    super(panel);
	}

	/**
	 * Cuts the selection.
	 */
	public void actionPerformed(ActionEvent e) {
		if (getPanel() != null) {
			getPanel().doCut();
		}
	}

}

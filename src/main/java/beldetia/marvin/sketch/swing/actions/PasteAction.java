package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

/**
 * An action to paste the structure on the clipboard into a sketch panel.
 */
public class PasteAction
    extends AbstractSketchAction
{

	/**
	 * Creates a PasteAction not attached to a sketch panel.
	 */
	public PasteAction() {
	}

	/**
	 * Creates a PasteAction for a sketch panel.
	 * @param panel the sketch panel to create the action for
	 */
	public PasteAction(SketchPanel panel) {
	    super(panel);
	}

	/**
	 * Pastes the clipboard content.
	 */
	public void actionPerformed(ActionEvent e) {
		if (getPanel() != null) {
			getPanel().doPaste();
		}
	}

}

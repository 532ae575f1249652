package beldetia.marvin.sketch.swing.actions;

import java.awt.event.ActionEvent;

/**
 * Saves the molecule of the sketch panel to a file chosen by the user.
 */
public class SaveAsAction
    extends AbstractSketchAction
{

	public void actionPerformed(ActionEvent e) {
		if (getPanel() != null) {
			getPanel().doSaveAs();
		}
	}

}

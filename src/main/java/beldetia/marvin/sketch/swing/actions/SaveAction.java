package beldetia.marvin.sketch.swing.actions;

import java.awt.event.ActionEvent;

/**
 * Saves the molecule of the sketch panel to its file.
 */
public class SaveAction
    extends AbstractSketchAction
{

	public void actionPerformed(ActionEvent e) {
		if (getPanel() != null) {
			getPanel().doSave();
		}
	}

}

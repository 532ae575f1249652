package beldetia.marvin.sketch.swing.actions;

import java.awt.event.ActionEvent;

/**
 * Opens a molecule file in the sketch panel.
 */
public class OpenAction
    extends AbstractSketchAction
{

	public void actionPerformed(ActionEvent e) {
		if (getPanel() != null) {
			getPanel().doOpen();
		}
	}

}

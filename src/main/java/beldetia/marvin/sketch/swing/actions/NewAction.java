package beldetia.marvin.sketch.swing.actions;

import java.awt.event.ActionEvent;

/**
 * Clears the sketch for a new molecule.
 */
public class NewAction
    extends AbstractSketchAction
{

	public void actionPerformed(ActionEvent e) {
		if (getPanel() != null) {
			getPanel().doNew();
		}
	}

}

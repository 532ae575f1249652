package beldetia.marvin.sketch.swing.actions;

import java.awt.event.ActionEvent;

/**
 * Clears the sketch for a new molecule. Its action command is "new", by which
 * the sketcher window finds the menu item and puts it into its New submenu.
 */
public class NewAction
    extends AbstractSketchAction
{

	public NewAction() {
		putValue(ACTION_COMMAND_KEY, "new");
	}

	public void actionPerformed(ActionEvent e) {
		if (getPanel() != null) {
			getPanel().doNew();
		}
	}

}

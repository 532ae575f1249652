package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

/**
 * An action to select everything on a sketch panel.
 */
public class SelectAllAction
    extends AbstractSketchAction
{

	/**
	 * Creates a SelectAllAction not attached to a sketch panel.
	 */
	public SelectAllAction() {
	}

	/**
	 * Creates a SelectAllAction for a sketch panel.
	 * @param panel the sketch panel to create the action for
	 */
	public SelectAllAction(SketchPanel panel) {
	    super(panel);
	}

	/**
	 * Selects all atoms, bonds and objects.
	 */
	public void actionPerformed(ActionEvent e) {
		if (getPanel() != null) {
			getPanel().doSelectAll();
		}
	}

}

package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

/**
 * An action to show the preferences dialog of a sketch panel.
 */
public class PreferencesAction
    extends AbstractSketchAction
{

	/**
	 * Creates a PreferencesAction not attached to a sketch panel.
	 */
	public PreferencesAction() {
	}

	/**
	 * Creates a PreferencesAction for a sketch panel.
	 * @param panel the sketch panel to create the action for
	 */
	public PreferencesAction(SketchPanel panel) {
	    super(panel);
	}

	/**
	 * Shows the preferences dialog.
	 */
	public void actionPerformed(ActionEvent e) {
		if (getPanel() != null) {
			getPanel().doPreferences();
		}
	}

}

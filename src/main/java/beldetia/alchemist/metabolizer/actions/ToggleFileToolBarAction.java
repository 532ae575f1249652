/*
 * Menu toggle for the file toolbar. Initialisation takes the toolbar's current visibility as the
 * selected state and then listens on the application's property; each action inverts that
 * visibility.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistToggleAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class ToggleFileToolBarAction extends AlchemistToggleAction {

	private static final long serialVersionUID = -6383870548856049560L;
	public static final String ACTION_ID = "toggleFileToolbar";

	@Override
	protected String getPropertyName() {
		return "MetabolizerAlchemist_fileToolbarVisible";
	}

	@Override
	public void initializeListener() {
		// The application is read from this action's own values and cast; a value of another type
		// makes the cast throw ClassCastException.
		MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
		AbstractExtendedAction.setSelected(this, app.isToolbarVisible("fileToolbar"));
		app.addPropertyChangeListener(getPropertyName(), this);
	}

	public void actionPerformed(ActionEvent e) {
		MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
		// Negates the current visibility rather than using the selected state, so the result
		// always follows the toolbar itself.
		app.setToolbarVisible("fileToolbar", !app.isToolbarVisible("fileToolbar"));
	}
}

/*
 * Menu toggle for the run toolbar. It sets its selected state from the toolbar's visibility,
 * subscribes to the application's property, and inverts the visibility when invoked.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistToggleAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class ToggleRunToolBarAction extends AlchemistToggleAction {

	private static final long serialVersionUID = -1836916692115093605L;
	public static final String ACTION_ID = "toggleRunToolbar";

	@Override
	protected String getPropertyName() {
		// Property name the application is listened on; it is distinct from the toolbar key
		// "runToolbar" passed to isToolbarVisible.
		return "MetabolizerAlchemist_runToolbarVisible";
	}

	@Override
	public void initializeListener() {
		MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
		AbstractExtendedAction.setSelected(this, app.isToolbarVisible("runToolbar"));
		app.addPropertyChangeListener(getPropertyName(), this);
	}

	public void actionPerformed(ActionEvent e) {
		MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
		// Negates the current visibility under the same key, so repeated clicks alternate between
		// shown and hidden.
		app.setToolbarVisible("runToolbar", !app.isToolbarVisible("runToolbar"));
	}
}

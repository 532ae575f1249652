/*
 * Menu toggle for the expand toolbar. It mirrors the toolbar's visibility into its selected state,
 * listens for the application's matching property, and inverts the visibility when invoked.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistToggleAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class ToggleExpandToolBarAction extends AlchemistToggleAction {

	private static final long serialVersionUID = 10842293142188034L;
	public static final String ACTION_ID = "toggleExpandToolbar";

	@Override
	protected String getPropertyName() {
		return "MetabolizerAlchemist_expandToolbarVisible";
	}

	@Override
	public void initializeListener() {
		MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
		// The selected state is set before the listener is added, so the menu item starts out
		// matching the toolbar even if no change event ever fires.
		AbstractExtendedAction.setSelected(this, app.isToolbarVisible("expandToolbar"));
		app.addPropertyChangeListener(getPropertyName(), this);
	}

	public void actionPerformed(ActionEvent e) {
		MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
		// Reads and then writes under the same key "expandToolbar" used above; a mismatch would
		// toggle a different toolbar than the one shown as selected.
		app.setToolbarVisible("expandToolbar", !app.isToolbarVisible("expandToolbar"));
	}
}

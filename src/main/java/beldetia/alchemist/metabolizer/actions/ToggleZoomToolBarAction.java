/*
 * Menu toggle for the zoom toolbar. It mirrors the toolbar's visibility into the selected state,
 * subscribes to the application's property, and inverts that visibility on each action.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistToggleAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class ToggleZoomToolBarAction extends AlchemistToggleAction {

	private static final long serialVersionUID = -766254234336665196L;
	public static final String ACTION_ID = "toggleZoomToolbar";

	@Override
	protected String getPropertyName() {
		return "MetabolizerAlchemist_zoomToolbarVisible";
	}

	@Override
	public void initializeListener() {
		MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
		// The key "zoomToolbar" read here must match the one written in actionPerformed, or the
		// item would track a different toolbar.
		AbstractExtendedAction.setSelected(this, app.isToolbarVisible("zoomToolbar"));
		app.addPropertyChangeListener(getPropertyName(), this);
	}

	public void actionPerformed(ActionEvent e) {
		MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
		// Writes the negation of the value just read, so each click inverts the toolbar's current
		// state.
		app.setToolbarVisible("zoomToolbar", !app.isToolbarVisible("zoomToolbar"));
	}
}

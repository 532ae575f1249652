/*
 * Menu toggle that shows or hides the exclude toolbar. initializeListener copies the toolbar's
 * current visibility into the selected state and then subscribes to the application's property,
 * while actionPerformed flips the visibility.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistToggleAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class ToggleExcludeToolBarAction extends AlchemistToggleAction {

	private static final long serialVersionUID = -983908445064440034L;
	public static final String ACTION_ID = "toggleExcludeToolbar";

	@Override
	protected String getPropertyName() {
		// Name of the application property this action subscribes to; it is a separate string from
		// the toolbar key "excludeToolbar" used below.
		return "MetabolizerAlchemist_excludeToolbarVisible";
	}

	@Override
	public void initializeListener() {
		MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
		AbstractExtendedAction.setSelected(this, app.isToolbarVisible("excludeToolbar"));
		app.addPropertyChangeListener(getPropertyName(), this);
	}

	public void actionPerformed(ActionEvent e) {
		MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
		// Reads the current visibility and writes its negation, so each click inverts whatever
		// state the toolbar is in.
		app.setToolbarVisible("excludeToolbar", !app.isToolbarVisible("excludeToolbar"));
	}
}

/*
 * Menu toggle for separator lines in the tree view. Initialisation seeds the selected state from
 * isSeparatorLinesVisible and subscribes to the tree view's property; a click delegates the flip.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistToggleAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class ToggleSeparatorLinesAction extends AlchemistToggleAction {

	private static final long serialVersionUID = -1504245789166086672L;
	public static final String ACTION_ID = "toggleSeparatorLines";

	@Override
	protected String getPropertyName() {
		// This property name is the one the tree view is listened on, even though the action and
		// its getters speak of separator lines.
		return "AlchemistTreeView_ShowStepLines";
	}

	@Override
	public void initializeListener() {
		MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
		AbstractExtendedAction.setSelected(this, app.getTreeView().isSeparatorLinesVisible());
		app.getTreeView().addPropertyChangeListener(getPropertyName(), this);
	}

	public void actionPerformed(ActionEvent e) {
		MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
		// The tree view flips the setting itself, so nothing here depends on the current selected
		// state.
		app.getTreeView().toggleSeparatorLinesVisible();
	}
}

/*
 * Menu toggle for the tree view's magnifier mode. Its selected state comes from the tree view at
 * initialisation, it then subscribes to the tree view's property, and each click calls the tree
 * view's own toggle.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistToggleAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class ToggleMagnifierModeAction extends AlchemistToggleAction {

	private static final long serialVersionUID = 8683904426834684015L;
	public static final String ACTION_ID = "toggleMagnifierMode";

	@Override
	protected String getPropertyName() {
		return "AlchemistTreeView_MagnifierMode";
	}

	@Override
	public void initializeListener() {
		MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
		// Listener registration goes to the tree view, not the application, because this property
		// is taken from the tree view.
		AbstractExtendedAction.setSelected(this, app.getTreeView().isMagnifierMode());
		app.getTreeView().addPropertyChangeListener(getPropertyName(), this);
	}

	public void actionPerformed(ActionEvent e) {
		MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
		// The tree view flips the mode itself; no value is computed here.
		app.getTreeView().toggleMagnifierMode();
	}
}

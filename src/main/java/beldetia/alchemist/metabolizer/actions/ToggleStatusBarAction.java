/*
 * Menu toggle for the node status bar in the tree view. The selected state is copied from the tree
 * view, the action then listens on the tree view's property, and each click calls the tree view's
 * toggle.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistToggleAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class ToggleStatusBarAction extends AlchemistToggleAction {

	private static final long serialVersionUID = 2522605992384033847L;
	public static final String ACTION_ID = "toggleStatusBar";

	@Override
	protected String getPropertyName() {
		return "AlchemistTreeView_ShowStatusbar";
	}

	@Override
	public void initializeListener() {
		MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
		// Reads isNodeStatusBarVisible before the listener is added, so the item starts out
		// matching the tree view.
		AbstractExtendedAction.setSelected(this, app.getTreeView().isNodeStatusBarVisible());
		app.getTreeView().addPropertyChangeListener(getPropertyName(), this);

	}

	public void actionPerformed(ActionEvent e) {
		MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
		// The flip is delegated to the tree view; the document is not marked as changed.
		app.getTreeView().toggleNodeStatusBarVisible();
	}
}

/*
 * Menu toggle for showing excluded nodes in the application's tree view. The selected state is
 * seeded from the tree view, then kept subscribed to the tree view's property, and a click flips
 * the setting through the tree view.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistToggleAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class ToggleExcludedNodesAction extends AlchemistToggleAction {

	private static final long serialVersionUID = 8976312896298941963L;
	public static final String ACTION_ID = "toggleExcludedNodes";

	@Override
	protected String getPropertyName() {
		return "AlchemistTreeView_ShowExluded";
	}

	@Override
	public void initializeListener() {
		MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
		AbstractExtendedAction.setSelected(this, app.getTreeView().isExcludedNodesVisible());
		app.getTreeView().addPropertyChangeListener(getPropertyName(), this);
	}

	public void actionPerformed(ActionEvent e) {
		MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
		// The document is flagged as changed before the flip on every click, so toggling this view
		// setting leaves the document marked as changed.
		app.markDocumentAsChanged();
		app.getTreeView().toggleExcludedNodesVisible();
	}
}

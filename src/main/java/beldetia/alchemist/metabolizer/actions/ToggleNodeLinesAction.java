/*
 * Menu toggle for node lines in the tree view. The selected state is read from the tree view
 * first, then the action subscribes to the tree view's property, and invoking it asks the tree
 * view to flip the lines.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistToggleAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class ToggleNodeLinesAction extends AlchemistToggleAction {

	private static final long serialVersionUID = 9214701899415260226L;
	public static final String ACTION_ID = "toggleNodeLines";

	@Override
	protected String getPropertyName() {
		return "AlchemistTreeView_ShowNodeLines";
	}

	@Override
	public void initializeListener() {
		MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
		// The initial selected state is copied from the tree view before registration, so the item
		// is correct from the start.
		AbstractExtendedAction.setSelected(this, app.getTreeView().isNodeLinesVisible());
		app.getTreeView().addPropertyChangeListener(getPropertyName(), this);
	}

	public void actionPerformed(ActionEvent e) {
		MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
		// The flip is done entirely by the tree view; this method passes nothing but the request.
		app.getTreeView().toggleNodeLinesVisible();
	}
}

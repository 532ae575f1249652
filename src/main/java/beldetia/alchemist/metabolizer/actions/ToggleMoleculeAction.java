/*
 * Menu toggle for showing molecules in the tree view. Initialisation copies the tree view's
 * molecule visibility into the selected state and subscribes to the tree view's property; a click
 * delegates the flip to the tree view.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistToggleAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class ToggleMoleculeAction extends AlchemistToggleAction {

	private static final long serialVersionUID = 4935003512529562994L;
	public static final String ACTION_ID = "toggleMolecule";

	@Override
	protected String getPropertyName() {
		return "AlchemistTreeView_ShowMolecule";
	}

	@Override
	public void initializeListener() {
		MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
		// Seeding happens before subscribing, so the first state shown does not depend on a change
		// event arriving.
		AbstractExtendedAction.setSelected(this, app.getTreeView().isMoleculesVisible());
		app.getTreeView().addPropertyChangeListener(getPropertyName(), this);
	}

	public void actionPerformed(ActionEvent e) {
		MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
		// Unlike the excluded-nodes toggle, this one does not mark the document as changed.
		app.getTreeView().toggleMoleculesVisible();
	}
}

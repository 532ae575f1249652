/*
 * Check-box action that reflects and toggles the panel's atom-symbol visibility under the property
 * "atomSymbolsVisible". The flag is read fresh from the panel on every update and every
 * activation.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.StateAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class ActionSymbolsVisibleAction extends AbstractPropertyAction implements StateAction {
	private static final String ATOM_SYMBOLS_VISIBLE = "atomSymbolsVisible";

	public ActionSymbolsVisibleAction() {
		super(ATOM_SYMBOLS_VISIBLE);
	}

	public ActionSymbolsVisibleAction(SketchPanel panel) {
		super(panel, ATOM_SYMBOLS_VISIBLE);
		propertyChanged();
	}

	protected void propertyChanged() {
		AbstractExtendedAction.setSelected(this, getPanel().isAtomSymbolsVisible());
	}

	public boolean isRadio() {
		return false;
	}

	/**
	 * The toggle is based on the panel's current value, not on the action's displayed selected
	 * state.
	 */
	public void actionPerformed(ActionEvent e) {
		getPanel().setAtomSymbolsVisible(!getPanel().isAtomSymbolsVisible());
	}

}

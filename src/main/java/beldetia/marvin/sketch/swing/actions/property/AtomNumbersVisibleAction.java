/*
 * Check-box action for the panel's atom-number visibility. propertyChanged mirrors
 * isAtomNumbersVisible into the selected state, and performing the action stores the opposite
 * value through doSetAtomNumbersVisible.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.StateAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class AtomNumbersVisibleAction extends AbstractPropertyAction implements StateAction {
	private final static String ATOM_NUMBERS_VISIBLE = "atomNumbersVisible";

	public AtomNumbersVisibleAction(SketchPanel panel) {
		super(panel, ATOM_NUMBERS_VISIBLE);
		propertyChanged();
	}

	public AtomNumbersVisibleAction() {
		super(ATOM_NUMBERS_VISIBLE);
	}

	protected void propertyChanged() {
		AbstractExtendedAction.setSelected(this, getPanel().isAtomNumbersVisible());
	}

	public boolean isRadio() {
		return false;
	}

	/**
	 * The current panel value is read at click time, so two quick activations return the flag to
	 * where it started.
	 */
	public void actionPerformed(ActionEvent e) {
		getPanel().doSetAtomNumbersVisible(!getPanel().isAtomNumbersVisible());
	}
}

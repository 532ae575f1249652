/*
 * Check-box action tied to the panel's absolute-label visibility. propertyChanged copies the panel
 * flag into the action's selected state, and each activation writes the opposite value back to the
 * panel.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.StateAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class AbsoluteLabelsVisibleAction extends AbstractPropertyAction implements StateAction {
	private static final String ABS_LABEL_VISIBLE = "absLabelVisible";

	/**
	 * Calls propertyChanged once so the action starts out matching the panel. The no-argument
	 * constructor skips this because no panel is passed to it.
	 */
	public AbsoluteLabelsVisibleAction(SketchPanel panel) {
		super(panel, ABS_LABEL_VISIBLE);
		propertyChanged();
	}

	public AbsoluteLabelsVisibleAction() {
		super(ABS_LABEL_VISIBLE);
	}

	private boolean isSelected() {
		return getPanel().isAbsLabelVisible();
	}

	protected void propertyChanged() {
		AbstractExtendedAction.setSelected(this, isSelected());
	}

	public boolean isRadio() {
		return false;
	}

	/**
	 * Writes the negation of the panel's current flag, so each call flips it.
	 */
	public void actionPerformed(ActionEvent e) {
		getPanel().setAbsLabelVisible(!isSelected());
	}
}

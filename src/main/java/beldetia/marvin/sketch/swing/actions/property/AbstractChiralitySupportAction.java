/*
 * Base for a radio group of chirality-support choices. Each subclass fixes one integer value. The
 * action is shown selected only while the panel's chirality support equals that value, and
 * performing it sets the panel to that value.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.StateAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public abstract class AbstractChiralitySupportAction extends AbstractPropertyAction implements StateAction {
	/**
	 * The chirality-support setting this action stands for. propertyChanged compares it with the
	 * panel's setting by plain equality.
	 */
	private final int value;

	public AbstractChiralitySupportAction(SketchPanel panel, int value) {
		super(panel, "chiralitySupport");
		this.value = value;
		propertyChanged();
	}

	public AbstractChiralitySupportAction(int value) {
		super("chiralitySupport");
		this.value = value;
	}

	protected void propertyChanged() {
		AbstractExtendedAction.setSelected(this, getPanel().getChiralitySupport() == value);
	}

	public boolean isRadio() {
		return true;
	}

	public void actionPerformed(ActionEvent e) {
		getPanel().setChiralitySupport(value);
	}

}

/*
 * Base for radio actions that choose the panel's display quality. Each subclass fixes one integer,
 * appears selected when the panel's dispQuality equals it, and sets that value when performed.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.StateAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public abstract class AbstractQualityAction extends AbstractPropertyAction implements StateAction {
	private final int quality;

	public AbstractQualityAction(int quality) {
		super("dispQuality");
		this.quality = quality;
	}

	/**
	 * Only this constructor syncs the selected state, because it is the only one given a panel.
	 */
	public AbstractQualityAction(SketchPanel panel, int quality) {
		super(panel, "dispQuality");
		this.quality = quality;
		propertyChanged();
	}

	protected void propertyChanged() {
		AbstractExtendedAction.setSelected(this, getPanel().getDispQuality() == quality);
	}

	public boolean isRadio() {
		return true;
	}

	public void actionPerformed(ActionEvent e) {
		getPanel().setDispQuality(quality);
	}
}

/*
 * Base for radio actions that choose a rendering style by name. The name is resolved to its index
 * in DispOptConsts.RENDERING_STYLES. The panel's current rendering string is resolved the same way
 * to decide selection. Performing the action passes the stored index to the panel.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.StateAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public abstract class AbstractRenderModeAction extends AbstractPropertyAction implements StateAction {
	private static final String RENDERING = "rendering";

	private final int mode;

	public AbstractRenderModeAction(SketchPanel panel, String modeStr) {
		super(panel, RENDERING);
		mode = findMode(modeStr);
		propertyChanged();
	}

	public AbstractRenderModeAction(String modeStr) {
		super(RENDERING);
		mode = findMode(modeStr);
	}

	/**
	 * Returns the first index whose entry matches exactly, or -1 for a name not in the list. It
	 * throws nothing.
	 */
	private static int findMode(String modeStr) {
		for (int i = 0; i < DispOptConsts.RENDERING_STYLES.length; i++) {
			if (DispOptConsts.RENDERING_STYLES[i].equals(modeStr)) {
				return i;
			}
		}
		return -1;
	}

	public boolean isRadio() {
		return true;
	}

	/**
	 * A mode of -1 is never shown as selected, even when the panel's rendering string also
	 * resolves to -1.
	 */
	protected void propertyChanged() {
		AbstractExtendedAction.setSelected(this, (mode != -1)
		            && (findMode(getPanel().getRendering()) == mode));
	}

	public void actionPerformed(ActionEvent e) {
		getPanel().doSetRendering(mode);
	}
}

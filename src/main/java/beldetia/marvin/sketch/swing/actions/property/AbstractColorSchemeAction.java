/*
 * Base for radio actions that choose a color scheme by name. The name is resolved once, at
 * construction, to its index in DispOptConsts.COLOR_SCHEMES. Selection is decided by comparing the
 * name string with the panel's current scheme. Performing the action applies the stored index.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.StateAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public abstract class AbstractColorSchemeAction extends AbstractPropertyAction implements StateAction {
	private static final String COLOR_SCHEME = "colorScheme";

	private String scheme;

	private int schemeID;

	public AbstractColorSchemeAction(SketchPanel panel, String scheme) {
		super(panel, COLOR_SCHEME);
		init(scheme);
		propertyChanged();
	}

	public AbstractColorSchemeAction(String scheme) {
		super(COLOR_SCHEME);
		init(scheme);
	}

	private void init(String scheme) {
		this.scheme = scheme;
		this.schemeID = getSchemeID(scheme);
	}

	/**
	 * A linear search by exact string match that returns the first matching index; for example, a
	 * name held at position 2 gives schemeID 2. A name that is not in the list makes construction
	 * throw IllegalArgumentException.
	 */
	private static int getSchemeID(String scheme) {
		for (int i = 0; i < DispOptConsts.COLOR_SCHEMES.length; i++) {
			if (DispOptConsts.COLOR_SCHEMES[i].equals(scheme)) {
				return i;
			}
		}
		throw new IllegalArgumentException("Unknown color scheme: " + scheme);
	}

	public boolean isRadio() {
		return true;
	}

	protected void propertyChanged() {
		AbstractExtendedAction.setSelected(this, isSchemeSelected());
	}

	private boolean isSchemeSelected() {
		return scheme.equals(getPanel().getColorScheme());
	}

	/**
	 * The call is skipped when this scheme is already active, so clicking the selected item again
	 * changes nothing.
	 */
	public void actionPerformed(ActionEvent e) {
		if (!isSchemeSelected()) {
			getPanel().doSetColorScheme(schemeID);
		}
	}
}

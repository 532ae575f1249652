/*
 * Base for radio actions that choose the panel's implicit-hydrogen display level, watching the
 * rendering, implicitH and carbonVisibility properties. propertyChanged enables the action only
 * when the panel allows an implicit-H choice. A subclass that returns true from needVisibleCarbon
 * is also disabled while isCarbonVisible is true. An action is shown selected only when it is
 * enabled and its level equals the effective level from getImplicitH.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.StateAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public abstract class AbstractImplicitHAction extends AbstractPropertyAction implements StateAction {
	private static final String RENDERING = "rendering";
	private static final String IMPLICIT_H = "implicitH";
	private static final String CARBON_VISIBILITY = "carbonVisibility";
	private static final String[] PROPERTIES =
	    {RENDERING, IMPLICIT_H, CARBON_VISIBILITY};

	private String level;

	public AbstractImplicitHAction(String level) {
		super(PROPERTIES);
		this.level = level;
	}

	public AbstractImplicitHAction(SketchPanel panel, String level) {
		super(panel, PROPERTIES);
		this.level = level;
		propertyChanged();
	}

	/**
	 * Subclasses override this to return true when their level must be disabled while
	 * isCarbonVisible reports true.
	 */
	protected boolean needVisibleCarbon() {
		return false;
	}

	private boolean isSelected() {
		return level.equals(getImplicitH());
	}

	/**
	 * While isCarbonVisible is true, the panel levels "all" and "heteroterm" are reported as
	 * "hetero". For example, with panel level "all" and carbon setting "off", the "hetero" action
	 * appears selected instead of the "all" action.
	 */
	private String getImplicitH() {
		String implicitH = getPanel().getImplicitH();
		if (isCarbonVisible()
		    && ("all".equals(implicitH)
		        || "heteroterm".equals(implicitH))) {
			return "hetero";
		}
		return implicitH;
	}

	protected void propertyChanged() {
		setEnabled(getPanel().isImplicitHEnabled()
		           && !(needVisibleCarbon() && isCarbonVisible()));
		AbstractExtendedAction.setSelected(this, isEnabled() && isSelected());
	}

	// true when the sketch carbon visibility setting is "off"
	private boolean isCarbonVisible() {
		return "off".equals(getPanel().getSketchCarbonVisibility());
	}

	public boolean isRadio() {
		return true;
	}

	/**
	 * Sets the raw level string. The mapping in getImplicitH changes only which item appears
	 * selected.
	 */
	public void actionPerformed(ActionEvent e) {
		getPanel().setImplicitH(level);
	}

}

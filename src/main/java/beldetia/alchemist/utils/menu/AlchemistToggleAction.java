package beldetia.alchemist.utils.menu;

import beldetia.marvin.uif.action.StateAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * A check-box action of an Alchemist application that follows a boolean
 * property of the application: its selected state is set from each change of
 * the property named by {@link #getPropertyName()}.
 */
public abstract class AlchemistToggleAction extends AbstractExtendedAction
		implements AlchemistAction, StateAction, PropertyChangeListener {

	private static final long serialVersionUID = 1L;

	/**
	 * The name of the application property that this action follows.
	 */
	protected abstract String getPropertyName();

	/**
	 * Sets the selected state from the application and starts listening to
	 * the property; called once the application instance is set.
	 */
	public abstract void initializeListener();

	public boolean isRadio() {
		return false;
	}

	public void propertyChange(PropertyChangeEvent e) {
		AbstractExtendedAction.setSelected(this, Boolean.TRUE.equals(e.getNewValue()));
	}
}

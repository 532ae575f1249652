/*
 * Models a selectable action whose selection lives in the action's "Selected" value, so any code
 * writing that key, including the static helpers of the base class, changes its state. Every
 * constructor chains to the four-argument one, and a listener added there calls the stateChanged
 * hook whenever "Selected" changes. The radio flag is only stored and returned here.
 */
package beldetia.marvin.uif.action.support;

import beldetia.marvin.uif.action.StateAction;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;

public abstract class AbstractStateAction extends AbstractExtendedAction implements StateAction {
    private boolean radio;
    
    public AbstractStateAction() {
        this(false, false);
    }
    
    public AbstractStateAction(final boolean selected, final boolean isRadio) {
        this(null, selected, isRadio);
    }
    
    public AbstractStateAction(final String name) {
        this(name, false, false);
    }
    
    public AbstractStateAction(final String name, final boolean selected, final boolean isRadio) {
        this(name, null, selected, isRadio);
    }
    
    public AbstractStateAction(final String name, final Icon icon) {
        this(name, icon, false, false);
    }
    
    public AbstractStateAction(final String name, final Icon icon, final boolean selected, final boolean radio) {
        super(name, icon);
        this.radio = radio;
        // Runs before the listener is added, so the initial selection never calls stateChanged.
        setSelected(selected);
        addPropertyChangeListener(new SelectionHandler());
    }

    public boolean isRadio() {
        return radio;
    }
    
    public void setRadio(final boolean radio) {
        this.radio = radio;
    }
    
    protected void stateChanged() {
    }
    
    public void setSelected(final boolean selected) {
        // Skips the write when the value is unchanged; for example setSelected(false) on a fresh
        // action, where "Selected" is absent and reads false, puts nothing.
        if (isSelected() != selected) {
            putValue("Selected", selected ? Boolean.TRUE : Boolean.FALSE);
        }
    }
    
    public boolean isSelected() {
        return AbstractExtendedAction.isSelected(this);
    }
    
    private class SelectionHandler implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent evt) {
            if ("Selected".equals(evt.getPropertyName())) {
                stateChanged();
            }
        }
    }
}

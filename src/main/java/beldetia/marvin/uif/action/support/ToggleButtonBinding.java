/*
 * Keeps a toggle button's selected state and an action's "Selected" value in step, in both
 * directions. bind creates the binding, which first copies the action's selection onto the button
 * and then registers a property change listener on the action and an item listener on the button.
 * Each listener writes to the other side only when the two states differ, so a change made on one
 * side is echoed once and then stops instead of bouncing back and forth.
 */
package beldetia.marvin.uif.action.support;

import beldetia.marvin.uif.util.listener.ActionPropertyChangeListener;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.Action;

public class ToggleButtonBinding {
    /**
     * Registers the specified button to work with the specified action.
     *
     * @param button
     *            the button to work
     * @param action
     *            the action to work
     * @return the created binding object
     */
    public static ToggleButtonBinding bind(AbstractButton button, Action action) {
        return new ToggleButtonBinding(button, action);
    }

    private PropertyChangeListener listener1;
    private ItemListener listener2;

    /**
     * The button is synchronised before either listener is attached, so this first setSelected
     * cannot reach ItemChangeHandler and write back into the action.
     */
    private ToggleButtonBinding(AbstractButton button, Action action) {
        listener1 = new SelectionListener(button, action);
        listener2 = new ItemChangeHandler(action);

        button.setSelected(AbstractExtendedAction.isSelected(action));

        action.addPropertyChangeListener(listener1);
        button.addItemListener(listener2);
    }

    /**
     * This class observes the selection changes from the specified action.
     */
    private static class SelectionListener extends ActionPropertyChangeListener {
        private static final long serialVersionUID = 1L;

        public SelectionListener(AbstractButton button, Action action) {
            super(button, action);
        }

        @Override
        protected void actionPropertyChanged(Object target, Action action,
                PropertyChangeEvent evt) {
            // Other action properties, such as the name or icon, are ignored here; only the
            // "Selected" key drives the button.
            if (!"Selected".equals(evt.getPropertyName()))
                return;

            boolean selected = AbstractExtendedAction.isSelected(action);

            AbstractButton button = (AbstractButton)target;

            // A button whose state really changes fires an ItemEvent to ItemChangeHandler, which
            // then finds both states equal and does nothing, ending the round trip.
            if (selected != button.isSelected())
                button.setSelected(selected);
        }
    }

    /**
     * This class observes the selection changes from the specified button.
     */
    private static class ItemChangeHandler implements ItemListener {
        private Action action;

        public ItemChangeHandler(Action action) {
            this.action = action;
        }

        public void itemStateChanged(ItemEvent evt) {
            // The new state is read from the button itself rather than from the event, so events
            // from other sources are skipped.
            if (!(evt.getSource() instanceof AbstractButton))
                return;

            AbstractButton button = (AbstractButton)evt.getSource();

            boolean selected = button.isSelected();
            boolean isActionSelected = AbstractExtendedAction.isSelected(action);

            // Writing only on a mismatch keeps the resulting property change, which reaches
            // SelectionListener, from turning into another item event.
            if (selected != isActionSelected)
                action.putValue("Selected", selected ? Boolean.TRUE : Boolean.FALSE);
        }
    }
}

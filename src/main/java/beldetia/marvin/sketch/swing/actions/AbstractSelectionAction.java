package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * An action working on a selection of its {@link SketchPanel} (an atom, a
 * bond, an S-group, an object or the selection document). The subclass tells
 * what the selection is, when the action is enabled for it and what it does
 * with it. A local instance can be bound to a fixed selection, e.g. to the
 * object under a popup menu.
 */
public abstract class AbstractSelectionAction extends AbstractContextAction {

    public AbstractSelectionAction() {
    }

    public AbstractSelectionAction(SketchPanel panel) {
        super(panel);
    }

    /**
     * The current selection of the panel this action works on.
     * @return the selection or {@code null}
     */
    protected abstract Object getSelection();

    /**
     * Performs the action on a selection.
     * @param selection the selection
     */
    protected abstract void actionPerformed(Object selection);

    /**
     * Tells whether the action can be performed on a selection.
     * @param selection the selection
     * @return {@code true} if the selection is not {@code null}
     */
    protected boolean isEnabledFor(Object selection) {
        return selection != null;
    }

    public void stateChanged(SketchChangeEvent e) {
        if (e.getType() == SketchChangeEvent.GLOBAL) {
            stateChanged();
        }
    }

    /**
     * Updates the enabled state from the current selection.
     */
    @Override
    protected void stateChanged() {
        setEnabled(getPanel() != null && isEnabledFor(getSelection()));
    }

    public void actionPerformed(ActionEvent e) {
        actionPerformed(getSelection());
    }

    /**
     * Creates an action performing this action on a fixed selection.
     * @param selection the selection
     * @return the local action, enabled if this action is enabled for the selection
     */
    protected Action createLocalInstance(Object selection) {
        return new LocalInstance(this, selection);
    }

    /**
     * An action bound to a fixed selection, carrying the properties (name,
     * icon, ...) of the action it was created from.
     */
    static class LocalInstance extends AbstractAction {

        private final AbstractSelectionAction owner;
        private final Object selection;

        LocalInstance(AbstractSelectionAction owner, Object selection) {
            this.owner = owner;
            this.selection = selection;
            Object[] keys = owner.getKeys();
            if (keys != null) {
                for (int i = 0; i < keys.length; i++) {
                    putValue((String)keys[i], owner.getValue((String)keys[i]));
                }
            }
            setEnabled(owner.getPanel() != null && owner.isEnabledFor(selection));
        }

        Object getSelection() {
            return selection;
        }

        public void actionPerformed(ActionEvent e) {
            owner.actionPerformed(selection);
        }
    }
}

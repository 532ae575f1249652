package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.DynamicMenuProvider;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * A submenu whose items depend on a selection of its {@link SketchPanel}
 * (e.g. the charges offered for the selected atom).
 */
public abstract class AbstractDynamicAction
    extends AbstractSelectionAction
    implements DynamicMenuProvider
{
    /**
     * The items built last, reused by {@link #updateActions(Action[], Object)}.
     */
    private Action[] actions;

    public AbstractDynamicAction() {
    }

    public AbstractDynamicAction(SketchPanel panel) {
        super(panel);
    }

    /**
     * Creates the items for a selection.
     * @param selection the selection
     * @return the items
     */
    protected abstract Action[] createActions(Object selection);

    /**
     * Binds earlier created items to a selection.
     * @param actions the items
     * @param selection the selection
     * @return the items to show
     */
    protected abstract Action[] updateActions(Action[] actions, Object selection);

    public Action[] getMenuItems() {
        Object selection = getSelection();
        actions = actions == null ? createActions(selection) : updateActions(actions, selection);
        return actions;
    }

    /**
     * Opening the submenu does the work: nothing to perform here.
     */
    protected void actionPerformed(Object selection) {
    }

    @Override
    protected Action createLocalInstance(Object selection) {
        return new LocalMenu(this, selection);
    }

    private static class LocalMenu extends AbstractAction implements DynamicMenuProvider {

        private final AbstractDynamicAction owner;
        private final Object selection;

        LocalMenu(AbstractDynamicAction owner, Object selection) {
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

        public Action[] getMenuItems() {
            return owner.createActions(selection);
        }

        public void actionPerformed(ActionEvent e) {
        }
    }
}

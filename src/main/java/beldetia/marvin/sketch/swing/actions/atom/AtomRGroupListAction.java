/*
 * Offers R-group numbers for the selected atom as RGroupAction items. The value set is always the
 * same, and updateActions rebinds each item to the current atom. createLocalInstance offers the
 * list for any atom the context yields.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractDynamicAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MolAtom;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

public class AtomRGroupListAction extends AbstractDynamicAction implements PopupActionProvider {
    private static final int MAX_GROUP_NUMBER = 5;

    public AtomRGroupListAction() {
    }

    public AtomRGroupListAction(SketchPanel panel) {
        super(panel);
    }

    /**
     * Trace: 0, then 1 through 5, then Integer.MIN_VALUE as a separate final entry, seven actions.
     */
    protected Action[] createActions(Object selection) {
        List result = new ArrayList();
        result.add(new RGroupAction(this.getPanel(), 0));

        for(int i = 1; i <= 5; ++i) {
            result.add(new RGroupAction(this.getPanel(), i));
        }

        result.add(new RGroupAction(this.getPanel(), -2147483648));
        return this.updateActions((Action[])result.toArray(new Action[result.size()]), selection);
    }

    protected Object getSelection() {
        // Uses the no-argument getSelectedAtom, unlike the charge, map and valence lists.
        return this.getSelectedAtom();
    }

    protected Action[] updateActions(Action[] actions, Object selection) {
        for(int i = 0; i < actions.length; ++i) {
            ((RGroupAction)actions[i]).setAtom((MolAtom)selection);
        }

        return actions;
    }

    public Action createLocalInstance(Context context) {
        MolAtom atom = this.lookupAtom(context);
        // No further atom filtering here, unlike the map and charge lists.
        return atom != null ? this.createLocalInstance(atom) : null;
    }
}

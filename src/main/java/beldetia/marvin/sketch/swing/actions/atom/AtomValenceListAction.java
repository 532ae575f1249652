/*
 * Offers valence choices for the selected atom as ValenceAction items. The set is always the same,
 * and updateActions points every item at the current atom. createLocalInstance skips S-group
 * atoms.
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

public class AtomValenceListAction extends AbstractDynamicAction implements PopupActionProvider {
    private static final int MAX_VALENCE_INDEX = 8;

    public AtomValenceListAction() {
    }

    public AtomValenceListAction(SketchPanel panel) {
        super(panel);
    }

    /**
     * Trace: -1, 0, then 1 through 8, ten actions in all.
     */
    protected Action[] createActions(Object selection) {
        List result = new ArrayList();
        result.add(new ValenceAction(this.getPanel(), -1));
        result.add(new ValenceAction(this.getPanel(), 0));

        for(int i = 1; i <= 8; ++i) {
            result.add(new ValenceAction(this.getPanel(), i));
        }

        return this.updateActions((Action[])result.toArray(new Action[result.size()]), selection);
    }

    protected Object getSelection() {
        return this.getSelectedAtom(false);
    }

    protected Action[] updateActions(Action[] actions, Object selection) {
        // The cast to MolAtom also accepts null, which is passed on to every action.
        for(int i = 0; i < actions.length; ++i) {
            ((ValenceAction)actions[i]).setAtom((MolAtom)selection);
        }

        return actions;
    }

    public Action createLocalInstance(Context context) {
        MolAtom atom = this.lookupAtom(context, false);
        // Returns null, meaning no popup entry, when there is no atom or it belongs to an S-group.
        return atom != null && !this.isSGroupAtom(atom) ? this.createLocalInstance(atom) : null;
    }
}

/*
 * Offers atom-map numbers for the selected atom as MapAction items. The value set is always the
 * same, and updateActions points every item at the current atom. createLocalInstance offers the
 * list only for atoms that report themselves mappable.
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

public class AtomMapListAction extends AbstractDynamicAction implements PopupActionProvider {
    private static final int MAX_MAP_INDEX = 5;

    public AtomMapListAction() {
    }

    public AtomMapListAction(SketchPanel panel) {
        super(panel);
    }

    /**
     * Trace: 0, then 1 through 5, then Integer.MIN_VALUE as a separate final entry, seven actions.
     */
    protected Action[] createActions(Object selection) {
        List result = new ArrayList();
        result.add(new MapAction(this.getPanel(), 0));

        for(int i = 1; i <= 5; ++i) {
            result.add(new MapAction(this.getPanel(), i));
        }

        result.add(new MapAction(this.getPanel(), -2147483648));
        return this.updateActions((Action[])result.toArray(new Action[result.size()]), selection);
    }

    protected Object getSelection() {
        // The false argument is passed through to getSelectedAtom, as in the other lists that use
        // it.
        return this.getSelectedAtom(false);
    }

    protected Action[] updateActions(Action[] actions, Object selection) {
        for(int i = 0; i < actions.length; ++i) {
            ((MapAction)actions[i]).setAtom((MolAtom)selection);
        }

        return actions;
    }

    public Action createLocalInstance(Context context) {
        MolAtom atom = this.lookupAtom(context, false);
        // Non-mappable atoms get no popup entry.
        return atom != null && atom.isMappable() ? this.createLocalInstance(atom) : null;
    }
}

/*
 * Builds the enhanced stereo choices for the selected atom as EnhancedStereoAction items, each a
 * flag paired with a group number. The set is always the same. updateActions only points every
 * item at the current atom, and createLocalInstance offers the list whenever the context yields an
 * atom.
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

public class AtomEnhancedStereoListAction extends AbstractDynamicAction implements PopupActionProvider {
    public static final int MAX_STEREO_ITEMS = 2;

    public AtomEnhancedStereoListAction() {
    }

    public AtomEnhancedStereoListAction(SketchPanel panel) {
        super(panel);
    }

    /**
     * Trace: flags 0 and 1 with group -1, flag 2 with groups 1, 2 and -1, flag 3 with groups 1, 2
     * and -1, giving eight actions.
     */
    protected Action[] createActions(Object selection) {
        List result = new ArrayList();
        result.add(this.createAction(0));
        result.add(this.createAction(1));

        int i;
        for(i = 1; i <= 2; ++i) {
            result.add(this.createAction(2, i));
        }

        result.add(this.createAction(2, -1));

        for(i = 1; i <= 2; ++i) {
            result.add(this.createAction(3, i));
        }

        result.add(this.createAction(3, -1));
        return this.updateActions((Action[])result.toArray(new Action[result.size()]), selection);
    }

    /**
     * A single-argument call means the flag has no group, written as -1.
     */
    private EnhancedStereoAction createAction(int flag) {
        return this.createAction(flag, -1);
    }

    private EnhancedStereoAction createAction(int flag, int group) {
        return new EnhancedStereoAction(this.getPanel(), flag, group);
    }

    protected Object getSelection() {
        return this.getSelectedAtom();
    }

    protected Action[] updateActions(Action[] actions, Object selection) {
        this.update(actions, selection);
        return actions;
    }

    private void update(Action[] actions, Object selection) {
        MolAtom atom = (MolAtom)selection;

        // The cast holds because createActions fills the array only with EnhancedStereoAction
        // instances.
        for(int i = 0; i < actions.length; ++i) {
            ((EnhancedStereoAction)actions[i]).setAtom(atom);
        }

    }

    public Action createLocalInstance(Context context) {
        MolAtom atom = this.lookupAtom(context);
        return atom != null ? this.createLocalInstance(atom) : null;
    }
}

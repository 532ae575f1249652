/*
 * Builds the popup list of charge choices for one atom. getSelection picks the selected atom.
 * createActions makes a fixed set of ChargeAction items and binds them to that atom. updateActions
 * rebinds an existing set to a new atom without recreating it. createLocalInstance offers the list
 * for an atom found in a context, but not for S-group atoms.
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

public class AtomChargeListAction extends AbstractDynamicAction implements PopupActionProvider {
    public static final int MAX_CHARGE = 2;

    public AtomChargeListAction() {
    }

    public AtomChargeListAction(SketchPanel panel) {
        super(panel);
    }

    protected Object getSelection() {
        return this.getSelectedAtom(false);
    }

    /**
     * The set of charges is fixed, so it is built once and only the target atom changes between
     * calls.
     */
    protected Action[] createActions(Object selection) {
        ChargeAction[] result = this.createActions();
        this.updateActions(result, (MolAtom)selection);
        return result;
    }

    protected Action[] updateActions(Action[] actionList, Object selection) {
        this.updateActions(actionList, (MolAtom)selection);
        return actionList;
    }

    private void updateActions(Action[] actionList, MolAtom atom) {
        for(int i = 0; i < actionList.length; ++i) {
            // Null slots are skipped, so a list with gaps can still be rebound.
            if (actionList[i] != null) {
                ((ChargeAction)actionList[i]).setAtom(atom);
            }
        }

    }

    public Action createLocalInstance(Context context) {
        MolAtom atom = this.lookupAtom(context, false);
        // Returns null, meaning no popup entry, when the context holds no atom or the atom belongs
        // to an S-group.
        return atom != null && !this.isSGroupAtom(atom) ? this.createLocalInstance(atom) : null;
    }

    /**
     * Order is most negative to most positive: -2, -1, 0, 1, 2, then one final entry, six actions
     * in all.
     */
    private ChargeAction[] createActions() {
        List result = new ArrayList();

        int charge;
        for(charge = 2; charge >= 1; --charge) {
            result.add(this.createAction(-charge));
        }

        result.add(this.createAction(0));

        for(charge = 1; charge <= 2; ++charge) {
            result.add(this.createAction(charge));
        }

        // Integer.MAX_VALUE falls outside the ±2 range and is handled by ChargeAction as a
        // separate last entry.
        result.add(this.createAction(Integer.MAX_VALUE));
        return (ChargeAction[])result.toArray(new ChargeAction[result.size()]);
    }

    private ChargeAction createAction(int charge) {
        return new ChargeAction(this.getPanel(), charge);
    }
}

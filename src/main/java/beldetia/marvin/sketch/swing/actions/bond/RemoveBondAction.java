/*
 * Removes a single bond through the canvas. The bond comes from the current selection for the
 * toolbar form, or from the popup context for the local form. The action is enabled only while
 * that value is a MolBond.
 */
package beldetia.marvin.sketch.swing.actions.bond;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MolBond;

import javax.swing.Action;

public class RemoveBondAction extends AbstractSelectionAction implements PopupActionProvider {
    public RemoveBondAction() {
    }

    public RemoveBondAction(SketchPanel panel) {
        super(panel);
        stateChanged();
    }

    @Override
    protected void actionPerformed(Object selection) {
        // The cast holds because isEnabledFor accepts only MolBond values.
        getCanvas().removeBond((MolBond) selection);
    }

    @Override
    protected Object getSelection() {
        return getSelectedBond();
    }

    @Override
    protected boolean isEnabledFor(Object o) {
        // instanceof is false for null, so the action is disabled whenever no bond is selected.
        return o instanceof MolBond;
    }

    public Action createLocalInstance(Context context) {
        MolBond bond = lookupBond(context);
        // A null return means the popup gets no item when the context holds no bond.
        return bond != null ? createLocalInstance(bond) : null;
    }
}

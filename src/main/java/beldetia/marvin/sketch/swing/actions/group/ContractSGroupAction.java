/*
 * Action that contracts an expanded S-group: either the group picked in the selection or, with
 * none picked, whatever the editor reports as contractable. The overrides supply the selected
 * group, accept it only when it is expanded, and hand it to the panel wrapped in an SgroupPO. The
 * popup variant binds to a right-clicked group.
 */
package beldetia.marvin.sketch.swing.actions.group;

import beldetia.marvin.sketch.SgroupPO;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.Expandable;

import javax.swing.Action;

public class ContractSGroupAction extends AbstractSelectionAction implements PopupActionProvider {

    public ContractSGroupAction() {
    }

    public ContractSGroupAction(SketchPanel view) {
        super(view);
        stateChanged();
    }


    @Override
    protected void actionPerformed(Object selection) {
        // With no group picked, a null handle is passed, so the contraction is not tied to one
        // group; otherwise the group is wrapped in an SgroupPO.
        SgroupPO po = selection != null ? new SgroupPO((Sgroup)selection) : null;
        getPanel().doContractSgroup(po);
    }


    @Override
    protected Object getSelection() {
        return getSelectedSGroup();
    }


    @Override
    protected boolean isEnabledFor(Object selection) {
        if(selection == null) {
            // With nothing picked, this enables only if the editor has some group to act on; true
            // asks about contraction, where the expand action passes false.
            return getEditor().hasContractableOrExpandableSgroup(true);
        } else {
            // A picked group qualifies only when it is Expandable and currently expanded.
            return selection instanceof Expandable && ((Expandable)selection).isExpanded();
        }
    }


    public Action createLocalInstance(Context context) {
        MSelectionDocument selection = lookupSelectionDocument(context);
        Sgroup sgroup = lookupSGroup(context);
        Action action = null;
        // A right-clicked group yields a copy bound to that group; an empty selection falls back
        // to this shared instance; in any other case action stays null and filterAction receives
        // null.
        if (sgroup != null) {
            action = createLocalInstance(sgroup);
        } else if (selection.isEmpty()) {
            action = this;
        }
        return filterAction(action);
    }

}

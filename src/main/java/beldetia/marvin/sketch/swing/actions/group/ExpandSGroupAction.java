/*
 * Action that expands a contracted S-group: either the group picked in the selection or, with none
 * picked, whatever the editor reports as expandable. The overrides supply the selected group,
 * accept it only when it is Expandable and not yet expanded, and wrap it for the panel. The popup
 * variant binds to a right-clicked group.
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

public class ExpandSGroupAction extends AbstractSelectionAction implements PopupActionProvider {

    public ExpandSGroupAction() {
    }

    public ExpandSGroupAction(SketchPanel view) {
        super(view);
        stateChanged();
    }


    @Override
    protected void actionPerformed(Object selection) {
        // Null stays null, so the panel receives no specific group; otherwise the group is wrapped
        // in an SgroupPO.
        SgroupPO po = selection != null ? new SgroupPO((Sgroup)selection) : null;
        getPanel().doExpandSgroup(po);
    }


    @Override
    protected Object getSelection() {
        return getSelectedSGroup();
    }


    @Override
    protected boolean isEnabledFor(Object selection) {
        if(selection == null) {
            // False asks the editor about expansion; the contract action passes true.
            return getEditor().hasContractableOrExpandableSgroup(false);
        } else {
            return selection instanceof Expandable && !((Expandable)selection).isExpanded();
        }
    }


    public Action createLocalInstance(Context context) {
        Sgroup sgroup = lookupSGroup(context);
        MSelectionDocument selection = lookupSelectionDocument(context);
        Action action = null;
        if (sgroup != null) {
            // A right-clicked group takes priority; an empty selection reuses this instance; any
            // other selection leaves null for filterAction.
            action = createLocalInstance(sgroup);
        } else if (selection.isEmpty()) {
            action = this;
        }
        return filterAction(action);
    }

}

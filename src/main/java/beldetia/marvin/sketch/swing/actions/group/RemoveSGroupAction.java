/*
 * Action that removes the selected S-group through the panel and is enabled whenever the selection
 * is any Sgroup. Popups get a copy bound to the right-clicked group, offered only if that copy is
 * enabled.
 */
package beldetia.marvin.sketch.swing.actions.group;

import beldetia.marvin.sketch.SgroupPO;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.Sgroup;

import javax.swing.Action;

public class RemoveSGroupAction extends AbstractSelectionAction implements PopupActionProvider {

    public RemoveSGroupAction() {
    }

    public RemoveSGroupAction(SketchPanel view) {
        super(view);
        stateChanged();
    }

    @Override
    protected void actionPerformed(Object selection) {
        // There is no null check here; the cast and wrap need a real Sgroup, which is what
        // isEnabledFor requires.
        getPanel().doRemoveSgroup(new SgroupPO((Sgroup)selection));
    }


    @Override
    protected Object getSelection() {
        return getSelectedSGroup();
    }


    @Override
    protected boolean isEnabledFor(Object selection) {
        return selection instanceof Sgroup;
    }


    public Action createLocalInstance(Context context) {
        Sgroup sgroup = lookupSGroup(context);

        if (sgroup != null) {
            Action retval = null; 
            retval = createLocalInstance(sgroup);
            // The enabled state is checked directly here instead of through filterAction; a
            // disabled copy yields null, just as a context without a group does.
            return retval.isEnabled() ? retval : null;
        }
        
        return null;
    }

}

/*
 * Action that opens the data editor for a data S-group and is enabled only when the current
 * selection is one. The popup variant binds to the data group found in the right-click context.
 */
package beldetia.marvin.sketch.swing.actions.group;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.sgroup.DataSgroup;

import javax.swing.Action;

public class EditDataAction extends AbstractSelectionAction implements PopupActionProvider {

    public EditDataAction() {
    }

    public EditDataAction(SketchPanel view) {
        super(view);
        stateChanged();        
    }


    @Override
    protected void actionPerformed(Object selection) {
        // The cast relies on the selection being a DataSgroup, the only kind isEnabledFor accepts.
        getPanel().doEditData((DataSgroup)selection);
    }


    @Override
    protected Object getSelection() {
        return getSelectedDataSGroup();
    }


    @Override
    protected boolean isEnabledFor(Object selection) {
        return selection instanceof DataSgroup;
    }


    public Action createLocalInstance(Context context) {
        DataSgroup sgroup = lookupDataSgroup(context);

        // When the context holds no data group, no popup entry is offered.
        return sgroup != null ? createLocalInstance(sgroup) : null;
    }

}

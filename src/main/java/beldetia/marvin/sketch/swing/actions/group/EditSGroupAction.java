/*
 * Action that opens the S-group editor for the group matching the selected structure. The editor
 * maps the selection document's main molecule graph to an SgroupPO, both to decide enabling and
 * again at trigger time to find what to edit. Only groups whose type code is one of four fixed
 * values enable it.
 */
package beldetia.marvin.sketch.swing.actions.group;

import beldetia.marvin.sketch.SgroupPO;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;

import java.util.HashSet;
import java.util.Set;

import javax.swing.Action;

public class EditSGroupAction extends AbstractSelectionAction implements PopupActionProvider {

    public EditSGroupAction() {
    }

    public EditSGroupAction(SketchPanel view) {
        super(view);
        stateChanged();
    }

    @Override
    protected void actionPerformed(Object selection) {
        MSelectionDocument doc = (MSelectionDocument)selection;
        // The lookup is repeated rather than cached, and a null result is skipped without calling
        // the panel.
        SgroupPO sgroup = getEditor().getSgroupPO(doc.getMainMoleculeGraph());
        if(sgroup != null) {
            getPanel().doEditSgroup(sgroup);
        }
    }

    @Override
    protected Object getSelection() {
        return getSelectionDocument();
    }


    @Override
    protected boolean isEnabledFor(Object selection) {
        return isEnabled((MSelectionDocument)selection);
    }

    private boolean isEnabled(MSelectionDocument selection) {
        SgroupPO sgroup = getEditor().getSgroupPO(selection.getMainMoleculeGraph());
        Object obj = sgroup == null ? null : sgroup.getContainedObject();
        // The value -1 means no group and matches none of the accepted codes, so a missing
        // SgroupPO or a contained object that is not an Sgroup disables the action.
        int type = -1;
        if (obj != null && obj instanceof Sgroup) {
            type = ((Sgroup)obj).getType();
        }

        return type == 13 || type == 12 || type == 4 || type == 3;
    }

    public Action createLocalInstance(Context context) {
        MSelectionDocument doc = lookupSelectionDocument(context);

        // The cast selects the Object overload, which produces a copy bound to the context's
        // selection document before filterAction sees it.
        return filterAction(createLocalInstance((Object)doc));
    }

    private Set collectAtoms(MoleculeGraph selection) {
        Set atoms = new HashSet();
        for (int i = 0; i < selection.getNodeCount(); i++) {
            atoms.add(selection.getNode(i));
        }

        return atoms;
    }
}

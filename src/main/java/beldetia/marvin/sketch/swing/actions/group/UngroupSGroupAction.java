/*
 * Action that ungroups S-groups through the panel. Both enabling and triggering map the selection
 * document's main molecule graph through the editor. If the editor finds an SgroupPO, that group
 * is ungrouped. Otherwise the graph's atoms are first marked in the selection molecule, and the
 * panel is then called with null.
 */
package beldetia.marvin.sketch.swing.actions.group;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.SgroupPO;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MoleculeGraph;

import java.util.HashSet;
import java.util.Set;

import javax.swing.Action;

public class UngroupSGroupAction extends AbstractSelectionAction implements PopupActionProvider {

    public UngroupSGroupAction() {
    }

    public UngroupSGroupAction(SketchPanel view) {
        super(view);
        stateChanged();
    }

    @Override
    protected void actionPerformed(Object selection) {
        MSelectionDocument doc = (MSelectionDocument)selection;
        // The group is looked up again at trigger time instead of reusing what enabling saw.
        SgroupPO sgroup = getEditor().getSgroupPO(doc.getMainMoleculeGraph());
        if(sgroup != null) {
            getPanel().doUngroupSgroup(sgroup);
        } else {
            if (!doc.isEmpty()) {
                // This is skipped for an empty document, which has no atoms to mark before the
                // null call.
                selectDocument(doc.getMainMoleculeGraph());   
            }
            getPanel().doUngroupSgroup(null);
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

    private boolean isEnabled(MSelectionDocument doc) {
        // A null document disables the action. Since && binds tighter than ||, the editor-wide
        // check applies only to an empty selection, while the atom-set check runs for every
        // selection, including an empty one with an empty set.
        return doc != null && (doc.isEmpty() && getEditor().hasUngroupableGroup() || getEditor().hasUngroupableGroup(collectAtoms(doc.getMainMoleculeGraph())));
    }

    public Action createLocalInstance(Context context) {
        MSelectionDocument doc = lookupSelectionDocument(context);

        return filterAction(createLocalInstance((Object)doc));
    }

    private void selectDocument(MoleculeGraph mol) {
        // Each node of the graph is marked selected in the panel's selection molecule, one at a
        // time.
        for (int i = 0; i < mol.getNodeCount(); i++) {            
            MolEditor.selectNode(mol.getNode(i), getSelectionMolecule());
        }
    }

    private Set collectAtoms(MoleculeGraph selection) {
        // The graph's nodes are gathered into a set, which drops order and merges duplicates, for
        // the editor's atom-based check.
        Set atoms = new HashSet();
        for (int i = 0; i < selection.getNodeCount(); i++) {
            atoms.add(selection.getNode(i));
        }

        return atoms;
    }

}

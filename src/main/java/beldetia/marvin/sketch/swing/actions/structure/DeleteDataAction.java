/*
 * Deletes the data S-groups that the current selection touches, or that the whole molecule holds
 * when nothing is selected, and records the deletion as a single history step. getSelection
 * supplies either the main selected graph or the editor's molecule, and hasDataSgroup uses that
 * object to decide whether the action is enabled. actionPerformed gathers the matching groups with
 * getSelectedSgroups, which checks every data group from getSgroups against the selected atoms.
 * createLocalInstance builds a popup copy bound either to a clicked atomless data group or to the
 * selection.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.sgroup.DataSgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Action;

/**
 * Deletes data from sketch.
 */
public class DeleteDataAction extends AbstractSelectionAction implements PopupActionProvider {

    public DeleteDataAction() {
    }

    public DeleteDataAction(SketchPanel panel) {
        super(panel);
        stateChanged();
    }

    protected void actionPerformed(Object selection) {

        DataSgroup[] datas = getSelectedSgroups(selection);
        if (datas.length == 0)
            return;

        // History recording is switched off so that the several edits below are not stored one by
        // one; the finally block restores the previous flag and then calls historize once, even
        // when an edit throws.
        boolean oldHistorize = getEditor().setHistorizeEnabled(false);

        try {
            // Every group except the last is ungrouped through the editor, using its index in the
            // molecule; the last one is passed to the panel's doDeleteData.
            for (int i = 0; i < datas.length - 1; i++)
                getEditor().edit(MolEditor.SGROUP_UNGROUP, getEditor().getMol().indexOf(datas[i]));
            getPanel().doDeleteData(datas[datas.length - 1]);
        }
        finally {
            getEditor().setHistorizeEnabled(oldHistorize);
            getEditor().historize();
        }
    }

    protected Object getSelection() {
        MSelectionDocument sel = getSelectionDocument();
        if (!sel.isEmpty())
            return sel.getMainMoleculeGraph();
        else
            return getEditor().getMol();
    }

    protected boolean isEnabledFor(Object node) {
        return hasDataSgroup(node);
    }

    private boolean hasDataSgroup(Object o) {
        if (o == null) return false;
        if (o instanceof DataSgroup) return true;
        MoleculeGraph node = (MoleculeGraph)o; //Mol or selectionMolecule

        // For the whole molecule the action is enabled as soon as one data group exists, and atoms
        // are not checked.
        if (node == getEditor().getMol())
            return (getSgroups().length > 0);

        MoleculeGraph mol = node;
        DataSgroup[] sgs = getSgroups();
        if (sgs.length == 0) return false;
        // A node with no atoms is enabled whenever the molecule has any data group.
        if( sgs.length!=0 && node.getAtomCount()==0){
            return true;
        }

        // The atoms of all data groups are joined into one set, and the node qualifies if any of
        // its atoms is in it. For example, with groups on {a1,a2} and {a5}, a selection of {a3,a5}
        // returns true.
        Set atoms = new HashSet();
        for (int i = 0; i < sgs.length; i++) {
            atoms.addAll(Arrays.asList(sgs[i].getAtomArray()));
        }

        for (int i=0; i< mol.getAtomCount(); i++){
            if(atoms.contains(mol.getAtom(i))) return true;
        }

        return false;
    }

    /**
     * A DataSgroup is returned by itself. For a graph, each data group that shares at least one
     * atom with it is returned, so an atomless group never matches here.
     */
    private DataSgroup[] getSelectedSgroups(Object selection) {
        if (selection instanceof DataSgroup) return new DataSgroup[]{(DataSgroup)selection};
        MoleculeGraph sel = (MoleculeGraph)selection;
        DataSgroup[] sgs = getSgroups();
        List l = new ArrayList();
        Set atoms = new HashSet(Arrays.asList(sel.getAtomArray()));
        for (int i = 0; i < sgs.length; i++) {
            if (isSelected(atoms, sgs[i])) l.add(sgs[i]);
        }
        return (DataSgroup[])l.toArray(new DataSgroup[l.size()]);
    }

    private boolean isSelected(Set atoms, DataSgroup dataSgroup) {
        for (int j = 0; j < dataSgroup.getAtomCount(); j++) {
            if (atoms.contains(dataSgroup.getAtom(j))) return true;
        }
        return false;
    }

    private DataSgroup[] getSgroups() {
        Molecule mol = getEditor().getMol();
        List l = new ArrayList();
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            if (mol.getSgroup(i) instanceof DataSgroup) l.add(mol.getSgroup(i));
        }
        return (DataSgroup[])l.toArray(new DataSgroup[l.size()]);
    }

    /**
     * Returns null when the context holds no data group; only an atomless group is bound directly,
     * and any other group is bound to the selection's main graph.
     */
    public Action createLocalInstance(Context context) {
        DataSgroup ds = lookupDataSgroup(context);
        if (ds != null) {
            if (ds.getAtomCount() == 0) return createLocalInstance(ds);
            return createLocalInstance(lookupSelectionDocument(context).getMainMoleculeGraph());
        }
        return null;
    }
}

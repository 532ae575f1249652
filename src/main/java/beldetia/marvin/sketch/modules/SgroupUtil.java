/*
 * Contracts, expands, ungroups or removes Sgroups in the molecule of a molecule editor, driven by
 * string-named commands that arrive through callback. The "init" command must come first, because
 * it stores the editor that every other operation reads its molecule, selection and highlighted
 * groups from. Bulk contract and expand/ungroup record the molecule center first and translate the
 * molecule back afterwards, so changed atom positions do not shift the drawing. Single-group edits
 * first ungroup an expanded multiple-group parent, then clear the editor's pntSgroups and
 * selection after a change.
 */
package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class SgroupUtil implements CallbackIface {

    /**
     * Set by the "init" callback and read by every other command, so using any other command
     * before init fails on a null editor.
     */
    private MolEditor medit = null;


    /**
     * callback -method
     * @param method callback method id
     * @param arg argument
     */
    public Object callback(String method, Object arg) {
	// Unknown method names fall through to the final return of null, as does "init".
	if (method.equals("init")) {
	    medit = (MolEditor) arg;
	} else if (method.equals("contractAll")) {
	    return new Boolean(contractAll());
	} else if (method.equals("expandOrUngroupAll")) {
            try {
                // A non-Integer argument or any failure inside the operation is reported to the
                // editor, and null is returned instead of a Boolean.
                int cmd = ((Integer) arg).intValue();
                return new Boolean(expandOrUngroupAll(cmd));
            } catch (Throwable ex) {
                medit.internalError(ex);
                return null;
            }
        } else if (method.equals("editSgroup")) {
            // Expects a two-element array: the edit command code, then the index of the Sgroup in
            // the molecule.
            int[] args = (int[]) arg;
            return new Boolean(editSgroup(args[0], args[1]));
        }
        return null;
    }


    private boolean contractAll() {
        Molecule mol = medit.getMol();
	boolean ok = false;
        // The center is taken before contraction moves atoms, so the molecule can be translated
        // back to it at the end.
        DPoint3        center_before = mol.calcCenter();

        try {
            if (medit.hasSelection()) {
                // With a selection, only expanded groups that contain a selected atom are
                // contracted, and the selection is cleared only if some group changed.
                Expandable[] x = getSelectedNonContractedSgroups();
                for (int i = 0; i < x.length; i++)
                    ok = x[i].contract(0) || ok;
                if (ok)
                    medit.unselect();
            } else
                ok = contractSgroups(mol);
        } catch (Throwable ex) {
            medit.internalError(ex);
            return false;
        }

        DPoint3        center_after = mol.calcCenter();
        CTransform3D   t = new CTransform3D();

        // Example: a center moved from (5,0,0) to (3,0,0) gives a translation of (2,0,0), which
        // restores the old center.
        t.setTranslation(center_before.x - center_after.x, center_before.y - center_after.y, center_before.z - center_after.z);
        mol.transform(t);

        return ok;
    }


    /**
     * Recurses into all three component lists of a reaction and into the R-group root and every
     * R-group member. Because of &=, every contraction is still attempted after a failure, and the
     * result is true only if all succeed. A molecule with no expandable groups gives true.
     */
    private boolean contractSgroups(Molecule mol) {
        boolean ok = true;

        if (mol instanceof RxnMolecule) {
            RxnMolecule rxn = (RxnMolecule) mol;

            for (int i = 0; i < rxn.getComponentCount(0); i++)
                ok &= contractSgroups(rxn.getComponent(0, i));
            for (int i = 0; i < rxn.getComponentCount(1); i++)
                ok &= contractSgroups(rxn.getComponent(1, i));
            for (int i = 0; i < rxn.getComponentCount(2); i++)
                ok &= contractSgroups(rxn.getComponent(2, i));

        } else if (mol instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule) mol;

            ok &= contractSgroups(rgmol.getRoot());

            for (int i = 0; i < rgmol.getRgroupCount(); i++)
                for (int j = 0; j < rgmol.getRgroupMemberCount(i); j++)
                    ok &= contractSgroups(rgmol.getRgroupMember(i, j));

        } else if (mol instanceof Molecule) {
            for (int i = 0; i < mol.getSgroupCount(); i++)
                if (mol.getSgroup(i) instanceof Expandable)
                    ok &= contractSgroup(mol.getSgroup(i), mol);
        }

        return ok;
    }


    /**
     * Several selected atoms can share one group, so the contains check keeps each expanded group
     * in the result only once.
     */
    private Expandable[] getSelectedNonContractedSgroups() {
        MoleculeGraph sel = medit.getSelectionDocument().getMainMoleculeGraph();
        Molecule       mol = medit.getMol();
        Vector         v = new Vector();

        for (int i = 0; i < sel.getAtomCount(); i++) {
            MolAtom a = sel.getAtom(i);
            Sgroup   sg = mol.findSgroupContaining(a);

            if (sg != null && sg instanceof Expandable) {
                if (((Expandable) sg).isExpanded())
                    if (!v.contains(sg))
                        v.addElement(sg);
            }
        }

        Expandable[] arr = new Expandable[v.size()];

        v.copyInto(arr);
        return arr;
    }


    /**
     * Expands the superatom's group. When atomSet is given, it also gathers the group's plain
     * atoms and recurses into nested superatoms rather than adding them. Only the outermost expand
     * result is returned.
     */
    private boolean preexpand(SgroupAtom a, HashSet atomSet) {
        Sgroup      sg = a.getSgroup();
        Expandable  x = (Expandable) sg;
        boolean     changed;



        changed = x.expand(0);

        // A null atomSet means expand only, as in the whole-molecule ungroup path.
        if (atomSet != null) {
            MolAtom[] arr = sg.getAtomArray();

            for (int j = 0; j < arr.length; j++)
                if (arr[j] instanceof SgroupAtom)
                    preexpand((SgroupAtom) arr[j], atomSet);
                else
                    atomSet.add(arr[j]);
        }

        return changed;
    }


    // cmd 24 ungroups, any other command only expands
    private boolean expandOrUngroupAll(int cmd) {
        boolean changed = false;
        Molecule mol = medit.getMol();
        Sgroup[] ungrouped = null;
        DPoint3 center_before = mol.calcCenter();
        Set selatoms = null;
        selatoms = medit.getSetOfAllOrSelectedAtoms();

        // Ungroup-all on an R-group molecule first removes R-group atoms from the chosen atoms. A
        // nonzero count counts as a change and sends even an unselected molecule into the
        // atom-based branch below.
        if (cmd == MolEditor.GROUP_UNGROUP_ALL && (mol instanceof RgMolecule)) {
            RgMolecule rgmol = (RgMolecule) mol;
            changed |= rgmol.unRgroupAtoms(selatoms) != 0;
        }

        if (medit.hasSelection() || changed) {
            Vector ungroupedV = new Vector();
            Iterator it = selatoms.iterator();
            // Superatoms are expanded here first, so that their member atoms, not the superatoms,
            // reach the set that is processed next.
            HashSet atomSet = new HashSet();
            MolAtom a;

            while (it.hasNext()) {
                a = (MolAtom) it.next();
                if (a instanceof SgroupAtom)
                    changed |= preexpand((SgroupAtom) a, atomSet);
                else
                    atomSet.add(a);
            }

            it = atomSet.iterator();
            while (it.hasNext()) {
                a = (MolAtom) it.next();
                Sgroup sg = mol.findSgroupContaining(a);

                // sgroup types 14 and 10 are left untouched
                if (sg != null && sg.getType() != 14 && sg.getType() != 10) {
                    if (cmd == MolEditor.GROUP_UNGROUP_ALL) {
                        // Each group is queued once, followed by those of its nested children that
                        // hold this atom, so inner groups are ungrouped as well.
                        if (!ungroupedV.contains(sg)) {
                            ungroupedV.addElement(sg);
                            addChildSgroups(sg, ungroupedV, a);
                        }
                    } else {
                        if ((sg instanceof Expandable) && !((Expandable) sg).isExpanded()) {
                            ((Expandable) sg).expand(0);
                            changed = true;
                        }
                    }
                }
            }

            ungrouped = new Sgroup[ungroupedV.size()];
            ungroupedV.copyInto(ungrouped);
            if (changed)
                medit.unselect();
        } else {
            // With no selection, every group is expanded. Ungroup-all also expands each superatom
            // and queues all groups except the two excluded types.
            changed |= mol.expandSgroups();


            if (cmd == MolEditor.GROUP_UNGROUP_ALL) {
                ArrayList mc_list = new ArrayList();
                for (int i = 0; i < mol.getAtomCount(); i++) {
                    MolAtom a = mol.getAtom(i);
                    if (a instanceof SgroupAtom)
                        changed |= preexpand((SgroupAtom) a, null);
                }
                for (int s = 0; s < mol.getSgroupCount(); s++) {
                    Sgroup sg = mol.getSgroup(s);
                    if (sg.getType() != 14 && sg.getType() != 10)
                        mc_list.add(sg);
                }

                ungrouped =  new Sgroup[mc_list.size()];
                mc_list.toArray(ungrouped);
            }
        }

        // For each atom, this walks from its smallest containing group up through the parents.
        // Where a queued group is met, the atom is detached from it, and the walk continues at
        // that group's parent. updateChildAfterUngroup runs for every queued group at each step,
        // so groups that became empty lose their child links.
        if (ungrouped != null) {
            MoleculeGraph umol = mol.getGraphUnion();
            for (int j = 0; j < umol.getAtomCount(); j++) {
                MolAtom a = umol.getAtom(j);
                Sgroup psg, g = mol.findSmallestSgroupContaining(a);
                while (g != null) {
                    psg = null;
                    for (int i = 0; i < ungrouped.length; i++) {
                        Sgroup sg = ungrouped[i];
                        if (g == sg) {
                            psg = g.getParentSgroup();
                            ungroupAtom(mol, sg, a);
                            changed = true;
                        } else if (psg == null)
                            psg = g.getParentSgroup();

                        updateChildAfterUngroup(sg);
                    }
                    g = psg;
                }
            }
        }

        DPoint3      center_after = mol.calcCenter();
        CTransform3D t = new CTransform3D();
        t.setTranslation(center_before.x - center_after.x, center_before.y - center_after.y,
                center_before.z - center_after.z);
        mol.transform(t);

        return changed;
    }

    /**
     * Depth-first, from the last child down. The recursion continues into children that are
     * already queued or lack the atom, so deeper children that hold the atom are still found.
     */
    private void addChildSgroups(Sgroup sg, Vector ungroupedV, MolAtom a) {
        for (int i = sg.getChildSgroupCount() - 1; i >= 0; i--) {
            Sgroup csg = sg.getChildSgroup(i);
            if (!ungroupedV.contains(csg) && csg.indexOf(a) > -1)
                ungroupedV.addElement(csg);
            addChildSgroups(csg, ungroupedV, a);
        }
    }


    /**
     * Returns the expand or contract result for those commands, true after ungroup or remove, and
     * false for an unknown command.
     */
    private boolean editSgroup(int cmd, int arg) {
        Molecule mol = medit.getMol();

        switch (cmd) {
            case MolEditor.SGROUP_CONTRACT:
                return contractSgroup(mol.getSgroup(arg), mol);

            case MolEditor.SGROUP_EXPAND:
                return expandSgroup(mol.getSgroup(arg), mol);

            case MolEditor.SGROUP_UNGROUP:
                ungroupSgroup(mol.getSgroup(arg), mol);
                break;

            case MolEditor.SGROUP_REMOVE:
                removeSgroup(mol.getSgroup(arg), mol);
                break;

            default:
                return false;
        }

        return true;
    }


    /**
     * The cast assumes the indexed group is expandable. The editor state is reset only when expand
     * reports a change.
     */
    private boolean expandSgroup(Sgroup sg, Molecule mol) {
        Expandable x;

        ungroupParentIfNeeded(sg, mol);
        x = (Expandable)sg;
        if (!x.expand(4))
            return false;

        medit.pntSgroups = new Sgroup[0];
        medit.unselect();

        return true;
    }


    private boolean contractSgroup(Sgroup sg, Molecule mol) {
	Expandable x;
	
	
       ungroupParentIfNeeded(sg, mol);
       
       // A hidden type-0 group is left as it is and reported as unchanged.
       if (sg.getType() == 0 && !sg.isVisible())
            return false;

	x = (Expandable)sg;
	if (!x.contract(4))
	    return false;
	
	medit.pntSgroups = new Sgroup[0];
	medit.unselect();
	
	return true;
    }
    
    
    /**
     * The group is expanded first, so its member atoms are in place before each one is detached.
     */
    private void ungroupSgroup(Sgroup sg, Molecule mol) {
        Expandable x;

        ungroupParentIfNeeded(sg, mol);

        if (sg instanceof Expandable) {
            x = (Expandable)sg;
            if (!x.isExpanded())
                x.expand(0);
        }
	if(sg instanceof DataSgroup) {
	    medit.setDataSgroupObject(null);
	    // A data group without atoms is dropped through the molecule's own ungroup call.
	    if (sg.getAtomCount() == 0) {
		mol.ungroupSgroup(sg);
	    }
	}

        if (sg instanceof RepeatingUnitSgroup)
            ((RepeatingUnitSgroup)sg).removeStarAtoms();

        MolAtom[] arr = sg.getAtomArray();
        for (int j = 0; j < arr.length; j++) {
            ungroupAtom(mol, sg, arr[j]);
        }

        updateChildAfterUngroup(sg);

        medit.pntSgroups = new Sgroup[0];
        medit.unselect();
    }


    /**
     * ungroupSgroup calls this again for psg, so in a chain of expanded multiple-group ancestors
     * the topmost is ungrouped first.
     */
    private void ungroupParentIfNeeded(Sgroup sg, Molecule mol) {
        Sgroup psg = sg.getParentSgroup();
        if (psg != null && psg instanceof MultipleSgroup && ((MultipleSgroup)psg).isExpanded()) {
            ungroupSgroup(psg, mol);
        }
    }


    private static void updateChildAfterUngroup(Sgroup sg) {

        if (sg.isEmpty()) {
            // an empty sgroup drops all of its child sgroups
            for (int i = sg.getChildSgroupCount() - 1; i >= 0; i--) {
                // Counting down keeps the remaining child indices valid while children are
                // removed.
                Sgroup csg = sg.getChildSgroup(i);
                sg.removeChildSgroup(csg);
            }


        }
    }

    /**
     * The atoms are removed from both the selection document and the molecule, so the selection
     * holds no nodes that the molecule has lost.
     */
    private void removeSgroup(Sgroup sg, Molecule mol) {
        MDocument seldoc = medit.getSelectionDocument();
        MoleculeGraph sel = seldoc.getMainMoleculeGraph();
        MolAtom[] arr = sg.getAtomArray();

        for (int j = 0; j < arr.length; j++) {
            sel.removeNode(arr[j]);
            mol.removeNode(arr[j]);
        }

        // A superatom group also has its superatom node removed from both graphs.
        if (sg instanceof SuperatomSgroup) {
            SgroupAtom sa = ((SuperatomSgroup)sg).getSuperAtom();
            sel.removeNode(sa);
            mol.removeNode(sa);
        }

        medit.pntSgroups = new Sgroup[0];
        medit.unselect();
    }


    private static void ungroupAtom(Molecule mol, Sgroup sg, MolAtom a) {
        // The attachment point is cleared only if the atom then lies in another group or in none.
        // The valence is rechecked only if the atom had a nonzero attachment value.
        mol.setSgroupParent(a, sg, false);

        if (mol.findSgroupContaining(a) != sg) {
            int  apo = a.getAttach();

            a.setAttach(0);

            if (apo != 0)
                a.valenceCheck();
        }
    }
}

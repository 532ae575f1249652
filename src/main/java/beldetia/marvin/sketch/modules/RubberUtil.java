/*
 * Erasing tool run through callbacks. A button press removes the pointed bond, atom, S-group or
 * graphic object from the editor's document, or starts a rectangle selection through SelectUtil
 * when nothing is pointed. All removals happen while holding the molecule's lock. Atoms left
 * without bonds are then removed by removeLonelyAtoms, and a reaction component that was a single
 * fragment is split if the erase broke it apart. A change is followed by one historize call, and
 * by an identity transform if the editor is left empty.
 */
package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.AtomPO;
import beldetia.marvin.sketch.BondPO;
import beldetia.marvin.sketch.MObjectPO;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.PointedObject;
import beldetia.marvin.sketch.SelectUtil;
import beldetia.marvin.sketch.SgroupPO;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.CNode;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;

import java.util.Enumeration;
import java.util.Vector;

public class RubberUtil implements CallbackIface {

    private MolEditor medit;
    private SelectUtil selectUtil;
    
    /**
     * "init" must come first because it sets the editor; "buttonDown" expects the array
     * {SelectUtil, Boolean double-click, Integer modifiers} and returns an Integer result.
     */
    public Object callback(String method, Object arg) {
        if (method.equals("init")) {
            medit = (MolEditor)arg;
        } else if (method.equals("buttonDown")) {
            Object[] args = ((Object[])arg);
            selectUtil = (SelectUtil)args[0];
            boolean dblClick = ((Boolean)args[1]).booleanValue();
            int mod = ((Integer)args[2]).intValue();
            int r = buttonDown(dblClick, mod);
            return new Integer(r);
        }
        return null;
    }
    
    /**
     * Erases the pointed object, or begins a rectangle selection if nothing is pointed.
     */
    public int buttonDown(boolean dblClick, int modifiers) {
        // In persistent move mode the press is ignored and 0 is returned.
        if (medit.isMoveModePersistent()) {
            return 0;
        }
        Molecule mol = medit.getMol();
        SelectionMolecule selection = medit.getSelectionMolecule();
        int ret = 0;
        boolean changed = false;
        medit.setMoveMode(0, false);
        // rxn is null when the molecule is not a reaction, and then no component is tracked for
        // splitting.
        RxnMolecule rxn = RxnMolecule.getReaction(mol);
        Molecule rxncomp = null;
        synchronized (mol.getLock()) {
            PointedObject po = medit.getPointedObject();
            if (po == null) {
                selectUtil.begRS();
            } else if (po instanceof BondPO) {
                MDocument doc = medit.getDocument();
                MolBond b = ((BondPO)po).getBond();
                MolAtom a1 = b.getAtom1();
                MolAtom a2 = b.getAtom2();     
                if (rxn != null) {
                    long id = -1;
                    // A component is remembered only if it is a single fragment before the erase;
                    // one that already has several fragments is left alone.
                    if ((id = rxn.getComponentID(b)) != -1) {
                        rxncomp = rxn.getComponent(id);
                        if (rxncomp.getFragCount() > 1) rxncomp = null;
                    }
                }
                selection.removeEdge(b);
                medit.ungroupSgroupOf(b); // before bond removal
                mol.removeEdge(b);
                medit.setPntbond(null);
                // This removes atoms connected only by the erased bond:
                if (a1.getEdgeCount() == 0) {
                    medit.removeBrokenSgroup(a1);
                    selection.removeNode(a1);
                    doc.removeAtom(a1);
                }
                if (a2.getEdgeCount() == 0) {
                    medit.removeBrokenSgroup(a2);
                    selection.removeNode(a2);
                    doc.removeAtom(a2);
                }
                medit.restoreNonReactionIfPossible();
                changed = true;
                
                ret = 2;                
            } else if (po instanceof AtomPO) {
                MDocument doc = medit.getDocument(); 
                MolAtom a = ((AtomPO)po).getAtom();
                if (rxn != null) {
                    long id = -1;
                    if ((id = rxn.getComponentID(a)) != -1) {
                        rxncomp = rxn.getComponent(id);
                        if (rxncomp.getFragCount() > 1) rxncomp = null;
                    }
                }
                // The neighbours are collected before the atom is removed, and afterwards those
                // left without bonds are deleted.
                Vector v = new Vector();
                medit.ungroupSgroupOf(a, true);
                // put all atoms connecting to a to v, then a can be deleted safely
                for (int i = 0; i < a.getEdgeCount(); i++) {
                    CNode lig = a.getLigand(i);
                    if (lig != null) v.addElement(lig);
                }
                selection.removeNode(a);
                medit.removeBrokenSgroup(a);
                doc.removeAtom(a);
                // The pointer is cleared because the atom it referred to is gone.
                medit.setPointedObject(null);
                removeLonelyAtoms(v);
                changed = true;
                
                ret = 2;
            } else if (po instanceof SgroupPO) {
                MDocument doc = medit.getDocument();
                Sgroup sg = ((SgroupPO)po).getSgroup();
                Molecule sgparent = sg.getParentMolecule();
                if (rxn != null) {
                    long id = -1;
                    if ((id = rxn.getComponentID(sgparent)) != -1) {
                        rxncomp = rxn.getComponent(id);
                        if (rxncomp.getFragCount() > 1) rxncomp = null;
                    }
                }                
                Vector v = new Vector();
                
                // Neighbours of every S-group atom are collected without duplicates before each
                // atom is removed.
                for (int i=0; i<sg.getAtomCount(); i++) {
                    MolAtom sgnode = sg.getAtom(i); 
                    for (int j = 0; j < sgnode.getEdgeCount(); j++) {
                        CNode node = sgnode.getLigand(j);
                        if (node != null && !v.contains(node)) v.addElement(node);
                    }                    
                    selection.removeNode(sgnode);
                    doc.removeAtom(sgnode);
                }
                medit.setPointedObject(null);
                // The editor's pointed S-group list is reset to an empty array as well.
                medit.pntSgroups = new Sgroup[0];
                removeLonelyAtoms(v);
                changed = true;
                
                ret = 2;
            } else if (po instanceof MObjectPO) {
                // After a graphic object is removed, the reaction is rebuilt and then simplified
                // to a plain molecule where possible.
                MObject mo = ((MObjectPO)po).getMObject();
                medit.getDocument().removeObject(mo);
                medit.restoreNonReactionIfPossible();
                medit.rebuildReaction();
                medit.simplifyToMolecule();
                changed = true;
                ret = 2;
            }
        }
        // This runs after the lock is released; the component ID is looked up again, and nothing
        // is split if the component is no longer in the reaction.
        if (rxncomp != null) {
            long id = rxn.getComponentID(rxncomp);
            if (id != -1) {
                rxn.splitDisconnectedComponent(id);
            }
        }
        // One historize call covers the whole erase, including any removed neighbours.
        if (changed) {
            if (medit.isEmpty()) medit.setIdentityTransform();
            medit.historize();
        }
        return ret;
    }
    
    private void removeLonelyAtoms(Vector v) {
        MDocument doc = medit.getDocument();
        MoleculeGraph sel = medit.getSelectionDocument().getMainMoleculeGraph();
        Molecule mol = medit.getMol();
        Enumeration e = v.elements();
        while (e.hasMoreElements()) {
            MolAtom a = (MolAtom)e.nextElement();
            // Atoms with no bonds are removed unless their atomic number is 118; every other atom
            // gets a valence check.
            if (a.getBondCount() == 0 && a.getAtno() != 118) {
                sel.removeNode(a);
                medit.removeBrokenSgroup(a);
                doc.removeAtom(a);
            } else {
                a.valenceCheck();
                // clear the stereo group of atoms that are no longer chiral
                if (a.getStereoGroupType() != 0 && mol.contains(a)) {
                    int c = 0;
                    // the GUI contraction is restored even if the chirality calculation fails
                    try {
                        // Chirality is computed on the uncontracted molecule by index. An atom
                        // without an index gets 0, and a result of 0 resets its stereo group to
                        // type 0, number 1.
                        mol.setGUIContracted(false);
                        int i = mol.indexOf(a);
                        c = i >= 0 ? mol.getChirality(i) : 0;
                    } finally {
                        mol.setGUIContracted(true);
                    }
                    if (c == 0) {
                        a.setStereoGroupType(0);
                        a.setStereoGroupNumber(1);
                    }
                }
            }
        }
        medit.restoreNonReactionIfPossible();
    }
    
    
}

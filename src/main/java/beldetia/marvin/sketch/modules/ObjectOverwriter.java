/*
 * Applies a source atom or bond onto the atom or bond the editor points at, through callbacks
 * chosen by method name; the "init" callback must come first because it sets the editor that every
 * other path uses. Each edit runs with history recording switched off, and the previous on/off
 * setting is restored afterwards. When something changed, unhistorizeIfNeeded calls the editor's
 * unhistorize step if the atom was replaced by merging, or if the pointed object, main graph and
 * its GrinvCC before this edit match what was recorded after the previous change. It then records
 * the current state for the next comparison.
 */
package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.AtomPO;
import beldetia.marvin.sketch.BondPO;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.PointedObject;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

/**
 * Implements the {@code overwriteAtom} and {@code overwriteBond} callback methods.
 */
public class ObjectOverwriter implements CallbackIface {
        
    /**
     * Editor set by the "init" callback; it is null until then.
     */
    private MolEditor medit;
    /**
     * These three fields record the pointed object, the main graph and its GrinvCC as they were
     * right after the last changing overwrite; isLastState compares against them.
     */
    private PointedObject lastPointedObject = null;
    private MoleculeGraph lastMoleculeGraph;
    private long lastGrinvCC;
    
    /** Implements callback */
    public Object callback(String method, Object arg) {
        // Method names that are not handled, and "init" itself, return null.
        if (method.equals("init")) {
            medit = (MolEditor)arg;
        } else if (method.equals("overwriteAtom")) {
            Object[] args = ((Object[])arg);
            // The argument is a two-element array holding the pointed atom and then the source
            // atom; the result is a Boolean that is true when something was changed.
            return new Boolean(overwriteAtom((AtomPO)args[0], (MolAtom)args[1]));
        } else if (method.equals("overwriteBond")) {
            Object[] args = ((Object[])arg);
            return new Boolean(overwriteBond((BondPO)args[0], (MolBond)args[1]));
        }
        return null;
    }
    /**
     * Overwrites the labels and properties of the pointed atom 
     * with that of the given atom,
     * @param pnto the pointed atom that needs to be changed
     * @param source the source atom from which copy the properties
     * @return true if the object has been changed by the method, i.e. historize() is needed
     */
    private boolean overwriteAtom(AtomPO pnto, MolAtom source) {
        MoleculeGraph mol0 = medit.getDocument().getMainMoleculeGraph();
        // The counter is read before any edit, so it can be compared with the value setLastState
        // stored after the previous change.
        long grinvcc0 = mol0.getGrinvCC();
        
        MolAtom target = pnto.getAtom();
        int itarget = medit.indexOf(target);
        // If the target is not found in the editor, the method returns false without editing and
        // without recording state.
        if (itarget < 0) {
            return false;
        }
        boolean changed = false;
        MoleculeGraph mol = medit.getDocument().getMainMoleculeGraph();
        int tatno = target.getAtno();
        int atno = source.getAtno();
        int chg = source.getCharge();
        boolean unhistneeded = false;
        // Branches are checked in order: a valence property on a source with atomic number 0 comes
        // first, then query properties, and only then the source's atomic number.
        if (source.getValenceProp() != -1 && atno == 0) {
            // setHistorizeEnabled returns the previous setting, so restoring it afterwards keeps
            // whatever the caller had rather than forcing recording on.
            boolean histenabled = medit.setHistorizeEnabled(false);
            int vprop = source.getValenceProp();
            medit.abEdit(MolEditor.ATOM_VALENCE_PROP, itarget, vprop);
            changed = true;
            medit.setHistorizeEnabled(histenabled);
        } else if (source.isQProp()) {
            boolean histenabled = medit.setHistorizeEnabled(false);
            // names and cmds are parallel arrays, and only the first name with a query value other
            // than -1 is applied. For example, if "X" and "D" give -1 and "H" gives 2, abEdit(34,
            // itarget, 2) runs and the loop stops. If no name matches, changed stays false.
            String[] names = {"X", "D", "H", "h", "R", "r", "a", "s", "rb", "u"};
            int[] cmds = {32, 33, 34, 35, 36, 37, 38, 39, 40, 41};
            int qprop = -1;
            for (int i = 0; i < names.length; i++) {
                String name = names[i];
                if ((qprop = source.getQPropAsInt(name)) != -1) {
                    medit.abEdit(cmds[i], itarget, qprop);
                    changed = true;
                    break;
                }
            }
            medit.setHistorizeEnabled(histenabled);
        } else {
            boolean histenabled = medit.setHistorizeEnabled(false);
            // The charge is added to the target's existing charge: a target with charge 1 and a
            // source with -1 ends with charge 0.
            if (atno == 0 && (chg == -1 || chg == 1)) {
                medit.abEdit(MolEditor.ATOM_CHARGE, itarget, target.getCharge() + chg);
                changed = true;
            } else if (atno == 209 || atno == 210) {
                // The atom map is copied unless the target's atomic number is 116.
                if (tatno != 116) {
                    medit.abEdit(MolEditor.ATOM_MAP, itarget, source.getAtomMap());
                    changed = true;
                }
            } else if (atno == 116 || tatno == 116) {
                // replaceAtom returns two flags: whether the atom was merged, and whether the
                // history entry must be undone regardless of the last-state match.
                boolean[] r = replaceAtom(mol, source, target);
                changed = r[0];
                unhistneeded = r[1];
            } else if (atno == 115) {
                // This branch sets changed, so the history merge follows it.
                medit.abEdit(MolEditor.ATOM_RGROUP, itarget, source.getRgroup());
                changed = true;
            } else if (atno != 0) {
                // The atomic number is set first and the mass number after it; a mass number of 0
                // leaves the isotope untouched.
                medit.abEdit(MolEditor.ATOM_CLEAR_SET_ATNO, itarget, source.getAtno());
                if (source.getMassno() != 0) {
                    int massNo = source.getMassno();
                    if (source.isSpecIsotopeSymbolPreferred()) {
                        massNo |= MolEditor.SPEC_ISOTOPE_SYMBOL_FLAG;
                    }
                    medit.abEdit(MolEditor.ATOM_MASSNO, itarget, massNo);
                }
                changed = true;
            }
            medit.setHistorizeEnabled(histenabled);
        }
        // An atomic number of 0 with a charge other than ±1, or an atom-map source with a target
        // of 116, leaves changed false, so no state is recorded.
        if (changed) {
            unhistorizeIfNeeded(mol0, grinvcc0, unhistneeded);
        }
        return changed;
    }
    
    /**
     * Overwrites the flags of the pointed bond with those of the given bond.
     * @return true if the bond has been changed
     */
    private boolean overwriteBond(BondPO pnto, MolBond source) {
        // The graph and its counter are captured before the edit for the last-state comparison in
        // unhistorizeIfNeeded.
        MoleculeGraph mol0 = medit.getDocument().getMainMoleculeGraph();
        long grinvcc0 = mol0.getGrinvCC();
        
        boolean changed = false;
        MolBond target = pnto.getBond();
        int f = source.getFlags();
        // Equal flags, or a bond the editor cannot find, mean no edit and a false result.
        if (target.getFlags() != f) {
            int i = medit.indexOf(target);
            if (i >= 0) {
                boolean histenabled = medit.setHistorizeEnabled(false);
                medit.abEdit(MolEditor.BOND_FLAGS, i, f);
                medit.setHistorizeEnabled(histenabled);
                changed = true;
            }
        }
        if (changed) {
            unhistorizeIfNeeded(mol0, grinvcc0, false);
        }
        return changed;
    }

    /**
     * Returns {changed, unhistneeded}. A plain atom sets no limit, because n stays at
     * Integer.MAX_VALUE. An S-group atom allows only as many target bonds as its group has free
     * legal attach atoms: with 2 such atoms, a target with 3 bonds is refused and {false, false}
     * is returned.
     */
    private boolean[] replaceAtom(MoleculeGraph mol, MolAtom source, MolAtom target) {
        int n = Integer.MAX_VALUE; // No of unbonded legal attach atoms
        if (source instanceof SgroupAtom) {
            SgroupAtom sa = (SgroupAtom)source;
            SuperatomSgroup sg = sa.getSgroup();
            MolAtom[] attach = sg.getFreeLegalAttachAtoms();
            n = attach.length;
        }
        if (target.getBondCount() <= n) {
            // The source takes the target's location before the merge, and its valence is checked
            // after the merge. The pointed object is set to the source, so setLastState records
            // the merged atom.
            source.setLocation(target.getLocation());
            mol.mergeNodes(source, target); // only call this if the bondcount is OK
            source.valenceCheck();
            target = source;
            medit.setPointedObject(new AtomPO(source));
            return new boolean[]{true, true};
        }
        return new boolean[] {false, false};
    }
    
    private void unhistorizeIfNeeded(MoleculeGraph mol0, long grinvcc0, boolean unhistneeded) {
        // setLastState runs after every change, whether or not unhistorize was called.
        if (unhistneeded || isLastState(mol0, grinvcc0)) {
            medit.unhistorize();
        }
        setLastState();
    }
    
    /**
     * All three checks compare identity with ==, not equals.
     */
    private boolean isLastState(MoleculeGraph mol0, long grinvcc0) {
        PointedObject po = medit.getPointedObject();
        return lastPointedObject == po && lastMoleculeGraph == mol0 && lastGrinvCC == grinvcc0;
    }
    
    private void setLastState() {
        PointedObject po = medit.getPointedObject();
        MoleculeGraph m = medit.getDocument().getMainMoleculeGraph();
        lastPointedObject = po;
        lastMoleculeGraph = m;
        lastGrinvCC = m.getGrinvCC();
    }
    
    
}

/*
 * Base class for sketch modes that select atoms, bonds, S-groups and graphical objects, and that
 * move or rotate the selection. A press in buttonDown either starts selection in a focused text
 * box, picks the pointed object, starts a rubber-band selection, or copies the current selection
 * into the editor's curfrag for moving. Drags in pointerDrag extend the text cursor, move a data
 * S-group label, move the curfrag or grow the selection. buttonUp then finishes whichever of these
 * buttonDown started. The selectingText flag and the editor's curfrag and move-mode flags carry
 * the state from press to release, so the three calls are expected in the order press, drags,
 * release.
 */
package beldetia.marvin.sketch;

import beldetia.struc.CGraph;
import beldetia.struc.CNode;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.DataSgroup;

import java.awt.Graphics2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 *
 * <p>Common functions for the selection sketch modes
 */
public abstract class AbstractSelectSM extends SketchMode {

    /**
     * Helper that runs the area selection and paints its temporary shapes; each mode instance has
     * its own copy.
     */
    protected SelectUtil selectUtil;
    /**
     * Set by buttonDown when the press landed at a valid position in the focused text box, read by
     * pointerDrag, and cleared by buttonUp only when the release also lands at a valid position.
     */
    protected boolean selectingText;

    public AbstractSelectSM(MolEditor e) {
        super(e);
        selectUtil = new SelectUtil(e);
    }

    public AbstractSelectSM(AbstractSelectSM so) {
        super(so);
        // The helper is cloned so the copied mode and the source don't share selection state.
        selectUtil = (SelectUtil)so.selectUtil.clone();
    }
    
    protected abstract void beginSelection();
    protected abstract boolean isSelecting();

    @Override
    public boolean isSelector() {
        return true;
    }

    @Override
    public boolean pointerDrag(int modifiers) {
        // Checks are made in priority order and the first one that handles the drag wins: text
        // cursor, then data label, then curfrag move or rotation, then area selection.
        MolEditor med = getEditor();
        if (selectingText) {
            MTextBox t = med.getFocusedMTextBox();
            if (t!=null) {
                DPoint3 ptr = med.getPointerPos();
                // Passing true appears to extend the text range, as opposed to the false used on
                // press; a negative index means the pointer is outside the text, and the drag
                // falls through to the other cases.
                int i = t.determinePosition(ptr, true);
                if (i>=0) {
                    t.setCursorPos(i, true);
                    return true;
                }
            }
        }
        if (med.isDataSgroupLabelMoving()) {
            if (med.moveDataSgroupLabel()) {
                return true;
            }
        }
        if (med.moveOrRotateCurfrag(false)) {
            return true;
        } else if (isSelecting()) {
            boolean dirty = false;
            // A drag without Shift starts a fresh selection, so the old one is cleared first; with
            // Shift the new area is added to the existing selection.
            if (!isShiftDown(modifiers) && !getEditor().getSelectionDocument().isEmpty()) {
                getEditor().edit0(MolEditor.UNSELECTALL); // unselect
                dirty = true;
            }
            // The non-short-circuit | makes doS run even when the unselect already made the view
            // dirty.
            return dirty | selectUtil.doS();
        }
        return false;
    }

    /**
     * The mode lets the pointer hit atoms, bonds, S-groups and other objects alike, so any of them
     * can be picked.
     */
    @Override
    public boolean canPointToAtom() {
        return true;
    }
    @Override
    public boolean canPointToBond() {
        return true;
    }
    @Override
    public boolean canPointToSgroup() {
        return true;
    }
    @Override
    public boolean canPointToMObject() {
        return true;
    }
    
    @Override
    public int buttonDown(boolean dblClick, int modifiers) {
        MolEditor med = getEditor();
        MSelectionDocument seldoc = med.getSelectionDocument();
        // In persistent move mode, presses never go to a text box, so the whole press moves or
        // rotates.
        if (!med.isMoveModePersistent()) {
            MTextBox t = med.getFocusedMTextBox();
            if (t != null) {
                DPoint3 ptr = med.getPointerPos();
                int i = t.determinePosition(ptr, false);
                if (i >= 0) {
                    t.setCursorPos(i, false);
                    selectingText = true;
                    return 1;
                }
            }
        }
        Molecule mol = med.getMol();
        SelectionMolecule selmol = med.getSelectionMolecule();
        // The molecule lock is held across reading the pointed object and building the curfrag, so
        // the structure doesn't change between the two.
        synchronized (mol.getLock()) {
            PointedObject po = med.getPointedObject();
            // Picking happens when the mode isn't persistent and the curfrag can neither be
            // rotated nor moved, or when the pointer is on an object that is selectable inside.
            // Otherwise the press starts a move or rotation of the current selection.
            if (!med.isMoveModePersistent() && ((!med.canRotCurfrag && !med.canMovCurfrag) ||
                    (po!=null && po instanceof MObjectPO && ((MObjectPO)po).getMObject().isInternalSelectable()))) {
                if (po!=null) {
                    if (po instanceof AtomPO) {
                        buttonDownOnAtom(((AtomPO)po).getAtom(), modifiers);
                    } else if (po instanceof BondPO) {
                        buttonDownOnBond(((BondPO)po).getBond(), modifiers);
                    } else if (po instanceof SgroupPO) {
                        buttonDownOnSgroup(
                                ((SgroupPO)po).getSgroup(),
                                modifiers,
                                ((SgroupPO)po).isDataLabelPointed);
                    } else if (po instanceof MObjectPO) {
                        buttonDownOnObject(((MObjectPO)po).getMObject(), modifiers);
                    } // else nothing to do
                } else {
                    // An empty spot starts an area selection, which pointerDrag grows and
                    // endSelection ends.
                    beginSelection();
                }
            } else {

                if (!med.isMoveModePersistent()) {
                    // 2: rotating, 1: moving, 0: none
                    med.setMoveMode((med.canRotCurfrag) ? 2 :
                        (med.canMovCurfrag) ? 1 : 0,
                        false);
                }

                // The selection's edges are regenerated before the copy, so the curfrag graph gets
                // the current bonds between the selected atoms.
                selmol.regenEdges();
                med.setCurfrag(MolEditor.createSelectionDoc(med.getDocument()));
                MDocument cf = med.getCurfrag();
                selmol.clonelesscopy(cf.getMainMoleculeGraph());
                for (int i = 0; i < seldoc.getObjectCount(); ++i) {
                    MObject o = seldoc.getObject(i);
                    // Chemical structures already come across in the molecule graph copied above;
                    // only the other selected objects are added one by one.
                    if (!(o instanceof MChemicalStruct)) {
                        cf.addObject(o);
                    }
                }
            }
            if (dblClick) {
                handleDoubleClick(modifiers);
            }
        }
        return 0;
    }

    /**
     * If one double-clicks, the whole fragment should be selected.
     */
    protected void handleDoubleClick(int modifiers) {
        selectFragment();
    }
    
    /**
     * If one double-clicks, the whole fragment should be selected.
     */
    protected final void selectFragment() {
        // Picks the whole connected fragment under the pointer, or a graphical object if no atom
        // or bond is near, and toggles its selection.
        final MolEditor med = getEditor();
        MSelectionDocument seldoc = med.getSelectionDocument();
        Molecule mol = med.getMol();
        synchronized (mol.getLock()) {
            SelectionMolecule selmol = med.getSelectionMolecule();
            // Any pending move or rotation and the old curfrag are dropped, so the double click
            // only changes the selection.
            med.canMovCurfrag = med.canRotCurfrag = false;
            med.setMoveMode(0, false);
            med.clearCurfrag();
            seldoc.selectAllObjects(false);
            selectUtil.selPoly = null;
            selectUtil.selRect = null;

            DPoint3 ptr = med.getPointerPos();
            // The hit radius is the stick distance times 1.54; for example, a stick distance of
            // 1.0 gives a radius of 1.54.
            double sr = med.getStickdst() * 1.54;
            MolAtom[] potatoms = mol.getAtomArray();
            CTransform3D trot = med.getPainter().getRTransform();
            CNode a = MolJoin.findNearAtom(potatoms, ptr.x, ptr.y, sr, true, trot);
            MObject pobj = null;
            boolean selectedPointingAtABond = false;
            MolBond pointedBond = null;
            // If no atom is near but an S-group is pointed, its first atom stands in for the
            // fragment; an S-group with no atoms leaves a null.
            if (a==null && med.getPointedObject() instanceof SgroupPO) {
                Sgroup sgroup = (Sgroup)med.getPointedObject().getContainedObject();
                if (sgroup.getAtomCount() > 0) {
                    a = sgroup.getAtom(0);
                }
            }
            if (a == null) {
                MolBond[] potbonds = mol.getBondArray();
                if ((pointedBond = MolJoin.findNearBond(potbonds, ptr.x, ptr.y, sr, trot)) != null) {
                    a = pointedBond.getNode1();
                    // The flag only notes that the atom came from a bond hit, so the toggle test
                    // below can skip that bond's two atoms.
                    selectedPointingAtABond = a != null;
                }
            }
            if (a == null) {
                // A single-element array is passed so findObjectAt can report a distance; the
                // value isn't used here.
                double[] dist = new double[1];
                pobj = med.findObjectAt(ptr.x, ptr.y, dist);
            } //else nothing to do
            if (a != null) {
                MoleculeGraph frag = MolEditor.createSelectionMol(mol);
                CGraph pmol = a.getParent();
                // findFrag fills frag with every atom connected to a, starting from a's index in
                // its parent graph.
                pmol.findFrag(pmol.indexOf(a), frag);
                // Whether another atom of the fragment is already selected
                // (the atoms of the pointed bond are not counted).
                // This makes selection and unselection work in a toggle mode.
                boolean hasSelected = false;
                if (selectedPointingAtABond && pointedBond != null) {
                    int selAtom1 = selmol.indexOf(pointedBond.getAtom1());
                    int selAtom2 = selmol.indexOf(pointedBond.getAtom2());
                    int idx;
                    for (int i = 0; i < frag.getAtomCount() && !hasSelected; ++i) {
                        idx = selmol.indexOf(frag.getAtom(i));
                        hasSelected = idx >= 0 && idx != selAtom1 && idx != selAtom2;
                    }
                } else {
                    for (int i = 0; i < frag.getAtomCount() && !hasSelected; ++i) {
                        hasSelected = selmol.indexOf(frag.getAtom(i)) >= 0;
                    }
                }
                // If we pointed at a not selected atom while some parts were selected,
                // then we will select the whole component in any case.
                boolean isPointedAtomSelected = selmol.indexOf(a) >= 0;
                // For example, in a fragment of atoms A, B and C with only A selected, a double
                // click on A unselects all three. A double click on B fuses all three into the
                // selection, and with nothing selected the fragment is always fused.
                if (hasSelected && isPointedAtomSelected) {
                    for (int i = 0; i < frag.getAtomCount(); ++i) {
                        med.unselectAtom(frag.getAtom(i));
                    }
                } else {
                    selmol.fuse(frag);
                }
            } else if (pobj!=null && !seldoc.contains(pobj)) {
                seldoc.addObject(pobj);
            }
            med.select();
        }
    }

    @Override
    public int buttonUp(int modifiers, boolean doHist) {
        MolEditor med = getEditor();
        MDocument doc = med.getDocument();
        doc.setDraggedObject(null);
        MTextBox t = med.getFocusedMTextBox();
        // If the release is outside the text, selectingText stays set and the release is handled
        // like any other below.
        if (!med.isMoveModePersistent() && t!=null && selectingText) {
            DPoint3 ptr = med.getPointerPos();
            int i = t.determinePosition(ptr, false);
            if (i >= 0) {
                t.setCursorPos(i, true);
                selectingText = false;
                return 1;
            }
        }

        int ret = 0;
        Object molLock = med.getMol().getLock();
        
        MDocument seldoc = med.getSelectionDocument();
        MoleculeGraph selmol = seldoc.getMainMoleculeGraph();
        
        // Ending a label move records one history step for the whole drag.
        if( med.isDataSgroupLabelMoving() ) {
            med.setDataSgroupLabelMoving(false);
            med.setDataSgroupObject(null);
            med.historize();
            ret = 0;
        } else if (!med.isMoveModePersistent() && med.getCurfrag().isEmpty() && isSelecting()) {
            ret = endSelection(modifiers);
        } else {
            if (med.curfragMoved) {
                synchronized (molLock) { //lock the two mols
                    // The moved curfrag is joined into the structure; a non-null result replaces
                    // the curfrag before the pointed atom or bond is worked out from it.
                    MDocument scf = med.join(med.getCurfragJoin(), med.getCurfrag(), 9);
                    if (scf!=null) {
                        med.setCurfrag(scf);
                    }
                    med.restoreNonReactionIfPossible();
                    med.rebuildReaction();

                    MDocument cf = med.getCurfrag();
                    MoleculeGraph mcf = cf.getMainMoleculeGraph();
                    // If the moved part is still inside the selection, nothing stays pointed;
                    // otherwise a moved single atom or single bond becomes the pointed object.
                    if (selmol.contains(mcf)) { // the curfrag is contained by the selection
                        med.setPointedObject(null);
                        med.setPntbond(null);
                    } else {
                        if (mcf.isAtom()) {
                            MolAtom a = mcf.getAtom(0);
                            med.setPointedObject(new AtomPO(a));
                        } else {
                            med.setPointedObject(null);
                        }
                        med.setPntbond(mcf.isBond() ? mcf.getBond(0) : null);
                    }
                    med.dragged = false;
                } //endsynchronized mol
                // The caller decides through doHist whether this move is stored as a history step.
                if (doHist) {
                    med.historize();
                }
                ret = 2;
            } else if (med.isMoveModePersistent()) {
                // A persistent mode that was pressed but not dragged drops back to move mode 0.
                if (!med.dragged) {
                    med.setMoveMode(0, false);
                }
            } else {
                handleButtonRelease(modifiers);
            }
            if (!med.isMoveModePersistent()) {
                med.clearCurfrag();
            }
        }
        // Move flags are reset after every release unless the mode is persistent, so the next
        // press computes them afresh.
        if (!med.isMoveModePersistent()) {
            med.canMovCurfrag = med.canRotCurfrag = false;
            med.setMoveMode(0, false);
        }
        med.dragged = false;
        med.invokeSelectionChangedEvent();
        return ret;
    }
    
    /**
     * Turns a click without a drag into a selection change, based on what buttonDown put into the
     * curfrag.
     */
    protected void handleButtonRelease(int modifiers) {
        MolEditor med = getEditor();
        Object molLock = med.getMol().getLock();
        MDocument seldoc = med.getSelectionDocument();
        MoleculeGraph selmol = seldoc.getMainMoleculeGraph();
        synchronized (molLock) {
            MDocument cf = med.getCurfrag();
            for (int i = 0; i < cf.getObjectCount(); ++i) {
                MObject o = cf.getObject(i);
                if (o instanceof MChemicalStruct) {
                    MChemicalStruct mm = (MChemicalStruct) o;
                    MoleculeGraph m = mm.getMoleculeGraph();
                    int na = m.getAtomCount();
                    // A plain click on a structure that is already selected unselects its atoms;
                    // with Shift, or when it isn't yet selected, its atoms are added instead.
                    if (selmol.contains(m) && !isShiftDown(modifiers)) {
                        for (int j = 0; j < na; ++j) {
                            MolAtom a = m.getAtom(j);
                            selmol.removeNode(a);
                        }
                    } else if (na != 0) {
                        for (int j = 0; j < na; ++j) {
                            MolEditor.selectNode(m.getAtom(j), selmol);
                        }
                        unselectSubSelection();
                    }
                } else if (!seldoc.contains(o)) {
                    seldoc.addObject(o);
                }
            }
            med.select();
        } //endsynchronized mol
    }

    /**
     * Ends the area selection and returns 1 when a click without a drag and without Shift cleared
     * the whole selection; otherwise it returns 0.
     */
    protected int endSelection(int modifiers) {
        int ret = 0;
        selectUtil.endS();
        if (!getEditor().isDragged() && !isShiftDown(modifiers)) {
            getEditor().edit0(MolEditor.UNSELECTALL); // unselect
            ret = 1;
        }
        return ret;
    }
    
    private boolean isShiftDown(int modifiers) {
        // Tests only the Shift bit, so other modifier bits in the mask don't matter here.
        return (modifiers & MolEditor.MOD_SHIFT)!=0; // shift modifier bit
    }

    @Override
    public boolean containedObjectEquals(SketchMode o) {
        // Two modes are equal only when they are of the same runtime class; their selection state
        // isn't compared.
        return o!=null && o.getClass()==getClass();
    }

    @Override
    public boolean pointerCopyDrag(int mod) {
        return true;
    }

    @Override
    public boolean pointerMove(int modifiers) {
        return false;
    }

    
    @Override
    public void reset() {
        selectUtil.reset();
    }

    @Override
    public void paintTemps1(Graphics2D g) {
        selectUtil.paintTemps1(g);
    }
    
    @Override
    public void prepareMolPaint() {
        selectUtil.prepareMolPaint();
    }
    
    @Override
    public SelectUtil getSelectUtil() {
        return selectUtil;
    }
    
    private void writeObject(ObjectOutputStream oos) throws IOException {
        // A leading version byte of 0 is written; only the helper follows it, so selectingText
        // isn't stored and is false after reading.
        oos.writeByte(0);
        oos.writeObject(selectUtil);
    }
    
    private void readObject(ObjectInputStream ois)
            throws ClassNotFoundException, IOException
    {
        int version = ois.readByte();
        // Streams from a later format, with a version byte above 0, are rejected before the helper
        // is read.
        if (version>0) {
            throw new IOException(
                    "Cannot deserialize sketcher object with future version (" +
                    version + ")"
            );
        }
        selectUtil = (SelectUtil)ois.readObject();
    }

    protected void buttonDownOnAtom(MolAtom a, int modifiers) {
        MolEditor med = getEditor();
        boolean wasSelected;
        wasSelected = a.isSelected();
        // The modifier mask must match exactly, so a press with any other extra modifier does
        // nothing here.
        if (modifiers==(MolEditor.MOD_BUTTON1|MolEditor.MOD_SHIFT)) { // button 1 + shift
            if (wasSelected) {
                med.unselectAtom(a);
            } else {
                // A Shift-click toggles the atom in the selection right away and drops the
                // curfrag, so the release has nothing to move.
                MolEditor.selectNode(a, med.getSelectionMolecule());
                unselectSubSelection();
            }
            med.clearCurfrag();
            //----endof shift selection
        } else if (modifiers==MolEditor.MOD_BUTTON1) { // button 1
            // A plain click replaces the selection with a new curfrag holding only this atom;
            // handleButtonRelease later selects it, or buttonUp joins it if it was moved.
            med.unselect();
            med.setCurfrag(MolEditor.createSelectionDoc(med.getDocument()));
            MoleculeGraph mcf = med.getCurfrag().getMainMoleculeGraph();
            MolEditor.selectNode(a, mcf);
            unselectSubSelection();
        }
    }

    protected void buttonDownOnBond(MolBond b, int modifiers) {
        MolEditor med = getEditor();
        MolAtom a1 = b.getAtom1();
        MolAtom a2 = b.getAtom2();
        // The bond counts as selected only if both ends are selected; a Shift-click on a bond with
        // one selected end selects both.
        boolean wasSelected = a1.isSelected() && a2.isSelected();
        if (modifiers==(MolEditor.MOD_BUTTON1|MolEditor.MOD_SHIFT)) { // button 1 + shift
            if (wasSelected) {
                med.unselectAtom(a1);
                med.unselectAtom(a2);
            } else {
                MolEditor.selectNode(a1, med.getSelectionMolecule());
                MolEditor.selectNode(a2, med.getSelectionMolecule());
                unselectSubSelection();
            }
            med.clearCurfrag();
            //----endof shift selection
        } else if (modifiers==MolEditor.MOD_BUTTON1) { // button 1
            med.unselect();
            med.setCurfrag(MolEditor.createSelectionDoc(med.getDocument()));
            MoleculeGraph mcf = med.getCurfrag().getMainMoleculeGraph();
            MolEditor.selectNode(a1, mcf);
            MolEditor.selectNode(a2, mcf);
            unselectSubSelection();
        }
    }

    protected void buttonDownOnSgroup(Sgroup sg, int modifiers,
            boolean isDataLabelPointed) 
    {
        MolEditor med = getEditor();
        // All member atoms must be selected for the group to count as selected. An S-group with no
        // atoms counts as selected, and its Shift-click changes nothing.
        boolean wasSelected = true;
        for (int i = 0; i < sg.getAtomCount(); ++i) {
            wasSelected &= sg.getAtom(i).isSelected();
        }
        if (modifiers==(MolEditor.MOD_BUTTON1|MolEditor.MOD_SHIFT)) { // button 1 + shift
            if (wasSelected) {
                for (int i = 0; i < sg.getAtomCount(); ++i) {
                    MolAtom a = sg.getAtom(i);
                    med.unselectAtom(a);
                }
            } else {
                for (int i = 0; i < sg.getAtomCount(); ++i) {
                    MolAtom a = sg.getAtom(i);
                    MolEditor.selectNode(a, med.getSelectionMolecule());
                    unselectSubSelection();
                }
            }
            med.clearCurfrag();
            //----endof shift selection
        } else if (modifiers==MolEditor.MOD_BUTTON1) { // button 1
            if (isDataLabelPointed) {
                // The label flag is expected only on data S-groups, so the cast relies on the
                // pointed-object code.
                DataSgroup dsg = (DataSgroup)sg;
                if (dsg.isDataDetached()) {
                    med.unselect();
                    med.setDataSgroupLabelMoving(true);
                    med.setDataSgroupObject(dsg);
                    // A detached label starts a label move instead of a fragment move, and no
                    // curfrag is built; pointerDrag and buttonUp then handle the label.
                    return;
                }
            }
            med.unselect();
            med.setCurfrag(MolEditor.createSelectionDoc(med.getDocument()));
            MoleculeGraph mcf = med.getCurfrag().getMainMoleculeGraph();
            for (int i = 0; i < sg.getAtomCount(); ++i) {
                MolAtom a = sg.getAtom(i);
                MolEditor.selectNode(a, mcf);
                unselectSubSelection();
            }
            // Edges are regenerated after the atoms are added, so the bonds among the group's
            // atoms are part of the curfrag.
            mcf.regenEdges();
        }
    }

    protected void buttonDownOnObject(MObject o, int modifiers) {
        MolEditor med = getEditor();
        boolean wasSelected = o.isSelected();
        MDocument seldoc = med.getSelectionDocument();
        if (modifiers==(MolEditor.MOD_BUTTON1|MolEditor.MOD_SHIFT)) { // button 1 + shift
            if (wasSelected) {
                seldoc.removeObject(o);
                o.setSelected(false);
            } else {
                boolean contains = false;
                // The loop runs from the end because removeObject(i) shifts the later entries;
                // going forward would skip the entry after each removal.
                for (int i = seldoc.getObjectCount()-1; i>=0 ; --i) {
                    MObject oo = seldoc.getObject(i);
                    // Selected children of o are replaced by o itself, while o is not added again
                    // when it or one of its ancestors is already selected.
                    if (oo.isChildOf(o)) {
                        seldoc.removeObject(i);
                    } else if (o==oo || o.isChildOf(oo)) {
                        contains = true;
                    }
                }
                if (!contains) {
                    seldoc.addObject(o);
                    unselectSubSelection();
                }
            }
            med.updateFocus();
            med.clearCurfrag();
            //----endof shift selection
        } else if (modifiers==MolEditor.MOD_BUTTON1) { // button 1
            PointedObject po = med.getPointedObject();
            MObject mo = med.getTheSelectedMObject();
            // The selection is kept only when the pointed object is a child of the single selected
            // object; any other plain click clears it first.
            if (po == null || mo == null || !(po instanceof MObjectPO) 
                    || !((MObjectPO)po).getMObject().isChildOf(mo)) 
            {
                med.unselect();
            }
            // A press on a reaction arrow's midpoint builds no curfrag, so the arrow isn't dragged
            // as a whole.
            if(!med.isReactionArrowMidPoint(o)) {
                med.setCurfrag(MolEditor.createSelectionDoc(med.getDocument()));
                med.getCurfrag().addObject(o);
                MDocument doc = med.getDocument();
                doc.setDraggedObject(o);
            }
        }
    }

    /**
     * Clears the object holding a sub-selection in both the document and the selection document,
     * so a new whole-object selection replaces any selection inside an object.
     */
    private void unselectSubSelection() {        
        getEditor().getDocument().setObjectContainingSelection(null);
        getEditor().getSelectionDocument().setObjectContainingSelection(null);
    }
}

/*
 * Selection mode that selects whole fragments. A drag always uses a rectangle, and when a
 * selection ends or the mode is notified, any fragment with only some atoms selected is unselected
 * completely. Shift with button 1 on an atom or bond, or a release without that combination and
 * not over an Sgroup, calls selectFragment; other cases go to the superclass. Double-clicks are
 * ignored.
 */
package beldetia.marvin.sketch;

import beldetia.struc.CGraph;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;

import java.awt.event.InputEvent;

public class StructureSelectSM extends AbstractSelectSM {
    public StructureSelectSM(MolEditor e) {
        super(e);
    }

    public StructureSelectSM(StructureSelectSM so) {
        super(so);
    }

    protected void beginSelection() {
        this.getSelectUtil().beginRectangleSelection();
    }

    protected int endSelection(int flags) {
        // Returns 1 whatever the superclass returned.
        super.endSelection(flags);
        clearSelection();
        return 1;
    }

    public void setNotifiy() {
        super.setNotifiy();
        clearSelection();
    }

    /**
     * Clears any partially selected fragments.
     */
    private void clearSelection() {
        // The scan runs under the molecule's lock, so the selection is not changed by another
        // thread while fragments are checked.
        synchronized (getEditor().getMol().getLock()) {
            Molecule mol = this.getEditor().getMol();
            CGraph [] tmp = mol.getGraphUnion().findFrags(SelectionMolecule.class);

            SelectionMolecule [] frags = new SelectionMolecule[tmp.length];
            System.arraycopy(tmp, 0, frags, 0, tmp.length);
            for (int i = 0; i < frags.length; i++) {
                if (isPartiallySelected(frags[i])) {
                    clearSelection(frags[i]);
                }
            }
        }
    }

    private void clearSelection(SelectionMolecule fragment) {
        MolAtom [] atoms = fragment.getAtomArray();
        for (int j = 0; j < atoms.length; j++) {
            getEditor().unselectAtom(atoms[j]);
        }
    }

    /**
     * Stops as soon as both a selected and an unselected atom have been seen: with three atoms
     * where the first is selected and the second is not, the loop ends after the second and
     * returns true. An empty fragment, or one that is all selected or all unselected, gives false.
     */
    private boolean isPartiallySelected(SelectionMolecule fragment) {
        boolean hasSelected = false;
        boolean hasUnselected = false;
        for (int i = 0; i < fragment.getAtomCount(); i++) {
            boolean selected = (getEditor().getSelectionMolecule().indexOf(fragment.getAtom(i)) != -1);
            hasSelected |= selected;
            hasUnselected |= !selected;
            if (hasSelected && hasUnselected) {
                break;
            }
        }
        return hasSelected && hasUnselected;
    }
    
    protected boolean isSelecting() {
        // Only an active rectangle counts; a lasso does not.
        return this.getSelectUtil().selRect != null;
    }

    protected void handleButtonRelease(int modifiers) {
        // A release selects the fragment unless shift and button 1 are held or an Sgroup is
        // pointed; those cases use the superclass handling.
        if (!isShiftButton1(modifiers) && !(getEditor().getPointedObject() instanceof SgroupPO)) {
            selectFragment();
        } else {
            super.handleButtonRelease(modifiers);
        }
    }

    protected void buttonDownOnAtom(MolAtom atom, int modifiers) {
        if (isShiftButton1(modifiers)) {
            selectFragment();
        } else {
            super.buttonDownOnAtom(atom, modifiers);
        }
    }
    
    protected void buttonDownOnBond(MolBond bond, int modifiers) {
        if (isShiftButton1(modifiers)) {
            selectFragment();
        } else {
            super.buttonDownOnBond(bond, modifiers);
        }
    }
    
    protected void buttonDownOnSgroup(Sgroup sgroup, int modifiers, boolean isDataLabelPointed) {
        super.buttonDownOnSgroup(sgroup, modifiers, isDataLabelPointed);
    }

    /**
     * Left empty so that a double-click does nothing in this mode.
     */
    protected void handleDoubleClick(int modifiers) {
        // superclass handling disabled
    }

    public Object clone() {
        return new StructureSelectSM(this);
    }

    /**
     * Check whether the user has pressed the shift button and the left mouse
     * button together.
     */
    private boolean isShiftButton1(int modifiers) {
        // Exact equality: any extra modifier, such as control, or shift without the button 1 mask,
        // gives false.
        return modifiers == (InputEvent.SHIFT_MASK | InputEvent.BUTTON1_MASK);
    }
}

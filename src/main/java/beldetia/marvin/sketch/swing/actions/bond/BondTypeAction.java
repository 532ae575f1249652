/*
 * Bond-type toggle actions for the sketch editor: each nested subclass pairs one flag value with a
 * test for whether a bond already has that type, and BondTypeAction supplies the shared logic.
 * isEnabledFor and isSelected look at every bond of the selected molecule, so a toggle shows as on
 * only when all bonds match. actionPerformed then rewrites every bond's flags through
 * setBondFlagForAll. The editor's history is paused during that loop. The template molecule held
 * in mol decides whether the editor allows the action at all, which gates menus, popups and
 * enablement alike.
 */
package beldetia.marvin.sketch.swing.actions.bond;

import beldetia.marvin.sketch.BondSM;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionToggleAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.DynamicMenuProvider;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import javax.swing.Action;

public abstract class BondTypeAction extends AbstractSelectionToggleAction implements PopupActionProvider, DynamicMenuProvider {

    /**
     * Template molecule built by the subclass constructor from BondSM.createBondMol; it is only
     * ever passed to the editor's isAllowed check.
     */
    private Molecule mol;

    /**
     * Gives the dynamic menu this action alone when the editor allows its template, and an empty
     * array otherwise, so a disallowed type adds no menu item.
     */
    public Action[] getMenuItems() {
        if (isAllowed()) {
            return new Action[]{this};
        }
        return new Action[0];
    }

    /**
     * The panel-bound form calls stateChanged right away so the enabled and selected state reflect
     * the current selection; the panel-less form skips this.
     */
    protected BondTypeAction(SketchPanel panel, Molecule mol) {
        super(panel, true);
        this.mol = mol;
        stateChanged();
    }

    protected BondTypeAction(Molecule mol) {
        super(true);
        this.mol = mol;
    }

    /**
     * Returns null, meaning no popup item, when the context holds no selection document or the
     * editor disallows the template. Otherwise it delegates to the inherited overload with the
     * document's main molecule graph as the value.
     */
    public Action createLocalInstance(Context context) {
        MSelectionDocument selection = (MSelectionDocument) context.lookup(MSelectionDocument.class);
        if (selection != null && isAllowed()) {
            return createLocalInstance(selection.getMainMoleculeGraph());
        }
        return null;
    }

    /**
     * History is switched off while each bond is rewritten, so the changes are not recorded one by
     * one. The finally block restores the earlier setting and calls historize once, even if a bond
     * update throws.
     */
    protected void setBondFlagForAll(MoleculeGraph molecule, int flag, boolean keepStereo2Care) {
        boolean historizeEnabled = getEditor().setHistorizeEnabled(false);
        try {
            for (int i = 0; i < molecule.getBondCount(); i++) {
                setBondFlag(molecule.getBond(i), flag, keepStereo2Care);
            }
        } finally {
            getEditor().setHistorizeEnabled(historizeEnabled);
            getEditor().historize();
        }
    }

    protected void setBondFlag(MolBond bond, int flag, boolean keepStereo2Care) {
        // clear the type and stereo bits before applying the new flag
        int newFlags = bond.getFlags() & ~0x3ff;
        // Example: old flags 0x7c3 with flag 17 give 0x400 after masking and 0x411 after the OR,
        // so only the upper bits of the old value survive.
        newFlags |= flag;

        // When true, the old STEREO2_CARE bit is OR-ed back in, so it is kept even if the 0x3ff
        // mask cleared it.
        if (keepStereo2Care) {
            newFlags |= bond.getFlags() & MolBond.STEREO2_CARE;
        }
        getPanel().getCanvas().setBondFlags(bond, newFlags);
    }

    protected abstract boolean isSelected(MolBond bond, int stereo1, int stereo2);

    @Override
    protected boolean isSelected(Object value) {
        if (value != null && isEnabledFor(value)) {
            MoleculeGraph molecule = (MoleculeGraph) value;
            if (molecule.getBondCount() == 0) {
                return false;
            }
            for (int i = 0; i < molecule.getBondCount(); i++) {
                MolBond bond = molecule.getBond(i);
                // stereo1 is the flags masked with STEREO1_MASK. stereo2 keeps the three bits of
                // 0x1c0, so it can only be a sum of 64, 128 and 256.
                if (!isSelected(bond, bond.getFlags() & MolBond.STEREO1_MASK, bond.getFlags() & 0x1c0)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    protected Object getSelection() {
        return getSelectionMolecule();
    }

    @Override
    protected boolean isEnabledFor(Object o) {
        // A non-null value that is not a MoleculeGraph throws ClassCastException here. A molecule
        // with no bonds disables the action.
        return getEditor() != null && isAllowed() && o != null && ((MoleculeGraph) o).getBondCount() > 0;
    }

    /**
     * getEditor() is checked first because the panel-less constructor can leave the action with no
     * editor yet.
     */
    private boolean isAllowed() {
        return getEditor() != null && getEditor().isAllowed(mol);
    }


    /**
     * Matches only bonds with zero stereo values, no coordinate flag and type 0. Applying it
     * writes flag 0 and keeps STEREO2_CARE.
     */
    public static final class Any extends BondTypeAction {

        public Any() {
            super(BondSM.createBondMol(0));
        }

        @Override
        protected boolean isSelected(MolBond bond, int stereo1, int stereo2) {
            return stereo1 == 0
                    && stereo2 == 0
                    && !bond.isCoordinate()
                    && bond.getType() == 0;
        }

        @Override
        protected void actionPerformed(Object value) {
            setBondFlagForAll((MoleculeGraph) value, 0, true);
        }
    }

    /**
     * Unlike most subclasses, Single and SingleOrAromatic pass false for keepStereo2Care, so the
     * old STEREO2_CARE bit is not OR-ed back in.
     */
    public static final class Single extends BondTypeAction {

        public Single() {
            super(BondSM.createBondMol(1));
        }

        @Override
        protected boolean isSelected(MolBond bond, int stereo1, int stereo2) {
            return stereo1 == 0
                    && stereo2 == 0
                    && !bond.isCoordinate()
                    && bond.getType() == 1;
        }

        @Override
        protected void actionPerformed(Object value) {
            setBondFlagForAll((MoleculeGraph) value, 1, false);
        }
    }

    public static final class Double extends BondTypeAction {

        public Double() {
            super(BondSM.createBondMol(2));
        }

        @Override
        protected boolean isSelected(MolBond bond, int stereo1, int stereo2) {
            return stereo1 == 0
                    && stereo2 == 0
                    && !bond.isCoordinate()
                    && bond.getType() == 2;
        }

        @Override
        protected void actionPerformed(Object value) {
            setBondFlagForAll((MoleculeGraph) value, 2, true);
        }
    }

    public static final class Triple extends BondTypeAction {

        public Triple() {
            super(BondSM.createBondMol(3));
        }

        @Override
        protected boolean isSelected(MolBond bond, int stereo1, int stereo2) {
            return stereo1 == 0
                    && stereo2 == 0
                    && !bond.isCoordinate()
                    && bond.getType() == 3;
        }

        @Override
        protected void actionPerformed(Object value) {
            setBondFlagForAll((MoleculeGraph) value, 3, true);
        }
    }

    public static final class Aromatic extends BondTypeAction {

        public Aromatic() {
            super(BondSM.createBondMol(4));
        }

        @Override
        protected boolean isSelected(MolBond bond, int stereo1, int stereo2) {
            return stereo1 == 0
                    && stereo2 == 0
                    && !bond.isCoordinate()
                    && bond.getType() == 4;
        }

        @Override
        protected void actionPerformed(Object value) {
            setBondFlagForAll((MoleculeGraph) value, 4, true);
        }
    }

    public static final class SingleOrDouble extends BondTypeAction {

        public SingleOrDouble() {
            super(BondSM.createBondMol(5));
        }

        @Override
        protected boolean isSelected(MolBond bond, int stereo1, int stereo2) {
            return stereo1 == 0
                    && stereo2 == 0
                    && !bond.isCoordinate()
                    && bond.getType() == 5;
        }

        @Override
        protected void actionPerformed(Object value) {
            setBondFlagForAll((MoleculeGraph) value, 5, true);
        }
    }

    public static final class SingleOrAromatic extends BondTypeAction {

        public SingleOrAromatic() {
            super(BondSM.createBondMol(6));
        }

        @Override
        protected boolean isSelected(MolBond bond, int stereo1, int stereo2) {
            return stereo1 == 0
                    && stereo2 == 0
                    && !bond.isCoordinate()
                    && bond.getType() == 6;
        }

        @Override
        protected void actionPerformed(Object value) {
            setBondFlagForAll((MoleculeGraph) value, 6, false);
        }
    }

    public static final class DoubleOrAromatic extends BondTypeAction {

        public DoubleOrAromatic() {
            super(BondSM.createBondMol(7));
        }

        @Override
        protected boolean isSelected(MolBond bond, int stereo1, int stereo2) {
            return stereo1 == 0
                    && stereo2 == 0
                    && !bond.isCoordinate()
                    && bond.getType() == 7;
        }

        @Override
        protected void actionPerformed(Object value) {
            setBondFlagForAll((MoleculeGraph) value, 7, true);
        }
    }

    /**
     * isSelected ignores getType and checks only that the bond is coordinate and both stereo
     * values are zero; applying it writes flag 9.
     */
    public static final class Coordinative extends BondTypeAction {

        public Coordinative() {
            super(BondSM.createBondMol(9));
        }

        @Override
        protected boolean isSelected(MolBond bond, int stereo1, int stereo2) {
            return stereo1 == 0
                    && stereo2 == 0
                    && bond.isCoordinate();
        }

        @Override
        protected void actionPerformed(Object value) {
            setBondFlagForAll((MoleculeGraph) value, 9, true);
        }
    }

    /**
     * The written flag 17 equals 16 | 1, matching the stereo1 value and the type that isSelected
     * compares. stereo2 and the coordinate flag are not tested.
     */
    public static final class SingleUp extends BondTypeAction {

        public SingleUp() {
            super(BondSM.createBondMol(17));
        }

        @Override
        protected boolean isSelected(MolBond bond, int stereo1, int stereo2) {
            return stereo1 == 16
                    && bond.getType() == 1;
        }

        @Override
        protected void actionPerformed(Object value) {
            setBondFlagForAll((MoleculeGraph) value, 17, true);
        }
    }

    /**
     * Same pattern as SingleUp: 33 equals 32 | 1.
     */
    public static final class SingleDown extends BondTypeAction {

        public SingleDown() {
            super(BondSM.createBondMol(33));
        }

        @Override
        protected boolean isSelected(MolBond bond, int stereo1, int stereo2) {
            return stereo1 == 32
                    && bond.getType() == 1;
        }

        @Override
        protected void actionPerformed(Object value) {
            setBondFlagForAll((MoleculeGraph) value, 33, true);
        }
    }

    /**
     * Same pattern again: 49 equals 48 | 1.
     */
    public static final class SingleWavy extends BondTypeAction {

        public SingleWavy() {
            super(BondSM.createBondMol(49));
        }

        @Override
        protected boolean isSelected(MolBond bond, int stereo1, int stereo2) {
            return stereo1 == 48
                    && bond.getType() == 1;
        }

        @Override
        protected void actionPerformed(Object value) {
            setBondFlagForAll((MoleculeGraph) value, 49, true);
        }
    }

    /**
     * stereo1 is ignored; a double bond matches only when stereo2 is exactly 192, that is 64 and
     * 128 set and 256 clear. Applying it writes 194, which is 192 + 2.
     */
    public static final class CisOrTrans extends BondTypeAction {

        public CisOrTrans() {
            super(BondSM.createBondMol(194));
        }

        @Override
        protected boolean isSelected(MolBond bond, int dummy, int stereo2) {
            return bond.getType() == 2
                    && stereo2 == 192;
        }

        @Override
        protected void actionPerformed(Object value) {
            setBondFlagForAll((MoleculeGraph) value, 194, true);
        }
    }

    /**
     * Matches double bonds whose stereo2 includes the 0x100 bit. Applying it writes 258, which is
     * 256 + 2.
     */
    public static final class CisOrTransOrUnspec extends BondTypeAction {

        public CisOrTransOrUnspec() {
            super(BondSM.createBondMol(450));
        }

        @Override
        protected boolean isSelected(MolBond bond, int dummy, int stereo2) {
            return bond.getType() == 2
                    && stereo2 != 192
                    && (stereo2 & 0x100) != 0;
        }

        @Override
        protected void actionPerformed(Object value) {
            setBondFlagForAll((MoleculeGraph) value, 258, true);
        }
    }
}

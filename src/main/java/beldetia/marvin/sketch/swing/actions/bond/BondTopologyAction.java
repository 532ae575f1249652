/*
 * Toggle actions that write one topology code into the bits under mask 3072 of every bond of the
 * selection molecule, with one subclass per code: Ignore 0, InRing 1024 and InChain 2048. Each
 * instance also builds a sample bond molecule from its code. The editor's isAllowed check on that
 * sample gates the enabled state, the dynamic menu entry and the popup instance. Writing follows
 * the same pattern as the other bond toggles: history is paused, each bond's masked bits are
 * replaced, then history is recorded once.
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

public abstract class BondTopologyAction extends AbstractSelectionToggleAction implements PopupActionProvider, DynamicMenuProvider {

    /**
     * Shared empty result for getMenuItems, so a disallowed action adds no menu entry.
     */
    private static final Action[] NULL_ACTION = new Action[0];

    /**
     * Sample molecule built once in init; it is used only for the editor's isAllowed check.
     */
    private Molecule molecule;
    private int type;

    protected BondTopologyAction(SketchPanel panel, int type) {
        super(panel, true);
        init(type);

        stateChanged();
    }

    private void init(int type) {
        this.type = type;
        // The code is combined with 1 before building the sample; for example, InRing passes
        // 1024|1 = 1025.
        this.molecule = BondSM.createBondMol(type | 1);
    }
    
    protected BondTopologyAction(int type) {
        super(true);
        init(type);
    }

    protected void actionPerformed(Object value) {
        MoleculeGraph molecule = (MoleculeGraph)value;

        // Recording is paused during the loop and restored in finally, followed by a single
        // historize call.
        boolean historizeEnabled = getEditor().setHistorizeEnabled(false);
        try {
            for (int i = 0; i < molecule.getBondCount(); i++) {
                MolBond bond = molecule.getBond(i);
                // For example, flags 1025 with InChain become (1025 & ~3072) | 2048 = 1 | 2048 =
                // 2049.
                int flags = BitUtil.setInt(bond.getFlags(), 3072, type);
                getPanel().getCanvas().setBondFlags(bond, flags);
            }
        } finally {
            getEditor().setHistorizeEnabled(historizeEnabled);
            getEditor().historize();
        }
    }

    protected boolean isSelected(Object value) {
        if (!isEnabledFor(value))
            return false;

        MoleculeGraph molecule = (MoleculeGraph)value;
        if (molecule.getBondCount() == 0)
            return false;

        for (int i = 0; i < molecule.getBondCount(); i++) {
            // Any bond whose masked bits differ from this code makes the toggle show as
            // unselected.
            if (BitUtil.getInt(molecule.getBond(i).getFlags(), 3072) != type)
                return false;
        }

        return true;
    }

    protected Object getSelection() {
        return getSelectionMolecule();
    }

    /**
     * Besides needing at least one bond, the action stays disabled whenever the editor disallows
     * the sample molecule.
     */
    protected boolean isEnabledFor(Object object) {
        return (object instanceof MoleculeGraph)
                && (((MoleculeGraph)object).getBondCount() > 0)
                && isAllowed();
    }

    private boolean isAllowed() {
        return getEditor().isAllowed(molecule);
    }

    /**
     * Returns this action as the only item when allowed, and otherwise the empty array, so the
     * entry disappears instead of being disabled.
     */
    public Action[] getMenuItems() {
        return isAllowed() ? new Action[] {this} : NULL_ACTION;
    }

    public Action createLocalInstance(Context context) {
        // The allowance is checked before the context lookup, so a disallowed action never
        // produces a popup instance.
        if (!isAllowed()) return null;

        MSelectionDocument document = (MSelectionDocument)context.lookup(MSelectionDocument.class);
        if (document == null) return null;
        return createLocalInstance(document.getMainMoleculeGraph());
    }

    public static final class Ignore extends BondTopologyAction {

        public Ignore() {
            super(0);
        }

    }

    public static final class InRing extends BondTopologyAction {

        public InRing() {
            super(1024);
        }

    }

    public static final class InChain extends BondTopologyAction {

        public InChain() {
            super(2048);
        }

    }

}

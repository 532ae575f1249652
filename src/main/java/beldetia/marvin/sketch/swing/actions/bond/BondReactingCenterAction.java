/*
 * Toggle actions that write one reacting-center code into the flags of every bond of the selection
 * molecule, or of the document's main molecule when built from a popup context. Each nested class
 * fixes the code, with None using 0. actionPerformed rewrites the masked bits bond by bond while
 * history recording is paused, then records history once. isSelected reports true only when every
 * bond already carries this code, and the action is enabled only for a molecule graph with at
 * least one bond.
 */
package beldetia.marvin.sketch.swing.actions.bond;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionToggleAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import javax.swing.Action;

public abstract class BondReactingCenterAction extends AbstractSelectionToggleAction implements PopupActionProvider {

    /**
     * Code written under MolBond.REACTING_CENTER_MASK; it is compared with the masked bits in
     * isSelected.
     */
    private int type;
    
    public BondReactingCenterAction(SketchPanel panel, int type) {
        super(panel, true);
        this.type = type;
        
        stateChanged();
    }
    
    protected BondReactingCenterAction(int type) {
        super(true);
        this.type = type;
    }
    
    protected void actionPerformed(Object value) {
        MoleculeGraph molecule = (MoleculeGraph)value;

        // Recording is switched off so the per-bond flag changes are not historized one at a time.
        // The finally block restores the previous setting and calls historize once, even if a
        // setter throws partway through.
        boolean historizeEnabled = getEditor().setHistorizeEnabled(false);
        try {
            for (int i = 0; i < molecule.getBondCount(); i++) {
                MolBond bond = molecule.getBond(i);
                // Only the reacting-center bits are replaced and the other flag bits are kept.
                // Every bond is rewritten, including those that already have the code.
                int flags = BitUtil.setInt(bond.getFlags(), MolBond.REACTING_CENTER_MASK, type);
                getCanvas().setBondFlags(bond, flags);
            }
        } finally {
            getEditor().setHistorizeEnabled(historizeEnabled);
            getEditor().historize();
        }
    }
    
    /**
     * Selected only when all bonds match, so a molecule with one bond set to a different code
     * shows every variant unselected.
     */
    protected boolean isSelected(Object value) {
        if (!isEnabledFor(value))
            return false;
        
        MoleculeGraph molecule = (MoleculeGraph)value;
        if (molecule.getBondCount() == 0)
            return false;
        
        for (int i = 0; i < molecule.getBondCount(); i++) {
            if (BitUtil.getInt(molecule.getBond(i).getFlags(), MolBond.REACTING_CENTER_MASK) != type)
                return false;
        }
        
        return true;
    }

    protected Object getSelection() {
        return getSelectionMolecule();
    }
    
    /**
     * A molecule without bonds disables all variants, because there would be nothing to write.
     */
    protected boolean isEnabledFor(Object object) {
        return (object instanceof MoleculeGraph)
            && (((MoleculeGraph)object).getBondCount() > 0);
    }
    
    /**
     * Acts on the whole main molecule graph of the context's document, and returns null when the
     * context has no document.
     */
    public Action createLocalInstance(Context context) {
        MSelectionDocument document = (MSelectionDocument)context.lookup(MSelectionDocument.class);
        if (document == null) return null;
        return createLocalInstance(document.getMainMoleculeGraph());
    }
    
    /**
     * Code 0 clears the reacting-center bits of every bond.
     */
    public static final class None extends BondReactingCenterAction {

        public None() {
            super(0);
        }

    }
    
    public static final class Center extends BondReactingCenterAction {

        public Center() {
            super(MolBond.RC_REACTING_CENTER);
        }

    }
    
    public static final class MakeOrBreak extends BondReactingCenterAction {

        public MakeOrBreak() {
            super(MolBond.RC_MAKE_OR_BREAK);
        }

    }
    
    public static final class Change extends BondReactingCenterAction {

        public Change() {
            super(MolBond.RC_CHANGE);
        }

    }
    
    public static final class MakeAndChange extends BondReactingCenterAction {

        public MakeAndChange() {
            super(MolBond.RC_MAKE_AND_CHANGE);
        }

    }
    
    public static final class NotCenter extends BondReactingCenterAction {

        public NotCenter() {
            super(MolBond.RC_NOT_CENTER);
        }

    }
    
}

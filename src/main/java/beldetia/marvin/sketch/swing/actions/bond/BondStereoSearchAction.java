/*
 * Toggle action that sets or clears flag bit 512 on the bonds of the selection molecule whose type
 * is not 1, 9 or 6. Bonds of those types are skipped everywhere: they neither block the selected
 * state nor get changed. The action is enabled when at least one bond qualifies. Firing it reads
 * the current selected state once and writes the opposite to every qualifying bond, with history
 * recording paused until the end.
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

public class BondStereoSearchAction extends AbstractSelectionToggleAction implements PopupActionProvider {

    public BondStereoSearchAction(SketchPanel panel) {
        super(panel, false);

        stateChanged();
    }

    public BondStereoSearchAction() {
        super(false);
    }

    public Action createLocalInstance(Context context) {
        MSelectionDocument document = (MSelectionDocument)context.lookup(MSelectionDocument.class);
        if (document == null) return null;
        return createLocalInstance(document.getMainMoleculeGraph());
    }

    protected void actionPerformed(Object value) {
        boolean historizationEnabled = getEditor().setHistorizeEnabled(false);
        try {
            MoleculeGraph molecule = (MoleculeGraph)value;
            // Computed once before the loop, so all qualifying bonds get the same new value. For
            // example, with two qualifying bonds of which only one has the bit, selected is false
            // and both end up with bit 512 set.
            boolean selected = isSelected(value);
            for (int i = 0; i < molecule.getBondCount(); i++) {
                MolBond bond = molecule.getBond(i);
                // The argument's static type is MolBond, so Java picks the private per-bond
                // overload, not the Object one.
                if (!isEnabledFor(bond)) continue;
                int flags = BitUtil.set(bond.getFlags(), 512, !selected);
                getPanel().getCanvas().setBondFlags(bond, flags);
            }
        } finally {
            // Restores the earlier recording setting and records history once, even if a setter
            // throws.
            getEditor().setHistorizeEnabled(historizationEnabled);
            getEditor().historize();
        }
    }

    protected boolean isSelected(Object value) {
        if (!isEnabledFor(value)) return false;

        MoleculeGraph molecule = (MoleculeGraph)value;
        if (molecule.getBondCount() == 0) return false;

        for (int i = 0; i < molecule.getBondCount(); i++) {
            if (!isEnabledFor(molecule.getBond(i))) continue; // ignore non-stereo bonds
            // One qualifying bond without bit 512 is enough to make the toggle show as unselected.
            if (!BitUtil.isSet(molecule.getBond(i).getFlags(), 512)) return false;
        }

        return true;
    }

    protected Object getSelection() {
        return getSelectionMolecule();
    }

    /**
     * True only if the molecule has at least one bond that passes the per-bond check; an empty
     * molecule gives false.
     */
    protected boolean isEnabledFor(Object value) {
        if (!(value instanceof MoleculeGraph)) return false;

        MoleculeGraph molecule = (MoleculeGraph)value;
        for (int i = 0; i < molecule.getBondCount(); i++) {
            MolBond bond = molecule.getBond(i);
            if (isEnabledFor(bond)) return true;
        }
        return false;
    }

    /**
     * Eligibility by bond type alone; types 1, 9 and 6 are excluded.
     */
    private boolean isEnabledFor(MolBond bond) {
        return bond.getType() != 1
            && bond.getType() != 9
            && bond.getType() != 6;
    }

}

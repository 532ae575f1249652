/*
 * Merges the reaction fragments in the selection into one group through the panel's
 * groupReactionFrags, passing the type kept by the parent reaction-fragment action. The selection
 * counts as valid only when it spans more than one reaction component.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;

import java.awt.event.ActionEvent;

public class MergeReactionFragsAction extends AbstractReactionFragsAction {

    public MergeReactionFragsAction(SketchPanel panel) {
        super(panel);
    }

    public MergeReactionFragsAction() {
    }

    public void actionPerformed(ActionEvent e) {
        // A type of -1 makes the action do nothing.
        if (getType() != -1) {
            getPanel().groupReactionFrags(getType());
        }
    }

    protected boolean isValidSelection() {
        SelectionMolecule sel = getEditor().getSelectionMolecule();
        // A selection of one atom can never span two components. Otherwise, with atoms in
        // components 1, 1 and 2, the loop returns true at the third atom.
        if (sel.getAtomCount() == 1) return false;

        RxnMolecule rxmol = RxnMolecule.getReaction(getEditor().getMol());
        long groupid = rxmol.getComponentID(sel.getAtom(0));
        for (int i = 1; i < sel.getAtomCount(); i++) {
            if (rxmol.getComponentID(sel.getAtom(i)) != groupid)
                return true;
        }
        return false;
    }
}

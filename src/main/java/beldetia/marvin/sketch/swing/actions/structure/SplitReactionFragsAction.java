/*
 * Splits the selected reaction fragments apart through the panel's groupReactionSplit, using the
 * type kept by the parent reaction-fragment action. The selection is valid only when the selected
 * atoms of one reaction component belong to more than one fragment.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

public class SplitReactionFragsAction extends AbstractReactionFragsAction {

    public SplitReactionFragsAction(SketchPanel panel) {
        super(panel);
    }

    public SplitReactionFragsAction() {
    }

    protected boolean isValidSelection() {
        RxnMolecule rxmol = RxnMolecule.getReaction(getEditor().getMol());
        SelectionMolecule sel = getEditor().getSelectionMolecule();
        // Holds the first fragment id seen for each component. For example, atoms in component 1
        // with fragments 3 then 4 return true at the second atom, while atoms that differ only in
        // component return false.
        Map components = new HashMap();

        /**
         * create a map: componentID -> fragID
         * if the selected atoms of a component belong to more than one fragment,
         * the selection can be split
         */
        for (int i = 0; i < sel.getAtomCount(); i++) {
            Long componentID = new Long(rxmol.getComponentID(sel.getAtom(i)));
            // The fragment id is looked up by the atom's index in the whole reaction molecule, not
            // by its index in the selection.
            int fragID = rxmol.getFragIds()[rxmol.indexOf(sel.getAtom(i))];
            if (components.containsKey(componentID)) {
                if (((Integer)components.get(componentID)).intValue() != fragID)
                    return true;
            }
            else components.put(componentID, new Integer(fragID));
        }
        return false;
    }

    public void actionPerformed(ActionEvent e) {
        // A type of -1 makes the action do nothing.
        if (getType() != -1) {
            getPanel().groupReactionSplit(getType());
        }
    }

}

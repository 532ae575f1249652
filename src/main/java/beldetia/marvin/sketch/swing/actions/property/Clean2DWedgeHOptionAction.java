/*
 * Check-box action for the panel's clean-H option, watched under the property "cleanHOption".
 * isCleanHOptionEnabled drives the selected state, and setCleanHOption receives its inverse when
 * the action is performed.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.StateAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class Clean2DWedgeHOptionAction extends AbstractPropertyAction implements StateAction {
    private static final String ADD_HYDROGENS_TO_CHIRAL_ATOMS = "cleanHOption";

    public Clean2DWedgeHOptionAction() {
        super(ADD_HYDROGENS_TO_CHIRAL_ATOMS);
    }

    /**
     * Syncs the selected state from the panel immediately after construction. The no-argument
     * constructor does not do this.
     */
    public Clean2DWedgeHOptionAction(SketchPanel panel) {
        super(panel, ADD_HYDROGENS_TO_CHIRAL_ATOMS);
        propertyChanged();
    }

    private boolean isSelected() {
        return getPanel().isCleanHOptionEnabled();
    }

    protected void propertyChanged() {
        AbstractExtendedAction.setSelected(this, isSelected());
    }

    public boolean isRadio() {
        return false;
    }

    /**
     * Flips the option by writing the opposite of isCleanHOptionEnabled.
     */
    public void actionPerformed(ActionEvent e) {
        getPanel().setCleanHOption(!isSelected());
    }
}

/*
 * Check-box action for showing bond lengths. A private isSelected reads the panel flag, and both
 * propertyChanged and actionPerformed use it, so the displayed state and the toggle work from the
 * same value.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.StateAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class BondLengthVisibleAction extends AbstractPropertyAction implements StateAction {
    private static final String BOND_LENGTH_VISIBLE = "bondLengthVisible";

    /**
     * Only the panel constructor runs propertyChanged, so the action starts matching the panel's
     * bond-length setting.
     */
    public BondLengthVisibleAction(SketchPanel panel) {
        super(panel, BOND_LENGTH_VISIBLE);
        propertyChanged();
    }

    public BondLengthVisibleAction() {
        super(BOND_LENGTH_VISIBLE);
    }

    private boolean isSelected() {
        return getPanel().isBondLengthVisible();
    }

    protected void propertyChanged() {
        AbstractExtendedAction.setSelected(this, isSelected());
    }

    public boolean isRadio() {
        return false;
    }

    /**
     * Each call writes the negation of the panel flag. For example, true becomes false.
     */
    public void actionPerformed(ActionEvent e) {
        getPanel().setBondLengthVisible(!isSelected());
    }
}

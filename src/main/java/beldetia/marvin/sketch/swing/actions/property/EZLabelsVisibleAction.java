/*
 * Check-box action for E/Z label visibility. The selected state follows the panel's isEzVisible
 * flag, and each activation writes the opposite of that flag back through setEzVisible.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.StateAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class EZLabelsVisibleAction extends AbstractPropertyAction implements StateAction {
    private static final String EZ_VISIBLE = "ezVisible";
    /**
     * Runs propertyChanged at the end of construction so the initial check mark reflects the
     * panel.
     */
    public EZLabelsVisibleAction(SketchPanel panel) {
        super(panel, EZ_VISIBLE);
        propertyChanged();
    }

    public EZLabelsVisibleAction() {
        super(EZ_VISIBLE);
    }

    private boolean isSelected() {
        return getPanel().isEzVisible();
    }

    protected void propertyChanged() {
        AbstractExtendedAction.setSelected(this, isSelected());
    }

    public boolean isRadio() {
        return false;
    }

    /**
     * Reads the panel before writing, so repeated calls alternate between shown and hidden.
     */
    public void actionPerformed(ActionEvent e) {
        getPanel().setEzVisible(!isSelected());
    }
}

/*
 * Backs a non-radio toggle with the panel's R-group visibility flag. The selected state mirrors
 * the flag, and firing the action negates it.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.StateAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class RGroupsVisibleAction extends AbstractPropertyAction implements StateAction {
    private static final String RGROUPS_VISIBLE = "rgroupsVisible";

    public RGroupsVisibleAction(SketchPanel panel) {
        super(panel, RGROUPS_VISIBLE);
        // Performs the initial sync with the panel. The no-argument constructor leaves the
        // selected state untouched.
        propertyChanged();
    }

    public RGroupsVisibleAction() {
        super(RGROUPS_VISIBLE);
    }

    /**
     * A single read of the panel flag, shared by the sync hook and the toggle, so both work from
     * the same value.
     */
    private boolean isSelected() {
        return getPanel().isRgroupsVisible();
    }

    @Override
    protected void propertyChanged() {
        AbstractExtendedAction.setSelected(this, isSelected());
    }

    public boolean isRadio() {
        return false;
    }

    public void actionPerformed(ActionEvent e) {
        getPanel().setRgroupsVisible(!isSelected());
    }
}

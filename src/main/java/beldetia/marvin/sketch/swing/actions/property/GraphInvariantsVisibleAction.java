/*
 * Check-box action for graph-invariant visibility under the property "grinvVisible". isSelected
 * reads the panel flag, propertyChanged copies it into the action, and actionPerformed stores its
 * inverse through doSetGrinvVisible.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.StateAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class GraphInvariantsVisibleAction extends AbstractPropertyAction implements StateAction {
    private static final String GRINV_VISIBLE = "grinvVisible";

    public GraphInvariantsVisibleAction() {
        super(GRINV_VISIBLE);
    }

    /**
     * Only this constructor syncs the selected state, since it is the one that receives a panel.
     */
    public GraphInvariantsVisibleAction(SketchPanel panel) {
        super(panel, GRINV_VISIBLE);
        propertyChanged();
    }

    private boolean isSelected() {
        return getPanel().isGrinvVisible();
    }

    protected void propertyChanged() {
        AbstractExtendedAction.setSelected(this, isSelected());
    }

    public boolean isRadio() {
        return false;
    }

    /**
     * Writes the negation of the current flag, so each call toggles it.
     */
    public void actionPerformed(ActionEvent e) {
        getPanel().doSetGrinvVisible(!isSelected());
    }
}

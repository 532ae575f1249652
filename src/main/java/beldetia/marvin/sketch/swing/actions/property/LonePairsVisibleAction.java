/*
 * Keeps a non-radio toggle action in step with the panel's lone-pair visibility flag, and flips
 * that flag when the action fires.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.StateAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class LonePairsVisibleAction extends AbstractPropertyAction implements StateAction {

    private static final String LONE_PAIRS_VISIBLE = "lonePairsVisible";

    public LonePairsVisibleAction(SketchPanel panel) {
        super(panel, LONE_PAIRS_VISIBLE);
        // Syncs the selected state with the panel right away. The no-argument constructor skips
        // this step.
        propertyChanged();
    }

    public LonePairsVisibleAction() {
        super(LONE_PAIRS_VISIBLE);
    }

    @Override
    protected void propertyChanged() {
        AbstractExtendedAction.setSelected(this, getPanel().areLonePairsVisible());
    }

    public boolean isRadio() {
        return false;
    }

    public void actionPerformed(ActionEvent e) {
        // Reads the current flag and writes its negation, so each firing toggles the flag exactly
        // once.
        getPanel().setLonePairsVisible(!getPanel().areLonePairsVisible());
    }
}

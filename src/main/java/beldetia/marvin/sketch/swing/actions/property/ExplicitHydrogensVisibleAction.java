/*
 * Check-box action for explicit-hydrogen display. The panel's getExplicitH flag becomes the
 * selected state, and each activation writes its negation through setExplicitH.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.StateAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class ExplicitHydrogensVisibleAction extends AbstractPropertyAction implements StateAction {
    private static final String EXPLICIT_H = "explicitH";

    /**
     * Syncs the selected state from the panel right away. The no-argument constructor skips this.
     */
    public ExplicitHydrogensVisibleAction(SketchPanel panel) {
        super(panel, EXPLICIT_H);
        propertyChanged();
    }

    public ExplicitHydrogensVisibleAction() {
        super(EXPLICIT_H);
    }

    protected void propertyChanged() {
        AbstractExtendedAction.setSelected(this, getPanel().getExplicitH());
    }

    public boolean isRadio() {
        return false;
    }

    /**
     * Inverts whatever the panel reports at the moment of the click.
     */
    public void actionPerformed(ActionEvent e) {
        getPanel().setExplicitH(!getPanel().getExplicitH());
    }
}

/*
 * Swing action whose whole effect is asking the sketch panel to run doAromatize with false.
 */
package beldetia.marvin.sketch.swing.actions.bond;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;

import java.awt.event.ActionEvent;

public class DearomatizeAction extends AbstractSketchAction {

    public DearomatizeAction() {
    }

    /**
     * Binds the action to the given panel; the no-argument form leaves getPanel() to the
     * superclass.
     */
    public DearomatizeAction(SketchPanel panel) {
        super(panel);
    }

    public void actionPerformed(ActionEvent e) {
        getPanel().doAromatize(false);
    }
}

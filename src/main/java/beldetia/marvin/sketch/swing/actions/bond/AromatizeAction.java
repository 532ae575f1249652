/*
 * Action that asks the sketch panel to aromatize, passing true to doAromatize each time it fires.
 */
package beldetia.marvin.sketch.swing.actions.bond;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;

import java.awt.event.ActionEvent;

public class AromatizeAction extends AbstractSketchAction {

    public AromatizeAction() {
    }

    public AromatizeAction(SketchPanel panel) {
        super(panel);
    }

    public void actionPerformed(ActionEvent ignored) {
        // The argument is always true; the event itself is not read.
        getPanel().doAromatize(true);
    }

}

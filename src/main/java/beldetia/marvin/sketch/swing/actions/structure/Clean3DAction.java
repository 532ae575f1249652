/*
 * A plain command action that calls the panel's doClean with dimension argument 3, mirroring
 * Clean2DAction's call with 2.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;

import java.awt.event.ActionEvent;

public class Clean3DAction extends AbstractSketchAction {

    public Clean3DAction() {
        super();
    }

    public Clean3DAction(SketchPanel panel) {
        super(panel);
    }

    public void actionPerformed(ActionEvent e) {
        getPanel().doClean(3);
    }

}

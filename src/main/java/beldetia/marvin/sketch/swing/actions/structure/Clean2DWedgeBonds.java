/*
 * A plain command action with no enablement logic of its own. Firing it delegates entirely to the
 * panel's doClean2dWedgeBonds.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;

import java.awt.event.ActionEvent;

public class Clean2DWedgeBonds extends AbstractSketchAction {

    public Clean2DWedgeBonds() {
        super();
    }

    public Clean2DWedgeBonds(SketchPanel panel) {
        super(panel);
    }

    public void actionPerformed(ActionEvent e) {
        getPanel().doClean2dWedgeBonds();
    }

}

/*
 * A plain command action that asks the panel to clean the structure with dimension argument 2.
 * Clean3DAction makes the same call with 3.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;

import java.awt.event.ActionEvent;

public class Clean2DAction extends AbstractSketchAction {

    public Clean2DAction() {
        super();
    }
    
    public Clean2DAction(SketchPanel panel) {
        super(panel);
    }

    public void actionPerformed(ActionEvent e) {
        getPanel().doClean(2);
    }

}

/*
 * A plain command action with no state or enablement logic. Each firing calls the panel's
 * doClean3dSelConf and nothing else.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;

import java.awt.event.ActionEvent;

public class Clean3DSelectConformersAction extends AbstractSketchAction {

    public Clean3DSelectConformersAction() {
        super();
    }

    public Clean3DSelectConformersAction(SketchPanel panel) {
        super(panel);
    }

    public void actionPerformed(ActionEvent e) {
        getPanel().doClean3dSelConf();
    }
    
}

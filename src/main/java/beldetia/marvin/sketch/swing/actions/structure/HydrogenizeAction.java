/*
 * Adds hydrogens to the sketch by calling the panel's doHydrogenize with true, and builds its
 * popup copy through StructureActionUtil from this action and the editor.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class HydrogenizeAction extends AbstractSketchAction implements PopupActionProvider {

    public HydrogenizeAction() {
    }

    public HydrogenizeAction(SketchPanel panel) {
        super(panel);
    }

    public void actionPerformed(ActionEvent event) {
        getPanel().doHydrogenize(true);
    }

    public Action createLocalInstance(Context context) {
        return StructureActionUtil.createLocalInstance(this, getEditor());
    }
}

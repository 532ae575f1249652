/*
 * A command that calls the panel's doHydrogenize with false. Creation of the popup instance goes
 * through StructureActionUtil with the editor.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Has no enablement logic of its own, unlike the context actions here that listen for selection
 * events.
 */
public class DehydrogenizeAction extends AbstractSketchAction implements PopupActionProvider {

    public DehydrogenizeAction() {
        super();
    }

    public DehydrogenizeAction(SketchPanel panel) {
        super(panel);
    }

    public void actionPerformed(ActionEvent e) {
        getPanel().doHydrogenize(false);
    }

    public Action createLocalInstance(Context context) {
        return StructureActionUtil.createLocalInstance(this, getEditor());
    }
}

/*
 * Offers the attach-data command. It is enabled when the editor reports that a data S-group can be
 * created, and firing it runs the panel's doAttachData.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractContextAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class AttachDataAction extends AbstractContextAction implements PopupActionProvider {

    public AttachDataAction() {
        super();
    }

    public AttachDataAction(SketchPanel panel) {
        super(panel);
        // Computes enablement once at construction. The no-argument constructor does not.
        stateChanged();
    }

    /**
     * Only type 0 events re-evaluate enablement; other events keep the current state.
     */
    public void stateChanged(SketchChangeEvent e) {
        // selection changed
        if (e.getType() == 0) {
            setEnabled(getEditor().isDataSgroupCreationPossible());
        }
    }

    public void actionPerformed(ActionEvent e) {
        getPanel().doAttachData();
    }

    public Action createLocalInstance(Context context) {
        // Creation of the popup instance is delegated to StructureActionUtil with the editor.
        return StructureActionUtil.createLocalInstance(this, getEditor());
    }
    
}

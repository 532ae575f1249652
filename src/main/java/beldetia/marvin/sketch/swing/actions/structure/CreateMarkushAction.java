/*
 * Offers the create-Markush command. It is enabled while the editor has a selection, and firing it
 * calls the panel's doCreateMarkush.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractContextAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class CreateMarkushAction extends AbstractContextAction implements PopupActionProvider {

    public CreateMarkushAction() {
        super();
    }

    public CreateMarkushAction(SketchPanel panel) {
        super(panel);
        // Computes enablement once at construction. The no-argument constructor does not.
        stateChanged();
    }

    /**
     * Only type 0 events re-evaluate enablement; other events leave it unchanged.
     */
    public void stateChanged(SketchChangeEvent e) {
        // selection changed
        if (e.getType() == 0) {
            setEnabled(getEditor().hasSelection());
        }
    }

    public Action createLocalInstance(Context context) {
        // Returns itself when enabled and null otherwise. Unlike AddMulticenterAction, it does not
        // go through StructureActionUtil.
        return isEnabled() ? this : null;
    }

    public void actionPerformed(ActionEvent e) {
        getPanel().doCreateMarkush();
    }
}

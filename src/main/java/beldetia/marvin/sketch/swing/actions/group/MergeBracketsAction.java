/*
 * Action that asks the panel to merge brackets and is enabled only while the editor reports that a
 * merge is possible. Only change events of type 0 refresh that flag. Popups show this shared
 * instance, and only while it is enabled.
 */
package beldetia.marvin.sketch.swing.actions.group;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractContextAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class MergeBracketsAction extends AbstractContextAction implements PopupActionProvider {

    public MergeBracketsAction() {
    }

    public MergeBracketsAction(SketchPanel view) {
        super(view);
        stateChanged();
    }

    public void stateChanged(SketchChangeEvent e) {
        if (e.getType() == 0) {
            this.setEnabled(getEditor().isBracketMergePossible());
        }
    }

    public void actionPerformed(ActionEvent e) {
        getPanel().doMergeBrackets();
    }

    public Action createLocalInstance(Context context) {
        // The popup reads the flag as last set by stateChanged.
        return isEnabled() ? this : null;
    }
}

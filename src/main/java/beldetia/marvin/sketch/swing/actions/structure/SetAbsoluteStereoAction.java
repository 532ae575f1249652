/*
 * Sets the absolute-stereo flag through the panel's doAbsc. The constructor that takes a panel
 * also calls stateChanged() at once. The enabled flag follows the panel's canSetAbsChiral on
 * events of type 0, and the popup copy comes from StructureActionUtil.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractContextAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class SetAbsoluteStereoAction extends AbstractContextAction implements PopupActionProvider {

    public SetAbsoluteStereoAction() {
    }

    public SetAbsoluteStereoAction(SketchPanel panel) {
        super(panel);
        stateChanged();
    }

    /**
     * Events of any type other than 0 leave the enabled flag unchanged.
     */
    public void stateChanged(SketchChangeEvent event) {
        if (event.getType() == 0)
            setEnabled(getPanel().canSetAbsChiral());
    }

    public void actionPerformed(ActionEvent e) {
        getPanel().doAbsc();
    }

    public Action createLocalInstance(Context operand) {
        return StructureActionUtil.createLocalInstance(this, getEditor());
    }
}

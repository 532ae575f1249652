/*
 * Removes the absolute-stereo flag through the panel's doDelabsc. It is enabled on events of type
 * 0 when the panel reports that the flag can be removed. Its popup copy comes from
 * StructureActionUtil, built from this action and the editor.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractContextAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class RemoveAbsoluteStereoAction extends AbstractContextAction implements PopupActionProvider {

    public RemoveAbsoluteStereoAction() {
    }

    public RemoveAbsoluteStereoAction(SketchPanel panel) {
        super(panel);
    }

    /**
     * Events of any type other than 0 leave the enabled flag unchanged.
     */
    public void stateChanged(SketchChangeEvent event) {
        if (event.getType() == 0)
            setEnabled(getPanel().canRemoveAbsChiral());
    }

    public void actionPerformed(ActionEvent e) {
        getPanel().doDelabsc();
    }

    public Action createLocalInstance(Context context) {
        return StructureActionUtil.createLocalInstance(this, getEditor());
    }
}

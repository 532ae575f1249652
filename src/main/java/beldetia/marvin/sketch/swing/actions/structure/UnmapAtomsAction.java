/*
 * Removes the atom-map numbers from the sketch through the panel's doUnmapAtoms. The action is
 * enabled only while the editor reports at least one mapped atom, and this is re-evaluated on
 * sketch events of type 0. Its popup copy is built through StructureActionUtil.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractContextAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Removes mapping atom numbers.
 */
public class UnmapAtomsAction extends AbstractContextAction implements PopupActionProvider {

    public UnmapAtomsAction() {
    }

    public UnmapAtomsAction(SketchPanel panel) {
        super(panel);
        stateChanged();
    }

    /**
     * Events of other types leave the enabled flag as it was, so the flag can be out of date until
     * the next type-0 event.
     */
    public void stateChanged(SketchChangeEvent event) {
        if (event.getType() == 0)
            setEnabled(getEditor().hasMappedAtom());
    }

    public void actionPerformed(ActionEvent e) {
        getPanel().doUnmapAtoms();
    }

    public Action createLocalInstance(Context context) {
        return StructureActionUtil.createLocalInstance(this, getEditor());
    }

}

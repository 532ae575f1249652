/*
 * Maps the atoms of the sketch with the mapping method currently chosen on the panel. It is
 * enabled only while the editor reports that automatic atom mapping is possible. Its popup copy is
 * built through StructureActionUtil.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractContextAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class MapAtomsAction extends AbstractContextAction implements PopupActionProvider {

    public MapAtomsAction() {
    }

    public MapAtomsAction(SketchPanel panel) {
        super(panel);
    }

    /**
     * Only events of type 0 update the enabled flag; events of any other type leave it as it was.
     */
    public void stateChanged(SketchChangeEvent event) {
        if (event.getType() == 0)
            setEnabled(getEditor().isAutoAtomMappingPossible());
    }

    public void actionPerformed(ActionEvent e) {
        getPanel().doMapAtoms(getPanel().getAtomMappingMethod());
    }

    public Action createLocalInstance(Context context) {
        return StructureActionUtil.createLocalInstance(this, getEditor());
    }
}

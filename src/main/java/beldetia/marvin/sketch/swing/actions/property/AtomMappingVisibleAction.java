/*
 * Check-box action bound to the panel's atom-mapping visibility. The selected state mirrors the
 * panel flag, and each activation writes the inverse through doSetAtomMappingVisible.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.StateAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class AtomMappingVisibleAction extends AbstractPropertyAction implements StateAction {
    private final static String ATOM_MAPPING_VISIBLE = "atomMappingVisible";

    /**
     * Syncs the selected state right after construction, so an item built with a panel starts in
     * the correct state. The no-argument constructor leaves the state unset.
     */
    public AtomMappingVisibleAction(SketchPanel panel) {
        super(panel, ATOM_MAPPING_VISIBLE);
        propertyChanged();
    }

    public AtomMappingVisibleAction() {
        super(ATOM_MAPPING_VISIBLE);
    }

    protected void propertyChanged() {
        AbstractExtendedAction.setSelected(this, getPanel().isAtomMappingVisible());
    }

    public boolean isRadio() {
        return false;
    }

    public void actionPerformed(ActionEvent e) {
        getPanel().doSetAtomMappingVisible(!getPanel().isAtomMappingVisible());
    }
}

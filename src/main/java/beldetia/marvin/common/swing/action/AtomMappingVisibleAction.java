package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Check box of the "atomMappingVisible" display option of a molecule panel.
 */
public class AtomMappingVisibleAction extends ToggleButtonAction {
    private static final long serialVersionUID = 1L;

    private final MolPanel molPanel;

    public AtomMappingVisibleAction(ResourceBundle rb, MolPanel molPanel) {
        super("atomMappingVisible", rb.getString("atomMappingVisible"));
        this.molPanel = molPanel;
    }

    @Override
    protected void doAction(ActionEvent ev) {
        molPanel.doSetAtomMappingVisible(isSelected());
    }
}

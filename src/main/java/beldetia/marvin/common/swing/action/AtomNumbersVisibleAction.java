package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Check box of the "atomNumbersVisible" display option of a molecule panel.
 */
public class AtomNumbersVisibleAction extends ToggleButtonAction {
    private static final long serialVersionUID = 1L;

    private final MolPanel molPanel;

    public AtomNumbersVisibleAction(ResourceBundle rb, MolPanel molPanel) {
        super("atomNumbersVisible", rb.getString("atomNumbersVisible"));
        this.molPanel = molPanel;
    }

    @Override
    protected void doAction(ActionEvent ev) {
        molPanel.doSetAtomNumbersVisible(isSelected());
    }
}

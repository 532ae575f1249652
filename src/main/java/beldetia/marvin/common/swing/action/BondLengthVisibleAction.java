package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Check box of the "bondLengthVisible" display option of a molecule panel.
 */
public class BondLengthVisibleAction extends ToggleButtonAction {
    private static final long serialVersionUID = 1L;

    private final MolPanel molPanel;

    public BondLengthVisibleAction(ResourceBundle rb, MolPanel molPanel) {
        super("bondLengthVisible", rb.getString("bondLengthVisible"));
        this.molPanel = molPanel;
    }

    @Override
    protected void doAction(ActionEvent ev) {
        molPanel.doSetBondLengthVisible(isSelected());
    }
}

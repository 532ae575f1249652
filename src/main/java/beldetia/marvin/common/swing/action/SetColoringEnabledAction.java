package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Check box of the "setColoringEnabled" display option of a molecule panel.
 */
public class SetColoringEnabledAction extends ToggleButtonAction {
    private static final long serialVersionUID = 1L;

    private final MolPanel molPanel;

    public SetColoringEnabledAction(ResourceBundle rb, MolPanel molPanel) {
        super("setColoringEnabled", rb.getString("setColoringEnabled"));
        this.molPanel = molPanel;
    }

    @Override
    protected void doAction(ActionEvent ev) {
        molPanel.doSetSetColoringEnabled(isSelected());
    }
}

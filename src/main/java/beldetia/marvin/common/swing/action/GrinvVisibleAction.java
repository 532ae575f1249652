package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Check box of the "grinvVisible" display option of a molecule panel.
 */
public class GrinvVisibleAction extends ToggleButtonAction {
    private static final long serialVersionUID = 1L;

    private final MolPanel molPanel;

    public GrinvVisibleAction(ResourceBundle rb, MolPanel molPanel) {
        super("grinvVisible", rb.getString("grinvVisible"));
        this.molPanel = molPanel;
    }

    @Override
    protected void doAction(ActionEvent ev) {
        molPanel.doSetGrinvVisible(isSelected());
    }
}

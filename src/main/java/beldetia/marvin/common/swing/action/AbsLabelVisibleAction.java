package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Check box of the "absLabelVisible" display option of a molecule panel.
 */
public class AbsLabelVisibleAction extends ToggleButtonAction {
    private static final long serialVersionUID = 1L;

    private final MolPanel molPanel;

    public AbsLabelVisibleAction(ResourceBundle rb, MolPanel molPanel) {
        super("absLabelVisible", rb.getString("absLabelVisible"));
        this.molPanel = molPanel;
    }

    @Override
    protected void doAction(ActionEvent ev) {
        molPanel.doSetAbsLabelVisible(isSelected());
    }
}

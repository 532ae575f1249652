package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Check box of the "rgroupsVisible" display option of a molecule panel.
 */
public class RgroupsVisibleAction extends ToggleButtonAction {
    private static final long serialVersionUID = 1L;

    private final MolPanel molPanel;

    public RgroupsVisibleAction(ResourceBundle rb, MolPanel molPanel) {
        super("rgroupsVisible", rb.getString("rgroupsVisible"));
        this.molPanel = molPanel;
    }

    @Override
    protected void doAction(ActionEvent ev) {
        molPanel.doSetRgroupsVisible(isSelected());
    }
}

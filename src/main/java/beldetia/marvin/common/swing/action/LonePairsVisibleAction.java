package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Check box of the "lonePairsVisible" display option of a molecule panel.
 */
public class LonePairsVisibleAction extends ToggleButtonAction {
    private static final long serialVersionUID = 1L;

    private final MolPanel molPanel;

    public LonePairsVisibleAction(ResourceBundle rb, MolPanel molPanel) {
        super("lonePairsVisible", rb.getString("lonePairsVisible"));
        this.molPanel = molPanel;
    }

    @Override
    protected void doAction(ActionEvent ev) {
        molPanel.doSetLonePairsVisible(isSelected());
    }
}

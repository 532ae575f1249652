package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Check box of the "lonePairsAutoCalc" display option of a molecule panel.
 */
public class LonePairsAutoCalc extends ToggleButtonAction {
    private static final long serialVersionUID = 1L;

    private final MolPanel molPanel;

    public LonePairsAutoCalc(ResourceBundle rb, MolPanel molPanel) {
        super("lonePairsAutoCalc", rb.getString("lonePairsAutoCalc"));
        this.molPanel = molPanel;
    }

    @Override
    protected void doAction(ActionEvent ev) {
        molPanel.doSetLonePairsAutoCalc(isSelected());
    }
}

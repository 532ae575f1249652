package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Check box of the "atomSymbolsVisible" display option of a molecule panel.
 */
public class AtomSymbolsVisibleAction extends ToggleButtonAction {
    private static final long serialVersionUID = 1L;

    private final MolPanel molPanel;

    public AtomSymbolsVisibleAction(ResourceBundle rb, MolPanel molPanel) {
        super("atomSymbolsVisible", rb.getString("atomSymbolsVisible"));
        this.molPanel = molPanel;
    }

    @Override
    protected void doAction(ActionEvent ev) {
        molPanel.doSetAtomSymbolsVisible(isSelected());
    }
}

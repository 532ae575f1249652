package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * The "regenBonds" action of a molecule panel.
 */
public class RegenBondsAction extends MAction {
    private static final long serialVersionUID = 1L;

    private final MolPanel molPanel;

    public RegenBondsAction(ResourceBundle rb, MolPanel molPanel) {
        super("regenBonds", rb.getString("regenBonds"));
        this.molPanel = molPanel;
    }

    @Override
    protected void doAction(ActionEvent ev) {
        molPanel.doRegenBonds();
    }
}

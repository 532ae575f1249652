package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * The "clean2dWedgeBonds" action of a molecule panel.
 */
public class Clean2dWedgeBondsAction extends MAction {
    private static final long serialVersionUID = 1L;

    private final MolPanel molPanel;

    public Clean2dWedgeBondsAction(ResourceBundle rb, MolPanel molPanel) {
        super("clean2dWedgeBonds", rb.getString("clean2dWedgeBonds"));
        this.molPanel = molPanel;
    }

    @Override
    protected void doAction(ActionEvent ev) {
        molPanel.doClean2dWedgeBonds();
    }
}

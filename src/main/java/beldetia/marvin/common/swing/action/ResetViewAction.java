package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * The "resetView" action of a molecule panel.
 */
public class ResetViewAction extends MAction {
    private static final long serialVersionUID = 1L;

    private final MolPanel molPanel;

    public ResetViewAction(ResourceBundle rb, MolPanel molPanel) {
        super("resetView", rb.getString("resetView"));
        this.molPanel = molPanel;
    }

    @Override
    protected void doAction(ActionEvent ev) {
        molPanel.doResetView();
    }
}

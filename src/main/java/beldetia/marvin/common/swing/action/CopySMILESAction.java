package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * The "copySMILES" action of a molecule panel.
 */
public class CopySMILESAction extends MAction {
    private static final long serialVersionUID = 1L;

    private final MolPanel molPanel;

    public CopySMILESAction(ResourceBundle rb, MolPanel molPanel) {
        super("copySMILES", rb.getString("copySMILES"));
        this.molPanel = molPanel;
    }

    @Override
    protected void doAction(ActionEvent ev) {
        molPanel.doCopySMILES();
    }
}

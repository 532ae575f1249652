package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * The "copyAs" action of a molecule panel.
 */
public class CopyAsAction extends MAction {
    private static final long serialVersionUID = 1L;

    private final MolPanel molPanel;

    public CopyAsAction(ResourceBundle rb, MolPanel molPanel) {
        super("copyAs", rb.getString("copyAs"));
        this.molPanel = molPanel;
    }

    @Override
    protected void doAction(ActionEvent ev) {
        molPanel.doCopyAs();
    }
}

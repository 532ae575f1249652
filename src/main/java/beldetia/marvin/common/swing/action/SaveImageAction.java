package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * The "saveImage" action of a molecule panel.
 */
public class SaveImageAction extends MAction {
    private static final long serialVersionUID = 1L;

    private final MolPanel molPanel;

    public SaveImageAction(ResourceBundle rb, MolPanel molPanel) {
        super("saveImage", rb.getString("saveImage"));
        this.molPanel = molPanel;
    }

    @Override
    protected void doAction(ActionEvent ev) {
        molPanel.doSaveImage();
    }
}

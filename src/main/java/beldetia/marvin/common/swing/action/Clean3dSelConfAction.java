package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * The "clean3dSelConf" action of a molecule panel.
 */
public class Clean3dSelConfAction extends MAction {
    private static final long serialVersionUID = 1L;

    private final MolPanel molPanel;

    public Clean3dSelConfAction(ResourceBundle rb, MolPanel molPanel) {
        super("clean3dSelConf", rb.getString("clean3dSelConf"));
        this.molPanel = molPanel;
    }

    @Override
    protected void doAction(ActionEvent ev) {
        molPanel.doClean3dSelConf();
    }
}

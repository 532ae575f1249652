package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Adds (true) or removes (false) the explicit hydrogens of the molecule of a panel.
 */
public class HydrogenizeAction extends MAction {
    private static final long serialVersionUID = 1L;

    private final MolPanel molPanel;
    private final boolean on;

    public HydrogenizeAction(ResourceBundle rb, MolPanel molPanel, boolean on) {
        super(on ? "addH" : "removeH", rb.getString(on ? "addH" : "removeH"));
        this.molPanel = molPanel;
        this.on = on;
    }

    @Override
    protected void doAction(ActionEvent ev) {
        molPanel.doHydrogenize(on);
    }
}

package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Aromatizes (true) or dearomatizes (false) the molecule of a panel.
 */
public class AromatizeAction extends MAction {
    private static final long serialVersionUID = 1L;

    private final MolPanel molPanel;
    private final boolean aromatize;

    public AromatizeAction(ResourceBundle rb, MolPanel molPanel, boolean aromatize) {
        super(aromatize ? "aromatize" : "dearomatize", rb.getString(aromatize ? "aromatize" : "dearomatize"));
        this.molPanel = molPanel;
        this.aromatize = aromatize;
    }

    @Override
    protected void doAction(ActionEvent ev) {
        molPanel.doAromatize(aromatize);
    }
}

package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * The "contractSgroup" action of a molecule panel.
 */
public class ContractSgroupAction extends MAction {
    private static final long serialVersionUID = 1L;

    private final MolPanel molPanel;

    public ContractSgroupAction(ResourceBundle rb, MolPanel molPanel) {
        super("contractSgroup", rb.getString("contractSgroup"));
        this.molPanel = molPanel;
    }

    @Override
    protected void doAction(ActionEvent ev) {
        molPanel.doContractSgroup(getCurrentTarget());
    }
}

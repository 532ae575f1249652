package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Cleans the molecule of a panel in 2 or 3 dimensions.
 */
public class CleanAction extends MAction {
    private static final long serialVersionUID = 1L;

    private final MolPanel molPanel;
    private final int dim;

    public CleanAction(ResourceBundle rb, MolPanel molPanel, int dim) {
        super("clean" + dim + "d", rb.getString("clean" + dim + "d"));
        this.molPanel = molPanel;
        this.dim = dim;
    }

    @Override
    protected void doAction(ActionEvent ev) {
        molPanel.doClean(dim);
    }
}

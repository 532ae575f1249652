package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * The "expandSgroup" action of a molecule panel.
 */
public class ExpandSgroupAction extends MAction {
    private static final long serialVersionUID = 1L;

    private final MolPanel molPanel;

    public ExpandSgroupAction(ResourceBundle rb, MolPanel molPanel) {
        super("expandSgroup", rb.getString("expandSgroup"));
        this.molPanel = molPanel;
    }

    @Override
    protected void doAction(ActionEvent ev) {
        molPanel.doExpandSgroup(getCurrentTarget());
    }
}

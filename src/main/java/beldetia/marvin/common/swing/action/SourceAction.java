package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * The "source" action of a molecule panel.
 */
public class SourceAction extends MAction {
    private static final long serialVersionUID = 1L;

    private final MolPanel molPanel;

    public SourceAction(ResourceBundle rb, MolPanel molPanel) {
        super("source", rb.getString("source"));
        this.molPanel = molPanel;
    }

    @Override
    protected void doAction(ActionEvent ev) {
        molPanel.doSource();
    }
}

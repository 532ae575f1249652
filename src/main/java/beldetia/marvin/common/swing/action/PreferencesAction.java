package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * The "preferences" action of a molecule panel.
 */
public class PreferencesAction extends MAction {
    private static final long serialVersionUID = 1L;

    private final MolPanel molPanel;

    public PreferencesAction(ResourceBundle rb, MolPanel molPanel) {
        super("preferences", rb.getString("preferences"));
        this.molPanel = molPanel;
    }

    @Override
    protected void doAction(ActionEvent ev) {
        molPanel.doPreferences();
    }
}

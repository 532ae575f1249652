package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Stops a running batch calculation by calling cancel on the application's batch utilities. It
 * does nothing when no batch utilities exist.
 */
public class StopBatchCalcAction extends AbstractAction implements AlchemistAction {

    private static final long serialVersionUID = 275235001929939511L;

    public static final String ACTION_ID = "stopBatchCalc";

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        MetabolizerAlchemist app = (MetabolizerAlchemist)
            getValue("AlchemistApplication_AppInstance");
        // A null value means no batch has been set up, so the click is a no-op instead of a
        // NullPointerException.
        if(app.getBatchMetabolizerUtilities() != null) {
            app.getBatchMetabolizerUtilities().cancel();
        }
    }
}

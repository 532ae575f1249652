/*
 * Starts a batch calculation by calling the application's batch handler with false.
 * FastBatchCalcAction passes true, and that flag is the only difference between them.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class BatchCalcAction extends AbstractAction implements AlchemistAction {

    private static final long serialVersionUID = 4310026770839291168L;

    public static final String ACTION_ID = "batchCalc";

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        // Reads the application from the action's value map, so it must be stored there before the
        // action fires.
        MetabolizerAlchemist app = (MetabolizerAlchemist)
            getValue("AlchemistApplication_AppInstance");
        // The false argument is what separates this action from the fast variant.
        app.batchModeActionHandler(false);
    }
}

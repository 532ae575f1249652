/*
 * Starts a batch calculation through the application, passing true to batchModeActionHandler.
 * BatchCalcAction passes false, and otherwise the two are identical.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class FastBatchCalcAction extends AbstractAction implements AlchemistAction {

    private static final long serialVersionUID = -7334444767628045947L;

    public static final String ACTION_ID = "fastBatchCalc";

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        // The application must already be in the action's value map, or the cast returns null and
        // the call throws.
        MetabolizerAlchemist app = (MetabolizerAlchemist)
            getValue("AlchemistApplication_AppInstance");
        // The true flag is the one thing that sets this action apart from BatchCalcAction.
        app.batchModeActionHandler(true);
    }
}

/*
 * Toolbar or menu action that forwards an add-substrate request to the application's handler and
 * keeps no state of its own.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class AddSubstrateAction extends AbstractAction implements
    AlchemistAction {

    private static final long serialVersionUID = -4278261055776383764L;

    /**
     * Public static identifier other code can use to refer to this action.
     */
    public static String ACTION_ID = "addSubstrate";
    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent evt) {
        // The application instance must be stored under this key first; otherwise the cast yields
        // null and the next call throws NullPointerException.
        MetabolizerAlchemist app = (MetabolizerAlchemist)
            getValue("AlchemistApplication_AppInstance");
        app.addSubstrateActionHandler();
    }

}

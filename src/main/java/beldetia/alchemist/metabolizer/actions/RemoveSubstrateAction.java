/*
 * Action that forwards a remove-substrate request to the application's handler and adds no
 * behaviour itself.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class RemoveSubstrateAction extends AbstractAction implements
    AlchemistAction {

    private static final long serialVersionUID = 3706375294064574015L;

    /**
     * Public static identifier by which other code can refer to this action.
     */
    public static String ACTION_ID = "removeSubstrate";
    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent evt) {
        // Relies on the application instance already being in the action's value map; otherwise
        // the handler call throws NullPointerException.
        MetabolizerAlchemist app = (MetabolizerAlchemist)
            getValue("AlchemistApplication_AppInstance");
        app.removeSubstrateActionHandler();
    }

}

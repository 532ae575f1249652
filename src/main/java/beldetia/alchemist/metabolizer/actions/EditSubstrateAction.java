/*
 * Action that passes an edit-substrate request straight to the application's handler. It adds no
 * logic beyond looking up the application instance.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class EditSubstrateAction extends AbstractAction implements
    AlchemistAction {

    private static final long serialVersionUID = -1795245577851066119L;

    /**
     * Public static identifier naming this action for the rest of the program.
     */
    public static String ACTION_ID = "editSubstrate";
    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        // The application must be registered under this key beforehand, or the handler call fails
        // on null.
        MetabolizerAlchemist app = (MetabolizerAlchemist)
            getValue("AlchemistApplication_AppInstance");
        app.editSubstrateActionHandler();
    }
}

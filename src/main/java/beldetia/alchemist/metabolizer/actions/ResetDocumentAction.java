/*
 * Action that calls the application's resetDocument and keeps no state. Whatever resetting means
 * is decided entirely by the application.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ResetDocumentAction extends AbstractAction implements
        AlchemistAction {

    private static final long serialVersionUID = 5019626039613543898L;

    public static final String ACTION_ID = "resetDocument";

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        // The application must be stored under this key before the action fires, or the next call
        // throws on null.
        MetabolizerAlchemist app = (MetabolizerAlchemist)
            getValue("AlchemistApplication_AppInstance");
        app.resetDocument();
    }

}

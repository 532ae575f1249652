/*
 * Opens the library options panel inside the application's inner dialog. No current values are
 * loaded first, so the panel shows whatever state it already holds.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ShowLibraryOptionsAction extends AbstractAction implements
    AlchemistAction {
    private static final long serialVersionUID = -5057313367735507480L;

    public static final String ACTION_ID = "showLibraryOptions";
    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        MetabolizerAlchemist app = (MetabolizerAlchemist)
            getValue("AlchemistApplication_AppInstance");
        // Places the panel in the inner dialog before it is made visible; setVisible is called on
        // the panel itself.
        app.showInnerDialog(app.getOptionsPanel());
        app.getOptionsPanel().setVisible(true);
    }
}

/*
 * Shows the range options panel in the application's inner dialog and then makes it visible,
 * without loading any values into it first.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ShowRangeOptionsAction extends AbstractAction implements
    AlchemistAction {
    public static final String ACTION_ID = "showRangeOptions";
    private static final long serialVersionUID = 1670847246183753885L;

    public void actionPerformed(ActionEvent e) {
        // The application must already be stored under this key, or the cast gives null and the
        // next line throws.
        MetabolizerAlchemist app = (MetabolizerAlchemist)
            getValue("AlchemistApplication_AppInstance");
        app.showInnerDialog(app.getRangePanel());
        app.getRangePanel().setVisible(true);
    }
}

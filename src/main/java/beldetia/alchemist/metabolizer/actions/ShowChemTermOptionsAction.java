/*
 * Opens the chemical-term options dialog preloaded with the current termination condition from the
 * application state. Loading comes before showing, so the panel opens with the stored value and
 * not with whatever it held last.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ShowChemTermOptionsAction extends AbstractAction implements
    AlchemistAction {
    
    private static final long serialVersionUID = -7525954793288636243L;

    public static final String ACTION_ID = "showChemtermOptions";
    
    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        MetabolizerAlchemist app = (MetabolizerAlchemist)
            getValue("AlchemistApplication_AppInstance");
        // The stored property must be a String (or null), otherwise the cast throws
        // ClassCastException.
        app.getChemtermPanel().setChemTerm(
            (String)app.getApplicationState().getProperty(
                "MetabolizerAlchemist_TerminationCondition"));
        // The panel is placed in the application's inner dialog first, and only then made visible.
        app.showInnerDialog(app.getChemtermPanel());
        app.getChemtermPanel().setVisible(true);
    }

}

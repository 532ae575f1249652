/*
 * Toolbar action that opens the factory's favorites management dialog, using the factory stored in
 * the action's property.
 */
package beldetia.marvin.util.codeassist.toolbar.actions;

import beldetia.marvin.util.codeassist.CodeAssistFactory;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class FavoritesManagerAction extends AbstractAction implements CodeAssistAction {

    private static final long serialVersionUID = -1074056948817585322L;

    @Override
    public void actionPerformed(ActionEvent e) {
        CodeAssistFactory in = (CodeAssistFactory) getValue("AlchemistCodeAssistFactory_Instance");
        // When no factory has been stored, the click is ignored without error.
        if (in != null) {
            in.showManageFavoritesDialog();
        }
    }
}

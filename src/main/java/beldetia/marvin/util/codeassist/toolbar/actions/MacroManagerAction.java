/*
 * Toolbar action that opens the factory's macro management dialog, using the factory stored in the
 * action's property.
 */
package beldetia.marvin.util.codeassist.toolbar.actions;

import beldetia.marvin.util.codeassist.CodeAssistFactory;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class MacroManagerAction extends AbstractAction implements CodeAssistAction {

    private static final long serialVersionUID = -4672519713333110825L;

    @Override
    public void actionPerformed(ActionEvent e) {
        CodeAssistFactory in = (CodeAssistFactory) getValue("AlchemistCodeAssistFactory_Instance");
        // When no factory has been stored, the click is ignored without error.
        if (in != null) {
            in.showManageMacrosDialog();
        }
    }
}

/*
 * Toolbar action that calls the factory's saveAsMacro, using the factory stored in the action's
 * property.
 */
package beldetia.marvin.util.codeassist.toolbar.actions;

import beldetia.marvin.util.codeassist.CodeAssistFactory;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class SaveAsMacroAction extends AbstractAction implements CodeAssistAction {

    private static final long serialVersionUID = 4299080567263646628L;

    @Override
    public void actionPerformed(ActionEvent e) {
        CodeAssistFactory in = (CodeAssistFactory) getValue("AlchemistCodeAssistFactory_Instance");

        // When no factory has been stored, nothing is saved and no error is raised.
        if (in != null) {
             in.saveAsMacro();
        }
    }
}

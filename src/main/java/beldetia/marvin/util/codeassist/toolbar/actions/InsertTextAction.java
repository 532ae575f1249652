/*
 * Base class for toolbar actions that insert a fixed string. When fired, it reads the factory from
 * the action property and passes it the subclass's getText result.
 */
package beldetia.marvin.util.codeassist.toolbar.actions;

import beldetia.marvin.util.codeassist.CodeAssistFactory;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public abstract class InsertTextAction extends AbstractAction implements CodeAssistAction {

    private static final long serialVersionUID = -3875299054881410338L;

    @Override
    public void actionPerformed(ActionEvent e) {
        CodeAssistFactory in = (CodeAssistFactory) getValue("AlchemistCodeAssistFactory_Instance");
        // No stored factory means nothing is inserted and no error is raised.
        if (in != null) {
            in.insertText(getText());
        }
    }

    /**
     * Called on each firing; subclasses return constants such as "and" or "==".
     */
    protected abstract String getText();

}

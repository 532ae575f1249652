/*
 * Toolbar item that supplies the code-assist factory's favorites combo box instead of doing work
 * when fired. The factory is read from the action's "AlchemistCodeAssistFactory_Instance"
 * property, so it must be stored there before the toolbar asks for the item.
 */
package beldetia.marvin.util.codeassist.toolbar.actions;

import beldetia.marvin.uif.action.ComponentProvider;
import beldetia.marvin.util.codeassist.CodeAssistFactory;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

public class FavoritesComboAction extends AbstractAction implements CodeAssistAction, ComponentProvider.ToolBarItemProvider {

    private static final long serialVersionUID = 8713932077080605855L;

    @Override
	public JComponent getToolBarItem() {
        CodeAssistFactory in = (CodeAssistFactory) getValue("AlchemistCodeAssistFactory_Instance");
        // With no factory stored yet, null is returned, so toolbar code must handle a missing
        // component.
        if (in != null) {
            return in.getFavoritesComboBox();
        }
        return null;
    }

    /**
     * Firing the action does nothing; all behavior comes from the component returned by
     * getToolBarItem.
     */
    @Override
	public void actionPerformed(ActionEvent e) {
    }
}

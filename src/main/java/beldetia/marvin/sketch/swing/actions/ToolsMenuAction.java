package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.ComponentProvider;

import java.awt.event.ActionEvent;

import javax.swing.JMenuItem;

/**
 * The Tools menu of a sketch panel: the calculator plugins of the panel
 * (xjars/plugins.properties) in their groups. A plugin item runs the plugin
 * on the panel's structure through the panel.
 */
public class ToolsMenuAction
    extends AbstractSketchAction
    implements ComponentProvider.MenuItemProvider
{

	/**
	 * Creates a ToolsMenuAction not attached to a sketch panel.
	 */
	public ToolsMenuAction() {
	}

	/**
	 * Creates a ToolsMenuAction for a sketch panel.
	 * @param panel the sketch panel to create the action for
	 */
	public ToolsMenuAction(SketchPanel panel) {
	    super(panel);
	}

	/**
	 * Only opens the menu.
	 */
	public void actionPerformed(ActionEvent e) {
	}

	/**
	 * The panel's Tools menu, or null (no item) without plugins.
	 */
	public JMenuItem getMenuItem() {
		return getPanel() != null ? getPanel().addToolsMenu(null, null) : null;
	}

}

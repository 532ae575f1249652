/*
 * Swing action with a Ctrl+T shortcut that switches the JKlustor window into its table view
 * through setTreeTableMode. The constructor fills the label, icon, tooltip and command key that
 * menus and toolbars read.
 */
package beldetia.clustering.gui.action;

import beldetia.clustering.gui.JKlustor;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

public class TreeTableAction extends AbstractAction {
	JKlustor jKlustor;
	public TreeTableAction(JKlustor jKlustor) {
		this.jKlustor = jKlustor;
		// The icon path is resolved relative to the JKlustor class's package.
		ImageIcon ttableIcon = new ImageIcon(JKlustor.class.getResource("icons/jktable.png"));
		putValue(AbstractAction.NAME, "Table View");
		putValue(Action.SMALL_ICON, ttableIcon);
		putValue(Action.SHORT_DESCRIPTION, "Table View Mode");
		putValue(Action.ACTION_COMMAND_KEY, "TreeTable");
		putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_T, ActionEvent.CTRL_MASK));		
	}
	public void actionPerformed(ActionEvent e) {
		jKlustor.setTreeTableMode();
	}			
}

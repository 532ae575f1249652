/*
 * Swing action with a Ctrl+R shortcut that switches the JKlustor window into its R-Table display
 * mode through setRGroupMode. The constructor fills the standard Action keys that menus and
 * toolbars read.
 */
package beldetia.clustering.gui.action;

import beldetia.clustering.gui.JKlustor;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

public class RGroupAction extends AbstractAction {
	JKlustor jKlustor;
	public RGroupAction(JKlustor jKlustor) {
		this.jKlustor = jKlustor;
		// The icon path is resolved relative to the JKlustor class's package.
		ImageIcon rIcon = new ImageIcon(JKlustor.class.getResource("icons/rtable3.png"));
		putValue(AbstractAction.NAME, "R-Table");
		putValue(Action.SMALL_ICON, rIcon);
		putValue(Action.SHORT_DESCRIPTION, "R-Table Mode");
		putValue(Action.ACTION_COMMAND_KEY, "RTable");
		putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_R, ActionEvent.CTRL_MASK));		
	}
	
	public void actionPerformed(ActionEvent e) {
		jKlustor.setRGroupMode();
	}	
}

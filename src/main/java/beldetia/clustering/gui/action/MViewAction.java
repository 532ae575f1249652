/*
 * Swing action with a Ctrl+M shortcut that switches the JKlustor window into its MView display
 * mode through setMViewMode. The constructor fills the standard Action keys that buttons and menu
 * items read.
 */
package beldetia.clustering.gui.action;

import beldetia.clustering.gui.JKlustor;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

public class MViewAction extends AbstractAction {
	JKlustor jKlustor;
	public MViewAction(JKlustor jKlustor) {
		this.jKlustor = jKlustor;
		// The lookup is relative to the JKlustor class's package, not this action's.
		ImageIcon mviewIcon = new ImageIcon(JKlustor.class.getResource("icons/mview2.png"));
		putValue(AbstractAction.NAME, "MarvinView");
		putValue(Action.SMALL_ICON, mviewIcon);
		putValue(Action.SHORT_DESCRIPTION, "Marvin View Mode");
		putValue(Action.ACTION_COMMAND_KEY, "MarvinView");
		putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_M, ActionEvent.CTRL_MASK));		
	}
	
	public void actionPerformed(ActionEvent e) {
		jKlustor.setMViewMode();
	}

}

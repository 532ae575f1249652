/*
 * Swing action that asks the JKlustor window to extend the current clustering by one level. The
 * constructor fills the label, icon, tooltip, command key and Ctrl+L shortcut, and each trigger
 * forwards to levelClustering.
 */
package beldetia.clustering.gui.action;

import beldetia.clustering.gui.JKlustor;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

public class LevelClusteringAction extends AbstractAction {
	JKlustor jKlustor;
	public LevelClusteringAction(JKlustor jKlustor) {
		this.jKlustor = jKlustor;
		// The path is resolved against the JKlustor class, so the icon must sit in an icons folder
		// beside that class.
		ImageIcon clusterIcon = new ImageIcon(JKlustor.class.getResource("icons/levelcluster.png"));
		putValue(AbstractAction.NAME, "Add One Level");
		putValue(Action.SMALL_ICON, clusterIcon);
		putValue(Action.SHORT_DESCRIPTION, "Continue clustering by adding a subsequent level");
		putValue(Action.ACTION_COMMAND_KEY, "LevelCluster");
		putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_L, ActionEvent.CTRL_MASK));		
	}
	
	public void actionPerformed(ActionEvent e) {
		jKlustor.levelClustering();
	}

}

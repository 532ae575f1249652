/*
 * Sets up the menu and toolbar entry that starts clustering: the label, the icon loaded from the
 * JKlustor icons folder, the tooltip and the Ctrl+C shortcut. Triggering it only calls back into
 * the JKlustor instance it was built with.
 */
package beldetia.clustering.gui.action;

import beldetia.clustering.gui.JKlustor;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

public class ClusterAction extends AbstractAction {

	JKlustor jKlustor;

	public ClusterAction(JKlustor jKlustor) {
		this.jKlustor = jKlustor;
		ImageIcon clusterIcon = new ImageIcon(
				JKlustor.class.getResource("icons/cluster.png"));
		putValue(Action.NAME, "Clustering...");
		putValue(Action.SMALL_ICON, clusterIcon);
		putValue(Action.SHORT_DESCRIPTION, "Do Clustering");
		putValue(Action.ACTION_COMMAND_KEY, "Cluster");
		putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
				KeyEvent.VK_C, InputEvent.CTRL_MASK));
	}

	/**
	 * invoke the pipe line of the library mcs
	 *
	 * @param e event
	 */
	public void actionPerformed(ActionEvent e) {
		// Delegates entirely to JKlustor.clustering(). Nothing is caught here, so any exception
		// leaves this method.
		jKlustor.clustering();
	}
}

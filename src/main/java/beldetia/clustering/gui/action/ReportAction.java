/*
 * Swing action that asks JKlustor to show the clustering report. It is bound to Alt+R, a different
 * modifier from the Ctrl+R used by the R-Table action, so the two shortcuts do not collide.
 */
package beldetia.clustering.gui.action;

import beldetia.clustering.gui.JKlustor;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

public class ReportAction extends AbstractAction {
  private JKlustor jKlustor;
  public ReportAction(JKlustor jKlustor) {
    this.jKlustor = jKlustor;
    // The icon is loaded from the JKlustor class's package resources.
    ImageIcon reportIcon = new ImageIcon(JKlustor.class.getResource("icons/report.png"));
	putValue(AbstractAction.NAME, "Show Report");
	putValue(Action.SMALL_ICON, reportIcon);
	putValue(Action.SHORT_DESCRIPTION, "Show Clustering Report");
  	putValue(Action.ACTION_COMMAND_KEY, "Report");
  	putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_R, ActionEvent.ALT_MASK));	  	
  }

  public void actionPerformed(ActionEvent e) {
    jKlustor.showReport();
  }
}

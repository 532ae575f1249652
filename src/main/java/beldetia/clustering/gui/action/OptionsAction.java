/*
 * Builds one options dialog, parented to the cluster viewer, and hands the same instance to the
 * data importer, so both work with one set of settings. Triggering the action, from the menu or
 * with Ctrl+Z, only shows that dialog again.
 */
package beldetia.clustering.gui.action;

import beldetia.clustering.gui.JKlustor;
import beldetia.clustering.gui.JKlustorOptionsDialog;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

public class OptionsAction extends AbstractAction {
  private JKlustorOptionsDialog optionsDialog;
  public OptionsAction(JKlustor jKlustor) {
    optionsDialog = new JKlustorOptionsDialog(jKlustor.getClusterViewer());
    // The importer gets the dialog here, at construction, before the user has ever opened it.
    jKlustor.getDataImporter().setOptionsDialog(optionsDialog);

	putValue(AbstractAction.NAME, 				"Options..."); 
	putValue(Action.SHORT_DESCRIPTION,			"Set Options");
	putValue(Action.ACTION_COMMAND_KEY,			"Options");
	putValue(Action.ACCELERATOR_KEY, 			KeyStroke.getKeyStroke(KeyEvent.VK_Z, ActionEvent.CTRL_MASK));		
  }

  public void actionPerformed(ActionEvent e) {
    	optionsDialog.setVisible(true);
  }
}

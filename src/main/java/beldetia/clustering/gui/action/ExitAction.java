/*
 * Handles Exit (Alt+X). With no graph loaded it exits at once; otherwise it asks whether to save
 * first. Yes runs the graph export through JKlustor's action handler and then exits, No exits
 * without saving, and Cancel or closing the prompt keeps the program running.
 */
package beldetia.clustering.gui.action;

import beldetia.clustering.gui.JKlustor;
import beldetia.clustering.gui.JKlustorDialog;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

public class ExitAction extends AbstractAction {

	static final String exitTitle = JKlustorDialog.getTitle("Exit");
	static final String exitText = "Would you like to save the graph before exit?";
	static final Object[] exitOptions = new Object[]{"Yes", "No", "Cancel"};

	private JKlustor jKlustor;

	public ExitAction(JKlustor jKlustor) {
		this.jKlustor = jKlustor;
		putValue(Action.NAME, "Exit");
		putValue(Action.SHORT_DESCRIPTION, "Exit Program");
		putValue(Action.ACTION_COMMAND_KEY, "Exit");
		putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
				KeyEvent.VK_X, InputEvent.ALT_MASK));
	}

	public void actionPerformed(ActionEvent e) {
		// A null graph means there is nothing to save, so the JVM stops with status 0 and no
		// prompt.
		if (jKlustor.getGraph() == null) {
			System.exit(0);
		}
		int choice = JOptionPane.showOptionDialog(
				jKlustor.getClusterViewer(), exitText, exitTitle,
				JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
				null, exitOptions, exitOptions[0]);
		// choice is an index into exitOptions: 0 is Yes and 1 is No. Cancel (2) and a closed
		// dialog (-1) match neither test, so the method returns and the program keeps running.
		if (choice == 0) {
			// The exit follows as soon as the export call returns, whatever that call did.
			jKlustor.getActionHandler().invokeExportGraphAction();
			System.exit(0);
		}
		if (choice == 1) {
			System.exit(0);
		}
	}

}

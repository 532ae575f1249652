/*
 * Saves the current graph (Alt+S) to a file the user picks, writing it through an
 * ObjectOutputStream with the graph's saveGraph method. The chooser is built in the constructor
 * and offers only the gsf filter. A missing extension is added when that filter is active, and an
 * existing file is overwritten only after the user confirms. Any exception goes to
 * JKlustor.handleError.
 */
package beldetia.clustering.gui.action;

import beldetia.clustering.gui.JKlustor;
import beldetia.clustering.gui.JKlustorActions;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

/**
 * save graph
 */
public class ExportGraphAction extends AbstractAction {

	private JKlustor jKlustor;
	private JFileChooser saveDialog;

	public ExportGraphAction(JKlustor jKlustor) {
		this.jKlustor = jKlustor;
		initFileChooser();
		putValue(Action.NAME, "Save Graph...");
		putValue(Action.SHORT_DESCRIPTION, "Save Graph");
		putValue(Action.ACTION_COMMAND_KEY, "ExportGraph");
		putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
				KeyEvent.VK_S, InputEvent.ALT_MASK));
	}

	public void actionPerformed(ActionEvent e) {
		try {
			if (saveDialog.showSaveDialog(jKlustor.getClusterViewer()) !=
					JFileChooser.APPROVE_OPTION) {
				// Cancelling or closing the chooser ends the action without writing anything.
				return;
			}
			File saveFile = saveDialog.getSelectedFile();
			// extension not checked by jfilechooser
			if (saveDialog.getFileFilter().getDescription().equals("Graph Save Files (*.gsf)")) {
				String saveFileName = saveFile.getName();
				int lastDot = saveFileName.lastIndexOf('.');
				// Adds ".gsf" when the name has no dot after its first character or ends with a
				// dot. Examples: "graph" becomes "graph.gsf", ".cfg" becomes ".cfg.gsf", "graph."
				// becomes "graph..gsf", and "graph.txt" is kept as it is.
				if ((lastDot < 1) || (lastDot == saveFileName.length() - 1)) {
					saveFile = new File(saveFile.getCanonicalPath() + ".gsf");
				}
			}
			if (overWriteCheck(saveFile)) {
				FileOutputStream fileOut = new FileOutputStream(saveFile);
				ObjectOutputStream objectOut = new ObjectOutputStream(fileOut);
				jKlustor.getGraph().saveGraph(objectOut);
				fileOut.close();
			}
		} catch (Exception ex) {
			jKlustor.handleError(ex);
		}
	}

	private void initFileChooser() {
		saveDialog = new JFileChooser();
		saveDialog.setDialogTitle("Library MCS: Save Graph");
		saveDialog.setMultiSelectionEnabled(false);
		JKlustorActions.addFileFilter(saveDialog, "gsf", "Graph Save Files (*.gsf)");
	}

	/**
	 * Only an explicit Yes overwrites; closing the prompt cancels the save.
	 */
	private boolean overWriteCheck(File f) {
		// A path that does not exist yet is written without a prompt.
		if (f.exists()) {
			if (JOptionPane.YES_OPTION != JOptionPane.showOptionDialog(
					jKlustor.getClusterViewer(),
					"Overwrite selected file?",
					"File exists",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE,
					null, null, null)) {
				return false;
			}
		}
		return true;
	}
}

/*
 * Loads structures into the program (Ctrl+O) from a file picked in a chooser that offers sdf,
 * smiles and all-structure filters. The chooser is built once, in the constructor. When the user
 * approves a readable file, its canonical path goes to JKlustor.importStructures, and any
 * exception from the chooser or the import goes to handleError.
 */
package beldetia.clustering.gui.action;

import beldetia.clustering.gui.JKlustor;
import beldetia.marvin.common.swing.modules.MolFileFilter;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

/**
 * opens a dialog to choose import source
 */
public class ImportAction extends AbstractAction {

	private static final String confirmText =
			"Merge structures into current clusters?";
	private static final String confirmTitle = "Merge structures";
	private static final Object[] confirmOptions = new Object[]{"Merge", "No"};

	JKlustor jKlustor;
	private JFileChooser importDialog;

	public ImportAction(JKlustor jKlustor) {
		this.jKlustor = jKlustor;
		initChooser();
		ImageIcon importIcon = new ImageIcon(JKlustor.class
				.getResource("icons/open2.png"));
		putValue(Action.NAME, "Open...");
		putValue(Action.SMALL_ICON, importIcon);
		putValue(Action.SHORT_DESCRIPTION, "Open Structures");
		putValue(Action.ACTION_COMMAND_KEY, "Import");
		putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
				KeyEvent.VK_O, InputEvent.CTRL_MASK));
	}

	public void actionPerformed(ActionEvent e) {
		try {
			// Both the approval and a readable file are required. A file that cannot be read is
			// skipped without any message.
			if (importDialog.showOpenDialog(jKlustor.getClusterViewer()) ==
					JFileChooser.APPROVE_OPTION &&
					importDialog.getSelectedFile().canRead()) {
				jKlustor.importStructures(
						importDialog.getSelectedFile().getCanonicalPath());
			}
		} catch (Exception ex) {
			jKlustor.handleError(ex);
		}
	}

	private void initChooser() {
		importDialog = new JFileChooser();
		importDialog.setDialogTitle("Library MCS: Open Structures");
		importDialog.setMultiSelectionEnabled(false);
		importDialog.addChoosableFileFilter(new MolFileFilter("sdf"));
		importDialog.addChoosableFileFilter(new MolFileFilter("smiles"));
		// The last filter added is the broad ALL_STRUCTURE_FILES one.
		importDialog.addChoosableFileFilter(
				new MolFileFilter("ALL_STRUCTURE_FILES"));
	}

	/**
	 * Asks whether to merge, with No preselected. It returns 0 for Merge, 1 for No, and
	 * JOptionPane.CLOSED_OPTION (-1) when the dialog is dismissed.
	 */
	private int showCloseConfirmDialog() {
		return JOptionPane.showOptionDialog(jKlustor.getClusterViewer(),
				confirmText, confirmTitle, JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, confirmOptions,
				confirmOptions[1]);
	}

}

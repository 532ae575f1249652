/*
 * Writes the current cluster data to an SDF, SMILES or Graphviz dot file, chosen through a
 * parameter dialog. One action object serves both the menu entry and the dialog's own Browse, OK
 * and Cancel buttons, and it tells them apart by action command. The dialog and the file chooser
 * are built on the first call and then reused, so exportType, the location text and every option
 * keep their state between openings. Browse picks the file and sets exportType from the chooser's
 * filter. OK writes the file with the writer for that type, honouring the content and field
 * options, and then hides the dialog.
 */
package beldetia.clustering.gui.action;

import beldetia.clustering.LibraryMCS;
import beldetia.clustering.gui.JKlustor;
import beldetia.clustering.gui.JKlustorActions;
import beldetia.clustering.gui.JKlustorDialog;
import beldetia.formats.MolExporter;
import beldetia.marvin.common.swing.modules.MolFileFilter;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileFilter;

public class ExportAction extends AbstractAction {

	/**
	 * File-type codes. getFileType can return OTHER_FILE, but Browse maps it to SDF_FILE, so
	 * exportType only ever holds the first three codes.
	 */
	private static final int SDF_FILE = 1;
	private static final int SMILES_FILE = 2;
	private static final int DOT_FILE = 3;
	private static final int OTHER_FILE = 4;

	private JFileChooser exportFileChooser;
	/**
	 * The four content choices share one ButtonGroup, so at most one is selected. All nodes starts
	 * selected.
	 */
	JRadioButton saveAll;
	JRadioButton saveBottom;
	JRadioButton saveSelected;
	JRadioButton saveExtended;
	private JDialog parameterDialog = null;
	private JTextField locationTF;
	private JCheckBox saveIdentifier;
	private JCheckBox saveParentID;
	private JCheckBox saveParentSmiles;
	private JCheckBox saveElementCount;
	/**
	 * Set only by Browse. It stays SDF_FILE until the user has browsed once, and it decides both
	 * the writer used on OK and which options are enabled.
	 */
	private int exportType = SDF_FILE;
	/**
	 * Taken from the location field when OK is pressed; Browse fills that field with the chosen
	 * file.
	 */
	private File outputFile = null;
	private JKlustor jKlustor;

	public ExportAction(JKlustor jKlustor) {
		this.jKlustor = jKlustor;
		ImageIcon exportIcon = new ImageIcon(JKlustor.class
				.getResource("icons/save.png"));
		putValue(Action.NAME, "Save as...");
		putValue(Action.SMALL_ICON, exportIcon);
		putValue(Action.SHORT_DESCRIPTION, "Save Structures");
		putValue(Action.ACTION_COMMAND_KEY, "Export");
		putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
				KeyEvent.VK_S, InputEvent.CTRL_MASK));
	}

	/**
	 * Offers three filters: dot, smiles and sdf. getFileType later tells the chosen filter apart
	 * by the pattern in its description, such as "*.dot".
	 */
	private void initFileChooser() {
		exportFileChooser = new JFileChooser();
		exportFileChooser.setDialogTitle("Library MCS: Save Structures");
		exportFileChooser.setMultiSelectionEnabled(false);
		JKlustorActions.addFileFilter(exportFileChooser, "dot",
				"Graphviz/dot files (*.dot)");
		exportFileChooser.addChoosableFileFilter(new MolFileFilter("smiles"));
		exportFileChooser.addChoosableFileFilter(new MolFileFilter("sdf"));
	}

	public void actionPerformed(ActionEvent e) {
		try {
			// Builds the dialog and chooser lazily on the first call. Both must exist before any
			// branch below runs, because each branch uses them.
			if (parameterDialog == null) {
				initParameterDialog();
				initFileChooser();
			}
			// Browse only fills in the location and the type, then returns. The dialog stays open
			// and nothing is written.
			if (e.getActionCommand().equals("Browse")) {
				int result = exportFileChooser.showSaveDialog(parameterDialog);
				if (result == JFileChooser.APPROVE_OPTION) {
					// Example: the dot filter with the chosen name "tree" gives DOT_FILE and the
					// file "<canonical dir>/tree.dot".
					int type = getFileType(exportFileChooser.getFileFilter());
					outputFile = checkFileExtension(exportFileChooser.getSelectedFile(),
							type);
					// Gives focus back to the parameter dialog after the chooser closes.
					parameterDialog.requestFocus();
					switch (type) {
					case SDF_FILE:
						exportType = SDF_FILE;
						break;
					case SMILES_FILE:
						exportType = SMILES_FILE;
						break;
					case DOT_FILE:
						exportType = DOT_FILE;
						break;
					default:
						exportType = SDF_FILE;
					}
					// The canonical path goes into the text field because OK reads the target from
					// that field, not from outputFile.
					locationTF.setText(outputFile.getCanonicalPath());
					updateFieldsOnType();
				} else {
					parameterDialog.requestFocus();
				}
				return;
			}
			// OK uses the field text exactly as it stands. A typed path gets no extension check
			// and is written with the type set by the last Browse, or SDF if the user never
			// browsed.
			if (e.getActionCommand().equals("OK")) {
				outputFile = new File(locationTF.getText());
				if (!overWriteCheck(outputFile)) {
					parameterDialog.requestFocus();
					return;
				}
				// Unrecognised filters are exported as SDF, matching the appended extension.
				switch (exportType) {
				case SDF_FILE:
					exportToSDF(outputFile, saveParentID.isSelected(),
							saveElementCount.isSelected());
					break;
				case SMILES_FILE:
					exportToSmiles(outputFile, saveSelected.isSelected(),
							saveParentSmiles.isSelected(),
							saveIdentifier.isSelected(),
							saveParentID.isSelected(),
							saveElementCount.isSelected());
					break;
				case DOT_FILE:
					exportToDot(outputFile);
					break;
				}
				// The dialog is hidden only after the write finishes. An exception jumps to
				// handleError and leaves the dialog open for another try.
				parameterDialog.setVisible(false);
			} else if (e.getActionCommand().equals("Cancel")) {
				parameterDialog.setVisible(false);
			} else {
				// Any other command, including this action's own "Export", resets the content
				// choice to match the current marks before showing the dialog.
				updateContentGroup(); // selection could have been changed
				parameterDialog.setVisible(true);
			}
		} catch (Exception ex) {
			// Errors from every branch end up here, including a missing graph, which makes the
			// getGraph() calls fail.
			jKlustor.handleError(ex);
		}
	}

	private void initParameterDialog() {

		JPanel contentPanel = new JPanel();
		JLabel locationLabel = new JLabel();
		locationTF = new JTextField();

		locationLabel.setText("Location:");

		JButton browseButton = new JButton();
		browseButton.setText("Browse...");
		browseButton.setActionCommand("Browse");
		// Browse, OK and Cancel all route back to this action's actionPerformed, which dispatches
		// on their action command.
		browseButton.addActionListener(this);

		JLabel contentLabel = new JLabel();
		contentLabel.setText("Content:");
		saveAll = new JRadioButton("All nodes", true);
		saveBottom = new JRadioButton("Input structures only");
		saveSelected = new JRadioButton("Selection");
		saveExtended = new JRadioButton("Selection with input structures");
		ButtonGroup group = new ButtonGroup();
		group.add(saveAll);
		group.add(saveBottom);
		group.add(saveSelected);
		group.add(saveExtended);

		JLabel fieldsLabel = new JLabel();
		fieldsLabel.setText("Additional Fields:");
		saveIdentifier = new JCheckBox("Identifier");
		saveParentID = new JCheckBox("Parent identifier");
		saveParentSmiles = new JCheckBox("Parent smiles");
		saveElementCount = new JCheckBox("Element count of cluster");

		//======== contentPanel ========

		contentPanel.setLayout(new GridBagLayout());
		((GridBagLayout) contentPanel.getLayout()).columnWidths = new int[]{
				11, 0, 5, 0, 11, 0, 5, 0, 0};
		((GridBagLayout) contentPanel.getLayout()).rowHeights = new int[]{
				0, 11, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0};
		((GridBagLayout) contentPanel.getLayout()).columnWeights = new double[]{
				0.0, 0.0, 0.0, 1.0, 0.0, 1.0, 0.0, 0.0, 1.0E-4};
		((GridBagLayout) contentPanel.getLayout()).rowWeights = new double[]{
				0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0E-4};

		Insets space0 = new Insets(0, 0, 0, 0);
		// The grid uses odd columns 1, 3, 5 and 7 for widgets and even columns 0, 2, 4 and 6 as
		// fixed 11 or 5 pixel gaps. Rows alternate the same way: widgets sit on even rows 0 to 10,
		// with spacer rows between them.
		contentPanel.add(locationLabel, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, space0, 0, 0));
		contentPanel.add(locationTF, new GridBagConstraints(3, 0, 3, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, space0, 0, 0));
		contentPanel.add(browseButton, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, space0, 0, 0));
		contentPanel.add(contentLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, space0, 0, 0));
		// The content radio buttons fill rows 4 to 10 on the left, in columns 1 to 3. The field
		// checkboxes fill the same rows on the right, starting at column 5.
		contentPanel.add(saveAll, new GridBagConstraints(1, 4, 3, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, space0, 0, 0));
		contentPanel.add(saveBottom, new GridBagConstraints(1, 6, 3, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, space0, 0, 0));
		contentPanel.add(saveSelected, new GridBagConstraints(1, 8, 3, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, space0, 0, 0));
		contentPanel.add(saveExtended, new GridBagConstraints(1, 10, 3, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, space0, 0, 0));
		contentPanel.add(fieldsLabel, new GridBagConstraints(5, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, space0, 0, 0));
		contentPanel.add(saveIdentifier, new GridBagConstraints(5, 4, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, space0, 0, 0));
		contentPanel.add(saveParentID, new GridBagConstraints(5, 6, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, space0, 0, 0));
		contentPanel.add(saveParentSmiles, new GridBagConstraints(5, 8, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, space0, 0, 0));
		contentPanel.add(saveElementCount, new GridBagConstraints(5, 10, 3, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, space0, 0, 0));

		JPanel dialogPane = new JPanel();
		dialogPane.setBorder(new EmptyBorder(8, 8, 8, 8));
		dialogPane.setLayout(new BorderLayout());
		dialogPane.add(contentPanel, BorderLayout.CENTER);

		JPanel buttonBar = createButtonBar();
		dialogPane.add(buttonBar, BorderLayout.SOUTH);

		// Built only once, then packed to its preferred size, placed relative to the cluster
		// viewer and made non-resizable. Later openings only toggle its visibility.
		parameterDialog = new JKlustorDialog(jKlustor.getClusterViewer());
		parameterDialog.setTitle("Export Data");
		parameterDialog.getContentPane().setLayout(new BorderLayout());
		parameterDialog.getContentPane().add(dialogPane);
		parameterDialog.pack();
		parameterDialog.setLocationRelativeTo(jKlustor.getClusterViewer());
		parameterDialog.setResizable(false);
	}

	private JPanel createButtonBar() {
		JPanel buttonBar = new JPanel();
		// Two 75-pixel columns with a 6-pixel gap hold OK and Cancel. The weight of 1.0 on column
		// 0 takes the spare width, which pushes both buttons to the right.
		buttonBar.setBorder(new EmptyBorder(17, 0, 0, 0));
		buttonBar.setLayout(new GridBagLayout());
		((GridBagLayout) buttonBar.getLayout()).columnWidths = new int[]{
				0, 75, 6, 75, 0};
		((GridBagLayout) buttonBar.getLayout()).rowHeights = new int[]{0, 0};
		((GridBagLayout) buttonBar.getLayout()).columnWeights = new double[]{
				1.0, 0.0, 0.0, 0.0, 1.0E-4};
		((GridBagLayout) buttonBar.getLayout()).rowWeights = new double[]{0.0, 1.0E-4};

		//---- okButton ----
		JButton okButton = new JButton("OK");
		okButton.setActionCommand("OK");
		okButton.addActionListener(this);
		buttonBar.add(okButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
				0, 0));

		//---- cancelButton ----
		JButton cancelButton = new JButton("Cancel");
		cancelButton.setActionCommand("Cancel");
		cancelButton.addActionListener(this);
		buttonBar.add(cancelButton, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
				0, 0));

		return buttonBar;
	}

	/**
	 * Runs on every opening. With no marked nodes All is chosen and Selection is disabled.
	 * Otherwise Selection is chosen, and Selection with input structures is enabled only for SDF.
	 * Example: three marked nodes and a SMILES target give Selection, with the extended choice
	 * greyed out.
	 */
	private void updateContentGroup() {
		boolean noMarked = jKlustor.getGraph().getMarkedNodeCount() == 0;
		saveAll.setSelected(noMarked);
		saveSelected.setSelected(!noMarked);
		saveSelected.setEnabled(!noMarked);
		saveExtended.setEnabled(!noMarked && exportType == SDF_FILE);
	}

	/**
	 * Runs only after a Browse choice, so until then every field checkbox stays enabled. Dot
	 * disables all four fields. SDF keeps only Parent identifier and Element count, and is the
	 * only type that enables Input structures only. SMILES enables all four fields.
	 */
	private void updateFieldsOnType() {
		boolean fieldsEnabled = exportType != DOT_FILE;
		saveIdentifier.setEnabled(fieldsEnabled);
		saveParentID.setEnabled(fieldsEnabled);
		saveParentSmiles.setEnabled(fieldsEnabled);
		saveElementCount.setEnabled(fieldsEnabled);
		saveBottom.setEnabled(false);
		if (exportType == SDF_FILE) {
			saveIdentifier.setEnabled(false);
			saveParentSmiles.setEnabled(false);
			saveBottom.setEnabled(true);
		}
		if (exportType != SDF_FILE) {
			// extended possible only for sdf files
			if (saveExtended.isSelected()) {
				saveSelected.setSelected(true); // set the other btn on
			}
			saveExtended.setEnabled(false);
		}
	}

	/**
	 * Returns false unless the user answers Yes; closing the prompt does not overwrite.
	 */
	private boolean overWriteCheck(File f) {
		// A path that does not exist yet passes without a prompt.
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

	/**
	 * The checks run in order sdf, smiles, dot. A description that contains several patterns
	 * therefore counts as SDF, and one that contains none gives OTHER_FILE.
	 */
	private int getFileType(FileFilter filter) {
		String desc = filter.getDescription();
		if (desc.indexOf("*.sdf") > -1) {
			return SDF_FILE;
		}
		if (desc.indexOf("*.smiles") > -1) {
			return SMILES_FILE;
		}
		if (desc.indexOf("*.dot") > -1) {
			return DOT_FILE;
		}
		return OTHER_FILE;
	}

	/**
	 * The test is case-sensitive and looks only at the ending. Examples: "out" with SMILES becomes
	 * "out.smiles"; "out.sdf" with DOT becomes "out.sdf.dot"; "OUT.SDF" with SDF becomes
	 * "OUT.SDF.sdf". getCanonicalPath can throw, and the caller's catch handles that.
	 */
	private File checkFileExtension(File f, int type) throws Exception {
		String saveFileName = f.getName();
		String ext;
		switch (type) {
		case SMILES_FILE:
			ext = ".smiles";
			break;
		case DOT_FILE:
			ext = ".dot";
			break;
		default:
			ext = ".sdf";
		}
		if (!saveFileName.endsWith(ext)) {
			f = new File(f.getCanonicalPath() + ext);
		}
		return f;
	}

	private void exportToSDF(File f, boolean saveParent,
							 boolean saveElementCount) throws Exception {
		FileOutputStream fileOut = new FileOutputStream(f);
		BufferedOutputStream bufferedOut = new BufferedOutputStream(fileOut);
		MolExporter molExporter = new MolExporter(bufferedOut, "sdf");
		// The "bottom" flag selects input structures only and "selected" selects marked nodes;
		// both false exports all nodes. "Selection with input structures" adds the input
		// structures under the marked nodes.
		LibraryMCS.ClusterEnumerator enumerator = jKlustor.getLibMCS().
				getClusterEnumerator(saveBottom.isSelected(),
						saveSelected.isSelected() || saveExtended.isSelected(),
						saveExtended.isSelected());
		while (enumerator.hasNext()) {
			// Each node's structure is cloned, and the property removals below are applied to the
			// clone before it is written.
			Molecule mol = (Molecule) enumerator.next().clone();
			// RG is always dropped. ID is dropped only when the molecule carries a ClusterID, and
			// ParentID and ElementCount are dropped unless their boxes are ticked.
			mol.setProperty("RG", null);
			if (mol.getProperty("ClusterID") != null) {
				mol.setProperty("ID", null);
			}
			if (!saveParent) {
				mol.setProperty("ParentID", null);
			}
			if (!saveElementCount) {
				mol.setProperty("ElementCount", null);
			}
			molExporter.write(mol);
		}
		// The streams are closed from the outermost inwards: first the exporter, then the buffer,
		// then the file stream.
		molExporter.close();
		bufferedOut.close();
		fileOut.close();
	}

	private void exportToSmiles(File f, boolean saveSelectedOnly, boolean saveParent,
								boolean saveID, boolean saveParentID,
								boolean saveElementCount) throws Exception {
		FileOutputStream fileOut = new FileOutputStream(f);
		BufferedOutputStream bufferedOut = new BufferedOutputStream(fileOut);
		// Argument order matters: saveParent gets the Parent smiles box, saveID gets Identifier
		// and saveParentID gets Parent identifier. Only the Selection button limits the content
		// here, because the other content buttons are not passed on.
		jKlustor.getGraph().saveSmiles(bufferedOut, saveSelectedOnly, saveParent,
				saveID, saveParentID, saveElementCount);
		bufferedOut.flush();
		bufferedOut.close();
	}

	private void exportToDot(File f) throws Exception {
		FileOutputStream fileOut = new FileOutputStream(f);
		BufferedOutputStream bufferedOut = new BufferedOutputStream(fileOut);
		// The dot export always writes the whole graph and ignores every content and field option.
		jKlustor.getGraph().saveDotFormat(bufferedOut);
		bufferedOut.flush();
		bufferedOut.close();
		fileOut.close();
	}

}

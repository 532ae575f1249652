package beldetia.alchemist.metabolizer;

import beldetia.alchemist.AlchemistApplication;
import beldetia.alchemist.utils.AlchemistApplicationInnerDialog;
import beldetia.alchemist.utils.AlchemistMoleculeEditor;
import beldetia.struc.Molecule;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.event.SwingPropertyChangeSupport;

/**
 * The Metabolizer's project setup panel. It is used to specify input substrates for the
 * metabolic calculation.
 * 	
 */
public class MetabolizerNewProjectPanel extends AlchemistApplicationInnerDialog implements PropertyChangeListener {
	
	/**
	 * ID used to identify panel.
	 */
	public static String PANEL_ID = "MetabolizerNewProjectPanel";

	/**
	 * Key for the property keeping last substrate file path.
	 */
	public static String PROPERTY_KEY_SUBSTRATE_FILE_PATH = "MetabolizerInteractiveViewNewDialog_SubstrateFilePath";

	private static final long serialVersionUID = 5196694176037791630L;

	private JPanel contentPanel = null;
	private AlchemistMoleculeEditor alchemistMoleculeEditor = null;
	private SwingPropertyChangeSupport notifier = null;
	private JButton importButton = null;
	
	private boolean isEnabled = true;
	private AlchemistApplication app; 
	
	private Action importAction = new AbstractAction() {
		private static final long serialVersionUID = 2898533477552426251L;
		public void actionPerformed(ActionEvent evt) {
			// A null result means the dialog was cancelled, and nothing is imported.
			String chosenFile = app.showOpenDialog(PANEL_ID);
			if (chosenFile != null) {
				getAlchemistMoleculeEditor().importMolecules(chosenFile);
				// With a null old value the event always fires. The value is the parent directory
				// of the chosen file, for example "/data/in.sdf" gives "/data".
				notifier.firePropertyChange(
						PROPERTY_KEY_SUBSTRATE_FILE_PATH,
						null, new File(chosenFile).getParentFile()
								.getAbsolutePath());	
			}
		}
	};
	
	/**
	 * Creates and initializes this class's instance.
	 * 
	 * @param	owner		app which contains this panel
	 * @param	previousAction	the action that brings to the previous panel 
	 * @param	nextAction		the action that brings to the next panel 
	 */
	public MetabolizerNewProjectPanel(AlchemistApplication owner, Action previousAction, Action nextAction) {
		super(owner, previousAction, nextAction);
		this.app = owner;
		// The panel listens to its own notifier. The same notifier is handed to the molecule
		// editor, so editor events and the file-path event both end up in propertyChange.
		notifier = new SwingPropertyChangeSupport(this);
		notifier.addPropertyChangeListener(this);
		initialize();
	}
	
	/**
	 * Initializes the class.
	 */
	private void initialize() {
		setTopText("New Metabolism", "Specify initial substrates.");
		setTopTextVisible(true);
		setMainComponent(getContentPanel());
		updateButtons();
	}

	/**
	 * Returns the content panel.
	 *
	 * @return	panel
	 */
	private JPanel getContentPanel() {
		if (contentPanel == null) {

			GridBagConstraints importButtonConstraint = new java.awt.GridBagConstraints();
			importButtonConstraint.gridx = 0;
			importButtonConstraint.anchor = java.awt.GridBagConstraints.WEST;
			importButtonConstraint.gridwidth = 2;
			importButtonConstraint.gridy = 2;
			
			GridBagConstraints editorConstraints = new java.awt.GridBagConstraints();
			editorConstraints.gridx = 0;
			editorConstraints.fill = java.awt.GridBagConstraints.BOTH;
			editorConstraints.weightx = 1.0D;
			editorConstraints.weighty = 1.0D;
			editorConstraints.gridwidth = 2;
			editorConstraints.gridy = 1;
			
			GridBagConstraints checkBoxConstraint = new java.awt.GridBagConstraints();
			checkBoxConstraint.gridx = 0;
			checkBoxConstraint.fill = java.awt.GridBagConstraints.HORIZONTAL;
			checkBoxConstraint.weightx = 1.0D;
			checkBoxConstraint.anchor = java.awt.GridBagConstraints.NORTH;
			checkBoxConstraint.gridwidth = 2;
			checkBoxConstraint.gridy = 0;
						
			contentPanel = new JPanel();
			contentPanel.setLayout(new GridBagLayout());
			contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			contentPanel.add(getAlchemistMoleculeEditor(), editorConstraints);
			contentPanel.add(getImportButton(), importButtonConstraint);
		}
		return contentPanel;
	}

	/**
	 * Returns the Alchemist molecule editor.
	 * 
	 * @return	the molecule editor tool
	 */
	private AlchemistMoleculeEditor getAlchemistMoleculeEditor() {
		if (alchemistMoleculeEditor == null) {
			// The editor reports its changes through this panel's notifier.
			alchemistMoleculeEditor = new AlchemistMoleculeEditor(1, 1, true, notifier);
		}
		return alchemistMoleculeEditor;
	}

	@Override
	public boolean isCorrect() {
		// At least one molecule must be present, and the panel must not have been disabled by an
		// Alchemist_Enable event.
		return getAlchemistMoleculeEditor().getMoleculeCount() > 0 && isEnabled;
	}
	
	@Override
	protected boolean isClosable() {
		return isEnabled;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Only Alchemist_Enable changes state; it carries a Boolean. Any other event, such as an
		// edit, only refreshes the buttons.
		if (evt.getPropertyName().equalsIgnoreCase("Alchemist_Enable")) {
			isEnabled = (Boolean) evt.getNewValue();
			importAction.setEnabled(isEnabled);
		}
		
		updateButtons();
	}	
	
	/**
	 * Returns the button used to import molecules into the input field.
	 * 
	 * @return	import button
	 */
	private JButton getImportButton() {
		if (importButton == null) {
			importButton = new JButton(importAction);
			importButton.setText("Import substrates...");
		}

		return importButton;
	}
	
	/**
	 * Returns the molecules from editor.
	 * 
	 * @return	molecules
	 */
	public Molecule[] getMolecules() {
		return getAlchemistMoleculeEditor().getMolecules();
	}
	
	/**
	 * Clearing drops the molecule count to zero, so the buttons must be refreshed to reflect
	 * isCorrect.
	 */
	public void reset() {
		getAlchemistMoleculeEditor().clear();
		updateButtons();
	}
}

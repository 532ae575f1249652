/*
 * Builds the reactor wizard page where the user sets the output file, reactant combination, output
 * type, mapping style and several advanced options, including a product standardization file and
 * which products to keep. enterPage reads the chosen reaction, the reactant file names and earlier
 * choices from the shared AlchemistState, and rebuilds one checkbox per reaction product.
 * isCorrect checks the output path and product selection, and leavePage writes every choice back
 * to the state. A two-card CardLayout switches between the options form and an embedded
 * standardizer editor. The Edit, Apply and Cancel actions load, save or drop that editor's
 * configuration, switch the card and fire an Alchemist_Enable change.
 */
package beldetia.alchemist.reactor;

import beldetia.alchemist.AlchemistError;
import beldetia.alchemist.AlchemistPage;
import beldetia.alchemist.configbuilder.ConfigBuilderPanel;
import beldetia.alchemist.configbuilder.ConfigBuilderPanelFactory;
import beldetia.alchemist.configbuilder.ConfigElementFactory;
import beldetia.alchemist.configbuilder.standardizer.StandardizerConfigurationReader;
import beldetia.alchemist.configbuilder.standardizer.StandardizerConfigurationWriter;
import beldetia.alchemist.utils.AlchemistComponentSet;
import beldetia.alchemist.utils.AlchemistFileChooser;
import beldetia.alchemist.utils.AlchemistGraphicsUtilities;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.config.struct.XMLFileFilter;
import beldetia.marvin.common.swing.modules.MolFileFilter;
import beldetia.reaction.Reactor;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

/**
 * Most components are built lazily by a get* method that creates them once and caches them in a
 * field. The constructor builds the whole component tree, so later code can read the fields
 * directly.
 */
public class ReactorOptionsPanel extends AlchemistPage {
	/**
	 * leavePage stores this as a File. The browse handler fires it with the path String.
	 */
	public static final String PROPERTY_KEY_PRODUCT_STANDARDIZATION_FILE = "ReactorOptionsPanel_ProductStandardizationFile";
	/**
	 * Read in enterPage to reopen the standardization chooser in its last folder, and saved back
	 * with setPersistentProperty in leavePage.
	 */
	public static final String PROPERTY_KEY_LAST_STANDARDIZATION_DIR = "ReactorOptionsPanel_StandardizationPath";
	/**
	 * Holds one of the Reactor MAPPING_STYLE constants, chosen in getMappingStyle from the combo
	 * index.
	 */
	public static final String PROPERTY_KEY_MAPPING_STYLE = "ReactorOptionsPanel_MappingStyle"; // Integer
	public static final String PROPERTY_KEY_REVERSED = "ReactorOptionsPanel_Reversed"; // Boolean
	public static final String PROPERTY_KEY_UNAMBIGOUS = "ReactorOptionsPanel_Unambigous"; // Boolean
	public static final String PROPERTY_KEY_MULTIPLE_PROC_MODE = "ReactorOptionsPanel_MultipleProcMode"; // String
	public static final String PROPERTY_KEY_OUTPUT_TYPE = "ReactorOptionsPanel_OutputType"; // String
	/**
	 * Holds the OR-ed Reactor IGNORE_* flags built by getIgonoreRules.
	 */
	public static final String PROPERTY_KEY_IGNORE = "ReactorOptionsPanel_Ignore"; // Integer
	public static final String PROPERTY_KEY_OUTPUT_PATH = "ReactorOptionsPanel_OutputPath"; // String
	public static final String PROPERTY_KEY_OUTPUT_FORMAT = "ReactorOptionsPanel_OutputFormat"; // String
	/**
	 * Folder of the output save dialog, shared across sessions as a persistent property like the
	 * standardization folder.
	 */
	public static final String PROPERTY_KEY_LAST_USED_DIR = "ReactorOptionsPanel_LastUsedDir";
	public static final String PROPERTY_KEY_MAPPING_STYLE_NAME = "ReactorOptionsPanel_MappingStyleName"; // String
	/**
	 * Holds the '|'-joined display names of the ignored rules, matching the flags under
	 * PROPERTY_KEY_IGNORE.
	 */
	public static final String PROPERTY_KEY_IGNORE_NAME = "ReactorOptionsPanel_IgnoreName"; // String
	/**
	 * Holds one entry per reaction product: index i is the "Product i+1" checkbox.
	 */
	public static final String PROPERTY_KEY_INCLUDED_PRODUCTS = "ReactorOptionsPanel_IncludedProducts"; // boolean[]

	/**
	 * These are both the items of the reactant combination combo and the values saved under
	 * PROPERTY_KEY_MULTIPLE_PROC_MODE, so changing one changes what is stored.
	 */
	public static final String PROPERTY_VALUE_MULTIPROC_MODE_SEQUENTIAL = "Sequential";
	public static final String PROPERTY_VALUE_MULTIPROC_MODE_COMBINATORICAL = "Combinatorial";

	/**
	 * These are the output type combo items. Reaction output lets isCorrect pass with no product
	 * selected.
	 */
	public static final String PROPERTY_VALUE_OUTPUT_TYPE_PRODUCT = "Product";
	public static final String PROPERTY_VALUE_OUTPUT_TYPE_REACTION = "Reaction";

	private static final long serialVersionUID = 2270633029935265256L;

	/**
	 * Shared by all instances and built from a classpath XML resource. The Edit action passes it
	 * to the reader when it loads a standardizer configuration file.
	 */
	private static final ConfigElementFactory configElementFactory = new ConfigElementFactory(
			"/beldetia/alchemist/configbuilder/standardizer/StandardizerConfiguration.xml");

	private JPanel defaultPanel = null;

	private JLabel lblMappingStyle = null;
	private JLabel lblReversed = null;
	private JLabel lblUnambiguous = null;
	private JLabel lblMultipleProcMode = null;
	private JLabel lblOutputType = null;
	private JLabel lblIgnore = null;
	private JComboBox<String> cmbMappingStyle = null;
	private JCheckBox chkReversed = null;
	private JCheckBox chkUnambiguous = null;
	private JComboBox<String> cmbMultipleProcMode = null;
	private JComboBox<String> cmbOutputType = null;
	private JCheckBox chkRuleReactivityExclude = null;
	private JCheckBox chkRuleSelectivity = null;
	private JCheckBox chkRuleTolerance = null;

	private JLabel lblOutput = null;
	private JTextField txtOutputPath = null;
	private JButton buttBrowse = null;
	
	private AlchemistFileChooser saveDialog = null;
	private AlchemistFileChooser openDialog = null;
	private AlchemistFileChooser saveConfigChooser = null;
	private String fileFormat = null;
	/**
	 * Rebuilt each time getIgonoreRules runs, so it is only current right after that call.
	 */
	private String ignoreNames = "";

	private JLabel lblProductStandardization = null;
	private JTextField productStandardizationPath = null;
	private JButton browseProductStandardization = null;
	//Set up in enter page, used in isCorrect
	private String inputFile = null;
	private JLabel wrongOutput = null;
	/**
	 * Set in enterPage from the reactant selector's state. isCorrect compares each entry against
	 * the output file, and a length of 1 disables the combination combo.
	 */
	private String[] reactantFiles = null; 
	
	
	private JPanel productIncludePanel = null;
	/**
	 * Recreated on every enterPage with productCount entries. Earlier checkboxes are dropped from
	 * the layout panels.
	 */
	private JCheckBox[] productInclude = null;
	private JPanel productIncludeEvenPanel = null;
	private JPanel productIncludeOddPanel = null;

	private JLabel includeProductLabel = null;

	private int productCount;
	private JButton clearProductStandardization = null;
	private JButton editProductStandardization = null;
	private ConfigBuilderPanel configBuilderPanel = null;
	private JPanel configBuilderHolderPanel = null;
	private JPanel configBuilderButtonPanel = null;
	private JButton applyButton = null;
	private JButton cancelButton = null;
	private JPanel holderPanel = null;
	private JPanel borderPanel = null;
	/**
	 * Groups every component shown only while the advanced toggle is pressed. Components are
	 * registered as they are created.
	 */
	private AlchemistComponentSet advancedItems = new AlchemistComponentSet();
	private JToggleButton advancedFeaturesToggle;
	

	/**
	 * Opens the standardizer editor card. If a path is set, the file is first loaded into the
	 * editor.
	 */
	private AbstractAction EDIT_PRODUCT_STANDARDIZATION_ACTION = new AbstractAction() {

		private static final long serialVersionUID = -1435469133662579719L;

		@Override
		public void actionPerformed(ActionEvent e) {
			// With no path, the editor opens with whatever it currently holds, and Apply will ask
			// where to save.
			if(!productStandardizationPath.getText().equalsIgnoreCase("")) {
				try {
					InputStream is = new FileInputStream(productStandardizationPath.getText());
					StandardizerConfigurationReader configReader =
							new StandardizerConfigurationReader(configElementFactory,is);
					getConfigBuilderPanel().readConfiguration(configReader);
					is.close();
				} catch (FileNotFoundException fe) {
					// A missing file is not an error: the editor still opens, and Apply later
					// creates the file at this path.
					JOptionPane.showMessageDialog(ReactorOptionsPanel.this,"File '" + productStandardizationPath.getText() + "' not found.\nA new file with given name will be created","File not found",JOptionPane.INFORMATION_MESSAGE);
				} catch (Exception e1) {
					AlchemistError.showError("Failed to open configuration", e1);
				}
			}
			// The card switch happens after any load attempt, including a failed read, so the user
			// always reaches the editor.
			changeCard();
			// Announced as enabled true to false. Apply and Cancel announce the reverse when they
			// leave the editor.
			getNotifier().firePropertyChange("Alchemist_Enable", true, false);
		}
	};

	/**
	 * Saves the editor's configuration to the standardization path and returns to the options
	 * card.
	 */
	private AbstractAction APPLY_CONFIG_EDIT_ACTION = new AbstractAction() {

		private static final long serialVersionUID = 799930863190337941L;

		@Override
		public void actionPerformed(ActionEvent e) {
			// The conditions short-circuit. The save chooser is only shown when no path is set and
			// the chooser could be built. If the user cancels it, the path stays empty and nothing
			// below runs, so the editor card stays open.
			if ((productStandardizationPath.getText().equalsIgnoreCase("")) && 
				(getSaveConfigChooser() != null) && 
				(getSaveConfigChooser().showSaveDialog(ReactorOptionsPanel.this) == JFileChooser.APPROVE_OPTION)) {
				productStandardizationPath.setText(getSaveConfigChooser().getSelectedFile().getAbsolutePath());
			}

			// The configuration is written with FileOutputStream, which creates or overwrites the
			// file. This is how the "new file will be created" promise from the Edit action is
			// kept.
			if(!productStandardizationPath.getText().equalsIgnoreCase("")) {
				try {
					OutputStream os = new FileOutputStream(productStandardizationPath.getText());
					StandardizerConfigurationWriter configWriter = new StandardizerConfigurationWriter(os);
					getConfigBuilderPanel().writeConfiguration(configWriter);
					os.close();
					// The card switch and enable event come only after a successful write. On any
					// exception the error is shown and the editor stays open.
					changeCard();
					getNotifier().firePropertyChange("Alchemist_Enable", false, true);
				} catch (Exception e1) {
					AlchemistError.showError("Failed to save configuration", e1);
				}
			}
		}
	};

	/**
	 * Drops the edits and returns to the options card without touching the file.
	 */
	private AbstractAction CANCEL_CONFIG_EDIT_ACTION = new AbstractAction() {

		private static final long serialVersionUID = -1330779633226180930L;

		@Override
		public void actionPerformed(ActionEvent e) {
			// Clearing here means the next Edit starts from the file's contents, or from an empty
			// editor, rather than from the discarded edits.
			getConfigBuilderPanel().clear();
			changeCard();
			getNotifier().firePropertyChange("Alchemist_Enable", false, true);
		}
	};
	/**
	 * Zero-height, empty panel in column 0, row 0. Its preferred width is set by
	 * updateMagicPlaceHolderWidth.
	 */
	private JPanel magicPlaceHolder = null;

	public ReactorOptionsPanel() {
		initialize();
	}

	/**
	 * The holder panel is built first, so every lazily created component exists before any page
	 * callback runs.
	 */
	private void initialize() {
		this.setLayout(new BorderLayout());
		this.add(getHolderPanel(), BorderLayout.CENTER);
		
		// If a chooser cannot be created, its field stays null or half set up. Every user of
		// saveDialog and openDialog checks for null, so the matching browse button and directory
		// restore are then skipped.
		try{
			saveDialog = new AlchemistFileChooser();
			saveDialog.addDefaultSaveFileFilters();
			saveDialog.setAcceptAllFileFilterUsed(false);
			openDialog = new AlchemistFileChooser();
			openDialog.addChoosableFileFilter(new XMLFileFilter());
			openDialog.setAcceptAllFileFilterUsed(false);
		}catch(Exception e){

		}
	}

	/**
	 * Created on first Apply with no path. Returns null if construction throws, and the Apply
	 * action checks for that.
	 */
	private AlchemistFileChooser getSaveConfigChooser() {
		if (saveConfigChooser == null) {
			try {
				saveConfigChooser = new AlchemistFileChooser();
				saveConfigChooser.setFileFilter(new XMLFileFilter());
			}
			catch (Exception e) { }
		}
		return saveConfigChooser;
	}

	/**
	 * The page is correct when three things hold: the output path is not empty, it differs from
	 * the reaction file and from every reactant file, and at least one product is included unless
	 * the output type is Reaction. This needs enterPage to have run first, so that inputFile,
	 * reactantFiles and productInclude are set.
	 */
	@Override
	public boolean isCorrect() {
		boolean lastPage = true;

		//Check for output file not input file
		File currentin = new File(inputFile);
		File currentout = new File(txtOutputPath.getText());
		// File.equals compares abstract path names rather than resolved files. For example,
		// "out.mrv" and "./out.mrv" count as different even if they name the same file.
		lastPage = lastPage && !currentout.equals(currentin);
		// The loop does not stop early. Once lastPage is false it stays false.
		for (int i=0; i<reactantFiles.length; i++) {
			File reactantFile = new File(reactantFiles[i]);
			lastPage = lastPage && !currentout.equals(reactantFile);
		}
		// The warning label is shown or hidden as a side effect of every validation call.
		wrongOutput.setVisible(!lastPage);
		//Check at least one product is selected !
		boolean althere = false;
		// This is true if any checkbox is selected. With zero products it stays false.
		for (int i=0; i<productInclude.length; i++)
			althere = althere || productInclude[i].isSelected();

		// Example: with output type Product and every product box cleared, althere is false and
		// the result is false. Switching to Reaction makes the same state valid, provided the path
		// checks pass.
		return txtOutputPath.getText().length() > 0 && lastPage && (althere || ((String) cmbOutputType.getSelectedItem()).equalsIgnoreCase(PROPERTY_VALUE_OUTPUT_TYPE_REACTION));
	}

	/**
	 * Builds the main grid. Column 0 holds the labels, columns 1 to 4 hold the editors, and gridy
	 * sets the row order. Empty row numbers between the used ones take no height in GridBagLayout.
	 */
	private JPanel getDefaultPanel() {
		if (defaultPanel == null) {
			// Template for column-0 labels. It is cloned so each label gets its own constraints
			// object with the same column, anchor and insets.
			GridBagConstraints col0Template = new GridBagConstraints();
			col0Template.gridx = 0;
			col0Template.anchor = GridBagConstraints.WEST;
			col0Template.insets = new Insets(0,5,0,5);

			GridBagConstraints advancedToggleConstraints = (GridBagConstraints) col0Template.clone();
			advancedToggleConstraints.gridy = 5;
			advancedToggleConstraints.insets = new Insets(0,0,5,0);



			//Magic placeholder
			GridBagConstraints magicPlaceHolderConstraints = (GridBagConstraints) col0Template.clone();
			magicPlaceHolderConstraints.gridy = 0;
			
			GridBagConstraints editProductConstraints = new GridBagConstraints();
			editProductConstraints.gridx = 3;
			editProductConstraints.gridy = 6;
			GridBagConstraints clearProductStandardizationConstraints = new GridBagConstraints();
			clearProductStandardizationConstraints.gridx = 2;
			clearProductStandardizationConstraints.gridy = 6;
			//Included products
			GridBagConstraints includeProductLabelConstraints = (GridBagConstraints) col0Template.clone();
			// The included-products label and panel share row 19.
			includeProductLabelConstraints.gridy = 19;
			includeProductLabel = new JLabel();
			advancedItems.addComponent(includeProductLabel);
			includeProductLabel.setText("Included products");

			
			GridBagConstraints productIncludePanelConstraints = new GridBagConstraints();
			productIncludePanelConstraints.gridx = 1;
			productIncludePanelConstraints.anchor = GridBagConstraints.WEST;
			productIncludePanelConstraints.gridy = 19;

				//Wrong output
				GridBagConstraints wrongOutputConstraints = new GridBagConstraints();
				wrongOutputConstraints.gridx = 0;
				wrongOutputConstraints.anchor = GridBagConstraints.SOUTH;
				wrongOutputConstraints.gridwidth = 3;
				wrongOutputConstraints.fill = GridBagConstraints.HORIZONTAL;
				wrongOutputConstraints.insets = new Insets(0,0,0,0);
				wrongOutputConstraints.gridy = 19;
				wrongOutput = new JLabel();
				wrongOutput.setText("Output file must be different from input file(s)");
				wrongOutput.setOpaque(true);
				wrongOutput.setBackground(AlchemistGraphicsUtilities.ALCHEMIST_TOOLTIP_BGR);
				// Starts hidden. Only isCorrect shows it, when the output path clashes with an
				// input path.
				wrongOutput.setVisible(false);
				wrongOutput.setBorder(BorderFactory.createCompoundBorder(
						BorderFactory.createLineBorder(Color.BLACK),
						BorderFactory.createEmptyBorder(2,2,2,2)
						));
				GridBagConstraints browseProductStandardizationConstraints = new GridBagConstraints();
				browseProductStandardizationConstraints.gridx = 4;
				browseProductStandardizationConstraints.insets = new Insets(0,0,0,0);
				browseProductStandardizationConstraints.anchor = GridBagConstraints.NORTH;
				browseProductStandardizationConstraints.gridy= 6;

			GridBagConstraints lblProductStandardizationConstraints = (GridBagConstraints) col0Template.clone();
			lblProductStandardizationConstraints.gridy = 6;
			lblProductStandardization = new JLabel();
			advancedItems.addComponent(lblProductStandardization);
			lblProductStandardization.setText("Product Standardization");
			
			GridBagConstraints productStandardizationConstraints = new GridBagConstraints();
			productStandardizationConstraints.fill = GridBagConstraints.HORIZONTAL;
			productStandardizationConstraints.gridy = 6;
			productStandardizationConstraints.weightx = 1.0;
			productStandardizationConstraints.anchor = GridBagConstraints.CENTER;
			productStandardizationConstraints.insets = new Insets(0, 0, 5, 0);
			productStandardizationConstraints.gridx = 1;

			
			GridBagConstraints lblOutputConstraints = new GridBagConstraints();
			lblOutputConstraints.gridx = 0;
			lblOutputConstraints.anchor = GridBagConstraints.WEST;
			lblOutputConstraints.insets = new Insets(0, 5, 0, 5);
			lblOutputConstraints.gridy = 1;
			
			lblOutput = new JLabel();
			lblOutput.setText("Output File");

			GridBagConstraints txtOutputPathConstraints = new GridBagConstraints();
			txtOutputPathConstraints.gridy = 1;
			txtOutputPathConstraints.insets = new Insets(0, 0, 5, 0);
			txtOutputPathConstraints.weightx = 1.0;
			txtOutputPathConstraints.fill = GridBagConstraints.HORIZONTAL;
			txtOutputPathConstraints.gridx = 1;
			txtOutputPathConstraints.gridwidth = 3;
			
			GridBagConstraints buttBrowseConstraints = new GridBagConstraints();
			buttBrowseConstraints.gridx = 4;
			buttBrowseConstraints.insets = new Insets(0, 0, 5, 0);
			buttBrowseConstraints.gridy = 1;

			GridBagConstraints cmbRuleReactivityExcludeConstraints = new GridBagConstraints();
			cmbRuleReactivityExcludeConstraints.gridx = 1;
			cmbRuleReactivityExcludeConstraints.anchor = GridBagConstraints.WEST;
			cmbRuleReactivityExcludeConstraints.gridwidth = 4;
			cmbRuleReactivityExcludeConstraints.gridy = 15;

			GridBagConstraints chkRuleSelectivityConstraints = new GridBagConstraints();
			chkRuleSelectivityConstraints.gridx = 1;
			chkRuleSelectivityConstraints.anchor = GridBagConstraints.WEST;
			chkRuleSelectivityConstraints.gridwidth = 4;
			chkRuleSelectivityConstraints.gridy = 16;

			GridBagConstraints chkRuleToleranceConstraints = new GridBagConstraints();
			chkRuleToleranceConstraints.gridx = 1;
			chkRuleToleranceConstraints.anchor = GridBagConstraints.WEST;
			chkRuleToleranceConstraints.gridwidth = 3;
			chkRuleToleranceConstraints.gridy = 17;


		

			
			GridBagConstraints cmbOutputTypeConstraints = new GridBagConstraints();

			cmbOutputTypeConstraints.fill = GridBagConstraints.HORIZONTAL;
			cmbOutputTypeConstraints.gridy = 3;
			cmbOutputTypeConstraints.weightx = 1.0;
			cmbOutputTypeConstraints.insets = new Insets(0, 0, 5, 0);
			cmbOutputTypeConstraints.gridwidth = 4;
			cmbOutputTypeConstraints.anchor = GridBagConstraints.CENTER;
			cmbOutputTypeConstraints.gridx = 1;

			GridBagConstraints cmbMultipleProcModeConstraints = new GridBagConstraints();


			cmbMultipleProcModeConstraints.gridx = 1;
			cmbMultipleProcModeConstraints.fill = GridBagConstraints.HORIZONTAL;
			cmbMultipleProcModeConstraints.gridy = 2;
			cmbMultipleProcModeConstraints.weightx = 1.0;
			
			cmbMultipleProcModeConstraints.insets = new Insets(0, 0, 5, 0);
			cmbMultipleProcModeConstraints.gridwidth = 4;

			GridBagConstraints chkUnambiguousConstraints = new GridBagConstraints();
			chkUnambiguousConstraints.gridx = 1;
			chkUnambiguousConstraints.anchor = GridBagConstraints.WEST;
			chkUnambiguousConstraints.gridwidth = 2;
			chkUnambiguousConstraints.gridy = 11;

			GridBagConstraints chkReversedConstraints = new GridBagConstraints();
			chkReversedConstraints.gridx = 1;
			chkReversedConstraints.anchor = GridBagConstraints.WEST;
			chkReversedConstraints.gridwidth = 2;
			chkReversedConstraints.gridy = 10;
			
			GridBagConstraints cmbMappingStyleConstraints = new GridBagConstraints();
			cmbMappingStyleConstraints.fill = GridBagConstraints.HORIZONTAL;
			cmbMappingStyleConstraints.gridy = 4;
			cmbMappingStyleConstraints.weightx = 1.0;
			cmbMappingStyleConstraints.insets = new Insets(0, 0, 5, 0);
			cmbMappingStyleConstraints.gridwidth = 4;
			cmbMappingStyleConstraints.gridx = 1;

			GridBagConstraints lblIgnoreConstraints = (GridBagConstraints) col0Template.clone();

				lblIgnoreConstraints.gridy = 15;
			lblIgnore = new JLabel();
			advancedItems.addComponent(lblIgnore);
			lblIgnore.setText("Ignore Reaction rules");

			GridBagConstraints lblOutputTypeConstraints = new GridBagConstraints();
			lblOutputTypeConstraints.gridx = 0;
			lblOutputTypeConstraints.anchor = GridBagConstraints.WEST;
			lblOutputTypeConstraints.insets = new Insets(0, 5, 0, 5);
			lblOutputTypeConstraints.gridy = 3;
			lblOutputType = new JLabel();
			lblOutputType.setText("Output type");

			GridBagConstraints lblMultipleProcModeConstraints = new GridBagConstraints();
			lblMultipleProcModeConstraints.gridx = 0;
			lblMultipleProcModeConstraints.anchor = GridBagConstraints.WEST;
			lblMultipleProcModeConstraints.insets = new Insets(0, 5, 0, 5);
			lblMultipleProcModeConstraints.gridy = 2;
			lblMultipleProcMode = new JLabel();
			lblMultipleProcMode.setText("Reactant combination");

			GridBagConstraints lblUnambiguousConstraints = new GridBagConstraints();
			lblUnambiguousConstraints.gridx = 0;
			lblUnambiguousConstraints.anchor = GridBagConstraints.WEST;
			lblUnambiguousConstraints.insets = new Insets(0, 5, 0, 5);
			lblUnambiguousConstraints.gridy = 11;
			lblUnambiguous = new JLabel();
			advancedItems.addComponent(lblUnambiguous);
			lblUnambiguous.setText("Unambiguous only");

			GridBagConstraints lblReversedConstraints = new GridBagConstraints();
			lblReversedConstraints.gridx = 0;
			lblReversedConstraints.anchor = GridBagConstraints.WEST;
			lblReversedConstraints.insets = new Insets(0, 5, 0, 5);
			lblReversedConstraints.gridy = 10;
			lblReversed = new JLabel();
			advancedItems.addComponent(lblReversed);

			lblReversed.setText("Reverse direction");

			GridBagConstraints lblMappingStyleConstraints = (GridBagConstraints) col0Template.clone();
			lblMappingStyleConstraints.gridy = 4;
			lblMappingStyle = new JLabel();
			lblMappingStyle.setText("Mapping style");
			
			// The components are added only after all constraints exist. Adding them here
			// registers each one with its constraints in the GridBagLayout.
			defaultPanel = new JPanel();
			defaultPanel.setLayout(new GridBagLayout());
			defaultPanel.setFont(new Font("Tahoma", Font.BOLD, 11));
			defaultPanel.setName("pnlDefault");
			defaultPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
			
			defaultPanel.add(lblMappingStyle, lblMappingStyleConstraints);
			defaultPanel.add(lblReversed, lblReversedConstraints);
			defaultPanel.add(lblUnambiguous, lblUnambiguousConstraints); 
			defaultPanel.add(lblMultipleProcMode, lblMultipleProcModeConstraints);
			defaultPanel.add(lblOutputType, lblOutputTypeConstraints);

			defaultPanel.add(lblIgnore, lblIgnoreConstraints);
			defaultPanel.add(getCmbMappingStyle(), cmbMappingStyleConstraints);
			defaultPanel.add(getChkReversed(), chkReversedConstraints);
			defaultPanel.add(getChkUnambiguous(), chkUnambiguousConstraints); 
			defaultPanel.add(getCmbMultipleProcMode(), cmbMultipleProcModeConstraints);
			defaultPanel.add(getCmbOutputType(), cmbOutputTypeConstraints);
			defaultPanel.add(getCmbRuleReactivityExclude(), cmbRuleReactivityExcludeConstraints);
			defaultPanel.add(getChkRuleSelectivity(), chkRuleSelectivityConstraints);
			defaultPanel.add(getChkRuleTolerance(), chkRuleToleranceConstraints);

			defaultPanel.add(lblOutput, lblOutputConstraints);
			defaultPanel.add(getTxtOutputPath(), txtOutputPathConstraints);
			defaultPanel.add(wrongOutput, wrongOutputConstraints);
			defaultPanel.add(getButtBrowse(), buttBrowseConstraints);
			
			defaultPanel.add(lblProductStandardization, lblProductStandardizationConstraints);
			defaultPanel.add(getProductStandardization(), productStandardizationConstraints);
			defaultPanel.add(getBrowseProductStandardization(), browseProductStandardizationConstraints);
			defaultPanel.add(getProductIncludePanel(), productIncludePanelConstraints);
			defaultPanel.add(includeProductLabel, includeProductLabelConstraints);
			defaultPanel.add(getClearProductStandardization(), clearProductStandardizationConstraints);
			defaultPanel.add(getEditProductStandardization(), editProductConstraints);
			defaultPanel.add(getAdvancedFeaturesToggle(), advancedToggleConstraints);
			defaultPanel.add(getMagicPlaceHolder(), magicPlaceHolderConstraints);
			// This must run while the advanced labels are still visible, so that their widths
			// count. Column 0 then keeps the same width when the advanced rows are hidden and
			// shown again.
			updateMagicPlaceHolderWidth();
			// Advanced options start collapsed. getAdvancedFeaturesToggle shows them later.
			advancedItems.setVisible(false);
		}
		return defaultPanel;
	}

	/**
	 * The item order must match the index switch in getMappingStyle: 0 is none, 1 is Complete, 2
	 * is Matching.
	 */
	private JComboBox<String> getCmbMappingStyle() {
		if (cmbMappingStyle == null) {
			cmbMappingStyle = new JComboBox<>();
			cmbMappingStyle.addItem("none");
			cmbMappingStyle.addItem("Complete");
			cmbMappingStyle.addItem("Matching");
		}
		return cmbMappingStyle;
	}

	private JCheckBox getChkReversed() {
		if (chkReversed == null) {
			chkReversed = new JCheckBox();
			advancedItems.addComponent(chkReversed);

		}
		return chkReversed;
	}

	private JCheckBox getChkUnambiguous() {
		if (chkUnambiguous == null) {
			chkUnambiguous = new JCheckBox();
			advancedItems.addComponent(chkUnambiguous);

		}
		return chkUnambiguous;
	}

	private JComboBox<String> getCmbMultipleProcMode() {
		if (cmbMultipleProcMode == null) {
			cmbMultipleProcMode = new JComboBox<>();
			cmbMultipleProcMode.addItem(PROPERTY_VALUE_MULTIPROC_MODE_SEQUENTIAL);
			cmbMultipleProcMode.addItem(PROPERTY_VALUE_MULTIPROC_MODE_COMBINATORICAL);
		}
		return cmbMultipleProcMode;
	}

	private JComboBox<String> getCmbOutputType() {
		if (cmbOutputType == null) {
			cmbOutputType = new JComboBox<>();
			cmbOutputType.addItem(PROPERTY_VALUE_OUTPUT_TYPE_PRODUCT);
			cmbOutputType.addItem(PROPERTY_VALUE_OUTPUT_TYPE_REACTION);
			// Fires the new output type and keeps the mapping style consistent with it.
			cmbOutputType.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					getNotifier().firePropertyChange(PROPERTY_KEY_OUTPUT_TYPE, null, cmbOutputType.getSelectedItem());
					
					// Mapping style only applies to Reaction output, so it is enabled just for
					// that choice.
					getCmbMappingStyle().setEnabled(
							((String) cmbOutputType.getSelectedItem()).equalsIgnoreCase(PROPERTY_VALUE_OUTPUT_TYPE_REACTION));
					// Switching to Product resets mapping to "none". This is why the index saved
					// for Product output is always the none style.
					if(((String) cmbOutputType.getSelectedItem()).equalsIgnoreCase(PROPERTY_VALUE_OUTPUT_TYPE_PRODUCT))
						cmbMappingStyle.setSelectedIndex(0);
				}
			});
		}
		return cmbOutputType;
	}


	private JCheckBox getCmbRuleReactivityExclude() {
		if (chkRuleReactivityExclude == null) {
			chkRuleReactivityExclude = new JCheckBox();
			advancedItems.addComponent(chkRuleReactivityExclude);
			chkRuleReactivityExclude.setText("Reactivity and Exclude");
		}
		return chkRuleReactivityExclude;
	}

	private JCheckBox getChkRuleSelectivity() {
		if (chkRuleSelectivity == null) {
			chkRuleSelectivity = new JCheckBox();
			advancedItems.addComponent(chkRuleSelectivity);
			chkRuleSelectivity.setText("Selectivity");
		}
		return chkRuleSelectivity;
	}

	private JCheckBox getChkRuleTolerance() {
		if (chkRuleTolerance == null) {
			chkRuleTolerance = new JCheckBox();
			advancedItems.addComponent(chkRuleTolerance);
			chkRuleTolerance.setText("Tolerance");
		}
		return chkRuleTolerance;
	}

	private JTextField getTxtOutputPath() {
		if (txtOutputPath == null) {
			txtOutputPath = new JTextField();
			// Not editable by hand. The output path is only set through the Browse button.
			txtOutputPath.setEnabled(false);
		}
		return txtOutputPath;
	}

	private JButton getButtBrowse() {
		if (buttBrowse == null) {
			buttBrowse = new JButton();
			buttBrowse.setText("Browse...");
			buttBrowse.addActionListener(new java.awt.event.ActionListener() {

				@Override
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Skipped entirely if the save chooser failed to build in initialize.
					if (saveDialog != null) {
						if (saveDialog.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
							String s = saveDialog.getSelectedFile().getAbsolutePath();
							// Relies on the chosen filter being a MolFileFilter. A filter of any
							// other type would throw ClassCastException here.
							String ext = ((MolFileFilter) saveDialog.getFileFilter()).getExtension();
							// The extension is appended only when missing. For example, "result"
							// with extension "sdf" becomes "result.sdf", while "result.sdf" is
							// kept as is.
							txtOutputPath.setText(s.endsWith(ext) ? s : (s + '.' + ext));
							fileFormat = ((MolFileFilter) saveDialog.getFileFilter()).getFormat();
						}
						// Fired even when the dialog is cancelled, carrying the unchanged current
						// path.
						getNotifier().firePropertyChange(PROPERTY_KEY_OUTPUT_PATH, null, txtOutputPath.getText());
					}
				}
			});
		}
		return buttBrowse;
	}

	/**
	 * Converts the combo index to a Reactor mapping style constant. Index -1 (no selection) or any
	 * unknown index falls back to MAPPING_STYLE_NONE.
	 */
	private Integer getMappingStyle() {
		switch (cmbMappingStyle.getSelectedIndex()) {
		case 0:
			return new Integer(Reactor.MAPPING_STYLE_NONE);
		case 1:
			return new Integer(Reactor.MAPPING_STYLE_COMPLETE);
		case 2:
			return new Integer(Reactor.MAPPING_STYLE_MATCHING);
		default:
			return new Integer(Reactor.MAPPING_STYLE_NONE);
		}
	}

	/**
	 * Builds the flag mask and, as a side effect, ignoreNames. For example, with Selectivity and
	 * Tolerance checked, the result is IGNORE_SELECTIVITY | IGNORE_TOLERANCE and ignoreNames is
	 * "Selectivity|Tolerance".
	 */
	private Integer getIgonoreRules() {
		// Bit flags of the ignored rules; names are collected '|'-separated
		int returnvalue = 0;
		ignoreNames = "";
		if (chkRuleReactivityExclude.isSelected()) {
			// Plain assignment is enough here because returnvalue is still 0 at this point.
			returnvalue = Reactor.IGNORE_REACTIVITY;
			ignoreNames = "Reactivity and Exclude";
		}
		if (chkRuleSelectivity.isSelected()) {
			returnvalue = returnvalue | Reactor.IGNORE_SELECTIVITY;
			// The separator is added only when a name is already present, so there is no leading
			// '|'.
			if (!ignoreNames.equals("")) { ignoreNames += "|";}
			ignoreNames += "Selectivity";
		}
		if (chkRuleTolerance.isSelected()) {
			returnvalue = returnvalue | Reactor.IGNORE_TOLERANCE;
			if (!ignoreNames.equals("")) { ignoreNames += "|";}
			ignoreNames += "Tolerance";
		}
		return new Integer(returnvalue);
	}

	/**
	 * Restores saved choices from the state and rebuilds the product checkboxes for the current
	 * reaction. Expects the reactant file array and the selected reaction to be present, because
	 * both are dereferenced without a null check.
	 */
	@Override
	public void enterPage(AlchemistState c) {
		// Use last used reaction file property in input panel
		inputFile = (String) c.getProperty(ReactorInputPanel.PROPERTY_KEY_REACTION_LAST_USED_REACTION_FILE);
		reactantFiles = (String[]) c.getProperty(ReactorReactantSelector.PROPERTY_KEY_REACTANT_FILENAME_ARRAY);
		String mpmode = (String) c.getProperty(PROPERTY_KEY_MULTIPLE_PROC_MODE);
		if (mpmode != null) {
			// A saved mode that is not one of the combo items leaves the selection unchanged.
			cmbMultipleProcMode.setSelectedItem(mpmode);
		}
		else {
			cmbMultipleProcMode.setSelectedIndex(0);
		}

		// With a single reactant file there is nothing to combine, so the combination mode is
		// locked.
		cmbMultipleProcMode.setEnabled(!(reactantFiles.length == 1));
		// Index 1 is Reaction, the same rule the output type listener applies.
		cmbMappingStyle.setEnabled(cmbOutputType.getSelectedIndex() == 1);
		// Use common previous browse path
		if (saveDialog != null) {
			// The saved folder is used only if it still exists as a directory. Otherwise the
			// chooser keeps its own default.
			String currentDir = (String) c.getProperty(PROPERTY_KEY_LAST_USED_DIR);
			if (currentDir != null) {
				File f = new File(currentDir);
				if (f.isDirectory())
					saveDialog.setCurrentDirectory(f);
			}

		}
		if (openDialog != null) {
			String currentDir = (String) c.getProperty(PROPERTY_KEY_LAST_STANDARDIZATION_DIR);
			if (currentDir != null) {
				File f = new File(currentDir);
				if (f.isDirectory())
					openDialog.setCurrentDirectory(f);
			}
		}

		Molecule reaction = (Molecule) c.getProperty(ReactorInputPanel.PROPERTY_KEY_SELECTED_REACTION);
		// The product count comes from the reaction's products and sets how many include
		// checkboxes are built.
		RxnMolecule rxn = RxnMolecule.getReaction(reaction);
		productCount = rxn.getProductCount();
		boolean[] savedStateProducts = (boolean[]) c.getProperty(PROPERTY_KEY_INCLUDED_PRODUCTS);
		// The checkboxes are rebuilt with every product selected, then the saved flags are laid
		// over them.
		createProductIncludeCheckBoxes(productCount);
		if (savedStateProducts != null) {
			// Math.min guards against a saved array from a reaction with a different product
			// count. For example, 3 saved flags and 2 products restore only the first 2, and any
			// extra new products stay selected.
			for (int i=0; i< Math.min(productCount, savedStateProducts.length); i++) {
				productInclude[i].setSelected(savedStateProducts[i]);
			}
		}


	}

	/**
	 * Writes every option into the state for later pages. It also persists both chooser folders
	 * for future sessions.
	 */
	@Override
	public void leavePage(AlchemistState c) {
		c.setProperty(PROPERTY_KEY_PRODUCT_STANDARDIZATION_FILE, new File(getProductStandardization().getText()));
		c.setProperty(PROPERTY_KEY_MAPPING_STYLE, getMappingStyle());
		c.setProperty(PROPERTY_KEY_REVERSED, Boolean.valueOf(chkReversed.isSelected()));
		c.setProperty(PROPERTY_KEY_UNAMBIGOUS, Boolean.valueOf(chkUnambiguous.isSelected()));
		c.setProperty(PROPERTY_KEY_MULTIPLE_PROC_MODE, cmbMultipleProcMode.getSelectedItem());
		c.setProperty(PROPERTY_KEY_OUTPUT_TYPE, cmbOutputType.getSelectedItem());
		// getIgonoreRules must run before ignoreNames is stored below, because it is what
		// refreshes that string.
		c.setProperty(PROPERTY_KEY_IGNORE, getIgonoreRules());
		c.setProperty(PROPERTY_KEY_OUTPUT_PATH, txtOutputPath.getText());
		// Stays null unless the output path was chosen through Browse in this panel instance.
		c.setProperty(PROPERTY_KEY_OUTPUT_FORMAT, fileFormat);
		// getCurrentDirectory is used as the folder the user last browsed in.
		if (saveDialog != null)
			c.setPersistentProperty(PROPERTY_KEY_LAST_USED_DIR, saveDialog.getCurrentDirectory().getAbsolutePath());
		if (openDialog != null)
			c.setPersistentProperty(PROPERTY_KEY_LAST_STANDARDIZATION_DIR, openDialog.getCurrentDirectory().getAbsolutePath().toString());
		c.setProperty(PROPERTY_KEY_IGNORE_NAME, ignoreNames);
		c.setProperty(PROPERTY_KEY_MAPPING_STYLE_NAME, cmbMappingStyle.getSelectedItem().toString());

		// A fresh array of productCount entries is saved, so the next enterPage can restore it
		// index by index.
		boolean[] savedStateProducts = new boolean[productCount];
		for (int i=0; i < productCount; i++)
			savedStateProducts[i] = productInclude[i].isSelected();
		c.setProperty(PROPERTY_KEY_INCLUDED_PRODUCTS, savedStateProducts);
	
	}

	private JToggleButton getAdvancedFeaturesToggle() {
		if (advancedFeaturesToggle == null) {
			advancedFeaturesToggle = new JToggleButton("Advanced options...");
			advancedFeaturesToggle.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/down.gif")));
			advancedFeaturesToggle.setSelectedIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/up.gif")));
			advancedFeaturesToggle.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// Shows or hides every registered advanced component at once, following the
					// toggle state.
					advancedItems.setVisible(advancedFeaturesToggle.isSelected());
				}
			});
		}
		return advancedFeaturesToggle;
	}

	private JTextField getProductStandardization() {
		if (productStandardizationPath == null) {
			productStandardizationPath = new JTextField();
			advancedItems.addComponent(productStandardizationPath);
			// Read-only for the user. It is filled by Browse and emptied by the clear button.
			productStandardizationPath.setEnabled(false);
		}
	
		return productStandardizationPath;
	}
	
	private JButton getBrowseProductStandardization() {
		if (browseProductStandardization == null) {
			browseProductStandardization = new JButton();
			advancedItems.addComponent(browseProductStandardization);
			browseProductStandardization.setText("Browse...");
			browseProductStandardization.addActionListener(new java.awt.event.ActionListener() {

				@Override
				public void actionPerformed(java.awt.event.ActionEvent e) {
					if (openDialog != null) {
						if (openDialog.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
							productStandardizationPath.setText(openDialog.getSelectedFile().getAbsolutePath());
							// Clearing only makes sense once a file is chosen, so the clear button
							// is enabled here.
							clearProductStandardization.setEnabled(true);
						}
						// Fired after every dialog close, even on cancel, with the current path.
						getNotifier().firePropertyChange(PROPERTY_KEY_PRODUCT_STANDARDIZATION_FILE, null, productStandardizationPath.getText());
					}
				}
			});
		}
		return browseProductStandardization;
	}
	
	private JPanel getProductIncludePanel() {
		if (productIncludePanel == null) {
			productIncludePanel = new JPanel();
			// The nested getter call returns the field just assigned, so it does not recurse.
			// Products are split across two vertical columns placed side by side.
			productIncludePanel.setLayout(new BoxLayout(getProductIncludePanel(), BoxLayout.X_AXIS));
			productIncludePanel.add(getProductIncludeEvenPanel(), null);
			productIncludePanel.add(getProductIncludeOddPanel(), null);
		}
		return productIncludePanel;
	}
	
	/**
	 * Both column panels must already exist; getDefaultPanel creates them through
	 * getProductIncludePanel. Old checkboxes are removed before the array is replaced.
	 */
	private void createProductIncludeCheckBoxes(int productCount) {
		productIncludeEvenPanel.removeAll();
		productIncludeOddPanel.removeAll();
		productInclude = new JCheckBox[productCount];
		for (int i=0; i<productInclude.length; i++) {
			// Labels are 1-based, while the array and the saved flags are 0-based.
			productInclude[i] = new JCheckBox("Product " + (i + 1));
			productInclude[i].setSelected(true);
			advancedItems.addComponent(productInclude[i]);
			productInclude[i].addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					getNotifier().firePropertyChange(PROPERTY_KEY_INCLUDED_PRODUCTS, null, null);
				}
			});
			// Products alternate between columns. With 3 products, the even panel gets Product 1
			// and Product 3, and the odd panel gets Product 2.
			if (i % 2 == 0) {
				productIncludeEvenPanel.add(productInclude[i]);
			} else {
				productIncludeOddPanel.add(productInclude[i]);
			}
		}
	}

	private JPanel getProductIncludeEvenPanel() {
		if (productIncludeEvenPanel == null) {
			productIncludeEvenPanel = new JPanel();
			// As in getProductIncludePanel, the field is set before this call, so the getter
			// returns it instead of recursing.
			productIncludeEvenPanel.setLayout(new BoxLayout(getProductIncludeEvenPanel(), BoxLayout.Y_AXIS));
			productIncludeEvenPanel.setAlignmentY(JPanel.TOP_ALIGNMENT);
		}
		return productIncludeEvenPanel;
	}
	
	private JPanel getProductIncludeOddPanel() {
		if (productIncludeOddPanel == null) {
			productIncludeOddPanel = new JPanel();
			productIncludeOddPanel.setLayout(new BoxLayout(getProductIncludeOddPanel(), BoxLayout.Y_AXIS));
			productIncludeOddPanel.setAlignmentY(JPanel.TOP_ALIGNMENT);
		}
		return productIncludeOddPanel;
	}
	
	private JButton getClearProductStandardization() {
		if (clearProductStandardization == null) {
			clearProductStandardization = new JButton();
			advancedItems.addComponent(clearProductStandardization);
			clearProductStandardization.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/clear.gif")));
			// Disabled until a standardization file is chosen through Browse.
			clearProductStandardization.setEnabled(false);
			clearProductStandardization.setPreferredSize(new Dimension(23, 23));
			clearProductStandardization.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					// Resets only the path. The editor contents are not touched.
					productStandardizationPath.setText("");
					clearProductStandardization.setEnabled(false);
				}
			});
		}
		return clearProductStandardization;
	}
	
	private JButton getEditProductStandardization() {
		if (editProductStandardization == null) {
			editProductStandardization = new JButton(EDIT_PRODUCT_STANDARDIZATION_ACTION);
			advancedItems.addComponent(editProductStandardization);
			editProductStandardization.setText("Edit");
		}
		return editProductStandardization;
	}
	
	/**
	 * Returns null if the standardizer panel cannot be created. The error is printed and shown to
	 * the user.
	 */
	private ConfigBuilderPanel getConfigBuilderPanel() {
		if (configBuilderPanel == null) {
			try {
				configBuilderPanel = ConfigBuilderPanelFactory.createStandardizerPanel();
			} catch (Exception e) {
				e.printStackTrace();
				AlchemistError.showError("Failed to init embedded standardizer", e);
			}
		}
		return configBuilderPanel;
	}
	
	private JPanel getConfigBuilderHolderPanel() {
		if (configBuilderHolderPanel == null) {
			configBuilderHolderPanel = new JPanel();
			configBuilderHolderPanel.setLayout(new BorderLayout());
			configBuilderHolderPanel.setName("pnlConfigBuilder");
			// The editor fills the card and the Apply and Cancel buttons sit below it.
			configBuilderHolderPanel.add(getConfigBuilderPanel(), BorderLayout.CENTER);
			configBuilderHolderPanel.add(getConfigBuilderButtonPanel(), BorderLayout.SOUTH);
		}
		return configBuilderHolderPanel;
	}
	
	private JPanel getConfigBuilderButtonPanel() {
		if (configBuilderButtonPanel == null) {
			configBuilderButtonPanel = new JPanel();
			configBuilderButtonPanel.setLayout(new BoxLayout(configBuilderButtonPanel, BoxLayout.X_AXIS));
			configBuilderButtonPanel.add(getApplyButton(), null);
			configBuilderButtonPanel.add(getCancelButton(), null);
		}
		return configBuilderButtonPanel;
	}
	
	private JButton getApplyButton() {
		if (applyButton == null) {
			applyButton = new JButton(APPLY_CONFIG_EDIT_ACTION);
			applyButton.setText("Apply");
		}
		
		return applyButton;
	}
	
	private JButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new JButton(CANCEL_CONFIG_EDIT_ACTION);
			cancelButton.setText("Cancel");
		}
		
		return cancelButton;
	}
	
	/**
	 * With exactly two cards, CardLayout.next always flips between the options card and the editor
	 * card. This means Edit, Apply and Cancel must alternate to keep the right card on screen.
	 */
	private void changeCard() {
		((CardLayout)getHolderPanel().getLayout()).next(getHolderPanel());
	}
	
	private JPanel getHolderPanel() {
		if (holderPanel == null) {
			holderPanel = new JPanel();
			holderPanel.setLayout(new CardLayout());
			holderPanel.setName("holderPanel");
			// The options card is added first, so it is the one shown at start.
			holderPanel.add(getBorderPanel(), getBorderPanel().getName());
			holderPanel.add(getConfigBuilderHolderPanel(), getConfigBuilderHolderPanel().getName());
		}
		return holderPanel;
	}
	
	private JPanel getBorderPanel() {
		if (borderPanel == null) {
			borderPanel = new JPanel();
			borderPanel.setLayout(new BorderLayout());
			borderPanel.setName("borderPanel");
			// Placed at NORTH so the form keeps its preferred height instead of stretching to fill
			// the card.
			borderPanel.add(getDefaultPanel(), BorderLayout.NORTH);
		}
		return borderPanel;
	}
	
	private JPanel getMagicPlaceHolder() {
		if (magicPlaceHolder == null) {
			magicPlaceHolder = new JPanel();
			magicPlaceHolder.setLayout(new GridBagLayout());
			// Starts at zero size and is only widened by updateMagicPlaceHolderWidth.
			magicPlaceHolder.setPreferredSize(new Dimension(0,0));
		}
		return magicPlaceHolder;
	}
	
	/**
	 * Scans every component in column 0 and keeps the largest preferred width seen so far on the
	 * placeholder. Invisible ones, such as the hidden warning label, are skipped.
	 */
	private void updateMagicPlaceHolderWidth() {
		// Widen the placeholder to the widest visible component in column 0
		for (int i = 0; i < defaultPanel.getComponentCount(); i++) {
			// The placeholder is itself in column 0, but it never raises its own width because its
			// width is not greater than itself.
			if (((GridBagLayout) defaultPanel.getLayout()).getConstraints(defaultPanel.getComponent(i)).gridx == 0 &&
					defaultPanel.getComponent(i).isVisible() &&
					defaultPanel.getComponent(i).getPreferredSize().width > magicPlaceHolder.getPreferredSize().width) {
				// The height stays 0, so the placeholder only fixes the column width and adds no
				// visible row.
				magicPlaceHolder.setPreferredSize(new Dimension(defaultPanel.getComponent(i).getPreferredSize().width, 0));
			}
		}
	}
}

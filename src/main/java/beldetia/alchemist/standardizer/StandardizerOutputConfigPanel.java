/*
 * Wizard page where the user picks the output file and chooses whether errors are skipped; the
 * chooser's filter also sets the output format. The page listens on its own notifier, so a path
 * change reported under PROPERTY_KEY_SINGLE_FILE_PATH updates the format and warns when the path
 * equals an input file. On entering, it reads the input file list and the last used directory from
 * the state. On leaving, it writes the path, format and ignore-errors flag back for the
 * standardization task.
 */
package beldetia.alchemist.standardizer;

import beldetia.alchemist.AlchemistPage;
import beldetia.alchemist.utils.AlchemistFileChooser;
import beldetia.alchemist.utils.AlchemistFileTextBox;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.marvin.common.swing.modules.MolFileFilter;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class StandardizerOutputConfigPanel extends AlchemistPage implements PropertyChangeListener {

	private static final long serialVersionUID = -4286949568521426112L;
	
	private static final String OUTPUT_MATCHES_INPUT_TITLE = "Invalid output file";
	private static final String OUTPUT_MATCHES_INPUT_MESSAGE = "One of the input files is the same as the output file.";
	
	/**
	 * State keys this page writes on leaving; the controller and the task read the path, format
	 * and flag under these names.
	 */
	public static final String PROPERTY_KEY_LAST_USED_DIR =
        "StandardizerOutputConfigPanel_LastUsedDir";
	public static final String PROPERTY_KEY_SINGLE_FILE_PATH =
        "StandardizerOutputConfigPanel_SingleFilePath";
	public static final String PROPERTY_KEY_FILE_FORMAT =
        "StandardizerOutputConfigPanel_FileFormat";
	public static final String PROPERTY_KEY_IGNORE_ERRORS =
		"StandardizerOutputConfigPanel_IgnoreErrors";
	
	/**
	 * Stays smiles until a path change event reads the chooser's selected filter.
	 */
	private String outputFormat = "smiles";
	private AlchemistFileChooser saveDialog = null;
	private JPanel pnlContainer = null;
	private AlchemistFileTextBox alchemistFileTextBox = null;
	private JCheckBox ignoreErrorsCheck = null;
	private Object[] inputFiles = null;
	
	public StandardizerOutputConfigPanel() {
		super();
		// Registered before initialize builds the file text box, which is given this same
		// notifier.
		this.getNotifier().addPropertyChangeListener(this);
		initialize();
	}
	
	private void initialize(){
		try {
			saveDialog = new AlchemistFileChooser();
			saveDialog.addDefaultSaveFileFilters();
			saveDialog.setDialogTitle("Save Results");
		} catch(Exception e) {}
		this.setLayout(new BorderLayout());
		this.setSize(380, 380);
		this.setPreferredSize(new Dimension(380, 380));
		this.setMinimumSize(new Dimension(380, 380));
		this.add(this.getPnlContainer(), BorderLayout.CENTER);
	}

	public String getOutputFormat() {
		return this.outputFormat;
	}
	
	public String getOutputPath() {
		return alchemistFileTextBox.getFilePath();
	}
	/**
	 * Next is allowed only for a non-empty path that is not a directory, is writable if it exists,
	 * and differs from every input file.
	 */
	public boolean isCorrect() {
		if(this.alchemistFileTextBox.getFilePath().length() == 0) {
			return false;
		} else {
			File file = new File(alchemistFileTextBox.getFilePath());
			if(file.isDirectory()) {
				return false;
			}
			if(file.exists() && !file.canWrite()) {
				return false;
			}
			if(isOutputMatchesInput()) {
				return false;
			}
			return true;
		}
	}
	
	private JPanel getPnlContainer(){
		if(pnlContainer == null){
			pnlContainer = new JPanel();
			// One growing column; the text box sits in the first row at default height, and the
			// second row grows to fill the rest, with the checkbox at its top.
			pnlContainer.setLayout(new FormLayout("fill:default:grow", "default, top:default:grow"));
			
			pnlContainer.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
			
			CellConstraints constraints = new CellConstraints();

			pnlContainer.add(getAlchemistFileTextBox(), constraints.xy(1,1));
			pnlContainer.add(getIgnoreErrorsCheck(), constraints.xy(1,2));
		}
		return pnlContainer;
	}
	
	private JCheckBox getIgnoreErrorsCheck(){
		if(ignoreErrorsCheck == null){
			ignoreErrorsCheck = new JCheckBox("Ignore errors and continue with next molecule");
			ignoreErrorsCheck.setSelected(true);
		}
		return ignoreErrorsCheck;
	}

	@Override
	public void enterPage(AlchemistState states) {
		// The input list is kept for isOutputMatchesInput; when a last used directory is stored,
		// the chooser opens there.
		String lastUsedDir = (String)states.getProperty(PROPERTY_KEY_LAST_USED_DIR);
		this.inputFiles = (Object[])states.getProperty("FileListHandlerPanel_InputFileList");
		if(lastUsedDir != null) {
			saveDialog.setCurrentDirectory(new File(lastUsedDir));
		}
	}

	@Override
	public void leavePage(AlchemistState states) {
		// The directory is stored with setPersistentProperty; the other three values are stored
		// with setProperty.
		states.setPersistentProperty(PROPERTY_KEY_LAST_USED_DIR, saveDialog.getCurrentDirectory().getAbsolutePath());
		states.setProperty(PROPERTY_KEY_SINGLE_FILE_PATH, alchemistFileTextBox.getFilePath());
		states.setProperty(PROPERTY_KEY_FILE_FORMAT, this.outputFormat);
		states.setProperty(PROPERTY_KEY_IGNORE_ERRORS, new Boolean(getIgnoreErrorsCheck().isSelected()));
	}

	private AlchemistFileTextBox getAlchemistFileTextBox(){
		if(alchemistFileTextBox == null){
			// Built with the chooser, this page's notifier and PROPERTY_KEY_SINGLE_FILE_PATH, the
			// property name that propertyChange reacts to.
			alchemistFileTextBox = new AlchemistFileTextBox(
					1, 
					saveDialog, 
					getNotifier(), 
					"Output File", 
					false, 
					PROPERTY_KEY_SINGLE_FILE_PATH);
		}
		return alchemistFileTextBox;
	}
	
	/**
	 * checks if output file matches any of the input files
	 * @return true, if output file matches with one of the inputs
	 */
	private boolean isOutputMatchesInput() {
		// Compares paths with File.equals against each input's toString; before any input list is
		// set, nothing matches.
		if(this.inputFiles != null) {
			File file = new File(getAlchemistFileTextBox().getFilePath());
			for (int i = 0; i < inputFiles.length; i++) {
				if (file.equals(new File(inputFiles[i].toString()))) {
					return true;
				}
			}
		}
		return false;
	}
	

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Matches the name ignoring case, and fires the old and new format before updating the
		// field; the cast requires the chooser's current filter to be a MolFileFilter.
		if (event.getPropertyName().equalsIgnoreCase(PROPERTY_KEY_SINGLE_FILE_PATH)){
			this.getNotifier().firePropertyChange(
					PROPERTY_KEY_FILE_FORMAT,
                    this.outputFormat,
                    ((MolFileFilter)saveDialog.getFileFilter()).getFormat());
            this.outputFormat = ((MolFileFilter)saveDialog.getFileFilter()).getFormat();
            // Only warns here; isCorrect still blocks leaving the page while the paths match.
            if(this.isOutputMatchesInput()) {
            	JOptionPane.showMessageDialog(
						null, OUTPUT_MATCHES_INPUT_MESSAGE, OUTPUT_MATCHES_INPUT_TITLE, JOptionPane.WARNING_MESSAGE);
            }
		}
	}
}

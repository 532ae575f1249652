package beldetia.alchemist.metabolizer;

import beldetia.alchemist.AlchemistApplication;
import beldetia.alchemist.reactor.ReactorInputPanel;
import beldetia.alchemist.utils.AlchemistApplicationInnerDialog;
import beldetia.struc.RxnMolecule;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.event.SwingPropertyChangeSupport;

/**
 * The interactive view's options panel. It lets you set reaction libraries for
 * all the possible reactions calculated in the interactive view.
 * 	
 */
public class MetabolizerOptionsPanel extends AlchemistApplicationInnerDialog implements PropertyChangeListener {
	private static final long serialVersionUID = -3576766120840731019L;

	/**
	 * Key for the property keeping the library file path.
	 */
	public static String PROPERTY_KEY_LIBRARY_FILE_PATH = "MetabolizerInteractiveViewNewDialog_LibraryFilePath";
	
	private SwingPropertyChangeSupport notifier = null;
	
	private static final String OPTIONS_DEFAULT_HELP_TITLE = "Interactive Metabolizer Options";
	 private static final String OPTIONS_DEFAULT_HELP_TEXT =
	 "You have to specify a reaction library to run metabolic processes. The reaction library contains all the possible reactions used to generate "
	 + "metabolites."; 
	

	private ReactorInputPanel reactorInputPanel = null;
	private JPanel controlPanel = null;
	
	private String lastLibraryPath = null;
			
	/**
	 * Creates and initializes an instance of this class.
	 * 
	 * @param	owner			app which contains this panel
	 * @param	previousAction		the action that brings to the previous panel 
	 * @param	nextAction		the action that brings to the next panel 
	 */
	public MetabolizerOptionsPanel(AlchemistApplication owner, Action previousAction, Action nextAction) {
		super(owner, previousAction, nextAction);
		notifier = new SwingPropertyChangeSupport(this);
		// The panel listens to its own notifier, and it is also registered on the reactor input
		// panel's notifier.
		notifier.addPropertyChangeListener(this);
		initialize();
	}
	
	/**
	 * Initializes the class.
	 */
	private void initialize() {
		setTopText(OPTIONS_DEFAULT_HELP_TITLE, OPTIONS_DEFAULT_HELP_TEXT);
		setTopTextVisible(true);
		setMainComponent(getControlPanel());
		
		updateButtons();
	}

	@Override
	public boolean isCorrect() {
		File reactionFile = null;
		// lastLibraryPath stays null until the reactor input panel reports a file, so isCorrect
		// returns false before that.
		if(lastLibraryPath != null) {
			reactionFile = new File(lastLibraryPath);	
		}
		
		if(reactionFile != null && reactionFile.isFile() && reactionFile.canRead()) {
			// Valid only when the input panel is in PANEL_NORMAL and the library path is a
			// readable regular file.
			return (getReactorInputPanel().getPanelState().equals(ReactorInputPanel.PANEL_NORMAL) && 
					new File(lastLibraryPath).canRead() &&
					new File(lastLibraryPath).isFile());
		} else {
			return false;
		}
	}
	
	@Override
	protected boolean isClosable() {
		return getReactorInputPanel().getPanelState().equals(ReactorInputPanel.PANEL_NORMAL);
	}
	
	/**
	 * Changes state of next button if reactor input panel signal state changes.
	 * 
	 * @param	evt		property change event 
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getPropertyName().equalsIgnoreCase(ReactorInputPanel.PROPERTY_KEY_REACTION_LAST_USED_REACTION_FILE)) {
			// The path is resolved to absolute against the working directory at the time of the
			// event.
			lastLibraryPath = new File((String) evt.getNewValue()).getAbsolutePath();
		} else if (evt.getPropertyName().equalsIgnoreCase(ReactorInputPanel.PROPERTY_KEY_PANEL_STATE)) {
			this.repaint();
			// The initialization event is passed on to the listeners of this dialog's own
			// notifier.
			getNotifier().firePropertyChange(evt);
		}
		
		updateButtons();
	}

	/**
	 * Returns the reactor input panel used to set reaction libraries.
	 * 
	 * @return	reactor input panel
	 */
	private ReactorInputPanel getReactorInputPanel() {
		if (reactorInputPanel == null) {
			reactorInputPanel = new ReactorInputPanel();
			reactorInputPanel.getNotifier().addPropertyChangeListener(this);
		}
		return reactorInputPanel;
	}
	
	/**
	 * Sets the reactions file path.
	 * 
	 * @param	filePath	the reaction file path
	 */
	public void setReactionFilePath(String filePath) {
		// The comparison ignores case, so a path that differs from the current one only in case
		// does not reload the library.
		if(!filePath.equalsIgnoreCase(getReactorInputPanel().getReactionFilePath())) {
			getReactorInputPanel().setReactionFilePath(filePath);
		}
		updateButtons();
	}
	
	/**
	 * Returns the currently stored reaction library file path.
	 * 
	 * @return	path as string
	 */
	public String getReactionFilePath() {
		return getReactorInputPanel().getReactionFilePath();
	}
	
	/**
	 * Returns the control panel.
	 * 
	 * @return	control panel
	 */
	private JPanel getControlPanel() {
		if (controlPanel == null) {

			GridBagConstraints panelConstraints = new java.awt.GridBagConstraints();
			
			panelConstraints.fill = java.awt.GridBagConstraints.BOTH;
			panelConstraints.weighty = 1.0D;
			// The reactor input panel fills the whole control panel in both directions.
			panelConstraints.gridwidth = 3;
			panelConstraints.weightx = 1.0D;
			
			controlPanel = new JPanel();
			controlPanel.setLayout(new GridBagLayout());
			controlPanel.add(getReactorInputPanel(), panelConstraints);
		}
		return controlPanel;
	}
	
	/**
	 * Returns the reaction libraries.
	 * 
	 * @return	array of reactions
	 */
	public RxnMolecule[] getReactions(){
		return reactorInputPanel.getReactions();
	}
}

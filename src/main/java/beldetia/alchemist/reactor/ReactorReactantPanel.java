package beldetia.alchemist.reactor;

import beldetia.alchemist.AlchemistError;
import beldetia.alchemist.AlchemistPage;
import beldetia.alchemist.utils.AlchemistFileChooser;
import beldetia.alchemist.utils.AlchemistMoleculeView;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * This AlchemistPage implementation gives the opportunity to specify the input source of reactantfiles, and displays the contents 
 * of the given or predefined file.
 */
public class ReactorReactantPanel extends AlchemistPage implements PropertyChangeListener {		
	
	
	private static final long serialVersionUID = -5557537175506748756L;
	
	private JPanel pnlCommand = null;
	private JButton openReactantButton	= null; 
	private JPanel pnlOrder = null;
	private JPanel viewerPanel = null;
	private AlchemistMoleculeView viewer = null; 
	
	private AlchemistFileChooser openDialog = null;
	
	private JTextField reactantFilePath = null;
	
	private String openDialogPath =  "";
	
	private JCheckBox builtInReactant = null;
	
	private RxnMolecule reaction = null;
	
	private int number = 0;
	
	private String oldPath = "";
	private String reactantPath = "";
	
	public static final String BUILT_IN = "BUILT-IN"; 
	
	private boolean isLoading = false;
	
    /**
     * Polls the viewer every 500 ms while a load is running; the first tick after isLoading turns
     * false hides the progress bar and stops the timer.
     */
    private javax.swing.Timer progressTimer = new javax.swing.Timer(500, new ActionListener() {
        public void actionPerformed(ActionEvent event) {
        	if (isLoading) {
        		updateProgressBar(viewer.getProgressPercentage());
        	} else {
        		hideProgressBar();
        		setBottomTextVisible(false);
        		progressTimer.stop();      		
        	}
        }
    });

	/**
	 * Creates the panel for the given reactant of the reaction.
	 */
	@SuppressWarnings("serial")
	public ReactorReactantPanel(PropertyChangeListener owner, RxnMolecule reaction, int number) {
		super();
		// The owner is registered first so it receives "Alchemist_Enable" and filename-change
		// events before this panel does.
		this.getNotifier().addPropertyChangeListener(owner);
		this.getNotifier().addPropertyChangeListener(this);
		this.reaction = reaction;
		this.number = number;
		initialize();
	}
	
	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	private void initialize()  {		
        BorderLayout borderLayout2 = new BorderLayout();
        borderLayout2.setHgap(0);
        borderLayout2.setVgap(0);
        this.setLayout(borderLayout2);
        this.setSize(new Dimension(318, 252));
        this.add(getPnlCommand(), BorderLayout.NORTH);
        this.add(getPnlOrder(), BorderLayout.EAST);
        this.add(getViewerPanel(), BorderLayout.CENTER);
		
        try {
        	// If the chooser cannot be built, openDialog stays null and Browse opens no dialog.
        	openDialog = new AlchemistFileChooser(true);
        	openDialog.addDefaultOpenFileFilters();

        } catch (Exception e) {
        }

	}
	
	private JPanel getViewerPanel() {
		if (viewerPanel == null) {
	        viewerPanel = new JPanel();
	        viewerPanel.setLayout(new BorderLayout());
	        viewerPanel.add(getViewer(), BorderLayout.CENTER);
	        viewerPanel.add(getBuiltInReactant(), BorderLayout.NORTH);
		}
		return viewerPanel;
	}
	
	/**
	 * This method initializes the viewer to read and display one or more molecules
	 * @return the molecule viewer
	 */
	private AlchemistMoleculeView getViewer() {
		if (viewer == null) {
			viewer = new AlchemistMoleculeView(1,1,1,1, false);
		}
		return viewer;
	}
	
	/**
	 * This method initializes pnlCommand.
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getPnlCommand() {
		if (pnlCommand == null) {
			pnlCommand = new JPanel();
	        // getPnlCommand() returns the field that has just been assigned, so the layout targets
	        // this same panel without recursing further.
	        pnlCommand.setLayout(new BoxLayout(getPnlCommand(), BoxLayout.X_AXIS));
			pnlCommand.add(getReactantFilePath(), null);
	        pnlCommand.add(getOpenReactantButton(), null);
		}
		return pnlCommand;
	}
	
	/**
	 * This method initializes the button to open file for this panel
	 * 
	 * @return openReactantButton
	 */
	private JButton getOpenReactantButton() {
		if (openReactantButton == null) {
			openReactantButton = new JButton();
			openReactantButton.setText("Browse...");
	        openReactantButton.addActionListener(
	        		new ActionListener() {
	        			public void actionPerformed(ActionEvent e) {
		        			if (openDialog != null) {
		        				File dir = new File(openDialogPath);
		        				// The last used directory is reused only while it still exists;
		        				// the initial empty path is skipped.
		        				if (dir.isDirectory() && dir.exists()) {
		        					openDialog.setCurrentDirectory(dir);
		        				}
		        					if (openDialog.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
		        					resetViewer();
		        					getBuiltInReactant().setSelected(false);
		        					
		        					final String selectedFile = openDialog.getSelectedFile().getAbsolutePath();
		        					
		        					try {
			        					// isLoading is set before the thread starts so isCorrect()
			        					// blocks moving on until the import ends.
			        					isLoading = true;
			        					setBottomTextVisible(true);
			        					showProgressBar("Load molecules");
			        					progressTimer.start();
			        					getNotifier().firePropertyChange("Alchemist_Enable", true, false);
		        						// The import runs off the event thread so the UI stays
		        						// responsive; re-enabling is posted back to it.
		        						Thread loadThread = new Thread(
		        								new Runnable() {
													@Override
													public void run() {
														getViewer().importMolecules(selectedFile);					        					
							        					// Cleared from the loader thread; the timer reads it
							        					// on the event thread, and the field is not
							        					// volatile.
							        					isLoading = false;
														SwingUtilities.invokeLater(new Runnable() {
														
															@Override
															public void run() {
								        					getNotifier().firePropertyChange("Alchemist_Enable", false, true);
															}
														});
													}
		        								});
		        						loadThread.setPriority(4);
		        						loadThread.start();
		        					} catch (Exception ex) {
		        						resetViewer();
		        						AlchemistError.showError(ex);
		        					}
		        					
		        					// These lines run right after the thread starts, so the path
		        					// and filename event fire before loading finishes.
		        					openDialogPath = openDialog.getCurrentDirectory().getAbsolutePath();
		        					reactantFilePath.setText(selectedFile);
		        					reactantPath = selectedFile;
		        					getNotifier().firePropertyChange(ReactorReactantSelector.PROPERTY_KEY_REACTANT_FILENAME_ARRAY, null, null);
		        					
		        				}
		        			}
		        			// Runs even when openDialog is null and would then throw
		        			// NullPointerException.
		        			openDialog.clear();
	        			}
	        		});		
		}
		return openReactantButton;
	}
	
	/**
	 * @return Returns the pnlOrder.
	 */
	private JPanel getPnlOrder() {
		if (pnlOrder == null) {
			pnlOrder = new JPanel();
	        pnlOrder.setLayout(new BoxLayout(getPnlOrder(), BoxLayout.Y_AXIS));
		}
		return pnlOrder;
	}
	
	/**
	 * Tells whether the conditions are met to proceed to the next screen.
	 * @return
	 */
	@Override
	public boolean isCorrect() {
		// Proceeding needs either a readable file or the built-in marker, and no load in progress.
		return (new File(reactantFilePath.getText()).canRead() || getReactantFilePath().getText().equalsIgnoreCase(BUILT_IN)) && !isLoading;
	}
	
	/**
	 * @return the reactantPath
	 */
	public String getReactantPath() {
		return reactantPath;
	}
	
	/* Methods inherited from AlchemistPage */
	
	@Override
	public void enterPage(AlchemistState state) {
	}
	
	@Override
	public void leavePage(AlchemistState state) {
		
	}

	/**
	 * This method initializes reactantFilePath	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getReactantFilePath() {
		if (reactantFilePath == null) {
			reactantFilePath = new JTextField();
			reactantFilePath.setEditable(true);
			reactantFilePath.setEnabled(false);
		}
		return reactantFilePath;
	}

	/**
	 * @return the openDialogPath
	 */
	public String getOpenDialogPath() {
		return openDialogPath;
	}

	/**
	 * @param openDialogPath the openDialogPath to set
	 */
	public void setOpenDialogPath(String openDialogPath) {
		if (openDialogPath != null) {
			this.openDialogPath = openDialogPath;
		}
	}
	
	/**
	 * This method initializes the checkbox which holds whether to load the built in reactants from examples or not.
	 * @return Returns the checkbox.
	 */
	@SuppressWarnings("serial")
	private JCheckBox getBuiltInReactant() {
		if (builtInReactant == null) {
			// The action from the field initializer is already set because field initializers run
			// before the constructor.
			builtInReactant = new JCheckBox(LOAD_EXAMPLES_ACTION);
			builtInReactant.setText("Load reactants from the reaction examples");
			// if the reaction has not example attached, the checkbox is disabled
			builtInReactant.setEnabled(reaction != null && 
											reaction.getProperty("EXAMPLE") != null && 
												!reaction.getProperty("EXAMPLE").equalsIgnoreCase(""));			
		}
		return builtInReactant;
	}
	
	/**
	 * Tells whether the reactant should be loaded from the predefined examples.
	 * @return
	 */
	public boolean isBuiltInReactant() {
		return getBuiltInReactant().isSelected();
	}
	
	/**
	 * Clears the viewer.
	 */
	private void resetViewer() {
		viewer.clear();
	}
	
	/**
	 * Action which performs load examples and the get back of the old file operations
	 */
	@SuppressWarnings("serial")
	private AbstractAction LOAD_EXAMPLES_ACTION = new AbstractAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			resetViewer();
			
			if (builtInReactant.isSelected()) {
				loadReactantFromExample();
			} else {
				// Unchecking restores the path saved before the examples were loaded; a saved
				// BUILT_IN marker is cleared instead of being loaded.
				reactantFilePath.setText(oldPath);
				reactantPath = oldPath;
				if (reactantPath.equalsIgnoreCase("") || reactantPath.equalsIgnoreCase(BUILT_IN)) {
					if (reactantPath.equalsIgnoreCase(BUILT_IN)) {
						reactantPath = "";
						reactantFilePath.setText("");
						getViewer().clear();
					}
				} else {
					try {
						isLoading = true;
						setBottomTextVisible(true);
						showProgressBar("Loading molecules");
						progressTimer.start();
						getNotifier().firePropertyChange("Alchemist_Enable", true, false);
						Thread loadThread = new Thread(new Runnable() {
							@Override
							public void run() {
								
								getViewer().importMolecules(reactantPath);	
								
			                	isLoading = false;
			                	
								SwingUtilities.invokeLater(new Runnable() {
									
									@Override
									public void run() {
										getNotifier().firePropertyChange("Alchemist_Enable", false, true);
									}
								});
							}
						});
						
						loadThread.setPriority(4);
						loadThread.start();
					} catch (Exception ex) {
						AlchemistError.showError(ex);
					}
				}
			}
			// Fired in every case, so listeners re-read the path even when nothing was loaded.
			getNotifier().firePropertyChange(ReactorReactantSelector.PROPERTY_KEY_REACTANT_FILENAME_ARRAY, null, null);
		}
	};
	
	/**
	 * Dumps the contents of the given reactant file (if there is any) from the given example 
	 * into a tempfile simply because the use of the viewer requires a filename to be given.
	 * The file will be deleted when closing the application.
	 */
	private void loadReactantFromExample() {
		try {
			// The viewer loads only from a file, so the example reactants are written to a
			// temporary MRV file.
			File f = File.createTempFile("reactant"+number, "tmp");
			f.deleteOnExit();
			reactantPath = f.getAbsolutePath();
			// Saves the current text so unchecking can restore it; reloading while already
			// built-in saves BUILT_IN itself.
			oldPath=getReactantFilePath().getText();			
			getReactantFilePath().setText(BUILT_IN);
			FileOutputStream reactantOutput = new FileOutputStream(f);
			MolExporter exporter = new MolExporter(reactantOutput, "mrv");
	
			String rxnStr = reaction.getProperty("EXAMPLE");
			if (rxnStr != null) {
				MolImporter rxnReader = null;
				rxnReader = new MolImporter(new ByteArrayInputStream(rxnStr.getBytes()));
				Molecule m;
				while ((m=rxnReader.read()) != null) {
					RxnMolecule rxn;
					// Only records that parse as reactions contribute, each one giving its
					// reactant at this panel's index.
					if ((rxn=RxnMolecule.getReaction(m)) != null) {
						exporter.write(rxn.getReactant(number));
					}
				}
			}
			exporter.close();
			reactantOutput.close();
			// Unlike the file chooser path, this import runs on the calling thread.
			getViewer().importMolecules(f.getAbsolutePath());
		} catch (IOException ex) {
			// If an IOException occurs, reactantPath may already point to the temporary file, and
			// the streams are not closed.
			getReactantFilePath().setText("");
			AlchemistError.showError("An error has occured while trying to create tempfile for examples."+
										" Examples could not loaded.", ex);
		}
	}
	
	/**
	 * Removes the viewer from this panel and clears it.
	 */
	public void closeViewer() {
		viewerPanel.remove(getViewer());
		viewer.clear();
	}
	
	/**
	 * Adds the viewer to this panel, and loads the specified molecules into it.
	 */
	public void initViewer() {
		// Hidden during loading so the half-filled viewer is not painted.
		viewerPanel.setVisible(false);
		viewerPanel.add(getViewer());
		
		if (builtInReactant.isSelected()) {
			loadReactantFromExample();
		} else {
			if (!reactantPath.equalsIgnoreCase(""))
			
				getViewer().importMolecules(reactantPath);
		}
		viewerPanel.setVisible(true);
	}
	
	/* Property change listener implementation */
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getPropertyName().equalsIgnoreCase("Alchemist_Enable")) {
			// The new value must be a Boolean; a null value would throw NullPointerException here.
			boolean enable = ((Boolean)evt.getNewValue()).booleanValue();
			viewer.setEnabled(enable);
			builtInReactant.setEnabled(enable);
			openReactantButton.setEnabled(enable);
		}
	}
}

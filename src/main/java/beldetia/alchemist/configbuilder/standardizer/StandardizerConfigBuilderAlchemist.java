/*
 * Builds a Swing window for editing a Standardizer configuration. The constructor lays out a
 * toolbar and a config builder panel, and the overridden handlers connect the framework's new,
 * open, save and exit actions to that panel. Opening reads the file through
 * StandardizerConfigurationReader into the panel, and saving writes the panel's actions through
 * StandardizerConfigurationWriter on a background thread. A profile file in the user's dot
 * directory is read when the panel is first built and written back on exit. The panel field is
 * shared by the handlers, and several of them check it for null because panel creation can fail
 * and leave an empty placeholder in the window instead.
 */
package beldetia.alchemist.configbuilder.standardizer;

import beldetia.alchemist.AlchemistApplication;
import beldetia.alchemist.AlchemistProfile;
import beldetia.alchemist.configbuilder.ConfigBuilderPanel;
import beldetia.alchemist.configbuilder.ConfigBuilderPanelFactory;
import beldetia.alchemist.configbuilder.ConfigElementFactory;
import beldetia.alchemist.configbuilder.ExternalEditorSupport;
import beldetia.alchemist.utils.AboutDialogFactory;
import beldetia.alchemist.utils.AlchemistIconFactory;
import beldetia.alchemist.utils.AlchemistLaunchable;
import beldetia.config.struct.XMLFileFilter;
import beldetia.jchem.VersionInfo;
import beldetia.util.DotfileUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.ValidationException;

/**
 * Stand alone Java application for Standardizer configuration file editing.
 * Uses the Alchemist framework.
 *
 */
public class StandardizerConfigBuilderAlchemist extends AlchemistApplication implements AlchemistLaunchable {
    /**
     * Default title of the application.
     */
	private static final String APPLICATION_TITLE = "Standardizer Editor " + VersionInfo.JCHEM_VERSION;

	/**
	 * Save File Chooser title.
	 */
    private static final String SAVE_FILE_CHOOSER_TITLE = "Save Standardizer Configuration File";

    /**
     * Open File Chooser title.
     */
    private static final String OPEN_FILE_CHOOSER_TITLE = "Open Standardizer Configuration File";

    /**
     * The list of accepted file filters.
     */
    private static final FileFilter[] FILE_FILTERS = new FileFilter[] { new XMLFileFilter() };

    /**
     * The path of the menu configuration file.
     */
    private static final String MENU_CONFIGURATION_PATH =
        "beldetia/alchemist/configbuilder/standardizer/StandardizerConfigBuilderAlchemistMenuConfiguration.xml";

    /**
     * The default location of the profile configuration file.
     */
    private static final String DEFAULT_PROFILE_PATH =
        DotfileUtil.getDotFile("/alchemist/standardizer_configbuilder.profile").getAbsolutePath();

    /**
     * The default location of the properties configuration file.
     */
    private static final String DEFAULT_PROPERTIES_PATH =
        DotfileUtil.getDotFile("/alchemist/standardizer_configbuilder_properties.xml").getAbsolutePath();
    
    /**
     * The main tool bar id.
     */
    private static final String MAIN_TOOLBAR_ID = "mainToolBar";

    /**
     * Created on first use by getConfigBuilderPanel. It stays null when creation fails, and the
     * window then shows an empty JPanel in its place.
     */
    private ConfigBuilderPanel configBuilderPanel = null;

    /**
     * Fetched once from the superclass by MAIN_TOOLBAR_ID in getToolBar and cached here.
     */
    private JToolBar toolBar = null;
    
    /**
     * Default Constructor.
     */
    public StandardizerConfigBuilderAlchemist() {
        // The title and icon go to the superclass before initialize runs, because initialize
        // already adds components to this frame's content pane.
        super(APPLICATION_TITLE,
                AlchemistIconFactory.getImage("/beldetia/alchemist/images/standardizer16.png"));
        initialize();
    }

    /**
     * Sets up the menus and the layout of this application.
     */
    private void initialize() {
        setDocumentPathInFrameTitle(true);

        // Loaded before getToolBar runs below, which asks the superclass for a toolbar by its id.
        setMenuResources(MENU_CONFIGURATION_PATH);

        // layout
        this.getContentPane().setLayout(new BorderLayout());

        // getConfigBuilderPanel may return a placeholder JPanel, so the center of the layout
        // always gets a component.
        this.getContentPane().add(this.getConfigBuilderPanel(), BorderLayout.CENTER);
        this.getContentPane().add(this.getToolBar(), BorderLayout.NORTH);
    }

    /**
     * The first call fetches the toolbar and makes it non-floatable so it stays docked at the top.
     * Later calls return the cached instance.
     */
    private JToolBar getToolBar() {
        if (toolBar == null) {
            toolBar = this.getToolbar(MAIN_TOOLBAR_ID);
            toolBar.setFloatable(false);
        }

        return toolBar;
    }
    
    /**
     * Returns the main panel in this application.
     *
     * @return the main panel of this app, an empty panel if the panel cannot be created.
     */
    private JComponent getConfigBuilderPanel() {
        // The panel is built only once. While the field is still null, as after a failed attempt,
        // each call tries to build it again.
        if (configBuilderPanel == null) {
            try {
                final AlchemistProfile profile = new AlchemistProfile();
                
                try {
                    // A missing profile file is ignored, so a first run starts from an empty
                    // profile.
                    profile.read(new FileInputStream(DEFAULT_PROFILE_PATH));
                } catch (FileNotFoundException e) {
                    // Do nothing
                }

                configBuilderPanel = ConfigBuilderPanelFactory.createStandardizerPanel(profile);
                configBuilderPanel.setProfile(profile);
                // Turns off the panel's own file support. This application reads and writes files
                // in its own open and save handlers.
                configBuilderPanel.setFileSupportEnabled(false);
                // An added, removed or moved action and a changed setting mark the document
                // changed; switching to an element's external editor is no edit.
                configBuilderPanel.addElementPropertyChangeListener(new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent evt) {
                        if (!ExternalEditorSupport.PROPERTY_KEY_EDITORMODE.equals(evt.getPropertyName())) {
                            setDocumentChanged(true);
                        }
                    }
                });
            } catch (MarshalException e) {
                // Creation failures are only printed to the error stream, and configBuilderPanel
                // stays null.
                e.printStackTrace();
            } catch (ValidationException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                // A return in finally also ends any exception still propagating from the try
                // block. The caller therefore always receives a component, a new empty JPanel on
                // each failed attempt.
                if (configBuilderPanel == null) {
                    return new JPanel();
                }
            }
        }

        return configBuilderPanel;
    }

    /**
     * Creates and shows the GUI.
     */
    private static void createAndShowGUI() {
        // The look and feel is set before the frame is constructed, so its components are created
        // with it.
        setLookAndFeel();
        new StandardizerConfigBuilderAlchemist().show();
    }

    /**
     * Main startup function.
     *
     * @param args command line arguments.
     */
    public static void main(final String args[]) {
        // Building the frame is deferred to the Swing event dispatch thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                createAndShowGUI();
            }
        });
    }

    @Override
    protected Dimension getDefaultWindowSize() {
        return new Dimension(800, 600);
    }

    @Override
    protected String getOpenFileChooserTitle() {
        return OPEN_FILE_CHOOSER_TITLE;
    }

    @Override
    protected String getSaveFileChooserTitle() {
        return SAVE_FILE_CHOOSER_TITLE;
    }

    @Override
    protected FileFilter[] getOpenFileFilters() {
        // The open and save dialogs share the same one-element array, so both offer only the XML
        // filter.
        return FILE_FILTERS;
    }

    @Override
    protected FileFilter[] getSaveFileFilters() {
        return FILE_FILTERS;
    }

    @Override
    protected String getPropertyFilePath() {
        return DEFAULT_PROPERTIES_PATH;
    }

    @Override
    protected void newDocumentActionHandler() {
        // A new document starts with an empty list of actions; emptying it first lets the
        // superclass leave the new document unchanged.
        if (configBuilderPanel != null) {
            configBuilderPanel.clear();
        }
        super.newDocumentActionHandler();
    }

    @Override
    protected void openDocumentActionHandler(final String path) {
        // The superclass handles the path first, and the file is then parsed separately here.
        super.openDocumentActionHandler(path);

        try {
			// Each open builds a new element factory from the bundled
			// StandardizerConfiguration.xml resource.
			final StandardizerConfigurationReader reader = new StandardizerConfigurationReader(
					new ConfigElementFactory("/beldetia/alchemist/configbuilder/standardizer/StandardizerConfiguration.xml"),
					new FileInputStream(path));

            configBuilderPanel.readConfiguration(reader);
            // Reading replaces the actions, which is no edit of the opened document.
            setDocumentChanged(false);
        } catch (FileNotFoundException e) {
            // Only a missing file is reported to the user. Parse errors are printed inside the
            // reader, which then hands the panel an empty array.
            this.showError("File not found: " + path, e);
        }
    }

    @Override
    protected void saveDocumentActionHandler() {
        super.saveDocumentActionHandler();

        // When no document path is set after the superclass runs, nothing is written.
        if (this.getDocumentPath() != null) {
            final Thread thread =
                new Thread(
                    new Runnable() {
                        public void run() {
                            // Content is disabled while the file is written. It is enabled again
                            // even when writing fails, because the IOException is caught before
                            // enableContent.
                            disableContent(true);

                            try {
                                final StandardizerConfigurationWriter writer =
                                    new StandardizerConfigurationWriter(new FileOutputStream(getDocumentPath()));
                                configBuilderPanel.writeConfiguration(writer);
                            } catch (IOException e) {
                                showError("Can not write file: " + getDocumentPath(), e);
                            }

                            enableContent();
                        }
                    });

            // The writer thread runs one step below normal priority.
            thread.setPriority(Thread.NORM_PRIORITY - 1);
            thread.start();
        }
    }

    @Override
    protected void exitProgramActionHandler() {
        if (configBuilderPanel != null) {
            // The profile is updated from the panel before it is written, so the saved file
            // reflects the panel's state at exit.
            configBuilderPanel.updateProfile();

            try {
                // If the profile file cannot be created, the FileNotFoundException is ignored and
                // exit still goes ahead.
                configBuilderPanel.getProfile().write(new FileOutputStream(DEFAULT_PROFILE_PATH));
            } catch (FileNotFoundException e) {
                // Do nothing
            }
        }

        // The superclass exits only after the profile has been stored.
        super.exitProgramActionHandler();
    }
    
	/**
	 * Shows the frame when the application is started through AlchemistLaunchable.
	 */
	@Override
    public void launch() {
		// show by default
        this.show();
    }

    @Override
    protected void licenseManagerClosed() {
    	// After the license manager closes, the panel reloads its licenses. This is skipped when
    	// the panel could not be created.
    	if (configBuilderPanel != null) {
        	configBuilderPanel.refreshLicenses();
    	}
    }
    
	@Override
    protected void aboutActionHandler() {
        // Opens a fresh About dialog with a fixed title and image each time.
        AboutDialogFactory.createAboutDialog(
        		"Standardizer Editor", "/beldetia/alchemist/images/about/standardizer-64.png").setVisible(true);
	}        
}

/*
 * Drives a four-page Standardizer wizard: select input files, build a standardizer configuration,
 * choose the output file, then run the standardization task. The constructor first sizes the frame
 * from a stored or screen-derived size, then adds a resize listener that keeps a minimum size and
 * stores each accepted size, and then builds the pages. The pages pass data through the shared
 * state: the configuration page stores its XML under PROPERTY_KEY_CONFIGURATION, and the output
 * page stores the path, format and ignore-errors flag, which the task reads when Finish starts it.
 */
package beldetia.alchemist.standardizer;

import beldetia.alchemist.AlchemistController;
import beldetia.alchemist.AlchemistPage;
import beldetia.alchemist.AlchemistProfile;
import beldetia.alchemist.commonpages.FileListHandlerPanel;
import beldetia.alchemist.commonpages.ProgressPanel;
import beldetia.alchemist.configbuilder.ConfigBuilderPanel;
import beldetia.alchemist.configbuilder.ConfigBuilderPanelFactory;
import beldetia.alchemist.configbuilder.standardizer.StandardizerConfigurationWriter;
import beldetia.alchemist.utils.AlchemistIconFactory;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.jchem.VersionInfo;
import beldetia.util.DotfileUtil;

import java.awt.BorderLayout;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JOptionPane;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.ValidationException;

public class StandardizerAlchemistController extends AlchemistController {
	/**
	 * Keys for the last accepted frame size; setAlchemistFrameInitialSize reads them back at
	 * startup.
	 */
	private static final String PROPERTY_KEY_WINDOW_WIDTH = "ReactorAlchemistController_WindowWidth";
	private static final String PROPERTY_KEY_WINDOW_HEIGHT = "ReactorAlchemistController_WindowHeight";

	private final int MINIMUM_WINDOW_WIDTH = 800;
    private final int MINIMUM_WINDOW_HEIGHT = 600;
    
	private static final String PERSISTENT_PROPERTY_PATH = "/alchemist/.standardizer";
	
	/**
	 * Absolute path of the configuration-builder profile, read when the pages are built and
	 * rewritten each time the configuration page is left.
	 */
	private static final String DEFAULT_PROFILE_PATH = DotfileUtil.getDotFile("/alchemist/standardizer_configbuilder.profile").getAbsolutePath();
	
	/**
	 * State key for the configuration XML written by the configuration page;
	 * StandardizerAlchemistTask builds its Standardizer from it.
	 */
	public static final String PROPERTY_KEY_CONFIGURATION = "StandardizerAlchemist_ConfigBuilderConfiguration";
	
	public static final String DEFAULT_TITLE = "Standardizer " + VersionInfo.JCHEM_VERSION;

	private FileListHandlerPanel page1;
	private AlchemistPage page2;
	private StandardizerOutputConfigPanel page3;
	private ProgressPanel page4;

	private int preferredWidth = 0;
	private int preferredHeight = 0;

	private String elementConfigurationPath = null;

	public StandardizerAlchemistController() {
		this(DEFAULT_TITLE);
	}

	public StandardizerAlchemistController(String title) {
		this(title, "/beldetia/alchemist/configbuilder/standardizer/StandardizerConfiguration.xml");
	}

	public StandardizerAlchemistController(String title, String configPath) {
		this(title,
			AlchemistIconFactory.getImage("/beldetia/alchemist/images/standardizer16.png"),
			configPath
		);
	}
	/**
	 * Order matters here: the size is set before the resize listener is added, the pages are built
	 * after that, and initAlchemist runs last.
	 */
	public StandardizerAlchemistController(String title, Image image, String configPath) {
		super(title, image);
		this.elementConfigurationPath = configPath;
		this.setAlchemistFrameInitialSize();
		alchemist.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				// Sizes below the minimum are raised, e.g. a drag to 700x650 becomes 800x650, and
				// this branch does not store them; only sizes at or above the minimum are
				// persisted.
				int width = alchemist.getSize().width;
				int height = alchemist.getSize().height;
				if (width < MINIMUM_WINDOW_WIDTH || height < MINIMUM_WINDOW_HEIGHT) {
					if(width < MINIMUM_WINDOW_WIDTH)
						width = MINIMUM_WINDOW_WIDTH;
					if(height < MINIMUM_WINDOW_HEIGHT)
						height = MINIMUM_WINDOW_HEIGHT;
					alchemist.setSize(width, height);
				} else {
					state.setPersistentProperty(PROPERTY_KEY_WINDOW_WIDTH, new Integer(alchemist.getWidth()));
					state.setPersistentProperty(PROPERTY_KEY_WINDOW_HEIGHT, new Integer(alchemist.getHeight()));
				}
			}
		});
		this.initializePages();
		this.initAlchemist();
	}
	
	/**
	 * Uses the stored size unless it is missing or larger than the usable screen (screen size less
	 * insets). In that case it takes 60% of the usable area, rounded up, then raises the result to
	 * 800x600 and centres the frame.
	 */
	private void setAlchemistFrameInitialSize() {
		Toolkit tk = this.alchemist.getToolkit();
		GraphicsConfiguration grCfg = this.alchemist.getGraphicsConfiguration();
		Insets insets = tk.getScreenInsets(grCfg);
		int horizontalInsets = insets.left + insets.right;
		int verticalInsets = insets.top + insets.bottom;

		int screenWidth = tk.getScreenSize().width - horizontalInsets;
		int screenHeight = tk.getScreenSize().height - verticalInsets;

		if (state.getProperty(PROPERTY_KEY_WINDOW_WIDTH) != null)
			preferredWidth = ((Integer)state.getProperty(PROPERTY_KEY_WINDOW_WIDTH)).intValue();
		if (state.getProperty(PROPERTY_KEY_WINDOW_HEIGHT) != null)
			preferredHeight = ((Integer)state.getProperty(PROPERTY_KEY_WINDOW_HEIGHT)).intValue();

		// Example: a 1920x1080 screen with a 40-pixel bottom inset gives 1920x1040 usable space,
		// so with nothing stored the size is 1152x624. A 1280x800 screen with the same inset gives
		// 768x456, which the checks below raise to 800x600.
		if (preferredWidth == 0 || preferredHeight == 0 ||
				(preferredHeight > screenHeight) || preferredWidth > screenWidth) {
			preferredWidth = (int)Math.ceil(screenWidth * 0.6);
			preferredHeight = (int)Math.ceil(screenHeight * 0.6);
		}

		if (preferredWidth < MINIMUM_WINDOW_WIDTH)
        	preferredWidth = MINIMUM_WINDOW_WIDTH;

        if (preferredHeight < MINIMUM_WINDOW_HEIGHT)
        	preferredHeight = MINIMUM_WINDOW_HEIGHT;

        alchemist.setSize(preferredWidth, preferredHeight);
        alchemist.setLocationRelativeTo(null);		
	}

	public void initializePages() {
		page1 = new FileListHandlerPanel();
		page1.setTopText("Select files", "Choose files you want standardizer to operate with.");
		page1.setTopTextVisible(true);
		page1.setBottomText("Press 'Next' to continue...");
		page1.setBottomTextVisible(true);
		this.addPage("Select input files", page1);
		try {
			// If the profile file does not exist, the newly constructed profile is used as it is.
			final AlchemistProfile profile = new AlchemistProfile();
			try {
				profile.read(new FileInputStream(DEFAULT_PROFILE_PATH));
			} catch(FileNotFoundException e) {
				//no worries, can ignore, default profile will be used
			}
			final ConfigBuilderPanel configBuilderPanel = ConfigBuilderPanelFactory.createStandardizerPanel(elementConfigurationPath, profile, true);
			// If building the config panel throws, the controller cannot be built and fails with its cause.
			page2 = new AlchemistPage() {
				private static final long serialVersionUID = -5987964303687862823L;

				@Override
				public void enterPage(AlchemistState states) {}
				@Override
				public boolean isCorrect() {
					return configBuilderPanel.isValidConfiguration();
				};
				@Override
				public void performLeavePage() {
					leavePage(StandardizerAlchemistController.this.state);
					super.performLeavePage();
				};
				@Override
				public void leavePage(AlchemistState states) {
					// Saves the edited profile to DEFAULT_PROFILE_PATH so the next run starts from
					// it; if that file cannot be opened, the save is skipped.
					configBuilderPanel.updateProfile();
					try {
						configBuilderPanel.getProfile().write(new FileOutputStream(DEFAULT_PROFILE_PATH));
					} catch(FileNotFoundException e) {
						//can safely ignore
					}
					// Writes the configuration into memory and stores it as a string; on an I/O
					// error the stack trace is printed and any earlier value stays in the state.
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					StandardizerConfigurationWriter writer = new StandardizerConfigurationWriter(baos);
					try {
						configBuilderPanel.writeConfiguration(writer);
						baos.flush();
						states.setProperty(PROPERTY_KEY_CONFIGURATION, baos.toString());
						baos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			};
			page2.setLayout(new BorderLayout());
			page2.add(configBuilderPanel, BorderLayout.CENTER);
		} catch (MarshalException e) {
			throw new IllegalStateException(e);
		} catch (ValidationException e) {
			throw new IllegalStateException(e);
		} catch (FileNotFoundException e1) {
			throw new IllegalStateException(e1);
		}
		page2.setBottomText("Press 'Next' to continue...");
		page2.setBottomTextVisible(true);
		this.addPage("Create configuration", page2);
		page3 = new StandardizerOutputConfigPanel();
		page3.setTopText("Select output file and format", "Choose a file to save results into. You will be prompted if output file exists.");
		page3.setTopTextVisible(true);
		page3.setBottomText("Press 'Next' to continue...");
		page3.setBottomTextVisible(true);
		this.addPage("Specify output file", page3);
		// The task shares this controller's state, so it sees everything the earlier pages stored.
		page4 = new StandardizerProgressPanel(DONE_ACTION, new StandardizerAlchemistTask(state));
		this.addPage("Standardize", page4);
		alchemist.setSize(800, 550);
	}

	public void propertyChange(PropertyChangeEvent event) {
		super.propertyChange(event);
	}

	protected void cancelPressed() {
        saveProperties();
    }

	protected void finishPressed() {
        // The path comes from the state key that StandardizerOutputConfigPanel sets when its page
        // is left.
        File temp = new File((String)state.getProperty("StandardizerOutputConfigPanel_SingleFilePath"));
        // Any answer other than 'Yes' re-enables the buttons and returns without running the task.
        if (temp.exists() &&
        		JOptionPane.showConfirmDialog(null, temp.getAbsolutePath() + " exists.\nDo you want to overwrite?",
        				"Output file exists", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            FINISH_ACTION.setEnabled(true);
            CANCEL_ACTION.setEnabled(true);
            BACK_ACTION.setEnabled(true);
            return;
        }
        // Starts the task on the progress page and switches that page to its progress view.
        page4.runTask(4);
        page4.setPanelState(ProgressPanel.STATE_PROGRESS);
    }

	public File getPropertiesFile() {
		return DotfileUtil.getDotFile(PERSISTENT_PROPERTY_PATH);
	}

	@Override
	public String getHelpURL() {
		return "http://www.vendor.example/jchem/doc/user/Standardizer.html";
	}
}

/*
 * Runs a four-page wizard window that sets up a reaction run over reactant files, remembers the
 * window size between sessions and starts the run from its last page. The constructor sizes the
 * frame from the saved state or the screen, adds a resize listener that keeps the window at least
 * 800x600 and stores its size, then builds the pages and calls initAlchemist. All pages share the
 * inherited state object. The progress page gets a ReactorAlchemistTask built on that same state,
 * so the task reads its options from the property keys the page classes define. finishPressed asks
 * before overwriting an existing output file, then starts the task.
 */
package beldetia.alchemist.reactor;

import beldetia.alchemist.AlchemistController;
import beldetia.alchemist.utils.AlchemistIconFactory;
import beldetia.jchem.VersionInfo;
import beldetia.util.DotfileUtil;

import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;

import javax.swing.JOptionPane;

public class ReactorAlchemistController extends AlchemistController {

    /**
     * State keys for the last window size accepted by the resize listener, read back by
     * setAlchemistFrameInitialSize on the next start.
     */
    private final static String PROPERTY_KEY_WINDOW_WIDTH = "ReactorAlchemistController_WindowWidth";

    private final static String PROPERTY_KEY_WINDOW_HEIGHT = "ReactorAlchemistController_WindowHeight";
    
    
    /**
     * Path passed to DotfileUtil.getDotFile to locate the file returned by getPropertiesFile.
     */
    private final static String PERSISTENT_PROPERTY_PATH = "/alchemist/.reactor";
    
    public final static String DEFAULT_TITLE = "Reactor " + VersionInfo.JCHEM_VERSION;

    /**
     * Lower bound used twice: as the clamp at startup and as the floor the resize listener
     * enforces.
     */
    private final int MINIMUM_WINDOW_WIDTH = 800;

    private final int MINIMUM_WINDOW_HEIGHT = 600;

    private ReactorInputPanel page1;

    private ReactorReactantSelector page2;

    private ReactorOptionsPanel page3;

    private ReactorProgressPanel page4;

    /**
     * Stays zero when no size is stored in state, and zero selects the screen-based default size.
     */
    private int preferredWidth = 0;

    private int preferredHeight = 0;

    public ReactorAlchemistController() {
        this(DEFAULT_TITLE);
    }

    public ReactorAlchemistController(String title) {
        this(title, AlchemistIconFactory.getImage("/beldetia/alchemist/images/reactor16.png"));
    }
    
    public ReactorAlchemistController(String title, Image icon) {
        super(title, icon);
        
        // Must run after super, because it reads both alchemist and state, which the base class
        // supplies.
        setAlchemistFrameInitialSize();


        alchemist.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                int alchemistWidth = alchemist.getSize().width;
                int alchemistHeight = alchemist.getSize().height;

                // A size below the floor is replaced by the clamped size and is not stored. The
                // resulting setSize fires another resize, and that event stores the size. Example:
                // a drag to 700x650 becomes setSize(800, 650), and only the 800x650 size is saved,
                // so the stored size never drops below 800x600.
                if ((alchemistWidth < MINIMUM_WINDOW_WIDTH) || (alchemistHeight < MINIMUM_WINDOW_HEIGHT)) {
                    // enforce the minimum window size
                    int width = (alchemistWidth < MINIMUM_WINDOW_WIDTH) ? MINIMUM_WINDOW_WIDTH : alchemistWidth;
                    int height = (alchemistHeight < MINIMUM_WINDOW_HEIGHT) ? MINIMUM_WINDOW_HEIGHT : alchemistHeight;

                    alchemist.setSize(width, height);

                } else {
                    state.setPersistentProperty(PROPERTY_KEY_WINDOW_WIDTH, new Integer(alchemist.getWidth()));
                    state.setPersistentProperty(PROPERTY_KEY_WINDOW_HEIGHT, new Integer(alchemist.getHeight()));
                }

            }
        });
        
        // Pages are added in wizard order and must exist before initAlchemist runs.
        initializePages();

        initAlchemist();
    }

    private void setAlchemistFrameInitialSize() {
        
        // Take into Consideration the Insets: 
        Toolkit tk = alchemist.getToolkit();
        // Screen insets such as a taskbar are subtracted. Example: a 1920x1080 screen with a
        // 40-pixel bottom inset gives a usable area of 1920x1040.
        Insets scrInsets = tk.getScreenInsets(alchemist.getGraphicsConfiguration());
        int screenWidth = tk.getScreenSize().width - (scrInsets.left + scrInsets.right);
        
        int screenHeight = tk.getScreenSize().height - (scrInsets.top + scrInsets.bottom);
        
        if (state.getProperty(PROPERTY_KEY_WINDOW_WIDTH) != null) {
            preferredWidth = ((Integer)state.getProperty(PROPERTY_KEY_WINDOW_WIDTH)).intValue();
        }

        if (state.getProperty(PROPERTY_KEY_WINDOW_HEIGHT) != null) {
            preferredHeight = ((Integer)state.getProperty(PROPERTY_KEY_WINDOW_HEIGHT)).intValue();
        }
        
        // A missing size, or a stored size larger than the usable area, falls back to 80% of that
        // area. Example: 1920x1040 gives 1536x832. The minimum clamp below still applies, even if
        // it exceeds a small screen.
        if (preferredWidth == 0 || preferredHeight == 0 || preferredHeight > screenHeight || preferredWidth > screenWidth) {
            preferredWidth = (int) Math.ceil(screenWidth * 0.8);
            preferredHeight = (int) Math.ceil(screenHeight * 0.8);
        }
        
        if (preferredWidth < MINIMUM_WINDOW_WIDTH) preferredWidth = MINIMUM_WINDOW_WIDTH;
        if (preferredHeight < MINIMUM_WINDOW_HEIGHT) preferredHeight = MINIMUM_WINDOW_HEIGHT;

        alchemist.setSize(preferredWidth, preferredHeight);
        // A null argument centres the frame on the screen.
        alchemist.setLocationRelativeTo(null);
    }

    protected void initializePages() {
        page1 = new ReactorInputPanel();
        page1.setTopText("Select Reaction", "Select a reaction from the list or open a reaction file.");
        page1.setTopTextVisible(true);
        page1.setBottomText("Press 'Next' to specify reactants");
        page1.setBottomTextVisible(true);
        addPage("Select Reaction", page1);

        page2 = new ReactorReactantSelector();
        page2.setTopText("Specify Reactants", "Specify reactants of the selected reaction in the same order as drawn in the scheme.");
        page2.setTopTextVisible(true);
        page2.setBottomText("Press 'Next' to set reactor options.");
        page2.setBottomTextVisible(true);
        addPage("Specify Reactants", page2);

        page3 = new ReactorOptionsPanel();
        page3.setTopText("Set Reactor Options", "Set the reaction processing parameters.");
        page3.setTopTextVisible(true);
        addPage("Set Reactor Options", page3);
        
        // The task gets the shared state rather than copies of the option values, so it sees the
        // values chosen on the earlier pages at the time it runs.
        page4 = new ReactorProgressPanel(DONE_ACTION, new ReactorAlchemistTask(state));
        addPage("Run Reactor", page4);
    }

    @Override
    protected void cancelPressed() {
        // Cancel only saves properties; no task is started.
        saveProperties();
    }

    @Override
    protected void finishPressed() {
        // check output file
        File output = new File((String)state.getProperty(ReactorOptionsPanel.PROPERTY_KEY_OUTPUT_PATH));
        // If the user declines to overwrite, the Finish, Cancel and Back actions are enabled again
        // so another path can be chosen, and the task is not started.
        if (output.exists()) {
            if (JOptionPane.showConfirmDialog(null, output.getAbsolutePath() + " exists.\nDo you want to overwrite?",
                    "Output file exists", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                FINISH_ACTION.setEnabled(true);
                CANCEL_ACTION.setEnabled(true);
                BACK_ACTION.setEnabled(true);
                return;
            }
        }
        // run reactor
        page4.runTask(4);
        page4.setPanelState(ReactorProgressPanel.STATE_PROGRESS);
    }

    public File getPropertiesFile() {
        return DotfileUtil.getDotFile(PERSISTENT_PROPERTY_PATH);
    }
    
    public String getHelpURL() {
        return "http://www.beldetia.com/jchem/doc/user/Reactor.html";
    }

}

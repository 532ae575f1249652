/*
 * Runs a desktop application frame whose only content is an AlchemistToxicityBrowser. The
 * constructor sets up the menus from resource files and fills the content pane through lazy
 * getters that create the main panel and the browser once. Opening a document forwards its path to
 * the browser, which loads the molecule column. Both launch and main queue frame creation on the
 * Swing event thread.
 */
package beldetia.alchemist.toxicity;

import beldetia.alchemist.AlchemistApplication;
import beldetia.alchemist.utils.AlchemistLaunchable;
import beldetia.jchem.VersionInfo;
import beldetia.marvin.common.swing.modules.MolFileFilter;
import beldetia.util.DotfileUtil;

import java.awt.BorderLayout;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

public class ToxicityViewerAlchemist extends AlchemistApplication implements AlchemistLaunchable {

    /**
     * Menu configuration resource and resource bundle base name, both passed to setMenuResources.
     */
    private static final String MENU_CONFIGURATION_PATH = "beldetia/alchemist/toxicity/ToxicityViewerAlchemistMenuConfiguration.xml";

    private static final String MENU_BUNDLE_BASENAME = "beldetia/alchemist/toxicity/ToxicityViewerAlchemistMenuProperties";

    private static final String APPLICATION_TITLE = "Beldetia - Toxicity Viewer" + " - version " + VersionInfo.JCHEM_VERSION; // NOI18N

    /**
     * Location of the persisted property file, resolved through DotfileUtil.getDotFile.
     */
    private static final String PERSISTENT_PROPERTY_PATH = "/alchemist/.toxicity_viewer"; // NOI18N

    private JPanel mainPanel;

    private AlchemistToxicityBrowser toxicityBrowser;




    public ToxicityViewerAlchemist() {
        super(APPLICATION_TITLE);
        initialize();
    }

    protected String getPropertyFilePath() {
        return DotfileUtil.getDotFile(PERSISTENT_PROPERTY_PATH).
                               getAbsolutePath();
    }


     /**
      * A single molecule file filter shared by the open and save dialogs.
      */
     private static MolFileFilter[] FILE_FILTERS = {
        new MolFileFilter("mrv")
    };

    /**
     * {@inheritDoc}
     */
    protected FileFilter[] getSaveFileFilters() {
        return FILE_FILTERS;
    }

    /**
     * {@inheritDoc}
     */
    protected FileFilter[] getOpenFileFilters() {
        return FILE_FILTERS;
    }
    
    protected void openDocumentActionHandler(String path) {
    	// An opened path goes only to the browser's molecule column.
    	toxicityBrowser.setToxicityFile(path);
    }

    private void initialize() {
        setDocumentPathInFrameTitle(true);
        setMenuResources(MENU_CONFIGURATION_PATH, MENU_BUNDLE_BASENAME,
                         new DefaultActionConfigurer(this));
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(getMainPanel(), BorderLayout.CENTER);
    }

    private JPanel getMainPanel() {
        // Lazily created; the first call comes from initialize during construction.
        if (mainPanel == null) {
            mainPanel = new JPanel();
            mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));
            mainPanel.add(getToxicityBrowser().getPanel());
        }
        return mainPanel;
    }

    private AlchemistToxicityBrowser getToxicityBrowser() {
        if (toxicityBrowser == null) {
            toxicityBrowser = new AlchemistToxicityBrowser();
        }
        return toxicityBrowser;
    }

    private static void createAndShowGUI() {
        // The look and feel is set before the frame is built, so its components use it.
        setLookAndFeel();
        new ToxicityViewerAlchemist().show();
    }

    public void launch() {
        // Same as main: creating the frame is queued on the event dispatch thread.
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                createAndShowGUI();
            }
        });
    }

    public static void main(String[] args) {
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                createAndShowGUI();
            }
        });
    }
}

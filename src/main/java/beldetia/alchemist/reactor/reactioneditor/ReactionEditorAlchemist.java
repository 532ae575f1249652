/*
 * Runs the reaction editor panel as a standalone window, started either through main or through
 * launch. Both schedule the frame's creation on the Swing event thread. The panel enters the
 * application state when the frame is built and leaves it when the frame closes. A file-change
 * event from the panel updates the window title.
 */
package beldetia.alchemist.reactor.reactioneditor;

import beldetia.alchemist.AlchemistApplication;
import beldetia.alchemist.utils.AlchemistIconFactory;
import beldetia.alchemist.utils.AlchemistLaunchable;
import beldetia.jchem.VersionInfo;
import beldetia.util.DotfileUtil;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class ReactionEditorAlchemist extends AlchemistApplication
        implements
            AlchemistLaunchable,
            PropertyChangeListener {

    /**
     * Fixed at class load from the library version, and reused as the prefix of every title
     * update.
     */
    private final static String APP_TITLE = "Reaction Editor " + VersionInfo.JCHEM_VERSION;

    private final static String PERSISTENT_PROPERTY_PATH = "/alchemist/.reactioneditor";

    private ReactionEditorPanel editor = null;

    public ReactionEditorAlchemist() {
        super(APP_TITLE, AlchemistIconFactory.getImage("/beldetia/alchemist/images/reactor16.png"));
        initialize();
    }

    private void initialize() {
        // The panel receives this frame, which is also a PropertyChangeListener for title changes.
        editor = new ReactionEditorPanel(this);
        editor.enterPage(getApplicationState());
        getContentPane().setLayout(new BorderLayout());

        getContentPane().add(editor, BorderLayout.CENTER);
    }

    @Override
    protected boolean frameClosing() {
        // leavePage runs before the base close handling so the panel's values reach the state
        // first; the base result decides whether closing goes on.
        editor.leavePage(getApplicationState());
        return super.frameClosing();
    }

    public static void createAndShowGUI() {
        try {
            // A failure here is ignored and the default look and feel stays.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
        }

        (new ReactionEditorAlchemist()).show();
    }

    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                createAndShowGUI();
            }
        });
    }

    @Override
    protected String getPropertyFilePath() {
        // Resolves the relative dotfile location to an absolute path for the base class's property
        // file.
        return DotfileUtil.getDotFile(PERSISTENT_PROPERTY_PATH).getAbsolutePath();
    }

    public void launch() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                createAndShowGUI();
            }
        });
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals("ReactionEditorPanel_FileChanged")) {
            // A new value "a.rxn" gives the title "Reaction Editor <version> - a.rxn".
            getApplicationFrame().setTitle(APP_TITLE + " - " + evt.getNewValue());
        }
    }
}

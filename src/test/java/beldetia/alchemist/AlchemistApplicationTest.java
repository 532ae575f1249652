package beldetia.alchemist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;

import javax.swing.Action;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

public class AlchemistApplicationTest {

    private static final String MENU =
        "beldetia/alchemist/configbuilder/standardizer/StandardizerConfigBuilderAlchemistMenuConfiguration.xml";

    private AlchemistApplication app;

    @Before
    public void setUp() {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        app = new AlchemistApplication("Test") {
        };
        app.setDocumentPathInFrameTitle(true);
        app.setMenuResources(MENU);
    }

    private Action action(String id) {
        return app.guiModule.getActions().getAction(id);
    }

    @Test
    public void menusAreBuiltAndActionsKnowTheApplication() {
        assertEquals("File", app.getApplicationFrame().getJMenuBar().getMenu(0).getText());
        assertSame(app, action("openDocument").getValue("AlchemistApplication_AppInstance"));
        assertTrue(app.getToolbar("mainToolBar") != null);
    }

    @Test
    public void saveFollowsDocumentChangesAndTitleShowsPath() {
        assertFalse(action("saveDocument").isEnabled());
        app.openDocumentActionHandler("/tmp/x.sdf");
        assertEquals("Test - /tmp/x.sdf", app.getApplicationFrame().getTitle());
        assertEquals("sdf", app.getDocumentFormat());
        app.setDocumentChanged(true);
        assertTrue(action("saveDocument").isEnabled());
    }

    @Test
    public void untitledDocumentHasDefaultFormat() {
        app.newDocumentActionHandler();
        assertEquals("mrv", app.getDocumentFormat());
    }

    @Test
    public void suspendedToolbarGetsItsStatesBack() {
        app.setActionEnabled("about", false);
        app.suspendToolbar("exitProgram");
        assertFalse(action("openDocument").isEnabled());
        assertTrue(action("exitProgram").isEnabled());
        app.restoreToolbar();
        assertTrue(action("openDocument").isEnabled());
        assertFalse(action("about").isEnabled());
    }
}

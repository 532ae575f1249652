package beldetia.alchemist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import beldetia.alchemist.configbuilder.ConfigBuilderPanel;
import beldetia.alchemist.configbuilder.standardizer.StandardizerConfigBuilderAlchemist;
import beldetia.alchemist.configbuilder.standardizer.configelements.ExpandElement;
import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.moleculeeditor.MoleculeFileEditorAlchemist;
import beldetia.alchemist.utils.AbstractAlchemistMoleculeEditor;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTable;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AlchemistWindowsTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private AlchemistApplication app;

    @Before
    public void needsDisplay() {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
    }

    @After
    public void close() throws Exception {
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                if (app != null) {
                    app.getApplicationFrame().dispose();
                }
            }
        });
    }

    private void perform(final String actionID) throws Exception {
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                app.guiModule.getActions().getAction(actionID).actionPerformed(null);
            }
        });
    }

    /** Counts the buttons of the given text that are laid out on screen in the container. */
    private static int shownButtons(Container c, String text) {
        int n = 0;
        for (Component child : c.getComponents()) {
            if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())
                    && child.isShowing() && child.getWidth() > 0) {
                n++;
            } else if (child instanceof Container) {
                n += shownButtons((Container) child, text);
            }
        }
        return n;
    }

    @Test(timeout = 120000)
    public void metabolizerDialogsShowOkAndCancel() throws Exception {
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                app = new MetabolizerAlchemist();
                app.show();
            }
        });
        assertNotNull(app.guiModule.getActions().getAction("licenseManager"));
        String[] dialogs = {"showLibraryOptions", "newDocument", "showChemtermOptions", "showRangeOptions", "addSubstrate"};
        for (int i = 0; i < dialogs.length; i++) {
            perform(dialogs[i]);
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                    app.getApplicationFrame().validate();
                }
            });
            Container frame = app.getApplicationFrame().getContentPane();
            assertEquals(dialogs[i], 1, shownButtons(frame, "OK"));
            assertEquals(dialogs[i], 1, shownButtons(frame, "Cancel"));
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                    app.hideInnerDialog();
                }
            });
        }
    }

    private static ConfigBuilderPanel configBuilderPanel(Container c) {
        for (Component child : c.getComponents()) {
            if (child instanceof ConfigBuilderPanel) {
                return (ConfigBuilderPanel) child;
            }
        }
        throw new AssertionError("no configuration panel");
    }

    @Test(timeout = 60000)
    public void newDocumentEmptiesTheStandardizerConfiguration() throws Exception {
        final File config = dir.newFile("config.xml");
        Files.write(config.toPath(),
                "<StandardizerConfiguration><Actions><Aromatize/><Neutralize/></Actions></StandardizerConfiguration>".getBytes());
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                app = new StandardizerConfigBuilderAlchemist();
                app.openDocumentActionHandler(config.getPath());
            }
        });
        ConfigBuilderPanel panel = configBuilderPanel(app.getContentPane());
        assertEquals(2, panel.getConfiguration().length);
        perform("newDocument");
        assertEquals(0, panel.getConfiguration().length);
        Action save = app.guiModule.getActions().getAction("saveDocument");
        assertFalse("a new document is unchanged", save.isEnabled());
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                app.openDocumentActionHandler(config.getPath());
                app.openDocumentActionHandler(config.getPath());
            }
        });
        assertEquals(2, panel.getConfiguration().length);
        assertFalse("an opened document is unchanged", save.isEnabled());
    }

    private static AbstractButton button(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
                return (AbstractButton) child;
            } else if (child instanceof Container && button((Container) child, text) != null) {
                return button((Container) child, text);
            }
        }
        return null;
    }

    private static List<JList> lists(Container c) {
        List<JList> found = new ArrayList<JList>();
        for (Component child : c.getComponents()) {
            if (child instanceof JList) {
                found.add((JList) child);
            } else if (child instanceof Container) {
                found.addAll(lists((Container) child));
            }
        }
        return found;
    }

    /** An added action turns Save on, and Save writes the configuration to the opened file. */
    @Test(timeout = 60000)
    public void editedStandardizerConfigurationIsSaved() throws Exception {
        final File config = dir.newFile("config.xml");
        Files.write(config.toPath(),
                "<StandardizerConfiguration><Actions><Neutralize/></Actions></StandardizerConfiguration>".getBytes());
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                app = new StandardizerConfigBuilderAlchemist();
                app.openDocumentActionHandler(config.getPath());
            }
        });
        final ConfigBuilderPanel panel = configBuilderPanel(app.getContentPane());
        Action save = app.guiModule.getActions().getAction("saveDocument");
        assertFalse(save.isEnabled());
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                lists(panel).get(0).setSelectedIndex(0);
                button(panel, "Add >").doClick();
            }
        });
        assertEquals(2, panel.getConfiguration().length);
        assertTrue(save.isEnabled());
        perform("saveDocument");
        String written = "";
        while (!written.contains("</StandardizerConfiguration>") || !panel.isEnabled()) {
            Thread.sleep(50);
            written = new String(Files.readAllBytes(config.toPath()));
        }
        assertTrue(written, written.contains("<Neutralize/>") && written.contains("<Aromatize"));
        assertFalse(save.isEnabled());
        // the content turned on again after writing keeps Remove off while no action is selected
        assertFalse(button(panel, "< Remove").isEnabled());
    }

    /**
     * An opened custom Expand action keeps its data field, showing its settings is no edit, and
     * switching it to stoichiometry is one.
     */
    @Test(timeout = 60000)
    public void expandSettingsOfAnOpenedConfiguration() throws Exception {
        final File config = dir.newFile("config.xml");
        Files.write(config.toPath(),
                "<StandardizerConfiguration><Actions><Expand Data=\"COUNT\"/></Actions></StandardizerConfiguration>".getBytes());
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                app = new StandardizerConfigBuilderAlchemist();
                app.openDocumentActionHandler(config.getPath());
            }
        });
        final ConfigBuilderPanel panel = configBuilderPanel(app.getContentPane());
        assertTrue(((ExpandElement) panel.getConfiguration()[0]).isCustom());
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                lists(panel).get(1).setSelectedIndex(0);
            }
        });
        Action save = app.guiModule.getActions().getAction("saveDocument");
        assertFalse("showing the action is no edit", save.isEnabled());
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                button(panel, "Stoichiometry").doClick();
            }
        });
        assertFalse(((ExpandElement) panel.getConfiguration()[0]).isCustom());
        assertTrue(save.isEnabled());
    }

    private static <T> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            } else if (child instanceof Container && find((Container) child, type) != null) {
                return find((Container) child, type);
            }
        }
        return null;
    }

    /** Removing a molecule of an opened file is a change: Save turns on and the title is marked. */
    @Test(timeout = 60000)
    public void removedMoleculeChangesTheFile() throws Exception {
        final File file = dir.newFile("three.smiles");
        Files.write(file.toPath(), "CCO\nCC(=O)O\nOc1ccccc1\n".getBytes());
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                app = new MoleculeFileEditorAlchemist();
                app.openDocumentActionHandler(file.getPath());
                find(app.getContentPane(), JTable.class).changeSelection(0, 1, false, false);
            }
        });
        Action save = app.guiModule.getActions().getAction("saveDocument");
        assertFalse(save.isEnabled());
        perform(MoleculeFileEditorAlchemist.RemoveMoleculeAction.ACTION_ID);
        assertTrue(save.isEnabled());
        assertTrue(app.getApplicationFrame().getTitle(), app.getApplicationFrame().getTitle().endsWith("*"));
    }

    /** A save that cannot write the file keeps the molecules in the editor. */
    @Test(timeout = 60000)
    public void failedSaveKeepsTheMolecules() throws Exception {
        final File file = dir.newFile("three.smiles");
        Files.write(file.toPath(), "CCO\nCC(=O)O\nOc1ccccc1\n".getBytes());
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                app = new MoleculeFileEditorAlchemist();
                app.openDocumentActionHandler(file.getPath());
            }
        });
        assertTrue(file.delete() && file.mkdir());
        perform("saveDocument");
        assertEquals(3, find(app.getContentPane(), AbstractAlchemistMoleculeEditor.class).getMoleculeCount());
    }

    private static JDialog licenseManagerDialog() {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getTitle().contains("License Manager")) {
                return (JDialog) w;
            }
        }
        return null;
    }

    @Test(timeout = 30000)
    public void licenseManagerWindowReportsItsClosing() throws Exception {
        final AtomicInteger closed = new AtomicInteger();
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                app = new StandardizerConfigBuilderAlchemist() {
                    protected void licenseManagerClosed() {
                        super.licenseManagerClosed();
                        closed.incrementAndGet();
                    }
                };
            }
        });
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                app.guiModule.getActions().getAction("licenseManager").actionPerformed(null);
            }
        });
        JDialog dialog;
        while ((dialog = licenseManagerDialog()) == null) {
            Thread.sleep(100);
        }
        assertEquals(0, closed.get());
        final JDialog shown = dialog;
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                shown.dispose();
            }
        });
        while (closed.get() == 0) {
            Thread.sleep(50);
        }
        assertEquals(1, closed.get());
    }
}

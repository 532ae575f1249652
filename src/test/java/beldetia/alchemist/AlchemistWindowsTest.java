package beldetia.alchemist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import beldetia.alchemist.configbuilder.ConfigBuilderPanel;
import beldetia.alchemist.configbuilder.standardizer.StandardizerConfigBuilderAlchemist;
import beldetia.alchemist.metabolizer.MetabolizerAlchemist;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractButton;
import javax.swing.JDialog;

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

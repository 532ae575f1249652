package beldetia.alchemist.standardizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.alchemist.utils.AlchemistState;
import beldetia.formats.MolImporter;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.text.JTextComponent;

import org.exolab.castor.xml.XMLException;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StandardizerAlchemistTaskTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private AlchemistState state(File in, File out, String actions, boolean ignoreErrors) {
        AlchemistState state = new AlchemistState();
        state.setProperty("FileListHandlerPanel_InputFileList", new Object[] {in});
        state.setProperty(StandardizerAlchemistController.PROPERTY_KEY_CONFIGURATION,
                "<StandardizerConfiguration><Actions>" + actions + "</Actions></StandardizerConfiguration>");
        state.setProperty("StandardizerOutputConfigPanel_SingleFilePath", out.getPath());
        state.setProperty("StandardizerOutputConfigPanel_FileFormat", "smiles");
        state.setProperty("StandardizerOutputConfigPanel_IgnoreErrors", ignoreErrors);
        return state;
    }

    /** The texts in the container; with press, its Details button is pressed first. */
    private static String texts(Container c, boolean press) {
        StringBuilder sb = new StringBuilder();
        for (Component child : c.getComponents()) {
            if (press && child instanceof JButton && "Details".equals(((JButton) child).getText())) {
                ((JButton) child).doClick();
            } else if (child instanceof JTextComponent) {
                sb.append(((JTextComponent) child).getText()).append('\n');
            } else if (child instanceof Container) {
                sb.append(texts((Container) child, press));
            }
        }
        return sb.toString();
    }

    /** With errors ignored, each failing molecule is reported at its own position in its file. */
    @Test(timeout = 60000)
    public void ignoredErrorsNameTheFailingMolecules() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        Assume.assumeFalse(beldetia.license.LicenseManager.isLicensed("Standardizer"));
        File in = dir.newFile("std_in.smiles");
        Files.write(in.toPath(), "C1=CC=CC=C1O\nC[N+](C)(C)C\nCC(=O)[O-]\n".getBytes());
        StandardizerAlchemistTask task = new StandardizerAlchemistTask(
                state(in, new File(dir.getRoot(), "out.smiles"), "<Aromatize/><Neutralize/>", true));
        task.initializeTask();
        task.calculate();
        assertEquals(0, task.getStandardizedMolecules());
        String text = null;
        while (text == null) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && "Alchemist Error".equals(((JDialog) w).getTitle()) && w.isShowing()) {
                    final Window shown = w;
                    final String[] found = new String[1];
                    EventQueue.invokeAndWait(new Runnable() {
                        public void run() {
                            texts(shown, true);
                            found[0] = texts(shown, false);
                            shown.dispose();
                        }
                    });
                    text = found[0];
                }
            }
        }
        for (int i = 1; i <= 3; i++) {
            assertTrue(text, text.contains("#" + i + " In file std_in.smiles at molecule " + i));
        }
    }

    /** What the wizard's Finish runs: the input files are standardized into the output file. */
    @Test(timeout = 60000)
    public void finishStandardizesTheInputFiles() throws Exception {
        File in = dir.newFile("in.smiles");
        Files.write(in.toPath(), "C1=CC=CC=C1O\nOC(=O)C1=CC=CC=C1\n".getBytes());
        File out = new File(dir.getRoot(), "out.smiles");
        StandardizerAlchemistTask task = new StandardizerAlchemistTask(state(in, out, "<Aromatize/>", false));
        assertEquals(in.length(), task.initializeTask());
        task.calculate();

        assertFalse(task.isCanceled());
        assertEquals(2, task.getStandardizedMolecules());
        MolImporter mi = new MolImporter(out.getPath());
        assertEquals("c1ccccc1O", mi.read().toFormat("smiles"));
        assertEquals("OC(=O)c1ccccc1", mi.read().toFormat("smiles"));
        mi.close();
    }

    /** A configuration resource that cannot be read stops the wizard with that reason. */
    @Test(timeout = 60000)
    public void unreadableConfigurationGivesItsReason() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        final Throwable[] thrown = new Throwable[1];
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    new StandardizerAlchemistController("Standardizer",
                            "/beldetia/alchemist/moleculeeditor/MoleculeFileEditorAlchemistMenuConfiguration.xml");
                } catch (RuntimeException e) {
                    thrown[0] = e;
                }
            }
        });
        assertTrue(String.valueOf(thrown[0]), thrown[0] != null && thrown[0].getCause() instanceof XMLException);
    }
}

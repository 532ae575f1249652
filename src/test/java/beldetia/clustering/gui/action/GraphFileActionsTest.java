package beldetia.clustering.gui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assume.assumeFalse;

import beldetia.clustering.LibraryMCS;
import beldetia.clustering.MBaseNode;
import beldetia.clustering.MGraph;
import beldetia.clustering.gui.JKlustor;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;

public class GraphFileActionsTest {

    private static final String[] SMILES = {
        "c1ccccc1CCN", "c1ccccc1CCO", "Oc1ccccc1CCN", "C1CCCCC1CO", "C1CCCCC1CCO", "CCOCCOCCOCC"
    };

    private JKlustor jKlustor;
    private LibraryMCS libMCS;

    @Before
    public void clusterInTheWindow() throws Exception {
        // The clustering window needs a display (e.g. Xvfb).
        assumeFalse(GraphicsEnvironment.isHeadless());
        libMCS = new LibraryMCS();
        libMCS.setMinimalMCSSize(5);
        for (int i = 0; i < SMILES.length; i++) {
            Molecule m = MolImporter.importMol(SMILES[i]);
            m.aromatize();
            libMCS.addMolecule(m);
        }
        libMCS.run();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                jKlustor = new JKlustor(new JFrame());
                jKlustor.setLibMCS(libMCS);
                jKlustor.setGraph(libMCS.getGraph());
            }
        });
    }

    private static JFileChooser findChooser(Component c) {
        if (c instanceof JFileChooser) {
            return (JFileChooser)c;
        }
        if (c instanceof Container) {
            for (Component d : ((Container)c).getComponents()) {
                JFileChooser fc = findChooser(d);
                if (fc != null) {
                    return fc;
                }
            }
        }
        return null;
    }

    @Test
    public void openGraphRestoresASavedGraph() throws Exception {
        final File gsf = File.createTempFile("graph", ".gsf");
        gsf.deleteOnExit();
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(gsf));
        jKlustor.getGraph().saveGraph(out);
        out.close();
        final MGraph shown = jKlustor.getGraph();
        // File > Open Graph... asks for the file in a modal chooser, given here.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new ImportGraphAction(jKlustor).actionPerformed(new ActionEvent(jKlustor, 0, ""));
            }
        });
        JFileChooser fc = null;
        for (long end = System.currentTimeMillis() + 20000; fc == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(200);
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && fc == null) {
                    fc = findChooser(w);
                }
            }
        }
        final JFileChooser chooser = fc;
        assertNotNull(chooser);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                chooser.setSelectedFile(gsf);
                chooser.approveSelection();
            }
        });
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
        MGraph opened = jKlustor.getGraph();
        assertNotSame(shown, opened);
        assertEquals(3, opened.getTopLevelClusterCount());
        assertEquals(shown.getDepth(), opened.getDepth());
    }

    @Test
    public void selectionWithInputStructuresExportsTheirInputs() throws Exception {
        MGraph g = jKlustor.getGraph();
        MBaseNode cluster = g.getTopLevelCluster(0);
        g.markNode(cluster);
        final File sdf = new File(Files.createTempDirectory("export").toFile(), "sel.sdf");
        sdf.deleteOnExit();
        final ExportAction export = new ExportAction(jKlustor);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    // builds the dialog, then picks the content and location as the user does
                    export.actionPerformed(new ActionEvent(jKlustor, 0, "Cancel"));
                    export.saveExtended.setSelected(true);
                    Field location = ExportAction.class.getDeclaredField("locationTF");
                    location.setAccessible(true);
                    ((JTextField)location.get(export)).setText(sdf.getPath());
                    export.actionPerformed(new ActionEvent(jKlustor, 0, "OK"));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        String s = new String(Files.readAllBytes(sdf.toPath()), "UTF-8");
        // the marked cluster and the three input structures under it
        assertEquals(4, s.split("\\$\\$\\$\\$", -1).length - 1);
        assertEquals(1, g.getMarkedNodeCount());
    }
}

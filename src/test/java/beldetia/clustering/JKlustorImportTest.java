package beldetia.clustering;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assume.assumeFalse;

import beldetia.clustering.gui.JKlustor;
import beldetia.clustering.gui.JKlustorOptionsDialog;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class JKlustorImportTest {

    /** One more level keeps the imported structure properties on the shown graph. */
    @Test
    public void nextLevelKeepsProperties() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        final JKlustor k = new JKlustor(new JFrame());
        final JKlustorImport imp = k.getDataImporter();
        JKlustorOptionsDialog d = new JKlustorOptionsDialog(new JPanel());
        imp.setOptionsDialog(d);
        d.setMaximumLevelCount(1);
        String[] smiles = {"c1ccccc1CCN", "c1ccccc1CCO", "c1ccccc1CCCN", "Oc1ccccc1CCN", "C1CCCCC1CO", "C1CCCCC1CCO"};
        StringBuilder sdf = new StringBuilder();
        for (int i = 0; i < smiles.length; i++) {
            Molecule m = MolImporter.importMol(smiles[i]);
            m.setProperty("ACT", Integer.toString(i));
            sdf.append(m.toFormat("sdf"));
        }
        imp.importStructures(new ByteArrayInputStream(sdf.toString().getBytes()), null);
        for (int i = 0; i < 400 && k.getGraph() == null; i++) {
            Thread.sleep(50);
        }
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                imp.levelClustering();
            }
        });
        assertArrayEquals(new String[] {"ACT"}, k.getGraph().getPropertyKeys());
    }
}

package beldetia.alchemist.toxicity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import beldetia.alchemist.utils.AlchemistMoleculeView;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JScrollBar;
import javax.swing.JTable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AlchemistToxicityBrowserTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private static Molecule mol(String smiles, String key, Molecule inner, String value) throws Exception {
        Molecule m = MolImporter.importMol(smiles);
        if (key != null) {
            m.setProperty(key, inner != null ? inner.toFormat("sdf") : value);
        }
        return m;
    }

    private File file(String name, Molecule... mols) throws Exception {
        File f = dir.newFile(name);
        MolExporter ex = new MolExporter(new FileOutputStream(f), "mrv");
        for (Molecule m : mols) {
            ex.write(m);
        }
        ex.close();
        return f;
    }

    private static <T> List<T> find(Container c, Class<T> type, List<T> found) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                find((Container) child, type, found);
            }
        }
        return found;
    }

    private static JTable table(AlchemistMoleculeView v) {
        return find(v, JTable.class, new ArrayList<JTable>()).get(0);
    }

    private static int atoms(AlchemistMoleculeView v) {
        Molecule m = (Molecule) table(v).getValueAt(0, 0);
        return m == null ? 0 : m.getAtomCount();
    }

    /**
     * The fragment and parent columns follow the molecule shown: scrolling to a molecule without
     * toxicophores empties them, and opening another file shows its molecule's.
     */
    @Test
    public void fragmentsAndParentsFollowTheMoleculeShown() throws Exception {
        Molecule nitro = mol("C[N+](=O)[O-]", "TOXIC_PARENTS", null, "[O-][N+](=O)c1ccccc1");
        File tox = file("tox.mrv", mol("[O-][N+](=O)c1ccccc1", "TOXICOPHORES", nitro, null), mol("CCO", null, null, null));
        Molecule amine = mol("Nc1ccccc1", "TOXIC_PARENTS", null, "Nc1ccccc1C");
        File tox2 = file("tox2.mrv", mol("Nc1ccccc1C", "TOXICOPHORES", amine, null));

        AlchemistToxicityBrowser browser = new AlchemistToxicityBrowser();
        List<AlchemistMoleculeView> views = find(browser.getPanel(), AlchemistMoleculeView.class,
                new ArrayList<AlchemistMoleculeView>());
        AlchemistMoleculeView molecules = views.get(0), fragments = views.get(1), parents = views.get(2);
        browser.setToxicityFile(tox);
        table(molecules).changeSelection(0, 0, false, false);
        table(fragments).changeSelection(0, 0, false, false);
        assertEquals(4, atoms(fragments));
        assertEquals(9, atoms(parents));

        JScrollBar scroll = find(molecules, JScrollBar.class, new ArrayList<JScrollBar>()).get(0);
        scroll.setValue(1);
        assertEquals(3, atoms(molecules));
        assertNull(table(fragments).getValueAt(0, 0));
        assertNull(table(parents).getValueAt(0, 0));
        scroll.setValue(0);
        assertEquals(4, atoms(fragments));
        assertEquals(9, atoms(parents));

        browser.setToxicityFile(tox2);
        assertEquals(7, atoms(fragments));
        assertEquals(8, atoms(parents));
    }
}

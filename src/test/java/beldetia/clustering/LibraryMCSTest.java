package beldetia.clustering;

import static org.junit.Assert.assertEquals;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class LibraryMCSTest {

    private static final String[] SMILES = {
        "c1ccccc1CCN", "c1ccccc1CCO", "Oc1ccccc1CCN", "C1CCCCC1CO", "C1CCCCC1CCO", "CCOCCOCCOCC"
    };

    private static LibraryMCS library() throws Exception {
        LibraryMCS l = new LibraryMCS();
        l.setMinimalMCSSize(5);
        for (int i = 0; i < SMILES.length; i++) {
            Molecule m = MolImporter.importMol(SMILES[i]);
            m.aromatize();
            l.addMolecule(m);
        }
        return l;
    }

    @Test
    public void clustersByCommonSubstructures() throws Exception {
        LibraryMCS l = library();
        l.run();
        assertEquals(LibraryMCS.TERMINATED_NO_MCS, l.getTerminationCause());
        // the aromatic and the saturated rings form separate trees, the ether stays alone
        assertEquals(3, l.getTopLevelClusterCount());
        MGraph g = l.getGraph();
        assertEquals(l.getLevelCount() + 1, g.getDepth());
        int leaves = 0;
        for (LibraryMCS.ClusterEnumerator e = l.getClusterEnumerator(true, false); e.hasNext(); e.next()) {
            leaves++;
        }
        assertEquals(SMILES.length, leaves);
    }

    @Test
    public void savedGraphLoadsBack() throws Exception {
        LibraryMCS l = library();
        l.run();
        MGraph g = l.getGraph();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // as Save Graph does: the file gets what saveGraph wrote, the object stream stays open
        g.saveGraph(new ObjectOutputStream(bytes));
        MGraph h = new MGraph();
        h.loadGraph(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(g.getDepth(), h.getDepth());
        assertEquals(3, h.getTopLevelClusterCount());
        // the node properties that setNodeProperties gave the clusters come back too
        assertEquals("1", h.getTopLevelCluster(0).getProperty(MGraph.HIERARCHY_ID));
    }

    @Test
    public void leafNodesLeaveTheGraphAsItIs() throws Exception {
        LibraryMCS l = library();
        l.run();
        MGraph g = l.getGraph();
        assertEquals(SMILES.length, g.getLeafNodes().size());
        // the clusters keep their children, so the same leaves are found again
        assertEquals(SMILES.length, g.getLeafNodes().size());
    }

    @Test
    public void stopsAtRequiredClusterCount() throws Exception {
        LibraryMCS l = library();
        l.setRequiredClusterCount(5);
        l.run();
        assertEquals(LibraryMCS.TERMINATED_CLUSTER_COUNT, l.getTerminationCause());
        assertEquals(1, l.getLevelCount());
    }
}

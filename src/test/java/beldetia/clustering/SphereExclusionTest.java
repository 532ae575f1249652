package beldetia.clustering;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class SphereExclusionTest {

    private static final String SMILES =
        "c1ccccc1CCN\nc1ccccc1CCO\nc1ccccc1CCCN\nCCCCCCCC\nCCOCCOCC\nC1CCCCC1\n";

    private static MGraph cluster(float threshold) throws Exception {
        SphereExclusion spex = new SphereExclusion();
        spex.setTanimotoThreshold(threshold);
        spex.readStructures(new ByteArrayInputStream(SMILES.getBytes()));
        spex.run();
        return spex.buildGraph();
    }

    @Test
    public void groupsStructuresWithinTheSphere() throws Exception {
        // a sphere of radius 0 keeps every structure apart
        assertEquals(6, cluster(0f).getTopLevelClusterCount());
        MGraph g = cluster(0.6f);
        int members = 0;
        for (int i = 0; i < g.getTopLevelClusterCount(); i++) {
            members += g.getTopLevelCluster(i).getChildCount();
        }
        assertEquals(6, members);
        assertEquals(3, g.getTopLevelClusterCount());
    }

    @Test
    public void runsAgainOnTheSameInstance() throws Exception {
        SphereExclusion spex = new SphereExclusion();
        spex.setTanimotoThreshold(0.6f);
        spex.readStructures(new ByteArrayInputStream(SMILES.getBytes()));
        spex.run();
        spex.setTanimotoThreshold(0f);
        spex.run();
        assertEquals(6, spex.buildGraph().getTopLevelClusterCount());
    }
}

package beldetia.clustering.backend;

import static org.junit.Assert.assertEquals;

import beldetia.formats.MolImporter;

import org.junit.Test;

public class BemisMurckoTest {

    @Test
    public void groupsMoleculesByFramework() throws Exception {
        BemisMurcko bm = new BemisMurcko();
        String[] smiles = {"Oc1ccccc1", "CC(=O)Oc1ccccc1C(=O)O", "c1ccc2ccccc2c1", "CCCC", "CO"};
        for (int i = 0; i < smiles.length; i++) {
            bm.addMolecule(MolImporter.importMol(smiles[i]));
        }
        RAIterator<EntityGroup> groups = bm.getBMClusters();
        assertEquals(3, groups.size());
        EntityGroup ring = groups.get(0);
        assertEquals(2, ring.size());
        assertEquals(6, ring.properties().getProperty("gfwatomcount").getIntValue());
        assertEquals("C1CCC2CCCCC2C1",
                     groups.get(1).properties().getProperty("gmurckosmiles").getStringValue());
        // acyclic molecules shrink to a single atom and share one group
        assertEquals(2, groups.get(2).size());
    }
}

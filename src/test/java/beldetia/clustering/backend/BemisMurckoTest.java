package beldetia.clustering.backend;

import static org.junit.Assert.assertEquals;

import beldetia.formats.MolImporter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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

    @Test
    public void importsZippedInput() throws Exception {
        File zip = File.createTempFile("bemis", ".smi.zip");
        zip.deleteOnExit();
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
        zos.putNextEntry(new ZipEntry("in.smi"));
        zos.write("Oc1ccccc1\nc1ccc2ccccc2c1\nCCCC\n".getBytes());
        zos.close();
        BemisMurcko bm = new BemisMurcko();
        assertEquals(3, bm.importMolecules(zip.getPath()));
        assertEquals(3, bm.getBMClusters().size());
    }
}

package beldetia.marvin.io.formats.cml;

import static org.junit.Assert.assertEquals;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import org.junit.Test;

public class MrvQueryAromaticityTest {

    /** The aromatic query atom [c], [cH] and the aliphatic C keep their meaning through mrv. */
    @Test
    public void queryAromaticityGoesThroughMrv() throws Exception {
        Molecule q = MolImporter.importMol("[c]C.[cH]", "smarts");
        Molecule r = MolImporter.importMol(q.toFormat("mrv"), "mrv");
        assertEquals(1, r.getAtom(0).getQueryAromaticity());
        assertEquals(2, r.getAtom(1).getQueryAromaticity());
        assertEquals(1, r.getAtom(2).getQueryAromaticity());
        assertEquals(1, r.getAtom(2).getQPropAsInt("H"));
    }
}

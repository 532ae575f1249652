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

    /** A character beyond Latin-1 in the mrv text is read as it is. */
    @Test
    public void characterBeyondLatin1IsRead() throws Exception {
        Molecule m = MolImporter.importMol("<cml><MDocument><MChemicalStruct><molecule molID=\"m1\">"
                + "<propertyList><property dictRef=\"NOTE\"><scalar>\u03a9</scalar></property></propertyList>"
                + "<atomArray atomID=\"a1 a2\" elementType=\"C O\"/><bondArray><bond atomRefs2=\"a1 a2\" order=\"1\"/></bondArray>"
                + "</molecule></MChemicalStruct></MDocument></cml>", "mrv");
        assertEquals("\u03a9", m.getProperty("NOTE"));
        assertEquals(2, m.getAtomCount());
    }
}

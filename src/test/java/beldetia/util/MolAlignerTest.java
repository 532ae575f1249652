package beldetia.util;

import static org.junit.Assert.assertEquals;

import beldetia.formats.MolImporter;
import beldetia.marvin.modules.SuperatomSgroupCoordsTest;
import beldetia.struc.Molecule;

import org.junit.Test;

public class MolAlignerTest {

    /** A target with a contracted group is aligned by the indexes of its expanded atoms. */
    @Test
    public void targetWithContractedGroupIsAligned() throws Exception {
        Molecule target = MolImporter.importMol(SuperatomSgroupCoordsTest.MOLFILE);
        target.contractSgroups();
        MolAligner aligner = new MolAligner();
        aligner.setPatternMolecule(MolImporter.importMol(SuperatomSgroupCoordsTest.MOLFILE));
        double error = aligner.align(target, new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8});
        assertEquals(0, error, 1e-3);
    }
}

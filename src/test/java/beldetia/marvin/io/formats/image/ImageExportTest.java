package beldetia.marvin.io.formats.image;

import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MRArrow;

import org.junit.Test;

public class ImageExportTest {

    @Test
    public void reactionImageDocumentHoldsTheArrow() throws Exception {
        Molecule rxn = MolImporter.importMol("CC>>CCO", "smiles");
        rxn.clean(2, null);
        MDocument doc = new ImageExport().preconvert(rxn).getDocument();
        boolean arrow = false;
        for (int i = 0; i < doc.getObjectCount(); i++) {
            arrow |= doc.getObject(i) instanceof MRArrow;
        }
        assertTrue(arrow);
    }
}

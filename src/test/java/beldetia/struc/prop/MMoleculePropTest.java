package beldetia.struc.prop;

import static org.junit.Assert.assertEquals;

import beldetia.formats.MolImporter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class MMoleculePropTest {

    /** A molecule whose MRV text is longer than 65535 bytes survives serialization. */
    @Test
    public void largeMoleculeSurvivesSerialization() throws Exception {
        StringBuilder smiles = new StringBuilder();
        for (int i = 0; i < 3000; i++) {
            smiles.append('C');
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(new MMoleculeProp(MolImporter.importMol(smiles.toString())));
        out.close();
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals(3000, ((MMoleculeProp)in.readObject()).getMolecule().getAtomCount());
    }
}

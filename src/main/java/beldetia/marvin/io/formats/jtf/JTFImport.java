package beldetia.marvin.io.formats.jtf;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Imports the structure of a JTF record: its format is recognized and the import module of that
 * format reads it.
 */
public class JTFImport extends MolImportModule {
    private MolInputStream istream;
    private String options;

    public void setOptions(String opts) {
        options = opts;
    }

    public void initMolImport(MolInputStream mis) {
        istream = mis;
    }

    public boolean readMol(Molecule mol) throws MolFormatException, IOException {
        StringBuffer sb = new StringBuffer();
        String l;
        while ((l = istream.readLine()) != null) {
            sb.append(l).append('\n');
        }
        if (sb.toString().trim().length() == 0) {
            return false;
        }
        MolInputStream inner = new MolInputStream(new ByteArrayInputStream(sb.toString().getBytes()));
        MolImportModule mod = MRecordImporter.createImportMod(inner);
        if (mod == null) {
            throw new MolFormatException("Cannot import the \"" + inner.getFormat()
                    + "\" structure of a JTF record");
        }
        mod.setOptions(options);
        mod.initMolImport(inner);
        return mod.readMol(mol);
    }

    public Molecule createMol() {
        return new Molecule();
    }
}

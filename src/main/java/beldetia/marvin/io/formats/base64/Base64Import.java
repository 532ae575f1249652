package beldetia.marvin.io.formats.base64;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Imports base64 encoded molecule files: the data is decoded, its format recognized, and the
 * import module of that format reads the molecules.
 */
public class Base64Import extends MolImportModule {
    private MolImportModule importer;
    private String options;

    public void setOptions(String opts) {
        options = opts;
    }

    public void initMolImport(MolInputStream mis) throws MolFormatException, IOException {
        MolInputStream inner = new MolInputStream(new Base64InputStream(mis));
        importer = MRecordImporter.createImportMod(inner);
        if (importer == null) {
            throw new MolFormatException("Cannot import the \"" + inner.getFormat()
                    + "\" format in base64 data");
        }
        importer.setOptions(options);
        importer.initMolImport(inner);
    }

    public boolean readMol(Molecule mol) throws MolFormatException, IOException {
        return importer.readMol(mol);
    }

    public boolean isDocumentImporter() {
        return importer != null && importer.isDocumentImporter();
    }

    public MDocument readDocument(MDocument doc) throws MolFormatException, IOException {
        return importer.readDocument(doc);
    }

    public Molecule createMol() {
        return importer != null ? importer.createMol() : new Molecule();
    }
}

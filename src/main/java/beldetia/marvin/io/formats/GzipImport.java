package beldetia.marvin.io.formats;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * Imports GZIP compressed molecule files: the stream is decompressed, its format recognized,
 * and the import module of that format reads the molecules.
 */
public class GzipImport extends MolImportModule {
    private MolImportModule importer;
    private String options;

    public void setOptions(String opts) {
        options = opts;
    }

    public void initMolImport(MolInputStream mis) throws MolFormatException, IOException {
        MolInputStream inner = new MolInputStream(new GZIPInputStream(mis));
        importer = MRecordImporter.createImportMod(inner);
        if (importer == null) {
            throw new MolFormatException("Cannot import the \"" + inner.getFormat()
                    + "\" format in the GZIP file");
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

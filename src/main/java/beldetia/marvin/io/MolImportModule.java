package beldetia.marvin.io;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Base of the import modules: a module reads the molecules of one format from a
 * {@link MolInputStream}. The caller sets the options, calls {@link #initMolImport} once for
 * the stream and then {@link #readMol} (or {@link #readDocument} for a document importer) for
 * each molecule.
 */
public abstract class MolImportModule {

    /** Sets the import options; the default module has none. */
    public void setOptions(String opts) {
    }

    /** Starts reading from the stream (reads a file header if the format has one). */
    public abstract void initMolImport(MolInputStream mis) throws MolFormatException, IOException;

    /**
     * Reads the next molecule into <code>mol</code>.
     * @return false if the input has no more molecules
     */
    public abstract boolean readMol(Molecule mol) throws MolFormatException, IOException;

    /** Creates an empty molecule of the type that this format reads. */
    public abstract Molecule createMol();

    /**
     * Tells whether the module reads whole documents ({@link #readDocument}) rather than single
     * molecules.
     */
    public boolean isDocumentImporter() {
        return false;
    }

    /**
     * Reads the next record as a document. By default the molecule is read into the main
     * molecule of <code>doc</code>.
     * @return the document, or null if the input has no more molecules
     */
    public MDocument readDocument(MDocument doc) throws MolFormatException, IOException {
        Molecule mol = (Molecule) doc.getMainMoleculeGraph();
        return readMol(mol) ? doc : null;
    }
}

package beldetia.descriptors;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

/**
 * Reads descriptor sets from a molecule file. Each descriptor of the set is generated from the
 * molecule, or read from a data field (tag) of the record when one is given for it.
 */
public class MDFileReader extends MDReader {

    private final String fileName;
    private String[] takeTags;
    private MolImporter importer = null;
    private int lastId = -1;

    /**
     * @param fileName molecule file
     * @param mdSet the descriptors to fill for each molecule
     */
    public MDFileReader(String fileName, MDSet mdSet) throws MDReaderException {
        this.fileName = fileName;
        this.mdSet = mdSet;
        takeTags = new String[mdSet.size()];
        open();
    }

    /**
     * Reads precalculated descriptors from the standard input: each descriptor is taken from the
     * data field named after its type.
     * @param descrNames descriptor type names
     */
    public MDFileReader(String[] descrNames) throws MDReaderException {
        this.fileName = null;
        generateDescriptor = false;
        mdSet = MDSet.newInstance(descrNames);
        takeTags = descrNames.clone();
        open();
    }

    private void open() throws MDReaderException {
        try {
            InputStream is = fileName == null ? System.in : new FileInputStream(fileName);
            importer = new MolImporter(is);
        } catch (IOException e) {
            throw new MDReaderException("Cannot open " + fileName + ": " + e.getMessage());
        }
    }

    /**
     * The descriptor of the given index is read from the tag instead of being generated.
     */
    public void setTakeTag(int descrIndex, String tag) {
        takeTags[descrIndex] = tag;
    }

    public MDSet next() throws MDReaderException {
        Molecule m;
        try {
            m = importer.read();
        } catch (IOException e) {
            throw new MDReaderException(e.getMessage());
        }
        if (m == null) {
            return null;
        }
        lastReadMolecule = m;
        Molecule arom = null;
        for (int i = 0; i < mdSet.size(); i++) {
            MolecularDescriptor md = mdSet.getDescriptor(i);
            try {
                if (takeTags[i] != null) {
                    String v = m.getProperty(takeTags[i]);
                    if (v == null) {
                        throw new MDReaderException("Missing data field " + takeTags[i] +
                                                    " in record " + (importer.getRecordCount()));
                    }
                    md.fromString(v);
                } else {
                    if (arom == null) {
                        arom = m.cloneMolecule();
                        arom.aromatize();
                    }
                    md.generate(arom);
                }
            } catch (ParseException e) {
                throw new MDReaderException(e.getMessage());
            } catch (MDGeneratorException e) {
                throw new MDReaderException(e.getMessage());
            }
        }
        if (generateId) {
            lastId = id++;
        } else {
            lastId = importer.getRecordCount();
        }
        mdSet.setId(lastId);
        mdSet.setNaturalId(m.getName());
        return cloneResult ? (MDSet)mdSet.clone() : mdSet;
    }

    public int getLastID() {
        return lastId;
    }

    public void reset() throws MDReaderException {
        super.reset();
        if (fileName == null) {
            throw new MDReaderException("The standard input cannot be read again.");
        }
        close();
        open();
    }

    public void close() throws MDReaderException {
        try {
            importer.close();
        } catch (IOException e) {
            throw new MDReaderException(e.getMessage());
        }
    }
}

package beldetia.metabolizer;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.IOException;

/**
 * File based implementation of the importer interface.
 * It can import only one file.
 */
public class MetabolizerFileImporter implements MetabolizerImporter{

	private MolImporter importer;

	private File input;

	/**
	 * Fixed at construction; hasNext compares the read position to this count.
	 */
	private long molCount;

	private int moleculeIterator;
    

    /**
     * File based implementation of the importer interface.
     * It can open the specified file to read.
     * @param target the file to read.
     * @throws MetabolizerIOException if the target can not be opend i.g. file path error.
     */
	public MetabolizerFileImporter(File target) throws MetabolizerIOException {
		super();
		input = target;
		initialize();
	}

	/**
     * File based implementation of the importer interface.
     * It can open the specified file to read.
     * @param target the path of file to read.
     * @throws MetabolizerIOException if the target can not be openi.g. file path error.
	 */
	public MetabolizerFileImporter(String target) throws MetabolizerIOException {
		super();
		input = new File(target);
		initialize();
	}

	/** Counts the records of the input, then reopens it for reading. */
	private void initialize() throws MetabolizerIOException{
		try {
			importer = new MolImporter(input,"smiles");
			molCount = 0;
			// The file is read twice: once to count records, then reopened so reading starts at
			// the first record.
			while(importer.skipRecord()){
				molCount++;
			}
			importer.close();
			// The format is always SMILES, whatever the file extension.
			importer = new MolImporter(input,"smiles");
			moleculeIterator = 0;
		} catch (IOException e) {
			throw new MetabolizerIOException(e);
		}
	}

    /**
     * The actual number of molecules in the input file.
     * @return the number of molecules in the file.
     * @throws MetabolizerIOException if an I/O error occurs.
     */
	public long getMoleculeCount() throws MetabolizerIOException {
		return molCount;
	}

    /**
     * Iterates to the next molecule to import.
     * Returns the current molecule.
     * @return the current molecule.
     * @throws MetabolizerIOException if an error occurs while reading the file.
     */
	public Molecule next() throws MetabolizerIOException {
		Molecule result;
		try {
			// A record that cannot be parsed throws here and the position is not advanced.
			result = importer.read();
		} catch (IOException e) {
			throw new MetabolizerIOException(e);
		}
		moleculeIterator++;
		return result;
	}

    /**
     * Tests whether this importer has more molecules or not.
     * @return true if has more molecules.
     * @throws MetabolizerIOException
     */
	public boolean hasNext() throws MetabolizerIOException {
		// Uses inequality, so calling next past the end makes this true again.
		return moleculeIterator != molCount;
	}

    /**
     * Closes the file.
     * @throws MetabolizerIOException
     */
	public void close() throws MetabolizerIOException {
		try {
			importer.close();
		} catch (IOException e) {
			throw new MetabolizerIOException(e);
		}
	}
}

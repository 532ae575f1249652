package beldetia.metabolizer;

import java.io.File;
import java.io.IOException;

/**
 * File based implementation of the {@link MetabolizerTemporaryStorage} interface.
 */
public class MetabolizerTemporaryFileStorage implements MetabolizerTemporaryStorage{

	/**
	 * The {@link MetabolizerFileImporter}
	 */
	MetabolizerImporter substrateImporter;
	/**
	 * The {@link MetabolizerFileExporter}
	 */
	MetabolizerExporter metabolitExporter;

	/**
	 * The file store the molecules to be processed at step i. 
	 */
	File input;
	/**
	 * The file collect the result, which is the input for the next step.
	 */
	File output;
	/**
	 * Flag to know is the input user specified or an internal file.
	 */
	boolean inputIsTempFile;
    
	/**
     * Creates the storage reading the initial substrates from the given file.
     * @param substrates initial substrates. The file will not overwritten.
	 * @throws MetabolizerIOException
     */
	public MetabolizerTemporaryFileStorage(File substrates) throws MetabolizerIOException{
		super();
		try {
			input = substrates;
			inputIsTempFile = false;
			// Only temporary files are created here; the caller's substrate file is only read,
			// never written or deleted.
			output = File.createTempFile("metabolizerOutput", ".tmp");
		} catch (IOException e) {
			throw new MetabolizerIOException(e);
		}
	}

	/**
     * Creates the storage reading the initial substrates from the given path.
     * @param substrates the path of initial substrates. The file will not overwritten.
	 * @throws MetabolizerIOException
     */
	public MetabolizerTemporaryFileStorage(String substrates) throws MetabolizerIOException{
		super();
		try {
			input = new File(substrates);
			inputIsTempFile = false;
			output = File.createTempFile("metabolizerOutput", ".tmp");
		} catch (IOException e) {
			throw new MetabolizerIOException(e);
		}
	}

	/**
     * Creates the storage with a temporary input file.
	 * @throws MetabolizerIOException
     */
	public MetabolizerTemporaryFileStorage()throws MetabolizerIOException {
		super();
		try {
			// The temporary input file starts empty and must be filled before the first import.
			input = File.createTempFile("metabolizerInput",".tmp");
			inputIsTempFile = true;
			output = File.createTempFile("metabolizerOutput", ".tmp");
		} catch (IOException e) {
			throw new MetabolizerIOException(e);
		}
	}

	/**
     * The exporter where to write the molecule at the reaction step of metabolizer.
     * @return the exporter object.
	 * @throws MetabolizerIOException in case the output file cannot be opened.
     */
	public MetabolizerExporter getExporter() throws MetabolizerIOException{
		// Each call truncates the output file and replaces the stored exporter without closing the
		// earlier one.
		metabolitExporter = new MetabolizerFileExporter(output,MetabolizerProperties.METABOLIZER_FILE_STORAGE_SMILES_OUTPUT_FILEFORMAT);
		return metabolitExporter;
	}

	/**
     * The importer where to read the molecule at the reaction step of metabolizer.
     * @return the importer object.
	 * @throws MetabolizerIOException in case the input file cannot be read.
     */
	public MetabolizerImporter getImporter() throws MetabolizerIOException{
		// The whole input is read once when the importer is built, to count its records.
		substrateImporter = new MetabolizerFileImporter(input);
		return substrateImporter;
	}

	/**
     * This function will called after every iteration step.
     * The output of the step becomes the input of the next one and a new temporary output file is created.
	 * @throws MetabolizerIOException
     */
	public void newIteration() throws MetabolizerIOException {
		try {
			if(inputIsTempFile){
				// Only a file this object made is deleted; a caller's substrate file is left as it
				// was.
				input.delete();
			}
			// From this step on, input is always a temporary file, so close deletes it too.
			input = output;
			inputIsTempFile = true;
			output = File.createTempFile("metabolizerOutput", ".tmp");
		} catch (IOException e) {
			throw new MetabolizerIOException(e);
		}
	}

	/**
     * Closes the importer and exporter and deletes the temporary files.
     * @throws MetabolizerIOException
     */
	public void close() throws MetabolizerIOException {
		if(substrateImporter != null){
			substrateImporter.close();
		}
		if(metabolitExporter != null){
			metabolitExporter.close();
		}
		// The output file is deleted even if it holds the last step's results, so read them before
		// closing.
		if(inputIsTempFile){
			input.delete();
		}
		output.delete();
	}
}

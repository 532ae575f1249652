package beldetia.metabolizer;

import beldetia.formats.MolExporter;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * File based implementation of the exporter interface.
 * It can export one molecule to one file.
 */
public class MetabolizerFileExporter implements MetabolizerExporter{
	/**
	 * Holds one open file per instance; close must be called to flush and release it.
	 */
	private MolExporter exporter;
	private FileOutputStream outputStream;

	private File output;

    /**
     * File based implementation of the exporter interface.
     * It can export one molecule to one file.
     * Opens the specified file to write and the file content is cleared before output.
     * @param target the file to write.
     * @param outFormat format of the output file.
     * @throws MetabolizerIOException if the target can not be opened i.g. file path error.
     */
	public MetabolizerFileExporter(File target, String outFormat) throws MetabolizerIOException {
		output = target;
		try {
			// The file is created or truncated here, so earlier content is lost even if nothing is
			// exported.
			outputStream = new FileOutputStream(output);
			exporter = new MolExporter(outputStream, outFormat);
		} catch (IOException e) {
			throw new MetabolizerIOException(e);
		}
	}
	
    /**
     * File based implementation of the exporter interface.
     * It can export one molecule to one file.
     * Opens the specified file to write and the file content is cleared before output.
     * @param target path of file to write.
     * @param outFormat format of the output file.
     * @throws MetabolizerIOException if the target can not be openedi.g. file path error.
     */
	public MetabolizerFileExporter(String target, String outFormat) throws MetabolizerIOException {
		output = new File(target);
		try {
			outputStream = new FileOutputStream(output);
			exporter = new MolExporter(outputStream, outFormat);
		} catch (IOException e) {
			throw new MetabolizerIOException(e);
		}
	}


	/**
     * Adds the specified molecule to the output file.
     *
     * @param m molecule to export.
     * @throws MetabolizerIOException if an error occurs while writing the file.
	 */
	public void export(Molecule m) throws MetabolizerIOException {
		try {
			exporter.write(m);
		} catch (IOException e) {
			throw new MetabolizerIOException("Error while exporting molecule.", e);
		}
	}

    /**
     * Closes the file.
     * @throws MetabolizerIOException
     */
	public void close() throws MetabolizerIOException {
		try {
			// The exporter is closed before the underlying stream; if the first close throws, the
			// stream is left open.
			exporter.close();
			outputStream.close();
		} catch (IOException e) {
			throw new MetabolizerIOException(e);
		}
	}
}

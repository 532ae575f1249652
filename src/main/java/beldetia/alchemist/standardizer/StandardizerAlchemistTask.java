/*
 * Standardizes every molecule in the input files and writes the results to one output file,
 * measuring progress in input bytes read. initializeTask reads the file list, configuration XML,
 * output path, format and ignore-errors flag from the shared state. It opens one importer per
 * input plus the exporter, and returns the total input size as the task length. calculate then
 * reads, standardizes and writes molecules file by file, publishing each before/after pair, and
 * finished builds the summary text from the counters.
 */
package beldetia.alchemist.standardizer;

import beldetia.alchemist.AlchemistError;
import beldetia.alchemist.AlchemistTask;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.reaction.Standardizer;
import beldetia.reaction.StandardizerException;
import beldetia.struc.Molecule;
import beldetia.util.ConfigTools;
import beldetia.util.MolHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class StandardizerAlchemistTask extends AlchemistTask{
	private Object[] inputFiles;
	private String outputPath;
	private String outputFormat;
	private Standardizer standardizer;
	private boolean ignoreErrors;
	private MolImporter[] in;
	private Molecule mol = new Molecule();
	private Molecule oldMol = new Molecule();
	private Molecule[] molecules = new Molecule[2];
	private long currentMoleculeNumber;
	private long standardizedMolecules;
	private int processedFiles;
	private int allfiles;
	private MolExporter exporter = null;
	private AlchemistState state;
	private FileOutputStream output;

	public StandardizerAlchemistTask(AlchemistState newState) {
		this.state = newState;
	}
	@Override
	protected long initializeTask() {
		canceled = false;
		done = false;
		// These keys are set by the wizard pages when they are left, so this must run after those
		// pages.
		inputFiles = (Object[])state.getProperty("FileListHandlerPanel_InputFileList");
		allfiles = inputFiles.length;
		String configXML = (String) state.getProperty(StandardizerAlchemistController.PROPERTY_KEY_CONFIGURATION);
		outputPath = (String) state.getProperty("StandardizerOutputConfigPanel_SingleFilePath");
		outputFormat = (String)state.getProperty("StandardizerOutputConfigPanel_FileFormat");
		ignoreErrors = (Boolean) state.getProperty("StandardizerOutputConfigPanel_IgnoreErrors");
		processedFiles = 0;
		standardizedMolecules = 0;
		try {
			// Without stored configuration XML, the Standardizer is built from an empty string.
			if(configXML != null){
				this.standardizer = new Standardizer(configXML);
			} else {
				this.standardizer = new Standardizer("");
			}
			output = new FileOutputStream(outputPath);
			exporter = new MolExporter(output, outputFormat);
		} catch (Exception e) {
			this.canceled = true;
			AlchemistError.showError("Standardizer failed", e);
		}
		if(this.standardizer != null){
			in = new MolImporter[inputFiles.length];
			for (int i = 0; i < in.length; i++) {
				try {
					in[i] = new MolImporter();
					in[i] = ConfigTools.getTargetMolImporter(((File) inputFiles[i])
							.getAbsolutePath());
				} catch(MolFormatException e) {
					this.canceled = true;
					AlchemistError.showError("Invalid Molecule format", e);
				} catch(IOException e) {
					this.canceled = true;
					AlchemistError.showError("I/O Exception occurred", e);
				}
			}
		}
		// Sum of input file sizes in bytes, e.g. files of 1,000 and 3,000 bytes give 4,000; it
		// stays 0 when setup was canceled.
		long length = 0;
		if (canceled == false) {
			for (int i = 0; i < in.length; i++) {
				length += in[i].getFile().length();
			}
		}
		return length;
	}

	@Override
	public void finished() {
		float fcurrent = current;
		float flength = getLengthOfTask();
		// Rounded up, e.g. 1,500 of 4,000 bytes gives ceil(37.5) = 38%; a zero length reports 0%
		// instead of dividing by zero.
		int progress = flength != 0 ? (int)Math.ceil(fcurrent / flength * 100) : 0;
		statMessage = (canceled) ? "Process has been canceled.\n" + "\n" : "Process completed.\n" + "\n";
		statMessage += "Files processed: \t" + processedFiles + " of " + allfiles + "\n";
		statMessage += "Molecules standardized: \t" + standardizedMolecules + "\n";
		statMessage += "Overall progress: \t" + progress + "%\n";
		statMessage += "Time elapsed: \t\t" + calcTime() + "\n";
	}

	@Override
	public void calculate() {
		// no need to do the final clean for daylight formats or if last
		// standardizer task includes a clean
		if (!MolHandler.isDaylightFormat(outputFormat)
			&& !standardizer.isLastTaskClean()) {
			try {
				standardizer.setFinalClean();
			} catch (StandardizerException e) {
				this.canceled = true;
				AlchemistError.showError("Standardizer failed", e);
			}
		}
		int currentFileNumber = 0;
		List errors = new ArrayList();
		long sumprocessedbytes = 0;
		currentMoleculeNumber = 0;
		long currentFileMoleculeNumber = 0;
		while ((!canceled) && (!done)) {
			try {
				// the number of the molecule being read in its file, counted before it can fail
				currentFileMoleculeNumber++;
				// A null read means the current file is exhausted; the else branch then moves to
				// the next file.
				mol = in[currentFileNumber].read();
				if (mol != null) {
					oldMol = mol.cloneMolecule();
					standardizer.standardize(mol);
					exporter.write(mol);
					// The pair and the counter are updated under the class lock, which
					// getMolecules also takes.
					synchronized (this.getClass()) {
						molecules[0] = oldMol;
						molecules[1] = mol;
						currentMoleculeNumber++;
					}
					standardizedMolecules++;
					// Byte position overall, e.g. after a 1,000-byte first file, being 300 bytes
					// into the second gives current = 1,300.
					current = sumprocessedbytes + in[currentFileNumber].tell();
				} else {
					sumprocessedbytes += in[currentFileNumber].getFile().length();
					processedFiles++;
					currentFileNumber++;
					currentFileMoleculeNumber = 0;
				}
				if (currentFileNumber == in.length) done = true;
			} catch (Exception e) {
				// Without ignore-errors, the first failure cancels the run; with it, the failure
				// is recorded with the file name and per-file molecule number, and the loop
				// carries on.
				if(!ignoreErrors){
					this.canceled = true;
					AlchemistError.showError("Standardizer failed", e);
				} else {
					errors.add(new Exception("In file " + in[currentFileNumber].getFileName() +
									" at molecule " + currentFileMoleculeNumber, e));
				}
			}
		}
		// Closes the streams whether the loop finished or was canceled; failures while closing are
		// ignored.
		try {
			for (int i = 0; i < in.length; i++) {
				in[i].close();
			}
			exporter.close();
			output.close();
		} catch (IOException e) {
			//couldn't close files...
		}
		// Reports all collected errors together, each numbered from 1, with its location message
		// followed by its cause's message.
		if(ignoreErrors && errors.size() > 0){
			StringBuffer message = new StringBuffer();
			Exception e;
			for(int i = 0; i < errors.size(); ++i){
				e = (Exception)errors.get(i);
				message.append("#" + (i+1) + " " + e.getMessage());
				message.append(e.getCause().getMessage());
				message.append("\n\n");
			}
			AlchemistError.showError("There were problems during the process", new Exception(message.toString()));
		}
	}

	public long getStandardizedMolecules() {
		return standardizedMolecules;
	}
	public String getOutputPath() {
		return outputPath;
	}

	/**
	 * Returns the shared two-element array: index 0 holds the molecule as read, index 1 the same
	 * molecule after standardization.
	 */
	public Molecule[] getMolecules() {
		synchronized (this.getClass()) {
			return molecules;
		}
	}
	public long getCurrentMoleculeNumber() {
		return currentMoleculeNumber;
	}

	/**
	 * Creates a new task working on the same state.
	 */
	@Override
	public Object clone() {
		return new StandardizerAlchemistTask(state);
	}
}

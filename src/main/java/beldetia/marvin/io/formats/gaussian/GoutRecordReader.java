package beldetia.marvin.io.formats.gaussian;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Gaussian output record reader class.
 */

public class GoutRecordReader extends AbstractMRecordReader {

	public GoutRecordReader(InputStream istr, String parserOptions) throws IOException {
		super(istr, parserOptions);
	}
	
	/**
	 * Overwrites the method of the superclass.
	 * Reads lines up to and including the next line starting with the words: "Normal termination" or "Error termination".
	 */
	public MRecord nextRecord() throws MRecordParseException, IOException {
		// The start position and line number are taken before reading so the record spans exactly
		// the lines consumed.
		long startpos = getFilePointer();
		int lineno = getLineCount();

		StringBuffer sb = new StringBuffer();

		String line;
		while ((line = readLine()) != null) {
			appendLine(sb, line); 
				
			// finds the marker for the end of the calculation job
			if (line.startsWith("Normal termination", 1) || line.startsWith("Error termination", 1)) {
				break;
			}
		}

		long endpos = getFilePointer();
		// An empty buffer means end of input; null then signals there are no more records.
		if (sb.length() != 0) {
			return new MRecord(startpos, endpos, lineno, sb.toString(), null, endRecord(false));
		}
		return null;		
	}
	
	/**
	 * Implementation of the abstract method of the superclass.
	 */
	public MRecord skipRecord() throws MRecordParseException, IOException {
		// Skipping still parses the record in full.
		return nextRecord();
	}
}

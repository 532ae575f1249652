package beldetia.marvin.io.formats.tripos;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;
import beldetia.struc.MPropertyContainer;

import java.io.IOException;
import java.io.InputStream;

/**
 * Record reader for Tripos Mol2 files: a record starts at a "@&lt;TRIPOS&gt;MOLECULE" line
 * and lasts until the next one. Lines before the first record are skipped.
 */
public class Mol2RecordReader extends AbstractMRecordReader {

	static final String MOLECULE_TAG = "@<TRIPOS>MOLECULE";

	public Mol2RecordReader(InputStream istr, String options) throws IOException {
		super(istr, options);
	}

	public MRecord nextRecord() throws MRecordParseException, IOException {
		return nextRecord(false);
	}

	public MRecord skipRecord() throws MRecordParseException, IOException {
		return nextRecord(true);
	}

	private MRecord nextRecord(boolean skip) throws MRecordParseException, IOException {
		String line;
		long startpos;
		int lineno;
		do {
			startpos = getFilePointer();
			lineno = getLineCount();
			line = readLine();
			if (line == null) {
				return null;
			}
		} while (!line.startsWith(MOLECULE_TAG));
		StringBuffer sb = skip ? null : new StringBuffer();
		appendLine(sb, line);
		while ((line = readLine()) != null) {
			if (line.startsWith(MOLECULE_TAG)) {
				putBackLine();
				break;
			}
			appendLine(sb, line);
		}
		int[] map = endRecord(skip);
		MPropertyContainer pc = skip ? null : new MPropertyContainer();
		return new MRecord(startpos, getFilePointer(), lineno,
				sb != null ? sb.toString() : null, pc, map);
	}
}

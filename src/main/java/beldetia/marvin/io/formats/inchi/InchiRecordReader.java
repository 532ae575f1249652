package beldetia.marvin.io.formats.inchi;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;
import beldetia.struc.MPropertyContainer;

import java.io.IOException;
import java.io.InputStream;

/**
 * Record reader for InChI files: a record is an "InChI=" line, with the "AuxInfo=" line that
 * may follow it. Other lines are skipped.
 */
public class InchiRecordReader extends AbstractMRecordReader {

	public InchiRecordReader(InputStream istr, String options) throws IOException {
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
			line = line.trim();
		} while (!line.startsWith("InChI="));
		StringBuffer sb = skip ? null : new StringBuffer();
		appendLine(sb, line);
		String next = readLine();
		if (next != null) {
			if (next.trim().startsWith("AuxInfo=")) {
				appendLine(sb, next.trim());
			} else {
				putBackLine();
			}
		}
		int[] map = endRecord(skip);
		MPropertyContainer pc = skip ? null : new MPropertyContainer();
		return new MRecord(startpos, getFilePointer(), lineno, sb != null ? sb.toString() : null, pc, map);
	}
}

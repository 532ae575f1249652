package beldetia.marvin.io.formats.gaussian;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;
import beldetia.struc.MPropertyContainer;

import java.io.IOException;
import java.io.InputStream;

/**
 * Record reader for Gaussian cube files: a cube file holds one structure with its volumetric
 * data, so the whole input is one record.
 */
public class CubeRecordReader extends AbstractMRecordReader {

	public CubeRecordReader(InputStream istr, String options) throws IOException {
		super(istr, options);
	}

	public MRecord nextRecord() throws MRecordParseException, IOException {
		return nextRecord(false);
	}

	public MRecord skipRecord() throws MRecordParseException, IOException {
		return nextRecord(true);
	}

	private MRecord nextRecord(boolean skip) throws MRecordParseException, IOException {
		long startpos = getFilePointer();
		int lineno = getLineCount();
		StringBuffer sb = skip ? null : new StringBuffer();
		String line;
		int n = 0;
		while ((line = readLine()) != null) {
			appendLine(sb, line);
			n++;
		}
		if (n == 0) {
			return null;
		}
		int[] map = endRecord(skip);
		MPropertyContainer pc = skip ? null : new MPropertyContainer();
		return new MRecord(startpos, getFilePointer(), lineno, sb != null ? sb.toString() : null, pc, map);
	}
}

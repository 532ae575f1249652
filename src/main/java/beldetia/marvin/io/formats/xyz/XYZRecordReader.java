/*
 * Splits an XYZ input stream into one record per molecule. Both nextRecord and skipRecord read
 * lines until a line that is not an atom line follows at least one atom line. That closing line is
 * put back on the stream. nextRecord keeps the text it has read, while skipRecord only advances
 * past it, and both build their record through endMolecule.
 */
package beldetia.marvin.io.formats.xyz;

import beldetia.formats.recognizer.XYZRecognizer;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;
import beldetia.struc.MPropertyContainer;

import java.io.IOException;
import java.io.InputStream;

public class XYZRecordReader extends AbstractMRecordReader {
    public XYZRecordReader(InputStream istr, String opts) throws IOException {
	super(istr, opts);
    }

    public MRecord nextRecord() throws MRecordParseException, IOException {
	long startpos = getFilePointer();
	int lineno = getLineCount();
	boolean insidemol = false;
	StringBuffer sb = new StringBuffer();
	String line;
	while ((line = readLine()) != null) {
	    if (XYZRecognizer.isXYZAtomLine(line)) {
		insidemol = true;
	    } else if (insidemol) {
		insidemol = false;
		// The line that ends a record is returned to the stream, so the next call starts its
		// record with this line.
		putBackLine();
		return endMolecule(sb.toString(), startpos, lineno);
	    }
	    appendLine(sb, line);
	}

	// At end of input, any lines gathered form a last record; if none were read, null is returned.
	return sb.length() != 0 ? endMolecule(sb.toString(), startpos, lineno) : null;
    }

    public MRecord skipRecord() throws MRecordParseException, IOException {
	long startpos = getFilePointer();
	int lineno = getLineCount();
	boolean insidemol = false;
	int n = 0;
	String line;
	while ((line = readLine()) != null) {
	    if (XYZRecognizer.isXYZAtomLine(line)) {
		insidemol = true;
	    } else if (insidemol) {
		insidemol = false;
		putBackLine();
		return endMolecule(null, startpos, lineno);
	    }
	    ++n;
	}

	return n != 0 ? endMolecule(null, startpos, lineno) : null;
    }
    

    protected MRecord endMolecule(String molText, long startpos, int lineno) {
	// Skipped records carry neither text nor a property container.
	return endMolecule(molText, molText == null ? null : new MPropertyContainer(), startpos, lineno);
    }
    
    protected MRecord endMolecule(String molText,
		MPropertyContainer pc, long startpos, int lineno) {
	int[] map = endRecord(molText == null);
	long endpos = getFilePointer();
	return new MRecord(startpos, endpos, lineno, molText, pc, map);
    }

    
}

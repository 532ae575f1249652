/*
 * Cuts a Sybyl text stream into per-molecule records without building molecules. nextRecord and
 * skipRecord share one scanner that uses the atom and bond counts to decide how many lines belong
 * to a record, and it keeps the raw text unless skipping. endMolecule then packages the text, file
 * positions and starting line number into an MRecord.
 */
package beldetia.marvin.io.formats.tripos;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;
import beldetia.struc.MPropertyContainer;

import java.io.IOException;
import java.io.InputStream;

/**
 * Record reader for Tripos Sybyl format.
 */

public class SybylRecordReader extends AbstractMRecordReader {

	public SybylRecordReader(InputStream istr, String options)
												throws IOException {
		super(istr,options);
	}

	public MRecord nextRecord() throws MRecordParseException, IOException {
		return nextRecord(false);
	}

	public MRecord skipRecord() throws MRecordParseException, IOException {
		return nextRecord(true);
	}

	/**
	 * Returns null at end of input, including when the stream ends partway through the atom or
	 * bond lines; malformed count lines raise MRecordParseException. With skip set, no text buffer
	 * is kept.
	 */
	private MRecord nextRecord(boolean skip) throws MRecordParseException, IOException {
		boolean insidemol = false;
		StringBuffer sb = skip ? null : new StringBuffer();
		// The start position and line number are taken before the header is read, so the record
		// covers its first line.
		long startpos = getFilePointer();
		int lineno = getLineCount();
		String line;

		if ((line = readLine())==null)
			return null;

		// The header length is checked after trimming, while the later count lines use the raw
		// length.
		if (line.trim().length() < 4)
			throw new MRecordParseException(getPosition(), "line too short");

		appendLine(sb,line);
		int nlines = 1;

		try {
			// The atom count is the first 4-column field; a header starting "   3" means three
			// atom lines follow.
			int na = atoi(line,4);
			for (int i=0; i<na; i++) {
				if ((line = readLine())==null)
					return null;
				appendLine(sb,line);
				nlines++;
			}
		} catch (NumberFormatException ex) {
			throw new MRecordParseException(getPosition(),
				"invalid number of atoms in \""+line+"\"");
		}

		if ((line = readLine())==null || line.length()<4)
			throw new MRecordParseException(getPosition(), "line too short");
		appendLine(sb,line);
		nlines++;

		try {
			int nb = atoi(line,4);
			for (int i=0; i<nb; i++) {
				if ((line = readLine())==null)
					return null;
				appendLine(sb,line);
				nlines++;
			}
		} catch (NumberFormatException ex) {
			throw new MRecordParseException(getPosition(), "invalid number of bonds in \""+line+"\"");
		}

		// The trailer must hold 0 in its first field, and its text is part of the record.
		if ((line = readLine())==null || line.length()<4)
			throw new MRecordParseException(getPosition(), "line too short");
		appendLine(sb,line);
		nlines++;

		try {
			int n0 = atoi(line,4);
			if (n0!=0) {
				throw new MRecordParseException(getPosition(),
												"wrong last line");
			}
		} catch (NumberFormatException ex) {
			throw new MRecordParseException(getPosition(), "invalid number in \""+line+"\"");
		}
		// str stays null when skipping, which endMolecule uses to choose skip mode.
		return nlines!=0 ? endMolecule(sb!=null ? sb.toString() : null,
									   startpos,lineno) : null;
	}

	private MRecord endMolecule(String str, long startpos, int lineno) {
		boolean skip = str==null;
		// endRecord receives the skip flag and returns the map stored in the record; a property
		// container is built only for kept records.
		int[] map = endRecord(skip);
		MPropertyContainer pc = skip ? null : new MPropertyContainer();
		long endpos = getFilePointer();
		return new MRecord(startpos,endpos,lineno,str,pc,map);
	}

	/**
	 * Reads a w-wide integer from column 0, skipping leading spaces that count against the width:
	 * "  12abc" with w 4 parses "12". A line shorter than w gives 0.
	 */
	private int atoi(String line, int w) {
		int i = 0;
		if (line.length() < i+w)
			return 0;
		for (String s=line; s.charAt(i)==' '; i++, w--);
		return Integer.parseInt(line.substring(i,i+w));
	}
}

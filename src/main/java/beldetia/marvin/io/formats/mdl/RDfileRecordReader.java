/*
 * Reads an MDL RDfile record by record. The constructor checks the two header lines and stores
 * them. Each nextRecord or skipRecord call returns one molecule or reaction entry. An entry starts
 * at a $MFMT, $RFMT or registry-number line and runs until the next such line, a $DTYPE block or
 * end of input. $DTYPE/$DATUM pairs after it become properties. A line read past the entry is
 * pushed back with putBackLine, so the next call starts on it. Skipping only stops the entry text
 * from being collected; data fields are still parsed.
 */
package beldetia.marvin.io.formats.mdl;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.prop.MMoleculeStringProp;

import java.io.IOException;
import java.io.InputStream;

public class RDfileRecordReader extends AbstractMRecordReader {
	
	private String header;
	
	/**
	 * Requires a first line "$RDFILE " with a version starting with "1" and a second line starting
	 * with "$DATM ". Both lines, each ending in '\n', become the header. Empty input fails on the
	 * first check.
	 */
	public RDfileRecordReader(InputStream istr, String opts) throws IOException {
		super(istr, opts);
		
		StringBuffer sb = new StringBuffer();
		
		String l = readLine();
		if (l != null && l.startsWith("$RDFILE ")) {
			// Eight characters is the length of "$RDFILE ", so "$RDFILE 1" leaves "1".
			String s = l.substring(8);
			if (!s.startsWith("1")) {
				throw new MolFormatException("Only version 1 RDfiles can be imported");
			}
			
			sb.append(l); sb.append('\n');
		}
		else throw new MolFormatException("RDfile does not start with a "+
																			" valid $RDFILE line");
		l = readLine();
		if (l == null || !l.startsWith("$DATM ")) {
			// String.valueOf turns a null line at end of input into "null", so the message can
			// still be built.
			throw new MolFormatException("invalid RDfile date line: \""+abbreviateString(String.valueOf(l), 32)+"\"");
		}
		sb.append(l); sb.append('\n');
		this.header = sb.toString();
	}
	
	public MRecord nextRecord() throws MRecordParseException, IOException {
		return nextRecord(false);
	}
	
	public MRecord skipRecord() throws MRecordParseException, IOException {
		return nextRecord(true);
	}
	
	/**
	 * Position and line count are taken before the first read, so the returned record spans from
	 * its starting line. Returns null when the input is already at its end.
	 */
	private MRecord nextRecord(boolean skip) throws MRecordParseException, IOException {
		long startpos = getFilePointer();
		int lineno = getLineCount();
		
		String l = readLine();
		if (l == null)
			return null;
		
		if (!isValidStartingLine(l))
			throw new MRecordParseException(getPosition(), "invalid record starting line: \""+abbreviateString(l, 32)+"\"");
		
		// A null buffer marks skip mode; endMolecule reads a null text as a skip.
		StringBuffer sb = skip ? null : new StringBuffer();
		int n = 0; //number of molecule/reaction lines read
		int descflags = 0;
		// Bit 1 of descflags records that the entry opens with a $MIREG, $MEREG, $RIREG or $REREG
		// line.
		if (isRegnoLine(l)) descflags |= 1; // record starts with a registry number line
		appendLine(sb, l);
		++n;
		
		while ((l = readLine()) != null) {
			if (l.startsWith("$DTYPE ")) {
				MPropertyContainer props = new MPropertyContainer();
				l = readRDFProps(l, props);
				// readRDFProps returns the first line it read but did not use, so that line is
				// pushed back for the next record.
				if (l != null) putBackLine();
				return endMolecule(sb != null ? sb.toString() : null, props, startpos, lineno, descflags);
			}
			if (isValidStartingLine(l)) {
				putBackLine();
				return endMolecule(sb != null ? sb.toString() : null, null, startpos, lineno, descflags);
			}
			appendLine(sb, l);
			++n;
		}
		
		return n == 0 ? null : endMolecule(sb != null ? sb.toString() : null, null, startpos, lineno, descflags);
	}
	
	public String getHeaderAsString() {
		return this.header;
	}
	
	private static boolean isValidStartingLine(String l) {
		return l.startsWith("$MFMT") || l.startsWith("$RFMT") || isRegnoLine(l);
	}
	
	private static boolean isRegnoLine(String l) {
		return l.startsWith("$MIREG") || l.startsWith("$MEREG") || l.startsWith("$RIREG") || l.startsWith("$REREG");
	}
	
	/**
	 * A null text means the record was skipped. Records that are not skipped and have no data
	 * fields still get an empty property container.
	 */
	private MRecord endMolecule(String str, MPropertyContainer pc, long startpos, int lineno, int descflags) {
		boolean skip = str == null;
		int[] map = endRecord(skip);
		
		if (pc == null && !skip) {
			pc = new MPropertyContainer();
		}
		long endpos = getFilePointer();
		
		return new MRecord(startpos, endpos, lineno, str, pc, map, descflags);
	}
	
	/**
	 * Parses consecutive $DTYPE/$DATUM pairs into props. Returns the first line that belongs to
	 * neither, or null at end of input or after pushing a line back itself.
	 */
	private String readRDFProps(String l, MPropertyContainer props) throws IOException {
		// A single empty line is passed over only when the next line is a $DTYPE line or end of
		// input.
		if (l != null && l.equals("")) {
			l = readLine();
			if (l == null || l.startsWith("$DTYPE ")) ;
			else {
				putBackLine();
				l = "";
			}
		}
		
		while (l != null) {
			if (!l.startsWith("$DTYPE ")) {
				return l;
			}
			
			String fieldname;
			// With several $DTYPE lines in a row, only the last field name is kept.
			do {
				fieldname = l.substring(7).trim();
				l = readLine();
			} while (l != null && l.startsWith("$DTYPE "));
			if (l == null) {
				return null;
			}
			// A $DTYPE without a following $DATUM ends the data fields; that line is pushed back.
			if (!l.startsWith("$DATUM ")) {
				putBackLine();
				return null;
			}
			// Seven characters is the length of "$DATUM ".
			String s = l.substring(7).trim();
			
			// An 81-character line ending in '+' has 80 columns of data and continues on the next
			// line.
			boolean undocPlusCont = l.length() == 81 && l.endsWith("+");
			
			// A datum of $MFMT or $RFMT, or one that starts with a registry reference, holds an
			// embedded structure. Its value is the following lines, and the text on the $DATUM
			// line is dropped.
			boolean molprop = s.equals("$MFMT") || s.equals("$RFMT") || s.startsWith("$MFMT $MIREG ") || s.startsWith("$RFMT $RIREG ");
			if (!molprop && undocPlusCont) {
				// a '+' in column 81 continues the data on the next line
				s = s.substring(0, s.length()-1); //drop last character
			}
			
			StringBuffer sbuf = new StringBuffer(molprop ? "" : s);
			l = readLine();
			
			int count = 0;
			// Value lines run until the next $DTYPE or a line that could start a record.
			while (l != null && !l.startsWith("$DTYPE ") &&
						 !l.startsWith("$MFMT") &&
						 !l.startsWith("$RFMT") &&
						 !l.startsWith("$MIREG") &&
					 !l.startsWith("$MEREG") &&
						 !l.startsWith("$RIREG") &&
						 !l.startsWith("$REREG")
						 ) {
				if (l.endsWith("\r\n") || l.endsWith("\n\r")) {
					// gobble Windows eol if present
					l = l.substring(0, l.length()-2);
				}
				else if (l.endsWith("\r") || l.endsWith("\n")) {
					// gobble Unix eol if present
					l = l.substring(0, l.length()-1);
				}
				
				// No newline goes before the first line of an embedded structure or after a
				// '+'-continued line. So "AB…+" followed by "CD" joins into "AB…CD".
				if ((molprop && count == 0) || (!molprop && undocPlusCont)) ;
				else {
					sbuf.append('\n');
				}
				
				// substring(0, 80) drops the '+' from column 81.
				if (l.length() == 81 && l.endsWith("+")) {
					// data line continued on the next line
					undocPlusCont = true;
					l = l.substring(0, 80);
				}
				else undocPlusCont = false;
				
				sbuf.append(l);
				l = readLine();
				++count;
			}
			s = sbuf.toString();
			
			// Embedded structures are stored as molecule string properties. Other values are
			// passed as text to MDLRecordReaderUtil.setMProp.
			if (molprop) {
				MProp p = new MMoleculeStringProp(s, null);
				props.set(fieldname, p);
			}
			else {
				MDLRecordReaderUtil.setMProp(props, fieldname, s);
			}
		}
		
		return null;
	}
	
	/**
	 * With max 32, a 40-character string becomes its first 29 characters plus "...", 32 in total.
	 * Shorter strings are returned unchanged.
	 */
	private static String abbreviateString(String s, int max) {
		if (s.length() > max) {
			s = s.substring(0, max-3)+"...";
		}
		return s;
	}
	
}

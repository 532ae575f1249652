/*
 * Reads one record per non-comment line. The constructor reads the first line and keeps it as
 * header field names only when parseFieldNamesFromHeaderRow returns non-null; otherwise the line
 * is pushed back and becomes the first record. Subclasses override that method, parseFields and
 * isComment to parse columns. nextRecord and skipRecord both pass over comment lines and report
 * the byte range and line number of the data line.
 */
package beldetia.marvin.io.formats;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.struc.MPropertyContainer;

import java.io.IOException;
import java.io.InputStream;

/**
 * <p>RecordReader implementation for files where each record ends with a newline
 * sequence and contains no other newline character. The lines starting with a <em>#</em>
 * character are considered as comment.
 * </p>
 */
public class SingleLineRecordReader extends AbstractMRecordReader {
    protected String[] fieldNames;

    public SingleLineRecordReader(InputStream istr, String opts) throws IOException {
        super(istr, opts);
        String line = readLine();

        if (line == null)
            return;

        // The default implementation returns null, so in this class the line is always put back.
        if ((fieldNames = parseFieldNamesFromHeaderRow(line)) == null)
            putBackLine();
    }
    
    public MRecord nextRecord() throws MRecordParseException, IOException {
        long startpos = getFilePointer();
        StringBuffer sb = new StringBuffer();
        String line;
        do {
            // Comment lines are appended too, so the line map handed to endRecord includes them.
            if ((line = readLine()) != null)
                appendLine(sb, line);
        } while (line != null && isComment(line));

        if (line != null) {
            // The line count after the read, minus one, gives the number of the data line just
            // read.
            int lineno = getLineCount()-1;
            long endpos = getFilePointer();
            // Resets the line map and advances the record count that getPosition uses.
            int[] map = endRecord(false);
            MPropertyContainer pc = new MPropertyContainer();
            // parseFields may fill pc from the columns and returns the text kept as the record
            // content; a line terminator is added if it is missing.
            line = parseFields(line, pc);
            String s = line;
            if (s != null && !s.endsWith("\n") && !s.endsWith("\r"))
                s = s + "\n";
            return new MRecord(startpos, endpos, lineno, s, pc, map);
        }
        return null;
    }

    public MRecord skipRecord() throws MRecordParseException, IOException {
        // Unlike nextRecord, this builds no text and does not call endRecord, so the record count
        // and line map stay unchanged; detectRecordPositions uses it only for positions and line
        // numbers.
        long startpos = getFilePointer();
        
        String line;
        do {
            line = readLine();
        } while (line != null && isComment(line));

        if (line != null) {
            int lineno = getLineCount()-1;
            long endpos = getFilePointer();
            return new MRecord(startpos, endpos, lineno, null, null, null);
        }
        return null;
    }

    protected boolean isComment(String line) {
        return line.startsWith("#");
    }

    protected String[] parseFieldNamesFromHeaderRow(String line) {
        return null;
    }

    protected String parseFields(String line, MPropertyContainer pc) {
        return line;
    }
}

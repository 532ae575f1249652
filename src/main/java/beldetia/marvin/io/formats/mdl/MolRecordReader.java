package beldetia.marvin.io.formats.mdl;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;
import beldetia.struc.MPropertyContainer;

import java.io.IOException;
import java.io.InputStream;

/**
 * Splits MDL files into records: Molfiles (V2000 and V3000, also compressed), RGfiles
 * ("$MDL" ... "$END MOL"), Rxnfiles ("$RXN" ...) and SDfile records. The record text is the
 * molecule block, followed by the "$$$$" line in SDfiles; the data fields of an SDfile record
 * become the properties of the record.
 */
public class MolRecordReader extends AbstractMRecordReader {
    /** Blank lines read ahead after a molecule: the first header lines of the next Molfile. */
    private int blankLinesBack;
    private long blankStartPos;
    private int blankStartLine;

    public MolRecordReader(InputStream istr, String opts) throws IOException {
        super(istr, opts);
    }

    public MRecord nextRecord() throws MRecordParseException, IOException {
        return nextRecord(false);
    }

    public MRecord skipRecord() throws MRecordParseException, IOException {
        return nextRecord(true);
    }

    private MRecord nextRecord(boolean skip) throws MRecordParseException, IOException {
        long startpos = blankLinesBack > 0 ? blankStartPos : getFilePointer();
        int lineno = blankLinesBack > 0 ? blankStartLine : getLineCount();
        String l = readLine();
        if (l == null) {
            return null;
        }
        boolean blank = l.trim().length() == 0; // only blank lines read (the end of the file)
        StringBuffer sb = skip ? null : new StringBuffer();
        MPropertyContainer props = skip ? null : new MPropertyContainer();
        if (l.startsWith("$RXN")) {
            appendLine(sb, l);
            while ((l = readLine()) != null) {
                if (l.startsWith("$RXN") || l.startsWith(">")) {
                    putBackLine();
                    break;
                }
                if (l.startsWith("$$$$")) {
                    putBackLine();
                    break;
                }
                appendLine(sb, l);
            }
        } else if (l.startsWith("$MDL ")) {
            appendLine(sb, l);
            while ((l = readLine()) != null) {
                appendLine(sb, l);
                if (l.startsWith("$END MOL")) {
                    break;
                }
            }
        } else if (l.startsWith(">")) {
            putBackLine(); // SDfile record without a molecule block
        } else {
            appendLine(sb, l);
            int n = 1;
            while ((l = readLine()) != null) {
                if (n >= 3 && (l.startsWith(">") || l.startsWith("$$$$"))) {
                    putBackLine();
                    break;
                }
                appendLine(sb, l);
                blank &= l.trim().length() == 0;
                ++n;
                if (n > 4 && l.startsWith("M  END")) {
                    break;
                }
            }
        }
        if (blank && l == null) {
            return null;
        }
        readSDFields(sb, props);
        int[] map = endRecord(skip);
        long endpos = getFilePointer();
        return new MRecord(startpos, endpos, lineno, sb != null ? sb.toString() : null, props, map);
    }

    /**
     * Reads the data fields after a molecule block up to and including the "$$$$" line, which
     * is appended to the record text. Stops before the next molecule if there is no "$$$$".
     */
    private void readSDFields(StringBuffer sb, MPropertyContainer props) throws IOException {
        String l;
        int nblank = 0;
        long pos = getFilePointer();
        int lineno = getLineCount();
        while ((l = readLine()) != null) {
            if (l.startsWith("$$$$")) {
                appendLine(sb, l);
                return;
            }
            String name = MDLRecordReaderUtil.getSDFieldName(l);
            if (name != null) {
                StringBuffer value = new StringBuffer();
                while ((l = readLine()) != null && l.length() != 0) {
                    if (l.startsWith("$$$$")) {
                        putBackLine();
                        break;
                    }
                    if (value.length() != 0) {
                        value.append('\n');
                    }
                    value.append(l);
                }
                if (props != null) {
                    MDLRecordReaderUtil.setMProp(props, name, value.toString());
                }
            } else if (l.trim().length() != 0) {
                putBackLine(); // the next record, without "$$$$"
                blankLinesBack = nblank; // its blank header lines
                blankStartPos = pos;
                blankStartLine = lineno;
                return;
            }
            if (name == null) {
                ++nblank;
            } else {
                nblank = 0;
                pos = getFilePointer();
                lineno = getLineCount();
            }
        }
    }

    protected String readLine() throws IOException {
        if (blankLinesBack > 0) {
            --blankLinesBack;
            return "";
        }
        return super.readLine();
    }

    public void seek(long p, int lcount, int k) throws IOException {
        blankLinesBack = 0;
        super.seek(p, lcount, k);
    }
}

package beldetia.marvin.io.formats;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MRecordReader;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.util.IntVector;
import beldetia.util.LongVector;

import java.io.IOException;
import java.io.InputStream;

/**
 * AbstractRecordReader provides default behavior and some conveniences for the
 * derived classes, the attached MolInputStream stream is exposed to the derived classes.
 */
public abstract class AbstractMRecordReader implements MRecordReader {

    private int recordCount;
    private String importOptions;
    private MolInputStream molInputStream;
    private IntVector lineNumberMap;

    public AbstractMRecordReader(InputStream istr, String opts) throws IOException {
        // The opts string is split into format and import options; only the format part reaches a
        // newly wrapped stream, and an existing MolInputStream is reused as is.
        String[] fmtopts = MFileFormatUtil.splitFormatAndOptions(opts);
        MolInputStream mis;
        if (istr instanceof MolInputStream) {
            mis = (MolInputStream) istr;
        } else {
            mis = new MolInputStream(istr, fmtopts[0]);
        }
        // Only the options part is kept, so getOptions never includes the format name.
        importOptions = fmtopts[1];
        recordCount = 0;
        molInputStream = mis;
        lineNumberMap = new IntVector();
    }

    // ///////////////////////////////////////////////////////////////////////////////
    // default MRecordReader implementations
    // ///////////////////////////////////////////////////////////////////////////////

    public void setProgressMonitor(MProgressMonitor pmon) {
    }

    public String getRecognizedFormat() {
        return molInputStream.getFormat();
    }

    public String getHeaderAsString() {
        return "";
    }

    public String getFooterAsString() {
        return "";
    }

    public String getOptions() {
        return importOptions;
    }

    // ///////////////////////////////////////////////////////////////////////////////
    // stream access
    // ///////////////////////////////////////////////////////////////////////////////

    protected String readLine() throws IOException {
        MolInputStream mis = molInputStream;
        if (mis != null) {
            return mis.readLine();
        }
        return null;
    }

    protected boolean skipLine() throws IOException {
        MolInputStream mis = molInputStream;
        if (mis != null) {
            return mis.skipLine();
        }
        return false;
    }

    protected void putBackLine() throws IOException {
        MolInputStream mis = molInputStream;
        if (mis != null) {
            mis.putBackLine();
        } else {
            throw new IOException("cannot put line back into closed input stream");
        }
    }

    // ///////////////////////////////////////////////////////////////////////////////
    // record line tracking
    // ///////////////////////////////////////////////////////////////////////////////

    protected int[] endRecord(boolean skip) {
        // Builds the per-line map for the record just finished and advances the record counter
        // even when the record is skipped.
        int[] map;
        if (skip) {
            map = null;
        } else {
            int n = lineNumberMap.size();
            // One extra slot at the front: with two appended lines recorded at 5 and 6 the result
            // is {0, 5, 6}.
            map = new int[n + 1];
            map[0] = 0; // first record line, relative to record start, it's always zero in this case
            for (int i = 0; i < n; i++) {
                map[i + 1] = lineNumberMap.get(i);
            }
            // Cleared only when a map is produced, so lines appended before a skipped record stay
            // queued for the next one.
            lineNumberMap.clear();
        }
        // Counted in both branches so getPosition stays in step with skipped records.
        recordCount++;
        return map;
    }

    // ///////////////////////////////////////////////////////////////////////////////
    // common MRecordReader implementations
    // ///////////////////////////////////////////////////////////////////////////////

    public void close() {
        MolInputStream mis = molInputStream;
        if (mis != null) {
            try {
                mis.close();
            } catch (IOException ex) {
                // The field is reset only when close fails; after a normal close it still points
                // at the closed stream.
                molInputStream = null;
                // XXX log exception at WARN level
            }
        }
    }

    @Override
    public MRecordReader getEncapsulatedReader() {
        return null;
    }

    @Override
    public MolInputStream getMolInputStream() {
        return molInputStream;
    }

    @Override
    public long getFilePointer() {
        return getMolInputStream().getFilePointer();
    }

    @Override
    public int getLineCount() {
        return getMolInputStream().getLineCount();
    }

    @Override
    public boolean isSeekable() {
        MolInputStream mis = molInputStream;
        // True only when no subclass redirects getMolInputStream to another stream, since seeking
        // this stream would then not move the one actually read.
        return (mis == getMolInputStream()) && mis.isSeekable();
    }

    @Override
    public void seek(long p, int lcount, int k) throws IOException {
        // The caller supplies the record index k so that getPosition reports a correct number
        // after the jump.
        molInputStream.seek(p, lcount);
        recordCount = k;
    }

    protected Position getPosition() {
        // Records are numbered from 1 here while recordCount counts finished records from 0.
        return new Position(recordCount + 1, molInputStream.getLineCount());
    }

    // ///////////////////////////////////////////////////////////////////////////////
    // utility methods for derived classes
    // ///////////////////////////////////////////////////////////////////////////////

    protected void appendLines(StringBuffer sb, String l) {
        MolInputStream mis = molInputStream;
        int i, j, lc = mis != null ? mis.getLineCount() : 0;
        if (sb != null) {
            // One map entry per newline in l, all with the same current line count; "a\nb" adds
            // one here and one more below for the missing final newline.
            for (i = 0; (j = l.indexOf('\n', i)) >= i; i = j + 1) {
                lineNumberMap.add(lc);
            }
            sb.append(l);
            // Keeps every appended chunk newline-terminated so the next chunk starts on its own
            // line.
            if (!l.endsWith("\n")) {
                lineNumberMap.add(lc);
                sb.append('\n');
            }
        }
    }

    protected void appendLine(StringBuffer sb, String l) {
        if (sb != null) {
            MolInputStream mis = molInputStream;
            int lc = mis != null ? mis.getLineCount() : 0;
            // A null buffer means the caller is skipping, so no map entry is recorded either.
            lineNumberMap.add(lc);
            sb.append(l);
            sb.append('\n');
        }
    }

    /**
     * Tells whether the records of this reader are property records.
     * Returns <tt>false</tt> by default.
     */
    public boolean isPropertyRecord() {
        return false;
    }

    /**
     * Returns the positions of all record boundaries in the whole file referred to
     * by this record reader. For each record, its start position and its end
     * position are appended in this order, so even indices hold record starts and
     * odd indices hold record ends.
     *
     * @param linenums an IntVector to which the first line number of each record
     * is appended, or <code>null</code>.
     * @return the long vector of the positions.
     * @throws MolFormatException Any problems on reading the records will result this exception.
     */
    @Override
    public LongVector detectRecordPositions(IntVector linenums) throws MolFormatException {
        LongVector positions = new LongVector();
        try {
            // Uses skipRecord rather than nextRecord, so records are located without building
            // their text.
            for (MRecord rec; (rec = skipRecord()) != null;) {
                positions.add(rec.getStartPosition());
                positions.add(rec.getEndPosition());
                if (linenums != null) {
                    linenums.add(rec.getStartLineCount());
                }
            }
        } catch (MRecordParseException ex) {
            throw new MolFormatException(ex);
        } catch (IOException ioex) {
            throw new MolFormatException(ioex);
        }
        return positions;
    }
}

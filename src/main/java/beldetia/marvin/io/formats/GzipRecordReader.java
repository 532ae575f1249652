/*
 * Reads a gzip-compressed file by decompressing it and handing all record parsing to an inner
 * reader chosen for the uncompressed content. The base class gets a MolInputStream over a
 * GZIPInputStream, and the inner reader is built on that same stream. Stream queries such as the
 * file pointer and line count are therefore answered through the inner reader's stream.
 */
package beldetia.marvin.io.formats;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MRecordReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Record reader encapsulating GZIP decompression.
 */
public class GzipRecordReader extends AbstractMRecordReader {

    private MRecordReader reader;

    public GzipRecordReader(InputStream istr, String opts) throws IOException {
        // The gzip format name is stripped from the options so that the base stream is opened with
        // the inner format.
        super(new GZIPInputStream(istr), getStoredFormatOptions(opts));
        // Uses super because the overridden getMolInputStream would dereference reader, which is
        // still null at this point.
        MolInputStream mis = super.getMolInputStream();
        String[] fmtopts = MFileFormatUtil.splitFormatAndOptions(opts);
        opts = fmtopts[1];
        reader = MFileFormatUtil.createRecordReader(mis, opts);
    }

    @Override
    public MRecordReader getEncapsulatedReader() {
        return reader;
    }

    @Override
    public String getRecognizedFormat() {
        return "gzip";
    }

    @Override
    public MolInputStream getMolInputStream() {
        return reader.getMolInputStream();
    }

    @Override
    public String getOptions() {
        return reader.getOptions();
    }

    @Override
    public boolean isSeekable() {
        // Always false, so seek is never used on the decompressing stream.
        return false;
    }

    private static String getStoredFormatOptions(String opts) {
        if (opts == null) {
            return null;
        }
        // A bare name such as "gzip" becomes "gzip:" so it splits into a format with empty
        // options. When the format part is "gzip", the options part is returned in its place;
        // otherwise the input is returned unchanged.
        if (opts.indexOf(':') == -1) {
            opts = opts + ":";
        }
        String[] fmtopts = MFileFormatUtil.splitFormatAndOptions(opts);
        if (fmtopts[0] != null && fmtopts[0].equals("gzip")) {
            opts = fmtopts[1];
        }
        return opts;
    }

    @Override
    public String getHeaderAsString() {
        return reader.getHeaderAsString();
    }

    @Override
    public String getFooterAsString() {
        return reader.getFooterAsString();
    }

    @Override
    public MRecord nextRecord() throws MRecordParseException, IOException {
        return reader.nextRecord();
    }

    @Override
    public MRecord skipRecord() throws MRecordParseException, IOException {
        return reader.skipRecord();
    }
}

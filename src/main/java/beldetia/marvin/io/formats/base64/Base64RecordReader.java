package beldetia.marvin.io.formats.base64;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MRecordReader;
import beldetia.marvin.io.formats.AbstractMRecordReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Record reader of base64 encoded files: the decoded data (often GZIP compressed) is read by the
 * record reader of its own format.
 */
public class Base64RecordReader extends AbstractMRecordReader {
    private MRecordReader reader;

    public Base64RecordReader(InputStream istr, String opts) throws IOException {
        super(new Base64InputStream(istr), innerOptions(opts));
        MolInputStream mis = super.getMolInputStream();
        reader = MFileFormatUtil.createRecordReader(mis, MFileFormatUtil.splitFormatAndOptions(opts)[1]);
        if (reader == null) {
            throw new IOException("Cannot read the \"" + mis.getFormat() + "\" format in base64 data");
        }
    }

    /** The options without a leading "base64" format name. */
    private static String innerOptions(String opts) {
        if (opts == null) {
            return null;
        }
        if (opts.indexOf(':') < 0) {
            opts = opts + ":";
        }
        String[] fmtopts = MFileFormatUtil.splitFormatAndOptions(opts);
        return "base64".equals(fmtopts[0]) ? fmtopts[1] : opts;
    }

    public MRecordReader getEncapsulatedReader() {
        return reader;
    }

    public String getRecognizedFormat() {
        return "base64";
    }

    public MolInputStream getMolInputStream() {
        return reader.getMolInputStream();
    }

    public String getOptions() {
        return reader.getOptions();
    }

    public boolean isSeekable() {
        return false;
    }

    public String getHeaderAsString() {
        return reader.getHeaderAsString();
    }

    public String getFooterAsString() {
        return reader.getFooterAsString();
    }

    public MRecord nextRecord() throws MRecordParseException, IOException {
        return reader.nextRecord();
    }

    public MRecord skipRecord() throws MRecordParseException, IOException {
        return reader.skipRecord();
    }
}

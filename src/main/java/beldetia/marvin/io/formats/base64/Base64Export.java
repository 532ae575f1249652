package beldetia.marvin.io.formats.base64;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.List;

/**
 * Exports in another format ("base64:X:Y" writes format X with options Y) and encodes the
 * result in base64, in lines of 76 characters.
 */
public class Base64Export extends MolExportModule {
    /** Bytes of a full output line. */
    private static final int LINE_BYTES = 57;

    private MolExportModule exporter;
    private ByteArrayOutputStream pending;

    protected void getOptionDescriptors(String fmtname, String optnames, List l) {
    }

    public Object open(String fmtopts, MPropertyContainer props) throws MolExportException {
        int i = fmtopts != null ? fmtopts.indexOf(':') : -1;
        String inner = i >= 0 ? fmtopts.substring(i + 1) : "";
        if (inner.length() == 0) {
            throw new MolExportException("No format given to encode in base64 (base64:format)");
        }
        exporter = MFileFormatUtil.createExportModule(inner);
        if (exporter == null) {
            throw new MolExportException("Cannot export in \"" + inner + "\" format");
        }
        pending = new ByteArrayOutputStream();
        add(exporter.open(inner, props));
        return encode(false);
    }

    public Object convert(Molecule mol) throws MolExportException {
        add(exporter.convert(mol));
        return encode(false);
    }

    public Object close() throws MolExportException {
        add(exporter.close());
        return encode(true);
    }

    private void add(Object o) throws MolExportException {
        if (o == null) {
            return;
        }
        try {
            byte[] b = (o instanceof String) ? ((String) o).getBytes(encodingName()) : (byte[]) o;
            pending.write(b, 0, b.length);
        } catch (UnsupportedEncodingException ex) {
            throw new MolExportException(ex.getMessage());
        }
    }

    private String encodingName() {
        String e = exporter.getEncoding();
        return e != null ? e : System.getProperty("file.encoding", "UTF-8");
    }

    /** Encodes the full lines collected (all bytes at the end); null if there are none. */
    private String encode(boolean last) {
        byte[] b = pending.toByteArray();
        int n = last ? b.length : b.length - b.length % LINE_BYTES;
        if (n == 0) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        Base64.Encoder enc = Base64.getEncoder();
        for (int i = 0; i < n; i += LINE_BYTES) {
            int len = Math.min(LINE_BYTES, n - i);
            byte[] chunk = new byte[len];
            System.arraycopy(b, i, chunk, 0, len);
            sb.append(enc.encodeToString(chunk)).append('\n');
        }
        pending.reset();
        pending.write(b, n, b.length - n);
        return sb.toString();
    }
}

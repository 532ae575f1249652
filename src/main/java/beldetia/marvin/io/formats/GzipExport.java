/*
 * Wraps another export module so that its output comes out gzip-compressed. open reads the inner
 * format from the options and creates the inner exporter. After that, open, convert and close each
 * pass the inner module's String or byte output through one GZIPOutputStream, which writes into an
 * in-memory buffer. Each convert and close call returns the compressed bytes that have reached the
 * buffer since the previous call and then empties it, so the caller must join every returned chunk
 * in order to get one gzip file. open must run first because it creates both streams.
 */
package beldetia.marvin.io.formats;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * Support for exporting a file to a compressed file.
 */
public class GzipExport extends MolExportModule {

    /**
     * Inner module that produces the uncompressed text or bytes; it is null when no module exists
     * for the requested format, and then convert returns null.
     */
    private MolExportModule exporter;
    private ByteArrayOutputStream byteArrayOutputStream;
    private GZIPOutputStream gzipOutputStream;

    @Override
    protected void getOptionDescriptors(String fmtname, String optnames, List l) {
    }

    @Override
    public Object open(String fmtopts, MPropertyContainer props) throws MolExportException {
        String fmtName = "Mol";
        // Everything after the first colon is the inner part: "gzip:sdf:-H" gives "sdf:-H" and
        // then the format name "sdf". A leading digit, as in "gzip:9sdf", is removed before the
        // format name is read.
        int i = fmtopts != null ? fmtopts.indexOf(':') : -1;
        String innerOpts = i >= 0 ? fmtopts.substring(i + 1) : "";
        int compressionLevel = 57;
        byte[] data;

        if (innerOpts != null) {
            if (innerOpts.length() > 0) {
                char c = innerOpts.charAt(0);
                if (c >= '0' && c <= '9') {
                    compressionLevel = c - '0';
                    innerOpts = innerOpts.substring(1);
                }
            }
            i = innerOpts.indexOf(':');
            fmtName = i >= 0 ? innerOpts.substring(0, i) : innerOpts;
        }

        byteArrayOutputStream = new ByteArrayOutputStream();

        try {
            // The library writes the gzip header into the buffer here, but open still returns
            // null, so the header goes out with the first convert or close result.
            gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
        } catch (IOException ex) {
            ex.printStackTrace();
            System.exit(1);
        }

        exporter = MFileFormatUtil.createExportModule(fmtName);

        if (exporter != null) {
            Object o = exporter.open(innerOpts, props);
            if (o != null) {
                if (o instanceof String) {
                    // A String result is turned into bytes with the platform default charset; any
                    // other non-null result is cast to a byte array.
                    data = ((String) o).getBytes();
                } else {
                    data = (byte[]) o;
                }

                try {
                    gzipOutputStream.write(data);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    System.exit(1);
                }
            }
        }

        return null;
    }

    @Override
    public Object convert(Molecule mol) throws MolExportException {

        if (exporter == null) {
            return null;
        }

        final Object o = exporter.convert(mol);
        byte[] data;

        if (o instanceof String) {
            data = ((String) o).getBytes();
        } else {
            data = (byte[]) o;
        }

        try {
            gzipOutputStream.write(data);
        } catch (Exception ex) {
            return null;
        }


        // The buffer may hold only part of what was written, because the deflater keeps data back
        // until it has enough or is closed.
        data = byteArrayOutputStream.toByteArray();
        // Reset so that the next call returns only newly compressed bytes.
        byteArrayOutputStream.reset();
        return data;

    }

    @Override
    public Object close() throws MolExportException {

        final Object o = exporter != null ? exporter.close() : null;

        byte[] data;

        try {
            if (o != null) {
                if (o instanceof String) {
                    data = ((String) o).getBytes();
                } else {
                    data = (byte[]) o;
                }

                gzipOutputStream.write(data);
            }

            // Closing flushes the remaining deflated data and the gzip trailer into the buffer.
            gzipOutputStream.close();

        } catch (IOException ex) {
            throw new MolExportException(ex.getMessage());
        }

        data = null;
        // Returns null rather than an empty array when nothing new was buffered.
        if (byteArrayOutputStream.size() != 0) {
            data = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.reset();
        }

        return data;

    }
}

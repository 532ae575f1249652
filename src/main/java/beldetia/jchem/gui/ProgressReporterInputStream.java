package beldetia.jchem.gui;

import java.awt.Component;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Input stream that shows the part of the stream read in a progress dialog. Reading throws
 * InterruptedIOException once the dialog is cancelled.
 */
public class ProgressReporterInputStream extends FilterInputStream {

    private final ProgressReporter reporter;
    private long read = 0;

    /**
     * @param parent parent of the progress dialog
     * @param msg message of the dialog
     * @param tExpNeeded whether the remaining time is shown
     * @param in the stream read; its available() bytes are taken as the whole
     */
    public ProgressReporterInputStream(Component parent, String msg, boolean tExpNeeded,
            InputStream in) throws IOException {
        super(in);
        reporter = new ProgressReporter(parent, msg, " ", tExpNeeded, 0, in.available());
    }

    public ProgressReporter getProgressReporter() {
        return reporter;
    }

    @Override
    public int read() throws IOException {
        int c = super.read();
        if (c >= 0) {
            progress(1);
        }
        return c;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (n > 0) {
            progress(n);
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long k = super.skip(n);
        progress(k);
        return k;
    }

    private void progress(long n) throws InterruptedIOException {
        read += n;
        reporter.setProgress(read);
        if (reporter.isCanceled()) {
            InterruptedIOException e = new InterruptedIOException("progress");
            e.bytesTransferred = (int) read;
            throw e;
        }
    }

    @Override
    public void close() throws IOException {
        reporter.close();
        super.close();
    }
}

package beldetia.marvin.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Input stream over a file that can jump to any byte position, so record readers can seek back
 * to records they have already passed.
 */
public class SeekableInputStream extends InputStream {
    private RandomAccessFile file;

    public SeekableInputStream(File f) throws IOException {
        file = new RandomAccessFile(f, "r");
    }

    public int read() throws IOException {
        return file.read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return file.read(b, off, len);
    }

    public long skip(long n) throws IOException {
        long p = file.getFilePointer();
        long q = Math.min(p + Math.max(n, 0), file.length());
        file.seek(q);
        return q - p;
    }

    public int available() throws IOException {
        long n = file.length() - file.getFilePointer();
        return n > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) Math.max(n, 0);
    }

    public void close() throws IOException {
        file.close();
    }

    /** Moves to the given byte position of the file. */
    public void seek(long pos) throws IOException {
        file.seek(pos);
    }

    /** The length of the file in bytes. */
    public long length() throws IOException {
        return file.length();
    }
}

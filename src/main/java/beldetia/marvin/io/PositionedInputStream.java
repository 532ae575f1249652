package beldetia.marvin.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Buffered input stream that reads text lines in a given or recognized encoding, counts the lines,
 * knows the byte position of the next unread byte and lets the last line be put back.
 * Seeking is possible when the underlying stream is a {@link SeekableInputStream}.
 */
public class PositionedInputStream extends InputStream {
    private InputStream in;

    /** The buffer; bytes from <code>pos</code> to <code>count</code> are not read yet. */
    protected byte[] buf;
    protected int count;
    protected int pos;
    /** The encoding of the text, or null for the default encoding. */
    protected Encoding encoding;
    /** Collects the bytes of the current line. */
    protected ByteBuffer lineByteBuffer;
    /** Number of characters (words) collected in <code>lineByteBuffer</code>. */
    protected int lineCurrentColumn;

    private long bufStart;
    private int desiredBufferSize;
    private int lineCount;
    private String lastLine;
    private long lastLineStart;
    private boolean lineIsBack;

    public PositionedInputStream(InputStream is) throws IOException {
        this(is, 8192, null, 1024);
    }

    /**
     * @param is the stream to read
     * @param bufsize the buffer size
     * @param enc the encoding name, or null to recognize it from the first bytes
     * @param linebufsize the initial line length in characters
     */
    public PositionedInputStream(InputStream is, int bufsize, String enc, int linebufsize)
            throws IOException {
        in = is;
        buf = new byte[bufsize];
        desiredBufferSize = bufsize;
        encoding = Encoding.forName(enc);
        while (count < buf.length) {
            int n = in.read(buf, count, buf.length - count);
            if (n < 0) {
                break;
            }
            count += n;
        }
        if (encoding == null) {
            encoding = Encoding.recognize(buf, 0, count);
        }
        lineByteBuffer = ByteBuffer.allocate(linebufsize * wordLength());
        setByteOrder(lineByteBuffer);
    }

    public Encoding getEncoding() {
        return encoding;
    }

    public void setEncoding(Encoding enc) {
        encoding = enc;
        setByteOrder(lineByteBuffer);
    }

    public void setEncoding(String enc) {
        setEncoding(Encoding.forName(enc));
    }

    private int wordLength() {
        return encoding != null ? encoding.wordLength() : 1;
    }

    /** Sets the buffer size to return to when the buffer is emptied. */
    protected void setDesiredBufferSize(int n) {
        desiredBufferSize = n;
    }

    /** Sets the byte order of the buffer to that of the encoding. */
    protected void setByteOrder(ByteBuffer bb) {
        ByteOrder o = encoding != null ? encoding.order() : null;
        bb.order(o != null ? o : ByteOrder.BIG_ENDIAN);
    }

    /** Reads a character of the encoding's word length at the given byte offset. */
    protected int getWord(ByteBuffer bb, int off) {
        switch (wordLength()) {
        case 2: return bb.getChar(off);
        case 4: return bb.getInt(off);
        default: return bb.get(off) & 0xff;
        }
    }

    /** Writes a character of the encoding's word length at the given byte offset. */
    protected void setWord(ByteBuffer bb, int off, int c) {
        switch (wordLength()) {
        case 2: bb.putChar(off, (char) c); break;
        case 4: bb.putInt(off, c); break;
        default: bb.put(off, (byte) c); break;
        }
    }

    /** Reads one byte, refilling the buffer when needed. */
    protected int bufincRead() throws IOException {
        if (pos >= count && fill(1) <= 0) {
            return -1;
        }
        return buf[pos++] & 0xff;
    }

    /** Makes the current position the start of the stream (position 0, line 0). */
    protected void resetFilePointer() {
        bufStart = -pos;
        lineCount = 0;
        lastLine = null;
        lineIsBack = false;
    }

    /**
     * Tries to have at least n unread bytes in the buffer; returns the number of unread bytes.
     */
    private int fill(int n) throws IOException {
        if (pos >= count) {
            bufStart += count;
            pos = count = 0;
            if (buf.length > desiredBufferSize) {
                buf = new byte[desiredBufferSize];
            }
        }
        while (count - pos < n) {
            if (count == buf.length) {
                if (pos > 0) {
                    System.arraycopy(buf, pos, buf, 0, count - pos);
                    bufStart += pos;
                    count -= pos;
                    pos = 0;
                } else {
                    byte[] b = new byte[buf.length << 1];
                    System.arraycopy(buf, 0, b, 0, count);
                    buf = b;
                }
            }
            int k = in.read(buf, count, buf.length - count);
            if (k < 0) {
                break;
            }
            count += k;
        }
        return count - pos;
    }

    public int read() throws IOException {
        return bufincRead();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (pos >= count && fill(1) <= 0) {
            return -1;
        }
        int n = Math.min(len, count - pos);
        System.arraycopy(buf, pos, b, off, n);
        pos += n;
        return n;
    }

    public int available() throws IOException {
        return count - pos + in.available();
    }

    public void close() throws IOException {
        in.close();
    }

    /**
     * Reads a line terminated by LF, CR or CR LF; returns null at the end of the stream.
     */
    public String readLine() throws IOException {
        if (lineIsBack) {
            lineIsBack = false;
            ++lineCount;
            return lastLine;
        }
        long start = bufStart + pos;
        int wlen = wordLength();
        lineCurrentColumn = 0;
        boolean any = false;
        while (fill(wlen) >= wlen) {
            any = true;
            if (wlen == 1) {
                // copies the bytes up to the line end at once
                int e = pos;
                while (e < count && buf[e] != '\n' && buf[e] != '\r') {
                    e++;
                }
                int n = e - pos;
                if (n > 0) {
                    byte[] lb = lineByteBuffer.array();
                    if (lineCurrentColumn + n > lb.length) {
                        byte[] b = new byte[Math.max(lb.length << 1, lineCurrentColumn + n)];
                        System.arraycopy(lb, 0, b, 0, lineCurrentColumn);
                        lineByteBuffer = ByteBuffer.wrap(b);
                        setByteOrder(lineByteBuffer);
                        lb = b;
                    }
                    System.arraycopy(buf, pos, lb, lineCurrentColumn, n);
                    lineCurrentColumn += n;
                    pos = e;
                    continue;
                }
            }
            int c = readWord(wlen);
            if (c == '\n') {
                break;
            }
            if (c == '\r') {
                if (fill(wlen) >= wlen && peekWord(wlen) == '\n') {
                    pos += wlen;
                }
                break;
            }
            byte[] lb = lineByteBuffer.array();
            if (wlen * (lineCurrentColumn + 1) > lb.length) {
                byte[] b = new byte[lb.length << 1];
                System.arraycopy(lb, 0, b, 0, wlen * lineCurrentColumn);
                lineByteBuffer = ByteBuffer.wrap(b);
                setByteOrder(lineByteBuffer);
                lb = b;
            }
            System.arraycopy(buf, pos - wlen, lb, wlen * lineCurrentColumn, wlen);
            ++lineCurrentColumn;
        }
        if (!any) {
            pos = count; // drops an incomplete last word
            return null;
        }
        String s = decode(lineByteBuffer.array(), wlen * lineCurrentColumn);
        lineCurrentColumn = 0;
        if (start == 0 && s.length() > 0 && s.charAt(0) == '\uFEFF') {
            s = s.substring(1); // byte order mark
        }
        lastLine = s;
        lastLineStart = start;
        ++lineCount;
        return s;
    }

    private int readWord(int wlen) {
        int c = peekWord(wlen);
        pos += wlen;
        return c;
    }

    private int peekWord(int wlen) {
        if (wlen == 1) {
            return buf[pos] & 0xff;
        }
        ByteBuffer bb = ByteBuffer.wrap(buf, pos, wlen);
        setByteOrder(bb);
        return getWord(bb, pos);
    }

    private String decode(byte[] b, int n) throws UnsupportedEncodingException {
        Encoding e = encoding != null ? encoding : Encoding.DEFAULT;
        return e.convert(b, 0, n);
    }

    /** Skips a line; returns false at the end of the stream. */
    public boolean skipLine() throws IOException {
        return readLine() != null;
    }

    /** Puts back the last line read, so the next {@link #readLine()} returns it again. */
    public void putBackLine() throws IOException {
        putBackLine(0);
    }

    /**
     * Puts back the part of the last line read that starts at column <code>col</code>.
     */
    public void putBackLine(int col) throws IOException {
        if (lastLine == null || lineIsBack) {
            throw new IOException("no line to put back");
        }
        if (col > 0) {
            String head = lastLine.substring(0, Math.min(col, lastLine.length()));
            Encoding e = encoding != null ? encoding : Encoding.DEFAULT;
            lastLineStart += head.getBytes(e.name()).length;
            lastLine = lastLine.substring(head.length());
        }
        lineIsBack = true;
        --lineCount;
    }

    /** The number of lines read. */
    public int getLineCount() {
        return lineCount;
    }

    /** The byte position of the next line or byte to read. */
    public long getFilePointer() {
        return lineIsBack ? lastLineStart : bufStart + pos;
    }

    /** The length of the stream in bytes, if it is known. */
    public long length() throws IOException {
        if (in instanceof SeekableInputStream) {
            return ((SeekableInputStream) in).length();
        }
        if (in instanceof MonitorableInputStream && ((MonitorableInputStream) in).length() >= 0) {
            return ((MonitorableInputStream) in).length();
        }
        throw new IOException("the length of the stream is unknown");
    }

    public boolean isSeekable() {
        return in instanceof SeekableInputStream;
    }

    /**
     * Moves to the given byte position, which is the start of line number <code>lcount</code>.
     */
    public void seek(long p, int lcount) throws IOException {
        if (!isSeekable()) {
            throw new IOException("the stream is not seekable");
        }
        if (p >= bufStart && p <= bufStart + count) {
            pos = (int) (p - bufStart);
        } else {
            ((SeekableInputStream) in).seek(p);
            bufStart = p;
            pos = count = 0;
        }
        lineCount = lcount;
        lastLine = null;
        lineIsBack = false;
    }
}

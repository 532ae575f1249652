package beldetia.marvin.io;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Input stream of known length (such as a URL content with its content length), so the reader
 * can tell how far it has got.
 */
public class MonitorableInputStream extends FilterInputStream {
    private long length;

    /**
     * @param is the stream
     * @param len its length in bytes, or a negative value if unknown
     */
    public MonitorableInputStream(InputStream is, long len) {
        super(is);
        length = len;
    }

    /** The length given to the constructor; negative if unknown. */
    public long length() {
        return length;
    }
}

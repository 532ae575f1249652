/*
 * Adapts a plain input stream to ExactByteCountReader by looping reads into a buffer of at most
 * 8192 bytes until the requested count is gathered.
 */
package beldetia.jchem.cartridge.tunnel.codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ExactReaderAdapter implements ExactByteCountReader {
    private InputStream inputStream;

    public ExactReaderAdapter(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    @Override
    public byte [] readExact(int nrBytesRequested) throws IOException {
        if (nrBytesRequested < 0) {
            throw new IOException("Invalid byte count: " + nrBytesRequested);
        }
        // The cap keeps large requests from allocating their full size up front; a request of zero
        // returns an empty array.
        byte [] chunk = new byte[Math.min(nrBytesRequested, 8192)];
        ByteArrayOutputStream result = new ByteArrayOutputStream(chunk.length);
        int totalReadCount = 0;
        while (totalReadCount < nrBytesRequested) {
            int remainingCount = Math.min(chunk.length, nrBytesRequested-totalReadCount);
            int readCount = inputStream.read(chunk,0,remainingCount);
            // At end of stream this returns fewer bytes than requested instead of throwing, unlike
            // ChunkwiseReader.
            if (readCount == -1) {
                break;
            }
            result.write(chunk,0,readCount);
            totalReadCount += readCount;
        }
        return result.toByteArray();
    }

    /**
     * Replacing the stream lets one adapter be reused for another source.
     */
    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }
}

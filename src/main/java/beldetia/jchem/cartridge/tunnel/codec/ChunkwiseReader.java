package beldetia.jchem.cartridge.tunnel.codec;

import beldetia.jchem.cartridge.util.JCartLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;

/**
 * Reads the framed stream that ChunkwiseWriter produces. Each chunk is a 4-byte big-endian length
 * followed by that many bytes. A length of 0 ends the message. A length of -1 introduces an error:
 * another length follows, then UTF-16 text.
 */
public class ChunkwiseReader implements ExactByteCountReader {
    private static final JCartLogger logger = JCartLogger.getLogger(ChunkwiseReader.class);

    private static final int CTRLSTR_SIZE = 4;


	/**
	 * Reused for every read, so an array returned earlier is a copy, but the buffer contents
	 * change on each call.
	 */
	private final ByteArrayOutputStream rxBuffer = new ByteArrayOutputStream(1024 * 100);
    private InputStream in;
    /**
     * Caps a single read call at 4,096,000 bytes.
     */
    private byte[] tmpBuffer = new byte[1024 * 1000 * 4];
	private long lastReadTime;

	public ChunkwiseReader(InputStream in) {
        if (logger.isDebugEnabled()) {
            logger.debug("constructor called");
        }
        this.in = in;
    }

	/**
	 * Reads one chunk and then verifies that the end marker follows it.
	 * @return read contents, or <code>null</code> if the message was empty
	 * @throws IOException in case of error or if no end marker follows
	 */
	public byte[] readMessage() throws IOException{
		byte[] msg = read();
		readVerifyMessageEnd();
		return msg;
	}

	/**
	 * @return read contents, or <code>null</code> in case of message end.
	 * Never returns empty buffer because a zero chunk size marks the message end.
	 * @throws IOException in case of error; a received error message is thrown
	 * as {@link RemoteException}
	 */
	public byte[] read() throws IOException {
		int nextChunkSize = getNextChunkSize();
		if(nextChunkSize == -1){
			// received error message, translate that to exception
			int errMessageLength = getNextChunkSize();
			readExact(errMessageLength);
			String errMessage = new String(rxBuffer.toByteArray(),"UTF-16");
			throw new RemoteException(errMessage);
		}else{
			// Cleared so stale bytes are not visible after the end marker.
			rxBuffer.reset();
			if(nextChunkSize == 0){
				lastReadTime = System.currentTimeMillis();
	        	return null;
			}
        	readExact(nextChunkSize);
    		return rxBuffer.toByteArray();
		}
	}

	/**
	 * Requires that the next chunk is the zero-length end marker, which also records the read
	 * time.
	 */
	public void readVerifyMessageEnd() throws IOException {
		byte[] buffer = read();
		if(buffer != null){
			throw new IOException("No end marker found");
		}
		lastReadTime= System.currentTimeMillis();
	}


	/**
	 * Skips chunks until the end marker so that the next message starts aligned. An error chunk
	 * still throws.
	 */
	public void fastForwardToResponseEnd() throws IOException {
		while(read() != null){
		}
	}

    /**
     * @return next chunk size decoded from its 4-byte binary form
     * @throws IOException
     */
    private int getNextChunkSize() throws IOException {
        readExact(CTRLSTR_SIZE);
		return decodeInt(rxBuffer.toByteArray());
    }

    /**
     * Returns read bytes in binary format.
     * @param byteCount the number of bytes to read
     * @return the read bytes
     * @throws IOException
     */
    public byte[] readExact(int byteCount) throws IOException {
    	readExact0(byteCount);
    	return rxBuffer.toByteArray();
    }

	/**
	 * Blocks until exactly byteCount bytes have arrived. End of stream before that throws
	 * TransportStreamClosedException, so a short chunk is never returned.
	 */
	private void readExact0(int byteCount)
			throws IOException {
		rxBuffer.reset();
        while (rxBuffer.size() < byteCount) {
			int toBuffer = Math.min(tmpBuffer.length, byteCount-rxBuffer.size());
            int r = in.read(tmpBuffer, 0, toBuffer);
            if (logger.isDebugEnabled()) {
                logger.debug("read count="+r);
            }
            if (r == 0) {
                continue;
            } else if (r == -1) {
                throw new TransportStreamClosedException();
            }

            //only append the read data; doesn't append the entire tmpbuffer array
            rxBuffer.write(tmpBuffer, 0, r);

        }
	}

	/**
     * Converts a big-endian byte array into 4-bytes Java integer.
     * The lower bytes are taken as unsigned, the most significant byte keeps its sign.
     * @param byte4 the bytes to convert
     * @return the converted value
     */
    private int decodeInt(byte[] byte4) {
        // Example: the bytes 00 00 01 02 give 1*256 + 2 = 258, and FF FF FF FF gives -1, because
        // only byte 0 keeps its sign.
        int part = 0;
        int m = 1;
        for (int j=3; j>=0; j--) {
            byte b = byte4[j];
            int i = (b < 0 && j > 0 ? b+256 : b); // conversion into unsigned
            part = part + i * m;
            m *= 256; // 2^(j*8)
        }

        return part;
    }


    public void cleanup() {
        if (in != null) {
            try {
                in.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    public long getLastReadTime() {
    	return lastReadTime;
    }
}

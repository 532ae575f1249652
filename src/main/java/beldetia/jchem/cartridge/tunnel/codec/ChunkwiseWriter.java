/*
 * Writes length-prefixed chunks to an output stream in the form ChunkwiseReader decodes. Each
 * chunk is a 4-byte big-endian length followed by the bytes, and a zero length ends a message. An
 * error is sent as -1, then a byte count and UTF-16 text.
 */
package beldetia.jchem.cartridge.tunnel.codec;

import java.io.IOException;
import java.io.OutputStream;

public class ChunkwiseWriter {
    private OutputStream out;

    public ChunkwiseWriter(OutputStream out) {
        this.out = out;
    }

    /**
     * Simple message write operation through output stream
     * @param buffer the buffer to write
     * @throws IOException in case of error
     */
    public void writeMessage(byte[] buffer) throws IOException {
        writeInt(buffer.length);
        writeExact(buffer);
        // An empty buffer writes length 0 and then the 0 end marker, which
        // ChunkwiseReader.readMessage reads back as null.
        closeMessage();
    }



    public void writeChunk(byte[] buffer) throws IOException {
        writeInt(buffer.length);
        writeExact(buffer);
        // No end marker is written here; a sequence of chunks ends only when closeMessage is
        // called.
        flush();
    }

    public void closeMessage() throws IOException {
        writeInt(0);
        flush();
    }

    public void writeError(String error) throws IOException {
        // Java's UTF-16 encoder adds a byte-order mark, and the length written next counts bytes,
        // not characters.
        byte[] ebytes = error.getBytes("UTF-16");
        writeInt(-1);
        writeInt(ebytes.length);
        writeExact(ebytes);
        flush();
    }

    public void writeExact(byte[] buffer) throws IOException {
        out.write(buffer);
    }

    protected void flush() throws IOException {
        out.flush();
    }

	/**
	 * Packs the int most significant byte first: 300 becomes 00 00 01 2C, and -1 becomes FF FF FF
	 * FF.
	 */
	private void writeInt(int i) throws IOException {
		byte[] iBuffer = new byte[4];
		int j=0;
		iBuffer[j++] = (byte) ((i>>>24) &0xFF);
		iBuffer[j++] = (byte) ((i>>>16) &0xFF);
		iBuffer[j++] = (byte) ((i>>>8) &0xFF);
		iBuffer[j++] = (byte) ((i) &0xFF);
		writeExact(iBuffer);
	}
}

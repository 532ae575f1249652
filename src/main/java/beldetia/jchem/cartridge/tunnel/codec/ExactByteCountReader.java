/*
 * Supplies a requested number of bytes; CodecBase reads through this interface.
 */
package beldetia.jchem.cartridge.tunnel.codec;

import java.io.IOException;

public interface ExactByteCountReader {

    public byte[] readExact(int nrBytesRequested) throws IOException;

}

package beldetia.jchem.cartridge.tunnel.codec;

import java.io.IOException;

/**
 * Notifies the user of a lost connection.
 * In case of {@link ChunkwiseReader}, this indicates that a
 * document chunk was expected, but the stream was closed,
 * so the whole message is corrupted.
 */
public class TransportStreamClosedException
    extends IOException {
}

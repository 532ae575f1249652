/*
 * Marks serializable objects that CodecBase subclasses marshall and unmarshall.
 */
package beldetia.jchem.cartridge.tunnel.codec;

import java.io.Serializable;

public interface ValueObject extends Serializable {
}

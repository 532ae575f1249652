/*
 * Declares an empty utility class with no members.
 */
package beldetia.jchem.cartridge.tunnel.codec;

public class CodecUtil {
}

/*
 * Subtype of InteropConnectionFactory that adds no methods of its own.
 */
package beldetia.jchem.interop.core;

public interface InteropConnectionManager extends InteropConnectionFactory {
}

package beldetia.jchem.cartridge;

/**
 * Marker of the cartridge classes that log through their own loggers at debug level.
 */
public interface Debug {
}

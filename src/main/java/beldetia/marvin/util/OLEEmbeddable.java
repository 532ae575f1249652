package beldetia.marvin.util;

/**
 * Marks a panel that can be embedded as an OLE object in other programs.
 */
public interface OLEEmbeddable {
}

package beldetia.marvin.io.formats;

/**
 * Marks a graphics context that draws for an OLE (embedded object) export; the painter leaves
 * out the screen-only drawing steps for it.
 */
public interface OleGraphics2DIface {
}

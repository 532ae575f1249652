package beldetia.marvin.swing;

import beldetia.marvin.util.CallbackIface;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.io.ByteArrayOutputStream;

/**
 * A vector graphics export target: the graphics an export module (e.g. PDF,
 * EMF) creates to paint on, and the bytes it writes.
 */
public class ExportGraphics {

    private final Dimension size;
    private final Color background;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Graphics2D graphics;

    /**
     * Creates a target.
     * @param d the size of the image
     * @param bg the background color
     */
    public ExportGraphics(Dimension d, Color bg) {
        size = d;
        background = bg;
    }

    /**
     * The graphics to paint on. It is created by the export module at the
     * first call (its "getGraphics" callback), then the same one is returned.
     * @param module the export module, may be {@code null} after the first call
     * @return the graphics, or {@code null} if it could not be created
     */
    public Graphics2D getGraphics2D(CallbackIface module) {
        if (graphics == null && module != null) {
            graphics = (Graphics2D)module.callback("getGraphics",
                    new Object[] {out, size, background});
        }
        return graphics;
    }

    /**
     * The stream the export writes the image to.
     * @return the stream
     */
    public ByteArrayOutputStream getOutputStream() {
        return out;
    }
}

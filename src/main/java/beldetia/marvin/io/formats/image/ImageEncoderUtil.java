package beldetia.marvin.io.formats.image;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * Helpers of the image encoders.
 */
class ImageEncoderUtil {

    /** The image as a buffered image of the given type (drawn into a new one if needed). */
    static BufferedImage toBufferedImage(Image img, int type) {
        if (img instanceof BufferedImage && ((BufferedImage) img).getType() == type) {
            return (BufferedImage) img;
        }
        int w = Math.max(img.getWidth(null), 1);
        int h = Math.max(img.getHeight(null), 1);
        BufferedImage bi = new BufferedImage(w, h, type);
        Graphics2D g = bi.createGraphics();
        g.drawImage(img, 0, 0, null);
        g.dispose();
        return bi;
    }
}

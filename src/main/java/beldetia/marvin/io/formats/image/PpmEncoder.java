package beldetia.marvin.io.formats.image;

import beldetia.marvin.util.MProgressMonitor;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Encodes an image in the binary PPM (P6) format: a text header with the width, the height and
 * the maximum value 255, then the red, green and blue bytes of each pixel row by row.
 */
public class PpmEncoder {
    private Image image;
    private OutputStream out;

    public PpmEncoder(Image image, OutputStream out, MProgressMonitor pmon) {
        this.image = image;
        this.out = out;
    }

    public void encode() throws IOException {
        BufferedImage bi = ImageEncoderUtil.toBufferedImage(image, BufferedImage.TYPE_INT_RGB);
        int w = bi.getWidth();
        int h = bi.getHeight();
        out.write(("P6\n" + w + " " + h + "\n255\n").getBytes("US-ASCII"));
        byte[] row = new byte[3 * w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = bi.getRGB(x, y);
                row[3 * x] = (byte) (rgb >> 16);
                row[3 * x + 1] = (byte) (rgb >> 8);
                row[3 * x + 2] = (byte) rgb;
            }
            out.write(row);
        }
        out.flush();
    }
}

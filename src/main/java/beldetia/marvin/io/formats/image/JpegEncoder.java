package beldetia.marvin.io.formats.image;

import beldetia.marvin.util.MProgressMonitor;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Encodes an image in JPEG format with a quality of 0 to 100 (the JPEG writer of
 * javax.imageio does the encoding).
 */
public class JpegEncoder {
    private Image image;
    private int quality;
    private OutputStream out;

    public JpegEncoder(Image image, int quality, OutputStream out) {
        this.image = image;
        this.quality = quality;
        this.out = out;
    }

    /**
     * Writes the JPEG data to the output stream.
     * @exception UncheckedIOException if writing fails
     */
    public void Compress(MProgressMonitor pmon) {
        BufferedImage bi = ImageEncoderUtil.toBufferedImage(image, BufferedImage.TYPE_INT_RGB);
        Iterator<ImageWriter> it = ImageIO.getImageWritersByFormatName("jpeg");
        ImageWriter w = it.next();
        try {
            ImageOutputStream ios = ImageIO.createImageOutputStream(out);
            try {
                w.setOutput(ios);
                ImageWriteParam p = w.getDefaultWriteParam();
                p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                p.setCompressionQuality(Math.max(0, Math.min(100, quality)) / 100f);
                w.write(null, new IIOImage(bi, null, null), p);
            } finally {
                ios.close();
                w.dispose();
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}

package beldetia.marvin.io.formats.image;

import beldetia.marvin.util.MProgressMonitor;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Encodes an image in PNG format, with or without an alpha channel, with a compression level of
 * 0 (none) to 9 (best) (the PNG writer of javax.imageio does the encoding).
 */
public class PngEncoder {
    private Image image;
    private int compressionLevel = 9;
    private boolean encodeAlpha = false;

    public PngEncoder(Image image, MProgressMonitor pmon) {
        this.image = image;
    }

    public void setCompressionLevel(int level) {
        compressionLevel = Math.max(0, Math.min(9, level));
    }

    public void setEncodeAlpha(boolean v) {
        encodeAlpha = v;
    }

    /**
     * Returns the PNG data.
     * @exception UncheckedIOException if encoding fails
     */
    public byte[] pngEncode() {
        BufferedImage bi = ImageEncoderUtil.toBufferedImage(image,
                encodeAlpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Iterator<ImageWriter> it = ImageIO.getImageWritersByFormatName("png");
        ImageWriter w = it.next();
        try {
            ImageOutputStream ios = ImageIO.createImageOutputStream(out);
            try {
                w.setOutput(ios);
                ImageWriteParam p = w.getDefaultWriteParam();
                if (p.canWriteCompressed()) {
                    p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                    p.setCompressionQuality(1f - compressionLevel / 9f);
                }
                w.write(null, new IIOImage(bi, null, null), p);
            } finally {
                ios.close();
                w.dispose();
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return out.toByteArray();
    }
}

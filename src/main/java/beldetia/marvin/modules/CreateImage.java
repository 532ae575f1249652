package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

/**
 * Creates an offscreen ARGB image filled with a background color. The argument of the request
 * is {Dimension size, Integer argb}; the answer is the image.
 */
public class CreateImage implements CallbackIface {

    public Object callback(String method, Object arg) {
        Object[] args = (Object[]) arg;
        Dimension size = (Dimension) args[0];
        int argb = args.length > 1 && args[1] != null ? ((Integer) args[1]).intValue() : 0;
        BufferedImage img = new BufferedImage(Math.max(1, size.width), Math.max(1, size.height),
                                              BufferedImage.TYPE_INT_ARGB);
        int[] row = new int[img.getWidth()];
        java.util.Arrays.fill(row, argb);
        for (int y = 0; y < img.getHeight(); y++) {
            img.setRGB(0, y, row.length, 1, row, 0, row.length);
        }
        return img;
    }
}

package beldetia.marvin.space.util;

import java.awt.image.BufferedImage;
import java.nio.IntBuffer;

import javax.media.opengl.GL;

public class ImageUtils
{
	/**
	 * Reads the pixels of the given area into a new image.
	 * 
	 * @param gl
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 * @return BufferedImage image data
	 */
    public static BufferedImage readPixels(GL gl, int x, int y, int width, int height) {
        // TYPE_INT_ARGB matches the packed ARGB ints that convertGLToJava produces.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        readPixels(gl, x, y, width, height, image);
        return image;
    }

	/**
	 * Reads the pixels of the given area into the target image.
	 * 
	 * @param gl
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 * @param target
	 */
    public static void readPixels(GL gl, int x, int y, int width, int height, BufferedImage target) {
        // width*height ints, one per pixel; GL_UNSIGNED_INT_8_8_8_8 packs each pixel into one int
        // with red in the top byte.
        int[] rawData = new int[width * height];
        // Pixel store state is pushed and popped so the alignment change does not leak into the
        // caller's state.
        gl.glPushClientAttrib(GL.GL_CLIENT_PIXEL_STORE_BIT);
        gl.glPixelStorei(GL.GL_PACK_ALIGNMENT, 1);
        gl.glReadPixels(x, y, width, height, GL.GL_RGBA, GL.GL_UNSIGNED_INT_8_8_8_8, IntBuffer.wrap(rawData));
        gl.glPopClientAttrib();

        // GL returns rows bottom up while BufferedImage rows run top down, so rows are swapped as
        // well as the channels.
        convertGLToJava(width, height, rawData);

        target.setRGB(0, 0, width, height, rawData, 0, width);
    }

    public static void drawPixels(GL gl, BufferedImage image){

        int width = image.getWidth();
        int height = image.getHeight();
        int[] rawData = image.getRGB(0, 0, width, height, null, 0, width);

        convertJavaToGL(width, height, rawData);

        gl.glPushClientAttrib(GL.GL_CLIENT_PIXEL_STORE_BIT);
        // Alignment 4 suits these rows, since each pixel is already a 4 byte int.
        gl.glPixelStorei(GL.GL_UNPACK_ALIGNMENT, 4);
        gl.glDrawPixels(width, height, GL.GL_RGBA, GL.GL_UNSIGNED_INT_8_8_8_8, IntBuffer.wrap(rawData));
        gl.glPopClientAttrib();
    }

    public static void texImage2D(GL gl, BufferedImage image){
        int width = image.getWidth();
        int height = image.getHeight();
        int[] rawData = image.getRGB(0, 0, width, height, null, 0, width);

        convertJavaToGL(width, height, rawData);

        gl.glPushClientAttrib(GL.GL_CLIENT_PIXEL_STORE_BIT);
        gl.glPixelStorei(GL.GL_UNPACK_ALIGNMENT, 4);
        gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, 4, width, height, 0, GL.GL_RGBA, GL.GL_UNSIGNED_INT_8_8_8_8, IntBuffer.wrap(rawData));
        gl.glPopClientAttrib();
    }

    /**
    * Convert argb to rgba and reverse the y-axis
    * Helper function to permute the pixels from java to openGL order.
    *
    * @param w
    * @param h
    * @param raw
    *            int array with argb components
    */
   private static void convertJavaToGL(int w, int h, int[] raw) {
       int h1 = h - 1;
       // i and j walk toward each other and swap rows; with an odd height the middle row meets
       // itself, i==j, and is only recoded once.
       for (int i = 0, j = h1; i <= j; i++, j--) {
           for (int k = 0; k < w; k++) {
               int rowI = raw[i * w + k];
               int rowJ = raw[j * w + k];
               //argb to rgba
                                // rrrrrrrrggggggggbbbbbbbbaaaaaaaa
               int rgbaI = (rowI << 8) | ((rowI >>> 24) & 0xff);
               int rgbaJ = (rowJ << 8) | ((rowJ >>> 24) & 0xff);
               raw[i * w + k] = rgbaJ;
               raw[j * w + k] = rgbaI;
           }
       }
   }

    /**
        * Convert rgba to argb and reverse the y-axis
        * Helper function to permute the pixels from openGL to java order.
        *
        * @param w
        * @param h
        * @param raw
        *            int array with rgba components
        */
       private static void convertGLToJava(int w, int h, int[] raw) {
           int h1 = h - 1;
           for (int i = 0, j = h1; i <= j; i++, j--) {
               for (int k = 0; k < w; k++) {
                   int rowI = raw[i * w + k];
                   int rowJ = raw[j * w + k];
                   //rgba to argb
                                    // aaaaaaaarrrrrrrrggggggggbbbbbbbb
                   int rgbaI = (rowI << 24) | ((rowI >>> 8) & 0x00ffffff);
                   int rgbaJ = (rowJ << 24) | ((rowJ >>> 8) & 0x00ffffff);
                   raw[i * w + k] = rgbaJ;
                   raw[j * w + k] = rgbaI;
               }
           }
       }

    private static void printData(int w, int h, int[] raw) {
        System.out.println("");
        for (int i = 0; i < h; i++) {
            for (int j = 0; j < w; j++) {
                System.out.print(raw[i * w + j] + " ");
            }
            System.out.println("");
        }
        System.out.println("");
    }
}

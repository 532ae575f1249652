package beldetia.marvin.io.formats.image;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.Molecule;

import java.awt.Image;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;

/**
         * Class responsible for exporting the rendered molecule to a windows bmp
         * file
         */
public class MsbmpExport extends ImageExport {

  /**
             * converts mol to WIN BMP format if in can be rep. as an Image object
             *
             * @param mol Molecule object
             */
  public Object convert(Molecule mol)
          throws MolExportException {
    Image img = (Image) super.convert(mol);
    // A null monitor means no progress is reported.
    return doExportImage(img, null);
  }


  /**
             * Call this to export to bitmap-file
             *
             * @param imageObj Image object
             * @param pmon MProgressMonitor object
             */
  public byte[] doExportImage(Object imageObj, MProgressMonitor pmon) throws MolExportException {

    Image img = (Image) imageObj;
    int w = img.getWidth(null);
    int h = img.getHeight(null);
    int[] pixels = new int[w * h];

    if (pmon != null)
      pmon.initProgressMonitor("Writing " + w + "x" + h + " BMP", 0, h);

    PixelGrabber pg = new PixelGrabber(img, 0, 0, w, h, pixels, 0, w);
    try {
      pg.grabPixels();
    } catch (InterruptedException ex) {
      throw new MolExportException("Image fetch interrupted in BMP export");
    }
    // The ABORT bit means the pixel array is incomplete, so export stops instead of writing
    // partial data.
    if ((pg.getStatus() & ImageObserver.ABORT) != 0)
      throw new MolExportException("Image fetch aborted or errored in BMP export");

    // Each row is 3 bytes per pixel rounded up to a multiple of 4; e.g. w=5 gives 15, padded to
    // 16.
    int rowbytes = (3 * w + 3) & ~3;
    int n = rowbytes * h;
    // The 14-byte file header and the 40-byte info header come before the pixel rows.
    byte[] data = new byte[14 + 40 + n];
    int i = 0;

    // 'BM'
    data[i++] = 0x42;
    data[i++] = 0x4d;

    // size in bytes
    data[i++] = (byte) (data.length & 0xFF);
    data[i++] = (byte) ((data.length >> 8) & 0xFF);
    data[i++] = (byte) ((data.length >> 16) & 0xFF);
    data[i++] = (byte) ((data.length >> 24) & 0xFF);

    // res1, res2, offset
    data[i++] = 0;
    data[i++] = 0;
    data[i++] = 0;
    data[i++] = 0;

    // Pixel data starts right after both headers, at byte offset 54.
    data[i++] = 14 + 40;
    data[i++] = 0;
    data[i++] = 0;
    data[i++] = 0;

    // size of BitmapInfoHeader in bytes
    data[i++] = 40;
    data[i++] = 0x00;
    data[i++] = 0x00;
    data[i++] = 0x00;

    // width
    data[i++] = (byte) w;
    data[i++] = (byte) (w >> 8);
    data[i++] = (byte) (w >> 16);
    data[i++] = (byte) (w >> 24);

    // height
    data[i++] = (byte) h;
    data[i++] = (byte) (h >> 8);
    data[i++] = (byte) (h >> 16);
    data[i++] = (byte) (h >> 24);

    // planes	| bit count
    data[i++] = 1;
    data[i++] = 0;
    // 24 bits per pixel with no palette, matching the 3 bytes per pixel written below.
    data[i++] = 24;
    data[i++] = 0;

    // compress method (ID BI_RGB)
    data[i++] = 0x00;
    data[i++] = 0x00;
    data[i++] = 0x00;
    data[i++] = 0x00;

    // image size in bytes (can be 0 with BI_RGB)
    data[i++] = (byte) n;
    data[i++] = (byte) (n >> 8);
    data[i++] = (byte) (n >> 16);
    data[i++] = (byte) (n >> 24);

    // horizontal resolution
    data[i++] = 0;
    data[i++] = 0;
    data[i++] = 0;
    data[i++] = 0;
    // vertical resolution
    data[i++] = 0;
    data[i++] = 0;
    data[i++] = 0;
    data[i++] = 0;

    // colors used and important colors (0 means all)
    data[i++] = 0;
    data[i++] = 0;
    data[i++] = 0;
    data[i++] = 0;
    data[i++] = 0;
    data[i++] = 0;
    data[i++] = 0;
    data[i++] = 0;

    // write data
    for (int j = 0; j < h; j++) {
      for (int k = 0; k < w; k++) {
        // With a positive height, BMP rows are stored bottom-up, so file row j comes from image
        // row h-1-j.
        int rgb = pixels[(h - j - 1) * w + k];
        // Bytes go out in blue, green, red order; the alpha byte of the ARGB value is dropped.
        data[i++] = (byte) (rgb & 0xFF);
        data[i++] = (byte) ((rgb >> 8) & 0xFF);
        data[i++] = (byte) ((rgb >> 16) & 0xFF);
      }
      // Zero bytes pad the row to its 4-byte boundary.
      for (int k = 0; k < rowbytes - 3 * w; k++)
        data[i++] = 0;
      if (pmon != null)
        pmon.setProgressValue(j + 1);
    }

    return data;
  }
}

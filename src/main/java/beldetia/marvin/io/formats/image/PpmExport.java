/*
 * Writes a rendered molecule image as PPM bytes through PpmEncoder into an in-memory stream.
 * convert runs without a progress monitor while doExportImage passes one on, and an IOException
 * from the encoder becomes a MolExportException carrying its message.
 */
package beldetia.marvin.io.formats.image;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.Molecule;

import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
         * Export plugin for PPM image file format.
         */
public class PpmExport extends ImageExport {

  public Object convert(Molecule mol)
          throws MolExportException {

    Image img = (Image) super.convert(mol);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      PpmEncoder encoder = new PpmEncoder(img, out, null);
      encoder.encode();
    } catch (IOException ex) {
      throw new MolExportException(ex.getMessage());
    }
    return out.toByteArray();
  }

  public byte[] doExportImage(Object img, MProgressMonitor pmon) throws MolExportException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      PpmEncoder encoder = new PpmEncoder((Image) img, baos, pmon);
      encoder.encode();
    } catch (IOException ex) {
      throw new MolExportException(ex.getMessage());
    }
    return baos.toByteArray();
  }
}

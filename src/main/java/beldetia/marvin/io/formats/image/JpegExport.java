/*
 * Turns a molecule, rendered to an AWT Image by the superclass, into JPEG bytes through
 * JpegEncoder. The quality comes from the Q option, and open resets it to 90 each time it is
 * called.
 */
package beldetia.marvin.io.formats.image;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.Molecule;

import java.awt.Image;
import java.io.ByteArrayOutputStream;

public class JpegExport extends ImageExport {
  /**
   * JPEG quality handed to JpegEncoder; parseOption accepts only 0 to 100 for it.
   */
  public int qualityValue;

  public Object convert(Molecule mol)	throws MolExportException	{
    Image img = (Image)super.convert(mol);
    return convert(img);
  }

  public Object convert(Image img) throws MolExportException{
    java.io.ByteArrayOutputStream out =	new ByteArrayOutputStream();
    JpegEncoder encoder	= new JpegEncoder(img, qualityValue, out);
    // No progress monitor is given here, unlike doExportImage.
    encoder.Compress(null);
    return out.toByteArray();
  }

  public Object open(String fmtopts)	throws MolExportException	{
    qualityValue =	90;
    return super.open(fmtopts);
  }

  public byte[] doExportImage(Object img, MProgressMonitor pmon)	{
    java.io.ByteArrayOutputStream out =	new ByteArrayOutputStream();
    JpegEncoder encoder	= new JpegEncoder((Image)img, qualityValue, out);
    encoder.Compress(pmon);
    return out.toByteArray();
  }

  protected int parseOption(String opts, int i)	throws IllegalArgumentException	{
    int ii = super.parseOption(opts,i);
    // A changed index means the superclass consumed the option, so its result is returned as is.
    if(ii != i)
      return ii;
    char c = opts.charAt(i);
    switch(c) {
      case	'Q':
        int j = findEndInt(opts, i+1);
        long k = readLong(opts,i+1,j,10,"Quality (Q)");
        // Both ends are allowed: Q0 and Q100 pass, while Q101 throws.
        if(k	< 0 ||k>100)
          throw new IllegalArgumentException("Invalid quality (Q) argument");
        qualityValue =	(int)k;
        i =	j;
        break;
    }
    // For any character other than Q, i comes back unchanged.
    return i;
  }
}

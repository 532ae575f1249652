/*
 * Encodes a rendered molecule image as PNG through PngEncoder, using a compression level from the
 * Z option and a bits-per-pixel value from the b option. open sets the defaults of 24 bits and
 * level 9. The encoder writes alpha only when bitsPerPixel is 32, which convert forces whenever
 * the alpha channel is enabled.
 */
package beldetia.marvin.io.formats.image;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.Molecule;

import java.awt.Image;

public class PngExport extends ImageExport {
  /**
   * 0 to 9 when set by the Z option; passed to PngEncoder.setCompressionLevel.
   */
  public int compressionLevel;
  /**
   * Only 32 changes the encoding by turning alpha on; any other value, such as the default 24,
   * encodes without alpha.
   */
  public int	bitsPerPixel;

  public Object convert(Molecule mol)	throws MolExportException	{
    Image img = (Image)super.convert(mol);
    return convert(img);
  }

  public Object convert(Image img) throws MolExportException	{
    // This overrides a b option, and doExportImage does not take this step.
    if(isAlphaChannelEnabled())
      bitsPerPixel =	32;
    return encodeImage(img, null);
  }


  public	Object open(String fmtopts)	throws MolExportException	{
    bitsPerPixel =	24;
    compressionLevel	= 9;
    return super.open(fmtopts);
  }

  public byte[]	doExportImage(Object img,	MProgressMonitor pmon) {
    return encodeImage(img, pmon);
  }

  private byte[] encodeImage(Object img, MProgressMonitor pmon) {
    PngEncoder encoder =	new PngEncoder((Image)img, pmon);
    encoder.setCompressionLevel(compressionLevel);
    encoder.setEncodeAlpha(bitsPerPixel ==	32);
    byte[] data	= encoder.pngEncode();
    return data;
  }

  protected int parseOption(String opts, int i)	throws IllegalArgumentException	{
    int ii = super.parseOption(opts,i);
    if(ii != i)
      return ii;

    char c = opts.charAt(i);
    if(c == 'Z')	{
      int j = findEndInt(opts, i+1);
      long k = readLong(opts,i+1,j,10,"Compression level (Z)");
      // Z0 to Z9 are accepted; the message quotes the option text, for example "Z12".
      if(k<0 || k>9)	{
        throw new IllegalArgumentException(
                "Invalid compression level option \""+opts.substring(i,j)+"\"");
      }
      compressionLevel = (int)k;
      i = j;
    }	else	if(c ==	'b')	{
      int j = findEndInt(opts, i+1);
      long k = readLong(opts,i+1,j,10,"Bits/pixel");
      // Only negative values are rejected, so b8 is accepted but, not being 32, still encodes
      // without alpha.
      if(k<0)	{
        throw new IllegalArgumentException(
                "Invalid bits/pixel option \""+opts.substring(i,j)+"\"");
      }
      bitsPerPixel =	(int)k;
      i = j;
    }
    return	i;
  }
}

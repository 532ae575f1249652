/*
 * Offers the molecule on the clipboard as a java.awt.Image: it renders the molecule through
 * createGraphicsStream in the requested format, listed here as jpeg, and decodes the bytes with
 * ImageIO.
 */
package beldetia.marvin.modules.datatransfer;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class BitmapTransferable extends ImageTransferable {

	BitmapTransferable() {
		try  {
			flavors[0] = new DataFlavor("image/x-java-image; class=java.awt.Image");
		} 
		catch (ClassNotFoundException e) {
			// If the flavor cannot be created, names and formats stay unset for this slot.
			return;
		}
		
		names[0] = "Image";
		formats[0] = "jpeg";
	}

	protected void initArrays() {		
		flavors = new DataFlavor[1];
		names = new String[1];
		formats = new String[1];
	}

	protected Object getDataToClipboard(String fmt) {
		
		ByteArrayInputStream byteArrayInputStream = this.createGraphicsStream(fmt);
		Image img = null;
		
		try {
			// Yields null when reading fails; ImageIO.read also returns null when no reader fits
			// the data.
			img = ImageIO.read(byteArrayInputStream);
		} 
        catch (IOException e) {
        	e.printStackTrace();
        	return null;
        }

		return img;
	}

	public String getName() {
		return "Bitmap Image";
	}

}

/*
 * Puts a single AWT Image on the clipboard under one image flavor. The image is supplied through
 * the setImage callback and returned as is for that flavor; every other flavor is rejected.
 */
package beldetia.marvin.modules.datatransfer;

import beldetia.marvin.util.CallbackIface;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

public class MarvinImageTransfer implements Transferable, CallbackIface {

	private final DataFlavor IMAGEFLAVOR = new DataFlavor("image/x-java-image; class=java.awt.Image", "Image");
	private Image image = null;
		
	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		if (flavor.equals(IMAGEFLAVOR)) {
			// Returns null if setImage has not been called.
			return image;
		}
		throw new UnsupportedFlavorException(flavor);
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] {IMAGEFLAVOR};
	}
	
	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return IMAGEFLAVOR.equals(flavor);
	}

	public Object callback(String method, Object arg) {
		if (method.equals("setImage")) {
			image = (Image) arg;
		}			
		// Method names other than setImage are ignored.
		return null;
	}

}

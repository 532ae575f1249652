/*
 * Offers the molecule on the clipboard as an Enhanced Meta File. The rendered bytes go out as a
 * raw stream under the image/emf flavor, and registerNativeNames links that flavor to the
 * ENHMETAFILE native name.
 */
package beldetia.marvin.modules.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;

public class GraphicsStreamTransferable extends ImageTransferable {

	GraphicsStreamTransferable() {
		try  {
			flavors[0] = new DataFlavor("image/emf");
		} 
		catch (ClassNotFoundException e) {
			// A failed flavor creation leaves names and formats unset.
			return;
		}
		
		names[0] = "Enhanced Meta File";
		formats[0] = "emf";
	}

	protected void initArrays() {		
		flavors = new DataFlavor[1];
		names = new String[1];
		formats = new String[1];
	}

	protected Object getDataToClipboard(String fmt) {
		
		// Unlike the bitmap variant, the stream is passed on without decoding.
		return createGraphicsStream(fmt);		
	}

	public String getName() {
		return "Vector Graphics (Enhanced Meta File)";
	}
	
	
	/**
	 * Maps the "image/emf" DataFlavor to the native clipboard format <code>ENHMETAFILE</code> and back.
	 * 
	 * <b>For detailed description, see: {@link SystemFlavorMap}.</b> 
	 */	
	public void registerNativeNames() {
		SystemFlavorMap map = (SystemFlavorMap) SystemFlavorMap.getDefaultFlavorMap();
        
		map.addUnencodedNativeForFlavor(flavors[0], "ENHMETAFILE");
		map.addFlavorForUnencodedNative("ENHMETAFILE", flavors[0]);
		
	}

}

package beldetia.marvin.modules.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Paste-only transferable that reads the first file of a file list on the clipboard. Copying
 * yields null.
 */
public class FileTransferable extends MarvinTransferable {
	
	public FileTransferable() {
		flavors[0] = DataFlavor.javaFileListFlavor;
		names[0] = DataFlavor.javaFileListFlavor.getHumanPresentableName();
		formats[0] = "file";
	}	

	protected Object getDataFromClipboard(String format) {
		InputStream is;
		if ((is = getInputStreamFromClipboard(format)) != null) {
			return createMoleculeFromInputStream(is);
		}
		return null;
	}

	protected Object getDataToClipboard(String fmt) {
		return null;
	}

	public String getName() {
		return "File paste";
	}

	protected void initArrays() {
		flavors = new DataFlavor[1];
		names = new String[1];
		formats = new String[1];
	}
	
	/**
	 * Returns a InputStream from the contents of the system clipboard. The format of the expected InputStream is given by 
	 * the format parameter. 
	 * 
	 * @param format The format of the contents of the clipboard for which an InputStream should be created. 
	 * Should be one of the elements of the list returned by {@link #getSupportedFormats()}
	 * @return An InputStream containing the clipboard data with format format, or <code>null</code> as no proper data found on the clipboard
	 */
	protected InputStream getInputStreamFromClipboard(String format) {
		Object data = null;
		InputStream is = null;
		
		try {
			// The format's position in getSupportedFormats selects the flavour at the same index.
			// Transfer errors leave data null, and then null is returned.
			data = getTransfer().getTransferData(flavors[Arrays.asList(getSupportedFormats()).indexOf(format)]);
		}
		catch (UnsupportedFlavorException e) {
			/* no ops */
		} 
		catch (IOException e) {
			/* no ops */
		}
		
		if (data instanceof List) {			
			List<?> l = (List<?>) data;
			// Only the first file is used; any others are ignored.
			Object o = l.get(0);
			if (o instanceof File) {
				File f = (File) o;
				try {
					is = new FileInputStream(f);
				} 
				catch (IOException e) {
					System.err.println("cannot read file " + f.getPath());
				}				 			
			}
		} 		
		return is;     	
	}

}

package beldetia.marvin.modules.datatransfer;

import beldetia.formats.MolExporter;
import beldetia.marvin.io.MolExportException;
import beldetia.util.ExportUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Base for copy-only image formats: input is never available and reading from the clipboard gives
 * null.
 */
public abstract class ImageTransferable extends MarvinTransferable implements MTransferable {

	/**
	 * Creates an InputStream containing the data of the molecule stored in the base class in the
	 * format defined with properties and with the given export string.
	 * 
	 * @param fmt
	 *            the image format as a string
	 * @return an InputStream containing the data of the molecule
	 */
	public ByteArrayInputStream createGraphicsStream(String fmt) {
		// create a file format string with desired properties
		ByteArrayOutputStream foStream = new ByteArrayOutputStream();
		String formatString = ExportUtil.createImageExporterParameter(getProperties(), fmt);
		// Export errors are printed and swallowed. The returned stream then holds whatever was
		// written, possibly nothing.
		try {
			MolExporter mea = new MolExporter(foStream, formatString);
			mea.write(getMolecule());
			mea.close();
		} 
		catch (MolExportException e1) {
			e1.printStackTrace();
		} 
		catch (IllegalArgumentException e2) {
			e2.printStackTrace();
		} 
		catch (IOException e3) {
			e3.printStackTrace();
		}
		// create Inputstream with image data to transfer. Image type not
		// important
		byte[] ba = foStream.toByteArray();

		// ByteArrayOutputStream.toByteArray returns an array even when empty, so callers get an
		// empty stream rather than null after a failed export.
		return (ba!=null)?new ByteArrayInputStream(ba):null;
	}

	@Override
	public boolean isInputAvailable() {
		return false;
	}
	
	@Override
	protected Object getDataFromClipboard(String format) {
		return null;
	}

}

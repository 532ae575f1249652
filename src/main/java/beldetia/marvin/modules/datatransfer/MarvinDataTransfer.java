/*
 * Acts as the Transferable handed to the clipboard and passes each request on to a list of format
 * handlers. init builds that list from the copyOpts property. callback drives two workflows:
 * setTransferReady fills the handlers with the molecule and properties for copying, and
 * setTransferable hands them an incoming Transferable for pasting. Flavors are gathered in list
 * order, and each request is served by the handler that owns the flavor.
 */
package beldetia.marvin.modules.datatransfer;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.ClipboardHandler;
import beldetia.marvin.util.Environment;
import beldetia.struc.Molecule;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * This class represents the clipboard transferred objects. The class's task is to decide and convert the object to
 * transfer based on the target data flavor.
 */

public class MarvinDataTransfer implements Transferable, CallbackIface {

	final static int CLIPBOARD_OPERATION_UNDEFINED = 0;
	public final static int CLIPBOARD_OPERATION_PUT = 1;
	public final static int CLIPBOARD_OPERATION_GET = 2;
	
	private Molecule molecule = null;
	private Properties properties = null;
	private List<MTransferable> transferables = null;
	private ArrayList<DataFlavor> flavors = null;
	private String neededFormat = null;
	/** Operation type of clipboard, passed on to the transferables: one of the CLIPBOARD_OPERATION_* constants */
	private int clipop = CLIPBOARD_OPERATION_UNDEFINED; 
	
	/**
	 * sets up all the transferables needed
	 */
	private void init() {
		
		// Each call replaces the list, so settings such as macromolecule support that were applied
		// to earlier handlers are lost. A missing properties object or copyOpts property enables
		// every handler; otherwise a handler is added only if copyOpts contains its name.
		transferables = new ArrayList<MTransferable>();

        transferables.add(new FileTransferable());
        
		if (Environment.IMAGECOPY_ENABLED) {
			// The EMF handler is added only on Windows, and both image handlers only when image
			// copying is enabled.
			if (Environment.MSWINDOWS && (properties == null || properties.getProperty("copyOpts") == null || properties.getProperty("copyOpts").contains("Vector Graphics (Enhanced Meta File)"))) {								
				transferables.add(new GraphicsStreamTransferable());
			}
			
			if (properties == null || properties.getProperty("copyOpts") == null || properties.getProperty("copyOpts").contains("Bitmap Image")) {
				transferables.add(new BitmapTransferable());	
			}	
		}
		
		if (properties==null || properties.getProperty("copyOpts")==null || properties.getProperty("copyOpts").contains("Chemical Structure")) {
			transferables.add(new StructureTransferable());
		}
		
		if (properties==null || properties.getProperty("copyOpts")==null || properties.getProperty("copyOpts").contains("Molecule Source (Plain Text)")) {
			transferables.add(new StringTransferable());
		}
	}

	/**
	 * sets up data for transferables
	 */
	private void setDataToMTransferables() {
		for (MTransferable t : transferables) {
			t.setMolecule(this.molecule);
			t.setProperties(this.properties);
			// Native names are registered here only until ClipboardHandler reports them done.
			if (!ClipboardHandler.nativesRegistered) {
				t.registerNativeNames();
			}
		}
	}

	/**
	 * returns the object to transfer for the given flavor
	 */
	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		// An unsupported flavor yields null rather than an exception.
		if (!isDataFlavorSupported(flavor)) {
			return null;
		}
		for (MTransferable t : transferables) {
			DataFlavor[] fs = t.getDataFlavors();
			for (int i = 0; i < fs.length; i++) {
				DataFlavor f = fs[i];
				if (f.equals(flavor)) {
					String[] fmts = t.getSupportedFormats();
					// Relies on getDataFlavors and getSupportedFormats lining up by index: flavor
					// i is served in format i.
					return t.getClipboardData(fmts[i], clipop);
				}
			}
		}
		// Reached only when the cached flavor list names a flavor that no current handler
		// provides.
		throw new UnsupportedFlavorException(flavor);
	}

	/**
	 * returns a list of supported flavors by this transferable
	 */
	@Override
	public DataFlavor[] getTransferDataFlavors() {
		DataFlavor[] fs = new DataFlavor[0];
		// Built on the first call and reused afterwards; later calls to init or setFormat do not
		// rebuild it. With neededFormat set, only the flavors of the handler of that name are
		// kept.
		if (flavors == null) {
			flavors = new ArrayList<DataFlavor>();
			for (MTransferable t : transferables) {
				fs = t.getDataFlavors();
				for (DataFlavor f : fs) {
					if (neededFormat == null || (neededFormat != null && neededFormat.equals(t.getName()))) {
						flavors.add(f);
					}
				}
			}
		}
		return flavors.toArray(new DataFlavor[flavors.size()]);
	}

	/**
	 * returns whether this transferred object supports a given flavor
	 */
	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		// Fills the cache first, so the check works before any getTransferDataFlavors call.
		if (flavors == null) {
			getTransferDataFlavors();
		}
		return flavors.contains(flavor);
	}

	public void setMolecule(Molecule mol) {
		this.molecule = mol;
	}

	public void setProperties(Properties props) {
		this.properties = props;
	}

	public void setFormat(String fmt) {
		neededFormat = fmt;
		// i-- offsets the shift after a removal. Example: [File paste, Vector Graphics (Enhanced
		// Meta File), Bitmap Image] with Bitmap Image: index 0 is removed, then the EMF handler
		// now at index 0 is removed, then Bitmap Image at index 0 is kept.
		for (int i = 0; i < transferables.size(); i++) {
			MTransferable t = transferables.get(i);
			if (!t.getName().equals(neededFormat)) {
				transferables.remove(t);
				i--;
			}
		}
	}

	public boolean isInputFlavor(DataFlavor flavor) {
		for (MTransferable t : transferables) {
			List<?> fs = Arrays.asList(t.getDataFlavors());
			if (fs.contains(flavor)) {
				// A flavor counts as input only when a handler that lists it accepts pasted data;
				// image handlers always answer false.
				if (t.isInputAvailable()) {
					return true;
				}
			}
		}
		return false;
	}
	
	public void setMacroMoleculeSupport(boolean macroMoleculeSupport) {
		for (MTransferable ts : transferables) {
			ts.setMacroMoleculeSupport(macroMoleculeSupport);
		}
	}
	
	@Override
	public Object callback(String method, Object arg) {
		if (method.equals("setTransferable")) {
			// Reading mode: the handlers receive the clipboard contents but no molecule.
			clipop = CLIPBOARD_OPERATION_GET; 
			init();
			for (MTransferable ts : transferables) {
				ts.setTransfer((Transferable) arg);
			}
		}
		else if (method.equals("setMolecule")) {			
			setMolecule((Molecule) arg);
		}			
		else if (method.equals("setProperties")) {			
			setProperties((Properties) arg);
		}			
		else if (method.equals("setMacroMoleculeSupport")) {			
			setMacroMoleculeSupport(((Boolean) arg).booleanValue());
		}					
		else if (method.equals("isInputFlavor")) {			
			return new Boolean(isInputFlavor((DataFlavor) arg));
		}
		else if (method.equals("isDataFlavorSupported")) {			
			return new Boolean(isDataFlavorSupported((DataFlavor) arg));
		}
		else if (method.equals("getTransferDataFlavors")) {			
			return getTransferDataFlavors();
		}
		else if (method.equals("getTransferData")) {			
			// Flavor errors become a null result for callback users.
			try {
				return getTransferData((DataFlavor) arg);
			}
			catch (UnsupportedFlavorException e) {
				return null;
			}
			catch (IOException e) {
				return null;
			}
		}
		else if (method.equals("setTransferReady")) {
			// setMolecule and setProperties must come first, because init reads the properties and
			// the handlers copy both fields here.
			init();
			setDataToMTransferables();
			clipop = CLIPBOARD_OPERATION_PUT; // we want to put the items on clipboard and want real objects to transfer 
		}
		else if (method.equals("setFormat")) {
			setFormat((String) arg);
		}
		
		else if (method.equals("registerNatives")) {
			// Once natives are registered this does nothing; otherwise a fresh handler list
			// registers each handler's names.
			if (ClipboardHandler.nativesRegistered) {
				return null;
			}

			init();
			for (MTransferable t : transferables) {
				t.registerNativeNames();
			}
		}		
		else {
			throw new UnsupportedOperationException(method);
		}

		return null;
	}

}

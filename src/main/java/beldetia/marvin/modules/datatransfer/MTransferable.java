/*
 * Declares what MarvinDataTransfer needs from each clipboard format handler: the molecule and
 * export properties to render, flavors with format names at matching positions, native name
 * registration, and the incoming Transferable when reading.
 */
package beldetia.marvin.modules.datatransfer;

import beldetia.struc.Molecule;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.Properties;

public interface MTransferable {

	public abstract void setMolecule(Molecule mol);

	public abstract Molecule getMolecule();
	
	/**
	 * operation is one of the MarvinDataTransfer CLIPBOARD_OPERATION_* values and tells whether
	 * data is being put or got.
	 */
	public Object getClipboardData(String format, int operation);

	public abstract Properties getProperties();

	public abstract void setProperties(Properties properties);

	public abstract String[] getSupportedFormats();

	public abstract DataFlavor[] getDataFlavors();
	
	public abstract void registerNativeNames();

	public abstract String getName();
	
	public abstract boolean isInputAvailable();
	
	public abstract void setTransfer(Transferable transfer);
	
	public abstract Transferable getTransfer();
	
	public void setMacroMoleculeSupport(boolean macroMoleculeSupport);
	
	public boolean isMacroMoleculeSupport();
}

package beldetia.marvin.util;

import beldetia.struc.Molecule;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import jcw.MarvinOLE.LibInfo;

/**
 * Util class for Marvin's clipboard functions.
 */
public final class ClipboardHandler {

    /**
     * Identifiers for transfer formats.
     */
    public static final String BITMAP_TRANSFERABLE_ID = "Bitmap Image";
    public static final String FILE_TRANSFERABLE_ID = "File paste";
    public static final String GRAPHICS_STREAM_TRANSFERABLE_ID = "Vector Graphics (Enhanced Meta File)";
    public static final String OLE_TRANSFERABLE_ID = "Marvin Object (OLE)";
    public static final String STRUCTURE_TRANSFERABLE_ID = "Chemical Structure";
    public static final String STRING_TRANSFERABLE_ID = "Molecule Source (Plain Text)";

    public static final String DATA_TRANSFER_MODULE_CLASS =
            "beldetia.marvin.modules.datatransfer.MarvinDataTransfer";
    public static final String OLE_TRANSFER_MODULE_CLASS =
            "beldetia.marvin.modules.datatransfer.MarvinOLETransfer";
    public static final String IMAGE_TRANSFER_MODULE_CLASS =
            "beldetia.marvin.modules.datatransfer.MarvinImageTransfer";

    private static List<String> transferFormatNames = null;

    private static Clipboard mclipboard = null;
    public static LibInfo OLEReferenceHolder = null;
    public static boolean nativesRegistered = false;

    /**
     * Keeps retrying until the clipboard stops throwing IllegalStateException, which it does while
     * another application holds it; the loop has no limit.
     */
    public static Runnable getMarvinDataTransferToClipboardTask(final Molecule mol,
                                                                final Properties props,
                                                                final String fmt) {
        return new Runnable() {
            public void run() {
                boolean state = false;
                while(!state) {
                    try {
                        putMarvinDataTransferToClipboard(mol, props, fmt);
                        state = true;
                    } catch (IllegalStateException ex) {
                    }
                }
            }
        };
    }

    /**
     * Runs once, without the retry loop used by the other tasks.
     */
    public static Runnable getMarvinOLETransferToClipboardTask(final Molecule mol,
                                                                final Properties props) {
        return new Runnable() {
            public void run() {
                putOLEToClipboard(mol, props);
            }
        };
    }

    public static Runnable getStringToClipboardTask(final String str) {
        return new Runnable() {
            public void run() {
                boolean state = false;
                while(!state) {
                    try {
                        putStringToClipboard(str);
                        state = true;
                    } catch (IllegalStateException ex) {
                    }
                }
            }
        };
    }

    public static Runnable getImageToClipboardTask(final Image image) {
        return new Runnable() {
            public void run() {
                boolean state = false;
                while(!state) {
                    try {
                        putImageToClipboard(image);
                        state = true;
                    } catch (IllegalStateException ex) {
                    }
                }
            }
        };
    }

    public static Runnable getClipboardClearerTask() {
        return new Runnable() {
            public void run() {
                boolean state = false;
                while(!state) {
                    try {
                        clearClipboard();
                        state = true;
                    } catch (IllegalStateException ex) {
                    }
                }
            }
        };
    }

    /**
     * Puts a string into the clipboard.
     * @param str the string to put
     */
    public static void putStringToClipboard(String str) {
        getClipboard().setContents(new StringSelection(str), null);
    }

    /**
     * Puts an image into the clipboard.
     * @param image the image to put
     */
    public static void putImageToClipboard(Image image) {
        CallbackIface contents = (CallbackIface)MarvinModule.load(IMAGE_TRANSFER_MODULE_CLASS, null);
        contents.callback("setImage", image);
        getClipboard().setContents((Transferable)contents, null);
    }

    /**
     * Puts the passed molecule into the clipboard.
     * Uses internal transfer object Marvin(Object) {@link beldetia.marvin.modules.datatransfer.MarvinDataTransfer}
     * @param mol the molecule
     * @param props the properties of molecule
     */
    public static void putMarvinDataTransferToClipboard(Molecule mol, Properties props) {
        putMarvinDataTransferToClipboard(mol, props, null);
    }

    /**
     * Puts the passed molecule into the clipboard.
     * Uses internal transfer object Marvin(Object) {@link beldetia.marvin.modules.datatransfer.MarvinDataTransfer}
     * @param mol the molecule
     * @param props the properties of molecule
     * @param fmt format Id: Chemical Structure/Marvin Object (OLE)/Vector Graphics (Enhanced Meta File)
     *             Null means that the default format should be used.
     */
    public static void putMarvinDataTransferToClipboard(Molecule mol, Properties props, String fmt) {
        // The transferable is built from the molecule first; a non-null format then narrows it to
        // one flavor before it is placed on the clipboard.
        Transferable transfer = getTransferableFor(mol, props);
        if (fmt != null) {
            ((CallbackIface)transfer).callback("setFormat", fmt);
        }
        getClipboard().setContents(transfer, null);
        registerNativesOnce();
    }

    /**
     * Registers the native clipboard formats through a module instance of its own, once; the
     * flag keeps a later copy or paste from registering them again.
     */
    private static void registerNativesOnce() {
        if (!nativesRegistered) {
            ((CallbackIface)MarvinModule.load(DATA_TRANSFER_MODULE_CLASS, null))
                    .callback("registerNatives", null);
            nativesRegistered = true;
        }
    }

    /**
     * Sets data to OLE component.
     * @param mol the molecule
     * @param props the properties of molecule
     */
    public static void putOLEToClipboard(Molecule mol, Properties props) {
        CallbackIface oleHandler = (CallbackIface)MarvinModule
                .load(OLE_TRANSFER_MODULE_CLASS, null);
        if (oleHandler != null) {
            oleHandler.callback("setMolecule", mol);
            oleHandler.callback("setProperties", props);
            oleHandler.callback("ensureState", null);
            oleHandler.callback("getDataToClipboard", null);
        }
    }

    /**
     * @return tries to get and return the string from clipboard or null
     */
    public static String getStringFromClipboard() {
        /* only the string flavor is accepted */
        if (getClipboard().isDataFlavorAvailable(DataFlavor.stringFlavor)) {
            Transferable t = getClipboard().getContents(null);
            try {
                String str = (String)t.getTransferData(DataFlavor.stringFlavor);
                return convertToUnix(str);
            } catch(UnsupportedFlavorException e) {
                /* should never happen; we have checked it before */
                ;
            } catch(IOException e) {
                ;
            }
        }
        return null;
    }

    /**
     * Retrieves data from OLE component.
     * @return the passed data or null.
     */
    public static Object getDataFromClipboardOLE() {
        CallbackIface oleHandler = (CallbackIface)MarvinModule
                .load(OLE_TRANSFER_MODULE_CLASS, null);
        if (oleHandler != null) {
            Object m = null;
            oleHandler.callback("ensureState", null);
            m = oleHandler.callback("getDataFromClipboard", null);
            return m;
        }
        return null;
    }

    /**
     * Gets and returns the object from the clipboard or null.
     * @param macroMoleculeSupport whether macromolecule transfer is supported
     * @return the object from the clipboard or null
     */
    public static Object getObjectFromClipboard(boolean macroMoleculeSupport) {
        Object m;
        // OLE data, when the module loads and returns something, takes priority over ordinary
        // clipboard flavors.
        if ((m=getDataFromClipboardOLE()) != null) {
            return m;
        }
        /* register natives only once when the first object is pasted */
        registerNativesOnce();
        Transferable t = getClipboard().getContents(null);
        return getObjectFromTransferable(t, macroMoleculeSupport);
    }

    /**
     * Returns the data retrieved from a Transferable.
     * @param t the transferable
     * @param macroMoleculeSupport whether macromolecule transfer is supported
     * @return the retrieved data or null
     */
    public static Object getObjectFromTransferable(Transferable t, boolean macroMoleculeSupport) {
        // Uses the MarvinDataTransfer module.
        CallbackIface transfer = (CallbackIface)MarvinModule
                .load(DATA_TRANSFER_MODULE_CLASS, null);
        if (!nativesRegistered) {
            transfer.callback("registerNatives", null);
            nativesRegistered = true;
        }
        transfer.callback("setTransferable", t);
        Object data = null;

        // The macromolecule option is set only when true; a module reused from an earlier call
        // could keep an older true value.
        if (macroMoleculeSupport) {
            transfer.callback("setMacroMoleculeSupport", macroMoleculeSupport);
        }
        // step through the list of supported data flavors and check whether the transferred data
        DataFlavor flavors[] = t.getTransferDataFlavors();
        // qualifies for any of the supported flavors
        for(int i=0 ; i<flavors.length && data==null ; i++) {
            if (((Boolean)transfer.callback("isDataFlavorSupported", flavors[i])).booleanValue() &&
                ((Boolean)transfer.callback("isInputFlavor", flavors[i])).booleanValue()) {
                data = transfer.callback("getTransferData", flavors[i]);
            }
        }
        return data;
    }

    /**
     * Returns Transferable Marvin(Object) {@link beldetia.marvin.modules.datatransfer.MarvinDataTransfer} that can be
     * inserted into clipboard.
     * @param mol the molecule
     * @param props To be set with molecule information
     * @return the transferable
     */
    public static Transferable getTransferableFor(Molecule mol, Properties props) {
        CallbackIface dataTransfer = (CallbackIface)MarvinModule
                .load(DATA_TRANSFER_MODULE_CLASS, null);
        dataTransfer.callback("setMolecule", mol);
        dataTransfer.callback("setProperties", props);
        dataTransfer.callback("setTransferReady", null);
        return (Transferable)dataTransfer;
    }

    /**
     * Getter for transfer formats to be supported by marvin clipboard operations.
     * The availability of a format depends on the environment:
     * OLE needs OLE support, image formats need image copy to be enabled,
     * and the graphics stream is available under MS Windows only.
     * @return the names of the supported output transfer formats
     */
    public static List<String> getOutputTransferFormatNames() {
        // Built once and cached, so changes to the environment after the first call do not affect
        // the list; the caller gets the shared list itself.
        if (transferFormatNames == null) {
            transferFormatNames = new ArrayList<String>();
            transferFormatNames.add(STRUCTURE_TRANSFERABLE_ID);
            if (Environment.isOLESupported()) {
                transferFormatNames.add(OLE_TRANSFERABLE_ID);
            }
            // On Windows the vector format is listed before the bitmap; STRUCTURE is always first
            // and STRING always last.
            if (Environment.IMAGECOPY_ENABLED) {
                if (Environment.MSWINDOWS) {
                    transferFormatNames.add(GRAPHICS_STREAM_TRANSFERABLE_ID);
                }
                transferFormatNames.add(BITMAP_TRANSFERABLE_ID);
            }
            transferFormatNames.add(STRING_TRANSFERABLE_ID);
        }
        return transferFormatNames;
    }

    /**
     * @return the default transfer format names.
     */
    public static List<String> getDefaultOutputTransferFormatNames(){
        List<String> ret = new ArrayList<String>();
        if(Environment.isOLESupported()){
            ret.add(OLE_TRANSFERABLE_ID);
        }
        if (Environment.MSWINDOWS) {
            ret.add(GRAPHICS_STREAM_TRANSFERABLE_ID);
        } else {
            ret.add(BITMAP_TRANSFERABLE_ID);
        }
        ret.add(STRUCTURE_TRANSFERABLE_ID);
        return ret;
    }

    /**
     * @param name the format name
     * @return true if name is in transferFormatNames collection
     */
    public static boolean isSupportedTransferFormat(String name) {
        // The cache is filled first, so the search below never sees null.
        if (transferFormatNames == null) {
            getOutputTransferFormatNames();
        }
        for (String n : transferFormatNames)
            if (n.equals(name)) {
                return true;
            }
        return false;
    }

    /**
     * @return the default transfer format's name.
     */
    public static String getDefaultTransferFormat(){
        if(Environment.isOLESupported()){
            return OLE_TRANSFERABLE_ID;
        } else if (Environment.IMAGECOPY_ENABLED) { //image transfer is available
            if(Environment.MSWINDOWS){
                return GRAPHICS_STREAM_TRANSFERABLE_ID;
            } else {
                return BITMAP_TRANSFERABLE_ID;
            }
        } else {
            return STRUCTURE_TRANSFERABLE_ID;
        }
    }

    /**
     * Clears the clipboard synchronously.
     */
    public static synchronized void clearClipboard() {
        // An empty transferable replaces the contents because Clipboard has no clear operation; it
        // offers no flavors, so the next paste finds nothing.
        getClipboard().setContents(new EmptyTransferable(), null);
    }

    private static class EmptyTransferable implements Transferable {

        public Object getTransferData(DataFlavor flavor)
                throws UnsupportedFlavorException, IOException {
            throw new UnsupportedFlavorException(flavor);
        }

        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[0];
        }

        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return false;
        }
    }

    /**
     * Gets the system clipboard.
     * If the system clipboard is not accessible, a local instance is returned. The clipboard is cached,
     * so consecutive calls of getClipboard() return the same clipboard.
     * @return the system clipboard or a locally allocated instance.
     */
    public static Clipboard getClipboard(){
        // The value is read into a local first so each call returns one clipboard even if another
        // thread sets the field concurrently; two threads may both create one.
        Clipboard cb = mclipboard;
        if(cb == null){
            try {
                cb = Toolkit.getDefaultToolkit().getSystemClipboard();
            } catch(SecurityException sex) {
                System.err.println("Warning: Cannot access system clipboard -> using local");
                cb = new Clipboard("Marvin");
            }
            mclipboard = cb;
        }
        return cb;
    }

    private static String convertToUnix(String s) {
        String eol = getEOL(s);
        // For old Mac-style text, one trailing \n or \n\r is removed before splitting on \r, so it
        // does not become an extra line.
        if (eol.equals("\r")) {
            if (s.endsWith("\n"))
                s = s.substring(0, s.length()-1);
            else if (s.endsWith("\n\r"))
                s = s.substring(0, s.length()-2);
        }
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while(i < s.length()) {
            // Each occurrence of the detected separator becomes '\n', so "a\r\nb" gives "a\nb";
            // other separator kinds are left as they are.
            int j = s.indexOf(eol, i);
            if (j >= 0) {
                if (j > i)
                    sb.append(s.substring(i,j));
                sb.append('\n');
                i = j + eol.length();
            }
            else {
                sb.append(s.substring(i));
                i = s.length();
            }
        }
        return sb.toString();
    }

    /**
     * The ending is decided from the first \n and the first \r. Adjacent pairs give \r\n or \n\r;
     * otherwise the earlier one wins. Text with neither gives "\r", which finds no match and
     * leaves the text unchanged.
     */
    private static String getEOL(String s) {
        int i = s.indexOf('\n');
        int j = s.indexOf('\r');
        if (i < 0 || j < 0) {
            if (i >= 0)
                return "\n";
            else
                return "\r";
        }
        if (i == j + 1)
            return "\r\n";
        if(j == i + 1)
            return "\n\r";
        if(i > j)
            return "\r";
        return "\n";
    }

}

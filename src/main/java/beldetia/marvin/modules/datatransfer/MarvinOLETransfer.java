/*
 * Copies a molecule to the clipboard as an OLE object through a native COM document class, and
 * reads structure text back from such an object. The static init_jacozoom records native setup: 0
 * not yet tried, -1 failed or unsupported, 1 ready. The constructor and ensureState run that setup
 * once and throw UnsatisfiedLinkError unless it succeeded. A LibInfo kept in
 * ClipboardHandler.OLEReferenceHolder is shared by all instances, created here and revalidated by
 * ensureState. Callers drive the class through callback with string method names; setMolecule and
 * setProperties should come before getDataToClipboard.
 */
package beldetia.marvin.modules.datatransfer;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.ClipboardHandler;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MolLoader;
import beldetia.struc.Molecule;
import beldetia.util.ExportUtil;

import com.inzoom.comjni.ComJniException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;

import jcw.MarvinOLE.CMarvinOLEDoc;
import jcw.MarvinOLE.LibInfo;

/**
 * Transfer data between the editor and the OLE in Windows environment.
 */
public class MarvinOLETransfer implements CallbackIface {

    /**
     * Molecule that getDataToClipboard exports as EMF, mol and mrv; it stays null until
     * setMolecule or the "setMolecule" callback provides it.
     */
    private Molecule molecule = null;
    /**
     * Image export properties merged with the EMF parameter prefix when getDataToClipboard builds
     * its exporter.
     */
    private Properties properties = null;
    /**
     * Static, so every instance shares it. Because initJacozoom writes -1 before doing anything
     * else, a failed setup is never retried; the == 0 checks only let the first call through.
     */
    private static int init_jacozoom = 0;
    /**
     * Cleared the first time creating a LibInfo throws ComJniException; from then on createLibInfo
     * returns null at once, for every instance.
     */
    private static boolean permanentOLESupported = true;

    /**
     * A constructed instance has passed both the native setup and a create/release probe of the
     * COM document. NoClassDefFoundError is rethrown unchanged, while any other failure becomes
     * UnsatisfiedLinkError.
     */
    public MarvinOLETransfer() {
        if (init_jacozoom == 0) {
            initJacozoom();
        }
        if (init_jacozoom < 1) {
            throw new UnsatisfiedLinkError("Initalization of OLE copy module failed.");
        }
        // check if OLE server is registrated
        try {
            CMarvinOLEDoc tmp = new CMarvinOLEDoc();
            tmp.release();
            // Replaces the shared holder with a new LibInfo, or with null when LibInfo creation is
            // no longer supported.
            ClipboardHandler.OLEReferenceHolder = createLibInfo();
        } catch (NoClassDefFoundError ncdfex) {
            throw ncdfex;
        } catch (Throwable thw) {
            throw new UnsatisfiedLinkError("Cannot create CmarvinOLEServerDoc: marvinOLEServer.exe may be not registered");
        }
    }

    /**
     * Returns true only when oleToClipboard completes. Every failure is printed to stderr and
     * yields false.
     */
    protected boolean getDataToClipboard() {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // The exporter is closed before the bytes are taken, so the array holds the finished
            // EMF output.
            String params = ExportUtil.createImageExporterParameter(getProperties(), "emf:ole,transbg,");
            MolExporter exporter = new MolExporter(outputStream, params);

            exporter.write(getMolecule());
            exporter.close();
            byte[] emfData = outputStream.toByteArray();

            if (emfData == null) {
                throw new NullPointerException("emf array is empty");
            }
            // each byte is stored as a value/sign-flag pair
            byte[] data = new byte[emfData.length * 2];
            // Worked case: byte -56 is stored as -56+128=72 with flag 1, and byte 72 is stored as
            // 72 with flag 0. Every stored value therefore lies in 0..127, and the array is twice
            // the EMF length.
            for (int i = 0; i < emfData.length; i++) {
                if (emfData[i] < 0) {
                    data[2 * i] = (byte) (emfData[i] + 128);
                    data[2 * i + 1] = 1;
                } else {
                    data[2 * i] = emfData[i];
                    data[2 * i + 1] = 0;
                }
            }
            // new String uses the default charset. Because all values are in 0..127, an
            // ASCII-compatible charset gives one char per byte, so the length passed with the
            // string is twice the EMF size.
            String stringEMFData = new String(data);
            CMarvinOLEDoc serverDoc = null;
            boolean state = false;
            while (!state) {
                try{
                    serverDoc = new CMarvinOLEDoc();
                    // The same molecule goes into one document in three forms: mol text, mrv text
                    // and the encoded EMF picture.
                    serverDoc.setMOLData(getMolecule().toFormat("mol"));
                    serverDoc.setMrvData(getMolecule().toFormat("mrv"));
                    serverDoc.setEMFDatas(stringEMFData, stringEMFData.length());
                    serverDoc.oleToClipboard();
                    serverDoc.release();
                    state = true;
                } catch (Throwable ex){
                    // Releases the partly filled document before returning false, so a failed
                    // attempt does not keep the COM object.
                    if (serverDoc != null){
                        serverDoc.release();
                    }
                    System.err.println("Cannot copy OLE to clipboard:" + ex.getMessage());
                    return false;
                }
            }
            return true;
        } catch (NullPointerException nex) {
            // This also catches the "emf array is empty" exception thrown above. The other catches
            // distinguish a missing wrapper class from a missing native library.
            System.err.println("Cannot copy OLE to clipboard:" + nex.getMessage());
        } catch (NoClassDefFoundError noclerr) {
            System.err.println("Cannot load CmarvinOleServerDoc");
        } catch (UnsatisfiedLinkError uslex) {
            System.err.println("Cannot load izmjnicom.dll:" + uslex.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the molecule parsed from the text the OLE document yields. It returns null when no
     * text came back or when parsing fails. A ComJniException is recognised by class name and not
     * printed; any other exception is printed, and in both cases mrvData stays null.
     */
    protected Object getDataFromClipboard() {
        String mrvData = null;	    
	    try {
            CMarvinOLEDoc serverDoc = new CMarvinOLEDoc();
            mrvData = serverDoc.oleFromClipboard();
            serverDoc.release();
	    } catch (UnsatisfiedLinkError uslex){
	        System.err.println("Cannot load izmjnicom.dll:"+uslex.getMessage());
	    } catch (Exception e){
	        if (!e.getClass().getName().equals("com.inzoom.comjni.ComJniException")){
	            e.printStackTrace();
	        }
	    }
	    if (mrvData != null){
	        try {
                ByteArrayInputStream is = new ByteArrayInputStream(mrvData.getBytes());
                MolInputStream mis = new MolInputStream(is, null);
                // A null format lets the importer work from what MolInputStream detected in the
                // text.
                MRecordImporter mii = MolLoader.createImporter(mis,null);
                return (mii.readMol(null));
	        } catch (MolFormatException e){
	            return null;
	        } catch (IOException e){
	            return null;
	        } catch (MRecordParseException e){
	            return null;
	        } 
	    }
	    return null;
    }
    /**
     * Check the OLE server:
     *  initialize jacozoom dll.<br>
     *  check the state of the OLE server.
     */
    public void ensureState(){
        if (init_jacozoom == 0) {
            initJacozoom();
        }
        if (init_jacozoom < 1) {
            throw new UnsatisfiedLinkError("Initalization of OLE copy module had failed.");
        }
        String version = null;
        
        if (ClipboardHandler.OLEReferenceHolder == null) {
            ClipboardHandler.OLEReferenceHolder = createLibInfo();
            try {
                version = ClipboardHandler.OLEReferenceHolder.getVersion();
            } catch (com.inzoom.comjni.ComJniException ex) {
            } catch (NullPointerException npex) { // no LibInfo available
            }
        } else {
            try {
                version = ClipboardHandler.OLEReferenceHolder.getVersion();
            } catch (com.inzoom.comjni.ComJniException ex) {
                ClipboardHandler.OLEReferenceHolder = createLibInfo();
            }
        }
        if (version == null){
            ClipboardHandler.OLEReferenceHolder = createLibInfo();
        }
        // Final query. A ComJniException is swallowed, so ensureState throws only for native setup
        // failure.
        if (ClipboardHandler.OLEReferenceHolder != null){
            try {
                version = ClipboardHandler.OLEReferenceHolder.getVersion();
            } catch (com.inzoom.comjni.ComJniException ex) {
            }
        }
            
    }
    
    /**
     * Yields a new LibInfo, or null after the first ComJniException has cleared
     * permanentOLESupported.
     */
    private LibInfo createLibInfo(){
        if (permanentOLESupported){
            try {
                return new LibInfo();
            } catch (com.inzoom.comjni.ComJniException ex) {
                permanentOLESupported = false;
                return null;
            }
        }
        return null;
    }

    /**
     * Check Jacozoom, OLE DLL etc.
     */
    private static void initJacozoom() {
        // Marking failure first means every early return and every caught Throwable leaves -1.
        // Only a completed newInstance sets 1.
        init_jacozoom = -1;
        if (!Environment.isOLECopyPlatform()) {
            return;
        }

        try {
            // Instantiating this class by reflection is the setup step itself; the instance is not
            // kept.
            Class<?> oleinst = Class.forName("beldetia.marvin.modules.win.InstallOleDll");

            if (oleinst == null) {
                return;
            }
            oleinst.newInstance();
            init_jacozoom = 1;
        } catch (InstantiationException instex) {
            System.err.println(instex.getMessage());
            return;
        } catch (Throwable thw) {
            System.err.println("Cannot load beldetia.marvin.modules.win.InstallOleDll:" + thw.getMessage());
            return;
        }
    }

    public Molecule getMolecule() {
        return molecule;
    }

    public void setMolecule(Molecule molecule) {
        this.molecule = molecule;
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    /**
     * Dispatches on the method name. Unknown names do nothing and return null. Only
     * getDataFromClipboard returns a value; the boolean from getDataToClipboard is not passed
     * back. The arguments of the setters are cast, so an arg of the wrong type throws
     * ClassCastException.
     */
    public Object callback(String method, Object arg) {
        if (method.equals("setMolecule")) {
            setMolecule((Molecule) arg);
        } else if (method.equals("setProperties")) {
            setProperties((Properties) arg);
        } else if (method.equals("getDataToClipboard")) {
            getDataToClipboard();
        } else if (method.equals("getDataFromClipboard")) {
            return getDataFromClipboard();
        } else if (method.equals("ensureState")){
            ensureState();
        }
        return null;
    }
}

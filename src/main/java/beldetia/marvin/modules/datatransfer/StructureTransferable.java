/*
 * Extends plain-text transfer to four chemical MIME flavors. The flavors, names and formats arrays
 * are index-aligned over the format ids mrv, mol, rxn and smiles. Mol and rxn text is packed into
 * length-prefixed line records for the clipboard and unpacked again on paste, while mrv and smiles
 * travel as plain bytes. registerNativeNames binds the mol and rxn flavors to platform clipboard
 * names.
 */
package beldetia.marvin.modules.datatransfer;

import beldetia.marvin.util.Environment;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Methods to transfer chemical structures using data format negotiation.
 */
public class StructureTransferable extends StringTransferable {

    /**
     * Slot i of all three arrays describes one format, which the index lookup in
     * getInputStreamFromClipboard relies on. If a flavor cannot be built, the constructor returns
     * early and leaves names and formats unfilled.
     */
    StructureTransferable() {
        try {
            flavors[0] = new DataFlavor("chemical/x-beldetia-marvinfile");
            flavors[1] = new DataFlavor("chemical/x-mdl-molfile");
            flavors[2] = new DataFlavor("chemical/x-mdl-rxn");
            flavors[3] = new DataFlavor("chemical/x-daylight-smiles");
        } catch (ClassNotFoundException e) {
            return;
        }

        names[0] = "Marvin Document";
        names[1] = "MDL Molfile";
        names[2] = "RXN Molfile";
        names[3] = "Daylight SMILES";

        formats[0] = "mrv";
        formats[1] = "mol";
        formats[2] = "rxn";
        formats[3] = "smiles";
    }

    @Override
    protected void initArrays() {
        // Runs from the base constructor, before the constructor body above fills the four slots.
        flavors = new DataFlavor[4];
        names = new String[4];
        formats = new String[4];
    }

    /**
     * convert string to MDLCT format
     */
    private byte[] convertMolfileToMDLCT(String str) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        int prev = 0;
        for (int i = 0; i < str.length(); i++) {
            int c = str.charAt(i);
            if (c == '\n' || c == '\r') {
                os.write(i - prev);
                for (int j = prev; j < i; j++) {
                    os.write(str.charAt(j));
                }
                if (i < str.length() - 1) {
                    int cc = str.charAt(i + 1);
                    if ((cc == '\n' || cc == '\r') && cc != c) {
                        i++;
                    }
                }
                prev = i + 1;
            }
        }
        if (prev < str.length()) {
            os.write(str.length() - prev);
            for (int j = prev; j < str.length(); j++) {
                os.write(str.charAt(j));
            }
        }
        return os.toByteArray();
    }

    /**
     * convert stream to molfile
     */
    private static byte[] convertMDLCTtoMolfile(InputStream is) throws IOException {
        byte[] buf = new byte[256];
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        int len;
        while ((len = is.read()) != -1) {
            is.read(buf, 0, len);
            os.write(buf, 0, len);
            os.write('\n');
        }
        return os.toByteArray();
    }

    @Override
    protected Object getDataToClipboard(String fmt) {
        // Mol and rxn text is packed into records; other formats are sent as their bytes. The
        // method returns a ByteArrayInputStream, or null when getMolStr produced no text.
        String s = super.getMolStr(fmt);
        byte[] data = null;

        if (s != null) {
            if ("mol".equals(fmt) || "rxn".equals(fmt)) {
                data = convertMolfileToMDLCT(s);
            } else {
                data = s.getBytes();
            }
        }
        if (data != null) {
            return (new ByteArrayInputStream(data));
        } else {
            return s;
        }
    }

    @Override
    protected Object getDataFromClipboard(String format) {

        InputStream is = getInputStreamFromClipboard(format);
        // Unpacking applies only to mol and rxn. Any exception here, including a null stream from
        // the clipboard, is reported and gives null.
        if ("mol".equals(format) || "rxn".equals(format)) {
            try {
                byte[] molData = convertMDLCTtoMolfile(is);
                is = new ByteArrayInputStream(molData);
            } catch (Exception ex) {
                System.err.println("internal error: " + ex.getMessage());
                ex.printStackTrace();
                return null;
            }
        }
        if (is != null) {
            return createMoleculeFromInputStream(is);
        }
        return null;
    }

    @Override
    public void registerNativeNames() {
        // These defaults are used off Windows and macOS. On those two platforms, mol and rxn share
        // one native name.
        String mdlmolnative = "MDL_MOL";
        String mdlrxnnative = "MDL_RXN";
        if (Environment.MSWINDOWS) {
            mdlmolnative = "MDLCT";
            mdlrxnnative = "MDLCT";
        }

        if (Environment.MACOS) {
            mdlmolnative = "swsC";
            mdlrxnnative = "swsC";
        }
        // The default FlavorMap is cast to SystemFlavorMap to reach the unencoded-native methods.
        // Each mapping is added in both directions so the flavor can be both written and read.
        SystemFlavorMap map = (SystemFlavorMap) SystemFlavorMap.getDefaultFlavorMap();
        map.addUnencodedNativeForFlavor(flavors[1], mdlmolnative);
        map.addFlavorForUnencodedNative(mdlmolnative, flavors[1]);
        map.addUnencodedNativeForFlavor(flavors[2], mdlrxnnative);
        map.addFlavorForUnencodedNative(mdlrxnnative, flavors[2]);
    }

    @Override
    public String getName() {
        return "Chemical Structure";
    }
}

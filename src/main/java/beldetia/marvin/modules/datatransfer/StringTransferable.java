/*
 * Transfers a molecule as plain text through one flavor, stringFlavor, whose format id "source"
 * stands for the molecule's own input format. The base constructor calls initArrays before this
 * constructor body runs, so slot 0 is filled only after the one-element arrays exist. Subclasses
 * override initArrays to get more slots. On copy, getMolStr renders the text; on paste,
 * getInputStreamFromClipboard turns whatever the Transferable returns into a stream, which the
 * inherited createMoleculeFromInputStream parses.
 */
package beldetia.marvin.modules.datatransfer;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.io.MolExportException;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

/**
 * Methods to transfer plain strings using data format negotiation.
 */
public class StringTransferable extends MarvinTransferable implements MTransferable {

    StringTransferable() {
        flavors[0] = DataFlavor.stringFlavor;
        names[0] = DataFlavor.stringFlavor.getHumanPresentableName();
        formats[0] = "source";
    }

    @Override
    protected void initArrays() {
        flavors = new DataFlavor[1];
        names = new String[1];
        formats = new String[1];
    }

    /**
     * "source" becomes the molecule's input format, or "mrv" when that is unknown; for example, a
     * molecule read from a mol file is copied back as mol. "smiles" takes the first entry from
     * convertToSmilingFormat, and any other id goes to toFormat. The result is null on
     * SecurityException, on MolExportException, or when the SMILES conversion returns null.
     */
    protected String getMolStr(String fmt) {
        String s = null;
        try {
            if ("source".equals(fmt)) {
                fmt = getMolecule().getInputFormat();
                if (fmt == null) {
                    fmt = "mrv";
                }
            }
            if ("smiles".equals(fmt)) {
                String[] res = MFileFormatUtil.convertToSmilingFormat(getMolecule());
                if (res != null) {
                    s = res[0];
                }
            } else {
                s = getMolecule().toFormat(fmt);
            }
        } catch (SecurityException sex) {
                return null;
        } catch (MolExportException e){
            return null;
        }
        return s;
    }

    @Override
    protected Object getDataToClipboard(String fmt) {
        return getMolStr(fmt);
    }

    @Override
    protected Object getDataFromClipboard(String format) {
        InputStream is = getInputStreamFromClipboard(format);
        if (is != null) {
            return createMoleculeFromInputStream(is);
        }
        return null;
    }

    public String getName(){
        return "Molecule Source (Plain Text)";
    }

    /**
     * The format id is looked up in getSupportedFormats, and its position selects the flavor with
     * the same index; here "source" gives index 0 and stringFlavor. InputStream, String and byte[]
     * data become streams directly. An UnsupportedFlavorException or IOException leaves data null,
     * and the method then returns null.
     */
    protected InputStream getInputStreamFromClipboard(String format){
        Object data = null;
        InputStream is = null;

        try{
            data = getTransfer().getTransferData(flavors[Arrays.asList(getSupportedFormats()).indexOf(format)]);
        } catch (UnsupportedFlavorException e){
        } catch (IOException e) {
        }
        if (data instanceof InputStream){
            is = (InputStream)data;
        }
        if (data instanceof String){
            is = new ByteArrayInputStream(((String)data).getBytes());
        }
        if (data instanceof byte[]){
            is = new ByteArrayInputStream((byte[])data);
        }
        // The reader's whole text is taken as a URL and its content is opened. If reading or
        // connecting throws IOException, the stream stays null.
        if (data instanceof StringReader){
            URL url;
            URLConnection conn;
            Reader r = (StringReader)data;
            try {
                int c;
                StringBuffer sb = new StringBuffer();
                while ((c = r.read()) != -1) {
                    sb.append((char)c);
                }
                url = new URL(sb.toString());
                conn = url.openConnection();
                is = conn.getInputStream();
            } catch (IOException ex){
                // StringReader has not only been an URL
            }
        }
        return is;
    }
}

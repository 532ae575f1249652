package beldetia.marvin.modules.datatransfer;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.pdb.PDBReader;
import beldetia.marvin.util.MolLoader;
import beldetia.struc.MacroMolecule;
import beldetia.struc.Molecule;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * A skeleton class named MarvinTransferable,
 * which is used as a data transfer protocol
 * for transferring between the editor and
 * another application.
 * Template method pattern is used here,
 * the abstract methods are implemented
 * by a concrete subclass.
 */
public abstract class MarvinTransferable implements MTransferable {

    /**
     * These are parallel arrays: index i of flavors, names and formats describes the same format.
     * initArrays allocates them.
     */
    DataFlavor[] flavors = null;
    String[] names = null;
    String[] formats = null;
    private Molecule mol = null;
    private Properties properties = null;
    private Transferable transfer = null;
    boolean macroMoleculeSupport = false;

    public MarvinTransferable() {
        // This runs the subclass override before the subclass constructor body and its field
        // initializers. So initArrays must only allocate the arrays, and the subclass constructor
        // fills them.
        initArrays();
    }

    /**
     * clipop 1 puts data on the clipboard and 2 reads it; any other value throws
     * IllegalStateException.
     */
    final public Object getClipboardData(String fmt, int clipop){
        if (clipop == 1) {
            return getDataToClipboard(fmt);
        } else if (clipop == 2) {
            return getDataFromClipboard(fmt);
        }
        throw new IllegalStateException("MarvinDataTransfer initialization failure");
    }

    /**
     * Put data to clipboard, format is decided by
     * the format id
     */
    protected abstract Object getDataToClipboard(String fmt);

    /**
     * Get data from clipboard, format is decided by
     * the format id
     */
    protected abstract Object getDataFromClipboard(String format);

    public abstract String getName();

    /**
     * initialize variables in an abstract method
     */
    protected abstract void initArrays();

    /**
     * public access method to supported data flavors
     */
    public DataFlavor[]  getDataFlavors(){
        return flavors;
    }

    public Molecule getMolecule(){
        return mol;
    }

    public Properties getProperties(){
        return properties;
    }

    public String[] getSupportedFormats(){
        return formats;
    }

    public void registerNativeNames() {
        return;
    }

    public void setMolecule(Molecule mol) {
        this.mol = mol;
    }

    public void setProperties(Properties props){
        properties = props;
    }

    public boolean isInputAvailable(){
        return true;
    }

    /**
     * Set the transferable object.
     */
    public void setTransfer(Transferable transfer){
        this.transfer = transfer;
    }

    /**
     * Get the transferable object.
     */
    public Transferable getTransfer(){
        return transfer;
    }

    /**
     * Get if the editor supports macromolecules.
     * @return True if editor supports macromolecules.
     */
    public boolean isMacroMoleculeSupport() {
        return macroMoleculeSupport;
    }

    /**
     * Set if editor supports macromolecules.
     */
    public void setMacroMoleculeSupport(boolean macroMoleculeSupport) {
        this.macroMoleculeSupport = macroMoleculeSupport;
    }

    /**
     * Create a Molecule from the given InputStream.
     * @param is InputStream containing the molecule.
     * @return Molecule object if the conversion is succesful, null otherwise.
     */
    public Object createMoleculeFromInputStream(InputStream is){
        // Detects the format from the stream and imports one molecule. Returns null on I/O or
        // parse errors, which are printed.
        try {
            //test if the input stream can be a molecule
            MolInputStream mis = new MolInputStream(is, null);
            MFileFormat isformat = MFileFormatUtil.getFormat(mis.getFormat());

            // if the format is a macromolecule
            if(isMacroMoleculeSupport() && isformat == MFileFormat.PDB) {
                PDBReader pr = new PDBReader();
                pr.setInput(mis);
                pr.setFixBondTypes(true);
                pr.setHydrogenize(39);
                return pr.read();
            }
            // Lines are joined with no separator and read again with the detected format named.
            // For example, "CC\nO" becomes "CCO".
            if (isformat.isFlagSet(MFileFormat.F_SINGLE_LINE)) {
                // if that is just a format with one single molecule
                StringBuffer entireText = new StringBuffer();
                String line;
                while ((line = mis.readLine()) != null){
                    entireText.append(line);
                }
                is = new ByteArrayInputStream(entireText.toString().getBytes());
                mis = new MolInputStream(is, isformat.getName());
            }

            MRecordImporter mii = MolLoader.createImporter(mis,null);
            // Name input gets a license environment option before reading.
            if (isformat == MFileFormat.NAME) {
                mii.setOptions("licenseEnvironment=SingleModeLicenseEnvironment");
            }
            return (mii.readMol(null));
        } catch (IOException ex) {
            System.out.println("Cannot create InputStream");
            ex.printStackTrace();
        } catch (MacroMolecule.BadMoleculeException ex) {
            System.out.println("Bad macromolecule");
            ex.printStackTrace();
        } catch (MRecordParseException ex){
            System.out.println("MRecord parsing problem");
            ex.printStackTrace();
        }
        return null;
    }

}

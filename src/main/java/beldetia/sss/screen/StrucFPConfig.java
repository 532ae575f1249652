package beldetia.sss.screen;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * The structural key configuration: the key structures, one bit each in the structural key
 * fingerprint. The configuration string is the format name ("smarts" or "smiles") on the first
 * line and one key structure a line after it.
 */
public class StrucFPConfig {

    private static final String SMARTS = "smarts";
    private static final String SMILES = "smiles";

    private ArrayList molecules = new ArrayList();
    private ArrayList molStrings = new ArrayList();
    private boolean smartsMode = false;

    /**
     * Reads the key structures from a configuration string made by {@link #getConfig()}; null
     * (a table without structural keys) gives no keys.
     */
    public void parseConfig(String config) throws IOException {
        if (config == null) {
            return;
        }
        BufferedReader r = new BufferedReader(new java.io.StringReader(config));
        String format = r.readLine();
        if (format == null) {
            throw new IOException("Empty structural key configuration");
        }
        format = format.trim();
        if (!format.equals(SMARTS) && !format.equals(SMILES)) {
            throw new IOException("Unknown structural key format: " + format);
        }
        ArrayList strings = new ArrayList();
        String line;
        while ((line = r.readLine()) != null) {
            if (line.trim().length() > 0) {
                strings.add(line.trim());
            }
        }
        setMolStrings(strings, format.equals(SMARTS));
    }

    /**
     * Reads the key structures from a stream: one SMARTS a line in SMARTS mode, else any
     * molecule file.
     */
    public void readMolecules(InputStream is, boolean smartsMode) throws IOException {
        if (smartsMode) {
            BufferedReader r = new BufferedReader(new InputStreamReader(is));
            ArrayList strings = new ArrayList();
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.length() > 0) {
                    // the first word is the SMARTS, the rest of the line may name it
                    int sp = line.indexOf(' ');
                    strings.add(sp < 0 ? line : line.substring(0, sp));
                }
            }
            setMolStrings(strings, true);
        } else {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
            MolImporter mi = new MolImporter(new ByteArrayInputStream(bos.toByteArray()));
            ArrayList mols = new ArrayList();
            ArrayList strings = new ArrayList();
            Molecule mol;
            while ((mol = mi.read()) != null) {
                mols.add(mol);
                strings.add(mol.toFormat(SMILES));
            }
            mi.close();
            molecules = mols;
            molStrings = strings;
            this.smartsMode = false;
        }
    }

    /**
     * Sets the key structures from their strings.
     * @param strings the SMARTS or SMILES strings
     * @param smartsMode true for SMARTS strings
     */
    public void setMolStrings(ArrayList strings, boolean smartsMode) throws IOException {
        ArrayList mols = new ArrayList();
        for (int i = 0; i < strings.size(); i++) {
            String s = (String) strings.get(i);
            try {
                mols.add(MolImporter.importMol(s, smartsMode ? SMARTS : SMILES));
            } catch (MolFormatException e) {
                throw new IOException("Invalid structural key " + s + ": " + e.getMessage());
            }
        }
        molecules = mols;
        molStrings = new ArrayList(strings);
        this.smartsMode = smartsMode;
    }

    /** Returns the configuration string, readable by {@link #parseConfig(String)}. */
    public String getConfig() {
        StringBuffer sb = new StringBuffer(smartsMode ? SMARTS : SMILES);
        for (int i = 0; i < molStrings.size(); i++) {
            sb.append('\n').append(molStrings.get(i));
        }
        return sb.toString();
    }

    public ArrayList getMolecules() {
        return molecules;
    }

    public ArrayList getMolStrings() {
        return molStrings;
    }

    public boolean getSmartsMode() {
        return smartsMode;
    }

    public int getNumberOfKeys() {
        return molecules.size();
    }

    /** The number of 32-bit ints holding one bit for each key. */
    public int getNumberOfIntegersNeeded() {
        return (molecules.size() + 31) / 32;
    }
}

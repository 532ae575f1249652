package beldetia.util;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.util.MolExportException;
import beldetia.sss.screen.ScreenMol;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Holds a molecule read from a string or bytes in any supported format, and
 * gives it in other formats, as a fingerprint or aligned to another molecule.
 */
public class MolHandler {

    private Molecule molecule;
    private boolean queryMode;

    public MolHandler() {
    }

    public MolHandler(Molecule mol) {
        molecule = mol;
    }

    /**
     * Reads the molecule from the string (in any recognized format).
     */
    public MolHandler(String s) throws MolFormatException {
        setMolecule(s);
    }

    /**
     * Reads the molecule from the string; in query mode SMILES is read as
     * SMARTS and query features are kept.
     */
    public MolHandler(String s, boolean queryMode) throws MolFormatException {
        this.queryMode = queryMode;
        setMolecule(s);
    }

    /**
     * Reads the molecule from the bytes (in any recognized format).
     */
    public MolHandler(byte[] b) throws MolFormatException {
        setMolecule(b);
    }

    /**
     * Reads the molecule from the bytes, in query mode if requested.
     */
    public MolHandler(byte[] b, boolean queryMode) throws MolFormatException {
        this.queryMode = queryMode;
        setMolecule(b);
    }

    /**
     * Sets the query mode of the next setMolecule.
     */
    public void setQueryMode(boolean queryMode) {
        this.queryMode = queryMode;
    }

    /**
     * Reads the molecule from the string (in any recognized format).
     */
    public void setMolecule(String s) throws MolFormatException {
        setMolecule(s.getBytes());
    }

    private void setMolecule(byte[] b) throws MolFormatException {
        try {
            MolImporter importer = new MolImporter(new ByteArrayInputStream(b));
            importer.setQueryMode(queryMode);
            Molecule mol = importer.read();
            importer.close();
            if (mol == null) {
                throw new MolFormatException("No molecule in the input");
            }
            molecule = mol;
        } catch (MolFormatException e) {
            throw e;
        } catch (IOException e) {
            throw new MolFormatException(e);
        }
    }

    public Molecule getMolecule() {
        return molecule;
    }

    /**
     * Returns the molecule in the given format.
     */
    public String toFormat(String fmt) throws MolExportException {
        return molecule.exportToFormat(fmt);
    }

    /**
     * Moves the target so that its atoms <code>map[i]</code> lie on the atoms
     * i of this molecule as well as possible (negative entries are skipped).
     */
    public void align(Molecule target, int[] map) {
        MolAligner aligner = new MolAligner();
        aligner.setPatternMolecule(molecule);
        aligner.align(target, map);
    }

    /**
     * Returns the hashed path fingerprint of the molecule.
     * @param intCount   the length of the fingerprint in 32-bit ints
     * @param bitCount   the number of bits set for each path
     * @param bondCount  the number of bonds in the longest path
     */
    public byte[] generateFingerprintInBytes(int intCount, int bitCount, int bondCount) {
        return ScreenMol.fingerprint(molecule, intCount * 4, bondCount, bitCount, 2, true);
    }

    /**
     * Returns the fingerprint of {@link #generateFingerprintInBytes} as ints,
     * each made of four bytes in big-endian order.
     */
    public int[] generateFingerprintInInts(int intCount, int bitCount, int bondCount) {
        byte[] b = generateFingerprintInBytes(intCount, bitCount, bondCount);
        int[] ints = new int[intCount];
        for (int i = 0; i < intCount; i++) {
            ints[i] = ((b[4 * i] & 255) << 24) | ((b[4 * i + 1] & 255) << 16)
                | ((b[4 * i + 2] & 255) << 8) | (b[4 * i + 3] & 255);
        }
        return ints;
    }

    /**
     * Whether the format (with or without options after ':') is a Daylight
     * format: SMILES, SMARTS or their extended (cx) forms.
     */
    public static boolean isDaylightFormat(String fmt) {
        if (fmt == null) {
            return false;
        }
        int i = fmt.indexOf(':');
        String f = (i >= 0 ? fmt.substring(0, i) : fmt).trim().toLowerCase();
        return f.equals("smiles") || f.equals("smarts")
            || f.equals("cxsmiles") || f.equals("cxsmarts");
    }

    /**
     * Whether the atom is a hydrogen without isotope and charge.
     */
    public static boolean isPlainH(MolAtom a) {
        return a.getAtno() == 1 && a.getMassno() == 0 && a.getCharge() == 0;
    }
}

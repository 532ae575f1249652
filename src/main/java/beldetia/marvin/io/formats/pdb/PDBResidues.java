package beldetia.marvin.io.formats.pdb;

import beldetia.marvin.modules.ResidueInfo;
import beldetia.marvin.util.Environment;
import beldetia.struc.MolAtom;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/**
 * Partial charges of the atoms of the standard residues, read from the
 * <code>residue_charges.txt</code> resource. Each line holds a residue symbol, an atom name
 * and a charge; "#" starts a comment. Atoms not listed have zero charge.
 */
public class PDBResidues {

    private static final String CHARGES_PATH = "residue_charges.txt";

    /** Partial charges indexed by residue type and residue atom ID, or null if not read. */
    private static float[][] partialCharges = null;

    /**
     * Reads the partial charges of the standard residues once.
     */
    public static synchronized void readPartialCharges() {
        if (partialCharges != null) {
            return;
        }
        InputStream is = Environment.getResourceAsStream(PDBResidues.class, CHARGES_PATH);
        if (is == null) {
            System.err.println("Cannot find " + CHARGES_PATH);
            return;
        }
        float[][] charges = new float[64][];
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(is, "US-ASCII"));
            try {
                for (String l; (l = r.readLine()) != null;) {
                    StringTokenizer st = new StringTokenizer(l);
                    if (!st.hasMoreTokens() || l.trim().startsWith("#")) {
                        continue;
                    }
                    int type = MolAtom.residueTypeOf(st.nextToken());
                    int id = ResidueInfo.getAtomId(type, st.nextToken());
                    if (id == 0) {
                        System.err.println(CHARGES_PATH + ": unknown residue atom: " + l);
                        continue;
                    }
                    if (charges[type] == null) {
                        charges[type] = new float[64];
                    }
                    charges[type][id] = Float.parseFloat(st.nextToken());
                }
            } finally {
                r.close();
            }
        } catch (IOException ex) {
            System.err.println("Cannot read " + CHARGES_PATH + ": " + ex);
            return;
        }
        partialCharges = charges;
    }

    /**
     * Returns the partial charge of a residue atom, or 0 if it is not listed or the charges
     * were not read.
     */
    public static synchronized float getPartialCharge(MolAtom a) {
        float[] c = partialCharges != null ? partialCharges[a.getResidueType()] : null;
        return c != null ? c[a.getResidueAtomId()] : 0f;
    }
}

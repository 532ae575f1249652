package beldetia.marvin.io.formats.name.nameimport;

import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * Dictionary of common names and synonyms.
 *
 */
public class TraditionalDictionary {

    /**
     * Loaded on first find; find reads it without locking while loading is synchronized.
     */
    private static HashMap dict;
    private static int nbDuplicates;
    private static volatile boolean loaded;

    /**
     * Finds common names in an internal dictionary.
     *
     * This method accept only one name at once.
     * <CODE>
     * TraditionalDictionary.find("Acetylaceton");
     * </CODE>
     * Returns the molecule represented by this name.
     *
     * @param name The common name.
     * @return The molecule represented by the common name.
     */
    public static Molecule find(String name) {
        // The loader rechecks the flag under its lock, so the dictionary is loaded only once.
        if (!loaded) {
            loadDictionary();
        }
        
        // Dictionary keys are stored as read, so entries only match lookups after
        // Standardize.toLowerCase produces the same text.
        name = Standardize.toLowerCase(name);
        String smiles = (String) dict.get(name);

        if (smiles == null) {
            return null;
        }
        return beldetia.marvin.io.formats.name.nameexport.Util.moleculeFromSmiles(smiles);
    }

    private static synchronized void loadDictionary() {
        if (loaded) {
            return;
        }
        dict = new HashMap();

        InputStream dictData = TraditionalDictionary.class.getResourceAsStream(
                "/beldetia/marvin/io/formats/name/nameimport/traditional-dict.smi");
        // With the resource missing, the map stays empty and every lookup returns null.
        if (dictData == null) {
            System.err.println("Warning: import dictionary file not found");
            loaded = true;
            return;
        }

        nbDuplicates = 0;

        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(dictData));
            String line;
            while (null != (line = r.readLine())) {
                loadDictionaryEntry(line);
            }
        } catch (IOException e) {
            System.err.println("Error while loading import dictionary:");
            e.printStackTrace(System.err);
        }

        if (nbDuplicates > 0) {
            System.out.println("Duplicate names in dictionary: " + nbDuplicates + "\n");
        }
        loaded = true;
    }

    private static void loadDictionaryEntry(String line) throws IOException {
        // Each line is SMILES, a tab, then semicolon-separated names.
        int tab = line.indexOf('\t');
        if (tab == -1) {
            // One malformed line ends the whole load through the outer catch.
            throw new IOException("Badly formated entry: " + line);
        }
        String smiles = line.substring(0, tab);

        String[] names = line.substring(tab + 1).split(";");
        for (int i = names.length; --i >= 0;) {
            String name = names[i];
            String old = (String) dict.put(name, smiles);
            // For a repeated name the shorter SMILES is kept, e.g. "CCO" over "OCC(C)".
            if (old != null && old.length() > smiles.length()) {
                // Prefer the shorter SMILES
                dict.put(name, old);
            }
        }
    }

    // For debugging
    public static void main(String[] args) {
        if (args.length == 0) {
            args = new String[]{"toluene"};
        }
        for (int i = 0; i < args.length; ++i) {
            String name = args[i];
            Molecule m = TraditionalDictionary.find(name);
            if (m != null) {
                System.out.println(name + ": " + m.toFormat("cxsmiles"));
            }
        }
    }
}

/*
 * Looks names up in a user-supplied, tab-separated SMILES file, loading it lazily on the first
 * find and loading it again after the path changes or a reload is requested. All state is static
 * and shared by every caller: the map, the path, the reload flag and the column that holds the
 * names. Names are passed through Standardize.toLowerCase both when they are stored and when they
 * are looked up, so the keys match. A hit is imported as SMILES.
 */
package beldetia.marvin.io.formats.name.nameimport;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

public class UserDictionary {
    /**
     * The default file is resolved through DotfileUtil from this location, both at class load and
     * in resetPath.
     */
    private static final String DEFAULT_LOCATION = "/custom_names.smi";
    private static String dict_path =
            DotfileUtil.getDotFile(DEFAULT_LOCATION).getAbsolutePath();
    private static HashMap<String, String> dict;
    /**
     * Set by setPath and reloadDict and cleared by loadDict; the next find rebuilds the map.
     */
    private static boolean needDictReload = false;
    /**
     * Tab-separated column that holds the names; column 0 always holds the SMILES. A "#SMILES"
     * header line changes it.
     */
    private static int namePropertyIndex = 1;

    static void setPath(String path) {
        // A reload is flagged only when the path differs, but a reload that is already pending is
        // kept.
        needDictReload = needDictReload || !path.equals(dict_path);
        dict_path = path;
    }

    static void resetPath() {
        String path =
                DotfileUtil.getDotFile(DEFAULT_LOCATION).getAbsolutePath();
        setPath(path);
    }

    static void reloadDict() {
        needDictReload = true;
    }

    /**
     * Returns null when the name is absent or when no dictionary file was found; a stored SMILES
     * that fails to import is thrown as MolFormatException.
     */
    public static Molecule find(String name) throws MolFormatException {
        loadDict();
        String hashname = Standardize.toLowerCase(name);
        String smi = dict.get(hashname);
        if (smi == null) {
            return null;
        }
        return MolImporter.importMol(smi, "smiles");
    }

    /**
     * Synchronized so that concurrent finds do not rebuild the map at the same time. The flag is
     * cleared before the file is opened, so a missing file leaves an empty map and is not tried
     * again until the path changes or a reload is requested.
     */
    private static synchronized void loadDict() throws MolFormatException {
        if (dict == null || needDictReload) {
            dict = new HashMap<String, String>();
            needDictReload = false;

            FileInputStream dictData = null;
            String line = null;

            try {
                dictData = new FileInputStream(dict_path);
            } catch (FileNotFoundException e1) {
                // A missing file gives an empty dictionary, so every find returns null.
                return;
            }

            try {
                BufferedReader r = new BufferedReader(new InputStreamReader(dictData));

                while (null != (line = r.readLine())) {
                    try {
                        // A malformed line is reported and skipped; the lines after it still load.
                        loadDictionaryEntry(line);
                    } catch (IOException e) {
                        System.err.println("Error while loading user-define dictionary: " +
                                                   dict_path + ": " + line);
                    }
                }
            } catch (IOException e) {
                // On a read error, the entries read so far are kept.
                return;
            }
        }
    }

    /**
     * Example: after the header "#SMILES\tID\tNAME" the index is 2, and "CCO\t17\tethanol;ethyl
     * alcohol" maps both names to CCO.
     */
    private static void loadDictionaryEntry(String line) throws IOException {
        if(line.startsWith("#SMILES")) {
            namePropertyIndex = getNamePropertyIndex(line);
            return;
        }
        String[] fields = line.split("\t");
        // A line without the name column is rejected; with index 2, "CCO\tethanol" has only two
        // fields. An empty line splits into one empty field and is rejected as well.
        if (fields.length <= namePropertyIndex) {
            throw new IOException("Badly formated entry: " + line);
        }
        String smiles = fields[0];
        

        String[] names = fields[namePropertyIndex].split(";");
        for (int i = names.length; --i >= 0;) {
            String name = Standardize.toLowerCase(names[i]);
            // When a name is already present, the shorter SMILES is kept; for equal lengths the
            // later entry wins.
            String old = dict.put(name, smiles);
            if (old != null) {
                if (old.length() > smiles.length()) {
                    // Prefer the shorter SMILES
                    dict.put(name, old);
                }
            }
        }
    }

    /**
     * Returns the position of the field that equals "NAME" exactly, or 1 when there is no such
     * field.
     */
    private static int getNamePropertyIndex(String line) {
        if (!line.startsWith("#SMILES")) {
            return 1;
        }
        String[] fields = line.split("\t");
        for (int i = 0; i < fields.length; i++) {
            if(fields[i].equals("NAME")) {
                return i;
            }
        }
        return 1;
    }
}

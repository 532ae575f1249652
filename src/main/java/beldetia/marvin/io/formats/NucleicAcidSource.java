/*
 * Loads a nucleic acid dictionary into static tables. For import, each entry holds an
 * abbreviation, a SMILES string and two integer attach points; for export, vectors of short names
 * and SMILES are filled from those arrays. getInstance loads the tables lazily while holding its
 * lock. initDictionary reads the bundled resource first and then, only if that succeeded and a
 * path is set, appends the entries of a custom file in the dot directory. All data lives in static
 * fields behind one instance, so every caller gets the same arrays.
 */
package beldetia.marvin.io.formats;

import beldetia.marvin.util.Environment;
import beldetia.util.DotfileUtil;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.security.AccessControlException;
import java.util.StringTokenizer;
import java.util.Vector;

/* 
 * Holds the nucleic acid tables used by import and export operations:
 * 4 arrays used during import and 3 vectors used at export.
 * 
 * At first nucleicacids.dict is read from the resources.
 *
 * Then, if the environment is trusted, a custom_nucleicacids.dict file
 * in the dot directory is read, too, if it exists.
 * (If not there, just ignore it.)
 */
public class NucleicAcidSource {

    private static NucleicAcidSource instance;

    /**
     * Set only outside untrusted environments, so the custom file is never looked for there.
     */
    protected static String customDictionaryPath = null;
    protected static String defaultDictPath = "/beldetia/nucleicacids.dict";
    protected static boolean alreadyInitialized = false;
    protected static String[] IMPORT_ABBREV;
    protected static String[] IMPORT_SMILES;
    protected static int[] IMPORT_1ST_ATTACH_POINT;
    protected static int[] IMPORT_2ND_ATTACH_POINT;
    protected static Vector EXPORT_SHORT_NAMES = new Vector();

    protected static Vector EXPORT_LONG_NAMES = new Vector();
    protected static Vector EXPORT_MOLS = new Vector();

    static {
        if (!Environment.UNTRUSTED) {
            customDictionaryPath = DotfileUtil.getDotDir().toString() + File.separator + "custom_nucleicacids.dict";
        }
        instance = new NucleicAcidSource();
    }

    /**
     * A failed load leaves alreadyInitialized false, so the next call tries again from scratch.
     * After a failure the tables are cleared, so callers see null arrays and empty vectors instead
     * of partial data.
     */
    public synchronized static NucleicAcidSource getInstance() {
        if (!alreadyInitialized) {
            alreadyInitialized = initDictionary();
        }
        if (!alreadyInitialized) {
            clearDataFields();
        }
        return instance;
    }

    private static void clearDataFields() {
        IMPORT_ABBREV = null;
        IMPORT_SMILES = null;
        IMPORT_1ST_ATTACH_POINT = null;
        IMPORT_2ND_ATTACH_POINT = null;
        EXPORT_LONG_NAMES = new Vector();
        EXPORT_SHORT_NAMES = new Vector();
        EXPORT_MOLS = new Vector();
    }

    private NucleicAcidSource() {
    }

    protected static boolean initDictionary() {
        // Cleared first because readDictionary appends to existing arrays and vectors, and a retry
        // would otherwise pile new entries on top of old ones.
        clearDataFields();
        boolean readSuccessful;
        InputStream dictFile = Environment.getResourceAsStream(NucleicAcidSource.class, defaultDictPath);

        if (dictFile == null) {
            System.err.println("Cannot find " + defaultDictPath);
            readSuccessful = false;
        } else {
            // Entries go into fresh arrays here because the fields were just cleared.
            readSuccessful = readDictionary(dictFile);
            try {
                dictFile.close();
            } catch (IOException ioex) {
                readSuccessful = false;
                ioex.printStackTrace();
            }

// ----- searching for a custom_nucleicacids.dict file in the dot directory ------------
            if (readSuccessful && (customDictionaryPath != null)) {
                // A missing or unreadable custom file is ignored by the empty catches, and the
                // bundled result stands; readSuccessful changes only when readDictionary returns
                // normally.
                try {
                    dictFile = new FileInputStream(customDictionaryPath);
                    // The arrays are no longer null at this point, so makeArray appends the custom
                    // entries after the bundled ones.
                    readSuccessful = readDictionary(dictFile);
                    dictFile.close();
                } catch (IOException e) {
                } catch (AccessControlException ace) {
                }
            }
        }
        return readSuccessful;
    }

    private static boolean readDictionary(InputStream dictFile) {
        boolean readSuccessful = true;

        DataInputStream in = new DataInputStream(dictFile);
        // Text is decoded with the platform default charset; the caller closes the underlying
        // stream.
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        String strLine;
        Vector naAbbrev = new Vector(),
                naSMILES = new Vector(),
                firstAttach = new Vector(),
                secondAttach = new Vector();

//Read nucleic acids from file line by line
        try {
            while ((strLine = br.readLine()) != null) {
                // A line counts as a comment only when '#' is its first character; spaces before
                // the '#' make it an ordinary line that gets tokenized.
                if (!strLine.startsWith("#")) {
                    StringTokenizer st = new StringTokenizer(strLine, " \t");
                    int tokenCount = st.countTokens();
                    // Lines whose space- or tab-separated token count is not exactly four are
                    // dropped without notice. For example, "A smiles 1 2" gives the abbreviation
                    // "A", the SMILES "smiles" and attach points 1 and 2.
                    if ((tokenCount == 4)) {
                        naAbbrev.add(st.nextToken());
                        naSMILES.add(st.nextToken());
                        firstAttach.add(st.nextToken());
                        secondAttach.add(st.nextToken());
                    }
                }
            }

            int tableSize = naAbbrev.size();

            IMPORT_ABBREV = (String[]) makeArray(IMPORT_ABBREV, tableSize, String.class, naAbbrev);
            IMPORT_SMILES = (String[]) makeArray(IMPORT_SMILES, tableSize, String.class, naSMILES);
            // A non-numeric attach token makes Integer.parseInt throw NumberFormatException, which
            // the IOException handler below does not catch.
            IMPORT_1ST_ATTACH_POINT = (int[]) makeArray(IMPORT_1ST_ATTACH_POINT, tableSize, int.class, firstAttach);
            IMPORT_2ND_ATTACH_POINT = (int[]) makeArray(IMPORT_2ND_ATTACH_POINT, tableSize, int.class, secondAttach);

            for (int k = 0; k < (IMPORT_ABBREV.length); k++) {
                String abbrev = IMPORT_ABBREV[k];
                EXPORT_SHORT_NAMES.add(abbrev);
                EXPORT_MOLS.add(IMPORT_SMILES[k]);
            }
        } catch (IOException ioex) {
            ioex.printStackTrace();
            readSuccessful = false;
        }

        return readSuccessful;
    }

    /**
     * Builds an array of elementType from the first increment items. When oldArray is null the
     * array is fresh; otherwise the items are appended after a copy of oldArray. For example, an
     * old length of 3 with increment 2 gives length 5, with items 0 and 1 at indices 3 and 4. For
     * int.class every item must be a numeric String, and items must hold at least increment
     * elements.
     */
    protected static Object makeArray(Object oldArray, int increment, Class elementType, Vector items) {
        Object newArray;
        int i, j, oldSize, newSize;
        if (oldArray == null && increment >= 0) {
            newArray = Array.newInstance(elementType, increment);
            if (elementType == int.class) {
                for (i = 0; i < increment; i++) {
                    ((int[]) newArray)[i] = Integer.parseInt((String) items.elementAt(i));
                }
            } else {
                items.copyInto((Object[]) newArray);
            }
        } else {
            oldSize = Array.getLength(oldArray);
            newSize = oldSize + increment;
            newArray = Array.newInstance(elementType, newSize);
            System.arraycopy(oldArray, 0, newArray, 0, oldSize);
            if (elementType == int.class) {
                for (i = oldSize, j = 0; i < newSize; i++, j++) {
                    ((int[]) newArray)[i] = Integer.parseInt((String) items.elementAt(j));
                }
            } else {
                for (i = oldSize, j = 0; i < newSize; i++, j++) {
                    ((Object[]) newArray)[i] = items.elementAt(j);
                }
            }
        }
        return newArray;
    }

    /**
     * Returns the shared static array itself, not a copy, so any change made through it affects
     * every user.
     */
    public String[] getImportNames() {
        return IMPORT_ABBREV;
    }

    /**
     * Unlike the other getters, this one returns a new Vector on each call.
     */
    public Vector getSMILESVector() {
        Vector aaSMILES = new Vector();
        for (int i = 0; i < IMPORT_SMILES.length; i++) {
            aaSMILES.add(IMPORT_SMILES[i]);
        }
        return aaSMILES;
    }

    public int[] getImportFirtsAttachPoints() {
        return IMPORT_1ST_ATTACH_POINT;
    }

    public int[] getImportSecondAttachPoints() {
        return IMPORT_2ND_ATTACH_POINT;
    }
}

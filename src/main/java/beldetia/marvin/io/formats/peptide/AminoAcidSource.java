package beldetia.marvin.io.formats.peptide;

import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.marvin.util.Environment;
import beldetia.struc.Molecule;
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

/**
 * AminoAcidSource handles the import/export attribute of 
 * different amino acids. The data are stored in a dictionary file
 * which can be extended by a user defined file.
 * For a system supported amino acid the export attributes are 
 * predefined in order to allow the backtransformation  of 
 * the mol object to a peptide sequnece.
 *
 */
public class AminoAcidSource {

    protected static final String defaultDictPath = 
                                     "/beldetia/aminoacids.dict";
    
    
    private static AminoAcidSource instance;
    protected static boolean alreadyInitialized = false;
    protected static String customDictionaryPath = null;
    

    protected String[] IMPORT_3_LETTERS;
    protected String[] IMPORT_1_LETTER;
    protected String[] IMPORT_SMILES;
    protected int[]    IMPORT_1ST_ATTACH_POINT;
    protected int[]    IMPORT_2ND_ATTACH_POINT;

    protected Vector EXPORT_SHORT_NAMES = new Vector();
    protected Vector EXPORT_LONG_NAMES = new Vector();
    protected Vector EXPORT_MOLS = new Vector();
    
    static {
        // In an untrusted environment no custom path is set, so only the bundled dictionary is
        // read.
        if (!Environment.UNTRUSTED) {
            customDictionaryPath = DotfileUtil.getDotDir().toString() + File.separator + "custom_aminoacids.dict";
        }
        // The instance is built in the static block after customDictionaryPath is set, because the
        // constructor reads the custom file through that field.
        instance = new AminoAcidSource();
    }
    
    public synchronized static AminoAcidSource getInstance() {
        return instance;
    }

    private AminoAcidSource() {
        if (!alreadyInitialized) {
            alreadyInitialized = initDictionary();
        }
        // On failure every table is reset, so import getters return null and export getters return
        // empty vectors rather than partial data.
        if (!alreadyInitialized) { //however the former initialization has not been successful, data fields should be cleared
            clearDataFields();
        }
    }

    protected void clearDataFields() {
        IMPORT_1_LETTER = null;
        IMPORT_3_LETTERS = null;
        IMPORT_SMILES = null;
        IMPORT_1ST_ATTACH_POINT = null;
        IMPORT_2ND_ATTACH_POINT = null;
        EXPORT_LONG_NAMES = new Vector();
        EXPORT_SHORT_NAMES = new Vector();
        EXPORT_MOLS = new Vector();
    }

    /*
    * reads the default dictionary, then appends the custom one if it exists
    */
    protected boolean initDictionary() {
        // Clearing first makes a repeated initialization start from empty tables instead of
        // appending to earlier data.
        clearDataFields();

        InputStream dictFile = Environment.getResourceAsStream(AminoAcidSource.class, defaultDictPath);
        if (dictFile == null) {
            System.err.println("Cannot find " + defaultDictPath);
            return false;
        }
        boolean readSuccessful = readDictionary(dictFile);
        try {
             dictFile.close();
        } catch (IOException ioex) {
            readSuccessful = false;
            ioex.printStackTrace();
        }

        // A missing or unreadable custom file leaves the default data and success result as they
        // are; only a read error inside it changes the result.
        if (readSuccessful && customDictionaryPath != null) { // read custom dictionary file if exists
            try {
                 dictFile = new FileInputStream(customDictionaryPath);
                 try {
                     //read & append into the stored aa info
                     readSuccessful = readDictionary(dictFile);
                 } finally {
                     dictFile.close();
                 }
            } catch (IOException e) {
            } catch (AccessControlException ace) {
            }
        }
        return readSuccessful;
    }


    private boolean readDictionary(InputStream dictFile) {
        boolean readSuccessful = true;
        DataInputStream in = new DataInputStream(dictFile);
          
           try {
               String strLine;
               BufferedReader br = new BufferedReader(new InputStreamReader(in));
               Vector aa3name = new Vector();
               Vector aa1name = new Vector();
               Vector aaSMILESs = new Vector();
               Vector firstAttach = new Vector();
               Vector secondAttach = new Vector();
               while ((strLine = br.readLine()) != null )   {
                   if (!strLine.startsWith("#")) {
                       StringTokenizer st = new StringTokenizer(strLine, " \t");
                       int tc = st.countTokens();
                       // Only lines with exactly five space- or tab-separated fields are kept, so
                       // all five lists stay the same length; other lines are skipped silently.
                       if (tc == 5) {
                           aa3name.add(st.nextToken());
                           aa1name.add(st.nextToken());
                           aaSMILESs.add(st.nextToken());
                           firstAttach.add(st.nextToken());
                           secondAttach.add(st.nextToken());
                       }
                   }
               }
               
               int tableSize = aa3name.size();
               // Each call appends to the current arrays, so a second readDictionary call (the
               // custom file) extends the default table rather than replacing it.
               IMPORT_3_LETTERS = (String[])makeArray(IMPORT_3_LETTERS, tableSize, String.class, aa3name); 
               IMPORT_1_LETTER = (String[])makeArray(IMPORT_1_LETTER, tableSize, String.class, aa1name); 
               IMPORT_SMILES = (String[])makeArray(IMPORT_SMILES, tableSize, String.class, aaSMILESs); 
               IMPORT_1ST_ATTACH_POINT = (int[])makeArray(IMPORT_1ST_ATTACH_POINT, tableSize, Integer.TYPE, firstAttach); 
               IMPORT_2ND_ATTACH_POINT = (int[])makeArray(IMPORT_2ND_ATTACH_POINT, tableSize, Integer.TYPE, secondAttach); 

               //adding to the export vectors
               
               String shortAbbrev;
               String longAbbrev;
               // The export vectors receive only this read's entries, taken from the end of the
               // arrays where they were just appended, so export indices match the import arrays.
               for (int i = IMPORT_3_LETTERS.length - tableSize; i < IMPORT_3_LETTERS.length; i++) {
                   shortAbbrev = IMPORT_1_LETTER[i];
                   longAbbrev = IMPORT_3_LETTERS[i];
                   EXPORT_SHORT_NAMES.add(shortAbbrev);
                   EXPORT_LONG_NAMES.add(longAbbrev);
                   EXPORT_MOLS.add(IMPORT_SMILES[i]); //SMILES needs to be parsed
               }
               
            } catch (IOException ioex) {
                 ioex.printStackTrace();
                 readSuccessful = false;
            } catch (NumberFormatException nfex) {
                 nfex.printStackTrace();
                 readSuccessful = false;
            }
        return readSuccessful;
    }

    // -- AMINO ACID IMPORT  --

    public String[] getImportNamesWithThreeLetters() {
        return IMPORT_3_LETTERS;
    }
    
    public String[] getImportNamesWithOneLetter() {
        return IMPORT_1_LETTER;
    }
    
    public String[] getImportSMILES() {
        return IMPORT_SMILES;
    }

    public Vector getSMILESVector() {
        Vector aaSMILES = new Vector();
        // Throws NullPointerException when initialization failed, since the SMILES array is then
        // null.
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

   // -- AMINO ACID EXPORT  --

    public Vector getExportShortNames() {
        return EXPORT_SHORT_NAMES;
    }

    public Vector getExportLongNames() {
        return EXPORT_LONG_NAMES;
    }

    // elementType is given in type.class form; appends the items to oldArray
    protected static Object makeArray(Object oldArray, int increment, Class elementType, Vector items) {
        Object newArray;
        int oldSize; 
        // A null old array means a fresh table; otherwise the new items are appended after the
        // existing ones. With 20 default entries and 3 custom ones, the result has 23 elements,
        // the custom ones at indices 20 to 22.
        if (oldArray == null &&  increment >= 0) {
            newArray = Array.newInstance(elementType, increment); 
            if (elementType == Integer.TYPE) {
                for (int i = 0; i < increment; i++) {
                    // The items are the raw text fields from the dictionary, so each attach point
                    // must parse as an int; a non-numeric field throws NumberFormatException,
                    // which readDictionary reports as a failed read.
                    Array.setInt(newArray, i, Integer.parseInt((String)items.elementAt(i)));
                }
            } else {
                items.copyInto((Object[])newArray);
            }
        } else {
            oldSize = Array.getLength(oldArray);
            int newSize = oldSize + increment;
            newArray = Array.newInstance(elementType,newSize); 
            System.arraycopy(oldArray, 0, newArray, 0, oldSize);
            if (elementType == Integer.TYPE) {
                for (int i = oldSize, j=0; i < newSize; i++, j++) {
                    Array.setInt(newArray, i, Integer.parseInt((String)items.elementAt(j)));
                }
            } else {
                for (int i = oldSize, j=0; i < newSize; i++, j++) {
                    Array.set(newArray, i, (items.elementAt(j)));
                }
            }
        }
        return newArray;
    }
    
    
    public Vector getExportMols() {
       // SMILES are turned into molecules only on the first call; afterwards the first element is
       // a Molecule, so later calls return the stored molecules without parsing again.
       if (!EXPORT_MOLS.isEmpty() && EXPORT_MOLS.firstElement() instanceof String) {
            SmilesImport si = new SmilesImport();        
            for (int i=0; i<EXPORT_MOLS.size();i++) {
                //replacing each of the SMILES with the molecule:
                String ns = (String)EXPORT_MOLS.elementAt(i);
                Molecule aa = new Molecule();
                try {
                    si.readMol(ns, aa);
                } catch (IOException e) {
                    System.out.println("Could not interpret amin acid SMARTS "+ ns + "in dictionary");
                    e.printStackTrace();
                }
                // The slot is replaced even when parsing failed, leaving an empty Molecule so
                // export positions stay aligned with the import arrays.
                EXPORT_MOLS.set(i, aa);
            }
        }
        return EXPORT_MOLS;
    }
}

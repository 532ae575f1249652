/*
 * Holds the options of one transfer dialog and moves them to and from a Properties store; an int
 * type picks import, export, delete, regenerate or table options. getFromSettings builds an
 * instance from keys prefixed with the type's name, and save writes them back under the same keys,
 * so both must agree on key names. selectedTable is kept for every type, fileName only for import
 * and export, and the record and structure options only for import.
 */
package beldetia.jchem.db;

import beldetia.jchem.gui.TableSettings;

import java.util.Properties;
import java.util.Vector;

public class TransferDialogData {

    /**
     * These defaults are used both for a new instance and when a key is missing from the settings.
     */
    static final int DEFAULT_NUMBER_OF_RECORDS = 100;
    static final boolean DEFAULT_IS_HALT_AT_ERROR = true;
    static final boolean DEFAULT_ARE_DUPLICATE_STRUCTURES_ALLOWED = true;
    static final boolean DEFAULT_SET_CHIRAL_FLAG = false;
    static final boolean DEFAULT_ALLOW_EMPTY = true;

    public Vector tables;
    public String selectedTable = null;
    public String fileName = null;

    // Import properties
    public int numberOfRecords = DEFAULT_NUMBER_OF_RECORDS;
    public boolean isHaltAtError = DEFAULT_IS_HALT_AT_ERROR;
    public boolean areDuplicateStructuresAllowed =
        DEFAULT_ARE_DUPLICATE_STRUCTURES_ALLOWED;
    public boolean setChiralFlag = DEFAULT_SET_CHIRAL_FLAG;
    public boolean allowEmptyStructures = DEFAULT_ALLOW_EMPTY;

    // Delete properties
    public boolean isDrop = false;
    public String deleteWhereString = "";

    // Regenerate properties
    public boolean regenerateAll = false;

    public TableSettings tableSettings = null;
    public TableSettings oldTableSettings = null;

    /**
     * Set once in the constructor, the type lets save pick the key prefix and decide which keys to
     * write.
     */
    private int type;

    public TransferDialogData(int type)
    {
        this.type = type;
        tables = new Vector();
    }

    // 0: import, 1: export, 2: delete, 3: regenerate, 4: table options
    static String typeToString(int type)
    {
        // A code outside 0 to 4 leaves this null, and callers then build keys such as
        // "null.selectedTable".
        String transfer = null;

        switch (type) {
        case 0:
            transfer = "import"; break;
        case 1:
            transfer = "export"; break;
        case 2:
            transfer = "delete"; break;
        case 3:
            transfer = "regenerate"; break;
        case 4:
            transfer = "table_options"; break;
        }
        return transfer;
    }

    /**
     * Fields not read here keep their initializer values, and the tables vector stays empty. A
     * missing key falls back to its default. A present count must parse as an int or
     * Integer.valueOf throws NumberFormatException, while Boolean.valueOf gives false for anything
     * but "true" in any case.
     */
    static public TransferDialogData getFromSettings(Properties settings,
                                                     int type)
    {
        String transfer = typeToString(type);
        TransferDialogData tdd = new TransferDialogData(type);
        String s;

        tdd.selectedTable = settings.getProperty(transfer + ".selectedTable");

        if (type == 0 || type == 1)
            tdd.fileName = settings.getProperty(transfer + ".fileName");

        if (type == 0) {
            s = settings.getProperty(transfer+".numberOfRecords");
            if (s == null)
                tdd.numberOfRecords = DEFAULT_NUMBER_OF_RECORDS;
            else
                tdd.numberOfRecords = Integer.valueOf(s).intValue();
            s = settings.getProperty(transfer + ".isHaltAtError");
            if (s == null)
                tdd.isHaltAtError = DEFAULT_IS_HALT_AT_ERROR;
            else
                tdd.isHaltAtError = Boolean.valueOf(s).booleanValue();
            s = settings.getProperty(transfer +".areDuplicateStructuresAllowed");
            if (s == null)
                tdd.areDuplicateStructuresAllowed =
                    DEFAULT_ARE_DUPLICATE_STRUCTURES_ALLOWED;
            else
                tdd.areDuplicateStructuresAllowed =
                    Boolean.valueOf(s).booleanValue();
            s = settings.getProperty(transfer+".setChiralFlag");
            if (s == null)
                tdd.setChiralFlag = DEFAULT_SET_CHIRAL_FLAG;
            else
                tdd.setChiralFlag = Boolean.valueOf(s).booleanValue();
            // The key name differs from the field: allowEmptyStructures is stored as
            // areEmptyStructuresAllowed, the same key save uses.
            s = settings.getProperty(transfer+".areEmptyStructuresAllowed");
            if (s == null)
                tdd.allowEmptyStructures = DEFAULT_ALLOW_EMPTY;
            else
                tdd.allowEmptyStructures = Boolean.valueOf(s).booleanValue();
        }
        return tdd;
    }

    public void save(Properties settings)
    {
        String transfer = typeToString(type);

        // A null selectedTable leaves any earlier stored value in place rather than clearing it.
        if (selectedTable != null)
            settings.put(transfer+".selectedTable", selectedTable);

        // Properties is a Hashtable, so a null fileName makes put throw NullPointerException, and
        // import and export need one set before saving.
        if (type == 0 || type == 1)
            settings.put(transfer+".fileName", fileName);

        if (type == 0) {
            // A zero count is stored as an absent key, so getFromSettings later reads it back as
            // the default: saving 0 loads as 100.
            if (numberOfRecords == 0) {
                settings.remove(transfer+".numberOfRecords");
            }
            else
                settings.put(transfer+".numberOfRecords",
                             (new Integer(numberOfRecords)).toString());
            settings.put(transfer+".isHaltAtError",
                         (new Boolean(isHaltAtError)).toString());
            settings.put(transfer+".areDuplicateStructuresAllowed",
                         (new Boolean(areDuplicateStructuresAllowed)).toString());
            settings.put(transfer+".setChiralFlag",
                         (new Boolean(setChiralFlag)).toString());
            settings.put(transfer+".areEmptyStructuresAllowed",
                         (new Boolean(allowEmptyStructures)).toString());
        }
    }
}

package beldetia.marvin.io;

import beldetia.struc.MProp;
import beldetia.struc.Molecule;

/**
 * Gives access to the data fields of the records of a molecule table: the fields of record
 * <code>irec</code>, whose main molecule is <code>mol</code>.
 */
public interface MFieldAccessor {

    /** The field names of the record. */
    String[] getKeys(int irec, Molecule mol);

    /** Fills <code>values</code> with the values of the fields named in <code>keys</code>. */
    void getFields(int irec, Molecule mol, String[] keys, MProp[] values);

    /** Tells whether the field can be changed. */
    boolean isEditable(int irec, Molecule mol, String key);

    /** Sets the value of a field. */
    void setField(int irec, Molecule mol, String key, MProp value);
}

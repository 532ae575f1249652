package beldetia.marvin.io.fieldaccess;

import beldetia.marvin.io.MFieldAccessor;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.prop.MStringProp;

/**
 * Field accessor whose fields are the properties of the molecule. The special keys
 * <code>$MolName</code> (the molecule name), <code>$GenName</code> (its IUPAC name) and
 * <code>$SMILES</code> give values made from the molecule itself.
 */
public class MoleculeFieldAccessor implements MFieldAccessor {
    public static final String MOLNAME = "$MolName";
    public static final String GENNAME = "$GenName";
    public static final String SMILES = "$SMILES";

    /** Tells whether the key names a value made from the molecule. */
    public static boolean isSpecialKey(String key) {
        return MOLNAME.equals(key) || GENNAME.equals(key) || SMILES.equals(key);
    }

    /** The value of a special key for the molecule (empty if it cannot be made). */
    static MProp getSpecialField(Molecule mol, String key) {
        if (mol == null) {
            return null;
        }
        String s;
        if (MOLNAME.equals(key)) {
            s = mol.getName();
        } else {
            try {
                s = mol.toFormat(SMILES.equals(key) ? "smiles" : "name").trim();
            } catch (RuntimeException ex) {
                s = "";
            }
        }
        return new MStringProp(s != null ? s : "");
    }

    public String[] getKeys(int irec, Molecule mol) {
        return mol != null ? mol.properties().getKeys() : new String[0];
    }

    public void getFields(int irec, Molecule mol, String[] keys, MProp[] values) {
        MPropertyContainer props = mol != null ? mol.properties() : null;
        for (int i = 0; i < keys.length; i++) {
            if (isSpecialKey(keys[i])) {
                values[i] = getSpecialField(mol, keys[i]);
            } else {
                values[i] = props != null && keys[i] != null ? props.get(keys[i]) : null;
            }
        }
    }

    public boolean isEditable(int irec, Molecule mol, String key) {
        return mol != null && key != null && (!isSpecialKey(key) || MOLNAME.equals(key));
    }

    public void setField(int irec, Molecule mol, String key, MProp value) {
        if (mol == null || key == null) {
            return;
        }
        if (MOLNAME.equals(key)) {
            mol.setName(value != null ? value.toString() : "");
        } else if (!isSpecialKey(key)) {
            if (value != null) {
                mol.properties().set(key, value);
            } else {
                mol.properties().remove(mol.properties().get(key));
            }
        }
    }
}

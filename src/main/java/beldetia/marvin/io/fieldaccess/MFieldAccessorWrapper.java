package beldetia.marvin.io.fieldaccess;

import beldetia.marvin.io.MFieldAccessor;
import beldetia.struc.MProp;
import beldetia.struc.Molecule;

/**
 * Adds the enabled special fields (molecule name, IUPAC name, SMILES) in front of the fields of
 * another accessor.
 */
public class MFieldAccessorWrapper implements MFieldAccessor {
    private MFieldAccessor accessor;
    private boolean molNameEnabled;
    private boolean genNameEnabled;
    private boolean smilesEnabled;

    public MFieldAccessorWrapper(MFieldAccessor fa) {
        accessor = fa;
    }

    public void setMolNameEnabled(boolean v) {
        molNameEnabled = v;
    }

    public void setGenNameEnabled(boolean v) {
        genNameEnabled = v;
    }

    public void setSMILESEnabled(boolean v) {
        smilesEnabled = v;
    }

    private boolean isEnabled(String key) {
        return (molNameEnabled && MoleculeFieldAccessor.MOLNAME.equals(key))
                || (genNameEnabled && MoleculeFieldAccessor.GENNAME.equals(key))
                || (smilesEnabled && MoleculeFieldAccessor.SMILES.equals(key));
    }

    public String[] getKeys(int irec, Molecule mol) {
        String[] keys = accessor.getKeys(irec, mol);
        String[] special = {MoleculeFieldAccessor.MOLNAME, MoleculeFieldAccessor.GENNAME,
            MoleculeFieldAccessor.SMILES};
        int n = 0;
        for (int i = 0; i < special.length; i++) {
            if (isEnabled(special[i])) {
                n++;
            }
        }
        String[] all = new String[n + keys.length];
        n = 0;
        for (int i = 0; i < special.length; i++) {
            if (isEnabled(special[i])) {
                all[n++] = special[i];
            }
        }
        System.arraycopy(keys, 0, all, n, keys.length);
        return all;
    }

    public void getFields(int irec, Molecule mol, String[] keys, MProp[] values) {
        accessor.getFields(irec, mol, keys, values);
        for (int i = 0; i < keys.length; i++) {
            if (isEnabled(keys[i])) {
                values[i] = MoleculeFieldAccessor.getSpecialField(mol, keys[i]);
            }
        }
    }

    public boolean isEditable(int irec, Molecule mol, String key) {
        if (isEnabled(key)) {
            return MoleculeFieldAccessor.MOLNAME.equals(key) && mol != null;
        }
        return accessor.isEditable(irec, mol, key);
    }

    public void setField(int irec, Molecule mol, String key, MProp value) {
        if (isEnabled(key)) {
            if (MoleculeFieldAccessor.MOLNAME.equals(key) && mol != null) {
                mol.setName(value != null ? value.toString() : "");
            }
        } else {
            accessor.setField(irec, mol, key, value);
        }
    }
}

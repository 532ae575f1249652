/*
 * Static helpers that tidy a molecule after import. They copy properties between containers, move
 * a structure stored as a property into the molecule itself, and rebuild the S-group parent and
 * child tree from atom containment. setSgroupParentSgroups works in two stages: it first collects
 * the groups each group contains, then the private overload trims them to direct children.
 */
package beldetia.marvin.util;

import beldetia.formats.MolFormatException;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MolImportUtil {
	
    /**
     * Copies every key and value of source into target, overwriting keys that already exist;
     * passing the same container as both does nothing.
     */
    public static void addProperties(MPropertyContainer target, MPropertyContainer source) {
        if (target != source) {
            for (int i = 0; i < source.size(); i++) {
                String key = source.getKey(i);
                MProp p = source.get(key);
                target.set(key,p);
            }
        }
    }


    /**
     * Looks for a Molecule among the property values; the first one found in key order supplies
     * the structure. Every non-null property is saved first as a key and value pair so it can be
     * set on mol again afterwards. A property that pointed at the stored molecule is pointed at
     * mol instead, or at its root for an RgMolecule. If no property holds a Molecule, mol is left
     * unchanged.
     */
    public static void fixBeilsteinRDF(Molecule mol) {
        MPropertyContainer props = mol.properties();
        String[] keys = props.getKeys();
        Molecule realmol = null;
        List v = new ArrayList();

        for (int i = 0; i < keys.length; i++) {
            Object o = props.getObject(keys[i]);
            if (o != null) {
	            if (realmol == null && o instanceof Molecule ) {
	                realmol = (Molecule)o;
	            }
	            v.add(keys[i]);
	            v.add(o);
            }
        }

        if (realmol != null) {
            // An RgMolecule takes a plain stored molecule as its root instead of going through
            // clonecopy.
            if (mol instanceof RgMolecule && !(realmol instanceof RgMolecule)) {
                RgMolecule rgmol = (RgMolecule)mol;
                rgmol.setRoot(realmol);
            }
            else {
                realmol.clonecopy(mol);
            }

            for (int i = 0; i < v.size(); i += 2) {
                String key = (String)v.get(i);
                Object o = v.get(i + 1);
                if (o == realmol) {
                    Molecule m = mol instanceof RgMolecule ? ((RgMolecule)mol).getRoot() : mol;
                    mol.setPropertyObject(key, m);
                }
                else {
                    mol.setPropertyObject(key, o);
                }
            }
        }
    }


    /**
     * For each S-group other than type 10, collects the groups whose atoms it fully contains and
     * that are smaller, or of the same size with a lower index. This way two groups with identical
     * atoms are never both counted as each other's child. Example: if A has 6 atoms, B has 4
     * inside A and C has 2 inside B, A collects B and C. A contained group with more atoms than
     * its container throws MolFormatException.
     */
    public static void setSgroupParentSgroups(Molecule mol) throws IOException {
        List v = new ArrayList();
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup gi = mol.getSgroup(i);
            if (gi.getType() == 10) {
                continue;
            }
            int ni = gi.getAtomCount();
            v.clear();

            for (int j = 0; j < mol.getSgroupCount(); j++) {
                if (j == i) {
                    continue;
                }
                Sgroup gj = mol.getSgroup(j);
                int nj = gj.getAtomCount();
                if (gi.containsAllAtomsOf(gj)) {
                    if (nj < ni || (nj == ni && j < i)) {
                          v.add(gj);
                    }
                    else if (nj > ni) {
                        throw new MolFormatException("a parent S-group has smaller number of atoms than its child");
                    }
                }
            }
            if (v.size() == 0) {
                continue;
            }
            setSgroupParentSgroups(gi, v);
        }
    }


    /**
     * Drops each candidate that lies inside another candidate, so only direct children remain. In
     * the example, C lies inside B and is removed, so A adopts only B, and C is linked when B is
     * processed. Removing an entry before j shifts the list, hence the j decrement. A candidate
     * that already has a parent is left alone, so the first container processed keeps it.
     */
    private static void setSgroupParentSgroups(Sgroup gi, List v) throws IOException {
        for (int j = 0; j < v.size(); j++) {
            Sgroup gj = (Sgroup)v.get(j);
            int nj = gj.getAtomCount();

            for (int k = v.size() - 1; k >= 0; k--) {
                if (j == k) {
                    continue;
                }
                Sgroup gk = (Sgroup)v.get(k);
                int nk = gk.getAtomCount();
                if (gj.containsAllAtomsOf(gk)) {
                    if (nk > nj) {
                        throw new IOException("a parent S-group does not have greater number of atoms than its child");
                    }
                    v.remove(k);
                    if (k < j) {
                        j--;
                    }
                }
            }
        }

        for (int j = 0; j < v.size(); j++) {
            Sgroup gj = (Sgroup)v.get(j);
            if (gj.getParentSgroup() == null) {
                gi.addChildSgroup(gj);
            }
        }
    }

    /**
     * Adds any child S-group that its parent molecule does not list yet. When that molecule is
     * mol, the added groups raise the count and are visited by the same loop.
     */
    public static void reparentEmptySgroups(Molecule mol){
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            Molecule parentMol = sg.getParentMolecule();
            for (int j = 0; j < sg.getChildSgroupCount(); j++) {
                if(parentMol.indexOf(sg.getChildSgroup(j)) == -1)
                    parentMol.addSgroup(sg.getChildSgroup(j), true);
            }
        }
    }

}

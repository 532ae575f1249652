package beldetia.marvin.io.formats.name.nameimport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;

public class Hydrogenizator {

    /**
     * From a list of atoms, create and handle hydrogens in order to achieve valences.
     * @param atomList list of atoms, which have a broken valence (it is suggested)
     * that hydrogens can be added
     */
    public static void addHydrogens(ArrayList atomList) {

        // A special case adjusts hydrogens by itself, and the general logic is skipped.
        if (hasSpecialCases(atomList)) {
            return;
        }

        // A single atom gets one hydrogen: its aromatic bonds become single if it has any;
        // otherwise an implicit hydrogen is removed if present, and a multiple bond is lowered if
        // not.
        if (atomList.size() == 1) {
            MolAtom atom = (MolAtom) atomList.get(0);
            // aromatic atoms has first priority
            ArrayList bondlist = getAromaticBonds(atom);
            if (!bondlist.isEmpty()) {
                setAromBondsToSingle(bondlist);
            } else {
                // valence check to terminal hydrogens
                int hcount;
                if ((hcount = atom.getImplicitHcount()) > 0) {
                    atom.setImplicitHcount(hcount - 1);
                } else {
                    decreaseDoubleOrTripleBonds(atom);
                }
            }
            return;
        }
        ArrayList l = new ArrayList();
        for (int i = 0; i < atomList.size(); i++) {
            MolAtom atom = (MolAtom) atomList.get(i);
            // aromatic atoms has first priority
            ArrayList list = getAromaticBonds(atom);
            if (list.isEmpty()) {

                decreaseDoubleOrTripleBonds(atom);
            } else {
                l.addAll(list);
            }
        }
        // Aromatic bonds from all atoms are collected and set to single together, after the
        // non-aromatic atoms are handled.
        setAromBondsToSingle(l);
    }

    private static void setAromBondsToSingle(ArrayList bondlist) {
        for (int i = 0; i < bondlist.size(); i++) {
            ((MolBond) bondlist.get(i)).setType(MolBond.SINGLE);
        }
    }

    /**
     * The reverse of <code>addHydrogens()</code>
     */
    public static void remHydrogens(ArrayList atomList) {
        ArrayList list = new ArrayList();
        list.addAll(atomList);
        // Atoms are consumed in bonded pairs, and each pair's shared bond order is raised by one;
        // an atom with no remaining neighbour in the list is dropped unchanged.
        while (!list.isEmpty()) {
            MolAtom atom = (MolAtom) list.get(0);
            list.remove(0);
            int index = findNeighbouringAtom(atom, list);
            if (index > -1) {
                // note: possibly a multiple bond of toluol was already upgraded before...
                MolBond bond = (MolBond)atom.getEdgeTo((MolAtom) list.get(index));
                increaseBondType(bond);
                list.remove(index);
            }
        }
    }

    /**
     * Special cases where even atom valences look good, but they are not.
     */
    private static boolean hasSpecialCases(ArrayList atomList) {
        MolAtom atom = null;

        // single N, P, As, Bi or Sb atom with aromatic bonds: it gets an
        // extra implicit hydrogen instead.
        if (atomList.size() == 1 &&
                (atom = (MolAtom) atomList.get(0)).getSymbol().matches("^.*(N|P|As|Bi|Sb).*$") &&
                !getAromaticBonds(atom).isEmpty()) {
            atom.setImplicitHcount(atom.getImplicitHcount() + 1);
            return true;
        }
        return false;
    }

    /**
     * Raise hydrogenation level by setting aromatic bonds to single bonds, or
     * else by lowering the order of the highest multiple bond by one.
     */
    private static void decreaseDoubleOrTripleBonds(MolAtom atom) {
        MolBond bond = getMaxNonAromaticBond(atom);
        ArrayList list = getAromaticBonds(atom);
        if (!list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                ((MolBond) list.get(i)).setType(MolBond.SINGLE);
            }
        // highest multiple-bond downgrade
        } else if (bond != null &&
                list.size() == 0 &&
                bond.getType() > MolBond.SINGLE) {
            bond.setType(bond.getType() - 1);
        }
    }

    private static MolBond getMaxNonAromaticBond(MolAtom atom) {
        MolBond bond = null;
        int type = -1;
        for (int i = 0; i < atom.getBondCount(); i++) {
            MolBond b = atom.getBond(i);
            // Bonds of type AROMATIC or higher are ignored; for equal types, the first bond found
            // is kept.
            if (b.getType() > type && b.getType() < MolBond.AROMATIC) {
                type = b.getType();
                bond = b;
            }
        }
        return bond;
    }

    private static ArrayList getAromaticBonds(MolAtom atom) {
        ArrayList list = new ArrayList();
        for (int i = 0; i < atom.getBondCount(); i++) {
            MolBond b = atom.getBond(i);
            if (b.getType() == MolBond.AROMATIC) {
                list.add(b);
            }
        }
        return list;
    }

    private static int findNeighbouringAtom(MolAtom atom, ArrayList list) {
        for (int i = 0; i < list.size(); i++) {
            MolAtom atom2 = (MolAtom) list.get(i);
            if (atom.isBoundTo(atom2)) {
                return i;
            }
        }
        return -1;
    }

    private static void increaseBondType(MolBond bond) {
        switch (bond.getType()) {
            case MolBond.SINGLE:
            case MolBond.DOUBLE:
                bond.setType(bond.getType() + 1);
                break;
            // An aromatic bond turns every aromatic bond of both of its atoms into a double bond.
            case MolBond.AROMATIC: {
                MolAtom atom = bond.getAtom1();
                ArrayList list = getAromaticBonds(atom);
                for (int i = 0; i < list.size(); i++){
                    ((MolBond)list.get(i)).setType(MolBond.DOUBLE);
                }
                atom = bond.getAtom2();
                list = getAromaticBonds(atom);
                for (int i = 0; i < list.size(); i++){
                    ((MolBond)list.get(i)).setType(MolBond.DOUBLE);
                }
            }
        }
    }

    /**
     * Collects the atoms to hydrogenize into <code>list</code> and adds
     * hydrogens to them with <code>addHydrogens()</code>.
     * Returns false if there are too many candidate atoms.
     */
    public static boolean addHydrogens(Molecule mol, int mul, ArrayList list) {
        // Zero indicated hydrogens is a no-op that counts as success.
        if (mul == 0) {
            return true;
        }
        list.addAll(getAtomsToHydrogenize(mol, mul));
        // too much indicated hydrogens?
        if (list.size() > mul + 2) {
            return false;
        }
        addHydrogens(list);
        return true;
    }


    /**
     * The reverse of <code>addHydrogens(mol,hydrogens, list)</code>
     */
    public static boolean remHydrogens(Molecule mol, int mul) {
        if (mul == 0) {
            return true;
        }
        ArrayList list = getAtomsTodeHydrogenize(mol);
        // Removal succeeds only if exactly mul atoms carry implicit hydrogens.
        if (list.size() != mul) {
            return false;
        }
        remHydrogens(list);
        return true;
    }

    /** Returns the maximum bond type (<code>MolBond.SINGLE,..., MolBond.AROMATIC</code>)
     *  among the bonds of the given atom.
     */
    private static int getMaxBondType(MolAtom atom) {
        int type = 0;
        int t;
        for (int i = 0; i < atom.getBondCount(); i++) {
            if ( (t = atom.getBond(i).getType()) > type) {
                type = t;
            }
        }
        return type;
    }

    /**
     * Returns the atoms having a multiple or aromatic bond, except oxygens and
     * three-connected nitrogens. These are added as well if the total number of
     * atoms equals <code>mul</code>.
     */
    private static ArrayList getAtomsToHydrogenize(Molecule mol, int mul) {
        ArrayList atomList = new ArrayList();
        ArrayList optionalList = new ArrayList(); // oxygens and three-connected nitrogens

        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom atom = mol.getAtom(i);
            if (atom.getSymbol().equals("O") ||
                    (atom.getSymbol().equals("N") && atom.getBondCount() == 3)) {
                optionalList.add(atom);
            } else {
                if (getMaxBondType(atom) > MolBond.SINGLE) {
                    atomList.add(atom);
                }
            }
        }
        // Oxygens and three-connected nitrogens are included only when, together with the other
        // atoms, they account for exactly mul atoms.
        if (atomList.size() + optionalList.size() == mul) {
            atomList.addAll(optionalList);
        }
        return atomList;
    }

    /**
     * Returns atoms with one of more indicated hydrogens.
     */
    private static ArrayList getAtomsTodeHydrogenize(Molecule mol) {
        ArrayList atomList = new ArrayList();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom atom = mol.getAtom(i);
            if (atom.getImplicitHcount() > 0) {
                atomList.add(atom);
            }
        }
        return atomList;
    }

}

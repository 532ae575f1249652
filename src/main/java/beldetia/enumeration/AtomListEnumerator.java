package beldetia.enumeration;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Enumerates the elements of the first marked atom list of a molecule: each generated
 * structure has the list atom replaced by one element of the list.
 */
public class AtomListEnumerator extends MolEnumerator {
    private Molecule mol = null;
    /** Index of the enumerated list atom, -1 if there is none. */
    private int listAtom = -1;
    private int[] list = null;
    private int listIndex = 0;

    public AtomListEnumerator() {
    }

    public AtomListEnumerator(Molecule molP) {
        setMol(molP);
    }

    private static int findAtomList(Molecule molP) {
        for (int i = 0; i < molP.getAtomCount(); i++) {
            MolAtom a = molP.getAtom(i);
            if (isMarkedAtom(a) && a.getAtno() == 110 && a.getList() != null && a.getList().length > 0) {
                return i;
            }
        }
        return -1;
    }

    public void setMol(Molecule molP) {
        mol = molP;
        listIndex = 0;
        listAtom = molP == null ? -1 : findAtomList(molP);
        list = listAtom == -1 ? null : molP.getAtom(listAtom).getList();
    }

    public Object clone() {
        return (AtomListEnumerator) super.clone();
    }

    protected boolean hasMoreElements0() {
        return listAtom != -1 && listIndex < list.length;
    }

    protected Molecule nextElement0(boolean random) {
        if (listAtom == -1 || (!random && !hasMoreElements0())) {
            return null;
        }
        int select = random ? (int) (Math.random() * list.length) : listIndex++;
        Molecule outmol = mol.cloneMolecule();
        MolAtom a = outmol.getAtom(listAtom);
        a.setList(null);
        a.setAtno(list[select]);
        if (getEnumCodeNeeded()) {
            addMarkushCodeToMolecule(outmol, "A" + (a.getQPropAsInt("EnumIndex") + 1) + ":" + (select + 1));
        }
        return outmol;
    }
}

package beldetia.enumeration;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Enumerates the bond types of the first marked query bond (bond list) of a molecule,
 * e.g. a "single or double" bond gives a single and a double bonded structure.
 * The generated bond is a plain bond of the selected type.
 */
public class BondListEnumerator extends MolEnumerator {

    /** Bond types of each bond type code. */
    static final int[][] BOND_TYPES = ExpansionUtil.BOND_TYPES;

    Molecule mol = null;
    /** Index of the enumerated bond, -1 if there is none. */
    int listBond = -1;
    int[] bondTypes = null;
    int typeIndex = 0;

    public BondListEnumerator() {
    }

    public BondListEnumerator(Molecule molP) {
        setMol(molP);
    }

    /**
     * Picks the first query bond, by index, whose ends are both marked. Returns -1 if none
     * qualifies.
     */
    int findBondList(Molecule molP) {
        int count = molP.getBondCount();
        for (int i = 0; i < count; i++) {
            MolBond mb = molP.getBond(i);
            if (isMarkedAtom(mb.getAtom1()) && isMarkedAtom(mb.getAtom2()) && mb.isQuery()) {
                return i;
            }
        }
        return -1;
    }

    int[] getBondTypes(MolBond bond) {
        return BOND_TYPES[bond.getType() & 15];
    }

    public void setMol(Molecule molP) {
        mol = molP;
        typeIndex = 0;
        listBond = molP == null ? -1 : findBondList(molP);
        bondTypes = listBond == -1 ? null : getBondTypes(molP.getBond(listBond));
    }

    public Object clone() {
        return (BondListEnumerator) super.clone();
    }

    protected boolean hasMoreElements0() {
        return listBond != -1 && typeIndex < bondTypes.length;
    }

    protected Molecule nextElement0(boolean random) {
        if (listBond == -1 || (!random && !hasMoreElements0())) {
            return null;
        }
        return generateOutMol(random);
    }

    // helper function replaces the listed bond by a plain bond of the selected type
    Molecule generateOutMol(boolean random) {
        Molecule outmol = mol.cloneMolecule();
        int select = random ? (int) (Math.random() * bondTypes.length) : typeIndex++;
        MolBond mb = outmol.getBond(listBond);
        // Topology (ring/chain) bits are query features, so they are dropped with the query string.
        MolBond b = new MolBond(mb.getAtom1(), mb.getAtom2(), mb.getFlags() & ~MolBond.TOPOLOGY_MASK);
        b.setType(bondTypes[select]);
        outmol.removeEdge(mb);
        outmol.add(b);
        if (getEnumCodeNeeded()) {
            addMarkushCodeToMolecule(outmol, "B" + (b.getAtom1().getQPropAsInt("EnumIndex") + 1) + "-" + (b.getAtom2().getQPropAsInt("EnumIndex") + 1) + ":" + (select + 1));
        }
        return outmol;
    }
}

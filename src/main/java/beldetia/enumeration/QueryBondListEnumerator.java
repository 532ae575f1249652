package beldetia.enumeration;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.QueryBond;

/** Enumerates the possible bond types of a marked query bond which does not
 * have a query string. The generated bonds get the NONAROMATIC query string.
*/
public class QueryBondListEnumerator extends BondListEnumerator {

    /**
     * Picks the first bond, by index, whose ends are both marked and which is a query bond without
     * a query string. Returns -1 if none qualifies.
     */
    int findBondList(Molecule molP) {
        int count = molP.getBondCount();
        for(int i=0; i<count; i++) {
            MolBond mb = molP.getBond(i);
            if (isMarkedAtom( mb.getAtom1() ) && isMarkedAtom( mb.getAtom2() ) &&
                mb.isQuery() && mb.getQuerystr() == null) {
                return i;
            }
        }
        return -1;
    }

  /** Creates a new (empty) QueryBondListEnumerator
    *
    */
    public QueryBondListEnumerator() {
    }

  /** Creates a QueryBondListEnumerator for a marked molP input molecule.
    *
    * @param molP the input molecule
    */
    public QueryBondListEnumerator(Molecule molP) {
        setMol(molP);
    }

    /** Creates a clone of this enumerator.
      */
    public Object clone()   {
        return (QueryBondListEnumerator)super.clone();
    }


    // helper function replaces the listed bond by a query bond of the selected type
    Molecule generateOutMol(boolean random) {
        Molecule outmol = mol.cloneMolecule();

        int select;
        if(random) {
            // Uniform choice among bondTypes.
            select = (int)(Math.random()*bondTypes.length);
        } else {
            select = typeIndex++;
        }

        MolBond mb = outmol.getBond(listBond);
        // Bond flags carry over, and only the type and query string change.
        QueryBond qb = new QueryBond(mb.getAtom1(),mb.getAtom2(),mb.getFlags());
        qb.setType(bondTypes[select]);
        // With a query string set, the bond no longer matches findBondList, so a later pass over
        // this output skips it.
        qb.setQuerystr("NONAROMATIC");
        outmol.removeEdge(mb);
        outmol.add(qb);
        return outmol;
    }

    int[]getBondTypes(MolBond bond) {
        int t = bond.getType();
        // Type 0 expands to a fixed list, and other types use the BOND_TYPES table.
        if (t == 0) {
            return new int[] { 1, 2, 3, 4, 9 };
        }
        return BOND_TYPES[t];
    }

}

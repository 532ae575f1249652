package beldetia.sss.search.bracket;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.util.ArrayTools;

public class PolymerizationUtil {

    /** NULL means it is not captured yet */
    int[] tr2Or = null;

    /** The store of the original atoms.
     * Values in the tr2Or array are indices into this array */
    MolAtom[] atoms = null;

    /**
     * Resets the cached map, records the original atoms, converts every eligible Sgroup to a
     * repeating unit with star atoms, then builds the transformed-to-original atom map.
     */
    public void polymerize(Molecule mol) {
        tr2Or = null;

        // store the original atoms
        storeOrigAtoms(mol);

        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);

            if (!isSgroupPolimerizable(sg)) {
                continue;
            }

            if (transform(mol, i)) {
                // A successful transform removes the Sgroup at i and appends the new one at the
                // end, so the same index is checked again.
                i--;
            }
        }
        getMap(mol);
    }

    private boolean isSgroupPolimerizable(Sgroup sg) {
        if (sg.getType() == 3) {
            return true;
        }

        int type = sg.getType();
        // Types 11 and 2 qualify only when no bond crosses the Sgroup border; type 3 always
        // qualifies.
        if ((type != 11 && type != 2) || sg.findCrossingBonds().length != 0) { // Not Polimerisable yet
            return false;
        }
        return true;
    }

    /**
     * Return the map from the atom indices of the transformed molecule to the
     * indices of the original atoms.
     * Atoms that were added during the transformation get nonMapableVal.
     */
    public int[] getMap(Molecule mol) {
        if (tr2Or != null) {
            return tr2Or;
        }

        // Atoms added during the transformation (the star atoms) get this value in the map.
        int nonMapableVal = Integer.MIN_VALUE + 3;
        tr2Or = ArrayTools.initArrayAndFill(tr2Or, mol.getAtomCount(), nonMapableVal);

        if (atoms == null) {
            return tr2Or;
        }

        for (int i = 0; i < atoms.length; i++) {
            // Removed atoms are no longer in the molecule and keep the non-mappable value.
            int trIdx = mol.indexOf(atoms[i]);
            if (trIdx != -1) {
                tr2Or[trIdx] = i;
            }
        }
        return tr2Or;
    }

    /**
     * Store the original atoms of the molecule
     * @param mol
     */
    private void storeOrigAtoms(Molecule mol) {
        atoms = new MolAtom[mol.getAtomCount()];

        for (int i = 0; i < mol.getAtomCount(); i++) {
            atoms[i] = mol.getAtom(i);
        }
    }

    /**
     * A terminal C=C is tried first and the exit-atom route only if none is found; returns true
     * when the Sgroup was replaced.
     */
    private boolean transform(Molecule mol, int i) {
        boolean classChanged = false;

        Sgroup sg = mol.getSgroup(i);

        // the atoms where the star atoms will be attached
        MolAtom[] borderAtoms = transformDoubleBond(sg);

        if (borderAtoms == null) {
            borderAtoms = transformExit(mol, sg);
        }

        if (borderAtoms != null) {
            changeClass(mol, i);
            classChanged = true;

            // changeClass appends the new repeating unit last, so its index is the last one.
            i = mol.getSgroupCount() - 1;
            // connect the added SRU with the structure again
            addStarAtoms(mol, i, borderAtoms);
        }
        return classChanged;
    }

    /**
     * Change Sgroup class to repeating units
     */
    private void changeClass(Molecule mol, int sgInd) {
        Sgroup sg = mol.getSgroup(sgInd);

        // new Sgroup
        RepeatingUnitSgroup rsg = new RepeatingUnitSgroup(mol, 2);
        rsg.setConnectivity(sg.getConnectivity());
        rsg.setSubscript("n");

        // copy the atoms to the new one
        for (int i = 0; i < sg.getAtomCount(); i++) {
            rsg.add(sg.getAtom(i));
        }

        // set the new Sgroup to parent
        if (sg.getParentSgroup() != null) {
            Sgroup parentSg = sg.getParentSgroup();
            parentSg.addChildSgroup(rsg);
        }

        // add the new Sgroup and remove the old one
        mol.addSgroup(rsg, true);
        mol.ungroupSgroup(sg);
    }

    /**
     * Connect star atoms to the given atoms and add them to the parent sgroup
     * if there is one
     * @param mol
     * @param sgInd
     * @param borderAtoms
     */
    private void addStarAtoms(Molecule mol, int sgInd, MolAtom[] borderAtoms) {
        Sgroup sg = mol.getSgroup(sgInd);

        Sgroup pSg = null;
        if (sg.getParentSgroup() != null) {
            pSg = sg.getParentSgroup();
        }
        // number of any atom
        final int starNum = MolAtom.numOf("*");

        for (int i = 0; i < borderAtoms.length; i++) {
            // Each border atom gets its own star atom, so a two-atom border yields two new atoms.
            MolAtom starA = new MolAtom(starNum);
            MolBond bond = new MolBond(starA, borderAtoms[i]);

            mol.add(starA);
            mol.add(bond);

            // add the atom to the parent sgroup if there is one
            if (pSg != null) {
                pSg.add(starA);
            }
        }
    }

    private MolAtom[] transformExit(Molecule mol, Sgroup sg) {

        MolAtom acceptorA = findTerminal(sg, true);
        if (acceptorA == null) {
            return null;
        }

        MolAtom donorA = findTerminal(sg, false);
        if (donorA == null || donorA == acceptorA) { // try to find a nitrogen with implicit hydrogen
            donorA = findInnerDonor(sg);

            if (donorA == null) {
                return null;
            }
        }

        // The acceptor is terminal with one single bond, so bond 0 leads to its only neighbour.
        MolAtom acceptorNeigh = acceptorA.getBond(0).getOtherAtom(acceptorA);
        // The acceptor atom leaves the molecule; its former neighbour becomes a border atom.
        mol.removeNode(acceptorA);

        // return the donor atom and the neighbor of the removed acceptor atom
        MolAtom[] ret = {donorA, acceptorNeigh};

        return ret;
    }

    // works for one N
    private MolAtom findInnerDonor(Sgroup sg) {
        // N
        int[] donorTypes = {7};

        // Only the first nitrogen with at least one implicit hydrogen is returned.
        for (int i = 0; i < sg.getAtomCount(); i++) {
            MolAtom atom = sg.getAtom(i);
            int atNo = atom.getAtno();

            if (ArrayTools.foundInArray(donorTypes, atNo)) {
                if (atom.getImplicitHcount() >= 1) {
                    return atom;
                }
            }
        }

        return null;
    }

    /**
     * Return a terminal acceptor or donor atom connected by a single bond,
     * or a terminal single bonded oxygen if none is found
     */
    private MolAtom findTerminal(Sgroup sg, boolean acceptor) {
        // Cl
        int[] acceptorTypes = {17};
        // N, S
        int[] donorTypes = {7, 16};

        int[] neededTypes = (acceptor) ? acceptorTypes : donorTypes;

        // terminal atom of the needed type in the given Sgroup
        for (int i = 0; i < sg.getAtomCount(); i++) {
            MolAtom atom = sg.getAtom(i);
            int atNo = atom.getAtno();

            if (ArrayTools.foundInArray(neededTypes, atNo)) {
                // Terminal means exactly one bond, and that bond must be single.
                if (atom.getBondCount() == 1 && atom.getBond(0).getType() == 1) {
                    return atom;
                }
            }
        }

        // if nothing is found then try to find an oxygen
        for (int i = 0; i < sg.getAtomCount(); i++) {
            MolAtom atom = sg.getAtom(i);
            int atNo = atom.getAtno();

            if (atNo == 8) {
                if (atom.getBondCount() == 1 && atom.getBond(0).getType() == 1) {
                    return atom;
                }
            }
        }

        return null;
    }

    /**
     * Find a terminal C=C double bond in the sgroup, change it to a single bond
     * and return its two atoms as attachment points
     * @param rsg
     */
    private MolAtom[] transformDoubleBond(Sgroup rsg) {
        for (int i = 0; i < rsg.getAtomCount(); i++) {
            MolAtom atom = rsg.getAtom(i);
            if (atom.getAtno() != 6 || atom.getBondCount() != 1) {
                continue;
            }
            MolBond bond = atom.getBond(0);

            if (bond.getType() != 2) {
                continue;
            }
            if (bond.getOtherAtom(atom).getAtno() != 6) {
                continue; // only C=C bonds
            }
            // The C=C becomes single and its two carbons become the attachment points for the star
            // atoms.
            bond.setType(1);

            MolAtom[] ret = {bond.getAtom1(), bond.getAtom2()};
            return ret;
        }
        return null;
    }

    public int getOrigAtomNum()   {
        if (atoms == null)  {
            return 0;
        }
        return atoms.length;
    }
}

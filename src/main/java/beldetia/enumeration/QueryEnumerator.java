package beldetia.enumeration;

import beldetia.sss.search.AtomRearranger;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Enumerator class that enumerates query molecules.
 * Pseudo X atoms are turned into halogen atom lists, then query atoms
 * and query bonds are selected for enumeration by this Enumerator.
 */
public class QueryEnumerator extends CombinationEnumerator {
    private final long ENUM_MAX = 100L;
    private final int CHOOSE = -1;
    private final int NOT_SELECTED = 0;
    private final int DONT_CHOOSE = -2;

    private int[] rollback = null;
    private long enumNo;


    protected QueryEnumerator() {}

    public QueryEnumerator(Molecule molP) {
        this.setMol(molP);
    }

    @Override
    public Object clone() {
        return (QueryEnumerator)super.clone();
    }

    @Override
    protected void setFeatures(int features) {
        // The feature set is fixed; the argument is ignored.
        super.setFeatures(1040);
    }

    @Override
    public void setMol(Molecule molP) {
        Molecule markedMol = chooseToEnumerate(molP);
        super.setMol(markedMol);
        super.setFeatures(1040);
    }

    @Override
    public boolean hasMoreElements0() {
        // A count of 1 or less means nothing was selected for enumeration, so no elements are
        // produced.
        return super.hasMoreElements0() && enumNo>1;
    }

    /**
     * Marks atoms at positions where more than one atom has to be put
     * when creating products. Pseudo atoms X are converted to halogen
     * atom lists during the selection.
     * @param molP query atoms and bond with more than 1 query property.
     * @return molecule with Markush atoms marked with "CHOOSE",
     * which will be substituted by only one atom.
     */
    private Molecule chooseToEnumerate(Molecule molP) {
        ExpansionCounter ec = new ExpansionCounter();
        ec.setLicenseEnvironment("FreeMarkushEnumerationForInternalUseLicenseEnvironment");
        ec.anyQueryBond = true;
        enumNo = 1;

        Molecule qmol = molP.cloneMolecule();
        final int atomCount = qmol.getAtomCount();
        MolAtom atoms[] = qmol.getAtomArray();

        int found = 0;
        for (int i=0; i<atomCount; ++i) {
            if (isCandidate(atoms[i]))
                ++found;
            else if (atoms[i].getAtno() == 112)
                atoms[i].setQProp("MARKED", DONT_CHOOSE);
            else
                atoms[i].setQProp("MARKED", NOT_SELECTED);
        }

        if (found > 0) {
            AtomRearranger ar = new AtomRearranger(qmol);

            int[][] cand = new int[found][3];
            found = 0;
            for (int i=0; i<atomCount; ++i) {
                if (isMarkedAtom(atoms[i])) {
                    cand[found][0] = i; // index
                    cand[found][1] = atoms[i].getList().length;
                    // Key that orders candidates: list length times the rearranger's type
                    // probability for code 110, scaled by 10000 before truncation to int, so small
                    // probabilities still separate. Example: a 4-element list with probability
                    // 0.25 gives 4*0.25*10000 = 10000.
                    cand[found][2] = (int)(cand[found][1]*ar.getAtomTypeProb(110, atoms[i])*10000);
                    ++found;
                    atoms[i].setQProp("MARKED", NOT_SELECTED);
                }
            }

            // bubblesort by key2, then by key1 (query property length) in ascending order
            // trying to set property CHOOSE for atoms with lower key2 first, then for lower key1
            for (int i=cand.length-1; i>=1; --i) {
                for (int j=0; j<i; ++j) {
                    if (cand[j][2] > cand[j+1][2] ||
                           (cand[j][2] == cand[j+1][2] && cand[j][1] > cand[j+1][1])) {
                        swap(cand[j], cand[j+1]);
                    }
                }
            }

            // Atoms are tried cheapest first; each is kept as CHOOSE only while the recounted
            // expansion number stays within ENUM_MAX, otherwise the neighbours it marked are
            // undone and, if still too many, the atom itself is excluded.
            for (int i=0; i<found && enumNo<ENUM_MAX; ++i) {
                atoms[cand[i][0]].setQProp("MARKED", CHOOSE);

                this.markBondsImplicitly(atoms[cand[i][0]]);

                try {
                    enumNo = this.getEnumCount(qmol, ec);
                    if (enumNo > ENUM_MAX) {
                        // rollback holds the count at index 0 and the neighbour atom indexes after
                        // it, as filled by markBondsImplicitly for this candidate.
                        for (int j=1; j<=rollback[0]; ++j) {
                            ((MolAtom)qmol.getNode(rollback[j])).setQProp("MARKED", NOT_SELECTED);
                        }
                        enumNo = this.getEnumCount(qmol, ec);
                    }
                    if (enumNo > ENUM_MAX) {
                        atoms[cand[i][0]].setQProp("MARKED", DONT_CHOOSE);
                        enumNo = this.getEnumCount(qmol, ec);
                    }
                } catch (ExpansionCounter.ArithmeticOverflowException ex) {
                    ex.printStackTrace();
                } catch (ExpansionException ex) {
                    ex.printStackTrace();
                }
            }
        }

        MolBond[] bonds = qmol.getBondArray();
        final int bondCount = bonds.length;
        // Index 0 holds how many query bonds were collected; entries 1..n hold bond indexes, so
        // the arrays are one longer than the bond count.
        int[] ind_bonds = new int[bondCount+1];
        int[] len_bonds = new int[bondCount+1]; // max distinct choice numbers for the bond

        // select query bonds
        for (int j=0; j<bondCount; ++j) {
            if (isCandidate(bonds[j])) {
                int count = toCount(bonds[j].getType());
                if (count>1) {
                    ++ind_bonds[0];
                    ind_bonds[ind_bonds[0]] = j;
                    len_bonds[ind_bonds[0]] = count;
                }
            }
        }

        // bubble sort by len_bonds
        for (int i=ind_bonds[0]; i>=2; --i) {
            for (int j=1; j<i; ++j) {
                if (len_bonds[j] > len_bonds[j+1]) {
                    swap(len_bonds, j);
                    swap(ind_bonds, j);
                }
            }
        }

        for (int i=1; i<=ind_bonds[0] && enumNo<ENUM_MAX; ++i) {
            // A bond is marked only if the current count times its choice count stays within
            // ENUM_MAX, e.g. enumNo 30 with 2 choices gives 60 and is allowed; otherwise one end
            // is excluded.
            if (this.choosableBond(bonds[ind_bonds[i]]) &&
                    enumNo*len_bonds[i]<=ENUM_MAX) {
                this.markBond(bonds[ind_bonds[i]]);
            } else {
                this.unmarkBond(bonds[ind_bonds[i]]);
            }

            try {
                enumNo = this.getEnumCount(qmol, ec);
            } catch (ExpansionCounter.ArithmeticOverflowException ex) {
                ex.printStackTrace();
            } catch (ExpansionException ex) {
                ex.printStackTrace();
            }
        }

        return qmol;
    }

    private long getEnumCount(Molecule qmol, ExpansionCounter ec) throws ExpansionException {
        ec.setMolecule(qmol);
        return ec.countExpansions();
    }

    /**
     * Swaps the arrays element by element, so both must have at least second.length elements.
     */
    private void swap(int[] first, int[] second) {
        for (int i=0; i<second.length; ++i) {
            final int temp = first[i];
            first[i] = second[i];
            second[i] = temp;
        }
    }

    private void swap(int[] array, int i) {
        final int temp = array[i];
        array[i] = array[i+1];
        array[i+1] = temp;
    }

    /**
     * Marks the not yet selected neighbours connected by query bonds
     * and records their indexes in <code>rollback</code>.
     * @param atom marked atom
     */
    private void markBondsImplicitly(MolAtom atom) {
        final int bondCount = atom.getBondCount();
        // Reallocated on every call, so it only describes the neighbours of the most recently
        // marked atom.
        rollback = new int[bondCount+1];
        for (int i=bondCount-1; i>=0; --i) {
            if (atom.getBond(i).isQuery()) {
                MolAtom neigh = atom.getBond(i).getOtherAtom(atom);
                // Only neighbours with atomic number up to 109 and still NOT_SELECTED are marked,
                // so list atoms and already decided atoms are left alone.
                if (neigh.getAtno()<=109
                        && neigh.getQPropAsInt("MARKED") == NOT_SELECTED) {
                    neigh.setQProp("MARKED", CHOOSE);
                    ++rollback[0];
                    rollback[rollback[0]] = neigh.getParent().indexOf(neigh);
                }
            }
        }
    }


    /**
     * Checks whether the atom is an atom list that can be chosen.
     * A pseudo atom X is converted to a halogen atom list.
     * @param atom atom to check
     * @return true if this atom could be chosen
     */
    private boolean isCandidate(MolAtom atom) {
        // An X pseudo atom is rewritten in place to the list code 110 with four elements, so the
        // cloned molecule changes before it is counted.
        if (atom.isPseudo() && atom.getAliasstr().equalsIgnoreCase("X")) {
            atom.setAtno(110);
            atom.setList(new int[]{9, 17, 35, 53});
            atom.setAliasstr("");
            return true;
        } else if (atom.getAtno() != 110) {
            return false;
        }
        final int[] list = atom.getList();
        for (int j=list.length-1; j>=0; --j) {
            // Lists containing 6 or 1 are excluded from choosing and marked DONT_CHOOSE as a side
            // effect.
            if (list[j] == 6 || list[j] == 1) {
                atom.setQProp("MARKED", DONT_CHOOSE);
                return false;
            }
        }
        return true;
    }


    /**
     * @param bond bond with no or multiple query property
     * @return true if this bond could be chosen
     */
    private boolean isCandidate(MolBond bond) {
        if (bond.getType() == 0) {
            return false;
        }
        if (this.choosableBond(bond) && bond.isQuery()) {
            return true;
        }
        return false;
    }

    private boolean choosableBond(MolBond bond) {
        final int a1 = bond.getAtom1().getQPropAsInt("MARKED");
        final int a2 = bond.getAtom2().getQPropAsInt("MARKED");
        // A bond is not choosable when either end is excluded or both ends are already chosen.
        if (a1 == DONT_CHOOSE || a2 == DONT_CHOOSE || (a1 == CHOOSE && a2 == CHOOSE))
            return false;
        return true;
    }

    private void markBond(MolBond bond) {
        if (this.choosableBond(bond)) {
            bond.getAtom1().setQProp("MARKED", CHOOSE);
            bond.getAtom2().setQProp("MARKED", CHOOSE);
        }
    }

    private void unmarkBond(MolBond bond) {
        final MolAtom a1 = bond.getAtom1();
        // The first atom is excluded only when it is still NOT_SELECTED; otherwise the second atom
        // is excluded.
        if (a1.getQPropAsInt("MARKED") == 0) {
            a1.setQProp("MARKED", DONT_CHOOSE);
            return;
        }
        bond.getAtom2().setQProp("MARKED", DONT_CHOOSE);
    }


    private int toCount(int bondType) {
        switch (bondType) {
            // Type 0 counts as 5 choices, types 5 to 7 as 2, and every other type as 1, which is
            // never enumerated.
            case 0:
                return 5;
            case 5:
            case 6:
            case 7:
                return 2;
            default:
                return 1;
        }
    }
}

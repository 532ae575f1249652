package beldetia.checkers;

import beldetia.struc.MoleculeGraph;

public class ValenceChecker extends AtomChecker {

    private MoleculeGraph molcopy;

    @Override
    public boolean checkAtom(int atom) {
        // The valence is evaluated on the copy, so checking never changes the molecule that is
        // being checked.
        molcopy.getAtom(atom).valenceCheck();
        if (molcopy.getAtom(atom).hasValenceError()) {
            atomStatus[atom] = 1;
            return false;
        }
        atomStatus[atom] = -1;
        return true;
    }

    @Override
    public String description() {
        int c = 0;
        for(int i = 0; i < atomStatus.length; i++) {
            if (atomStatus[i] > 0) c++;
        }
        if (c == 0) return "No valence error detected.";
        else if (c == 1) return "An atom has valence error.";
        else return c + " atoms detected with valence errors.";
    }

    @Override
    public boolean repairAtom(int atom) {
        if (atomStatus[atom] == 0) this.checkAtom(atom);
        if (atomStatus[atom] < 0) return true;
        mol.getAtom(atom).valenceCheck();
        // Explicit hydrogens are removed only from positive atoms that pass the valence check on
        // the original molecule.
        if (!mol.getAtom(atom).hasValenceError() && mol.getAtom(atom).getCharge() > 0) {
            for(int i = mol.getNeighborCount(atom) - 1; i >= 0; i--) {
                if (mol.getAtom(mol.getNeighbor(atom,i)).getAtno() == 1) {
                    // Removing a neighbour shifts the later neighbour indices, so the neighbours
                    // are visited from the last to the first.
                    mol.removeNode(mol.getAtom(mol.getNeighbor(atom,i)));
                }
            }
        }
        if (!mol.getAtom(atom).hasValenceError()) {
            atomStatus[atom] = -1;
            return true;
        } else return false;
    }

    @Override
    public void setMolecule(MoleculeGraph mol) {
        super.setMolecule(mol);
        // the check runs on a copy, so hydrogens removed by a repair do not lose data
        molcopy = (MoleculeGraph) mol.clone();
    }
}

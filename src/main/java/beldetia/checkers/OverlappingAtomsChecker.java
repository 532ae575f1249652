/*
 * Flags atoms that lie closer together than a distance limit, measured as the straight-line
 * distance of their x, y and z coordinates. Results go into the inherited atomStatus array, where
 * 1 marks an atom in a too-close pair and -1 an atom found clear. Repair cleans the coordinates of
 * the whole molecule, clears the statuses and checks again, so repairing one atom repairs them
 * all.
 */
package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

public class OverlappingAtomsChecker extends AtomChecker {

    private double distanceLimit;

    @Override
    public boolean check() {
        boolean result = true;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            for (int j = i + 1; j < mol.getAtomCount(); j++) {
                if (distance(i,j) < distanceLimit) {
                    atomStatus[i] = 1;
                    atomStatus[j] = 1;
                    result = false;
                }
            }
            // When the outer loop leaves atom i, every pair containing i has been tested: earlier
            // atoms were paired with it as j, and later atoms are paired with it here. A status
            // still at 0 therefore means the atom is clear.
            if (atomStatus[i] == 0) atomStatus[i] = -1;
        }
        return result;
    }
    
    @Override
    public boolean checkAtom(int atom) {
        boolean result = true;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            // The loop also visits the atom itself, which is skipped when comparing distances.
            if (i != atom && distance(atom,i) < distanceLimit) {
                atomStatus[atom] = 1;
                atomStatus[i] = 1;
                result = false;
            }
            if (atomStatus[i] == 0) atomStatus[i] = -1;
        }
        return result;
    }
    
    @Override
    public String description() {
        int c = 0;
        for(int i = 0; i < atomStatus.length; i++) {
            if (atomStatus[i] > 0) c++;
        }
        if (c == 0) return "No overlapping atoms detected.";
        else return c + " overlapping atoms detected.";
    }
    
    private double distance(int atom1, int atom2) {
        MolAtom a1 = mol.getAtom(atom1);
        MolAtom a2 = mol.getAtom(atom2);
        return Math.sqrt((a1.getX()-a2.getX())*(a1.getX()-a2.getX()) + (a1.getY()-a2.getY())*(a1.getY()-a2.getY()) + (a1.getZ()-a2.getZ())*(a1.getZ()-a2.getZ()));
    }

    @Override
    public boolean repair() {
        mol.clean(mol.getDim(),null);
        // Without this, atoms marked 1 before the clean would stay 1, because check only
        // overwrites statuses that are still 0.
        reset();
        return check();
    }

    @Override
    public boolean repairAtom(int atom) {
        return repair();
    }
    
    @Override
    public void setMolecule(MoleculeGraph mol) {
        // default minimal distance between two atoms
        setMolecule(mol,0.46199999999999997);
    }
    
    public void setMolecule(MoleculeGraph mol, double distanceLimit) {
        super.setMolecule(mol);
        this.distanceLimit = distanceLimit;
    }

}

package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * An R group atom of a structure: an unspecified group bonded to the atoms of the given locants,
 * as in a multiplied amine without its substituents.
 */
public class RGroup {

    /** the atomic number of R group atoms in the molecule model */
    private static final int RGROUP_ATNO = 115;

    private int id;

    private ArrayList<int[]> neighbours = new ArrayList<int[]>();

    public RGroup(int id) {
        this.id = id;
    }

    /**
     * Adds a neighbour: the atom of the locant, bonded with the given bond order.
     */
    public void addNeighbour(int locant, int order) {
        neighbours.add(new int[] {locant, order});
    }

    /**
     * Adds the R atom to the molecule of the structure and bonds it to its neighbours.
     */
    void connect(Structure struc, Molecule mol) {
        MolAtom r = new MolAtom(RGROUP_ATNO);
        r.setRgroup(id);
        mol.add(r);
        for (int i = 0; i < neighbours.size(); i++) {
            int[] n = neighbours.get(i);
            Util.addBond(mol, r, mol.getAtom(struc.getAtomIndex(n[0])), n[1]);
        }
    }
}

package beldetia.enumeration;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.util.Enumeration;

/** Enumerates all possible double/triple or combined bond between theatoms of marked multicenter common grouped nodes.
*/
public class MultiBondEnumerator extends MolEnumerator {

    /** Iterates over the atom pairs and bond types a bond of a multicenter S-group can be replaced with.
    */
    private static class MultiBond implements Enumeration {
        int      []  atomIndexes1    = null;
        int      []  atomIndexes2    = null;
        int      []  types           = null;

        int             bondIndex = -1;

        MultiBond ( Molecule mol,MolAtom a1, MulticenterSgroup msg1, MolAtom a2, MulticenterSgroup msg2, int i) {
            // An end outside a multicenter S-group contributes only itself, so that side of the
            // bond stays fixed.
            MolAtom[] atoms1 = ( msg1==null ) ? new MolAtom[]{a1} : msg1.getAtomArray();
            MolAtom[] atoms2 = ( msg2==null ) ? new MolAtom[]{a2} : msg2.getAtomArray();
            atomIndexes1 = getAtomIndexes (mol, atoms1);
            atomIndexes2 = getAtomIndexes (mol, atoms2);
            // The allowed replacement types are looked up by the original bond type.
            types = ExpansionUtil.BOND_TYPES[ mol.getBond(i).getType() ];
            bondIndex = i;
        }


        private static int[] getAtomIndexes(Molecule mol, MolAtom[] atoms) {
            int[] indexes = new int[atoms.length];
            for(int i=0; i<atoms.length; i++) {
                indexes[i] = mol.indexOf(atoms[i]);
            }
            return indexes;
        }

        //index1 indicates the iteration status
        private int index1= 0;
        private int index2= 0;
        private int typeIndex= 0;

        public boolean hasMoreElements() {
            return index1 < atomIndexes1.length;
        }

        /**
         * Each result is {first atom index, second atom index, bond type}. The type varies
         * fastest, then the second-side atom, then the first-side atom. For example, 2 and 3 atoms
         * with 2 types give 12 results.
         */
        public Object nextElement() {
            // Returns null after the last combination instead of throwing.
            if (index1==atomIndexes1.length) {
                return null;
            }
            int[] res = new int[] { atomIndexes1[index1], atomIndexes2[index2], types[typeIndex] };

            typeIndex ++;
            if (typeIndex == types.length) {
                typeIndex = 0;
                index2 ++;
                if (index2 == atomIndexes2.length) {
                    index2 = 0;
                    index1++;

                }
            }
            return res;
        }

        /**
         * Each component is drawn uniformly and independently, so every combination is equally
         * likely.
         */
        public int[] randomElement() {
            int i1 = (int)(Math.random()*atomIndexes1.length);
            int i2 = (int)(Math.random()*atomIndexes2.length);
            int t = (int)(Math.random()*types.length);
            return new int[] { atomIndexes1[i1], atomIndexes2[i2], types[t] };
        }

    }


    private Molecule mol = null;
    private MultiBond multiBond = null;

    private static MultiBond findMultiBond(Molecule molP) {
        int count = molP.getBondCount();
        for(int i=0; i<count; i++) {
            MolBond mb = molP.getBond(i);
            MolAtom a1 = mb.getAtom1();
            MolAtom a2 = mb.getAtom2();
            // Only the first bond, by index, qualifies: one end must have getAtno() 118, both ends
            // must be marked, and the type must not be 9.
            boolean isM1 = a1.getAtno() == 118;
            boolean isM2 = a2.getAtno() == 118;
            if ((isM1 || isM2) && isMarkedAtom(a1) && isMarkedAtom(a2) && mb.getType() != 9) {
                // The S-group is looked up only for an end whose atomic number is 118.
                MulticenterSgroup msg1 = isM1 ? molP.findContainingMulticenterSgroup(a1) : null;
                MulticenterSgroup msg2 = isM2 ? molP.findContainingMulticenterSgroup(a2) : null;
                return new MultiBond( molP,  a1, msg1, a2, msg2, i) ;
            }
        }
        return null;
    }


  /** Creates a new (empty) MultiBondEnumerator
    *
    */
    public MultiBondEnumerator()    {
    }

  /** Creates a MultiBondEnumerator for a marked molP input molecule.
    *
    * @param molP the input molecule (a molecule which contains multicenter atom(s))
    */
    public MultiBondEnumerator(Molecule molP) {
        setMol(molP);
    }

    public void setMol(Molecule molP) {
        mol = molP;
        // multiBond stays null when no bond qualifies, and hasMoreElements0 then reports false.
        multiBond = findMultiBond(mol);
    }

    /** Creates a clone of this enumerator. The probe molecule and the
      * multi bond iteration state are shared with the parent (not cloned).
      */
    public Object clone() {
        MultiBondEnumerator mbe = (MultiBondEnumerator)super.clone();
        mbe.mol = mol;
        mbe.multiBond = multiBond;
        return mbe;
    }

    /** Answers whether there exists a not yet generated structures
      * @return true if there are not yet generated positional variations
      */
    protected boolean hasMoreElements0() {
        return multiBond != null ?
            multiBond.hasMoreElements() : false;
    }

    /** Generates the next positional variants of the multicenter grouped atom
      * @return next positional variation
      */
    protected Molecule nextElement0(boolean random) {
        if ( multiBond == null || ( !random && !hasMoreElements0() ) ) return null;

        Molecule outMol = generateOutMol(random);

        return outMol;
    }

    //replaces the multicenter bond by a concrete bond and deletes the emptied multicenter nodes - helper function
    private Molecule generateOutMol(boolean random) {
        Molecule outmol = mol.cloneMolecule();
        // The indexes were taken from mol, and the clone is not yet edited, so they address the
        // matching atoms here.
        int[] data = random ? multiBond.randomElement() : (int[])multiBond.nextElement();
        MolBond newBond = new MolBond(outmol.getAtom(data[0]), outmol.getAtom(data[1]));
        newBond.setType(data[2]);

        MolBond oldBond = outmol.getBond(multiBond.bondIndex);
        MolAtom atom1 = oldBond.getAtom1();
        MolAtom atom2 = oldBond.getAtom2();
        outmol.removeEdge(oldBond);
        // The new bond is added before the edge counts are read, so its end atoms are never
        // treated as emptied.
        outmol.add(newBond);
        // An end with no bonds left after the swap has its containing multicenter S-group
        // ungrouped and is removed.
        boolean isMSG1 = atom1.getEdgeCount()==0;
        boolean isMSG2 = atom2.getEdgeCount()==0;

        if (isMSG1) {
            Sgroup msg = outmol.findContainingMulticenterSgroup(atom1);
            outmol.ungroupSgroup(msg);
            outmol.removeNode(atom1);
        }
        if (isMSG2) {
            Sgroup msg = outmol.findContainingMulticenterSgroup(atom2);
            outmol.ungroupSgroup(msg);
            outmol.removeNode(atom2);
        }

        //CODE FEATURE
        if (getEnumCodeNeeded()) {
            String enumCode;
            // One "old:new" EnumIndex+1 pair is written for each emptied end, joined by "-" when
            // both ends were emptied. For example, EnumIndex 2 replaced by 4 gives "PV3:5".
            if (isMSG1) {
                if (isMSG2) {
                    enumCode = ("PV" + (oldBond.getAtom1().getQPropAsInt( "EnumIndex" ) + 1)) + "-" + (oldBond.getAtom2().getQPropAsInt( "EnumIndex" ) + 1) + ":" + (newBond.getAtom1().getQPropAsInt( "EnumIndex" ) + 1) + "-" + (newBond.getAtom2().getQPropAsInt( "EnumIndex" ) + 1);
                }
                else {
                    enumCode = ("PV" + (oldBond.getAtom1().getQPropAsInt( "EnumIndex" ) + 1)) + ":" + (newBond.getAtom1().getQPropAsInt( "EnumIndex" ) + 1);
                }
            }
            else {
                enumCode = ("PV" + (oldBond.getAtom2().getQPropAsInt( "EnumIndex" ) + 1)) + ":" + (newBond.getAtom2().getQPropAsInt( "EnumIndex" ) + 1);
            }
            addMarkushCodeToMolecule(outmol, enumCode);
        }
        //END CODE

        return outmol;
    }

}

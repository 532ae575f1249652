/*
 * Models a Hantzsch-Widman ring from its ring size, aromaticity and the parsed hetero atoms. The
 * constructor turns each hetero atom into a HeteroAtom substituent carrying its locant and any
 * nonstandard valence. The ring itself is written as a carbon-only SMILES ring that getMol parses
 * into a Molecule. The static getRingType reads the ring size and saturation from a name ending
 * token.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.lex.data.EndingToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;

public class HantzschWidmanSystem
        extends Structure {

    private int ringSize;

    private boolean aromatic;

    /**
     * Holds the hetero atoms as passed in; cloneStructure clones these originals, while
     * substituentList gets the converted HeteroAtom copies.
     */
    private ArrayList<Structure> heteroAtoms = new ArrayList<Structure>();

    public HantzschWidmanSystem(int ringSize,
            ArrayList<Structure> heteroAtoms, boolean aromatic) {
        this.ringSize = ringSize;
        this.aromatic = aromatic;

        this.heteroAtoms.addAll(heteroAtoms);
        for (int i = 0; i < heteroAtoms.size(); i++) {
            // Each element must be a SimpleStructure with a locant in its parent, or the cast or
            // getLocant(0) fails; only the first locant and first nonstandard valence are carried
            // over.
            SimpleStructure smi = (SimpleStructure) heteroAtoms.get(i);
            HeteroAtom atom = new HeteroAtom(smi.getValue());
            if (smi.nonStdValence != null && smi.nonStdValence.size() > 0) {
                atom.nonStdValence.tryAddLocant(smi.nonStdValence.getLocant(0));
            }
            atom.setLocantInParent(smi.getLocantInParent().getLocant(0));
            substituentList.add(atom);
        }
    }

    @Override
    public boolean checkSyntax(ArrayList<Token> tokenlist) {
        return true;
    }

    /**
     * @return a new ring system built from clones of the hetero atoms
     */
    @Override
    public Structure cloneStructure() {
        ArrayList<Structure> list = new ArrayList<Structure>();
        for (int i = 0; i < heteroAtoms.size(); i++) {
            list.add(heteroAtoms.get(i).cloneStructure());
        }
        HantzschWidmanSystem newStructure = new HantzschWidmanSystem(ringSize,
                list, aromatic);
        cloneProperties(newStructure);
        return newStructure;
    }

    @Override
    protected Molecule getMol()
            throws IOException {
        // The molecule is read from the carbon-only ring string, so the hetero atoms do not appear
        // in it here.
        String smiles = toSmiles();
        Molecule mol = new Molecule();
        readMol(smiles, mol);
        return mol;
    }

    @Override
    protected Structure getStructure(int i) {
        return this;
    }

    @Override
    protected String printValue() {
        return toSmiles();
    }

    /**
     * @return smiles
     */
    @Override
    protected String toSmiles() {
        // Gives a ring of ringSize carbons: for size 5 the loop adds three C, giving C1CCCC1, or
        // c1cccc1 when aromatic; sizes below 2 still give C1C1.
        String smi = "C1";
        for (int i = 0; i < ringSize - 2; i++) {
            smi += "C";
        }
        smi += "C1";
        if (aromatic) {
            smi = smi.toLowerCase();
        }
        return smi;
    }

    /** 
     * Determines the ring size and saturation from the ending.
     *
     * @param ending ending token
     * 
     * @return ring size at index 0, saturation (1 saturated, 0 unsaturated) at index 1, -1 if unknown
     */
    public static int[] getRingType(EndingToken ending) {
        // Each entry stays -1 when no prefix or suffix below matches.
        int[] type = new int[]{- 1, - 1};

        if (ending.getName().startsWith("ir")) {
            type[0] = 3;
        }
        else if (ending.getName().startsWith("et")) {
            type[0] = 4;
        }
        else if (ending.getName().startsWith("ol")) {
            type[0] = 5;
        }
        else if (ending.getName().startsWith("in") || ending.equalsName("ane")) {
            type[0] = 6;
        }
        else if (ending.getName().startsWith("ep")) {
            type[0] = 7;
        }
        else if (ending.getName().startsWith("oc")) {
            type[0] = 8;
        }
        else if (ending.getName().startsWith("on")) {
            type[0] = 9;
        }
        else if (ending.getName().startsWith("ec")) {
            type[0] = 10;
        }

        // Saturated endings are tested first because idine also ends with ine; for example olane
        // gives {5, 1} and ine gives {6, 0}.
        if (ending.getName().endsWith("ane") ||
                ending.getName().endsWith("an") ||
                ending.getName().endsWith("idine") ||
                ending.getName().endsWith("idin")) {
            type[1] = 1;
        }
        else if (ending.getName().endsWith("ine") ||
                ending.getName().endsWith("in") ||
                ending.equalsName("irene") ||
                ending.equalsName("ete") ||
                ending.equalsName("ole")) {
            type[1] = 0;
        }

        return type;
    }
}

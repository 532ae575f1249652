/*
 * Builds a benzene ring fused to a five-, six- or seven-membered ring, chosen by the type
 * constant, as a SimpleStructure made from a fixed labelled SMILES template. The constructor hangs
 * each hetero atom on that template at its locant and keeps its own list of them so cloneStructure
 * can rebuild the same system. Printing, SMILES output and molecule building go through the
 * template structure. For the five-membered type only, getMol adjusts bond types around an oxygen
 * at locant 1 or 3 before aromatizing.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.NonStdValenceLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;

public class BenzoFusedSystem extends Structure {
    /**
     * Ring templates; the label list after the bar travels with the SMILES into both the
     * SimpleStructure and setAtomMap in the constructor.
     */
    private final static String BENZO5 = "c12cccc1cccc2 |$701;1;2;3;301;4;5;6;7$|";
    private final static String BENZO6 = "c12ccccc1cccc2 |$801;1;2;3;4;401;5;6;7;8$|";
    private final static String BENZO7 = "c12cccccc1cccc2 |$901;1;2;3;4;5;501;6;7;8;9$|";

    /**
     * Each type value equals the size of the ring fused to benzene; any other value makes
     * getBasicSmiles return an empty string.
     */
    public final static int BENZOOLE = 5;
    public final static int BENZOINE = 6;
    public final static int BENZOEPINE = 7;

    private Structure basicStruc = null;
    private ArrayList<Structure> heteroAtoms = new ArrayList<Structure>();
    private int type;

    /**
     * heteroAtomList and locants are read in parallel by index, so locants needs at least one
     * entry per hetero atom, and every list entry must be a HeteroAtom or the cast fails.
     */
    public BenzoFusedSystem(int type, ArrayList<Structure> heteroAtomList, LocantList locants) {
        this.type = type;
        basicStruc = new SimpleStructure(getBasicSmiles(), "benzofused");
        for (int i = 0; i < heteroAtomList.size(); i++) {
            HeteroAtom atom = (HeteroAtom) heteroAtomList.get(i);
            atom.setLocantInParent(locants.getLocant(i));
            // The hetero atom becomes a substituent of the template structure, while heteroAtoms
            // keeps a second reference for cloning.
            basicStruc.addSubstituent(atom);
            heteroAtoms.add(atom);
            // Non-standard valence locants are also recorded on this structure's own nonStdValence
            // list.
            if(locants.getLocant(i) instanceof NonStdValenceLocant) 
            	nonStdValence.tryAddLocant(locants.getLocant(i));
        }
        setAtomMap(getBasicSmiles());
        basicStruc.parent = this;
    }

    private String getBasicSmiles() {
        String smiles = "";
        switch (type) {
        case BENZOOLE:
            smiles = BENZO5;
            break;
        case BENZOINE:
            smiles = BENZO6;
            break;
        case BENZOEPINE:
            smiles = BENZO7;
            break;
        default:
            break;
        }
        return smiles;
    }

    protected String printValue() {
        return basicStruc.printValue();
    }

    public boolean checkSyntax(ArrayList<Token> tokenlist) {
        return true;
    }

    public Structure cloneStructure() {
        ArrayList<Structure> cloneList = new ArrayList<Structure>();
        LocantList cloneLocants = new LocantList();
        for (int i = 0; i < heteroAtoms.size(); i++) {
            HeteroAtom atom = (HeteroAtom) heteroAtoms.get(i);
            cloneList.add(atom.cloneStructure());
            // Only the first locant of each atom is carried over, which rebuilds the same parallel
            // lists the constructor expects.
            cloneLocants.tryAddLocant(atom.getLocantInParent().getLocant(0));
        }
        BenzoFusedSystem newStructure = new BenzoFusedSystem(type, cloneList,
                cloneLocants);
        cloneProperties(newStructure);
        return newStructure;
    }

    protected Molecule getMol() throws IOException {
        Molecule mol = basicStruc.buildMolecule();
        if (type == BENZOOLE) {
            int index = -1;
            // With oxygen at locant 1, setBondsType is asked for type 1 at locants 1 and 3 and the
            // 2–3 bond becomes type 2; index marks that this branch ran.
            if (setBonds(mol, 1)) {
                setBondsType(mol, 3, 1);
                ((MolBond) mol.getAtom(getAtomIndex(2)).getEdgeTo(
                        mol.getAtom(getAtomIndex(3)))).setType(2);
                index = 1;
            }
            // setBonds is evaluated before the index test, so with oxygen at both 1 and 3 locant 3
            // is still passed to setBondsType, but the 1–2 double bond is placed only when locant
            // 1 was not oxygen.
            if (setBonds(mol, 3) && index < 0) {
                setBondsType(mol, 1, 1);
                ((MolBond) mol.getAtom(getAtomIndex(1)).getEdgeTo(
                        mol.getAtom(getAtomIndex(2)))).setType(2);
            }
            mol.aromatize();
        }
        return mol;
    }

    protected void setNitrogenHydrogens(Molecule mol, int count,
            ArrayList<MolAtom> atomlist) {
    }

    /**
     * Passes type 1 for the atom at this locant to setBondsType only when that atom's symbol is O,
     * ignoring case, and reports whether it did.
     */
    private boolean setBonds(Molecule mol, int index) {
        if (mol.getAtom(getAtomIndex(index)).getSymbol().equalsIgnoreCase("O")) {
            setBondsType(mol, index, 1);
            return true;

        }
        return false;
    }

    protected String toSmiles() {
        return basicStruc.toSmiles();
    }

    protected Structure getStructure(int index) {
        return this;
    }

}

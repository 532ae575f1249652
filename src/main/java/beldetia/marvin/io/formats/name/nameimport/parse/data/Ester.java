/*
 * Joins an acid part to one or more basic parts by bonding a hydroxyl-like atom of the acid to a
 * locant on each basic part. The one-part constructor takes over the basic part's atom map and
 * substituents, while the list constructor leaves basic null, which getMol uses to choose the
 * multi-ester path. getHydroxyIndex remembers the atoms it has returned, so successive calls hand
 * out different acid atoms, one per basic part. Stereo data from every part is gathered before
 * addStereoData3 applies it to the finished molecule.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.io.IOException;
import java.util.ArrayList;

public class Ester extends Structure {
    Structure acid;
    Structure basic;
    ArrayList<Structure> basics = new ArrayList<Structure>();
    /**
     * Acid atom indices already returned by getHydroxyIndex; never cleared here.
     */
    IntVector hydroxyAtoms = new IntVector();

    public Ester(Structure acid, Structure basic) {
        this.acid = acid;
        this.basic = basic;
        atomMap = basic.atomMap;
        basics.add(basic);
        substituentList.addAll(basic.substituentList);
        // The substituents are moved rather than shared: the ester now owns them and the basic
        // part is left with an empty list.
        this.basic.substituentList = new ArrayList<Structure>();
    }

    public Ester(Structure acid, ArrayList<Structure> basic) {
        this.acid = acid;
        basics.addAll(basic);
        // Locant lookups on this ester use the first basic part's numbering; basic stays null.
        atomMap = basic.get(0).atomMap;
    }

    public boolean checkSyntax(ArrayList<Token> tokenlist) {
        return true;
    }

    public Structure cloneStructure() {
        Ester newStructure = new Ester(acid.cloneStructure(), basic
                .cloneStructure());
        cloneProperties(newStructure);
        return newStructure;
    }

    protected Molecule getMol() throws IOException {
        Molecule molecule = new Molecule();
        if (basic == null) {
            molecule = getMolOfMultiEster();
        } else {
            molecule = basic.buildMolecule();
            addAcidGroup(molecule);
            stereoData.addAll(basic.stereoData);
        }
        stereoData.addAll(acid.stereoData);
        addStereoData3(stereoData, molecule);

        return molecule;
    }


    private Molecule getMolOfMultiEster() {
        Molecule molecule = acid.buildMolecule();
        for (int i = 0; i < basics.size(); i++) {
            Molecule m = basics.get(i).buildMolecule();
            molecule.fuse(m);
            int index = 1;
            if (acid.getLocantInParent() != null
                    && acid.getLocantInParent().size() > i)
                index = Math
                        .max(acid.getLocantInParent().getLocant(i).getValue(),
                                1);
            MolAtom atom1 = m.getAtom(basics.get(i)
                    .getAtomIndex(index));
            // Each call to getHydroxyIndex records its result, so with two basic parts and an acid
            // with two acid hydroxyls each part bonds to a different one.
            MolAtom atom2 = acid.buildMolecule().getAtom(getHydroxyIndex());
            molecule.add(new MolBond(atom1, atom2));
            stereoData.addAll(basics.get(i).stereoData);
        }
        return molecule;
    }

    private void addAcidGroup(Molecule molecule) {
        molecule.fuse(acid.buildMolecule());

        // The acid's first locant names the atom on the basic part, looked up through the atom map
        // taken from it in the constructor; with no locant, locant 1 is used.
        int index = acid.getLocantInParent() == null ? 1 : acid
                .getLocantInParent().getLocant(0).getValue();
        MolAtom atom1 = molecule.getAtom(getAtomIndex(index));
        MolAtom atom2 = acid.buildMolecule().getAtom(
                getHydroxyIndex());
        molecule.add(new MolBond(atom1, atom2));
    }

    /**
     * Scans the acid's atoms for one whose symbol occurs in the string (O, S, Se, Te) with exactly
     * one implicit hydrogen. It prefers an unused atom whose neighbour has at most three bonds,
     * all single except at least one double bond to another such atom; for acetic acid CC(=O)O the
     * final O qualifies through its carbon's C=O bond. The first such unused atom is returned at
     * once. Otherwise the last unused candidate seen is recorded and returned, or -1 if none,
     * which is not recorded.
     */
    private int getHydroxyIndex() {
        Molecule m = acid.buildMolecule();
        String symbols = "OSeSTe";
        int index = -1;
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom atom = m.getAtom(i);
            if (symbols.indexOf(atom.getSymbol()) > -1
                    && atom.getImplicitHcount() == 1) {
                MolAtom batom = atom.getBond(0).getOtherAtom(atom);
                if (batom.getBondCount() <= 3) {
                    boolean canbeacid = true;
                    boolean hasdoublebond = false;
                    for (int j = 0; j < batom.getBondCount() && canbeacid; j++) {
                        if (batom.getBond(j).getType() == 2) {
                            MolAtom oatom = batom.getBond(j).getOtherAtom(
                                    batom);
                            canbeacid = symbols
                                    .indexOf(oatom.getSymbol()) > -1;
                            hasdoublebond = true;
                        } else if (batom.getBond(j).getType() != MolBond.SINGLE)
                            canbeacid = false;
                    }
                    // Without any double bond the neighbour is not an acid carbon, so the atom
                    // only stays a fallback candidate.
                    canbeacid = canbeacid & hasdoublebond;
                    if (canbeacid && !hydroxyAtoms.contains(i)) {
                        hydroxyAtoms.add(i);
                        return i;
                    }
                }
                if (!hydroxyAtoms.contains(i))
                    index = i;
            }
        }
        if (index > -1)
            hydroxyAtoms.add(index);
        return index;
    }

    protected Structure getStructure(int index) {
        return this;
    }

    protected String printValue() {
        // Only the first basic part is printed, so multi-ester output shows one basic part and the
        // acid, separated by a tab.
        return basics.get(0).printValue() + "\t" + acid.printValue();
    }


    protected String toSmiles() {
        Molecule molecule = getMolecule();
        return molecule.toFormat("smiles");
    }
}

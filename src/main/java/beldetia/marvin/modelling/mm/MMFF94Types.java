package beldetia.marvin.modelling.mm;

import beldetia.formats.MolImporter;
import beldetia.marvin.modules.CommonStructureSearch;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * This class performs atom type assignment with a set of SMARTS queries.
 *
 *  Atom type numbers are calculated using the following formula: AtomicNumber * 100 + xx (xx is the MMFF built in atom type)
 *
 */
public class MMFF94Types {
    /**
     * Type code per atom is the atomic number times 100 plus the MMFF type, for example carbon
     * type 3 gives 6*100+3 = 603. A bare atomic number means no specific type was found.
     */
    private int[] atomTypes = null;

    private Molecule mol = null;

    private MolAtom[] atoms = null;
    
    

    private int isReadyFlags;
    private int isReallyReady;
    private CommonStructureSearch structureSearch = new CommonStructureSearch();
    private boolean verbose = true;


    public MMFF94Types() {
    }

    /**
     * Hydrogenize runs first so the explicit hydrogens are in the atom array that the masks and
     * indices refer to.
     */
    public MMFF94Types(Molecule mol) {
        this.mol = mol;
        this.mol.hydrogenize(true);
        atoms = mol.getAtomArray();
        // One bit per atom. An int shift uses only the low five bits of its count, so from 32
        // atoms on the flags share bits and the mask is all ones.
        isReallyReady = mol.getAtomArray().length >= 32 ? -1 : (1 << mol.getAtomArray().length) - 1;
        structureSearch.setSSSMode(true);
        structureSearch.setTarget(mol); //molecule to be serached in
        isReadyFlags=0;
    }

    /**
     * Same setup as the constructor, so one instance can be reused across molecules.
     */
    public void setMol(Molecule mol) {
        this.mol = mol;
        this.mol.hydrogenize(true);
        atoms = mol.getAtomArray();
        isReallyReady = mol.getAtomArray().length >= 32 ? -1 : (1 << mol.getAtomArray().length) - 1;
        structureSearch.setSSSMode(true);
        structureSearch.setTarget(mol); //molecule to be serached in
        isReadyFlags=0;
    }

    /**
     * @return An integer array contains the atomic number + the built-in MMFF type for every atom. 
     */
    public int[] getAtomTypes() {
        return atomTypes;
    }

    /**
     * Simple function to assign atom type by using a SMARTS pattern.
     * @param smarts the query pattern
     * @param atomIndex index of the atom to type
     * @param ffNo the atom type to set on a match
     * @return false if the pattern could not be imported, true otherwise.
     */
    boolean assignTypeBySmarts(String smarts, int atomIndex, int ffNo) {
        Molecule smartsMol = new Molecule();
        try {
            if (MolImporter.importMol(smarts, smartsMol)) {
                structureSearch.setQuery(smartsMol); //smarts as query
                while (structureSearch.findNext()) {
                    int[] res = structureSearch.getResult();
                    // assign those atoms types which are in resulting matches
                    for (int j = 0; j < res.length; j++) {
                        if (res[j] == atomIndex) {
                            atomTypes[atomIndex] = ffNo;
                            isReadyFlags |= (1 << atomIndex);
                            if (verbose) {
                                // j is the position within the match, not the atom index.
                                System.err.println("Atom type of atom #" + j + " has been set using \"" + smarts + "\"");
                            }
                        }
                    }
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
    /**
     * Assigns an atom type to every atom of the molecule.
     * @return true if every atom got a type.
     */
    boolean assignAllTypes() {
        // Each atom starts at its bare atomic number. The SMARTS calls that follow overwrite it in
        // sequence, so for each atom the last matching pattern wins and the order of the calls
        // sets priority.
        atomTypes = new int[atoms.length];
        for (int i = 0; i < atoms.length; i++) {
            atomTypes[i] = atoms[i].getAtno();
            //HYDROGENS
            if (atomTypes[i] == 1) {
                assignTypeBySmarts("[HP]", i, 112);//Hydrogene on phosphorus
                assignTypeBySmarts("[HS]", i, 112);//Hydrogene on sulfur
                assignTypeBySmarts("[HO]", i, 101);//Hydroxilic H on alkohol, enol or carboxylic acid
                assignTypeBySmarts("[HOC]", i, 101);//Hydroxilic H on alkohol, enol or carboxylic acid
                assignTypeBySmarts("[HOS]", i, 108);//Hydroxilic H on sulfuric acid
                assignTypeBySmarts("[HO+]", i, 111);//Hydroxilic H on oxonium
                assignTypeBySmarts("[HO+(*)*]", i, 110);//Hydroxilic H on oxonium
                assignTypeBySmarts("[HOC=*]", i, 106);
                assignTypeBySmarts("[HO=C]", i, 106);
                assignTypeBySmarts("[HOc1ccccc1]", i, 106);//Hydroxilic H on phenol 
                assignTypeBySmarts("[HN]", i, 102);//Amine hydrogene
                assignTypeBySmarts("[HN=C]", i, 104);
                assignTypeBySmarts("[HN=N]", i, 104);
                assignTypeBySmarts("[HN=C=O]", i, 105);
                assignTypeBySmarts("[HN=C=S]", i, 105);
                assignTypeBySmarts("[HNC(*)=C]", i, 105);
                assignTypeBySmarts("[HNC=N]", i, 105);
                assignTypeBySmarts("[HNN=C]", i, 105);
                assignTypeBySmarts("[HNN=N]", i, 105);
                assignTypeBySmarts("[HNS]", i, 105);//SN hydrogene
                assignTypeBySmarts("[HN#*]", i, 105);
                assignTypeBySmarts("[HN(*)(*)*]", i, 109);//+N hydrogene //dbg
                // The plain "O" pattern matches any oxygen, so it overwrites earlier hydrogen
                // types. Only the two patterns after it can still change the result.
                assignTypeBySmarts("O", i, 107);
                assignTypeBySmarts("[HOC=O]", i, 103);//Hydrogene on oxygene of carboxylic acid
                assignTypeBySmarts("[H-O-P]", i, 103);//Hydrogene on oxygene of P-OH
                // Every branch marks its atom as ready whether or not a pattern matched, so the
                // final check counts atoms visited.
                isReadyFlags |= (1 << i);
            } else if (atomTypes[i] == 6) {
                // Carbon is pre-typed by its count of real bonds before any pattern refinement.
                if (atoms[i].getRealBondCount() == 1) {
                    atomTypes[i] = 610;
                } else if (atoms[i].getRealBondCount() == 2) {
                    atomTypes[i] = 603;
                } else if (atoms[i].getRealBondCount() == 3) {
                    atomTypes[i] = 601;
                    assignTypeBySmarts("[C=S]", i, 602);//dbg
                    assignTypeBySmarts("[C=O]", i, 602);//dbg
                    assignTypeBySmarts("[C=N]", i, 602);//dbg
                    assignTypeBySmarts("[C=P]", i, 602);//dbg
                    assignTypeBySmarts("[C(=O)O-]", i, 608);//dbg
                    assignTypeBySmarts("[C(=S)S-]", i, 608);//dbg

                    assignTypeBySmarts("[C1=CCC1]", i, 606);
                    assignTypeBySmarts("[C1=CC=C1]", i, 606);

                    assignTypeBySmarts("[H2NC(NH2)NH2+]", i, 609);//guanidium
                    assignTypeBySmarts("[NC=N+]", i, 609);//guanidium


                    // An aromatic bond resets the earlier trigonal results to 607. The ring
                    // patterns then refine it: a heteroatom next to the carbon wins over one two
                    // positions away, because those patterns come later.
                    if (atoms[i].hasAromaticBond()) {
                        atomTypes[i] = 607;
                        //////// atom is aromatic and in atoms[i] its neighbours heteroatoms are locations
                        assignTypeBySmarts("[c1****1]", i, 613);//other aromatic
                        assignTypeBySmarts("[c1n**n1+]", i, 614);//aromatic guanidine carbon
                        assignTypeBySmarts("[c1n***1]", i, 611);
                        assignTypeBySmarts("[c1s***1]", i, 611);
                        assignTypeBySmarts("[c1o***1]", i, 611);
                        assignTypeBySmarts("[c1*n**1]", i, 612);
                        assignTypeBySmarts("[c1*s**1]", i, 612);
                        assignTypeBySmarts("[c1*o**1]", i, 612);
                    }
                } else {
                    assignTypeBySmarts("[C1CCC1]", i, 604);//4-ring
                    assignTypeBySmarts("[C1CC1]", i, 605);//3-ring
                }
                isReadyFlags |= (1 << i);
            } else if (atomTypes[i] == 7) {
                if (atoms[i].getRealBondCount() == 4) {
                    atomTypes[i] = 723;
                    if (atoms[i].getCharge() == 1) {
                        atomTypes[i] = 703;
                    }
                } else if (atoms[i].getRealBondCount() == 1) {//CYANIDE-type nitrogene
                    atomTypes[i] = 707;
                    assignTypeBySmarts("[*=N2]", i, 711);
                } else if (atoms[i].getRealBondCount() == 2) {
                    assignTypeBySmarts("[N=C]", i, 701);
                    assignTypeBySmarts("[N=N]", i, 701);
                    assignTypeBySmarts("[N=O]", i, 710);
                    assignTypeBySmarts("[N=S=O]", i, 712);
                    // Terminal atoms are skipped so the cyanide pattern does not overwrite the
                    // azide type.
                    if (!atoms[i].isTerminalAtom()) {//cyanide would replace the azide
                        assignTypeBySmarts("[*=N2]", i, 713);//azide
                        assignTypeBySmarts("[N#C]", i, 718);
                    }

                    // Charge and aromaticity are checked after the patterns and override them,
                    // with aromaticity taking precedence.
                    if (atoms[i].getCharge() == -1) {
                        atomTypes[i] = 719;
                    }
                    if (atoms[i].hasAromaticBond()) {
                        atomTypes[i] = 704;
                        //////// atom is aromatic and in atoms[i] its neighbours heteroatoms are locations
                        assignTypeBySmarts("[n1****1]", i, 705);//"other" aromatic
                        assignTypeBySmarts("[n1****1-]", i, 725);//other aromatic, charged
                        assignTypeBySmarts("[n1n***1]", i, 720);
                        assignTypeBySmarts("[n1o***1]", i, 720);
                        assignTypeBySmarts("[n1s***1]", i, 720);
                        assignTypeBySmarts("[n1*n**1]", i, 721);
                        assignTypeBySmarts("[n1*o**1]", i, 721);
                        assignTypeBySmarts("[n1*s**1]", i, 721);
                    }
                } else {//bondcount=3
                    assignTypeBySmarts("[NC=O]", i, 702);//amide nitrogene
                    assignTypeBySmarts("[NC=S]", i, 702);//thioamide nitrogene
                    assignTypeBySmarts("[NN=C]", i, 702);
                    assignTypeBySmarts("[NN=N]", i, 702);
                    assignTypeBySmarts("[NC=C]", i, 706);//enamine nitrogene
                    assignTypeBySmarts("[NC=N]", i, 706);
                    assignTypeBySmarts("[NC=P]", i, 706);
                    assignTypeBySmarts("[NC#C]", i, 706);
                    assignTypeBySmarts("[NS=O]", i, 708);//sulfinamide
                    assignTypeBySmarts("[NC#N]", i, 708);
                    assignTypeBySmarts("[N=O]", i, 709);//nitroso
                    // This runs after the nitroso pattern, so when the condition holds 722
                    // replaces 709.
                    if (atoms[i].getHybridizationState() == 3) {
                        assignTypeBySmarts("[N=O]", i, 722);//nitro-oxide nitrogene
                    }
                    if (atoms[i].hasAromaticBond()) {
                        assignTypeBySmarts("[n1****1]", i, 726);
                    }
                    // A charged nitrogen discards every neutral result above. The charged patterns
                    // follow, with the guanidinium ones last.
                    if (atoms[i].getCharge() != 0) {
                        atomTypes[i] = 717;
                        assignTypeBySmarts("[N1****1]", i, 727);//aromatic amine. must be after neutral aromatic nitrogene
                        assignTypeBySmarts("[n1cncc1+]", i, 727);//aromatic imidazolium-type, for guanidium, see next line
                        assignTypeBySmarts("[N=C]", i, 714);//guanidium
                        assignTypeBySmarts("[N=N]", i, 714);//guanidium
                        assignTypeBySmarts("[N=CN]", i, 715);//guanidium
                        assignTypeBySmarts("[C(=N)(N)N+]", i, 716);//guanidium
                    }
                }
                isReadyFlags |= (1 << i);
            } else if (atomTypes[i] == 8) {
                if (atoms[i].getRealBondCount() == 3) {
                    atomTypes[i] = 804;
                } else if (atoms[i].getRealBondCount() == 1) {
                    if (atoms[i].getCharge() == -1) {
                        atomTypes[i] = 803;
                    } else if (atoms[i].getCharge() == 0) {
                        assignTypeBySmarts("[C=O]", i, 801);//carbonyle oxygene
                        assignTypeBySmarts("[N=O]", i, 801);
                        assignTypeBySmarts("[S=O]", i, 801);//sulfofid oxygene
                        assignTypeBySmarts("[SO]", i, 802);//sulfo or sulfid oxygene
                        assignTypeBySmarts("[PO]", i, 802);
                        assignTypeBySmarts("[NO]", i, 802);
                    } else {//to get anionic sulfuric acid
                        atomTypes[i] = 802;
                    }
                } else {
                    if (atoms[i].getCharge() == 1) {
                        atomTypes[i] = 805;//oxonium
                    } else {
                        // This matches every oxygen, so any two-bonded neutral oxygen becomes 807
                        // unless the aromatic ring pattern then applies.
                        assignTypeBySmarts("O", i, 807);//water
                        if (atoms[i].hasAromaticBond()) {//aromatic
                            assignTypeBySmarts("[o1****1]", i, 806);
                        }
                    }
                }
                isReadyFlags |= (1 << i);
            } else if (atomTypes[i] == 15) {
                if (atoms[i].getRealBondCount() == 3) {
                    atomTypes[i] = 1501;
                    assignTypeBySmarts("[C=P]", i, 1502);//phosphonium, ylide
                }
                isReadyFlags |= (1 << i);
            } else if (atomTypes[i] == 16) {
                if (atoms[i].getRealBondCount() == 1) {
                    atomTypes[i] = 1605;
                    assignTypeBySmarts("[S=C]", i, 1601);
                } else if (atoms[i].getRealBondCount() == 4) {
                    atomTypes[i] = 1603;
                } else if (atoms[i].getRealBondCount() == 3) {
                    assignTypeBySmarts("[SO2-]", i, 1606);
                    assignTypeBySmarts("[SSO-]", i, 1606);
                    assignTypeBySmarts("[S=C]", i, 1602);
                    assignTypeBySmarts("[S=N]", i, 1602);
                } else {
                    if (atoms[i].hasAromaticBond()) {//aromatic
                        assignTypeBySmarts("[s1****1]", i, 1604);
                    }
                    assignTypeBySmarts("[*=S=O]", i, 1607);//S=O of s-oxide
                }
                isReadyFlags |= (1 << i);
            } else {
                // Other elements keep their atomic number unless the charge or valence checks
                // below change them.
                switch (atomTypes[i]) {
                    case 9://fluoride
                        if (atoms[i].getCharge() != 0) {
                            atomTypes[i] = 901;
                        }
                        isReadyFlags |= (1 << i);
                        break;
                    case 17://chloride
                        if (atoms[i].getCharge() != 0) {
                            atomTypes[i] = 1702;
                        }
                        if (atoms[i].getRealBondCount() == 4) {//anomal valence
                            atomTypes[i] = 1701;
                        }
                        isReadyFlags |= (1 << i);
                        break;
                    case 26://iron
                        if (atoms[i].getCharge() > 2) {
                            atomTypes[i] = 2601;
                        }
                        isReadyFlags |= (1 << i);
                        break;
                    case 29://copper
                        if (atoms[i].getCharge() > 1) {
                            atomTypes[i] = 2901;
                        }
                        isReadyFlags |= (1 << i);
                        break;
                    case 35://bromide
                        if (atoms[i].getCharge() != 0) {
                            atomTypes[i] = 3501;
                        }
                        isReadyFlags |= (1 << i);
                        break;
                    case 53://iodide
                        if (atoms[i].getCharge() != 0) {
                            atomTypes[i] = 5301;
                        }
                        isReadyFlags |= (1 << i);
                        break;
                    default:
                        isReadyFlags |= (1 << i);
                }
            }
        }
        // True only when every bit of the mask is set, meaning every atom was visited.
        if (isReadyFlags == isReallyReady) {
            return true;
        } else {
            return false;
        }
    }
}

/*
 * Fuses two ring structures along one bond, as described by a fusion locant whose first and second
 * values are locants on the left part and whose letter picks a bond on the right part. Before
 * building, indicated hydrogens and non-hetero substituents of the left part are lifted onto the
 * fused system. getMol then builds both molecules, finds the four atoms to join, merges the
 * molecules and removes the right-hand bond before joining the atom pairs with spiro connections,
 * and fuses any extra copies of the left part the same way. Finally the fused molecule is
 * renumbered and its atom map rebuilt, so the parts' own locants are no longer valid for
 * substituents.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameexport.NamingCentral;
import beldetia.marvin.io.formats.name.nameimport.MolNameFormatException;
import beldetia.marvin.io.formats.name.nameimport.lex.data.AzaLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.FusedLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Hydro;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.io.IOException;
import java.util.ArrayList;

public class FusedSystem extends Structure {

    /**
     * Left component of the fusion descriptor; its locants come from numbering's first and second
     * values.
     */
    Structure leftStructure;

    /**
     * Right component; its bond is picked by numbering's letter.
     */
    Structure rightStructure;

    /**
     * First and second give left-part locants and the value holds the bond letter of the right
     * part.
     */
    FusedLocant numbering;

    /**
     * Filled by getFusedAtoms(): left locants at 0 and 1, right locants at 2 and 3, paired 0 with
     * 2 and 1 with 3.
     */
    int[] fusedAtoms;


    /**
     * Molecules built in getMol and read by createFusedSystem to find the atoms to join.
     */
    Molecule leftMolecule;

    Molecule rightMolecule;

    /**
     * Extra parent locants held back by getLocantInParent and handed one at a time to lifted
     * substituents.
     */
    LocantList tmpLocants;

    /** the fusion locants at which further copies of the left part are fused */
    ArrayList<FusedLocant> copies = new ArrayList<FusedLocant>();

    public FusedSystem(Structure leftStructure, Structure rigthStructure,
            FusedLocant numbering) {
        this.leftStructure = leftStructure;
        this.rightStructure = rigthStructure;
        this.numbering = numbering;
        checkStructures();
    }

    public boolean checkSyntax(ArrayList<Token> tokenlist) {
        return true;
    }


    public Structure cloneStructure() {
        Structure leftStructure = this.leftStructure.cloneStructure();
        Structure rightStructure = this.rightStructure.cloneStructure();
        FusedLocant numbering = new FusedLocant(this.numbering.getFirst(),
                this.numbering.getSecond(), this.numbering.getValue());

        FusedSystem newStructure = new FusedSystem(leftStructure,
                rightStructure, numbering);
        // The copy fusion locants themselves are shared with the clone, not copied.
        newStructure.copies.addAll(copies);
        cloneProperties(newStructure);
        return newStructure;
    }

    /**
     * Fuses one more copy of the left part at each fusion locant of the list after the first, as
     * the second benzo at the d of "dibenzo[b,d]furan".
     */
    public void addCopies(LocantList fusion) {
        for (int i = 1; i < fusion.size(); i++) {
            copies.add((FusedLocant) fusion.getLocant(i));
        }
    }

    protected Molecule getMol() throws IOException {

        // Hydrogens and substituents are lifted before buildMolecule so they are placed on the
        // fused system instead of on the left part's own numbering.
        getSubstructureHydrogens(leftStructure);
        getSubstructureSubstituents(leftStructure);
        
        leftMolecule = leftStructure.buildMolecule();
        rightMolecule = rightStructure.buildMolecule();
        getFusedAtoms();
        Molecule molecule = createFusedSystem();
        

        // The fused molecule gets a fresh numbering, which replaces the atom map.
        int[] numbering = NamingCentral.getNumbering(molecule);
        setAtomMap(numbering);

        return molecule;
    }

    protected Structure getStructure(int index) {
        return this;
    }

    protected String printValue() {
        String left = leftStructure.printValue();
        String right = rightStructure.printValue();
        return left + " " + numbering + " " + right;

    }


    protected String toSmiles() {
        return getMolecule().toFormat("smiles");
    }
    
    @Override
    public LocantList getLocantInParent() {
        // With more than one parent locant, all of them are stashed in tmpLocants and the list is
        // reset to empty, so this and later calls return that empty list while
        // getSubstructureSubstituents hands the stashed locants out.
        if (locantInParent != null && locantInParent.size() > 1) {
            tmpLocants = locantInParent;
            locantInParent = new LocantList();
        }
        return super.getLocantInParent();
    }

    // the bond letter ('a', 'b', ...) selects the pair of consecutive ring locants to fuse at
    private int[] getFusedAtoms(char bondindex, Structure struc) {
        // Letter 'a' is index 0, 'b' index 1 and so on; the bond runs between entries index and
        // index+1 of the sorted locants.
        int index = bondindex - 97;

        IntVector atomLocants = getRelevantLocants(struc);

        return new int[] { atomLocants.get(index),
                atomLocants.get(index + 1) };
    }

    private IntVector getRelevantLocants(Structure struc) {
        ArrayList<Integer> locants = new ArrayList<Integer>();
        if (struc.atomMap.isEmpty())
        	struc.buildAtomMap();
        locants.addAll(struc.atomMap.keySet());
        IntVector atomlocants = new IntVector();

        for (int i = 0; i < locants.size(); i++) {
            int loc = locants.get(i).intValue();
            // Keeps plain locants and locants whose last two digits are 01; plain ones are scaled
            // by 100 so that 4 sorts as 400, just before 401. Keys {1, 2, 3, 4, 401, 5} become
            // 100, 200, 300, 400, 401, 500, then back to 1, 2, 3, 4, 401, 5, so letter 'd' gives
            // locants 4 and 401.
            if (loc < 100 || loc % 100 == 1) {
                if (loc < 100)
                    loc = loc * 100;
                atomlocants.add(loc);
            }
        }
        atomlocants.sort();
        for (int i = 0; i < atomlocants.size(); i++) {
            // Scaled plain locants are divided back in place, keeping the sorted order.
            if ((atomlocants.get(i) % 100) == 0) {
                int index = atomlocants.get(i) / 100;
                atomlocants.remove(i);
                atomlocants.add(i, index);
            }
        }

        return atomlocants;
    }

    private Molecule createFusedSystem() {

        Molecule molecule = new Molecule();

        molecule.fuse(leftMolecule);
        molecule.fuse(rightMolecule);

        // Both parts are aromatized before joining, which is why the ring bond is looked up only
        // after this call.
        molecule.aromatize();
        MolAtom left1 = leftMolecule.getAtom(leftStructure
                .getAtomIndex(fusedAtoms[0]));
        MolAtom right1 = rightMolecule.getAtom(rightStructure
                .getAtomIndex(fusedAtoms[2]));

        MolAtom left2 = leftMolecule.getAtom(leftStructure
                .getAtomIndex(fusedAtoms[1]));
        MolAtom right2 = rightMolecule.getAtom(rightStructure
                .getAtomIndex(fusedAtoms[3]));

        // The letter must name an existing bond of the right part, otherwise the numbering is
        // rejected; the two left locants are not checked this way.
        if (right1.isBoundTo(right2)) {
            molecule.removeEdge(right1.getEdgeTo(right2));
            // With the right-hand bond removed, each left fusion atom is joined to its right
            // partner, left first to lower right locant.
            RingUtil.createSpiroConnection(molecule, left1, right1);
            RingUtil.createSpiroConnection(molecule, left2, right2);

        } else
            throw new MolNameFormatException("Invalid fused numbering: "
                    + numbering);
        // Each further copy of the left part is fused the same way at the bond of its letter.
        for (int i = 0; i < copies.size(); i++) {
            Structure copy = leftStructure.cloneStructure();
            Molecule copyMolecule = copy.buildMolecule();
            copyMolecule.aromatize();
            molecule.fuse(copyMolecule);
            // A copy is joined at the bond named by its own letter, using its own first and second
            // locants on the cloned left part.
            int[] fa = getFusedAtoms((char) copies.get(i).getValue(), rightStructure);
            right1 = rightMolecule.getAtom(rightStructure.getAtomIndex(fa[0]));
            right2 = rightMolecule.getAtom(rightStructure.getAtomIndex(fa[1]));
            molecule.removeEdge(right1.getEdgeTo(right2));
            RingUtil.createSpiroConnection(molecule,
                    copyMolecule.getAtom(copy.getAtomIndex(copies.get(i).getFirst())), right1);
            RingUtil.createSpiroConnection(molecule,
                    copyMolecule.getAtom(copy.getAtomIndex(copies.get(i).getSecond())), right2);
        }


        return molecule;
    }

    private void getFusedAtoms() {
        fusedAtoms = new int[4];
        // The left pair comes straight from the fusion locant; only the right pair is resolved
        // through the letter.
        fusedAtoms[0] = (Integer) numbering.getFirst();
        fusedAtoms[1] = (Integer) numbering.getSecond();
        int[] fa = getFusedAtoms((char) numbering.getValue(), rightStructure);
        fusedAtoms[2] = (Integer) fa[0];
        fusedAtoms[3] = (Integer) fa[1];
    }

    /**
     * numbering maps atom index to a raw number; each is turned into a locant in place and stored
     * as locant to atom index, so a repeated locant keeps only the later atom.
     */
    private void setAtomMap(int[] numbering) {
        atomMap.clear();
        for (int i = 0; i < numbering.length; i++) {
            numbering[i] = getLocant(numbering[i]);
            atomMap.put(new Integer(numbering[i]), new Integer(i));
        }

    }
    
    /**
     * Turns a raw number above 100 into a locant: with a hundreds digit the number/10000 gets it
     * as a letter, so 40100 becomes 401, the locant of 4a; when that digit is 0, the quotient is
     * divided by 100 again. Values of 100 or below pass through unchanged.
     */
    private int getLocant(int number) {
        if (number > 100) {
            int letter = (number / 100) % 10;
            int index = number / 10000;
            // With a zero hundreds digit, 3000000 gives index 300, divided again to 3.
            if (letter == 0)
                index = index / 100;
            return letter == 0 ? index : index * 100 + letter;
        }
        return number;
    }

    private void checkStructures() {
        // A von Baeyer part with a single numbering entry is made aromatic; a SimpleStructure part
        // whose name starts with chromen gets a default 1H.
        if (leftStructure instanceof VonBaeyerSystem) 
            toAromatic((VonBaeyerSystem) leftStructure);    
        else if(leftStructure instanceof SimpleStructure) 
            prepareChromene((SimpleStructure)leftStructure); 
        if (rightStructure instanceof VonBaeyerSystem)
            toAromatic((VonBaeyerSystem) rightStructure);
        else if(rightStructure instanceof SimpleStructure) 
            prepareChromene((SimpleStructure)rightStructure);        
        
        // Runs in the constructor, when this system has no parent locant yet: a single locant of
        // the left part moves up to the fused system, and the left part's non-standard valence
        // locants always move up in this branch.
        if (leftStructure.getLocantInParent() != null && getLocantInParent()==null) {
            if (leftStructure.getLocantInParent().size()==1) {
                locantInParent = leftStructure.locantInParent;
                leftStructure.locantInParent = new LocantList();
            }
            nonStdValence.tryAddLocant(leftStructure.nonStdValence);
            leftStructure.nonStdValence = new LocantList();
        }
    }
        

    /**
     * Moves hydroCount minus the number of default hydros, each time taking the one at index 0;
     * with three hydros and one default, two are moved.
     */
    private void getSubstructureHydrogens(Structure substruc) {
        int count = substruc.hydroCount();
        int defHsize = substruc.defaultHydro==null?0:substruc.defaultHydro.size();
        for(int i = defHsize; i<count;i++) {
            Hydro hydro = substruc.getHydro(0);
            addHydro(hydro);
            substruc.removeHydro(0);
        }
    }

    private void getSubstructureSubstituents(Structure substruc) {
        boolean useLocant = false;
        for (int i = 0; i < substruc.substituentCount(); i++) {
            Structure ligand = substruc.getSubstituent(i);
            // Hetero atoms stay on the part because they are part of its ring; every other ligand
            // moves to the fused system, and i steps back after each removal.
            if (!(ligand instanceof HeteroAtom)) {
                addSubstituent(ligand);
                ligand.parent = this;
                substruc.removeSubstituent(i);
                if (ligand.getLocantInParent() == null) {
                    // Stashed locants are used first, in order; once one is used, the fused
                    // system's own first parent locant is no longer given out to later ligands.
                    if (tmpLocants != null && tmpLocants.size() > 0) {
                        ligand.setLocantInParent(tmpLocants
                                .getLocant(0));
                        tmpLocants.removeLocant(0);
                        useLocant = true;
                    } else if (getLocantInParent() != null
                            && !useLocant) {
                        ligand.setLocantInParent(getLocantInParent()
                                .getLocant(0));
                        removeLocant(0);
                    }
                    // A ligand whose locant is an AzaLocant moves on to a parent Amine instead of
                    // staying on the fused system.
                    if(getParent() instanceof Amine && ligand.getLocantInParent()!=null && 
                            ligand.getLocantInParent().getLocant(0) instanceof AzaLocant) {
                        getParent().addSubstituent(ligand);
                        ligand.parent = getParent();
                        removeSubstituent(ligand);
                    }
                }
                i--;
            }
        }
    }

    private void toAromatic(VonBaeyerSystem struc) {
        if (struc.getNumbering().size() == 1) {
            struc.setAromatic(true);
        }
    }
    
    private void prepareChromene(SimpleStructure struc) {
        if(struc.getName().startsWith("chromen")) {
            if(struc.defaultHydro==null) 
                struc.defaultHydro = new ArrayList<Hydro>();   
            // The default 1H is added on every call for a chromene part, and the part's parent is
            // set to this system.
            struc.defaultHydro.add(new Hydro("1H", "1H"));
            struc.parent = this;
        }
    }
}

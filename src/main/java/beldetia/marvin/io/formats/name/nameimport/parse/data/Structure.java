package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.MolNameFormatException;
import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.AzaLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.BondNumber;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Hydro;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.NonStdValenceLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.StereoNumber;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.marvin.io.formats.name.nameimport.parse.StereoCalculator;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * A node of the parsed name: a parent structure with its suffixes (endings), its substituents
 * (prefixes, each a Structure of its own with a locant in this one), hydro prefixes, stereo
 * descriptors and the numbering of its atoms.
 * <p>
 * buildMolecule() makes the molecule of the whole subtree: getMol() gives the skeleton of the node,
 * then hetero atoms, suffixes and substituents are connected at their locants. Locants that the
 * name does not give are calculated by LocantCalculator from the free places.
 * <p>
 * The atom map holds the numbering: locant (as Util.stringToLocant gives it, so "4a" is 401) to
 * atom index. The dictionary forms give it as CXSMILES atom labels ("|$1;2;3$|"), as atom maps
 * ("[C:1]") or, without either, by the atom order.
 */
public abstract class Structure {

    /** The placeholder atom that stands for the attachment point of a suffix. */
    private static final String ATTACH = "[U]";

    protected Structure parent;

    protected ArrayList<Structure> substituentList = new ArrayList<Structure>();

    protected ArrayList<Suffix> suffixList = new ArrayList<Suffix>();

    /** The radical ("yl") suffixes: where this structure attaches to its parent. */
    protected ArrayList<Suffix> radicals = new ArrayList<Suffix>();

    protected ArrayList<RGroup> rgroups = new ArrayList<RGroup>();

    /** locant to atom index */
    protected HashMap<Integer, Integer> atomMap = new HashMap<Integer, Integer>();

    protected LocantList locantInParent;

    protected boolean spaceSeparated = false;

    protected LocantList nonStdValence = new LocantList();

    /** Atoms saturated by hydro prefixes. */
    protected ArrayList<MolAtom> hydrogenizedAtoms = new ArrayList<MolAtom>();

    protected Molecule molecule;

    /** The number of atoms of the skeleton, before anything is connected to it. */
    protected int basicAtomCount;

    /** Locants where space separated ligands attach. */
    protected IntVector spaceAttach = new IntVector();

    /** Locants where nothing may attach. */
    protected IntVector noAttach = new IntVector();

    /** Resolved stereo data: {atom, descriptor} or {atom, atom, descriptor} arrays. */
    protected ArrayList<Object[]> stereoData = new ArrayList<Object[]>();

    protected ArrayList<Hydro> hydroList = new ArrayList<Hydro>();

    /** Indicated hydrogens the structure has when the name gives none. */
    protected ArrayList<Hydro> defaultHydro;

    protected boolean hasConnectionPoint = false;

    private boolean root = false;

    private LocantList stereoLocants = new LocantList();

    private Structure cloneOrigin;

    private boolean built = false;

    private boolean finished = false;

    private HashSet<Object> connected = new HashSet<Object>();

    /** The nitrogen atoms that suffixes added, with their locants: {atom, locant}. */
    private ArrayList<Object[]> suffixNitrogens = new ArrayList<Object[]>();

    /**
     * The charged oxygens of the "-oate" suffixes, where the alkyl groups of an ester attach, with
     * the locants of their suffixes: {atom, locant}.
     */
    private ArrayList<Object[]> esterOxygens = new ArrayList<Object[]>();

    // ---------------------------------------------------------------
    // The parts every structure defines
    // ---------------------------------------------------------------

    public abstract Structure cloneStructure();

    public abstract boolean checkSyntax(ArrayList<Token> tokenlist);

    /**
     * @return the skeleton molecule of this structure, without its suffixes and substituents
     */
    protected abstract Molecule getMol() throws IOException;

    /**
     * @return the structure whose numbering the locants with the given parent (prime count) use
     */
    protected abstract Structure getStructure(int index);

    protected abstract String printValue();

    protected abstract String toSmiles();

    // ---------------------------------------------------------------
    // Tree
    // ---------------------------------------------------------------

    public Structure getParent() {
        return parent;
    }

    public void setParent(Structure parent) {
        this.parent = parent;
    }

    public void addSubstituent(Structure s) {
        if (s != null) {
            substituentList.add(s);
            s.parent = this;
        }
    }

    public void addSubstituent(ArrayList<Structure> list) {
        for (int i = 0; i < list.size(); i++) {
            addSubstituent(list.get(i));
        }
    }

    /**
     * @return the substituent, or null if there is none at that index
     */
    public Structure getSubstituent(int i) {
        return i > -1 && i < substituentList.size() ? substituentList.get(i) : null;
    }

    public ArrayList<Structure> getSubstituentList() {
        return substituentList;
    }

    public int substituentCount() {
        return substituentList.size();
    }

    public void removeSubstituent(int i) {
        substituentList.remove(i);
    }

    public void removeSubstituent(Structure s) {
        substituentList.remove(s);
    }

    public void addSuffix(Suffix s) {
        if (s != null) {
            suffixList.add(s);
        }
    }

    public void addSuffix(ArrayList<Suffix> list) {
        for (int i = 0; i < list.size(); i++) {
            addSuffix(list.get(i));
        }
    }

    public Suffix getSuffix(int i) {
        return suffixList.get(i);
    }

    public ArrayList<Suffix> getSuffixList() {
        return suffixList;
    }

    public int suffixCount() {
        return suffixList.size();
    }

    public void removeSuffix(int i) {
        suffixList.remove(i);
    }

    public void removeSuffix(Suffix s) {
        suffixList.remove(s);
    }

    public void clearSuffixList() {
        suffixList = new ArrayList<Suffix>();
    }

    public void addHydro(Hydro h) {
        hydroList.add(h);
    }

    public Hydro getHydro(int i) {
        return hydroList.get(i);
    }

    public void removeHydro(int i) {
        hydroList.remove(i);
    }

    public int hydroCount() {
        return hydroList.size();
    }

    public LocantList getLocantInParent() {
        return locantInParent;
    }

    public void setLocantInParent(LocantList l) {
        locantInParent = l;
    }

    public void setLocantInParent(Locant l) {
        locantInParent = new LocantList();
        locantInParent.tryAddLocant(l);
    }

    public void setLocantInParent(int locant) {
        setLocantInParent(new SimpleLocant(locant, 0));
    }

    public void addLocant(Locant l) {
        if (locantInParent == null) {
            locantInParent = new LocantList();
        }
        locantInParent.tryAddLocant(l);
    }

    public void removeLocant(int i) {
        locantInParent.removeLocant(i);
    }

    public boolean isSpaceSeparated() {
        return spaceSeparated;
    }

    public void setSpaceSeparated(boolean b) {
        spaceSeparated = b;
    }

    public boolean isRoot() {
        return root;
    }

    public void setRoot(boolean b) {
        root = b;
    }

    public boolean hasConnectionPoint() {
        return hasConnectionPoint;
    }

    public void addStereoLocant(LocantList l) {
        stereoLocants.tryAddLocant(l);
    }

    public LocantList getStereoLocants() {
        return stereoLocants;
    }

    public void clearStereoLocants() {
        stereoLocants = new LocantList();
    }

    /**
     * @return true if both structures were cloned from the same structure (a multiplied prefix)
     */
    public boolean isCloneOf(Structure s) {
        return s != null && s != this && origin() == s.origin();
    }

    private Structure origin() {
        return cloneOrigin == null ? this : cloneOrigin;
    }

    /**
     * Copies the locants, suffixes, substituents, hydro prefixes and flags into a clone.
     */
    protected void cloneProperties(Structure s) {
        s.cloneOrigin = origin();
        if (locantInParent != null) {
            s.locantInParent = new LocantList();
            s.locantInParent.tryAddLocant(locantInParent);
        }
        s.spaceSeparated = spaceSeparated;
        s.root = root;
        s.suffixList = new ArrayList<Suffix>();
        for (int i = 0; i < suffixList.size(); i++) {
            s.suffixList.add(suffixList.get(i).cloneSuffix());
        }
        s.substituentList = new ArrayList<Structure>();
        for (int i = 0; i < substituentList.size(); i++) {
            s.addSubstituent(substituentList.get(i).cloneStructure());
        }
        s.hydroList = new ArrayList<Hydro>(hydroList);
        s.defaultHydro = defaultHydro == null ? null : new ArrayList<Hydro>(defaultHydro);
        s.nonStdValence = new LocantList();
        s.nonStdValence.tryAddLocant(nonStdValence);
        s.stereoLocants = new LocantList();
        s.stereoLocants.tryAddLocant(stereoLocants);
        s.spaceAttach = new IntVector();
        s.noAttach = new IntVector();
        for (int i = 0; i < spaceAttach.size(); i++) {
            s.spaceAttach.add(spaceAttach.get(i));
        }
        for (int i = 0; i < noAttach.size(); i++) {
            s.noAttach.add(noAttach.get(i));
        }
        s.hasConnectionPoint = hasConnectionPoint;
        if (s.atomMap.isEmpty()) {
            s.atomMap.putAll(atomMap);
        }
    }

    /**
     * Reads the flags of a dictionary value ("{SpaceAttach: 3 4}", "{NoAttach: 6 7}",
     * "{Hydrogens: 10}") into the structure.
     */
    protected static void handleFlags(SimpleStructure s, String[] flags) {
        if (flags == null) {
            return;
        }
        for (int i = 0; i < flags.length; i++) {
            String flag = flags[i].trim();
            int colon = flag.indexOf(':');
            String key = colon < 0 ? flag : flag.substring(0, colon).trim();
            String[] args = colon < 0 ? new String[0] : flag.substring(colon + 1).trim().split("\\s+");
            for (int j = 0; j < args.length; j++) {
                if (args[j].length() == 0) {
                    continue;
                }
                if (key.equalsIgnoreCase("SpaceAttach")) {
                    s.spaceAttach.add(Util.stringToLocant(args[j]));
                    s.hasConnectionPoint = true;
                } else if (key.equalsIgnoreCase("NoAttach")) {
                    s.noAttach.add(Util.stringToLocant(args[j]));
                } else if (key.equalsIgnoreCase("Hydrogens")) {
                    if (s.defaultHydro == null) {
                        s.defaultHydro = new ArrayList<Hydro>();
                    }
                    s.defaultHydro.add(new Hydro(args[j] + "H", args[j] + "H"));
                }
            }
        }
    }

    // ---------------------------------------------------------------
    // Numbering
    // ---------------------------------------------------------------

    /**
     * Builds the atom map from the numbering of a dictionary form: CXSMILES atom labels, else atom
     * maps, else the atom order.
     */
    protected void setAtomMap(String smiles) {
        atomMap.clear();
        int start = smiles.indexOf("|$");
        String plain = start > -1 ? smiles.substring(0, start) : smiles;
        if (plain.indexOf('{') > -1) {
            plain = plain.substring(0, plain.indexOf('{'));
        }
        plain = plain.trim();
        ArrayList<String> atoms = RingUtil.atomTokens(plain);
        if (start > -1) {
            int end = smiles.indexOf("$|", start + 2);
            String[] labels = smiles.substring(start + 2, end < 0 ? smiles.length() : end).split(";", -1);
            for (int i = 0; i < labels.length && i < atoms.size(); i++) {
                String label = labels[i].trim();
                if (label.length() > 0 && Character.isDigit(label.charAt(0))) {
                    atomMap.put(Integer.valueOf(Util.stringToLocant(label)), Integer.valueOf(i));
                }
            }
            return;
        }
        boolean mapped = false;
        for (int i = 0; i < atoms.size(); i++) {
            int map = RingUtil.atomMapOf(atoms.get(i));
            if (map > 0) {
                atomMap.put(Integer.valueOf(map), Integer.valueOf(i));
                mapped = true;
            }
        }
        if (!mapped) {
            for (int i = 0; i < atoms.size(); i++) {
                atomMap.put(Integer.valueOf(i + 1), Integer.valueOf(i));
            }
        }
    }

    /**
     * Numbers the atoms of the skeleton in their order.
     */
    protected void buildAtomMap() {
        atomMap.clear();
        int n = molecule != null ? basicAtomCount : Util.atomCount(toSmiles());
        for (int i = 0; i < n; i++) {
            atomMap.put(Integer.valueOf(i + 1), Integer.valueOf(i));
        }
    }

    /**
     * @return the atom index of a locant
     * @throws MolNameFormatException if the structure has no such locant
     */
    public int getAtomIndex(int locant) {
        if (atomMap.isEmpty()) {
            buildAtomMap();
        }
        Integer index = atomMap.get(Integer.valueOf(locant));
        if (index == null) {
            throw new MolNameFormatException("Invalid numbering: " + locant);
        }
        return index.intValue();
    }

    /**
     * @return the locant of an atom index, -1 if it has none
     */
    protected int getMappedIndex(int index) {
        for (Iterator<Map.Entry<Integer, Integer>> it = atomMap.entrySet().iterator(); it.hasNext();) {
            Map.Entry<Integer, Integer> e = it.next();
            if (e.getValue().intValue() == index) {
                return e.getKey().intValue();
            }
        }
        return -1;
    }

    /**
     * Collects the locants of the skeleton in increasing order.
     */
    protected void getAtomNumbers(IntVector vec) {
        if (atomMap.isEmpty()) {
            buildAtomMap();
        }
        IntVector v = new IntVector();
        for (Iterator<Integer> it = atomMap.keySet().iterator(); it.hasNext();) {
            v.add(it.next().intValue());
        }
        v.sort();
        for (int i = 0; i < v.size(); i++) {
            vec.add(v.get(i));
        }
    }

    /**
     * Collects the locants that can carry a charge suffix.
     */
    protected void getAtomNumbersForCharge(IntVector vec) {
        getAtomNumbers(vec);
    }

    protected int getMaxLocant() {
        IntVector vec = new IntVector();
        getAtomNumbers(vec);
        return vec.size() == 0 ? 0 : vec.get(vec.size() - 1);
    }

    protected int getMinLocant() {
        return 1;
    }

    /**
     * @return the number of atoms of the skeleton
     */
    public int getAtomCount() {
        if (molecule != null) {
            return basicAtomCount;
        }
        if (atomMap.isEmpty()) {
            buildAtomMap();
        }
        return atomMap.size();
    }

    /**
     * @return the copy of a multiplied parent that this structure hangs on: the prime count of its
     *         locant, 0 without one
     */
    protected int calcParentIndex() {
        if (locantInParent != null && locantInParent.size() > 0) {
            return locantInParent.getLocant(0).getParent();
        }
        return 0;
    }

    /**
     * @return true if the skeleton has an atom of the given symbol
     */
    public boolean hasAtom(String symbol) {
        Molecule m = buildMolecule();
        for (int i = 0; i < basicAtomCount && i < m.getAtomCount(); i++) {
            if (m.getAtom(i).getSymbol().equalsIgnoreCase(symbol)) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------
    // Building the molecule
    // ---------------------------------------------------------------

    protected void readMol(String smiles, Molecule mol) throws IOException {
        Util.readMol(smiles, mol);
    }

    /**
     * Removes the hydrogens written into a bracket atom, "[SiH4]" gives "[Si]". An atom of the
     * organic subset loses its brackets, so it gets its hydrogens from its valence.
     */
    protected String removeHydrogens(String atom) {
        if (atom == null || !atom.startsWith("[") || !atom.endsWith("]")) {
            return atom;
        }
        String inner = atom.substring(1, atom.length() - 1).replaceAll("H\\d*$", "");
        if (inner.length() == 0) {
            return atom;
        }
        if (inner.matches("B|C|N|O|P|S|F|Cl|Br|I")) {
            return inner;
        }
        return "[" + inner + "]";
    }

    /**
     * Sets the type of every bond of the atom at a locant.
     */
    protected void setBondsType(Molecule mol, int locant, int type) {
        MolAtom atom = mol.getAtom(getAtomIndex(locant));
        for (int i = 0; i < atom.getBondCount(); i++) {
            atom.getBond(i).setType(type);
        }
    }

    /**
     * @return the molecule of this structure and everything connected to it
     */
    public Molecule buildMolecule() {
        if (molecule == null) {
            try {
                molecule = getMol();
            } catch (IOException e) {
                throw new MolNameFormatException("Error during building the molecule: " + e.getMessage());
            }
            basicAtomCount = molecule.getAtomCount();
            if (atomMap.isEmpty()) {
                buildAtomMap();
            }
            // a multiplied system connects its parts to its copies while it builds them
            if (!(this instanceof MultipliedSpiroSystem)) {
                hydrogenizedAtoms.addAll(addHydrogens());
                storeNonStandardValence();
                connectLigands();
                // after the connections, so a descriptor without locant finds its centre
                storeStereoData();
                addRadicals();
            }
            for (int i = 0; i < rgroups.size(); i++) {
                rgroups.get(i).connect(this, molecule);
            }
            built = true;
        }
        return molecule;
    }

    /**
     * @return the finished molecule: for the root of the name the stereo descriptors are applied
     *         and the valences checked
     */
    public Molecule getMolecule() {
        Molecule m = buildMolecule();
        if (built && parent == null && !finished) {
            finished = true;
            ArrayList<Object[]> all = new ArrayList<Object[]>();
            collectStereoData(all);
            m.valenceCheck();
            addStereoData3(all, m);
            for (int i = 0; i < m.getAtomCount(); i++) {
                m.getAtom(i).setAtomMap(0);
            }
        }
        return m;
    }

    /**
     * @return the molecule that the locants of the given copy refer to
     */
    protected Molecule getMolecule(int index) {
        return molecule;
    }

    private void collectStereoData(ArrayList<Object[]> all) {
        all.addAll(stereoData);
        for (int i = 0; i < substituentList.size(); i++) {
            substituentList.get(i).collectStereoData(all);
        }
    }

    /**
     * Saturates the atoms given by hydro prefixes and indicated hydrogens.
     *
     * @return the atoms that got hydrogens
     */
    protected ArrayList<MolAtom> addHydrogens() {
        ArrayList<MolAtom> atoms = new ArrayList<MolAtom>();
        ArrayList<Hydro> list = new ArrayList<Hydro>(hydroList);
        for (int i = 0; i < suffixList.size(); i++) {
            if (suffixList.get(i).getLocant() != null) {
                list.addAll(suffixList.get(i).getLocant().getAddedHydrogens());
            }
        }
        if (defaultHydro != null && !hasIndicatedHydrogen() && list.size() == hydroList.size()) {
            list.addAll(defaultHydro);
        }
        Molecule mol = molecule != null ? molecule : getMolecule(0);
        if (mol == null) {
            return atoms;
        }
        for (int i = 0; i < list.size(); i++) {
            SimpleLocant l = list.get(i).getLocant();
            if (l == null) {
                continue;
            }
            Integer index = getStructure(l.getParent()).atomMap.get(Integer.valueOf(l.getValue()));
            if (index != null && index.intValue() < mol.getAtomCount()) {
                atoms.add(mol.getAtom(index.intValue()));
            }
        }
        if (atoms.isEmpty()) {
            return atoms;
        }
        boolean aromatic = false;
        for (int i = 0; i < mol.getBondCount() && !aromatic; i++) {
            aromatic = mol.getBond(i).getType() == MolBond.AROMATIC;
        }
        if (aromatic) {
            kekulize(mol, atoms);
        } else {
            for (int i = 0; i < atoms.size(); i++) {
                MolAtom a = atoms.get(i);
                for (int j = 0; j < a.getBondCount(); j++) {
                    MolBond b = a.getBond(j);
                    if (b.getType() == 2) {
                        b.setType(1);
                        // the double bond moves on, away from the saturated atom
                        moveDoubleBond(b.getOtherAtom(a), atoms);
                    }
                }
            }
        }
        ArrayList<MolAtom> nitrogens = new ArrayList<MolAtom>();
        for (int i = 0; i < atoms.size(); i++) {
            if (atoms.get(i).getAtno() == 7) {
                nitrogens.add(atoms.get(i));
            }
        }
        setNitrogenHydrogens(mol, nitrogens.size(), nitrogens);
        mol.valenceCheck();
        return atoms;
    }

    /**
     * Writes the aromatic rings with single and double bonds, leaving out the saturated atoms and
     * the atoms that a suffix gives a double bond ("quinolin-2(1H)-one"): the double bonds are a
     * largest matching of the other ring atoms.
     */
    private void kekulize(Molecule mol, ArrayList<MolAtom> saturated) {
        HashSet<MolAtom> excluded = new HashSet<MolAtom>(saturated);
        for (int i = 0; i < suffixList.size(); i++) {
            Suffix s = suffixList.get(i);
            LocantList ll = s.getLocant();
            if (s.getValue().startsWith("=") && ll != null) {
                for (int j = 0; j < ll.size(); j++) {
                    Integer index = atomMap.get(Integer.valueOf(ll.getLocant(j).getValue()));
                    if (index != null && index.intValue() < mol.getAtomCount()) {
                        excluded.add(mol.getAtom(index.intValue()));
                    }
                }
            }
        }
        ArrayList<MolAtom> free = new ArrayList<MolAtom>();
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond b = mol.getBond(i);
            if (b.getType() == MolBond.AROMATIC) {
                b.setType(1);
                addFree(b.getAtom1(), excluded, free);
                addFree(b.getAtom2(), excluded, free);
            }
        }
        HashMap<MolAtom, MolAtom> mate = new HashMap<MolAtom, MolAtom>();
        for (int i = 0; i < free.size(); i++) {
            if (!mate.containsKey(free.get(i))) {
                augment(free.get(i), free, mate, new HashSet<MolAtom>());
            }
        }
        for (Iterator<Map.Entry<MolAtom, MolAtom>> it = mate.entrySet().iterator(); it.hasNext();) {
            Map.Entry<MolAtom, MolAtom> e = it.next();
            ((MolBond) e.getKey().getEdgeTo(e.getValue())).setType(2);
        }
    }

    /**
     * An aromatic atom can take a double bond if it is not excluded and is not a chalcogen or an
     * NH.
     */
    private static void addFree(MolAtom a, HashSet<MolAtom> excluded, ArrayList<MolAtom> free) {
        if (free.contains(a) || excluded.contains(a)) {
            return;
        }
        int z = a.getAtno();
        if (z == 8 || z == 16 || z == 34 || z == 52 || (z == 7 && a.getImplicitHcount() + a.getExplicitHcount() > 0)) {
            return;
        }
        free.add(a);
    }

    /**
     * Looks for an augmenting path from the atom in the matching of the free atoms.
     */
    private static boolean augment(MolAtom a, ArrayList<MolAtom> free, HashMap<MolAtom, MolAtom> mate,
            HashSet<MolAtom> visited) {
        for (int i = 0; i < a.getBondCount(); i++) {
            MolAtom b = a.getBond(i).getOtherAtom(a);
            if (!free.contains(b) || visited.contains(b) || !a.getBond(i).isBoundTo(b)) {
                continue;
            }
            visited.add(b);
            MolAtom other = mate.get(b);
            if (other == null || augment(other, free, mate, visited)) {
                mate.put(a, b);
                mate.put(b, a);
                return true;
            }
        }
        return false;
    }

    private boolean hasIndicatedHydrogen() {
        for (int i = 0; i < hydroList.size(); i++) {
            if (hydroList.get(i).getName().endsWith("H")) {
                return true;
            }
        }
        return false;
    }

    /**
     * After a double bond of an atom was made single, the atom takes a double bond to a neighbour
     * that has no double bond and is not saturated, if there is one.
     */
    private void moveDoubleBond(MolAtom atom, ArrayList<MolAtom> saturated) {
        if (saturated.contains(atom) || hasDoubleBond(atom)) {
            return;
        }
        for (int i = 0; i < atom.getBondCount(); i++) {
            MolBond b = atom.getBond(i);
            MolAtom other = b.getOtherAtom(atom);
            if (!saturated.contains(other) && !hasDoubleBond(other) && other.getAtno() == 6) {
                b.setType(2);
                return;
            }
        }
    }

    private static boolean hasDoubleBond(MolAtom a) {
        for (int i = 0; i < a.getBondCount(); i++) {
            if (a.getBond(i).getType() == 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives the saturated nitrogens of the list their hydrogen, "1H-pyrrole".
     */
    protected void setNitrogenHydrogens(Molecule mol, int count, ArrayList<MolAtom> atomlist) {
        for (int i = 0; i < count && i < atomlist.size(); i++) {
            MolAtom n = atomlist.get(i);
            n.setImplicitHcount(Math.max(0, 3 - Util.sumBonds(n)));
        }
    }

    /**
     * Sets the nonstandard valences given by lambda locants.
     */
    protected void storeNonStandardValence() {
        for (int i = 0; i < nonStdValence.size(); i++) {
            Locant l = nonStdValence.getLocant(i);
            if (l instanceof NonStdValenceLocant) {
                Integer index = atomMap.get(Integer.valueOf(l.getValue()));
                if (index != null && index.intValue() < molecule.getAtomCount()) {
                    molecule.getAtom(index.intValue()).setValenceProp(((NonStdValenceLocant) l).getValence());
                }
            }
        }
    }

    /**
     * Connects the hetero atoms, the suffixes and the substituents, in this order: hetero atoms,
     * salts, then suffixes and ligands with locants, then the ones without (their locants are
     * calculated from the free places), last the space separated ligands.
     */
    protected void connectLigands() {
        connectLigands(false, true, hydrogenizedAtoms, false);
        connectSuffixes(true);
        boolean hasLocant = true;
        for (int i = 0; i < 2; i++) {
            connectLigands(false, false, hydrogenizedAtoms, true, hasLocant);
            connectSuffixes(false, hasLocant);
            connectLigands(false, false, hydrogenizedAtoms, false, hasLocant);
            hasLocant = false;
        }
        connectLigands(true, false, hydrogenizedAtoms, false);
    }

    /**
     * Connects the ligands of one kind, with and without locants.
     */
    protected void connectLigands(boolean spaceSep, boolean hetero, ArrayList list, boolean fused) {
        if (spaceSep) {
            connectAzaLigands();
            connectEsterLigands();
        }
        connectLigands(spaceSep, hetero, list, fused, true);
        connectLigands(spaceSep, hetero, list, fused, false);
    }

    /**
     * Connects the ligands of one kind.
     *
     * @param spaceSep the space separated ligands
     * @param hetero the hetero atoms that replace atoms of the skeleton
     * @param list the atoms saturated by hydro prefixes
     * @param fused the fused ring ligands
     * @param hasLocant the ligands with locants, or the ones whose locants are calculated
     */
    protected void connectLigands(boolean spaceSep, boolean hetero, ArrayList list, boolean fused,
            boolean hasLocant) {
        ArrayList<Structure> ligands = new ArrayList<Structure>();
        for (int i = 0; i < substituentList.size(); i++) {
            Structure s = substituentList.get(i);
            boolean located = s.locantInParent != null && s.locantInParent.size() > 0;
            if (!connected.contains(s) && !isAzaLocated(s) && s.spaceSeparated == spaceSep
                    && (s instanceof HeteroAtom) == hetero
                    && (hetero || (s instanceof FusedSystem) == fused)
                    && located == hasLocant) {
                ligands.add(s);
            }
        }
        if (ligands.isEmpty()) {
            return;
        }
        if (!hasLocant && !(spaceSep && !hasConnectionPoint && spaceAttach.isEmpty())) {
            calcLocants(new ArrayList<Structure>(ligands));
        }
        for (int i = 0; i < ligands.size(); i++) {
            Structure s = ligands.get(i);
            connected.add(s);
            if (hetero) {
                Locant l = s.locantInParent != null ? s.locantInParent.getLocant(0) : new SimpleLocant(1, 0);
                Molecule m = getMolecule(l.getParent());
                addHeteroAtom(m, getStructure(l.getParent()).getAtomIndex(l.getValue()), (HeteroAtom) s);
            } else {
                connectLigand(s);
            }
        }
    }

    private static boolean isAzaLocated(Structure s) {
        return s.locantInParent != null && s.locantInParent.size() > 0
                && s.locantInParent.getLocant(0) instanceof AzaLocant;
    }

    /**
     * Connects the ligands with nitrogen locants ("N-methyl") to the nitrogens of the suffixes,
     * after the suffixes are connected: "N" is the first such nitrogen, "N'" the second, "N2" the
     * one at locant 2.
     */
    private void connectAzaLigands() {
        for (int i = 0; i < substituentList.size(); i++) {
            Structure s = substituentList.get(i);
            if (connected.contains(s) || !isAzaLocated(s)) {
                continue;
            }
            connected.add(s);
            AzaLocant l = (AzaLocant) s.locantInParent.getLocant(0);
            MolAtom n = findNitrogen(l);
            if (n == null) {
                throw new MolNameFormatException("Invalid numbering: " + l);
            }
            Molecule m = molecule;
            m.fuse(s.buildMolecule());
            addBonds(m, s, m.indexOf(n), s.spaceSeparated, 0);
        }
    }

    /**
     * Connects the space separated groups that have a free valence ("methyl" in "methyl
     * propanoate", or a whole word alkyl as "isopropyl") to the oxygens of the "-oate" suffixes:
     * one with a locant to the oxygen of the suffix at that locant ("1-ethyl 4-methyl
     * butanedioate"), the others in order. The salt anion becomes an ester.
     */
    private void connectEsterLigands() {
        for (int i = 0; i < substituentList.size() && !esterOxygens.isEmpty(); i++) {
            Structure s = substituentList.get(i);
            if (connected.contains(s) || !s.spaceSeparated) {
                continue;
            }
            Molecule child = s.buildMolecule();
            if (s.radicals.isEmpty()
                    && !(s instanceof SimpleStructure && ((SimpleStructure) s).name.endsWith("yl"))) {
                continue;
            }
            int k = 0;
            if (s.locantInParent != null && s.locantInParent.size() > 0) {
                int locant = s.locantInParent.getLocant(0).getValue();
                for (k = esterOxygens.size(); --k >= 0 && (Integer) esterOxygens.get(k)[1] != locant;) {
                }
                if (k < 0) {
                    continue;
                }
            }
            connected.add(s);
            MolAtom o = (MolAtom) esterOxygens.remove(k)[0];
            o.setCharge(0);
            molecule.fuse(child);
            addBonds(molecule, s, molecule.indexOf(o), true, 0);
        }
    }

    /**
     * @return the nitrogen of a nitrogen locant: of the suffix at its locant, else the one counted
     *         by its primes among the suffix nitrogens, else among the nitrogens of the skeleton
     */
    private MolAtom findNitrogen(AzaLocant l) {
        for (int i = 0; i < suffixNitrogens.size(); i++) {
            Object[] n = suffixNitrogens.get(i);
            if (l.getValue() > 0 && ((Integer) n[1]).intValue() == l.getValue()) {
                return (MolAtom) n[0];
            }
        }
        if (l.getValue() <= 0 && l.getParent() < suffixNitrogens.size()) {
            return (MolAtom) suffixNitrogens.get(l.getParent())[0];
        }
        int count = 0;
        for (int i = 0; i < basicAtomCount && i < molecule.getAtomCount(); i++) {
            if (molecule.getAtom(i).getAtno() == 7 && count++ == l.getParent()) {
                return molecule.getAtom(i);
            }
        }
        return null;
    }

    private void connectLigand(Structure s) {
        Molecule child = s.buildMolecule();
        LocantList ll = s.locantInParent;
        if (ll == null || ll.size() == 0) {
            // a space separated part without an attachment place stays a separate part
            Molecule m = getMolecule(0);
            m.fuse(child);
            return;
        }
        Locant first = ll.getLocant(0);
        Molecule m = getMolecule(first.getParent());
        m.fuse(child);
        for (int k = 0; k < ll.size(); k++) {
            Locant l = ll.getLocant(k);
            if (l.getValue() <= 0) {
                continue;
            }
            Structure numbering = getStructure(l.getParent());
            Molecule target = getMolecule(l.getParent());
            if (target != m) {
                target.fuse(child);
            }
            addBonds(target, s, numbering.getAtomIndex(l.getValue()), s.spaceSeparated, k);
        }
    }

    /**
     * Bonds a ligand to the atom at the given index.
     *
     * @param mol the molecule holding the atom, the ligand already fused into it
     * @param s the ligand
     * @param index the atom index in this structure
     * @param spaceSep whether the ligand is space separated
     * @param locantindex which locant of the ligand this bond uses
     * @return the order of the new bond, 0 if none was made
     */
    protected int addBonds(Molecule mol, Structure s, int index, boolean spaceSep, int locantindex) {
        int childLocant = 1;
        int order = s.getRadicalMultiplicity();
        if (!s.radicals.isEmpty()) {
            LocantList rl = s.radicals.get(0).getLocant();
            if (rl != null && rl.size() > 0) {
                Locant l = rl.getLocant(Math.min(locantindex, rl.size() - 1));
                childLocant = l instanceof BondNumber ? ((BondNumber) l).getFirstLocant().getValue() : l.getValue();
            }
        } else {
            childLocant = s.getMinLocant();
        }
        if (order < 1) {
            order = 1;
        }
        int childIndex = s.getAtomIndex(childLocant);
        if (!bondNeeded(s, childIndex, mol, index)) {
            return 0;
        }
        MolAtom a = mol.getAtom(index);
        MolAtom b = s.buildMolecule().getAtom(childIndex);
        Util.addBond(mol, a, b, order);
        releaseHydrogens(a);
        releaseHydrogens(b);
        return order;
    }

    /**
     * An atom whose hydrogens were written in brackets ("[nH]") gives up as many of them as a new
     * bond needs.
     */
    private static void releaseHydrogens(MolAtom a) {
        a.valenceCheck();
        while (a.hasValenceError() && a.getImplicitHcount() > 0) {
            a.setImplicitHcount(a.getImplicitHcount() - 1);
        }
    }

    /**
     * @return true if the ligand atom is to be bonded to the atom of this structure
     */
    protected boolean bondNeeded(Structure child, int index1, Molecule parent, int index2) {
        if (index1 < 0 || index2 < 0) {
            return false;
        }
        MolAtom a = parent.getAtom(index2);
        MolAtom b = child.buildMolecule().getAtom(index1);
        return a != b && !a.isBoundTo(b);
    }

    /**
     * Replaces the atom at the index with the hetero atom ("2-oxa", the nitrogen of a ring).
     */
    protected void addHeteroAtom(Molecule mol, int index, HeteroAtom s) {
        Molecule h = s.buildMolecule();
        MolAtom source = h.getAtom(0);
        MolAtom atom = mol.getAtom(index);
        atom.setAtno(source.getAtno());
        atom.setCharge(source.getCharge());
        if (s.nonStdValence.size() > 0) {
            atom.setValenceProp(((NonStdValenceLocant) s.nonStdValence.getLocant(0)).getValence());
        }
        atom.valenceCheck();
    }

    /**
     * Connects the salt endings (salt true) or the other suffixes (salt false).
     */
    protected void connectSuffixes(boolean salt) {
        connectSuffixes(salt, true);
        connectSuffixes(salt, false);
    }

    /**
     * Connects the suffixes of one kind.
     *
     * @param salt the salt endings, or the others
     * @param hasLocant the suffixes with locants, or the ones whose locants are calculated
     */
    protected void connectSuffixes(boolean salt, boolean hasLocant) {
        for (int i = 0; i < suffixList.size(); i++) {
            Suffix suffix = suffixList.get(i);
            boolean isSalt = suffix instanceof SaltEnding || suffix.getType() == Suffix.SALT;
            if (connected.contains(suffix) || isSalt != salt || suffix.hasLocant() != hasLocant) {
                continue;
            }
            connected.add(suffix);
            if (isSalt) {
                addSalt(suffix);
                continue;
            }
            String value = suffix.getValue();
            if (value.length() == 0 || (value.startsWith("&") && value.length() == 1)) {
                continue;
            }
            if (!suffix.hasLocant()) {
                calcLocants(suffix);
            }
            if (value.startsWith("|")) {
                if (!radicals.contains(suffix)) {
                    radicals.add(suffix);
                }
                continue;
            }
            LocantList ll = suffix.getLocant();
            int count = Math.max(suffix.getMultiplicity(), 1);
            for (int j = 0; j < count; j++) {
                Locant locant = ll == null || ll.size() == 0 ? new SimpleLocant(getMinLocant(), 0)
                        : ll.getLocant(Math.min(j, ll.size() - 1));
                boolean ok;
                if (locant instanceof BondNumber) {
                    SimpleLocant l1 = ((BondNumber) locant).getFirstLocant();
                    ok = addSuffix(getMolecule(l1.getParent()), suffix, l1,
                            ((BondNumber) locant).getSecondLocant().getValue());
                } else {
                    SimpleLocant l = locant instanceof SimpleLocant ? (SimpleLocant) locant
                            : new SimpleLocant(locant.getValue(), locant.getParent());
                    ok = addSuffix(getMolecule(l.getParent()), suffix, l, -1);
                }
                if (!ok) {
                    throw new MolNameFormatException("Invalid numbering. (" + locant + ")");
                }
            }
        }
    }

    /**
     * A salt ending adds its cation, as many times as its multiplicity, as a separate part.
     */
    private void addSalt(Suffix suffix) {
        if (!(suffix instanceof SaltEnding)) {
            return;
        }
        SaltEnding salt = (SaltEnding) suffix;
        String atom = salt.getAtom();
        if (atom == null || atom.length() == 0) {
            return;
        }
        if (atom.indexOf('{') > 0) {
            atom = atom.substring(0, atom.indexOf('{'));
        }
        if (atom.endsWith("|")) {
            atom = atom.substring(0, atom.length() - 1);
        }
        for (int i = 0; i < Math.max(salt.getMultiplicity(), 1); i++) {
            Molecule m = new Molecule();
            try {
                readMol(atom, m);
            } catch (IOException e) {
                throw new MolNameFormatException("Invalid salt: " + atom);
            }
            molecule.fuse(m);
        }
    }

    /**
     * Connects one suffix at a locant.
     *
     * @param mol the molecule of the locant
     * @param suf the suffix
     * @param prev the locant
     * @param offset the second atom of a bond suffix, -1 for the next one
     * @return false if the locant is not in the structure
     */
    protected boolean addSuffix(Molecule mol, Suffix suf, SimpleLocant prev, int offset) {
        Structure numbering = getStructure(prev.getParent());
        Integer index = numbering.atomMap.get(Integer.valueOf(prev.getValue()));
        if (index == null || index.intValue() >= mol.getAtomCount()) {
            return false;
        }
        MolAtom atom = mol.getAtom(index.intValue());
        String value = suf.getValue();
        if (value.indexOf('{') > 0) {
            value = value.substring(0, value.indexOf('{'));
        }
        if (value.startsWith("|")) {
            return true;
        }
        if (value.equals("=") || value.equals("#")) {
            MolAtom atom2 = getAtom2(prev, offset, mol);
            if (atom2 == null || !atom.isBoundTo(atom2)) {
                return false;
            }
            ((MolBond) atom.getEdgeTo(atom2)).setType(value.equals("=") ? 2 : 3);
            atom.valenceCheck();
            atom2.valenceCheck();
            return true;
        }
        if (suf.getType() == Suffix.ION || value.matches("([+-]h[+-])|\\+|-")) {
            atom.setCharge(atom.getCharge() + (value.indexOf('+') > -1 ? 1 : -1));
            atom.valenceCheck();
            return true;
        }
        if (value.startsWith("&")) {
            // "&" makes the atom itself the carbon of the ending; a ring atom cannot be, so there
            // the ending brings its own carbon ("benzoic acid" is benzenecarboxylic acid)
            value = (mol.getSSSRIdxesForAtoms()[index.intValue()].length > 0 ? "C" : "") + value.substring(1);
        }
        if (value.length() == 0) {
            return true;
        }
        Molecule frag = new Molecule();
        try {
            readMol(ATTACH + value, frag);
        } catch (IOException e) {
            throw new MolNameFormatException("Invalid suffix: " + suf.getValue());
        }
        MolAtom placeholder = frag.getAtom(0);
        for (int i = 1; i < frag.getAtomCount() && suf.getType() == Suffix.ACETATE; i++) {
            if (frag.getAtom(i).getAtno() == 8 && frag.getAtom(i).getCharge() < 0) {
                esterOxygens.add(new Object[] {frag.getAtom(i), Integer.valueOf(prev.getValue())});
            }
        }
        for (int i = 1; i < frag.getAtomCount(); i++) {
            if (frag.getAtom(i).getAtno() == 7) {
                suffixNitrogens.add(new Object[] {frag.getAtom(i), Integer.valueOf(prev.getValue())});
                break;
            }
        }
        mol.fuse(frag);
        mol.mergeNodes(atom, placeholder);
        for (int i = 0; i < atom.getBondCount(); i++) {
            atom.getBond(i).getOtherAtom(atom).valenceCheck();
        }
        releaseHydrogens(atom);
        return true;
    }

    /**
     * @return the second atom of a bond suffix: the atom of locant2, or of the next locant
     */
    protected MolAtom getAtom2(Locant locant1, int locant2, Molecule mol) {
        Structure numbering = getStructure(locant1.getParent());
        Integer index = numbering.atomMap.get(Integer.valueOf(locant2 > -1 ? locant2 : locant1.getValue() + 1));
        if (index == null || index.intValue() >= mol.getAtomCount()) {
            return null;
        }
        return mol.getAtom(index.intValue());
    }

    /**
     * Calculates the locants of a suffix that the name does not give.
     */
    protected void calcLocants(Suffix suffix) {
        new LocantCalculator(this).calcLocantForSuffixes(suffix);
    }

    /**
     * Calculates the locants of the ligands that the name does not give.
     */
    protected void calcLocants(ArrayList list) {
        ArrayList<Structure> ligands = new ArrayList<Structure>();
        for (int i = 0; i < list.size(); i++) {
            ligands.add((Structure) list.get(i));
        }
        new LocantCalculator(this).calcLocantsForLigands(ligands);
    }

    /**
     * For the root of the name, the radical endings ("methyl" alone) become radical atoms.
     */
    protected void addRadicals() {
        if (parent != null || radicals.isEmpty()) {
            return;
        }
        for (int i = 0; i < radicals.size(); i++) {
            Suffix s = radicals.get(i);
            LocantList ll = s.getLocant();
            if (ll == null) {
                continue;
            }
            int mul = Math.max(s.getRadicalMultiplicity(), 1);
            for (int j = 0; j < ll.size(); j++) {
                Locant l = ll.getLocant(j);
                Integer index = atomMap.get(Integer.valueOf(l.getValue()));
                if (index != null && index.intValue() < molecule.getAtomCount()) {
                    // the radical takes as many valences as the bond to a parent would: 1, 2 or 3
                    molecule.getAtom(index.intValue()).setRadical(Math.min(mul, 3));
                }
            }
        }
    }

    /**
     * @return the order of the bond by which this structure attaches to its parent: 2 for "ylidene",
     *         3 for "ylidyne", 1 otherwise
     */
    public int getRadicalMultiplicity() {
        if (!radicals.isEmpty()) {
            return radicals.get(0).getRadicalMultiplicity();
        }
        for (int i = 0; i < suffixList.size(); i++) {
            Suffix s = suffixList.get(i);
            if (s.getType() == Suffix.RADICAL) {
                return s.getRadicalMultiplicity();
            }
        }
        return 1;
    }

    // ---------------------------------------------------------------
    // Stereo
    // ---------------------------------------------------------------

    /**
     * Resolves the stereo descriptors of this structure to its atoms.
     */
    protected void storeStereoData() {
        addStereoData2(this);
    }

    /**
     * Resolves the stereo descriptors of this structure with the numbering of the given one.
     */
    protected void addStereoData2(Structure struc) {
        Molecule m = struc.buildMolecule();
        for (int i = 0; i < stereoLocants.size(); i++) {
            Locant l = stereoLocants.getLocant(i);
            if (!(l instanceof StereoNumber)) {
                continue;
            }
            StereoNumber s = (StereoNumber) l;
            Character descriptor = Character.valueOf(s.getDescriptor());
            if (s.getValue() <= 0) {
                // without a locant the descriptor belongs to the first free centre of the skeleton
                Object[] centre = s.getStereoType() == 1 ? firstDoubleBond(struc, m) : firstStereoAtom(struc, m);
                if (centre != null) {
                    centre[centre.length - 1] = descriptor;
                    stereoData.add(centre);
                }
                continue;
            }
            Integer index = struc.atomMap.get(Integer.valueOf(s.getValue()));
            if (index == null || index.intValue() >= m.getAtomCount()) {
                continue;
            }
            MolAtom atom = m.getAtom(index.intValue());
            if (s.getStereoType() == 1) {
                Integer index2 = struc.atomMap.get(Integer.valueOf(s.getValue() + 1));
                MolAtom atom2 = index2 == null || index2.intValue() >= m.getAtomCount() ? null : m.getAtom(index2.intValue());
                if (atom2 != null) {
                    stereoData.add(new Object[] {atom, atom2, descriptor});
                }
            } else {
                stereoData.add(new Object[] {atom, descriptor});
            }
        }
    }

    /**
     * @return {atom1, atom2, null} of the first double bond of the skeleton that has no
     *         descriptor yet, or null
     */
    private Object[] firstDoubleBond(Structure struc, Molecule m) {
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            MolAtom a1 = b.getAtom1(), a2 = b.getAtom2();
            if (b.getType() == 2 && m.indexOf(a1) < struc.basicAtomCount && m.indexOf(a2) < struc.basicAtomCount
                    && !hasStereoData(a1)) {
                return new Object[] {a1, a2, null};
            }
        }
        return null;
    }

    /**
     * @return {atom, null} of the first atom of the skeleton with four different kinds of
     *         neighbours possible (three heavy neighbours and one hydrogen, or four), or null
     */
    private Object[] firstStereoAtom(Structure struc, Molecule m) {
        for (int i = 0; i < struc.basicAtomCount && i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            int n = a.getBondCount() + a.getImplicitHcount();
            if (n == 4 && a.getImplicitHcount() <= 1 && a.getBondCount() >= 3 && !hasStereoData(a)) {
                return new Object[] {a, null};
            }
        }
        return null;
    }

    private boolean hasStereoData(MolAtom a) {
        for (int i = 0; i < stereoData.size(); i++) {
            if (stereoData.get(i)[0] == a) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the resolved stereo descriptors on the molecule.
     */
    protected void addStereoData3(ArrayList<Object[]> data, Molecule mol) {
        for (int i = 0; i < data.size(); i++) {
            Object[] d = data.get(i);
            char c = ((Character) d[d.length - 1]).charValue();
            MolAtom a = (MolAtom) d[0];
            if (mol.indexOf(a) < 0) {
                continue;
            }
            if (d.length == 2) {
                StereoCalculator.setAtomStereo(mol, mol.indexOf(a),
                        c == 'R' ? StereoCalculator.STEREO_R : StereoCalculator.STEREO_S);
            } else {
                MolAtom b = (MolAtom) d[1];
                MolBond bond = (MolBond) a.getEdgeTo(b);
                if (bond != null && bond.getType() == 2) {
                    StereoCalculator.setBondStereo(mol, bond,
                            c == 'E' ? StereoCalculator.STEREO_E : StereoCalculator.STEREO_Z);
                }
            }
        }
    }

    // ---------------------------------------------------------------
    // Debugging
    // ---------------------------------------------------------------

    /**
     * Prints the structure tree.
     */
    public void print() {
        print("");
    }

    private void print(String indent) {
        String name = getClass().getName();
        System.out.println(indent + name.substring(name.lastIndexOf('.') + 1) + " " + printValue()
                + (locantInParent == null ? "" : " at " + locantInParent)
                + (spaceSeparated ? " (space separated)" : ""));
        for (int i = 0; i < suffixList.size(); i++) {
            Suffix s = suffixList.get(i);
            System.out.println(indent + "  suffix " + s.getName() + " '" + s.getValue() + "' "
                    + (s.getLocant() == null ? "" : s.getLocant().toString()) + " x" + s.getMultiplicity());
        }
        for (int i = 0; i < hydroList.size(); i++) {
            System.out.println(indent + "  hydro " + hydroList.get(i));
        }
        if (stereoLocants.size() > 0) {
            System.out.println(indent + "  stereo " + stereoLocants);
        }
        for (int i = 0; i < substituentList.size(); i++) {
            substituentList.get(i).print(indent + "    ");
        }
    }

    public String toString() {
        return printValue();
    }
}

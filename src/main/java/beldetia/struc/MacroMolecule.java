package beldetia.struc;

import beldetia.marvin.io.formats.pdb.PDBResidues;
import beldetia.marvin.modules.ResidueInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A biological macromolecule as read from a PDB file: header data and a list of components,
 * made from a molecule whose atoms carry their residue type and sequence number (see
 * {@link MolAtom#getResidueType()}). Each connected part of the molecule is a component: a
 * {@link Protein} or a {@link NucleicAcid} chain if its atoms are amino acid or nucleotide
 * residues, the {@link Water} molecules (all together), an ion (a single atom) or a ligand.
 * <p>
 * Secondary structure types: 0 coil, 1 turn, 2 helix, 3 sheet.
 * </p>
 */
public class MacroMolecule {
    private static final int COIL = 0;
    private static final int TURN = 1;
    private static final int HELIX = 2;
    private static final int SHEET = 3;

    /** residue types of the amino acids are 1 to 22, of the nucleotides 23 to 28 */
    private static final int LAST_AMINO_ACID = 22;

    private final String name;
    private final String header;
    private final String title;
    private final String source;
    private final String keywords;
    private final String expData;
    private final String author;
    private final List components = new ArrayList();

    /**
     * Thrown when the read data do not make a valid macromolecule.
     */
    public static class BadMoleculeException extends Exception {
        private static final long serialVersionUID = -2843215906785637301L;

        public BadMoleculeException(String msg) {
            super(msg);
        }
    }

    /**
     * Makes the macromolecule of the molecule. The header data are read from the molecule
     * properties pdb.classfication, pdb.title, pdb.source, pdb.keywds, pdb.expdta and
     * pdb.author. The components get copies of the atoms and bonds.
     */
    public MacroMolecule(Molecule mol) {
        name = mol.getName();
        header = mol.getProperty("pdb.classfication");
        title = mol.getProperty("pdb.title");
        source = mol.getProperty("pdb.source");
        keywords = mol.getProperty("pdb.keywds");
        expData = mol.getProperty("pdb.expdta");
        author = mol.getProperty("pdb.author");
        CGraph[] frags = mol.findFrags(Molecule.class);
        Molecule waters = new Molecule();
        int chains = 0;
        int hetero = 0;
        for (int i = 0; i < frags.length; i++) {
            Molecule f = ((Molecule) frags[i]).cloneMolecule();
            f.setDim(3);
            int kind = kindOf(f);
            if (kind == 1) {
                components.add(new Protein("Chain " + (++chains), f));
            } else if (kind == 2) {
                components.add(new NucleicAcid("Chain " + (++chains), f));
            } else if (kind == 3) {
                waters.fuse(f);
            } else {
                String s = residueName(f);
                components.add(new HeteroComponent(s != null ? s : "Hetero " + (++hetero), f));
            }
        }
        if (!waters.isEmpty()) {
            waters.setDim(3);
            components.add(new Water("Water", waters));
        }
    }

    /**
     * 1 protein, 2 nucleic acid, 3 water, 0 other.
     */
    private static int kindOf(Molecule f) {
        int aa = 0;
        int nuc = 0;
        int heavy = 0;
        int oxygen = 0;
        for (int i = 0; i < f.getAtomCount(); i++) {
            MolAtom a = f.getAtom(i);
            int t = a.getResidueType();
            if (t > 0) {
                if (t <= LAST_AMINO_ACID) {
                    aa++;
                } else {
                    nuc++;
                }
            }
            if (a.getAtno() != 1) {
                heavy++;
                if (a.getAtno() == 8) {
                    oxygen++;
                }
            }
        }
        if (aa + nuc > 0) {
            return aa >= nuc ? 1 : 2;
        }
        return heavy == 1 && oxygen == 1 && f.getBondCount() == f.getAtomCount() - 1 ? 3 : 0;
    }

    /**
     * The name of a hetero component: its element symbol for a single atom.
     */
    private static String residueName(Molecule f) {
        return f.getAtomCount() == 1 ? f.getAtom(0).getSymbol() : null;
    }

    public String getName() {
        return name;
    }

    public String getHeader() {
        return header;
    }

    public String getTitle() {
        return title;
    }

    public String getSource() {
        return source;
    }

    public String getKeywords() {
        return keywords;
    }

    public String getExpData() {
        return expData;
    }

    public String getAuthor() {
        return author;
    }

    /**
     * Returns an iterator over the components.
     */
    public ComponentIterator getIterator() {
        return new ComponentIterator(components);
    }

    /**
     * Returns the number of (non-hydrogen) atoms of all components.
     */
    public int getAtomCount() {
        int n = 0;
        for (int i = 0; i < components.size(); i++) {
            n += ((Component) components.get(i)).getAtomCount();
        }
        return n;
    }

    /**
     * Adds copies of the atoms and bonds of all components to the molecule, with the header
     * properties.
     */
    public void toMolecule(Molecule mol) {
        for (int i = 0; i < components.size(); i++) {
            ((Component) components.get(i)).addToMolecule(mol);
        }
        mol.setDim(3);
        if (name != null) {
            mol.setName(name);
        }
        setProperty(mol, "pdb.classfication", header);
        setProperty(mol, "pdb.title", title);
        setProperty(mol, "pdb.source", source);
        setProperty(mol, "pdb.keywds", keywords);
        setProperty(mol, "pdb.expdta", expData);
        setProperty(mol, "pdb.author", author);
    }

    private static void setProperty(Molecule mol, String key, String value) {
        if (value != null) {
            mol.setProperty(key, value);
        }
    }

    /**
     * Iterates over the components.
     */
    public static class ComponentIterator {
        private final List list;
        private int pos;

        ComponentIterator(List list) {
            this.list = list;
        }

        public boolean hasNext() {
            return pos < list.size();
        }

        public Component next() {
            return (Component) list.get(pos++);
        }
    }

    /**
     * A part of the macromolecule: its atoms and bonds.
     */
    public static class Component implements MoleculeIterators.MoleculeInterface {
        private final String name;
        private final Molecule molecule;

        Component(String name, Molecule molecule) {
            this.name = name;
            this.molecule = molecule;
        }

        public String getName() {
            return name;
        }

        public Molecule getMolecule() {
            return molecule;
        }

        /**
         * Returns the PDB name of the atom (from its residue atom ID), or its element symbol.
         */
        public String getAtomLabel(int atomIndex) {
            MolAtom a = molecule.getAtom(atomIndex);
            String s = null;
            if (a.getResidueType() > 0 && a.getResidueAtomId() > 0) {
                s = ResidueInfo.getAtomName(a.getResidueType(), a.getResidueAtomId());
            }
            return s != null ? s : a.getSymbol();
        }

        /**
         * Returns the number of non-hydrogen atoms.
         */
        public int getAtomCount() {
            return molecule.getAtomCount() - getHydrogenCount();
        }

        /**
         * Returns the number of hydrogen atoms.
         */
        public int getHydrogenCount() {
            int n = 0;
            for (int i = 0; i < molecule.getAtomCount(); i++) {
                if (molecule.getAtom(i).getAtno() == 1) {
                    n++;
                }
            }
            return n;
        }

        /**
         * Adds a copy of the atoms and bonds to the molecule.
         */
        public void addToMolecule(Molecule mol) {
            mol.fuse(molecule.cloneMolecule());
        }

        /**
         * Returns the secondary structure type of the atom; coil here.
         */
        int getSecondaryStructureType(int atomIndex) {
            return COIL;
        }

        public MoleculeIterators.MoleculeAtomIterator getAtomIterator(boolean enumerateHydrogens) {
            MoleculeIterators.MoleculeAtomIterator it = new MoleculeIterators().getMoleculeAtomIterator();
            it.setMolecule(molecule, enumerateHydrogens);
            return it;
        }

        public MoleculeIterators.MoleculeBondIterator getBondIterator(boolean enumerateHydrogens) {
            MoleculeIterators.MoleculeBondIterator it = new MoleculeIterators().getMoleculeBondIterator();
            it.setMolecule(molecule, enumerateHydrogens);
            return it;
        }

        public MoleculeIterators.AtomPropertyInterface getAtomProperty() {
            return new AtomProperty(this);
        }
    }

    /**
     * The atom data of a component.
     */
    private static class AtomProperty implements MoleculeIterators.AtomPropertyInterface {
        private Component c;

        AtomProperty(Component c) {
            this.c = c;
        }

        public void setMolecule(Object mol) {
            c = (Component) mol;
        }

        private MolAtom atom(int i) {
            return c.molecule.getAtom(i);
        }

        public int getType(int i) {
            return atom(i).getAtno();
        }

        public String getLabel(int i) {
            return c.getAtomLabel(i);
        }

        public float getCharge(int i) {
            return atom(i).getCharge();
        }

        /**
         * Returns 0: the temperature factors are not kept.
         */
        public float getBFactor(int i) {
            return 0f;
        }

        /**
         * Returns the formal charge plus the partial charge of a standard residue atom, as read
         * by {@link PDBResidues#readPartialCharges()}.
         */
        public float getPartialAtomCharge(int i) {
            return atom(i).getCharge() + PDBResidues.getPartialCharge(atom(i));
        }

        public int getResidueTypeId(int i) {
            return atom(i).getResidueType();
        }

        public int getSecondaryStructureType(int i) {
            return c.getSecondaryStructureType(i);
        }

        public float getX(int i) {
            return (float) atom(i).getX();
        }

        public float getY(int i) {
            return (float) atom(i).getY();
        }

        public float getZ(int i) {
            return (float) atom(i).getZ();
        }
    }

    /**
     * A residue of a polymer: its sequence number, type and atoms by PDB name.
     */
    private static class Residue {
        final int seq;
        final int type;
        final Map atoms = new HashMap();
        int ssType = COIL;

        Residue(int seq, int type) {
            this.seq = seq;
            this.type = type;
        }

        int atom(String atomName) {
            Integer i = (Integer) atoms.get(atomName);
            return i != null ? i.intValue() : -1;
        }
    }

    /**
     * A polymer chain; its residues are formed from the residue sequence numbers of the atoms, in
     * the order of the atoms.
     */
    public static class Polymer extends Component {
        private final List residues = new ArrayList();
        private final int[] residueOfAtom;

        Polymer(String name, Molecule molecule) {
            super(name, molecule);
            residueOfAtom = new int[molecule.getAtomCount()];
            Map bySeq = new HashMap();
            for (int i = 0; i < molecule.getAtomCount(); i++) {
                MolAtom a = molecule.getAtom(i);
                Integer key = new Integer(a.getResidueSeq());
                Integer k = (Integer) bySeq.get(key);
                if (k == null) {
                    k = new Integer(residues.size());
                    bySeq.put(key, k);
                    residues.add(new Residue(a.getResidueSeq(), a.getResidueType()));
                }
                residueOfAtom[i] = k.intValue();
                getResidue(k.intValue()).atoms.put(getAtomLabel(i), new Integer(i));
            }
        }

        Residue getResidue(int i) {
            return (Residue) residues.get(i);
        }

        Residue residueOfAtom(int atomIndex) {
            return getResidue(residueOfAtom[atomIndex]);
        }

        /**
         * Returns the number of residues with atoms.
         */
        public int getResidueCount() {
            return residues.size();
        }

        /**
         * Returns the number of residues of the sequence, from the first to the last sequence
         * number (the residues without atoms included).
         */
        public int getSequenceResidueCount() {
            if (residues.isEmpty()) {
                return 0;
            }
            int min = Integer.MAX_VALUE;
            int max = Integer.MIN_VALUE;
            for (int i = 0; i < residues.size(); i++) {
                min = Math.min(min, getResidue(i).seq);
                max = Math.max(max, getResidue(i).seq);
            }
            return max - min + 1;
        }

        /**
         * Returns the index of the residue with the given sequence number, or -1.
         */
        int findResidue(int seq) {
            for (int i = 0; i < residues.size(); i++) {
                if (getResidue(i).seq == seq) {
                    return i;
                }
            }
            return -1;
        }

        int getSecondaryStructureType(int atomIndex) {
            return residueOfAtom(atomIndex).ssType;
        }

        public MoleculeIterators.MoleculeAtomIterator getAtomIterator(boolean enumerateHydrogens) {
            AtomIterator it = newAtomIterator();
            it.setMolecule(getMolecule(), enumerateHydrogens);
            return it;
        }

        /**
         * Returns an iterator over the atoms of the residues with sequence numbers from..to.
         */
        public MoleculeIterators.MoleculeAtomIterator getAtomIterator(int fromSeq, int toSeq) {
            Molecule m = getMolecule();
            int[] w = new int[m.getAtomCount()];
            int k = 0;
            for (int i = 0; i < w.length; i++) {
                int s = residueOfAtom(i).seq;
                if (s >= fromSeq && s <= toSeq) {
                    w[k++] = i;
                }
            }
            int[] idx = new int[k];
            System.arraycopy(w, 0, idx, 0, k);
            AtomIterator it = newAtomIterator();
            it.setIndices(m, idx);
            return it;
        }

        AtomIterator newAtomIterator() {
            return new AtomIterator();
        }

        public MoleculeIterators.MoleculeBondIterator getBondIterator(boolean enumerateHydrogens) {
            BondIterator it = newBondIterator();
            it.setMolecule(getMolecule(), enumerateHydrogens);
            return it;
        }

        BondIterator newBondIterator() {
            return new BondIterator();
        }

        /**
         * An atom iterator that also tells the residue and the secondary structure of the atom.
         * A residue walker (see {@link Protein.CAlphaAtomIterator}) stands on one atom of each
         * residue in turn: -1 if the residue lacks that atom, with infinite coordinates.
         */
        public class AtomIterator extends MoleculeIterators.MoleculeAtomIterator {
            /** the residues walked over (indices), null for a plain atom iterator */
            private int[] residueIndex;
            private int walkPos;

            public AtomIterator() {
                new MoleculeIterators().super();
            }

            /**
             * Returns the atom of the residue that a residue walker stands on, or -1.
             */
            int atomOf(Residue r) {
                return -1;
            }

            /**
             * Makes this a walker over the residues from..to (indices).
             */
            void walk(int from, int to) {
                int n = Math.max(to - from + 1, 0);
                residueIndex = new int[n];
                int[] idx = new int[n];
                for (int i = 0; i < n; i++) {
                    residueIndex[i] = from + i;
                    idx[i] = atomOf(getResidue(from + i));
                }
                setIndices(getMolecule(), idx);
            }

            public void reset() {
                super.reset();
                walkPos = 0;
            }

            public void next() {
                super.next();
                walkPos++;
            }

            Residue residue() {
                return residueIndex != null ? getResidue(residueIndex[walkPos]) : residueOfAtom(current());
            }

            public int getResidueType() {
                return residue().type;
            }

            /**
             * Returns the sequence number of the residue of the current atom.
             */
            public int getSeqNo() {
                return residue().seq;
            }

            /**
             * True if the two atoms are in the same residue.
             */
            public boolean sameResidue(int atom1, int atom2) {
                return atom1 >= 0 && atom2 >= 0 && residueOfAtom[atom1] == residueOfAtom[atom2];
            }

            public int getSecondaryStructureType() {
                return residue().ssType;
            }

            /**
             * Returns the index of the atom of the current residue with the given PDB name, or -1.
             */
            public int getAtom(String atomName) {
                return residue().atom(atomName);
            }

            public int getAtomType() {
                int c = current();
                return c >= 0 ? getMolecule().getAtom(c).getAtno() : 0;
            }

            private float coord(int k) {
                int c = current();
                if (c < 0) {
                    return Float.POSITIVE_INFINITY;
                }
                MolAtom a = getMolecule().getAtom(c);
                return (float) (k == 0 ? a.getX() : k == 1 ? a.getY() : a.getZ());
            }

            public float getX() {
                return coord(0);
            }

            public float getY() {
                return coord(1);
            }

            public float getZ() {
                return coord(2);
            }

            /**
             * Returns the label of the current atom with its PDB name.
             */
            public String getResidueAtomLabel() {
                int c = current();
                Residue r = residue();
                return MoleculeIterators.residueAtomLabel(c >= 0 ? getAtomLabel(c) : "", r.type, r.seq);
            }
        }

        /**
         * A bond iterator that also tells the residue and the secondary structure of the bond
         * ends.
         */
        public class BondIterator extends MoleculeIterators.MoleculeBondIterator {
            public BondIterator() {
                new MoleculeIterators().super();
            }

            public int getResidueType(int which) {
                return residueOfAtom(getAtomIndex(which)).type;
            }

            public int getSecondaryStructureType(int which) {
                return Polymer.this.getSecondaryStructureType(getAtomIndex(which));
            }
        }
    }

    /**
     * A protein chain with its helices, sheets and turns.
     */
    public static class Protein extends Polymer {
        private final List helices = new ArrayList();
        private final List sheets = new ArrayList();
        private final List turns = new ArrayList();

        Protein(String name, Molecule molecule) {
            super(name, molecule);
        }

        AtomIterator newAtomIterator() {
            return new AtomIterator();
        }

        BondIterator newBondIterator() {
            return new BondIterator();
        }

        /**
         * An atom iterator of a protein.
         */
        public class AtomIterator extends Polymer.AtomIterator {
            public AtomIterator() {
            }
        }

        /**
         * A bond iterator of a protein.
         */
        public class BondIterator extends Polymer.BondIterator {
            public BondIterator() {
            }
        }

        /**
         * A secondary structure element: the residues from..to (indices) and a label.
         */
        public class Element {
            private final int from;
            private final int to;
            private final String label;

            Element(int from, int to, String label) {
                this.from = from;
                this.to = to;
                this.label = label;
            }

            public String getLabel() {
                return label;
            }

            public CAlphaAtomIterator getCAlphaAtomIterator() {
                return new CAlphaAtomIterator(from, to);
            }
        }

        public class Helix extends Element {
            Helix(int from, int to, String label) {
                super(from, to, label);
            }
        }

        public class Sheet extends Element {
            Sheet(int from, int to, String label) {
                super(from, to, label);
            }
        }

        public class Turn extends Element {
            Turn(int from, int to, String label) {
                super(from, to, label);
            }
        }

        /**
         * Sets the secondary structure types of the residues (in residue order) and makes the
         * helices, sheets and turns of the runs of equal types.
         */
        public void setSecondaryStructureTypes(int[] types) {
            helices.clear();
            sheets.clear();
            turns.clear();
            int n = Math.min(types.length, getResidueCount());
            int start = 0;
            for (int i = 0; i <= n; i++) {
                if (i < n) {
                    getResidue(i).ssType = types[i];
                }
                if (i == n || (i > 0 && types[i] != types[i - 1])) {
                    if (i > start) {
                        addElement(types[start], start, i - 1);
                    }
                    start = i;
                }
            }
        }

        private void addElement(int type, int from, int to) {
            String range = getResidue(from).seq + "-" + getResidue(to).seq;
            if (type == HELIX) {
                helices.add(new Helix(from, to, "Helix " + range));
            } else if (type == SHEET) {
                sheets.add(new Sheet(from, to, "Sheet " + range));
            } else if (type == TURN) {
                turns.add(new Turn(from, to, "Turn " + range));
            }
        }

        public HelixIterator getHelixIterator() {
            return new HelixIterator();
        }

        public SheetIterator getSheetIterator() {
            return new SheetIterator();
        }

        public TurnIterator getTurnIterator() {
            return new TurnIterator();
        }

        public class HelixIterator {
            private int pos;

            public boolean hasNext() {
                return pos < helices.size();
            }

            public Helix next() {
                return (Helix) helices.get(pos++);
            }
        }

        public class SheetIterator {
            private int pos;

            public boolean hasNext() {
                return pos < sheets.size();
            }

            public Sheet next() {
                return (Sheet) sheets.get(pos++);
            }
        }

        public class TurnIterator {
            private int pos;

            public boolean hasNext() {
                return pos < turns.size();
            }

            public Turn next() {
                return (Turn) turns.get(pos++);
            }
        }

        /**
         * Returns an iterator over the alpha carbons of all residues.
         */
        public CAlphaAtomIterator getCAlphaAtomIterator() {
            return new CAlphaAtomIterator(0, getResidueCount() - 1);
        }

        /**
         * Walks over the residues standing on their alpha carbons.
         */
        public class CAlphaAtomIterator extends AtomIterator {
            private final int from;
            private final int to;

            CAlphaAtomIterator(int from, int to) {
                this.from = from;
                this.to = to;
                walk(from, to);
            }

            int atomOf(Residue r) {
                return r.atom("CA");
            }

            /**
             * Returns the atom index of the carbonyl oxygen of the residue, or -1.
             */
            public int getCarbonylOxygen() {
                return residue().atom("O");
            }

            /**
             * Returns the atom index of the carbonyl carbon of the residue, or -1.
             */
            public int getCarbon() {
                return residue().atom("C");
            }

            /**
             * Returns the atom index of the amide nitrogen of the residue, or -1.
             */
            public int getNitrogen() {
                return residue().atom("N");
            }

            /**
             * Returns the number of residues having both an alpha carbon and a carbonyl oxygen.
             */
            public int getCaCoCount() {
                int n = 0;
                for (int i = from; i <= to; i++) {
                    Residue r = getResidue(i);
                    if (r.atom("CA") >= 0 && r.atom("O") >= 0) {
                        n++;
                    }
                }
                return n;
            }
        }
    }

    /**
     * A nucleic acid chain.
     */
    public static class NucleicAcid extends Polymer {
        NucleicAcid(String name, Molecule molecule) {
            super(name, molecule);
        }

        /**
         * Returns an iterator over the backbone phosphorus atoms of the residues.
         */
        public BackboneAtomIterator getBackboneAtomIterator() {
            return new BackboneAtomIterator(0, getResidueCount() - 1);
        }

        /**
         * Walks over the residues standing on their phosphorus (or, lacking it, on their C4'
         * atom).
         */
        public class BackboneAtomIterator extends AtomIterator {
            BackboneAtomIterator(int from, int to) {
                walk(from, to);
            }

            int atomOf(Residue r) {
                int p = r.atom("P");
                return p >= 0 ? p : r.atom("C4'");
            }
        }
    }

    /**
     * A non-polymer component: a ligand or an ion (one atom).
     */
    public static class HeteroComponent extends Component {
        HeteroComponent(String name, Molecule molecule) {
            super(name, molecule);
        }

        /**
         * True for an ion: a single atom.
         */
        public boolean isIon() {
            return getMolecule().getAtomCount() == 1;
        }

        /**
         * True for a ligand: more than one atom.
         */
        public boolean isLigand() {
            return getMolecule().getAtomCount() > 1;
        }
    }

    /**
     * The water molecules.
     */
    public static class Water extends HeteroComponent {
        Water(String name, Molecule molecule) {
            super(name, molecule);
        }

        public boolean isIon() {
            return false;
        }

        public boolean isLigand() {
            return false;
        }
    }
}

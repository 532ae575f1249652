package beldetia.enumeration;

import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.MolFilter;
import beldetia.util.ValenceFilter;

import java.util.List;

/**
 * Creates the enumerators of the enumeration features. A feature set is a bit set:
 * <ul>
 * <li>1 - link nodes, 4096 - repeating units (command code l = 4097)</li>
 * <li>8 - R-groups, 16 - atom lists, 32 - bond lists, 2048 - multiple position bonds</li>
 * <li>1024 - query bond lists, 512 - query enumeration (selected query atoms and bonds)</li>
 * <li>2 - tautomers, 64/128/256 - vague bond levels (see {@link VagueBondEnumerator})</li>
 * </ul>
 * The Markush features (6201 = l, r, a, b, m) expand one position at a time; the others
 * transform the fully expanded structure once.
 */
public class EnumeratorFactory {

    /** Filter that accepts only molecules without valence error. */
    public static final MolFilter FILTER_VALENCE = new ValenceFilter();

    /** Link nodes, repeating units, R-groups, atom lists, bond lists and multiple position bonds. */
    private static final int MARKUSH = 6201;
    private static final int QUERY = 512;
    private static final int VAGUE = 448;

    /** Feature bits of the prototypes, in the order they are tried. */
    private static final int[] ORDER = {1, 4096, 8, 2048, 16, 32, 1024, 2, VAGUE};

    private final int features;
    private final MolEnumerator[] prototypes = new MolEnumerator[ORDER.length];
    private MolFilter filter = null;
    private boolean random = false;
    private boolean enumCodeNeeded = false;
    private String structureID = null;

    public EnumeratorFactory(int features) {
        this.features = features;
        prototypes[0] = new LinkAtomEnumerator();
        prototypes[1] = new RepeatingUnitEnumerator();
        prototypes[2] = new RgroupEnumerator();
        prototypes[3] = new MultiBondEnumerator();
        prototypes[4] = new AtomListEnumerator();
        prototypes[5] = new BondListEnumerator();
        prototypes[6] = new QueryBondListEnumerator();
        prototypes[7] = new TautomerEnumerator();
        prototypes[8] = new VagueBondEnumerator();
    }

    /**
     * Tells whether any bit of <code>feature</code> is set in <code>features</code>.
     */
    public static boolean isEnumeratedFeature(int feature, int features) {
        return (feature & features) != 0;
    }

    /**
     * Tells whether the molecule has anything to enumerate with the given features.
     */
    public static boolean isEnumerable(Molecule mol, int features) {
        if (mol == null) {
            return false;
        }
        if (mol instanceof RxnMolecule) {
            RxnMolecule rxn = (RxnMolecule) mol;
            for (int i = rxn.getReactantCount() - 1; i >= 0; --i) {
                if (isEnumerable(rxn.getReactant(i), features)) return true;
            }
            for (int i = rxn.getAgentCount() - 1; i >= 0; --i) {
                if (isEnumerable(rxn.getAgent(i), features)) return true;
            }
            for (int i = rxn.getProductCount() - 1; i >= 0; --i) {
                if (isEnumerable(rxn.getProduct(i), features)) return true;
            }
            return false;
        }
        // tautomers and vague bonds transform every structure
        if (isEnumeratedFeature(2 | VAGUE, features) && mol.getAtomCount() > 0) {
            return true;
        }
        if (isEnumeratedFeature(QUERY, features)) {
            for (int i = mol.getAtomCount() - 1; i >= 0; --i) {
                if (mol.getAtom(i).getAtno() == 110 || mol.getAtom(i).isPseudo()) return true;
            }
            for (int i = mol.getBondCount() - 1; i >= 0; --i) {
                if (mol.getBond(i).isQuery()) return true;
            }
        }
        EnumeratorFactory f = new EnumeratorFactory(features);
        for (int i = 0; i < ORDER.length; i++) {
            if (isEnumeratedFeature(ORDER[i] & (MARKUSH | 1024), features)) {
                MolEnumerator e = (MolEnumerator) f.prototypes[i].clone();
                e.setMol(mol);
                if (e.hasMoreElements0()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Creates an enumerator of the given features for the molecule. */
    public static MolEnumerator createEnumerator(int features, Molecule mol) {
        return new EnumeratorFactory(features).createEnumerator(mol);
    }

    /** Creates an enumerator of the Markush features (l, r, a, b, m) for the molecule. */
    public static MolEnumerator createMarkushEnumerator(Molecule mol) {
        return createEnumerator(MARKUSH, mol);
    }

    public void setFilter(MolFilter filter) {
        this.filter = filter;
    }

    public void setRandom(boolean random) {
        this.random = random;
        for (int i = 0; i < prototypes.length; i++) {
            prototypes[i].setRandom(random);
        }
    }

    public void setEnumCodeNeeded(boolean enumCodeNeeded) {
        this.enumCodeNeeded = enumCodeNeeded;
        for (int i = 0; i < prototypes.length; i++) {
            prototypes[i].setEnumCodeNeeded(enumCodeNeeded);
        }
    }

    public void setStructureID(String structureID) {
        this.structureID = structureID;
    }

    /** Creates the enumerator of this factory's features for the molecule. */
    public MolEnumerator createEnumerator(Molecule mol) {
        return createEnumerator(mol, null);
    }

    /**
     * Creates the enumerator of this factory's features for the molecule. If indexes is not
     * null, only the union atoms of these (0-based) indexes are enumerated.
     */
    public MolEnumerator createEnumerator(Molecule mol, int[] indexes) {
        MolEnumerator e;
        if (mol instanceof RxnMolecule) {
            e = new RxnMolEnumerator(mol, features);
            e.setRandom(random);
            e.setFilter(filter);
            return e;
        }
        Molecule m = mol;
        if (indexes != null) {
            m = mol.cloneMolecule();
            ExpansionUtil.markUnionAtoms(m, indexes);
        }
        if (isEnumeratedFeature(QUERY, features)) {
            // A query with nothing worth enumerating is enumerated by the other features.
            CombinationEnumerator qe = createCombinationEnumerator(new QueryEnumerator(), m);
            if (qe.hasMoreElements0()) {
                return qe;
            }
        }
        return createCombinationEnumerator(new CombinationEnumerator(), m);
    }

    private CombinationEnumerator createCombinationEnumerator(CombinationEnumerator ce, Molecule m) {
        ce.setFactory(this);
        ce.setFeatures(features & ~QUERY);
        ce.setEnumCodeNeeded(enumCodeNeeded);
        ce.setStructureID(structureID);
        ce.setFilter(filter);
        ce.setMol(m);
        ce.setRandom(random);
        return ce;
    }

    /**
     * Returns a fresh enumerator for the first enumerable position of the molecule, trying the
     * given features in a fixed order: Markush positions first, then the transformations of the
     * expanded structure (tautomers, vague bonds), each once on a path. Those are left out of
     * random enumeration, where the path is not kept. Returns null if nothing is left to
     * enumerate.
     */
    MolEnumerator getFirstEnumeratorClone(Molecule mol, List enumerators, int features, String licenseEnvironment) {
        for (int i = 0; i < ORDER.length; i++) {
            if (!isEnumeratedFeature(ORDER[i], features)) {
                continue;
            }
            boolean once = (ORDER[i] & (MARKUSH | 1024)) == 0;
            if (once && (random || onPath(prototypes[i], enumerators))) {
                continue;
            }
            MolEnumerator e = (MolEnumerator) prototypes[i].clone();
            e.setLicenseEnvironment(licenseEnvironment);
            e.setFeatures(features);
            e.setMol(mol);
            if (e.hasMoreElements0()) {
                return e;
            }
        }
        return null;
    }

    private static boolean onPath(MolEnumerator prototype, List enumerators) {
        for (int i = enumerators.size() - 1; i >= 0; --i) {
            if (enumerators.get(i).getClass() == prototype.getClass()) {
                return true;
            }
        }
        return false;
    }
}

package beldetia.enumeration;

import beldetia.enumeration.homology.HomologyConstants;
import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.license.LicenseHandler;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.util.HitColoringAndAlignmentOptions;
import beldetia.util.HitDisplayUtil;
import beldetia.util.MolFilter;

import java.awt.Color;
import java.util.ArrayList;

/**
 * The molecule might contain Rgroups, Markush-type atomlists and uncertain bonds. 
 * These structural components can be combined in the following ways:
 * <UL>
 * <LI>All members of the enumeration set can be enumerated in a continuous process.
 * Clients might want to set a limit on the number of iterations.
 * <LI>All members of the enumeration set can be enumerated one-by-one on demand.
 * An optional limit on the number of the generated structures might be specified.
 * <LI>Random structures from the enumeration set can be generated one by one.
 * </UL>
 *
 *<P>
 *Note: The objects of this class are not synchronized.
 *</P>

 */
public class CombinationEnumerator extends MolEnumerator {
    /**
     * Factory supplying the enumerators for the individual features.
     */
    private EnumeratorFactory factory = null;
    private int features = 6201;
    
    private String structureID = null;
    
    /**
     * Intermediate molecules along the current enumeration path.
     */
    private ArrayList<Molecule> mols = new ArrayList<Molecule>();
    /**
     * Enumerators along the current enumeration path.
     */
    private ArrayList<MolEnumerator> enumerators = new ArrayList<MolEnumerator>();

    /**
     * Molecule being enumerated (homology converted if needed)
     */
    private Molecule mol = null;
    /**
     * Original input molecule
     */
    private Molecule origMol = null;

    /**
     * Default constructor is reserved for the internal purposes.
     */
    protected CombinationEnumerator() {
    }

    /**
     *  Creates a <code>CombinationEnumerator</code> object.
     * @param origMol the structure to be enumerated. It must not be null.
     */
    protected CombinationEnumerator(final Molecule origMol) {
        setMol(origMol);
    }

    /**
     * Sets the internal features significant in the <code>EnumerationFactory</code>
     * @param features internal features
     */
    protected void setFeatures(final int features) {
        this.features = features;
    }

    /**
     * Clones this <code>MolEnumerator</code> value except of the Result of the iteration.
     * @return the cloned <code>CombinationEnumerator</code> object
     */
    public Object clone() {
        // super.clone() copies fields shallowly, so the factory and the enumerated molecule are
        // shared with this object. The path of intermediate molecules gets its own list, so
        // stepping the clone does not shrink this one's list. The enumerators along the path are
        // cloned as well, so the clone can backtrack through them independently.
        final CombinationEnumerator clone = (CombinationEnumerator) super.clone();
        clone.factory = factory;
        clone.mol = mol;
        clone.mols = (ArrayList) mols.clone();
        clone.enumerators = new ArrayList();
        for (final MolEnumerator e : enumerators) {
            clone.enumerators.add((MolEnumerator) e.clone());
        }
        return clone;
    }

    protected boolean hasMoreElements0() {
        return mols.size() != 0;
    }

    /**
     * Grows the enumeration path from its last molecule until the factory returns no further
     * enumerator, so the last list element is a fully expanded structure. In random mode only one
     * molecule stays on the path, because each step replaces the molecule it expanded. In
     * sequential mode each enumerator is pushed, so step() can later backtrack through it.
     */
    private void addEnumerators(final boolean random) {
        final Molecule lastMol = mols.get(mols.size() - 1);

        final MolEnumerator me = factory.getFirstEnumeratorClone(lastMol, enumerators, features, licenseEnvironment);
        if (me == null) {
            return;
        }
        final int enumLabel = me.getEnumeratorLabel();
        if (me.hasMoreElements()) {
            if (random) { // !store random choice probabilities!
                // Choice probabilities are cached per enumerator label in rp. Later random draws
                // for the same label reuse the first enumerator's table instead of computing a new
                // one. A label of -1 is never cached.
                if (enumLabel != -1 && rp[enumLabel] != null) { // random choice probabilities exist already
                    me.randomPossibilities = rp[enumLabel]; // use them in the new enumerator me
                }
                // remove lastMol
                mols.remove(mols.size() - 1);
            } else {
                enumerators.add(me);
            }
            // add new enumerated element using me
            mols.add((Molecule) me.nextElement());

            // store random choice probabilities
            if (random && enumLabel != -1 && rp[enumLabel] == null) {
                rp[enumLabel] = me.randomPossibilities;
            }
            // do the same process with next enumerator, but work on the new mol
            addEnumerators(random);
        } else {
            // An enumerator with no elements is a dead end, so its input molecule is dropped. The
            // path then advances to the next candidate that passes the filter, and expansion
            // restarts from there.
            if (hasMoreElements0()) {
                mols.remove(mols.size() - 1);
            }
            filteredSteps();
            if (hasMoreElements0()) {
                addEnumerators(random);
            }
        }
    }

    /**
     * Returns null when the path is empty, either before expansion or when expansion exhausted
     * every candidate.
     */
    protected Molecule nextElement0(final boolean random) {
        if (!hasMoreElements0()) {
            return null;
        }
        addEnumerators(random);
        if (!hasMoreElements0()) {
            return null;
        }
        Molecule result = mols.get(mols.size() - 1);
        if (origNeeded) {
            result.setPropertyObject("nonEnumeratedMol", mol.cloneMolecule());
        }
        // A random draw resets the path to just the root molecule for the next call. If no feature
        // expanded, the result is the root itself, so it is cloned first; otherwise the later
        // coloring and property writes would alter the molecule every draw starts from.
        if (random) {
            mols.clear();
            if (result == mol) {
                result = result.cloneMolecule();
            }
            mols.add(mol);
        } else {
            // In sequential mode the returned structure is popped, and the path advances so that
            // hasMoreElements0 reflects whether another structure follows.
            mols.remove(mols.size() - 1);
            filteredSteps();
        }
        unmarkUnionAtoms(result);
        // The license is checked only when the 6201 feature bits are part of the enabled feature
        // set.
        if (EnumeratorFactory.isEnumeratedFeature(6201, features)) {
            checkLicense();
        }
        HitColoringAndAlignmentOptions options = null;
        if (getAlignScaffold()) {
            options = new HitColoringAndAlignmentOptions();
            options.hitColor = Color.BLACK;
            options.alignmentMode = 1;
        }
        if (isScaffoldColoring() || isRgroupColoring()) {
            if (options == null) {
                options = new HitColoringAndAlignmentOptions();
            }
            options.coloring = true;
            if (isScaffoldColoring()) {
                options.hitColor = Color.RED;
                if (isRgroupColoring()) {
                    options.nonHitColor = Color.RED;
                }
            }
        }
        if (options != null) {
            // Both alignment and coloring depend on 2D coordinates, so the result is cleaned
            // first.
            result.clean(2, "t2000");
            if (getAlignScaffold()) {
                result = HitDisplayUtil.getScaffoldOrientatedHit(scaffoldSkeleton, result);
            }
            if (options.coloring) {
                HitDisplayUtil.color(scaffoldSkeleton, result, options);
            }
        }

        // The code is built as ID(code), ID() when there is no Markush code, the Markush code
        // alone when there is no ID, or an empty string when there is neither. Example: ID "M1"
        // and code "3.2" give "M1(3.2)".
        if (getEnumCodeNeeded()) {
            String strID = getStructureID(mol);
            String mCode = result.getProperty("Markush code");
            if (strID != null) {
                if (mCode != null) {
                    strID = strID + "(" + mCode + ")";
                } else {
                    strID = strID + "()";
                }
            } else {
                if (mCode != null) {
                    strID = mCode;
                } else {
                    strID = "";
                }
            }
            result.setProperty("Markush code", strID);
        }
        return result;
    }

    /**
     * Advances to the next path element, and keeps discarding and stepping while the filter
     * rejects the newest molecule. This keeps the top of the path either accepted or absent.
     */
    protected void filteredSteps() {
        step();
        final MolFilter filter = getFilter();
        if (filter != null) {
            Molecule lastMol;
            while (hasMoreElements0() && (lastMol = mols.get(mols.size() - 1)) != null && !filter.accept(lastMol)) {
                mols.remove(mols.size() - 1);
                step();
            }
        }
    }

    /**
     * Backtracks: every exhausted trailing enumerator is popped along with the molecule it
     * produced. The deepest enumerator that still has elements then supplies the replacement
     * molecule. When all enumerators are spent, the path loses its entries one by one.
     */
    private void step() {
        int size = enumerators.size();
        MolEnumerator lastEnum;
        for (lastEnum = (size == 0 ? null : enumerators.get(size - 1)); size != 0 && !lastEnum.hasMoreElements0(); lastEnum = (--size == 0 ? null : enumerators.get(size - 1))) {
            mols.remove(mols.size() - 1);
            enumerators.remove(size - 1);
        }
        if (size != 0) {
            final Molecule nextMol = lastEnum.nextElement0(false);
            mols.add(nextMol);
        }
    }

    /**
     * Resets all enumeration state. When homology enumeration is on and the input contains
     * homology groups, the converted molecule becomes the root, while origMol keeps the input so
     * that later setters can rebuild from it.
     */
    public void setMol(final Molecule origMol) {
        mols.clear();
        enumerators.clear();
        Molecule molP = origMol;
        this.origMol = origMol;
        if (enumHomology && HomologyConstants.containsHomology(origMol)) {
            final HomologyConversionUtil hcu = new HomologyConversionUtil(origMol, true);
            molP = hcu.getConvertedMol();
        }
        mols.add(molP);
        mol = molP;
        int n = 0;
        if (mol instanceof RgMolecule) {
            n = ((RgMolecule) mol).getRgroupCount();
            if (isRgroupColoring()) {
                prepareRgroupsForColoring();
            }
        }
        // Link-node random labels are numbered after the R-group indices, so both kinds share the
        // rp table without clashing. Example: 3 R-groups and 2 link nodes give labels 3 and 4, and
        // rp gets 5 rows.
        nextLinkNode = n;
        if (isRandom()) {
            n = labellingLinkNodes(n);
        }
        if (n > 0) {
            rp = new double[n][];
        }
        if (getAlignScaffold() || isScaffoldColoring()) {
            setScaffoldSkeleton(mol);
        }
        if (getEnumCodeNeeded()) {
            prepareMarkushIndexesForEnumCode();
        }
    }

    //set RAtom properties for coloring
    private void prepareRgroupsForColoring() {
        if (mol == null) {
            return;
        }
        // attaches the molecule to a document
        @SuppressWarnings("unused")
        final MDocument doc = new MDocument(mol);

        // Each non-homology R atom (atomic number 115) receives its own set sequence, counting
        // upward from 2. Values 1 and 63 are used by scaffold coloring.
        int color = 2;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (mol.getAtom(i).getAtno() == 115 && !HomologyConstants.isHomologyRAtom(mol.getAtom(i))) {
                mol.getAtom(i).setSetSeq(color++);
            }
        }
    }

    /**
     * Switching mode rebuilds the state through setMol, since random and sequential modes keep
     * different paths. This needs the factory to be set already.
     */
    public void setRandom(final boolean random) {
        if (isRandom() != random) {
            super.setRandom(random);
            factory.setRandom(random);
            setMol(origMol);
        }
    }

    private int labellingLinkNodes(int n) {
        for (int i = mol.getGraphUnion().getAtomCount() - 1; i >= 0; i--) {
            if (mol.getAtom(i).isLinkNode()) {
                mol.getAtom(i).setQProp("randomlabel", n++);
            }
        }
        return n;
    }

    protected void setFactory(final EnumeratorFactory f) {
        factory = f;
    }

    public void setAlignScaffold(final boolean alignScaffold) {
        super.setAlignScaffold(alignScaffold);
        if (alignScaffold) {
            setScaffoldSkeleton(mol);
        }
    }

    protected void setColoring(final int coloring) {
        super.setColoring(coloring);
        if ((coloring & 1) != 0) {
            setScaffoldSkeleton(mol);
        }
        if ((coloring & 2) != 0) {
            prepareRgroupsForColoring();
        }
    }

    public void setEnumCodeNeeded(final boolean enumCodeNeeded) {
        super.setEnumCodeNeeded(enumCodeNeeded);
        if (enumCodeNeeded) {
            prepareMarkushIndexesForEnumCode();
        }
    }

    public void setStructureID(final String id) {
        structureID = id;
    }

    private String getStructureID(final Molecule mol) {
        if (!getEnumCodeNeeded()) {
            return null;
        }
        final String idOrTagName = structureID;
        if (idOrTagName == null) {
            return null;
        }
        String id = mol.getProperty(idOrTagName);
        if (id == null) {
            id = idOrTagName;
        }
        return id;
    }

    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("Markush Enumeration Plugin", licenseEnvironment);
    }

    private void checkLicense() {
        if ("SingleModeLicenseEnvironment".equals(licenseEnvironment)) {
            return;
        }
        LicenseHandler.getInstance().checkLicense("Markush Enumeration Plugin", licenseEnvironment);
    }

    private void setScaffoldSkeleton(final Molecule m) {
        if (m == null) {
            return;
        }
        if (m instanceof RgMolecule) {
            scaffoldSkeleton = ((RgMolecule) m).getRoot().cloneMolecule();
        } else {
            scaffoldSkeleton = m.cloneMolecule();
        }

        // Atoms above 109 are removed from the skeleton, except 110 and 238. temp records which
        // original indices survive, and count holds how many remain.
        int n = scaffoldSkeleton.getAtomCount();
        int count = n;
        final int[] temp = new int[n];

        for (int i = n - 1; i >= 0; i--) {
            MolAtom a = scaffoldSkeleton.getAtom(i);
            final int atno = a.getAtno();
            if (atno > 109 && atno != 110 && atno != 238) {
                scaffoldSkeleton.removeNode(i);
                temp[i] = -1;
                count--;
            } else {
                if (a.isLinkNode() && isScaffoldColoring()) {
                    a = m.getAtom(i);
                    a.setSetSeq(1);
                    a.getBond(a.getLinkNodeOuterAtom(0)).setSetSeq(63);
                    a.getBond(a.getLinkNodeOuterAtom(1)).setSetSeq(63);
                }
                temp[i] = i;
            }
        }

        if (isScaffoldColoring()) {
            for (int i = m.getSgroupCount() - 1; i >= 0; i--) {
                final Sgroup sgroup = m.getSgroup(i);
                if (sgroup instanceof RepeatingUnitSgroup) {
                    final RepeatingUnitSgroup repunit = (RepeatingUnitSgroup) sgroup;
                    for (int j = repunit.getAtomCount() - 1; j >= 0; j--) {
                        repunit.getAtom(j).setSetSeq(1);
                    }
                    final SelectionMolecule sm = sgroup.getSgroupGraph();
                    for (int j = sm.getBondCount() - 1; j >= 0; j--) {
                        sm.getBond(j).setSetSeq(63);
                    }
                    final MolBond[] bonds = repunit.findCrossingBonds();
                    for (final MolBond bond : bonds) {
                        bond.setSetSeq(63);
                    }
                }
            }
        }

        // Gives each surviving atom of m its rank among the survivors, stored as alignHit.
        // Example: if atom 1 of 4 was removed, atoms 0, 2 and 3 get 0, 1 and 2.
        if (count > 0) {
            for (int i = 0, j = 0; i < count && j < n; i++) {
                while (temp[j++] == -1)
                    ;
                m.getAtom(j - 1).setQProp("alignHit", i);
            }
        }
    }


    private void prepareMarkushIndexesForEnumCode() {
        if (mol == null) {
            return;
        }
        final MoleculeGraph m;
        if (mol instanceof RgMolecule) {
            m = mol.getGraphUnion();
        } else {
            m = mol;
        }
        // The index is taken from mol, so for an R-group molecule the stored EnumIndex values
        // refer to the whole union graph.
        for (int i = 0; i < m.getAtomCount(); i++) {
            final MolAtom a = m.getAtom(i);
            a.setQProp("EnumIndex", mol.indexOf(a));
        }
    }

    /**
     * The flag is compared before super changes it. The root is rebuilt only when the flag
     * actually changes and a molecule has been set.
     */
    public void setEnumerateHomology(final boolean enumerate) {
        final boolean changed = enumHomology != enumerate;
        super.setEnumerateHomology(enumerate);
        if (changed && origMol != null) {
            setMol(origMol);
        }
    }
}

package beldetia.enumeration;

import beldetia.enumeration.homology.HomologyConstants;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.util.RandomUtil;

import java.math.BigInteger;
import java.util.ArrayList;

/**
 * Molecule enumerator based on a single R-group.<br>
 * Enumerates over the members of the first marked R-group node
 * whose R-group is defined in the source molecule.
 */
public class RgroupEnumerator extends MolEnumerator {
    private static final String PROP_AROM_PATH = "AROM_PATH";
    private RgMolecule mol = null;
    private int rgroupNode = -1;
    private int rgroupIndex = -1;
    private int rgroupMemberIndex = -1;
    private int rgroupMemberCount = -1;
    private ArrayList helperAtomList = new ArrayList();
    private RgroupPathMarker pathMarker = new RgroupPathMarker();
    private boolean fromHomology = false;

    /**
     * Finds the first marked rgroup atom whose rgroup is defined.
     * @param molP source molecule or rgroup.
     * @return index of rgroup atom candidate, -1 if nothing.
     */
    private static int findRgroupNode(Molecule molP) {
        if (!(molP instanceof RgMolecule)) {
            return -1;
        }
        RgMolecule molR = (RgMolecule) molP;
        final int count = molR.getAtomCount();
        for (int i=0; i<count; ++i) {
            MolAtom atom = molR.getAtom(i);
            if (isMarkedAtom(atom)) {
                final int rgroup = atom.getRgroup();
                // R-group number 0 or an undefined R-group is skipped, so the node found always
                // has members to insert.
                if (rgroup != 0 && molR.findRgroupIndex(rgroup) != -1) {
                    return i;
                }
            }
        }
        return -1;
    }


    public RgroupEnumerator() {}

    public RgroupEnumerator(Molecule molP) {
        this.setMol(molP);
    }

    /**
     * Sets molecule to enumerate, initializes iterator.
     * @param molP query molecule.
     */
    @Override
    public void setMol(Molecule molP) {
        if (molP instanceof RgMolecule) {
            mol = (RgMolecule) molP;
            randomPossibilities = null;
            this.init();
        } else {
            mol = null;
            rgroupNode = -1;
        }
    }

    @Override
    public Object clone() {
        RgroupEnumerator re = (RgroupEnumerator) super.clone();
        re.mol = mol;
        re.rgroupNode = rgroupNode;
        re.rgroupIndex = rgroupIndex;
        re.rgroupMemberIndex = rgroupMemberIndex;
        re.rgroupMemberCount = rgroupMemberCount;
        return re;
    }

    /**
     * Sets properties to the iteration over a rgroup member.<br>
     * Condition for the enumeration: a marked rgroup node (atom) must contain
     * at least one member.
     */
    private void init() {
        rgroupNode = findRgroupNode(mol);
        if (rgroupNode != -1) {
            fromHomology = HomologyConstants.isHomologyRAtom(mol.getAtom(rgroupNode));
            rgroupIndex = mol.findRgroupIndex(mol.getAtom(rgroupNode).getRgroup());
            rgroupMemberCount = mol.getRgroupMemberCount(rgroupIndex);
            rgroupMemberIndex = 0;
        }
    }


    @Override
    protected boolean hasMoreElements0() {
        return rgroupNode != -1 && rgroupMemberIndex < rgroupMemberCount;
    }


    /**
     * Generates a new molecule from an rgroup member, selected at random
     * or as the next one in order.
     * @return new molecule, <code>null</code> if there is none.
     */
    @Override
    protected Molecule nextElement0(boolean random) {
        // Random selection does not check or advance the member index.
        if (rgroupNode == -1 || (!random && !this.hasMoreElements0())) {
            return null;
        }

        Molecule result = this.generateOutMol(random);
        return result;
    }


    /**
     * Generates a molecule from one rgroup member.
     * Index value of current rgroup member will be used then increased.
     * @param random select a member random or not
     * @return generated molecule
     */
    private Molecule generateOutMol(boolean random) throws IllegalArgumentException {
        RgMolecule outmol = (RgMolecule) mol.clone();
        if (this.isRgroupColoring()) {
            MDocument clonedoc = new MDocument(outmol);
            clonedoc.cloneSets(mol.getDocument());
        }
        MolAtom atom = outmol.getAtom(rgroupNode);
        final boolean hasAromaticBond = ExpansionUtil.hasAromaticBond(atom);
        boolean error = false;

        int select = 0;
        if (random) {
            if (randomPossibilities == null) {
                ExpansionCounter ec = new ExpansionCounter(mol);
                ec.setLicenseEnvironment(licenseEnvironment);
                // Members are weighted by how many expansions each yields; if counting fails every
                // member is weighted equally.
                randomPossibilities = new double[rgroupMemberCount];
                try {
                    BigInteger[] memberCounts = ec.countExpansionsInRgroupMemberNodesLarge(rgroupNode);
                    for (int i = 0; i < rgroupMemberCount; ++i) {
                        randomPossibilities[i] = memberCounts[i].doubleValue();
                    }
                } catch (ExpansionException ex) {
                    for (int i = 0; i < rgroupMemberCount; ++i) {
                        randomPossibilities[i] = 1.0;
                    }
                }
            }
            select = RandomUtil.random(randomPossibilities);
        } else {
            select = rgroupMemberIndex++;
        }

        Molecule rgroupOrig = mol.getRgroupMember(rgroupIndex, select);
        Molecule rgroup = rgroupOrig.cloneMolecule();

        // The path between attachment points is aromatized only when the R-group atom has an
        // aromatic bond and the member has both attachment points.
        if (hasAromaticBond && this.pathMarker.markShortestPath(rgroup, PROP_AROM_PATH)) {
            ExpansionUtil.aromatize(rgroup, PROP_AROM_PATH);
        }

        if (this.isRgroupColoring()) {
            final int color = atom.getSetSeq();
            for (int i=rgroup.getAtomCount()-1; i>=0; --i)
                rgroup.getAtom(i).setSetSeq(color);
            for (int i=rgroup.getBondCount()-1; i>=0; --i)
                rgroup.getBond(i).setSetSeq(color);
            for (int i=rgroup.getSgroupCount()-1; i>=0; --i) {
                Sgroup sg = rgroup.getSgroup(i);
                if (sg instanceof SuperatomSgroup) {
                    ((SuperatomSgroup)sg).getSuperAtom().setSetSeq(color);
                }
            }
        }
        ExpansionUtil.insertRgroupMember(outmol, atom, rgroup, true, PROP_AROM_PATH);

        if (this.getEnumCodeNeeded()) {
            final String mCode = new StringBuilder().append("R").
                    append(mol.getAtom(rgroupNode).getRgroup()).
                    append("(").append(mol.getAtom(rgroupNode).getQPropAsInt("EnumIndex")+1).
                    append(")").append(":").
                    append(rgroupOrig.getAtom(0).getQPropAsInt("EnumIndex")+1).toString();
            // While another defined R-group node remains, the molecule is returned as is;
            // otherwise R-group definitions are cleaned up and any earlier code is joined with
            // this one.
            if (RgroupEnumerator.findRgroupNode(outmol) != -1) {
                this.addMarkushCodeToMolecule(outmol, mCode);
                return outmol;
            } else {
                String prevCode = outmol.getProperty("Markush code");
                final Molecule ret = ExpansionUtil.fixRgroupDefs(outmol);
                this.addMarkushCodeToMolecule(ret, prevCode==null ? mCode : prevCode+ ", " +mCode);
                return ret;
            }
        } else {
            return findRgroupNode(outmol) != -1 ? outmol : ExpansionUtil.fixRgroupDefs(outmol);
        }
    }


    /**
     * Returns the index of the R-group of the marked rgroupNode atom.
     */
    @Override
    protected int getEnumeratorLabel() {
        return rgroupIndex;
    }

}

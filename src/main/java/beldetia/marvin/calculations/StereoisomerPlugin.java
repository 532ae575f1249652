package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.StereoConstants;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Enumerates the stereoisomers of a molecule: every configuration of its stereo centres
 * without a given one and every cis/trans combination of its chain double bonds
 * whose stereo is not given in the input. Isomers with the same unique SMILES are kept once.
 * The result is the array of stereoisomers, at most the maximum number of them (all if it is
 * not positive).
 */
public class StereoisomerPlugin extends CalculatorPlugin {

    private static final Object[] TYPES = {"stereoisomers"};

    private int maxNumberOfStereoisomers = 0;

    private Molecule mol = null;

    private Molecule[] isomers = null;

    /**
     * @param max the maximum number of stereoisomers generated, not positive for all
     */
    public void setMaxNumberOfStereoisomers(int max) {
        maxNumberOfStereoisomers = max;
    }

    protected void setInputMolecule(Molecule mol) throws PluginException {
        this.mol = mol;
        isomers = null;
    }

    public boolean run() throws PluginException {
        int[] gi = new int[mol.getAtomCount()];
        mol.getGrinv(gi);
        ArrayList bonds = new ArrayList();
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond b = mol.getBond(i);
            if (b.getType() == 2 && !mol.isRingBond(i) && isStereoEnd(b.getAtom1(), b.getAtom2(), gi)
                && isStereoEnd(b.getAtom2(), b.getAtom1(), gi)
                && (b.getFlags() & (StereoConstants.CIS | StereoConstants.TRANS)) == 0) {
                bonds.add(b);
            }
        }
        ArrayList list = new ArrayList();
        HashSet seen = new HashSet();
        for (long code = 0; code < (1L << Math.min(bonds.size(), 62)); code++) {
            Molecule m = mol.cloneMolecule();
            for (int k = 0; k < bonds.size(); k++) {
                MolBond b = m.getBond(mol.indexOf((MolBond)bonds.get(k)));
                b.setStereo2Flags(b.getCTAtom1(), b.getCTAtom4(),
                                  ((code >> k) & 1) == 0 ? StereoConstants.CIS : StereoConstants.TRANS);
            }
            addCentres(m, new HashSet(), list, seen);
        }
        isomers = (Molecule[])list.toArray(new Molecule[list.size()]);
        return true;
    }

    /**
     * Gives the first stereo centre without a configuration each parity in turn; a centre that is
     * one only by the configuration of others (a ring's cis/trans, a pseudo-asymmetric centre)
     * is found once those are set. The isomers with all centres set are kept once.
     */
    private void addCentres(Molecule m, HashSet tried, ArrayList list, HashSet seen) {
        if (maxNumberOfStereoisomers > 0 && list.size() >= maxNumberOfStereoisomers) {
            return;
        }
        for (int i = 0; i < m.getAtomCount(); i++) {
            if (m.getParity(i) == StereoConstants.PARITY_EITHER && !tried.contains(new Integer(i))) {
                HashSet t = new HashSet(tried);
                t.add(new Integer(i));
                for (int p = StereoConstants.PARITY_ODD; p <= StereoConstants.PARITY_EVEN; p <<= 1) {
                    Molecule c = m.cloneMolecule();
                    c.setParity(i, p);
                    addCentres(c, t, list, seen);
                }
                return;
            }
        }
        if (seen.add(m.toFormat("smiles:u"))) {
            list.add(m);
        }
    }

    /** A double bond end with one or two ligands besides the other end, different if two. */
    private boolean isStereoEnd(MolAtom a, MolAtom other, int[] gi) {
        int lig = 0, first = -2;
        for (int k = 0; k < a.getEdgeCount(); k++) {
            MolAtom l = (MolAtom)a.getLigand(k);
            if (l == other) {
                continue;
            }
            int g = l.getAtno() == 1 ? -1 : gi[mol.indexOf(l)];
            if (lig++ == 1 && g == first) {
                return false;
            }
            first = g;
        }
        int h = a.getImplicitHcount();
        return lig + h == 2 && lig > 0;
    }

    public Object[] getResultTypes() {
        return TYPES;
    }

    public int getResultDomain(Object type) {
        return MOLECULES;
    }

    public Object getResult(Object type, int index) throws PluginException {
        return isomers;
    }
}

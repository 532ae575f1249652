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
 * Enumerates the stereoisomers of a molecule: every R/S combination of its stereo centres
 * without a given configuration and every cis/trans combination of its chain double bonds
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
        ArrayList centres = new ArrayList();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            // a stereo centre without R or S given
            int c = mol.getChirality(i);
            if (c != 0 && (c & StereoConstants.CHIRALITY_MASK) == 0) {
                centres.add(new Integer(i));
            }
        }
        ArrayList bonds = new ArrayList();
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond b = mol.getBond(i);
            if (b.getType() == 2 && !mol.isRingBond(i) && isStereoEnd(b.getAtom1(), b.getAtom2(), gi)
                && isStereoEnd(b.getAtom2(), b.getAtom1(), gi)
                && (b.getFlags() & (StereoConstants.CIS | StereoConstants.TRANS)) == 0) {
                bonds.add(b);
            }
        }
        int n = centres.size() + bonds.size();
        ArrayList list = new ArrayList();
        HashSet seen = new HashSet();
        for (long code = 0; code < (1L << Math.min(n, 62)); code++) {
            if (maxNumberOfStereoisomers > 0 && list.size() >= maxNumberOfStereoisomers) {
                break;
            }
            Molecule m = mol.cloneMolecule();
            for (int k = 0; k < centres.size(); k++) {
                m.setChirality(((Integer)centres.get(k)).intValue(),
                               ((code >> k) & 1) == 0 ? StereoConstants.CHIRALITY_R
                                                      : StereoConstants.CHIRALITY_S);
            }
            for (int k = 0; k < bonds.size(); k++) {
                MolBond b = m.getBond(mol.indexOf((MolBond)bonds.get(k)));
                b.setStereo2Flags(b.getCTAtom1(), b.getCTAtom4(),
                                  ((code >> (centres.size() + k)) & 1) == 0 ? StereoConstants.CIS
                                                                           : StereoConstants.TRANS);
            }
            if (seen.add(m.toFormat("smiles:u"))) {
                list.add(m);
            }
        }
        isomers = (Molecule[])list.toArray(new Molecule[list.size()]);
        return true;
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

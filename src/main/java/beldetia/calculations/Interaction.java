package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

/**
 * Hydrogen bond donor and acceptor sites of a molecule, its microspecies and its macrostate.
 * A donor site is a hydrogen on N or O. An acceptor site is a lone pair of an O (two for a
 * neutral O, three for O-, one for O+) or of an N that does not give its pair to a conjugated
 * system (not N+, not pyrrole type, not amide). Tautomer-able donors and acceptors are the C, N,
 * O and S atoms that can give or take the proton of a tautomeric shift.
 */
public class Interaction {

    /** Charge calculation of the molecule: its structure check (criticalError), rings and groups. */
    public Charge charge;

    /** Aromatization method used on the molecule before the site search. */
    public int aromType = MoleculeGraph.AROM_BASIC;

    private static final double DEFAULT_PH = 7.4;

    private Molecule mol;
    private boolean canTaur = false;
    private boolean resonance = false;

    private int[] msAcceptorList;
    private int[] msDonorList;
    private double[] macroAcceptorList;
    private double[] macroDonorList;
    private int[] tautomerAcceptors;
    private int[] tautomerDonors;

    public void setMolecule(Molecule m) {
        mol = m.cloneMoleculeWithDocument();
        charge = new Charge();
        charge.setMolecule(mol);
        charge.initChargeCalc();
    }

    public void setCanTaurFlag(boolean canTaur) {
        this.canTaur = canTaur;
    }

    public void setResonanceFlag(boolean resonance) {
        this.resonance = resonance;
    }

    public boolean getCriticalErrorFlag() {
        return charge.criticalError;
    }

    /**
     * Counts the sites of the molecule as given (its microspecies), and the macrostate at pH 7.4.
     */
    public void calcAcceptorDonorCount() {
        calcAcceptorDonorCount(DEFAULT_PH);
    }

    /**
     * Counts the sites of the molecule as given, and of the macrostate at the given pH as the
     * average over the microspecies weighted by their distribution.
     */
    public void calcAcceptorDonorCount(double pH) {
        int n = mol.getAtomCount();
        msAcceptorList = new int[n];
        msDonorList = new int[n];
        macroAcceptorList = new double[n];
        macroDonorList = new double[n];
        if (charge.criticalError) {
            return;
        }
        mol.aromatize(aromType);
        for (int i = 0; i < n; i++) {
            msAcceptorList[i] = getAcceptorSites(mol, i);
            msDonorList[i] = getDonorSites(mol, i);
        }

        Ionizer ionizer = new Ionizer();
        ionizer.setMolecule(mol.cloneMoleculeWithDocument());
        ionizer.calcMicroSpecies();
        int count = ionizer.getIonizableAtomCount() != 0 ? ionizer.getMicroSpeciesCount() : 0;
        if (count == 0) {
            for (int i = 0; i < n; i++) {
                macroAcceptorList[i] = msAcceptorList[i];
                macroDonorList[i] = msDonorList[i];
            }
            return;
        }
        ionizer.calcMsDistribution(pH);
        double total = 0;
        for (int k = 0; k < count; k++) {
            double w = ionizer.getMsDist(k);
            Molecule ms = ionizer.getMicroSpecies(k);
            if (w <= 0 || ms == null) {
                continue;
            }
            total += w;
            for (int i = 0; i < n && i < ms.getAtomCount(); i++) {
                macroAcceptorList[i] += w * getAcceptorSites(ms, i);
                macroDonorList[i] += w * getDonorSites(ms, i);
            }
        }
        for (int i = 0; i < n; i++) {
            if (total > 0) {
                macroAcceptorList[i] /= total;
                macroDonorList[i] /= total;
            } else {
                macroAcceptorList[i] = msAcceptorList[i];
                macroDonorList[i] = msDonorList[i];
            }
        }
    }

    /**
     * Finds the atoms that can take part in a tautomeric proton shift: N, O and S with a
     * hydrogen, and carbons with a hydrogen and no double bond, are donors; C, N, O and S with a
     * double (or aromatic) bond or a negative charge are acceptors. Without the canTaur flag,
     * aromatic ring atoms other than N are left out.
     */
    public void calcTautomerAcceptorDonorCount() {
        if (charge.criticalError) {
            tautomerAcceptors = new int[0];
            tautomerDonors = new int[0];
            return;
        }
        Molecule m = mol.cloneMoleculeWithDocument();
        m.aromatize(aromType);
        int n = m.getAtomCount();
        int[] acc = new int[n];
        int[] don = new int[n];
        int na = 0;
        int nd = 0;
        for (int i = 0; i < n; i++) {
            MolAtom a = m.getAtom(i);
            int z = a.getAtno();
            if (z != 6 && z != 7 && z != 8 && z != 16) {
                continue;
            }
            boolean aromatic = a.hasAromaticBond();
            if (aromatic && !canTaur && z != 7) {
                continue;
            }
            if (getHydrogenCount(a) > 0 && (z != 6 || !hasBondOfType(a, 2))) {
                don[nd++] = i;
            }
            if (a.getCharge() < 0 || hasBondOfType(a, 2) || (aromatic && getHydrogenCount(a) == 0
                    && a.getBondCount() < 3)) {
                acc[na++] = i;
            }
        }
        tautomerAcceptors = new int[na];
        System.arraycopy(acc, 0, tautomerAcceptors, 0, na);
        tautomerDonors = new int[nd];
        System.arraycopy(don, 0, tautomerDonors, 0, nd);
    }

    public int[] getTautomerAbleAcceptorAtoms() {
        return tautomerAcceptors;
    }

    public int[] getTautomerAbleDonorAtoms() {
        return tautomerDonors;
    }

    public int[] getAcceptorSiteCountListOfMicrospecies() {
        return msAcceptorList;
    }

    public int[] getDonorSiteCountListOfMicrospecies() {
        return msDonorList;
    }

    public double[] getAcceptorSiteCountListOfMacroState() {
        return macroAcceptorList;
    }

    public double[] getDonorSiteCountListOfMacroState() {
        return macroDonorList;
    }

    public int getAcceptorSiteCountOfMicrospecies() {
        return sum(msAcceptorList);
    }

    public int getDonorSiteCountOfMicrospecies() {
        return sum(msDonorList);
    }

    public int getAcceptorAtomCountOfMicrospecies() {
        return nonZero(msAcceptorList);
    }

    public int getDonorAtomCountOfMicrospecies() {
        return nonZero(msDonorList);
    }

    public double getAcceptorSiteCountOfMacroState() {
        return sum(macroAcceptorList);
    }

    public double getDonorSiteCountOfMacroState() {
        return sum(macroDonorList);
    }

    private static int sum(int[] a) {
        int s = 0;
        for (int i = 0; a != null && i < a.length; i++) {
            s += a[i];
        }
        return s;
    }

    private static double sum(double[] a) {
        double s = 0;
        for (int i = 0; a != null && i < a.length; i++) {
            s += a[i];
        }
        return s;
    }

    private static int nonZero(int[] a) {
        int s = 0;
        for (int i = 0; a != null && i < a.length; i++) {
            if (a[i] > 0) {
                s++;
            }
        }
        return s;
    }

    private static int getHydrogenCount(MolAtom a) {
        int h = a.getImplicitHcount();
        for (int j = 0; j < a.getBondCount(); j++) {
            if (a.getBond(j).getOtherAtom(a).getAtno() == 1) {
                h++;
            }
        }
        return h;
    }

    private static boolean hasBondOfType(MolAtom a, int type) {
        for (int j = 0; j < a.getBondCount(); j++) {
            if (a.getBond(j).getType() == type) {
                return true;
            }
        }
        return false;
    }

    /** Hydrogens on N or O. */
    private static int getDonorSites(Molecule m, int i) {
        MolAtom a = m.getAtom(i);
        int z = a.getAtno();
        if (z != 7 && z != 8) {
            return 0;
        }
        return getHydrogenCount(a);
    }

    /** Lone pairs on O, and on N whose pair is not delocalized. */
    private int getAcceptorSites(Molecule m, int i) {
        MolAtom a = m.getAtom(i);
        int z = a.getAtno();
        int chg = a.getCharge();
        if (z == 8) {
            return Math.max(0, 2 - chg);
        }
        if (z != 7 || chg > 0) {
            return 0;
        }
        if (chg < 0) {
            return 2;
        }
        boolean multiple = hasBondOfType(a, 2) || hasBondOfType(a, 3);
        boolean aromatic = a.hasAromaticBond();
        int connections = a.getBondCount() + a.getImplicitHcount();
        if (aromatic && connections >= 3) {
            return 0; // pyrrole type
        }
        if (!multiple && !aromatic && !resonance && isAmideLike(a)) {
            return 0;
        }
        return 1;
    }

    /** N single bonded to a carbon or sulfur that has a double bond to O or S. */
    private static boolean isAmideLike(MolAtom n) {
        for (int j = 0; j < n.getBondCount(); j++) {
            MolAtom c = n.getBond(j).getOtherAtom(n);
            if (c.getAtno() != 6 && c.getAtno() != 16) {
                continue;
            }
            for (int k = 0; k < c.getBondCount(); k++) {
                MolBond b = c.getBond(k);
                MolAtom o = b.getOtherAtom(c);
                if (b.getType() == 2 && (o.getAtno() == 8 || o.getAtno() == 16)) {
                    return true;
                }
            }
        }
        return false;
    }
}

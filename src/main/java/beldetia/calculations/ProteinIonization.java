package beldetia.calculations;

import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.Molecule;

/**
 * Ionization of large molecules (such as proteins) whose microspecies are too many to list.
 * The sites are taken as independent: each site keeps its micro pKa, which serves as its macro
 * pKa, and the macrospecies are the charge states. An acidic site with pKa p is deprotonated
 * (charge -1) with fraction 1/(1+10^(p-pH)); a basic site is protonated (charge +1) with
 * fraction 1/(1+10^(pH-p)). The distribution of the summed charge over the pH points is given in
 * percent.
 */
public class ProteinIonization {

    private Ionizer ionizer = new Ionizer();

    private MProgressMonitor progressMonitor = null;

    private double pHL = 0.0;
    private double pHU = 14.0;
    private double pHS = 0.2;

    private double[] pHPoints = null;
    private int[] charges = null;
    private double[][] distributions = null;

    public void setProgressMonitor(MProgressMonitor pmon) {
        progressMonitor = pmon;
    }

    public void setAcidicpKaUpperLimit(double A) {
        ionizer.setAcidicpKaUpperLimit(A);
    }

    public void setBasicpKaLowerLimit(double B) {
        ionizer.setBasicpKaLowerLimit(B);
    }

    public void setpKaPrefixType(int type) {
        ionizer.setpKaPrefixType(type);
    }

    public void setCorrectionLibraryStatus(boolean use) {
        ionizer.useCorrectionLibrary(use);
    }

    public void setpHL(double lower) {
        pHL = lower;
    }

    public void setpHU(double upper) {
        pHU = upper;
    }

    public void setpHS(double step) {
        pHS = step;
    }

    public void setMolecule(Molecule m) {
        ionizer.setMolecule(m);
        distributions = null;
        charges = null;
    }

    /** Calculates the site pKa values, each site without the others ionized. */
    public void calcMacropKa() {
        ionizer.setmicropKaCalc(true);
        ionizer.calculatepKa();
    }

    public double getMacropKa(int atomIndex) {
        return ionizer.getpKa(atomIndex);
    }

    public double getMacropKa(int atomIndex, int type) {
        return ionizer.getpKa(atomIndex, type);
    }

    public double[] getpKaSet(int atomIndex, int type) {
        return ionizer.getpKaSet(atomIndex, type);
    }

    public int getMacropKaType(int atomIndex) {
        return ionizer.getpKaType(atomIndex);
    }

    /**
     * Distribution of the charge states over the pH points, from the site pKa values.
     */
    public void calcMacroSpeciesDistribution() {
        int n = ionizer.getMolecule().getAtomCount();
        double[] acid = new double[n];
        double[] base = new double[n];
        int na = 0;
        int nb = 0;
        for (int i = 0; i < n; i++) {
            double a = ionizer.getpKa(i, Ionizer.ACIDIC);
            double b = ionizer.getpKa(i, Ionizer.BASIC);
            if (!Double.isNaN(a)) {
                acid[na++] = a;
            }
            if (!Double.isNaN(b)) {
                base[nb++] = b;
            }
        }
        int points = (int) Math.floor((pHU - pHL) / pHS) + 1;
        pHPoints = new double[points];
        int states = na + nb + 1;
        charges = new int[states];
        for (int s = 0; s < states; s++) {
            charges[s] = s - na;
        }
        distributions = new double[states][points];
        if (progressMonitor != null) {
            progressMonitor.setMaximum(points);
        }
        for (int k = 0; k < points; k++) {
            double pH = pHL + k * pHS;
            pHPoints[k] = pH;
            // p[s] is the probability of charge s - na, built site by site.
            double[] p = new double[states];
            p[na] = 1;
            for (int i = 0; i < na; i++) {
                double f = 1 / (1 + Math.pow(10, acid[i] - pH));
                for (int s = 0; s < states; s++) {
                    double keep = p[s] * (1 - f);
                    double down = s + 1 < states ? p[s + 1] * f : 0;
                    p[s] = keep + down;
                }
            }
            for (int i = 0; i < nb; i++) {
                double g = 1 / (1 + Math.pow(10, pH - base[i]));
                for (int s = states - 1; s >= 0; s--) {
                    double keep = p[s] * (1 - g);
                    double up = s > 0 ? p[s - 1] * g : 0;
                    p[s] = keep + up;
                }
            }
            for (int s = 0; s < states; s++) {
                distributions[s][k] = 100 * p[s];
            }
            if (progressMonitor != null) {
                progressMonitor.setProgressValue(k + 1);
            }
            if (progressMonitor != null && progressMonitor.isCanceled()) {
                break;
            }
        }
    }

    public int getMacroSpeciesCount() {
        return charges != null ? charges.length : 0;
    }

    public double[] getMacroSpeciesDistribution(int msIndex) {
        return distributions[msIndex];
    }

    public int getMacroSpeciesCharge(int msIndex) {
        return charges[msIndex];
    }

    public double[] getpHPoints() {
        return pHPoints;
    }
}

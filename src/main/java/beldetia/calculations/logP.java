package beldetia.calculations;

import beldetia.formats.MolImporter;
import beldetia.util.DotfileUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * logP by atom contributions. Every heavy atom and its implicit hydrogens get the fragment IDs
 * of logPAtomID, and the logP of a structure is the sum of the fitted contributions of those
 * IDs. The contributions are read from a parameter file with one value per fragment ID, line i
 * for ID i (NaN for an ID without value), as produced by training
 * (calclogPFragmentValueFromUserDataSet). The built-in methods (vg, klop, phys) read the set
 * BUILTIN_PARAMETER_FILE shipped beside this class, fitted by that training on the shipped
 * primerlogPData.sdf; the user-defined parameter file is logPparameters.txt in the user's
 * settings directory. A structure is put in the standard form of the training before it is
 * typed. A method without a parameter set gives NaN. The weighted method averages the methods
 * with nonzero weight that have parameters.
 */
public class logP extends logPAtomID {

    public static final String USER_PARAMETER_FILE = "logPparameters.txt";
    public static final String BUILTIN_PARAMETER_FILE = "builtinlogPparameters.txt";

    private static double[] builtinParameters = null;

    private static final int METHOD_VG = 1;
    private static final int METHOD_KLOP = 2;
    private static final int METHOD_PHYS = 3;
    private static final int METHOD_USER_DEFINED = 4;
    private static final int METHOD_WEIGHTED = 5;

    /** How far below the neutral form an ion pair partitions at 1 mol/dm3 counter-ion. */
    private static final double ION_PAIR_SHIFT = 4;

    boolean structureInfoAvailable = false;

    private int method = METHOD_WEIGHTED;
    private double[] weights = {1, 1, 1, 0};
    private double cCl = 0.1;
    private double cNaK = 0.1;
    private int hBondCount = 0;
    private double[][] increments = null;

    /**
     * True if the user's logP parameter file exists.
     */
    public static boolean isUserlogPFragmentFileAvailable() {
        return DotfileUtil.getDotFile(USER_PARAMETER_FILE).exists();
    }

    /**
     * Fits the fragment contributions to the training molecules of the importer; the logP values
     * are read from the given SDF tag. Returns the parameter file text.
     */
    public static String calclogPFragmentValueFromUserDataSet(MolImporter importer, String tag,
            boolean addBuiltInTrainingSet) throws IOException {
        return logPFragmentCreator.calculatelogPFragments(importer, tag, addBuiltInTrainingSet);
    }

    public void setlogPMethod(int method) {
        this.method = method;
    }

    public void setWeightOfMethods(double wVG, double wKLOP, double wPHYS, double wUSER) {
        weights = new double[] {wVG, wKLOP, wPHYS, wUSER};
    }

    /** Chloride concentration (mol/dm3) of the water phase, the counter-ion of cations. */
    public void setCloridIonConcentration(double c) {
        cCl = c;
    }

    /** Na+ and K+ concentration (mol/dm3) of the water phase, the counter-ions of anions. */
    public void setNaKIonConcentration(double c) {
        cNaK = c;
    }

    public void setHBondCounter(int count) {
        hBondCount = count;
    }

    public boolean getHValenceError() {
        return ionizer != null && ionizer.getHValenceError();
    }

    @Override
    public boolean getCriticalErrorFlag() {
        return ionizer != null && ionizer.pkalc != null && ionizer.pkalc.criticalError;
    }

    /**
     * Returns {atom + hydrogens, atom, hydrogens} contributions of the atom of the last
     * calculation.
     */
    public double[] getAtomlogPIncrement(int index) {
        if (increments == null || index < 0 || index >= increments.length) {
            return new double[] {Double.NaN, Double.NaN, Double.NaN};
        }
        return increments[index];
    }

    /**
     * logP of the structure as it is (the microspecies). In a logD run, where the ionizer gives
     * the structure information, an ionic microspecies whose charged atoms have no contribution
     * goes into octanol only as an ion pair with counter-ions of the water phase: a cation with
     * Cl-, an anion with Na+ and K+. Each charge takes one counter-ion, and with a counter-ion at
     * 1 mol/dm3 the pair partitions ION_PAIR_SHIFT log units below the neutral form, so its logP
     * is logP(neutral) + |charge| * (log10(c) - ION_PAIR_SHIFT). A zwitterion, or an ion without
     * counter-ions or neutral form, stays in the water phase: its logP is -Infinity, so that it
     * adds nothing to the logD sum.
     */
    public double calclogPMicro() {
        double p = calclogP(mol.cloneMoleculeWithDocument());
        if (Double.isNaN(p) && structureInfoAvailable) {
            boolean ionic = false;
            int q = 0;
            for (int i = 0; i < mol.getAtomCount(); i++) {
                ionic |= mol.getAtom(i).getCharge() != 0;
                q += mol.getAtom(i).getCharge();
            }
            if (!ionic) {
                return p;
            }
            double c = q > 0 ? cCl : q < 0 ? cNaK : 0;
            double neutral = c > 0 ? calclogPNeutral() : Double.NaN;
            return Double.isNaN(neutral) ? Double.NEGATIVE_INFINITY
                    : neutral + Math.abs(q) * (Math.log10(c) - ION_PAIR_SHIFT);
        }
        return p;
    }

    /** logP of the neutral form of the structure. */
    public double calclogPNeutral() {
        beldetia.struc.Molecule m = mol.cloneMoleculeWithDocument();
        logPFragmentCreator.setStandardForm(m);
        initIonizer();
        ionizer.neutralize(m);
        return calclogP(m);
    }

    /** logP of the neutral form; for a structure without neutral form, of the structure. */
    public double calclogPTrue() {
        double p = calclogPNeutral();
        return Double.isNaN(p) ? calclogPMicro() : p;
    }

    /**
     * logD at the isoelectric point: the highest logD over pH 0 to 14 (step 0.1), as the logD
     * calculation gives it with this method, weights and counter-ion concentrations.
     */
    public double calclogDpI() {
        logD d = new logD(mol.cloneMoleculeWithDocument());
        d.setlogPMethod(method);
        d.setWeightOflogPMethods(weights[0], weights[1], weights[2], weights[3]);
        d.setCloridIonConcentration(cCl);
        d.setNaKIonConcentration(cNaK);
        d.setpHLowerLimit(0);
        d.setpHUpperLimit(14);
        d.setpHStepSize(0.1);
        d.calclogD();
        if (d.getCriticalErrorFlag()) {
            return Double.NaN;
        }
        double best = Double.NaN;
        for (double v : d.getlogD()) {
            if (!Double.isNaN(v) && !Double.isInfinite(v) && (Double.isNaN(best) || v > best)) {
                best = v;
            }
        }
        return best;
    }

    private void initIonizer() {
        if (ionizer == null || !structureInfoAvailable) {
            ionizer = new Ionizer();
            ionizer.setpKaPrefixType(1);
        }
    }

    /**
     * Sums the contributions of the selected method; the weighted method averages the methods
     * with a parameter set, by their weights. Sets the atom increments of the method used.
     */
    private double calclogP(beldetia.struc.Molecule m) {
        if (method != METHOD_WEIGHTED) {
            return calclogP(m, getParameters(method));
        }
        double sum = 0;
        double wsum = 0;
        double[][] inc = null;
        for (int k = 0; k < 4; k++) {
            double[] params = weights[k] != 0 ? getParameters(k + 1) : null;
            if (params == null) {
                continue;
            }
            double v = calclogP(m.cloneMoleculeWithDocument(), params);
            if (Double.isNaN(v)) {
                continue;
            }
            sum += weights[k] * v;
            wsum += weights[k];
            if (inc == null) {
                inc = new double[increments.length][3];
            }
            for (int i = 0; i < increments.length && i < inc.length; i++) {
                for (int j = 0; j < 3; j++) {
                    inc[i][j] += weights[k] * increments[i][j];
                }
            }
        }
        if (wsum == 0) {
            increments = null;
            return Double.NaN;
        }
        for (int i = 0; i < inc.length; i++) {
            for (int j = 0; j < 3; j++) {
                inc[i][j] /= wsum;
            }
        }
        increments = inc;
        return sum / wsum;
    }

    /**
     * Sum over the heavy atoms of the contribution of the atom ID plus the implicit hydrogen
     * count times the contribution of the hydrogen ID. NaN if any atom has an ID without value.
     */
    private double calclogP(beldetia.struc.Molecule m, double[] params) {
        if (params == null) {
            increments = null;
            return Double.NaN;
        }
        beldetia.struc.Molecule keep = mol;
        mol = m;
        logPFragmentCreator.setStandardForm(mol);
        init();
        increments = new double[MOLATOMS][3];
        double sum = 0;
        for (int i = 0; i < MOLATOMS; i++) {
            int[] id = setAtomID(i);
            int impH = atomArray[i].getImplicitHcount();
            double a = value(params, id[0]);
            double h = impH != 0 ? impH * value(params, id[1]) : 0;
            increments[i][0] = a + h;
            increments[i][1] = a;
            increments[i][2] = h;
            sum += a + h;
        }
        mol = keep;
        return UNKNOWN ? Double.NaN : sum;
    }

    private static double value(double[] params, int id) {
        return id >= 0 && id < params.length ? params[id] : Double.NaN;
    }

    /**
     * The parameter set of a method, or null when there is none: the built-in set for vg, klop
     * and phys, the user's parameter file for the user-defined method.
     */
    private static double[] getParameters(int method) {
        try {
            if (method == METHOD_VG || method == METHOD_KLOP || method == METHOD_PHYS) {
                synchronized (logP.class) {
                    if (builtinParameters == null) {
                        builtinParameters = readParameters(new InputStreamReader(
                                logP.class.getResourceAsStream(BUILTIN_PARAMETER_FILE), "UTF-8"));
                    }
                }
                return builtinParameters;
            }
            if (method != METHOD_USER_DEFINED || !isUserlogPFragmentFileAvailable()) {
                return null;
            }
            return readParameters(new FileReader(DotfileUtil.getDotFile(USER_PARAMETER_FILE)));
        } catch (IOException e) {
            return null;
        }
    }

    /** Line i holds the value of ID i; a line that is not a number gives NaN. */
    private static double[] readParameters(Reader r) throws IOException {
        double[] p = new double[200];
        java.util.Arrays.fill(p, Double.NaN);
        try (BufferedReader in = new BufferedReader(r)) {
            String line;
            for (int k = 0; k < p.length && (line = in.readLine()) != null; k++) {
                try {
                    p[k] = Double.parseDouble(line.trim());
                } catch (NumberFormatException e) {
                    p[k] = Double.NaN;
                }
            }
        }
        return p;
    }
}

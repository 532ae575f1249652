/*
 * Builds per-center training files for pKa correction and then fits correction parameters from
 * them. Given experimental pKa values paired with atom indices, createpKaCenterDataFile(Molecule)
 * runs an Ionizer on a clone of the molecule and matches each experimental value to the nearer
 * calculated acidic or basic pKa. It then sets the other atoms' protonation to suit that value,
 * recalculates, and appends one tab-separated row per pKaParameters center to a file chosen by the
 * center type. setUnknownpKaParameters later reads each file under the type directories, turns the
 * parameter names from the sixth column on into a count matrix, and appends a design matrix, a
 * linear regression fit and the adjusted pKa values. setWorkdirectoryPath and
 * setpKaExpAtomIdCouples must run before either pass, and initCenterDirectories creates the
 * directories the writers expect.
 */
package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

public class createpKaCenterDataFile {

    /**
     * Directory and file-name suffixes, one per center family; getCenterIndex stores the position
     * in this array as mainDirIndex, so the order here (0 OH acid up to 9 halogen acid) must match
     * the indices it assigns.
     */
    public static final String[] PKA_TYPES = {"OHAcpKa.dat", "SHAcpKa.dat",
        "NHAcpKa.dat", "CHAcpKa.dat", "OBasicpKa.dat", "SBasicpKa.dat",
        "NBasicpKa.dat", "PBasicpKa.dat", "CBasicpKa.dat","HALOAcpKa.dat"
    };
    final static int PKA_TYPE_COUNT = PKA_TYPES.length;
    /**
     * Upper bound on distinct parameter names per data file, and the width of each row of the
     * count matrix.
     */
    final static int PARAMETER_COUNT = 1000;
    protected pKaParameters pKapara;
    Molecule mol, molCopy;
    /**
     * center is the writer for the data file currently being extended; setCenterInfo and
     * setUnknownpKaParameters both reassign it.
     */
    PrintWriter info, center;
    /**
     * Parameter names seen in the current data file in first-seen order; the first empty string
     * marks the end, and a name's index is its column in parameters.
     */
    String[] pV;
    /**
     * Count of each parameter name per center row of the current file; row y lines up with
     * actExppKa[y] and actPredpKa[y].
     */
    int[][] parameters;
    /**
     * Sign convention shared by actpKaType, pKaType and the Ionizer type argument: -1 for an
     * acidic pKa, 1 for a basic one.
     */
    final int ACIDIC = -1, BASIC = 1;
    String wDirPath;
    /**
     * Replaced on each calcpKa; setIonizationState and checkOtherSymmetricCenter read whichever
     * one was built last.
     */
    Ionizer ionizer;
    File actDir;
    String actFileName;
    /**
     * Set by getCenterIndex and read by setCenterInfo: the PKA_TYPES slot and the acid/base type
     * of the center being written.
     */
    public int mainDirIndex, pKaType;
    /**
     * actParIndx is the column found or reserved by isParameterExist; actParamCount and
     * actRowCount are the column and observation counts of the current design matrix.
     */
    int actParIndx, actParamCount, actRowCount;
    /**
     * actExppKa and actPredpKa are per row of the current data file, with NaN experimental rows
     * left out of the fit; pKaExp holds the given experimental values aligned with pKaAtomId.
     */
    double[] actExppKa, actPredpKa, pKaExp;
    int[] pKaAtomId;
    double[] fp;
    /**
     * Four rows per observation: calculated pKa, regression-adjusted pKa, experimental pKa and
     * residual.
     */
    double[][] pKaRes;
    /**
     * For each given experimental pKa, the calculated pKa it was matched to (NaN when the atom has
     * none) and whether that match was acidic (-1) or basic (1).
     */
    double[] actCalcpKa;
    int[] actpKaType;
    /**
     * When true the regression target is calculated minus experimental pKa, so the fit learns a
     * correction rather than the pKa itself.
     */
    boolean deltapKa = true;
    int actExpKaCount, atomCount;
    /**
     * Outputs of checkOtherSymmetricCenter: the smallest difference found and the calculated pKa
     * that gave it.
     */
    double actDiff, actCpKa;
    int[] ioAtoms;
    int ionizableAtomCount = 0;

    // constructor
    protected createpKaCenterDataFile() {
    }

    protected createpKaCenterDataFile(Molecule m) {
        setMolecule(m);
    }

    protected void setMolecule(Molecule m) {
        mol = m.cloneMoleculeWithDocument();
    }
    //calculate centerDataFile if no give pkas

    protected void calcpKaCenterDataFile() {
        // Parameter build for a molecule without experimental data; the ionizable atoms must be
        // set through setIonizableAtoms beforehand, since they are handed over before
        // createpKaParamters runs.
        pKapara = new pKaParameters(mol);
        pKapara.setIonizableAtoms(ionizableAtomCount, ioAtoms);
        pKapara.createpKaParamters();

    }

    protected void setIonizableAtoms(int ioac, int[] io) {
        ionizableAtomCount = ioac;
        ioAtoms = io;
    }

    protected void createpKaCenterDataFile(Molecule m) {
        // atomCount sizes the used array in calcpKa and bounds the loop in setIonizationState, so
        // it must be set before either runs.
        atomCount = m.getAtomCount();
        actCalcpKa = new double[actExpKaCount];
        actpKaType = new int[actExpKaCount];
        // One pass per given experimental pKa, each starting from a fresh clone so charges set for
        // one value do not carry into the next.
        for (int i = 0; i < actExpKaCount; i++) {
            mol = m.cloneMoleculeWithDocument();
            // First calculation on the unadjusted clone fills actCalcpKa and actpKaType and leaves
            // the ionizer that setIonizationState reads.
            calcpKa(mol);
            mol = this.setIonizationState(i, mol);
            // Recalculated on the adjusted protonation state; this second matching overwrites
            // actCalcpKa and actpKaType, which setCenterInfo then writes.
            calcpKa(mol);
            pKapara = new pKaParameters(mol);
            pKapara.createpKaParamters();

            printpKaParameters(i);
        }
    }

    /**
     * Sets every other atom to the protonation state it would have near the count-th experimental
     * pKa, using the calculated pKa from the last calcpKa run. An acidic site whose pKa lies more
     * than one unit below the given value is deprotonated; otherwise a basic site more than one
     * unit above it is protonated. Example: given 7.0, an acidic pKa of 4.0 gives diff 3.0 and
     * charge -1; a basic 9.5 gives diff -2.5 and charge +1; acidic 6.5 with basic 6.8 changes
     * nothing.
     */
    private Molecule setIonizationState(int count, Molecule m) {
        double givenpKa = pKaExp[count];
        int givenAtom = pKaAtomId[count];
        MolAtom a = m.getAtom(givenAtom);
        // do not change the given pka
        if (a.getAtno() == 6) {
            return m;
        }


        for (int i = 0; i < atomCount; i++) {
            if (i != givenAtom) {
                // we need both pkas to find the right protonation site using the given pka
                // eventually
                double cApKa = ionizer.getpKa(i, -1);
                double cBpKa = ionizer.getpKa(i, 1);
                if (!Double.isNaN(cApKa) | !Double.isNaN(cBpKa)) {
                    boolean chgAdjusted = false;
                    // before we change the ionization state we check now if the given pka is
                    // the best value of the two calculated
                    int otherGivenId = getOtherGivenpKaIndex(i);
                    // check if a give pka located on position i already in the list
                    if (otherGivenId != -1) {
                        // Where another given value sits on atom i, it replaces the calculated pKa
                        // of the type it was matched to, so measured data decides that atom's
                        // state.
                        if (actpKaType[otherGivenId] == -1) {
                            cApKa = pKaExp[otherGivenId];
                        } else if (actpKaType[otherGivenId] == 1) {
                            cBpKa = pKaExp[otherGivenId];
                        }
                    }
                    if (!Double.isNaN(cApKa)) {
                        double diff = givenpKa - cApKa;
                        if (diff > 1) {
                            a = m.getAtom(i);
                            setCahrge(a, -1);
                            chgAdjusted = true;
                        }
                    }
                    // Basic protonation is tried only when the acidic test left the atom
                    // unchanged, so an atom gets at most one change.
                    if (!chgAdjusted) {
                        if (!Double.isNaN(cBpKa)) {
                            double diff = givenpKa - cBpKa;
                            if (diff < -1) {
                                a = m.getAtom(i);
                                setCahrge(a, 1);
                                chgAdjusted = true;
                            }
                        }
                    }
                }
            }
        }
        return m;
    }

    /**
     * Index of the first given experimental pKa placed on atom ai, or -1 if there is none.
     */
    private int getOtherGivenpKaIndex(int ai) {
        for (int i = 0; i < actExpKaCount; i++) {
            if (pKaAtomId[i] == ai) {
                return i;
            }
        }
        return -1;

    }

    /**
     * Adds one implicit hydrogen for +1 and removes one for -1 unless none remain; the formal
     * charge is then set to chg itself, replacing any previous charge rather than adding to it.
     */
    private void setCahrge(MolAtom a, int chg) {
        int implicitHCount = a.getImplicitHcount();

        if (chg == 1) {
            a.setImplicitHcount(implicitHCount + 1);
        } else if (chg == -1) {
            if (implicitHCount != 0) {
                a.setImplicitHcount(implicitHCount - 1);
            }
        }
        a.setCharge(chg);
    }

    protected void setWorkdirectoryPath(String wdp) {
        wDirPath = wdp;
    }

    /**
     * Reads a two-row array: row 0 holds experimental pKa values and row 1 the matching atom
     * indices stored as doubles. Entries keep their column position, and actExpKaCount counts only
     * the non-NaN values.
     */
    protected void setpKaExpAtomIdCouples(double[][] pkaExp) {
        int L = pkaExp[0].length;
        pKaExp = new double[L];
        pKaAtomId = new int[L];
        actExpKaCount = 0;
        for (int i = 0; i < L; i++) {
            if (!Double.isNaN(pkaExp[0][i])) {
                pKaExp[i] = pkaExp[0][i];
                pKaAtomId[i] = (int) pkaExp[1][i];
                actExpKaCount++;
            }
        }
    }

    /**
     * Creates one directory per PKA_TYPES entry under the working directory; setCenterInfo writes
     * into these.
     */
    protected void initCenterDirectories() {
        File f = null;
        for (int i = 0; i < this.PKA_TYPE_COUNT; i++) {
            String dir = wDirPath + "/" + PKA_TYPES[i];
            f = new File(dir);
            if (!f.exists()) {
                f.mkdirs();
            }
        }
    }

    protected void printpKaParameters(
            int count) {
        // getCenterIndex must run before setCenterInfo for each center, because it sets
        // mainDirIndex and pKaType, which choose the file and decide whether the experimental
        // value is written.
        for (int i = 0; i < pKapara.cc; i++) {

            int centerIndx = getCenterIndex(i);
            setCenterInfo(true, i, centerIndx, count);

        }
    }

    /**
     * Runs the Ionizer on a clone of m and matches each given experimental pKa to a calculated
     * one. For each given value, the acidic and basic pKa of its atom are compared by absolute
     * difference, with a missing one counting as 100, and a symmetry-equivalent atom may supply a
     * closer value. The closer type wins and a tie goes to basic. Example: experimental 4.8,
     * acidic 4.5 and basic 9.0 give 0.3 against 4.2, so actCalcpKa is 4.5 and actpKaType is -1.
     */
    private void calcpKa(Molecule m) {
        ionizer = new Ionizer();
        ionizer.micropKaCalc = true;
        ionizer.setpKaPrefixType(1);
        ionizer.setReversStartOrder(true);
        molCopy = m.cloneMoleculeWithDocument();
        ionizer.setMolecule(molCopy);
        ionizer.setMspHCalc(false);
        ionizer.setAcidicpKaUpperLimit(100);
        ionizer.calculatepKa(0.0);
        ionizer.setSymmetryGroupInfo();

        // Marks atoms already claimed as a match, so two given values on symmetric atoms are
        // matched to different atoms of the group.
        int[] used = new int[atomCount];
        for (int i = 0; i < actExpKaCount; i++) {
            actCalcpKa[i] = Double.NaN;
            boolean find = false;
            int ai = pKaAtomId[i];
            double cApKa = ionizer.getpKa(ai, -1);
            double cBpKa = ionizer.getpKa(ai, 1);
            double diff1 = 100, diff2 = 100;
            if (!Double.isNaN(cApKa)) {
                diff1 = Math.abs(pKaExp[i] - cApKa);
                int si = checkOtherSymmetricCenter(i, diff1, -1);
                // A different, unclaimed symmetric atom gave a closer value, so its difference and
                // pKa are taken from actDiff and actCpKa; if it was already claimed, the given
                // atom's own value is kept.
                if (si != ai) {
                    if (used[si] != 1) {
                        used[si] = 1;
                        diff1 = actDiff;
                        cApKa = actCpKa;
                    } else {
                        used[ai] = 1;
                    }

                } else {
                    used[ai] = 1;
                }
                find = true;
            }
            if (!Double.isNaN(cBpKa)) {
                diff2 = Math.abs(pKaExp[i] - cBpKa);
                int si = checkOtherSymmetricCenter(i, diff2, 1);
                if (si != ai) {
                    if (used[si] != 1) {
                        used[si] = 1;
                        diff2 = actDiff;
                        cBpKa = actCpKa;
                    } else {
                        used[ai] = 1;
                    }

                } else {
                    used[ai] = 1;
                }
                find = true;
            }
            // Without any calculated pKa on the atom, actCalcpKa stays NaN and actpKaType keeps
            // its earlier value.
            if (find) {
                if (diff1 < diff2) {
                    actCalcpKa[i] = cApKa;
                    actpKaType[i] = -1;
                } else {
                    actCalcpKa[i] = cBpKa;
                    actpKaType[i] = 1;
                }
            }
        }
    }

    /**
     * Searches the symmetry group of the given atom for another member whose calculated pKa of
     * this type is closer to the experimental value than d. symInfo rows hold the group id in
     * column 0 and the atom index in column 1. Returns that best atom, or the given atom when none
     * is closer or the molecule has no symmetry; actDiff and actCpKa describe the match only when
     * another atom is returned.
     */
    private int checkOtherSymmetricCenter(int count, double d, int type) {
        int ai = pKaAtomId[count];
        int indx = ai;
        if (ionizer.isSymmetric()) {
            int i = 0;
            int y = ionizer.getIonizableAtomCount();
            boolean find = false;
            int sIndx = 0;
            while (i < y && !find) {
                if (ionizer.symInfo[i][1] == ai) {
                    find = true;
                    sIndx = i;
                }
                i++;
            }
            actDiff = d;
            if (find) {
                i = 0;
                int sg = ionizer.symInfo[sIndx][0];
                while (i < y) {
                    if (ionizer.symInfo[i][0] == sg) {
                        if (i != sIndx) {
                            int atom = ionizer.symInfo[i][1];
                            double cpKa = ionizer.getpKa(atom, type);
                            if (!Double.isNaN(cpKa)) {
                                double diff = Math.abs(pKaExp[count] - cpKa);
                                if (diff < actDiff) {
                                    actDiff = diff;
                                    actCpKa = cpKa;
                                    indx = atom;
                                }
                            }
                        }
                    }
                    i++;
                }
            }
        }
        return indx;
    }

    private int getIndex(int ai) {
        for (int i = 0; i < actExpKaCount; i++) {
            if (pKaAtomId[i] == ai) {
                return i;
            }

        }
        return -1;
    }

    /**
     * Second pass: for each data file in each type directory, reads the center rows twice, first
     * to count them for sizing the arrays and then to parse them. It appends the parameter names,
     * the design matrix and the regression results to the same file. An IOException on one file is
     * reported and the loop moves on to the next file.
     */
    protected void setUnknownpKaParameters() {
        for (int i = 0; i < PKA_TYPES.length; i++) {
            actDir = new File(wDirPath + "/" + PKA_TYPES[i]);
            String[] children = actDir.list();
            for (int j = 0; j < children.length; j++) {

                actFileName = children[j];
                File g = new File(actDir, actFileName);
                int lcount = 0;
                try {
                    BufferedReader in = new BufferedReader(new FileReader(g));
                    String line;
                    while ((line = in.readLine()) != null) {
                        if (isCenterRow(line)) {
                            lcount++;
                        }
                    }
                    in.close();

                    initParamVector(lcount);
                    in = new BufferedReader(new FileReader(g));
                    int k = 0;
                    while ((line = in.readLine()) != null) {
                        if (isCenterRow(line)) {
                            setParameters(line, k);

                            k++;
                        }
                    }
                    in.close();
                    center = new PrintWriter(new FileOutputStream(g, true));
                    k = 0;
                    // Parameter names are written in column order up to the first empty slot.
                    while (!pV[k].equals("")) {
                        center.println(pV[k]);
                        k++;
                    }
                    actParamCount = k;
                    actRowCount = getActObservationCount(lcount);
                    // Header gives the number of rows with an experimental pKa and the number of
                    // parameter columns.
                    center.println("DESIGN MATRIX\t" + actRowCount + "\t" + actParamCount);
                    // parameters
                    for (int y = 0; y < lcount; y++) {
                        // Rows with a NaN experimental pKa are left out, matching the count in
                        // actRowCount.
                        if (!Double.isNaN(actExppKa[y])) {
                            if (!deltapKa) {
                                center.print(actExppKa[y] + "\t");
                            } else {//delta pka
                                // Delta target is calculated minus experimental; for example 6.0
                                // and 5.2 give 0.8.
                                double dif = actPredpKa[y] - actExppKa[y];
                                center.print(dif + "\t");

                            }
                            for (k = 0; k < actParamCount; k++) {
                                center.print(parameters[y][k] + "\t");
                            }
                            center.println();
                        }
                    }
                    pKaRegression(lcount);
                    center.close();
                } catch (IOException e) {
                    System.err.println("Exception reading");

                }
            }
        }
    }

    /**
     * A centre row written by setCenterInfo has at least five fields and a non-numeric centre type
     * in the third; lines of an appended result section do not.
     */
    private boolean isCenterRow(String s) {
        String[] f = s.split("\t");
        if (f.length < 5) {
            return false;
        }
        try {
            Double.parseDouble(f[2]);
            return false;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    /**
     * Number of center rows that carry an experimental pKa, i.e. the observations used in the fit.
     */
    private int getActObservationCount(int lcount) {
        int y = 0;
        for (int i = 0; i < lcount; i++) {
            if (!Double.isNaN(actExppKa[i])) {
                y++;
            }
        }
        return y;

    }

    // contruct parameter vector and matrix
    private void initParamVector(int lineCount) {
        // Rebuilt for each file, so parameter columns are numbered per file and neither names nor
        // counts carry over between files.
        parameters = new int[lineCount][PARAMETER_COUNT];
        actExppKa = new double[lineCount];
        actPredpKa = new double[lineCount];
        pV = new String[PARAMETER_COUNT];
        for (int i = 0; i < PARAMETER_COUNT; i++) {
            pV[i] = "";
        }
    }

    /**
     * Parses one center row: field 0 is the experimental pKa, field 1 the calculated pKa, fields 2
     * to 4 the center type, index and sub-index, and every field from 5 on is a parameter name. tc
     * counts tabs and ib marks the start of the current field. If fields 5 and 6 are both A, the
     * column for A gets a count of 2. A row whose experimental pKa is NaN returns at once and adds
     * no parameter names.
     */
    private void setParameters(String s, int line) {
        boolean find = false, first = false;
        int ib = 0, ie = 0, tc = 0;
        String[] p = new String[1000]; //parameters
        for (int y = 0; y < 1000; y++) {
            p[y] = "";
        }
        int j = 0;
        for (int i = 0; i < s.length(); i++) {
            String ch = s.substring(i, i + 1);
            if (ch.equals("\t")) {
                find = true;
                ie = i;
                tc++;
            }
            if (find) {
                if (tc == 1) {
                    String z = s.substring(0, ie);
                    if (z.equals("NaN")) {
                        actExppKa[line] = Double.NaN;
                        return;
                    }
                    actExppKa[line] = Double.parseDouble(z);
                    ib = ie + 1;
                } else if (tc == 2) {
                    String z = s.substring(ib, ie);
                    actPredpKa[line] = Double.parseDouble(z);
                } else if (tc == 5) {
                    ib = ie + 1;
                    first = true;
                } else if (tc > 5) {
                    p[j] = s.substring(ib, ie);
                    ib = ie + 1;
                    j++;
                }
                find = false;
            }

            // The last field has no trailing tab, so it is taken at the end of the string once
            // parameter fields have started.
            if (i == s.length() - 1) {
                if (first) {
                    p[j] = s.substring(ib, i + 1);
                    j++;
                }
            }

        }
        boolean end = false;
        for (int k = 0; k < 1000 && !end; k++) {// until the first empty parameterstring occur
            if (!p[k].equals("")) {
                // New names take the first empty slot, which isParameterExist reports in
                // actParIndx; known names reuse their column.
                if (!isParameterExist(p[k])) {
                    pV[actParIndx] = p[k];
                }
                parameters[line][actParIndx]++;
            } else {
                end = true;
            }
        }
    }

    /**
     * Linear search over pV: returns true with actParIndx at the matching slot, or false with
     * actParIndx at the first empty slot where the name should go.
     */
    private boolean isParameterExist(String pi) {
        actParIndx = 0;
        for (int i = 0; i < PARAMETER_COUNT; i++) {
            if (pV[i].equals(pi)) {
                actParIndx = i;
                return true;
            }
            if (pV[i].equals("")) {
                actParIndx = i;
                return false;
            }
        }
        return false;
    }

    /**
     * Appends one row for center ci to a file in the family directory, named by the sub-index
     * followed by the family file name; for example, sub-index 2 of an OH acid goes to
     * 2OHAcpKa.dat inside OHAcpKa.dat. Experimental and calculated pKa are written only when the
     * center is the atom of the count-th given value and its acid/base type equals the matched
     * type. Otherwise NaN is written and the row stays out of the regression.
     */
    private void setCenterInfo(
            boolean append, int ci, int type, int count) {
        String dir = wDirPath + "/" + PKA_TYPES[this.mainDirIndex];
        String fn = String.valueOf(type) + PKA_TYPES[this.mainDirIndex];
        File f = new File(dir, fn);
        if (!f.exists()) {
            try {
                f.createNewFile();
            } catch (IOException ex) {
                System.err.println(ex);
            }

        }
        center = null;
        try {
            center = new PrintWriter(new FileOutputStream(f, append));
        } catch (IOException ex) {
            System.err.println(ex);
        }
        if (pKaAtomId[count] == pKapara.centerIndex[ci] && pKaType == actpKaType[count]) {
            center.print(pKaExp[count] + "\t"
                    + actCalcpKa[count] + "\t" + pKapara.centerType[ci]
                    + "\t" + pKapara.centerIndex[ci]
                    + "\t" + type);
        } // no pkas available fro the given center type due to calculation failure
        else {
            center.print("NaN"
                    + "\t" + "NaN" + "\t" + pKapara.centerType[ci]
                    + "\t" + pKapara.centerIndex[ci]
                    + "\t" + type);
        }
        int j = 0;
        // pType lists the center's parameter names and ends with the END marker.
        while (!pKapara.pType[ci][j].equals("END")) {
            center.print("\t" + pKapara.pType[ci][j]);

            j++;
        }

        center.println();
        center.close();
    }

    //set mainDirIndex and pKaType
    protected int getCenterIndex(
            int ci) {
        // The first seven characters of the center type pick the family, whose PKA_TYPES slot goes
        // to mainDirIndex and whose sign goes to pKaType. The return value is the type's position
        // in the matching pKaParameters list. Returns -1 for a null type, an unmatched prefix or a
        // type absent from its list.
        String str;
        if (pKapara.centerType[ci] == null) {
            return -1;
        } else {
            str = pKapara.centerType[ci];
            String subStr = str.substring(0, 7);
            if (subStr.equals("OH-ACID")) {
                mainDirIndex = 0;
                pKaType = -1;
                return getOHACIDIndx(ci);
            } else if (subStr.equals("SH-ACID")) {
                mainDirIndex = 1;
                pKaType = -1;
                return getSHACIDIndx(ci);
            } else if (subStr.equals("NH-ACID")) {
                mainDirIndex = 2;
                pKaType = -1;
                return getNHACIDIndx(ci);
            } else if (subStr.equals("XH-ACID")) {// H-halogen
                mainDirIndex = 9;
                pKaType = -1;
                return getXHACIDIndx(ci);
            } else if (subStr.equals("CH-ACID")) {
                mainDirIndex = 3;
                pKaType = -1;
                return getCHACIDIndx(ci);
            } else if (subStr.equals("N-BASIC")) {
                mainDirIndex = 6;
                pKaType = 1;
                return getNBASICIndx(ci);
            } else if (subStr.equals("P-BASIC")) {
                mainDirIndex = 7;
                pKaType = 1;
                return getPBASICIndx(ci);
            } else if (subStr.equals("S-BASIC")) {
                mainDirIndex = 5;
                pKaType = 1;
                return getSBASICIndx(ci);
            } else if (subStr.equals("O-BASIC")) {
                mainDirIndex = 4;
                pKaType = 1;
                return getOBASICIndx(ci);
            } else if (subStr.equals("C-BASIC")) {
                mainDirIndex = 8;
                pKaType = 1;
                return getCBASICIndx(ci);
            }
            return -1;
        }


    }

    // TELL THE ORDER OF DIFFERENT centerType STRINGS
    // IN THE AGCTIVE DIRECTORY (OHAcpKa.dat)
    private int getOHACIDIndx(int ind) {

        // The position in this list becomes the data file's name prefix, so the list order decides
        // which file a center goes to.
        int L = pKaParameters.PKACENTERS_OH_ACID.length;
        for (int i = 0; i < L; i++) {
            if (pKaParameters.PKACENTERS_OH_ACID[i].equals(pKapara.centerType[ind])) {
                return i;
            }
        }
        return -1;
    }

    // TELL THE ORDER OF DIFFERENT centerType STRINGS
    // IN THE AGCTIVE DIRECTORY (SHAcpKa.dat)
    private int getSHACIDIndx(int ind) {

        int L = pKaParameters.PKACENTERS_SH_ACID.length;
        for (int i = 0; i < L; i++) {
            if (pKaParameters.PKACENTERS_SH_ACID[i].equals(pKapara.centerType[ind])) {
                return i;
            }
        }
        return -1;
    }

    // TELL THE ORDER OF DIFFERENT centerType STRINGS
    // IN THE AGCTIVE DIRECTORY (NHAcpKa.dat)
    private int getNHACIDIndx(int ind) {

        int L = pKaParameters.PKACENTERS_NH_ACID.length;
        for (int i = 0; i < L; i++) {
            if (pKaParameters.PKACENTERS_NH_ACID[i].equals(pKapara.centerType[ind])) {
                return i;
            }
        }
        return -1;
    }

    // TELL THE ORDER OF DIFFERENT centerType STRINGS
    // IN THE AGCTIVE DIRECTORY (CHAcpKa.dat)
    private int getCHACIDIndx(int ind) {

        int L = pKaParameters.PKACENTERS_CH_ACID.length;
        for (int i = 0; i < L; i++) {
            if (pKaParameters.PKACENTERS_CH_ACID[i].equals(pKapara.centerType[ind])) {
                return i;
            }
        }
        return -1;
    }

    // TELL THE ORDER OF DIFFERENT centerType STRINGS
    // IN THE AGCTIVE DIRECTORY (HALOAcpKa.dat)
    private int getXHACIDIndx(int ind) {

        int L = pKaParameters.PKACENTERS_XH_ACID.length;
        for (int i = 0; i < L; i++) {
            if (pKaParameters.PKACENTERS_XH_ACID[i].equals(pKapara.centerType[ind])) {
                return i;
            }
        }
        return -1;
    }

    // TELL THE ORDER OF DIFFERENT centerType STRINGS
    // IN THE AGCTIVE DIRECTORY (NBasicpKa.dat)
    private int getNBASICIndx(int ind) {

        int L = pKaParameters.PKACENTERS_N_BASIC.length;
        for (int i = 0; i < L; i++) {
            if (pKaParameters.PKACENTERS_N_BASIC[i].equals(pKapara.centerType[ind])) {
                return i;
            }
        }
        return -1;
    }

    // TELL THE ORDER OF DIFFERENT centerType STRINGS
    // IN THE AGCTIVE DIRECTORY (OBasicpKa.dat)
    private int getOBASICIndx(int ind) {

        int L = pKaParameters.PKACENTERS_O_BASIC.length;
        for (int i = 0; i < L; i++) {
            if (pKaParameters.PKACENTERS_O_BASIC[i].equals(pKapara.centerType[ind])) {
                return i;
            }
        }
        return -1;
    }

    // TELL THE ORDER OF DIFFERENT centerType STRINGS
    // IN THE AGCTIVE DIRECTORY (PBasicpKa.dat)
    private int getPBASICIndx(int ind) {

        int L = pKaParameters.PKACENTERS_P_BASIC.length;
        for (int i = 0; i < L; i++) {
            if (pKaParameters.PKACENTERS_P_BASIC[i].equals(pKapara.centerType[ind])) {
                return i;
            }
        }
        return -1;
    }

    // TELL THE ORDER OF DIFFERENT centerType STRINGS
    // IN THE AGCTIVE DIRECTORY (SBasicpKa.dat)
    private int getSBASICIndx(int ind) {

        int L = pKaParameters.PKACENTERS_S_BASIC.length;
        for (int i = 0; i < L; i++) {
            if (pKaParameters.PKACENTERS_S_BASIC[i].equals(pKapara.centerType[ind])) {
                return i;
            }
        }
        return -1;
    }

    // TELL THE ORDER OF DIFFERENT centerType STRINGS
    // IN THE AGCTIVE DIRECTORY (CBasicpKa.dat)
    private int getCBASICIndx(int ind) {

        // Same lookup for C-basic centers; -1 when the type is not listed.
        int L = pKaParameters.PKACENTERS_C_BASIC.length;
        for (int i = 0; i < L; i++) {
            if (pKaParameters.PKACENTERS_C_BASIC[i].equals(pKapara.centerType[ind])) {
                return i;
            }
        }
        return -1;
    }

    private void pKaRegression(int lcount) {
        // Fits only with at least one observation, at least one parameter and no fewer
        // observations than parameters, so the least-squares system is not underdetermined.
        if (actRowCount != 0 & actParamCount != 0) {
            if (actRowCount >= actParamCount) {
                LinearFitting pKafitting = new LinearFitting();
                pKafitting.setMultyXYSize(actRowCount, actParamCount);
                int k = 0;
                // Rows with a NaN experimental pKa are skipped, so k counts observations only and
                // stays aligned with actRowCount.
                for (int y = 0; y < lcount; y++) {
                    if (!Double.isNaN(actExppKa[y])) {
                        if (!deltapKa) {
                            pKafitting.setYValue(k, actExppKa[y]);
                        } else {//delta pka
                            double dif = actPredpKa[y] - actExppKa[y];
                            pKafitting.setYValue(k, dif);
                        }
                        // Each observation's X row holds its parameter counts, one column per name
                        // in pV.
                        pKafitting.setMultyXValue(k, getUnknows(y));
                        k++;
                    }
                }
                pKafitting.runMultyRegression();
                fp = pKafitting.getFittedParameters();
                center.println("PREDICTED PARAMETERS");
                // One fitted coefficient per parameter column, written next to its name.
                for (int i = 0; i < fp.length; i++) {
                    center.println(pV[i]
                            + " = " + "\t" + fp[i]);
                }
                writePredictedParameters();
                writePredictedpKa(actRowCount, lcount);
            }
        }
    }

    /**
     * Takes the leading number of the data file name by trying the first three characters, then
     * two, then one, and writes the fitted parameters to that number plus .dat. Example:
     * 12OHAcpKa.dat gives 12O, which does not parse, then 12, so the output is 12.dat.
     */
    private void writePredictedParameters() {
        String f = "";
        boolean find = false;
        int i = 3, y = 0;
        while (!find) {
            try {
                String ch = actFileName.substring(0, i);
                y = Integer.valueOf(ch).intValue();
                find = true;
            } catch (NumberFormatException e) {
                i--;
                find = false;
            }
        }
        f = String.valueOf(y) + ".dat";
        File paramFile = new File(actDir, f);
        PrintWriter params = null;
        try {
            params = new PrintWriter(new FileOutputStream(paramFile));
        } catch (IOException ex) {
            System.err.println(ex);
        }
        for (i = 0; i < fp.length; i++) {
            params.println(pV[i]
                    + "\t" + fp[i]);
        }
        params.close();
    }

    /**
     * For each observation, regpKa is the dot product of the fitted parameters and the parameter
     * counts. In delta mode the adjusted pKa is calculated minus regpKa, and the residual is
     * adjusted minus experimental. Example: calculated 6.0, regpKa 0.7 and experimental 5.2 give
     * adjusted 5.3 and residual 0.1.
     */
    private void writePredictedpKa(
            int rowCount, int lcount) {
        int y = 0, j = 0;
        pKaRes = new double[4][rowCount];
        double regpKa = 0;
        center.println(
                "CALCULATED pKa WITHOUT TEACHING pKa\tADJUSTED pKa WITH TEACHING\tEXPERIMENTAL pKa\tRESIDUAL");
        while (y < lcount) {
            if (!Double.isNaN(actExppKa[y])) {
                regpKa = 0;
                for (int k = 0; k < actParamCount; k++) {
                    regpKa += fp[k] * (double) parameters[y][k];
                }
                pKaRes[0][j] = actPredpKa[y];
                if (!deltapKa) {
                    pKaRes[1][j] = regpKa;
                } else {
                    pKaRes[1][j] = actPredpKa[y] - regpKa;
                }
                pKaRes[2][j] = actExppKa[y];
                pKaRes[3][j] = pKaRes[1][j] - actExppKa[y];
                center.println(pKaRes[0][
                        j] + "\t" + pKaRes[1][j] + "\t" + pKaRes[2][
                        j] + "\t" + pKaRes[3][j] + "\t");
                j++;
            }
            y++;
        }
    }

    /**
     * Copies the first actParamCount counts of row indx, the width the fitter was sized to.
     */
    private int[] getUnknows(int indx) {
        int[] u = new int[actParamCount];
        for (int i = 0; i < actParamCount; i++) {
            u[i] = parameters[indx][i];
        }
        return u;
    }
}

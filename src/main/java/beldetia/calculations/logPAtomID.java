/*
 * Assigns each atom of a molecule, and its implicit hydrogens, to one of IDCOUNT numbered logP
 * atom types, counts the types, and fits or applies one logP contribution per type. Typing runs
 * init and then setAtomID for each atom: getAtomID packs neighbour tallies into fragmentId and
 * hybridState, and a per-element method maps them to a type ID in atomCounts, raising UNKNOWN when
 * no type fits. For training, calclogPAtomID appends each fully typed, non-zwitterionic molecule
 * as a tab-separated row to the regression file. logPRegression reads that file back, fits
 * coefficients, writes the parameter file and recomputes each row through calclogP into the result
 * file.
 */
package beldetia.calculations;

import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Training call order: set the three file names, then createResultFiles and initRegression; for
 * each molecule call setMolecule, setlogP, setmolID and calclogPAtomID; finish with
 * logPRegression. All methods share the fields below, so one instance types one molecule at a
 * time.
 */
public class logPAtomID {

    /**
     * Current working molecule. It is replaced by setMolecule, by calclogP and by isZwitterion, so
     * getMolecule returns whichever object is current at the moment of the call.
     */
    Molecule mol;
    /**
     * Rebuilt by init for each molecule; getNitrogenID reads its carboxy array by atom index.
     */
    PolarGroups pg;
    LinearFitting logPfitting;
    /**
     * Created only inside isZwitterion, so it stays null until some molecule has passed the
     * UNKNOWN check in calclogPAtomID.
     */
    Ionizer ionizer;

    /**
     * Atom count read right after implicitizeHydrogens. Neighbour loops skip connection-table
     * entries at or above this value, so those entries are never typed or tallied as neighbours.
     */
    int MOLATOMS;
    /**
     * Per atom, the indices of its connection-table entries. The row length becomes hybridState,
     * so entries at or above MOLATOMS count toward that length while being skipped as neighbours.
     */
    int[][] cHtab;
    /**
     * Indexed by two atom indices to give the bond index passed to mol.getBond; the code reads
     * bond type 1, 2 or 3 as bond order and 4 as aromatic.
     */
    int[][] bHtab;
    MolAtom[] atomArray;

    /**
     * Number of times each type ID from 0 to IDCOUNT-1 was assigned in the current molecule.
     * Heavy-atom IDs add one; hydrogen IDs add the atom's implicit hydrogen count.
     */
    int[] atomCounts;
    /**
     * For each type ID, how many regression rows have a nonzero count. Only IDs with a nonzero
     * entry become fit columns, in ascending ID order.
     */
    int[] columnHits;
    /**
     * Experimental logP of the current training molecule, written as the third column of its
     * regression row.
     */
    double explogP;
    int molId;

    /**
     * fp[j] is the fitted coefficient of the j-th fit column. With columns for IDs 1, 24 and 56,
     * fp has three entries.
     */
    double[] fp;
    /**
     * Maps a fit column back to its type ID; for the example above it holds {1, 24, 56}.
     */
    int[] fpIdx;
    /**
     * Square roots of the covariance diagonal, one per fit column, used by printFittedParameters.
     */
    double[] stdDev;

    /**
     * Neighbour tallies for the atom being typed. getAtomID zeroes them, setAtomTypeCounter fills
     * them, and getAtomID then weights them into fragmentId.
     */
    int rCounter;
    int xCounter;
    int dbCCounter;
    int arRCounter;
    int arXCounter;
    int arSingleBond;
    int Ar;
    int xTripBond;

    /**
     * Set by every path of the type methods that returns -1; calclogPAtomID then drops the
     * molecule. init clears it.
     */
    boolean UNKNOWN;

    /**
     * Implicit hydrogen count of the atom being typed; it has weight 1 in fragmentId.
     */
    int hCounter;
    /**
     * Length of the atom's cHtab row. getHalogenID overwrites it with the length of the carbon
     * neighbour's row.
     */
    int hybridState;
    /**
     * Packed neighbour code of the atom being typed; every per-element ID method switches on it.
     */
    int fragmentId;
    /**
     * Index of the atom being typed; the helper methods read this field instead of the atom
     * argument passed to the ID methods.
     */
    int actualAtom;
    /**
     * Side result of isAlphaKeto and isAlphaCarbon. Each of them resets it before searching.
     */
    boolean alphaKeto;

    /**
     * A single writer field, reopened and closed by each method that writes a file.
     */
    PrintWriter info;

    // modifiable parameters
    String regressionFileName = null;
    /**
     * Parameter file: one line per type ID, holding the coefficient or NaN.
     */
    String logPparameterFileName = null;
    /**
     * Result file: each line holds the row ID, SMILES, experimental logP and recomputed logP.
     */
    String resultFileName = null;

    /**
     * Size of atomCounts and columnHits and the number of count columns in each regression row;
     * the largest ID assigned below is 199.
     */
    public final int IDCOUNT = 200;
    /**
     * Regression rows written or counted; countRegressionRows recomputes it from the file before
     * fitting.
     */
    int rowCount;
    /**
     * Number of fit columns. Only initRegression resets it, and setUnknownCount adds to it, so
     * initRegression must run before each logPRegression.
     */
    int columnCount;

    /**
     * init must follow before any atom is typed, because the tables, counts and pg still belong to
     * the previous molecule until it runs.
     */
    public void setMolecule(Molecule m) {
       this.mol = m.cloneMoleculeWithDocument();
    }

    public Molecule getMolecule() {
       return this.mol;
    }

    /**
     * Reads the pKa calculator's flag through ionizer, so at least one molecule must have reached
     * isZwitterion first.
     */
    public boolean getCriticalErrorFlag() {
       return this.ionizer.pkalc.criticalError;
    }

    /**
     * Reads every regression row, recomputes its logP from the stored SMILES with the freshly
     * fitted fp, and appends one result line per row. A read error is only reported on stderr.
     * Because calclogP replaces mol and atomCounts, this runs after the fit.
     */
    private void checkNewParameters() {
        File f = new File(regressionFileName);
        try {
            BufferedReader in = new BufferedReader(new FileReader(f));
            String line;
            int k = 0;
            while ((line=in.readLine()) != null) {
                double explogP = getExplogP(line);
                int idx = getExplogPidx(line);
                String smi = getSmiles(line);
                // NaN when the SMILES could not be parsed or typed, or when no typed atom has a
                // fitted coefficient.
                double clogP = calclogP(smi);
                writeResultFile(idx, smi, explogP, clogP);
                k += 1;
            }
            in.close();
        } catch (IOException e) {
            System.err.println("Exception reading");
        }
    }

    //Calculate logP for one molecule
    private double calclogP(String smi) {
       double calclogP = Double.NaN;
       double sum = 0;
       try {
          String molStr = smi;
          // The SMILES text is wrapped as a byte stream so that MolImporter can read it with the
          // "smiles" format.
          MolInputStream mis = new MolInputStream(new ByteArrayInputStream(molStr.getBytes()));
          MolImporter mi = new MolImporter(mis, "smiles");
          Molecule mol = mi.read();
          setMolecule(mol);
          init();
          // UNKNOWN is not checked here: partly typed molecules still get a value from their typed
          // atoms.
          for (int i = 0; i < MOLATOMS; i++) {
             setAtomID(i);
          }
          int t;
          // For ethanol CCO: CH3 gives ID 1 and three H of ID 52, CH2 gives ID 6 and two H of ID
          // 47, O gives ID 56 and its H gives ID 50. The sum is
          // fp(1)+fp(6)+fp(56)+3fp(52)+2fp(47)+fp(50), skipping IDs with no fitted column.
          for (int i = 0; i < IDCOUNT; i++) {
              if (atomCounts[i] != 0) {
                 t = isFittedParameterAvailable(i);
                 if (t != -1) {
                    sum += this.fp[t] * atomCounts[i];
                 }
              }
          }
          } catch (Exception e) {
          } 
          // A zero sum is reported as NaN, including a sum that happens to be exactly 0.0.
          if (sum == 0.0) {
             return Double.NaN;
          }
          return sum;
    }

    //Initialize things here
    void init() {
        // Runs before the tables are built so that MOLATOMS, cHtab and bHtab all describe the
        // molecule with hydrogens made implicit.
        mol.implicitizeHydrogens(255);
        MOLATOMS = mol.getAtomCount();
        atomArray = mol.getAtomArray();
        cHtab = mol.createCHtab();
        bHtab = mol.createBHtab();
        // pg.carboxy, used by getNitrogenID, is filled here by setGroups.
        pg = new PolarGroups(mol);
        pg.setGroups();
        // A fresh array per molecule, so counts never carry over from the previous molecule.
        atomCounts = new int[IDCOUNT];
        UNKNOWN = false;
    }

    //setting parameter file name
    protected void setParameterFileName(String logPpfn) {
        logPparameterFileName = logPpfn;
    }

    //setting regression file name
    protected void setRegressionFileName(String rfn) {
        regressionFileName = rfn;
    }

    //setting logP file
    protected void setResultFileName(String resfn) {
        resultFileName = resfn;
    }

    //initializing the atomCount parameters for regression
    protected void initRegression() {
        // The only reset of columnCount.
        rowCount = 0;
        columnCount = 0;
        columnHits = new int[IDCOUNT];
    }

    //creating result files
    protected void createResultFiles(boolean appendType) {

        File f = new File(regressionFileName);
        File g = new File(logPparameterFileName);
        File h = new File(resultFileName);

        try {
            // Opening and immediately closing the stream is what creates or truncates the file;
            // nothing is written.
            info = new PrintWriter(new FileOutputStream(f, appendType));
            info.close();
        } catch (IOException ex) {
            System.err.println(ex);
        }

        try {
            info = new PrintWriter(new FileOutputStream(g));
            info.close();
        } catch (IOException ex) {
            System.err.println(ex);
        }

        try {
            info = new PrintWriter(new FileOutputStream(h));
            info.close();
        } catch (IOException ex) {
            System.err.println(ex);
        }
    }

    // writing fitted parameter file
    private void writeFittedParameterFile() {
        File g = new File(logPparameterFileName);
        try {
            info = new PrintWriter(new FileOutputStream(g));
        } catch (IOException ex) {
            System.err.println(ex);
        }
        int t;
        for (int i = 0; i < IDCOUNT; i++) {
            t = isFittedParameterAvailable(i);
            if (t != -1) {
                info.println(this.fp[t]);
            } else {
                info.println(Double.NaN);
            }
        }
        info.close();
    }

    // writing result file
    private void writeResultFile(int mID, String smi, double explogP, double calclogP) {
        // Opens in append mode, so the result file grows by one line per call until
        // createResultFiles empties it.
        File h = new File(resultFileName);
        try {
            info = new PrintWriter(new FileOutputStream(h, true));
        } catch (IOException ex) {
            System.err.println(ex);
        }
        // The four fields are tab-separated, with no tab after the last one.
        info.print(mID + "\t");
        info.print(smi + "\t");
        info.print(explogP + "\t");
        info.print(calclogP);
        info.println();
        info.close();
    }

    //tries to find the atom in the list of fitted parameter unknowns
    private int isFittedParameterAvailable(int ii) {
        for (int i = 0; i < fp.length; i++) {
            if (fpIdx[i] == ii) {
                return i;
            }
        }
        return -1;
    }

    //writing out the regression file
    private void writeRegressionFile() {
        File f = new File(regressionFileName);
        try {
            info = new PrintWriter(new FileOutputStream(f, true));
        } catch (IOException ex) {
            System.err.println(ex);
        }
        info.print(molId + "\t");
        info.print(mol.toFormat("smiles") + "\t");
        info.print(explogP + "\t");
        for (int i = 0; i < IDCOUNT; i++) {
            info.print(atomCounts[i] + "\t");
            if (atomCounts[i] != 0) {
                // Tallies the rows that use each ID; countRegressionRows later rebuilds this from
                // the file anyway.
                columnHits[i] += 1;
            }
        }
        info.println();
        info.close();
    }

    //setting logP value
    protected void setlogP(double elogp) {
        explogP = elogp;
    }

    //setting molecule ID
    protected void setmolID(int mId) {
        molId = mId;
    }

    // Calculates the logPAtomID for a given molecule
    // and writes it to files
    protected void calclogPAtomID() {
        init(); // initialize atom counts
        for (int i = 0; i < MOLATOMS; i++) {
            setAtomID(i);
        }
        // The UNKNOWN test comes first, so the pKa calculation runs only for fully typed
        // molecules.
        if (UNKNOWN) return;
        if (isZwitterion()) return;
        rowCount += 1;
        writeRegressionFile();
    }

    /**
     * True when the ionizer finds ionizable atoms and reports a true zwitterion. In both outcomes
     * mol ends as the copy taken before the pKa calculation, so the later row is written from that
     * copy.
     */
    private boolean isZwitterion() {
        this.ionizer = new Ionizer();
        Molecule molCopy = mol.cloneMoleculeWithDocument();
        this.ionizer.setpKaPrefixType(1);
        this.ionizer.setMolecule(mol);
        this.ionizer.setMspHCalc(true);
        // Runs the pKa calculation with the argument 0.0 on the molecule handed to the ionizer;
        // the ionizable count and the zwitterion test read its results.
        this.ionizer.calculatepKa(0.0); 
        int ionCount = this.ionizer.getIonizableAtomCount();

        if (ionCount != 0 && this.ionizer.isTrueZwitterIon()){
             mol = molCopy;
             return true;
        } 
        //resetting local molecule to original condition
        mol = molCopy;
        return false;
     }

    /**
     * Adds to columnCount one for each ID with a nonzero columnHits entry. It does not reset
     * columnCount first.
     */
    private void setUnknownCount() {
        for (int i = 0; i < IDCOUNT; i++) {
            if (columnHits[i] != 0) {
                columnCount += 1;
            }
        }
    }

    /**
     * Fits one coefficient per used type ID by multiple linear regression. Each regression row
     * supplies y = experimental logP and x = the counts of the used IDs. The fitted parameters,
     * their column-to-ID map and their standard deviations are then stored, written out, and
     * checked against every row.
     */
    protected void logPRegression() {
        LinearFitting logPfitting = new LinearFitting();
        // Recounting from the file makes rows appended in earlier runs, when createResultFiles was
        // told to append, part of the fit.
        countRegressionRows();
        setUnknownCount();
        logPfitting.setMultyXYSize(rowCount, columnCount);
        File f = new File(regressionFileName);
        try {
            BufferedReader in = new BufferedReader(new FileReader(f));
            String line;
            int k = 0;
            // Row k of the fit is line k of the file, so rowCount must equal the number of lines
            // read.
            while ((line=in.readLine()) != null) {
                logPfitting.setYValue(k, getExplogP(line));
                logPfitting.setMultyXValue(k, getUnknowns(line));
                k += 1;
            }
            in.close();
        } catch (IOException e) {
            System.err.println("Exception reading");
        }
        logPfitting.runMultyRegression();
        fp = logPfitting.getFittedParameters();
        // One entry per fitted parameter; setFittedParameterIdx fills fpIdx in ascending ID order
        // to match the column order used by getUnknowns.
        fpIdx = new int[fp.length];
        stdDev = new double[fp.length];
        for (int i = 0; i < columnCount; i++) {
            stdDev[i] = Math.sqrt(logPfitting.getCovij(i,i));
        }
        setFittedParameterIdx();
        // Writing the parameter file needs fpIdx, so it comes after setFittedParameterIdx.
        writeFittedParameterFile();
        checkNewParameters();
    }

    // Recounts rowCount and columnHits from every row of the regression file
    private void countRegressionRows() {
        rowCount = 0;
        columnHits = new int[IDCOUNT];
        try {
            BufferedReader in = new BufferedReader(new FileReader(new File(regressionFileName)));
            String line;
            while ((line = in.readLine()) != null) {
                String[] fields = line.split("\t");
                for (int i = 0; i < IDCOUNT && i + 3 < fields.length; i++) {
                    if (Integer.parseInt(fields[i + 3]) != 0) {
                        columnHits[i] += 1;
                    }
                }
                rowCount += 1;
            }
            in.close();
        } catch (IOException e) {
            System.err.println("Exception reading");
        }
    }

    // simple print out fitted parameters for debugging
    private void printFittedParameters() {
        // Each line shows the type ID, the coefficient and its standard deviation.
        for (int i = 0; i < fp.length; i++) {
            System.err.println(fpIdx[i] + "  " + fp[i] + "  " + "+-" + stdDev[i]);
        }
    }

    // Stores the original ID numbers of fitted unknowns
    private void setFittedParameterIdx() {
       int j = 0;
       for (int i = 0; i < IDCOUNT; i++) {
          if (columnHits[i] != 0) {
             fpIdx[j] = i;
             j++;
          }
       }
    }

    protected int getFittedParameterCount(){
       return columnCount;
    }

    protected double[] getFittedParameters(){
       return fp;
    }

    // Reading and handle data from files
    private double getExplogP(String s){
        boolean find=false;
        int ib=0;
        int ie=0;
        int tc=0;
        for (int i=0;i<s.length();i++){
            String ch = s.substring(i,i+1);
            if (ch.equals("\t")) {
                find=true;
                ie=i;
                tc+=1;
            }
            if (find) {
                String p = s.substring(ib,ie);
                if (tc == 3) return Double.parseDouble(p);
                find=false;
                ib=ie+1;
            }
        }
        return 0.0;
    }

    /**
     * Returns the field that ends at the second tab, "CCO" in the example above, or null when the
     * line has fewer than two tabs.
     */
    private String getSmiles(String s){
        boolean find=false;
        int ib=0;
        int ie=0;
        int tc=0;
        for (int i=0;i<s.length();i++){
            String ch = s.substring(i,i+1);
            if (ch.equals("\t")) {
                find=true;
                ie=i;
                tc+=1;
            }
            if (find) {
                String p = s.substring(ib,ie);
                if (tc == 2) return p;
                find=false;
                ib=ie+1;
            }
        }
        return null;
    }

    /**
     * Returns the field that ends at the first tab as an integer, the row ID 12 in the example, or
     * -1 when the line has no tab.
     */
    private int getExplogPidx(String s){
        boolean find=false;
        int ib=0;
        int ie=0;
        int tc=0;
        for (int i=0;i<s.length();i++){
            String ch = s.substring(i,i+1);
            if (ch.equals("\t")) {
                find=true;
                ie=i;
                tc+=1;
            }
            if (find) {
                String p = s.substring(ib,ie);
                if (tc == 1) return Integer.parseInt(p);
                find=false;
                ib=ie+1;
            }
        }
        return -1;
    }

    /**
     * Builds one fit row of length columnCount from the count fields of a regression line. Only
     * IDs with a nonzero columnHits entry are kept, packed in ascending ID order: if only IDs 1
     * and 24 are used, a row yields {count of 1, count of 24}.
     */
    private int[] getUnknowns(String s) {
        boolean find = false;
        int ib=0;
        int ie=0;
        int tc=0;
        int k = 0;
        int[] uc = new int[columnCount];
        for (int i=0;i<s.length();i++){
            String ch = s.substring(i,i+1);
            if (ch.equals("\t")) {
                find=true;
                ie=i;
                tc+=1;
            }
            // The field closed by tab number tc is the count of type ID tc-4. Rows from
            // writeRegressionFile end with a tab, so their last count is handled by this branch.
            if (find && tc > 3) {
                String p = s.substring(ib,ie);
                if (columnHits[tc-4] != 0) {
                    uc[k]=Integer.parseInt(p);
                    k += 1;
                }
                find = false;
                ib = ie + 1;
            } else if (i == s.length()-1) {
                String p = s.substring(ib,i+1);
                if (columnHits[IDCOUNT] != 0) {
                    uc[k]=Integer.parseInt(p);
                    k += 1;
                }
            }
        }
        return uc;
    }

    /**
     * True when tab count tc is past the three leading fields and ID uc has a nonzero columnHits
     * entry.
     */
    private boolean isValidUnknown(int tc, int uc) {
        if (tc > 3 && columnHits[uc] != 0) return true;
        return false;
    }

    // Creates the logP atom ID numbers here
    int[] setAtomID(int ai) {
        int[] aInc = new int[2];
        // Must run first because every ID method reads the fragmentId, hybridState, actualAtom and
        // counters it sets.
        getAtomID(ai); // sets fragmentId
        int pc = atomArray[ai].getAtno();
        int impH = atomArray[ai].getImplicitHcount();
        switch(pc){
            case 6: //carbons
                aInc[0] = getCarbonID(ai);
                break;
            case 7: //nitrogen atoms
                aInc[0] = getNitrogenID(ai);
                break;
            case 8: //oxigen atoms
                aInc[0] = getOxigenID(ai);
                break;
            case 9: case 17: case 35: case 53: // Halogen atoms
                aInc[0] = getHalogenID(ai);
                break;
            case 16: //sulfur atoms
                aInc[0] = getSulfurID(ai);
                break;
            default:// other atoms
                // Covers every atomic number not listed above, including phosphorus, selenium and
                // metals.
                aInc[0] = getMinoricAtomID(ai); 
        }
        // handle H IDs here
        if (impH != 0) {
            aInc[1] = getHidrogenID(ai, impH);
        }
        return aInc;
    }

    // Card atom type
    // hydrogen count
    // aromatic ring atoms
    // neighbour atoms bond order and atomic number-->Target fragments
    private void getAtomID(int atom) {
        actualAtom = atom;
        xTripBond = 0;
        Ar = 0;
        arSingleBond = 0;
        arXCounter = 0;
        arRCounter = 0;
        dbCCounter = 0;
        xCounter = 0;
        rCounter = 0;
        hCounter = atomArray[atom].getImplicitHcount();
        // Counts every entry of the row, including those at or above MOLATOMS that the loop below
        // skips.
        hybridState = cHtab[atom].length;
        int nb;
        for (int i=0; i < cHtab[atom].length; i++) {
            nb = cHtab[atom][i];
            if (nb < MOLATOMS) { // significant atom
                setAtomTypeCounter(nb);
            }
        }
        // Examples: CH3 bonded to one non-aromatic carbon gives 3 + 6 = 9. CH3 bonded to a benzene
        // carbon gives 3 + 50 = 53. An aromatic CH between two aromatic carbons gives 1 + 2*1296 =
        // 2593. A ketone carbonyl carbon gives 2*6 + 36 = 48.
        fragmentId = (hCounter*1 + rCounter*6 + xCounter*36 + dbCCounter*216 + arRCounter*1296 + arXCounter*7776 + arSingleBond*46656 + Ar*50 + xTripBond*150);
    }

    /**
     * Classifies one neighbour of actualAtom by its element, its bond type to actualAtom and, for
     * heteroatoms on aromatic bonds, its connection count and charge.
     */
    private void setAtomTypeCounter(int atom) {
        int bondorder;
        int pc = atomArray[atom].getAtno();
        switch(pc) {
            case 6:
                // A carbon neighbour on an aromatic bond counts as arR, on a double bond as dbC,
                // on any other bond to a carbon that has an aromatic bond as Ar, and otherwise as
                // r. So a triple bond to a plain carbon counts as r.
                bondorder = mol.getBond(bHtab[actualAtom][atom]).getType();
                if (bondorder == 4) { // aromatic bond
                    arRCounter++;
                } else if (bondorder == 2) {  // double bond
                    dbCCounter++;
                } else if (atomArray[atom].hasAromaticBond()) { // ring bond
                    Ar++;
                } else {
                    rCounter++;
                }
                break;
            default: 
                bondorder = mol.getBond(bHtab[actualAtom][atom]).getType();
                if (bondorder == 4) { // aromatic bond
                    // An aromatic heteroatom with three entries counts as arSingleBond. With two
                    // entries, a neutral nitrogen counts as arX, any other neutral atom or a -1
                    // charge counts as arSingleBond, and other charges add nothing. Other entry
                    // counts give arX.
                    if  (cHtab[atom].length == 3) {
                        arSingleBond++;
                    } else if (cHtab[atom].length == 2) {
                        double charge = atomArray[atom].getCharge();
                        if (charge == 0){
                            if (pc == 7) {
                                arXCounter++;
                            }else{
                                arSingleBond++;
                            }
                        } else if (charge == -1) {
                            arSingleBond++;
                        }
                    } else {
                        arXCounter++;
                    }
                } else if (bondorder == 3) { // triple bond
                    xTripBond++;
                } else { //other types of polyvalent bonds
                    // Single and double bonds to heteroatoms both land here, so ether O and
                    // carbonyl O each add 36.
                    xCounter++;
                }
                 break;
        }
    }

    /**
     * Types a carbon from hybridState and fragmentId. Four entries try the saturated table;
     * unmatched four-entry carbons and three-entry carbons try the charged test and the
     * unsaturated table; two-entry carbons and remaining misses try the last table. Any other
     * entry count, and any final miss, gives -1.
     */
    private int getCarbonID(int atom) { // Hibridisation order
        switch(hybridState) {
            case 2:
                break;
            case 4: //saturated carbons
                switch (fragmentId) {
                    // fragmentId 4 is four hydrogens with no counted neighbour, as in methane.
                    case 4: //CCC
                        atomCounts[1]++;
                        return 1;
                    // Example: ethane's CH3 is 3 + 6 = 9 and counts as ID 1.
                    case 9: //[CH3]
                        atomCounts[1]++;
                        return 1;
                    case 14: //[CH2]
                        atomCounts[2]++;
                        return 2;
                    case 19: //CC[CH2]
                        atomCounts[3]++;
                        return 3;
                    case 24: //CCC
                        atomCounts[4]++;
                        return 4;
                    case 39: //[CH2]C(O)
                        atomCounts[5]++;
                        return 5;
                    case 44: //[CH+]C
                        atomCounts[6]++;
                        return 6;
                    case 49: //CCC(O)
                        atomCounts[8]++;
                        return 8;
                    case 53: //[CH2]
                        atomCounts[1]++;
                        return 1;
                    case 54: //[CH3]
                        atomCounts[11]++;
                        return 11;
                    case 58: //[CH2]
                        atomCounts[2]++;
                        return 2;
                    case 63: //CCC
                        atomCounts[3]++;
                        return 3;
                    case 68: //[CH+]C
                        atomCounts[4]++;
                        return 4;
                    case 74: //CCC(C)=O
                        atomCounts[7]++;
                        return 7;
                    case 79: //CCC(O)
                        atomCounts[9]++;
                        return 9;
                    case 84: //[CH2]N
                        atomCounts[12]++;
                        return 12;
                    case 88: //[CH2]
                        atomCounts[6]++;
                        return 6;
                    case 93: //[CH+]C
                        atomCounts[8]++;
                        return 8;
                    case 98: //[CH3]
                        atomCounts[11]++;
                        return 11;
                    case 102: //[CH2]
                        atomCounts[2]++;
                        return 2;
                    case 107: //CC[CH2]
                        atomCounts[3]++;
                        return 3;
                    case 109: //CCC
                        atomCounts[10]++;
                        return 10;
                    case 112: //[CH+]C
                        atomCounts[4]++;
                        return 4;
                    case 114: //CCC=O
                        atomCounts[13]++;
                        return 13;
                    case 123: //[CH2]O
                        atomCounts[9]++;
                        return 9;
                    case 128: //[CH2]N
                        atomCounts[12]++;
                        return 12;
                    case 137: //CC[CH+]
                        atomCounts[8]++;
                        return 8;
                    case 142: //CC[CH+]
                        atomCounts[8]++;
                        return 8;
                    case 144: //Cc1ccccc1
                        atomCounts[14]++;
                        return 14;
                    case 151: //CC[CH2+]
                        atomCounts[3]++;
                        return 3;
                    case 156: //[CH]C
                        atomCounts[4]++;
                        return 4;
                    case 158: //CC=O
                        atomCounts[13]++;
                        return 13;
                    case 172: //CN([CH3+])
                        atomCounts[12]++;
                        return 12;
                    case 186: //C([CH2+])N
                        atomCounts[11]++;
                        return 11;
                    case 200: //[CH2+]CO
                        atomCounts[4]++;
                        return 4;
                    default: 
                        break;
               }
               // unmatched saturated carbons continue with the checks of case 3
            case 3:
                // Every charged carbon that reaches this test is left untyped.
                if (isCharged(actualAtom)) {
                    switch (fragmentId) {
                        case 18: //[C+]-[C-] DELOCALIZED
                            UNKNOWN = true;
                            return -1;
                        default: 
                            UNKNOWN = true;
                            return -1;
                    }
                } else {
                    // Examples: the aromatic CH code 2593 maps to ID 24, and the ketone carbonyl
                    // code 48 maps to ID 38.
                    switch(fragmentId) {
                        case 38: //C=S=C
                            atomCounts[15]++;
                            return 15;
                        case 43:  //[SH]=C=O   
                            atomCounts[36]++;
                            return 36;
                        case 48:  //C=N=[N+]=[N-]
                            atomCounts[38]++;
                            return 38;
                        case 73:  //O=C=C
                            atomCounts[40]++;
                            return 40;
                        case 78:  //N=NCC=N     
                            atomCounts[40]++;
                            return 40;
                        case 87:  //N=C=C
                            atomCounts[37]++;
                            return 37;
                        case 92:  //NCC=N
                            atomCounts[39]++;
                            return 39;
                        case 108: //O=CC=O
                            atomCounts[41]++;
                            return 41;
                        case 122: //N=CCN
                            atomCounts[39]++;
                            return 39;
                        case 136: //[N-]=[N+]=CC=N
                            atomCounts[39]++;
                            return 39;
                        case 218: //SC=S
                            atomCounts[15]++;
                            return 15;
                        case 223: //[ScH]=C=N
                            atomCounts[16]++;
                            return 16;
                        case 228: //[ScH]=C=S
                            atomCounts[17]++;
                            return 17;
                        case 238: //[ScH]=C=N
                            atomCounts[17]++;
                            return 17;
                        case 253: //[ScH]=C=S
                            atomCounts[18]++;
                            return 18;
                        case 258: //[ScH]=C=N
                            atomCounts[19]++;
                            return 19;
                        case 267: //CC=[SH]
                            atomCounts[16]++;
                            return 16;
                        case 272: //C=S=C
                            atomCounts[17]++;
                            return 17;
                        case 284: //CC=C
                            atomCounts[20]++;
                            return 20;
                        case 288: //CN=N=[C+]
                            atomCounts[20]++;
                            return 20;
                        case 302: //CC=[NH]
                            atomCounts[19]++;
                            return 19;
                        case 316:
                            atomCounts[17]++;
                            return 17;
                        case 2593: //[CS+]=C
                            atomCounts[24]++;
                            return 24;
                        case 2598: //[CN+]=C
                            atomCounts[25]++;
                            return 25;
                        case 2628: //CC=N
                            atomCounts[26]++;
                            return 26;
                        case 2642: //[CN+]=N
                            atomCounts[25]++;
                            return 25;
                        case 3888: //[NH+]=CC
                            atomCounts[25]++;
                            return 25;
                        case 9073: //[CS-]=C
                            atomCounts[27]++;
                            return 27;
                        case 9078: //[CN-]=C
                            atomCounts[28]++;
                            return 28;
                        case 9108: //[CH-]=N
                            atomCounts[29]++;
                            return 29;
                        case 9122: //CC[N-]
                            atomCounts[28]++;
                            return 28;
                        case 10368: //C[NH+]C
                            atomCounts[28]++;
                            return 28;
                        case 15553: //O=[CH2+]
                            atomCounts[30]++;
                            return 30;
                        case 15558: //O=C[O+]
                            atomCounts[31]++;
                            return 31;
                        case 15588: //O=CO
                            atomCounts[32]++;
                            return 32;
                        case 15602: //O=C[O+]
                            atomCounts[31]++;
                            return 31;
                        case 16848: //[O+]C[O-]
                            atomCounts[29]++;
                            return 29;
                        case 47953: //[OH-]=C
                            atomCounts[33]++;
                            return 33;
                        case 47958: //O=C[O-]
                            atomCounts[34]++;
                            return 34;
                        case 47988: //O=CO
                            atomCounts[35]++;
                            return 35;
                        case 48002: //O=C[O-]
                            atomCounts[34]++;
                            return 34;
                        case 49248: //CO[O-]
                            atomCounts[34]++;
                            return 34;
                        case 54433: //O=C[S+]
                            atomCounts[42]++;
                            return 42;
                        case 54438: //[OH+]=C=S
                            atomCounts[43]++;
                            return 43;
                        case 54468: //O=C=S
                            atomCounts[44]++;
                            return 44;
                        case 54482: //[OH+]=C
                            atomCounts[43]++;
                            return 43;
                        case 55728: //CC=[OH+]
                            atomCounts[43]++;
                            return 43;
                        case 62208: //CN[OH+]
                            atomCounts[43]++;
                            return 43;
                        case 93313: //[CH2+]N=O
                            atomCounts[30]++;
                            return 30;
                        case 94608: //CON[OH+]
                            atomCounts[43]++;
                            return 43;
                        default:
                            break;
                    }
                }
                // Unmatched uncharged carbons continue to the last table below.
                break;
            default:
                UNKNOWN = true;
                return -1;
        }
        // carbons with two connections and unmatched ones from above
        switch (fragmentId) {
            case 7: //CC
                atomCounts[21]++;
                return 21;
            case 12: //[CH2]
                atomCounts[22]++;
                return 22;
            case 48: //N[C+]=C
                atomCounts[23]++;
                return 23;
            case 56: //C[CH2]
                atomCounts[22]++;
                return 22;
            case 72: //CC[O+]
                atomCounts[40]++;
                return 40;
            case 151: //CNC
                atomCounts[21]++;
                return 21;
            case 156: //CC[N+]
                atomCounts[40]++;
                return 40;
            case 186: //O[CH+]C
                atomCounts[40]++;
                return 40;
            case 200: //ONC
                atomCounts[40]++;
                return 40;
            case 432: //C[CH+]C
                atomCounts[22]++;
                return 22;
            default: 
                break;
        }
        UNKNOWN = true;
        return -1;
    }

    /**
     * Types a nitrogen. Three-entry and four-entry nitrogens use their own tables; one-entry and
     * two-entry nitrogens, and three-entry misses, go to the tables after the switch. Charged
     * nitrogens get an ID only for the few codes listed.
     */
    private int getNitrogenID(int atom) {
        switch(hybridState) {
            case 1:
            case 2:
                break;
            case 3: //charged, alphaketo, others
                if (isCharged(actualAtom)) {
                    switch (fragmentId) {
                        case 223:
                            UNKNOWN = true;
                            return -1;
                        case 228:  //S=[C+]N
                            atomCounts[196]++;
                            return 196;
                        case 267:
                            UNKNOWN = true;
                            return -1;
                        case 2593:
                            UNKNOWN = true;
                            return -1;
                        case 2598: //[CH+]=[NH+]
                            atomCounts[199]++;
                            return 199;
                        case 9078: //O=P[NH+]
                            UNKNOWN = true;
                            return -1;
                        case 9108:
                            UNKNOWN = true;
                            return -1;
                        default: 
                            UNKNOWN = true;
                            return -1;
                    }
                } else {
                    // The alpha-keto test takes precedence over the code. The NH2 of acetamide, 2
                    // + 6 = 8, counts as ID 72 here instead of ID 66.
                    if (isAlphaKeto(actualAtom)) {
                        switch (fragmentId) {
                            case 57: //CN=C=C
                                atomCounts[70]++;
                                return 70;
                            case 62:  //CON=C=C
                                atomCounts[72]++;
                                return 72;
                            default:
                                atomCounts[72]++;
                                return 72;
                        }
                    } else {
                        // Examples: aniline NH2 is 2 + 50 = 52 and ID 69; a trialkyl amine is 3*6
                        // = 18 and ID 68.
                        switch (fragmentId) {
                            case 8:   //NC=N=C
                                atomCounts[66]++;
                                return 66;
                            case 13:  //NC=N=C
                                atomCounts[67]++;
                                return 67;
                            case 18:  //NC=N=C
                                atomCounts[68]++;
                                return 68;
                            case 38:
                                atomCounts[69]++;
                                return 69;
                            case 48:
                                atomCounts[72]++;
                                return 72;
                            case 52:  //NC=N=C
                                atomCounts[69]++;
                                return 69;
                            case 57:  //CN=C=C
                                atomCounts[70]++;
                                return 70;
                            case 62:  // NN=C=C(A)X aromatic o-n-c=a ID 71
                                atomCounts[71]++;
                                return 71;
                            case 73:
                                atomCounts[67]++;
                                return 67;
                            case 87:
                                atomCounts[78]++;
                                return 78;
                            case 92:
                                atomCounts[71]++;
                                return 71;
                            case 101: //ON=N=C
                            case 106: //ON=N=C
                            case 150: //[NH+]=C=C
                                atomCounts[73]++;
                                return 73;
                            case 108:
                                atomCounts[76]++;
                                return 76;
                            case 78:  //NN=C=C ID 77
                                {                             
                                    // The carboxy value from PolarGroups decides between IDs 77
                                    // and 76.
                                    int i = pg.carboxy[actualAtom];
                                    if (i == 100) {
                                        atomCounts[77]++;
                                        return 77;
                                    } else {
                                        atomCounts[76]++;
                                        return 76;
                                    }
                                }
                            case 122: //NN=C=C
                                {                              
                                    // Both outcomes count ID 76.
                                    int i = pg.carboxy[actualAtom];
                                    if (i == 1300) {
                                        atomCounts[76]++;
                                        return 76;
                                    } else {
                                        atomCounts[76]++;
                                        return 76;
                                    }
                               }
                            case 258:
                            case 302:
                                atomCounts[78]++;
                                return 78;
                            case 2593://N=C=[C+] 
                            case 2598: //[NH+]=C=[CH+]
                            case 9073: //[NH-]=C=[CH+]
                            case 9078: //[NH-]=C=[CH+]
                            case 9122: //[CH+]C=[N-]               
                            case 10368://[NH+]=C=C
                            case 15553: //[CH2+]=N=O
                            case 15558: //[CH2+]=N=O
                            case 16848: //O=CN=C
                                atomCounts[73]++;
                                return 73;
                            case 2628: //N=C=N
                            case 9108:  //N=C=N
                                // A double bond from this nitrogen to an oxygen selects ID 76
                                // instead of 75.
                                if (ispyridineOxide(actualAtom)) { //N=[O+]C
                                    atomCounts[76]++;
                                    return 76;
                                } else {
                                    atomCounts[75]++;
                                    return 75;
                                }
                            case 3888: //CC=[N+] modified
                                atomCounts[75]++;
                                return 75;
                            case 54433: //N=C=S
                                atomCounts[75]++;
                                return 75;
                            default:
                                break;
                        }
                    }
                }
                break;
            case 4: 
                if (isCharged(actualAtom)) {
                    switch(fragmentId) {
                        case 68://[C+]N  PROTONNATED NITROGEN
                            atomCounts[198]++;
                            return 198;
                        case 24: //primary and secondary AMINE
                            atomCounts[197]++;
                            return 197;
                        default :
                            UNKNOWN = true;
                            return -1;
                    }
                } else { // sulfinylamine and other saturated nitrogens
                    switch (fragmentId) {
                        case 54:
                            {
                                // Only this one carboxy value gives an ID; any other leaves the
                                // atom untyped.
                                int i = pg.carboxy[actualAtom];
                                if ( i == 1200) {
                                    atomCounts[76]++;
                                    return 76;
                                } else {
                                    UNKNOWN = true;
                                    return -1;
                                }
                            }
                        case 2634: //  SULPHIN    
                            UNKNOWN = true;
                            return -1;
                        default:
                            UNKNOWN = true;
                            return -1;
                        }
                }
            // Nitrogens with five or more entries are left untyped.
            case 5: //N with 5 connection
                UNKNOWN = true;
                return -1;
            default:
                UNKNOWN = true;
                return -1;
        } 
        // nitrogens with one or two connections and unmatched ones from above
        if (isCharged(actualAtom)) {
           switch (fragmentId){
                case 12:///N=CCN
                    UNKNOWN = true;
                    return -1;
                case 200://N=CO
                    UNKNOWN = true;
                    return -1;
                case 2592://N=C[C+]
                    UNKNOWN = true;
                    return -1;
               default:
                  UNKNOWN = true;
                  return -1;
           }
        } else {
            if (isAlphaKeto(actualAtom)) {
                atomCounts[72]++;
                return 72;
            } else {
                // Example: pyridine N between two aromatic carbons gives 2*1296 = 2592 and ID 75.
                switch(fragmentId) {
                    case  6: // N=NCC=O
                        atomCounts[74]++;
                        return 74;
                    case  12: //N=NCC=O
                        atomCounts[74]++;
                        return 74;
                    case 42: // N=N=C(O)
                        atomCounts[74]++;
                        return 74;
                    case 72: //N=C=C
                        atomCounts[78]++;
                        return 78;
                    case 86: //N=C=C
                        atomCounts[78]++;
                        return 78;
                    case 217: //[NH-]N=C
                        atomCounts[74]++;
                        return 74;
                    case 222: //NN=C
                        atomCounts[74]++;
                        return 74;
                    case 252: //CN=N=[NH+]
                        atomCounts[74]++;
                        return 74;
                    case 266: //[NH-]N=C
                        atomCounts[73]++;
                        return 73;
                    case 2592: //N=N=N
                        atomCounts[75]++;
                        return 75;
                    case 9072: //N=N=N
                        atomCounts[75]++;
                        return 75;
                    case 15552: //N=N=C
                        atomCounts[75]++;
                        return 75;
                    case 47952: //NN=C PYRROLE TYPE NITROGEN
                        atomCounts[75]++;
                        return 75;
                    case 54432: //NN=O
                        atomCounts[74]++;
                        return 74; 
                    default:
                        break;
                }
            }
        }
        UNKNOWN = true;
        return -1;
    }

    /**
     * Types an oxygen. Two-entry oxygens use the first table; one-entry oxygens and two-entry
     * misses go to the charge test and the short table after the switch. Three or more entries
     * give -1.
     */
    private int getOxigenID(int atom) {
        switch(hybridState) {
            case 1: //N=C[OHIdroxy-
                break;
            case 2: // O-Aromatic hydroxy group, NN=C=O_carbonil group, N=O=[SCH]^^specials 
                switch(fragmentId) {
                    case 7: //C=0=C
                      {
                      // Called for its side effect on alphaKeto. Example: the OH of acetic acid, 1
                      // + 6 = 7, has a neighbour carbon double-bonded to O and counts as ID 57,
                      // while ethanol's OH counts as ID 56 unless isEnol holds.
                      isAlphaKeto(actualAtom);
                      if (this.alphaKeto) {
                          atomCounts[57]++;
                          return 57;
                      }
                      if (isEnol(actualAtom)) {
                          atomCounts[57]++;
                          return 57;
                      }
                      atomCounts[56]++;
                      return 56;
                      }
                    case 12: //OC
                        // Both outcomes count ID 60.
                        if (isAlphaKeto(actualAtom)) {
                            atomCounts[60]++;
                            return 60;
                        } else {
                            atomCounts[60]++;//ether
                            return 60;
                        }
                    case 37: // O=C=S
                        atomCounts[57]++;
                        return 57;
                    case 42: //CO
                        atomCounts[60]++;
                        return 60;
                    case 51:  // O=C=S
                        atomCounts[57]++;
                        return 57;
                    case 56: // CO
                        atomCounts[60]++;
                        return 60;
                    case 72: // O=NO
                        atomCounts[60]++;
                        return 60;
                    case 86: // O=NO
                        atomCounts[60]++;
                        return 60;
                    case 100: // OTN
                        atomCounts[60]++;
                        return 60;
                    case 2592: // O=NO
                        atomCounts[60]++;
                        return 60;
                    case 9072: // O=NO
                        atomCounts[60]++;
                        return 60;
                    case 15552: // O=N[O+]
                        atomCounts[60]++;
                        return 60;
                    default:
                        // Charged misses are left for the test after the switch, which leaves
                        // every charged oxygen untyped.
                        if (isCharged(actualAtom)) {
                            switch (fragmentId) {
                                case 217://[OH+]C
                                    UNKNOWN = true;
                                    return -1;
                                case 252: //O[OH+]
                                    UNKNOWN = true;
                                    return -1;
                                default:
                                    break;
                            }
                        }
                        break;
                } 
                break;
            case 3: 
                UNKNOWN = true;
                return -1;
            default: // O=C=O 
                UNKNOWN = true;
                return -1;
        }
        // oxigens with one connection and unmatched ones from above
        if (isCharged(actualAtom)) {
            switch (fragmentId) {
                case 6: // (N=[O+])N 
                    UNKNOWN = true;
                    return -1;
                case 36: //O=Ar[N+]
                    UNKNOWN = true;
                    return -1;
                case 50: //O=NO-
                    UNKNOWN = true;
                    return -1;
                default:
                    UNKNOWN = true;
                    return -1;
            }
        }
        // Both codes are one-entry oxygens. 36 is one heteroatom neighbour and 216 is a double
        // bond to carbon, so a ketone O counts as ID 58.
        switch(fragmentId) {
            case 36: //O=NO
                // Nitro-type oxygens count as ID 61; any other oxygen on a single heteroatom, such
                // as S=O, counts as ID 58.
                if (isNitroTypeOxigen(actualAtom)) {
                    atomCounts[61]++;
                    return 61;
                } else { // oxigens after Sulphur
                    atomCounts[58]++;
                    return 58;
                }
            case 216:  // O=[SH]
                atomCounts[58]++;
                return 58;
            default:
                break;
        } 
        UNKNOWN = true;
        return -1;
    }

    /**
     * Types a sulfur from fragmentId alone, without hybridState. Every charged sulfur is left
     * untyped. Examples: a thioether between two carbons, 2*6 = 12, counts as ID 107, and CH3SH, 1
     * + 6 = 7, counts as ID 106.
     */
    private int getSulfurID(int atom) {
        if (isCharged(actualAtom)) {
            switch (fragmentId) {
                case 6: // Xantin SS-
                    UNKNOWN = true;
                    return -1;
                case 50: // O=S[O+]  
                    UNKNOWN = true;
                    return -1;
                default:
                    UNKNOWN = true;
                    return -1;
            }
        } else {
            switch(fragmentId) { //OSO
                case 6: //S-
                    atomCounts[108]++;
                    return 108;
                case 7: //X=OSO
                    atomCounts[106]++;
                    return 106;
                case 12: //OSO
                    atomCounts[107]++;
                    return 107;
                case 36: //S-
                    atomCounts[108]++;
                    return 108;
                case 42: //O=S
                    atomCounts[107]++;
                    return 107;
                case 48: //CS-
                    atomCounts[109]++;
                    return 109;
                case 51: //X=OS=O
                    atomCounts[111]++;
                    return 111;
                case 56: //SO
                    atomCounts[111]++;
                    return 111;
                case 84: //NSN
                    atomCounts[110]++;
                    return 110;
                case 86: //X=OS=O
                    atomCounts[111]++;
                    return 111;
                case 92: //S-
                    atomCounts[109]++;
                    return 109;
                case 100: //X=OO
                    atomCounts[107]++;
                    return 107;
                case 108: //[SC@-]
                    atomCounts[114]++;
                    return 114;
                case 114: //OCS
                    atomCounts[112]++;
                    return 112;
                case 122: //NCSN
                    atomCounts[109]++;
                    return 109;
                case 128: //NSC
                    atomCounts[110]++;
                    return 110;
                case 136: //NC[S-]
                    atomCounts[109]++;
                    return 109;
                case 144: //X=NSN
                    atomCounts[110]++;
                    return 110;
                case 158: //SC=O
                    atomCounts[112]++;
                    return 112;
                case 172: //X=NSN
                    atomCounts[110]++;
                    return 110;
                case 216: //O=[SC@-]
                    atomCounts[108]++;
                    return 108;
                case 2592: //N=S=S
                    atomCounts[113]++;
                    return 113;
                case 9072: //N=S=S
                    atomCounts[113]++;
                    return 113;
                case 15552: //S=S=O
                    atomCounts[113]++;
                    return 113;
                default:
                    UNKNOWN = true;
                    return -1;
            }
        }
    }

    /**
     * Types atoms outside C, N, O, S and the halogens by atomic number. The listed metals, boron
     * and silicon all share ID 130. Phosphorus uses fragmentId and needs to be uncharged. Selenium
     * counts as ID 65 for one code and ID 64 otherwise. Any other element gives -1.
     */
    private int getMinoricAtomID(int ai) {
        int pc = atomArray[ai].getAtno();
        switch (pc) {
            case 5: //boron
                atomCounts[130]++;
                return 130;
            case 11: //sodium
                atomCounts[130]++;
                return 130;
            case 12: //magnesium
                atomCounts[130]++;
                return 130;
            case 13: //aluminium
                atomCounts[130]++;
                return 130;
            case 14: //silicon
                atomCounts[130]++;
                return 130;
            case 15: //phospor
                if (isCharged(actualAtom)){
                    UNKNOWN = true;
                    return -1;
                } else {
                    switch(fragmentId){
                        case 18:  //P-
                            atomCounts[119]++;
                            return 119;
                        case 54:  //O=P
                            atomCounts[116]++;
                            return 116;
                        case 108: //OPO
                            atomCounts[118]++;
                            return 118;
                        case 114: //OC[SiH2]
                            atomCounts[120]++;
                            return 120;
                        case 144: //NPN
                            atomCounts[117]++;
                            return 117;
                        default:
                            UNKNOWN = true;
                            return -1;
                    } 
               }
            case 19: //potassium
                atomCounts[130]++;
                return 130;
            case 20: //calcium
                atomCounts[130]++;
                return 130;
            case 24: //chromium
                atomCounts[130]++;
                return 130;
            case 25: //manganese
                atomCounts[130]++;
                return 130;
            case 26: //iron
                atomCounts[130]++;
                return 130;
            case 27: //cobalt
                atomCounts[130]++;
                return 130;
            case 28: //nickel
                atomCounts[130]++;
                return 130;
            case 29: //copper
                atomCounts[130]++;
                return 130;
            case 30: //zinc
                atomCounts[130]++;
                return 130;
            case 33: //arsenic
                atomCounts[130]++;
                return 130;
            case 34: //selenium
                switch (fragmentId) {
                    case 215: //[SeH][NH-]
                        atomCounts[65]++;
                        return 65;
                    case 2592: //[Se]=N=C
                        atomCounts[64]++;
                        return 64;
                    case 9072: //[Se]=N=C
                        atomCounts[64]++;
                        return 64;
                    case 15552: //[Se]=N=C
                        atomCounts[64]++;
                        return 64;
                    default :
                        atomCounts[64]++;
                        return 64;
                }
            case 38: //strontium
                atomCounts[130]++;
                return 130;
            case 47: //silver
                atomCounts[130]++;
                return 130;
            case 48: //cadmium
                atomCounts[130]++;
                return 130;
            case 50: //tin
                atomCounts[130]++;
                return 130;
            case 51: //antimony
                atomCounts[130]++;
                return 130;
            case 56: //barium
                atomCounts[130]++;
                return 130;
            case 78: //platinum
                atomCounts[130]++;
                return 130;
            case 79: //gold
                atomCounts[130]++;
                return 130;
            case 80: //mercury
                atomCounts[130]++;
                return 130;
            case 81: //thallium
                atomCounts[130]++;
                return 130;
            case 82: //lead
                atomCounts[130]++;
                return 130;
            case 83: //bismuth
                atomCounts[130]++;
                return 130;
            default:
                UNKNOWN = true;
                return -1;
        }
    }

    /**
     * True when the first neighbour of Oh is carbon or silicon and that neighbour has a double
     * bond to carbon or silicon. Only cHtab[Oh][0] is inspected.
     */
    private boolean isEnol(int Oh) {
        int nb = cHtab[Oh][0]; //assumes one connection to Oh
        int pc, bondorder;
        pc = atomArray[nb].getAtno();

        if (!(pc==6 || pc==14)) return false; // atom connected to Oh connection is not Carbon
        for (int i=0; i < cHtab[nb].length; i++) {
            int nnb = cHtab[nb][i];
            if (nnb < MOLATOMS) {
               bondorder = mol.getBond(bHtab[nb][nnb]).getType();
               if (bondorder == 2) {
                  pc = atomArray[nnb].getAtno();
                  if (pc==6 || pc==14) return true;
               }
            }
        }
        return false;
    }

    /**
     * True for any nonzero formal charge.
     */
    private boolean isCharged(int atom) {
        double charge = atomArray[atom].getCharge();
        if (charge != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Types a halogen by its first neighbour. A non-carbon neighbour gives the aromatic-halogen
     * IDs by element. A carbon neighbour, aromatic or not, gives an ID from that carbon's formal
     * oxidation number and entry count. Example: CH3Cl has oxidation number 1 and four entries, so
     * ID 86; chlorobenzene has 1 and three entries, so ID 89.
     */
    private int getHalogenID(int atom) {
        int pc = atomArray[atom].getAtno();
        int oxnumber = 0;
        try {
            int nb = cHtab[atom][0];
            if (atomArray[cHtab[atom][0]].getAtno()==6) { // test for aliphatic C
                // This overwrites hybridState with the neighbour carbon's entry count, which the
                // switch below reads.
                hybridState = cHtab[nb].length;
                double en = getEN(nb);
                oxnumber = getFormalOxidationNumber(nb, en);
            } else { // switch Aromatic Halogen or Amine salts
                switch (pc){
                    case 9:  //F   ArF group ID 85
                        atomCounts[85]++;
                        return 85;
                    case 17: //Cl  ArCl, ID 90
                        atomCounts[90]++;
                        return 90;
                    case 35: //Br  ArBr ID 95
                        atomCounts[95]++;
                        return 95;
                    case 53: //I  ArI ID 100
                        atomCounts[100]++;
                        return 100;
                    default:
                        UNKNOWN = true;
                        return -1;
                 }
            }
        } catch (ArrayIndexOutOfBoundsException e) {//if atom is not connected to anything
        }
        switch(oxnumber){  
               case 0: 
                   switch (pc){
                       case 9:  //Alkil-F ID 81
                           atomCounts[81]++;
                           return 81;
                       case 17: //Cl ID 86
                           atomCounts[86]++;
                           return 86;
                       case 35: //Br ID 91
                           atomCounts[91]++;
                           return 91;
                       case 53: //I ID 96
                           atomCounts[96]++;
                           return 96;
                       default:
                           UNKNOWN = true;
                           return -1;
                   }
               case 1:
                   switch(hybridState) {
                       case 2: // X=ON=O   
                           switch (pc){
                               case 9: //F ID 85
                                   atomCounts[85]++;
                                   return 85;
                               case 17: //Cl ID 90
                                   atomCounts[90]++;
                                   return 90;
                               case 35: //Br ID 95
                                   atomCounts[95]++;
                                   return 95;
                               case 53: //I ID 100
                                   atomCounts[100]++;
                                   return 100;
                               default:
                                   UNKNOWN = true;
                                   return -1;
                           }
                       case 3:
                           switch (pc){
                               case 9: //F ID 84
                                   atomCounts[84]++;
                                   return 84;
                               case 17: //Cl ID 89
                                   atomCounts[89]++;
                                   return 89;
                               case 35: //Br ID 94
                                   atomCounts[94]++;
                                   return 94;
                               case 53: //I ID 99
                                   atomCounts[99]++;
                                   return 99;
                               default:
                                   UNKNOWN = true;
                                   return -1;
                           } 
                       case 4: //SO2F
                           switch (pc){
                               case 9: //F ID 81
                                   atomCounts[81]++;
                                   return 81;
                               case 17: //Cl ID 86
                                   atomCounts[86]++;
                                   return 86;
                               case 35: //Br ID 91
                                   atomCounts[91]++;
                                   return 91;
                               case 53: //I ID 96
                                   atomCounts[96]++;
                                   return 96;
                               default:
                                   UNKNOWN = true;
                                   return -1;
                                }
                        default:
                            UNKNOWN = true;
                            return -1; 
                    }
                case 2: //x-0-2
                    switch(hybridState) {
                        case 2:
                        case 3:
                            switch (pc) {
                                case 9: //F ID 85
                                    atomCounts[85]++;
                                    return 85;
                                case 17: //Cl ID 90
                                    atomCounts[90]++;
                                    return 90;
                                case 35: //Br ID 95
                                    atomCounts[95]++;
                                    return 95;
                                case 53: //I ID 100
                                    atomCounts[100]++;
                                    return 100;
                                default:
                                    UNKNOWN = true;
                                    return -1;
                            }
                        case 4:
                            switch (pc) {
                                case 9: //F ID 82
                                    atomCounts[82]++;
                                    return 82;
                                case 17: //Cl ID 87
                                    atomCounts[87]++;
                                    return 87;
                                case 35: //Br ID 92
                                    atomCounts[92]++;
                                    return 92;
                                case 53: //I ID 97
                                    atomCounts[97]++;
                                    return 97;
                                default:
                                    UNKNOWN = true;
                                    return -1;
                            }
                        default:
                            UNKNOWN = true;
                            return -1;
                    }
                case 3: // SO3F
                    switch(hybridState) {
                        case 2:
                        case 3:
                            switch (pc){
                                case 9: //F ID 85
                                    atomCounts[85]++;
                                    return 85;
                                case 17: //Cl ID 90
                                    atomCounts[90]++;
                                    return 90;
                                case 35: //Br ID 95
                                    atomCounts[95]++;
                                    return 95;
                                case 53: //I ID 100
                                    atomCounts[100]++;
                                    return 100;
                                default:
                                    UNKNOWN = true;
                                    return -1;
                            }
                        case 4://SO3F
                            switch (pc){
                                case 9: //F ID 83
                                    atomCounts[83]++;
                                    return 83;
                                case 17: //Cl ID 88
                                    atomCounts[88]++;
                                    return 88;
                                case 35: //Br ID 93
                                    atomCounts[93]++;
                                    return 93;
                                case 53: //I ID 98
                                    atomCounts[98]++;
                                    return 98;
                                default:
                                    UNKNOWN = true;
                                    return -1;
                            }
                            default: 
                                UNKNOWN = true;
                                return -1;
                        }
                case 4: //I(2+) or I(4+) ID 85
                    switch(hybridState) {
                        case 2:
                        case 3:
                        case 4:
                            switch (pc){
                                case 9: //F ID 85
                                    atomCounts[85]++;
                                    return 85;
                                case 17: //Cl ID 90
                                    atomCounts[90]++;
                                    return 90;
                                case 35: //Br ID 95
                                    atomCounts[95]++;
                                    return 95;
                                case 53: //I ID 100
                                    atomCounts[100]++;
                                    return 100;
                                default:
                                    UNKNOWN = true;
                                    return -1;
                             }
                        default:
                            UNKNOWN = true;
                            return -1;
                    }
                 default:
                     UNKNOWN = true;
                     return -1;
        }
    }

    /**
     * Types the implicit hydrogens of atom ai and adds impH to one ID. Carbon uses the alpha test,
     * then its own oxidation number and entry count. Any other element gives ID 50.
     */
    private int getHidrogenID(int ai, int impH) {
        int L = cHtab[ai].length; // number of atom connected to atom containing H
        int pc = atomArray[ai].getAtno();
        switch (pc) {
            case 6:
                // Example: acetone's CH3 neighbours a carbon double-bonded to O, so its three
                // hydrogens add 3 to ID 51.
                if (isAlphaCarbon(ai)){
                    atomCounts[51]+=impH; //H-C-C=O
                    return 51; 
                } else {
                    int oxnumber = getFormalOxidationNumber(ai, getEN(ai));
                    switch (oxnumber) {
                        case 0:
                            switch (L){
                                case 4:
                                    // Example: ethanol's CH3 has oxidation number 0, four entries
                                    // and one oxygen two bonds away, so its hydrogens count as ID
                                    // 52.
                                    int xAtoms = getBetaXAtoms(ai);
                                    switch(xAtoms) {
                                        case 0: //SC
                                            atomCounts[46]+=impH;
                                            return 46;
                                        case 1:
                                            atomCounts[52]+=impH;
                                            return 52;
                                        case 2:
                                            atomCounts[53]+=impH;
                                            return 53;
                                        case 3:
                                            atomCounts[54]+=impH;
                                            return 54;
                                        default:
                                            atomCounts[55]+=impH;
                                            return 55;
                                    }
                                case 3:
                                    atomCounts[47]+=impH;
                                    return 47;
                                case 2: //NC-H...-N=CH2
                                    atomCounts[48]+=impH;
                                    return 48;
                            }
                              break;
                        case 1:
                            switch(L){
                                case 4: //C-H2-C
                                    atomCounts[47]+=impH;
                                    return 47;
                                case 3: //C-H2-C
                                    atomCounts[48]+=impH;
                                    return 48;
                            }
                            break;
                        case 2://N-C
                            switch(L){
                                case 4: //H-C-H2
                                    atomCounts[48]+=impH;
                                    return 48;
                                case 3:
                                    atomCounts[49]+=impH;
                                    return 49;
                            }
                            break; 
                         case 3://R3CO-CH-R2
                            switch(L){
                                case 4:  
                                    atomCounts[49]+=impH;
                                    return 49;
                                case 3:
                                    atomCounts[49]+=impH;
                                    return 49;
                                case 2: 
                                    atomCounts[49]+=impH;
                                    return 49;
                            }
                            break;
                         default:
                            atomCounts[50]+=impH;
                            return 50;
                    }
                    // Reached when the oxidation-number switch finds no matching entry count.
                    switch(L){
                        case 4:
                          atomCounts[49]+=impH; //C-H3
                          return 49;
                        case 3:
                          atomCounts[49]+=impH; //C-H3
                          return 49;
                        case 2:
                          atomCounts[49]+=impH; //C-H3
                          return 49;
                        default:
                          atomCounts[50]+=impH; //C-H4
                          return 50;
                    }
                }
            default:
                atomCounts[50]+=impH; //C-H4
                return 50;
        }
    }

    /**
     * Counts atoms two bonds from atom, other than atom itself, with atomic number above 6. A
     * sulfur that has an aromatic bond is not counted. An atom reached through two different
     * neighbours is counted once per path.
     */
    private int getBetaXAtoms(int atom) {
        int nb;
        int xAtom = 0;
        for (int i=0; i < cHtab[atom].length; i++) {
           nb = cHtab[atom][i];
           if (nb < MOLATOMS) {
               for (int j=0; j < cHtab[nb].length; j++) {
                   int nnb = cHtab[nb][j];
                   if (nnb != atom && nnb < MOLATOMS) {
                      int pc = atomArray[nnb].getAtno();
                      if (pc > 6) {
                         if (pc != 16) xAtom++;
                         else {
                            if (!isArA(nnb)) xAtom++; //sulfur in ring is excepted
                         }
                      }
                   }
                }
            }
        }
        return xAtom;
    }

    /**
     * True when a single bond to a carbon or sulfur leads to a multiple bond onto an atom heavier
     * than carbon, skipping atoms isPyrroleN accepts. alphaKeto is also set by a multiple bond to
     * carbon, so it can be true when this returns false, as for propene's CH3.
     */
    private boolean isAlphaCarbon(int atom) {
        int nb, bondOrder, pc;
        alphaKeto = false;
        for (int i=0; i < cHtab[atom].length; i++) {
           nb = cHtab[atom][i];
           if (nb < MOLATOMS) {
               pc = atomArray[nb].getAtno();
               bondOrder =  mol.getBond(bHtab[atom][nb]).getType();
               if ((pc ==6 || pc==16) && bondOrder == 1) { //bond is single
                   for (int j=0; j < cHtab[nb].length; j++) { //first neigh loop
                       int nnb = cHtab[nb][j];
                       if (nnb < MOLATOMS) {
                          bondOrder =  mol.getBond(bHtab[nb][nnb]).getType();
                          if (bondOrder > 1 && !isPyrroleN(nnb)) {
                              alphaKeto=true;
                              pc = atomArray[nnb].getAtno();
                              if (pc > 6) return true;
                          }
                       }
                   }
               }
            }
        }
        return false;
    }

    /**
     * Applies only to atoms with an aromatic bond. A nitrogen with three entries and charge other
     * than +1, or with two entries and charge -1, returns true; a neutral two-entry nitrogen
     * returns false. Any aromatic atom other than C or N, such as furan oxygen, returns true.
     */
    private boolean isPyrroleN(int atom) {
        int pn = 0;
        if (isArA(atom)) {
           int pc = atomArray[atom].getAtno();
           if (pc == 7) {
              int charge = atomArray[atom].getCharge();
              if (cHtab[atom].length == 2 && charge == 0) {
                 return false;
              } else if (cHtab[atom].length == 3){
                 if (charge == 1) return false;
                 else return true;
              } else if (cHtab[atom].length == 2 && charge == -1) {
                 return true;
              } else if (ispyridineOxide(atom)){
                 return false;
              }
           } else if (pc != 6) return true;
        }
        return false;
     }

    /**
     * True when any real neighbour is an oxygen on a double bond.
     */
    private boolean ispyridineOxide(int atom) {
        int nb, pc;
        for (int i=0; i < cHtab[atom].length; i++) {
           nb = cHtab[atom][i];
           if (nb < MOLATOMS) {
              pc = atomArray[nb].getAtno();
              if (pc == 8) { // n-oxide connected
                 int bondOrder =  mol.getBond(bHtab[atom][nb]).getType();
                 if (bondOrder == 2) return true;
              }
           }
        }
        return false;
    }

    /**
     * The first neighbour must be nitrogen. Its multiple-bonded oxygens are counted, aromatic
     * bonds included. An aromatic nitrogen needs exactly one such oxygen; any other nitrogen needs
     * exactly two, as in a nitro group drawn with two N=O bonds.
     */
    private boolean isNitroTypeOxigen(int atom) {
        int nb = cHtab[atom][0];
        if (nb >= MOLATOMS) return false;
        int pc = atomArray[nb].getAtno();
        int oCount = 0;
        if (pc==7) {
           for (int i=0; i < cHtab[nb].length; i++) {
              int nnb = cHtab[nb][i];
              if (nnb < MOLATOMS) {
                 int bondOrder =  mol.getBond(bHtab[nb][nnb]).getType();
                 if (bondOrder > 1) {
                    pc = atomArray[nnb].getAtno();
                    if (pc==8) {
                       oCount++;
                    }
                 }
              }
           }
        } else return false;
        if (atomArray[nb].hasAromaticBond()) {
           if (oCount == 1) return true;
        } else {
           if (oCount == 2) return true;
        }
        return false;
    }

    /**
     * Electronegativity looked up from the atom's atomic number.
     */
    private double getEN(int atom) {
       int pc = atomArray[atom].getAtno();
       MolAtom atom1 = atomArray[atom];

       return MolAtom.electronegOf(pc);
    }

    /**
     * Adds a share for each real neighbour more electronegative than en: the bond order for
     * non-aromatic bonds; for aromatic bonds, 2 to a two-entry or N-oxide nitrogen, 1 to a
     * three-entry nitrogen, and 1 to other elements. Implicit hydrogens and
     * equal-electronegativity carbons add nothing. Example: acetic acid's carboxyl carbon gives 2
     * + 1 = 3.
     */
    private int getFormalOxidationNumber(int atom, double en) {
        int oxsum = 0;
        int bondOrder = 0;
        for (int i=0; i < cHtab[atom].length; i++) {
           int nb = cHtab[atom][i];
           if (nb < MOLATOMS) { // paranoia since I read trash like 'H' coded without implicitized H
              double elene = getEN(nb);
              boolean pyridineType = false;
              if (elene > en) {
                  bondOrder = mol.getBond(bHtab[atom][nb]).getType();
                  if (bondOrder == 4) { // aromatic bond
                      double pc = atomArray[nb].getAtno();
                      if (pc == 7) {
                         if (ispyridineOxide(nb)) pyridineType = true;
                         if (cHtab[nb].length == 2 || pyridineType) {
                             oxsum += 2; //FIX ME for N=C=N
                         } else if (cHtab[nb].length == 3) {
                             oxsum += 1;
                         }
                      } else if (pc != 7) {
                         oxsum += 1;
                      }
                  } else if (bondOrder != 4) oxsum += bondOrder;
              }
          }
        }
        // Capped so that every result falls inside the 0 to 4 cases the callers switch on.
        if (oxsum > 4) oxsum = 4;// oxsum=5 in [N-]=[N+]=CC=N;
        return oxsum;
    }

    /**
     * True when a neighbour reached by a single or aromatic bond has a double bond to O, S, Se, Te
     * or N. Acetic acid's OH and acetamide's NH2 both pass, through the carbonyl carbon.
     */
    private boolean isAlphaKeto(int atom) {
        int i,j,nb,nnb,bondOrder,pc;
        alphaKeto = false;
        for (i=0; i < cHtab[atom].length; i++) {
           nb = cHtab[atom][i];
           if (nb < MOLATOMS) {
               bondOrder =  mol.getBond(bHtab[atom][nb]).getType();
               if ((bondOrder == 1 || bondOrder == 4)) { //bond is single or aromatic
                   for (j=0; j < cHtab[nb].length; j++) { //first neigh loop
                       nnb = cHtab[nb][j];
                       if (nnb < MOLATOMS) {
                          pc = atomArray[nnb].getAtno();
                          if (pc == 8 || pc == 16 || pc == 34 || pc == 52 || pc == 7){ //O,S,Se,Te,N
                             bondOrder =  mol.getBond(bHtab[nb][nnb]).getType();
                             if (bondOrder == 2) {
                                alphaKeto=true;
                                return true;
                             }
                          }
                       }
                   }
               }
            }
        }
        return false;
    }

    /**
     * Treats any atom that has at least one aromatic bond as aromatic.
     */
    private boolean isArA(int atom) {
       if (atomArray[atom].hasAromaticBond()) return true;
       return false;
    }

}

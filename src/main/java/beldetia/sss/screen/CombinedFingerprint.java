/*
 * Builds one integer fingerprint per molecule: a path-based hashed fingerprint, or a reaction
 * fingerprint when `reactionFP` is set, followed by a structural-key block with one bit per key
 * structure found in the molecule. `init` standardizes each key structure and stores its hashed
 * fingerprints and a substructure searcher with the key as query. `getCombinedFingerprints`
 * computes the molecule's hashed fingerprints into `cfp`, `cfp_noRings` and `ringInfoIncomplete`,
 * which `getStructuralKeys` then reads. Each key's fingerprint screens the molecule before any
 * search is run. Because these fields carry state between calls, one instance handles one molecule
 * at a time.
 */
package beldetia.sss.screen;

import beldetia.descriptors.MDGeneratorException;
import beldetia.descriptors.RFParameters;
import beldetia.descriptors.ReactionFingerprint;
import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.enumeration.supergraph.SupergraphFindAllRings;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.jchem.db.FingerprintHandler;
import beldetia.jchem.db.TableInfo;
import beldetia.jep.FingerprintGenerator;
import beldetia.marvin.modules.FindAllRings;
import beldetia.reaction.Standardizer;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.bracket.PolymerMatcher;
import beldetia.sss.search.homology.HomologyMatcher;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.MolHandler;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * This Fingerprint renderizes a molecule into one single fingerprint, a concatenation of the hashed
 * fingerprint and the structural keys fingerprint.
 *
 */
public final class CombinedFingerprint implements FingerprintGenerator {

    /**
     * Length of the structural-key block in ints; below 1 the block is left out entirely.
     */
    private int numberOfInts = 0;
    private int numberOfBits = 0;
    private int keys = 0;
    /**
     * Ring-aware hashed fingerprint of the last molecule processed; `cfp_noRings` holds the
     * variant built without ring data.
     */
    private int[] cfp = null;
    private int[] cfp_noRings = null;
    private boolean ringInfoIncomplete = false;
    private boolean reactionMappingIncomplete = false;

    /**
     * `molecules`, `molStrings`, `fingerprints` and `searchers` are parallel lists indexed by key
     * number.
     */
    private ArrayList molecules = new ArrayList();
    private ArrayList molStrings = new ArrayList();
    private ArrayList fingerprints = new ArrayList();

    //One MolSearch per structural key, with the key structure as query
    private ArrayList searchers = new ArrayList();

    /**
     * Hashed fingerprint length in ints, maximum path length and bits per path, passed to
     * `ScreenMol` or to the reaction fingerprint parameters.
     */
    private int cFPInts = 0;
    private int cFPPath = 0;
    private int cFPBits = 0;

    /**
     * Set by `getStructuralKeys` when the molecule equals a key, by identical text or by a perfect
     * match in query mode.
     */
    private boolean queryIsKey;

    private boolean smartsMode;

    private boolean reactionFP = false;

    public CombinedFingerprint(int numberOfInts, String config, Standardizer std, int cFPInts, int cFPPath, int cFPBits) throws IOException {
        StrucFPConfig sc = new StrucFPConfig();
        sc.parseConfig(config);
        init(numberOfInts, sc, std, cFPInts, cFPPath, cFPBits);
    }

    public CombinedFingerprint(int numberOfInts, String config, Standardizer std, int cFPInts, int cFPPath, int cFPBits, boolean reactionFP) throws IOException {
        StrucFPConfig sc = new StrucFPConfig();
        sc.parseConfig(config);
        this.reactionFP = reactionFP;
        init(numberOfInts, sc, std, cFPInts, cFPPath, cFPBits);
    }

    /**
     * Reads the key structures from a stream, either as SMARTS or as ordinary molecules depending
     * on `smartsMode`.
     */
    public CombinedFingerprint(int numberOfInts, InputStream structures, Standardizer std, int cFPInts, int cFPPath, int cFPBits, boolean smartsMode) throws IOException {
        StrucFPConfig sc = new StrucFPConfig();
        sc.readMolecules(structures, smartsMode);
        init(numberOfInts, sc, std, cFPInts, cFPPath, cFPBits);
    }

    private void init(int numberOfInts, StrucFPConfig sc, Standardizer std, int cFPInts, int cFPPath, int cFPBits) {
        this.numberOfInts = numberOfInts;
        this.numberOfBits = FingerprintHandler.translateIntCountToBitCount(numberOfInts);
        this.cFPInts = cFPInts;
        this.cFPPath = cFPPath;
        this.cFPBits = cFPBits;
        molecules = sc.getMolecules();
        molStrings = sc.getMolStrings();
        smartsMode = sc.getSmartsMode();

        // Keys are standardized with the same `Standardizer` as molecules (it may be null). Their
        // fingerprints are always computed with ring data, so both variants exist for screening.
        for (int x = 0; x < molecules.size(); x++) {
            Molecule mol = (Molecule) molecules.get(x);
            TableInfo.standardize(mol, std, false);
            int[][] fingerprint = getFingerprints(mol, true, false);
            fingerprints.add(fingerprint);
            MolSearch ms = new MolSearch();
            ms.setQuery(mol);
            searchers.add(ms);
        }

        keys = molecules.size();
    }

    /**
     * Returns {without-ring-data, with-ring-data} int arrays; the `withBranchCalculation` flag is
     * not consulted.
     */
    private int[][] getFingerprints(Molecule mol, boolean calcWithRings, boolean withBranchCalculation) {
        if (mol instanceof Supergraph) {
            calcWithRings = false;
            // For a homology-containing supergraph both arrays are all ones (-1), so every key
            // passes the fingerprint screen and is decided by search.
            if (HomologyMatcher.containsHomology(mol)) {
                //with homology groups all bits are set
                int[][] res = new int[2][cFPInts];
                for (int i = 0; i < 2; i++) {
                    for (int j = 0; j < cFPInts; j++) {
                        res[i][j] = -1;
                    }
                }
                return res;
            }
        }
        // The byte length is four times the int count, so `convertBytesToInts` gives back
        // `cFPInts` ints.
        ScreenMol screen = new ScreenMol(mol, cFPInts * 4);
        if (calcWithRings) {
            FindAllRings allRingsSearcher;
            allRingsSearcher = new SupergraphFindAllRings();
            allRingsSearcher.setGraph(mol);
            allRingsSearcher.startRingSearch(14, false, 0, 50);
            int[][][] r = allRingsSearcher.getAromaticAndAliphaticRings();
            // A ring search that times out marks the ring data as incomplete, so callers fall back
            // to the no-ring variant.
            ringInfoIncomplete = allRingsSearcher.timeoutReached();
            screen.setRings(r[1], r[0]);
        } else {
            ringInfoIncomplete = true;
        }
        byte[][] fingerprints = screen.getFingerprints(cFPPath, cFPBits);
        int[][] result = new int[2][];
        result[0] = convertBytesToInts(fingerprints[0]);
        result[1] = convertBytesToInts(fingerprints[1]);
        return result;
    }

    /**
     * Packs each group of 4 bytes into one int; 64 bytes give 16 ints, and leftover bytes when the
     * length is not a multiple of 4 are dropped.
     */
    public static int[] convertBytesToInts(byte[] bytes) {
        if (bytes == null) return null;
        int intCount = bytes.length / 4;
        int[] ints = new int[intCount];

        for (int i = 0; i < intCount; i++) {
            ints[i] = FingerprintHandler.getFingerprintInInt(bytes, i);
        }
        return ints;
    }

    public boolean queryIsKey() {
        return queryIsKey;
    }

    public int[] getStructuralKeys(Molecule mol, String molString, boolean isSmarts, boolean queryMode) {
        queryIsKey = false;
        int[] strucFP = new int[numberOfInts];
        int[] targetFP = null;
        if (reactionFP) {
            targetFP = new int[numberOfInts];
            targetFP = ReactionFingerprint.getChemicalHashedFingerprint(cfp, cfp.length);
        } else {
            targetFP = ringInfoIncomplete ? cfp_noRings : cfp;
        }

        for (int x = 0; x < keys; x++) {
            int[][] keyFPs = (int[][])fingerprints.get(x);
            int[] keyFP = ringInfoIncomplete ? keyFPs[0] : keyFPs[1];

            // Cheap screen: the substructure search runs only when every bit of the key
            // fingerprint is also set in the target.
            if (FingerprintHandler.targetContainsQuery(keyFP, targetFP)) {
                boolean hit = false;
                MolSearch ms;

                //The same string as the key counts as a hit without searching
                if (molString != null && isSmarts == smartsMode && molString.trim().equals(((String)molStrings.get(x)).trim())) {
                    hit = true;
                    queryIsKey = true;
                } else {
                    ms = (MolSearch)searchers.get(x);
                    try {
                        // Query molecules are matched with exact query-atom and bond comparison;
                        // ordinary molecules use the looser default.
                        if (mol.isQuery()) {
                            ms.setExactQueryAtomMatching(true);
                            ms.setExactBondMatching(true);
                        } else {
                            ms.setExactQueryAtomMatching(false);
                            ms.setExactBondMatching(false);
                        }
                        ms.setTarget(mol);
                        hit = ms.isMatching();
                        // In query mode a substructure hit is rechecked as a perfect match to
                        // detect that the query is the key itself. Afterwards SUBSTRUCTURE is
                        // restored, because this searcher is reused for later molecules.
                        if (queryMode && hit) {
                            if (!queryIsKey) {
                                ms.setSearchType(SearchConstants.PERFECT);
                                if (ms.isMatching())
                                    queryIsKey = true;
                                ms.setSearchType(SearchConstants.SUBSTRUCTURE);
                            }
                        }
                    } catch (SearchException e) {
                        e.printStackTrace();
                    }
                }
                if (hit) {
                    //Set bit x (modulo the bit count) in strucFP
                    int bitToSet = x % numberOfBits;
                    int intToSet = (bitToSet) / 32;
                    int bitIndex = bitToSet % 32;
                    int theInt = strucFP[intToSet];
                    theInt |= (1 << bitIndex);
                    strucFP[intToSet] = theInt;
                }
            }
        }
        return strucFP;
    }

    /**
     * Ring-aware variant with structural keys computed in query mode, with no string shortcut.
     */
    public int[] getFingerprint(Molecule mol) {
        return getCombinedFingerprint(mol, null, false, true, true);
    }

    public int[] getCombinedFingerprint(MolHandler mh, String molString, boolean isSmarts, boolean queryMode) {
        return getCombinedFingerprint(mh.getMolecule(), molString, isSmarts, queryMode, true);
    }

    public int[] getCombinedFingerprint(Molecule mol, String molString, boolean isSmarts, boolean queryMode, boolean withBranchCalculation) {
        return getCombinedFingerprints(mol, molString, isSmarts, queryMode, true, withBranchCalculation)[1];
    }

    public int[][] getCombinedFingerprints(Molecule mol, String molString, boolean isSmarts, boolean queryMode, boolean withRings, boolean withBranchCalculation) {
        int[][]fingerprints = null;
        // Reset here because only the reaction path sets it, so a non-reaction call reports false.
        reactionMappingIncomplete = false;
        //transform a clone of the molecule if it has a polymer sgroup
        //before calculating the fingerprint
        Molecule transformedMol = transformPolymers(mol);
        if (reactionFP) {
            fingerprints = getReactionFingeprints(transformedMol);
        } else {
            fingerprints = getFingerprints(transformedMol, withRings, withBranchCalculation);
        }
        cfp = fingerprints[1];
        cfp_noRings = fingerprints[0];

        // With no key block, `queryIsKey` is cleared and the hashed pair is returned unchanged.
        if (numberOfInts < 1) {
            queryIsKey = false;
            return fingerprints;
        }

        int[] strucFP = getStructuralKeys(transformedMol, molString, isSmarts, queryMode);
        // Each variant becomes its hashed ints followed by the key ints; 16 hashed ints plus 1 key
        // int give 17.
        int[] result0 = new int[cfp_noRings.length + strucFP.length];
        System.arraycopy(cfp_noRings, 0, result0, 0, cfp_noRings.length);
        System.arraycopy(strucFP, 0, result0, cfp_noRings.length, strucFP.length);
        int[] result1 = new int[cfp.length + strucFP.length];
        System.arraycopy(cfp, 0, result1, 0, cfp.length);
        System.arraycopy(strucFP, 0, result1, cfp.length, strucFP.length);
        int[][] result = new int[2][];
        result[0] = result0;
        result[1] = result1;

        return result;
    }

    /**
     * Transforms the polymer SGroup of a clone
     * and returns the transformed molecule, or the original molecule
     * if it has no polymer SGroup.
     */
    private Molecule transformPolymers(Molecule mol){
        if(PolymerUtil.hasPolymerSgroup(mol)) {
            Molecule transformedMol = mol.cloneMolecule();
            PolymerMatcher pm = new PolymerMatcher();
            pm.setQuery(transformedMol);
            pm.setFingerprintOptions();
            pm.transform(true);
            return transformedMol;
        } else {
            return mol;
        }
    }



    /**
     * Bit length is `cFPInts` * 32, so the result has `cFPInts` ints. The same array serves both
     * variants, so ring completeness does not affect reaction mode.
     */
    private int[][] getReactionFingeprints(Molecule mol) {
        ReactionFingerprint rfp = new ReactionFingerprint();
        RFParameters rfParam = new RFParameters();
        rfParam.setBitCount(cFPBits);
        rfParam.setBondCount(cFPPath);
        rfParam.setLength(cFPInts * 32);
        rfp.setParameters(rfParam);
        try {
            rfp.generate(mol);
        } catch (MDGeneratorException e) {
            e.printStackTrace();
            // Generation failure is rethrown unchecked, so the fingerprint calls carry no checked
            // exception.
            throw new RuntimeException(e.getMessage());
        }
        reactionMappingIncomplete = rfp.isReactionMappingIncomplete();
        byte[] fpByte = rfp.toData();
        int[] fp = CombinedFingerprint.convertBytesToInts(fpByte);
        return new int[][] {fp, fp};
    }

    public boolean isRingInfoIncomplete() {
        return ringInfoIncomplete;
    }


    public boolean isReactionMappingIncomplete() {
        return reactionMappingIncomplete;
    }

    /**
     * Prints one digit per bit position to standard error, walking each int from its highest
     * position down to bit 0, one line per fingerprint.
     */
    private static void printFP(int[] fp) {
        for (int x = 0; x < fp.length * 32; x++) {
            int idx = x / 32;
            int bitIdx = x % 32;
            int bit = (fp[idx] & (1 << (31 - bitIdx)))>0 ? 1 : 0;
            System.err.print(bit);
        }
        System.err.println("");
    }

    public static void main(String[] args) throws Exception {
        String keysFile = args[0];
        String molsFile = args[1];

        // Key structures are read in SMARTS mode with a one-int key block, 16 hashed ints, paths
        // up to 6 bonds and 2 bits per path.
        CombinedFingerprint sk = new CombinedFingerprint(1, new FileInputStream(keysFile), null, 16, 6, 2, true);

        MolInputStream mis = new MolInputStream(new FileInputStream(molsFile));
        MolImporter molimp = new MolImporter(mis);

        while (true) {
            Molecule mol = new RgMolecule();
            if (!molimp.read(mol))
                break;
            // Each input molecule is standardized the same way before its combined fingerprint is
            // printed.
            TableInfo.standardize(mol, null, true);
            int[] fp = sk.getCombinedFingerprint(new MolHandler(mol), null, false, true);
            printFP(fp);
        }
    }
}

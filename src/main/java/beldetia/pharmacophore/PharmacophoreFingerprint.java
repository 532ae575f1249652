package beldetia.pharmacophore;

import beldetia.descriptors.MDGeneratorException;
import beldetia.descriptors.MDParameters;
import beldetia.descriptors.MDParametersException;
import beldetia.descriptors.MolecularDescriptor;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.text.ParseException;
import java.util.Arrays;
import java.util.StringTokenizer;

/**
 * 2D pharmacophore fingerprint: the atoms of the molecule are typed by pharmacophore features
 * (acceptor, donor, aromatic, hydrophobic, cationic, anionic), and for each unordered pair of
 * features the fingerprint holds a histogram of the topological distances (bond counts along the
 * shortest path) between atoms of those types. The layout and the fuzzy smoothing are described
 * in {@link PFParameters}. Cell (f1, f2, d), f1 &lt;= f2, is at
 * <code>pairIndex(f1, f2) * nDists + d - minDistance</code>.
 */
public class PharmacophoreFingerprint extends MolecularDescriptor {

    static final int TANIMOTO = 0;
    static final int EUCLIDEAN = 1;
    static final int FBPA = 2;

    private static final String[] metrics = {"Tanimoto", "Euclidean", "FBPA"};

    private static final float[] defaultThresholds = {0.5f, 10f, 0.5f};

    private float[] cells = new float[0];

    public PharmacophoreFingerprint() {
    }

    public PharmacophoreFingerprint(PFParameters p) {
        super(p);
        cells = new float[p.getLength()];
    }

    public PharmacophoreFingerprint(String p) throws MDParametersException {
        setParameters(p);
    }

    public PharmacophoreFingerprint(PharmacophoreFingerprint pf) {
        super(pf);
        cells = pf.cells.clone();
    }

    public Object clone() {
        return new PharmacophoreFingerprint(this);
    }

    public String getName() {
        return "Pharmacophore fingerprint";
    }

    public String getShortName() {
        return "PF";
    }

    public void setParameters(String parameters) throws MDParametersException {
        if (params == null) {
            params = new PFParameters(parameters);
        } else {
            params.fromString(parameters);
        }
        cells = new float[params.getLength()];
    }

    public void setParameters(MDParameters parameters) {
        super.setParameters(parameters);
        cells = new float[params.getLength()];
    }

    // --> Format methods

    public byte[] toData() {
        byte[] d = params.getData();
        for (int i = 0; i < cells.length; i++) {
            int v = Float.floatToIntBits(cells[i]);
            for (int j = 3; j >= 0; j--) {
                d[i * 4 + j + 1] = (byte)(v & 0xff);
                v >>>= 8;
            }
        }
        return d;
    }

    public void fromData(byte[] data) {
        for (int i = 0; i < cells.length; i++) {
            int v = 0;
            for (int j = 0; j < 4; j++) {
                v = (v << 8) | (data[i * 4 + j + 1] & 0xff);
            }
            cells[i] = Float.intBitsToFloat(v);
        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < cells.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(cells[i]);
        }
        return sb.toString();
    }

    public String toDecimalString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < cells.length; i++) {
            if (i > 0) {
                sb.append('\t');
            }
            sb.append(cells[i]);
        }
        return sb.toString();
    }

    public void fromString(String str) throws ParseException {
        StringTokenizer st = new StringTokenizer(str, "\t ,;");
        if (st.countTokens() != cells.length) {
            throw new ParseException("Pharmacophore fingerprint of " + cells.length +
                                     " values expected: " + str, 0);
        }
        try {
            for (int i = 0; i < cells.length; i++) {
                cells[i] = Float.parseFloat(st.nextToken());
            }
        } catch (NumberFormatException e) {
            throw new ParseException(str + " contains invalid numbers", 0);
        }
    }

    public float[] toFloatArray() {
        return cells.clone();
    }

    public void fromFloatArray(float[] values) {
        System.arraycopy(values, 0, cells, 0, cells.length);
    }

    // <== Format methods

    /**
     * Generates the fingerprint of the molecule (given in aromatic form).
     */
    public String[] generate(Molecule m) throws MDGeneratorException {
        if (params == null) {
            throw new MDGeneratorException("Pharmacophore fingerprint parameters are not set.");
        }
        PFParameters p = (PFParameters)params;
        char[] features = p.getFeatures();
        int n = m.getAtomCount();
        String[] types = (p.getPMAPTag() != null) ? readTypes(m, p.getPMAPTag()) : computeTypes(m);
        Arrays.fill(cells, 0.0f);
        int nDists = p.getNDists();
        int nf = features.length;
        int[] dist = new int[n];
        int[] rot = new int[n];
        for (int i = 0; i < n; i++) {
            if (types[i].length() == 0) {
                continue;
            }
            distances(m, i, dist, rot);
            for (int j = i; j < n; j++) {
                if (types[j].length() == 0 || dist[j] < 0) {
                    continue;
                }
                for (int a = 0; a < nf; a++) {
                    if (types[i].indexOf(features[a]) < 0) {
                        continue;
                    }
                    for (int b = 0; b < nf; b++) {
                        if (types[j].indexOf(features[b]) < 0 || (i == j && b <= a)) {
                            continue;
                        }
                        int f1 = Math.min(a, b), f2 = Math.max(a, b);
                        int pair = f1 * nf - f1 * (f1 - 1) / 2 + (f2 - f1);
                        add(p, pair * nDists, dist[j], rot[j]);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Adds a feature pair at the given distance to the histogram that starts at cell
     * <code>offset</code>, smoothed over the neighbouring distances for a fuzzy fingerprint.
     */
    private void add(PFParameters p, int offset, int d, int rotatable) {
        int min = p.getMinDist(), nDists = p.getNDists();
        if (!p.isFuzzyFingerprint() || d < p.getFuzzyLowerBound()) {
            if (d >= min && d - min < nDists) {
                cells[offset + d - min] += 1.0f;
            }
            return;
        }
        float sigma = p.getFuzzySmoothingFactor();
        if (!p.isIgnoreRotatableBonds() && d > 0) {
            sigma *= 1.0f + (float)rotatable / d;
        }
        int reach = (int)Math.floor(p.getFuzzyCutOff() * sigma);
        int from = p.isSymmetricalFuzzy() ? d - reach : d;
        double sum = 0;
        double[] w = new double[d + reach - from + 1];
        for (int k = from; k <= d + reach; k++) {
            double x = (k - d) / sigma;
            sum += w[k - from] = Math.exp(-0.5 * x * x);
        }
        for (int k = from; k <= d + reach; k++) {
            if (k >= min && k - min < nDists) {
                cells[offset + k - min] += (float)(w[k - from] / sum);
            }
        }
    }

    /**
     * Breadth-first search from atom <code>start</code> over the heavy atoms: dist gets the bond
     * count of the shortest path to each atom (-1: not reached), rot the number of rotatable
     * bonds along it.
     */
    private static void distances(Molecule m, int start, int[] dist, int[] rot) {
        Arrays.fill(dist, -1);
        int[] queue = new int[dist.length];
        int head = 0, tail = 0;
        dist[start] = 0;
        rot[start] = 0;
        queue[tail++] = start;
        while (head < tail) {
            int i = queue[head++];
            MolAtom a = m.getAtom(i);
            for (int k = 0; k < a.getEdgeCount(); k++) {
                MolAtom b = (MolAtom)a.getLigand(k);
                int j = m.indexOf(b);
                if (b.getAtno() == 1 || dist[j] >= 0) {
                    continue;
                }
                dist[j] = dist[i] + 1;
                rot[j] = rot[i] + (isRotatable(m, (MolBond)a.getEdge(k)) ? 1 : 0);
                queue[tail++] = j;
            }
        }
    }

    /** A single chain bond between two atoms that both have other heavy neighbours. */
    private static boolean isRotatable(Molecule m, MolBond bond) {
        return bond.getType() == 1 && !m.isRingBond(m.indexOf(bond))
               && heavyDegree(bond.getAtom1()) > 1 && heavyDegree(bond.getAtom2()) > 1;
    }

    private static int heavyDegree(MolAtom a) {
        int c = 0;
        for (int k = 0; k < a.getEdgeCount(); k++) {
            if (((MolAtom)a.getLigand(k)).getAtno() != 1) {
                c++;
            }
        }
        return c;
    }

    /**
     * Reads the feature symbols of the atoms from a data field: one token an atom, "-" for none.
     */
    private static String[] readTypes(Molecule m, String tag) throws MDGeneratorException {
        String v = m.getProperty(tag);
        if (v == null) {
            throw new MDGeneratorException("Missing pharmacophore map data field " + tag);
        }
        StringTokenizer st = new StringTokenizer(v, " \t\r\n,;");
        if (st.countTokens() != m.getAtomCount()) {
            throw new MDGeneratorException("Pharmacophore map " + tag + " has " + st.countTokens() +
                                           " atoms instead of " + m.getAtomCount());
        }
        String[] types = new String[m.getAtomCount()];
        for (int i = 0; i < types.length; i++) {
            String t = st.nextToken();
            types[i] = t.equals("-") ? "" : t;
        }
        return types;
    }

    /**
     * Computes the feature symbols of the atoms.
     */
    private static String[] computeTypes(Molecule m) {
        String[] types = new String[m.getAtomCount()];
        for (int i = 0; i < types.length; i++) {
            MolAtom a = m.getAtom(i);
            int z = a.getAtno();
            int charge = a.getCharge();
            int h = a.getImplicitHcount();
            boolean chargedNeighbour = false, nextToCarbonyl = false, nextToAromatic = false,
                    heteroNeighbour = false;
            for (int k = 0; k < a.getEdgeCount(); k++) {
                MolAtom b = (MolAtom)a.getLigand(k);
                int bz = b.getAtno();
                if (bz == 1) {
                    h++;
                    continue;
                }
                if (b.getCharge() * charge < 0) {
                    chargedNeighbour = true;
                }
                if (bz != 6) {
                    heteroNeighbour = true;
                }
                if (b.hasAromaticBond()) {
                    nextToAromatic = true;
                }
                if (isDoublyBoundToOxygenOrSulfur(b, a)) {
                    nextToCarbonyl = true;
                }
            }
            StringBuffer t = new StringBuffer();
            boolean aromatic = a.hasAromaticBond();
            if ((z == 7 || z == 8) && h > 0) {
                t.append('d');
            }
            if (z == 8 && charge <= 0) {
                t.append('a');
            } else if (z == 7 && charge <= 0 && h == 0 && !nextToCarbonyl
                       && (aromatic ? a.getEdgeCount() == 2 : !nextToAromatic)) {
                t.append('a');
            }
            if (aromatic) {
                t.append('r');
            }
            if ((z == 6 && !aromatic && !heteroNeighbour && charge == 0)
                || z == 17 || z == 35 || z == 53) {
                t.append('h');
            }
            if (charge > 0 && !chargedNeighbour) {
                t.append('p');
            }
            if ((charge < 0 && !chargedNeighbour) || (z == 8 && h > 0 && nextToCarbonyl)) {
                t.append('n');
            }
            types[i] = t.toString();
        }
        return types;
    }

    /** Tells if atom b (C, S or P) has a double bond to an O or S other than atom a. */
    private static boolean isDoublyBoundToOxygenOrSulfur(MolAtom b, MolAtom a) {
        int bz = b.getAtno();
        if (bz != 6 && bz != 15 && bz != 16) {
            return false;
        }
        for (int k = 0; k < b.getEdgeCount(); k++) {
            MolAtom c = (MolAtom)b.getLigand(k);
            if (c != a && (c.getAtno() == 8 || c.getAtno() == 16)
                && ((MolBond)b.getEdge(k)).getType() == 2) {
                return true;
            }
        }
        return false;
    }

    // --> Metrics

    public String[] getDissimilarityMetrics() {
        return metrics;
    }

    public float[] getDefaultDissimilarityMetricThresholds() {
        return defaultThresholds;
    }

    public float getDissimilarity(Object b) {
        return getDissimilarity(b, params.getCurrentMetricIndex());
    }

    /**
     * The dissimilarity by the given parametrized metric: continuous Tanimoto (asymmetric with
     * an asymmetry factor), Euclidean (weighted, asymmetric, normalized as configured) or FBPA,
     * the summed count differences over the summed maxima plus the fuzziness factor.
     */
    public float getDissimilarity(Object b, int metricIndex) {
        params.setCurrentParametrizedMetric(metricIndex);
        float[] o = ((PharmacophoreFingerprint)b).cells;
        switch (params.getInternalMetricIndex()) {
            case TANIMOTO: {
                double ab = 0, aa = 0, bb = 0;
                for (int i = 0; i < cells.length; i++) {
                    ab += cells[i] * o[i];
                    aa += cells[i] * cells[i];
                    bb += o[i] * o[i];
                }
                double den = params.isAsymmetric()
                    ? params.getAsymmetryFactor() * (aa - ab) + (1 - params.getAsymmetryFactor()) * (bb - ab) + ab
                    : aa + bb - ab;
                return den == 0 ? 0.0f : (float)(1.0 - ab / den);
            }
            case EUCLIDEAN: {
                float[] w = params.isWeighted() ? params.getWeights() : null;
                boolean cellwise = ((PFParameters)params).isCellwiseWeighted();
                double x = 0, na = 0, nb = 0;
                for (int i = 0; i < cells.length; i++) {
                    double df = cells[i] - o[i];
                    double c = df * df;
                    if (w != null) {
                        c *= cellwise ? w[i] : cellWeight(w, i);
                    }
                    if (params.isAsymmetric()) {
                        c *= df > 0 ? params.getAsymmetryFactor() : 1 - params.getAsymmetryFactor();
                    }
                    x += c;
                    na += cells[i] * cells[i];
                    nb += o[i] * o[i];
                }
                if (!params.isNormalized()) {
                    return (float)Math.sqrt(x);
                }
                double den = Math.sqrt(na) + Math.sqrt(nb);
                return den == 0 ? 0.0f : (float)Math.min(1.0, Math.sqrt(x) / den);
            }
            case FBPA: {
                double diff = 0, max = 0;
                for (int i = 0; i < cells.length; i++) {
                    diff += Math.abs(cells[i] - o[i]);
                    max += Math.max(cells[i], o[i]);
                }
                double den = max + ((PFParameters)params).getFuzzinessFactor();
                return den == 0 ? 0.0f : (float)(diff / den);
            }
        }
        throw new IllegalArgumentException("Invalid metricIndex (" + metricIndex +
                                           ") passed to PharmacophoreFingerprint.getDissimilarity()");
    }

    /**
     * The weight of a cell from the feature and distance weights: the product of the weights of
     * its two features and of its distance.
     */
    private float cellWeight(float[] w, int cell) {
        PFParameters p = (PFParameters)params;
        int nf = p.getNumberOfFeatures(), nDists = p.getNDists();
        int pair = cell / nDists;
        int f1 = 0;
        while (pair >= nf - f1) {
            pair -= nf - f1;
            f1++;
        }
        int f2 = f1 + pair;
        return w[f1] * w[f2] * w[nf + cell % nDists];
    }
}

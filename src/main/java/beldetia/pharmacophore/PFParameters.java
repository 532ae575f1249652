package beldetia.pharmacophore;

import beldetia.descriptors.MDParameters;
import beldetia.descriptors.MDParametersException;
import beldetia.jchem.VersionInfo;

import java.io.File;
import java.util.StringTokenizer;

import org.dom4j.Element;

/**
 * Parameters of the <tt>PharmacophoreFingerprint</tt>:
 * <pre>
 * &lt;PharmacophoreFingerprintConfiguration Version="0.1"&gt;
 *   &lt;Parameters Features="a d r h p n" MinDistance="1" MaxDistance="10"
 *       FuzzySmoothingFactor="0" FuzzyCutOff="3" FuzzyLowerBound="0"
 *       SymmetricalFuzzy="true" IgnoreRotatableBonds="false" PMAP="PMAP"/&gt;
 *   &lt;ScreeningConfiguration&gt; ... &lt;/ScreeningConfiguration&gt;
 * &lt;/PharmacophoreFingerprintConfiguration&gt;
 * </pre>
 * Features are pharmacophore atom types by symbol: a acceptor, d donor, r aromatic,
 * h hydrophobic, p cationic, n anionic. The fingerprint has one histogram of topological
 * distances MinDistance..MaxDistance (in bonds) for each unordered pair of features.
 * A fuzzy fingerprint spreads each pair over the neighbouring distances with a Gaussian of
 * width FuzzySmoothingFactor (wider for paths with rotatable bonds, unless they are ignored),
 * cut at FuzzyCutOff widths, only to the right with SymmetricalFuzzy="false", and not for
 * distances below FuzzyLowerBound. With PMAP set the atom types are read from that data field
 * of the molecule (one token of feature symbols an atom, "-" for none) instead of computed.
 */
public class PFParameters extends MDParameters {

    static final String ROOT = "PharmacophoreFingerprintConfiguration";

    /** The known feature symbols. */
    static final String SYMBOLS = "adrhpn";

    private char[] features = SYMBOLS.toCharArray();
    private int minDist = 1;
    private int maxDist = 10;
    private float fuzzySmoothingFactor = 0.0f;
    private float fuzzyCutOff = 3.0f;
    private int fuzzyLowerBound = 0;
    private boolean symmetricalFuzzy = true;
    private boolean ignoreRotatableBonds = false;
    private float fuzzinessFactor = 0.0f;
    private String pmapTag = null;
    private Element parameters = null;

    public PFParameters(File configFile) throws MDParametersException {
        md = new PharmacophoreFingerprint();
        readFromXmlFile(configFile, false, true);
    }

    public PFParameters(String xmlConfig) throws MDParametersException {
        md = new PharmacophoreFingerprint();
        readFromXmlString(xmlConfig, false, true);
    }

    protected void processDocument(boolean all) throws MDParametersException {
        checkDocumentVersion(ROOT, VersionInfo.JCHEM_VERSION);
        if (all) {
            parameters = (Element)document.selectSingleNode("//" + ROOT + "/Parameters");
            if (parameters == null) {
                throw new MDParametersException("Parameter configuration error: no Parameters element.");
            }
        }
        super.processDocument(all);
    }

    protected void readValues(boolean all) throws MDParametersException {
        if (all) {
            String p = parameters.attributeValue("Features");
            if (p != null) {
                StringBuffer sb = new StringBuffer();
                StringTokenizer st = new StringTokenizer(p, " \t,;");
                while (st.hasMoreTokens()) {
                    String f = st.nextToken();
                    if (f.length() != 1 || SYMBOLS.indexOf(f.charAt(0)) < 0 || sb.indexOf(f) >= 0) {
                        throw new MDParametersException("Invalid pharmacophore feature: " + f);
                    }
                    sb.append(f);
                }
                features = sb.toString().toCharArray();
            }
            try {
                minDist = intValue("MinDistance", minDist);
                maxDist = intValue("MaxDistance", maxDist);
                fuzzySmoothingFactor = floatValue("FuzzySmoothingFactor", fuzzySmoothingFactor);
                fuzzyCutOff = floatValue("FuzzyCutOff", fuzzyCutOff);
                fuzzyLowerBound = intValue("FuzzyLowerBound", fuzzyLowerBound);
                fuzzinessFactor = floatValue("FuzzinessFactor", fuzzinessFactor);
            } catch (NumberFormatException e) {
                throw new MDParametersException("Invalid number in Parameters: " + e.getMessage());
            }
            p = parameters.attributeValue("SymmetricalFuzzy");
            if (p != null) {
                symmetricalFuzzy = !"false".equals(p);
            }
            p = parameters.attributeValue("IgnoreRotatableBonds");
            if (p != null) {
                ignoreRotatableBonds = "true".equals(p);
            }
            pmapTag = parameters.attributeValue("PMAP");
            if (features.length == 0 || minDist < 0 || maxDist < minDist) {
                throw new MDParametersException("Invalid pharmacophore fingerprint size.");
            }
            setLength(features.length * (features.length + 1) / 2 * getNDists());
            initParameters();
        }
        readMetricParameters();
    }

    private int intValue(String attr, int def) {
        String v = parameters.attributeValue(attr);
        return v == null ? def : Integer.parseInt(v.trim());
    }

    private float floatValue(String attr, float def) {
        String v = parameters.attributeValue(attr);
        return v == null ? def : Float.parseFloat(v.trim());
    }

    /** Keeps a changed value in the configuration, so toString gives it on. */
    private void set(String attr, String value) {
        if (parameters != null) {
            parameters.addAttribute(attr, value);
        }
    }

    public String getDefaultDocumentFrame() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
            "<" + ROOT + " Version=\"0.1\">\n" +
            "<Parameters Features=\"a d r h p n\" MinDistance=\"1\" MaxDistance=\"10\"/>\n" +
            "<ScreeningConfiguration>\n" +
            "   <ParametrizedMetrics>\n" +
            "        <ParametrizedMetric Name=\"Tanimoto\" ActiveFamily=\"Generic\"\n" +
            "             Metric=\"Tanimoto\" Threshold=\"0.5\"/>\n" +
            "        <ParametrizedMetric Name=\"Euclidean\" ActiveFamily=\"Generic\"\n" +
            "             Metric=\"Euclidean\" Threshold=\"10\"/>\n" +
            "   </ParametrizedMetrics>\n" +
            "</ScreeningConfiguration>\n" +
            "</" + ROOT + ">\n";
    }

    /**
     * Tanimoto and FBPA take no weights; Euclidean takes one weight a cell with cell-wise
     * weights, else one a feature followed by one a distance.
     */
    protected int getNumberOfWeights(int parametrizedMetricIndex) throws IllegalArgumentException {
        int mi = ((Integer)metricIndexes.get(parametrizedMetricIndex)).intValue();
        switch (mi) {
            case PharmacophoreFingerprint.TANIMOTO:
            case PharmacophoreFingerprint.FBPA:
                return 0;
            case PharmacophoreFingerprint.EUCLIDEAN:
                return isCellwiseWeighted(parametrizedMetricIndex) ? getLength()
                       : getNumberOfFeatures() + getNDists();
        }
        throw new IllegalArgumentException("Invalid metric index " + mi);
    }

    /**
     * Sets the feature and distance weights of the current (Euclidean) metric: the weight of a
     * cell is the product of the weights of its two features and its distance.
     */
    public void setWeights(float[] featureWeights, float[] distanceWeights) {
        float[] w = new float[featureWeights.length + distanceWeights.length];
        System.arraycopy(featureWeights, 0, w, 0, featureWeights.length);
        System.arraycopy(distanceWeights, 0, w, featureWeights.length, distanceWeights.length);
        setWeights(w);
    }

    /** @return whether the current metric has one weight a cell */
    boolean isCellwiseWeighted() {
        return isCellwiseWeighted(getCurrentMetricIndex());
    }

    /** @return the feature symbols, in fingerprint order */
    char[] getFeatures() {
        return features;
    }

    public int getNumberOfFeatures() {
        return features.length;
    }

    int getMinDist() {
        return minDist;
    }

    /** @return the number of distance bins of a feature pair */
    public int getNDists() {
        return maxDist - minDist + 1;
    }

    public boolean isFuzzyFingerprint() {
        return fuzzySmoothingFactor > 0;
    }

    public float getFuzzySmoothingFactor() {
        return fuzzySmoothingFactor;
    }

    public void setFuzzySmoothingFactor(float f) {
        fuzzySmoothingFactor = f;
        set("FuzzySmoothingFactor", Float.toString(f));
    }

    float getFuzzyCutOff() {
        return fuzzyCutOff;
    }

    public void setFuzzyCutOff(float f) {
        fuzzyCutOff = f;
        set("FuzzyCutOff", Float.toString(f));
    }

    int getFuzzyLowerBound() {
        return fuzzyLowerBound;
    }

    public void setFuzzyLowerBound(int b) {
        fuzzyLowerBound = b;
        set("FuzzyLowerBound", Integer.toString(b));
    }

    boolean isSymmetricalFuzzy() {
        return symmetricalFuzzy;
    }

    public void setSymmetricalFuzzy(boolean b) {
        symmetricalFuzzy = b;
        set("SymmetricalFuzzy", Boolean.toString(b));
    }

    boolean isIgnoreRotatableBonds() {
        return ignoreRotatableBonds;
    }

    public void setIgnoreRotatableBonds(boolean b) {
        ignoreRotatableBonds = b;
        set("IgnoreRotatableBonds", Boolean.toString(b));
    }

    float getFuzzinessFactor() {
        return fuzzinessFactor;
    }

    /** Sets the tolerance of the FBPA metric for small count differences. */
    public void setFuzzinessFactor(float f) {
        fuzzinessFactor = f;
        set("FuzzinessFactor", Float.toString(f));
    }

    String getPMAPTag() {
        return pmapTag;
    }

    /**
     * Reads the atom types from the given data field ("PMAP" if null) instead of computing them.
     */
    public void setUsePMAP(String tag) {
        pmapTag = (tag == null) ? "PMAP" : tag;
        set("PMAP", pmapTag);
    }
}

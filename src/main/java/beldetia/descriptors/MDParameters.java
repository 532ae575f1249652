package beldetia.descriptors;

import beldetia.struc.Molecule;

import java.io.File;
import java.io.StringReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Parameters of a molecular descriptor, read from an XML configuration. The configuration holds
 * the descriptor's own values (read by the subclasses in readValues) and a screening
 * configuration, a list of parametrized metrics:
 * <pre>
 * &lt;ScreeningConfiguration&gt;
 *   &lt;ParametrizedMetrics&gt;
 *     &lt;ParametrizedMetric Name="Tanimoto" ActiveFamily="Generic" Metric="Tanimoto" Threshold="0.2"/&gt;
 *   &lt;/ParametrizedMetrics&gt;
 * &lt;/ScreeningConfiguration&gt;
 * </pre>
 * A parametrized metric may also carry Weights (numbers separated by spaces), WeightedCellwise,
 * Normalized, AsymmetryFactor and ScaleFactor attributes.
 */
public abstract class MDParameters {

    /** A descriptor instance of the described type, used to look up its metrics. */
    protected MolecularDescriptor md = null;
    protected MDGenerator generator = null;
    /** Number of descriptor cells (bits for fingerprints). */
    protected int length = 0;
    /** Number of internal storage words. */
    protected int internalSize = 0;
    /** Buffer for the byte representation of a descriptor. */
    protected byte[] data = null;
    protected Document document = null;

    /** Internal dissimilarity metric index (Integer) of each parametrized metric. */
    protected List metricIndexes = new ArrayList();
    protected int currentMetricIndex = 0;

    private List metricNames = new ArrayList();
    private List activeFamilies = new ArrayList();
    private List thresholds = new ArrayList();
    private List weights = new ArrayList();
    private List cellwise = new ArrayList();
    private List normalized = new ArrayList();
    private List asymmetryFactors = new ArrayList();
    private List scaleFactors = new ArrayList();

    private MolecularDescriptor scalingHypothesis = null;
    private DecimalFormat decForm = new DecimalFormat("0.####");

    /**
     * Returns the descriptor type named by the root element of an XML configuration, e.g.
     * "ChemicalFingerprint" for a ChemicalFingerprintConfiguration document, "BCUT" for a
     * BCUTDescriptorsConfiguration document.
     */
    public static String getDescriptorTypeName(String xml) throws MDParametersException {
        String root = parse(xml, false).getRootElement().getName();
        if (root.endsWith("Configuration")) {
            root = root.substring(0, root.length() - "Configuration".length());
        }
        if (root.endsWith("Descriptors")) {
            root = root.substring(0, root.length() - "Descriptors".length());
        }
        return root;
    }

    private static Document parse(String xml, boolean validate) throws MDParametersException {
        try {
            SAXReader reader = new SAXReader(validate);
            return reader.read(new StringReader(xml.trim()));
        } catch (DocumentException e) {
            throw new MDParametersException("Invalid descriptor configuration: " + e.getMessage());
        }
    }

    /**
     * Reads a configuration file.
     * @param validate validate the document against its DTD
     * @param all read the descriptor's own values too, not only the screening configuration
     */
    protected void readFromXmlFile(File file, boolean validate, boolean all)
            throws MDParametersException {
        try {
            document = new SAXReader(validate).read(file);
        } catch (DocumentException e) {
            throw new MDParametersException("Cannot read descriptor configuration " + file + ": " +
                                            e.getMessage());
        }
        processDocument(all);
    }

    /**
     * Reads a configuration string.
     * @param validate validate the document against its DTD
     * @param all read the descriptor's own values too, not only the screening configuration
     */
    protected void readFromXmlString(String xml, boolean validate, boolean all)
            throws MDParametersException {
        document = parse(xml, validate);
        processDocument(all);
    }

    /**
     * Reads all values from a configuration string.
     */
    public void fromString(String parameterString) throws MDParametersException {
        readFromXmlString(parameterString, false, true);
    }

    /**
     * Reads all values from a configuration file.
     */
    public void fromFile(File parameterFile) throws MDParametersException {
        readFromXmlFile(parameterFile, false, true);
    }

    /**
     * Reads only the screening configuration (the parametrized metrics) from a string.
     */
    public void setParameters(String config) throws MDParametersException {
        readFromXmlString(config, false, false);
    }

    protected void processDocument(boolean all) throws MDParametersException {
        readValues(all);
    }

    protected abstract void readValues(boolean all) throws MDParametersException;

    /**
     * Checks that the document has the expected root element and that its version is not newer
     * than the given software version. A bare ScreeningConfiguration document is accepted too.
     */
    protected void checkDocumentVersion(String rootName, String version)
            throws MDParametersException {
        Element root = document.getRootElement();
        if (!root.getName().equals(rootName) && !root.getName().equals("ScreeningConfiguration")) {
            throw new MDParametersException("Invalid configuration: root element " +
                                            root.getName() + " found, " + rootName + " expected.");
        }
        String docVersion = root.attributeValue("Version");
        if (docVersion != null && compareVersions(docVersion.trim(), version) > 0) {
            throw new MDParametersException("Configuration version " + docVersion +
                                            " is newer than " + version + ".");
        }
    }

    private static int compareVersions(String v1, String v2) {
        StringTokenizer t1 = new StringTokenizer(v1, ".");
        StringTokenizer t2 = new StringTokenizer(v2 == null ? "" : v2, ".");
        while (t1.hasMoreTokens() && t2.hasMoreTokens()) {
            int a, b;
            try {
                a = Integer.parseInt(t1.nextToken().trim());
                b = Integer.parseInt(t2.nextToken().trim());
            } catch (NumberFormatException e) {
                return 0;
            }
            if (a != b) {
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * Reads the parametrized metrics of the screening configuration. Without any, the metrics of
     * the descriptor with their default thresholds are used.
     */
    protected void readMetricParameters() throws MDParametersException {
        List nodes = document.selectNodes("//ScreeningConfiguration/ParametrizedMetrics/ParametrizedMetric");
        if (nodes.isEmpty()) {
            return;
        }
        clearMetrics();
        for (Iterator it = nodes.iterator(); it.hasNext();) {
            Element e = (Element)it.next();
            String type = e.attributeValue("Metric");
            if (type == null) {
                throw new MDParametersException("Metric attribute is missing in ParametrizedMetric.");
            }
            int index = addParametrizedMetric(e.attributeValue("Name"), type,
                                              e.attributeValue("ActiveFamily"));
            String v = e.attributeValue("Threshold");
            try {
                if (v != null) {
                    thresholds.set(index, Float.valueOf(v));
                }
                v = e.attributeValue("Weights");
                if (v != null) {
                    StringTokenizer st = new StringTokenizer(v, " \t,");
                    float[] w = new float[st.countTokens()];
                    for (int i = 0; i < w.length; i++) {
                        w[i] = Float.parseFloat(st.nextToken());
                    }
                    weights.set(index, w);
                }
                v = e.attributeValue("AsymmetryFactor");
                if (v != null) {
                    asymmetryFactors.set(index, Float.valueOf(v));
                }
                v = e.attributeValue("ScaleFactor");
                if (v != null) {
                    scaleFactors.set(index, Float.valueOf(v));
                }
            } catch (NumberFormatException nfe) {
                throw new MDParametersException("Invalid number in ParametrizedMetric: " + v);
            }
            normalized.set(index, Boolean.valueOf("true".equals(e.attributeValue("Normalized"))));
            cellwise.set(index, Boolean.valueOf("true".equals(e.attributeValue("WeightedCellwise"))));
        }
        currentMetricIndex = 0;
    }

    private void clearMetrics() {
        metricIndexes.clear();
        metricNames.clear();
        activeFamilies.clear();
        thresholds.clear();
        weights.clear();
        cellwise.clear();
        normalized.clear();
        asymmetryFactors.clear();
        scaleFactors.clear();
    }

    /**
     * Uses the descriptor's own metrics with their default thresholds when none are configured.
     */
    private void ensureMetrics() {
        if (metricNames.isEmpty() && md != null) {
            String[] names = md.getDissimilarityMetrics();
            float[] th = md.getDefaultDissimilarityMetricThresholds();
            for (int i = 0; i < names.length; i++) {
                int index = addParametrizedMetric(names[i], names[i], "Generic");
                thresholds.set(index, Float.valueOf(th[i]));
            }
            currentMetricIndex = 0;
        }
    }

    /**
     * Adds a parametrized metric.
     * @param name name of the metric, the metric type if null
     * @param type name (or abbreviation) of a dissimilarity metric of the descriptor
     * @param activeFamily the family of actives the metric was set up for
     * @return index of the new parametrized metric
     */
    public int addParametrizedMetric(String name, String type, String activeFamily)
            throws MDParametersException {
        int internal;
        try {
            internal = md.getDissimilarityMetricIndex(type);
        } catch (IllegalArgumentException e) {
            throw new MDParametersException(e.getMessage());
        }
        metricIndexes.add(Integer.valueOf(internal));
        metricNames.add(name != null ? name : type);
        activeFamilies.add(activeFamily);
        thresholds.add(Float.valueOf(md.getDefaultDissimilarityMetricThresholds()[internal]));
        weights.add(null);
        cellwise.add(Boolean.FALSE);
        normalized.add(Boolean.FALSE);
        asymmetryFactors.add(null);
        scaleFactors.add(null);
        return metricNames.size() - 1;
    }

    public int getNumberOfMetrics() {
        ensureMetrics();
        return metricNames.size();
    }

    /**
     * @return index of the parametrized metric of the given name, or -1
     */
    public int getMetricIndex(String metricName) {
        ensureMetrics();
        return metricNames.indexOf(metricName);
    }

    public void setCurrentParametrizedMetric(int metricIndex) {
        ensureMetrics();
        if (metricIndex < 0 || metricIndex >= metricNames.size()) {
            throw new IllegalArgumentException("Invalid metric index " + metricIndex);
        }
        currentMetricIndex = metricIndex;
    }

    public int getCurrentMetricIndex() {
        ensureMetrics();
        return currentMetricIndex;
    }

    /**
     * @return the descriptor's dissimilarity metric index of the current parametrized metric
     */
    public int getInternalMetricIndex() {
        ensureMetrics();
        return ((Integer)metricIndexes.get(currentMetricIndex)).intValue();
    }

    public String getMetricName() {
        return getMetricName(getCurrentMetricIndex());
    }

    public String getMetricName(int metricIndex) {
        ensureMetrics();
        return (String)metricNames.get(metricIndex);
    }

    public float getThreshold() {
        return getThreshold(getCurrentMetricIndex());
    }

    public float getThreshold(int metricIndex) {
        ensureMetrics();
        return ((Float)thresholds.get(metricIndex)).floatValue();
    }

    public void setThreshold(float threshold) {
        thresholds.set(getCurrentMetricIndex(), Float.valueOf(threshold));
    }

    public boolean isWeighted() {
        return weights.get(getCurrentMetricIndex()) != null;
    }

    public float[] getWeights() {
        return (float[])weights.get(getCurrentMetricIndex());
    }

    public void setWeights(float[] w) {
        weights.set(getCurrentMetricIndex(), w);
    }

    public void setCellwiseWeights(boolean b) {
        cellwise.set(getCurrentMetricIndex(), Boolean.valueOf(b));
    }

    /**
     * @return whether the given parametrized metric has one weight a descriptor cell
     */
    protected boolean isCellwiseWeighted(int metricIndex) {
        return ((Boolean)cellwise.get(metricIndex)).booleanValue();
    }

    public boolean isNormalized() {
        return ((Boolean)normalized.get(getCurrentMetricIndex())).booleanValue();
    }

    public void setNormalized(boolean b) {
        normalized.set(getCurrentMetricIndex(), Boolean.valueOf(b));
    }

    public boolean isAsymmetric() {
        return asymmetryFactors.get(getCurrentMetricIndex()) != null;
    }

    public float getAsymmetryFactor() {
        Float a = (Float)asymmetryFactors.get(getCurrentMetricIndex());
        return a == null ? 0.5f : a.floatValue();
    }

    public void setAsymmetryFactor(float a) {
        asymmetryFactors.set(getCurrentMetricIndex(), Float.valueOf(a));
    }

    public boolean isScaled() {
        return scaleFactors.get(getCurrentMetricIndex()) != null;
    }

    public void setScaleFactor(float s) {
        scaleFactors.set(getCurrentMetricIndex(), Float.valueOf(s));
    }

    /**
     * @return the number of weights the current parametrized metric takes
     */
    public int getNumberOfWeights() {
        return getNumberOfWeights(getCurrentMetricIndex());
    }

    protected int getNumberOfWeights(int parametrizedMetricIndex) throws IllegalArgumentException {
        return getLength();
    }

    public MolecularDescriptor getScalingHypothesis() {
        return scalingHypothesis;
    }

    public void setScalingHypothesis(MolecularDescriptor hypothesis) {
        scalingHypothesis = hypothesis;
    }

    /**
     * Sets the number of decimals used when dissimilarity values are printed.
     */
    public void setOutputPrecision(int precision) {
        StringBuffer sb = new StringBuffer("0");
        if (precision > 0) {
            sb.append('.');
            for (int i = 0; i < precision; i++) {
                sb.append('0');
            }
        }
        decForm = new DecimalFormat(sb.toString());
    }

    public DecimalFormat getDecForm() {
        return decForm;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) throws MDParametersException {
        this.length = length;
    }

    public int getInternalSize() {
        return internalSize;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Sizes the storage from the length; the subclasses set their own sizes.
     */
    protected void initParameters() {
        internalSize = length;
        data = new byte[internalSize * 4 + 1];
    }

    /**
     * Standardizes a molecule before its descriptor is generated: a copy is returned in aromatic
     * form.
     */
    public Molecule standardize(Molecule m) {
        Molecule s = m.cloneMolecule();
        s.aromatize();
        return s;
    }

    /**
     * The configuration frame used when no configuration has been read.
     */
    public String getDefaultDocumentFrame() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
            "<ScreeningConfiguration/>\n";
    }

    /**
     * Returns the screening configuration holding only the parametrized metrics whose attribute
     * attrName equals value, in the form read by setParameters.
     */
    public String getScreeningConfigurationString(String elementName, String attrName,
                                                  String value) {
        Document d = DocumentHelper.createDocument();
        Element pms = d.addElement("ScreeningConfiguration").addElement("ParametrizedMetrics");
        for (Iterator it = metricsElement().elements(elementName).iterator(); it.hasNext();) {
            Element e = (Element)it.next();
            if (value.equals(e.attributeValue(attrName))) {
                pms.add(e.createCopy());
            }
        }
        return d.asXML();
    }

    /**
     * @return the whole configuration, with the current parametrized metrics
     */
    public String toString() throws MDParametersException {
        metricsElement();
        return document.asXML();
    }

    /**
     * Writes the current parametrized metrics into the document and returns their element.
     */
    private Element metricsElement() {
        ensureMetrics();
        if (document == null) {
            document = parse(getDefaultDocumentFrame(), false);
        }
        Element root = document.getRootElement();
        Element sc = root.getName().equals("ScreeningConfiguration") ?
                     root : root.element("ScreeningConfiguration");
        if (sc == null) {
            sc = root.addElement("ScreeningConfiguration");
        }
        Element pms = sc.element("ParametrizedMetrics");
        if (pms != null) {
            sc.remove(pms);
        }
        pms = sc.addElement("ParametrizedMetrics");
        String[] types = md != null ? md.getDissimilarityMetrics() : null;
        for (int i = 0; i < metricNames.size(); i++) {
            Element e = pms.addElement("ParametrizedMetric");
            int internal = ((Integer)metricIndexes.get(i)).intValue();
            e.addAttribute("Name", (String)metricNames.get(i));
            e.addAttribute("ActiveFamily", (String)activeFamilies.get(i));
            e.addAttribute("Metric", types != null ? types[internal] : Integer.toString(internal));
            e.addAttribute("Threshold", thresholds.get(i).toString());
            float[] w = (float[])weights.get(i);
            if (w != null) {
                StringBuffer sb = new StringBuffer();
                for (int j = 0; j < w.length; j++) {
                    if (j > 0) sb.append(' ');
                    sb.append(w[j]);
                }
                e.addAttribute("Weights", sb.toString());
                if (((Boolean)cellwise.get(i)).booleanValue()) {
                    e.addAttribute("WeightedCellwise", "true");
                }
            }
            if (((Boolean)normalized.get(i)).booleanValue()) {
                e.addAttribute("Normalized", "true");
            }
            if (asymmetryFactors.get(i) != null) {
                e.addAttribute("AsymmetryFactor", asymmetryFactors.get(i).toString());
            }
            if (scaleFactors.get(i) != null) {
                e.addAttribute("ScaleFactor", scaleFactors.get(i).toString());
            }
        }
        return pms;
    }
}
